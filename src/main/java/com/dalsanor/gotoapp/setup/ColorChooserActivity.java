/*
 * Shows a grid of colour swatches. Tapping one stores the matching AppList colour under
 * "BACKGROUND_COLOR" in the app's private preferences, shows a toast and relaunches GoToApp.
 */
package com.dalsanor.gotoapp.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dalsanor.gotoapp.AppList;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

public class ColorChooserActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_color_chooser);
        // Every swatch routes to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.colorRed).setOnClickListener(this);
        findViewById(R.id.colorBlack).setOnClickListener(this);
        findViewById(R.id.colorWhite).setOnClickListener(this);
        findViewById(R.id.colorBlue).setOnClickListener(this);
        findViewById(R.id.colorGreen).setOnClickListener(this);
        findViewById(R.id.colorGray).setOnClickListener(this);
        findViewById(R.id.colorPurple).setOnClickListener(this);
        findViewById(R.id.colorLightBlue).setOnClickListener(this);
        findViewById(R.id.colorLightGray).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int color;
        // Maps the tapped view id to a colour constant. Any id not listed falls back to black.
        switch (v.getId()) {
            case R.id.colorRed:
                color = AppList.COLOR_RED;
                break;
            case R.id.colorBlack:
                color = AppList.COLOR_BLACK;
                break;
            case R.id.colorWhite:
                color = AppList.COLOR_WHITE;
                break;
            case R.id.colorBlue:
                color = AppList.COLOR_BLUE;
                break;
            case R.id.colorGreen:
                color = AppList.COLOR_GREEN;
                break;
            case R.id.colorGray:
                color = AppList.COLOR_GRAY;
                break;
            case R.id.colorPurple:
                color = AppList.COLOR_PURPLE;
                break;
            case R.id.colorLightBlue:
                color = AppList.COLOR_LIGHTBLUE;
                break;
            case R.id.colorLightGray:
                color = AppList.COLOR_LIGHTGRAY;
                break;
            default:
                color = AppList.COLOR_BLACK;
                break;
        }
        SharedPreferences pref = getSharedPreferences(AppUtil.AUTHORITY, MODE_PRIVATE);
        // commit is synchronous, so the colour is stored before GoToApp is relaunched below.
        pref.edit().putInt("BACKGROUND_COLOR", color).commit();
        // Reads the value back for the log. The default of -1 shows only if nothing is stored
        // under the key.
        Log.d("SaveColor", "color: " + pref.getInt("BACKGROUND_COLOR", -1));

        // The colour int is passed as the format argument of the restartedWithColor string.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.restartedWithColor, color), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, GoToApp.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing GoToApp in the task are
        // finished. finish() then removes this chooser as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
