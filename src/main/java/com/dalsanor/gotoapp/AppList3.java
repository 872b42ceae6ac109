/*
 * Shows the apps of one folder, or of all apps, in a list that is refilled in the background each
 * time a new intent arrives. onNewIntent reads the folder id from the "tabId" extra into the
 * inherited folderId and isAllApps state. It reveals the all-apps filter boxes when needed, then
 * calls populateList, which subclasses override so their own adapter is used. populateList queries
 * AppUtil on a worker thread and hands the result through a Handler to replace the adapter's items
 * on the UI thread.
 */
package com.dalsanor.gotoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dalsanor.gotoapp.child.ChildAppList3;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.List;

public class AppList3 extends AppList implements View.OnClickListener {

	private static final String TAG = "GoToApp.AppList3";
	private AppListAdapterView3 appListAdapter3;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Bundle b = intent.getExtras();
		if (b != null) {
			// A non-numeric tabId makes Integer.parseInt throw. isAllApps is only ever set to true
			// here, so otherwise it keeps its earlier value.
			String folderIdStr = b.getString("tabId");

			if (folderIdStr != null) {
				folderId = Integer.parseInt(folderIdStr);
				if (folderId == GoToApp.ALL_APPS_FOLDER_ID) {
					isAllApps = true;
				}
			}
		} else {
			// No extras: fall back to showing all apps
			Toast.makeText(
					this,
					"This launcher is primarily used by the child folders in a GoToApp live folder.",
					Toast.LENGTH_LONG).show();
			folderId = GoToApp.ALL_APPS_FOLDER_ID;
			isAllApps = true;
		}

		setIntent(intent);
		showFolderTitle();

		// Enable the All Apps filter widgets only if this is for all_apps
		if (isAllApps) {
			headerView.findViewById(R.id.allAppsFilter).setVisibility(
					View.VISIBLE);
			chkShowNewApps = (CheckBox) headerView.findViewById(R.id.showNewApps);
			// The listener is attached before setChecked, so setChecked fires it when the stored
			// flag differs from the box's current state.
			chkShowNewApps.setOnCheckedChangeListener(filterListner);
			chkShowNewApps.setChecked(showNewApps);

			chkShowFreeApps = (CheckBox) headerView.findViewById(R.id.showFreeApps);
			chkShowFreeApps.setOnCheckedChangeListener(filterListner);
			chkShowFreeApps.setChecked(showFreeApps);
		}

		populateList();

	}

	@Override
	protected void populateList() {

		Log.d(TAG, "populateList-->");

		// The adapter is created once and reused, so its items persist across calls and are
		// cleared only when a new result arrives.
		if (appListAdapter3 == null) {
			appListAdapter3 = new AppListAdapterView3(this, layoutInflater, this);
		}

		listView.setAdapter(appListAdapter3);

		// Apps are loaded on a background thread and handed to the adapter on the UI thread
		final Handler handler = new Handler() {
			public void handleMessage(final Message message) {
				switch (message.what) {
				case MSG_ADD:
					runOnUiThread(new Runnable() {
						public void run() {
							// Clearing before adding makes each result replace the shown list
							// rather than append to it; if loads overlap, the last handled message
							// wins.
							appListAdapter3.infoHolderList.clear();
							List<AppItem> list = (List<AppItem>) message.obj;
							appListAdapter3.addItems(list);
							appListAdapter3.notifyDataSetChanged();
						}
					});
					break;
				}
			}
		};

		final Thread thread = new Thread() {

			@Override
			public void run() {

				final List<AppItem> applications;
				if (isAllApps) {
					applications = AppUtil.getAllApps(AppList3.this,
							sortTypeSelected, showNewApps, showFreeApps);
				} else {
					applications = AppUtil.getAppsForFolder(AppList3.this,
							folderId, sortTypeSelected);
				}

				final Message message = handler.obtainMessage(MSG_ADD, applications);
				handler.sendMessage(message);
			}
		};

		// The folder is marked clean right after the thread starts, before its apps have arrived.
		thread.start();

		// Mark the folder as clean
		GoToApp.markFolderAsClean(folderId);

	}

	@Override
	protected boolean anySelected() {
		// There will be no multi-selection operation for AppList3
		return false;
	}

	/** Sets up the layout and the app list view */
	protected void initializeLayout() {
		if (hasTab()) {
			setContentViewLayout();
		} else {
			setContentView(R.layout.list_dialog);
		}
		listView = (ListView) findViewById(R.id.app_list);
		initView(listView);
	}

	protected void onRefreshView() {
		// Relies on populateList having already created appListAdapter3.
		appListAdapter3.onRefreshView();
	}

	public void showChildFolder(final AppItem appItem) {
		final Intent intent = new Intent(AppList3.this, ChildAppList3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes the child's appId as the same "tabId" string extra that onNewIntent parses.
		intent.putExtra("tabId", String.valueOf(appItem.getAppId()));
		startActivity(intent);
	}
}
