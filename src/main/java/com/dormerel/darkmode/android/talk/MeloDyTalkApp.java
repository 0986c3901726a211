/*
 * Starts MelodyService when the application is created, and keeps a static instance so
 * getResString can fetch strings without a Context; that call works only after onCreate has set
 * the instance.
 */
package com.dormerel.darkmode.android.talk;

import android.app.Application;
import android.content.Intent;

import com.dormerel.darkmode.android.kmal.MelodyService;

/**
 * Starts MelodyService with the app, and lends its resources to code that has no Context.
 */
public class MeloDyTalkApp extends Application {
    private static MeloDyTalkApp instance;

    public static String getResString(int id) {
        return instance.getString(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(new Intent(this, MelodyService.class));
    }
}
