/*
 * An activity for browsing external storage, starting at its root directory, to pick a small PNG
 * or JPG file. onCreate builds the layout and then calls onNewIntent, which reads the tab id and
 * calls populateList. populateList lists the current directory on a background thread, and a
 * Handler applies the result to the adapter on the UI thread. Tapping a directory or pressing back
 * changes filePath and lists again. Tapping a file saves the choice to shared preferences and
 * finishes with RESULT_OK.
 */
package com.dalsanor.gotoapp.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileIconList extends Activity {
	private static final String TAG = "GoToApp.AppIconList";

	protected String folderTitle = "-none-";

	protected View areaListButton;

	private MyItemListener itemClickListener;

	private FileIconListAdapter appListAdapter;

	protected ListView listView;

	/**
	 * Static, so one drawable is shared by every instance; getDefaultDrawable loads it on first
	 * use.
	 */
	private static Drawable defaultIcon = null;

	protected View headerView;

	protected LayoutInflater layoutInflater;

	private int folderId = 0;

	protected ProgressBar progressBar;

	protected Display display;

	public static final int MSG_ADD = 1;

	public static final int MSG_LOAD_ICON = 2;

	public static final int MSG_CHECK = 3;

	public static final int MSG_FINISH = 4;

	/**
	 * Serves both as the starting directory and as the level where back navigation stops.
	 */
	String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	String filePath = ROOT_PATH;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		layoutInflater = getLayoutInflater();

		itemClickListener = new MyItemListener();

		initializeLayout();

		// Leaving without picking reports cancel; only a file tap in onItemClick replaces this
		// with RESULT_OK.
		setResult(RESULT_CANCELED);

		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);

		// Without the extra the tab id is 1.
		folderId = intent.getIntExtra("tabId", 1);
		populateList();
	}

	public Drawable getDefaultDrawable() {
		if (defaultIcon == null) {
			defaultIcon = getResources().getDrawable(R.drawable.icon);
		}
		return defaultIcon;
	}

	protected void populateList() {
		Log.d(TAG, "populateList-->");
		progressBar.setVisibility(View.VISIBLE);
		// The header carries the progress bar and is removed after each finished load, so it is
		// added back before the next one.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerView);
		}
		if (appListAdapter == null) {
			appListAdapter = new FileIconListAdapter(this, layoutInflater, this);
			listView.setAdapter(appListAdapter);
		}

		// Captures the directory for this load. The handler drops a result once filePath has moved
		// on: if /sdcard/a is still loading when back returns to /sdcard, the /sdcard/a list is
		// ignored and only the /sdcard result is shown.
		final String listPath = filePath;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ADD && listPath.equals(filePath)) {
					// Clearing first makes each load replace the list instead of appending to it.
					appListAdapter.infoHolderList.clear();
					@SuppressWarnings("unchecked")
					List<File> appItems = (List<File>) msg.obj;
					appListAdapter.addItems(appItems);
					progressBar.setVisibility(View.INVISIBLE);
					listView.removeHeaderView(headerView);
					appListAdapter.notifyDataSetChanged();
				}
			}
		};

		// List the directory in the background and hand the result to the UI thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message addMsg = handler.obtainMessage(MSG_ADD,
						getImageFiles(listPath));
				handler.sendMessage(addMsg);
			}
		};
		thread.start();
	}

	/**
	 * @param rootPath
	 * @return List of sub directories and small png/jpg files.
	 */
	public List<File> getImageFiles(final String rootPath) {
		List<File> imageFileList = new ArrayList<File>();
		// Any exception is logged, and whatever was collected so far is returned, possibly an
		// empty list.
		try {
			File myPath = new File(rootPath);
			if (myPath.isDirectory()) {
				File[] files = myPath.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					// Directories are always kept. Files are kept only with a .png or .jpg ending
					// in any case and a size under 15000 bytes, so a 14999-byte photo.JPG is
					// listed while a 15000-byte one is not.
					if (f.isDirectory()) {
						imageFileList.add(f);
					} else if ((f.getName().toLowerCase().endsWith(".png") || f
							.getName().toLowerCase().endsWith(".jpg"))
							&& f.length() < 15000) {
						imageFileList.add(f);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in listing file", e);
		}
		return imageFileList;
	}

	protected void initializeLayout() {
		// The content view must be set before the findViewById calls below can find the list.
		setContentViewLayout();

		listView = (ListView) this.findViewById(R.id.app_list);
		initView(listView);

		areaListButton = this.findViewById(R.id.list_button_area);
	}

	protected void setContentViewLayout() {
		Log.d("setContentViewLayout", "Color: " + GoToApp.backGroundColor);
		// Chooses the layout variant for the shared background color; any other value uses
		// list_main.
		switch (GoToApp.backGroundColor) {
		case AppList.COLOR_RED:
			setContentView(R.layout.list_main_red);
			break;
		case AppList.COLOR_BLACK:
			setContentView(R.layout.list_main_black);
			break;
		case AppList.COLOR_WHITE:
			setContentView(R.layout.list_main_white);
			break;
		case AppList.COLOR_BLUE:
			setContentView(R.layout.list_main_blue);
			break;
		case AppList.COLOR_GREEN:
			setContentView(R.layout.list_main_green);
			break;
		case AppList.COLOR_GRAY:
			setContentView(R.layout.list_main_gray);
			break;
		case AppList.COLOR_PURPLE:
			setContentView(R.layout.list_main_purple);
			break;
		case AppList.COLOR_LIGHTBLUE:
			setContentView(R.layout.list_main_lightblue);
			break;
		case AppList.COLOR_LIGHTGRAY:
			setContentView(R.layout.list_main_lightgray);
			break;
		default:
			setContentView(R.layout.list_main);
		}
	}

	protected void initView(ListView listView) {
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setItemsCanFocus(false);
		listView.setOnItemLongClickListener(itemClickListener);
		listView.setOnTouchListener(itemClickListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(false);

		// Inflated without a parent because addHeaderView attaches it.
		headerView = layoutInflater.inflate(R.layout.list_item_header, null);
		progressBar = (ProgressBar) headerView.findViewById(R.id.progress1);
		listView.addHeaderView(headerView);
	}

	protected void onRefreshView() {
		appListAdapter.onRefreshView();
	}

	/**
	 * The back key moves up to the parent directory until the root path is
	 * reached.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only below the root and when a parent exists; otherwise default
		// handling applies, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& !ROOT_PATH.equals(filePath)) {
			File myPath = new File(filePath);
			if (myPath.getParentFile() != null) {
				filePath = myPath.getParentFile().getAbsolutePath();
				populateList();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyItemListener implements View.OnTouchListener,
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			SharedPreferences preference = getSharedPreferences(
					AppUtil.AUTHORITY, Context.MODE_PRIVATE);
			FileIconListAdapter.ItemInfoHolder item = (FileIconListAdapter.ItemInfoHolder) appListAdapter
					.getItem(position);
			// getItem returns null for positions past the file entries, such as the footer row, so
			// those taps do nothing.
			if (item != null) {
				File file = item.file;
				if (file.isDirectory()) {
					filePath = file.getAbsolutePath();
					populateList();
				} else {
					// The tab id and the absolute file path are committed under "tabId" and
					// "fileName" before the result is set and the activity closes.
					preference.edit().putInt("tabId", folderId).commit();
					preference.edit()
							.putString("fileName", file.getAbsolutePath())
							.commit();
					setResult(RESULT_OK);
					finish();
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
			// Returning false leaves long clicks unhandled.
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the list process touches normally.
			return false;
		}
	}
}
