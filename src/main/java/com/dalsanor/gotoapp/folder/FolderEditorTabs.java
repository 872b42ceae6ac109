/*
 * Shows an admin screen with two tabs, one for the main-folder editor and one for the child-folder
 * editor, each run as its own activity with a "folderType" extra. Each tab indicator is a frame
 * taken out of one inflated icon layout and sized to half the screen width. The static tab
 * references let setMainTabOn switch the highlighted tab from outside; it does nothing until
 * initializeLayout has built both tabs.
 */
package com.dalsanor.gotoapp.folder;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.widget.AdminTabIcon;

/**
 * This class presents the main and child folder editor tabs for the admin activity.
 */
public class FolderEditorTabs extends TabActivity {
	private static TabHost mTabHost;
	private static AdminTabIcon mainTab, childTab;
	private static String TAG = "FolderEditorTabs";

	/**
	 * Parallel arrays: the same index picks a tab's frame and its image view.
	 */
	private int[] tabFrames = { R.id.btnTab1, R.id.btnTab2, R.id.btnTab3 };
	private int[] tabImages = { R.id.btnTab1Image, R.id.btnTab2Image,
			R.id.btnTab3Image };
	private View viewIcons = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeLayout();
	}

	public static void setMainTabOn(boolean flag) {
		if (mainTab != null && childTab != null)
			if (flag == true) {
				mainTab.setTabOn();
				childTab.setTabOff();
			} else {
				mainTab.setTabOff();
				childTab.setTabOn();
			}
	}

	private void initializeLayout() {
		Log.d(TAG, "GoToApp.initializeLayout-->");
		setContentView(R.layout.tabbed_links);
		if (viewIcons == null) {
			viewIcons = getLayoutInflater().inflate(R.layout.admin_tab_icons,
					null);
		}

		int n = 2, h = ViewGroup.LayoutParams.WRAP_CONTENT;
		int width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		int i = 0;
		// Splits the screen width between the two tabs, so a 720 px display gives each tab 360 px.
		n = width / n;

		mTabHost = getTabHost();
		mainTab = addOneTab(n, h, i++,
				getResources().getString(R.string.mainFolders),
				Folder.MAIN, new Intent(this,
						MainFolderEditor.class));
		childTab = addOneTab(n, h, i++,
				getResources().getString(R.string.childFolders),
				Folder.CHILD, new Intent(this,
						ChildFolderEditor.class));
		
		setMainTabOn(true);
		mTabHost.setCurrentTab(0);
	}

	private AdminTabIcon addOneTab(int width, int height, int index,
			String label, int key, Intent intent) {
		// The folder type travels as a string, so the receiving editor has to parse it back to an
		// int.
		intent.putExtra("folderType", String.valueOf(key));
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec("tab" + key);

		View tm = viewIcons.findViewById(tabFrames[index]);
		View tmimg = viewIcons.findViewById(tabImages[index]);
		FrameLayout frm = (FrameLayout) tm.getParent();
		// The frame is detached first because Android rejects a view that already has a parent
		// when it is set as the tab indicator.
		frm.removeView(tm);

		tm.setClickable(true);
		tm.setFocusable(true);
		tm.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		AdminTabIcon ti = (AdminTabIcon) tmimg;
		ti.setup(label, false, false);
		// Every tab starts highlighted; setMainTabOn(true) then turns off the child tab.
		ti.setTabOn();
		spec.setIndicator(tm);
		spec.setContent(intent);
		mTabHost.addTab(spec);
		return ti;
	}

}
