/*
 * Shows the about screen: it loads its layout, sets its title string, sets up the toolbar, and
 * fills the version view with a fixed prefix followed by the version that MyViewUtils reads.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.MyViewUtils;

public class AboutAppActivity extends AppCompatActivity {
    public String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        title = getString(R.string.about_app);
        MyViewUtils.initToolbar(this);
        ((TextView) findViewById(R.id.version)).setText("版本 " + MyViewUtils.getVersion(this));
    }
}
