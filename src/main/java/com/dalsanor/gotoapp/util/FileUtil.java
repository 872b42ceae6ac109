package com.dalsanor.gotoapp.util;

import android.os.Environment;
import android.util.Log;

import com.dalsanor.gotoapp.GeneralException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {
	public final static String FILE_BASE = "/com.dalsanor.gotoapp" ;
	public final static String DEMO_FILE_BASE = "/com.dalsanor.gotoapp.demo" ;
	public final static String DEMO_BACKUP_FOLDERS = "demo_backup_folders.xml" ;
	public final static String DEMO_BACKUP_SETTINGS = "demo_backup_settings.xml" ;

	private static final String LOG_TAG = "GoToApp.FileUtil";

	/**
	 * Get the external storage directory.
	 * 
	 * @return the absolute path of the external storage directory
	 */
	public static String getRootFileName() {
		File extBaseDir = Environment.getExternalStorageDirectory();
		return extBaseDir.getAbsolutePath();
	}

	/**
	 * Get the /com.dalsanor.gotoapp directory in the external storage. Create it if
	 * doesn't exist.
	 * 
	 * @return the absolute directory path, or an error text if it could not
	 *         be created
	 */
	public static String getBaseFileName() {
		File extBaseDir = Environment.getExternalStorageDirectory();

		File file = new File(extBaseDir.getAbsoluteFile() + FILE_BASE);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				return "<sdcard mount error>";
			}
		}

		return file.getAbsolutePath();
	}
	
	/**
	 * Get the /com.dalsanor.gotoapp.demo directory in the external storage.
	 * 
	 * @return the absolute directory path, or null if it doesn't exist
	 */
	public static String getDemoBaseFileName() {
		File extBaseDir = Environment.getExternalStorageDirectory();

		File file = new File(extBaseDir.getAbsoluteFile() + DEMO_FILE_BASE);

		if (!file.exists()) {
			return null;
		}

		return file.getAbsolutePath();
	}

	
	/**
	 * Check if the folders backup file under /com.dalsanor.gotoapp.demo is
	 * available and return true. 
	 * 
	 * @return true if the demo folders backup file exists
	 */
	public static boolean isDemoBackupFound() {

		File folderFile = new File(getDemoBaseFileName() + File.separator + DEMO_BACKUP_FOLDERS);
		return folderFile.exists();
			
	}
	
	/**
	 * Create the full file name by appending the fileName to absolute base
	 * folder name. For e.g.
	 * /sdcard/com.dalsanor.gotoapp/folder_assoc.xml
	 * 
	 * Create the "/com.dalsanor.gotoapp" directory if it doesn't exist.
	 * 
	 * @param fileName
	 * @return the full file name
	 */
	public static String fullName(String fileName) throws GeneralException {
		File extBaseDir = Environment.getExternalStorageDirectory();
		File file = new File(Environment.getExternalStorageDirectory(), FILE_BASE);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new GeneralException(
						"Could not create directories in external storage for dir, "
								+ file.getAbsolutePath());
			}
		}

		return file.getAbsolutePath() + "/" + fileName;

	}

	/**
	 * Write the file data into the file name specified. Raise an
	 * GeneralException on error.
	 * 
	 * @param fileName
	 * @param fileData
	 * @throws GeneralException
	 */
	public static void writeFile(String fileName, String fileData)
			throws GeneralException {
		Log.d(LOG_TAG, "writing into file=" + fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(fileData.getBytes("utf-8"));
			fos.close();
		} catch (Exception e) {
			throw new GeneralException("Error writing into file, " + fileName, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Read the file data from the given file and return. Raise an
	 * GeneralException on error.
	 * 
	 * @param fileName
	 * @return the file contents
	 * @throws GeneralException
	 */
	public static String readFile(String fileName) throws GeneralException {
		RandomAccessFile f = null; // input file
		try {
			Log.d(LOG_TAG, "reading from file=" + fileName);
			f = new RandomAccessFile(fileName, "r");
			ByteArrayOutputStream os2 = new ByteArrayOutputStream();
			byte[] b = new byte[32768];
			int r;
			while (-1 != (r = f.read(b)))
				os2.write(b, 0, r);
			return os2.toString("utf-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "error reading file=" + fileName, e);
			throw new GeneralException("Error reading file, " + fileName, e);
		} finally {
			try {
				f.close();
			} catch (Exception ioe) {
				Log.e(LOG_TAG, "Error in closing file " + ioe);
			}
		}
	}

	/**
	 * Check if the specified file exists in the external storage folder.
	 * 
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean fileExists(String fileName) {
		try {
			File extBaseDir = Environment.getExternalStorageDirectory();

			File file = new File(extBaseDir.getAbsoluteFile() + FILE_BASE + "/"
					+ fileName);
			return file.exists();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Check if the specified file exists in the given folder.
	 * 
	 * @param pathName
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean fileExists(String pathName, String fileName) {
		try {
			File extBaseDir = Environment.getExternalStorageDirectory();

			if (!pathName.endsWith("/")) {
				pathName += "/";
			}

			File file = new File(pathName + fileName);
			Log.d(LOG_TAG, "checking if file exists with name="
					+ file.getAbsolutePath());
			return file.exists();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
