/*
 * Stand-in for Google Mobile Ads' AdRequest. No network: the test devices named for a request
 * change nothing here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
