/*
 * Drives GoToApp under Robolectric the way a phone would: boot resets the app's static state, the
 * shared lists and the installed packages; start builds an activity; and step pumps the main
 * looper, turning each intent the app queued into a started service or a launched activity. Static
 * lists and maps hold the live activities and their controllers, running services by class, and
 * which activity awaits each child's result, so boot must run before each test to empty them. run
 * and runUntil repeat step over wall-clock time, texts reads visible texts from a laid-out window,
 * and screenshot draws one to a PNG.
 */
package com.dalsanor.gotoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dalsanor.gotoapp.db.AppDBHelper;
import com.dalsanor.gotoapp.folder.Folder;
import com.dalsanor.gotoapp.folder.FolderDBHelper;
import com.dalsanor.gotoapp.folder.FolderScroller;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.service.ImportService;
import com.dalsanor.gotoapp.setup.IconLoader;
import com.dalsanor.gotoapp.setup.IconService;
import com.dalsanor.gotoapp.setup.SetupService;
import com.dalsanor.gotoapp.util.AppUtil;
import com.dalsanor.gotoapp.widget.PackedIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running GoToApp in Robolectric, shared by the launcher and
 * the tests: the phone's installed apps, the sdk-sandbox flag, the billing
 * stand-in, and launching what the app asks for as Android would.
 */
public class Host {
    /**
     * Live activities in start order; the last entry counts as the one in front, and find searches
     * from the end for the newest.
     */
    public static final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Intents whose component is missing or names no activity class on the class path, kept here
     * instead of launched so tests can inspect them.
     */
    public static final List<Intent> external = new ArrayList<Intent>();
    /**
     * Bound by boot to the billing intent; purchase reporting is turned off again at each boot.
     */
    public static final BillingServiceStandIn billing = new BillingServiceStandIn();
    /**
     * Controller of each live activity, so step can pause, stop and destroy it once the activity
     * finishes.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
    /**
     * One controller per service class: a later start of a class that is still running reuses it
     * instead of creating a second instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Increments before each startCommand, across all services, so the first start gets 1 and
     * every start gets a new id.
     */
    private static int startId = 0;
    /**
     * Maps a started child to the activity that asked for its result; step delivers the result
     * when the child finishes and drops the entry.
     */
    private static final Map<Activity, Activity> requesters = new HashMap<Activity, Activity>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Prepares a fresh host: sandbox flag off, billing registered, the given apps installed. */
    public static void boot(List<String[]> apps) throws Exception {
        // The collections are static and outlive a test, so they are emptied before anything is
        // installed or started.
        activities.clear();
        controllers.clear();
        requesters.clear();
        services.clear();
        external.clear();
        resetStatics();
        // Every boolean method of the proxy returns false and any other returns null, so each
        // sdk-sandbox feature flag read through Flags reads as off.
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[]{flags},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
        billing.reportPurchases(false);
        // A bindService with the billing action aimed at that package then connects to the billing
        // object under the given component name.
        Intent bind = new Intent(BillingActivity.BILLING_BIND).setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
        // Each app gets its own uid, counting up by one from 10100 in the order of the list.
        int uid = 10100;
        for (String[] a : apps) {
            install(a[0], a[1], a[2], uid++);
        }
    }

