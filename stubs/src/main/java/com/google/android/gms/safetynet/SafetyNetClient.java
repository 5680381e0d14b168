// Stand-in for Google Play Services SafetyNet (not served here): the client of the Verify Apps and
// harmful-apps calls, answering from SafetyNet's settings.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;

public final class SafetyNetClient {
    SafetyNetClient() {}

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        return SafetyNet.complete(new SafetyNetApi.VerifyAppsUserResponse(SafetyNet.verifyAppsEnabled));
    }

    /** The user accepts the prompt, so Verify Apps is on afterwards. */
    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        if (SafetyNet.available) {
            SafetyNet.verifyAppsEnabled = true;
        }
        return isVerifyAppsEnabled();
    }

    public Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        return SafetyNet.complete(new SafetyNetApi.HarmfulAppsResponse(SafetyNet.harmfulApps));
    }
}
