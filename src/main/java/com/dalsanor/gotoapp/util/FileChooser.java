package com.dalsanor.gotoapp.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanor.gotoapp.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * File chooser list activity.
 * 
 */
abstract class FileChooser  extends ListActivity {
	public final static String FILEPATH_KEY = "formpath";
    /**
     * The whole file name must match. It has spaces, underscores, hyphens, letters or digits, then
     * any single character, then "x", any run of h and t, and "ml". "my form.xml" and "my
     * form.xhtml" match; "form.txt" does not.
     */
    public static final String   VALID_FILENAME = "[ _\\-A-Za-z0-9]*.x[ht]*ml";
    
    public static final int CONNECTION_TIMEOUT = 5000;
    
    /** Directory paths */
    public static final String FORMS_PATH = "/sdcard/odk/forms/";
    public static final String TMPFILE_PATH = "/sdcard/odk/tmp";
    public static final String ANSWERS_PATH = "/sdcard/odk/answers/";

	protected ArrayList<String> mFileList;
	protected File mRoot;
	private boolean mRadio;

	private final String tag = "File Chooser";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag,"called onCreate");
	}
	

    
	/**
	 * Sets the title, then lists the matching files under the given path.
	 * 
	 * @param title The on screen label, shown after R.string.appName in the activity title
	 * @param path The directory to search for files
	 * @param radio Whether or not a single file can be selected
	 */
	public void initialize(String title, String path, Boolean radio) {
		this.setTitle(this.getString(R.string.appName) + " > " + title);
		mRadio = radio;
		mFileList = new ArrayList<String>(); 

		// get the directory and files, show them on the listview
		if (getDirectory(path)) {
			getFiles(mRoot);
			displayFiles();
		}
	}


	/**
	 * Use only after initialize has found the directory, since mRoot is otherwise unset.
	 */
	public void refreshRoot(){
		mFileList.clear();
		getFiles(mRoot);
		displayFiles();
	}	
	
	/** Set the mRoot file based on the path passed. This will create the dir on the sdcard if the dir does not currently exist.	*/
	private boolean getDirectory(String path) {
		boolean dirFound = false;
		// The subclass must have set a content view containing filelister_message before
		// initialize runs.
		TextView tv = (TextView) findViewById(R.id.filelister_message);
		
		// first, make sure the sdcard is accessible
		String cardstatus = Environment.getExternalStorageState();
		// Only these four states are refused; any other storage state goes on to open the
		// directory.
		if (cardstatus.equals(Environment.MEDIA_REMOVED)
				|| cardstatus.equals(Environment.MEDIA_UNMOUNTABLE)
				|| cardstatus.equals(Environment.MEDIA_UNMOUNTED)
				|| cardstatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			tv.setText("Error in  card");
		} else {
			// everything is good, so get the directory or make it if necessary
			mRoot = new File(path);
			
			boolean createdDirs = true;
			// An existing path counts as found; mkdirs runs only when it is missing.
			if (!mRoot.exists()) {
				createdDirs = mRoot.mkdirs();
			} 
			if (!createdDirs) {
				tv.setText("Error in dir");
			} else
				dirFound = true;
		}
		return dirFound;
	}

	/** Recursively get all the files in mRoot */
	private void getFiles(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			// listFiles returns null for an unreadable directory; such directories are skipped.
			if (children != null)
				for (File child : children)
					getFiles(child);
		} else {
			String filename = f.getName();
			// Only the file name is tested, so files in subfolders are listed too. For root
			// /sdcard/odk/forms/, the file .../forms/a/b.xml is listed as a/b.xml.
			if (filename.matches(VALID_FILENAME)) {
				// the path below mRoot, as onListItemClick rebuilds it
				mFileList.add(mRoot.toURI().relativize(f.toURI()).getPath());
			}
		}
	}

	/** Display directory contents in a listview using either radio buttons or a plain list */
	private void displayFiles() {
		// Sorting happens before the adapter is bound so that list positions match what is shown.
		Collections.sort(mFileList, String.CASE_INSENSITIVE_ORDER);
		// display the list
		ArrayAdapter<String> fileAdapter;
		if (mRadio) {
			getListView().setItemsCanFocus(false);
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			fileAdapter =
				new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_single_choice,
						mFileList);
		} else {
			fileAdapter =
				new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, mFileList);
		}
		setListAdapter(fileAdapter);
	}

	/** Respond to a click of one of the files in the listview by returning that files path to the intent caller.	*/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes mFileList, which the adapter shows directly, so the sorted list and the
		// on-screen rows stay in step.
		File f = new File(mRoot + "/" + mFileList.get(position));
		
		// setup the return data
		Intent i = new Intent();
		i.putExtra(FILEPATH_KEY, f.getAbsolutePath());
		setResult(RESULT_OK, i);
		
		finish();
	}

}
