/*
 * Lists icons taken from the app's own resources and from up to two icon pack apps named in the
 * shared preferences, each shown as a section of one sectioned list. populateList starts a
 * background thread per source; each builds its icon list with getPackedIcons and posts it to a
 * Handler under its own message code. The handler then replaces the matching adapter's items and
 * refreshes the section adapter. The layout and the progress header must exist before populateList
 * runs, which is why onCreate calls initializeLayout first. Subclasses can change the layout and
 * receive other message codes through handleIcons.
 */
package com.dalsanor.gotoapp.folder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.PackedIcon;

import java.util.ArrayList;
import java.util.List;

public class PackedIconList extends Activity {
    /**
     * The message codes route each loader's result: MSG_ADD fills the internal section,
     * MSG_LOAD_ICON the first pack and MSG_CHECK the second; any other code goes to handleIcons.
     */
    public static final int MSG_ADD = 1;
    public static final int MSG_LOAD_ICON = 2;
    public static final int MSG_CHECK = 3;
    public static final int MSG_FINISH = 4;
    private static final String TAG = "GoToApp.PackedIconList";
    /**
     * Static, so the loaded drawable is shared by every instance once getDefaultDrawable has
     * loaded it.
     */
    private static Drawable defaultIcon = null;
    protected ListView listView;
    protected String folderTitle = "-none-";
    protected ProgressBar progressBar;
    protected View areaListButton;
    protected LayoutInflater layoutInflater;
    protected Display display;
    protected View headerView;
    private PackedIconListAdapter internalIconAdapter;
    private PackedIconListAdapter externalIconAdapter1;
    private PackedIconListAdapter externalIconAdapter2;
    private SectionListAdapter sectionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutInflater = getLayoutInflater();

