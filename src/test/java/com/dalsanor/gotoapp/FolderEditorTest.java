/*
 * Exercises the folder editor that GoToApp's Folders menu opens: FolderEditorTabs with a
 * main-folder tab and a child-folder tab, each a MainFolderEditor. open() runs setup, opens the
 * editor and stores the tabs, so tab(), shown() and row() can reach the current tab's list; they
 * must only be called after open(). The tests add, rename, retype, hide, move and delete folders,
 * set the launch and new-app folders, pick icon sources from apps or files, and assign child
 * folders. They check both the rows on screen and what Folder, FolderDBHelper and AppUtil read
 * back from the database. The last tests cover the expired-trial redirect, a delete after repeated
 * redraws, and moving folders after a label sort.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanor.gotoapp.folder.AppIconList;
import com.dalsanor.gotoapp.folder.ChildFolderEditor;
import com.dalsanor.gotoapp.folder.FileIconList;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.folder.FolderEditorTabs;
import com.dalsanor.gotoapp.folder.FolderListAdapter;
import com.dalsanor.gotoapp.folder.MainFolderEditor;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderEditorTest {
    /**
     * Set by open(); it is null before that, so every helper that reads it depends on open()
     * having run.
     */
    private FolderEditorTabs tabs;

    /** First run, then menu Folders on the first page (within the trial week). */
    private MainFolderEditor open() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // The shadow's clickMenuItem sends Folders the way a menu tap would; within the trial week
        // this opens the editor tabs, not billing.
        shadowOf(Host.find(GoToApp.class)).clickMenuItem(R.id.mnuFolders);
        Host.step();
        tabs = Host.find(FolderEditorTabs.class);
        // The main-folder tab is selected first.
        return tab(1);
    }

    private MainFolderEditor tab(int n) {
        // Tabs are counted from 1 here; each tab's activity is registered under "tab" plus that
        // number in the local activity manager.
        tabs.getTabHost().setCurrentTab(n - 1);
        Host.step();
        return (MainFolderEditor) tabs.getLocalActivityManager().getActivity("tab" + n);
    }

    private List<String> shown() {
        // Labels of the folderLabel views across the whole tabs window, which shows the current
        // tab's list.
        return Host.texts(tabs, R.id.folderLabel);
    }

    private View row(MainFolderEditor editor, String title, int id) {
        shown();
        ListView list = (ListView) editor.findViewById(R.id.folder_list);
        // Only rows that are laid out as children of the list are searched; a title without a row
        // on screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.folderLabel);
            if (label != null && label.getText().toString().equals(title)) {
                return list.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    private void save(String name, boolean child) {
        // Works on the latest dialog, so the caller must have just opened the add or edit dialog;
        // the flag picks whether the folder is saved as a main or a child folder.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtLabel)).setText(name);
        dialog.findViewById(child ? R.id.sub_flag : R.id.main_flag).performClick();
        dialog.findViewById(R.id.btnSave).performClick();
    }

    private static void await(BooleanSupplier condition) {
        // Fails the test unless the condition turns true within the 10000 limit passed to
        // Host.runUntil.
        assertTrue(Host.runUntil(condition, 10000));
    }

    private AlertDialog choose(MainFolderEditor editor, int menuId, String item) {
        shadowOf(editor).clickMenuItem(menuId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog alert = shadowOf(dialog);
        // The item is found by its text among the dialog's items; a text that is not there gives
        // index -1.
        alert.clickOnItem(Arrays.asList(alert.getItems()).indexOf(item));
        return dialog;
    }

    private static Folder folder(String title) {
        // Searches main and child folders alike and returns the first with exactly this title, or
        // null.
        for (Folder folder : Folder.getAllFolderList(Host.app())) {
            if (folder.title.equals(title)) {
                return folder;
            }
        }
        return null;
    }

    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
    }

    @Test
    public void addRenameAndSwitchFolderType() throws Exception {
        MainFolderEditor main = open();
        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps"), shown());

        main.findViewById(R.id.btnAdd).performClick();
        // Work is added after All Apps, as the sixth main folder.
        save("Work", false);
        await(() -> shown().equals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps", "Work")));

        shadowOf(main).clickMenuItem(R.id.mnuAdd);
        // An existing name brings the fodlerAlreadyExists toast.
        save("Tools", false);
        await(() -> Host.app().getString(R.string.fodlerAlreadyExists).equals(ShadowToast.getTextOfLatestToast()));

        row(main, "Work", R.id.folderLabel).performClick();
        // Turning Work into the child folder Office takes it off the main list; the remaining main
        // folders keep orders 1 to 5 with no gap.
        save("Office", true);
        await(() -> shown().equals(Arrays.asList("Main", "Games", "Tools", "Others", "All Apps")));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), orders(Folder.getAllMainFolderList(Host.app())));

        MainFolderEditor child = tab(2);
        assertEquals(ChildFolderEditor.class, child.getClass());
        assertEquals(Arrays.asList("Arcade", "Puzzle", "Office"), shown());
        // A child folder has an app item record of its own, found by the folder's id.
        assertNotNull(AppUtil.fetchChidFolderAppItem(Host.app(), folder("Office").id));

        row(child, "Office", R.id.folderLabel).performClick();
        // Switching Office back to a main folder removes that app item and gives it order 6, after
        // the five others.
        save("Office", false);
        await(() -> shown().equals(Arrays.asList("Arcade", "Puzzle")));
        assertNull(AppUtil.fetchChidFolderAppItem(Host.app(), folder("Office").id));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), orders(Folder.getAllMainFolderList(Host.app())));
    }

    private static List<Integer> orders(List<Folder> folders) {
        Integer[] orders = new Integer[folders.size()];
        for (int i = 0; i < orders.length; i++) {
            // orderNumber of each folder, in list order.
            orders[i] = folders.get(i).orderNumber;
        }
        return Arrays.asList(orders);
    }

    @Test
    public void hideUpDownAndDelete() throws Exception {
        MainFolderEditor main = open();
        ImageView flag = (ImageView) row(main, "Tools", R.id.folderShowFlag);
        // The show flag toggles: the Tools row then draws mnu_hide and Tools drops out of the
        // visible list; the second click brings the visible count back to 5.
        flag.performClick();
        Host.step();
        flag = (ImageView) row(main, "Tools", R.id.folderShowFlag);
        assertEquals(R.drawable.mnu_hide, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Main", "Games", "Others", "All Apps"),
                FirstRunTest.titles(Folder.getVisibleMainFolderList(Host.app())));
        flag.performClick();
        Host.step();
        assertEquals(5, Folder.getVisibleMainFolderList(Host.app()).size());

        row(main, "Others", R.id.selected_checkbox).performClick();
        // With Others checked, Up swaps it with Tools; the two Downs then move it past Tools and
        // All Apps to the end, and the stored order follows the screen.
        main.findViewById(R.id.btnUp).performClick();
        Host.step();
        assertEquals(Arrays.asList("Main", "Games", "Others", "Tools", "All Apps"), shown());
        main.findViewById(R.id.btnDown).performClick();
        main.findViewById(R.id.btnDown).performClick();
        Host.step();
        assertEquals(Arrays.asList("Main", "Games", "Tools", "All Apps", "Others"), shown());
        assertEquals(Arrays.asList("Main", "Games", "Tools", "All Apps", "Others"),
                FirstRunTest.titles(Folder.getAllMainFolderList(Host.app())));
        // Unchecking Others keeps it out of the delete below.
        row(main, "Others", R.id.selected_checkbox).performClick();

        row(main, "All Apps", R.id.selected_checkbox).performClick();
        // All Apps is refused with a toast.
        main.findViewById(R.id.btnDelete).performClick();
        Host.step();
        assertEquals("All Apps folder cannot be deleted.", ShadowToast.getTextOfLatestToast());
        row(main, "All Apps", R.id.selected_checkbox).performClick();

        MainFolderEditor child = tab(2);
        row(child, "Arcade", R.id.selected_checkbox).performClick();
        // Deleting the child folder Arcade also removes its item from Games, leaving Puzzle and
        // Sudoku.
        child.findViewById(R.id.btnDelete).performClick();
        await(() -> FirstRunTest.appsOf("Games").equals(Arrays.asList("Puzzle", "Sudoku")));
        assertEquals(Arrays.asList("Puzzle"), shown());
    }

    @Test
    public void menuLaunchNewAppResetRefreshShortcutsHelp() throws Exception {
        MainFolderEditor main = open();
        choose(main, R.id.mnuLaunchFolder, "Tools");
        // The chosen folder's id is stored under launch_folder, and the new-app choice under
        // new_app_folder.
        assertEquals((int) folder("Tools").id, prefs().getInt("launch_folder", -1));
        choose(main, R.id.mnuNewAppFolder, "Others");
        assertEquals((int) folder("Others").id, prefs().getInt("new_app_folder", -1));

        ContentValues noIcon = new ContentValues();
        noIcon.putNull("icon");
        // Clearing the stored icon of Tools first shows that Refresh icons creates it again.
        new FolderDBHelper(Host.app()).update(noIcon, folder("Tools").id);
        shadowOf(main).clickMenuItem(R.id.mnuRefreshIcons);
        Folder tools = folder("Tools");
        // loadIcon reads the icon back on each poll until one is there.
        await(() -> { tools.loadIcon(Host.app()); return tools.icon != null; });

        choose(main, R.id.mnuShortcutAll, "Child Folders");
        List<String> names = new ArrayList<String>();
        await(() -> {
            // The list is rebuilt on each poll, so repeated polls never count a broadcast twice.
            names.clear();
            for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
                if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                    names.add(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                }
            }
            // Child Folders sends one install-shortcut broadcast per child folder, in list order.
            return names.equals(Arrays.asList("Arcade", "Puzzle"));
        });
        shadowOf(main).clickMenuItem(R.id.mnuHelpFolders);
        Host.step();
        // The help item hands a view intent to Host.external; the newest one must carry the
        // folders help address.
        assertEquals("http://folders-help.example", Host.external.get(Host.external.size() - 1).getDataString());

        shadowOf(main).clickMenuItem(R.id.mnuResetFolders);
        // Confirming the reset clears new_app_table_filled and starts SetupActivity again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
        Host.step();
        assertFalse(prefs().getBoolean("new_app_table_filled", true));
        assertNotNull(Host.find(SetupActivity.class));
    }

    @Test
    public void assignChildFolderToParents() throws Exception {
        open();
        MainFolderEditor child = tab(2);
        row(child, "Arcade", R.id.folderLabel).performClick();
        // Assign offers the main folders without All Apps, then the child folders marked with ---.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAssign).performClick();
        AlertDialog assign = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog alert = shadowOf(assign);
        assertEquals(Arrays.asList("Main", "Games", "Tools", "Others", "---Arcade", "---Puzzle"), Arrays.asList(alert.getItems()));
        // Item 0 is Main; after confirming, Arcade still stays in Games.
        alert.clickOnItem(0);
        assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
        assertTrue(FirstRunTest.appsOf("Games").contains("Arcade"));
        tabs.finish(); // the next start shows Arcade on Main's page
        Host.find(GoToApp.class).finish();
        Host.step();
        Host.start(GoToApp.class, new Intent(Host.app(), GoToApp.class));
        await(() -> Host.labels(Host.page()).contains("Arcade"));
    }

    private void pick(Activity list, String label) {
        // Waits until the label is on screen, clicks every row with that label, then lets Host run
        // 200 so the click takes effect.
        await(() -> Host.texts(list, R.id.label).contains(label));
        ListView view = (ListView) list.findViewById(R.id.app_list);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = (TextView) view.getChildAt(i).findViewById(R.id.label);
            if (text != null && text.getText().toString().equals(label)) {
                view.performItemClick(view.getChildAt(i), view.getPositionForView(view.getChildAt(i)), 0);
            }
        }
        Host.run(200);
    }

    /**
     * The source is an index into the Tools icon dialog: as the test shows, 0 gives autoCreate, 1
     * picks from an app and 2 picks from a file.
     */
    private void iconSource(MainFolderEditor main, int source) {
        row(main, "Tools", R.id.folderIcon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Host.step();
    }

    @Test
    public void folderIconAutoAppAndFile() throws Exception {
        MainFolderEditor main = open();
        iconSource(main, 1);
        pick(Host.find(AppIconList.class), "Gmail");
        assertNull(Host.find(AppIconList.class));
        // The picked app's id is read from the infoId preference and must appear in the icon
        // source as oneApp=id.
        int gmail = prefs().getInt("infoId", -1);
        assertEquals("oneApp=" + gmail, folder("Tools").getIconSource());

        File dir = new File(Environment.getExternalStorageDirectory(), "icons");
        dir.mkdirs();
        File small = new File(dir, "small.png");
        // An 8x8 PNG, a 15000-byte file named .png and a text file: of the three, only small.png
        // is listed.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(small));
        Files.write(new File(dir, "big.png").toPath(), new byte[15000]);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
        iconSource(main, 2);
        FileIconList files = Host.find(FileIconList.class);
        pick(files, "icons");
        assertEquals(Arrays.asList("small.png"), Host.texts(files, R.id.label));
        // Back goes up from icons to its parent folder instead of closing the list.
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.run(200);
        assertTrue(Host.texts(files, R.id.label).contains("icons"));
        pick(files, "icons");
        pick(files, "small.png");
        // The source keeps the file's absolute path.
        assertEquals("sdcardFile=" + small.getAbsolutePath(), folder("Tools").getIconSource());

        iconSource(main, 0);
        assertEquals("autoCreate", folder("Tools").getIconSource());
    }

    @Test
    public void expiredTrialOpensBillingInstead() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // 8 days past install ends the trial week, so Folders opens BillingActivity instead of the
        // editor.
        prefs().edit().putLong(AppUtil.INSTALL_DATE_V4, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        shadowOf(Host.find(GoToApp.class)).clickMenuItem(R.id.mnuFolders);
        Host.step();
        assertNotNull(Host.find(BillingActivity.class));
        assertNull(Host.find(FolderEditorTabs.class));
    }

    @Test
    public void deleteAfterRedrawsDeletesEachFolderOnce() throws Exception {
        MainFolderEditor main = open();
        for (int i = 0; i < 3; i++) { // the list is drawn again at each return to the tab
            tab(2);
            main = tab(1);
        }
        // Others must be deleted once, even though the list was built again several times: exactly
        // one toast, no row, and an id of -1 in the database.
        row(main, "Others", R.id.selected_checkbox).performClick();
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.btnDelete).performClick();
        Host.step();
        assertEquals("The folder, Others is deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("Main", "Games", "Tools", "All Apps"), shown());
        assertEquals(-1, FolderDBHelper.getFolderId(Host.app(), "Others"));
    }

    @Test
    public void sortByLabelThenMoveAdjacentFoldersUp() throws Exception {
        MainFolderEditor main = open();
        ListView list = (ListView) main.findViewById(R.id.folder_list);
        ((FolderListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).onChangeSortType(FolderListAdapter.SORT_LABEL);
        Host.step();
        assertEquals(Arrays.asList("All Apps", "Games", "Main", "Others", "Tools"), shown());
        row(main, "Tools", R.id.selected_checkbox).performClick();
        row(main, "Others", R.id.selected_checkbox).performClick();
        // Up acts on the stored order, not the label order on screen: from Main, Games, Tools,
        // Others, All Apps, the checked Tools and Others each move up past Games, and the list is
        // shown in that order again.
        main.findViewById(R.id.btnUp).performClick();
        Host.step();
        assertEquals(Arrays.asList("Main", "Tools", "Others", "Games", "All Apps"), shown());
    }
}
