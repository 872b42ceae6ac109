/*
 * Shows the apps of one folder, or of the all-apps folder, as a list that works either as a tab or
 * as a standalone screen, and lets the user launch, sort, reassign, rename, reorder and remove
 * them. onCreate wires the listeners and inflates a colour-specific layout with a header.
 * onNewIntent then reads the folder id, the title and the add-to mode from the extras and calls
 * populateList, which fetches the items on a worker thread and passes them to the adapter through
 * a Handler. The adapter's holders keep the selection state, which the bottom button area, the
 * move dialog and the add-to thread all read; a null editingItem means a dialog acts on every
 * selected row instead of one item. Changes are written through AppUtil and AppDBHelper, and
 * GoToApp's dirty-folder and reload flags decide in onResume whether to refetch this list or
 * restart the main screen.
 */
package com.dalsanor.gotoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.child.ChildAppList;
import com.dalsanor.gotoapp.child.ChildAppListSelect;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.folder.FolderEditorTabs;
import com.dalsanor.gotoapp.folder.FolderScroller;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.ColorChooserActivity;
import com.dalsanor.gotoapp.setup.IconLoader;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.IconView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * hasTab and initFeature are hooks for subclasses. When hasTab returns true, the list is hosted as
 * a tab: the header's close button is left unwired, and the folders and show-main buttons stay
 * invisible.
 */
public class AppList extends Activity implements View.OnClickListener {
	private static final String TAG = "GoToApp.AppList";
	
	/**
	 * Message codes for the list Handler; the handler built in populateList acts only on MSG_ADD,
	 * whose obj is the fetched List<AppItem>.
	 */
	public static final int MSG_ADD = 1;
	public static final int MSG_LOAD_ICON = 2;
	public static final int MSG_CHECK = 3;
	public static final int MSG_FINISH = 4;

	/**
	 * Ids for showDialog and onCreateDialog. Ops, assign, edit and add-folder are removed before
	 * each show, so they are rebuilt from the current editingItem. The move dialog is built once
	 * and only retitled in onPrepareDialog.
	 */
	private static final int DLG_MOVE=2;
	private static final int DLG_VIEWS=3;	
	private static final int DLG_EDIT=4;
	private static final int DLG_OPS=5;
	private static final int DLG_ASSIGN=6;
	private static final int DLG_PROGRESS=7;
	private static final int DLG_ADD_FOLDER=9;
	
	/**
	 * Preference key under which onChangeMode stores the chosen entry of VIEW_MODES, in the
	 * private preferences named by AppUtil.AUTHORITY.
	 */
	public static final String VIEW_MODE="VIEW_MODE";
	public static final String BACKGROUND_COLOR="BACKGROUND_COLOR";
	
	/**
	 * Labels for the view-mode dialog; onCreate replaces them with string resources. Each index
	 * must line up with VIEW_MODES, because onChangeMode uses the chosen index for both arrays.
	 */
	public static CharSequence[] viewOptions={"Three Apps per Row", "Four Apps per Row", "Five Apps per Row","Seven Apps per Row", "Edit Position Mode"};
	
	public static final String MODE_THREE_IN_ONE="three_in_one";
	public static final String MODE_FOUR_IN_ONE="four_in_one";
	public static final String MODE_FIVE_IN_ONE="five_in_one";
	public static final String MODE_SEVEN_IN_ONE="seven_in_one";
	public static final String MODE_SELECT_AND_SORT="select_and_sort";
	
	/**
	 * Same order as viewOptions: picking index 2 in the dialog stores five_in_one.
	 */
	public static final String[] VIEW_MODES={MODE_THREE_IN_ONE,MODE_FOUR_IN_ONE,MODE_FIVE_IN_ONE,MODE_SEVEN_IN_ONE,MODE_SELECT_AND_SORT};
	
	/**
	 * Values of GoToApp.backGroundColor that the two layout pickers map to a tinted layout; any
	 * other value falls back to the plain layout.
	 */
	public static final int COLOR_RED=1;
	public static final int COLOR_BLACK=2;
	public static final int COLOR_WHITE=3;
	public static final int COLOR_BLUE=4;
	public static final int COLOR_GREEN=5;
	public static final int COLOR_GRAY=6;
	public static final int COLOR_PURPLE=7;
	public static final int COLOR_LIGHTBLUE=8;
	public static final int COLOR_LIGHTGRAY=9;
	
	/**
	 * Sort codes saved by onChangeSort and read back in populateList, with SORT_POSITION as the
	 * default. sortTypeSelected becomes true after the first explicit sort choice and is passed to
	 * the AppUtil fetch calls.
	 */
	public static final int SORT_POSITION=0;
	public static final int SORT_TITLE=1;
	public static final int SORT_PACKAGE=2;
	public static final int SORT_INSTALLED=3;
	boolean sortTypeSelected=false;
	
	/**
	 * Created lazily on the first populateList and reused afterwards; each fetch replaces its
	 * holder list.
	 */
	private AppListAdapter appListAdapter;
	protected LayoutInflater layoutInflater;
	protected View headerView;
	protected ListView listView;
	
	protected View btnAdd;
	protected View btnSettings;
	protected View btnSearch;
	protected View btnFolders;
	protected View areaListButton;
	protected Button btnMove;
	protected Button btnUp;
	protected Button btnDn;
	protected Button btnRemove;
	protected Button btnAddTo;
	protected View btnShowMain;

	protected Display display;
	/**
	 * The item that the single-item dialogs act on. onClick sets it to null for the Move button,
	 * which makes onMove act on every selected holder instead.
	 */
	AppItem editingItem;
	private MyItemListener itemClickListener;
	protected MyFilterListener filterListner;
	/**
	 * Folder on screen, taken from the tabId extra and 0 until then. isAllApps switches on the
	 * new/free filters and the all-apps fetch path.
	 */
	protected int folderId=0;
	protected String folderTitle="-none-";
	protected boolean isAllApps=false;
	/**
	 * In add-to mode this list is a picker opened from another folder's add button. addToFolderId
	 * is the target folder, and only the Add To button is shown for a selection.
	 */
	protected boolean isAddToMode=false;
	protected int addToFolderId=-1;
	
	/**
	 * Filters for the all-apps view, bound to the header checkboxes through MyFilterListener.
	 */
	boolean showNewApps=false;
	boolean showFreeApps=false;
	CheckBox chkShowNewApps;
	CheckBox chkShowFreeApps;

	/**
	 * When true, onNewIntent runs AppUtil.cleanupAssocTable after starting each fetch.
	 */
	boolean shouldCleanupAssocTable=false;
	ThreadListener threadListener=null;
	
	/**
	 * Static, so once getDefaultDrawable has loaded the icon, every instance reuses it.
	 */
	private static Drawable defaultIcon=null;
	IconLoader iconLoader;
	boolean iconsLoaded=false;
	
	/**
	 * Last seen preference values. loadPreferences compares against them, so only a change
	 * triggers a reload. All start false, so on the first load in onCreate a true preference
	 * counts as a change and is recorded; onResume's later call then sees no change.
	 */
	boolean isPersistedSorting=false;
	boolean isShowPackageName=false;
	boolean isNoticeEnabled=false;
	/**
	 * Text for the progress dialog. ThreadListener.onStart sets it before showDialog, and
	 * onComplete removes the dialog instead of dismissing it, so the next show builds a new dialog
	 * that carries the newer message.
	 */
	String progressMessage="Operation is in progress...";
	
