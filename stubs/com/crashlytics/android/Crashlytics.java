// Stand-in for Crashlytics, the crash-reporting kit. It keeps what it is given: entries logged
// through core.log(...) stay in core's list.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The instance registered by the latest Fabric.with(...), null before. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
