/*
 * Lays out app items three to a row in a list, with one footer row after the last item row.
 * addItems groups incoming items into row holders appended to infoHolderList, and getCount and
 * getView serve those rows and then the footer at index infoHolderList.size(). Each cell's label
 * and icon share an Integer tag encoding its column and row, which the click handlers decode back
 * to an AppItem and pass to appList3. onTouch swaps cell backgrounds using shared lastTouchedView
 * and lastLayout state, and allIconsLoaded is cleared whenever a row is built with an item lacking
 * an icon.
 */
package com.dalsanor.gotoapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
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

public class AppListAdapterView3 extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
	
	private static String TAG = "GoToApp.AppListAdapterView3";
    /**
     * Multiplier for cell tags, so row positions must stay below it for decoding to work: column 2
     * of row 7 gets tag 20007, and 20007 % 10000 = 7 and 20007 - 7 = 20000 = 2 * MAX_APPS.
     */
    public static int MAX_APPS = 10000; 
	
	/**
	 * One visible row, holding up to three items in column order.
	 */
	private class ItemInfoHolder {
		public AppItem mainItem;
		public AppItem mainItem2;
		public AppItem mainItem3;
		
		public ItemInfoHolder() {	
		}
		
		public ItemInfoHolder(AppItem item1, AppItem item2, AppItem item3) {
			this();
			populate(item1, item2, item3);	
		}
		
		/**
		 * A null argument leaves its field unchanged; any non-null item without an icon clears the
		 * adapter's allIconsLoaded flag, which nothing shown here sets back to true.
		 */
		public void populate(AppItem item1, AppItem item2, AppItem item3) {
			try {
				if (item1 != null) {
					this.mainItem = item1;
					if (!item1.hasIcon())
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
			}
			catch (Exception me) {
				Log.d(TAG, "Unable to load mainItem info", me);
			}
		}
		
		public String toString() {
			return "item: " + mainItem + ", item2: " + mainItem2 + " : , item3: " + mainItem3 + " : " + hashCode();		
		}
	}
	
	/**
	 * Caches the three icon and label pairs of one inflated row, stored as the row view's tag.
	 */
	private class ItemViewHolder {	
		public AppIcon appIcon;
		public TextView label;
		public AppIcon appIcon2;
		public TextView label2;
		public AppIcon appIcon3;
		public TextView label3;
	}
	
	/**
	 * Index in this list is the row position used by getItem and the cell tags.
	 */
	public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
	public Map<Integer,ItemInfoHolder> infoHolderMap = new Hashtable<Integer,ItemInfoHolder>();
	
	protected android.view.LayoutInflater layoutInflater;
	protected Context context;
	
	protected AppList3 appList3;
	protected AppListAdapterView3 appListAdapter3;
	
	protected View footerView = null;
	private IconLoader iconLoader = null;
	private boolean allIconsLoaded = true;
	/**
	 * Number of rows after the item rows, here the single footer.
	 */
	protected final static int NON_MESSAGE_ITEMS = 1;
	
	/**
	 * Touch highlight state shared by every cell, updated in onTouch.
	 */
	private View lastTouchedView = null;
	private FrameLayout lastLayout = null;
	
	protected ItemListHandler listHandler = new ItemListHandler();
	
	AppListAdapterView3(AppList3 itemList, android.view.LayoutInflater layoutInflater, Context context) {	
		super();		
		this.appList3 = itemList;
		this.layoutInflater = layoutInflater;
		// Self-reference used by the inner handler and runnables.
		this.appListAdapter3 = this;
		this.context = context;
		// Shared loader asked to fetch an icon when the cell cannot load its bitmap.
		this.iconLoader = itemList.iconLoader;
	}
	
	public String toString() {
		return "AppListAdapter : " + hashCode() + " : " + infoHolderList.toString();
	}

	public boolean allIconsLoaded() {
		return allIconsLoaded;
	}

	// groups the items into rows of three, padding the last row with blank items
	public void addItems(List<AppItem> items) {
		Log.d(TAG, "addItems-->");
		
		List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();
		
		int i=0;

		// Stops before a partial row: with 7 items i takes 0 and 3, leaving i = 6 for the checks
		// below.
		for (i=0; i<items.size()-2; i+= 3) {
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), items.get(i+1), items.get(i+2));
			itemsToAdd.add(itemInfo);
		}
		
		// With 8 items i ends at 6 = 8 - 2, giving a row of two items and one blank; with 7 items
		// i = 6 = 7 - 1 gives one item and two blanks; with 6 or 0 items neither matches and
		// nothing is padded.
		if (i==items.size()-2) {
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), items.get(i+1), AppItem.BlankItem);
			itemsToAdd.add(itemInfo);
		}
		
		else if (i==items.size()-1) {
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), AppItem.BlankItem, AppItem.BlankItem);
			itemsToAdd.add(itemInfo);
		}
		
		// Rows are only appended here; no change notification is sent, which onRefreshView posts.
		if (itemsToAdd.size()>0)
			listHandler.addItems(itemsToAdd);
	}
	
	public int getCount() {
		// An empty list still yields 1 for the footer; 3 rows yield 4.
		return ((appListAdapter3.infoHolderList == null) || (appListAdapter3.infoHolderList.size()==0)) ? NON_MESSAGE_ITEMS : (appListAdapter3.infoHolderList.size()+NON_MESSAGE_ITEMS);
	}

	/**
	 * The cast result is not used, so every position returns -1.
	 */
	public long getItemId(int position) {
		try {
			ItemInfoHolder messageHolder = (ItemInfoHolder) getItem(position);
		}
		catch (Exception e) {       	
				Log.i(TAG, "getItemId(" + position + ") ", e);
		}
		
	    return -1;
	}

	public Object getItem(int position) {
		try {
			// Positions at or past the row count, such as the footer, return null.
			if (position < appListAdapter3.infoHolderList.size())
				return appListAdapter3.infoHolderList.get(position);
		}
		catch (Exception e) {       	
			Log.e(TAG, "getItem(" + position + "), but folder.messages.size() = " + appListAdapter3.infoHolderList.size(), e);
		}
		
		return null;
	}

	// create a new View for each item referenced by the Adapter
	//
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position just after the last row is the footer.
		if (position == appListAdapter3.infoHolderList.size() )
			return getFooterView(position, convertView, parent);

		return getItemView(position, convertView, parent);
	}

	public View getItemView(int position, View convertView, ViewGroup parent) {
		ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);
		
		// A new layout is inflated on every call, and the holder is built and attached to it
		// below.
		View view = layoutInflater.inflate(R.layout.list_item_view3, parent, false);
		Log.d(TAG, "getItemView-->");
		ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
		
		if (viewHolder == null) {
			viewHolder = new ItemViewHolder();
			
			viewHolder.appIcon = (AppIcon) view.findViewById(R.id.appicon);	
			viewHolder.label = (TextView) view.findViewById(R.id.label);
			viewHolder.appIcon2 = (AppIcon) view.findViewById(R.id.appicon2);
			viewHolder.label2 = (TextView) view.findViewById(R.id.label2);
			viewHolder.appIcon3 = (AppIcon) view.findViewById(R.id.appicon3);
			viewHolder.label3 = (TextView) view.findViewById(R.id.label3);
			
			setCellListeners(viewHolder.label, viewHolder.appIcon);
			setCellListeners(viewHolder.label2, viewHolder.appIcon2);
			setCellListeners(viewHolder.label3, viewHolder.appIcon3);
			
			view.setTag(viewHolder);
		}

		if (infoHolder != null) {
			// Columns are numbered 1 to 3 so that each gets its own multiple of MAX_APPS in the
			// tag.
			setCellValue(viewHolder.label, viewHolder.appIcon, infoHolder.mainItem, 1, position);
			setCellValue(viewHolder.label2, viewHolder.appIcon2, infoHolder.mainItem2, 2, position);
			setCellValue(viewHolder.label3, viewHolder.appIcon3, infoHolder.mainItem3, 3, position);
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
	
	/**
	 * Cells whose item is null or has no package name are hidden; others get position row * 3 +
	 * col, so row 2 column 3 gets 9.
	 */
	private void setCellValue(TextView label, AppIcon appIcon, AppItem appItem, int col, int position) {
		appIcon.setup(appItem, label);
		if ((appItem != null) && (appItem.getPackageName() != null)) {
			appItem.setPosition(position * 3 + col);
			// White text on a black background, black text otherwise.
			label.setTextColor(GoToApp.backGroundColor==AppList.COLOR_BLACK ? Color.WHITE : Color.BLACK);
			label.setText(appItem.title);
			// the tag encodes the column (1-3) in multiples of MAX_APPS plus the row position
			label.setTag(new Integer(MAX_APPS * col + position));
			appIcon.setTag(new Integer(MAX_APPS * col + position));
			// When the bitmap cannot be loaded directly, the icon is queued on the shared loader.
			if (!appIcon.loadBitmap())
				iconLoader.onStart(appIcon);
		}
		else {
			label.setVisibility(TextView.INVISIBLE);
			appIcon.setVisibility(AppIcon.INVISIBLE);
		}
	}
	
	public View getFooterView(int position, View convertView, ViewGroup parent) {

		// The footer is inflated again on each call and kept in footerView.
		footerView = layoutInflater.inflate(R.layout.list_item_footer, parent, false);
		
		if (appList3.isAllApps)
			footerView.setVisibility(View.GONE);
		else {
            // Each inflated footer hands its buttons to appList3 so it can wire them.
            appList3.setAddButton(footerView.findViewById(R.id.btnAdd));
			appList3.setSettingsButton(footerView.findViewById(R.id.btnSettings));
			appList3.setSearchButton(footerView.findViewById(R.id.btnSearch));
			appList3.setFoldersButton(footerView.findViewById(R.id.btnFolders));
			appList3.setShowMainButton(footerView.findViewById(R.id.btnShowMain));
		}
		
		return footerView;
	}
	
	/**
	 * Handler used as a helper; no message handling is defined here.
	 */
	class ItemListHandler extends Handler {

		public void addItems(List<ItemInfoHolder> items) {
			for (ItemInfoHolder itemInfo : items) {
				appListAdapter3.infoHolderList.add(itemInfo);
			}
		}
		
		/**
		 * Only posts a data-change notification to the UI thread.
		 */
		public void sortItems() {
			appList3.runOnUiThread(new Runnable() {
				public void run() {
					appListAdapter3.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void reloadList() {
		appList3.populateList();	
	}
	
	public void onRefreshView() {
		// notifyDataSetChanged must run on the UI thread, so it is posted through the activity.
		appList3.runOnUiThread(new Runnable() {
			public void run() {
	        	appListAdapter3.notifyDataSetChanged();
			}
		});
	}

	public void onClick(View v) {
		// Decodes the cell tag: 30004 gives row 4 and 30004 - 4 = 30000, so column 3 and
		// mainItem3; subfolders open as a child folder, other items are started.
		int tag = ((Integer)v.getTag()).intValue();
		int pos = tag % MAX_APPS;
		Object obj = getItem(pos);
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag() + ", obj=" + obj);
		if (obj != null) {
			AppItem currentItem = null;
			if (tag - pos == MAX_APPS)
				currentItem = ((ItemInfoHolder)obj).mainItem;
			else if (tag - pos == MAX_APPS * 2)
				currentItem = ((ItemInfoHolder)obj).mainItem2;
			else if (tag - pos == MAX_APPS * 3)
				currentItem = ((ItemInfoHolder)obj).mainItem3;
			if (currentItem != null) {
				if (!currentItem.isSubfolder())
					this.appList3.startApp(currentItem);
				else
					this.appList3.showChildFolder(currentItem);
			}
		}
	}

	/**
	 * Uses the same tag decoding as onClick and opens the operations for the matching item.
	 */
	public boolean onLongClick(View v) {
		int tag = ((Integer)v.getTag()).intValue();
		int pos = tag % MAX_APPS;
		Object obj = getItem(pos);
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag() + ", obj=" + obj);
		if (obj != null) {
			if (tag - pos == MAX_APPS)
				this.appList3.showOperations(((ItemInfoHolder)obj).mainItem);
			else if (tag - pos == MAX_APPS * 2)
				this.appList3.showOperations(((ItemInfoHolder)obj).mainItem2);
			else if (tag - pos == MAX_APPS * 3)
				this.appList3.showOperations(((ItemInfoHolder)obj).mainItem3);
		}
		// Returning true consumes the long press, so onClick does not also fire for it.
		return true;
	}

	/**
	 * Highlights the touched cell's parent FrameLayout on press and restores the normal background
	 * on release, cancel or outside.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		try {
			FrameLayout layout = (FrameLayout)v.getParent();
			Boolean hilited = false;
			if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
				// The release reset is skipped when the same view was the last one released.
				if (lastTouchedView != v) {
					layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell3b));
					lastTouchedView = v;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN) {			
				layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell3h));
				hilited = true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// A move keeps the press highlight and skips the reset of lastLayout below.
				return false; // a move keeps the press highlight
			}
			// Any layout highlighted by an earlier press is restored before lastLayout is
			// replaced.
			if (lastLayout != null) {
				lastLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell3b));
			}
			// Only a press leaves a layout recorded as highlighted.
			if (hilited)
				lastLayout = layout;
			else
				lastLayout = null;
		}
		catch (Exception e) {
			// Also covers a parent that is not a FrameLayout, where the cast throws.
			Log.e(TAG, "Could not set background image on parent layout");
		}
		// Returning false lets click and long-click handling still run.
		return false;
	}
}
