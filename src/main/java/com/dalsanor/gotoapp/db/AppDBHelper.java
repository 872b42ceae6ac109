/*
 * Keeps app records and their folder memberships in a local SQLite database with two tables: one
 * row per app, and an association table that links an app row to a folder with a position. All
 * instances share one static open helper, built by the first constructor call, so every read and
 * write goes to the same database file. Fetch methods build queries with SQLiteQueryBuilder, turn
 * rows into AppItem objects through createAppItem, and close their cursors in finally blocks; the
 * two query methods instead hand a cursor back to the caller. Inserts return -9 for a duplicate,
 * and the insert and update methods log failures and return -1 instead of throwing.
 */
package com.dalsanor.gotoapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.main.GoToApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data access for app records and their folder associations.
 */
public class AppDBHelper {
	
	private static final String DATABASE_NAME = "appinfonew.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases; version 2 is
	 * the one that added the drawable column.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Public because AppInfo.AppColumns.APP_ASSOC_COLUMNS qualifies shared column names with this
	 * table name.
	 */
	public static final String APP_INFO_TABLE = "appinfo1"; 
	private static final String FOLDER_APP_ASSOC_TABLE = "folderapps1";
	
	private static final String TAG = "AppDBHelper";
	/**
	 * Static, so it outlives any single AppDBHelper and is shared by all of them.
	 */
	private static DatabaseHelper dbHelper;
	/**
	 * Static, so folder labels are loaded at most once per process, on the first call to
	 * getAssocFolderLabels.
	 */
	private static boolean folderNameLoaded = false;
	private Context context;
	
	public AppDBHelper(Context context) {
		this.context = context;
		// Only the first construction creates the helper; later instances reuse it, and their
		// context is kept only for getContext and the folder label lookup.
		if(dbHelper == null){
			dbHelper = new DatabaseHelper(context);
		}
	}
	
	public Context getContext(){
		return context;
	}
	
