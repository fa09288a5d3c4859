package com.MelbeRel.EnMesh;

import android.app.Application;

import core.AppConfig;

/**
 * Reads the router address setting and registers the auto logout.
 */
public class MeshApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        registerActivityLifecycleCallbacks(new AutoLogoutCallbacks(this));
    }
}
