/*
 * Backs the app-picker ListView with a synchronized list of ItemInfoHolder rows plus one trailing
 * footer row. addItems and addItem wrap each AppItem, and any child apps it shows, into holders
 * and insert them through AppListHandler. sortItems then orders them by lower-cased title on the
 * UI thread. getView draws a recycled app_icon_row for each holder and a single shared footer for
 * the last position. onRefreshView and sortItems both post notifyDataSetChanged through the owning
 * activity's runOnUiThread, so callers on any thread can ask for a redraw.
 */
package com.dalsanor.gotoapp.folder;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.AppIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Manages the List of Apps using ListView
 */
public class AppIconListAdapter extends BaseAdapter {
  private static String TAG = "GoToApp.AppIconListAdapter";
  /**
   * One extra row beyond the holders, used for the footer.
   */
  protected static final int NON_MESSAGE_ITEMS = 1;

  protected AppIconListAdapter appListAdapter;
  /**
   * Wrapped as a synchronized list so single calls such as add, get and size take the list's lock;
   * sortItems also holds that lock for the whole sort.
   */
  public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
  protected View footerView= null;

  public AppListHandler listHandler = new AppListHandler();
  
	protected Context context;
  protected LayoutInflater layoutInflater;
  protected AppIconList appList;


  AppIconListAdapter(AppIconList appList, LayoutInflater layoutInflater, Context context) {
    this.appList = appList;
    this.layoutInflater = layoutInflater;
    this.context = context;

    // Self-reference used by the inner classes and methods below to reach the shared
    // infoHolderList.
    appListAdapter = this;
  }

  @Override
  public String toString()
  {
    return "AppListAdapter : "+ this.hashCode() +" : "+
      this.infoHolderList.toString();
  }

  /**
   * Refreshes the view of app list
   */
  
  public void onRefreshView() {
    // notifyDataSetChanged must run on the UI thread, so it is posted there; this lets the
    // activity's refresh thread trigger a redraw.
    appList.runOnUiThread(new Runnable()
    {
      public void run() {
    	  appListAdapter.notifyDataSetChanged();
      }
    });
  }

  
  /**
   * Adds AppItem to infoHolder
   * @param appList
   */
  public void addItems(List<AppItem> appList) {
    for (AppItem item: appList) {
    	// Every item added this way is tagged with the all-apps folder id, whatever folder it came
    	// from.
    	item.setFolderId(GoToApp.ALL_APPS_FOLDER_ID);
    	addItem(item);
    }
  }
  

  /**
   * Adds an AppItem and its child apps to infoHolder
   * @param appItem
   */
  public void addItem(AppItem appItem) {
	List<ItemInfoHolder> itemsToAdd = new ArrayList<ItemInfoHolder>();
    ItemInfoHolder itemInfo = new ItemInfoHolder(appItem);
    
    itemsToAdd.add(itemInfo);
    // Child holders are linked into the parent's childApps and also placed right after the parent,
    // so a block of parent and children is inserted together.
    if (appItem.showChild() && appItem.hasChild()){
        for(AppItem childItem:appItem.getChildApps()){
        	ItemInfoHolder itemInfoChild = new ItemInfoHolder(childItem);
        	itemInfo.addChild(itemInfoChild);
        	itemsToAdd.add(itemInfoChild);
        }     	
    }
    // itemsToAdd always holds at least the parent, so this test always passes.
    if(itemsToAdd.size() > 0){
	    // A position other than -1 is the one setCellValue stored the last time this item was
	    // drawn, so a reload puts the item back near its old row.
	    if(appItem.getPosition()!=-1){
	    	listHandler.addItems(appItem.getPosition(), itemsToAdd);
	    }else{
	    	listHandler.addItems(itemsToAdd);
	    }
    }
  }
  
  
  
  /**
   * @see android.widget.ListAdapter#getCount()
   */
  public int getCount() {
    // For example, 10 holders give 11 rows (10 apps and the footer); an empty list gives 1, the
    // footer alone.
    return (appListAdapter.infoHolderList != null && appListAdapter.infoHolderList.size() != 0)
       ? appListAdapter.infoHolderList.size() + NON_MESSAGE_ITEMS : NON_MESSAGE_ITEMS;
  }

  /**
   * @see android.widget.ListAdapter#getItemId(int)
   */
  public long getItemId(int id) {
    // Stays -1 when getItem returns null (for the footer) or when reading the app id throws.
    long msgId = -1;
    try {
      ItemInfoHolder messageHolder = (ItemInfoHolder) getItem(id);
      if (messageHolder != null) msgId = messageHolder.mainItem.getAppId();
    }
    catch (Exception e) {
      Log.i(TAG, "getItemId("+id+") ", e);
    }
    return msgId;
  }


