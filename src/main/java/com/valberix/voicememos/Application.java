/*
 * Keeps a static reference to the running application and its debuggable flag, both set in
 * onCreate, so the static getters return null and false before then. Creation sets up the database
 * helper through HelperFactory and the MPManager singleton, and termination releases that helper.
 */
package com.valberix.voicememos;

import android.content.pm.ApplicationInfo;
import android.os.StrictMode;

import com.valberix.voicememos.database.DatabaseHelper;
import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.managers.MPManager;

public class Application extends android.app.Application {

    private static Application application;
    private static boolean isDebuggable;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // True when the installed build's manifest marks it debuggable, read from the application
        // info flags bit.
        isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        init();

        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder().build()
        );

    }

    private void init() {
        HelperFactory.setDatabaseHelper(getApplicationContext());
        MPManager.getInstance(this);

    }

    public DatabaseHelper getDatabaseHelper() {
        return HelperFactory.getDatabaseHelper();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        HelperFactory.releaseDatabaseHelper();
    }

    public static boolean isDebuggable() {
        return isDebuggable;
    }

    public static Application getApplication() {
        return application;
    }
}
