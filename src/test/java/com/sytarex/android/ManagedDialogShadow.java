/*
 * Every dialog call this shadow takes over goes straight to Activity's real method through a
 * Robolectric reflector. showDialog(int, Bundle) therefore reaches the screens'
 * onCreateDialog(int, Bundle), and dismiss and remove act on the same managed dialogs that it
 * created.
 */
package com.sytarex.android;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Part of the host, not of the app: Robolectric's ShadowActivity creates managed dialogs through
 * onCreateDialog(int) and keeps them apart from the Activity, while Android calls
 * onCreateDialog(int, Bundle), which is the one the app's screens implement (the progress dialog
 * of showProgress). This shadow lets Activity's own managed-dialog code run. Registered for all
 * tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * With direct = true, calls through this interface run the framework method itself and not the
     * shadowed one, so the overrides above do not call back into themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface ActivityDialogs {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
