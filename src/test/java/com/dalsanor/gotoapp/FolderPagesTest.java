/*
 * Drives GoToApp as the launcher starts it and checks the folder pages: tab marking and paging,
 * swipes, view modes, launching apps, icon loading, the All Apps filters, sort orders and
 * background colours. The helpers walk the view trees of the activities Host tracks, send
 * list_menu items through GoToApp to its current page, and restart GoToApp, waiting until its page
 * shows labels. Most tests boot the fake phone, run setup, change a preference or a folder, and
 * then restart, because the assertions read the result after a new start. The last test runs
 * IconLoader instances on their own threads to check that no second loader starts while one is
 * busy.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanor.gotoapp.child.ChildAppList4;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.IconLoader;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.AppIcon;
import com.dalsanor.gotoapp.widget.IconView;
import com.dalsanor.gotoapp.widget.TabButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Folder tabs, view modes, swipes, launching apps, icons, All Apps filters, sorting and the list colours, from GoToApp as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class FolderPagesTest {
    /**
     * Depth-first walk from v: each view the predicate accepts is added to out, parents before
     * their children, and out is returned.
     */
    static List<View> views(View v, Predicate<View> which, List<View> out) {
        if (which.test(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), which, out);
        }
        return out;
    }

    /**
     * Returns the first view of cls whose text matches; a TabButton is matched by its tabLabel
     * child. Any other view is cast to TextView, so cls must be a TextView class or TabButton.
     */
    static View view(Activity a, Class<?> cls, String text) {
        Host.texts(a);
        for (View v : views(a.getWindow().getDecorView(), cls::isInstance, new ArrayList<View>())) {
            TextView t = v instanceof TabButton ? (TextView) v.findViewById(R.id.tabLabel) : (TextView) v;
            if (text.equals(t.getText().toString())) return v;
        }
        return null;
    }

    static void click(Class<?> cls, String text) {
        // The view must exist; a missing text gives null here and the test fails on the click.
        view(Host.find(GoToApp.class), cls, text).performClick();
        Host.run(300);
    }

    /** The tabs drawn as marked (tab_on). */
    static List<String> marked() {
        List<String> on = new ArrayList<String>();
        for (View v : views(Host.find(GoToApp.class).getWindow().getDecorView(), TabButton.class::isInstance, new ArrayList<View>())) {
            // A tab counts as marked when its tabView background was created from
            // R.drawable.tab_on.
            if (shadowOf(v.findViewById(R.id.tabView).getBackground()).getCreatedFromResId() == R.drawable.tab_on) {
                on.add(((TextView) v.findViewById(R.id.tabLabel)).getText().toString());
            }
        }
        return on;
    }

    /** A menu item as GoToApp hands it to its current page. */
    static void menu(int id) {
        GoToApp g = Host.find(GoToApp.class);
        // A fresh RoboMenu is filled through onCreateOptionsMenu, so findItem(id) returns the real
        // item that GoToApp passes on.
        RoboMenu menu = new RoboMenu(g);
        g.onCreateOptionsMenu(menu);
        g.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        Host.run(300);
    }

    static void viewMode(int item) {
        menu(R.id.mnuViewMode);
        // The item index picks one entry of the view mode dialog; the wait then lets the reload
        // finish before the page's labels are awaited.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.run(1500);
        awaitPage();
    }

    static void awaitPage() {
        Host.runUntil(() -> !Host.labels(Host.page()).isEmpty(), 20000);
    }

    /** The user leaves GoToApp and opens it again from the launcher. */
    static GoToApp restart() {
        Host.find(GoToApp.class).finish();
        Host.step();
        Host.start(GoToApp.class, new Intent(Host.app(), GoToApp.class));
        awaitPage();
        return Host.find(GoToApp.class);
    }

    static void swipe(float fromX, float toX) {
        // Touches go to the first child of the current page's content frame; y stays at 300 while
        // x moves from fromX to toX within 50 ms. For example, 600 to 100 moves left, which opens
        // the next tab.
        View root = ((ViewGroup) Host.page().findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        Host.run(600);
    }

    static int folderId(String title) {
        return new FolderDBHelper(Host.app()).fetch(title).id;
    }

    static void installedDaysAgo(String pkg, int days) {
        // Sets the modification time of the package's apk under gotoapp-phone in the temp
        // directory, which the tests use to age an install. days is multiplied by a long: 30 days
        // is 2,592,000,000 ms, more than an int holds.
        new File(System.getProperty("java.io.tmpdir"), "gotoapp-phone/" + pkg + ".apk")
                .setLastModified(System.currentTimeMillis() - days * 86400000L);
    }

    /** Per visible cell: did it draw an icon other than the default one? */
    static List<Boolean> realIcons(Activity page) throws Exception {
        // Writes a screenshot of the page to target/folder-pages.png.
        Host.screenshot(page, new File("target/folder-pages.png"));
        List<Boolean> real = new ArrayList<Boolean>();
        for (View v : views(page.getWindow().getDecorView(), x -> x instanceof AppIcon && x.getVisibility() == View.VISIBLE, new ArrayList<View>())) {
            // Reads each visible AppIcon's bitmap field; a cell counts as real when it has a
            // bitmap and it is not the default icon.
            Bitmap drawn = ReflectionHelpers.getField(v, "bitmap");
            real.add(drawn != null && drawn != GoToApp.getDefaultIcon(page));
        }
        return real;
    }

    @Test
    public void tabClickShowsFolderAndMarksTabAndLaunchFolderOpensFirst() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        assertEquals(Arrays.asList("Main"), marked());

        click(TabButton.class, "Games");
        // Games lists its child folders and its app, in that order.
        assertEquals(Arrays.asList("Arcade", "Puzzle", "Sudoku"), Host.labels(Host.page()));
        assertEquals(Arrays.asList("Games"), marked());

        // Storing Tools' id under LAUNCH_FOLDER makes the next start open Tools and mark its tab.
        Host.app().getSharedPreferences(AppUtil.AUTHORITY, 0).edit().putInt(Folder.LAUNCH_FOLDER, folderId("Tools")).commit();
        restart();
        assertEquals(Arrays.asList("Settings"), Host.labels(Host.page()));
        assertEquals(Arrays.asList("Tools"), marked());
    }

    @Test
    public void moreThanFifteenFoldersPageWithPrevAndNextAndKeepTheOpenTabMarked() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // Twelve extra folders make 17 main folders, more than the 15 tabs the strip shows, so
        // paging appears with Prev disabled on the first strip.
        for (int i = 0; i < 12; i++) {
            new Folder("F" + i, 10 + i).save(Host.app());
        }
        GoToApp g = restart();
        assertEquals(15, Host.tabs(g).size());
        View prev = view(g, Button.class, "Prev");
        assertFalse(prev.isEnabled());

        click(TabButton.class, "Games");
        // Next shows the last seven folders, F5 to F11, and disables itself.
        click(Button.class, "Next");
        assertEquals(Arrays.asList("F5", "F6", "F7", "F8", "F9", "F10", "F11"), Host.tabs(g));
        assertFalse(view(g, Button.class, "Next").isEnabled());
        assertTrue(prev.isEnabled());

        click(Button.class, "Prev");
        // Prev goes back to the strip that starts with Main.
        assertEquals("Main", Host.tabs(g).get(0));
        // the strip is rebuilt: the tab of the open page (Games), not the launch folder, is marked
        assertEquals(Arrays.asList("Games"), marked());
        assertTrue(Host.labels(Host.page()).contains("Sudoku"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void allAppsTabListsEveryAppWithNewAndFreeFilters() throws Exception {
        Host.boot(FirstRunTest.APPS);
        installedDaysAgo("com.android.settings", 30);
        Host.firstRun();
        // an app found by Reload after setup is in no folder: a "free" app, installed long ago
        Host.install("com.example.notes", "com.example.notes.Notes", "Notes", 10200);
        installedDaysAgo("com.example.notes", 20);
        GoToApp before = Host.find(GoToApp.class);
        // Reload restarts GoToApp; waiting for a new instance, then for labels, makes sure the new
        // list includes Notes.
        menu(R.id.mnuReload);
        Host.runUntil(() -> Host.find(GoToApp.class) != before, 20000);
        Host.run(1000);
        awaitPage();

        click(TabButton.class, "All Apps");
        Activity page = Host.page();
        assertEquals(AppList.class, page.getClass());
        // Only the All Apps page shows the filter bar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.allAppsFilter).getVisibility());
        assertTrue(Host.labels(page).containsAll(Arrays.asList("Arcade", "Browser", "Gmail")));

        // New filter: Settings (30 days) and Notes (20 days) are left out, and the apps installed
        // at boot are kept.
        page.findViewById(R.id.showNewApps).performClick();
        Host.run(500);
        List<String> newApps = Host.labels(page);
        assertTrue(newApps.containsAll(Arrays.asList("Browser", "Gmail", "Sudoku", "Weather")));
        assertFalse(newApps.contains("Settings") || newApps.contains("Notes"));

        page.findViewById(R.id.showNewApps).performClick();
        // New off and Free on: only Notes, the app in no folder.
        page.findViewById(R.id.showFreeApps).performClick();
        Host.run(500);
        assertEquals(Arrays.asList("Notes"), Host.labels(page));

        // Both filters on: no app is both new and free, so the list is empty.
        page.findViewById(R.id.showNewApps).performClick();
        Host.run(500);
        assertEquals(Arrays.asList(), Host.labels(page));
    }

    @Test
    public void swipeOpensNextAndPreviousTab() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // 600 to 100 opens the next tab, and 100 to 600 the previous one.
        swipe(600, 100);
        assertEquals(Arrays.asList("Games"), marked());
        assertTrue(Host.labels(Host.page()).contains("Sudoku"));
        swipe(100, 600);
        assertEquals(Arrays.asList("Main"), marked());
        assertTrue(Host.labels(Host.page()).contains("Gmail"));

        // next after the last tab opens the first one again; previous before the first stays there
        click(TabButton.class, "All Apps");
        swipe(600, 100);
        assertEquals(Arrays.asList("Main"), marked());
        swipe(100, 600);
        assertEquals(Arrays.asList("Main"), marked());
    }

    @Test
    public void viewModeMenuStoresModeAndReloadsIntoThatList() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // Dialog item i must load lists[i] and store VIEW_MODES[i] under VIEW_MODE.
        Class<?>[] lists = {AppList3.class, AppList4.class, AppList5.class, AppList7.class, AppList.class};
        for (int item = 0; item < lists.length; item++) {
            viewMode(item);
            assertEquals(lists[item], Host.page().getClass());
            assertEquals(AppList.VIEW_MODES[item], Host.app().getSharedPreferences(AppUtil.AUTHORITY, 0).getString(AppList.VIEW_MODE, null));
            assertEquals(Arrays.asList("Browser", "Gmail"), Host.labels(Host.page()));
            // Both Main apps draw a real icon in every mode.
            assertEquals(Arrays.asList(true, true), realIcons(Host.page()));
            // the folder's items come without icons (the cells fetch them), so not all icons are loaded
            ListView list = (ListView) Host.page().findViewById(R.id.app_list);
            assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "allIconsLoaded"));
        }
    }

    @Test
    public void clickOnIconOrLabelLaunchesTheApp() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        TextView gmail = (TextView) view(Host.page(), TextView.class, "Gmail");
        views((View) gmail.getParent(), AppIcon.class::isInstance, new ArrayList<View>()).get(0).performClick();
        Host.run(300);
        // The launch intent goes to Host.external, with the app's Inbox activity as its component.
        assertEquals("com.google.android.gm.Inbox", Host.external.get(0).getComponent().getClassName());

        // an app removed from the phone: a message, nothing starts
        shadowOf(Host.app()).checkActivities(true);
        shadowOf(Host.app().getPackageManager()).removePackage("com.google.android.gm");
        gmail.performClick();
        Host.run(300);
        assertEquals(1, Host.external.size());
        assertEquals("Gmail is not found. Probably it is uninstalled.", ShadowToast.getTextOfLatestToast());

        // closeAfterAppLaunch makes the page finish after a launch.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("closeAfterAppLaunch", true).commit();
        Activity page = Host.page();
        click(TextView.class, "Browser");
        assertEquals("com.android.browser.Browser", Host.external.get(1).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void iconsStoredAfterSetupAreDrawnAndFetchedWhenACellHasNone() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        AppDBHelper db = new AppDBHelper(Host.app());
        List<AppItem> main = AppUtil.getAppsForFolder(Host.app(), folderId("Main"), false);
        for (AppItem item : main) {
            // Setup stored an icon for each Main app.
            assertNotNull(item.title, db.fetchIcon(item.getId()));
        }
        assertEquals(Arrays.asList(true, true), realIcons(Host.page()));

        // icons no longer in memory: the cells start with the default icon and IconLoader fetches them
        GoToApp.markReloadAll();
        restart();
        Host.run(1000);
        assertEquals(Arrays.asList(true, true), realIcons(Host.page()));
        for (AppItem item : main) {
            // Each icon now in memory matches the stored one pixel for pixel (Bitmap.sameAs).
            assertTrue(item.title, db.fetchIcon(item.getId()).sameAs(GoToApp.getAppIcon(item)));
        }
    }

    @Test
    public void sortMenuReordersAndPersistedSortingKeepsTheOrderOverAReload() throws Exception {
        Host.boot(Arrays.asList(
                new String[]{"com.google.android.gm", "com.google.android.gm.Inbox", "Gmail"},
                new String[]{"com.google.android.apps.maps", "com.google.android.maps.Maps", "Maps"},
                new String[]{"com.android.browser", "com.android.browser.Browser", "Browser"}));
        // The installs are aged: Maps 30 days, Gmail 20 days, and Browser left at boot time.
        installedDaysAgo("com.google.android.apps.maps", 30);
        installedDaysAgo("com.google.android.gm", 20);
        Host.firstRun();
        menu(R.id.mnuSortTitle);
        assertEquals(Arrays.asList("Browser", "Gmail", "Maps"), Host.labels(Host.page()));
        menu(R.id.mnuSortUid);
        assertEquals(Arrays.asList("Maps", "Gmail", "Browser"), Host.labels(Host.page()));
        // Package order: com.android.browser sorts before com.google...; within
        // com.google.android, "apps.maps" comes before "gm".
        menu(R.id.mnuSortPackage);
        assertEquals(Arrays.asList("Browser", "Maps", "Gmail"), Host.labels(Host.page()));

        viewMode(1);
        // Without persistedSorting, the view mode reload drops the package order.
        assertEquals(Arrays.asList("Browser", "Gmail", "Maps"), Host.labels(Host.page()));

        // With persistedSorting on, the package order survives the reload; sorting by position
        // then gives Browser, Gmail, Maps again.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("persistedSorting", true).commit();
        menu(R.id.mnuSortPackage);
        viewMode(1);
        assertEquals(Arrays.asList("Browser", "Maps", "Gmail"), Host.labels(Host.page()));
        menu(R.id.mnuSortPosition);
        assertEquals(Arrays.asList("Browser", "Gmail", "Maps"), Host.labels(Host.page()));
    }

    @Test
    public void backgroundColourPicksTheListAndDialogLayouts() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // red, black, white, blue, green, gray, purple, light blue, light gray, then the default
        int[] colours = {0xff8b0000, 0xff000000, 0xffffffff, 0xff00008b, 0xff006400, 0xff404040, 0xff4b0082, 0xff4682b4, 0xffa9a9a9, 0xff000000};
        // A subfolder shortcut intent for Arcade, started directly as ChildAppList4, must take the
        // same background.
        Intent shortcut = Intent.parseUri(AppUtil.createSubfolderIntentUrl(folderId("Arcade")), 0);
        // BACKGROUND_COLOR values 1 to 10 select colours[c - 1]; the root of GoToApp's page and of
        // the child list must both get that colour.
        for (int c = 1; c <= 10; c++) {
            Host.app().getSharedPreferences(AppUtil.AUTHORITY, 0).edit().putInt(AppList.BACKGROUND_COLOR, c).commit();
            restart();
            assertEquals(colours[c - 1], ((ColorDrawable) ((ViewGroup) Host.page().findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
            ChildAppList4 child = Host.start(ChildAppList4.class, shortcut);
            assertEquals(colours[c - 1], ((ColorDrawable) ((ViewGroup) child.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
            child.finish();
        }
    }

    @Test
    public void anIconRequestAsTheLoaderEndsLeavesOneLoaderRunning() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        AppList page = (AppList) Host.page();
        AppIcon cell = new AppIcon(page, null);
        // loading: the second loader has begun; release: lets the second loader finish; another: a
        // third loader ran.
        CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1), another = new CountDownLatch(1);
        Thread[] first = new Thread[1];
        IconLoader second = new IconLoader(page, null) {
            protected void loadIcon(IconView icon) {
                loading.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        // a request that comes as the first loader's thread ends starts the second loader
        new IconLoader(page, page.new IconUpdateListener(page) {
            public void onFinish() {
                // Requesting from the first loader's onFinish places the request at the point
                // where that loader's thread ends.
                second.onStart(cell);
            }
        }) {
            protected void loadIcon(IconView icon) {
                first[0] = Thread.currentThread();
            }
        }.onStart(cell);
        // The second loader is now inside loadIcon; joining the first thread leaves only the
        // second running.
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        first[0].join(5000);
        // while the second loads, a further request waits for it and starts no other loader
        new IconLoader(page, null) {
            protected void loadIcon(IconView icon) {
                another.countDown();
            }
        }.onStart(cell);
        // The third loader must not run while the second is held; releasing afterwards lets the
        // second end.
        assertFalse(another.await(500, TimeUnit.MILLISECONDS));
        release.countDown();
    }
}
