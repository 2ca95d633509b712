/*
 * Stores app settings in the private "cfg" SharedPreferences file: a list of bound sites, the
 * index of the selected site, and a cookie string. The sites are JSON strings joined by SEPARATOR
 * under one key. saveSite appends a site and records its index, and getSites parses the list back.
 * getCurrentSiteSubDomain combines the two to resolve the host used for site URLs. Every write
 * goes through saveField, which picks the editor method from a type tag.
 */
package com.ralnoro.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBUtils {

    public final static String SEPARATOR = ";#;";
    public final static String DEFAULT_SP_NAME = "cfg";
    public final static String BIND_SITE_KEY = "bind_site";
    public final static String BIND_SITE_POSITION_KEY = "bind_site_position";
    public final static String COOKIE_KEY = "cookie";

    public static void saveSite(String oneSite, Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(DEFAULT_SP_NAME, Activity.MODE_PRIVATE);
        String bindSite = sp.getString(BIND_SITE_KEY, "");
        String siteString = "";

        // This is a substring test on the whole joined string. An entry already present is not
        // stored twice, and a site that sits inside a longer stored entry is not appended either.
        if (!bindSite.contains(oneSite)) {
            if ("".equals(bindSite)) {
                siteString = oneSite;
            } else {
                siteString = bindSite + SEPARATOR + oneSite;
            }

            saveField(BIND_SITE_KEY, siteString, "", sp);
        }

        int currentPosition = 0;
        // The list is read back right after saving; apply() updates the in-memory preferences at
        // once, so the new entry is already visible here. If no entry equals oneSite exactly, the
        // position stays 0.
        String[] site = sp.getString(DBUtils.BIND_SITE_KEY, "").split(DBUtils.SEPARATOR);

        for (int i = 0; i < site.length; i++) {
            if (site[i].equals(oneSite)) {
                currentPosition = i;
                break;
            }
        }

        saveField(BIND_SITE_POSITION_KEY, currentPosition, "int", activity);
    }

    public static List<JSONObject> getSites(Context context) {
        SharedPreferences sp = context.getSharedPreferences(DBUtils.DEFAULT_SP_NAME, Context.MODE_PRIVATE);
        List<JSONObject> siteList = new ArrayList<JSONObject>();
        // An empty stored value splits into one empty string, which the check below skips, so the
        // result is an empty list.
        String[] siteJSON = sp.getString(BIND_SITE_KEY, "").split(SEPARATOR);

        for (String site : siteJSON) {
            if (!"".equals(site)) {
                try {
                    siteList.add(new JSONObject(site));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return siteList;
    }

    public static String getCurrentSiteSubDomain(Activity activity) {
        String subDomain = "www.sitehost.example";

        try {
            // A bad entry, an empty list or an out-of-range position falls back to the default host.
            subDomain = getSites(activity).get(getBindSitePosition(activity)).getString("subDomain");
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return subDomain;
    }

    public static int getBindSitePosition(Activity activity) {
        int sitePosition = 0;

        try {
            SharedPreferences sp = activity.getSharedPreferences(DEFAULT_SP_NAME, Activity.MODE_PRIVATE);
            sitePosition = sp.getInt(DBUtils.BIND_SITE_POSITION_KEY, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sitePosition;
    }

    public static void saveField(String key, Object value, String type, Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(DEFAULT_SP_NAME, Activity.MODE_PRIVATE);
        saveField(key, value, type, sp);
    }

    public static void saveField(String key, Object value, String type, SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();

        // The type tag chooses the stored form. "boolean" and "int" cast value and throw
        // ClassCastException for another type. Any other tag stores value.toString(), which throws
        // NullPointerException for null.
        switch (type) {
            case "boolean":
                editor.putBoolean(key, (boolean) value);
                break;

            case "int":
                editor.putInt(key, (int) value);
                break;

            default:
                editor.putString(key, value.toString());
                break;
        }

        editor.apply();
    }

    /**
     * Returns true when no stored entry parses as JSON, and also if reading the list throws.
     */
    public static boolean bindSiteIsEmpty(Context context) {
        boolean flag = true;

        try {
            if (getSites(context).size() != 0) {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    public static void saveCookie(String cookie, Activity activity) {
        DBUtils.saveField(DBUtils.COOKIE_KEY, cookie, "", activity);
    }

    public static void clearCookie(Activity activity) {
        // CookieSyncManager.getInstance() needs createInstance to have run first. After the
        // WebView cookies are removed and synced, the stored copy is reset to an empty string.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        saveCookie("", activity);

    }

    public static String getCookie(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(DEFAULT_SP_NAME, Activity.MODE_PRIVATE);
        return sp.getString(COOKIE_KEY, "");
    }
}
