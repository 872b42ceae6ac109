/*
 * Exercises what a user can do to one app from its long-click dialog and from the list view's
 * multi-select mode, checking both the screen and the stored folder data. The static helpers find
 * views by their visible text: view walks the window's view tree depth-first, label and tab build
 * on it, and longClick, press and click act and then let the Host run so the next dialog or
 * activity is current. foldersField and FirstRunTest.appsOf read the database side, so each step
 * is checked on screen and in storage. Other tests in the package reuse these helpers through
 * static imports.
 */
package com.dalsanor.gotoapp;

import static com.dalsanor.gotoapp.FirstRunTest.appsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.gotoapp.child.ChildAppListSelect;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An app's operations (long click) and the list view's multi-select. */
@RunWith(RobolectricTestRunner.class)
public class AppOperationsTest {

    /**
     * Label ids searched when looking for an app's row; a TextView with any of these seven ids and
     * the app's text counts as its label.
     */
    static final int[] LABELS = {R.id.label, R.id.label2, R.id.label3, R.id.label4, R.id.label5, R.id.label6, R.id.label7};

    /**
     * Depth-first, pre-order search: the root is tested before any child, so the first matching
     * view in layout order wins, and null means no match. The cast assumes any view carrying one
     * of the ids is a TextView.
     */
    static View view(View root, String text, int... ids) {
        for (int id : ids) {
            if (root.getId() == id && text.equals(((TextView) root).getText().toString())) {
                return root;
            }
        }
        // For a view that is not a ViewGroup the condition fails at once, so leaves are only
        // tested against the ids.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text, ids);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Finds the TextView showing app under any of LABELS in the activity's window, or null;
     * callers chain a click, so an unknown label fails with a NullPointerException.
     */
    static View label(Activity list, String app) {
        Host.labels(list);
        return view(list.getWindow().getDecorView(), app, LABELS);
    }

    static void tab(Activity tabs, String folder) {
        Host.tabs(tabs);
        ((View) view(tabs.getWindow().getDecorView(), folder, R.id.tabLabel).getParent().getParent()).performClick();
        Host.run(300);
    }

    /**
     * Long-clicks the app's label on the current page and returns the newest dialog, which is the
     * operations dialog when the long click opened one.
     */
    static Dialog longClick(String app) {
        label(Host.page(), app).performLongClick();
        Host.step();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button inside the dialog and returns the latest dialog afterwards, so
     * press(longClick(..), R.id.btnMove) yields the dialog the button opened, or the same one when
     * none opened.
     */
    static Dialog press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Host.run(300);
        return ShadowDialog.getLatestDialog();
    }

    static void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Host.run(300);
    }

    /**
     * The checkbox is looked up in the row two parents above the label.
     */
    static void check(Activity list, String app) {
        ((View) label(list, app).getParent().getParent()).findViewById(R.id.selected_checkbox).performClick();
    }

    /**
     * Returns the stored folder list of the first app with that title, or null; as the tests below
     * show, it is folder ids joined by commas and the empty string when the app is in no folder.
     */
    static String foldersField(String app) {
        for (AppItem item : AppUtil.getAllApps(Host.app(), false, false, false)) {
            if (item.title.equals(app)) {
                return item.getAllFolders();
            }
        }
        return null;
    }

    @Test
    public void longClickOperationsAssignWithNewFolderEditDeleteAndMarket() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp goToApp = Host.firstRun();

