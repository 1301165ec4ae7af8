/*
 * Stand-in for the Firebase SDK's FirebaseApp (the real SDK is served only as an AAR and needs
 * Google Play services). It holds the one app of this process, made from the app's google_app_id.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    /** Returns null when the app carries no google_app_id string. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance != null) return instance;
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0 || context.getString(id).isEmpty()) return null;
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
