/*
 * Shared Robolectric base for the app tests. It runs one local API server per test class and
 * repoints HttpUtils at it. Its helpers start the launcher, chase each activity the app starts
 * through the shadow application, and wait on background work by idling the main looper. They also
 * press toolbar buttons and collect the visible texts. Tests call welcomed before launching, since
 * the preferences decide where the launcher routes.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnoro.app.activity.BrowserActivity;
import com.ralnoro.app.utils.HttpUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sitehost.SiteHostServer;

/** The host's part: the replacement API server, the launcher, and following the activities the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Site records in the JSON form stored as bind_site; tests pass one of them, or two joined by
     * DBUtils.SEPARATOR, to welcomed.
     */
    protected static final String XINGHE = "{\"id\":\"1001\",\"name\":\"星河羽毛球俱乐部\",\"subDomain\":\"xinghe.sitehost.example\"}";
    protected static final String CHENPAO = "{\"id\":\"1002\",\"name\":\"晨跑俱乐部\",\"subDomain\":\"chenpao.sitehost.example\"}";
    protected static SiteHostServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and the API base is then rebuilt from the
        // port it got.
        server = SiteHostServer.start(0, SiteHostServer.DATA_FILE);
        HttpUtils.API_URL = "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, and follows the activity it starts. */
    protected static Activity launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives the activity through create, start and resume, so its routing has already
        // started the next activity by the time follow looks.
        return follow(Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get());
    }

    /** Creates the activity that the app started last, as the system would. */
    protected static Activity follow(Activity from) throws Exception {
        // This call consumes the intent, so each started activity can be followed only once.
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            fail(from + " started nothing");
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Waits for the browser that the activity opens, and returns the url it was given. */
    protected static String browserUrl(Activity from) throws Exception {
        // The browser may start only after a background request returns, so this polls; peeking
        // leaves the intent in place for follow to take.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity browser = follow(from);
        assertTrue(browser instanceof BrowserActivity);
        return browser.getIntent().getStringExtra("url");
    }

    protected static void welcomed(String bindSite) {
        // Marks the welcome as done and sets the bound sites that the launcher's routing reads; an
        // empty string leaves no site bound.
        app().getSharedPreferences("cfg", 0).edit().putBoolean("initializedWelcome", true).putString("bind_site", bindSite).commit();
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds. Each round first runs the main looper's
        // queued tasks, which is where runOnUiThread callbacks land.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    protected static void clickNavigation(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child, the form that the toolbar's navigation button takes.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    protected static void clickMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The texts a screen shows, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, and Buttons and EditTexts are included because
        // they extend TextView; children are walked depth first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
