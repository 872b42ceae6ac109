/*
 * Robolectric tests that open the settings screen from a booted GoToApp, change preferences, leave
 * the screen, and check the effects: package names and the stored icon pack on the list page, and
 * the status-bar notice being posted and then cancelled. openSettings reaches the screen through
 * the menu item, and back closes it and then pauses and resumes GoToApp. Each test boots Host with
 * FirstRunTest.APPS and runs the first start before anything else.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen and the status-bar notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNoticeTest {

    /**
     * Clicks the settings menu item and returns the PreferencesFromXml activity that Host then
     * finds, so a GoToApp must already be running.
     */
    static PreferencesFromXml openSettings() {
        ColorBillingTest.menu(R.id.mnuSettings);
        return Host.find(PreferencesFromXml.class);
    }

    /** Leaves the settings screen: GoToApp, paused behind it, resumes with its page. */
    static void back(PreferencesFromXml settings, GoToApp goToApp) {
        settings.finish();
        Host.step();
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pausing and resuming GoToApp by hand drives its resume path with the changed settings,
        // and the last step lets any work queued by that resume run.
        instrumentation.callActivityOnPause(goToApp);
        instrumentation.callActivityOnResume(goToApp);
        Host.step();
    }

    @Test
    public void changedShowPackageNameReloadsTheListWithPackages() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp first = Host.firstRun();
        // The folder tabs are read by reflection from GoToApp's folderTabMap field, and clicking
        // the all-apps tab switches the page to an AppList.
        Map<Integer, View> tabs = ReflectionHelpers.getField(first, "folderTabMap");
        tabs.get(GoToApp.ALL_APPS_FOLDER_ID).performClick();
        // Waits, with a limit of 20000, until the list page has labels, so that the missing
        // package name below is checked against a filled list.
        Host.runUntil(() -> Host.page() instanceof AppList && !Host.labels(Host.page()).isEmpty(), 20000);
        assertFalse(Host.texts(Host.page(), R.id.value).contains("com.google.android.gm"));

        PreferencesFromXml settings = openSettings();
        // All seven keys must be checkbox preferences.
        for (String key : new String[]{"persistedSorting", "showPackageName", "notification", "closeAfterAppLaunch",
                "folderIconInShortcut", "shortcutIconFrom4Apps", "mainFolderShortcutOpensGoToApp"}) {
            assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
        }
        ((EditTextPreference) settings.findPreference("folderIconPack2")).setText("com.example.icons2");
        ((CheckBoxPreference) settings.findPreference("showPackageName")).setChecked(true);
        back(settings, first);
        // The wait ends only once Host finds a GoToApp other than first, meaning the activity was
        // recreated, and its page shows labels again.
        Host.runUntil(() -> Host.find(GoToApp.class) != first && !Host.labels(Host.page()).isEmpty(), 20000);

        assertNotSame(first, Host.find(GoToApp.class));
        assertEquals(AppList.class, Host.page().getClass());
        assertTrue(Host.texts(Host.page(), R.id.value).contains("com.google.android.gm"));
        assertEquals("com.example.icons2",
                AppUtil.getFolderIconPack2(PreferenceManager.getDefaultSharedPreferences(Host.app())));
    }

    @Test
    public void noticeIsPostedWhenTurnedOnAndCancelledWhenOff() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp goToApp = Host.firstRun();
        ShadowNotificationManager notices = shadowOf((NotificationManager)
                Host.app().getSystemService(Context.NOTIFICATION_SERVICE));

        PreferencesFromXml settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("notification")).setChecked(true);
        back(settings, goToApp);
        // The notice is looked up under the id R.string.appName.
        assertNotNull(notices.getNotification(R.string.appName));
        assertEquals("Touch to open GoToApp",
                shadowOf(notices.getNotification(R.string.appName)).getContentText().toString());

        settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("notification")).setChecked(false);
        back(settings, goToApp);
        // After the setting is turned off, no notification is left at all.
        assertEquals(0, notices.size());
    }
}
