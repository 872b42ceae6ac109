/*
 * Starts a restore from a backup file and follows its progress: onClick turns the typed name into
 * a full path with FileUtil.fullName, checks that the file exists, clears IMPORT_COMPLETE in the
 * AUTHORITY shared preferences and starts ImportService with the path. The activity learns of
 * progress only through those preferences: checkImport copies IMPORT_MESSAGE to the screen about
 * once a second until IMPORT_COMPLETE reads true, then calls GoToApp.markReloadAll. onDestroy
 * removes any pending check.
 */
package com.dalsanor.gotoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.service.ImportService;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.util.ExportUtil;
import com.dalsanor.gotoapp.util.FileUtil;

import java.io.File;

public class ImportActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GoToApp.ImportActivity";

	private EditText txtFileName;
	private TextView txtMessage;
	/**
	 * Created during construction on the main thread, so posted checks run there and may update
	 * txtMessage.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_file);
		setTitle(R.string.importTitle);
		txtFileName = (EditText) findViewById(R.id.txtFileName);
		txtFileName.setText(ExportUtil.DEFAULT_FILE);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setText(R.string.btnImport);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String fileName;
		try {
			fileName = FileUtil.fullName(txtFileName.getText().toString().trim());
		} catch (GeneralException e) {
			Log.e(TAG, "Could not find the backup folder", e);
			txtMessage.setText(e.getMessage());
			return;
		}
		if (!new File(fileName).isFile()) {
			Toast.makeText(this, getResources().getString(R.string.fileNotFound, fileName),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// commit() writes synchronously before the service starts, so a true flag left by an
		// earlier import cannot end polling at the first check.
		getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE).edit()
				.putBoolean(ExportUtil.IMPORT_COMPLETE, false).commit();
		Intent intent = new Intent(this, ImportService.class);
		intent.putExtra(ExportUtil.IMPORT_FILE, fileName);
		startService(intent);
		// Each press posts another check; removeCallbacks in onDestroy clears them all.
		handler.postDelayed(checkImport, 1000);
	}

	private final Runnable checkImport = new Runnable() {
		public void run() {
			SharedPreferences pref = getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE);
			// Shows an empty message until the service has written one.
			txtMessage.setText(pref.getString(ExportUtil.IMPORT_MESSAGE, ""));
			if (pref.getBoolean(ExportUtil.IMPORT_COMPLETE, false)) {
				GoToApp.markReloadAll();
			} else {
				// Reschedules itself; polling ends only when the flag reads true or the activity
				// is destroyed.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(checkImport);
		super.onDestroy();
	}
}
