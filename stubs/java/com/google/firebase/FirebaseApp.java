/*
 * Stand-in for Firebase's app registry, which needs a configured Firebase project. It writes what
 * it receives to android.util.Log, nothing more.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp " + context.getPackageName());
        return new FirebaseApp();
    }
}
