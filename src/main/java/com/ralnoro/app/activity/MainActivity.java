/*
 * Routes each launch. A first run goes to the welcome screen, a run with no bound site goes to
 * site search, and otherwise the site's home path opens in the browser.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.MyViewUtils;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean welcomed = getSharedPreferences(DBUtils.DEFAULT_SP_NAME, MODE_PRIVATE).getBoolean("initializedWelcome", false);

        if (!welcomed) {
            MyViewUtils.openActivity(MyViewUtils.ActivityName.Welcome, this);
        } else if (DBUtils.bindSiteIsEmpty(this)) {
            MyViewUtils.openActivity(MyViewUtils.ActivityName.SearchSite, this);
        } else {
            // openUrl finishes this activity itself.
            MyViewUtils.openUrl("/m", this);
            return;
        }
        // Finishing here keeps this routing screen off the back stack after the welcome and search
        // branches.
        finish();
    }
}