  public Object getItem(long id) {
    return getItem((int) id);
  }

  
  /**
   * Retrieve item based on position id
   * @param id
   * @return item
   */
  public Object getItem(int id) {
    try {
      // Positions at or past the list size, such as the footer position, return null instead of
      // throwing.
      if(id < appListAdapter.infoHolderList.size()) {
    	  return appListAdapter.infoHolderList.get(id);
      }
    }
    catch (Exception e) {
      Log.e(TAG, "getItem("+id+"), but folder.messages.size() = "+ appListAdapter.infoHolderList.size(), e);
    }
    return null;
  }

  /**
   * remove item from the list (infoholder)
   * @param messageInfo
   */
  public void removeItem(ItemInfoHolder messageInfo) {
    try {
      if (appListAdapter.infoHolderList.contains(messageInfo))
    	  appListAdapter.infoHolderList.remove(messageInfo);
    }
    catch (Exception e) {
      Log.e(TAG, "removeItem("+messageInfo+"), folder.messages.size() = "+ appListAdapter.infoHolderList.size(), e);
    }
  }

  
  public View getView(int position, View convertView, ViewGroup parent) {
	  // The position equal to the holder count is the footer that getCount adds.
	  return (position == appListAdapter.infoHolderList.size())
      ? getFooterView(position, convertView, parent)
        : getItemView(position, convertView, parent);
    
  }
  
  
  
