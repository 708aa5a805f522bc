// Stand-in for Google Mobile Ads' AdRequest: what a load asks for; here only the test device ids
// it was built with.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