    /**
     * Same as the four-argument form with the "new" and "free" filters both off.
     */
    public List<AppItem> fetchList(int folderId, String sortBy) {
    	return fetchList(folderId, sortBy, false, false);
    }
    /**
     * folderId = -1 if requesting the list of all the apps.
     */
    public List<AppItem> fetchList(int folderId, String sortBy, boolean showNew, boolean showFree) {
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        List<AppItem> list = new ArrayList<AppItem>();
        
        //select apps by display order
        if(sortBy == null){
        	// Default order: the all-apps list sorts by label, a folder sorts by its stored
        	// position.
        	if(folderId == -1){
        		sortBy = AppInfo.AppColumns.LABEL + " ASC";
        	}
        	else{
            	sortBy = AppInfo.FolderAppColumns.POSITION + " ASC";
            }
        }
        else if(folderId == -1 && sortBy.indexOf(AppInfo.FolderAppColumns.POSITION) != -1){
        	sortBy = AppInfo.AppColumns.LABEL + " ASC";
        }
        
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        	if(folderId == -1){
        		//all apps
        		builder.setTables(APP_INFO_TABLE);
        		// Keeps apps installed within the last seven days: installed must be greater than
        		// the current time minus DateUtils.WEEK_IN_MILLIS.
        		if(showNew){
        			// installed within the last week
        			builder.appendWhere(AppInfo.AppColumns.INSTALLED_DATE + ">" + (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS) + " ");
        		}
        		
        		if(showFree){
        			// Keeps apps with no folders. When the week filter is already appended, the
        			// clause is joined with AND, and the parentheses keep the OR inside it, giving
        			// "installed>T  AND (folders IS NULL OR folders='') ".
        			builder.appendWhere((showNew?" AND (":"(") + AppInfo.AppColumns.FOLDERS + " IS NULL OR " + AppInfo.AppColumns.FOLDERS + "='') ");
        		}
        		
        		// Builds the SQL text only so it can be logged; builder.query below builds and
        		// runs it again with the sort order.
        		String qry = builder.buildQuery(AppInfo.AppColumns.APP_COLUMNS, null, null, null, null, null);
        		Log.d("AppDBHelper", "*** query: " + qry);
        		cursor = builder.query(database, AppInfo.AppColumns.APP_COLUMNS, 
                		null, null, null, null, sortBy);
        	}
        	else{
        		//apps in the folder
        		builder.setTables(APP_INFO_TABLE + " LEFT OUTER JOIN " + FOLDER_APP_ASSOC_TABLE + " ON (" + APP_INFO_TABLE + "." + AppInfo.AppColumns._ID + " = " + FOLDER_APP_ASSOC_TABLE + "." + AppInfo.FolderAppColumns.INFO_ID + ")");
                // Filtering on the association's folder id keeps only apps that have an
                // association row for this folder, and it gives each one that row's position.
                builder.appendWhere(AppInfo.FolderAppColumns.FOLDER_ID + "=" + folderId);
        		cursor = builder.query(database, AppInfo.AppColumns.APP_ASSOC_COLUMNS, 
                		null, null, null, null, sortBy);
        	}
        	
            if (cursor.moveToFirst()) {
                do {
                	// Inactive apps are left out of both kinds of list.
                	if(cursor.getInt(cursor.getColumnIndex(AppInfo.AppColumns.STATUS)) != AppItem.STATUS_INACTIVE){
                		AppItem appItem = createAppItem(cursor, folderId);
                        // A row whose app id equals the requested folder id is dropped; for
                        // example, when listing folder 5, an app with appid 5 is not returned.
                        if(appItem.getAppId() != folderId){
                            fillAssocInfo(appItem, cursor, folderId);
                            list.add(appItem);
                        }
                	}
                   
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // Any failure is logged and the list built so far is returned, so callers may get an
            // empty or partial list but never an exception.
            Log.e(TAG, "Could not fetch app list.", ex);
        }
        finally{
        	// Runs even when the query throws; close accepts a null cursor.
        	close(cursor);
        }
        return list;
    }
    
    /**
     * Returns every app whose status equals AppItem.STATUS_INACTIVE, in no set order, each with
     * folder id -1.
     */
    public List<AppItem> fetchAllInActiveApps() {
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        List<AppItem> list = new ArrayList<AppItem>();
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		//all apps
    		builder.setTables(APP_INFO_TABLE);
    		builder.appendWhere(AppInfo.AppColumns.STATUS + "=" + AppItem.STATUS_INACTIVE + " ");
    		
    		cursor = builder.query(database, AppInfo.AppColumns.APP_COLUMNS, 
            		null, null, null, null, null);
      	
            if (cursor.moveToFirst()) {
                do {
                	AppItem appItem = createAppItem(cursor, -1);
                    list.add(appItem);    
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not fetch inactive app list.", ex);
        }
        finally{
        	close(cursor);
        }
        return list;
    }

    /**
     * Looks up one app by its primary key. Returns null when no row matches or the query fails.
     */
    public AppItem fetchApp(int id){
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
        	
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(APP_INFO_TABLE);
    		cursor = builder.query(database, AppInfo.AppColumns.APP_COLUMNS, 
            		"_id=?", new String[]{String.valueOf(id)}, null, null, AppInfo.AppColumns.LABEL + " ASC");
    		
            if (cursor.moveToFirst()) {
                return createAppItem(cursor, -1);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not fetch app list.", ex);
        }
        finally{
        	close(cursor);
         }
        return null;
    }
    
    /**
     * Returns the apps whose package name begins with "child.folder", sorted by label; LIKE with a
     * trailing % is a prefix match.
     */
    public List<AppItem> fetchFolderTypeAppList() {
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        List<AppItem> list = new ArrayList<AppItem>();
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(APP_INFO_TABLE);
    		cursor = builder.query(database, AppInfo.AppColumns.APP_COLUMNS, 
            		AppInfo.AppColumns.PACKAGE + " LIKE 'child.folder%'", null, null, null, AppInfo.AppColumns.LABEL + " ASC");
    		
            if (cursor.moveToFirst()) {
                do {
                	AppItem appItem = createAppItem(cursor, -1);
                    list.add(appItem);    
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not fetch app list.", ex);
        }
        finally{
        	close(cursor);
        }
        return list;
    }
	/**
	 * Returns an open cursor over the app/association join, which the caller must close. A null
	 * projection makes SQLiteQueryBuilder select every column named in projectionMap, mapped to
	 * the SQL expression given there.
	 */
	public Cursor query(Map<String, String> projectionMap, int folderId, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(APP_INFO_TABLE + " LEFT OUTER JOIN " + FOLDER_APP_ASSOC_TABLE + " ON (" + APP_INFO_TABLE + "." + AppInfo.AppColumns._ID + " = " + FOLDER_APP_ASSOC_TABLE + "." + AppInfo.FolderAppColumns.INFO_ID + ")");
		
		
		qb.setProjectionMap(projectionMap);
		//if it is all apps folder, just return them.
		if(folderId != -1 && folderId != GoToApp.ALL_APPS_FOLDER_ID){
			qb.appendWhere(AppInfo.FolderAppColumns.FOLDER_ID + "=" + folderId);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(
			db,	    // The database to query
		    null,	    // The columns to return from the query
		    null,	    // The columns for the where clause
		    null,	    // The values for the where clause
		    null,	    // don't group the rows
		    null,	    // don't filter by row groups
		    sortOrder != null ? sortOrder : AppInfo.FolderAppColumns.POSITION + " ASC"// The sort order
		);
		
		return c;
	}
	
	/**
	 * Builds a label search result as an in-memory cursor. Its columns are the keys of
	 * projectionMap, in the map's key order.
	 */
	public Cursor query(Map<String, String> projectionMap, String searchText) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(APP_INFO_TABLE);
		
		
		qb.setProjectionMap(projectionMap);
		// Null or blank text adds no filter, so every app is listed in label order.
		if(searchText != null && searchText.trim().length() > 0){
			qb.appendWhere(AppInfo.AppColumns.LABEL + " LIKE ");
			// appendWhereEscapeString quotes the text as an SQL string literal. The % on each side
			// turns it into a substring match, so "cam" matches any label containing "cam"
			// (case-insensitive for ASCII in SQLite's LIKE).
			qb.appendWhereEscapeString("%" + searchText + "%");
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(
			db,	    // The database to query
		    null,	    // The columns to return from the query
		    null,	    // The columns for the where clause
		    null,	    // The values for the where clause
		    null,	    // don't group the rows
		    null,	    // don't filter by row groups
		    AppInfo.AppColumns.LABEL + " ASC"// The sort order
		);
		
		// Values are read by these key names, so each key must also be a column name in the query
		// result, usually through an alias in the map.
		String[] colNames = projectionMap.keySet().toArray(new String[0]);
		MatrixCursor mc = new MatrixCursor(colNames);
		String [] items = null;
		while(c.moveToNext()){
			items = new String[colNames.length];
			for(int i=0; i < items.length; i++){
				items[i] = c.getString(c.getColumnIndex(colNames[i]));
				// the second suggestion line shows the labels of the app's folders
				if("suggest_text_2".equals(colNames[i])){
					items[i] = getAssocFolderLabels(items[i]);
				}
			}
			
			mc.addRow(items);
			
			for(int i=0; i < items.length; i++){
				System.out.println(colNames[i] + ": " + items[i]);
			}
		}
		// The source cursor is closed here; the caller gets only the MatrixCursor copy.
		c.close();
		return mc;
	}
	
	/**
	 * Turns a comma-separated folder id string into labels joined by ", ". For example, "3,7"
	 * becomes the label of folder 3, then ", ", then the label of folder 7. Null or empty input
	 * gives "".
	 */
	private String getAssocFolderLabels(String folderIds){
		StringBuilder buf = new StringBuilder();
		if(folderIds != null && folderIds.length() > 0){
			// Calls Folder.getAllFolderList once before Folder.FOLDER_LABELS is first read here.
			if(!folderNameLoaded){
				Folder.getAllFolderList(context);
				folderNameLoaded = true;
			}
			String[] ids = folderIds.split(",");
			String lbl = null;
			for(int i=0; i < ids.length; i++){
				if(i != 0){
					buf.append(", ");
				}
				
				// Each piece must be a bare integer: Integer.valueOf throws NumberFormatException
				// on text such as " 7" or "".
				lbl = Folder.FOLDER_LABELS.get(Integer.valueOf(ids[i]));
				// An unknown id, or a stored "null" label, adds no text, but the separator is
				// still written, so "3,9" with 9 unknown gives the label of folder 3 followed by
				// ", ".
				if(lbl != null && !"null".equals(lbl)){
					buf.append(lbl);
				}
			}
		}
		return buf.toString();
	}
	
    /**
     * Sets item.icon from the icon blob stored for item's id. When the row is missing or the blob
     * is null, the item's icon is left as it was.
     */
    public void loadIcon(AppItem item){
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(APP_INFO_TABLE);
    		builder.appendWhere(AppInfo.AppColumns._ID + "=" + item.getId());
    		cursor = builder.query(database, new String[]{AppInfo.AppColumns.ICON, 
            		AppInfo.AppColumns.LABEL, AppInfo.AppColumns.APP_ID, AppInfo.AppColumns._ID}, 
            		null, null, null, null, null);
    		
            if (cursor.moveToFirst()) {
                do {
        
                	byte[] bitmap_blob = cursor.getBlob(cursor.getColumnIndex(AppInfo.AppColumns.ICON));
                	if(bitmap_blob != null){
                		item.icon = BitmapFactory.decodeByteArray(bitmap_blob, 0, bitmap_blob.length);
                	}
                	
                	cursor.getString(cursor.getColumnIndex(AppInfo.AppColumns.LABEL));
                	cursor.getInt(cursor.getColumnIndex(AppInfo.AppColumns.APP_ID));
                    
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not load app icon.", ex);
        }
        finally{
        	close(cursor);
        }
    }
    
    /**
     * Returns the decoded icon for an app row id. Returns null when there is no row, the blob is
     * null, or the query fails; decodeByteArray also returns null for bytes it cannot decode.
     */
    public Bitmap fetchIcon(int id){
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(APP_INFO_TABLE);
    		builder.appendWhere(AppInfo.AppColumns._ID + "=" + id);
    		cursor = builder.query(database, new String[]{AppInfo.AppColumns.ICON}, 
            		null, null, null, null, null);
    		
            if (cursor.moveToFirst()) {
                byte[] bitmap_blob = cursor.getBlob(cursor.getColumnIndex(AppInfo.AppColumns.ICON));
            	if(bitmap_blob == null){
            		return null;
            	}
            	return BitmapFactory.decodeByteArray(bitmap_blob, 0, bitmap_blob.length);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not load app icon.", ex);
        }
        finally{
        	close(cursor);
        }
        return null;
    }    
    
	/**
	 * Adds an app row and returns its new id. App id, package and intent are required: a missing
	 * one throws IllegalArgumentException, which the catch below turns into -1.
	 */
	public long insert(ContentValues values) {
		 
		long id = -1;
		 try{
			if (!values.containsKey(AppInfo.AppColumns.APP_ID)) {
		    	  throw new IllegalArgumentException("APP ID is missing from the insert call");
		    }
			
		    if (!values.containsKey(AppInfo.AppColumns.PACKAGE)) {
				throw new IllegalArgumentException("Package is missing from the insert call");
			}
		    
		    if (!values.containsKey(AppInfo.AppColumns.INTENT)) {
				throw new IllegalArgumentException("Intent is missing from the insert call");
			}
		    
		    // Duplicates are detected by identical intent text alone, whatever the other values
		    // are.
		    if(exists(APP_INFO_TABLE, AppInfo.AppColumns.INTENT + "=?", new String[]{String.valueOf(values.get(AppInfo.AppColumns.INTENT))})){
		    	Log.e(TAG, "Attempt to insert existing app was detected. Values=" + values);
		    	// -9 signals an already existing record
		    	return -9L;
		    }
			
			// One timestamp fills every missing date, so installed, created and modified match for
			// a new row.
			Long now = Long.valueOf(System.currentTimeMillis());
			
			if (values.containsKey(AppInfo.AppColumns.INSTALLED_DATE) == false) {
				values.put(AppInfo.AppColumns.INSTALLED_DATE, now);
			}
			if (values.containsKey(AppInfo.AppColumns.CREATED_DATE) == false) {
				values.put(AppInfo.AppColumns.CREATED_DATE, now);
			}
	
			if (values.containsKey(AppInfo.AppColumns.MODIFIED_DATE) == false) {
				values.put(AppInfo.AppColumns.MODIFIED_DATE, now);
			}
			
			if (values.containsKey(AppInfo.AppColumns.LABEL) == false) {
				// A missing label becomes the system's "untitled" string.
				values.put(AppInfo.AppColumns.LABEL, Resources.getSystem().getString(android.R.string.untitled));
			}
	
			SQLiteDatabase db = dbHelper.getWritableDatabase();
	
			// The intent column is the null-column hack, which SQLite needs only for an empty
			// ContentValues; the checks above make sure values is never empty.
			id = db.insert(APP_INFO_TABLE, AppInfo.AppColumns.INTENT, values);
		}
		catch(Throwable t){
			Log.e(TAG, "Could not insert record.", t);
		}
		// -1 when a required key is missing, when anything throws, or when SQLiteDatabase.insert
		// itself reports failure.
		return id;
	}
	
	/**
	 * Returns true if at least one row of table matches the selection. Exceptions are not caught
	 * and reach the caller; the cursor is still closed.
	 */
	public boolean exists(String table, String selection, String[] selectArgs){
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query(table, new String[]{AppInfo.AppColumns._ID}, selection, selectArgs, null, null, null);
	    	if(cursor != null){
	    		if(cursor.getCount() > 0){
	    			return true;
	    		}
	    	}
	    	
		}
		finally{
			close(cursor);
		}
		return false;
	}

    /**
     * Updates the single app row with this primary key.
     */
    public int update(ContentValues v, long id){
    	return update(v, AppInfo.AppColumns._ID + "=?", new String[]{String.valueOf(id)});
    }
    
	/**
	 * Returns the number of rows changed, or -1 if the update throws.
	 */
	public int update(ContentValues v, String selection, String[] selectionArgs) {
		
		int updCnt = -1;

		try {
			Long now = Long.valueOf(System.currentTimeMillis());
			// Make sure that the modified date is set
			if (v.containsKey(AppInfo.AppColumns.MODIFIED_DATE) == false) {
				// Stamps the modification time unless the caller supplied one; the caller's
				// ContentValues is changed in place.
				v.put(AppInfo.AppColumns.MODIFIED_DATE, now);
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			updCnt = db.update(APP_INFO_TABLE, v, selection, selectionArgs);
		} catch (Exception e) {
			Log.e(TAG, "Could not udate record");
		}
		return updCnt;
	}
	
	//delete all the apps from GoToApp
    public int deleteAll(){
    	// Deletes every association row first and then every app row; the return value counts only
    	// the app rows.
    	Log.d(TAG, "deleteAll app record from GoToApp");
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	db.delete(FOLDER_APP_ASSOC_TABLE, null, null);
		int ret = db.delete(APP_INFO_TABLE, null, null);
		return ret;
    }
	
    /**
     * Removes matching app rows only; association rows are not touched here.
     */
    public int deleteApp(String selection, String[] selectionArgs){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	int cnt = db.delete(APP_INFO_TABLE, selection, selectionArgs);
    	return cnt;
    }

    /**
     * Reads label, package, _id, folders, app id and intent by column name, so the cursor must
     * contain all six; APP_COLUMNS and APP_ASSOC_COLUMNS both do.
     */
    private AppItem createAppItem(Cursor c, int folderId){
    	AppItem appItem = new AppItem(c.getString(c.getColumnIndex(AppInfo.AppColumns.LABEL)), 
          		c.getString(c.getColumnIndex(AppInfo.AppColumns.PACKAGE)),
          		c.getInt(c.getColumnIndex(AppInfo.AppColumns._ID)));
    	
    	appItem.setAllFolders(c.getString(c.getColumnIndex(AppInfo.AppColumns.FOLDERS)));
    	
    	// -1 marks an item that was not loaded for a particular folder.
    	appItem.setFolderId(folderId);
    	appItem.setAppId(c.getInt(c.getColumnIndex(AppInfo.AppColumns.APP_ID)));
    	
    	appItem.setIntentUrl(c.getString(c.getColumnIndex(AppInfo.AppColumns.INTENT)));
    	
    	return appItem;
    }
    
    private void fillAssocInfo(AppItem appItem, Cursor c, int folderId){
    	//App could be in some folder as well as none of folder. The "all apps" list (-1) has no position.
    	if(folderId != -1){
    		appItem.setFolderId(folderId);
    		// Only the folder join projects position, which is why this is skipped for -1.
    		appItem.setOrderNumber(c.getInt(c.getColumnIndex(AppInfo.FolderAppColumns.POSITION)));
    		
    	}
    }
    
    ///////////////////////////////////////// ASSOCIATE METHODS ////////////////////////////////////////////
    
    public long insertAssoc(ContentValues v) {
    	// Adds an app-to-folder link and returns its row id. A missing info id throws and yields
    	// -1; an existing pair of info id and folder id yields -9.
    	long id = -1;
		try {
			if (!v.containsKey(AppInfo.FolderAppColumns.INFO_ID)) {
		    	  throw new IllegalArgumentException("App Info id is missing from insert call");
		    }
			if(exists(FOLDER_APP_ASSOC_TABLE, AppInfo.FolderAppColumns.INFO_ID + "=? AND " + AppInfo.FolderAppColumns.FOLDER_ID + "=?",
					new String[]{String.valueOf(v.get(AppInfo.FolderAppColumns.INFO_ID)), 
								 String.valueOf(v.get(AppInfo.FolderAppColumns.FOLDER_ID))})){
				Log.e(TAG, "The app was already added to the folder " + v);
				
				// -9 signals an already existing record
				return -9L;
			}
			// A link with no position gets 0.
			if (!v.containsKey(AppInfo.FolderAppColumns.POSITION)) {
				v.put(AppInfo.FolderAppColumns.POSITION, Integer.valueOf(0));
			}
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			id = db.insert(FOLDER_APP_ASSOC_TABLE, AppInfo.FolderAppColumns.APP_ID, v);
		} catch (Exception e) {
			Log.e(TAG, "Could not insert record");
		}
		return id;
	}
    
    /**
     * When the values have no position, position is set to 0, so an update that leaves it out also
     * resets the stored order of every matched row.
     */
    public int updateAssoc(ContentValues values, String selection, String[] selectArgs){
		int updCnt = -1;
		try {
			if (!values.containsKey(AppInfo.FolderAppColumns.POSITION)) {
				values.put(AppInfo.FolderAppColumns.POSITION, Integer.valueOf(0));
			}
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			updCnt = db.update(FOLDER_APP_ASSOC_TABLE, values, selection, selectArgs);
		} catch (Exception e) {
			Log.e(TAG, "Could not udate record");
		}
		return updCnt;
	}
    
	/**
	 * Returns the folder ids of every association row for one app row id, in no set order; the
	 * list is empty when there are none or the query fails.
	 */
	public List<Integer> fetchAssocFolderList(int infoId){
		SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        List<Integer> folderList = new ArrayList<Integer>();
        try {
        	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    		builder.setTables(FOLDER_APP_ASSOC_TABLE);
    		cursor = builder.query(database, new String[]{AppInfo.FolderAppColumns.FOLDER_ID},
            		AppInfo.FolderAppColumns.INFO_ID + "=?", new String[]{String.valueOf(infoId)}, null, null, null);
    		
            if (cursor.moveToFirst()) {
                do {
        
                	folderList.add(Integer.valueOf(cursor.getInt(0)));
                    
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not fetch associated folder list.", ex);
        }
        finally{
        	close(cursor);
        }
        return folderList;
	}
	
    public int deleteAssoc(String selection, String[] selectionArgs){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		int ret = db.delete(FOLDER_APP_ASSOC_TABLE, selection, selectionArgs);
    	return ret;
    }
    
    /**
     * Removes every association for one folder; app rows and their folders column are left
     * unchanged.
     */
    public int deleteAllAssoc(int folderId){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	int ret = db.delete(FOLDER_APP_ASSOC_TABLE, AppInfo.FolderAppColumns.FOLDER_ID + "=" + folderId, null);
    	return ret;
    }
    
    /**
     * Accepts null and logs any close error instead of throwing, so callers can use it in finally
     * blocks.
     */
    private void close(Cursor cursor){
    	if(cursor != null){
    		try{
    			cursor.close();
    		}
    		catch(Exception e){
    			Log.e(TAG, "Could not close cursor", e);
    		}
    	}
    }
    
    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens the appinfonew.db file through SQLiteOpenHelper, which creates the file or
         * upgrades it to DATABASE_VERSION on the first getReadableDatabase or getWritableDatabase
         * call.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file does not exist yet, and creates both tables at the
        	// current schema. New app rows get status 1 unless a status is given.
        	Log.w(TAG, "Database table created for GoToApp appInfo, " + APP_INFO_TABLE);
            db.execSQL("CREATE TABLE " + APP_INFO_TABLE + " (" 
            		+ AppInfo.AppColumns._ID + " INTEGER PRIMARY KEY,"
                    + AppInfo.AppColumns.APP_ID + " INTEGER,"
                    + AppInfo.AppColumns.LABEL + " TEXT,"
                    + AppInfo.AppColumns.ICON + " BLOB,"
                    + AppInfo.AppColumns.DRAWABLE + " TEXT,"
                    + AppInfo.AppColumns.PACKAGE + " TEXT,"
                    + AppInfo.AppColumns.INTENT + " TEXT,"
                    + AppInfo.AppColumns.FOLDERS + " TEXT,"
                    + AppInfo.AppColumns.STATUS + " INTEGER  DEFAULT 1,"
                    + AppInfo.AppColumns.INSTALLED_DATE + " INTEGER,"
                    + AppInfo.AppColumns.CREATED_DATE + " INTEGER,"
                    + AppInfo.AppColumns.MODIFIED_DATE + " INTEGER"
                    + ");");
            
            Log.w(TAG, "Database table created for GoToApp folders, " + FOLDER_APP_ASSOC_TABLE);
            // Links an app row (infoid) to a folder, with a position used to order apps inside
            // that folder.
            db.execSQL("CREATE TABLE " + FOLDER_APP_ASSOC_TABLE + " (" 
            		+ AppInfo.FolderAppColumns._ID + " INTEGER PRIMARY KEY,"
                    + AppInfo.FolderAppColumns.FOLDER_ID + " INTEGER,"
                    + AppInfo.FolderAppColumns.INFO_ID + " INTEGER,"
                    + AppInfo.FolderAppColumns.APP_ID + " INTEGER,"
                    + AppInfo.FolderAppColumns.POSITION + " INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The only step defined is from 1 to 2: adding the drawable column. Databases created
            // at version 2 already have it from onCreate.
            if(oldVersion == 1){
            	db.execSQL("ALTER TABLE " + APP_INFO_TABLE + "  ADD COLUMN " + AppInfo.AppColumns.DRAWABLE + "  TEXT ");
            }
            
        }
    }
    
}
