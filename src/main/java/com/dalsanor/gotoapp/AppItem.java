/*
 * Holds one launcher entry, an app or a subfolder, with its ids, folder membership, ordering, icon
 * and launch intent. It also serializes the icon, classifies the entry by package name or title,
 * and sorts. The launch intent and its URI string are each derived lazily from the other and
 * cached. The comma-separated folder string is parsed once into a cached list until setAllFolders
 * replaces it. Ordering by orderNumber then title drives both outside sorting and the in-place
 * sort that hasChild performs on child entries.
 */
package com.dalsanor.gotoapp;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppItem implements Comparable<AppItem> {

	public static final String TAG = "GoToApp";
	public static final String SUB_FOLDER_TAG = "child.folder";
	public static int STATUS_ACTIVE = 1;
	public static int STATUS_INACTIVE = 2;
	/**
	 * Shared placeholder built with a null package name and id 0; its appId and title stay null.
	 */
	public static final AppItem BlankItem = new AppItem(null, 0);

	public String activity, drawable, packageName, title;
	public Bitmap icon;
	public Integer id, folderId, orderNumber, appId, position;
	public int iconRes, labelRes;
	public Intent intent;
	protected String assocFolders;
	protected List<Integer> folderIdList;
	protected String intentUrl;
	protected List<AppItem> childApps;
	public Integer showChild;
	public Long installed;

	/**
	 * Starts from defaults (folderId 0, orderNumber 1, position -1, showChild 0, empty child list)
	 * and then applies the arguments. Both id and appId receive appId, so new AppItem("p", 5, 7,
	 * 12) has id 12 and appId 12.
	 */
	public AppItem(String packageName, int labelRes, int iconRes, int appId) {
		this.id = -1;
		this.folderId = 0;
		this.orderNumber = 1;
		this.position = -1;

		this.childApps = new ArrayList<AppItem>();
		this.showChild = 0;
		this.iconRes = 0;
		this.labelRes = 0;

		this.packageName = packageName;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.id = appId;
		this.appId = appId;
	}

	/**
	 * Same defaults as the four-argument constructor, but appId and title are left null.
	 */
	public AppItem(String packageName, int id) {

		this.id = -1;
		this.folderId = 0;
		this.orderNumber = 1;
		this.position = -1;

		this.childApps = new ArrayList<AppItem>();
		this.showChild = 0;
		this.iconRes = 0;
		this.labelRes = 0;

		this.packageName = packageName;
		this.id = id;
	}

	/**
	 * Like the two-argument constructor but also sets the title, which compareTo, equals and
	 * isGame read.
	 */
	public AppItem(String title, String packageName, int id) {

		this.id = -1;
		this.folderId = 0;
		this.orderNumber = 1;
		this.position = -1;

		this.childApps = new ArrayList<AppItem>();
		this.showChild = 0;
		this.iconRes = 0;
		this.labelRes = 0;

		this.title = title;
		this.packageName = packageName;
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getAppId() {
		return this.appId;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public void setInstalledDate(Long installed) {
		this.installed = installed;
	}

	public Long getInstalledDate() {
		return this.installed;
	}

	public Integer getFolderId() {
		return folderId;
	}

	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAllFolders() {
		return assocFolders;
	}

	/**
	 * Parses assocFolders on first call and caches the result, skipping blank entries: " 3, ,7"
	 * gives [3, 7]. A non-numeric entry makes Integer.parseInt throw NumberFormatException. The
	 * returned list is the cache itself, so caller edits persist until setAllFolders.
	 */
	public List<Integer> getAllFoldersList() {

		if (folderIdList != null) {
			return folderIdList;
		} else {
			folderIdList = new ArrayList<Integer>();
			if (assocFolders != null && assocFolders.length() > 0) {
				String list[] = assocFolders.split(",");
				for (int i = 0; i < list.length; i++) {
					if (list[i].trim().length() == 0)
						continue;
					folderIdList.add(Integer.parseInt(list[i].trim()));
				}
			}
			return folderIdList;
		}
	}

	public void setAllFolders(String folders) {
		this.assocFolders = folders;
		// Drops the cached list so the next getAllFoldersList call reparses the new string.
		this.folderIdList = null;
	}

	public Integer getPosition() {
		return this.position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public List<AppItem> getChildApps() {
		return this.childApps;
	}

	public void setChildApps(List<AppItem> childApps) {
		this.childApps = childApps;
	}

	public void setShowChild(Integer showChild) {
		this.showChild = showChild;
	}

	public String getIntentUrl() {
		return this.intentUrl;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public boolean isAllApps() {
		return false;
	}

	public boolean needLabel() {
		return false;
	}

	public void loadLabel(PackageManager pm) {
		throw new RuntimeException();
	}

	public boolean hasIcon() {
		return (icon != null);
	}

	/**
	 * Builds the URI from the intent only when none is stored yet; once a URI is set, a later
	 * setIntent does not change the returned string.
	 */
	public String getIntentUri() {
		if (intentUrl == null && intent != null) {
			intentUrl = intent.toUri(0);
		}
		return intentUrl;
	}

	public void setIntentUrl(String s) {
		this.intentUrl = s;
	}

	/**
	 * Falls back to parsing intentUrl. If parsing throws, the error is logged and null is
	 * returned, and the parse is tried again on the next call because intent stays null.
	 */
	public Intent getIntent() {
		if (intent == null) {
			try {
				intent = Intent.parseUri(intentUrl, 0);
			} catch (Exception e) {
				Log.e("GoToApp", "Could not parse intentURI", e);
			}
		}
		return intent;
	}

	/**
	 * Puts the "drawable" name when it is not empty and the icon as PNG bytes under "icon". Any
	 * exception is printed, and whatever values were put so far are returned.
	 */
	public ContentValues toIconValue() {
		ContentValues iconvalue = new ContentValues();
		try {
			if (!TextUtils.isEmpty(drawable))
				iconvalue.put("drawable", drawable);
			if (icon != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] buffer = baos.toByteArray();
				iconvalue.put("icon", buffer);
				baos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconvalue;
	}

	/**
	 * Calls compress on icon directly, so icon must be set before this is called.
	 */
	public byte[] getIconBytes() {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
			buffer = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Prefix tests only: "com.android.settings" and "android.foo" match, "org.android.foo" does
	 * not.
	 */
	public boolean isTools() {
		return this.packageName.indexOf("com.android") == 0
				|| this.packageName.indexOf("android") == 0;
	}

	/**
	 * True for com.google prefixes or for any package containing one of the listed fragments,
	 * except packages containing com.google.code: "com.google.code.x" is false despite its prefix.
	 */
	public boolean isMain() {
		return (this.packageName.indexOf("com.google") == 0
				|| this.packageName.indexOf(".browser") != -1
				|| this.packageName.indexOf(".camera") != -1
				|| this.packageName.indexOf(".npr.") != -1
				|| this.packageName.indexOf(".news.") != -1 || this.packageName
				.indexOf(".amazon") != -1)
				&& this.packageName.indexOf("com.google.code") == -1;
	}

	public boolean isGame() {
		// Only the title is lowercased, so keywords match the title regardless of case but the
		// package name case-sensitively. Matching is by substring, so a title "Goldfish" matches
		// "fish".
		String s = this.title.toLowerCase() + "." + this.packageName;
		return (s.indexOf("game") != -1 || s.indexOf("chess") != -1
				|| s.indexOf("solitair") != -1 || s.indexOf("maze") != -1
				|| s.indexOf("dart") != -1 || s.indexOf("ball") != -1
				|| s.indexOf("tictac") != -1 || s.indexOf("jewel") != -1
				|| s.indexOf("labyrinth") != -1 || s.indexOf("fish") != -1
				|| s.indexOf("sudoku") != -1 || s.indexOf("toss") != -1
				|| s.indexOf("rubik") != -1 || s.indexOf("bubble") != -1 || s
				.indexOf("tetris") != -1);
	}

	public boolean hasChild() {
		// Sorts childApps in place by compareTo as a side effect whenever the list is non-empty.
		boolean rc = !childApps.isEmpty();
		if (rc) {
			Collections.sort(childApps);
		}
		return rc;
	}

	public boolean showChild() {
		// Only the value 1 counts as shown; 0 or any other value does not.
		return this.showChild == 1;
	}

	public boolean isSubfolder() {
		return this.packageName.indexOf(SUB_FOLDER_TAG) == 0;
	}

	/**
	 * Orders by orderNumber, then by title using case-sensitive String.compareTo. So order 1
	 * precedes order 2, and on ties "Zoo" precedes "apple".
	 */
	public int compareTo(final AppItem applicationInfo) {
		int rc = this.orderNumber.compareTo(applicationInfo.getOrderNumber());
		if (rc == 0) {
			rc = this.title.compareTo(applicationInfo.title);
		}
		return rc;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AppItem)) {
			return false;
		} else {
			final AppItem applicationInfo = (AppItem) obj;
			// Two items are equal when their titles match and their intents name the same
			// component class; getIntent may parse intentUrl here.
			return (this.title.equals(applicationInfo.title) && this.getIntent()
					.getComponent().getClassName()
					.equals(applicationInfo.getIntent().getComponent().getClassName()));
		}
	}

	@Override
	public String toString() {
		return "AppItem : title=" + this.title + ", ord=" + this.orderNumber
				+ ", id=" + this.id;
	}

	public String getCode() {
		// String.valueOf on a null id yields "null".
		return String.valueOf(this.getId());
	}

}
