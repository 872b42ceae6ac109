package com.dalsanor.gotoapp.folder;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents a folder entry stored in the database, with helpers to convert
 * it to content values.
 */
public class Folder {

	private static final String TAG = "GoToApp.Folder";

	public static final String LAUNCH_FOLDER = "launch_folder";

	public static final int MORE_TAB_ID = 999999;

	public static final String AUTHORITY = "com.dalsanor.Folder";

	public static final String NEW_APP_FOLDER = "new_app_folder";

	public static final String FOLDER_ALL_APPS = "All Apps";

	public static final String FOLDER_ALL_APPS_TAG = "folder_all_apps";

	public static Hashtable<Integer, String> FOLDER_LABELS = new Hashtable<Integer, String>();

	/** Id of the folder. */
	public Integer id = -1;

	/** Order of the folder. */
	public Integer orderNumber = 0;

	/** Folder Type: main folder, or child folder. **/
	public Integer folderType = Integer.valueOf(MAIN);

	public static final int HOME = 0;

	public static final int MAIN = 1;

	public static final int CHILD = 2;

	/** Visibile? **/
	public Integer visible = Integer.valueOf(VISIBLE);

	public static final int VISIBLE = 1;

	public static final int HIDE = 2;

	/** Title of the folder. */
	public String title;

	private String iconSource = Folder.ICON_AUTO_CREATE;

	public static final String ICON_AUTO_CREATE = "autoCreate";

	public static final String ICON_SDCARD_FILE = "sdcardFile";

	public static final String ICON_APP_DRAWABLE = "appDrawable";

	public static final String ICON_ONE_APP = "oneApp";

	/** Icon of the this folder. **/
	public Bitmap icon;

	/** Timestamp of create time. */
	public String created;

	public int position = -1;

	/** Folder flags. */
	int FLAG_SHOW_CHILD = 1;

	int FLAG_STARRED = 2;

