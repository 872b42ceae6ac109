/*
 * Drives GoToApp through Robolectric to check the Colors menu item and the billing gate in front
 * of the paid features. Each test boots the Host fake phone with FirstRunTest.APPS and usually
 * runs first-time setup. It then either sends list_menu items the way GoToApp forwards them to its
 * current page, or starts BillingActivity directly. One test picks red and waits for a new GoToApp
 * instance whose list is drawn red. The others move the install date past the trial or leave the
 * billing bind without a service, then check BillingActivity's message and whether
 * PURCHASE_DATE_V4 gets written.
 */
package com.dalsanor.gotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalsanor.gotoapp.folder.FolderEditorTabs;
import com.dalsanor.gotoapp.main.GoToApp;
import com.dalsanor.gotoapp.main.R;
import com.dalsanor.gotoapp.setup.ColorChooserActivity;
import com.dalsanor.gotoapp.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Menu Colors, and buying the full version through BillingActivity. */
@RunWith(RobolectricTestRunner.class)
public class ColorBillingTest {

    /** Picks a menu item of list_menu as GoToApp hands it on to its page. */
    static void menu(int id) {
        GoToApp goToApp = Host.find(GoToApp.class);
        // A fresh RoboMenu is filled through onCreateOptionsMenu, so findItem(id) returns the real
        // item; Host.step() then lets any activity the item starts come up before the caller looks
        // for it.
        RoboMenu menu = new RoboMenu(goToApp);
        goToApp.onCreateOptionsMenu(menu);
        goToApp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        Host.step();
    }

    static SharedPreferences prefs() {
        // The app's private preferences named by AppUtil.AUTHORITY, where the colour, install date
        // and purchase date are read back.
        return Host.app().getSharedPreferences(AppUtil.AUTHORITY, Context.MODE_PRIVATE);
    }

    static String buy(BillingActivity billing) {
        // Reads the message text right after the click, so it reflects what BillingActivity showed
        // for that one press.
        billing.findViewById(R.id.btnBuy).performClick();
        return ((TextView) billing.findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void chosenColourRestartsGoToAppInThatColoursLayout() throws Exception {
        Host.boot(FirstRunTest.APPS);
        GoToApp first = Host.firstRun();
        menu(R.id.mnuColors);
        Host.find(ColorChooserActivity.class).findViewById(R.id.colorRed).performClick();
        // Waiting for a different GoToApp instance whose page has labels shows that the colour
        // choice restarted the activity and reloaded the list.
        Host.runUntil(() -> Host.find(GoToApp.class) != first && !Host.labels(Host.page()).isEmpty(), 20000);

        assertEquals(AppList.COLOR_RED, prefs().getInt(AppList.BACKGROUND_COLOR, -1));
        assertNotSame(first, Host.find(GoToApp.class));
        View root = (View) Host.page().findViewById(R.id.app_list).getParent();
        // The parent of app_list is the page's root; its ColorDrawable must carry the ARGB value
        // expected for red.
        assertEquals(0xFF8B0000, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void unpaidAfterTrialIsRefusedUntilTheServiceReportsThePurchase() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.firstRun();
        // An install date 8 days back is past the trial week, so paid-only menu items lead to
        // billing.
        prefs().edit().putLong(AppUtil.INSTALL_DATE_V4, System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS).commit();

        menu(R.id.mnuColors);
        // Colors is refused: BillingActivity opens instead of the chooser.
        assertNull(Host.find(ColorChooserActivity.class));
        BillingActivity billing = Host.find(BillingActivity.class);
        assertEquals(Host.app().getString(R.string.purchaseRefused), buy(billing));
        assertEquals(0, prefs().getLong(AppUtil.PURCHASE_DATE_V4, 0));
        assertTrue(!AppUtil.isPaidUser(Host.app()));

        // Until the fake billing service reports purchases, Buy records nothing; after this call
        // the same button succeeds and stores a purchase date above 0.
        Host.billing.reportPurchases(true);
        assertEquals(Host.app().getString(R.string.purchaseDone), buy(billing));
        assertTrue(prefs().getLong(AppUtil.PURCHASE_DATE_V4, 0) > 0);
        billing.finish();
        // With a purchase date stored, Folders opens its editor even though the trial is over.
        menu(R.id.mnuFolders);
        assertNotNull(Host.find(FolderEditorTabs.class));
        assertNull(Host.find(BillingActivity.class));
    }

    @Test
    public void billingUnavailableIsToldAndRecordsNothing() throws Exception {
        Host.boot(FirstRunTest.APPS);
        Host.billing.reportPurchases(true);
        Intent bind = new Intent(BillingActivity.BILLING_BIND).setPackage("com.android.vending");
        // The billing bind intent gets a null component and a null binder, so the connection
        // carries no service.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(bind, (ComponentName) null, null);
        BillingActivity billing = Host.start(BillingActivity.class, new Intent(Host.app(), BillingActivity.class));
        Host.step();

        // Even with purchases reported, having no service gives billingUnavailable and leaves the
        // purchase date at 0.
        assertEquals(Host.app().getString(R.string.billingUnavailable), buy(billing));
        assertEquals(0, prefs().getLong(AppUtil.PURCHASE_DATE_V4, 0));
    }
}
