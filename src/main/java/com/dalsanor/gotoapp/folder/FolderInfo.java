package com.dalsanor.gotoapp.folder;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Helper for dealing with the GoToApp folder table in the SQLite database
 * that's shared by both user and admin apps.
 * <BR>
 * These are the fields that are tracked:
 * <BR><B>_ID</B>: (DBID - primary key) auto incremented for each row<BR>
 * <B>LABEL</B>: (NTNAME - TEXT) Folder label to appear on single link<BR>
 * <B>ICON</B>:  (NTICON - blob) Icon shown for the folder<BR>
 * <B>POSITION</B>: (NTORDER - INTEGER) Order number to place folder icon<BR>
 * <B>VISIBLE</B>: (INACTIVE - INTEGER) Indicates if the link is visible<BR>
 * <B>FOLDER_TYPE</B>: (1=main ; 2=child - INTEGER) What type of folder is this<BR>
 * <B>CREATED_DATE</B>: (INTEGER) When this entry was first created<BR>
 * <B>MODIFED_DATE</B>: (INTEGER) The date when this entry was modified
 */
public final class FolderInfo {
	public static final String AUTHORITY = "com.dalsanor.provider.AppInfo";

	// This class can not be instantiated
	private FolderInfo() {
	}

	public static final class Constants implements BaseColumns {
		// This class cannot be instantiated
		private Constants() {
		};

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/apps");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dds.apps";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dds.app";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}

	public static final class FolderColumns implements BaseColumns {
		// This class cannot be instantiated
		private FolderColumns() {
		}

		public static final String LABEL = "label";
		public static final String ICON = "icon";
		public static final String ICON_SOURCE = "iconsource";
		public static final String POSITION = "position";
		public static final String FOLDER_TYPE = "child";
		public static final String VISIBLE = "visible";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";

		public static final String[] ALL_COLUMNS = { BaseColumns._ID,
				FolderColumns.LABEL, FolderColumns.ICON,
				FolderColumns.ICON_SOURCE, FolderColumns.POSITION, 
				FolderColumns.FOLDER_TYPE, FolderColumns.VISIBLE,
				FolderColumns.CREATED_DATE, FolderColumns.MODIFIED_DATE };
	}
}
