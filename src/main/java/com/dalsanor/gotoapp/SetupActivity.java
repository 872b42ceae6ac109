/*
 * Runs the first-time setup screen. It shows an HTML page chosen by whether a demo backup exists,
 * and on Continue it starts SetupService either as a fresh install or as an import from the demo.
 * Two background threads only post messages to a Handler built on the UI thread, and that Handler
 * does all the work. One thread posts a single "setup" message; the other posts "check" every four
 * seconds until setup reports the app table filled or about three minutes pass, then posts
 * "finish". Progress is read from shared-preference counters that setup first resets to zero, and
 * finishing starts one icon-loading service per visible main folder.
 */
package com.dalsanor.gotoapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconService;
import com.dalsanor.gotoapp.setup.SetupService;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class SetupActivity extends Activity 
{
	private static final String TAG = "GoToApp." + SetupActivity.class.getSimpleName();
	/**
	 * Id of the indeterminate progress dialog, shared by showDialog, onCreateDialog and
	 * removeDialog.
	 */
	private static final int DIALOG1_KEY = 1;
	
	/**
	 * Set by the handler on the UI thread once the preference new_app_table_filled is true, and
	 * read by the polling thread to stop early.
	 */
	private boolean setupComplete = false;
	private Button btnContinue;
	private String DEMO_PACKAGE = "com.dalsanor.gotoapp.demo";
	/**
	 * True only if the demo package is installed and FileUtil reports a backup. It picks the demo
	 * page and makes Continue import from the demo instead of doing a fresh install.
	 */
	private boolean demoBackupFound = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setup);
        
        try 
        {
        	// Throws NameNotFoundException when the demo package is absent, which leaves
        	// demoBackupFound false and so selects the fresh-install path.
        	ApplicationInfo demoApp = getPackageManager().getApplicationInfo(DEMO_PACKAGE, 0);
        	if (demoApp != null)
        		demoBackupFound = FileUtil.isDemoBackupFound();
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	e.printStackTrace();
        }
        btnContinue = (Button)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		setupGoToApp(!demoBackupFound);
	        }
	    });
        WebView webview = (WebView) findViewById(R.id.setup_info);
 
        try 
        {
	        InputStream src;
			// The same flag picks which raw HTML page explains the next step. Any read failure is
			// only logged, and the WebView is then not loaded.
			if (demoBackupFound) {
	        	src = getResources().openRawResource(R.raw.demo);
	        } else {
	        	src = getResources().openRawResource(R.raw.setup);
	        }
	        webview.loadDataWithBaseURL(null, readString(src), 
	        		"text/html", "utf-8", null);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "Could not load raw html file");
        } 
    }
    
    /**
     * Decodes the whole stream as UTF-8 in 2048-char chunks until read returns -1, closing the
     * reader even if a read throws. For example, a 5000-char file takes reads of 2048, 2048 and
     * 904.
     */
    private String readString(InputStream is) throws IOException {
        char[] buf = new char[2048];
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuilder s = new StringBuilder();
        try {
          while (true) {
            int n = r.read(buf);
            if (n < 0)
              break;
            s.append(buf, 0, n);
          }
        } finally {
          r.close();
        }
        return s.toString();
      }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	// Any id other than DIALOG1_KEY yields null, so no dialog is created for it.
    	switch(id) {
    	case DIALOG1_KEY: {
    		dialog = new ProgressDialog(this);
    		dialog.setTitle(R.string.setupStartTitle);
    		((ProgressDialog) dialog).setMessage(getResources().getString(R.string.setupWait));
    		((ProgressDialog) dialog).setIndeterminate(true);
    		dialog.setCancelable(true);
    		
    		break;
    	}
    	default:
    		dialog = null;
    	}
    	return dialog;
    }
    
    private void setupGoToApp(final boolean freshInstall) {
		// Both counters are zeroed before the threads start, so the first check shows the plain
		// patience message rather than counts left from an earlier run.
		SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
		prefs.edit().putInt(AppUtil.APPS_ADDED, 0).commit();
		prefs.edit().putInt(AppUtil.APPS_TOTAL, 0).commit();
	    // Created on the calling UI thread, so handleMessage runs there and may touch dialogs,
	    // toasts and services. Messages are told apart by their obj string, not by what.
	    final Handler handler = new Handler() {
	    	public void handleMessage(Message message) {
	    		if ("setup".equals(message.obj)) {
	    			showDialog(DIALOG1_KEY);
	    			
	    			if (freshInstall) {
		    			// create the initial folders for a fresh install
		    			Folder.createInitialFolders(SetupActivity.this);
		    			Toast.makeText(SetupActivity.this, R.string.initialFolderCreationComplete, Toast.LENGTH_LONG).show();
		    			
	    				Intent setupService = new Intent(SetupActivity.this, SetupService.class);
	    				setupService.putExtra("importFromDemo", false);
	    				startService(setupService);
	    			} else {
	    				Intent setupService = new Intent(SetupActivity.this, SetupService.class);
	    				setupService.putExtra("importFromDemo", true);	    				
	    				startService(setupService);
	    			}
	    		} else if ("check".equals(message.obj)) {
	    			SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
	    			// A true flag ends polling. Otherwise a toast reports progress: 0 of 0 gives
	    			// the plain thanks, 0 of 50 gives the total, 20 of 50 gives the added count,
	    			// and 50 of 50 gives the time message. Added above total shows nothing.
	    			if (prefs.getBoolean("new_app_table_filled", false)) {
	    				setupComplete = true;
	    			} else {
		    			int appsAdded = prefs.getInt(AppUtil.APPS_ADDED, 0);
		    			int appsTotal = prefs.getInt(AppUtil.APPS_TOTAL, 0);
		    			
	    				if (appsAdded == 0) {
	    					if (appsTotal == 0) {
	    						Toast.makeText(SetupActivity.this, R.string.thankPatience, Toast.LENGTH_SHORT).show();
	    					} else {
	    					    Toast.makeText(SetupActivity.this, 
	    								getResources().getString(R.string.thankPatienceCount, appsTotal), 
	    						        Toast.LENGTH_SHORT).show();
	    					}
	    				} else if (appsAdded > 0 && appsAdded < appsTotal) {
	    					Toast.makeText(SetupActivity.this, 
	    						getResources().getString(R.string.soSarAdded, appsAdded, appsTotal),
	    						Toast.LENGTH_SHORT).show();
	    				} else if (appsAdded == appsTotal) {
	    					Toast.makeText(SetupActivity.this, R.string.thankPatienceTime, Toast.LENGTH_SHORT).show();
	    				}
	    			}
	    		} else if ("finish".equals(message.obj)) {
	    			// Handled once, after setup completes or polling times out; icon loading is
	    			// queued before the activity finishes.
	    			removeDialog(DIALOG1_KEY);
	    			setResult(Activity.RESULT_FIRST_USER);
	    			callOneTimeIconLoader();
	    			finish();
	    		}
	    	}
	    };
	    
	    // This thread only posts "setup"; the service start itself happens on the UI thread in the
	    // handler.
	    Thread setupService = new Thread() {
	    	
	    	@Override
	    	public void run() {
	    		Message message = handler.obtainMessage(1, "setup");
	    		handler.sendMessage(message);
	    	}
	    };
	    setupService.start();
	    
        Thread checkService = new Thread() {
	    	
	    	@Override
	    	public void run() {
	    		int count = 0;
	    		// Allows at most 181 one-second sleeps (count 0 to 180), with a check after counts
	    		// 0, 4, …, 180, which is 46 checks. Because setupComplete is only set by a check,
	    		// stopping can lag about four seconds behind the preference being written.
	    		while (!setupComplete && count <= 180) {
	    			try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			
	    			if (count % 4 == 0) {
		    			Message message = handler.obtainMessage(2, "check");
		    			handler.sendMessage(message);
	    			}
	    			count++;
	    		}
	    		// Posted whether or not setup finished, so the screen also closes after the
	    		// timeout.
	    		Message message = handler.obtainMessage(3, "finish");
    			handler.sendMessage(message);
	    	}
	    };
	    checkService.start();
    }
    
	/**
	 * For each visible main folder, clears its iconsLoaded_<id> flag and starts IconService with
	 * that folder id. isAllApps is true only for a folder titled exactly "All Apps".
	 */
	protected void callOneTimeIconLoader() {
		List<Folder> folders = Folder.getVisibleMainFolderList(this);
		for(Folder folder : folders) {
			int folderId = folder.id;
			
			SharedPreferences pref = getSharedPreferences(AppUtil.AUTHORITY, 0);
			pref.edit().putBoolean("iconsLoaded_" + folderId, false).commit(); 
	    	Intent intent = new Intent(this, IconService.class);
	    	intent.setPackage(GoToApp.class.getPackage().getName());
	    	intent.putExtra("tabId", folderId);
	    	intent.putExtra("isAllApps", "All Apps".equals(folder.title));
	    	startService(intent);
		}
	}
}
