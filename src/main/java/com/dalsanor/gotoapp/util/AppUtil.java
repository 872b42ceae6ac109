/*
 * Static helpers that keep a launcher-style app organizer's database in step with the device's
 * installed apps and with the user's folders. Installed launcher activities are read from
 * PackageManager, turned into AppItemNew objects, and stored through AppDBHelper as app rows, plus
 * association rows that link each app row (infoid) to a folder (folderid) with a position. Folders
 * can themselves appear as app rows whose appid is the folder id and whose intent opens
 * ChildAppList4, and several cleanup methods prune those rows and associations when folders
 * disappear. The bitmap helpers compose folder and shortcut icons from grids of app icons, and the
 * shortcut methods send legacy launcher install/uninstall broadcasts. State is shared through the
 * static appListCache and two SharedPreferences stores: the private AUTHORITY store and the
 * default preference store.
 */
package com.dalsanor.gotoapp.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppItemNew;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.child.ChildAppList4;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.folder.MainFolderEditor;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtil {

    private static String TAG = AppUtil.class.getSimpleName();

    /**
     * Used as the name of the private SharedPreferences file that holds the app counters, sort
     * choice, view mode and the install and purchase timestamps; the default preference store,
     * read through PreferenceManager, is separate.
     */
    public static String AUTHORITY = "com.dalsanor.gotoapp";
    /**
     * Keys in the AUTHORITY store: populateAppTable writes the number of installed apps found
     * before its loop and then the running count of rows inserted after each successful insert.
     */
    public static String APPS_TOTAL = "apps_total";
    public static String APPS_ADDED = "apps_added";
    public static String APP_PACKAGE = "com.dalsanor.gotoapp.full";
    public static String DIALOG_ACTIVITY = "com.dalsanor.gotoapp.child.ChildAppList4";

    /**
     * Key in the AUTHORITY store, written by saveSortPref and read through getSortPref by
     * sortByClause.
     */
    public static final String SORT_BY_KEY = "sortBy";
    public static final String DELIM = "\n";

    /**
     * Keys for long millisecond timestamps in the AUTHORITY store; isPaidUser treats a stored 0
     * (or a missing key) as not set.
     */
    public static final String INSTALL_DATE_V4 = "install_date_v4";
    public static final String PURCHASE_DATE_V4 = "purchase_date_v4";


    /**
     * Turns the saved sort preference into an ORDER BY fragment through sortByClause; a null
     * fragment leaves the order to AppDBHelper.fetchList. Static synchronized methods lock on
     * AppUtil.class, so these reads are serialized with getInstalledApps and synchInstalledApps.
     */
    public static synchronized List<AppItem> getAppsForFolder(Context context, int folderId,
                                                              boolean isDefaultSortActivated) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        return dbHelper.fetchList(folderId, sortByClause(context, isDefaultSortActivated));
    }

    /**
     * The ordering string goes to the database helper unchanged; callers in this class pass either
     * null or "position".
     */
    public static synchronized List<AppItem> getAppsForFolder(Context context, int folderId,
                                                              String ordering) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        return dbHelper.fetchList(folderId, ordering);
    }

    /**
     * Passes -1 as the folder id to fetchList together with the two flags; every caller in this
     * class passes false for all three boolean arguments.
     */
    public static synchronized List<AppItem> getAllApps(Context context,
                                                        boolean isDefaultSortActivated, boolean showNewApps, boolean showFreeApps) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        return dbHelper.fetchList(-1, sortByClause(context, isDefaultSortActivated),
                showNewApps, showFreeApps);
    }

    /**
     * Collects the first four items that are not subfolder entries, in the helper's default order.
     * The size test runs after each add, so the loop stops once the fourth item is in; a folder
     * with fewer apps yields a shorter list, and an empty folder yields an empty one.
     */
    public static List<AppItem> getFourAppsForFolder(Context context, int folderId) {
        final List<AppItem> fourList = new ArrayList<AppItem>();
        final List<AppItem> list = getAppsForFolder(context, folderId, null);
        for (AppItem appItem : list) {
            if (appItem.isSubfolder()) {
                continue;
            }
            fourList.add(appItem);
            if (fourList.size() > 3) {
                break;
            }
        }
        return fourList;
    }

    /**
     * Same walk as getFourAppsForFolder, but the size test (> 8) runs after the add, so at most
     * nine items are returned.
     */
    public static List<AppItem> getNineAppsForFolder(Context context, int folderId) {
        final List<AppItem> nineList = new ArrayList<AppItem>();
        final List<AppItem> list = getAppsForFolder(context, folderId, null);
        for (AppItem appItem : list) {
            if (appItem.isSubfolder()) {
                continue;
            }
            nineList.add(appItem);
            if (nineList.size() > 8) { // it gonna be max 9.
                break;
            }
        }
        return nineList;
    }

    /**
     * Finds a folder by its exact title and returns -1 when none matches; callers compare against
     * -1 to skip folders that do not exist.
     */
    private static int getFolderId(Context context, String title) {
        int folderId = -1;
        FolderDBHelper dbHelper = new FolderDBHelper(context);
        Folder folder = dbHelper.fetch(title);
        if (folder != null) {
            folderId = folder.id;
        }
        return folderId;
    }

    /**
     * Makes sure a Home folder exists, then puts a folder-type app row into it for every main
     * folder except the all-apps folder and Home itself. Each call inserts new rows, because
     * createChildFolderAppItem does not check for existing ones, so a second call adds another
     * entry for the same folders.
     */
    public static void updateHomeFolder(Context context) {
        FolderDBHelper dbHelper = new FolderDBHelper(context);
        int folderId = AppUtil.getFolderId(context, context.getResources().getString(R.string
                .folderHome));
        if (folderId == -1) {
            Folder folder = new Folder(context.getResources().getString(R.string.folderHome),
                    1);
            folder.save(context);
            // The id is read again by title after saving, so the row id assigned by the database
            // is what the loop below compares and links against.
            folderId = AppUtil.getFolderId(context, context.getResources().getString(R.string
                    .folderHome));
        }
        final List<Folder> folderList = dbHelper.fetchList(Folder.MAIN, true);
        for (Folder folder : folderList) {
            // The all-apps folder and Home are skipped so that Home does not get an entry pointing
            // to itself or to the all-apps view.
            if (folder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)) {
                continue;
            }
            if (folder.id == folderId) {
                continue;
            }
            createChildFolderAppItem(context, folder, folderId);
        } // end of list loop
    }


    /**
     * Install all found apps in our database.  And assign the apps to appropriate
     * folder group.  Up to 25 of the remaining apps are assigned to the Others folder.
     */
    public static void populateAppTable(Context context) {
        // Expects the Game, Main, Tools, Others, Arcade and Puzzle folders to exist already,
        // because they are only looked up by title here; a missing main folder gives -1 and its
        // category branch below is skipped.
        Log.d(TAG, "populateAppTable-->");

        // The list may come from appListCache, so a scan done earlier in the process is reused
        // rather than querying PackageManager again.
        List<AppItem> list = getInstalledApps(context, true);
        Log.w(TAG, "Cleaning up current app store in GoToApp.");
        AppDBHelper dbHelper = new AppDBHelper(context);
        // The whole app table is cleared before reinserting, so running this again does not leave
        // rows from the previous run beside the new ones.
        dbHelper.deleteAll();

        final int gameFolderId = AppUtil.getFolderId(context, context.getResources().getString(R
                .string.folderGame));
        final int mainFolderId = AppUtil.getFolderId(context, context.getResources().getString(R
                .string.folderMain));
        final int toolsFolderId = AppUtil.getFolderId(context, context.getResources().getString(R
                .string.folderTools));
        final int otherFolderId = AppUtil.getFolderId(context, context.getResources().getString(R
                .string.folderOthers));

        FolderDBHelper folderHelper = new FolderDBHelper(context);
        // The Arcade and Puzzle child folders are shown inside the Game folder as folder-type app
        // rows; if a fetch returns null, createChildFolderAppItem inserts nothing and returns -1.
        final Folder arcadeFolder = folderHelper.fetch(context.getResources().getString(R
                .string.folderArcade));
        AppUtil.createChildFolderAppItem(context, arcadeFolder, gameFolderId);

        final Folder puzzleFolder = folderHelper.fetch(context.getResources().getString(R
                .string.folderPuzzle));
        AppUtil.createChildFolderAppItem(context, puzzleFolder, gameFolderId);


        int total = 0;
        int addCount = 0;
        int appCreated = 0;
        int gameCount = 0;
        int otherCount = 0;

        SharedPreferences settings = context.getSharedPreferences(AppUtil.AUTHORITY, Context
                .MODE_PRIVATE);
        total = list.size();
        // The total is stored before the loop so that it can be read alongside the APPS_ADDED
        // count while the loop advances.
        settings.edit().putInt(AppUtil.APPS_TOTAL, total).commit();
        for (AppItem appItem : list) {
            try {
                AppItemNew ai = (AppItemNew) appItem;

                // Categories are tried in a fixed order (game, main, tools, then others), and the
                // first one that matches and has an existing folder wins; for example, an app that
                // is both a game and a tool goes to Game.
                if (ai.isGame() && (gameFolderId != -1)) {
                    ai.setFolderId(gameFolderId);
                    gameCount++;
                } else if (ai.isMain() && (mainFolderId != -1)) {
                    ai.setFolderId(mainFolderId);
                } else if (ai.isTools() && (toolsFolderId != -1)) {
                    ai.setFolderId(toolsFolderId);
                } else {
                    // Only the first 25 apps that match no category go to Others; later ones keep
                    // whatever folder id the AppItemNew already had, and they get a folders column
                    // and association row only if that id is above 0.
                    if (otherCount < 25) {
                        otherCount++;
                        ai.setFolderId(otherFolderId);
                    }
                }

                ContentValues values = new ContentValues();
                values.put("appid", ai.getAppId());
                // The empty-string concatenation turns the title into a String, so a null title is
                // stored as the text "null".
                values.put("label", "" + ai.title);
                values.put("packagename", ai.getPackageName());
                values.put("intent", ai.getIntentUri());
                // The folders column holds the comma-separated ids that updateAllFoldersField
                // rebuilds later; here it is a single id.
                if (ai.getFolderId() > 0) {
                    values.put("folders", String.valueOf(ai.getFolderId()));
                }
                values.put("installed", ai.getInstalledDate());
                // The icon blob is written only when the item carries icon bytes; the drawable URI
                // from fetchIconName is always written, even when it is null.
                if (ai.hasIcon()) {
                    values.put("icon", ai.getIconBytes());
                }
                values.put("drawable", ai.drawable);

                long rowId = dbHelper.insert(values);

                // The association can only be written after the insert succeeds, because its
                // infoid is the new app row id.
                if (rowId > 0) {
                    if (ai.getFolderId() > 0) {
                        values = new ContentValues();
                        values.put("appid", ai.getAppId());
                        values.put("infoid", rowId);
                        values.put("folderid", ai.getFolderId());
                        dbHelper.insertAssoc(values);
                    }
                    // From the sixth game onward (gameCount is already incremented), up to six
                    // game rows are also linked to the Arcade folder. For example, games 6 through
                    // 11 each get a second association when their inserts succeed. The association
                    // values built just above are reused, and only folderid is replaced.
                    if ((addCount < 6) && (ai.getFolderId() == gameFolderId) && (gameCount > 5)) {
                        values.put("folderid", arcadeFolder.id);
                        dbHelper.insertAssoc(values);
                        addCount++;
                    }
                    appCreated++;
                    // The running count is committed after every insert rather than once at the
                    // end.
                    settings.edit().putInt(AppUtil.APPS_ADDED, appCreated).commit();
                }
            } catch (Throwable t) {
                Log.e(TAG, "Falied to add app.", t);
            }
        } // end of app loop

        // Positions are assigned only after all inserts, then folder icons are rebuilt because
        // they are composed from the apps each folder now holds.
        reorderFolderItems(context, mainFolderId);
        reorderFolderItems(context, gameFolderId);
        reorderFolderItems(context, toolsFolderId);
        reorderFolderItems(context, otherFolderId);

        rebuildFolderIcons(context);
    }

    /**
     * Regenerates and stores the icon of every main and child folder through
     * MainFolderEditor.refreshFolderIcon. A failure for one folder is logged and the loop moves
     * on, while a failure to build the list itself is caught by the outer handler.
     */
    public static void rebuildFolderIcons(Context context) {
        try {
            List<Folder> list = Folder.getAllMainFolderList(context);
            list.addAll(Folder.getAllChildFolderList(context));
            for (int i = 0; i < list.size(); i++) {
                try {
                    Folder folder = list.get(i);
                    // The app's own icon resource is handed to refreshFolderIcon as the base
                    // drawable for every folder.
                    Drawable da = context.getResources().getDrawable(R.drawable.icon);
                    Bitmap bitmap = MainFolderEditor.refreshFolderIcon(context, da, folder);
                    if (bitmap != null) {
                        folder.icon = bitmap;
                        FolderDBHelper dbHelper = new FolderDBHelper(context);
                        // Only the icon column is written back, through folder.toIconValue().
                        dbHelper.update(folder.toIconValue(), folder.id);
                    } else {
                        // A null bitmap leaves the stored icon unchanged and shows a Toast, so
                        // this method has to run on a thread with a Looper.
                        Toast.makeText(context, "Could not load folder icon. Icon change ignored " +
                                "for " + folder.title, Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Could not refresh folder icon.", t);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in rebuilding icons for folders", e);
        }
    }

    /**
     * Inserts an app row that stands for a folder: appid is the folder id, the label is the folder
     * title, and the intent opens ChildAppList4 for that folder. Returns the new row id, or -1
     * when the folder is null or the insert fails.
     */
    public static long createChildFolderAppItem(Context context, Folder folder,
                                                int parentFolderId) {
        long rowId = -1;
        AppDBHelper dbHelper = new AppDBHelper(context);
        if (folder == null) {
            return rowId;
        }

        ContentValues values = new ContentValues();
        values.put("appid", folder.id);
        values.put("label", folder.title);
        // A synthetic package name is used, for example folder 12 becomes "child.folder.12"; other
        // methods match these rows back to folders by comparing appid with folder ids.
        values.put("packagename", "child.folder." + folder.id);
        if (parentFolderId != -1) {
            values.put("folders", String.valueOf(parentFolderId));
        }
        values.put("intent", createSubfolderIntentUrl(folder.id));

        rowId = dbHelper.insert(values);
        if (rowId < 1) {
            Log.e(TAG, "Could not create child folder app Item");
        } else {
            // A parent of -1 makes a top-level entry: no folders column is set and no association
            // row is created.
            if (parentFolderId == -1) {
                // no assoc records to make.
            } else {
                values = new ContentValues();
                values.put("appid", folder.id);
                values.put("infoid", rowId);
                values.put("folderid", parentFolderId);
                dbHelper.insertAssoc(values);
            }
        }
        return rowId;
    }

    /**
     * Updates the label and intent of the folder-type app row whose appid equals the folder id, or
     * inserts a top-level one when no such row exists or the update changes no rows. Returns the
     * row id that was updated or inserted.
     */
    public static long insertOrUpdateChildFolderAppItem(Context context, Folder newFolder) {
        Log.d(TAG, "insertOrUpdateChildFolderAppItem-->" + newFolder.title + ": " + newFolder.id);
        AppDBHelper dbHelper = new AppDBHelper(context);

        List<AppItem> list = dbHelper.fetchFolderTypeAppList();
        boolean insert = true;
        long rowId = -1;
        for (int i = 0; i < list.size(); i++) {
            AppItem appItem = list.get(i);
            // rowId tracks the row being checked, so after a match and break it holds the matched
            // row's id.
            rowId = appItem.getId();
            long folderIdOld = appItem.getAppId();
            if (folderIdOld == newFolder.id) {
                ContentValues values = new ContentValues();
                values.put("label", newFolder.title);
                values.put("intent", createSubfolderIntentUrl(newFolder.id));

                int rows = dbHelper.update(values, rowId);
                // If the update touched no rows, insert stays true and a new row is created below.
                insert = rows <= 0;
                break;
            }
        } // end of loop

        if (insert) {
            rowId = createChildFolderAppItem(context, newFolder, -1);
        }

        return rowId;
    }

    /**
     * Clears the stored icon of folder-type app rows: every one of them when the argument is -1,
     * otherwise only the row whose appid equals the given folder id. Each cleared item is also
     * passed to GoToApp.removeAppIcon.
     */
    public static void cleanupChidFolderAppItemIcon(Context context, int deleteForFolderId) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        List<AppItem> list = dbHelper.fetchFolderTypeAppList();
        for (int i = 0; i < list.size(); i++) {
            AppItem appItem = list.get(i);
            int rowId = appItem.getId();
            int folderId = appItem.getAppId();
            if ((deleteForFolderId == -1) || (folderId == deleteForFolderId)) {
                ContentValues values = new ContentValues();
                values.putNull("icon");
                dbHelper.update(values, rowId);
                GoToApp.removeAppIcon(appItem);
            }
        }
    }
    /**
     * Linear search of the folder-type app rows for the one whose appid equals the folder id; an
     * argument of -1 never matches, so it returns null, as it does when nothing matches.
     */
    public static AppItem fetchChidFolderAppItem(Context context, int childFolderId) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        List<AppItem> list = dbHelper.fetchFolderTypeAppList();
        for (int i = 0; i < list.size(); i++) {
            AppItem appItem = list.get(i);
            int folderId = appItem.getAppId();
            if ((childFolderId != -1) && (folderId == childFolderId)) {
                return appItem;
            }
        }
        return null;
    }

    /**
     * Rebuilds the denormalized folders column from the association rows of this app row. For
     * example, associations to folders 3 and 7 give "3,7", and no associations give an empty
     * string. The in-memory item is updated too.
     */
    public static void updateAllFoldersField(Context context, AppItem appItem) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        List<Integer> list = dbHelper.fetchAssocFolderList(appItem.getId());
        ContentValues values = new ContentValues();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) buf.append(",");
            buf.append(list.get(i));
        }
        values.put("folders", buf.toString());
        appItem.setAllFolders(buf.toString());
        dbHelper.update(values, appItem.getId());
    }

    /**
     * Links the app row to the folder with a new association row and marks that folder dirty in
     * GoToApp. The app's folders column is not changed here; updateAllFoldersField rebuilds it.
     */
    public static void addToFolder(Context context,
                                   AppItem editingItem, int selectedFolderId) {

        ContentValues values = new ContentValues();
        values.put("infoid", editingItem.getId());
        values.put("appid", editingItem.getAppId());
        values.put("folderid", selectedFolderId);
        AppDBHelper dbHelper = new AppDBHelper(context);
        dbHelper.insertAssoc(values);
        GoToApp.markFolderAsDirty(selectedFolderId);
    }

    /**
     * assocId is passed on as the folder id, both to deleteAppAssocForFolder and to
     * GoToApp.markFolderAsDirty.
     */
    public static void deleteFromFolder(Context context,
                                        AppItem editingItem, int assocId) {

        AppUtil.deleteAppAssocForFolder(context, assocId, editingItem.getId());
        GoToApp.markFolderAsDirty(assocId);
    }

    /**
     * Removes associations that point to folders no longer in the folder table, removes
     * folder-type app rows (and their associations) whose folder is gone, then rebuilds every
     * app's folders column. Both main and child folders count as valid here.
     */
    public static void cleanupAssocTable(Context context) {
        FolderDBHelper folderHelper = new FolderDBHelper(context);
        List<Folder> folderList = folderHelper.fetchList(Folder.MAIN, false);
        folderList.addAll(folderHelper.fetchList(Folder.CHILD, false));
        List<Integer> folderIds = new ArrayList<Integer>();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < folderList.size(); i++) {
            if (i > 0) buf.append(",");
            buf.append(folderList.get(i).id);
            folderIds.add(folderList.get(i).id);
        }

        AppDBHelper dbHelper = new AppDBHelper(context);
        // The ids are plain integers joined with commas, so they are concatenated into the SQL;
        // for example, folders 1, 2 and 5 give "folderid NOT IN (1,2,5)".
        dbHelper.deleteAssoc("folderid NOT IN (" + buf.toString() + ")", null);

        List<AppItem> infoList = dbHelper.fetchFolderTypeAppList();
        for (AppItem appItem : infoList) {
            if (!folderIds.contains(appItem.getAppId())) { // the folder no longer exists. Delete this record.
                dbHelper.deleteApp("_id=?", new String[]{String.valueOf(appItem.getId())});
                dbHelper.deleteAssoc("infoid=?", new String[]{String.valueOf(appItem.getId())});
            }
        }

        // cleanup the Folders field for each app
        List<AppItem> list = getAllApps(context, false, false, false);
        for (AppItem appItem : list) {
            updateAllFoldersField(context, appItem);
        }
    }

    /**
     * Association rows are deleted first, while the inactive app rows can still be listed to get
     * their ids; the app rows are then removed in one statement by status.
     */
    public static void deleteInActiveApps(Context context) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        List<AppItem> inactiveList = dbHelper.fetchAllInActiveApps();
        for (AppItem appItem : inactiveList) {
            dbHelper.deleteAssoc("infoid=?", new String[]{String.valueOf(appItem.getId())});
        }
        dbHelper.deleteApp("status=?",
                new String[]{String.valueOf(AppItem.STATUS_INACTIVE)});
    }


    /**
     * Only rewrites each app's folders column from its association rows; it does not query
     * PackageManager and inserts nothing.
     */
    public static void findAndAddNewApps(Context context) {
        // cleanup the Folders field for each app
        List<AppItem> list = getAllApps(context, false, false, false);
        for (AppItem appItem : list) {
            updateAllFoldersField(context, appItem);
        }
    }


    /**
     * Builds the intent stored in a folder-type app row. It targets ChildAppList4 in GoToApp's
     * package and passes the folder id as a String extra "tabId". toUri(0) produces the intent-URI
     * text that is kept in the "intent" column.
     */
    public static String createSubfolderIntentUrl(int tabId) {
        Intent appIntent = new Intent(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        appIntent.putExtra("tabId", String.valueOf(tabId));
        appIntent.setComponent(new ComponentName(GoToApp.class.getPackage().getName(),
                ChildAppList4.class.getName()));
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        String uri = appIntent.toUri(0);
        return uri;
    }

    /**
     * Removes every association of the folder through AppDBHelper.deleteAllAssoc; the ignoreAppId
     * argument is not passed on.
     */
    public static void deleteAllAppAssocForFolder(Context context, int folderId,
                                                  int ignoreAppId) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        dbHelper.deleteAllAssoc(folderId);
    }

    /**
     * appId is matched against the infoid column, which holds the app row id; deleteFromFolder
     * passes editingItem.getId() here.
     */
    public static void deleteAppAssocForFolder(Context context, int folderId, int appId) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        dbHelper.deleteAssoc("folderid=? AND infoid=?", new String[]{String.valueOf(folderId),
                String.valueOf(appId)});
    }

    /**
     * Writes the item's order number as the position of its association in the folder the item
     * currently carries; no row changes if that pair has no association.
     */
    public static void saveOrder(Context context, AppItem appItem) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        ContentValues values = new ContentValues();
        values.put("position", appItem.getOrderNumber());
        dbHelper.updateAssoc(values, "infoid=? AND folderid=? ",
                new String[]{String.valueOf(appItem.getId()), String.valueOf
                        (appItem.getFolderId())});
    }

    /**
     * Writes only the icon columns given by toIconValue() to the app row with the item's id.
     */
    public static void saveIcon(Context context, AppItem appItem) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        dbHelper.update(appItem.toIconValue(), "_id=?",
                new String[]{String.valueOf(appItem.getId())});
    }

    public static void loadIcon(Context context, AppItem appItem) {
        AppDBHelper dbHelper = new AppDBHelper(context);
        dbHelper.loadIcon(appItem);
    }

    /**
     * Holds the last PackageManager scan for the process; getInstalledApps fills it and
     * clearAppListCache drops it so that the next call scans again.
     */
    private static List<AppItem> appListCache;
    public static synchronized void clearAppListCache() {
        appListCache = null;
    }
    /**
     * The first call scans launcher activities and keeps the result in appListCache, and the
     * returned list is the cache itself; later calls return a new shallow copy of the cached
     * items. Access to the cache goes through static synchronized methods on AppUtil.class.
     */
    public static synchronized List<AppItem> getInstalledApps(Context activity,
                                                              boolean fetchLabelNow) {
        List<AppItem> list = new ArrayList<AppItem>(50);
        if (appListCache != null) {
            for (AppItem ai : appListCache) {
                list.add(ai);
            }
            return list;
        }
        appListCache = list;

        long ticks = System.currentTimeMillis();
        PackageManager manager = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

        if (apps != null) {
            final int count = apps.size();

            for (int i = 0; i < count; i++) {
                ResolveInfo resInfo = apps.get(i);
                AppItemNew appItem;
                // Without fetchLabelNow, items from index 15 onward get a placeholder title
                // instead of calling loadLabel, which shortens the scan; for example, 40
                // activities load 15 labels.
                if (!fetchLabelNow && (i >= 15)) {
                    appItem = new AppItemNew("Loading...", resInfo.activityInfo.packageName);
                } else {
                    appItem = new AppItemNew("" + resInfo.loadLabel(manager),
                            resInfo.activityInfo.packageName);
                }
                try {
                    // The install date is the last-modified time of the APK source file;
                    // File.lastModified gives 0 when the file cannot be read.
                    String file = resInfo.activityInfo.applicationInfo.sourceDir;
                    appItem.setInstalledDate(new File(file).lastModified());
                } catch (Exception e) {
                    Log.e(TAG, "Could not fetch app file last modified date", e);
                }

                // appId is the application's Linux uid, so all launcher activities of one package,
                // or of packages sharing a uid, get the same appid.
                appItem.setAppId(resInfo.activityInfo.applicationInfo.uid);

                // The order number is the item's index in the PackageManager result.
                appItem.setOrderNumber(i);
                appItem.createIntent(new ComponentName(resInfo.activityInfo.applicationInfo
                                .packageName,
                        resInfo.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Log.d(TAG, "app found: " +resInfo.activityInfo.applicationInfo.packageName + "." +
                        resInfo.activityInfo.name);
                appItem.drawable = AppUtil.fetchIconName(activity, appItem);

                appListCache.add(appItem);

                // A timing line is logged at indexes 0, 10, 20 and so on.
                if (i % 10 == 0) {
                    Log.d(TAG, "Time to load " + i + " apps=" + (System.currentTimeMillis() -
                            ticks)
                            + " ms");
                }
            }
        }
        return appListCache;
    }

    /**
     * Compares the launcher activities now on the device with the stored app rows, matched by
     * activity class name. Known apps get their drawable URI refreshed and saved, and unknown ones
     * are inserted as new rows. Returns true when at least one insert produced a row id above 0.
     * Rows for apps that are no longer installed are left as they are.
     */
    public static synchronized boolean
    synchInstalledApps(Context activity) {
        Log.d(TAG, "synchInstalledApps-->");
        boolean appAdded = false;

        List<AppItem> list = getAllApps(activity, false, false, false);
        Map<String, AppItem> existingAppMap = new HashMap<String, AppItem>();
        for (AppItem ai : list) {
            // Rows are keyed only by the component's class name, not by package.
            existingAppMap.put(ai.getIntent().getComponent().getClassName(), ai);
        }
        PackageManager manager = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        AppDBHelper dbHelper = new AppDBHelper(activity);

        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

        if (apps != null) {
            final int count = apps.size();

            for (int i = 0; i < count; i++) {
                ResolveInfo resInfo = apps.get(i);
                AppItemNew appItem = new AppItemNew("" + resInfo.loadLabel(manager),
                        resInfo.activityInfo.packageName);
                try {
                    String file = resInfo.activityInfo.applicationInfo.sourceDir;
                    appItem.setInstalledDate(new File(file).lastModified());
                } catch (Exception e) {
                    Log.e(TAG, "Could not fetch app file last modified date", e);
                }

                appItem.setAppId(resInfo.activityInfo.applicationInfo.uid);

                appItem.setOrderNumber(i);
                appItem.createIntent(new ComponentName(resInfo.activityInfo.applicationInfo
                                .packageName,
                        resInfo.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // For a known app, only the drawable is recomputed and saved through saveIcon; the
                // stored label, intent and install date are not updated.
                if (existingAppMap.containsKey(appItem.getIntent().getComponent().getClassName()))
                {
                    AppItem dbAppItem = existingAppMap.get(appItem.getIntent().getComponent()
                            .getClassName());
                    dbAppItem.drawable = AppUtil.fetchIconName(activity, dbAppItem);
                    saveIcon(activity, dbAppItem);
                } else {
                    appItem.drawable = AppUtil.fetchIconName(activity, appItem);
                    Log.d(TAG, "new app found " + resInfo.activityInfo.name);

                    ContentValues values = new ContentValues();
                    values.put("appid", appItem.getAppId());
                    values.put("label", "" + appItem.title);
                    values.put("packagename", appItem.getPackageName());
                    values.put("intent", appItem.getIntentUri());
                    values.put("drawable", appItem.drawable);
                    values.put("installed", appItem.getInstalledDate());
                    // New rows get no folders column and no association row, so the app is not
                    // placed in any folder by this method.
                    long rowId = dbHelper.insert(values);
                    if (rowId > 0) {
                        appAdded = true;
                    }
                }
            }
        }
        return appAdded;
    }

    /**
     * Builds items the same way as getInstalledApps, but setPackage restricts the query to one
     * package, and the result is neither cached nor stored.
     */
    public static synchronized List<AppItem> getPackageApps(Context activity,
                                                            String packageName) {
        List<AppItem> list = new ArrayList<AppItem>(5);
        PackageManager manager = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);

        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; i++) {
                ResolveInfo resInfo = apps.get(i);
                AppItemNew appItem = new AppItemNew("" + resInfo.loadLabel(manager),
                        resInfo.activityInfo.packageName);
                try {
                    String file = resInfo.activityInfo.applicationInfo.sourceDir;
                    appItem.setInstalledDate(new File(file).lastModified());
                } catch (Exception e) {
                    Log.e(TAG, "Could not fetch app file last modified date", e);
                }

                appItem.setAppId(resInfo.activityInfo.applicationInfo.uid);

                appItem.setOrderNumber(i);
                appItem.createIntent(new ComponentName(resInfo.activityInfo.applicationInfo
                                .packageName,
                        resInfo.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                appItem.drawable = AppUtil.fetchIconName(activity, appItem);
                list.add(appItem);
            }
        }
        return list;
    }

    /**
     * For a subfolder item, returns the folder's stored icon from the folder table, or null when
     * the folder row is missing. For an app, tries three sources in turn: the activity icon as a
     * BitmapDrawable, the application icon as a BitmapDrawable, and finally the activity icon
     * drawn into a new bitmap. Returns null when all three fail.
     */
    public static Bitmap fetchBitmap(Context context, AppItem ai) {
        Bitmap iconBmp = null;
        if (ai.isSubfolder()) {
            FolderDBHelper dbHelper = new FolderDBHelper(context);
            Folder folder = dbHelper.fetch(ai.getAppId());
            if (folder == null) {
                Log.d(TAG, "Error in subfolder appItem " + ai);
                return null;
            }
            dbHelper.loadIcon(folder);
            return folder.icon;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // The cast throws for icons that are not BitmapDrawables; the exception is caught like
            // a missing package and moves on to the next source.
            BitmapDrawable bd = (BitmapDrawable) packageManager.getActivityIcon(ai.getIntent());
            iconBmp = bd.getBitmap();
        } catch (Exception nnfe) {
            Log.e(TAG, "Could not load bitmap for appItem activity", nnfe);
            try {
                PackageManager packageManager = context.getPackageManager();
                BitmapDrawable bd = (BitmapDrawable) packageManager.getApplicationIcon(ai
                        .getPackageName());
                iconBmp = bd.getBitmap();
            } catch (Exception nnfe2) {
                Log.e(TAG, "Could not load bitmap for appItem application", nnfe2);
                try {
                    PackageManager packageManager = context.getPackageManager();
                    Drawable d = packageManager.getActivityIcon(ai.getIntent());
                    // loadBitmap renders any Drawable type, so this step covers icons that the two
                    // casts above reject.
                    iconBmp = loadBitmap(d);
                } catch (Exception nnfe3) {
                    Log.e(TAG, "Attempt to create bitmap out of drawable failed.", nnfe3);
                }
            }
        }

        return iconBmp;
    }

    /**
     * Returns a resource URI for the activity's icon, falling back to the application's icon, and
     * null for subfolder items or when both lookups fail.
     */
    public static String fetchIconName(Context context, AppItem appItem) {
        String iconName = null;
        if (appItem.isSubfolder()) {
            return null;
        }
        try {
            Resources resources = context.getPackageManager().getResourcesForActivity(appItem
                    .getIntent().getComponent());
            ActivityInfo info = context.getPackageManager().getActivityInfo(appItem.getIntent()
                    .getComponent(), 0);
            iconName = resources.getResourceName(info.icon);
            // The stored form is the icon's resource package, a slash and its numeric id, for
            // example "pkg/<icon id>"; the full name assigned on the line above is replaced.
            iconName = resources.getResourcePackageName(info.icon) + "/" + info.icon;

        } catch (Exception nnfe) {
            Log.e(TAG, "Could not load bitmap for appItem " + appItem);
            try {
                Resources resources = context.getPackageManager().getResourcesForActivity(appItem
                        .getIntent().getComponent());
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(appItem.getPackageName(), 0);
                iconName = resources.getResourceName(info.icon);
                iconName = resources.getResourcePackageName(info.icon) + "/" + info.icon;

            } catch (Exception nnfe3) {
                Log.e(TAG, "Attempt to fetch package icon failed for " + appItem);
            }
        }
        return iconName == null ? null : "android.resource://" + iconName;
    }

    /**
     * Returns the label of the installed application, or null when the package is not found or has
     * no label.
     */
    public static String getApplicationName(Context context, String packageOfResolver) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageOfResolver, 0);
            CharSequence applicationName = context.getPackageManager()
                    .getApplicationLabel(applicationInfo);
            if (applicationName != null) {
                return "" + applicationName;
            }
        } catch (Exception e) {
            Log.e(TAG, "Attempt to fetch icon failed.", e);
        }
        return null;
    }


    /**
     * Sorts the folder's items by AppItem's natural order and rewrites the association positions
     * as 1, 2, 3 and so on; for example, three items get positions 1 to 3. Any failure is logged
     * and the remaining updates are skipped.
     */
    public static void reorderFolderItems(Context context, int folderId) {
        try {
            List<AppItem> list = getAppsForFolder(context, folderId, null);
            Collections.sort(list);
            int orderNo = 1;
            AppDBHelper dbHelper = new AppDBHelper(context);
            for (AppItem appItem : list) {
                ContentValues values = new ContentValues();
                values.put("position", orderNo++);
                // Each update is keyed on the app row and the folder the item was loaded for, so
                // only this folder's association rows change.
                dbHelper.updateAssoc(values, "infoid=? AND folderid=? ", new String[]{String
                        .valueOf(appItem.getId()), String.valueOf(appItem.getFolderId())});
            }
        } catch (Throwable t) {
            Log.e(TAG, "Falied to reorder folder items.", t);
        }
    }

    /**
     * Delegates all folder reordering to FolderDBHelper.reorderFolders.
     */
    public static void reorderFolders(Context context) {
        FolderDBHelper dbHelper = new FolderDBHelper(context);
        dbHelper.reorderFolders();
    }

    /**
     * Removes folder-type app rows, and their associations, whose appid is not the id of a child
     * folder. Rows pointing to main folders are therefore also removed here, unlike in
     * cleanupAssocTable, which keeps both kinds.
     */
    public static void cleanupChidFolderAppItem(Context context) {
        try {
            AppDBHelper dbHelper = new AppDBHelper(context);
            List<Folder> childFolders = Folder.getAllChildFolderList(context);
            List<Integer> validFolderIds = new ArrayList<Integer>();
            for (Folder folder : childFolders) {
                validFolderIds.add(folder.id);
            }

            List<AppItem> list = dbHelper.fetchFolderTypeAppList();
            for (int i = 0; i < list.size(); i++) {
                AppItem appItem = list.get(i);
                int rowId = appItem.getId();
                int folderId = appItem.getAppId();
                if (!validFolderIds.contains(folderId)) {
                    dbHelper.deleteAssoc("infoid=?", new String[]{String.valueOf(rowId)});
                    dbHelper.deleteApp("_id=?", new String[]{String.valueOf(rowId)});
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error in cleaning up child folder app item.", t);
        }
    }


    /**
     * Stores the chosen sort constant synchronously with commit(), so sortByClause sees it
     * immediately.
     */
    public static void saveSortPref(SharedPreferences settings, int val) {
        Log.d(TAG, "saveSortPref");
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(SORT_BY_KEY, val);
        ed.commit();
    }

    public static int getSortPref(SharedPreferences settings, int defaultVal) {
        int sortVal = settings.getInt(SORT_BY_KEY, defaultVal);
        return sortVal;
    }

    /**
     * All bitmaps built in this class use 32-bit ARGB, so transparent areas are kept.
     */
    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Lays out three icons in side-by-side columns separated by 2 px gaps, each drawn into a box
     * ending 2 px above the bottom. For a width of 90 the boxes span x 1 to 29, 31 to 59 and 61 to
     * 90. Fewer than three bitmaps throws; null entries are drawn as placeholder boxes.
     */
    public static Bitmap createFolderTabIcon(int width, int height, Bitmap[] bitmaps) {
        System.out.println("**** createFolderTabIcon");
        if (bitmaps.length < 3) {
            throw new IllegalArgumentException("To create Folder Icon we need 3 bitmaps");
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(-4144960);
        Bitmap bitmap = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        int right = (width / 3) - 1;

        int startLeft = 1;
        drawBitmap(canvas, bitmaps[0], startLeft, 0, right, height - 2, paint);
        drawBitmap(canvas, bitmaps[1], (width / 3) + 1, 0, ((width * 2) / 3) - 1,  // right
                height - 2, paint);
        drawBitmap(canvas, bitmaps[2], ((width * 2) / 3) + 1,  // left
                0, width, height - 2, paint);
        return bitmap;
    }

    /**
     * Lays out four icons in a 2x2 grid with 1 px margins around the halves; for example, 96x96
     * gives boxes from 1 to 47 and 49 to 96 horizontally, and 1 to 47 and 49 to 95 vertically.
     */
    public static Bitmap createChildFolderTabIcon(int width, int height, Bitmap[] bitmaps) {
        if (bitmaps.length < 4) {
            throw new IllegalArgumentException("To create Folder Icon we need 4 bitmaps");
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(-4144960);
        Bitmap bitmap = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        drawBitmap(canvas, bitmaps[0], 1, 1, (width / 2) - 1, (height / 2) - 1, paint);
        drawBitmap(canvas, bitmaps[1], (width / 2) + 1, 1, width, (height / 2) - 1, paint);
        drawBitmap(canvas, bitmaps[2], 1, (height / 2) + 1, (width / 2) - 1, height - 1, paint);
        drawBitmap(canvas, bitmaps[3], (width / 2) + 1, (height / 2) + 1, width, height - 1, paint);
        return bitmap;
    }

    /**
     * Draws a white 4 px line along the top and bottom edges, then a 3x3 grid of icons with 1 px
     * insets. Fewer than nine array slots throws, and null entries become placeholder boxes.
     */
    public static Bitmap createFolderShortcutIcon9(int width, int height, Bitmap[] bitmaps) {
        if (bitmaps.length < 9) {
            throw new IllegalArgumentException("To create FolderShortcut Icon we need 9 bitmaps");
        }
        Bitmap poster = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(poster);
        Paint paint = new Paint();
        RectF dim = new RectF(0, 0, width, height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawLine(dim.left, dim.top, dim.right, dim.top, paint);
        canvas.drawLine(dim.left, dim.bottom, dim.right, dim.bottom, paint);
        // The cell size is derived from the height for both axes, so the cells are square, and the
        // right column stretches to the full width; for a height of 72 the cells are 24, with
        // boxes at x 1 to 23, 25 to 47 and 49 to width minus 1.
        int w = height / 3;
        int h = height / 3;
        int dx = 1;
        int dy = 2;
        drawBitmap(canvas, bitmaps[0], dx, dx, w - dx, h - dx, paint);
        drawBitmap(canvas, bitmaps[1], w + dx, dx, dy * w - dx, h - dx, paint);
        drawBitmap(canvas, bitmaps[2], dy * w +
                dx, dx, width - dx, h - dx, paint);
        drawBitmap(canvas, bitmaps[3], dx, h + dx, w - dx, dy * h - dx, paint);
        drawBitmap(canvas, bitmaps[4], w + dx, h + dx, dy * w - dx, dy * h - dx, paint);
        drawBitmap(canvas, bitmaps[5], dy * w +
                dx, h + dx, width - dx, dy * h - dx, paint);
        drawBitmap(canvas, bitmaps[6], dx, dy * h +
                dx, w - dx, height - dx, paint);
        drawBitmap(canvas, bitmaps[7], w + dx, dy * h +
                dx, dy * w - dx, height - dx, paint);
        drawBitmap(canvas, bitmaps[8], dy * w + dx,
                dy * h + dx, width - dx, height - dx, paint);
        return poster;
    }

    public static Bitmap createFolderShortcutIcon4(int width, int height, Bitmap[] bitmaps) {
        if (bitmaps.length < 4) {
            throw new IllegalArgumentException("To create FolderShortcut Icon we need 4 bitmaps");
        }
        // The grid is sized from the height alone: k and m are half the height, and the icons are
        // inset 2 px. For a height of 96, the quadrants span 2 to 46 and 50 to 94 on each axis.
        // Only the first four entries of the array are drawn.
        int w = height, h = height;
        int dx = 2;
        int k = w / 2;
        int m = h / 2;
        Bitmap poster = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(poster);
        Paint paint = new Paint();
        RectF dim = new RectF(0, 0, width, height);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // A white rounded border, a second stroked border 3 px inside it and a filled rounded
        // rectangle 6 px inside are drawn before the icons, so the icons lie on top of the frame.
        canvas.drawRoundRect(dim, 8, 8, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Integer.MAX_VALUE);
        canvas.drawRoundRect(new RectF(dim.left + 3, dim.top + 3, dim.right - 3, dim.bottom -
                3), 5, 5, paint);        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0);
        canvas.drawRoundRect(new RectF(dim.left + 6, dim.top + 6, dim.right - 6, dim.bottom -
                6), 5, 5, paint);        drawBitmap(canvas, bitmaps[0], dx, dx, k - dx, m - dx, paint);
        drawBitmap(canvas, bitmaps[1], k + dx, dx, k * 2 - dx, m - dx, paint);
        drawBitmap(canvas, bitmaps[2], dx, m +
                dx, k - dx, m * 2 - dx, paint);
        drawBitmap(canvas, bitmaps[3], k + dx, m +
                dx, k * 2 - dx, m * 2 - dx, paint);
        return poster;
    }

    /**
     * Draws one icon centered in the box, scaled by the ratio of the box width to the bitmap
     * width; the height uses the same factor, so the aspect ratio is kept, and a tall bitmap can
     * extend past the box vertically. For example, a 48x48 bitmap in a box 30 px wide gives a
     * factor of 0.625 and a 30x30 image. A null bitmap fills the box with a rounded placeholder in
     * a fixed color. The shared Paint is restyled on each call.
     */
    private static void drawBitmap(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom,
                                   Paint paint) {
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float centerX = left + ((right - left) * 1.0f / 2);
            float centerY = top + ((bottom - top) * 1.0f / 2);

            Rect bRect = new Rect(0, 0, w, h);
            // The factor depends only on the width, so the result fits the box horizontally,
            // whatever the box height.
            float pct = (right - left) * 1.0f / w;
            float w_2 = w * pct / 2;
            float h_2 = h * pct / 2;
            RectF tRect = new RectF(centerX - w_2, centerY - h_2, centerX + w_2, centerY + h_2);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, bRect, tRect, paint);
        } else {
            RectF rect = new RectF(left, top, right, bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(-870770320);
            canvas.drawRoundRect(rect, 3.5f, 3.5f, paint);
        }
    }

    /**
     * Draws the drawable stretched into a new bitmap of exactly the given size.
     */
    public static Bitmap createBitmap(Drawable sprite, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);

        sprite.draw(canvas);
        return bitmap;
    }

    /**
     * Bitmaps narrower than 200 px are wrapped unchanged; wider ones are scaled without filtering
     * to the size of GoToApp's default icon.
     */
    public static BitmapDrawable createDrawableIcon(Context context, Bitmap iDrawable) {
        BitmapDrawable appDrawable;
        if (iDrawable.getWidth() < 200) {
            appDrawable = new BitmapDrawable(context.getResources(), iDrawable);
        } else {
            int w = GoToApp.getDefaultIcon(context).getWidth();
            int h = GoToApp.getDefaultIcon(context).getHeight();
            appDrawable = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(iDrawable, w, h, false));
        }
        return appDrawable;
    }

    /**
     * Renders the drawable at its intrinsic size; a drawable that reports no intrinsic size (-1)
     * makes Bitmap.createBitmap throw.
     */
    public static Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {
        int width = sprite.getIntrinsicWidth();
        int height = sprite.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);

        sprite.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmap(Drawable sprite) {

        return loadBitmap(sprite, DEFAULT_BITMAP_CONFIG);
    }

    /**
     * Sends the legacy INSTALL_SHORTCUT broadcast for a folder. The icon is either the folder's
     * stored icon or a grid built from the folder's first apps, depending on preferences. If
     * building the icon fails, a Toast is shown and the broadcast is still sent without an icon.
     */
    public static void createFolderShortcut(Context context, Folder folder) {
        Log.e(TAG, "*** createFolderShortcut for, " + folder);
        int folderId = folder.id;
        Intent appIntent = createShortcutIntent(context, folder);
        Intent a = new Intent();
        try {
            // Converting the intent to a URI and parsing it back stores a separate copy of the
            // shortcut intent as the extra.
            a.putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.parseUri(appIntent.toUri(0), 0));
        } catch (URISyntaxException e) {
            Log.e(TAG, "Could not set shortcut intent", e);
        }
        a.putExtra(Intent.EXTRA_SHORTCUT_NAME, folder.title);
        try {

            if (isShortcutIconFromFolder(PreferenceManager.getDefaultSharedPreferences(context) )) {
                FolderDBHelper dbHelper = new FolderDBHelper(context);
                dbHelper.loadIcon(folder);
                if (folder.icon != null) {
                    int w = GoToApp.getDefaultIcon(context).getWidth();
                    int h = GoToApp.getDefaultIcon(context).getHeight();
                    Bitmap b = Bitmap.createBitmap(w, h, DEFAULT_BITMAP_CONFIG);
                    Canvas g = new Canvas(b);
                    Paint paint = new Paint();
                    // The stored folder icon is inset by one sixteenth of the default icon's
                    // width; for a 96 px icon, k is 6 and the image is drawn into the box from 6
                    // to 90.
                    int k = w / 16;
                    paint.setStyle(Paint.Style.FILL);
                    drawBitmap(g, folder.icon, k, k, w - k, h - k, paint);
                    a.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
                }
            } else {
                Bitmap[] iconList = new Bitmap[9];
                List<AppItem> list = AppUtil.getAppsForFolder(context, folderId, "position");
                // Only the first nine apps, in stored position order, are used; slots past the end
                // of the list stay null and are drawn as placeholders.
                for (int i = 0; i < 9; i++) {
                    if (i < list.size()) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            iconList[i] = loadBitmap(
                                    packageManager.getActivityIcon(list.get(i).getIntent()));
                        } catch (PackageManager.NameNotFoundException nnfe) {
                            Log.e(TAG, "Could not load bitmap for appItem activity", nnfe);
                            try {
                                PackageManager packageManager = context.getPackageManager();
                                iconList[i] = loadBitmap(packageManager.getApplicationIcon(list.get(i)
                                        .getPackageName()));
                            } catch (PackageManager.NameNotFoundException nnfe2) {
                                Log.e(TAG, "Could not load bitmap for appItem application", nnfe2);
                            }
                        }
                    }
                }
                int w = GoToApp.getDefaultIcon(context).getWidth();
                int h = GoToApp.getDefaultIcon(context).getHeight();
                // The 4-app layout reads only the first four slots of the same nine-slot array.
                if (isShortcutIconFrom4Apps(PreferenceManager.getDefaultSharedPreferences(context))) {
                    a.putExtra(Intent.EXTRA_SHORTCUT_ICON, AppUtil.createFolderShortcutIcon4(w, h, iconList));
                } else {
                    a.putExtra(Intent.EXTRA_SHORTCUT_ICON, AppUtil.createFolderShortcutIcon9(w, h, iconList));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not fectch folder icon", e);
            Toast.makeText(context, "Could not fetch icon for folder " + folder.title, Toast
                    .LENGTH_SHORT).show();
        }
        // This legacy launcher broadcast action is what home screens that support it listen for to
        // add the shortcut.
        a.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(a);
    }

    private void createOrOverrideShortcut() {

    }

    /**
     * Builds the intent a folder shortcut launches. Child folders, and main folders when the
     * preference to open GoToApp is off, open ChildAppList4; otherwise the main GoToApp activity
     * opens. The folder id is passed as a String in both "tabId" and "EXTRA_FOLDER_ID", and
     * "isShortcut" is set to true.
     */
    @SuppressWarnings("deprecation")
    private static Intent createShortcutIntent(Context context, Folder folder) {
        int folderId = folder.id;
        Intent shortcutIntent;

        shortcutIntent = new Intent(Intent.ACTION_MAIN);

        if (folder.isChildFolder() || (!isMainFolderShortcutOpenGoToApp(
                PreferenceManager.getDefaultSharedPreferences(context)))) {
            shortcutIntent.setComponent(
                    new ComponentName(GoToApp.class.getPackage().getName(),
                            ChildAppList4.class.getName()));
        } else {
            shortcutIntent.setClassName(context, GoToApp.class.getName());
        }

        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.putExtra("tabId", String.valueOf(folderId));
        shortcutIntent.putExtra("isShortcut", true);
        shortcutIntent.putExtra("EXTRA_FOLDER_ID", String.valueOf(folderId));
        return shortcutIntent;
    }

    /**
     * Sends UNINSTALL_SHORTCUT with the name and an intent built by the same createShortcutIntent.
     * If the open-GoToApp preference has changed since the shortcut was created, the intent built
     * here differs from the one that was installed.
     */
    public static void removeFolderShortcut(Context context, Folder folder) {
        Intent appIntent = createShortcutIntent(context, folder);
        Intent a = new Intent();
        try {
            a.putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.parseUri(appIntent.toUri(0), 0));
        } catch (URISyntaxException e) {
            Log.e(TAG, "Could not set shortcut intent", e);
        }
        a.putExtra(Intent.EXTRA_SHORTCUT_NAME, folder.title);
        a.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        Log.d(TAG, "attempt to remove shortcut to folder, " + folder);
        context.sendBroadcast(a);
    }

    /**
     * Maps the sort preference to an ORDER BY fragment: position gives null (database default),
     * title gives "label ASC", package gives "packagename ASC", and installed gives "installed
     * ASC". Any other stored value also gives null.
     */
    public static String sortByClause(Context context, boolean isDefaultSortActivated) {
        String ordering = null;


        int sortBy = AppList.SORT_POSITION;

        SharedPreferences settings = context.getSharedPreferences(AUTHORITY,
                Context.MODE_PRIVATE);

        boolean isPersistendSorting = AppUtil.isPersistedSorting(PreferenceManager
                .getDefaultSharedPreferences(context));
        // The saved choice is used only when the caller asks for it or the persisted-sorting
        // preference is on; otherwise position order applies.
        if (isDefaultSortActivated || isPersistendSorting) {
            sortBy = AppUtil.getSortPref(settings, AppList.SORT_POSITION);
        }

        switch (sortBy) {
            case AppList.SORT_POSITION: {
                ordering = null;
                break;
            }
            case AppList.SORT_TITLE: {
                ordering = "label" + " ASC";
                break;
            }
            case AppList.SORT_PACKAGE: {
                ordering = "packagename" + " ASC";
                break;
            }
            case AppList.SORT_INSTALLED: {
                ordering = "installed ASC";
                break;
            }

        }
        return ordering;
    }


    /**
     * Reads "persistedSorting" from the default preference store, giving false when it is absent.
     */
    public static boolean isPersistedSorting(SharedPreferences settings) {
        boolean isPersisted = false;
        isPersisted = settings.getBoolean("persistedSorting", false);
        return isPersisted;
    }

    /**
     * Returns the stored "notification" flag, and false when the key is absent.
     */
    public static boolean isNoticeEnabled(SharedPreferences settings) {
        boolean isEnabled = true;
        isEnabled = settings.getBoolean("notification", false);
        return isEnabled;
    }

    /**
     * Reads "closeAfterAppLaunch" from the default preference store, giving false when it is
     * absent.
     */
    public static boolean isCloseAfterAppLaunch(SharedPreferences settings) {
        boolean isEnabled = false;
        isEnabled = settings.getBoolean("closeAfterAppLaunch", false);
        return isEnabled;
    }

    /**
     * When true, createFolderShortcut uses the folder's stored icon instead of a grid of app
     * icons.
     */
    public static boolean isShortcutIconFromFolder(SharedPreferences settings) {
        boolean b = settings.getBoolean("folderIconInShortcut", false);
        return b;
    }

    /**
     * Chooses the 2x2 shortcut grid over the 3x3 one in createFolderShortcut; false when absent.
     */
    public static boolean isShortcutIconFrom4Apps(SharedPreferences settings) {
        boolean b = settings.getBoolean("shortcutIconFrom4Apps", false);
        return b;
    }

    /**
     * Returns null if pack is not defined
     */
    public static String getFolderIconPack1(SharedPreferences settings) {
        String s = settings.getString("folderIconPack1", null);
        return s;
    }

    /**
     * Same lookup as getFolderIconPack1, for the "folderIconPack2" key, also null when absent.
     */
    public static String getFolderIconPack2(SharedPreferences settings) {
        String s = settings.getString("folderIconPack2", null);
        return s;
    }

    /**
     * When true, main-folder shortcuts open the GoToApp activity instead of ChildAppList4; child
     * folders are not affected.
     */
    public static boolean isMainFolderShortcutOpenGoToApp(SharedPreferences settings) {
        boolean b = settings.getBoolean("mainFolderShortcutOpensGoToApp", false);
        return b;
    }


    /**
     * Reads "showPackageName" from the default preference store, giving false when it is absent.
     */
    public static boolean isShowPackageName(SharedPreferences settings) {
        boolean b = settings.getBoolean("showPackageName", false);
        return b;
    }

    /**
     * Writes a map of string preferences into the two stores. The sort key is parsed as an int (a
     * non-numeric value throws NumberFormatException), VIEW_MODE goes to the AUTHORITY store,
     * "true" and "false" become booleans in the default store, and every other value is stored
     * there as a string. Values must be non-null.
     */
    public static void applyPreferences(Context context, Map<String, String> preferences) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences goToAppSettings = context.getSharedPreferences(AppUtil.AUTHORITY, Context
                .MODE_PRIVATE);

        for (String key : preferences.keySet()) {
            String value = preferences.get(key);

            if (SORT_BY_KEY.equals(key)) {
                int sortVal = Integer.parseInt(value);
                AppUtil.saveSortPref(goToAppSettings, sortVal);
            } else if ("VIEW_MODE".equals(key)) {
                goToAppSettings.edit().putString("VIEW_MODE", value).commit();
            } else if (value.equals("true") || value.equals("false")) {
                settings.edit().putBoolean(key, Boolean.valueOf(value)).commit();
            } else {
                settings.edit().putString(key, value).commit();

            }
        }
    }

    /**
     * Stores the current time in milliseconds as the purchase date, which makes isPaidUser return
     * true from then on.
     */
    public static void savePurchaseInfo(Context context) {
        long purchaseDate = new Date().getTime();

        FolderDBHelper dbHelper = new FolderDBHelper(context);

        SharedPreferences settings = context.getSharedPreferences(AppUtil.AUTHORITY, Context
                .MODE_PRIVATE);
        settings.edit().putLong(AppUtil.PURCHASE_DATE_V4, purchaseDate).commit();
    }

    /**
     * Returns true when a purchase date is stored. Otherwise the decision rests on the install
     * date, which is compared with two fixed cutoffs: installs after the later cutoff are allowed
     * only within one week, and installs before the earlier cutoff are refused.
     */
    public static boolean isPaidUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppUtil.AUTHORITY, Context
                .MODE_PRIVATE);
        long purchaseDate = settings.getLong(AppUtil.PURCHASE_DATE_V4, 0);
        Log.d(TAG, "purchaseDate: " +
                purchaseDate);

        long installDate = 0;
        if (purchaseDate != 0) {
            return true;
        } else {
            long oldInstallDate = context.getSharedPreferences(AppUtil.AUTHORITY, Context
                    .MODE_PRIVATE).getLong(AppUtil
                    .INSTALL_DATE_V4, 0);
            // if this is your first launch, no install date is set yet
            if (oldInstallDate == 0) {
                // On the first check, the install date comes from FolderDBHelper.getInstallDate
                // and is cached in the AUTHORITY store, so later checks use the same value.
                FolderDBHelper dbHelper = new FolderDBHelper(context);
                installDate = dbHelper.getInstallDate().getTime();
                SharedPreferences installSettings = context.getSharedPreferences(AppUtil.AUTHORITY,
                        Context.MODE_PRIVATE);
                installSettings.edit().putLong(AppUtil.INSTALL_DATE_V4, installDate).commit();

            } else {
                installDate = oldInstallDate;
            }

            Log.d(TAG, "installDate: " + installDate);
            // Calendar.getInstance starts from the current moment, and only the day, month and
            // year are overwritten, so each cutoff keeps the current time of day.
            Calendar promoCal = Calendar.getInstance();
            promoCal.set(Calendar.DATE, 17);
            promoCal.set(Calendar.MONTH, 8);
            promoCal.set(Calendar.YEAR, 2016);

            Calendar oldCal = Calendar.getInstance();
            oldCal.set(Calendar.DATE, 15);
            oldCal.set(Calendar.MONTH, 8);
            oldCal.set(Calendar.YEAR, 2015);

            // For an install after the later cutoff, the result depends on elapsed time: installed
            // three days ago gives true, and eight days ago gives false, since a week is 604800000
            // ms.
            if (promoCal.getTimeInMillis() < installDate) {
                long oneWeek = DateUtils.WEEK_IN_MILLIS;
                long installElapsedTime = new Date().getTime() - installDate;
                Log.d(TAG, "installElapsedTime: " + installElapsedTime);
                return oneWeek > installElapsedTime;
            }
            // Installs before the earlier cutoff give false, and installs between the two cutoffs
            // give true.
            return oldCal.getTimeInMillis() > installDate ? false : true;
        } // end of else
    }


    /**
     * Factory methods that fill in Intent.ShortcutIconResource objects; they all return plain
     * ShortcutIconResource instances rather than this subclass.
     */
    @SuppressLint("ParcelCreator")
    public static class LiveFolderIconResource extends Intent.ShortcutIconResource {
        /**
         * Uses this app's package and the full resource name of the given id; an unknown id makes
         * getResourceName throw.
         */
        public static Intent.ShortcutIconResource fromContext(Context context, int resourceId) {
            Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
            icon.packageName = context.getPackageName();
            icon.resourceName = context.getResources().getResourceName(resourceId);
            return icon;
        }

        /**
         * Copies both strings as given, without checking that the package or resource exists.
         */
        public static Intent.ShortcutIconResource fromPackage(String packageName, String
                resourceName) {
            Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
            icon.packageName = packageName;
            icon.resourceName = resourceName;
            return icon;
        }

        /**
         * Looks up the entry name of the icon id in the other package's resources and builds
         * "package:drawable/entry". For example, package "pkg" with entry "icon" gives
         * "pkg:drawable/icon". Returns null when the package or id cannot be resolved.
         */
        public static Intent.ShortcutIconResource fromPackage(Context context, String
                packageName, int iconId) {
            String appIcon = null;
            try {
                Resources resources = context.getPackageManager().getResourcesForApplication
                        (packageName);
                appIcon = resources.getResourceEntryName(iconId);
            } catch (Exception e) {
                Log.e("GoToApp", "Error in finding package manager");
                return null;
            }
            Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
            icon.packageName = packageName;
            icon.resourceName = packageName + ":drawable/" + appIcon;
            return icon;
        }
    }
}
