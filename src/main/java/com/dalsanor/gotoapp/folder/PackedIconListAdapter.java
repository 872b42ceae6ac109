/*
 * Shows a flat list of PackedIcon items as rows of four cells, with one hidden footer row after
 * the last row. addItems groups the incoming icons into ItemInfoHolder rows, and the inner handler
 * appends them to the synchronized infoHolderList. getView builds each row from that list and
 * binds up to four cells. Each cell's views carry an integer tag giving its column and row, which
 * onClick decodes back to the row's item. onTouch swaps the parent cell background between pressed
 * and released drawables. Adding rows does not notify the list view; onRefreshView or the
 * handler's sortItems posts notifyDataSetChanged on the UI thread.
 */
package com.dalsanor.gotoapp.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.widget.PackedIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PackedIconListAdapter extends BaseAdapter implements OnClickListener, OnTouchListener {
	private static String TAG = "GoToApp.PackedIconListAdapter";
	/**
	 * Used as the multiplier in cell tags, so row positions must stay below it for onClick to
	 * decode the column and row correctly.
	 */
	public static int MAX_APPS=10000;
	/**
	 * Rows of up to four icons; synchronized because the handler may append to it from a thread
	 * other than the UI thread.
	 */
	public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
	public Map<Integer, ItemInfoHolder> infoHolderMap = new Hashtable<Integer, ItemInfoHolder>();
	protected View footerView = null;
	
	protected PackedIconList appList4;
	protected LayoutInflater layoutInflater;
	/**
	 * Always set to this by the constructor, so the inner classes reach the adapter through it.
	 */
	protected PackedIconListAdapter appListAdapter4;
	protected Context context;
	/**
	 * Starts true and is only ever set to false, by ItemInfoHolder.populate; nothing here resets
	 * it.
	 */
	boolean allIconsLoaded = true;
	/**
	 * Set on release and cleared on press, so repeated release events for the same view do not
	 * reset the background again.
	 */
	private View lastTouchedView=null;
	protected ItemListHandler listHandler = new ItemListHandler();
	
	/**
	 * The count of rows that are not icon rows, namely the single footer.
	 */
	protected static final int NON_MESSAGE_ITEMS = 1;

	public String toString(){
		return "AppListAdapter : " + this.hashCode() + " : " + infoHolderList.toString();
	}
	
	class ItemListHandler extends Handler {
        
        /**
         * Appends on the calling thread; the list view only sees the new rows after a later
         * notifyDataSetChanged.
         */
        public void addItems(List<ItemInfoHolder> items) {
        	for (ItemInfoHolder itemInfo: items)
        		appListAdapter4.infoHolderList.add(itemInfo);
        }
        
        public void sortItems () {
        	// call notifyDataSetChanged()in the UI thread is better
        	appList4.runOnUiThread(new Runnable() {
        		// notifyDataSetChanged must run on the UI thread, so it is posted through the
        		// owning list.
        		public void run() { appListAdapter4.notifyDataSetChanged(); }});
        }
	}

	PackedIconListAdapter(PackedIconList iconList, LayoutInflater layoutInflater, Context context) {    	
		this.appList4 = iconList;
		this.layoutInflater = layoutInflater;
		this.context = context;
		this.appListAdapter4 = this;
	}

	public boolean allIconsLoaded() {
		return allIconsLoaded;
	}
	
	public void addItems(List<PackedIcon> items) {
		Log.d(TAG, "addItems-->");
		List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();
		int i;
		// Groups icons four per row; the bound size()-3 keeps i+3 in range. For 10 icons the loop
		// makes rows at 0 and 4 and stops with i = 8, and the "two left" branch then makes a third
		// row.
		for (i = 0; i < items.size()-3; i+=NUM_PACK) {
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), items.get(i+1), items.get(i+2), items.get(i+3));
			itemsToAdd.add(itemInfo);
		}
		
		// Exactly one of these branches matches when 1 to 3 icons remain; with 0 remaining, none
		// match. An empty input leaves i = 0, which matches none, so nothing is added.
		if (i == items.size()-3) { //three left
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), items.get(i+1), items.get(i+2), null);
			itemsToAdd.add(itemInfo);
		}
		else if (i == items.size()-2) { //two left
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), items.get(i+1), null, null);
			itemsToAdd.add(itemInfo);
		}
		else if (i == items.size()-1) { //one left
			ItemInfoHolder itemInfo = new ItemInfoHolder(items.get(i), null, null, null);
			itemsToAdd.add(itemInfo);
		}
		
		// Skips the handler call when no rows were built, as with an empty input.
		if (itemsToAdd.size() > 0) {
			listHandler.addItems(itemsToAdd);
		}
	}

	/**
	 * Unused slots stay null; addItems always fills the first slot and fills any others from left
	 * to right.
	 */
	private class ItemInfoHolder {
		public PackedIcon mainItem, mainItem2, mainItem3, mainItem4;
		
		public ItemInfoHolder(){
			mainItem = mainItem2 = mainItem3 = mainItem4 = null;
		}
		
		public ItemInfoHolder(PackedIcon item, PackedIcon item2, PackedIcon item3, PackedIcon item4){
			this();
			populate(item, item2, item3, item4);
		}
		
		/**
		 * Null arguments leave their slots null rather than clearing them, and any exception from
		 * hasIcon is logged and stops the remaining slots from being filled.
		 */
		public void populate(PackedIcon item, PackedIcon item2, PackedIcon item3, PackedIcon item4){
			// any item without an icon marks the list as not fully loaded
			try {
				if (item != null) {
					mainItem = item;
					if(!item.hasIcon())
						allIconsLoaded = false;							
				}
				if (item2 != null) {
					mainItem2 = item2;
					if(!item2.hasIcon())
						allIconsLoaded = false;							
				}

				if (item3 != null) {
					mainItem3 = item3;
					if(!item3.hasIcon())
						allIconsLoaded = false;							
				}

				if (item4 != null) {
					mainItem4 = item4;
					if(!item4.hasIcon())
						allIconsLoaded = false;							
				}
			}  catch (Exception me) {
				Log.d (TAG, "Unable to load mainItem info", me);
			}
		}
		
        public String  toString() {
        	return "item: " + mainItem + ", item2: " + mainItem2 + " : , item3: " + mainItem3+  ", item4: " + mainItem4+ " : " +this.hashCode();
        }
	}

	
	@Override
	public int getCount() {
		// the list always has an extra footer view, so its size is one more than the rows
		return (appListAdapter4.infoHolderList==null || appListAdapter4.infoHolderList.size() == 0 )? NON_MESSAGE_ITEMS: appListAdapter4.infoHolderList.size() + NON_MESSAGE_ITEMS;				
	}

	@Override
	public long getItemId(int position) {
		try {
			// The fetched row is not used, so every position, the footer included, gets an id of
			// -1.
			ItemInfoHolder mdi = (ItemInfoHolder) getItem(position);
		} catch (Exception e){
			Log.i (TAG, "getItemId(" + position + ") ", e);
		}
		return -1;
	}

	@Override
	public Object getItem(int position) {
		try {
			// The footer position and any later one return null; any exception from the lookup is
			// logged and also gives null.
			if (position < appListAdapter4.infoHolderList.size())
				return appListAdapter4.infoHolderList.get(position);
		} catch (Exception e) {
			Log.e (TAG,"getItem(" + position + "), but folder.messages.size() = " + appListAdapter4.infoHolderList.size(), e);
		}
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// at the end of list, there is a extra view to show more items
		if (position == appListAdapter4.infoHolderList.size())
			view = getFooterView(position, convertView, parent);						
		else
			view = getItemView(position, convertView, parent);
		return view;
	}

	private class ItemViewHolder {
		public PackedIcon appIcon;
		public TextView label;
		public PackedIcon appIcon2;
		public TextView label2;
		public PackedIcon appIcon3;
		public TextView label3;
		public PackedIcon appIcon4;
		public TextView label4;
	}
	protected static final int NUM_PACK = 4;
	
	/**
	 * Inflates a new row on every call, so its tag starts empty and the holder and listeners are
	 * set up here each time.
	 */
	public View getItemView(int position, View convertView, ViewGroup parent) {
		ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);
		View view = this.layoutInflater.inflate(R.layout.packed_icon_row4, parent, false);
		Log.d(TAG, "getItemView-->" + position);
		ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ItemViewHolder();
			viewHolder.appIcon = (PackedIcon) view.findViewById(R.id.appicon);
			viewHolder.label = (TextView) view.findViewById(R.id.label);
			viewHolder.appIcon2 = (PackedIcon) view.findViewById(R.id.appicon2);
			viewHolder.label2 = (TextView) view.findViewById(R.id.label2);
			viewHolder.appIcon3 = (PackedIcon) view.findViewById(R.id.appicon3);
			viewHolder.label3 = (TextView) view.findViewById(R.id.label3);
			viewHolder.appIcon4 = (PackedIcon) view.findViewById(R.id.appicon4);
			viewHolder.label4 = (TextView) view.findViewById(R.id.label4);
			
			setCellListeners(viewHolder.label, viewHolder.appIcon);
			setCellListeners(viewHolder.label2, viewHolder.appIcon2);
			setCellListeners(viewHolder.label3, viewHolder.appIcon3);
			setCellListeners(viewHolder.label4, viewHolder.appIcon4);

			view.setTag(viewHolder);
		}
		
		// The null check guards against a position with no row, in which case the freshly inflated
		// cells are left as they are.
		if (infoHolder != null) {
			setCellValue(viewHolder.label, viewHolder.appIcon, infoHolder.mainItem, 1, position);
			setCellValue(viewHolder.label2, viewHolder.appIcon2, infoHolder.mainItem2, 2, position);
			setCellValue(viewHolder.label3, viewHolder.appIcon3, infoHolder.mainItem3, 3, position);
			setCellValue(viewHolder.label4, viewHolder.appIcon4, infoHolder.mainItem4, 4,  position);

			// Only cells 2 to 4 can be empty, because addItems always fills the first slot.
			fixEmptyCell(view,infoHolder.mainItem2, R.id.itemBody2);
			fixEmptyCell(view,infoHolder.mainItem3, R.id.itemBody3);
			fixEmptyCell(view,infoHolder.mainItem4, R.id.itemBody4);
			
		} 

		return view;
	}

	private void setCellListeners(TextView label, PackedIcon appIcon) {
		label.setOnClickListener(this);
		appIcon.setOnClickListener(this);
		// The same adapter handles clicks and touches for every cell, telling cells apart by their
		// tags.
		label.setOnTouchListener(this);
		appIcon.setOnTouchListener(this);
	}
	
	private void setCellValue(TextView label, PackedIcon appIcon, PackedIcon appItem, int col, int position) {
		// A missing item or one without a package name hides both the icon and the label, leaving
		// an empty gap in the row.
		if (appItem == null || appItem.getPackageName() == null) {
			label.setVisibility(View.INVISIBLE);
			appIcon.setVisibility(View.INVISIBLE);
			return;
		}
		appIcon.setup(appItem, label);
		// One-based index across the whole list: row 5, column 2 gives 5*4+2 = 22.
		appItem.setPosition(position*NUM_PACK+col);

		// White text on a black background, black text on any other background.
		label.setTextColor(GoToApp.backGroundColor==AppList.COLOR_BLACK?Color.WHITE:Color.BLACK);
		// the tag encodes the column in its multiple of MAX_APPS and the row in the remainder
		label.setTag(MAX_APPS*col + position);
		// For column 2 of row 5 the tag is 10000*2+5 = 20005.
		appIcon.setTag(MAX_APPS*col + position);
		// Shows the blank drawable until loadBitmap is called for the icon.
		appIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.blank));
		appIcon.loadBitmap();
	}
	
	private void fixEmptyCell(View view, PackedIcon item, int itemBody) {
		if (item == null) {
			view.findViewById(itemBody).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blank));
		}
	}

	public View getFooterView(int position, View convertView, ViewGroup parent) {
		// Inflated fresh and hidden on each call; footerView keeps only the most recent one.
		footerView = this.layoutInflater.inflate(R.layout.list_item_footer, parent, false);
		footerView.setVisibility(View.GONE);

		return footerView;
	}

	public void reloadList () {
		appList4.populateList();
	}

	public void onRefreshView() {
		appList4.runOnUiThread(new Runnable() {
			public void run() {
				appListAdapter4.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int tag = (Integer) (v.getTag()); 
		// For tag 20005 this gives row 5, and tag minus row is 20000, which selects mainItem2.
		int pos = tag%MAX_APPS;
		Object obj = getItem(pos);
		Log.d(TAG, "onLongClick v=" + v + ", tag=" + v.getTag() + ", obj=" + obj);
		// The chosen item is kept only in the local variable; no other action follows here.
		if (obj != null) {
			PackedIcon currentItem = null;
			if (tag - pos == MAX_APPS) {
				currentItem = ((ItemInfoHolder)obj).mainItem;
			} else if (tag - pos == MAX_APPS*2) {
				currentItem = ((ItemInfoHolder)obj).mainItem2;
			} else if (tag - pos == MAX_APPS*3) {
				currentItem = ((ItemInfoHolder)obj).mainItem3;
			} else if (tag - pos == MAX_APPS*4) {
				currentItem = ((ItemInfoHolder)obj).mainItem4;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Assumes the cell's parent is a FrameLayout; a ClassCastException falls through to
			// the catch and is only logged.
			FrameLayout layout = (FrameLayout)v.getParent();
			if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL ||
					event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// Release, cancel and outside events restore the normal cell background once per
				// view, until the next press clears lastTouchedView.
				if (lastTouchedView != v) {
					Drawable mDrawable = context.getResources().getDrawable(R.drawable.cell1);
					layout.setBackgroundDrawable(mDrawable);
					lastTouchedView = v;
				}
			} else if (event.getAction()==MotionEvent.ACTION_DOWN) {
				lastTouchedView = null;
				Drawable mDrawable = context.getResources().getDrawable(R.drawable.cell2);
				layout.setBackgroundDrawable(mDrawable);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Could not set background image on parent layout");
		}
    	// Returning false leaves the event unconsumed, so the click listener still receives the
    	// tap.
    	return false;
	}
}
