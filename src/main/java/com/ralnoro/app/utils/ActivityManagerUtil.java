package com.ralnoro.app.utils;

import android.app.Activity;

import com.ralnoro.app.activity.SettingsActivity;

public class ActivityManagerUtil extends Activity {
    public final static String INDEX = "index";

    public static void start(String actName) {
        Class classes = null;

        // Only INDEX maps to a class; other names leave classes null, and a null actName throws
        // NullPointerException.
        switch (actName) {
            case INDEX:
                classes = SettingsActivity.class;
                break;
        }
    }
}
