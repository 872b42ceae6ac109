/*
 * Builds XML backups as strings and writes them through FileUtil.fullName and FileUtil.writeFile
 * into the app directory on external storage. createBackup emits one folder element per main
 * folder, then one per child folder, each holding app elements from AppUtil.getAppsForFolder.
 * createSettingsBackup emits one element per default shared preference, plus VIEW_MODE and sortBy
 * from the app's own preferences. IMPORT_ADDED and IMPORT_TOTAL serve ImportUtil as preference
 * keys for import progress.
 */
package com.dalsanor.gotoapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalsanor.gotoapp.AppItem;
import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.GeneralException;
import com.dalsanor.gotoapp.folder.Folder;

import java.util.List;
import java.util.Map;

/**
 * Utility class for exporting folder-app association information.
 */
public class ExportUtil {

	private static final String TAG = "GoToApp.ExportUtil";

	public static String DEFAULT_FILE = "folder_assoc301.xml";
	public static String IMPORT_MESSAGE = "importMessage";
	public static String IMPORT_FILE = "importFile";
	public static String IMPORT_ADDED = "importAdded";
	public static String IMPORT_TOTAL = "importTotal";
	public static String IMPORT_COMPLETE = "importComplete";

	/**
	 * Create an backup file in XML format with folder and app association
	 * information.
	 * 
	 * @param context
	 * @param fileName
	 * @throws GeneralException
	 */
	public static void createBackup(Context context, String fileName)
			throws GeneralException {
		Log.d(TAG, "creating backup file");
		// get all folders including child folders
		List<Folder> folders = Folder.getAllMainFolderList(context);
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buf.append("<folders>");
		for (Folder folder : folders) {
			buf.append(createFolderXml(context, folder));
		}

		// Child folders follow the main folders, and each keeps its folderType attribute, which
		// ImportUtil compares with "2" to restore it as a child.
		for (Folder folder : Folder.getAllChildFolderList(context)) {
			buf.append(createFolderXml(context, folder));
		}
		buf.append("</folders>");

		System.out.println("Export file name: " + FileUtil.fullName(fileName));

		// write into file
		FileUtil.writeFile(FileUtil.fullName(fileName), buf.toString());
	}

	/**
	 * Create a backup of all settings including the folder view and sort mode.
	 * 
	 * @param context
	 * @param fileName
	 */
	public static void createSettingsBackup(Context context, String fileName)
			throws GeneralException {
		try {
			Log.d(TAG, "creating settings backup file");
			StringBuilder buf = new StringBuilder();
			Map<String, ?> prefs = PreferenceManager
					.getDefaultSharedPreferences(context).getAll();

			buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			buf.append("<settings>");

			for (String key : prefs.keySet()) {
				// Each preference key becomes an element name as is, and only the value is
				// escaped, so "a&b" is written as "a&amp;b". An empty value leaves the element
				// without a text child, which ImportUtil.parseSettingsXml then skips.
				buf.append("<").append(key).append(">").append(escapeAmp(String.valueOf(prefs.get(key))))
						.append("</").append(key).append(">");
			}

			SharedPreferences sharedPref = context.getSharedPreferences(
					AppUtil.AUTHORITY, Context.MODE_PRIVATE);
			String key = "VIEW_MODE";
			// Falls back to "four_in_one" when no view mode has been stored.
			String value = sharedPref.getString(key, "four_in_one");
			buf.append("<").append(key).append(">").append(value).append("</")
					.append(key).append(">");

			key = "sortBy";
			value = String.valueOf(AppUtil.getSortPref(sharedPref, AppList.SORT_POSITION));
			buf.append("<").append(key).append(">").append(value).append("</")
					.append(key).append(">");

			buf.append("</settings>");

			// write into file
			FileUtil.writeFile(FileUtil.fullName(fileName), buf.toString());
		} catch (Exception e) {
			// Any failure, including a directory that fullName could not create, reaches the
			// caller as GeneralException.
			Log.e(TAG, "Could not create backup into file", e);
			throw new GeneralException("Could not create backup into file", e);
		}
	}

	private static String createFolderXml(Context context, Folder folder) {
		StringBuilder buf = new StringBuilder();
		buf.append("<folder name=\"").append(escapeAmp(folder.title))
				.append("\"");
		// Positions are written as bare numbers because ImportUtil reads them back with
		// Integer.parseInt.
		buf.append(" position=\"" + folder.orderNumber + "\"");
		buf.append(" folderType=\"" + folder.folderType + "\"").append(">");

		List<AppItem> apps = AppUtil.getAppsForFolder(context, folder.id, false);
		for (AppItem app : apps) {
			buf.append("<app label=\"").append(escapeAmp(app.title))
					.append("\"");
			buf.append(" packageName=\"" + app.getPackageName() + "\"");
			buf.append(" position=\"" + app.getOrderNumber() + "\"");
			// String.valueOf turns a null intent URL into the text "null".
			buf.append(" intentUrl=\"" + escapeAmp(String.valueOf(app.getIntentUrl())) + "\"/>");
		}
		buf.append("</folder>");

		return buf.toString();
	}

	private static String escapeAmp(String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// Tom & "J" <x> becomes Tom &amp; &quot;J&quot; &lt;x>.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