    /** Robolectric keeps one class loader for all tests: the app's static state starts fresh for each. */
    private static void resetStatics() {
        // With the cached database helpers nulled, the app's next use builds new ones instead of
        // reusing an earlier test's.
        ReflectionHelpers.setStaticField(FolderDBHelper.class, "mOpenHelper", null);
        ReflectionHelpers.setStaticField(AppDBHelper.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(GoToApp.class, "reloadHash", new Hashtable<Integer, Integer>());
        ReflectionHelpers.setStaticField(GoToApp.class, "mIdList", null);
        ReflectionHelpers.setStaticField(FolderScroller.class, "mIdList", null);
        // Each worker-running flag is set to false so a flag left set by an earlier test does not
        // carry over.
        for (Class<?> service : new Class<?>[]{SetupService.class, IconService.class, IconLoader.class, ImportService.class}) {
            ReflectionHelpers.setStaticField(service, "sThreadRunning", false);
        }
        AppUtil.clearAppListCache();
        GoToApp.markReloadAll();
        GoToApp.clearReloadAll();
        GoToApp.ALL_APPS_FOLDER_ID = -1;
        GoToApp.backGroundColor = 2;
        GoToApp.defaultIcon = null;
        FolderScroller.VISIBLE_FOLDERS.clear();
        Folder.FOLDER_LABELS.clear();
        PackedIcon.packedIconHash.clear();
    }

    public static void install(String pkg, String activity, String label, int uid) throws Exception {
        // An empty file is written so the package's sourceDir names a file that exists; installing
        // the same package name again reuses the same path.
        File apk = new File(System.getProperty("java.io.tmpdir"), "gotoapp-phone/" + pkg + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[0]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, activity);
        // addActivityIfNotPresent hands back the existing info when the activity is already there;
        // label and application info are set on it either way.
        ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = info.applicationInfo;
        // The MAIN and LAUNCHER filter is what makes the activity turn up in a query for
        // launchable apps.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Reads "package activity label" lines. */
    public static List<String[]> readApps(File file) throws Exception {
        List<String[]> apps = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath())) {
            // Splitting into at most three fields on runs of whitespace keeps spaces inside the
            // label: "com.example.pack com.example.pack.Icons Icon Pack" gives the label "Icon
            // Pack". Lines with fewer fields, such as blank ones, are skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3) {
                apps.add(parts);
            }
        }
        return apps;
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) { // as on a phone: one that finishes in onCreate is neither started nor resumed
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        // The activity is recorded even when it finished in onCreate; the next step then sees it
        // finishing, delivers any result and destroys it.
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Runs the main looper and launches what the app asked for, for about the given time. */
    public static void run(long millis) {
        // The do-while steps at least twice, even for zero millis, and the 20 ms sleeps give
        // background threads time to post to the main looper; the last step handles what arrived
        // during the final sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the condition holds, for at most the given time; returns whether it held. */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        // The condition is checked only after a step, never before the first; with zero or
        // negative millis nothing runs and false is returned.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public static void step() {
        // Moves the main looper's clock on by 20 ms, running posted work that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        // Each queued service start is handled until the queue is empty, including any queued by
        // an onStartCommand run in this loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        // A copy is iterated because controllers of services that stopped themselves are removed
        // from the map inside the loop.
        for (ServiceController<?> service : new ArrayList<ServiceController<?>>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) { // stopSelf ends a service as on a phone
                services.values().remove(service);
                service.destroy();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            launch(intent);
        }
        // A copy is iterated because finished activities are removed; a finishing child with a
        // live requester first hands it the result code and data it set.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.isFinishing()) {
                Activity requester = requesters.remove(activity);
                if (requester != null && !requester.isFinishing()) {
                    ShadowActivity child = shadowOf(activity);
                    shadowOf(requester).receiveResult(activity.getIntent(), child.getResultCode(), child.getResultIntent());
                }
                activities.remove(activity);
                controllers.remove(activity).pause().stop().destroy();
            }
        }
        // A final idle, without moving the clock, runs what the newly started or destroyed
        // activities posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        // Implicit intents and classes that are not activities on the class path are only recorded
        // in external.
        Class<?> cls = classOf(intent);
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            external.add(intent);
            return;
        }
        Activity requester = null;
        // Every live activity is scanned for a recorded start that filterEquals this intent
        // (extras are ignored) and each match is consumed; the loop does not stop, so the last
        // match decides, and a negative request code there leaves no requester.
        for (Activity activity : activities) {
            ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(activity).getNextStartedActivityForResult();
                requester = forResult.requestCode < 0 ? null : activity; // plain startActivity: no result
            }
        }
        if (requester != null) { // Robolectric records no requester: the activity in front asked
            requester = activities.get(activities.size() - 1);
            while (requester instanceof ActivityGroup && ((ActivityGroup) requester).getLocalActivityManager().getCurrentActivity() != null) {
                requester = ((ActivityGroup) requester).getLocalActivityManager().getCurrentActivity();
            }
        }
        // Example: with activities [GoToApp, A, B] and cls A, both A and B are marked finishing;
        // the next step destroys them, while the new A starts now.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // as on a phone: the running instance and everything started after it close
            boolean clear = false;
            for (Activity activity : activities) {
                clear = clear || activity.getClass() == cls;
                if (clear) {
                    activity.finish();
                }
            }
        }
        Activity started = start((Class<? extends Activity>) cls, intent);
        if (requester != null) {
            requesters.put(started, requester);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Class<?> cls = classOf(intent);
        if (cls != null && Service.class.isAssignableFrom(cls)) {
            // a started service that has not stopped itself gets the new start, as on a phone
            ServiceController<? extends Service> running = services.get(cls);
            if (running == null) {
                running = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                services.put(cls, running);
            }
            // Each start, new or repeated, delivers this intent to onStartCommand with the next
            // startId and flags 0.
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static Class<?> classOf(Intent intent) {
        // Only explicit intents resolve; a class name that cannot be loaded also gives null.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The newest live activity of the given class. */
    public static <T extends Activity> T find(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i)) && !activities.get(i).isFinishing()) {
                return cls.cast(activities.get(i));
            }
        }
        return null;
    }

    /** The page GoToApp shows now (its current child activity). */
    public static Activity page() {
        GoToApp goToApp = find(GoToApp.class);
        // Null when GoToApp is not running or its group has no current child yet.
        return goToApp == null ? null : ((ActivityGroup) goToApp).getLocalActivityManager().getCurrentActivity();
    }

    /** First run as a user does it: start GoToApp, press Continue on the setup screen, wait for the tabs. */
    public static GoToApp firstRun() {
        GoToApp goToApp = start(GoToApp.class, new Intent(app(), GoToApp.class));
        // One step lets the work GoToApp posted from onCreate launch the setup screen if it asks
        // for it.
        step();
        SetupActivity setup = find(SetupActivity.class);
        if (setup != null) {
            setup.findViewById(R.id.btnContinue).performClick();
            // Waits at most a minute for setup to be destroyed; neither wait reports a timeout, so
            // the returned GoToApp can still show no labels.
            runUntil(() -> setup.isDestroyed(), 60000);
        }
        runUntil(() -> !labels(page()).isEmpty(), 20000);
        // Looked up again instead of returning the first instance, so a GoToApp started anew
        // during setup is the one returned.
        return find(GoToApp.class);
    }

    /** The texts of the visible views with the given ids below the activity's window, in order. */
    public static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<String>();
        if (activity != null) {
            // The window is measured and laid out at the display size before reading.
            layout(activity.getWindow().getDecorView());
            collect(activity.getWindow().getDecorView(), ids, texts);
        }
        return texts;
    }

    public static List<String> labels(Activity page) {
        return texts(page, R.id.label, R.id.label2,
                R.id.label3, R.id.label4,
                R.id.label5, R.id.label6,
                R.id.label7);
    }

    public static List<String> tabs(Activity goToApp) {
        return texts(goToApp, R.id.tabLabel);
    }

    private static void collect(View view, int[] ids, List<String> texts) {
        // An invisible or gone view is skipped with its whole subtree; texts are gathered
        // depth-first in child order and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int id : ids) {
            if (view.getId() == id && view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), ids, texts);
            }
        }
    }

    private static void layout(View root) {
        // EXACTLY specs force the root to the full display width and height, whatever its own
        // layout params ask for.
        int w = app().getResources().getDisplayMetrics().widthPixels;
        int h = app().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        layout(root);
        // The bitmap takes the size the root was just laid out to, which is the display size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of being lost, and the caller's loop carries
            // on.
            Thread.currentThread().interrupt();
        }
    }
}