        // All Apps: list_ops2, Edit hidden; Market opens the app's market page
        tab(goToApp, "All Apps");
        Dialog ops = longClick("Gmail");
        // In All Apps, Edit is only hidden (INVISIBLE) while Delete is removed from the layout
        // (GONE).
        assertEquals(View.INVISIBLE, ops.findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, ops.findViewById(R.id.btnDelete).getVisibility());
        press(ops, R.id.btnMarket);
        Intent market = Host.external.get(Host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.google.android.gm", market.getDataString());

        // In a normal folder the dialog's title is the app's label and Edit is shown.
        tab(goToApp, "Main");
        ops = longClick("Gmail");
        assertEquals("Gmail", shadowOf(ops).getTitle());
        assertEquals(View.VISIBLE, ops.findViewById(R.id.btnEdit).getVisibility());
        AlertDialog assign = (AlertDialog) press(ops, R.id.btnMove);
        // Assign lists main folders first, then child folders prefixed with "---"; only the
        // current folder, Main at index 0, starts checked.
        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "---Arcade", "---Puzzle"), Arrays.asList(shadowOf(assign).getItems()));
        assertTrue(assign.getListView().isItemChecked(0));

        // New: an existing name is refused, a new one is saved and listed
        assign.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.step();
        Dialog newFolder = ShadowDialog.getLatestDialog();
        EditText name = (EditText) newFolder.findViewById(R.id.txtLabel);
        assertEquals("New-Folder", name.getText().toString());
        name.setText("Games");
        newFolder.findViewById(R.id.btnSave).performClick();
        // A refused name leaves the dialog open with a toast, so the user can retype.
        assertEquals(Host.app().getString(R.string.folderAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertTrue(newFolder.isShowing());
        name.setText("Work");
        // Saving returns to the assign list with Work inserted after Others and before the child
        // folders.
        assign = (AlertDialog) press(newFolder, R.id.btnSave);
        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "Work", "---Arcade", "---Puzzle"), Arrays.asList(shadowOf(assign).getItems()));

        // OK: out of Main, into Tools and Work
        shadowOf(assign).clickOnItem(0);
        // The clicks toggle rows of the list that now includes Work: index 0 unchecks Main, 2
        // checks Tools, 4 checks Work.
        shadowOf(assign).clickOnItem(2);
        shadowOf(assign).clickOnItem(4);
        assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        // Folder ids are stored in list order joined by commas, here Tools then Work, with Main
        // gone.
        assertEquals(FolderDBHelper.getFolderId(Host.app(), "Tools") + "," + FolderDBHelper.getFolderId(Host.app(), "Work"),
                foldersField("Gmail"));
        assertEquals(Arrays.asList("Gmail", "Settings"), appsOf("Tools"));
        // The page still shows Main, which now holds only Browser.
        assertEquals(Arrays.asList("Browser"), Host.labels(Host.page()));

        // Edit: the page shows the new label
        Dialog editor = press(longClick("Browser"), R.id.btnEdit);
        ((EditText) editor.findViewById(R.id.txtLabel)).setText("Web");
        // Saving the edit renames the app in place, so the page shows Web.
        press(editor, R.id.btnSave);
        assertEquals(Arrays.asList("Web"), Host.labels(Host.page()));

        // Delete: from this folder only, the app stays known and its folders no longer name it; Assign puts it back
        press(longClick("Web"), R.id.btnDelete);
        assertEquals(Arrays.asList(), Host.labels(Host.page()));
        // After Delete the folders field is the empty string, not null: the app itself is still
        // known.
        assertEquals("", foldersField("Web"));
        tab(goToApp, "All Apps"); // the first tap since Work was saved only reloads the folders (left alone)
        tab(goToApp, "All Apps");
        Host.page().findViewById(R.id.showFreeApps).performClick(); // free apps: in no folder, by that field
        Host.run(300);
        assertEquals(Arrays.asList("Web"), Host.labels(Host.page()));
        // Web is in no folder, so no row starts checked; checking Main alone stores Main's id as
        // the whole field.
        assign = (AlertDialog) press(longClick("Web"), R.id.btnMove);
        assertFalse(assign.getListView().isItemChecked(0));
        shadowOf(assign).clickOnItem(0);
        assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertEquals(String.valueOf(FolderDBHelper.getFolderId(Host.app(), "Main")), foldersField("Web"));
        assertEquals(Arrays.asList("Web"), appsOf("Main"));
    }

    @Test
    public void shortcutOperationBroadcastsInstallShortcut() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();

        // The shortcut operation broadcasts the launcher's INSTALL_SHORTCUT with the label, the
        // app's launch component and an icon; lastShortcut reads the last broadcast.
        press(longClick("Gmail"), R.id.btnShortcut);
        Intent shortcut = ChildFoldersTest.lastShortcut();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Gmail", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.Inbox"), target.getComponent());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void listViewMultiSelectMovesReordersRemovesAndAddsTo() throws Exception {
        Host.boot(FirstRunTest.APPS);
        // The view mode is written before the first run so GoToApp opens the plain AppList with
        // checkboxes.
        Host.app().getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE).edit()
                .putString(AppList.VIEW_MODE, AppList.MODE_SELECT_AND_SORT).commit();
        GoToApp goToApp = Host.firstRun();
        Activity page = Host.page();
        assertEquals(AppList.class, page.getClass());
        // The button bar stays hidden until a row is checked.
        assertEquals(View.GONE, page.findViewById(R.id.list_button_area).getVisibility());

        check(page, "Browser");
        assertEquals(Arrays.asList("Move", "Remove", "Up", "Down"), buttons(page));
        click(page, R.id.btnMove);
        // Item 2 of the folder list is Tools, so Browser leaves Main for Tools.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Host.run(300);
        assertEquals(Arrays.asList("Gmail"), Host.labels(Host.page()));
        assertEquals(Arrays.asList("Browser", "Settings"), appsOf("Tools"));

        // the moved app has no position yet: the first Up reorders the folder, the next moves
        tab(goToApp, "Tools");
        check(Host.page(), "Settings");
        click(Host.page(), R.id.btnUp);
        assertTrue(ShadowToast.showedToast("Some of the items are not correctly ordered. "
                + "System will first automatically correct the ordering. Please try again."));
        // Settings is checked again before the retry; this second Up moves it above Browser.
        check(Host.page(), "Settings");
        click(Host.page(), R.id.btnUp);
        assertEquals(Arrays.asList("Settings", "Browser"), Host.labels(Host.page()));
        click(Host.page(), R.id.btnDown);
        assertEquals(Arrays.asList("Browser", "Settings"), Host.labels(Host.page()));
        // Settings is still the checked row after Up and Down, so Remove takes it out of Tools and
        // leaves Browser.
        click(Host.page(), R.id.btnRemove);
        assertEquals(Arrays.asList("Browser"), Host.labels(Host.page()));

        // footer Add: ChildAppListSelect on All Apps adds the checked apps to this folder
        click(Host.page(), R.id.btnAdd);
        ChildAppListSelect select = Host.find(ChildAppListSelect.class);
        check(select, "Gmail");
        assertEquals(Arrays.asList("Add to folder"), buttons(select));
        click(select, R.id.btnAddTo);
        // Add to folder finishes the selector and puts Gmail in front of Browser in Tools.
        assertTrue(select.isFinishing());
        assertEquals(Arrays.asList("Gmail", "Browser"), appsOf("Tools"));

        // On All Apps a checked app is offered only Add to folder.
        tab(Host.find(GoToApp.class), "All Apps");
        check(Host.page(), "Gmail");
        assertEquals(Arrays.asList("Add to folder"), buttons(Host.page()));
    }

    /**
     * Reads the texts of the five action buttons through Host.texts; tests compare the result with
     * the buttons expected for the current folder.
     */
    static List<String> buttons(Activity list) {
        return Host.texts(list, R.id.btnMove, R.id.btnRemove, R.id.btnUp, R.id.btnDown, R.id.btnAddTo);
    }
}
