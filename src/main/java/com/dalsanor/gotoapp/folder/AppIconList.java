/*
 * Shows every installed app as a sorted list with icons so the user can pick one for the folder
 * given by the intent's "tabId" extra. onCreate builds the layout and then calls onNewIntent,
 * which calls populateList. populateList starts one thread that loads the apps and posts MSG_ADD
 * to a main-thread Handler. loadIcons adds two more threads: one asks IconService to load icons,
 * and one polls a SharedPreferences flag, posting MSG_CHECK and then MSG_FINISH so the adapter
 * redraws. A click stores the folder id and the picked item's id in SharedPreferences and finishes
 * with RESULT_OK.
 */
package com.dalsanor.gotoapp.folder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconService;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.List;

public class AppIconList extends Activity {
	private static final String TAG = "GoToApp.AppIconList";
	
	/**
	 * Handler message codes: MSG_ADD carries the loaded List<AppItem>, MSG_LOAD_ICON starts
	 * IconService, MSG_CHECK re-reads the icons-loaded preference and redraws, and MSG_FINISH does
	 * a last redraw after polling stops.
	 */
	public static final int MSG_ADD = 0x01;
	public static final int MSG_LOAD_ICON = 0x02;
	public static final int MSG_CHECK = 0x03;
	public static final int MSG_FINISH = 0x04;
	
	protected String folderTitle  = "-none-";
  protected ListView listView;
  protected View areaListButton;
  protected LayoutInflater layoutInflater;
  protected View headerView;
  protected ProgressBar progressBar;
  protected Display display;
  
	private AppIconListAdapter appListAdapter;
  private MyItemListener itemClickListener;
  
	/**
	 * Static, so the first getDefaultDrawable call in any instance loads the drawable and every
	 * later call in any instance returns that same object.
	 */
	private static Drawable defaultIcon = null;
  /**
   * Set to true on the main thread by a MSG_CHECK message and read by the refresh thread in
   * loadIcons as its loop condition.
   */
  private  boolean iconsLoaded = false;
	private int folderId = 0;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must run before setContentView, which initializeLayout calls next; window features can't be
    // requested after content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    layoutInflater = getLayoutInflater();
   
    itemClickListener = new MyItemListener();
    
