// Stand-in for Firebase's FirebaseApp (com.google.firebase): the process's default app, which
// holds the application context for the other Firebase stand-ins. The app initializes it with
// FirebaseApp.initializeApp(context) (in Application.onCreate) before Firebase is used; it needs
// no project settings and reaches no network.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** A process has one Application; a new one (a new Robolectric test) replaces the old. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    /** @throws IllegalStateException when initializeApp has not been called in this process */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this "
                    + "process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
