/*
 * Shows apps as rows of four icon-and-label cells, with one footer row of buttons after them.
 * addItems groups a flat list of AppItems into four-slot row holders and appends them to
 * infoHolderList. getCount and getView then map each list position to either a row or the footer.
 * Each cell's label and icon carry an integer tag that encodes its column and row. The click and
 * long-click handlers decode that tag to find the AppItem and call back into AppList4, while
 * onTouch swaps the background of the cell's parent layout to show a press highlight.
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

public class AppListAdapterView4 extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

    private static String TAG = "GoToApp.AppListAdapterView4";

    /**
     * Number of rows shown beyond the data rows, which is just the footer; getView treats the
     * position equal to infoHolderList.size() as that footer.
     */
    protected final static int NON_MESSAGE_ITEMS = 1;

    protected AppList4 appList4;
    protected LayoutInflater layoutInflater;
    protected Context context;
    protected AppListAdapterView4 appListAdapter4; // self reference

    /**
     * Multiplier for cell tags, which hold column * MAX_APPS + row; the row position must stay
     * below it or position % MAX_APPS wraps and the column decodes wrongly.
     */
    public static int MAX_APPS = 10000;
    
    /**
     * One entry per displayed row; each add and get on the wrapper is synchronized.
     */
    public List<ItemInfoHolder> infoHolderList = Collections.synchronizedList(new ArrayList<ItemInfoHolder>());
    public Map<Integer, ItemInfoHolder> infoHolderMap = new Hashtable<Integer, ItemInfoHolder>();

    protected View footerView = null;
    IconLoader iconLoader = null;
    /**
     * Starts true and is cleared by populate whenever an added item has no icon; nothing here sets
     * it back to true.
     */
    boolean allIconsLoaded = true;

    /**
     * Touch state shared by every cell: the view that last finished a touch and the layout
     * currently highlighted by a press.
     */
    private View lastTouchedView = null;
    private FrameLayout lastLayout = null;

    protected AppListAdapterView4.ItemListHandler listHandler = new AppListAdapterView4.ItemListHandler();


    /**
     * Caches the four icon/label pairs of one inflated row and is stored as that row view's tag.
     */
    private class ItemViewHolder {
        public AppIcon appIcon;
        public TextView label;

        public AppIcon appIcon2;
        public TextView label2;

        public AppIcon appIcon3;
        public TextView label3;

        public AppIcon appIcon4;
        public TextView label4;

    }

    /**
     * Data for one row: up to four items, one per column; a slot left null shows as hidden cells.
     */
    private class ItemInfoHolder {
        public AppItem mainItem;
        public AppItem mainItem2;
        public AppItem mainItem3;
        public AppItem mainItem4;

        public ItemInfoHolder() {
            // default constructor
        }

        public ItemInfoHolder(AppItem i1, AppItem i2, AppItem i3, AppItem i4) {
            this();
            populate(i1, i2, i3, i4);
        }

        /**
         * A null argument leaves its slot unchanged, and any item without an icon clears the outer
         * adapter's allIconsLoaded flag.
         */
        public void populate(AppItem i1, AppItem i2, AppItem i3, AppItem i4) {
            try {

                if (i1 != null) {
                    mainItem = i1;
                    if (!i1.hasIcon())
                        allIconsLoaded = false;
                }
                if (i2 != null) {
                    mainItem2 = i2;
                    if (!i2.hasIcon())
                        allIconsLoaded = false;
                }
                if (i3 != null) {
                    mainItem3 = i3;
                    if (!i3.hasIcon())
                        allIconsLoaded = false;
                }
                if (i4 != null) {
                    mainItem4 = i4;
                    if (!i4.hasIcon())
                        allIconsLoaded = false;
                }
            } catch (Exception me) {
                Log.d(TAG, "Unable to load mainItem info", me);
            }
        }

        @Override
        public String toString() {
            return "item: " + mainItem + ", item2: " + mainItem2 +  " : , item3: " + mainItem3 + ", item4: " + mainItem4 + " : " + this.hashCode() ;
        }
    }

    /**
     * The icon loader is read from the list once, so appList4.iconLoader must already be set when
     * the adapter is built.
     */
    AppListAdapterView4(AppList4 _itemList, LayoutInflater _layoutInflater, Context _context) {
        appList4 = _itemList;
        layoutInflater = _layoutInflater;
        context = _context;
        appListAdapter4 = this;
        iconLoader = appList4.iconLoader;
    }

    @Override
    public String toString() {
        return "AppListAdapter : " + this.hashCode() + " : " + infoHolderList.toString();
    }

    public boolean allIconsLoaded() {

        return allIconsLoaded;
    }

    /**
     * Builds all new rows in a local list first and then appends them in one call. The loop takes
     * full groups of four, and the leftover count picks the padding. For example, 10 items give
     * rows at i=0 and i=4, and the loop exits at i=8, which equals size-2, so the last row is two
     * items plus two BlankItems. For 9 items i ends at 8 = size-1, giving one item plus three
     * nulls. An empty list matches no case and adds nothing.
     */
    public void addItems(List<AppItem> itemsToAdd) {

        Log.d(TAG, "addItems-->");
        List<ItemInfoHolder> temp = new ArrayList<ItemInfoHolder>();
        int i = 0;
        for (i = 0; i < itemsToAdd.size()-3; i += 4) {
            ItemInfoHolder msgHolder = new ItemInfoHolder(itemsToAdd.get(i), itemsToAdd.get(i+1), itemsToAdd.get(i+2), itemsToAdd.get(i+3));
            temp.add(msgHolder);

        }
        if (i == itemsToAdd.size()-3 ) { // three items left over
            ItemInfoHolder msgHolder = new ItemInfoHolder(itemsToAdd.get(i), itemsToAdd.get(i+1), itemsToAdd.get(i+2), AppItem.BlankItem);
            temp.add(msgHolder);
        }
        else if (i == itemsToAdd.size()-2 ) { // two items left over
            ItemInfoHolder msgHolder = new ItemInfoHolder(itemsToAdd.get(i), itemsToAdd.get(i+1), AppItem.BlankItem, AppItem.BlankItem);
            temp.add(msgHolder);
        }
        else if (i == itemsToAdd.size()-1 ) { // one item left over
            ItemInfoHolder msgHolder = new ItemInfoHolder(itemsToAdd.get(i), null, null, null);
            temp.add(msgHolder);
        }
        if (temp.size() > 0)
            listHandler.addItems(temp);
    }

    /**
     * With no rows this still returns 1, so the footer is always shown.
     */
    @Override
    public int getCount() {
        if (appListAdapter4.infoHolderList == null || appListAdapter4.infoHolderList.size() == 0)
            return NON_MESSAGE_ITEMS;
        return (appListAdapter4.infoHolderList.size() + NON_MESSAGE_ITEMS);
    }

    /**
     * Returns -1 for every position; the lookup only logs exceptions from getItem.
     */
    @Override
    public long getItemId(int position) {
        try {
            ItemInfoHolder message = ((ItemInfoHolder) getItem(position));
        } catch (Exception e) {
            Log.i(TAG, "getItemId(" + position + ") ", e);
        }
        return -1;
    }

    /**
     * Positions at or past the row count, such as the footer, give null; a negative position
     * throws inside the try and is logged, and it also yields null.
     */
    @Override
    public Object getItem(int position) {
        try {
            if (position < appListAdapter4.infoHolderList.size()) {
                return appListAdapter4.infoHolderList.get(position);
            }
        } catch (Exception e) {
            Log.e(TAG, "getItem(" + position + "), but folder.messages.size() = " + appListAdapter4.infoHolderList.size(), e);
        }
        return null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if (position == appListAdapter4.infoHolderList.size()) {
            return getFooterView(position, convertView, parent);
        } else {
            return getItemView(position, convertView, parent);
        }
    }

    /**
     * Inflates a new row view on every call without using convertView. The holder is therefore
     * built and listeners attached each time, unless the inflated layout already carries a tag.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        
    	ItemInfoHolder itemInfoHolder = (ItemInfoHolder) getItem(position);

    	View tView = layoutInflater
                .inflate(R.layout.list_item_view4, parent, false);

        ItemViewHolder appItemViewHolder = (ItemViewHolder) tView.getTag();

        if (appItemViewHolder == null) {

            appItemViewHolder = new ItemViewHolder();
            appItemViewHolder.appIcon = (AppIcon) tView.findViewById(R.id.appicon);
            appItemViewHolder.label = (TextView) tView.findViewById(R.id.label);
            // Initial label colour is chosen from the global background colour; setCellValue sets
            // it again for cells that hold an item.
            appItemViewHolder.label.setTextColor(GoToApp.backGroundColor==AppList.COLOR_WHITE ? Color.BLACK : Color.WHITE);

            appItemViewHolder.appIcon2 = (AppIcon) tView.findViewById(R.id.appicon2);
            appItemViewHolder.label2 = (TextView) tView.findViewById(R.id.label2);
            appItemViewHolder.label2.setTextColor(GoToApp.backGroundColor==AppList.COLOR_WHITE ? Color.BLACK : Color.WHITE);

            appItemViewHolder.appIcon3 = (AppIcon) tView.findViewById(R.id.appicon3);
            appItemViewHolder.label3 = (TextView) tView.findViewById(R.id.label3);
            appItemViewHolder.label3.setTextColor(GoToApp.backGroundColor==AppList.COLOR_WHITE ? Color.BLACK : Color.WHITE);

            appItemViewHolder.appIcon4 = (AppIcon) tView.findViewById(R.id.appicon4);
            appItemViewHolder.label4 = (TextView) tView.findViewById(R.id.label4);
            appItemViewHolder.label4.setTextColor(GoToApp.backGroundColor==AppList.COLOR_WHITE ? Color.BLACK : Color.WHITE);

            setCellListeners(appItemViewHolder.label, appItemViewHolder.appIcon);
            setCellListeners(appItemViewHolder.label2, appItemViewHolder.appIcon2);
            setCellListeners(appItemViewHolder.label3, appItemViewHolder.appIcon3);
            setCellListeners(appItemViewHolder.label4, appItemViewHolder.appIcon4);

            tView.setTag(appItemViewHolder);
        }

        // A null holder leaves the cells as inflated.
        if (itemInfoHolder != null) {
            setCellValue(appItemViewHolder.label, appItemViewHolder.appIcon, itemInfoHolder.mainItem, 1, position);
            setCellValue(appItemViewHolder.label2, appItemViewHolder.appIcon2, itemInfoHolder.mainItem2, 2, position);
            setCellValue(appItemViewHolder.label3, appItemViewHolder.appIcon3, itemInfoHolder.mainItem3, 3, position);
            setCellValue(appItemViewHolder.label4, appItemViewHolder.appIcon4, itemInfoHolder.mainItem4, 4, position);
        }

        return tView;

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
     * Fills one cell, where col runs 1..4 and position is the row. The item's flat index is
     * position*4 + col, so row 2, column 3 gives 11. Cells with no item, or whose item has no
     * package name, are made invisible. Visible cells get a tag like row 12, column 3 → 3*10000 +
     * 12 = 30012.
     */
    private void setCellValue(TextView label, AppIcon appIcon, AppItem mainItem, int col, int position) {

        // Called before the null check, so setup also receives null items.
        appIcon.setup(mainItem, label);

        if (mainItem != null && mainItem.getPackageName() != null) {
            mainItem.setPosition(position*4 + col);
            // This test is against COLOR_BLACK rather than COLOR_WHITE, and it replaces the colour
            // set when the holder was built.
            label.setTextColor(GoToApp.backGroundColor==AppList.COLOR_BLACK ? Color.WHITE : Color.BLACK);
            label.setText(mainItem.title);
            // tag encodes the column (multiple of MAX_APPS) plus the row position
            label.setTag(MAX_APPS * col + position);
            appIcon.setTag(MAX_APPS * col + position);
            // If the icon bitmap cannot be loaded here, the icon view is handed to iconLoader.
            if(!appIcon.loadBitmap())
                iconLoader.onStart(appIcon);
        } 
        else {
            label.setVisibility(View.INVISIBLE);
            appIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates a new footer on each call and keeps the latest in footerView. In all-apps mode the
     * footer is hidden; otherwise its buttons are registered with appList4 again each time.
     */
    public View getFooterView(int position, View convertView, ViewGroup parent) {

        footerView = layoutInflater.inflate(R.layout.list_item_footer, parent, false);

        if (appList4.isAllApps) {
            footerView.setVisibility(View.GONE);
        }
        else {
            appList4.setAddButton(footerView.findViewById(R.id.btnAdd));
            appList4.setSettingsButton(footerView.findViewById(R.id.btnSettings));
            appList4.setSearchButton(footerView.findViewById(R.id.btnSearch));
            appList4.setFoldersButton(footerView.findViewById(R.id.btnFolders));
            appList4.setShowMainButton(footerView.findViewById(R.id.btnShowMain));
        }

        return footerView;
    }

    public void reloadList() {
        appList4.populateList();
    }

    /**
     * Posts the change notification to the UI thread, so it can be called from any thread.
     */
    public void onRefreshView() {
        appList4.runOnUiThread(new Runnable() {
            public void run() {
                appListAdapter4.notifyDataSetChanged();
            }
        });
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the adapter.
     */
    class ItemListHandler extends Handler {


        public ItemListHandler() {
            super();
        }

        /**
         * Appends on the caller's thread; nothing is posted through the handler.
         */
        public void addItems(List<ItemInfoHolder> messages) {
            for (ItemInfoHolder ii : messages) {
                appListAdapter4.infoHolderList.add(ii);
            }
        }

        /**
         * Does no sorting itself; it only posts notifyDataSetChanged to the UI thread.
         */
        public void sortItems() {
            appList4.runOnUiThread(new Runnable() {
                public void run() {
                    appListAdapter4.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Decodes the cell tag. For example, 30012 gives position 30012 % 10000 = 12, and 30012 - 12 =
     * 30000 = 3 * MAX_APPS, so it picks mainItem3 of row 12. A subfolder item opens its child
     * folder; any other item is started as an app. The log text says onLongClick, but this is the
     * click path.
     */
    @Override
    public void onClick(View view) {
        int tag = (Integer) view.getTag();
        int position = tag % MAX_APPS;
        Object itemInfo = getItem(position);
        Log.d(TAG, "onLongClick v=" + view + ", tag=" + view.getTag() + ", obj=" + itemInfo);
        if (itemInfo != null) {
            AppItem startItem = null;
            if ((tag - position) == MAX_APPS) {
                startItem = ((ItemInfoHolder) itemInfo).mainItem;
            } 
            else if ((tag - position) == MAX_APPS * 2) {
                startItem = ((ItemInfoHolder) itemInfo).mainItem2;
            } 
            else if ((tag - position) == MAX_APPS * 3) {
                startItem = ((ItemInfoHolder) itemInfo).mainItem3;
            } 
            else if ((tag - position) == MAX_APPS * 4) {
                startItem = ((ItemInfoHolder) itemInfo).mainItem4;
            }
            if (startItem != null) {

                if (!startItem.isSubfolder()) {
                    appList4.startApp(startItem);
                }
                else {
                    appList4.showChildFolder(startItem);
                }

            }
        }
    }

    /**
     * Uses the same tag decoding as onClick but shows the item's operations. Returning true
     * consumes the long press, so Android does not also run onClick for it.
     */
    @Override
    public boolean onLongClick(View view) {
        int tag = (Integer) view.getTag();
        int position = tag % MAX_APPS;
        Object itemInfo = getItem(position);
        Log.d(TAG, "onLongClick v=" + view + ", tag=" + view.getTag() + ", obj=" + itemInfo);
        if (itemInfo != null) {
            if ((tag - position) == MAX_APPS) {
                appList4.showOperations(((ItemInfoHolder) itemInfo).mainItem);
            } 
            else if ((tag - position) == MAX_APPS * 2) {
                appList4.showOperations( ((ItemInfoHolder) itemInfo).mainItem2);
            } 
            else if ((tag - position) == MAX_APPS * 3) {
                appList4.showOperations( ((ItemInfoHolder) itemInfo).mainItem3);
            } 
            else if ((tag - position) == MAX_APPS * 4) {
                appList4.showOperations( ((ItemInfoHolder) itemInfo).mainItem4);
            }
        }
        return true;
    }

    /**
     * Highlights the parent FrameLayout of the touched label or icon. ACTION_DOWN sets the cell4h
     * drawable and remembers the layout in lastLayout. Up, cancel or outside sets cell4b on this
     * layout when the view differs from lastTouchedView. After either case, any remembered layout
     * is reset to cell4b, and lastLayout is kept only after a down.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        
        try {
            // A parent that is not a FrameLayout throws ClassCastException, which the catch below
            // logs.
            FrameLayout layout = (FrameLayout) view.getParent();
            Boolean hilited = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL
                    || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                if (lastTouchedView != view) {
                    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell4b));
                    lastTouchedView = view;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell4h));
                hilited = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                return false; // a move keeps the press highlight
            }
            if (lastLayout != null) {
                lastLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell4b));
            }
            lastLayout = (hilited) ? layout : null;
        } catch (Exception e) {
            Log.e(TAG, "Could not set background image on parent layout");
        }

        // Returning false lets the view go on to handle click and long-click for this touch.
        return false; // do not consume the event
    }

}
