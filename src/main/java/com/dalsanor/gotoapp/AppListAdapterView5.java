/*
 * Backs a grid-style app list in which each list row shows five app cells, followed by one footer
 * row of buttons. addItems splits a flat item list into five-slot holders, padding the last row
 * with blank items, and appends them to infoHolderList through the handler. getView then inflates
 * either a row, whose cells setCellValue binds, or the footer at the position just past the last
 * row. Each cell's label and icon carry an integer tag that encodes column and row; onClick and
 * onLongClick decode it to find the tapped item and pass it to the owning AppList5. onTouch swaps
 * the parent cell's background to show a press highlight.
 */
package com.dalsanor.gotoapp;

import android.content.Context;
import android.graphics.Color;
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

/**
 * The adapter is itself the click, touch and long-click listener for every cell, so all cell
 * events come back here through the tag decoding below.
 */
public class AppListAdapterView5 extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener
{
	private static String TAG = "GoToApp.AppListAdapterView5";
	/**
	 * Multiplier for the cell tag, where tag = MAX_APPS * column + row; row indexes must stay
	 * below this value for the modulo decoding to recover them.
	 */
	public static int MAX_APPS = 10000;

	/**
	 * Count of extra rows beyond the app rows; the single extra row is the footer.
	 */
	protected static final int NON_MESSAGE_ITEMS = 1;

	/**
	 * One entry per displayed row, in display order; getItem, getView and the tag decoding all
	 * index into it by row.
	 */
	public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
	public Map<Integer, ItemInfoHolder> infoHolderMap = new Hashtable<Integer, ItemInfoHolder>();

	protected AppList5 appList5;
	protected AppListAdapterView5 appListAdapter5;
	protected LayoutInflater layoutInflater;
	protected Context context;
	protected View footerView = null;
	IconLoader iconLoader = null;
	/**
	 * Starts true and is only ever cleared, by populate, once a row is given an item whose icon is
	 * not loaded yet.
	 */
	boolean allIconsLoaded = true;

	//
	// Constructor
	//
	AppListAdapterView5(AppList5 itemList, LayoutInflater layoutInflater, Context context)
	{
		this.appList5 = itemList;
		this.layoutInflater = layoutInflater;
		this.context = context;
		// Self-reference through which the methods and the inner handler reach this adapter's row
		// list.
		this.appListAdapter5 = this;
		// Shares the owning list's icon loader, which setCellValue asks to fetch icons not yet in
		// memory.
		this.iconLoader = appList5.iconLoader;
	}

	/** Holds the five app items shown in one row */
	private class ItemInfoHolder
	{
		public AppItem mainItem;
		public AppItem mainItem2;
		public AppItem mainItem3;
		public AppItem mainItem4;
		public AppItem mainItem5;

		public ItemInfoHolder() {}

		public ItemInfoHolder (AppItem item, AppItem item2, AppItem item3, AppItem item4, AppItem item5) {
			this();
			populate(item, item2, item3, item4, item5);
		}

		/**
		 * A null argument leaves that slot untouched. Blank padding items are non-null, so they
		 * are stored and also go through the icon check.
		 */
		public void populate(AppItem item, AppItem item2, AppItem item3, AppItem item4, AppItem item5) {
			try {
		        if (item != null) {
		        	this.mainItem = item;
		        	if (!item.hasIcon())
		        		allIconsLoaded = false;
		        }
		        if (item2 != null) {
		        	this.mainItem2 = item2;
		        	if (!item2.hasIcon())
		        		allIconsLoaded = false;
		        }
		        if (item3 != null) {
		        	this.mainItem3 = item3;
		        	if (!item3.hasIcon())
		        		allIconsLoaded = false;
		        }
		        if (item4 != null) {
		        	this.mainItem4 = item4;
		        	if (!item4.hasIcon())
		        		allIconsLoaded = false;
		        }
		        if (item5 != null) {
		        	this.mainItem5 = item5;
		        	if (!item5.hasIcon())
		        		allIconsLoaded = false;
		        }
			} catch (Exception me) {
	            // An exception from hasIcon stops filling the remaining slots; slots already set
	            // keep their items.
	            Log.d(TAG, "Unable to load mainItem info", me);
	        }
		}

		public String toString() {
			return "item: " + mainItem + ", item2: " + mainItem2 + " : , item3: " + mainItem3 + ", item4: " + mainItem4 + ", item5: " + mainItem5 + " : " + this.hashCode();
		}
	}

