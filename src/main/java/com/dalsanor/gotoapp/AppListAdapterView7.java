/*
 * Adapter for a list in which each row shows seven app cells, with one footer row at the end.
 * addItems groups a flat list of AppItem objects into rows of seven, padding the last row with
 * AppItem.BlankItem, and appends them to infoHolderList. The view only sees new rows after
 * onRefreshView or sortItems posts notifyDataSetChanged to the UI thread. getView fills each cell
 * and tags its label and icon with a code that packs column and row. The click and long-click
 * handlers decode that code back into the AppItem and call into appList7. onTouch swaps the cell
 * background to show a press.
 */
package com.dalsanor.gotoapp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconLoader;
import com.dalsanor.gotoapp.widget.AppIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AppListAdapterView7 extends BaseAdapter implements View.OnClickListener,  
																View.OnTouchListener, View.OnLongClickListener
{
	private static String TAG = "GoToApp.AppListAdapterView7";
	/**
	 * Multiplier for the cell tag code (column * MAX_APPS + row). Decoding with % MAX_APPS is only
	 * correct while the row index stays below this value.
	 */
	public static int			MAX_APPS = 10000;
	/**
	 * Count of extra rows after the app rows; it is the single footer row.
	 */
	protected static final int	NON_MESSAGE_ITEMS = 1;
	/**
	 * Each list entry is one row of seven items. Each add or get is synchronized on its own, but a
	 * sequence of calls is not atomic.
	 */
	public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
	public Map<Integer, ItemInfoHolder> infoHolderMap = new Hashtable<Integer, ItemInfoHolder>();
	protected AppList7 appList7 ;
    protected LayoutInflater layoutInflater;
    protected View footerView = null;
    protected Context context;
    protected AppListAdapterView7 adapter7;

	IconLoader iconLoader = null;
	/**
	 * Starts true and is cleared by ItemInfoHolder.populate whenever an item has no icon. Nothing
	 * in this class sets it back to true.
	 */
	boolean allIconsLoaded = true;
	/**
	 * Remembers the pressed view and its highlighted parent cell between onTouch events, so the
	 * highlight can be removed later.
	 */
	private View lastTouchedView = null;
	private FrameLayout lastLayout = null;
    
    AppListAdapterView7(AppList7 list, LayoutInflater layoutInflater, Context context)
    {
    	appList7 = list;
    	this.layoutInflater = layoutInflater;
    	this.context = context;
    	adapter7 = this;
    	// Shares the list activity's icon loader, so icons loaded asynchronously go through the
    	// same loader as the rest of the list.
    	iconLoader = appList7.iconLoader;
    }
    
    @Override
    public String toString()
    {
    	return "AppListAdapter : " + this.hashCode() + " : " + infoHolderList.toString();
    }

	public boolean allIconsLoaded() { return allIconsLoaded; }

	
    /**
     * The loop takes full groups of seven while at least seven items remain. Afterwards i is the
     * first index left over. For 16 items, rows start at 0 and 7, i ends at 14, and the "size - 2"
     * branch builds a row of two items and five blanks. For 14 items, or for an empty list, no
     * branch matches and no padded row is added.
     */
    public void addItems(List<AppItem> newItems)
    {
    	Log.d(TAG, "addItems-->");
		List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();
		int i = 0;
		for (i = 0; i < (newItems.size() - 6); i += 7)
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), 
										newItems.get(i+2), newItems.get(i+3), 
										newItems.get(i+4), newItems.get(i+5), newItems.get(i+6));
			itemsToAdd.add(info);
		}
		if (i == (newItems.size() - 6))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), 
					newItems.get(i+2), newItems.get(i+3), newItems.get(i+4), newItems.get(i+5), AppItem.BlankItem);
			itemsToAdd.add(info);
		}
		else if (i == (newItems.size() - 5))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), newItems.get(i+2), 
											newItems.get(i+3), newItems.get(i+4), 
											AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(info);
		}
		else if (i == (newItems.size() - 4))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), newItems.get(i+2), 
											newItems.get(i+3), AppItem.BlankItem, 
											AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(info);
		}
		else if (i == (newItems.size() - 3))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), newItems.get(i+2), 
					AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(info);
		}
		else if (i == (newItems.size() - 2))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), newItems.get(i+1), 
					AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(info);
		}
		else if (i == (newItems.size() - 1))
		{
			ItemInfoHolder info = new ItemInfoHolder(newItems.get(i), 
					AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem, AppItem.BlankItem, 
					AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(info);
		}
    	// Rows are appended on the calling thread. The adapter is not notified here.
    	if (itemsToAdd.size() > 0)
    	{
    		listHandler.addItems(itemsToAdd);
    	}

	}
	/**
	 * Field initializers run before the constructor body. A Handler created with no arguments
	 * binds to the Looper of the thread that constructs the adapter.
	 */
	protected ItemListHandler listHandler = new ItemListHandler();

    class ItemListHandler extends Handler
    {
		 public void addItems(List<ItemInfoHolder> addedItems)
		 {
			for (ItemInfoHolder item : addedItems)
			{
				adapter7.infoHolderList.add(item);
			}
		 }

		 /**
		  * Despite its name, this only posts a data-set-changed notification to the UI thread. It
		  * does not reorder the list.
		  */
		 public void sortItems()
		 {
		 	appList7.runOnUiThread(new Runnable()
			{
				public void run()
				{
					adapter7.notifyDataSetChanged();
				}
			});
		 }
    }

    /**
     * Rows plus the footer, so an empty list still yields one position: the footer.
     */
    @Override
    public int getCount()
    {
    	// The +1 is for the footer view
        return (((adapter7.infoHolderList != null) && (adapter7.infoHolderList.size() != 0))?
        								adapter7.infoHolderList.size() + NON_MESSAGE_ITEMS: NON_MESSAGE_ITEMS);
    }

    /**
     * Every position gets id -1. The lookup can only log a failure and does not affect the result.
     */
    @Override
    public long getItemId(int position)
    {
        try {
			ItemInfoHolder info = (ItemInfoHolder) getItem(position);
		} catch (Exception err) {
			Log.i(TAG, "getItemId("+position+") ", err);
		}
        return -1;
    }
    
    /**
     * The footer position equals the list size, so it returns null rather than a row.
     */
    @Override
    public Object getItem(int position)
    {
	    try
	    {
    		if (position < adapter7.infoHolderList.size()) return adapter7.infoHolderList.get(position);
	    } catch (Exception err) {
	    	Log.e(TAG, "getItem("+position+"), but folder.messages.size() = " +
	    			adapter7.infoHolderList.size(), err);
	    }
   		return null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused by either path below; each call inflates a new view.
		View view = convertView;
		
		// The last position holds the footer
		if (position == adapter7.infoHolderList.size())
		{
			view = getFooterView(position, convertView, parent);
		}
		else
		{
			view = getItemView(position, convertView, parent);
		}
		return view;
	}

    /**
     * Caches the seven icon and label pairs of a row layout so findViewById runs once per inflated
     * view.
     */
    private class ItemViewHolder
    {
         public AppIcon appIcon;
         public AppIcon appIcon2;
         public AppIcon appIcon3;
         public AppIcon appIcon4;
         public AppIcon appIcon5;
         public AppIcon appIcon6;
         public AppIcon appIcon7;
         public TextView label;
         public TextView label2;
         public TextView label3;
         public TextView label4;
         public TextView label5;
         public TextView label6;
         public TextView label7;
    }

    /**
     * One row of up to seven items. Unset slots stay null, and setCellValue hides the cell for
     * those.
     */
    private class ItemInfoHolder
    {
        public AppItem mainItem;
        public AppItem mainItem2;
        public AppItem mainItem3;
        public AppItem mainItem4;
        public AppItem mainItem5;
        public AppItem mainItem6;
        public AppItem mainItem7;
        
        public ItemInfoHolder() 
        {
        }
        
        public ItemInfoHolder(AppItem info, AppItem info2, AppItem info3, AppItem info4, 
        		AppItem info5, AppItem info6, AppItem info7) 
        {
        	this();
        	populate( info, info2, info3, info4, info5, info6, info7);
        }

        /**
         * A null argument leaves its slot unchanged. Any item without an icon clears the
         * adapter-wide allIconsLoaded flag. An exception is logged and leaves the slots assigned
         * before it.
         */
        public void populate(AppItem info, AppItem info2, AppItem info3, AppItem info4, 
        		AppItem info5, AppItem info6, AppItem info7) 
        {
			try
			{
                if (info != null) {
      				mainItem = info;
	                if (!info.hasIcon()) allIconsLoaded = false;
                }
                if (info2 != null) {
      				mainItem2 = info2;
	                if (!info2.hasIcon()) allIconsLoaded = false;
                }
                if (info3 != null) {
      				mainItem3 = info3;
	                if (!info3.hasIcon()) allIconsLoaded = false;
                }
                if (info4 != null) {
      				mainItem4 = info4;
	                if (!info4.hasIcon()) allIconsLoaded = false;
                }
                if (info5 != null) {
      				mainItem5 = info5;
	                if (!info5.hasIcon()) allIconsLoaded = false;
                }
                if (info6 != null) {
      				mainItem6 = info6;
	                if (!info6.hasIcon()) allIconsLoaded = false;
                }
                if (info7 != null) {
      				mainItem7 = info7;
	                if (!info7.hasIcon()) allIconsLoaded = false;
                }
			}
			catch (Exception me)
			{
				Log.d(TAG, "Unable to load mainItem info", me);
			}
		}
    
         /**
          * Only the first five slots and the identity hash appear in this text.
          */
         @Override
         public String toString() {
                return (("item: ") + (mainItem) + (", item2: ") +  
                		(mainItem2) + (" : ") + (", item3: ") + 
                		(mainItem3) + (", item4: ") + 
                		(mainItem4) + 
                		(", item5: ") + (mainItem5) + (" : ") 
                		+(hashCode()));
         }

    }

	/**
	 * The adapter itself handles click, touch and long-click for both the label and the icon of a
	 * cell, so either one can be tapped.
	 */
	private void setCellListeners(TextView label, AppIcon appIcon)
    {
    	label.setOnClickListener(this);
 		appIcon.setOnClickListener(this);
 		label.setOnTouchListener(this);
 		appIcon.setOnTouchListener(this);
 		label.setOnLongClickListener(this);
 		appIcon.setOnLongClickListener(this);
    }

	public View getItemView(int position, View convertView, ViewGroup parent)
    {
		ItemInfoHolder itemInfoHolder = (ItemInfoHolder) getItem(position);
		// The view was just inflated rather than taken from convertView. The holder is therefore
		// normally absent and is built and wired here on each call.
		View view = layoutInflater.inflate(R.layout.list_item_view7, parent, false);

		Log.d(TAG, "getItemView-->" + position);

    	ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
    	if (viewHolder == null)
    	{
    		viewHolder = new ItemViewHolder();
 			viewHolder.appIcon = (AppIcon) view.findViewById(R.id.appicon);
			viewHolder.label = (TextView) view.findViewById(R.id.label);	
 			viewHolder.appIcon2 = (AppIcon) view.findViewById(R.id.appicon2);
			viewHolder.label2 = (TextView) view.findViewById(R.id.label2);	
 			viewHolder.appIcon3 = (AppIcon) view.findViewById(R.id.appicon3);
			viewHolder.label3 = (TextView) view.findViewById(R.id.label3);	
 			viewHolder.appIcon4 = (AppIcon) view.findViewById(R.id.appicon4);
			viewHolder.label4 = (TextView) view.findViewById(R.id.label4);	
 			viewHolder.appIcon5 = (AppIcon) view.findViewById(R.id.appicon5);
			viewHolder.label5 = (TextView) view.findViewById(R.id.label5);	
 			viewHolder.appIcon6 = (AppIcon) view.findViewById(R.id.appicon6);
			viewHolder.label6 = (TextView) view.findViewById(R.id.label6);	
 			viewHolder.appIcon7 = (AppIcon) view.findViewById(R.id.appicon7);
			viewHolder.label7 = (TextView) view.findViewById(R.id.label7);	

 			setCellListeners(viewHolder.label, viewHolder.appIcon);
 			setCellListeners(viewHolder.label2, viewHolder.appIcon2);
 			setCellListeners(viewHolder.label3, viewHolder.appIcon3);
 			setCellListeners(viewHolder.label4, viewHolder.appIcon4);
 			setCellListeners(viewHolder.label5, viewHolder.appIcon5);
 			setCellListeners(viewHolder.label6, viewHolder.appIcon6);
 			setCellListeners(viewHolder.label7, viewHolder.appIcon7);

    		view.setTag(viewHolder);
    	}

		// Null means position is not a row, such as the footer position; the cells then keep their
		// inflated defaults.
		if (itemInfoHolder != null)
    	{
			setCellValue(viewHolder.label, viewHolder.appIcon, itemInfoHolder.mainItem, 1, position);
			setCellValue(viewHolder.label2, viewHolder.appIcon2, itemInfoHolder.mainItem2, 2, position);
			setCellValue(viewHolder.label3, viewHolder.appIcon3, itemInfoHolder.mainItem3, 3, position);
			setCellValue(viewHolder.label4, viewHolder.appIcon4, itemInfoHolder.mainItem4, 4, position);
			setCellValue(viewHolder.label5, viewHolder.appIcon5, itemInfoHolder.mainItem5, 5, position);
			setCellValue(viewHolder.label6, viewHolder.appIcon6, itemInfoHolder.mainItem6, 6, position);
			setCellValue(viewHolder.label7, viewHolder.appIcon7, itemInfoHolder.mainItem7, 7, position);
    	}
		return view;
	}
	
	/**
	 * appIcon.setup runs first for every cell, including empty ones. Only a cell with a package
	 * name gets text, tags and an icon load.
	 */
	private void setCellValue(TextView label, AppIcon appIcon, AppItem appItem, int col, int position)
	{
    	// set the item information in the cell
		appIcon.setup(appItem, label);
		if ((appItem != null) && (appItem.getPackageName() != null))
		{
			// Stores a 1-based flat index: row 2, column 3 gives 2*7+3 = 17.
			appItem.setPosition((position*7) + col);
			// White text on a black background, black text otherwise.
			label.setTextColor((GoToApp.backGroundColor == AppList.COLOR_BLACK)? 0xFFFFFFFF: 0xFF000000);
			label.setText(appItem.title);
			// Tag code for row 2, column 3 is 3*10000+2 = 30002. onClick, onLongClick and onTouch
			// rely on label and icon carrying the same code.
			label.setTag(Integer.valueOf((col)*AppListAdapterView7.MAX_APPS+(position)));
			appIcon.setTag(Integer.valueOf((col)*AppListAdapterView7.MAX_APPS+(position)));
	    	// If the bitmap is not immediately available, the icon is handed to the shared loader
	    	// to load later.
	    	if (!appIcon.loadBitmap())
	    	{
	    		iconLoader.onStart(appIcon);
	    	}
		}
		else
		{
			// Null items, and items without a package name, occupy space but stay invisible, which
			// keeps the seven-column grid aligned.
			label.setVisibility(View.INVISIBLE);
			appIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The footer is inflated anew on each call and the latest instance is kept in footerView.
	 */
	public View getFooterView(int position, View convertView, ViewGroup parent)
	{
		footerView = layoutInflater.inflate(R.layout.list_item_footer, parent, false);
		// In the all-apps mode the footer is collapsed and its buttons are not handed to the
		// activity.
		if (appList7.isAllApps)
		{
			footerView.setVisibility(View.GONE);
			return footerView;
		}

		// The activity receives the buttons from each newly built footer, so its references follow
		// the footer currently shown.
		appList7.setAddButton(footerView.findViewById(R.id.btnAdd));
		appList7.setSettingsButton(footerView.findViewById(R.id.btnSettings));
		appList7.setSearchButton(footerView.findViewById(R.id.btnSearch));
		appList7.setFoldersButton(footerView.findViewById(R.id.btnFolders));
		appList7.setShowMainButton(footerView.findViewById(R.id.btnShowMain));
		return footerView;
	}

    public void reloadList()
    {
		appList7.populateList();
    }
    
    /**
     * Callable from any thread, because the notification itself always runs on the UI thread.
     */
    public void onRefreshView()
    {
    	appList7.runOnUiThread(new Runnable()
		{
			public void run()
			{
				adapter7.notifyDataSetChanged();
			}
		});    	
    }

    @Override
    public void onClick(View v)
    { 
		int tag = (Integer) v.getTag();
		// Decoding tag 30002 gives pos 2, and 30002 - 2 = 30000 = MAX_APPS*3, so the third slot of
		// row 2 is chosen.
		int pos = tag % MAX_APPS;
		Object obj = getItem(pos);  
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag()+ ", obj=" + obj);
		if (obj != null)
		{ 
			AppItem currentItem = null;
			if ((tag-pos) == MAX_APPS) currentItem = ((ItemInfoHolder)obj).mainItem;
			else if ((tag-pos) == MAX_APPS*2) currentItem = ((ItemInfoHolder)obj).mainItem2;
			else if ((tag-pos) == MAX_APPS*3) currentItem = ((ItemInfoHolder)obj).mainItem3;
			else if ((tag-pos) == MAX_APPS*4) currentItem = ((ItemInfoHolder)obj).mainItem4;
			else if ((tag-pos) == MAX_APPS*5) currentItem = ((ItemInfoHolder)obj).mainItem5;
			else if ((tag-pos) == MAX_APPS*6) currentItem = ((ItemInfoHolder)obj).mainItem6;
			else if ((tag-pos) == MAX_APPS*7) currentItem = ((ItemInfoHolder)obj).mainItem7;
			if (currentItem != null)
			{
				// Subfolders open in place; any other item is launched as an app.
				if (!currentItem.isSubfolder())
				{
					appList7.startApp(currentItem);
				}
				else
				{
					appList7.showChildFolder(currentItem);
				}
			}
		} 
    }
    
    /**
     * Uses the same tag decoding as onClick and opens the operations for the selected item.
     */
    @Override
    public boolean onLongClick(View v)
    {
		int tag = (Integer) v.getTag();
		int pos = tag % MAX_APPS;
		Object obj = getItem(pos); 
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag()+ ", obj=" + obj);
		if (obj != null)
		{
			if ((tag-pos) == MAX_APPS)
			{ 
				appList7.showOperations(((ItemInfoHolder)obj).mainItem);
			}
			else if ((tag-pos) == MAX_APPS*2)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem2);
			}
			else if ((tag-pos) == MAX_APPS*3)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem3);
			}
			else if ((tag-pos) == MAX_APPS*4)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem4);
			}
			else if ((tag-pos) == MAX_APPS*5)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem5);
			}
			else if ((tag-pos) == MAX_APPS*6)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem6);
			}
			else if ((tag-pos) == MAX_APPS*7)
			{
				appList7.showOperations(((ItemInfoHolder)obj).mainItem7);
			}
		}
		// Returning true consumes the long press, so no click is delivered after it.
		return true;
    }
		
    /**
     * The touched view's parent must be a FrameLayout, which is the cell whose background changes.
     * A failed cast or lookup is only logged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try
        {
	    	FrameLayout layout = (FrameLayout)v.getParent();
        	Boolean hilited = false;
			if ((event.getAction() == MotionEvent.ACTION_UP) ||
				(event.getAction() == MotionEvent.ACTION_CANCEL) ||
				(event.getAction() == MotionEvent.ACTION_OUTSIDE))
			{
				// On release the cell gets the normal background the first time a given view is
				// released. The lastLayout step below also clears any remaining highlight.
				if (lastTouchedView != v)
				{
					layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell7b));
					lastTouchedView = v;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Press highlights the cell and marks it as the layout to reset on the next
				// non-move event.
				layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell7h));
				hilited = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				return false; // a move keeps the press highlight
			}
			// Any earlier highlighted cell is reset before the new one is recorded. For a press
			// then release on cell A, the release resets A and clears lastLayout.
			if (lastLayout != null)
			{
				lastLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell7b));
			}
			lastLayout = (hilited)? layout : null;
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Could not set background image on parent layout");
        }
		// Always false so that the view's own click and long-click handling still runs after the
		// background change.
		return false;
    }
}
