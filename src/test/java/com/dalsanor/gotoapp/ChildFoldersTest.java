/*
 * Checks child folders: the child list that opens for a child-folder item in each view mode, the
 * FolderScroller reached from it, the Show main button, and shortcuts and stored intents that open
 * a folder. apps extends the standard app set with five games so that setup files Tetris into the
 * child folder Arcade. top, open and lastShortcut read the newest activity and broadcast, and
 * assertChildList checks a child screen's class, its labels and its title and Close texts in one
 * call.
 */
package com.dalsanor.gotoapp;

import static com.dalsanor.gotoapp.AppOperationsTest.label;
import static com.dalsanor.gotoapp.AppOperationsTest.longClick;
import static com.dalsanor.gotoapp.AppOperationsTest.press;
import static com.dalsanor.gotoapp.AppOperationsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalsanor.gotoapp.child.ChildAppList;
import com.dalsanor.gotoapp.child.ChildAppList3;
import com.dalsanor.gotoapp.child.ChildAppList4;
import com.dalsanor.gotoapp.child.ChildAppList5;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.folder.FolderScroller;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Child folders, FolderScroller, Show main, and folder shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ChildFoldersTest {

    /** Six games: setup files the sixth (Tetris) into the child folder Arcade too. */
    static List<String[]> apps() {
        // Copy of APPS plus five games, each in a package named from its lower-cased title, e.g.
        // com.example.chess, all with the same activity class name.
        List<String[]> apps = new ArrayList<String[]>(FirstRunTest.APPS);
        for (String game : new String[]{"Chess", "Tetris", "Maze", "Darts", "Jewels"}) {
            apps.add(new String[]{"com.example." + game.toLowerCase(), "com.example.Main", game});
        }
        return apps;
    }

    /**
     * Steps the host, then returns the last entry of Host.activities, taken as the foreground
     * activity.
     */
    static Activity top() {
        Host.step();
        return Host.activities.get(Host.activities.size() - 1);
    }

    /**
     * Starts the intent from the application context, runs the host for 300 ms and returns the top
     * activity.
     */
    static Activity open(Intent intent) {
        Host.app().startActivity(intent);
        Host.run(300);
        return top();
    }

    /**
     * The application's last broadcast, which after a shortcut operation is its INSTALL_SHORTCUT
     * intent.
     */
    static Intent lastShortcut() {
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The child screen must be of class cls, list exactly apps in order, and show the folder name
     * as title and "Close" on its button.
     */
    static void assertChildList(Class<?> cls, String folder, List<String> apps, Activity child) {
        assertEquals(cls, child.getClass());
        assertEquals(apps, Host.labels(child));
        assertEquals(Arrays.asList(folder, "Close"), Host.texts(child, R.id.txtTitle, R.id.btnClose));
    }

    @Test
    public void childFolderItemOpensChildListOfViewModeWithFoldersAndShowMain() throws Exception {
        Host.boot(apps());
        GoToApp goToApp = Host.firstRun();
        // Each view mode paired with the child-list class it must open; five_in_one and
        // seven_in_one both give ChildAppList5.
        Object[][] modes = {{"three_in_one", ChildAppList3.class}, {"five_in_one", ChildAppList5.class},
                {"seven_in_one", ChildAppList5.class}, {"select_and_sort", ChildAppList.class},
                {"four_in_one", ChildAppList4.class}};
        FolderScroller scroller = null;
        for (Object[] mode : modes) {
            Host.app().getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE).edit()
                    .putString(AppList.VIEW_MODE, (String) mode[0]).commit();
            // GoToApp is restarted after each preference change so the new mode is read, waiting
            // up to 20000 ms for the page to list labels.
            goToApp.finish();
            goToApp = Host.start(GoToApp.class, new Intent(Host.app(), GoToApp.class));
            Host.runUntil(() -> !Host.labels(Host.page()).isEmpty(), 20000);
            tab(goToApp, "Games");
            label(Host.page(), "Arcade").performClick();
            Activity child = top();
            assertChildList((Class<?>) mode[1], "Arcade", Arrays.asList("Tetris"), child);

            // Folders opens a FolderScroller with every main folder and All Apps, and finishes the
            // child list.
            AppOperationsTest.click(child, R.id.btnFolders);
            scroller = Host.find(FolderScroller.class);
            assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps"), Host.tabs(scroller));
            assertTrue(child.isFinishing());
        }

        // a FolderScroller tab opens that folder's child list; Close and Show main
        tab(scroller, "Tools");
        Activity child = top();
        // After the loop the mode is four_in_one, and the scroller's Tools tab shows
        // ChildAppList4.
        assertChildList(ChildAppList4.class, "Tools", Arrays.asList("Settings"), child);
        AppOperationsTest.click(child, R.id.btnClose);
        assertTrue(child.isFinishing());
        tab(scroller, "Games");
        // Show main starts a new GoToApp whose page, an AppList4, lists Games with its child
        // folders Arcade and Puzzle among the apps.
        AppOperationsTest.click(top(), R.id.btnShowMain);
        GoToApp main = Host.find(GoToApp.class);
        assertTrue(main != goToApp);
        assertEquals(AppList4.class, Host.page().getClass());
        assertTrue(Host.labels(Host.page()).containsAll(Arrays.asList("Arcade", "Puzzle", "Sudoku", "Tetris")));
    }

    @Test
    public void folderShortcutsAndSubfolderIntentOpenTheirFolder() throws Exception {
        Host.boot(apps());
        GoToApp goToApp = Host.firstRun();
        int arcade = FolderDBHelper.getFolderId(Host.app(), "Arcade");

        // Shortcut of a child-folder item: INSTALL_SHORTCUT whose intent opens ChildAppList4 on it
        tab(goToApp, "Games");
        press(longClick("Arcade"), R.id.btnShortcut);
        Intent shortcut = lastShortcut();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Arcade", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The folder id travels as the string extra EXTRA_FOLDER_ID, not as an int.
        assertEquals(String.valueOf(arcade), target.getStringExtra("EXTRA_FOLDER_ID"));
        assertChildList(ChildAppList4.class, "Arcade", Arrays.asList("Tetris"), open(target));

        // the intent stored for the child-folder item
        Intent stored = AppUtil.fetchChidFolderAppItem(Host.app(), arcade).getIntent();
        assertChildList(ChildAppList4.class, "Arcade", Arrays.asList("Tetris"), open(stored));

        // a main folder's shortcut: ChildAppList4, or GoToApp on it when so set
        AppUtil.createFolderShortcut(Host.app(), new FolderDBHelper(Host.app()).fetch("Tools"));
        target = lastShortcut().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertChildList(ChildAppList4.class, "Tools", Arrays.asList("Settings"), open(target));

        // With mainFolderShortcutOpensGoToApp set, a main folder's shortcut opens GoToApp showing
        // that folder instead of a child list.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("mainFolderShortcutOpensGoToApp", true).commit();
        AppUtil.createFolderShortcut(Host.app(), new FolderDBHelper(Host.app()).fetch("Tools"));
        target = lastShortcut().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GoToApp.class, open(target).getClass());
        assertEquals(Arrays.asList("Settings"), Host.labels(Host.page()));
    }

    @Test
    public void folderScrollerShowNextMovesOnFromTheShownFolder() throws Exception {
        Host.boot(apps());
        Host.firstRun();
        int arcade = FolderDBHelper.getFolderId(Host.app(), "Arcade");
        Activity child = open(AppUtil.fetchChidFolderAppItem(Host.app(), arcade).getIntent());
        for (int i = 6; i <= 16; i++) { // sixteen main folders: the first page has tabs for fifteen
            new Folder("F" + i, i).save(Host.app());
        }
        AppOperationsTest.click(child, R.id.btnFolders);
        FolderScroller scroller = Host.find(FolderScroller.class);
        tab(scroller, "Main");
        // Each showNext(true) moves from the shown folder to the next tab: Main to Games, then
        // Tools, then Others.
        for (String folder : new String[]{"Games", "Tools", "Others"}) {
            scroller.showNext(true);
            Host.run(300);
            assertEquals(folder, Host.texts(top(), R.id.txtTitle).get(0));
        }
        tab(scroller, "F15");
        scroller.showNext(true); // F16 has no tab on this page
        Host.run(300);
        // The shown folder stays F15, since the next folder has no tab to move to.
        assertEquals("F15", Host.texts(top(), R.id.txtTitle).get(0));
    }
}
