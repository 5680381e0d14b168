// Stand-in for Google Play Services SafetyNet (not served here): the responses of the Verify Apps
// and harmful-apps calls.
package com.google.android.gms.safetynet;

import java.util.List;

public interface SafetyNetApi {
    final class VerifyAppsUserResponse {
        private final boolean verifyAppsEnabled;

        public VerifyAppsUserResponse(boolean verifyAppsEnabled) {
            this.verifyAppsEnabled = verifyAppsEnabled;
        }

        public boolean isVerifyAppsEnabled() {
            return verifyAppsEnabled;
        }
    }

    final class HarmfulAppsResponse {
        private final List<HarmfulAppsData> harmfulAppsList;

        public HarmfulAppsResponse(List<HarmfulAppsData> harmfulAppsList) {
            this.harmfulAppsList = harmfulAppsList;
        }

        public List<HarmfulAppsData> getHarmfulAppsList() {
            return harmfulAppsList;
        }
    }
}
