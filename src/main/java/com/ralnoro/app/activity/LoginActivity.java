/*
 * Has no layout: on creation it asks MyViewUtils.openUrl to open the login path, and the tests
 * follow it on into the browser.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralnoro.app.utils.MyViewUtils;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyViewUtils.openUrl("/m/login", this);
    }
}
