package com.dalsanor.gotoapp;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabActivity and TabHost (named in robolectric.properties): Robolectric's
 * default shadows stand in for them and start no tab activity; these empty shadows
 * leave the real classes running, so the tabs' activities start in the group as on a phone.
 */
public class HostTabs {
    /**
     * The body is empty, so no method is replaced and the real TabActivity code runs on top of the
     * ActivityGroup shadow.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * TabSpec is not a view, so this shadow extends nothing.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
