package com.dalsanor.gotoapp.folder;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper for dealing with the GoToApp folder table in the SQLite database
 * that's shared by both user and admin apps.
 * <BR>
 * These are the fields that are tracked:
 * <BR><B>_ID</B>: (DBID - primary key) auto incremented for each row<BR>
 * <B>LABEL</B>: (NTNAME - TEXT) Folder label to appear on single link<BR>
 * <B>ICON</B>:  (NTICON - blob) Icon shown for the folder<BR>
 * <B>ICON_SOURCE</B>: (TEXT) Resource name of source for the icon<BR>
 * <B>POSITION</B>: (NTORDER - INTEGER) Order number to place folder icon<BR>
 * <B>VISIBLE</B>: (VISIBLE - INTEGER) Indicates if the folder is visible<BR>
 * <B>FOLDER_TYPE</B>: (1=main ; 2=child - INTEGER) What type of folder is this<BR>
 * <B>CREATED_DATE</B>: (INTEGER) When this entry was first created<BR>
 * <B>MODIFED_DATE</B>: (INTEGER) The date when this entry was modified
 */
public class FolderDBHelper {
	/**
	 * One helper is shared by every instance in the process. It is built from the first Context
	 * passed in, and later constructors reuse it.
	 */
	private static final String TAG = "AppDBHelper";
	private static final String DATABASE_NAME = "folderinfo.db";
	private static final int DATABASE_VERSION = 3;
	private static final String FOLDER_TABLE_NAME = "folderinfo4";
	private static DatabaseHelper mOpenHelper;

