/*
 * Serves app search suggestions. The static UriMatcher accepts a URI of the form
 * search_suggest_query/<term>, and query hands that term to AppDBHelper together with a projection
 * map that renames appinfo1 columns to the SearchManager suggestion column names. The insert,
 * delete and update methods change nothing and return null or zero.
 */
package com.dalsanor.gotoapp.main;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalsanor.gotoapp.db.AppDBHelper;

import java.util.HashMap;

public class SearchResultProvider extends ContentProvider {

	public static final String AUTHORITY = "com.dalsanor.main.provider.AppInfo";
	private static final String TAG = "GoToApp.SearchResultProvider";

    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.dds.apps";

	public static final Uri FOLDER_APPS_URI = Uri.parse("content://"
			+ AUTHORITY + "/folder/apps/#");
	private static final String SEARCH_SUGGEST_QUERY = "search_suggest_query";

	private static final int SEARCH_MODE = 6;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, SEARCH_SUGGEST_QUERY + "/*", SEARCH_MODE);
	}

	private static HashMap<String, String> searchProjectionMap;
	static {
		// Each entry maps a suggestion column name to an SQL expression that aliases an appinfo1
		// column, e.g. _ID becomes "appinfo1._ID AS _ID", so the returned cursor uses the names
		// the search framework reads.
		final String prefix = "appinfo1.";
		searchProjectionMap = new HashMap<String, String>();
		searchProjectionMap.put(BaseColumns._ID, prefix + BaseColumns._ID
				+ " AS " + BaseColumns._ID);
		searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, prefix
				+ "label" + " AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_1);
		searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, prefix
				+ "folders" + " AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_2);
		searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_ICON_1, prefix
				+ "drawable" + " AS "
				+ SearchManager.SUGGEST_COLUMN_ICON_1);
		searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				prefix + "intent" + " AS "
						+ SearchManager.SUGGEST_COLUMN_INTENT_DATA);
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// A new helper is built for each query call.
		AppDBHelper appDb = new AppDBHelper(getContext());
		Cursor c;
		switch (uriMatcher.match(uri)) {
		case SEARCH_MODE:
			System.out.println("segments = " + uri.getPathSegments());
			// Index 1 is the wildcard segment matched above, which is the search term.
			String searchTerm = uri.getPathSegments().get(1);
			// The caller's projection, selection, selectionArgs and sortOrder are ignored; only
			// the map and the term reach the helper.
			c = appDb.query(searchProjectionMap, searchTerm);
			return c;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// The switch has only a default branch, so every URI, the search URI included, raises
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public int delete(Uri url, String where, String[] whereArgs)
	{
		return 0;
	}
	
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs)
	{
		return 0;
	}

	public void close(Cursor cursor) {
		// A null cursor is skipped, so callers may pass an absent result.
		if (cursor != null) {
			cursor.close();
		}
	}
}
