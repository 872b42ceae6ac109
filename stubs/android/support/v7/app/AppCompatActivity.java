/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity,
 * which no registry here serves. ColorChooserActivity only calls the platform
 * Activity's own methods, so a plain Activity does the work.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