    initializeLayout();
    // Default result, so leaving without a pick reports RESULT_CANCELED; only onItemClick replaces
    // it with RESULT_OK.
    setResult(RESULT_CANCELED);
    onNewIntent(getIntent());
  }

	  @Override
	  public void onNewIntent(Intent intent) {
	  	setIntent(intent);
	  		
	  	// Falls back to 1 when the extra is absent; onItemClick later writes this value to the
	  	// "tabId" preference.
	  	folderId = intent.getIntExtra("tabId", 1);
	  	
	  	populateList();
	  }
	    
	  
	  /**
	   * Get drawable from resources
	   */
	  public Drawable getDefaultDrawable()
    { 
      if (defaultIcon == null)
      {
        defaultIcon = getResources().getDrawable(R.drawable.icon);
      }
      return defaultIcon;
    }
    
	  
	  /**
	   * Calls IconService to load All App icons
	   */
	  protected void callOneTimeIconLoader()
	  {
			Intent service_intent= new Intent(this, IconService.class);
			
			// Limits the intent to this app's package, so only its own IconService can handle it.
			service_intent.setPackage(GoToApp.class.getPackage().getName());
			//we are loading ALL_APPS folder to load to icons for all apps in that folder
			service_intent.putExtra("tabId", GoToApp.ALL_APPS_FOLDER_ID);
			service_intent.putExtra("isAllApps", true);
			this.startService(service_intent);  			
	  }
	  
	  
	  /**
	   * Loads AppList and then loads icons for the appList
	   */
	  protected void populateList() {
			Log.d(TAG, "populateList-->" );
	  	
	    progressBar.setVisibility(View.VISIBLE);
	    
	    //create the adapter on first use
	    if (appListAdapter == null) 
	    {
				// Built only once and kept across later onNewIntent calls; the MSG_ADD branch
				// clears its list before refilling, so a reload doesn't duplicate rows.
				appListAdapter = new AppIconListAdapter(this, layoutInflater, this);
				listView.setAdapter(appListAdapter);
			}
	    
	    //defining handler for populating AppList
			final Handler handler = new Handler () {
				public void handleMessage(android.os.Message message) {
	        if (message.what == MSG_ADD) {
	        	// we need to clear the list before adding new values. This is to handle resets
	        	appListAdapter.infoHolderList.clear();
	        	
	        	@SuppressWarnings("unchecked")
	        	List<AppItem> appList = (List<AppItem>)message.obj;
	        	
	        	appListAdapter.addItems(appList);       	

	        	// sortItems posts the sort and notifyDataSetChanged to the UI thread, so the order
	        	// is fixed only after this handler returns.
	        	appListAdapter.listHandler.sortItems();
	        	
	        	progressBar.setVisibility(View.INVISIBLE);
	        	// Removes the header that holds the progress bar once the list is filled, so the
	        	// spinner row disappears together with the hidden bar.
	        	listView.removeHeaderView(headerView);
	        }
	        else {
	          handleIcons(message);
	        }
	      }
	    };
	    
	    //calling handler in a thread for populating list
	    Thread thread = new Thread( ) {
	    	
	      public void run() {
	        // Loads the app list off the main thread and passes it to the handler as message.obj.
	        Message message = handler.obtainMessage(MSG_ADD, AppUtil.getAppsForFolder(AppIconList.this, -1, false));
	        handler.sendMessage(message);
	      }
	    };
	    thread.start();
	    
	    //calling loadIcons for appList
	    loadIcons(handler);
	  }
	  
	  
	  /**
	   *  Handles different types of messages for loading Icons to AppList
	   */
	  protected void handleIcons(Message message) {
	    if (message.what == MSG_LOAD_ICON)
	    {
	    	callOneTimeIconLoader();
	    }
	    else if (message.what == MSG_CHECK)
	    {
	      SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
	      // Reads the same "iconsLoaded_" + ALL_APPS_FOLDER_ID key that the refresh thread clears
	      // before it starts polling.
	      if (prefs.getBoolean("iconsLoaded_"+ GoToApp.ALL_APPS_FOLDER_ID, false))
	      {
	    	iconsLoaded =  true;
	      }
	      onRefreshView();
	    }
	    else if (message.what == MSG_FINISH) {
	      onRefreshView();
	    }
	  }
	  
	  
	  
	  /**
	   * Handles thread for handleIcons
	   */
	  protected void loadIcons(final Handler handler)
	  {
	  	Thread t0 = new Thread()
	    {
	      public void run()
	      {
	        Message msg = handler.obtainMessage(MSG_LOAD_ICON, "loadIcons");
	        handler.sendMessage(msg);
	      }
	    };
	    t0.start();

	  	Thread refresh = new Thread()
	    {
	      public void run()
	      {
	    	SharedPreferences pref = getSharedPreferences(AppUtil.AUTHORITY, 0);
	        // Clears the flag before polling, so a true value left by an earlier run is not read
	        // as this run's result.
	        pref.edit().putBoolean("iconsLoaded_"+ GoToApp.ALL_APPS_FOLDER_ID, false).commit();
	        
	        int i = 0;
	        while (!AppIconList.this.iconsLoaded)
	        {
	          try {
	            Thread.sleep(1000);
	          } 
	          catch (InterruptedException e) {
	        	Log.e("GoToApp.AppIconList", "Error in Thread.sleep", e);
	          }
	          // i is tested before it is incremented, so checks are sent when i is 0, 4, 8, 12, 16
	          // and 20, after about 1, 5, 9, 13, 17 and 21 seconds of sleep.
	          if (i++ % 4 == 0)
	          {
	            Message msg = handler.obtainMessage(MSG_CHECK, "refresh");
	            handler.sendMessage(msg);
	          }
	          // Caps the wait: after the pass where i goes from 20 to 21, the loop stops after
	          // about 21 seconds even if the icons never load.
	          if (i > 20) {
	        	  break;
	          }
	        }
	        
	        // Sent both on success and on timeout, so the list always gets a last refresh.
	        Message msg = handler.obtainMessage(MSG_FINISH, "finish");
	        handler.sendMessage(msg);
	      }
	    };
	    refresh.start();
	  }
	  
	  
	  /**
	   *  Initialzing app list view.
	   */
	  protected void initializeLayout()
	  {
	  	setContentViewLayout();

			listView = (ListView) findViewById(R.id.app_list);

			initView(listView);
				
	  	areaListButton = findViewById(R.id.list_button_area);
	  }
	  
	  
	  /**
	   * Setting the layout for appList
	   */
	  protected void setContentViewLayout() {
	    
		Log.d("setContentViewLayout", "Color: "+ GoToApp.backGroundColor);
	    // Any value of backGroundColor not listed falls to the default list_main layout.
	    switch(GoToApp.backGroundColor) {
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
	  
	  
	  /**
	   * Setting up listeners and other view settings
	   */
	  protected void initView(ListView aList)
	  {
	    aList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
	    
	    aList.setItemsCanFocus(false);
	    
	    // One MyItemListener object serves as the long-click, touch and click listener.
	    aList.setOnItemLongClickListener(itemClickListener);
		aList.setOnTouchListener(itemClickListener);
	    aList.setOnItemClickListener(itemClickListener);
	    
	    aList.setFastScrollEnabled(true);
	    aList.setScrollingCacheEnabled(false);
		
	    // The header is added here, before populateList calls setAdapter; older ListView versions
	    // require headers to be added before the adapter is set.
	    headerView = layoutInflater.inflate(R.layout.list_item_header, null);
	    progressBar = (ProgressBar)headerView.findViewById(R.id.progress1);
	    aList.addHeaderView(headerView);
			
	  }
	  
	  
	  /**
	   * Refreshes the app list view
	   */
	  protected void onRefreshView() {
	    appListAdapter.onRefreshView();
	  }
  
	  
	  /**
	   * Manages the click and longclick from the appList
	   */
	  class MyItemListener implements View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
	  {
		/**
		 * Action onTouch
		 */
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// Returning false leaves every touch to the ListView's normal click and scroll
	    	// handling.
	    	return false;
	    }

	    
	    
	    /**
	     * Manages the position of AppItem from AppLIst
	     */
	    @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
	    	
	    	SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
	    	// Reads the id of the row's main AppItem through the adapter's getItem, which returns
	    	// null for the footer position.
	    	int infoId = ((AppIconListAdapter.ItemInfoHolder)appListAdapter.getItem(position)).mainItem.getId();
	    	prefs.edit().putInt("tabId", folderId).commit();
	    	// Stored in preferences instead of the result intent; the caller must read "tabId" and
	    	// "infoId" from the AppUtil.AUTHORITY preferences.
	    	prefs.edit().putInt("infoId", infoId).commit();// Store id to create Cell while closing the AppList
	    	
	    	//return infoId of the app to GoToApp
	    	AppIconList.this.setResult(RESULT_OK);
	    	AppIconList.this.finish();
	    }

	    /**
	     * Action for long click
	     */
	    @Override
	    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long itemId) {
	    	// Returns false, so long clicks are not consumed here.
	    	return false;
	    }
	    
	  }


}
