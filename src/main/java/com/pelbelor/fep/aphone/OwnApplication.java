package com.pelbelor.fep.aphone;

import android.app.Application;

/**
 * The Application named in the manifest; the app's own start lives in OwnApplicationLike.
 */
public class OwnApplication extends Application {
    @Override
    public void onCreate() {
        // The Application is set up before the delegate uses it.
        super.onCreate();
        OwnApplicationLike.onCreate(this);
    }
}
