/*
 * Implements Configuration.Provider so that WorkManager takes its configuration from the
 * application object, a builder left with every default.
 */
package com.torretro.sms_sender;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Starts WorkManager on demand with its default configuration.
 */
public class SmsSenderApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
