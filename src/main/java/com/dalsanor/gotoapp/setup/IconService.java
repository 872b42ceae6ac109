/*
 * Collects folder ids from start intents in a static queue and processes them on one worker
 * thread. Each folder either has its icons reset, meaning refetched and saved, or loaded once,
 * with completion recorded under an "iconsLoaded_<id>" preference. The queue and sThreadRunning
 * are shared under sLock. The last start id is recorded so that the service stops itself only when
 * no later start is pending.
 */
package com.dalsanor.gotoapp.setup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class IconService extends Service implements Runnable {

    private static final String TAG = "GoToApp.IconService";
    private static boolean sThreadRunning = false;
    private static Object sLock = new Object();
    private static Queue<Integer> folderIds = new LinkedList<Integer>();
    /**
     * Folder id whose app list is read with -1, which the all-apps query uses. It is set from
     * intents carrying isAllApps.
     */
    private int allAppsFolder = -1;
    /**
     * Starts at -2 and takes the tabId of any intent with resetIcon set.
     */
    private int resetIconFolder = -2;
    /**
     * Written under sLock in onStartCommand and passed to stopSelf once the worker finishes.
     */
    private int lastStartId;

    public static void requestFolderIcons(int folderId) {
        synchronized (sLock) {
            folderIds.add(folderId);
        }
    }

    private static boolean hasMoreFolders() {
        synchronized (sLock) {
            boolean ret = !folderIds.isEmpty();
            if (!ret) {
                sThreadRunning = false;
            }
            return ret;
        }
    }

    private static int getNextFolder() {
        synchronized (sLock) {
            if (folderIds.peek() == null) {
                // Returns -1 on an empty queue. run only calls this after hasMoreFolders returned
                // true.
                return -1;
            } else {
                return folderIds.poll();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        // Each start intent must carry extras with a tabId. START_NOT_STICKY, returned below,
        // means the system does not recreate the service with a null intent after killing it.
        int folderId = intent.getExtras().getInt("tabId");
        // The flags are kept on the service instance. For example, tabId=5 with resetIcon=true
        // makes every later queued 5 go to resetIcons until another reset intent replaces the
        // value.
        if (intent.getExtras().getBoolean("isAllApps")) allAppsFolder = folderId;
        if (intent.getExtras().getBoolean("resetIcon")) resetIconFolder = folderId;

        requestFolderIcons(folderId);
        synchronized (sLock) {
            lastStartId = startId;
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "IconService on Destroy is called.");
        super.onDestroy();
        sThreadRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        while (hasMoreFolders()) {
            int folderId = getNextFolder();
            // A reset ignores the iconsLoaded flag and does not set it, so it refetches every time
            // the folder is requested for reset.
            if (folderId == resetIconFolder) {
                resetIcons(folderId);
                continue;
            }
            SharedPreferences pref =
                    getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
            // A folder already loaded is skipped, so repeated requests for it do no work.
            if (pref.getBoolean("iconsLoaded_"+folderId, false)) {
                continue;
            }
            Log.d(TAG, "loadIcon  started for folder = "+folderId);
            loadIcons(folderId);
            // The flag is written only after loadIcons returns, so an interrupted load is repeated
            // next time.
            pref.edit().putBoolean("iconsLoaded_"+folderId, true).commit();
        }
        synchronized (sLock) {
            // a start that came after the last queue check has its own worker
            if (!sThreadRunning) {
                // stopSelf with a start id does nothing if a newer start has arrived since, so a
                // start that raced this check keeps the service alive.
                stopSelf(lastStartId);
            }
        }
    }

    /**
     * Fetches a fresh bitmap for every app in the folder, whether or not it is cached, saves any
     * bitmap found, and stores the result in the memory cache.
     */
    protected void resetIcons(int folderId) {
        Log.d(TAG, "resetIcons-->folderId="+folderId);
        boolean isAllApps = false;
        if (folderId == allAppsFolder) {
            isAllApps = true;
        }
        List<AppItem> list;
        if (isAllApps) {
            list = AppUtil.getAppsForFolder(this, -1, null);
        } else {
            list = AppUtil.getAppsForFolder(this, folderId, null);
        }
        long startTime = System.currentTimeMillis();
        for (AppItem appItem : list) {
            appItem.icon = AppUtil.fetchBitmap(this, appItem);
            if (appItem.hasIcon()) {
                AppUtil.saveIcon(this, appItem);
                Log.d(TAG, "Bitmap saved for " + appItem);
            } else {
                Log.d(TAG, "fetchBitmap could not find Bitmap for " + appItem);
            }
            GoToApp.setAppIcon(appItem, appItem.icon);
        }
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Time taken to reset icons=" + (endTime - startTime) + " ms");
    }

    /*
     * Load the icons for all the apps in this folder.
     * For each app without a cached icon, the stored icon is loaded;
     * if there is none, the bitmap is fetched and saved.
     */
    protected void loadIcons(int folderId) {
        boolean isAllApps = false;
        if (folderId == allAppsFolder) {
            isAllApps = true;
        }
        List<AppItem> list;
        if (isAllApps) {
            list = AppUtil.getAppsForFolder(this, -1, null);
        } else {
            list = AppUtil.getAppsForFolder(this, folderId, null);
        }
        long startTime = System.currentTimeMillis();
        for (AppItem appItem : list) {
            appItem.icon = GoToApp.getAppIcon(appItem);
            // A memory hit needs no write-back, so only misses reach loadIcon, fetchBitmap and
            // setAppIcon.
            if (appItem.hasIcon()) {
                // Loaded from memory
            } else {
                AppUtil.loadIcon(this, appItem);
                if (!appItem.hasIcon()) {
                    appItem.icon = AppUtil.fetchBitmap(this, appItem);
                    if (appItem.hasIcon()) {
                        AppUtil.saveIcon(this, appItem);
                        Log.d(TAG, "Bitmap found and saved " + appItem);
                    } else {
                        Log.d(TAG, "fetchBitmap could not find Bitmap for " + appItem);
                    }
                }
                // Caches the outcome, including no icon, for this app.
                GoToApp.setAppIcon(appItem, appItem.icon);
            }
        }
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Time taken to load icons=" + (endTime - startTime) + " ms");
    }

    /**
     * Starts the service for the all-apps folder. The id comes from "folder_all_apps", which
     * SetupService writes, and is -1 if that key is not yet set.
     */
    public static void startForAllApps(Context context) {
        Intent intent = new Intent(context, IconService.class);
        SharedPreferences pref = context.getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
        int tabId = pref.getInt("folder_all_apps",-1);
        intent.putExtra("tabId", tabId);
        intent.putExtra("isAllApps", true);
        context.startService(intent);
    }
}
