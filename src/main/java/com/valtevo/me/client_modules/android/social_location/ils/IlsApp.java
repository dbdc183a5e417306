package com.valtevo.me.client_modules.android.social_location.ils;

import android.app.Application;
import android.content.Context;

import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;

/**
 * Enables the access to the application's context from outside activities and sets the
 * user agent used for HTTP requests.
 */
public class IlsApp extends Application {

    /** The app context. */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until onCreate runs, so getAppContext returns null if called before that.
        appContext = getApplicationContext();
        // Set at application start so HTTP requests made later in this process send this user
        // agent.
        AndroidHttpRequestor2.userAgentString = "ILS";
    }

    /**
     * Gets the context of this application from anywhere
     * @return App's context
     */
    public static Context getAppContext() {
        return appContext;
    }
}
