/*
 * Queues import file names in a static queue and drains them on a single background thread that
 * this service starts on demand. For each file it marks the import as incomplete in shared
 * preferences, parses the file's folder XML, imports folder and app associations, rebuilds folder
 * icons, and then records a completion or error message. The queue and the sThreadRunning flag are
 * shared by all callers and guarded by sLock. Once the queue is empty, the worker stops the
 * service.
 */
package com.dalsanor.gotoapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.util.ExportUtil;
import com.dalsanor.gotoapp.util.FileUtil;
import com.dalsanor.gotoapp.util.ImportUtil;

import java.util.LinkedList;
import java.util.Queue;

public class ImportService extends Service implements Runnable {

    private static final String TAG = "GoToApp.ImportService";
    /**
     * True while a worker is draining the queue. It is set under sLock in onStart and cleared in
     * hasMoreFiles at the moment the queue is found empty.
     */
    private static boolean sThreadRunning = false;
    private static Object sLock = new Object();
    private static Queue<String> fileNames = new LinkedList<String>();

    public static void requestFileImport(String fileName) {
        synchronized (sLock) {
            fileNames.add(fileName);
        }
    }

    /**
     * Clearing the flag inside the same lock as the empty check means that a file queued by
     * onStart after this point sees the flag as false and gets a fresh worker.
     */
    private static boolean hasMoreFiles() {
        synchronized (sLock) {
            boolean ret = !fileNames.isEmpty();
            if (!ret) {
                sThreadRunning = false;
            }
            return ret;
        }
    }

    /**
     * Returns an empty string when the queue is empty. The worker only calls this after
     * hasMoreFiles returned true.
     */
    private static String getNextFile() {
        synchronized (sLock) {
            if (fileNames.peek() == null) {
                return "";
            } else {
                return fileNames.poll();
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Without extras there is no file name, so nothing is queued and no thread is started.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String fileName = intent.getExtras().getString(ExportUtil.IMPORT_FILE);
        Log.d(TAG, "ImportService started");
        requestFileImport(fileName);
        // Check-and-set under the lock keeps it to one worker. Two quick starts queue two files,
        // but only the first starts a thread.
        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ImportService onDestroy is called.");
        super.onDestroy();
        sThreadRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        while (hasMoreFiles()) {
            String fileName = getNextFile();
            SharedPreferences pref =
                    getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
            // The flag is written as false before the work starts, so anything reading the
            // preferences sees an import in progress. commit writes synchronously.
            pref.edit().putBoolean(ExportUtil.IMPORT_COMPLETE, false).commit();
            try {
                pref.edit().putString(
                            ExportUtil.IMPORT_MESSAGE,
                            "Import is in progress using file " + fileName).commit();
                ImportUtil importUtil = new ImportUtil();
                importUtil.parseFolderXml(FileUtil.readFile(fileName));
                importUtil.importFolderAndAppAssoc(this);
                AppUtil.rebuildFolderIcons(this);
                pref.edit().putString(
                            ExportUtil.IMPORT_MESSAGE,
                            "Import is completed using file " + fileName).commit();
                pref.edit().putBoolean(ExportUtil.IMPORT_COMPLETE, true).commit();
            } catch (Exception e) {
                Log.e(TAG, "error in import", e);
                pref.edit().putString(
                            ExportUtil.IMPORT_MESSAGE,
                            "Error in " + fileName + ". " + e.getMessage()).commit();
            }
        }
        stopSelf();
    }
}
