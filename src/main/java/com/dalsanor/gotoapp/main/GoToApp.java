/*
 * Hosts a row of folder tabs and embeds the chosen folder's app list as a child activity under it.
 * onCreate takes the launch folder from preferences and intent extras. On first run it defers to a
 * setup activity. Otherwise initializeTabs and setupTabs build the tab row, and startChildActivity
 * shows the child and moves the tab strip into the child's window. Static fields (VISIBLE_FOLDERS,
 * the icon cache, dirty-folder flags, reloadAll) are shared through static methods, and
 * markReloadAll makes the next onResume restart the whole activity.
 */
package com.dalsanor.gotoapp.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.AppList3;
import com.dalsanor.gotoapp.AppList4;
import com.dalsanor.gotoapp.AppList5;
import com.dalsanor.gotoapp.AppList7;
import com.dalsanor.gotoapp.SetupActivity;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.TabButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GoToApp extends ActivityGroup
{
    /**
     * Extra keys that createIntent puts on each child intent; the folder id travels as a string
     * and is parsed back with Integer.parseInt.
     */
    public static final String TAB_ID = "tabId";
    public static final String TAB_TITLE = "tabTitle";
    public static final String ICONS_LOADED = "iconsLoaded_";
    /**
     * Preference flag; while it is false, onCreate runs SetupActivity instead of building tabs.
     */
    public static final String NEW_APP_TABLE_FILLED = "new_app_table_filled";
    
    /**
     * Result code that onActivityResult requires from the setup activity before it builds tabs.
     */
    public static final int SETUP_COMPLETE = 1;
    public static final int SETUP_REQUEST = 101;

    /**
     * The most recently created instance. The static startActivity and createIntent use it, so
     * onCreate sets it before either can run.
     */
    public static GoToApp mainApp;
    
    public static int flag = -1;
    
    private static String TAG = "GoToApp";
    
    /**
     * Folders shown as tabs, in tab order. markReloadAll clears it, and setupTabs and the tab
     * click handler refill it when it is found empty.
     */
    public static List<Folder> VISIBLE_FOLDERS = new ArrayList<Folder>();

    /**
     * Id of the selected folder; -1 means none was chosen, and initializeTabs then takes the first
     * visible folder.
     */
    private int folderId = -1;
    Folder currentFolder = null;
    /**
     * Folder id to tab button, filled by setupTabs so showNext can click a tab in code; entries
     * are only added, never removed.
     */
    Map<Integer, TabButton> folderTabMap = new HashMap<Integer, TabButton>();

    /**
     * Per-folder dirty marks: 1 is dirty, 0 is clean, and a missing entry counts as clean in
     * isDirtyFolder.
     */
    private static Hashtable<Integer, Integer> reloadHash = new Hashtable<Integer, Integer>();
    /**
     * Icon cache keyed by AppItem.getCode(), emptied by markReloadAll.
     */
    private static Hashtable<String, Bitmap> appIconHash = new Hashtable<String, Bitmap>();
    public static Hashtable<String, String> appLabelHash = new Hashtable<String, String>();

    public static final String APP_WEBSITE = "http://app-website.example";

    /**
     * Id of the all-apps folder, -1 until resolved. createIntent always uses AppList for it, and
     * the options menu disables sort-by-position there.
     */
    public static int ALL_APPS_FOLDER_ID = -1;
    public static boolean reloadAll = false;
    public static int backGroundColor = AppList.COLOR_BLACK;
    public static Bitmap defaultIcon = null;

    /**
     * The tab strip; startChildActivity moves it from its original parent into each child window.
     */
    HorizontalScrollView scrollView;
    /**
     * Layout params of the strip's original container, captured once and reused for every child
     * window.
     */
    ViewGroup.LayoutParams origParams;
    View lastTab;

    /**
     * Index of the first tab on the current page. Prev/Next move it by 10 while a page holds
     * TAB_LENGTH (15), so pages overlap: with 30 folders, offset 0 shows 0-14 and offset 10 shows
     * 10-24.
     */
    int offset = 0;
    /**
     * View mode preference, reread by setupTabs; createIntent picks the child list class from it.
     */
    String mode = "";

    /**
     * Ids of the started child activities, appended on every start; static, so it outlives one
     * instance.
     */
    static ArrayList<String> mIdList;

    Button btnPrev = null;
    Button btnNext = null;

    int TAB_LENGTH = 15;

    /**
     * Id of the folder whose child was started last; showNext moves relative to it.
     */
    static int lastFolderId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainApp = this;
        if (mIdList == null)
            mIdList = new ArrayList<String>();
        // Preferences file named by AppUtil.AUTHORITY, opened in mode 0 (private).
        SharedPreferences pref = getSharedPreferences( AppUtil.AUTHORITY, 0);
        backGroundColor = pref.getInt( "BACKGROUND_COLOR", AppList.COLOR_BLACK);
        ALL_APPS_FOLDER_ID  = pref.getInt( "folder_all_apps", -1);
        folderId  = pref.getInt( "launch_folder", -1);

        setContentView(R.layout.tab_header);
        defaultIcon = AppUtil.loadBitmap(getResources().getDrawable(R.drawable.icon));
        
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView2);
        // Extras override the stored launch folder. EXTRA_FOLDER_ID is read after TAB_ID, so it
        // wins when both are present. Both must be decimal integer strings for parseInt.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            String tabId = bundle.getString(TAB_ID);
            if (tabId != null)
            {
                folderId = Integer.parseInt(tabId);
                Log.d(TAG, "GoToApp invoked with tabId=" + tabId);
            }

            tabId = bundle.getString("EXTRA_FOLDER_ID");
            if (tabId != null)
            {
                folderId = Integer.parseInt(tabId);
                Log.d(TAG, "GoToApp invoked from folder shortcut with " + "EXTRA_FOLDER_ID=" + tabId);
            }
        }

        // check to see if we are running for the first time
        if (!pref.getBoolean( NEW_APP_TABLE_FILLED , false))
        {
            // Tabs are not built here; onActivityResult builds them once setup returns
            // SETUP_COMPLETE.
            Intent setupAppIntent = new Intent(GoToApp.this, SetupActivity.class);
            startActivityForResult(setupAppIntent, SETUP_REQUEST);
        }
        else
        {
            // Looks up the all-apps folder by the title "All Apps" once and stores its id in
            // preferences for later launches.
            if (ALL_APPS_FOLDER_ID == -1)
            {
                int id = FolderDBHelper.getFolderId(this, "All Apps");
                pref.edit().putInt( "folder_all_apps", id).commit();
                ALL_APPS_FOLDER_ID = id;
            }
            initializeTabs();
            // initializeTabs calls finish() when it fails, so this check avoids starting a child
            // in a dying activity.
            if (!isFinishing())
                startActivity(String.valueOf(folderId), createIntent(currentFolder));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed setup request builds tabs. Any other request or result, including
        // backing out of setup, finishes the group.
        if (requestCode == SETUP_REQUEST && resultCode == SETUP_COMPLETE)
        {
            SharedPreferences pref = getSharedPreferences( AppUtil.AUTHORITY, 0);
            ALL_APPS_FOLDER_ID  = pref.getInt("folder_all_apps", -1);
            initializeTabs();
            if (!isFinishing())
                startActivity(String.valueOf(currentFolder.id), createIntent(currentFolder));
        }
        else
            finish();
    }

    /**
     * Updates only folderId from TAB_ID and stores the intent so onResume can read EXTRA_FOLDER_ID
     * from it. Tabs and the current child are left as they are.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent-->");
        final Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            final String tabId = bundle.getString(TAB_ID);
            if (tabId != null)
            {
                folderId = Integer.parseInt(tabId);
            }
        }
        setIntent(intent);
    }

    /**
     * One instance is shared by every tab on a page; the clicked folder's id is read from the
     * view's tag.
     */
    private class TabClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (lastTab != null)
            {
                lastTab.setBackgroundResource(R.drawable.tab_off);
            }
            view.setBackgroundResource(R.drawable.tab_on);
            lastTab = view;
            Folder folder = null;
            folderId = (Integer) view.getTag();
            // Falls back to the first visible folder when no id matches the tag, so folder stays
            // null only when the list is empty.
            for (Folder folder1 : VISIBLE_FOLDERS)
            {
                if (folder == null)
                {
                    folder = folder1;
                }
                if (folder1.id == folderId)
                {
                    folder = folder1;
                    break;
                }
            }

            // With no folders loaded, shows a notice and reloads the list so a later click can
            // succeed; no child is started.
            if (folder == null)
            {
                Toast.makeText(GoToApp.this, R.string.foldersNotLoaded, Toast.LENGTH_SHORT).show();
                if (VISIBLE_FOLDERS == null || VISIBLE_FOLDERS.isEmpty())
                {
                    VISIBLE_FOLDERS = Folder.getVisibleMainFolderList(GoToApp.this);
                }
            }
            else
            {
                Intent intent = createIntent(folder);
                GoToApp.startActivity(String.valueOf(folder.id), intent);
            }

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // mService is set only once the connection callback delivers the billing binder, so
        // unbinding happens only then.
        if (mService != null)
        {
            unbindService(mServiceConn);
        }
    }

    /**
     * Loads the visible folders and picks the current folder. It then wires the paging buttons and
     * builds the first page. Any Throwable is logged and reported, and the activity finishes.
     */
    private void initializeTabs()
    {
        try
        {
            VISIBLE_FOLDERS = Folder.getVisibleMainFolderList(this);

            if (VISIBLE_FOLDERS.isEmpty())
            {// case when user has not created any visible folder
                // A placeholder titled Default guarantees at least one tab, so currentFolder is
                // always set below.
                Folder folder = new Folder("Default", 1);
                VISIBLE_FOLDERS.add(folder);
            }

            // With folderId -1 the first folder is chosen; otherwise the loop stops on the
            // matching id. For folders 3, 7, 9, an id of 7 selects 7, while an unknown id 42 keeps
            // the first folder (3) on a first call.
            for (Folder folder : VISIBLE_FOLDERS)
            {
                if (currentFolder == null)
                {
                    currentFolder = folder;
                }

                if (folderId == -1)
                {
                    folderId = folder.id;
                    currentFolder = folder;
                }
                else if (folder.id == folderId)
                {
                    currentFolder = folder;
                    break;
                }

            }
            // Syncs folderId with the resolved folder, which matters when the requested id was -1
            // or not found.
            folderId = currentFolder.id;

            // btnNext comes from the layout and btnPrev is built in code; setupTabs re-adds both
            // to the row on every rebuild.
            btnNext = (Button) findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    offset = offset + 10;
                    setupTabs();
                }
            });
            btnNext.setMinWidth(80);

            btnPrev = new Button(this);
            btnPrev.setText("Prev");
            btnPrev.setMinWidth(80);
            btnPrev.setOnClickListener(new View.OnClickListener()
                    {
                @Override
                public void onClick(View view)
                {
                    // Clamped so Prev never pages before the first tab.
                    offset = offset - 10;
                    if (offset < 0)
                    {
                        offset = 0;
                    }
                    setupTabs();
                }
            });

            setupTabs();

        }
        catch (Throwable th)
        {
            Log.e(TAG, "Intialize tab failed.", th);
            Toast.makeText(getApplicationContext(), "Could not initialize. Please restart GoToApp.", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * The folder id string names the child, so it must parse as an integer for lastFolderId.
     */
    public void startChildActivity(String id, Intent intent)
    {
        Window window = getLocalActivityManager().startActivity(id, intent);
        if (window != null)
        {
            mIdList.add(id);
            setContentView(window.getDecorView());
            // move the tab strip into the child's window
            ViewGroup parent = (ViewGroup)scrollView.getParent();
            parent.removeView(scrollView);
            // Captured on the first call, while the strip still sits in its original container.
            if (origParams == null) // first time initialization
            {
                origParams = parent.getLayoutParams();
            }
            window.addContentView(scrollView, origParams);
            lastFolderId = Integer.parseInt(id);
        }
    }

    /**
     * Moves to the tab after or before lastFolderId. Going forward wraps: with folders 3, 7, 9 and
     * the last on 9, index 3 becomes 0 (folder 3). Going back from the first clamps to index 0 and
     * stays there, and an unmatched id also yields index 0.
     */
    public void showNext(boolean blNext)
    {
        // find the folder id, for this folder look in the global visible
        // folders, which ever folder was found get the next folder and click
        // that tab on

        try
        {
            if (!VISIBLE_FOLDERS.isEmpty())
            {
                int index = 0;
                
                for (int i=0; i< VISIBLE_FOLDERS.size(); i++)
                {
                    Folder folder = VISIBLE_FOLDERS.get(i);
                    
                    if (folder.id != lastFolderId)
                        continue;
                
                    if (blNext)
                        index = i+1;
                    else 
                        index = i-1;
                    break;
                }
                
                if (index < 0)
                    index = 0;
                else if (index >= VISIBLE_FOLDERS.size())
                    index = 0;
                
                Folder folder = VISIBLE_FOLDERS.get(index);
                TabButton btn = folderTabMap.get(folder.id);
                if (btn != null)
                {
                    // Scrolls so the target tab shows second from the left, assuming equal tab
                    // widths: index 4 with 90-pixel tabs gives 270.
                    int posX = (index > 0) ? btn.getWidth() * (index -1) : 0 ;

                    scrollView.scrollTo(posX, 0);
                    // Clicking in code runs TabClickListener, so highlighting and the child start
                    // match a user tap. If the tab is not on the current page, btn is null and
                    // nothing happens.
                    btn.performClick();
                }
            }
            else
            {
                // With no folders, marks a full reload and calls onResume directly, which restarts
                // the activity.
                markReloadAll();
                onResume();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in show next.", e);
        }
    }

    /**
     * Static entry for other classes; delegates to mainApp, so it needs an instance created first.
     */
    public static void startActivity(String id, Intent intent)
    {
        mainApp.startChildActivity(id, intent);
    }

    /**
     * Rebuilds the row as an optional Prev button, the tabs at [offset, max) and the Next button.
     */
    public void setupTabs()
    {
        TableRow tRow = (TableRow) btnNext.getParent();
        tRow.removeAllViews();

        Folder.getAllFolderList(this);
        SharedPreferences pref = getSharedPreferences( AppUtil.AUTHORITY, 0);
        // createIntent uses the mode from the latest rebuild; initializeTabs runs this before
        // onCreate's first createIntent.
        mode = pref.getString("VIEW_MODE", "four_in_one");

        // Refills the list after markReloadAll emptied it and returns to the first page.
        if (VISIBLE_FOLDERS.isEmpty())
        {
            VISIBLE_FOLDERS = Folder.getVisibleMainFolderList(this);
            offset = 0;
        }

        int size = VISIBLE_FOLDERS.size();
        // The page end is capped at the folder count: 22 folders at offset 10 gives max 22,
        // showing tabs 10-21.
        int max = (offset > 0) ? (offset + TAB_LENGTH) : TAB_LENGTH;
        if (max > size)
        {
            max = size;
        }

        // Prev is added only when the folders need more than one page.
        if (size > TAB_LENGTH)
        {
            tRow.addView(btnPrev, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        }

        if (offset == 0)
        {
            btnPrev.setEnabled(false);
        }
        else
        {
            btnPrev.setEnabled(true);
        }
        TabClickListener oTabClickListener = new TabClickListener();
        int start = (offset > 0) ? offset : 0;
        for (int i = start; i < max; i++)
        {
            Folder folder = VISIBLE_FOLDERS.get(i);
            folder.loadIcon(mainApp);
            TabButton tabBtn = new TabButton(this);
            tabBtn.setText(folder.title);
            tabBtn.setTag(folder.id);
            tabBtn.setOnClickListener(oTabClickListener);
            tabBtn.setImageBitmap(folder.icon);
            // Highlights the selected folder's tab and remembers it so the next click can switch
            // it off.
            if (folderId == folder.id)
            {
                tabBtn.setBackgroundResource(R.drawable.tab_on);
                lastTab = tabBtn;
            }
            else
            {
                tabBtn.setBackgroundResource(R.drawable.tab_off);
            }
            tRow.addView(tabBtn, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            folderTabMap.put(folder.id, tabBtn);
        }

        tRow.addView(btnNext, TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        // Next is disabled when the page ends short of a full TAB_LENGTH. With 22 folders at
        // offset 10, 22 < 25 disables it; with 30 folders, max 25 keeps it enabled.
        if (max < offset + TAB_LENGTH)
        {
            btnNext.setEnabled(false);
        }
        else
        {
            btnNext.setEnabled(true);
        }

        if (size > TAB_LENGTH)
        {
            btnNext.setVisibility(Button.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the button's space in the row.
            btnNext.setVisibility(Button.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);

        if (folderId == ALL_APPS_FOLDER_ID)
        {
            MenuItem menuItem = menu.findItem(R.id.mnuSortPosition);
            if (menuItem != null)
            {
                menuItem.setEnabled(false);
            }
        }
        return true;
    }

    /**
     * Menu choices are handled by the child activity that is showing.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        Activity act = getLocalActivityManager().getCurrentActivity();
        return act.onMenuItemSelected(featureId, item);
    }

    /**
     * This code checks to see if we need to reload all the apps. If reload is
     * needed, we restart the GoToApp activity.
     */
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume-->");
        // The flag is cleared before the restart so the new instance doesn't reload again.
        // CLEAR_TOP with NEW_TASK starts a fresh GoToApp, and this one finishes.
        if (reloadAll)
        {
            clearReloadAll();
            Toast.makeText(getApplicationContext(), R.string.reloading, Toast.LENGTH_SHORT).show();
            Intent newIntent = new Intent(this, GoToApp.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            finish();
        }
        else
        {
            // Reads the extra from the intent stored by onNewIntent; it changes folderId only and
            // does not switch the shown child.
            final String tabId = getIntent().getStringExtra("EXTRA_FOLDER_ID");
            if (tabId != null)
            {
                folderId = Integer.parseInt(tabId);
                Log.d(TAG, "GoToApp invoked from folder shortcut with " + "EXTRA_FOLDER_ID=" + tabId);
            }
        }
        super.onResume();
    }

    /**
     * Picks the child class from mode. An unknown mode, or the all-apps folder, falls back to
     * AppList. mainApp is the context.
     */
    private Intent createIntent(Folder folder)
    {
        Context cxt = GoToApp.mainApp;
        Intent intent = null;
        if ("three_in_one".equals(mode))
        {
            intent = new Intent(cxt, AppList3.class);
        }
        else if ("four_in_one".equals(mode))
        {
            intent = new Intent(cxt, AppList4.class);
        }
        else if ("five_in_one".equals(mode))
        {
            intent = new Intent(cxt, AppList5.class);
        }
        else if ("seven_in_one".equals(mode))
        {
            intent = new Intent( cxt, AppList7.class);
        }

        if (intent == null || folder.id.intValue() == ALL_APPS_FOLDER_ID)
        {
            intent = new Intent(cxt, AppList.class);
        }

        intent.putExtra(TAB_TITLE, folder.title);
        intent.putExtra(TAB_ID, String.valueOf(folder.id));
        return intent;
    }

    public static void markFolderAsDirty(int id)
    {
        reloadHash.put(id, 1);
    }

    public static void markFolderAsClean(int id)
    {
        reloadHash.put(id, 0);
    }

    /**
     * True only when the stored mark is exactly 1; a missing or 0 entry returns false.
     */
    public static boolean isDirtyFolder(int id)
    {
        Integer value = reloadHash.get(id);
        boolean flag = true;
        if (value != null)
        {
            if (1 != value.intValue())
            {
                flag = false;
            }
        }
        else
        {
            flag = false;
        }

        return flag;
    }
    
    public static void setAppCurrentLabel(String label)
    {
    }

    public static void setTabOn(int id)
    {
    }

    public static synchronized Bitmap getAppIcon(AppItem appItem)
    {
        return appIconHash.get(appItem.getCode());
    }

    /**
     * Null icons are skipped because Hashtable rejects null values with a NullPointerException.
     */
    public static synchronized void setAppIcon(AppItem appItem, Bitmap icon)
    {
        if (icon != null)
        {
            appIconHash.put(appItem.getCode(), icon);
        }
    }

    public static void removeAppIcon(AppItem appItem)
    {
        appIconHash.remove(appItem.getCode());
    }

    /**
     * Clears the shared folders and cached icons; the restart itself waits for the next onResume.
     */
    public static void markReloadAll()
    {
        VISIBLE_FOLDERS.clear();
        appIconHash.clear();
        reloadAll = true;
    }

    public static void clearReloadAll()
    {
        reloadAll = false;
    }

    /**
     * Loads the launcher icon lazily when no instance has set it yet.
     */
    public static Bitmap getDefaultIcon(Context cxt)
    {
         if (defaultIcon == null)
         {
            defaultIcon = AppUtil.loadBitmap(cxt.getResources().getDrawable(R.drawable.icon));
         }
         return defaultIcon;
    }

    IInAppBillingService mService;

    /**
     * Keeps the billing binder while connected and clears it on disconnect, which onDestroy checks
     * before unbinding.
     */
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Posts, or cancels when notices are disabled, one notification using R.string.appName as its
     * id, so each call replaces the previous one. Touching it opens GoToApp.
     */
    public static void showNotification(Context ctx)
    {
        
        NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!AppUtil.isNoticeEnabled(pref)) {
            notificationMgr.cancel(R.string.appName);
        }
        else {
        CharSequence text = ctx.getResources().getString(R.string.msgTouchToOpen, ctx.getText(R.string.appName));
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, GoToApp.class), 0);
        
        
        android.app.Notification notification = new NotificationCompat.Builder(ctx)
        .setContentTitle(ctx.getText(R.string.appName))
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setSmallIcon(R.drawable.app_launcher)
        .setWhen(System.currentTimeMillis())
        .build();
       
        notificationMgr.notify(R.string.appName, notification);
        }
    }
}
