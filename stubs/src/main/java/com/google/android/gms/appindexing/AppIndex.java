package com.google.android.gms.appindexing;

/**
 * Stand-in for Google Play services' App Indexing, which is not served here: only the member
 * that the app calls. It indexes nothing.
 */
public final class AppIndex {

    /**
     * A bare Object here, where the library's AppIndex.API is an Api.
     */
    public static final Object API = new Object();

    private AppIndex() {
    }
}
