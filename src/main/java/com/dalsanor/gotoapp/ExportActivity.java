/*
 * Writes a backup under a file name the user types: onClick rejects a name that is empty after
 * trimming, then has ExportUtil write the data backup to that name and the settings backup to the
 * same name prefixed with settings_, and shows both full paths from FileUtil.fullName. A
 * GeneralException from any of these steps is logged and its message is shown in place of the
 * result.
 */
package com.dalsanor.gotoapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.ExportUtil;
import com.dalsanor.gotoapp.util.FileUtil;

public class ExportActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GoToApp.ExportActivity";

	private EditText txtFileName;
	private TextView txtMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_file);
		setTitle(R.string.exportTitle);
		txtFileName = (EditText) findViewById(R.id.txtFileName);
		// Prefilled with ExportUtil.DEFAULT_FILE; ImportActivity uses the same layout and default,
		// so an export can be imported without retyping the name.
		txtFileName.setText(ExportUtil.DEFAULT_FILE);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setText(R.string.btnExport);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String fileName = txtFileName.getText().toString().trim();
		if (fileName.length() == 0) {
			Toast.makeText(this, R.string.fileNameMissing, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			ExportUtil.createBackup(this, fileName);
			// For a typed name of data.bak the settings go to settings_data.bak.
			ExportUtil.createSettingsBackup(this, "settings_" + fileName);
			txtMessage.setText(getResources().getString(R.string.exportDone,
					FileUtil.fullName(fileName), FileUtil.fullName("settings_" + fileName)));
		} catch (GeneralException e) {
			Log.e(TAG, "Could not export", e);
			txtMessage.setText(e.getMessage());
		}
	}
}
