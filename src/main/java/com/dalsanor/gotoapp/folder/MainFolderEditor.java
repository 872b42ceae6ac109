/*
 * Activity that lists the main folders and lets the user add, rename, retype, reorder and delete
 * them, change their icons, create home-screen shortcuts, choose the launch and new-app folders,
 * and reset everything. A row tap sets editingItem and opens DLG_EDIT. onPrepareDialog fills that
 * dialog, and Save hands the work to onUpdateFolder on a worker thread, which reports back through
 * ThreadListener until populateList redraws the list. Dialogs are built once per id in
 * onCreateDialog and refreshed in onPrepareDialog, so shared fields such as editingItem,
 * editorAddNew and progressMessage decide what each shows, and removeDialog forces a rebuild.
 * Folder icons are stored with a text source (autoCreate, oneApp=, sdcardFile=, appDrawable=) that
 * refreshFolderIcon reads to draw them again.
 */
package com.dalsanor.gotoapp.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconService;
import com.dalsanor.gotoapp.setup.SetupService;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Clicks on the list buttons and on the externally supplied add and settings buttons arrive in
 * onClick; row taps arrive in onItemClick.
 */
public class MainFolderEditor extends Activity 
		implements View.OnClickListener,  AdapterView.OnItemClickListener {

	/**
	 * Bundle key for the id of the folder being edited; onCreate reads it back with -1 meaning
	 * none.
	 */
	public static final String EDITING_FOLDER_ID = "editingFolderId";

	/**
	 * Dialog ids for showDialog must be distinct, because the activity caches one dialog per id
	 * and both onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DLG_ASSIGN = 10;

	private static final int DLG_CONF = 11;
	private static final int DLG_LAUNCH = 12;

	private static final int DLG_NEWAPP = 13;

	public static final int DLG_EDIT = 14;

	public static final int DLG_ICON = 15;

	public static final int DLG_PROGRESS = 16;

	public static final int DLG_SHORTCUT_FOLDER_TYPE = 17;

	protected FolderListAdapter folderListAdapter;

	/**
	 * Row that the edit, icon, assign and shortcut actions work on; set by onItemClick and
	 * showIconDialog, and cleared for a new folder in onPrepareDialog.
	 */
	private FolderListAdapter.FolderInfoHolder editingItem;

	/**
	 * Folder id restored from saved state; onPrepareDialog uses it to find the row again when
	 * editingItem is null after re-creation.
	 */
	private int editingFolderId = -1;

	/**
	 * True while the edit dialog is for a new folder; it picks the labels, the -1 id and whether
	 * the Shortcut button is enabled.
	 */
	private boolean editorAddNew = false;

	private Button btnDelete;

	private Button btnUp;

	private Button btnDn;

	// 1 = main folder, 2 = child folder
	protected int folderType = Folder.MAIN;

	protected ListView listView;

	private View folderListButtons;

	protected LayoutInflater layoutInflater;

	private static String TAG = MainFolderEditor.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private int CHOOSE_APP_ICON = 1;

	private int CHOOSE_FILE_ICON = 2;
	
	private Button btnAdd;
	
	private Button btnSettings;
	
	/**
	 * Fetched lazily and cached by getWidth.
	 */
	private Display display;

	/**
	 * English defaults that onCreate replaces with string resources. Order matters:
	 * changeFolderIcon treats index 0 as auto-create and 1 as one app icon, and the shortcut type
	 * dialog treats row 0 as main folders.
	 */
	CharSequence[] iconSourceLabels = {"Auto Create", "Choose One App Icon", "Choose From SD Card"};
	CharSequence[] folderTypeLabels = {"Main Folders", "Child Folders"};

	/**
	 * Text for the progress dialog; ThreadListener.onStart sets it before showing the dialog, and
	 * onPrepareDialog copies it in on every show.
	 */
	String progressMessage = "Operation is in progress...";

	/**
	 * Message object that the worker threads in refreshFolderIcons and createFolderShortcuts post;
	 * the handlers act only when the object equals this value.
	 */
	public static final String START = "MSG_START";
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before setContentView, so the inflated layout takes the dialog
        // styling.
        setTheme(android.R.style.Theme_Dialog);
	    layoutInflater = getLayoutInflater();

	    iconSourceLabels = new CharSequence[] {getString(R.string.autoCreate), getString(R.string.chooseOneAppImage), getString(R.string.chooseFromSDCard)};
        folderTypeLabels = new CharSequence[] {getString(R.string.mainFolders), getString(R.string.childFolders)};

        // Only the folder id survives re-creation; the row itself is looked up again in
        // onPrepareDialog.
        if(savedInstanceState != null) {
        	editingFolderId  = savedInstanceState.getInt(EDITING_FOLDER_ID, -1);
        }

        setFolderType();
        
        setContentView(R.layout.folder_main);

        listView = (ListView) findViewById(R.id.folder_list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(true);

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.folder_header, listView, false);
        // The header is added as not selectable, so it does not act as a folder row.
        listView.addHeaderView(header, null, false);

        registerForContextMenu(listView);

		folderListButtons = findViewById(R.id.folder_list_buttons);

		// This must exist before any save, because the edit dialog's Save passes it to
		// onUpdateFolder.
		threadListener = new ThreadListener(this);

        btnUp = (Button) findViewById(R.id.btnUp);
        btnUp.setOnClickListener(this);
        
        btnDn = (Button) findViewById(R.id.btnDown);
        btnDn.setOnClickListener(this);
		
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        
        populateList();
    }
	
	/**
	 * Stores the edited folder's id so an open edit dialog can be refilled after re-creation;
	 * nothing is stored when no row is being edited.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		if(editingItem != null) {
			outState.putInt(EDITING_FOLDER_ID, editingItem.folder.id);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets this editor to main folders; onPrepareDialog uses folderType to preset the star flags
	 * and to show or hide the assign area.
	 */
	public void setFolderType() {
		this.folderType = Folder.MAIN;
	}

	/**
	 * The add and settings buttons come from a caller, not from this layout. onClick matches them
	 * by reference, so those branches cannot fire until the setters have run.
	 */
	public void setAddButton(Button btnAdd) {
		this.btnAdd  = btnAdd;
        this.btnAdd.setOnClickListener(this);		
	}

	public void setSettingsButton(Button btnSettings) {
		this.btnSettings  = btnSettings;
        this.btnSettings.setOnClickListener(this);		
	}

	public boolean isSortAsc() {
		return true;
	}
	
	/**
	 * Returns the default display's width in pixels, fetching the Display once and then reusing
	 * it.
	 */
	private int getWidth() {
		if(display == null) {
			display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).
					getDefaultDisplay();
		}
		return display.getWidth();
	}
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
        switch(id) {
	    	case DLG_EDIT:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				final View dlgView = factory.inflate(R.layout.folder_editor, null);
				builder.setView(dlgView);
				final Dialog dlgEdit = builder.create();
	
				final Button btnSave = (Button) dlgView.findViewById(R.id.btnSave);
	
				final ImageButton mainFlag = (ImageButton) dlgView.findViewById(R.id.main_flag);
				
				final ImageButton subFlag = (ImageButton) dlgView.findViewById(R.id.sub_flag);
				
				Button btnAssign = (Button) dlgView.findViewById(R.id.btnAssign);
				
				btnAssign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Discarding the cached assign dialog makes it rebuild from the current
						// editingItem and its current associations.
						removeDialog(DLG_ASSIGN);
						showDialog(DLG_ASSIGN);
						dlgEdit.dismiss();
					}
				});
				
				Button btnCreateShortcut = (Button) dlgView.findViewById(R.id.btnShortcut);
				btnCreateShortcut.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						onCreateShortcut();
						dlgEdit.dismiss();
					}
				});
				
				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = MainFolderEditor.this;
						EditText txtLabel = (EditText) dlgView.findViewById(R.id.txtLabel);
						TextView txtId   = (TextView)dlgView.findViewById(R.id.editorItemId);
						// The hidden id view holds -1 for a new folder, which onUpdateFolder
						// treats as an insert.
						String id = txtId.getText().toString();
						String folderName = txtLabel.getText().toString().trim();
	
						// tag "0" marks the child folder choice
						int folderType = "0".equals(mainFlag.getTag()) ? Folder.CHILD : Folder.MAIN;
						
						// The save runs on a worker thread: the dialog closes at once, and
						// progress, errors and completion come back through threadListener.
						onUpdateFolder(context, id, folderName, folderType, threadListener);
	
						dlgEdit.dismiss();
					}
				});
				
				mainFlag.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mainFlag.setImageResource(android.R.drawable.star_on);
						subFlag.setImageResource(android.R.drawable.star_off);
						// Save reads the tag, not the star image, so both flag handlers must keep
						// the tag in step.
						mainFlag.setTag("1");
					}
				});
				
				subFlag.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						subFlag.setImageResource(android.R.drawable.star_on);
						mainFlag.setImageResource(android.R.drawable.star_off);
						mainFlag.setTag("0");
					}
				});
				
				result = dlgEdit ;
				break;

        	case DLG_ICON:
	    		AlertDialog.Builder builderIcon = new AlertDialog.Builder(this);
	    		builderIcon.setTitle(R.string.selectIconSource);
	    		// The chosen index follows iconSourceLabels order and goes straight to
	    		// changeFolderIcon.
	    		builderIcon.setSingleChoiceItems(iconSourceLabels, -1, new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int item) {
	    		    	changeFolderIcon(item);
	    		        dialog.dismiss();
	    		    }
	    		});
	    		result = builderIcon.create();
	    		break;

	    	case DLG_PROGRESS:
	    		 // Indeterminate and cancelable; its text comes from progressMessage and is
	    		 // refreshed in onPrepareDialog.
	    		 ProgressDialog progressDialog = new ProgressDialog(this);
		    	 result = progressDialog;
	    		 progressDialog.setTitle("Operation is in progress...");
	    		 progressDialog.setMessage(progressMessage);
	    		 progressDialog.setIndeterminate(true);
	    		 progressDialog.setCancelable(true);
	    		break;

	    	case DLG_SHORTCUT_FOLDER_TYPE:
	    		AlertDialog.Builder builderShortcutType = new AlertDialog.Builder(this);
	    		builderShortcutType.setTitle(R.string.selectFolderType);
	    		builderShortcutType.setSingleChoiceItems(folderTypeLabels, -1, new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int item) {
	    		    	// Row 0 of folderTypeLabels selects main folders; any other row selects
	    		    	// child folders.
	    		    	int type = item == 0 ? Folder.MAIN : Folder.CHILD;
	    		    	createFolderShortcuts(type);
	    		        dialog.dismiss();
	    		    }
	    		});
	    		result = builderShortcutType.create();
	    		break;

	    	case DLG_ASSIGN:
				// With no edited row there is nothing to assign, so null is returned and no dialog
				// appears.
				if (editingItem == null) {
					Log.e(TAG, "No Item was selected");
					return result;
				}
				// If the folder has no app item yet, one is created and fetched again, because the
				// dialog needs it for the current associations and for onAssignFolders.
				AppItem item = AppUtil.fetchChidFolderAppItem(this, editingItem.folder.id);
				if(item == null) {
					Log.e(TAG, "AppItem was not created. Attempt to create new app item.");
					AppUtil.createChildFolderAppItem(this, editingItem.folder, -1);
					item = AppUtil.fetchChidFolderAppItem(this, editingItem.folder.id);
				}
				final AppItem appItem = item;

				AlertDialog.Builder builderAssign = new AlertDialog.Builder(this);
				builderAssign.setTitle(editingItem.folder.title);
	
				// Visible main folders come first in one list, followed by visible child folders.
				final List<Folder> folders = Folder.getVisibleMainFolderList(this);
				folders.addAll(Folder.getVisibleChildFolderList(this));
	
				final List<CharSequence> tabTitles = new ArrayList<CharSequence>();
				int i = 0;
				final HashMap<Integer, Folder> map = new HashMap<Integer, Folder>();
				// Sized for every folder, including a skipped all-apps folder, so index i never
				// goes out of bounds; only the first tabTitles.size() entries are copied into
				// checkedItems.
				boolean[] initialChecked = new boolean[folders.size()];
				List<Integer> currentAssocFolderIds = appItem.getAllFoldersList();

				Iterator<Folder> iterator = folders.iterator();
				while (iterator.hasNext()) {
					Folder folder = iterator.next();
					// The all-apps folder is never offered. Rows are numbered only over the
					// folders kept, and map turns a row back into its folder. For main A, all-apps
					// and child B, the rows are A and ---B, with map {0: A, 1: B}.
					if (!folder.isAllApps(GoToApp.ALL_APPS_FOLDER_ID)) {
						if(folder.isChildFolder())
							tabTitles.add("---" + folder.title) ;
						else
							tabTitles.add(folder.title) ;
						if(currentAssocFolderIds.contains(folder.id)) {
							initialChecked[i] = true;
						}
						map.put(i++, folder);
					}
				}
	
				// The multi-choice listener updates checkedItems and OK reads it, so Cancel leaves
				// the associations untouched.
				final boolean[] checkedItems = new boolean[tabTitles.size()];
				for(int j = 0; j < checkedItems.length ; j++) {
					checkedItems[j] = initialChecked[j];
				}
				builderAssign.setMultiChoiceItems(
						tabTitles.toArray(new CharSequence[0]), 
						checkedItems, 
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checkedItems[which] = isChecked;
							}
				});
				final Context editor = this;		
				builderAssign.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Folder> assocFolders = new ArrayList<Folder>();
						for(int i = 0; i < checkedItems.length; i++) {
							if(checkedItems[i]) {
								assocFolders.add(map.get(i));
							}
						}
						// Every checked folder is passed, so unchecking a row drops that
						// association.
						onAssignFolders(editor, assocFolders, appItem);
					}
				});
				builderAssign.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				result = builderAssign.create();
				break;
	    	
	    	case DLG_LAUNCH:
	    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    		builder1.setTitle(R.string.selectOneFolder);
	
	    		// All main folders plus the extra tab from createMoreTab; the folder id of the
	    		// chosen row is stored as the launch folder.
	    		final List<Folder> folders1 = Folder.getAllMainFolderList(this);
	    		folders1.add(Folder.createMoreTab());
	
	    		final List<CharSequence> tabTitles1 = new ArrayList<CharSequence>();
	    		i = 0;
	    		final HashMap<Integer, Folder> map1 = new HashMap<Integer, Folder>();
	
	    		iterator = folders1.iterator();
	    		while (iterator.hasNext()) {
	    			Folder folder = iterator.next();
	    			tabTitles1.add(folder.title);
	    			map1.put(i++, folder);
	    		}
	
	    		builder1.setSingleChoiceItems(
	    				tabTitles1.toArray(new CharSequence[0]), 
	    				-1, 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int item) {
	    						onSelectLaunchFolder(map1.get(item));
	    						dialog.dismiss();
	    					}
	    		});
	    		result = builder1.create();
	    		break;

	    	case DLG_NEWAPP:
	    		AlertDialog.Builder builderNewApp = new AlertDialog.Builder(this);
	    		builderNewApp.setTitle(R.string.selectOneFolder);
	    		// Only main folders are offered as the target for new apps.
	    		final List<Folder> mainFolders = Folder.getAllMainFolderList(this);
	    		final List<CharSequence> mainFolderTabs = new ArrayList<CharSequence>();
	    		i = 0;
	    		final HashMap<Integer, Folder> map2 = new HashMap<Integer, Folder>();
	    		Iterator<Folder> iter1 = mainFolders.iterator();
	    		while (iter1.hasNext()) {
	    			Folder folder = iter1.next();
	    			mainFolderTabs.add(folder.title);
	    			map2.put(i++, folder);
	    		}
	    		builderNewApp.setSingleChoiceItems(
	    				mainFolderTabs.toArray(new CharSequence[0]), 
	    				-1, 
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int item) {
	    						onSelectNewAppFolder(map2.get(item));
	    						dialog.dismiss();
	    					}
	    		});
	    		result = builderNewApp.create();
	    		break;
	
			case DLG_CONF:
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(getResources().getText(R.string.titleRevert));
				dlg.setMessage(getResources().getText(R.string.msgRevert));
				// Yes resets through onResetFolders; No just closes the dialog.
				dlg.setButton(getResources().getText(R.string.btnYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onResetFolders();
					}
				});
				dlg.setButton2(getResources().getText(R.string.btnNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				result = dlg;
    	}
    	return result;
    }

	/**
	 * Always throws here, yet the assign dialog's OK button calls it. While folderType is MAIN,
	 * onPrepareDialog hides the assign area, and a subclass can override this method.
	 */
	public void onAssignFolders(Context context, List<Folder> assocFolders, AppItem appItem) {
		throw new IllegalArgumentException("Not applicable for main folder");
	}

	/**
	 * Created in onCreate; carries worker-thread progress back to the UI thread.
	 */
	ThreadListener threadListener = null;
	/**
	 * Loads or creates the folder, saves the new title and type, and then updates the folder order
	 * and child app items as needed. Everything runs on a new thread, and the listener is the only
	 * way results reach the UI.
	 */
	protected void onUpdateFolder(final Context context,String id, String title, int folderType, final ThreadListener listener) {
		new Thread() {
			public void run() {
				Folder folder;
				boolean newFolder = false;
				// An id of -1 means a new folder: nothing is loaded, and the save inserts it.
				if("-1".equals(id)) {
					folder = new Folder(-1); 
					newFolder = true;
				}
				else {
					folder = new Folder(Integer.parseInt(id)); 
					folder.load(context);
				}
	
				// The progress dialog is shown before the save, so both branches below end in
				// onError or onComplete to remove it.
				listener.onStart(newFolder ? "New Folder is being created" : "Folder is being updated");
				
				// Only an existing folder whose loaded type differs from the chosen one counts as
				// a type change; a new folder never does.
				boolean folderTypeChanged = folder.id != -1 && folderType != folder.folderType ? true: false;
				folder.title = title;
	            folder.setFolderType(folderType);
	            
	            int result = folder.save(context);
	            // A save result of -9 is reported with the already-exists message, and the
	            // follow-up work is skipped.
	            if(result == -9) {
	            	listener.onError(getResources().getString(R.string.fodlerAlreadyExists));
	            }
	            else {
	            	// After a type change, the folder order and the child-folder app items are
	            	// rebuilt.
	            	if(folderTypeChanged) {
	            		AppUtil.reorderFolders(context);
	            		AppUtil.cleanupChidFolderAppItem(context);
	            	}
	            	
		            // Every child folder saved here gets its app item inserted or updated, whether
		            // or not its type changed.
		            if(folderType == Folder.CHILD) {
		            	AppUtil.insertOrUpdateChildFolderAppItem(context, folder);
		            }
	            	listener.onComplete();
	            }
			}
		}.start();
	}
	
	/**
	 * Stores the chosen id under launch_folder in the preferences named by AppUtil.AUTHORITY;
	 * commit writes synchronously before the toast.
	 */
	private void onSelectLaunchFolder(Folder tab) {
		SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);            		
		prefs.edit().putInt("launch_folder", tab.id).commit();
		String msg = "On next launch of GoToApp " + tab.title + " will be the launch folder.";
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same pattern as onSelectLaunchFolder, but under the new_app_folder key.
	 */
	private void onSelectNewAppFolder(Folder tab) {
		SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);            		
		prefs.edit().putInt("new_app_folder", tab.id).commit();
		String msg = getResources().getString(R.string.newAppsWillBeAddedTo, tab.title);
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
    	// The cached progress dialog keeps its old text, so the current progressMessage is set on
    	// each show.
    	case DLG_PROGRESS:
    		ProgressDialog dlg = (ProgressDialog)dialog;
   		 	dlg.setMessage(progressMessage);
   		 	dlg.setProgress(0);
   		 	dlg.setIndeterminate(true);
   		 	dlg.setCancelable(true);
   		 	break;

	    	case DLG_EDIT:
	    		/* Adding a new folder must not show the details of a previously selected one */
	    		if(editorAddNew) {
	    			editingItem = null;
	    		}
	    		else if(editingItem == null) {
	    			// After re-creation the row is recovered from the saved id; if it cannot be
	    			// found, the dialog is left unfilled.
	    			if(editingFolderId != -1) {
	    				editingItem = (FolderListAdapter.FolderInfoHolder) folderListAdapter.getItemById(editingFolderId);
	    			}
	    			if(editingItem == null) {
	    				break;
	    			}
	    		}
				 
				// When the dialog lacks this view, none of the fields are filled.
				final TextView txtCurrentName = (TextView) dialog.findViewById(R.id.txtCurrentName);
				if(txtCurrentName != null) {
					EditText txtLabel = (EditText) dialog.findViewById(R.id.txtLabel);
					if(!editorAddNew) {					
						txtLabel.setText(editingItem.folder.title);
						txtCurrentName.setText(editingItem.folder.title);
					}
					else {
						txtLabel.setText("New-Folder");
						txtCurrentName.setText("New-Folder");
					}
					// The label's width follows the screen width less 10 pixels.
					txtLabel.setWidth(getWidth() - 10);

					TextView txtId   = (TextView)dialog.findViewById(R.id.editorItemId);

					Button btnCreateShortcut = (Button) dialog.findViewById(R.id.btnShortcut);
					if(!editorAddNew) {					
						// The id goes into the hidden view that Save reads. A new folder gets -1
						// and its Shortcut button is disabled, since it has no id yet.
						txtId.setText(String.valueOf(editingItem.folder.id));
						
						btnCreateShortcut.setEnabled(true);
					}
					else {
						txtId.setText("-1");
						btnCreateShortcut.setEnabled(false);
					}
					
					ImageButton mainFlag = (ImageButton) dialog.findViewById(R.id.main_flag);
					
					ImageButton subFlag = (ImageButton) dialog.findViewById(R.id.sub_flag);

					TextView mainFlagLabel = (TextView) dialog.findViewById(R.id.main_flag_label);
					
					TextView subFlagLabel = (TextView) dialog.findViewById(R.id.sub_flag_label);
					
					mainFlagLabel.setText(editorAddNew ? R.string.add_as_main : R.string.update_as_main);					
					subFlagLabel.setText(editorAddNew ? R.string.add_as_sub : R.string.update_as_sub);
					
					// The preset follows this editor's folderType, not the edited folder's own
					// type. With MAIN the assign area is hidden; otherwise it is shown only for an
					// existing folder.
					if(this.folderType == Folder.MAIN) {
						mainFlag.setImageResource(android.R.drawable.star_on);
						subFlag.setImageResource(android.R.drawable.star_off);
						mainFlag.setTag("1");
						dialog.findViewById(R.id.assignArea).setVisibility(View.GONE);
					}
					else {
						mainFlag.setImageResource(android.R.drawable.star_off);
						subFlag.setImageResource(android.R.drawable.star_on);
						mainFlag.setTag("0");
						if(!editorAddNew) {
							dialog.findViewById(R.id.assignArea).setVisibility(View.VISIBLE);							
						}
					}
				}
				break;
		}
	}
	/**
	 * Relies on editingItem, which onItemClick sets before the edit dialog opens.
	 */
	protected void onCreateShortcut() {
		AppUtil.createFolderShortcut(this, editingItem.folder);
	}

	/**
	 * Passes the list position unchanged to onItemClick(int).
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		onItemClick(position);
	}

	/**
	 * A row titled All Apps is refused with a toast; any other row opens the edit dialog in update
	 * mode.
	 */
	public void onItemClick(int position) {
			editingItem = (FolderListAdapter.FolderInfoHolder) folderListAdapter.getItem(position);
			if(editingItem != null)	{
				if("All Apps".equals(editingItem.folder.title)) {
					Toast.makeText(this, R.string.cannotEditAllApps, Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					editorAddNew = false;
					showDialog(DLG_EDIT);
				}
			}
	}

	/**
	 * Finds the tapped row by the holder's position and opens the icon-source chooser for it.
	 */
	public void showIconDialog(FolderListAdapter.FolderViewHolder currentItem) {
		editingItem = (FolderListAdapter.FolderInfoHolder) folderListAdapter.getItem(currentItem.position);

		showDialog(DLG_ICON);
	}

	/**
	 * Applies the icon source picked in DLG_ICON to the edited folder, either at once or by
	 * starting a chooser activity.
	 */
	public void changeFolderIcon(int source) {
		int folderId = editingItem.folder.id;
		Folder folder = new Folder(folderId);
		folder.load(this);
		// Auto-create builds and saves the icon now; the other two choices open a chooser and
		// finish in onActivityResult.
		if(source == 0) {
			folder.setIconSource("autoCreate");

			Drawable drawable = getResources().getDrawable(R.drawable.icon);
			folder.icon = autoCreateFolderIcon(this, drawable, folder);

	        FolderDBHelper folderHelper = new FolderDBHelper(this);
			folderHelper.update(folder.toIconValue(), folder.id);

			populateList();
		}
		else if(source == 1) {
			Intent intent = new Intent(this, AppIconList.class);
			intent.putExtra("tabId", folderId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, CHOOSE_APP_ICON);
		}
		else {
			Intent intent = new Intent(this, FileIconList.class);
			intent.putExtra("tabId", folderId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, CHOOSE_FILE_ICON);
		}
		// Runs for every choice straight away, even before a chooser returns: it clears the
		// folder's cached app-item icon and marks GoToApp for a full reload.
		AppUtil.cleanupChidFolderAppItemIcon(this, folderId);
		GoToApp.markReloadAll();
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == CHOOSE_APP_ICON && resultCode == RESULT_OK)
		{
			// The chosen folder and app are read from shared preferences, not from the result
			// intent; missing keys fall back to 0.
			SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
			int folderId = prefs.getInt("tabId", 0);
			int infoId = prefs.getInt("infoId", 0);
			Folder folder = new Folder(folderId);
			folder.load(this);
			AppDBHelper dbHelper = new AppDBHelper(this);
			Bitmap bitmap = dbHelper.fetchIcon(infoId);
			if (bitmap != null)
			{
				// Storing the source as oneApp=<id> lets refreshFolderIcon rebuild this icon
				// later.
				folder.setIconSource("oneApp=" + infoId);
				folder.icon = bitmap;

				FolderDBHelper folderHelper = new FolderDBHelper(this);
				folderHelper.update(folder.toIconValue(), folder.id);

				populateList();
			}
			else
			{
				Toast.makeText(this,
						"Could not fetch app icon to set into the folder",
						Toast.LENGTH_SHORT).show();
			}
		}
		else if(requestCode == CHOOSE_FILE_ICON && resultCode == RESULT_OK)
		{
			SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);
			int folderId = prefs.getInt("tabId", 0);
			// An absent fileName gives an empty path; decodeFile then returns null, and the
			// failure toast shows.
			String fileName = prefs.getString("fileName", "");
			Folder folder = new Folder(folderId);
			folder.load(this);
			Bitmap bitmap = BitmapFactory.decodeFile(fileName);
			if (bitmap != null)
			{
				// Stored as sdcardFile=<path>, which refreshFolderIcon reads back.
				folder.setIconSource("sdcardFile=" + fileName);
				folder.icon = bitmap;

				FolderDBHelper folderHelper = new FolderDBHelper(this);
				folderHelper.update(folder.toIconValue(), folder.id);

				populateList();
			}
			else
			{
				Toast.makeText(this,
						"Could not fetch app icon to set into the folder",
						Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// Reached on cancel or any other result code, for either request.
			Toast.makeText(this,
					"No Icons were selected",
					Toast.LENGTH_SHORT).show();

		}

	}
	
	/**
	 * Clears new_app_table_filled and starts GoToApp with reload set to true;
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing GoToApp in the task.
	 */
	private void onResetFolders() {
		SharedPreferences prefs = getSharedPreferences(AppUtil.AUTHORITY, 0);            		
		prefs.edit().putBoolean("new_app_table_filled", false).commit();

		Intent intent = new Intent(MainFolderEditor.this, GoToApp.class);
		intent.putExtra("reload", "true");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * Refills the adapter with all main folders and redraws the list.
	 */
	public void populateList()
	{		
		FolderEditorTabs.setMainTabOn(true);
		// The adapter is created once and kept; later calls only refill it.
		if (folderListAdapter == null)
		{
			folderListAdapter = new FolderListAdapter(this, layoutInflater);
			listView.setAdapter(folderListAdapter);
		}

		// runOnUiThread runs at once on the UI thread and posts otherwise, so this can be called
		// from ThreadListener and handler code alike.
		MainFolderEditor.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				List<Folder> list = Folder.getAllMainFolderList(MainFolderEditor.this);
				// Clearing first means each call shows exactly the current main folder list, with
				// no duplicates.
				folderListAdapter.infoHolderList.clear();
				Iterator<Folder> iterator = list.iterator();
				while (iterator.hasNext())
				{
					Folder folder = iterator.next();
					folderListAdapter.addItem(folder);
				}
				folderListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		populateList();
		FolderEditorTabs.setMainTabOn(true);
	}
	
    public void onClick(View v) {
    	if(v == btnDelete) {	    		
    		// After the selected folders are deleted, SetupService is started with
    		// cleanupAssocTable to clear their associations in the background. The button bar
    		// hides only if nothing is still selected.
    		folderListAdapter.onDeleteItems();
    		
    		Intent intent1 = new Intent(this, SetupService.class);
    	    intent1.setPackage(GoToApp.class.getPackage().getName());
       	 	intent1.putExtra("cleanupAssocTable", true);
    	    startService(intent1);
    		hideListButtons();
    	}
    	else if(v == btnUp) {
    		folderListAdapter.onChangeOrder(true);
    	}
    	else if(v == btnDn) {
    		folderListAdapter.onChangeOrder(false);
    	}
    	else if(v == btnAdd) {
    		editorAddNew = true;
    		showDialog(DLG_EDIT);
    	}
    	else if(v == btnSettings) {
    		// Any exception from openOptionsMenu is caught and printed, so the click does not end
    		// the activity.
    		try {
    			this.openOptionsMenu();
    		}
    		catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    }

	/**
	 * True as soon as one row is selected; false for an empty list.
	 */
	protected boolean anySelected() {
		for(FolderListAdapter.FolderInfoHolder holder: folderListAdapter.infoHolderList) {
    		if(holder.selected) {
    			return true;
    		}
    	}
		return false;
	}
    
    public void showListButtons_old() {
    	if(anySelected()) {
    		folderListButtons.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Hides the up, down and delete bar only when no row is selected; showListButtons does the
     * reverse.
     */
    public void hideListButtons() {
    	if(!anySelected()) {
    		folderListButtons.setVisibility(View.GONE);
    	}
    }
    
    public void showListButtons() {
    	if(anySelected()) {
    		folderListButtons.setVisibility(View.VISIBLE);
    	}
    }


	/**
	 * Redraws every folder's icon from its stored source behind a progress dialog, then refills
	 * the list.
	 */
	protected void refreshFolderIcons() {
		showDialog(DLG_PROGRESS);
		GoToApp.markReloadAll();
		// A Handler made here binds to the calling thread's looper, so the icon work in
		// handleMessage runs on the UI thread. The worker only waits 100 ms and posts START, which
		// gives the progress dialog time to appear.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.d(TAG, "handleMessage message.what=" + message.what);
				if (START.equals(message.obj))
				{
						// Main and child folders are both redrawn. A null bitmap keeps the old
						// icon, and a toast names the folder.
						List<Folder> list = Folder.getAllFolderList(MainFolderEditor.this);
						for (int i = 0; i < list.size(); i++)
						{
							try
							{
								Folder folder = list.get(i);
								Drawable drawable = getResources().getDrawable(R.drawable.icon);
								Bitmap bitmap = refreshFolderIcon(MainFolderEditor.this, drawable, folder);
								if (bitmap != null)
								{
									folder.icon = bitmap;
									FolderDBHelper dbHelper = new FolderDBHelper(MainFolderEditor.this);
									dbHelper.update(folder.toIconValue(), folder.id);
								}
								else
								{
									Toast.makeText(MainFolderEditor.this,
											"Could not load folder icon. Icon change ignored for " + folder.title,
											Toast.LENGTH_SHORT).show();
								}
							}
							catch (Throwable th)
							{
								// One folder's failure is logged, and the loop goes on to the
								// next.
								Log.e(TAG, "Error in refreshing folder icon", th);
							}
						}
				}
				// These run for any message, after the loop: child app-item icons are cleared with
				// -1 as the folder id, the progress dialog is discarded and the list is refilled.
				AppUtil.cleanupChidFolderAppItemIcon(MainFolderEditor.this, -1);
				MainFolderEditor.this.removeDialog(DLG_PROGRESS);
				MainFolderEditor.this.populateList();
				
			}

		};
	
		Thread thread2 = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException ex) {
					ex.printStackTrace();
				}
				Message message = handler.obtainMessage(1, START);
				handler.sendMessage(message);
			}
		};
		thread2.start();
	}

	public static Bitmap refreshFolderIcon(Context context, Drawable drawable, Folder folder)
	{
		Bitmap bitmap;
		String iconSource = folder.getIconSource();
		// sdcardFile must start the string, while the other keys may appear anywhere; the path is
		// everything after the first '='.
		if(iconSource.indexOf("sdcardFile") == 0)
		{
			String fileName = iconSource.substring(iconSource.indexOf('=')+1);
			bitmap = BitmapFactory.decodeFile(fileName);
			// A file wider or taller than 100 pixels gives null: 120x80 is rejected, and 100x100
			// is accepted.
			if(bitmap != null && (bitmap.getWidth() > 100 || bitmap.getHeight() > 100)) // bitmap size is too large
			{
				Log.e(TAG, "bitmap size is too large");
				bitmap = null;
			}
		}
		else if(iconSource.indexOf("oneApp") != -1)
		{
			// The app is looked up by the id after '='. Its activity icon is tried first, then its
			// application icon; if both are missing, the result is null.
			String infoId = iconSource.substring(iconSource.indexOf('=')+1);
			AppDBHelper dbHelper = new AppDBHelper(context);
			AppItem appItem = dbHelper.fetchApp(Integer.parseInt(infoId));
			try {
				bitmap = AppUtil.loadBitmap(context.getPackageManager().getActivityIcon(appItem.getIntent()));
			}
			catch(PackageManager.NameNotFoundException ex) {
				Log.e(TAG, "Could not load bitmap for appItem activity", ex);
				try {
					bitmap = AppUtil.loadBitmap(context.getPackageManager().getApplicationIcon(appItem.getPackageName()));
				}
				catch(PackageManager.NameNotFoundException ex1) {
					Log.e(TAG, "Could not load bitmap for appItem application", ex1);
					bitmap = null;
				}
			}
		}
		else if(iconSource.indexOf("appDrawable") != -1)
		{
			// format: appDrawable=<package>/<resource name>:<drawable id>
			String appDrawable = iconSource.substring(iconSource.indexOf('=')+1);
			// For pkg/res:7 this gives package pkg, resourceName res:7, id 7 and bare name res.
			String pkgName = appDrawable.substring(0, appDrawable.indexOf('/'));
			String resourceName = appDrawable.substring(appDrawable.indexOf('/')+1);
			String sourceDrawableId = resourceName.substring(resourceName.indexOf(':')+1);
			String resourceName1 = resourceName.substring(0, resourceName.indexOf(':'));
			int drawableId = Integer.parseInt(sourceDrawableId);
			try {
				Resources resources = context.getPackageManager().getResourcesForApplication(pkgName);
				String currentResourceName = resources.getResourceName(drawableId);
				// If the package no longer reports the stored name for the stored id, the id is
				// found again by the bare name as a drawable of that package.
				if(!resourceName.equals(currentResourceName + ":" + drawableId)) {
					drawableId = resources.getIdentifier(resourceName1, "drawable", pkgName);
				}
				bitmap = AppUtil.loadBitmap(resources.getDrawable(drawableId));
			}
			catch(PackageManager.NameNotFoundException ex) {
				Log.e(TAG, "Could not load bitmap for appItem activity, " + appDrawable, ex);
				bitmap = null;
			}
		}
		else {
			// Any other source, autoCreate included, is rebuilt from the folder's apps.
			bitmap = autoCreateFolderIcon(context, drawable, folder);
		}
		return bitmap;
	}

	/**
	 * Uses the same delayed-message pattern as refreshFolderIcons, but with no progress dialog. It
	 * creates a shortcut for each visible folder of the chosen type and logs and skips any that
	 * fail.
	 */
	protected void createFolderShortcuts(final int folderType) {
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.d(TAG, "handleMessage message.what=" + message.what);
				if (START.equals(message.obj))
				{
					List<Folder> list;
					if(folderType == Folder.MAIN) {
						list = Folder.getVisibleMainFolderList(MainFolderEditor.this);
					}
					else {
						list = Folder.getVisibleChildFolderList(MainFolderEditor.this);
					}
					for (int i = 0; i < list.size(); i++)
					{
						try
						{
							Folder folder = list.get(i);
							AppUtil.createFolderShortcut(MainFolderEditor.this, folder);
						}
						catch (Throwable th)
						{
							Log.e(TAG, "Error in creating folder shortcut", th);
						}
					}
				}
			}

		};
	
		Thread thread2 = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException ex) {
					ex.printStackTrace();
				}
				Message message = handler.obtainMessage(1, START);
				handler.sendMessage(message);
			}
		};
		thread2.start();
	}

	/**
	 * Builds a composite icon from up to four of the folder's app icons, sized from the given
	 * drawable; returns null on any failure.
	 */
	public static Bitmap autoCreateFolderIcon(Context context, Drawable drawable, Folder folder) {
		Bitmap bitmap = null;
		try {
			int folderId = folder.id;
			Log.d(TAG, "createFolderIcon");
			List<AppItem> list = AppUtil.getFourAppsForFolder(context, folderId);
			// Four slots. Slots past the folder's app count, or whose icons cannot be found, stay
			// null and are passed on as null.
			Bitmap[] bitmaps = new Bitmap[4];
			for(int i = 0; i < 4 ; i++) {
				if(i < list.size()) { 
					try {
						bitmaps[i] = AppUtil.loadBitmap(context.getPackageManager().getActivityIcon(list.get(i).getIntent()));
					}
					catch(PackageManager.NameNotFoundException ex) {
						Log.e(TAG, "Could not load bitmap for appItem activity", ex);
						try {
							bitmaps[i] = AppUtil.loadBitmap(context.getPackageManager().getApplicationIcon(list.get(i).getPackageName()));
						}
						catch(PackageManager.NameNotFoundException ex1) {
							Log.e(TAG, "Could not load bitmap for appItem application", ex1);
						}
					}
				}
			}
			// The size comes from the drawable passed in, which is cast to BitmapDrawable. For h =
			// 48, a child icon is given 48 and 48, and a main icon 72 and 24.
			int h = ((BitmapDrawable)drawable).getBitmap().getHeight();
			if(folder.isChildFolder()) {
				bitmap = AppUtil.createChildFolderTabIcon(h, h, bitmaps);
			}
			else {
				bitmap = AppUtil.createFolderTabIcon(3*h/2, h/2, bitmaps);
			}
		} catch (Exception th) {
			// Any exception, including a failed cast above, is logged, and null is returned.
			Log.e(TAG, "Error in creating folder icon", th);
		}
		return bitmap;
	}


	/**
	 * Inflates the folder menu; onOptionsItemSelected handles its items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.folder_menu, menu);
		
		return true;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not in the folder menu go to the superclass; all handled items return true.
    	boolean result = true;
		switch (item.getItemId()) {
		case R.id.mnuAdd: 
			// Same path as the add button: new-folder mode, then the edit dialog.
			editorAddNew = true;
    		showDialog(DLG_EDIT);
			break;
		case R.id.mnuLaunchFolder:
			showDialog(DLG_LAUNCH);
			break;
		case R.id.mnuNewAppFolder:
			showDialog(DLG_NEWAPP);
			break;
			
		case R.id.mnuResetFolders:
			showDialog(DLG_CONF);
			break;
			
		case R.id.mnuRefreshIcons:
			refreshFolderIcons();
			break;

		case R.id.mnuShortcutAll:
			showDialog(DLG_SHORTCUT_FOLDER_TYPE);
			break;

		case R.id.mnuHelpFolders:
			// Opens the help page in whatever activity handles a view intent for that address.
			Uri uri = Uri.parse("http://folders-help.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
       		startActivity(intent);
       		break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
    }

	/**
	 * Lets worker threads drive the UI: every callback posts its work to the UI thread through the
	 * editor.
	 */
	class ThreadListener {
		MainFolderEditor folderEditor;
		
		public ThreadListener(MainFolderEditor folderEditor) {
			this.folderEditor = folderEditor;
		}		
		/**
		 * Sets progressMessage before showDialog so that onPrepareDialog shows this text, and also
		 * shows it in a toast.
		 */
		public void onStart(final String msg) {
			folderEditor.runOnUiThread(new Runnable() {
				public void run() {
					progressMessage = msg;
					folderEditor.showDialog(DLG_PROGRESS);
					Toast.makeText(folderEditor, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Discards the cached progress dialog, refills the list and hides the button bar if
		 * nothing is selected.
		 */
		public void onComplete() {
			folderEditor.runOnUiThread(new Runnable() {
				public void run() {
					folderEditor.removeDialog(DLG_PROGRESS);
					folderEditor.populateList();
					folderEditor.hideListButtons();
				}
			});			
		}
		
		public void onError(final String msg) {
			folderEditor.runOnUiThread(new Runnable() {
				public void run() {
					folderEditor.removeDialog(DLG_PROGRESS);
					Toast.makeText(folderEditor, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		/**
		 * Shows a long toast only; the progress dialog is left as it is.
		 */
		public void onAlert(final String msg) {
			folderEditor.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(folderEditor, msg, Toast.LENGTH_LONG).show();
				}
			});			
		}
	}
	
	/**
	 * Warns with a toast, then starts IconService with tabId -1 and with isAllApps and resetIcon
	 * set to true.
	 */
	protected void callIconResetService() {
		Toast.makeText(this, "Profile pictures are downloaded by a background process. After a few minutes please do refresh to see the latest pictures.", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, IconService.class);
   	 	intent.putExtra("tabId", -1);
   	 	intent.putExtra("isAllApps", true);
   	 	intent.putExtra("resetIcon", true);
   	 	startService(intent);
	}
	
}
