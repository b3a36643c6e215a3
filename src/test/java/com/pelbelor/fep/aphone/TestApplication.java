package com.pelbelor.fep.aphone;

import com.facebook.soloader.SoLoader;

/**
 * The app's Application under Robolectric: Fresco's native loader is put in test mode first.
 */
public class TestApplication extends OwnApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate, so the loader is already in test mode when the app starts up.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