	/**
	 * Creates a new entry object for Folder Constructor that sets just the
	 * created time.
	 */
	public Folder(int id) {
		this.id = id;
		this.created = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Creates a new entry object for Folder
	 */
	public Folder(int id, String title, int orderNumber, String created) {
		this.id = id;
		this.title = title;
		this.orderNumber = orderNumber;
		this.created = created;
	}

	/**
	 * Creates a new entry object for Folder Constructor that sets just the
	 * title and created time.
	 */
	public Folder(String title, int orderNumber) {
		this.title = title;
		this.orderNumber = orderNumber;
		this.created = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Returns TRUE if it is a child folder.
	 */
	public boolean isChildFolder() {
		return folderType.intValue() == CHILD;
	}

	/**
	 * Set icon source string.
	 */
	public void setIconSource(String iconSource) {
		if (iconSource != null)
			this.iconSource = iconSource;
	}

	/**
	 * Get icon source string.
	 */
	public String getIconSource() {
		return this.iconSource;
	}

	/**
	 * Set folder type.
	 */
	public void setFolderType(int folderType) {
		this.folderType = folderType;
	}

	/**
	 * Set visible flag.
	 */
	public void setVisibleFlag(int visible) {
		this.visible = visible;
	}

	/**
	 * Check to see if the folder has no title.
	 */
	public boolean isEmpty() {
		return (this.title == null
				|| this.title.trim().length() == 0);
	}

	/**
	 * Check to see if the current folder is an AllApps folder.
	 */
	public boolean isAllApps(int allAppsID) {
		return (id.intValue() == allAppsID);
	}

	/**
	 * Clones this folder as an entry object to deleted.
	 */
	public Folder cloneAsRemove() {
		return new Folder(this.id.intValue(), "Remove", orderNumber.intValue(),
				created);
	}

	/**
	 * Returns TRUE if the folder has an icon.
	 */
	public boolean hasIcon() {
		return (this.icon != null);
	}

	/**
	 * Convert object to ContentValues as icon data.
	 * 
	 * @return ContentValues
	 */
	public ContentValues toIconValue() {
		ContentValues initialValues = new ContentValues();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			this.icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte b[] = bos.toByteArray();
			bos.close();

			initialValues.put("iconsource", iconSource);
			initialValues.put("icon", b);
			

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return initialValues;

	}

	/**
	 * Get byte array of icon
	 * 
	 * @return PNG bytes of the icon
	 */
	public byte[] getIconBytes() {
		byte b[] = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			this.icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			b = bos.toByteArray();
			bos.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return b;
	}

	/**
	 * Convert object to ContentValues.
	 * 
	 * @return ContentValues
	 */
	public ContentValues toContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("child", folderType);
		initialValues.put("visible", visible);
		initialValues.put("label", title);

		initialValues.put("iconsource", iconSource);

		return initialValues;

	}

	/**
	 * Save item into DB.
	 */
	public int save(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		int result = -9;
		if (id.intValue() == -1) {
			result = (int) folderHelper.insert(toContentValues());
			if (result <= 0)
				return result;
			id = result;
		} else
			result = folderHelper.update(toContentValues(), id);
		if (result == -9)
			return result;
		GoToApp.markReloadAll();
		Log.d(TAG, "Folder info saved: folder=" + title + ", folderType="
				+ folderType);
		return id.intValue();
	}

	/**
	 * Save order into DB.
	 */
	public void saveOrder(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		if (id.intValue() != -1) {
			ContentValues cv = new ContentValues();
			cv.put("position", orderNumber);
			folderHelper.update(cv, id);
			GoToApp.markReloadAll();
			Log.d(TAG, "Folder order info saved: folder=" + title
					+ ", folderType=" + folderType + ", order: " + orderNumber);
		}
	}

	/**
	 * Save visible status into DB.
	 */
	public void saveVisible(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		if (id.intValue() != -1) {
			ContentValues cv = new ContentValues();
			cv.put("visible", visible);
			folderHelper.update(cv, id);
			Log.d(TAG, "Folder flag info updated: folder=" + title
					+ ", visible=" + visible);
		}
	}

	/**
	 * Delete item from DB.
	 */
	public void delete(Context context) {
		AppUtil.removeFolderShortcut(context, this);

		FolderDBHelper folderHelper = new FolderDBHelper(context);
		folderHelper.deleteById(id);

		AppDBHelper appHelper = new AppDBHelper(context);
		appHelper.deleteAssoc("folderid=?", new String[] {
				String.valueOf(id) });
		Log.d(TAG, "Folder info deleted: folder=" + title);
	}

	/**
	 * Load folder.
	 */
	public void load(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		folderHelper.load(this);
	}

	/**
	 * Create the initial folders.
	 */
	public static void createInitialFolders(Context context) {
		Log.w("Folder", "createInitialFolders...");
		AppDBHelper appHelper = new AppDBHelper(context);
		appHelper.deleteAll();

		Toast.makeText(context, R.string.creatingInitialFolders,
				Toast.LENGTH_SHORT).show();
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		folderHelper.deleteAll();

		Folder folder = new Folder(context.getResources().getString(
				R.string.folderMain), 1);
		folder.save(context);

		folder = new Folder(context.getResources().getString(
				R.string.folderGame), 2);
		folder.save(context);

		folder = new Folder(context.getResources().getString(
				R.string.folderTools), 3);
		folder.save(context);

		folder = new Folder(context.getResources().getString(
				R.string.folderOthers), 4);
		folder.save(context);

		folder = new Folder(FOLDER_ALL_APPS, 5);
		folder.save(context);

		// Special child folders:
		folder = new Folder(context.getResources().getString(
				R.string.folderArcade), 1);
		folder.setFolderType(Folder.CHILD);
		folder.save(context);

		folder = new Folder(context.getResources().getString(
				R.string.folderPuzzle), 2);
		folder.setFolderType(Folder.CHILD);
		folder.save(context);

		Log.d(TAG, "Initial folders are created");
	}

	/**
	 * Get all visible main folders
	 */
	public static List<Folder> getVisibleMainFolderList(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);

		List<Folder> folders = folderHelper.fetchList(Folder.MAIN, true);
		return folders;
	}

	/**
	 * Get all visible child folders
	 */
	public static List<Folder> getVisibleChildFolderList(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);

		List<Folder> folders = folderHelper.fetchList(Folder.CHILD, true);
		return folders;
	}

	/**
	 * Get all main folders
	 */
	public static List<Folder> getAllMainFolderList(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);

		List<Folder> folders = folderHelper.fetchList(Folder.MAIN, false);
		return folders;
	}

	/**
	 * Get all child folders
	 */
	public static List<Folder> getAllChildFolderList(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);

		List<Folder> folders = folderHelper.fetchList(Folder.CHILD, false);
		return folders;
	}

	/**
	 * Get all folders
	 * 
	 * @param context
	 */
	public static List<Folder> getAllFolderList(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);

		List<Folder> folders = folderHelper.fetchList(-1, false);
		return folders;
	}

	/**
	 * Load icon of the folder.
	 */
	public void loadIcon(Context context) {
		FolderDBHelper folderHelper = new FolderDBHelper(context);
		folderHelper.loadIcon(this);
	}

	/**
	 * Create a "more" tag folder.
	 * 
	 * @return Folder
	 */
	public static Folder createMoreTab() {
		Folder folder = new Folder(MORE_TAB_ID, "More", -1, String.valueOf(System.currentTimeMillis()));
		return folder;
	}
	
	/**
	 * Returns the title of the {@link Folder}.
	 */
	@Override
	public String toString() {
		return title;
	}

}
