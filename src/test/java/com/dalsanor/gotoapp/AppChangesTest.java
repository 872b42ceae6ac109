/*
 * Drives the app through Robolectric to check how it reacts when installed packages change and how
 * the search box suggests apps. Each test boots the Host with FirstRunTest.APPS and runs the first
 * run before touching anything, so the app and folder tables are already filled; the helpers here
 * read the resulting app list through AppUtil.getAllApps. Package changes are made with
 * Host.install or the package manager shadow, then delivered as a Reload menu click or as a
 * package broadcast handed to the manifest receiver. Suggestions are read from the SearchManager
 * with the searchable info the page's manifest declares, and choosing one is replayed as the
 * SEARCH intent the dialog would send.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.main.SearchResultProvider;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/** Menu Reload, AppChangeReceiver, search suggestions and choosing one. */
@RunWith(RobolectricTestRunner.class)
public class AppChangesTest {

    /**
     * Collects the title of every app AppUtil.getAllApps returns with all three flags false, in
     * that order; tests use it to check whether a label is known at all.
     */
    static List<String> allApps() {
        List<String> labels = new ArrayList<String>();
        for (AppItem item : AppUtil.getAllApps(Host.app(), false, false, false)) {
            labels.add(item.title);
        }
        return labels;
    }

    /**
     * Linear search by exact title that returns the first match, or null when no app has that
     * label, so a caller chaining getId() fails with a NullPointerException on an unknown label.
     */
    static AppItem app(String label) {
        for (AppItem item : AppUtil.getAllApps(Host.app(), false, false, false)) {
            if (item.title.equals(label)) {
                return item;
            }
        }
        return null;
    }

    /** Robolectric registers manifest receivers by action only: deliver as Android does, by the manifest filter with its scheme. */
    static void broadcast(String action, String pkg) throws Exception {
        // The data URI carries the "package:" scheme that the manifest filter asks for; without it
        // queryBroadcastReceivers would match no receiver.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must answer; the single match is then instantiated by its class
        // name and given the intent directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(Host.app(), intent);
        // Steps the host once after onReceive so the caller's assertions see what the receiver
        // left behind.
        Host.step();
    }

    /**
     * True only when the latest toast's text equals the string resource; an older toast with that
     * text does not count, and no toast at all gives false.
     */
    static boolean toasted(int id) {
        return Host.app().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadDropsInactiveAppsAndAddsNewOnes() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp goToApp = Host.firstRun();
        AppDBHelper db = new AppDBHelper(Host.app());
        // Weather's row id is taken before the change so it can still be looked up after Reload
        // has dropped the row.
        int weather = app("Weather").getId();
        ContentValues inactive = new ContentValues();
        inactive.put("status", AppItem.STATUS_INACTIVE);
        // Marking Weather inactive is what Reload must act on: afterwards both its row and its
        // folder associations are expected to be gone.
        db.update(inactive, weather);
        // Notes is installed only in the package manager, so Reload has exactly one new app to
        // report.
        Host.install("com.example.notes", "com.example.notes.Main", "Notes", 10200);

        shadowOf(goToApp).clickMenuItem(R.id.mnuReload);
        assertTrue(Host.runUntil(() -> toasted(R.string.newAppsAdded), 20000));
        // Reload is seen to restart the main screen: the wait ends when the GoToApp found is a
        // different instance from the one clicked.
        assertTrue(Host.runUntil(() -> Host.find(GoToApp.class) != goToApp, 20000));
        assertNull(db.fetchApp(weather));
        assertTrue(db.fetchAssocFolderList(weather).isEmpty());
        assertTrue(allApps().contains("Notes"));

        // A second Reload with nothing changed must report that no new apps were found.
        shadowOf(Host.find(GoToApp.class)).clickMenuItem(R.id.mnuReload);
        assertTrue(Host.runUntil(() -> toasted(R.string.noNewAppsFound), 20000));
    }

