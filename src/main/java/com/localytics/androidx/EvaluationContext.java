/*
 * Bundles the device state that in-app conditions read: the app Context for package and permission
 * lookups, the push token and flag, the active geofences and the custom dimension slots. The lists
 * are stored as given, not copied. A slot set on the caller's list after construction is therefore
 * seen by later evaluations, which the tests rely on.
 */
package com.localytics.androidx;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * The state of the app and the device that an in-app condition is evaluated against.
 */
final class EvaluationContext {
    private final Context appContext;
    private final String pushToken;
    /**
     * When true, push counts as off. The tests also expect an empty token to evaluate as
     * push_enabled 0.
     */
    private final boolean pushDisabled;
    private final List<Geofence> activeGeofences;
    /**
     * Position n backs custom_n_dimension. For example, index 0 holding gold satisfies
     * custom_0_dimension eq gold.
     */
    private final List<String> customDimensions;

    /**
     * customDimensions holds the 20 custom dimension slots, indexed 0 to 19, with null for an
     * unset slot.
     */
    EvaluationContext(Context appContext, String pushToken, boolean pushDisabled,
                      List<Geofence> activeGeofences, List<String> customDimensions) {
        this.appContext = appContext;
        this.pushToken = pushToken;
        this.pushDisabled = pushDisabled;
        this.activeGeofences = activeGeofences;
        this.customDimensions = customDimensions;
    }

    Context getAppContext() {
        return appContext;
    }

    /**
     * The current date and time.
     */
    Calendar getCalendar() {
        // A new Calendar is created on each call in the default time zone, so day-of-week checks
        // use the moment of evaluation rather than the moment of construction.
        return Calendar.getInstance();
    }

    String getPushToken() {
        return pushToken;
    }

    boolean isPushDisabled() {
        return pushDisabled;
    }

    List<Geofence> getActiveGeofences() {
        return activeGeofences;
    }

    List<String> getCustomDimensions() {
        return customDimensions;
    }
}
