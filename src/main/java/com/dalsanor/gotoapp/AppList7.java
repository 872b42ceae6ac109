package com.dalsanor.gotoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.dalsanor.gotoapp.child.ChildAppList5;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.List;

/**
 * Class AppList7 holds the code for viewing the appropriate Folder and its apps
 */
public class AppList7 extends AppList3 implements View.OnClickListener {

	private static final String LOG_TAG = "GoToApp.AppList7";
	private AppListAdapterView7 appListAdapter7;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	protected void populateList() {

		Log.d(LOG_TAG, "populateList-->");
		if (appListAdapter7 == null) {
			appListAdapter7 = new AppListAdapterView7(this, layoutInflater,
					this);
		}

		// The adapter is created once and reused on every repopulate.
		listView.setAdapter(appListAdapter7);

		// Apps are loaded on a background thread and handed to the adapter on the UI thread
		final Handler handler = new Handler() {
			public void handleMessage(final Message message) {
				switch (message.what) {
				case MSG_ADD:
					runOnUiThread(new Runnable() {
						public void run() {
							// Clears before adding so a repeated populateList replaces the rows
							// instead of appending them.
							appListAdapter7.infoHolderList.clear();
							List<AppItem> list = (List<AppItem>) message.obj;
							appListAdapter7.addItems(list);
							appListAdapter7.notifyDataSetChanged();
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
					applications = AppUtil.getAllApps(AppList7.this,
							sortTypeSelected, showNewApps, showFreeApps);
				} else {
					applications = AppUtil.getAppsForFolder(AppList7.this,
							folderId, sortTypeSelected);
				}

				final Message message = handler.obtainMessage(MSG_ADD, applications);
				handler.sendMessage(message);
			}
		};

		// The folder is marked clean right after the load starts, not when it finishes.
		thread.start();

		// Mark the folder as clean
		GoToApp.markFolderAsClean(folderId);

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
		// Requires populateList to have created the adapter first.
		appListAdapter7.onRefreshView();
	}

	/** Called when Child Folder is clicked */
	public void showChildFolder(final AppItem appItem) {
		// Opens ChildAppList5, the same child list as AppList5, in the current task without extra
		// flags.
		final Intent intent = new Intent(AppList7.this, ChildAppList5.class);
		intent.putExtra("tabId", String.valueOf(appItem.getAppId()));
		startActivity(intent);
	}
}
