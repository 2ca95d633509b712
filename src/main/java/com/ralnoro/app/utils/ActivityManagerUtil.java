package com.ralnoro.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.ralnoro.app.activity.SettingsActivity;

public class ActivityManagerUtil extends Activity {
    public final static String INDEX = "index";

    public static void start(String actName) {
        Class nextCls = null;

        // Only INDEX maps to a class; other names start nothing, and a null actName throws
        // NullPointerException.
        switch (actName) {
            case INDEX:
                nextCls = SettingsActivity.class;
                break;
        }

        if (nextCls != null) {
            Intent intent = new Intent(MyApplication.getContext(), nextCls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        }
    }
}
