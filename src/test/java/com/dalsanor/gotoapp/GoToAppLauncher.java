package com.dalsanor.gotoapp;

import android.app.Activity;

import com.dalsanor.gotoapp.main.GoToApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts GoToApp in its host (Robolectric) as the phone's launcher does, on the
 * stand-in phone's apps of stubs/installed_apps.txt (or -Dgotoapp.apps=FILE),
 * and prints the folder tabs and the apps of the open folder page. The screen
 * is saved as target/gotoapp.png. Run: mvn -q test -Dtest=GoToAppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoToAppLauncher {

    @Test
    public void launch() throws Exception {
        // The default path is relative to the working directory, which is the module root under
        // Maven.
        String apps = System.getProperty("gotoapp.apps", "stubs/installed_apps.txt");
        // boot must run before firstRun, since it clears whatever earlier tests in this JVM left
        // and installs the apps.
        Host.boot(Host.readApps(new File(apps)));
        GoToApp goToApp = Host.firstRun();
        Activity page = Host.page();
        System.out.println("Folder tabs: " + Host.tabs(goToApp));
        System.out.println("Open folder page (" + (page == null ? "none" : page.getClass().getSimpleName()) + "): "
                + Host.labels(page));
        // The whole GoToApp window is drawn, tab bar and open page together.
        Host.screenshot(goToApp, new File("target/gotoapp.png"));
        System.out.println("Screen saved as target/gotoapp.png");
    }
}
