// Stand-in for Google Play Services SafetyNet (not served here), a device-security service: the
// device has Verify Apps on and no harmful apps, unless a test sets otherwise; a test can also
// make every call fail, as when the service can't be reached.
package com.google.android.gms.safetynet;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.List;

public final class SafetyNet {
    public static volatile boolean verifyAppsEnabled = true;
    public static volatile List<HarmfulAppsData> harmfulApps = Collections.emptyList();
    public static volatile boolean available = true;

    private SafetyNet() {}

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }

    /** Back to a device with Verify Apps on, no harmful apps and the service reachable. */
    public static void reset() {
        verifyAppsEnabled = true;
        harmfulApps = Collections.emptyList();
        available = true;
    }

    static <T> Task<T> complete(T value) {
        return available ? new Task<>(value, null) : new Task<>(null, new IllegalStateException("SafetyNet unavailable"));
    }
}
