package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (the manifest names it). It keeps the application context so that code
 * that is handed no context, such as ConnectivityChecker and AudioCacheMap, can still reach the
 * system services and the app's folders.
 */
public class MainApplication extends Application {

    /**
     * Set once in onCreate and never cleared; it is the application context, which lives as long
     * as the process, so holding it statically leaks nothing. Volatile because worker threads
     * (downloads, cache saves) read it.
     */
    private static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // Falls back to the Application itself, which is also a context that lives as long as the
        // process.
        appContext = context != null ? context : this;
    }

    /**
     * The application context, or null before the application has been created.
     */
    public static Context getContext() {
        // Code that runs before onCreate, such as a ContentProvider, sees null here.
        return appContext;
    }
}