        initializeLayout();
        // Starts as cancelled, so the caller gets RESULT_CANCELED unless a result is set later.
        setResult(RESULT_CANCELED);
        // The launching intent goes through the same path as later intents delivered to a running
        // instance.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        populateList();
    }

    public Drawable getDefaultDrawable() {
        if (defaultIcon == null) {
            defaultIcon = getResources().getDrawable(R.drawable.icon);
        }
        return defaultIcon;
    }

    // Asynchronously update the contents from given intent (subclasses override
    // this, typically).
    protected void populateList() {
        Log.d(TAG, "populateList-->");
        final String folderIconPack1 = AppUtil.getFolderIconPack1(PreferenceManager.getDefaultSharedPreferences(this));
        final String folderIconPack1Name = AppUtil.getApplicationName(this, folderIconPack1);
        final String folderIconPack2 = AppUtil.getFolderIconPack2(PreferenceManager.getDefaultSharedPreferences(this));
        final String folderIconPack2Name = AppUtil.getApplicationName(this, folderIconPack2);
        progressBar.setVisibility(View.VISIBLE);
        // Adapters and sections are built only on the first call; later calls reuse them and only
        // reload their contents. A pack whose application name resolves to null gets no section
        // and no loader thread.
        if (internalIconAdapter == null) {
            internalIconAdapter = new PackedIconListAdapter(this, layoutInflater, this);
            externalIconAdapter1 = new PackedIconListAdapter(this, layoutInflater, this);
            externalIconAdapter2 = new PackedIconListAdapter(this, layoutInflater, this);
            sectionAdapter = new SectionListAdapter(this, layoutInflater);
            sectionAdapter.addSection("Internal", internalIconAdapter);
            if (folderIconPack1Name != null) {
                sectionAdapter.addSection(folderIconPack1Name, externalIconAdapter1);
            }
            if (folderIconPack2Name != null) {
                sectionAdapter.addSection(folderIconPack2Name, externalIconAdapter2);
            }
            listView.setAdapter(sectionAdapter);
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_ADD) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before adding means a repeated populateList replaces this
                            // section's items instead of appending to them.
                            internalIconAdapter.infoHolderList.clear();
                            @SuppressWarnings("unchecked")
                            List<PackedIcon> list = (List<PackedIcon>) message.obj;
                            internalIconAdapter.addItems(list);
                            progressBar.setVisibility(View.INVISIBLE);
                            // Only the internal result removes the progress header; the pack
                            // results just hide the bar.
                            listView.removeHeaderView(headerView);
                            internalIconAdapter.notifyDataSetChanged();
                            sectionAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (message.what == MSG_LOAD_ICON) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            externalIconAdapter1.infoHolderList.clear();
                            @SuppressWarnings("unchecked")
                            List<PackedIcon> list = (List<PackedIcon>) message.obj;
                            externalIconAdapter1.addItems(list);
                            progressBar.setVisibility(View.INVISIBLE);
                            externalIconAdapter1.notifyDataSetChanged();
                            sectionAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (message.what == MSG_CHECK) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            externalIconAdapter2.infoHolderList.clear();
                            @SuppressWarnings("unchecked")
                            List<PackedIcon> list = (List<PackedIcon>) message.obj;
                            externalIconAdapter2.addItems(list);
                            progressBar.setVisibility(View.INVISIBLE);
                            externalIconAdapter2.notifyDataSetChanged();
                            sectionAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    handleIcons(message);
                }
            }
        };

        // getPackedIcons runs off the UI thread; its list travels back as the message object and
        // is applied in the handler.
        Thread thread = new Thread() {
            public void run() {
                Message message = handler.obtainMessage(MSG_ADD, getPackedIcons("com.dalsanor.gotoapp.demo"));
                handler.sendMessage(message);
            }
        };
        thread.start();

        if (folderIconPack1Name != null) {
            Thread thread2 = new Thread() {
                public void run() {
                    Message message = handler.obtainMessage(MSG_LOAD_ICON, getPackedIcons(folderIconPack1));
                    handler.sendMessage(message);
                }
            };
            thread2.start();
        }

        if (folderIconPack2Name != null) {
            Thread thread3 = new Thread() {
                public void run() {
                    Message message = handler.obtainMessage(MSG_CHECK, getPackedIcons(folderIconPack2));
                    handler.sendMessage(message);
                }
            };
            thread3.start();
        }
    }

    /**
     * Returns the accepted icons found in the given package, or whatever was collected before an
     * exception, such as the package not being installed; such exceptions are swallowed.
     */
    private List<PackedIcon> getPackedIcons(String folderIconPack) {
        List<PackedIcon> packedIcons = new ArrayList<PackedIcon>();
        try {
            PackageManager pm = this.getPackageManager();
            int defaultIconWidth = GoToApp.getDefaultIcon(this).getWidth();
            Resources resources = pm.getResourcesForApplication(folderIconPack);
            // The named drawable in the pack sets where the scan starts; if the pack has none, the
            // app's own resource id is used as the start.
            int startResId = resources.getIdentifier("abc_ab_share_pack_mtrl_alpha", "drawable", folderIconPack);
            if (startResId == 0) startResId = R.drawable.abc_ab_share_pack_mtrl_alpha;
            // Scans at most 100 consecutive resource ids from the start and stops at the first id
            // that does not exist.
            for (int ii = 0; ii < 100; ii++) {
                try {
                    Drawable drawable = resources.getDrawable(startResId + ii);
                    // only bitmaps about the size of the default icon are taken
                    if (!(drawable instanceof BitmapDrawable) || drawable.getMinimumWidth() < defaultIconWidth - 2
                            || drawable.getMinimumWidth() > defaultIconWidth + 2
                            || drawable.getMinimumHeight() < defaultIconWidth - 2
                            || drawable.getMinimumHeight() > defaultIconWidth + 2) continue;
                    String name = resources.getResourceName(startResId + ii);
                    // For packages under com.dalsanor.gotoapp, only resources whose name contains
                    // "folder_" are kept.
                    if (folderIconPack.startsWith("com.dalsanor.gotoapp") && name.indexOf("folder_") == -1)
                        continue;
                    if (!name.endsWith(".xml")) {
                        packedIcons.add(new PackedIcon(this, folderIconPack, (startResId + ii)));
                    }

                } catch (Resources.NotFoundException ne) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return packedIcons;
    }

    protected void handleIcons(Message message) {
        // subclasses override
    }

    protected void loadIcons(Handler handler) {
        // subclasses override
    }

    /**
     * setContentViewLayout must run first, because the list and button area are looked up in the
     * layout it sets.
     */
    protected void initializeLayout() {
        setContentViewLayout();

        listView = (ListView) findViewById(R.id.app_list);
        initView(listView);

        areaListButton = findViewById(R.id.list_button_area);
    }

    protected void setContentViewLayout() {
        // subclasses override
        Log.d("setContentViewLayout", "Color: " + GoToApp.backGroundColor);

        // Picks the layout variant for the global background color; any unlisted value falls back
        // to list_main.
        switch (GoToApp.backGroundColor) {
            case AppList.COLOR_RED:
                setContentView(R.layout.list_main_red);
                break;
            case AppList.COLOR_BLACK:
                setContentView(R.layout.list_main_black);
                break;
            case AppList.COLOR_WHITE:
                setContentView(R.layout.list_main_white);
                break;
            case AppList.COLOR_BLUE:
                setContentView(R.layout.list_main_blue);
                break;
            case AppList.COLOR_GREEN:
                setContentView(R.layout.list_main_green);
                break;
            case AppList.COLOR_GRAY:
                setContentView(R.layout.list_main_gray);
                break;
            case AppList.COLOR_PURPLE:
                setContentView(R.layout.list_main_purple);
                break;
            case AppList.COLOR_LIGHTBLUE:
                setContentView(R.layout.list_main_lightblue);
                break;
            case AppList.COLOR_LIGHTGRAY:
                setContentView(R.layout.list_main_lightgray);
                break;
            default:
                setContentView(R.layout.list_main);
                break;
        }
    }

    protected void initView(ListView listView) {
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(false);

        // The header carries the progress bar that populateList shows. It is added here, before
        // populateList sets the adapter, because older Android versions require header views to be
        // added before setAdapter.
        headerView = layoutInflater.inflate(R.layout.list_item_header, null);
        progressBar = (ProgressBar) headerView.findViewById(R.id.progress1);
        listView.addHeaderView(headerView);
    }

    /**
     * Only the internal section's adapter is refreshed.
     */
    protected void onRefreshView() {
        internalIconAdapter.onRefreshView();
    }
}
