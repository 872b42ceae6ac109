package com.dalsanor.gotoapp.folder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ChildFolderEditor used for adding or removing child folders 
 * for selected folder. 
 * 
 * Also manages assigning or deassigning an App to child folders. 
 */
public class ChildFolderEditor extends MainFolderEditor implements View.OnClickListener, AdapterView.OnItemClickListener {
  private static String TAG = "ChildFolderEditor";
  

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }


@Override
	public void setFolderType() {
	  folderType = Folder.CHILD;
	
	}


@Override
	public void populateList() {
	    // Also repeated in onResume, so the main tab stays off when this screen returns.
	    FolderEditorTabs.setMainTabOn(false);
	    if (folderListAdapter == null) {
				folderListAdapter = new FolderListAdapter(this, layoutInflater);
				listView.setAdapter(folderListAdapter);
			}
	    
	    //reloads the folder list on the UI thread
			runOnUiThread(new Runnable () {
        public void run() {		        
	    	//getting list of child folders
	        List<Folder> folders = (new FolderDBHelper(ChildFolderEditor.this)).fetchList(Folder.CHILD, false);
	        
	        //removing previous items in the list for appending new items
	        folderListAdapter.infoHolderList.clear();
	        
	        for (Folder folder : folders) {
				folderListAdapter.addItem(folder);
			}
	        

	        folderListAdapter.notifyDataSetChanged();
        }
      });  
			
	}

	@Override
	public void onResume() {
		 super.onResume();
		 FolderEditorTabs.setMainTabOn(false);		 
	}

	// create list of folder ids associated to editingItem app
	public void onAssignFolders(Context context, List<Folder> selectedFolder, AppItem editingItem){		
		try{
			List<Integer> folderIds = editingItem.getAllFoldersList();
			List<Integer> selectedFolderIds = new ArrayList<Integer>();
			for(Folder folder:selectedFolder){
				int folderId = folder.id;
				// The all-apps folder is never added here and never enters selectedFolderIds.
				if(folderId==GoToApp.ALL_APPS_FOLDER_ID) // can only assign to sub folder
					continue;
				selectedFolderIds.add(folderId);
				// Adds the app only to folders it is not already in. For example, current {2,3}
				// and selected {3,4} add 4, and the loop below deletes 2.
				if(!folderIds.contains(folderId))
					AppUtil.addToFolder(context, editingItem, folderId);
			}			
			for(int i=0;i<folderIds.size();i++){
				if(!selectedFolderIds.contains(folderIds.get(i))){
					int folderId = folderIds.get(i);
					AppUtil.deleteFromFolder(context, editingItem, folderId);
				}
			}
		
			// Runs after the adds and deletes so the stored field matches the final set.
			AppUtil.updateAllFoldersField(context, editingItem);
		}
		catch(Throwable t){
			// Adds or deletes done before a failure are kept; the error is only logged.
			Log.e(TAG, "Could not move to selected folder.", t);
		}
	}
  
}
