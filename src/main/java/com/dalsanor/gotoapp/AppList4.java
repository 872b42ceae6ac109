/*
 * A variant of AppList3 that lists through AppListAdapterView4, uses a dialog layout outside tabs
 * and opens ChildAppList4 for subfolders. Because onNewIntent is inherited, AppList3's intent
 * handling ends by calling this populateList. That method first fills the header title from the
 * folder record, then loads apps on a worker thread as AppList3 does.
 */
package com.dalsanor.gotoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanor.gotoapp.child.ChildAppList4;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.List;

public class AppList4 extends AppList3 implements View.OnClickListener {

	private static final String TAG = "GoToApp.AppList4";
	private AppListAdapterView4 appListAdapter4;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	protected void populateList() {

		Log.d(TAG, "populateList-->");

		// Outside a tab, the header shows the folder's stored title, read synchronously from
		// FolderDBHelper for the current folderId; "Error!" is shown when no record matches.
		if (!hasTab() && headerView != null) {
			FolderDBHelper dbHelper = new FolderDBHelper(this);
			Folder folder = dbHelper.fetch(folderId);

			System.out.println("folderId = " + folderId);

			if (folder != null) {
				((TextView) headerView.findViewById(R.id.txtTitle))
						.setText(folder.title);
			} else {
				((TextView) headerView.findViewById(R.id.txtTitle))
						.setText("Error!");
			}
		}

		if (appListAdapter4 == null) {
			appListAdapter4 = new AppListAdapterView4(this, layoutInflater,
					this);
		}

		listView.setAdapter(appListAdapter4);

		// Apps are loaded on a background thread and handed to the adapter on the UI thread
		final Handler handler = new Handler() {
			public void handleMessage(final Message message) {
				switch (message.what) {
				case MSG_ADD:
					runOnUiThread(new Runnable() {
						public void run() {
							// Each delivered list replaces the adapter's items rather than
							// appending to them.
							appListAdapter4.infoHolderList.clear();
							List<AppItem> list = (List<AppItem>) message.obj;
							appListAdapter4.addItems(list);
							appListAdapter4.notifyDataSetChanged();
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
					applications = AppUtil.getAllApps(AppList4.this,
							sortTypeSelected, showNewApps, showFreeApps);
				} else {
					applications = AppUtil.getAppsForFolder(AppList4.this,
							folderId, sortTypeSelected);
				}

				final Message message = handler.obtainMessage(MSG_ADD, applications);
				handler.sendMessage(message);
			}
		};

		thread.start();

		// Mark the folder as clean
		GoToApp.markFolderAsClean(folderId);

	}

	/** Sets up the layout and the app list view */
	protected void initializeLayout() {
		if (hasTab()) {
			setContentViewLayout();
		} else {
			setDialogViewLayout();
		}
		listView = (ListView) findViewById(R.id.app_list);
		initView(listView);
	}

	protected void onRefreshView() {
		// Requires populateList to have run so that appListAdapter4 exists.
		appListAdapter4.onRefreshView();
	}

	public void showChildFolder(final AppItem appItem) {
		final Intent intent = new Intent(AppList4.this, ChildAppList4.class);
		// Unlike AppList3, no task flags are set, so the child list opens in the current task; the
		// appId travels as the "tabId" string.
		intent.putExtra("tabId", String.valueOf(appItem.getAppId()));
		startActivity(intent);
	}
}
