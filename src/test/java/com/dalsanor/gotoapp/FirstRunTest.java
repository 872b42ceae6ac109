/*
 * Checks first-time setup on the Host fake phone: which main and child folders it creates, and
 * which installed apps it files into each. It also checks that GoToApp then shows the visible
 * folders as tabs, with Main's apps on an AppList4 page. A second start with the setup data
 * already stored must skip SetupActivity. APPS is the installed-app list that the other tests boot
 * with too.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Each entry holds a package, an activity class name and a label; the tests pass this list to
     * Host.boot, and the labels come back in the assertions.
     */
    static final List<String[]> APPS = Arrays.asList(
            new String[]{"com.android.settings", "com.android.settings.Settings", "Settings"},
            new String[]{"com.google.android.gm", "com.google.android.gm.Inbox", "Gmail"},
            new String[]{"com.android.browser", "com.android.browser.Browser", "Browser"},
            new String[]{"com.example.sudoku", "com.example.sudoku.Main", "Sudoku"},
            new String[]{"com.example.weather", "com.example.weather.Forecast", "Weather"});

    /**
     * Keeps the folders' order, so it can be compared with an expected list.
     */
    static List<String> titles(List<Folder> folders) {
        List<String> titles = new ArrayList<String>();
        for (Folder folder : folders) {
            titles.add(folder.title);
        }
        return titles;
    }

    /**
     * Collects the labels of the apps filed in each main folder whose title matches exactly; an
     * unknown title gives an empty list.
     */
    static List<String> appsOf(String folder) {
        List<String> labels = new ArrayList<String>();
        for (Folder f : Folder.getAllMainFolderList(Host.app())) {
            if (f.title.equals(folder)) {
                for (AppItem item : AppUtil.getAppsForFolder(Host.app(), f.id, false)) {
                    labels.add(item.title);
                }
            }
        }
        return labels;
    }

    @Test
    public void firstRunFilesAppsIntoFoldersAndShowsTabs() throws Exception {
        Host.boot(APPS);
        GoToApp goToApp = Host.firstRun();

        // All Apps comes last after the four setup folders.
        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps"),
                titles(Folder.getVisibleMainFolderList(Host.app())));
        assertEquals(Arrays.asList("Arcade", "Puzzle"), titles(Folder.getVisibleChildFolderList(Host.app())));
        assertTrue(appsOf("Main").containsAll(Arrays.asList("Gmail", "Browser")));
        // Games holds the child folders Arcade and Puzzle as items, beside Sudoku.
        assertTrue(appsOf("Games").containsAll(Arrays.asList("Arcade", "Puzzle", "Sudoku")));
        assertEquals(Arrays.asList("Settings"), appsOf("Tools"));
        // GoToApp itself is not in APPS, yet it ends up in Others next to Weather.
        assertEquals(Arrays.asList("GoToApp", "Weather"), appsOf("Others"));

        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps"), Host.tabs(goToApp));
        assertEquals(AppList4.class, Host.page().getClass());
        assertTrue(Host.labels(Host.page()).containsAll(Arrays.asList("Gmail", "Browser")));

        // a second start with the same data opens the tabs without setup
        goToApp.finish();
        Host.step();
        GoToApp again = Host.start(GoToApp.class, new Intent(Host.app(), GoToApp.class));
        // Waiting until the page shows labels makes sure the second start has finished loading
        // before the absence of setup is checked.
        Host.runUntil(() -> !Host.labels(Host.page()).isEmpty(), 20000);
        assertNull(Host.find(SetupActivity.class));
        assertEquals(5, Host.tabs(again).size());
    }
}
