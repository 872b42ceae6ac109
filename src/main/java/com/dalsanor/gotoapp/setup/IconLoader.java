/*
 * Resolves app icons for queued IconViews on one background thread, using a static queue and a
 * running flag shared under sLock. Each icon is looked up first in the in-memory cache through
 * GoToApp.getAppIcon, then through AppUtil.loadIcon, and last by fetching a bitmap that is then
 * saved. The listener hears about each icon resolved outside the cache, and onFinish fires once
 * the queue drains.
 */
package com.dalsanor.gotoapp.setup;

import android.content.Context;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.IconView;

import java.util.LinkedList;
import java.util.Queue;

public class IconLoader implements Runnable {

    private static final String TAG = "GoToApp.IconLoader";
    private static boolean sThreadRunning = false;
    private static final Object sLock = new Object();
    private static Queue<IconView> itemsQ = new LinkedList<IconView>();

    public static void requestIcon (IconView appIcon) {
        synchronized (sLock) {
            itemsQ.add(appIcon);
        }
    }

    private static boolean hasMoreItems() {
        synchronized (sLock) {
            boolean ret = !itemsQ.isEmpty();
            if (!ret) {
                sThreadRunning = false;
            }
            return ret;
        }
    }

    private static IconView getNextItem() {
        synchronized (sLock) {
            if (itemsQ.peek() == null) {
                return null;
            } else {
                return itemsQ.poll();
            }
        }
    }

    /**
     * Used by the AppUtil calls in loadIcon. The listener may be null, and each use checks for
     * that.
     */
    Context context;
    AppList.IconUpdateListener listener;

    public IconLoader(Context context, AppList.IconUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The worker runs this instance. Because the queue is static, items queued through another
     * IconLoader are also loaded with this instance's context and listener.
     */
    public void onStart(IconView appIcon) {
        requestIcon(appIcon);
        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy is called.");
        sThreadRunning = false;
    }

    @Override
    public void run() {
        // onFinish runs only after hasMoreItems finds the queue empty and has cleared the running
        // flag.
        while (hasMoreItems()) {
            loadIcon(getNextItem());
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    protected void loadIcon(IconView appIcon) {

        // A hit in the memory cache here skips everything below, including onNotify.
        AppItem appItem = appIcon.getAppItem();
        appItem.icon = GoToApp.getAppIcon(appItem);
        if (!appItem.hasIcon()) {
            appItem.icon = GoToApp.getAppIcon(appItem);

            if (!appItem.hasIcon()) {
                AppUtil.loadIcon(context, appItem);
                if (!appItem.hasIcon()) {
                    appItem.icon = AppUtil.fetchBitmap(context, appItem);
                    if (appItem.hasIcon()) {
                        AppUtil.saveIcon(context, appItem);
                        Log.d(TAG, "Bitmap found and saved " + appItem);
                    } else {
                        Log.d(TAG, "fetchBitmap could not find Bitmap for " + appItem);
                    }
                }
                // Writes back whatever was resolved into the memory cache, even when no bitmap was
                // found.
                GoToApp.setAppIcon(appItem, appItem.icon);
            }
            // Notifies only for icons that were missing from the cache at first and were then
            // resolved.
            if (appItem.hasIcon() && listener != null) listener.onNotify(appIcon);
        }
    }
}