    @Test
    public void installedAppsJoinTheNewAppFolderAndRemovedAppsLeaveTheLists() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // Points the new-app folder preference at Tools, so the added package should land there
        // next to Settings.
        Host.app().getSharedPreferences(AppUtil.AUTHORITY, 0).edit()
                .putInt("new_app_folder", FolderDBHelper.getFolderId(Host.app(), "Tools")).commit();
        Host.install("com.example.notes", "com.example.notes.Main", "Notes", 10200);

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        assertTrue(FirstRunTest.appsOf("Tools").containsAll(Arrays.asList("Settings", "Notes")));
        // Removing Weather leaves Others with only GoToApp and drops it from the full list.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.weather");
        assertEquals(Arrays.asList("GoToApp"), FirstRunTest.appsOf("Others"));
        assertFalse(allApps().contains("Weather"));
        // Re-adding Weather puts it back in Others after GoToApp, and by then GoToApp.reloadAll
        // must be set.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.weather");
        assertEquals(Arrays.asList("GoToApp", "Weather"), FirstRunTest.appsOf("Others"));
        assertTrue(GoToApp.reloadAll);
    }

    @Test
    public void searchSuggestsAppsWithTheirFolders() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        Activity page = Host.page();
        // The search button must reach onSearchRequested; the page's mSearchManager field, read by
        // reflection, is the evidence.
        page.findViewById(R.id.btnSearch).performClick();
        SearchManager searchManager = ReflectionHelpers.getField(page, "mSearchManager");
        assertNotNull("onSearchRequested reached the SearchManager", searchManager);

        // the searchable the system reads from the page's manifest entry
        XmlPullParser xml = page.getPackageManager().getActivityInfo(page.getComponentName(),
                PackageManager.GET_META_DATA).loadXmlMetaData(page.getPackageManager(), "android.app.searchable");
        // SearchableInfo.getActivityMetaData is a hidden platform method, called by reflection to
        // build the SearchableInfo the system would build from this XML.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, page), ClassParameter.from(XmlPullParser.class, xml),
                ClassParameter.from(ComponentName.class, page.getComponentName()));
        assertEquals(SearchResultProvider.AUTHORITY, searchable.getSuggestAuthority());
        List<String> rows = new ArrayList<String>();
        String data = null;
        // Counts CloseGuard errors before the query, so the later comparison detects only cursors
        // leaked by the suggestion query.
        int unclosed = ShadowCloseGuard.getErrors().size();
        // "wea" must match only Weather; each row is rendered as "text1 / text2", the second
        // column holding the folder name, and the intent data of the last row is kept for choosing
        // it.
        try (Cursor c = searchManager.getSuggestions(searchable, "wea")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " / "
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
                data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
            }
        }
        assertEquals(Arrays.asList("Weather / Others"), rows);
        assertEquals("the database cursor behind the suggestions is closed", unclosed, ShadowCloseGuard.getErrors().size());

        // choosing the suggestion: the search dialog starts the page's class with action SEARCH and the row's data
        Intent chosen = new Intent(Intent.ACTION_SEARCH, Uri.parse(data)).setComponent(page.getComponentName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts the page's class with the chosen row's data, as the search dialog would; the app
        // must launch Weather's activity and finish the page.
        Host.app().startActivity(chosen);
        Host.step();
        assertEquals("com.example.weather.Forecast", Host.external.get(Host.external.size() - 1).getComponent().getClassName());
        assertNull("the page the search started closed", Host.find(page.getClass()));

        // an app no longer installed: the list's not-found message, nothing starts
        shadowOf(Host.app()).checkActivities(true);
        shadowOf(Host.app().getPackageManager()).removePackage("com.example.weather");
        int started = Host.external.size();
        Host.app().startActivity(chosen);
        Host.step();
        // Nothing new may be launched; the only effect is the not-found toast naming the package.
        assertEquals(started, Host.external.size());
        assertEquals("com.example.weather is not found. Probably it is uninstalled.", ShadowToast.getTextOfLatestToast());

        // The provider answers only its suggestion URIs; an "/apps" path must be rejected with an
        // IllegalArgumentException whose message starts with "Unknown URI".
        try {
            page.getContentResolver().query(Uri.parse("content://" + SearchResultProvider.AUTHORITY + "/apps"),
                    null, null, null, null);
            throw new AssertionError("an unknown URI was answered");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
    }
}
