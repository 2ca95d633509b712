/*
 * Hosts a JavaScript-enabled WebView that opens the url given in the launching intent's url extra
 * and keeps every followed link inside the same view. When a page finishes, it stores whatever
 * cookie the CookieManager holds for that url.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.MyViewUtils;
import com.ralnoro.app.utils.StringUtils;

public class BrowserActivity extends AppCompatActivity {
    public String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        title = getString(R.string.app_name);
        MyViewUtils.initToolbar(this, R.menu.menu_browser);

        WebView browser = findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the url here and returning true keeps navigation in this WebView instead
                // of handing the link to another app; the browse test checks that the link becomes
                // the last loaded url.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 保存站点cookie，设置页据此显示登录或退出
                String cookie = CookieManager.getInstance().getCookie(url);
                if (!StringUtils.isBlank(cookie)) {
                    DBUtils.saveCookie(cookie, BrowserActivity.this);
                }
            }
        });
        browser.loadUrl(getIntent().getStringExtra("url"));
    }
}
