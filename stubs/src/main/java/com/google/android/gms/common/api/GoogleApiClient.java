package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiClient, whose real class does not run under
 * Robolectric: only the members that the app calls. It connects to nothing.
 */
public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Ignores the API here, which the library's builder adds to the client it builds.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
