package com.dalsanor.gotoapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: an activity's managed dialogs as Android runs them. Robolectric's own
 * showDialog prepares a dialog before its onCreate (so views set with setView are not
 * found yet) and only once; Android creates it first and prepares it at every show.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The direct reflector calls Activity's own showDialog, so the framework creates the
        // dialog, then prepares it on every show, and the call does not loop back into this
        // shadow.
        return reflector(Android.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Android.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Android.class, realActivity).removeDialog(id);
    }

    /**
     * direct = true sends each call to the original framework method body, never to any shadow.
     */
    @ForType(value = Activity.class, direct = true)
    interface Android {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