  /**
   * Retrieves the View layout for displaying an app
   * @param position positon in the list
   * @param convertView View for render data into
   * @param parent going to be attached to this
   * @return the associated View
   */
  public View getItemView(int position, View convertView, ViewGroup parent) {
	//getting value from the infoHolderList for rendering it in the view
    ItemInfoHolder infoHolder = (ItemInfoHolder) getItem(position);
    View row = convertView;
    ItemViewHolder itemViewHolder = null;
    
    // A recycled view is reused only if it has a label view; otherwise a new app_icon_row is
    // inflated.
    if ((row != null) && (row.findViewById(R.id.label) != null)) 
    {
    	itemViewHolder = (ItemViewHolder) row.getTag();
    } 
    else
    {
      row = layoutInflater.inflate(R.layout.app_icon_row, parent, false);
    } 
    
    // A newly inflated row gets a holder that caches its child views in the row's tag, so later
    // reuse skips findViewById.
    if (itemViewHolder == null)
    {
      itemViewHolder = new ItemViewHolder();
      itemViewHolder.label = (TextView) row.findViewById(R.id.label);
      itemViewHolder.id = (TextView) row.findViewById(R.id.itemId);
      itemViewHolder.appIcon = (AppIcon) row.findViewById(R.id.appicon);
      
      // OnClick events are handled by our parent class.
      itemViewHolder.label.setTag(position);
      itemViewHolder.appIcon.setTag(position);
      
      row.setTag(itemViewHolder);

    }
    if (infoHolder != null) {
    	
    	// Kept at -1 while the row is being filled, and set to the real position only after
    	// setCellValue returns.
    	itemViewHolder.position = -1;
    	itemViewHolder.id.setText(String.valueOf(infoHolder.itemId.longValue()));
    	
    	//set value to items of view of the AppList
    	setCellValue(itemViewHolder.label, itemViewHolder.appIcon, infoHolder.mainItem, position);

    	itemViewHolder.position = position;
    }
    return row;
  }
  

/**
 * Assigns value to view items
   * @param label TextView
   * @param appIcon AppIcon
   * @param appItem AppItem
   * @param position position of View in the list
 */
  private void setCellValue(TextView label, AppIcon appIcon, AppItem appItem, int position) {
	  // Called before the null check, so the icon is set up even for an item without a package
	  // name, whose row is then hidden.
	  appIcon.setup(appItem, label);
      if ((appItem != null) && (appItem.getPackageName() != null)) {
        
    	  // Records the drawn position on the AppItem; addItem reads it on a later reload to
    	  // choose where to insert.
    	  appItem.setPosition(position);
          label.setVisibility(View.VISIBLE);
          appIcon.setVisibility(View.VISIBLE);
          // White text on the black background, black text on every other background.
          label.setTextColor((GoToApp.backGroundColor == AppList.COLOR_BLACK) ? Color.WHITE : Color.BLACK);
          label.setText(appItem.title);
          label.setTag(position);
          appIcon.setTag(position);
          // Shows the blank placeholder first, so a recycled row doesn't keep the previous app's
          // icon while loadBitmap runs.
          appIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.blank));
          appIcon.loadBitmap();
      }
      else {
    	  label.setVisibility(View.INVISIBLE);
    	  appIcon.setVisibility(View.INVISIBLE);
      }

  }
  
  class ItemViewHolder {
    public TextView label;
    public View selector1;
    public TextView id;
    public AppIcon appIcon;

    public int position = -1;
  }

  
  public View getFooterView(int position, View convertView, ViewGroup parent) {
    // Inflated on first use and then returned for every footer request.
    if (footerView == null)
    {
      footerView = layoutInflater.inflate(R.layout.list_item_footer, parent, false);
    }
    return footerView;
  }

  /**
   *  Stores AppItem in List
   */
  class ItemInfoHolder implements Comparable<ItemInfoHolder> {
    public Integer itemId;
    public Date compareDate;
    public String compareValue;
    public String compareLabel;
    public String value = "app.package";
    public AppItem mainItem;
    public boolean selected = false;
    private boolean sortAscending = true;
    public List<ItemInfoHolder> childApps = new ArrayList<ItemInfoHolder>();

    public ItemInfoHolder() { }

    public ItemInfoHolder(AppItem item) {
      this();
      
      this.populate(item);
    }

    public void populate(AppItem item) {
    	try {
    		// All-apps items are keyed by their app id, others by their item id; equals compares
    		// only this key.
    		this.itemId = item.isAllApps() ? item.getAppId(): item.getId();
    		this.mainItem = item;
    		this.value = item.getPackageName();
    	}
    	catch (Exception me) {
    		Log.d(TAG, "Unable to load mainItem info", me);
    	}
    }

    public void addChild(ItemInfoHolder itemInfo) {
    	if(!this.childApps.contains(itemInfo))
    		this.childApps.add(itemInfo);
    }
        
    public boolean isApp(){
    	return !this.mainItem.isSubfolder();
    }

    public boolean hasChildApp(){
    	return this.mainItem.hasChild();
    }
    
    public boolean equals(Object object) {
      // Holders are equal when their itemId values match, which is what addChild's contains check
      // and removeItem rely on.
      return this.itemId.equals(((ItemInfoHolder) object).itemId);
    }

    /**
     * Compares two item for alphabetically arrangement
     */
    public int compareTo(ItemInfoHolder itemInfo) {
        int dir = (sortAscending) ? 1 : -1;
        
        // Lazily caches the lower-cased title whenever the label is missing or still the
        // "loading..." text; it fills the other holder's cache as well.
        if (compareLabel == null || compareLabel.equals("loading...")) compareLabel = this.mainItem.title.toLowerCase();
        if (itemInfo.compareLabel == null || itemInfo.compareLabel.equals("loading...")) itemInfo.compareLabel = itemInfo.mainItem.title.toLowerCase();

        // Example: "Maps" against "calendar" compares "maps" with "calendar", giving a positive
        // result, so calendar sorts first while sortAscending stays true.
        return (compareLabel.compareTo(itemInfo.compareLabel))*dir; 
    }
    
    
    /**
     * Updates position of the AppItem in the List
     */
    public void updatePosition(){
    	// Saves this item's order through AppUtil.saveOrder, using the adapter's context.
    	AppUtil.saveOrder(context, this.mainItem);
    }

    public String toString() { 
      return this.mainItem.title +" : "+ this.value +", mainItem : "+ this.mainItem;
    }
  }
  
  
  class AppListHandler extends Handler{

	    public void addItems(List<ItemInfoHolder> itemsToAdd){
	    		
				for(ItemInfoHolder itemInfo : itemsToAdd ){
	    			appListAdapter.infoHolderList.add(itemInfo);
	    		}
	    }

	    public void addItems(int pos, List<ItemInfoHolder> itemsToAdd){
	    	
  		
	    		// A stored position past the end, for example after the list was cleared, appends
	    		// the block instead of throwing.
	    		if(pos< appListAdapter.infoHolderList.size())
	    			appListAdapter.infoHolderList.addAll(pos, itemsToAdd);
	    		else
	    			appListAdapter.infoHolderList.addAll(itemsToAdd);

	    }
	    

	    public void sortItems(){	    	
	    	appList.runOnUiThread(new Runnable()
		    {
		      public void run() {
			        // Sorting holds the synchronized list's lock, so no other list call can run in
			        // the middle of the sort.
			        synchronized (appListAdapter.infoHolderList) {
			        	Collections.sort(appListAdapter.infoHolderList);
			        }	
			    	appListAdapter.notifyDataSetChanged();
		      }
		    });
	    }
  }
  
  class ItemReverseComaprator implements Comparator<ItemInfoHolder>{

	@Override
	public int compare(ItemInfoHolder o1, ItemInfoHolder o2) {
		int dir = -1;
		// Sorts by order number, highest first: order numbers 3 and 5 compare to a negative value,
		// and multiplying by -1 makes it positive, so 5 comes before 3.
		return (o1.mainItem.getOrderNumber().compareTo(o2.mainItem.getOrderNumber()))*dir;
	}  
  }

}
