/*
 * Fills the app database or cleans its association table on one background thread, chosen by the
 * extras of the start intent. The fill runs only until "new_app_table_filled" is set. It either
 * imports the demo backup settings and folder files or populates the app table directly. A cleanup
 * requested while a worker runs is deferred and chained onto that worker. The service stops itself
 * when the chain ends.
 */
package com.dalsanor.gotoapp.setup;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.util.FileUtil;
import com.dalsanor.gotoapp.util.ImportUtil;

import java.io.File;

public class SetupService extends Service implements Runnable {

    private static final String TAG = "GoToApp.SetupService";
    private static boolean sThreadRunning = false;
    private static Object sLock = new Object();
    public static final String IMPORT_FROM_DEMO = "importFromDemo";
    public static final String CLEANUP_ASSOC = "cleanupAssocTable";
    /**
     * Picks the branch run takes. It is set only when a new worker starts or is chained.
     */
    boolean cleanupMode = false;
    /**
     * Once set true on this instance, it stays true for later runs.
     */
    boolean importFromDemo = false;
    /**
     * Records a cleanup requested while a worker was already running.
     */
    boolean cleanupPending = false;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "SetupService started from intent " + intent);
        boolean cleanup = false;
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getBoolean(CLEANUP_ASSOC,false)) {
                cleanup = true;
            }
            if (intent.getExtras().getBoolean(IMPORT_FROM_DEMO, false)) {
                importFromDemo = true;
            }
        }
        // Only one worker runs at a time. For example, a cleanup start during a populate sets
        // cleanupPending, and a populate start during a run changes nothing but importFromDemo.
        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                cleanupMode = cleanup;
                new Thread(this).start();
            } else if (cleanup) {
                // the running thread does the cleanup when it is done
                cleanupPending = true;
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "SetupService on Destroy is called.");
        super.onDestroy();
        sThreadRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        long st = System.currentTimeMillis();
        String action = "populate";
        if (cleanupMode) {
            action = "cleanup";
            AppUtil.cleanupAssocTable(this);
        } else {
            setupDatabaseNew(importFromDemo);
        }
        long et = System.currentTimeMillis();
        Log.d(TAG, "Time taken to " + action +" database:" + (et - st));
        // sThreadRunning stays true across the handoff, so no other start can spawn a parallel
        // worker while the cleanup thread starts.
        synchronized (sLock) {
            if (cleanupPending) {
                cleanupPending = false;
                cleanupMode = true;
                new Thread(this).start();
                return;
            }
        }
        // Reached only when no cleanup was pending.
        stopSelf();
    }

    /**
     * Does nothing once "new_app_table_filled" is true. Each early return below leaves the flag
     * unset, so a later populate run tries again.
     */
    private void setupDatabaseNew(Boolean importDemoData) {
        SharedPreferences pref =
                getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE);
        if (!pref.getBoolean("new_app_table_filled", false)) {
            if (importDemoData) {
                try {
                    ImportUtil importUtil = new ImportUtil();
                    String demoBaseFilePath = FileUtil.getDemoBaseFileName();
                    // If there is no demo base path, the method returns without marking the table
                    // filled.
                    if (demoBaseFilePath == null) {
                        return;
                    }
                    // Applies the settings file before the folders file is parsed and imported.
                    AppUtil.applyPreferences(this,
                            importUtil.parseSettingsXml(FileUtil.readFile(
                                    demoBaseFilePath +
                                    File.separator +
                                    "demo_backup_settings.xml")));
                    importUtil.parseFolderXml(FileUtil.readFile(
                            demoBaseFilePath +
                            File.separator +
                            "demo_backup_folders.xml"));
                    importUtil.importFolderAndAppAssoc(this);
                    AppUtil.rebuildFolderIcons(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            } else {
                AppUtil.populateAppTable(this);
            }
            // Marks the table filled and stores the id of the folder named "All Apps" under
            // "folder_all_apps", which IconService.startForAllApps reads.
            pref.edit().putBoolean("new_app_table_filled", true).commit();
            pref.edit().putInt(
                    "folder_all_apps",
                    FolderDBHelper.getFolderId(this, "All Apps")).commit();
        }
    }
}
