/*
 * Checks that the folder layout survives an export to files and an import back, and that a demo
 * backup found on external storage is imported at first run. folders flattens the database to one
 * line per folder, main folders then child folders, so the state before export can be compared by
 * equality with the state after import. enter fills the file-name box and presses OK on the export
 * or import screen. The demo tests write the backup files by hand into the folder bootWithDemo
 * creates, before the first run reads them.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.service.ImportService;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.util.ExportUtil;
import com.dalsanor.gotoapp.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Export, Import, and the demo setup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Each folder in order as "title/type: apps in order". */
    static List<String> folders() {
        // Main folders come first, then child folders appended, each in the order the Folder lists
        // give; a line reads like "Tools/1: [Settings]", with 1 the folderType.
        List<Folder> all = Folder.getAllMainFolderList(Host.app());
        all.addAll(Folder.getAllChildFolderList(Host.app()));
        List<String> lines = new ArrayList<String>();
        for (Folder f : all) {
            List<String> apps = new ArrayList<String>();
            for (AppItem item : AppUtil.getAppsForFolder(Host.app(), f.id, false)) {
                apps.add(item.title);
            }
            lines.add(f.title + "/" + f.folderType + ": " + apps);
        }
        return lines;
    }

    /**
     * Sets the file name and clicks OK; an empty name is passed as it is so the missing-name check
     * can be tested.
     */
    static void enter(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.txtFileName)).setText(name);
        screen.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void exportThenImportGivesBackTheFolders() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp goToApp = Host.firstRun();
        List<String> before = folders();
        assertTrue(before.toString(), before.contains("Tools/1: [Settings]"));
        ContentValues title = new ContentValues(); // a title with a quote, '<' and '&' comes back as it is
        title.put("label", "Tools \"A<B\" & Co");
        // Tools is renamed straight in the database, so the export has to carry the quote, '<' and
        // '&' through its XML.
        new FolderDBHelper(Host.app()).update(title, FolderDBHelper.getFolderId(Host.app(), "Tools"));
        before = folders();

        shadowOf(goToApp).clickMenuItem(R.id.mnuExport);
        Host.step();
        ExportActivity export = Host.find(ExportActivity.class);
        // An empty name shows the fileNameMissing toast and the screen stays for another try.
        enter(export, "");
        assertEquals(export.getString(R.string.fileNameMissing), ShadowToast.getTextOfLatestToast());
        enter(export, ExportUtil.DEFAULT_FILE);
        String folderFile = FileUtil.fullName(ExportUtil.DEFAULT_FILE);
        // Export writes two files: the folders under the given name and the settings under that
        // name prefixed with "settings_".
        String settingsFile = FileUtil.fullName("settings_" + ExportUtil.DEFAULT_FILE);
        assertTrue(new File(folderFile).isFile() && new File(settingsFile).isFile());
        assertEquals(export.getString(R.string.exportDone, folderFile, settingsFile),
                ((TextView) export.findViewById(R.id.txtMessage)).getText().toString());

        // Both tables are emptied so the import alone has to rebuild them.
        new FolderDBHelper(Host.app()).deleteAll();
        new AppDBHelper(Host.app()).deleteAll();
        shadowOf(goToApp).clickMenuItem(R.id.mnuImport);
        Host.step();
        ImportActivity importer = Host.find(ImportActivity.class);
        assertEquals(ExportUtil.DEFAULT_FILE, ((EditText) importer.findViewById(R.id.txtFileName)).getText().toString());
        enter(importer, "missing.xml");
        assertEquals(importer.getString(R.string.fileNotFound, FileUtil.fullName("missing.xml")),
                ShadowToast.getTextOfLatestToast());
        // A missing file is refused before any service is started, and reloadAll stays false.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertFalse(GoToApp.reloadAll);

        enter(importer, ExportUtil.DEFAULT_FILE);
        TextView message = (TextView) importer.findViewById(R.id.txtMessage);
        // Import runs in the background; the message is polled for up to 30000 ms until it reports
        // completion.
        assertTrue(Host.runUntil(() -> message.getText().toString().startsWith("Import is completed"), 30000));
        assertTrue(GoToApp.reloadAll);
        assertEquals(before, folders());
        assertTrue(before.toString(), before.contains("Tools \"A<B\" & Co/1: [Settings]"));

        // a malformed file: the error shows and the folders stay
        Files.write(new File(FileUtil.fullName("broken.xml")).toPath(), "<folders><folder name=".getBytes("utf-8"));
        enter(importer, "broken.xml");
        // The truncated XML must end in an error message, with the folders from the last import
        // untouched.
        assertTrue(Host.runUntil(() -> message.getText().toString().startsWith("Error in"), 30000));
        assertEquals(before, folders());

        // the system restarts the killed service without its intent: nothing to import
        Robolectric.buildService(ImportService.class).create().startCommand(0, 1);
    }

    /** Boots with the demo package installed; returns the demo backup folder. */
    static File bootWithDemo() throws Exception {
        // Copies APPS so adding the demo package leaves the shared list unchanged for other tests.
        List<String[]> apps = new ArrayList<String[]>(FirstRunTest.APPS);
        apps.add(new String[]{"com.dalsanor.gotoapp.demo", "com.dalsanor.gotoapp.demo.Demo", "Demo"});
        Host.boot(apps);
        // The demo folder sits under the external storage root; mkdirs creates it so the tests can
        // write the backup files there.
        File demo = new File(Environment.getExternalStorageDirectory(), FileUtil.DEMO_FILE_BASE);
        demo.mkdirs();
        return demo;
    }

    @Test
    public void firstRunWithTheDemoPackageImportsTheDemoBackup() throws Exception {
        File demo = bootWithDemo();
        // Two main folders with their apps in order; the settings file below selects the
        // three-in-one view and turns package names on.
        Files.write(new File(demo, FileUtil.DEMO_BACKUP_FOLDERS).toPath(), ("<folders>"
                + "<folder name=\"Work\" position=\"1\" folderType=\"1\">"
                + "<app label=\"Gmail\" packageName=\"com.google.android.gm\" position=\"1\" intentUrl=\"\"/>"
                + "<app label=\"Weather\" packageName=\"com.example.weather\" position=\"2\" intentUrl=\"\"/></folder>"
                + "<folder name=\"Fun\" position=\"2\" folderType=\"1\">"
                + "<app label=\"Sudoku\" packageName=\"com.example.sudoku\" position=\"1\" intentUrl=\"\"/></folder>"
                + "</folders>").getBytes("utf-8"));
        Files.write(new File(demo, FileUtil.DEMO_BACKUP_SETTINGS).toPath(),
                "<settings><VIEW_MODE>three_in_one</VIEW_MODE><showPackageName>true</showPackageName></settings>"
                        .getBytes("utf-8"));

        // the setup screen shows the demo page (raw/demo.html)
        SetupActivity setup = Host.start(SetupActivity.class, new Intent(Host.app(), SetupActivity.class));
        // The setup page is loaded from HTML data, checked here for the demo-backup text.
        assertTrue(shadowOf((WebView) setup.findViewById(R.id.setup_info)).getLastLoadDataWithBaseURL().data.contains("demo backup was found"));
        setup.finish();
        Host.step();

        // After the demo import the tabs are the backup's folders plus All Apps, the page is
        // AppList3 from VIEW_MODE and showPackageName is on.
        GoToApp goToApp = Host.firstRun();
        assertEquals(Arrays.asList("Work", "Fun", "All Apps"), Host.tabs(goToApp));
        assertEquals(Arrays.asList("Work/1: [Gmail, Weather]", "Fun/1: [Sudoku]", "All Apps/1: []"), folders());
        assertEquals(AppList3.class, Host.page().getClass());
        assertTrue(AppUtil.isShowPackageName(PreferenceManager.getDefaultSharedPreferences(Host.app())));
    }

    @Test
    public void aFailedDemoImportLeavesTheSetupToTheNextStart() throws Exception {
        File demo = bootWithDemo();
        File folders = new File(demo, FileUtil.DEMO_BACKUP_FOLDERS);
        // A truncated folders file makes the demo import fail.
        Files.write(folders.toPath(), "<folders><folder name=".getBytes("utf-8"));
        Files.write(new File(demo, FileUtil.DEMO_BACKUP_SETTINGS).toPath(), "<settings></settings>".getBytes("utf-8"));
        Host.start(GoToApp.class, new Intent(Host.app(), GoToApp.class));
        Host.step();
        SetupActivity setup = Host.find(SetupActivity.class);
        setup.findViewById(R.id.btnContinue).performClick();
        Host.run(3000);
        // After Continue and 3000 ms, NEW_APP_TABLE_FILLED must still be unset, which is what lets
        // the setup run again next start.
        assertFalse(Host.app().getSharedPreferences(AppUtil.AUTHORITY, 0).getBoolean(GoToApp.NEW_APP_TABLE_FILLED, false));

        // the user leaves, mends the backup and starts again: the setup runs again
        setup.finish();
        Files.write(folders.toPath(), "<folders><folder name=\"Work\" position=\"1\" folderType=\"1\"></folder></folders>".getBytes("utf-8"));
        // With the file mended, the next first run imports it and shows Work and All Apps.
        assertEquals(Arrays.asList("Work", "All Apps"), Host.tabs(Host.firstRun()));
    }
}