	int SWIPE_MIN = 20;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater=getLayoutInflater();
		// String resources replace the static labels; their order must keep matching VIEW_MODES.
		viewOptions=new CharSequence[]{getResources().getString(R.string.threeAppsPerRow),getResources().getString(R.string.fourAppsPerRow),
				getResources().getString(R.string.fiveAppsPerRow),getResources().getString(R.string.sevenAppsPerRow),getResources().getString(R.string.oneAppPerRow)};
		
		// Primes the cached preference flags; the reload flag it returns is not needed here
		// because the list is built fresh anyway.
		loadPreferences();
		itemClickListener = new MyItemListener();
		filterListner=new MyFilterListener();
		// Both listeners move callbacks from worker threads onto this activity's UI thread.
		threadListener=new ThreadListener(this);                                                        
		IconUpdateListener lsnr=new IconUpdateListener(this);
		iconLoader=new IconLoader(this,  lsnr);

		// initFeature is an empty hook that runs before initializeLayout, and so before
		// setContentView.
		initFeature();
		initializeLayout();
		if(Intent.ACTION_SEARCH.equals(getIntent().getAction()) && getIntent().getData()!=null){	// a chosen search suggestion: its data is the app's intent URI
			// A temporary AppItem is used only to parse the URI into an Intent. Its title is set
			// to the package name so that startApp's not-found toast has a name to show.
			AppItem app=new AppItem(null, 0);
			app.setIntentUrl(getIntent().getDataString());
			app.title=app.getIntent().getComponent().getPackageName();
			startApp(app);
			// The activity closes straight after the launch and never builds its list.
			finish();
			return;
		}
		// A normal launch goes through the same path as a later intent delivered to this instance,
		// so the extras are parsed in one place.
		onNewIntent(getIntent());
	}

	public void initFeature(){
	}
	
	/**
	 * isAllApps is turned on by either the all-apps id or the title "All Apps", and this is the
	 * only place that sets it. It is never set back to false, so an instance keeps all-apps mode
	 * for later intents.
	 */
	public void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String tabId=bundle.getString("tabId");
			if (tabId != null) {
				// tabId is a decimal string, so "5" selects folder 5; a non-numeric value throws
				// NumberFormatException, which is not caught here.
				folderId = Integer.parseInt(tabId);
				if(folderId==GoToApp.ALL_APPS_FOLDER_ID){
					this.isAllApps=true;
				}
			}
			// The title is overwritten even when tabTitle is absent, in which case getString
			// returns null.
			this.folderTitle=bundle.getString("tabTitle");
			if("All Apps".equals(folderTitle)){
				this.isAllApps=true;
			}
			this.isAddToMode=bundle.getBoolean("ADD_TO_MODE", false);
			if(this.isAddToMode){
				// getInt returns 0 when ADD_TO_FOLDER is missing.
				this.addToFolderId=bundle.getInt("ADD_TO_FOLDER");
			}	
		}
		// Stored so that getIntent returns this intent afterwards.
		setIntent(intent);
		showFolderTitle();
		// The filter checkboxes appear only for all apps. If setChecked changes a box's state, the
		// listener runs populateList once more on top of the call below.
		if(isAllApps){
			headerView.findViewById(R.id.allAppsFilter).setVisibility(View.VISIBLE);   
			this.chkShowNewApps=(CheckBox)headerView.findViewById(R.id.showNewApps);
			this.chkShowNewApps.setOnCheckedChangeListener(filterListner);
			this.chkShowNewApps.setChecked(showNewApps);
			this.chkShowFreeApps=(CheckBox)headerView.findViewById(R.id.showFreeApps);
			this.chkShowFreeApps.setOnCheckedChangeListener(filterListner);
			this.chkShowFreeApps.setChecked(showFreeApps);
		} else {
			headerView.findViewById(R.id.allAppsFilter).setVisibility(View.GONE);
		}
		populateList();                                                        
		if(shouldCleanupAssocTable){
			AppUtil.cleanupAssocTable(this);
		}
	}
	
	/**
	 * Only the standalone screen shows a title. It is read from the folder table by id, and an
	 * unknown id leaves the title blank.
	 */
	protected void showFolderTitle(){
		if(!hasTab()){
			Folder folder=new FolderDBHelper(this).fetch(folderId);
			((TextView)headerView.findViewById(R.id.txtTitle)).setText(folder==null? "" : folder.title);
		}
	}

	/**
	 * Loads the app's own icon once and keeps it in the static field.
	 */
	public Drawable getDefaultDrawable(){
		if(defaultIcon==null){
			defaultIcon	=getResources().getDrawable(R.drawable.icon);
		}
		return defaultIcon;
	}

	/**
	 * This class always reports that it runs as a tab. A subclass returning false gets a working
	 * close button, visible folders and show-main buttons, no context menu, and a title from the
	 * folder table.
	 */
	public boolean hasTab(){
		return true;
	}
	/**
	 * Every call starts a new worker thread. If calls overlap, the result handled last wins,
	 * because each result clears the holder list before adding its items.
	 */
	protected void populateList() {                                                        
		Log.d(TAG,"populateList-->"+folderId);
		if(hasTab()){
			GoToApp.setTabOn(folderId);
		}
		if (appListAdapter == null) {
			appListAdapter = new AppListAdapter(this, layoutInflater,this);
			listView.setAdapter(appListAdapter);
		} 
		// The saved sort code, or SORT_POSITION when none is saved, is applied to the adapter
		// before the fetch starts.
		appListAdapter.setSortType(AppUtil.getSortPref(getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE), SORT_POSITION));   
		// Hides the selection buttons only when no holder is selected. It checks the old holders,
		// since the new ones arrive later.
		hideListButtons(); 
		
		// The Handler is bound to the thread that creates it, the UI thread here, and receives the
		// worker's result. runOnUiThread then runs the block at once, because handleMessage is
		// already on that thread.
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message message) {
				if(message.what==MSG_ADD){ 
					runOnUiThread(
						new Runnable() {
							public void run() {
								// Clearing first makes each result replace the list rather than
								// add to it.
								appListAdapter.infoHolderList.clear();
								List<AppItem> appItems=(List<AppItem>)message.obj;
								appListAdapter.addItems(appItems);
								appListAdapter.notifyDataSetChanged();
							}
						}
					);
				}
			}
		};
		                                                        
		// Database reads run off the UI thread. All apps come through the filtered all-apps query;
		// a folder comes through its own query.
		Thread thread=new Thread() {
			public void run() {
				List<AppItem> appItems;
				Log.d("getAllApps","isAllApps="+isAllApps);
				if(isAllApps){
					appItems=AppUtil.getAllApps(AppList.this,sortTypeSelected, showNewApps,showFreeApps);
				} else {
					appItems=AppUtil.getAppsForFolder(AppList.this,folderId,sortTypeSelected);
				}
				handler.sendMessage(handler.obtainMessage(MSG_ADD, appItems));                                                      
			}
		};
		thread.start();
		// The folder is marked clean when the fetch starts, not when it ends, so onResume does not
		// start a second fetch while this one is still running.
		GoToApp.markFolderAsClean(folderId);
	}

	protected void initializeLayout() {
		setContentViewLayout();
		// Loads the folder list before the list view is set up; the returned list is not kept.
		Folder.getAllFolderList(this);
		
		listView = (ListView) findViewById(R.id.app_list);
		initView(listView);
		
		// If the layout lacks one of these ids, the first missing button throws. The catch keeps
		// the screen usable, and every button after that point stays null.
		try{
			this.areaListButton=findViewById(R.id.list_button_area);
		  		
			this.btnMove=(Button)findViewById(R.id.btnMove);
			this.btnMove.setOnClickListener(this);
			this.btnRemove=(Button)findViewById(R.id.btnRemove);
			this.btnRemove.setOnClickListener(this);
			this.btnUp=(Button)findViewById(R.id.btnUp);
			this.btnUp.setOnClickListener(this);
			this.btnDn=(Button)findViewById(R.id.btnDown);
			this.btnDn.setOnClickListener(this);
			this.btnAddTo=(Button)findViewById(R.id.btnAddTo);
			this.btnAddTo.setOnClickListener(this);
		}catch(Throwable t){
			Log.e(TAG, "List Buttons could not be set", t);
		}
	}
	
	/**
	 * Picks the layout from the global colour code: COLOR_BLUE (4) gives list_main_blue, and any
	 * code outside 1–9, including 0, gives list_main.
	 */
	protected void setContentViewLayout(){
		Log.d("setContentViewLayout","Color: "+GoToApp.backGroundColor);
		switch(GoToApp.backGroundColor){
			case COLOR_RED: setContentView(R.layout.list_main_red);break;
			case COLOR_BLACK: setContentView(R.layout.list_main_black);break;
			case COLOR_WHITE: setContentView(R.layout.list_main_white);break;
			case COLOR_BLUE: setContentView(R.layout.list_main_blue);break;
			case COLOR_GREEN: setContentView(R.layout.list_main_green);break;
			case COLOR_GRAY: setContentView(R.layout.list_main_gray);break;
			case COLOR_PURPLE: setContentView(R.layout.list_main_purple);break;
			case COLOR_LIGHTBLUE: setContentView(R.layout.list_main_lightblue);break;
			case COLOR_LIGHTGRAY: setContentView(R.layout.list_main_lightgray);break;
			default: setContentView(R.layout.list_main);    
		}
	}
	
	/**
	 * Same colour mapping as setContentViewLayout, applied to the dialog-style layouts.
	 */
	protected void setDialogViewLayout(){
		Log.d("setContentViewLayout","Color: "+GoToApp.backGroundColor);
		switch(GoToApp.backGroundColor){
			case COLOR_RED: setContentView(R.layout.list_dialog_red);break;
			case COLOR_BLACK: setContentView(R.layout.list_dialog_black);break;
			case COLOR_WHITE: setContentView(R.layout.list_dialog_white);break;
			case COLOR_BLUE: setContentView(R.layout.list_dialog_blue);break;
			case COLOR_GREEN: setContentView(R.layout.list_dialog_green);break;
			case COLOR_GRAY: setContentView(R.layout.list_dialog_gray);break;
			case COLOR_PURPLE: setContentView(R.layout.list_dialog_purple);break;
			case COLOR_LIGHTBLUE: setContentView(R.layout.list_dialog_lightblue);break;
			case COLOR_LIGHTGRAY: setContentView(R.layout.list_dialog_lightgray);break;
			default: setContentView(R.layout.list_dialog);    
		}
	}

	/**
	 * The header is inflated once and reused. It is added here, before populateList sets the
	 * adapter, which older platform versions require of addHeaderView.
	 */
	protected void initView(ListView listView) {
		if(headerView==null){
			this.headerView = layoutInflater.inflate(R.layout.list_item_header, null);
			// A tab hides one gap view; the standalone screen hides the other and wires the close
			// button to finish this activity.
			if(hasTab()){
				this.headerView.findViewById(R.id.topGap1).setVisibility(View.GONE);                                                        
			} else {
				this.headerView.findViewById(R.id.topGap).setVisibility(View.GONE);
				Button btnClose = (Button) this.headerView.findViewById(R.id.btnClose);
				btnClose.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppList.this.finish();
					}
				});
			}
		}
		listView.addHeaderView(headerView);

		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setItemsCanFocus(false);
		listView.setOnItemLongClickListener(itemClickListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(false);
		// Context menus are registered only in tab mode.
		if(hasTab()){
			registerForContextMenu(listView);                                                             
		}
	}

	/**
	 * A preference change forces a full reload through GoToApp. Otherwise the list is refetched
	 * only when another screen has marked this folder dirty.
	 */
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		boolean requiresReload=loadPreferences();
		if(requiresReload){
			Log.d(TAG, "Marked for reload due to change in preference.");
			GoToApp.markReloadAll();
		}
		if(GoToApp.reloadAll){
			// onReload restarts the main screen and finishes this instance, so the refresh in the
			// else branch is skipped.
			onReload();
		} else {                                                      
			GoToApp.setAppCurrentLabel(""); 
			if(hasTab()){
				GoToApp.setTabOn(folderId);
			}
			if(GoToApp.isDirtyFolder(folderId)) {
				this.populateList();                                                       
			}
		}
	} 

	/**
	 * The host hands these toolbar buttons in from outside, and onClick null-checks each one
	 * because a host may never supply it.
	 */
	public void setAddButton(View btnAdd){
		this.btnAdd=btnAdd;
		btnAdd.setOnClickListener(this);
	}
	
	public void setSettingsButton(View btnSettings){
		this.btnSettings=btnSettings;
		if(hasTab()){
			btnSettings.setVisibility(View.VISIBLE);
			btnSettings.setOnClickListener(this);
		} else{
			btnSettings.setVisibility(View.GONE);
		}
	}
	
	public void setSearchButton(View btnSearch){
		this.btnSearch=btnSearch;
		if(hasTab()){
			btnSearch.setVisibility(View.VISIBLE);
			btnSearch.setOnClickListener(this);
		} else{
			btnSearch.setVisibility(View.GONE);
		}
	}
	
	/**
	 * In tab mode the button is made INVISIBLE rather than GONE, so it keeps its space in the
	 * layout.
	 */
	public void setFoldersButton(View btnFolders){
		this.btnFolders=btnFolders;
		if(hasTab()){
			btnFolders.setVisibility(View.INVISIBLE);
		} else{
			btnFolders.setVisibility(View.VISIBLE);
			btnFolders.setOnClickListener(this);
		}
	}	
	
	public void setShowMainButton(View btnShowMain){
		this.btnShowMain=btnShowMain;
		if(hasTab()){
			btnShowMain.setVisibility(View.INVISIBLE);
		} else{
			btnShowMain.setVisibility(View.VISIBLE);
			btnShowMain.setOnClickListener(this);
		}
	}	

	/**
	 * Saves the sort code, then refetches. sortTypeSelected stays true for the life of this
	 * instance, so every later fetch also passes true.
	 */
	protected void onChangeSort(int sortType){
		AppUtil.saveSortPref(this.getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE), sortType);
		sortTypeSelected=true;
		populateList();
	}

	/**
	 * Redraws through the adapter without refetching; ThreadListener.onComplete calls it.
	 */
	protected void onRefreshView(){
		appListAdapter.onRefreshView();
	}

	/**
	 * The folder editor opens only for a paid user; anyone else is sent to the billing screen.
	 * showColorChooser uses the same check.
	 */
	private void showFolders(){
		if(AppUtil.isPaidUser(this)){
			Intent myIntent = new Intent(this, FolderEditorTabs.class);
			startActivity(myIntent);
		}else {
			Intent intent = new Intent(this, BillingActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Only logs the view's drawing-cache background colour.
	 */
	public void onButtonPressed(View view){
		int color=view.getDrawingCacheBackgroundColor();
		Log.d("onButtonPressed","color: "+color);
	}
	
	public void showColorChooser(){
		if(AppUtil.isPaidUser(this)){
			Intent myIntent = new Intent(this, ColorChooserActivity.class);
			startActivity(myIntent);
		}else {
			Intent intent = new Intent(this, BillingActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * A change to persisted sorting or to package-name display returns true, so onResume forces a
	 * reload. A change to the notice setting only re-posts the notification. Example: cached false
	 * and stored true sets the field to true and returns true; the next call returns false.
	 */
	private boolean loadPreferences(){
		boolean requiresReload=false;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		boolean val=AppUtil.isPersistedSorting(prefs);
		if(val!=isPersistedSorting){
			isPersistedSorting=val;
			requiresReload=true;
		}
		val=AppUtil.isShowPackageName(prefs);
		if(val!=isShowPackageName){
			isShowPackageName=val;
			requiresReload=true;
		}
		val=AppUtil.isNoticeEnabled(prefs);
		if(val!=isNoticeEnabled){
			isNoticeEnabled=val;
			GoToApp.showNotification(this);
		}
		return requiresReload;
	}
	
	/**
	 * Every item, including an unknown id, returns true, so the menu event is always reported as
	 * handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
			case R.id.mnuSortPosition:onChangeSort(SORT_POSITION);break;	
			case R.id.mnuSortTitle:onChangeSort(SORT_TITLE);break;	
			case R.id.mnuSortPackage:onChangeSort(SORT_PACKAGE);break;	
			case R.id.mnuSortUid:onChangeSort(SORT_INSTALLED);break;	
			case R.id.mnuViewMode:showDialog(DLG_VIEWS); break;
			case R.id.mnuColors:showColorChooser(); break;
			// The refetch runs off the UI thread and ends by restarting the main screen through
			// reloadQuite.
			case R.id.mnuReload:onRefetchApps(this, threadListener);break;                                                        
 			case R.id.mnuFolders:showFolders(); break;
			case R.id.mnuSettings: 
				Intent myIntent = new Intent(this, PreferencesFromXml.class);
				startActivity(myIntent);
				break;
			case R.id.mnuImport:
  				// CLEAR_TOP reuses an instance of the import or export screen that is already in
  				// the task, closing whatever sits above it, instead of stacking a new one.
  				Intent importIntent = new Intent(this, ImportActivity.class);
 				importIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(importIntent);
				break;
  			case R.id.mnuExport:
  				Intent exportIntent=new Intent(this,ExportActivity.class);
 				exportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				startActivity(exportIntent);	
  				break;
			case R.id.mnuWebHelp:
				Uri uri = Uri.parse("http://app-help.example");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				break;
		}
		return true;
	}

	/**
	 * Hides the area only when nothing is selected, so unselecting one of several rows leaves it
	 * visible.
	 */
	public void hideListButtons(){
		if(!anySelected() && areaListButton!=null){
			areaListButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Add-to mode shows only Add To. All apps relabels Move as add-to-folder and hides Remove, Up
	 * and Down. A normal folder shows Move, Remove, Up and Down.
	 */
	public void showListButtons(){
		Log.d(TAG, "showListButtons-->"+(areaListButton!=null));
		if(anySelected() && areaListButton!=null){
			areaListButton.setVisibility(View.VISIBLE);

			if(isAddToMode){
				btnMove.setVisibility(View.GONE);
				btnRemove.setVisibility(View.GONE);
				btnUp.setVisibility(View.GONE);
				btnDn.setVisibility(View.GONE);
				btnAddTo.setVisibility(View.VISIBLE);
			}else{
				btnMove.setVisibility(View.VISIBLE);
				btnRemove.setVisibility(View.VISIBLE);
				btnAddTo.setVisibility(View.GONE);
				if(this.isAllApps){
					btnMove.setText(getResources().getText(R.string.btnAddToFolder));
					btnRemove.setVisibility(View.GONE);
					btnUp.setVisibility(View.GONE);
					btnDn.setVisibility(View.GONE);
				} else {
					btnMove.setText(getResources().getText(R.string.btnMove));
					btnUp.setVisibility(View.VISIBLE);
					btnDn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Removing the dialog first forces onCreateDialog to rebuild it with this item's title, icon
	 * and layout. A null item shows nothing.
	 */
	public void showOperations(AppItem item){
		if(item!=null){
			editingItem=item;
			removeDialog(DLG_OPS);
			showDialog(DLG_OPS);
		}
	}

	/**
	 * Scans the holders and stops at the first selected one; an empty list gives false.
	 */
	protected boolean anySelected(){
		boolean selected=false;
		for (AppListAdapter.ItemInfoHolder holder:appListAdapter.infoHolderList) {
			if(holder.selected){
				selected=true;
				break;
			}
		}
		return selected;
	}

	protected Dialog onCreateDialog(int id) {  
		Dialog dlgEdit;
		switch(id){
			case DLG_VIEWS:
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.selectViewMode);
				// -1 leaves no entry pre-checked; a tap saves the mode and restarts through
				// onChangeMode.
				builder.setSingleChoiceItems(viewOptions, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						onChangeMode(item);
						dialog.dismiss();
					}
				});
				dlgEdit= builder.create();
				break;
			case DLG_ADD_FOLDER: 
				android.app.AlertDialog.Builder builderFolder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				builderFolder.setTitle(R.string.newFolderName);
				LayoutInflater factory = LayoutInflater.from(this);
				final View dlgView = factory.inflate(R.layout.folder_new, null);
				builderFolder.setView(dlgView);
				dlgEdit = builderFolder.create();
				
				Button btnSave=(Button)dlgView.findViewById(R.id.btnSave);
				Button btnCancel=(Button)dlgView.findViewById(R.id.btnCancel);
				
				final Dialog dialog=dlgEdit;
				btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditText txtLabel=(EditText)dlgView.findViewById(R.id.txtLabel);
						// The name is trimmed, so leading and trailing spaces never reach the
						// folder table.
						String folderName=txtLabel.getText().toString().trim();
						Folder folder=new Folder(folderName, 100);
						int status=folder.save(AppList.this);
						// -9 signals that a folder with this name already exists
						if(status == -9){
							Toast.makeText(AppList.this, getResources().getString(R.string.folderAlreadyExists), Toast.LENGTH_SHORT).show();							
						} else {
							// After a successful save the assign dialog is rebuilt, so the new
							// folder appears in its list.
							removeDialog(DLG_ASSIGN);
							showDialog(DLG_ASSIGN);
							dialog.dismiss();
						}
					}
				}); 
				// Cancel also returns to a rebuilt assign dialog, where the New button was
				// pressed.
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        removeDialog(DLG_ASSIGN);
						showDialog(DLG_ASSIGN);
						dialog.dismiss();
				    }
				});  
			    break;
		case DLG_PROGRESS: 
				// Built fresh whenever it is missing, so it shows the progressMessage current at
				// that moment. Being cancelable lets Back close it while the worker thread keeps
				// running.
				ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setTitle("Operation is in Progress");
				progressDialog.setMessage(progressMessage);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				dlgEdit=progressDialog;
				break;
			case DLG_ASSIGN: 
				if(editingItem==null){	//sanity check
					Log.e(TAG,"No Item was selected");                                                        
					return null;
				}
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle(editingItem.title);
			
				// Main folders come first, then child folders, so child entries follow all main
				// ones and carry a --- prefix.
				final List<Folder> folders=Folder.getVisibleMainFolderList(this);
				List<Folder> folders2=Folder.getVisibleChildFolderList(this);
				folders.addAll(folders2);
				
				final List<CharSequence> folderTitles=new ArrayList<CharSequence>();
				final HashMap<Integer,Folder> map = new HashMap<Integer,Folder>();
				int count=0;
				// checkedItems1 is sized for every folder, including the all-apps one that is
				// skipped, so it can be longer than the list of titles. count is the index among
				// the shown entries, and map turns it back into a Folder. Example: folders [All,
				// A, B] with the item in B give titles [A, B], map {0:A, 1:B} and flags [false,
				// true].
				boolean checkedItems1[]=new boolean[folders.size()];
				List<Integer> currentAssocFolderIds=editingItem.getAllFoldersList();
				for(Folder folder:folders){
					if(!folder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)){
						if(folder.isChildFolder()){
							folderTitles.add("---"+folder.title);
						}else {
							folderTitles.add(folder.title);
						}
						if(currentAssocFolderIds.contains(folder.id)){
							checkedItems1[count]=true;
						} 
						map.put(count, folder);
						count++;
					}
				}
				// Copied into an array of exactly the shown length, one flag per entry; the click
				// listener updates it in place.
				final boolean[] checkedItems=new boolean[folderTitles.size()];
					for (int i=0;i< checkedItems.length;i++) {
						checkedItems[i] = checkedItems1[i];					
				}	
				builder.setMultiChoiceItems(folderTitles.toArray(new CharSequence[0]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,boolean isChecked) {
						checkedItems[which]=isChecked;
					}
				});
				//finalize:
				builder.setPositiveButton(getResources().getText(R.string.btnOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Collects the ticked folders in display order and passes the whole set to
						// onAssign, which adds and removes links to match it.
						List<Folder> assocFolders=new ArrayList<Folder>();
						for(int i=0;i<checkedItems.length;i++){
							if(checkedItems[i]){
								assocFolders.add(map.get(i));
							}
						}
						onAssign(assocFolders);
					}
				});
				//cancel:
				builder.setNegativeButton(getResources().getText(R.string.btnCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// New opens the add-folder dialog, which rebuilds this dialog after a save or a
				// cancel.
				builder.setNeutralButton(getResources().getText(R.string.btnNew), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DLG_ADD_FOLDER);
						showDialog(DLG_ADD_FOLDER);
					}
				});
				
				dlgEdit= builder.create();
				
				break;
	
			// Single choice: a tap moves editingItem, or every selected row when editingItem is
			// null, to the chosen folder. Because it is built only once, it keeps the folder list
			// from that first build.
			case DLG_MOVE: 
				builder = new AlertDialog.Builder(this);
				
				if(editingItem!=null){
					builder.setTitle(editingItem.title);
				}else{
					builder.setTitle("Select One Folder");
				}
				
				List<Folder> folders3=Folder.getVisibleMainFolderList(this);
				List<Folder> folders4=Folder.getVisibleChildFolderList(this);
				folders3.addAll(folders4);
				
				final List<CharSequence> folderTitles2=new ArrayList<CharSequence>();
				final HashMap<Integer,Folder> map2 = new HashMap<Integer,Folder>();
				// count is reused from the assign case and restarts at 0 here.
				count=0;
				for(Folder folder:folders3){
					if(!folder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)){
						if(folder.isChildFolder()){
							folderTitles2.add("---"+folder.title);
						}else {
							folderTitles2.add(folder.title);
						}
						map2.put(count, folder);
						count++;
					}
				}
				
				//finalize:
				builder.setSingleChoiceItems(folderTitles2.toArray(new CharSequence[0]), -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						onMove(map2.get(item));
						dialog.dismiss();
					}
				});
				
				dlgEdit= builder.create();
				break;
	
			// Rename editor; onPrepareDialog fills its fields before each show.
			case DLG_EDIT: 
				if(editingItem==null){	//sanity check
					Toast.makeText(getApplicationContext(),  "App is not selected.", Toast.LENGTH_SHORT).show();
					return null;
				}
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle(editingItem.title);
				
				if(GoToApp.getAppIcon(editingItem)!=null){
					builder.setIcon(AppUtil.createDrawableIcon(getApplicationContext(), GoToApp.getAppIcon(editingItem)));
				}
				
				factory = LayoutInflater.from(this);
				
				final View editorView = factory.inflate(R.layout.app_editor, null);
				builder.setView(editorView);
				dlgEdit= builder.create();
	
				btnSave=(Button)editorView.findViewById(R.id.btnSave);
				btnCancel=(Button)editorView.findViewById(R.id.btnClose);
				
				final Dialog dialog1=dlgEdit;
				btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						  EditText txtLabel=(EditText)editorView.findViewById(R.id.txtLabel);
						  
						  // The icon is read before the title changes and written back after a
						  // successful update.
						  Bitmap bitmap=GoToApp.getAppIcon(editingItem);
						
						  editingItem.title=txtLabel.getText().toString();
						   
						  try{
							  if(updateAppItem(editingItem)){
								  GoToApp.setAppIcon(editingItem,bitmap);
								  if(!isAllApps)
									  populateList();
							  }
						  } catch (Exception ex){
							  Log.e(TAG, "Could not move or update app info.", ex);
						  }
						  // The dialog closes whether or not the update succeeded; a failure is
						  // only logged.
						  dialog1.dismiss();
				    }
				}); 
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog1.dismiss();					  
				    }
				});  
	
				break;
	
		case DLG_OPS:
			if(editingItem==null){	//sanity check
				Toast.makeText(getApplicationContext(), "No App is selected.", Toast.LENGTH_SHORT).show();
				return null;
			}
			builder = new AlertDialog.Builder(this);
			if(GoToApp.getAppIcon(editingItem)!=null){
				builder.setIcon(AppUtil.createDrawableIcon(getApplicationContext(), GoToApp.getAppIcon(editingItem)));
			}
	
			builder.setTitle(editingItem.title);
			LayoutInflater factory1 = LayoutInflater.from(this);
			// All apps uses list_ops2 and other folders use list_ops1. The buttons below are used
			// without null checks, so both layouts must contain all five ids.
			final View dlgLayout = factory1.inflate(isAllApps? R.layout.list_ops2 : R.layout.list_ops1 , null);
			builder.setView(dlgLayout);
	
			final Dialog dlg1 = builder.create();
			
			Button btnMove1=(Button)dlgLayout.findViewById(R.id.btnMove);
			btnMove1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Move opens the multi-folder assign dialog, not the single-choice move
					// dialog.
					removeDialog(DLG_ASSIGN);
					showDialog(DLG_ASSIGN);
					dlg1.dismiss();
				}
			});
			Button btnEdit=(Button)dlgLayout.findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DLG_EDIT);
					showDialog(DLG_EDIT);
					dlg1.dismiss();
				}
			}); 
			Button btnDelete=(Button)dlgLayout.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onDeleteItem();
					dlg1.dismiss();
				}
			});
			Button btnShortcut=(Button)dlgLayout.findViewById(R.id.btnShortcut);
			btnShortcut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCreateShortCut();
					dlg1.dismiss();
				}
			});
			Button btnMarket=(Button)dlgLayout.findViewById(R.id.btnMarket);
			btnMarket.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
					    Intent intent = new Intent(Intent.ACTION_VIEW);
					    // Opens the store page for the item's package; if no app handles the
					    // market URI, the catch shows a toast.
					    intent.setData(Uri.parse("market://details?id="+editingItem.getPackageName()));
					    startActivity(intent);			
					} catch(Exception ex) {
						Toast.makeText(getApplicationContext(), "Could not start market app.", Toast.LENGTH_SHORT).show();
					};
					dlg1.dismiss();
				}
			});
			dlgEdit= dlg1;
			break;	
	  	default:
   			dlgEdit=null;
    	}
		
		return dlgEdit;
	}

	/**
	 * Runs before every show, including for the cached move dialog, so per-item text is refreshed
	 * here. The edit and ops cases require a non-null editingItem.
	 */
	protected void onPrepareDialog (int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		switch(id) {
	    case DLG_VIEWS:
	    	break;
	    case DLG_EDIT:
	    	dialog.setTitle(editingItem.title);
			EditText txtLabel=(EditText)dialog.findViewById(R.id.txtLabel);
			txtLabel.setText(editingItem.title);
			// Width is the display width minus 10 pixels, e.g. 470 on a display 480 pixels wide.
			txtLabel.setWidth(getWidth()-10);			
			TextView txtId=(TextView)dialog.findViewById(R.id.editorItemId);
			txtId.setText(String.valueOf(editingItem.getId()));
			TextView currentPos=(TextView)dialog.findViewById(R.id.lblCurrentPosition);
			currentPos.setText("( current: " + editingItem.getPosition()+")");
			EditText txtPosition=(EditText)dialog.findViewById(R.id.txtPosition);
			txtPosition.setText(String.valueOf(editingItem.getPosition()));
	    	break;
	    case DLG_ADD_FOLDER:
			EditText txtLabelObj=(EditText)dialog.findViewById(R.id.txtLabel);
			// Each show resets the name field to New-Folder.
			txtLabelObj.setText("New-Folder");
			txtLabelObj.setWidth(getWidth()-10);
	    	break;
	    case DLG_OPS:
	    	dialog.setTitle(editingItem.title);
	    	if(GoToApp.getAppIcon(editingItem)!=null){
			}
			Button btnEdit=(Button)dialog.findViewById(R.id.btnEdit);
			if(btnEdit!=null){
				// In all apps the Edit button is hidden but keeps its slot; the store button is
				// hidden for subfolder entries.
				btnEdit.setVisibility(isAllApps? View.INVISIBLE: View.VISIBLE);
			}
			Button btnMarket=(Button)dialog.findViewById(R.id.btnMarket);
			if(btnMarket!=null){
				btnMarket.setVisibility(editingItem.isSubfolder()?View.GONE: View.VISIBLE);
			}
	    	break;	    	
	    case DLG_ASSIGN: 
	    	break;
	    case DLG_MOVE: 
	    	if(editingItem!=null){
	    		dialog.setTitle(editingItem.title);
	    	} else {
	    		dialog.setTitle("Select One Folder");
	    	}
		}
	}

	/**
	 * A subfolder entry gets a folder shortcut from AppUtil. An app gets a launcher broadcast with
	 * its intent, name and icons. If the scaled bitmap fails, a toast is shown but the icon
	 * resource is still attached and the broadcast is still sent.
	 */
	protected void onCreateShortCut() {
		if(editingItem.isSubfolder()){
			FolderDBHelper dbHelper=new FolderDBHelper(this);
			Folder folder=dbHelper.fetch(editingItem.getAppId());
			AppUtil.createFolderShortcut(this, folder);
		}else {
			Intent shortcutIntent =editingItem.getIntent(); 
			Intent intent = new Intent(); 
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, editingItem.title);
			try{
				Drawable drawable=this.getPackageManager().getActivityIcon(editingItem.getIntent());
				// The shortcut bitmap takes the size of the default icon.
				int w=GoToApp.getDefaultIcon(this).getWidth();
				int h=GoToApp.getDefaultIcon(this).getHeight();
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, 
								AppUtil.createBitmap(drawable,w,h));
			} catch(Exception ex){
				Toast.makeText(getApplicationContext(), "Could not fetch icon for "
						+editingItem.getPackageName()+"."+editingItem.title, Toast.LENGTH_SHORT).show();
			}
			Intent.ShortcutIconResource iconResource =AppUtil.LiveFolderIconResource.fromPackage(
														editingItem.getPackageName(), 
														AppUtil.fetchIconName(this, editingItem));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource); 
			// The launcher's install-shortcut action, handled by launchers that support it.
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT"); 
			sendBroadcast(intent);	
		}
	}

	/**
	 * The global reload flag is cleared first, so the restarted screen's onResume does not reload
	 * again. The main screen then reopens on this folder and this instance finishes.
	 */
	public void onReload() {
		GoToApp.clearReloadAll();
		Toast.makeText(getApplicationContext(), R.string.reloading, Toast.LENGTH_SHORT).show();
		Intent myIntent = new Intent(AppList.this,GoToApp.class);
		myIntent.putExtra("tabTitle",folderTitle);
		myIntent.putExtra("tabId", String.valueOf(folderId));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Same restart as onReload, without the toast and without finishing this instance.
	 */
	public void reloadQuite() {
		GoToApp.clearReloadAll();
		Intent myIntent = new Intent(AppList.this,GoToApp.class);
		myIntent.putExtra("tabTitle",folderTitle);
		myIntent.putExtra("tabId", String.valueOf(folderId));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	public void onColorSelect(int color) {
		Toast.makeText(getApplicationContext(), "Selected Color " +color, Toast.LENGTH_SHORT).show();
	}
	
	public void onColorConfirm(){
		Toast.makeText(getApplicationContext(), "Confirm Selection", Toast.LENGTH_SHORT).show();
	}		
	
	/**
	 * Caches the default display on first use; getWidth reports pixels.
	 */
	private int getWidth(){
		if(display==null){
		    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    display=wm.getDefaultDisplay();
		}
	    return display.getWidth();
	}
	
	/**
	 * With editingItem set, moves that one item. With null, moves each selected holder and
	 * unselects every row that reports a change. itemMoved keeps only the last moved row's result,
	 * so that row alone decides the toast.
	 */
	private void onMove(Folder newFolder) {
		boolean itemMoved=false;
		if(editingItem!=null){
			try{
				itemMoved=moveAppItem(newFolder, editingItem);
			} catch (Exception ex){
				Log.e(TAG, "Could not move to selected folder.", ex);
			}
		} else{
			for (AppListAdapter.ItemInfoHolder holder:appListAdapter.infoHolderList) {
				if(holder.selected){
					try{
						itemMoved=moveAppItem(newFolder, holder.mainItem);
						if(itemMoved){
							holder.selected=false;
						}
					} catch (Exception ex){
						Log.e(TAG, "Could not move to selected folder.", ex);
					}
				}
			}
		}
		// The buttons hide only if every selected row was unselected above; the list is then
		// refetched.
		hideListButtons();
		populateList();
		if(itemMoved){
			Toast.makeText(getApplicationContext(), newFolder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)?"Selected apps are removed." : "Selected apps are moved to folder, "+newFolder.title, Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * The list is refetched even when assignFolders throws; the exception is only logged.
	 */
	private void onAssign(List<Folder> assocFolders) {
		if(editingItem!=null){
			try{
				assignFolders(assocFolders,editingItem);
			} catch (Exception ex){
				Log.e(TAG, "Could not move to selected folder.", ex);
			}
		} 
		populateList();
	}
	
	/**
	 * Removes the item only from the folder on screen, then rewrites its stored folder list.
	 */
	private void onDeleteItem() {
		if(editingItem!=null){
			try{
				AppUtil.deleteFromFolder(this,editingItem, this.folderId);
				AppUtil.updateAllFoldersField(this, editingItem);
			} catch (Exception ex){
				Log.e(TAG, "Could not move to selected folder.", ex);
			}
		} 
		populateList();
	}
	
	/**
	 * Makes the item's links match the given set: it adds each chosen folder not yet linked,
	 * deletes each old link not chosen, then rewrites the stored list. Example: current [2, 5] and
	 * chosen [5, 7] add 7 and delete 2. Returns true when the item's own folder gained or lost a
	 * link.
	 */
	private boolean assignFolders(List<Folder> newAssocFolders , AppItem editingItem) throws Exception {
		boolean currentFolderIsDirty=false;
		try{
			List<Integer> currentAssocFolderIds=editingItem.getAllFoldersList();
			List<Integer> newAssocFolderIds=new ArrayList<Integer>();
			int newFolderId;
			for(Folder newFolder:newAssocFolders){
				newFolderId=newFolder.id;
				if(newFolderId!=GoToApp.ALL_APPS_FOLDER_ID){	// Can not be allApps folder
					newAssocFolderIds.add(newFolderId);
					if(!currentAssocFolderIds.contains(newFolderId)){
						AppUtil.addToFolder(this,editingItem, newFolderId);
						if(editingItem.getFolderId()==newFolderId){
							currentFolderIsDirty=true;
						}
					}
				}
			}
			int currentAssocFolderId;
			for(int i=0;i<currentAssocFolderIds.size();i++){
				if(!newAssocFolderIds.contains(currentAssocFolderIds.get(i))){
					currentAssocFolderId=currentAssocFolderIds.get(i);
					AppUtil.deleteFromFolder(this,editingItem, currentAssocFolderId);
					if(editingItem.getFolderId()==currentAssocFolderId){
						currentFolderIsDirty=true;
					}
				}
			}
			AppUtil.updateAllFoldersField(this, editingItem);
		} catch (Exception ex){
			throw ex;
		}
		return currentFolderIsDirty;
	}
	
	/**
	 * A target equal to the current folder only shows a toast and returns false. Otherwise the
	 * current link is removed unless the current folder is all apps, and a link row is inserted
	 * unless the target is all apps, so an all-apps target means removal. The result is true only
	 * when a link was removed, so moving from the all-apps view returns false even though a row is
	 * inserted.
	 */
	private boolean moveAppItem(Folder newFolder , AppItem editingItem) throws Exception {
		boolean currentFolderIsDirty=false;
		try{
			int newFolderId=newFolder.id;
			int currentFolderId=editingItem.getFolderId();		
			int allAppsFolderId=GoToApp.ALL_APPS_FOLDER_ID;
			if(newFolderId==currentFolderId){
				Log.d(TAG, "Attempt to move to the same folder.");
				Toast.makeText(this, "This app is already in the folder "+newFolder.title, Toast.LENGTH_SHORT).show();
				currentFolderIsDirty=false;
			} else {
				if(currentFolderId!=allAppsFolderId){	// current folder is not From AllApps Folder
					AppUtil.deleteAppAssocForFolder(this, currentFolderId, editingItem.getId());
					GoToApp.markFolderAsDirty(currentFolderId);
					currentFolderIsDirty=true;
				}
	
				if(newFolderId!=allAppsFolderId){ // only a real target folder gets an association row
					ContentValues values = new ContentValues();
					values.put("infoid", editingItem.getId());
					values.put("appid", editingItem.getAppId());
					values.put("folderid", newFolderId);
					AppDBHelper dbHelper=new AppDBHelper(this);
					dbHelper.insertAssoc(values);
				
					ContentValues values1 = new ContentValues();
					String allFolders=editingItem.getAllFolders();
					allFolders=allFolders+","+newFolderId;
					values1.put("folders", allFolders);
	
					GoToApp.markFolderAsDirty(newFolderId);
				}
				// The item's stored folder list is rewritten after either change.
				AppUtil.updateAllFoldersField(this,editingItem);
			}
		} catch (Exception ex){
			throw ex;
		}
		return currentFolderIsDirty;
	}
	
	/**
	 * A failure ends the loop at that item: items before it stay added, and the reorder and
	 * completion still run.
	 */
	private void onAddToFolder(final Context context,final int folderId,final List<AppItem> appItems,final ThreadListener listener){
		new Thread() {
			public void run() {
				listener.onStart("Adding Selected Apps");
				try{
					for(AppItem appItem:appItems){
						AppUtil.addToFolder(context,appItem, folderId);
						AppUtil.updateAllFoldersField(context, appItem);
					}	
				} catch(Throwable t){
					Log.e(TAG, "Could not add to selected folder.", t);
					listener.onAlert("There was some error in assigning folders.");
				}
				AppUtil.reorderFolderItems(context,folderId);
				// The listener holds this same activity, so this points it at the target folder.
				listener.appList.folderId=folderId;
				listener.onComplete();
		}}.start();
	}

	/**
	 * Launches through super.startActivity and closes the list afterwards when the preference asks
	 * for it. Only ActivityNotFoundException is caught, with a toast naming the app; any other
	 * exception propagates.
	 */
	public void startApp(AppItem app){
		try{
			super.startActivity(app.getIntent());      
			if(AppUtil.isCloseAfterAppLaunch(PreferenceManager.getDefaultSharedPreferences(this))){
				finish(); 
			}
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, app.title + " is not found. Probably it is uninstalled.", Toast.LENGTH_SHORT).show();
		}				  
	}
	
	/**
	 * The child folder id goes in tabId as a decimal string, the form onNewIntent parses.
	 */
	public void showChildFolder(AppItem app) {
		Intent appsIntent = new Intent(this,ChildAppList.class);
		appsIntent.putExtra("tabId", String.valueOf(app.getAppId()));
		startActivity(appsIntent);  		
	}
	
	/**
	 * Writes only the label column of the row with this item's id. The folder is marked dirty
	 * before the write, so it stays marked even if the update throws. Concatenating with "" turns
	 * a null title into the text null.
	 */
	private boolean updateAppItem(AppItem editingItem) throws Exception {
		boolean currentFolderIsDirty=false;
		try{
			ContentValues values = new ContentValues();
			values.put("label", "" + editingItem.title);
			GoToApp.markFolderAsDirty(editingItem.getFolderId());
			currentFolderIsDirty=true;
			
			AppDBHelper dbHelper=new AppDBHelper(this);
			dbHelper.update(values, "_id=?", new String[]{String.valueOf(editingItem.getId())});
		} catch (Exception ex){
			throw ex; 
		}
		return currentFolderIsDirty;
	}

	/**
	 * item indexes VIEW_MODES and viewOptions alike. commit writes synchronously before onReload
	 * restarts, so the new screen reads the new mode.
	 */
	private void onChangeMode(int item){
		try{
			SharedPreferences prefs=this.getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE);
			prefs.edit().putString(VIEW_MODE, VIEW_MODES[item]).commit();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.restartingApp,viewOptions[item]), Toast.LENGTH_LONG).show();
			this.onReload();
		} catch(Exception ex){
			Log.e(TAG, "Could not change view mode.", ex);
		}			
	}		

	/**
	 * On a worker thread: drops inactive apps, syncs the installed ones and reports the result as
	 * a toast, then rebuilds folder icons, closes the progress dialog and restarts the main
	 * screen. A sync error is reported but does not stop the rebuild or the restart.
	 */
	private void onRefetchApps(final Context context,final ThreadListener listener){
		new Thread() {
			public void run() {
				listener.onStart(getResources().getString(R.string.searchingNewApps));
                                                        
				try{
					AppUtil.deleteInActiveApps(context);
					boolean appAdded=AppUtil.synchInstalledApps(context);                                                        
					if(appAdded){
						listener.onAlert(getResources().getString(R.string.newAppsAdded));
					} else{
						listener.onAlert(getResources().getString(R.string.noNewAppsFound));
					}
				} catch(Throwable t){
					Log.e(TAG, "Could not cleanup apps.", t);
					listener.onAlert(getResources().getString(R.string.errorInCleanup));
				}
				AppUtil.rebuildFolderIcons(context);
				listener.onComplete();                                                        
				reloadQuite();                                                        
		}}.start();
	}

	/**
	 * Each callback posts its work to the UI thread, because dialogs and toasts must be shown
	 * there.
	 */
	class ThreadListener {
		AppList appList;
		public ThreadListener(AppList appList){
			this.appList=appList;
		}
		public void onStart(final String msg){
			appList.runOnUiThread(
					new Runnable() {
						public void run() {
							progressMessage=msg;                                                        
							if(!appList.isFinishing()){	// add-to mode closes the list at once
								appList.showDialog(DLG_PROGRESS);
							}
							Toast.makeText(appList, msg, Toast.LENGTH_SHORT).show();
						}
					}
				);
		}
		/**
		 * removeDialog rather than dismissDialog, so the next onStart builds the progress dialog
		 * again with its new message.
		 */
		public void onComplete(){
			appList.runOnUiThread(
					new Runnable() {
						public void run() {
							appList.removeDialog(DLG_PROGRESS);
							appList.onRefreshView();
						}
					}
				);
		}
		public void onAlert(final String msg){
			appList.runOnUiThread(
					new Runnable() {
						public void run() {
							Toast.makeText(appList, msg, Toast.LENGTH_LONG).show();
						}
					}
				);
		}
	}	
	
	/**
	 * Each branch matches by field identity or by view id, so a button inflated elsewhere with the
	 * same id also works. Optional buttons are null-checked first.
	 */
	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick view="+view);
		if(view==btnMove||view.getId()==R.id.btnMove){
			editingItem=null;	//denotes multiple mode
			showDialog(DLG_MOVE); 
		}else if(view==btnRemove||view.getId()==R.id.btnRemove){
			Folder folder=new Folder(GoToApp.ALL_APPS_FOLDER_ID);	// remove from folder
			onMove(folder.cloneAsRemove());
		}else if(view==btnUp||view.getId()==R.id.btnUp){
			// true moves the selected rows up in the adapter, false moves them down.
			appListAdapter.onChangeOrder(true);
		}else if(view==btnDn||view.getId()==R.id.btnDown){
			appListAdapter.onChangeOrder(false);
		}else if(btnShowMain!=null && (view==btnShowMain||view.getId()==R.id.btnShowMain)){
			Intent myIntent = new Intent(this,GoToApp.class);
			myIntent.putExtra("tabTitle", folderTitle);
			myIntent.putExtra("tabId", String.valueOf(folderId));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			finish();
		}else if( btnFolders!=null && (view==btnFolders||view.getId()==R.id.btnFolders)){
			try {
				Intent myIntent = new Intent(this,FolderScroller.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
				myIntent.putExtra("SHOW_MAIN_FOLDERS",true);
				myIntent.putExtra("SOURCE_FOLDER",folderId);
				startActivity(myIntent);
				finish();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(btnAdd!=null && (view==btnAdd || view.getId()==R.id.btnAdd)){
			try {
				// Opens the all-apps list as a picker in add-to mode, targeting this folder.
				Intent myIntent = new Intent(this,ChildAppListSelect.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
 				myIntent.putExtra("tabId", String.valueOf(GoToApp.ALL_APPS_FOLDER_ID));
		        myIntent.putExtra("ADD_TO_MODE", true);
	   	        myIntent.putExtra("ADD_TO_FOLDER", folderId);
				startActivity(myIntent);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if( btnSettings!=null && (view==btnSettings||view.getId()==R.id.btnSettings)){
			try {
				this.openOptionsMenu();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if( btnSearch!=null && (view==btnSearch||view.getId()==R.id.btnSearch)){
			try {
				this.onSearchRequested();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if( view==btnAddTo||view.getId()==R.id.btnAddTo){
			// Collects the selected items, starts the add thread and finishes at once. The thread
			// keeps running, and ThreadListener skips the progress dialog because the activity is
			// finishing.
			List<AppItem> appItems=new ArrayList<AppItem>();
			for (AppListAdapter.ItemInfoHolder holder:appListAdapter.infoHolderList) {
				if(holder.selected){
					appItems.add(holder.mainItem);
				}
			}
			onAddToFolder(this, this.addToFolderId, appItems, threadListener);
			this.finish();
		}
	}
	
	/**
	 * Lets the icon loader redraw one icon from its own thread by posting invalidate to the UI
	 * thread.
	 */
	public class IconUpdateListener{
		Activity appList;
		public IconUpdateListener(Activity appList){
			this.appList=appList;
		}
		public void onNotify(final IconView appIcon){
			appList.runOnUiThread(
					new Runnable() {
						public void run() {
							appIcon.getView().invalidate();
						}
					}
				);
		}
		
		public void onFinish(){
		}	
	}

	/**
	 * Row taps do nothing here. Long-press returns true, which consumes the event, so the list
	 * does not open its context menu for it.
	 */
	class MyItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	}

	/**
	 * Sets whichever filter flag belongs to the toggled box, then refetches; the worker thread
	 * started by populateList reads the new flags.
	 */
	class MyFilterListener implements CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == AppList.this.chkShowFreeApps) {
				AppList.this.showFreeApps= isChecked;
			} else if(buttonView == AppList.this.chkShowNewApps) {
				AppList.this.showNewApps= isChecked;
			}
			AppList.this.populateList();
		}
	}
	
}