	public FolderDBHelper(Context context) {
	    if (mOpenHelper == null) {
	        mOpenHelper = new DatabaseHelper(context);
	    }
	}

	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Query from database
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FOLDER_TABLE_NAME);

		String orderBy;
		// A null or empty sort order falls back to the default order.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = FolderInfo.Constants.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, orderBy);

		return c;
	}

	/**
	 * This method fetches a list of folders, excluding the icon bytes, to minimize the use this for performance reasons
	 * Note: you may not use the returned folders if you need icon bytes, use fetch(folderId) instead.
	 * @param folderType
	 *            - Type of folders to gather, or -1 for all types
	 * @param visibleOnly
	 *            - Whether to gather only visible folders
	 * @return A list of all the folders that were retrieved
	 */
	public synchronized List<Folder> fetchList(int folderType, boolean visibleOnly) {
		List<Folder> parentList = new ArrayList<Folder>();

		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(FOLDER_TABLE_NAME);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			Cursor cursor;
			if (visibleOnly)
				if (folderType == -1)	// gather all visible folders
					cursor = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS, FolderInfo.FolderColumns.VISIBLE + "=?", new String[] { String.valueOf(Folder.VISIBLE) }, null, null, FolderInfo.FolderColumns.POSITION + " ASC");
				else // gather only visible folder of a certain folder type
					cursor = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS, FolderInfo.FolderColumns.FOLDER_TYPE + "=? AND " + FolderInfo.FolderColumns.VISIBLE + "=?", new String[] { String.valueOf(folderType), String.valueOf(Folder.VISIBLE) }, null, null, FolderInfo.FolderColumns.POSITION + " ASC");
			else if (folderType == -1)		// gather all folders regardless of visibility
				cursor = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS, null, null, null, null, FolderInfo.FolderColumns.POSITION + " ASC");
			else	// gather all folders regardless of visibility of a certain folder type
				cursor = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS, FolderInfo.FolderColumns.FOLDER_TYPE + "=?", new String[] { String.valueOf(folderType) }, null, null, FolderInfo.FolderColumns.POSITION + " ASC");
			if (cursor.moveToFirst()) {
				do {
					Folder folder = new Folder(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					fill(folder, cursor);
					parentList.add(folder);
				}
				while (cursor.moveToNext());
			}
			close(cursor);
			close(db);
		}
		catch (Throwable th) {
			Log.e(TAG, "Error in fecthList.", th);
		}
		return parentList;
	}

	/**
	 * This method fetches a single folder by its ID
	 * 
	 * @param folderId
	 *            - ID of the folder
	 * @return A folder object
	 */
	public Folder fetch(long folderId) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FOLDER_TABLE_NAME);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The id is a long, so concatenating it yields only a number in the where clause.
		qb.appendWhere(BaseColumns._ID + "=" + folderId);
		Cursor c = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS, null, null, null, null, null);
		Folder folder = null;
		if (c.moveToFirst()) {
			folder = new Folder(c.getInt(c.getColumnIndex(BaseColumns._ID)));
			fill(folder, c);
		}
		close(c);
		close(db);
		return folder;
	}

	/**
	 * This method retrieves a folder by its name.
	 * @param folderName
	 *            - name of the folder
	 * @return A folder object
	 */
	public Folder fetch(String folderName) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FOLDER_TABLE_NAME);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS,
				FolderInfo.FolderColumns.LABEL + "=?", new String[] { folderName }, null, null, null);
		Folder folder = null;
		if (c.moveToFirst())
		{
			folder = new Folder(c.getInt(c.getColumnIndex(BaseColumns._ID)));
			fill(folder, c);
		}
		close(c);
		close(db);
		return folder;
	}

	/**
	 * This method retrieves the date the earliest folder was created.
	 * @return the earliest creation date, or the current date if there are no folders.
	 */
	public Date getInstallDate() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FOLDER_TABLE_NAME);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// CREATED_DATE ascending puts the earliest row first. The value is stored as epoch
		// milliseconds by insert, so it is parsed back as a long.
		Cursor cursor = qb.query(db, new String[]{BaseColumns._ID, FolderInfo.FolderColumns.LABEL, FolderInfo.FolderColumns.CREATED_DATE}, null, null, null, null, FolderInfo.FolderColumns.CREATED_DATE);
		if (cursor.moveToFirst()) {
			return new Date(Long.valueOf(cursor.getString(cursor
					.getColumnIndex(FolderInfo.FolderColumns.CREATED_DATE))));
		}
		return new Date();
	}

	/**
	 * This method loads a folder from the DB, but doesn't load the icon
	 * 
	 * @param folder
	 *            - Current folder that will be populated by the load method.
	 */
	public void load(Folder folder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FOLDER_TABLE_NAME);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		qb.appendWhere(BaseColumns._ID + "=" + folder.id);
		Cursor c = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS,
				null, null, null, null, null);
		if (c.moveToFirst()) {
			fill(folder, c);
		}
		close(c);
		close(db);
	}

	/**
	 * This method fetches an icon of a given icon from the DB; since it's a memory-intensive get, leave it out of the folder fetchList() and just use this when you want it.
	 * 
	 * @param folder
	 *            - Current folder containing the resource icon we want.
	 */
	public void loadIcon(Folder folder) {
		Cursor cursor = null;
		try
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(FOLDER_TABLE_NAME);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			qb.appendWhere(BaseColumns._ID + "=" + folder.id);
			cursor = qb.query(db, new String[] { FolderInfo.FolderColumns.ICON }, null, null, null, null, null);
			if (cursor.moveToFirst())
			{
				byte[] buffer = cursor.getBlob(cursor.getColumnIndex(FolderInfo.FolderColumns.ICON));
				// With no row or a NULL blob, the folder's current icon is left as it is. Bytes
				// that cannot be decoded give a null bitmap.
				if (buffer != null) {
					folder.icon = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				}
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Could not load app icon.", t);
		}
		finally
		{
			close(cursor);
		}
	}

	private void fill(Folder folder, Cursor c) {
		// The icon column is never read here. Folders filled this way keep whatever icon they
		// already had until loadIcon is called.
		folder.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		folder.title = c.getString(c.getColumnIndex(FolderInfo.FolderColumns.LABEL));
		folder.folderType = c.getInt(c.getColumnIndex(FolderInfo.FolderColumns.FOLDER_TYPE));
		folder.visible = c.getInt(c.getColumnIndex(FolderInfo.FolderColumns.VISIBLE));
		folder.orderNumber = c.getInt(c.getColumnIndex(FolderInfo.FolderColumns.POSITION));
		folder.setIconSource(c.getString(c.getColumnIndex(FolderInfo.FolderColumns.ICON_SOURCE)));
		// Every read that goes through fill also refreshes the shared id-to-title map, so labels
		// stay current for any id fetched or listed here.
		Folder.FOLDER_LABELS.put(folder.id, folder.title);
	}

	/**
	 * This method inserts a row into the database
	 * 
	 * @param values
	 *            - The value to inserted into the database
	 * @return The row ID of the inserted row, -9 if the label already exists, -1 if it fails
	 */
	public long insert(ContentValues values) {
		long rowId = -1;
		SQLiteDatabase db = null;
		try {
			// check if folder label already exists
			if (values.containsKey(FolderInfo.FolderColumns.LABEL)) {
				String val = String.valueOf(values.get(FolderInfo.FolderColumns.LABEL));
				// A duplicate label is rejected before any write, so the -9 result means no row
				// was added.
				if (this.exists(FolderInfo.FolderColumns.LABEL + "=?", new String[]{ val }) == true)
					return -9;
			} else {
				// A missing label gets the system "untitled" string.
				values.put(FolderInfo.FolderColumns.LABEL, Resources.getSystem().getString(
						android.R.string.untitled));
			}
			
			if (!values.containsKey(FolderInfo.FolderColumns.POSITION)) {
				int folderType = (Integer)values.get(FolderInfo.FolderColumns.FOLDER_TYPE);
				// The position becomes the count of folders of this type plus one. For example,
				// three main folders give the new one position 4. If FOLDER_TYPE is also absent,
				// the Integer unboxing throws, and insert returns -1.
				values.put(FolderInfo.FolderColumns.POSITION, fetchMaxOrderNumber(folderType)+1);
			}

			// One timestamp is used for both dates, so a new row starts with created equal to
			// modified.
			Long now = Long.valueOf(System.currentTimeMillis());

			if (!values.containsKey(FolderInfo.FolderColumns.CREATED_DATE)) {
				values.put(FolderInfo.FolderColumns.CREATED_DATE, now);
			}

			if (!values.containsKey(FolderInfo.FolderColumns.MODIFIED_DATE)) {
				values.put(FolderInfo.FolderColumns.MODIFIED_DATE, now);
			}

			db = mOpenHelper.getWritableDatabase();
			rowId = db.insert(FOLDER_TABLE_NAME, FolderInfo.FolderColumns.LABEL, values);
		} catch (Exception e) {
			Log.e(TAG, "Could not insert record");
		} finally {
			close(db);
		}
		return rowId;
	}

	/**
	 * This method checks the db to see if the folder already exists
	 * 
	 * @param where
	 *            - What part of the table are we checking
	 * @param selectArgs
	 *            - The value that was passed in
	 * @return True if the value already exists, false if it doesnt exist
	 */
	public boolean exists(String where, String[] selectArgs) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + BaseColumns._ID + " FROM "
					+ FOLDER_TABLE_NAME + " WHERE " + where, selectArgs);
			// A query error also yields false, so callers cannot tell an error from no match. The
			// where text is appended as is, and values must come through selectArgs.
			if (cursor == null || cursor.getCount() <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Could not check for record existence.");
			return false;
		} finally {
			close(cursor);
			close(db);
		}
	}

	/**
	 * This method counts the folders of the given type; the count is used
	 * to place a new folder after the existing ones
	 * @return int - number of folders of the given type
	 */
	public int fetchMaxOrderNumber(int folderType) {
		int result = 0;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + BaseColumns._ID + " FROM "
					+ FOLDER_TABLE_NAME
					+ " WHERE " + FolderInfo.FolderColumns.FOLDER_TYPE + "=?"
					, new String[] { String.valueOf(folderType)}
						);
			if (cursor == null) {
				return result;
			}
			// This is a count, not the largest position. It only equals the maximum while
			// positions run 1..n, which reorderFolders restores after deletes.
			return cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG, "Could not check for record existence.", e);
			return result;
		} finally {
			close(cursor);
			close(db);
		}
	}
	
	public void reorderFolders() {
		reorderFolders(Folder.MAIN);	// for main folders
		reorderFolders(Folder.CHILD);	// for child folders
	}

	/**
	 * This method reapportions all the order numbers into sequential order;
	 * it's useful for deleting folders (if the position field is used for layout)
	 */
	public void reorderFolders(int folderType) {
		Log.d(TAG, "reorderFolders invoked");
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(FOLDER_TABLE_NAME);
			qb.appendWhere(FolderInfo.FolderColumns.FOLDER_TYPE + "=" + folderType);
			cursor = qb.query(db, FolderInfo.FolderColumns.ALL_COLUMNS,
					null, null, null, null, FolderInfo.FolderColumns.POSITION + " ASC");
			// Rows are renumbered 1..n in their current position order. For example, positions 2,
			// 5, 9 become 1, 2, 3. The ContentValues is reused because it holds only POSITION, so
			// each update changes nothing else.
			int ord = 1, id;
			ContentValues cv = new ContentValues();
			
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					cv.put(FolderInfo.FolderColumns.POSITION, ord++);
					db.update(FOLDER_TABLE_NAME, cv, BaseColumns._ID + "=?", new String[]{ String.valueOf(id) });
				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {
			Log.e(TAG, "Could not reorderFolders", ex);
		} finally {
			close(cursor);
			close(db);
		}
	}

	/**
	 * This method closes a cursor
	 * 
	 * @param cursor
	 *            - The cursor that will be closed
	 */
	public void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The shared database connection is kept open, so this does nothing
	 * 
	 * @param db
	 *            - The database connection
	 */
	public void close(SQLiteDatabase db) {
	}

	public int deleteById(int id) {
		// A missing id returns 0 without deleting or renumbering anything.
		Folder folder = fetch(id);
		if (folder != null) {
			return delete(BaseColumns._ID + "=?", new String[] { String.valueOf(id) });
		}
		return 0;
	}

	private int delete(String where, String[] args) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int ret = db.delete(FOLDER_TABLE_NAME, where, args);
		close(db);
		// Both folder types are renumbered so no gap is left where the deleted row was.
		reorderFolders(Folder.MAIN);	// for main folders
		reorderFolders(Folder.CHILD);	// for child folders
		return ret;
	}

	public int deleteAll() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int ret = db.delete(FOLDER_TABLE_NAME, null, null);
		close(db);
		return ret;
	}

	public int update(ContentValues values, int id) {
		// check if folder label already exists
		if (values.containsKey(FolderInfo.FolderColumns.LABEL)) {
			String val = String.valueOf(values.get(FolderInfo.FolderColumns.LABEL));
			// The row's own id is excluded, so saving a folder under its unchanged label is not
			// treated as a duplicate.
			if (this.exists(FolderInfo.FolderColumns.LABEL + "=? AND " + BaseColumns._ID + "<>?", new String[]{ val, String.valueOf(id) }) == true)
				return -9;
		}
		return update(values, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	private int update(ContentValues values, String where, String[] args) {
		int ret = -1;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			// This returns the number of rows changed, or -1 when the update throws.
			ret = db.update(FOLDER_TABLE_NAME, values, where, args);
		} catch (Exception ex) {
			Log.e(TAG, "Could not update record", ex);
			close(db);
		}

		return ret;
	}

	/**
	 * This helper class opens, creates, and upgrades the database as necessary
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			Log.w(TAG, "Database table created for GoToApp folders, "
					+ FOLDER_TABLE_NAME);

			db.execSQL("CREATE TABLE " + FOLDER_TABLE_NAME + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ FolderInfo.FolderColumns.LABEL + " TEXT,"
					+ FolderInfo.FolderColumns.ICON + " BLOB,"
					+ FolderInfo.FolderColumns.ICON_SOURCE + " TEXT,"
					+ FolderInfo.FolderColumns.POSITION + " INTEGER,"
					+ FolderInfo.FolderColumns.VISIBLE + " INTEGER,"
					+ FolderInfo.FolderColumns.FOLDER_TYPE + " INTEGER,"
					+ FolderInfo.FolderColumns.CREATED_DATE + " INTEGER,"
					+ FolderInfo.FolderColumns.MODIFIED_DATE + " INTEGER"
					+ ");");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// This creates the current table and then drops the tables folderinfo2 and
			// folderinfo1.
			onCreate(db);
			db.execSQL("DROP TABLE IF EXISTS folderinfo2");
			db.execSQL("DROP TABLE IF EXISTS folderinfo1");
		}
	}

	public static int getFolderId(Context ctx, String folderName)
	{
		FolderDBHelper dbHelper = new FolderDBHelper(ctx);
		Folder folder = dbHelper.fetch(folderName);
		// -1 means no folder carries that label.
		return folder == null ? -1 : folder.id;
	}
}
