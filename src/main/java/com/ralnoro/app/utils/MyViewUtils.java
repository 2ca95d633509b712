/*
 * Shared screen helpers for activities: toolbar setup, moving between screens, and small lookups.
 * initToolbar sets the title from a public title field read by reflection and wires the navigation
 * icon. It routes menu clicks to a WebView reload, openActivity, finish or openUrl. openUrl turns
 * a path into a full URL on the host from DBUtils.getCurrentSiteSubDomain, starts BrowserActivity
 * with it and finishes the caller. Both openActivity families map a name to an activity class and
 * copy optional string extras into the Intent.
 */
package com.ralnoro.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnoro.app.R;
import com.ralnoro.app.activity.BrowserActivity;
import com.ralnoro.app.activity.LoginActivity;
import com.ralnoro.app.activity.SearchSiteActivity;
import com.ralnoro.app.activity.SettingsActivity;
import com.ralnoro.app.activity.WelcomeActivity;

import java.lang.reflect.Field;
import java.util.Map;

public class MyViewUtils {
    private static String TAG = "MyViewUtils";

    public static Toolbar initToolbar(final AppCompatActivity activity) {
        // A menuId of 0 inflates no menu, so only the title and back navigation are set up.
        return initToolbar(activity, 0);
    }

    public static Toolbar initToolbar(final AppCompatActivity activity, int menuId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView tv = activity.findViewById(R.id.title);

        if (tv != null) {
            tv.setText(getActivityTitle(activity));
        }

        if (menuId != 0) {
            toolbar.inflateMenu(menuId);
        }

        // With the browser menu, the navigation icon steps back through the WebView history first.
        // It closes the activity only when there is nothing left to go back to.
        if (menuId == R.menu.menu_browser) {
            // The WebView is looked up once here and captured by the listener, so the layout must
            // already hold R.id.browser when this runs.
            final WebView browser = activity.findViewById(R.id.browser);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browser.canGoBack()) {
                        browser.goBack();
                    } else {
                        activity.finish();
                    }
                }
            });
        } else {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // R.id.menu_refresh looks up the WebView at click time. Ids not listed here do
                // nothing and still return false.
                switch (item.getItemId()) {
                    case R.id.menu_refresh:
                        WebView browser = activity.findViewById(R.id.browser);
                        browser.reload();
                        break;

                    case R.id.menu_add:
                        openActivity("SearchSite", activity);
                        break;

                    case R.id.menu_setting:
                        openActivity("Settings", activity);
                        break;

                    case R.id.menu_close:
                        activity.finish();
                        break;

                    case R.id.menu_index:
                        String url = "http://" + DBUtils.getCurrentSiteSubDomain(activity) + "/m";
                        MyViewUtils.openUrl(url, activity);
                        break;
                }
                return false;
            }
        });


        return toolbar;
    }

    /**
     * Relies on the default toString() form "package.Class@hash". For example,
     * "com.ralnoro.app.activity.BrowserActivity@1a2b" gives "BrowserActivity". A toString() without
     * '@' makes substring throw.
     */
    private static String getRunningActivityName(Activity activity) {
        String contextString = activity.toString();
        return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
    }

    public static void openUrl(String url, Activity activity) {
        // The name is used only in the log line below.
        String activityName = getRunningActivityName(activity);
        Log.d(TAG, "MyViewUtils index url = " + url + " activityName :" + activityName);
        Intent intent = new Intent(activity, BrowserActivity.class);

        if (url.indexOf("/") == 0) {
            url = "http://" + DBUtils.getCurrentSiteSubDomain(activity) + url;
        }

        Log.d(TAG, "MyViewUtils end url = " + url);

        intent.putExtra("url", url);
        activity.startActivity(intent);
        // The caller is finished so BrowserActivity takes its place instead of stacking on top of
        // it.
        activity.finish();
    }

    public enum ActivityName {
        Settings, Login, SearchSite, Welcome
    }

    public static void openActivity(ActivityName activityName, Context context) {
        openActivity(activityName, context, null);
    }

    public static void openActivity(ActivityName activityName, Context context, Map<String, String> params) {
        Class nextCls = null;

        // Each of the four constants maps to a class. A null activityName throws
        // NullPointerException at the switch.
        switch (activityName) {
            case Settings:
                nextCls = SettingsActivity.class;
                break;
            case Login:
                nextCls = LoginActivity.class;
                break;
            case SearchSite:
                nextCls = SearchSiteActivity.class;
                break;
            case Welcome:
                nextCls = WelcomeActivity.class;
                break;
        }

        Intent intent = new Intent(context, nextCls);

        if(params != null){
            for(Map.Entry<String, String> entry : params.entrySet()){
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }


        context.startActivity(intent);
    }




    public static void openActivity(String activityName, Context context) {
        openActivity(activityName, context, null);
    }

    public static void openActivity(String activityName, Context context, Map<String, String> params) {
        Class nextCls = null;

        // Only three names are known here. "Welcome" or any other string leaves nextCls null and
        // nothing starts, while null throws NullPointerException.
        switch (activityName) {
            case "Settings":
                nextCls = SettingsActivity.class;
                break;
            case "Login":
                nextCls = LoginActivity.class;
                break;
            case "SearchSite":
                nextCls = SearchSiteActivity.class;
                break;
        }

        if (nextCls != null) {
            Intent intent = new Intent(context, nextCls);

            if(params != null){
                for(Map.Entry<String, String> entry : params.entrySet()){
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }

            context.startActivity(intent);
        }
    }


    //获取界面标题
    public static String getActivityTitle(Activity activity) {
        String title = "";

        try {
            // getField finds only public fields, including inherited ones. A missing field leaves
            // the title empty, but a field whose value is null throws NullPointerException at
            // toString(), which is not caught.
            Field fd = activity.getClass().getField("title");
            title = fd.get(activity).toString();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return title;
    }

    public static String getVersion(Activity activity) {
        String versionName = "";
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty versionName yields an empty string.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            // If the package lookup throws, the error is logged and the initial empty string is
            // returned.
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

}
