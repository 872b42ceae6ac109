/*
 * Keeps the app database in step with package installs and removals that the system broadcasts.
 * onReceive takes the package name from the intent data, sends additions to onNewAddition and
 * removals to onUninstall, then flags the app list for a full reload. An addition inserts a row
 * for each app in the package, reactivates rows that already exist and can link new rows to a
 * configured folder. A removal marks every row with that package name inactive. Exceptions are
 * logged and not rethrown.
 */
package com.dalsanor.gotoapp.main;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppItemNew;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.List;

public class AppChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "AppChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d(TAG, "received intent " + intent.getAction());
	
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				// Strips the 8-character "package:" scheme from the data URI, leaving the bare
				// package name.
				String packageName = intent.getDataString().substring(8);
				onNewAddition(context, packageName);
				Log.d(TAG, packageName + " is added or updated");
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				String packageName = intent.getDataString().substring(8);
				onUninstall(context, packageName);
				Log.d(TAG, packageName + " is made inactive");
			}
			// Runs for every action received, including ones neither branch handles.
			GoToApp.markReloadAll();
		} catch (Exception ex) {
			Log.e(TAG, "onReceive error", ex);
		}
	}

	public void onNewAddition(Context context, String packageName) {
		SharedPreferences settings = context.getSharedPreferences(AppUtil.AUTHORITY, 0); 
		// A value of -1 means no folder is configured, so new apps get no folder link.
		int newAppFolderId = settings.getInt("new_app_folder", -1);
		List<AppItem> list = AppUtil.getPackageApps(context, packageName);
		AppDBHelper dbHelper = new AppDBHelper(context);
		for (AppItem appItem : list) {
			AppItemNew item = (AppItemNew)appItem;
			ContentValues values = new ContentValues();
			values.put("appid", item.getAppId());
			values.put("label", "" + item.title);
			values.put("packagename", item.getPackageName());
			values.put("intent", item.getIntentUri());
			values.put("installed", item.getInstalledDate());
			values.put("drawable", item.drawable);
			if (item.hasIcon())
				values.put("icon", item.getIconBytes());
			long id = dbHelper.insert(values);
			// -9 means the entry already exists, so reactivate it instead
			if (id == -9L) {
				// Intent is the lookup key in the where clause, so it is dropped from the values
				// and the row keeps its existing intent.
				values.remove("intent");
				values.put("status", AppItem.STATUS_ACTIVE);
				dbHelper.update(values, "intent=?", new String[] { item.getIntentUri() });
			} else {
				// Only fresh inserts get a folder link, keyed by the new row id; reactivated rows
				// keep their existing links.
				if (newAppFolderId != -1) {
					ContentValues assocValues = new ContentValues();
					assocValues.put("appid", item.getAppId());
					assocValues.put("infoid", id);
					assocValues.put("folderid", newAppFolderId);	
					dbHelper.insertAssoc(assocValues);
				}
			}
			
		}
	}

	public void onUninstall(Context context, String packageName) {
		AppDBHelper dbHelper = new AppDBHelper(context);
		ContentValues values = new ContentValues();
		// Rows are marked inactive rather than deleted, so a later reinstall takes the
		// existing-entry path in onNewAddition and reactivates them.
		values.put("status", AppItem.STATUS_INACTIVE);
		long count = dbHelper.update(values,
				"packagename=?",
				new String[] { packageName });
		Log.d(TAG, "Number of appItems made inactive is " + count);
	}
}
