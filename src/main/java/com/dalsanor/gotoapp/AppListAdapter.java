/*
 * Backs a list view that shows a folder's AppItems as rows, followed by one footer row of buttons.
 * Each AppItem is wrapped in an ItemInfoHolder and kept in a synchronized list, and getView picks
 * the footer or an item row by index. Sorting and moving the selected items up or down are posted
 * to the UI thread through AppListHandler, which saves the new order numbers with AppUtil and then
 * re-sorts by position. Row cells carry their position in view tags, so the click handlers can
 * find the holder and either start the app, open a child folder or show its operations.
 */
package com.dalsanor.gotoapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconLoader;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.AppIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {


	/**
	 * Rows that are not items; only the footer, so getCount is items plus one and the footer sits
	 * at index infoHolderList.size().
	 */
	protected static final int NON_MESSAGE_ITEMS = 1;
	
	private static String TAG = "GoToApp.AppListAdapter";

	/**
	 * Holds a list entry displayed in the UI together with the AppItem it
	 * represents, its secondary text and its selection state.
	 */
	class ItemInfoHolder implements Comparable<ItemInfoHolder> {

		public Date compareDate;

		/**
		 * Text shown in the row's value cell; populate replaces this default with the package name
		 * or the folder labels.
		 */
		public String value = "app.package";

		/**
		 * The app id for all-apps items, otherwise the item id; equals compares only this field.
		 */
		public Integer itemId;

		public AppItem mainItem;

		/**
		 * Mirrors the row checkbox; orderItems moves only holders with this set.
		 */
		public boolean selected = false;

		private boolean sortAscending = true;
		
		/**
		 * Filled lazily by compareTo and not refreshed afterwards, so a later title change does
		 * not change how this holder sorts.
		 */
		public String compareLabel;
		
		/**
		 * Lowercased copy of value, cached by compareTo the same way as compareLabel.
		 */
		public String compareValue;
		
		public ItemInfoHolder() {
		}
		
		public ItemInfoHolder(AppItem mainItem) {
			this();
			this.populate(mainItem);
		}

		/**
		 * Exceptions are only logged, so fields assigned before the failure keep their new values
		 * and the rest keep their defaults; a non-numeric folder id in getAssocFolderLabels ends
		 * up here.
		 */
		public void populate(AppItem mainItem) {
			try {
				itemId = mainItem.isAllApps()
					? mainItem.getAppId()
					: mainItem.getId();
				
				this.mainItem = mainItem;
				
				if (appList.isShowPackageName) {
					value = mainItem.getPackageName();
				} else {
					value = getAssocFolderLabels(mainItem, true);
				}
			} catch (Exception me) {
				Log.d(TAG, "Unable to load mainItem info", me);
			}
		}
		
		/**
		 * Splits the comma-separated folder ids and looks each up in Folder.FOLDER_LABELS, e.g.
		 * "3,7" with labels Work and Games gives "Work, Games". Ids with no label, or the label
		 * "null", are left out and set appList.shouldCleanupAssocTable. Returns an empty string
		 * when the item has no folders.
		 */
		private String getAssocFolderLabels(AppItem item, boolean updateOnNull) {
			StringBuilder buf = new StringBuilder();
			String allFolders = item.getAllFolders();
			if (allFolders != null && allFolders.length() > 0) {
				String[] ids = allFolders.split(",");
				
				for (int i=0; i<ids.length; i++) {
					String lbl = Folder.FOLDER_LABELS.get(new Integer(ids[i]));
					if (lbl == null || "null".equals(lbl)) {
						// unknown folder id: association table needs cleanup
						appList.shouldCleanupAssocTable = true;
					} else {
						if (buf.length() != 0) buf.append(", ");
						buf.append(lbl);
					}
				}
			}
			return buf.toString();
		}
		
		public boolean isApp() {
			return !mainItem.isSubfolder();
		}
		
		public boolean hasChildApp() {
			return mainItem.hasChild();
		}
		
		@Override
		public boolean equals(Object other) {
			// Holders are equal when their itemId values match, whatever their item or selection
			// state.
			ItemInfoHolder otherObj = (ItemInfoHolder) other;
			return itemId.equals(otherObj.itemId);
		}

		/**
		 * Reads the adapter's sortType. Titles compare case-sensitively, values compare
		 * lowercased, and ties fall back to order number; e.g. under SORT_PACKAGE "Com.b" and
		 * "com.a" compare as "com.b" vs "com.a", so the second sorts first. With any other sort
		 * type only the order number counts.
		 */
		@Override
		public int compareTo(ItemInfoHolder another) {

			int ascender = this.sortAscending ? 1 : -1;
			int comparison = 0;
			// sort type 1: by title, 2: by value, otherwise by order number only
			if (sortType == AppList.SORT_TITLE) {
				if (compareLabel == null) compareLabel = this.mainItem.title;
				if (another.compareLabel == null) another.compareLabel = another.mainItem.title;
				comparison = this.compareLabel.compareTo(another.compareLabel);
			} else if (sortType == AppList.SORT_PACKAGE) {
				if (compareValue == null) compareValue = value.toLowerCase();
				if (another.compareValue == null) another.compareValue = another.value.toLowerCase();
				comparison = this.compareValue.compareTo(another.compareValue);
			}
			if (comparison == 0)
				comparison = this.mainItem.getOrderNumber().compareTo(
					another.mainItem.getOrderNumber());
			return comparison * ascender;
		}

		/**
		 * Persists the item's current order number; orderItems calls it right after each
		 * setOrderNumber so the stored order matches the list.
		 */
		public void updatePosition() {
			AppUtil.saveOrder(context, mainItem);
		}
		
		@Override
		public String toString() {
			return this.mainItem.title + " : " +  this.value +
				", mainItem : " + this.mainItem;
		}
		
	}
	
	/**
	 * Sorts by descending order number so moving down works from the bottom up; with items 2 and 3
	 * selected, 3 moves to 4 first, then 2 moves into the freed 3, and the block shifts together.
	 */
	class ItemReverseComaprator implements Comparator<ItemInfoHolder> {
		@Override
		public int compare(ItemInfoHolder o1, ItemInfoHolder o2) {
			int ascender = -1;
			return o1.mainItem.getOrderNumber().compareTo(
				o2.mainItem.getOrderNumber()) * ascender;
		}
	}
	
	/**
	 * Caches a row's child views. position is -1 while the row is not bound, so checkbox changes
	 * made during binding are ignored.
	 */
	class ItemViewHolder implements CompoundButton.OnCheckedChangeListener {
		
		public TextView label;
		public TextView id;
		public TextView value;
		public CheckBox selected;
		public AppIcon appIcon;
		public int position = -1;
		public View selector1;
		
		public ItemViewHolder() {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (position != -1) {
				ItemInfoHolder infoHolder =
					(ItemInfoHolder) appListAdapter.getItem(position);
				infoHolder.selected = isChecked;
				// Shows the list buttons on check and hides them on uncheck, following only the
				// latest change.
				if (infoHolder.selected) {
					appList.showListButtons();
				} else {
					appList.hideListButtons();
				}
			}
		}
	}
		
	/**
	 * Its methods are called directly; sortItems and orderItems post Runnables through
	 * appList.runOnUiThread so list changes and notifyDataSetChanged happen on the UI thread.
	 */
	class AppListHandler extends Handler {

		public void addItems(List<ItemInfoHolder> items) {
			for (ItemInfoHolder itemInfo : items) {
				appListAdapter.infoHolderList.add(itemInfo);
			}
		}

		/**
		 * A pos at or past the end appends, e.g. with 3 items and pos 5 the items go to the end.
		 */
		public void addItems(int pos, List<ItemInfoHolder> items) {
			if (pos < appListAdapter.infoHolderList.size()) {
				appListAdapter.infoHolderList.addAll(pos, items);
			} else {
				appListAdapter.infoHolderList.addAll(items);
			}
		}

		public void sortItems() {
			appList.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The list is a synchronizedList, but sorting is many operations, so the
					// list's own lock is held for the whole sort.
					synchronized (appListAdapter.infoHolderList) {
						Collections.sort(appListAdapter.infoHolderList);
					}
					appListAdapter.notifyDataSetChanged();
				}
				
			});
		}
		
		public void orderItems(boolean up) {
			Log.d(TAG, "orderItems up=" + up);

			appList.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean itemsSorted = false;
					// Maps order number to holder; a duplicate order number overwrites an entry,
					// so map.size() drops below the list size.
					HashMap<Integer, ItemInfoHolder> map =
							new HashMap<Integer, ItemInfoHolder>();
					int folderId = -1;
					// minOrder starts at 2, so it only becomes 1 when some item has order 1, which
					// the check below requires.
					int minOrder = 2, maxOrder = 0;
					for (ItemInfoHolder infoHolder : appListAdapter.infoHolderList) {
						if (folderId == -1) folderId = infoHolder.mainItem.getFolderId();
						int orderNumber = infoHolder.mainItem.getOrderNumber();
						if (minOrder > orderNumber) minOrder = orderNumber;
						if (maxOrder < orderNumber) maxOrder = orderNumber;
						map.put(orderNumber, infoHolder);
					}

					// if all items don't have order numbers or have incorrect ones,
					// do not proceed yet. Initiate reorder and inform user that their
					// operation would not proceed. They would have to repeat th operation.
					int size = appListAdapter.infoHolderList.size();
					// Proceeds only if the order numbers are exactly 1..n with no duplicates. E.g.
					// orders 1,2,2 give map size 2 for 3 items and fail. An empty list also fails,
					// since maxOrder stays 0 and minOrder stays 2.
					if (size == map.size()
							&& maxOrder == size
							&& minOrder == 1) {
						List<ItemInfoHolder> reverseList =
								new ArrayList<ItemInfoHolder>();
						reverseList.addAll(appListAdapter.infoHolderList);
						Collections.sort(reverseList, new ItemReverseComaprator());
						
						// The list is sorted by position here, so this loop walks top-down and
						// each selected item swaps with the one just above it, e.g. selected at 3
						// and neighbour at 2 become 2 and 3.
						if (up) {
							for (ItemInfoHolder infoHolder : appListAdapter.infoHolderList) {
								if (infoHolder.selected) {
									int currentOrder = infoHolder.mainItem.getOrderNumber();
									if (currentOrder < 2) {
										Toast.makeText(context,
												"Selected item, " + infoHolder.mainItem.title +
												" is at the top.",
												Toast.LENGTH_SHORT).show();
										// Stopping here also leaves any later selected items in
										// place, so their relative order is kept.
										break;
									}
									ItemInfoHolder infoHolder2 = map.get(currentOrder - 1);
									if (infoHolder2 != null) {
										infoHolder2.mainItem.setOrderNumber(currentOrder);
										map.put(infoHolder2.mainItem.getOrderNumber(),
												infoHolder2);
										infoHolder2.updatePosition();
										infoHolder.mainItem.setOrderNumber(currentOrder - 1);
										map.put(infoHolder.mainItem.getOrderNumber(),
												infoHolder);
										infoHolder.updatePosition();
										itemsSorted = true;
									}
								}
							}
						} else {
							for (ItemInfoHolder infoHolder : reverseList) {
								if (infoHolder.selected) {
									int currentOrder = infoHolder.mainItem.getOrderNumber();
									ItemInfoHolder infoHolder2 = map.get(currentOrder + 1);
									// Swaps only with a neighbour in the same folder; otherwise
									// the item counts as at the bottom.
									if (infoHolder2 != null
											&& infoHolder.mainItem.getFolderId()
											==
											infoHolder2.mainItem.getFolderId()) {
										infoHolder2.mainItem.setOrderNumber(currentOrder);
										map.put(infoHolder2.mainItem.getOrderNumber(),
												infoHolder2);
										infoHolder2.updatePosition();
										infoHolder.mainItem.setOrderNumber(currentOrder + 1);
										map.put(infoHolder.mainItem.getOrderNumber(),
												infoHolder);
										infoHolder.updatePosition();
										itemsSorted = true;
									} else {
										Toast.makeText(context,
												"Selected item, " + infoHolder.mainItem.title +
												" is at the bottom.",
												Toast.LENGTH_SHORT).show();
										break;
									}
								}
							}
						}
						// Sets the sort back to position and posts another sort, so rows show the
						// swapped order numbers.
						if (itemsSorted) {
							onChangeSortType(AppList.SORT_POSITION);
						}
					} else {
						Toast.makeText(context,
							"Some of the items are not correctly ordered. " +
							"System will first automatically correct the ordering. " +
							"Please try again.",
							Toast.LENGTH_LONG
							).show();
						// Renumbers the folder of the first listed item and reloads; nothing is
						// moved this time, and the user repeats the action.
						AppUtil.reorderFolderItems(context, folderId);
						appList.onReload();
					}
				}
				
			});

		}
		
	}


	/**
	 * Read by ItemInfoHolder.compareTo; changed by setSortType and onChangeSortType.
	 */
	private int sortType = AppList.SORT_POSITION;

	public List<ItemInfoHolder> infoHolderList =
		Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
	
	protected View footerView = null;
	
	IconLoader iconLoader = null;
	
	/**
	 * Starts true; addItems clears it when any added item has no icon.
	 */
	private boolean allIconsLoaded = true;
	
	protected AppList appList;
  
  /**
   * Reference to this adapter, used by the inner classes and Runnables to reach the list and
   * notify changes.
   */
  protected AppListAdapter appListAdapter;
  
  protected LayoutInflater layoutInflater;
	
  protected Context context;
  
  public AppListHandler listHandler = new AppListHandler();
  
	public AppListAdapter(AppList appList, LayoutInflater layoutInflater,
			Context context) {
		super();
		this.appList = appList;
		this.layoutInflater = layoutInflater;
		this.context = context;
	  this.appListAdapter = this;
		this.iconLoader = appList.iconLoader;
	}

	/**
	 * Returns the number of rows in this AppListAdapter. This is calculated
	 * as the number of items + 1 (the footer row at the bottom).
	 * 
	 * @return the number of rows in this AppListAdapter
	 */
	@Override
	public int getCount() {
		// A null or empty list still yields one row, the footer.
		if (this.appListAdapter.infoHolderList == null || this.appListAdapter.infoHolderList.size() == 0) {
			// Only the footer row
			return NON_MESSAGE_ITEMS;
		}

		// This is the number of items plus the footer row.
		return this.appListAdapter.infoHolderList.size() + NON_MESSAGE_ITEMS;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}
	
	public String toString() {
		return "AppListAdapter : " + this.hashCode() + " : " 
				+ this.appListAdapter.infoHolderList.toString(); 
	}
	
	/**
	 * Every row reports id -1; the item id is shown in the row's id cell instead.
	 */
	public long getItemId(int position) {
		return -1;
	}

	public void onChangeSortType(int type) {
		this.sortType = type;
		this.listHandler.sortItems();
	}
	
	public void onRefreshView() {
		appList.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void onChangeOrder(boolean up) {
		// Moving needs position sorting. Otherwise the preference is saved as SORT_POSITION and
		// the list reloaded, with no item moved.
		if (sortType != AppList.SORT_POSITION) {
			Toast.makeText(context,
				"To perform this operation current sorting should be by position. " +
				"System will automatically correct this problem. Please try again.",
				Toast.LENGTH_LONG
				).show();
			AppUtil.saveSortPref(appList.getSharedPreferences(AppUtil.AUTHORITY,
					Context.MODE_PRIVATE),
					AppList.SORT_POSITION);
			appList.onReload();
		} else {
			this.listHandler.orderItems(up);
		}
	}
	
	public Object getItem(long position) {
		return this.getItem((int)position);
	}

	/**
	 * Returns the ItemInfoHolder for a particular position used by this
	 * AppListAdapter.
	 * 
	 * @param position
	 *          the location in the listview which we want to retrieve data for.
	 * @return the ItemInfoHolder for the position, or null if there is none
	 *         (e.g. the footer row).
	 */
	public Object getItem(int position) {
		try {
			// Positions at or past the end, such as the footer's, return null; a failing lookup
			// such as a negative index is logged and also returns null.
			if (position < this.appListAdapter.infoHolderList.size()) {
				return this.appListAdapter.infoHolderList.get(position);
			}
		} catch (Exception e) {
			Log.e(TAG, "getItem(" + position + "), but folder.messages.size() = "
				+ this.appListAdapter.infoHolderList.size(), e);
		}
		return null;
	}
	
	public boolean allIconsLoaded() {
		return allIconsLoaded;
	}

	public void addItem(AppItem appItem) {
		
		List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();
		
		ItemInfoHolder itemInfo = new ItemInfoHolder(appItem);
		itemsToAdd.add(itemInfo);

		if (itemsToAdd.size() > 0) {
			// The position is the one setCellValue stored when the item was last bound; -1 means
			// append.
			if (appItem.getPosition().intValue() != -1) {
				this.listHandler.addItems(appItem.getPosition().intValue(), itemsToAdd);
			} else {
				this.listHandler.addItems(itemsToAdd);
			}
		}
	}

	public void addItems(List<AppItem> listAppItem) {
		
		for (AppItem appItem : listAppItem) {
			// if folder type is all apps then make sure to replace
			// actual folder reference with a fake "all apps" folder id
			if (appList.isAllApps) {
				appItem.setFolderId(GoToApp.ALL_APPS_FOLDER_ID);
			}
			addItem(appItem);
			if (!appItem.hasIcon()) {
				allIconsLoaded = false;
			}
		}
		
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView.pos: " + position);
		View view;
		// The index equal to the item count is the footer, matching getCount's extra row.
		if (position == this.appListAdapter.infoHolderList.size()) {
			view = getFooterView(position, convertView, parent);
		} else {
			view = getItemView(position, convertView, parent);
		}
		return view;
	}
	

	public View getItemView(int position, View convertView, ViewGroup parent) {
		ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);

		View view;
		ItemViewHolder holder = null;

		// A recycled view lacking the label cell is not reused as an item row; a fresh row is
		// inflated.
		if (convertView == null || convertView.findViewById(R.id.label) == null) {
			view = layoutInflater.inflate(R.layout.list_item, parent, false);
		} else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}

		if (holder == null) {
			holder = new ItemViewHolder();

			holder.label = (TextView) view.findViewById(R.id.label);
			holder.id = (TextView) view.findViewById(R.id.itemId);
			holder.value = (TextView) view.findViewById(R.id.value);
			holder.selected = (CheckBox) view.findViewById(R.id.selected_checkbox);
			holder.appIcon = (AppIcon) view.findViewById(R.id.appicon);

			// Tags carry the row position for onClick and onLongClick; rebinding refreshes them
			// below and in setCellValue.
			holder.label.setTag(Integer.valueOf(position));
			holder.value.setTag(Integer.valueOf(position));
			holder.appIcon.setTag(Integer.valueOf(position));

			setCellListeners(holder.label, holder.value, holder.appIcon);

			if (holder.selected != null) {
				holder.selected.setOnCheckedChangeListener(holder);
			}
			
			view.setTag(holder);
		}

		// Nothing to bind if there is no item at this position
		if (infoHolder != null) {
			// Unbinding before setChecked keeps onCheckedChanged from writing this state into the
			// row's previous holder.
			holder.position = -1;
			holder.selected.setChecked(infoHolder.selected);
			holder.value.setText(infoHolder.value);
			holder.value.setTag(Integer.valueOf(position));
			holder.id.setText(String.valueOf(infoHolder.itemId.longValue()));
			setCellValue(holder.label, holder.appIcon, infoHolder.mainItem, position);
			// Only now do user checkbox changes reach this holder.
			holder.position = position;
		}
		return view;
	}

	 /**
	 * Sets click and long click listeners for each of the cells so that
	 * clicking on any cell opens the item or shows its operations.
	 */
	private void setCellListeners(TextView label, TextView value,
			AppIcon iconImg) {
		label.setOnLongClickListener(this);
		value.setOnLongClickListener(this);
		iconImg.setOnClickListener(this);
		label.setOnClickListener(this);
		value.setOnClickListener(this);
		iconImg.setOnLongClickListener(this);
	}

	/**
	 * Populates the label and icon cells of a row with the given item.
	 * 
	 * @param label
	 *          the view showing the title
	 * @param appIcon
	 *          the view showing the icon
	 * @param appItem
	 *          the item to populate the view with
	 * @param position
	 *          the item's position in the view
	 */
	private void setCellValue(TextView label, AppIcon appIcon,
			AppItem appItem, int position) {

		// Without a package name both cells are hidden. Otherwise the label text is black on a
		// white background and white on any other. When loadBitmap returns false, the icon is
		// handed to iconLoader. The stored position is later used by addItem as an insert index.
		appIcon.setup(appItem, label);
		
		if (appItem != null && appItem.getPackageName() != null) {
			
			appItem.setPosition(position);

			label.setVisibility(View.VISIBLE);
			appIcon.setVisibility(View.VISIBLE);

			label.setTextColor(GoToApp.backGroundColor == AppList.COLOR_WHITE ?
					Color.BLACK : Color.WHITE);

			label.setText(appItem.title);

			label.setTag(Integer.valueOf(position));
			appIcon.setTag(Integer.valueOf(position));
			
			if (!appIcon.loadBitmap()) {
				iconLoader.onStart(appIcon);
			}
			
		} else {
			
			label.setVisibility(View.INVISIBLE);
			appIcon.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Generates the view used for the last row of the list, holding the
	 * add, settings and search buttons. Hidden for the all apps list.
	 * 
	 * @return the footer view
	 */
	public View getFooterView(int position, View convertView, ViewGroup parent) {
		// Inflated fresh on every call, ignoring convertView; for a non-all-apps list each call
		// passes the new buttons to appList.
		footerView = layoutInflater.inflate(R.layout.list_item_footer,
				parent, false);
		if (appList.isAllApps) {
			footerView.setVisibility(View.GONE);
		} else {
			appList.setAddButton(footerView.findViewById(R.id.btnAdd));
			appList.setSettingsButton(footerView.findViewById(R.id.btnSettings));
			appList.setSearchButton(footerView.findViewById(R.id.btnSearch));
			appList.setFoldersButton(footerView.findViewById(R.id.btnFolders));
			appList.setShowMainButton(footerView.findViewById(R.id.btnShowMain));
		}
		return footerView;
	}
	
	@Override
	public void onClick(View v) {
	    // The tag is the Integer position set during binding; the footer yields null and is
	    // ignored. Non-subfolder items start the app, subfolders open the child folder.
	    Object item = getItem(((Integer) v.getTag()).intValue());
	    if (item != null) {
        ItemInfoHolder infoHolder = (ItemInfoHolder) item;
	    	if (infoHolder.isApp()) {
	    		appList.startApp(infoHolder.mainItem);
	    	} else {
	    		appList.showChildFolder(infoHolder.mainItem);
	    	}
	    }
	}

	@Override
	public boolean onLongClick(View v) {
		Object infoHolder = getItem(((Integer) v.getTag()).intValue());
	    if (infoHolder != null) {
	    	appList.showOperations(((ItemInfoHolder)infoHolder).mainItem);
	    }
		// Returning true consumes the long press, so a click does not also fire.
		return true;
	}
	
}
