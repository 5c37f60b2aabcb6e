package com.evvilia.advisor;

import android.app.Application;

/**
 * Application.onCreate runs before any activity or service, so every entry point finds the
 * channels.
 */
public class AdvisorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels must exist before any push is shown
        Push.createChannels(this);
    }
}