	public String toString() {
		return "AppListAdapter : " + this.hashCode() + " : " + infoHolderList.toString();
	}

	public boolean allIconsLoaded() {
		return this.allIconsLoaded;
	}

    // views of App Items

	/** View holder for the app item rows */
	private class ItemViewHolder
	{
		public TextView label;
		public AppIcon appIcon;
		public TextView label2;
		public AppIcon appIcon2;
		public TextView label3;
		public AppIcon appIcon3;
		public TextView label4;
		public AppIcon appIcon4;
		public TextView label5;
		public AppIcon appIcon5;
	}

	// methods for getting items and adding

	public void addItems(List<AppItem> items) {
        Log.d(TAG, "addItems-->");

        // Rows are collected first and handed over in one call, so nothing is appended when the
        // input is empty.
        List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();

        // 5 in a row, pull in 5 at a time
        int i = 0;
		// The loop runs only while at least five items remain from i. With 7 items, i=0 builds one
		// full row, i becomes 5, and 5 < 3 ends the loop.
		while (i < (items.size()-4)) {
            ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i),items.get(i+1),items.get(i+2),items.get(i+3),items.get(i+4));
            itemsToAdd.add(itemInfo);
            i += 5;
        }
        // fill the last, partial row with blank items
        if (i == (items.size()-4)) {
            ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i),items.get(i+1),items.get(i+2),items.get(i+3),AppItem.BlankItem);
            itemsToAdd.add(itemInfo);
        }
        else if (i == (items.size()-3)) {
            ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i),items.get(i+1),items.get(i+2),AppItem.BlankItem,AppItem.BlankItem);
            itemsToAdd.add(itemInfo);
        }
        else if (i == (items.size()-2)) {
            ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i),items.get(i+1),AppItem.BlankItem,AppItem.BlankItem,AppItem.BlankItem);
            itemsToAdd.add(itemInfo);
        }
        else if (i == (items.size()-1)) {
            ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i),AppItem.BlankItem,AppItem.BlankItem,AppItem.BlankItem,AppItem.BlankItem);
            itemsToAdd.add(itemInfo);
        }
        if (itemsToAdd.size() > 0)
        	listHandler.addItems(itemsToAdd);
    }

	@Override
	public int getCount() { // return count of rows actually...
		// Rows plus the footer: 12 items in three rows give 4, and an empty or null list still
		// gives 1 so the footer shows.
		return ((appListAdapter5.infoHolderList == null || appListAdapter5.infoHolderList.size() == 0) ? NON_MESSAGE_ITEMS : (appListAdapter5.infoHolderList.size()+NON_MESSAGE_ITEMS));
	}

	@Override
	public long getItemId(int position) {
		try
		{
			// The lookup and cast are only checked for errors; every position yields -1 as its id.
			ItemInfoHolder messageHolder = (ItemInfoHolder) getItem(position);
		}
		catch(Exception e)
		{
			Log.i(TAG, "getItemId(" + position + ") ", e);
		}
		return -1;
	}

	@Override
	public Object getItem(int position) {
		try
		{
			// The footer's position equals the list size, so it and any later position return null
			// instead of throwing.
			if (position < appListAdapter5.infoHolderList.size())
				return appListAdapter5.infoHolderList.get(position);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getItem(" + position + "), but folder.messages.size() = " + appListAdapter5.infoHolderList.size(), e);
		}
		return null;
	}

	@Override
	/** Return either the footer view or an app item row view */
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position equal to the row count is the footer, the last entry counted by getCount.
		return (position == appListAdapter5.infoHolderList.size() ? getFooterView(position, convertView, parent) : getItemView(position, convertView, parent));
	}

	/** Return the view for the app item rows */
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);

		// A row is inflated on every call and convertView is not reused; the holder and listeners
		// are built whenever the inflated view carries no tag.
		View view = layoutInflater.inflate(R.layout.list_item_view5, parent, false);
		Log.d(TAG, "getItemView-->" + position);

		ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
		if (viewHolder == null) {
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
			setCellListeners(viewHolder.label, viewHolder.appIcon);
			setCellListeners(viewHolder.label2, viewHolder.appIcon2);
			setCellListeners(viewHolder.label3, viewHolder.appIcon3);
			setCellListeners(viewHolder.label4, viewHolder.appIcon4);
			setCellListeners(viewHolder.label5, viewHolder.appIcon5);
			view.setTag(viewHolder);
		}
		// A null holder, as for a position past the rows, leaves the inflated cells as the layout
		// defines them.
		if (infoHolder != null) {
			setCellValue(viewHolder.label, viewHolder.appIcon, infoHolder.mainItem, 1, position);
			setCellValue(viewHolder.label2, viewHolder.appIcon2, infoHolder.mainItem2, 2, position);
			setCellValue(viewHolder.label3, viewHolder.appIcon3, infoHolder.mainItem3, 3, position);
			setCellValue(viewHolder.label4, viewHolder.appIcon4, infoHolder.mainItem4, 4, position);
			setCellValue(viewHolder.label5, viewHolder.appIcon5, infoHolder.mainItem5, 5, position);
		}
		return view;
	}

	private void setCellListeners(TextView label, AppIcon appIcon) {
		label.setOnClickListener(this);
		appIcon.setOnClickListener(this);
		label.setOnTouchListener(this);
		appIcon.setOnTouchListener(this);
		label.setOnLongClickListener(this);
		appIcon.setOnLongClickListener(this);
	}

	private void setCellValue(TextView label, AppIcon appIcon, AppItem appItem, int col, int position) {
		// setup runs for every cell, including null or package-less items, before the visibility
		// choice below.
		appIcon.setup(appItem, label);
		if (appItem != null && appItem.getPackageName() != null) {
			// Positions are 1-based across the grid: row 2, column 3 gives 2*5+3 = 13.
			appItem.setPosition((position*5)+col);
			label.setTextColor((GoToApp.backGroundColor == AppList.COLOR_BLACK ? Color.WHITE : Color.BLACK));
			label.setText(appItem.title);
			// Stash column and row in the tag: MAX_APPS * column + row
			label.setTag(MAX_APPS*col+position);
			// Example: row 3, column 2 gives 2*10000+3 = 20003. onClick recovers row 3 as 20003 %
			// 10000 and column 2 from the remaining 20000.
			appIcon.setTag(MAX_APPS*col+position);
			//only come and fetch the image it's not already there...
			if (!appIcon.loadBitmap())
				iconLoader.onStart(appIcon);
		}
		else {
			// Blank padding items and items without a package name are hidden but still take their
			// space in the row, unlike GONE.
			label.setVisibility(View.INVISIBLE);
			appIcon.setVisibility(View.INVISIBLE);			
		}		
	}

	/** Return the view for the footer */
	public View getFooterView(int position, View convertView, ViewGroup parent) {
		// The footer is inflated again on each request and stored in footerView, replacing the
		// earlier instance.
		footerView = layoutInflater.inflate(R.layout.list_item_footer, parent, false);
		// In all-apps mode the footer row is still counted but collapses. Otherwise its buttons
		// are handed to the activity again each time it is inflated.
		if (appList5.isAllApps)
			footerView.setVisibility(View.GONE);
		else {
			appList5.setAddButton(footerView.findViewById(R.id.btnAdd));
			appList5.setSettingsButton(footerView.findViewById(R.id.btnSettings));
			appList5.setSearchButton(footerView.findViewById(R.id.btnSearch));
			appList5.setFoldersButton(footerView.findViewById(R.id.btnFolders));
			appList5.setShowMainButton(footerView.findViewById(R.id.btnShowMain));
		}

		return footerView;
	}

	//
	// Forces the list activity to reload its data
	//
	public void reloadList() {
		appList5.populateList();
	}

	class ItemListHandler extends Handler {
		/**
		 * Appends on the calling thread without notifying the adapter; the new rows show once
		 * notifyDataSetChanged runs, as sortItems or onRefreshView post it.
		 */
		public void addItems(List<ItemInfoHolder> items) {
			for (ItemInfoHolder itemInfo :  items)
				appListAdapter5.infoHolderList.add(itemInfo);
		}

		public void sortItems() {
			// Posts a change notification to the UI thread and leaves the list order as it is.
			appList5.runOnUiThread(new Runnable() {
				public void run() {
				    appListAdapter5.notifyDataSetChanged();
				}
	        });
		}
	}

	protected ItemListHandler listHandler = new ItemListHandler();

	//
	// refresh the view
	//
	public void onRefreshView() {
		// notifyDataSetChanged has to run on the UI thread, so it is posted through the activity
		// instead of being called directly.
		appList5.runOnUiThread(new Runnable() {
			public void run() {
			    appListAdapter5.notifyDataSetChanged();
			}
        });
	}

	public void onClick(View v) {
		int tag = (Integer)v.getTag();		// Tag back from the view...
		// The remainder is the row, and tag minus row is MAX_APPS times the column set in
		// setCellValue.
		int pos = tag % MAX_APPS;	// the position
		Object obj = getItem(pos);
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag() + ", obj=" + obj);
        if (obj != null) {
        	AppItem currentItem = null;
    		// Each branch matches one column multiple; a tag outside columns 1 to 5 leaves
    		// currentItem null and nothing happens.
    		if ((tag-pos) == MAX_APPS) {
    			currentItem = ((ItemInfoHolder)obj).mainItem;
    		}
    		else if ((tag-pos) == (MAX_APPS*2)) {
    			currentItem = ((ItemInfoHolder)obj).mainItem2;
    		}
    		else if ((tag-pos) == (MAX_APPS*3)) {
    			currentItem = ((ItemInfoHolder)obj).mainItem3;
    		}
    		else if ((tag-pos) == (MAX_APPS*4)) {
    			currentItem = ((ItemInfoHolder)obj).mainItem4;
    		}
    		else if ((tag-pos) == (MAX_APPS*5)) {
    			currentItem = ((ItemInfoHolder)obj).mainItem5;
    		}
        	if (currentItem != null) {
    	        // Plain apps are launched, while subfolders are opened as a child folder by the
    	        // list.
    	        if (!currentItem.isSubfolder()) {
    	            appList5.startApp(currentItem);
    	        } else {
    	            appList5.showChildFolder(currentItem);
    	        }
        	}
        }
	}

	@Override
	public boolean onLongClick(View v) {
		int tag = (Integer)v.getTag();		// Tag back from the view...
		// Same tag decoding as onClick; here the chosen cell's item is passed to showOperations.
		int pos = tag % MAX_APPS;	// the position
		Object obj = getItem(pos);
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag() + ", obj=" + obj);
		if (obj != null) {
    		if ((tag-pos) == MAX_APPS) {
    			appList5.showOperations(((ItemInfoHolder)obj).mainItem);
    		}
    		else if ((tag-pos) == (MAX_APPS*2)) {
    			appList5.showOperations(((ItemInfoHolder)obj).mainItem2);
    		}
    		else if ((tag-pos) == (MAX_APPS*3)) {
    			appList5.showOperations(((ItemInfoHolder)obj).mainItem3);
    		}
    		else if ((tag-pos) == (MAX_APPS*4)) {
    			appList5.showOperations(((ItemInfoHolder)obj).mainItem4);
    		}
    		else if ((tag-pos) == (MAX_APPS*5)) {
    			appList5.showOperations(((ItemInfoHolder)obj).mainItem5);
    		}
		}
        // Returning true consumes the long press, so the click listener does not also fire for it.
        return true;
	}

	/**
	 * Kept across events: the view last seen on a release, and the cell layout highlighted by the
	 * latest press.
	 */
	private View lastTouchedView = null;
	private FrameLayout lastLayout = null;
    public boolean onTouch(View v, MotionEvent event)
    {
    	// change the background to be highlighted...
    	FrameLayout layout = null;
    	try {
    		// The highlight is drawn on the cell's parent FrameLayout. A parent of another type
    		// throws, the catch below handles it, and backgrounds stay unchanged.
    		layout = (FrameLayout)v.getParent();
    		Boolean hilited = false;
    		if (event.getAction() == MotionEvent.ACTION_UP ||
    			event.getAction() == MotionEvent.ACTION_CANCEL ||
    			event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// On release the cell gets the normal background only when the released view
				// differs from the one recorded last time.
				if (lastTouchedView != v) {
    				layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell5b));
    				lastTouchedView = v;
				}
    		}
    		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell5h));
				hilited = true;
    		}
    		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    			// Returning here also skips the reset below, so lastLayout still points at the
    			// pressed cell.
    			return false; // a move keeps the press highlight
    		}
			// Any earlier highlighted cell is restored before the new one is recorded; after a
			// release, cancel or outside event lastLayout becomes null.
			if (lastLayout != null)
				lastLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell5b));
			lastLayout = (hilited ? layout : null);
    	}
		catch (Exception e) {
			Log.e(TAG, "Could not set background image on parent layout");
		}
    	// False leaves the event unconsumed, so the view still delivers clicks and long clicks to
    	// the listeners above.
    	return false;
    }

}
