/*
 * Holds the column names for the app table and the folder association table, plus two column
 * arrays that AppDBHelper uses as query projections. The outer and inner classes have private
 * constructors and serve only as holders of constants.
 */
package com.dalsanor.gotoapp.db;

import android.provider.BaseColumns;

/**
 * Column definitions for the app info and folder association tables.
 */
public final class AppInfo  {
    // This class cannot be instantiated
    private AppInfo() {}
    
    public static final class AppColumns implements BaseColumns {
        
    	/**
    	 * Projection for queries on the app table alone; it does not include icon, drawable or
    	 * installed date.
    	 */
    	public static final String[] APP_COLUMNS = {
    		AppInfo.AppColumns._ID,							//0
    		AppInfo.AppColumns.APP_ID,							//1
    		AppInfo.AppColumns.LABEL,					//2
    		AppInfo.AppColumns.PACKAGE,		//3
    		AppInfo.AppColumns.INTENT,//4
    		AppInfo.AppColumns.STATUS,//5
    		AppInfo.AppColumns.FOLDERS,//6
    		AppInfo.AppColumns.CREATED_DATE,
    		AppInfo.AppColumns.MODIFIED_DATE
    	};
    	/**
    	 * Projection for the app/association join. _id and appid exist in both tables, so they are
    	 * qualified with the app table name; the index notes only mark positions, since callers
    	 * read columns by name.
    	 */
    	public static final String[] APP_ASSOC_COLUMNS = {
    		AppDBHelper.APP_INFO_TABLE + "." + AppInfo.AppColumns._ID, 			//0
    		AppDBHelper.APP_INFO_TABLE + "." + AppInfo.AppColumns.APP_ID,			//1
    		AppInfo.AppColumns.LABEL,	//2
    		AppInfo.AppColumns.INTENT,	//3	
    		AppInfo.AppColumns.PACKAGE, 		//4
    		AppInfo.AppColumns.FOLDERS,//5
    		AppInfo.AppColumns.STATUS,//6
    		AppInfo.FolderAppColumns.FOLDER_ID,		//7	
    		AppInfo.FolderAppColumns.POSITION,		//8
    		AppInfo.AppColumns.INSTALLED_DATE, //9
    		AppInfo.AppColumns.CREATED_DATE, //10
    		AppInfo.AppColumns.MODIFIED_DATE //11
    	};
    	
        private AppColumns() {}

        /**
         * The display label of the app
         * <P>Type: TEXT</P>
         */
        public static final String LABEL = "label";
        public static final String ICON = "icon";
        public static final String STATUS = "status";
        public static final String DRAWABLE = "drawable";
        public static final String PACKAGE = "packagename";
        //comma-separated folder ids
        public static final String FOLDERS = "folders";
        public static final String APP_ID = "appid";
        /**
         * Has the same name as FolderAppColumns.FOLDER_ID; onCreate gives the app table no column
         * with this name.
         */
        public static final String FOLDER_ID = "folderid";
        
        /**
         * Dates stored as UTC milliseconds
         * <P>Type: INTEGER</P>
         */
        public static final String INSTALLED_DATE = "installed";
        public static final String CREATED_DATE = "created";
        public static final String MODIFIED_DATE = "modified";
        
        public static final String INTENT = "intent";
        
    } 

    public static final class FolderAppColumns implements BaseColumns {
        private FolderAppColumns() {}

        /**
         * Id of the app info record
         * <P>Type: INTEGER</P>
         */
        public static final String INFO_ID = "infoid";
        
        /**
         * Same name as AppColumns.APP_ID, which is why joined projections qualify appid with a
         * table name.
         */
        public static final String APP_ID = "appid";
        public static final String FOLDER_ID = "folderid";

        /**
         * This indicates the order of item in a folder.
         * <P>Type: INTEGER</P>
         */
        public static final String POSITION = "position";
    }
}
