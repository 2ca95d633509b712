package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralnoro.app.activity.BrowserActivity;
import com.ralnoro.app.activity.SearchSiteActivity;
import com.ralnoro.app.activity.SettingsActivity;
import com.ralnoro.app.activity.WelcomeActivity;
import com.ralnoro.app.utils.ActivityManagerUtil;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsWelcome() throws Exception {
        assertTrue(launch() instanceof WelcomeActivity);
    }

    @Test
    public void welcomedWithoutSiteShowsSearch() throws Exception {
        welcomed("");
        assertTrue(launch() instanceof SearchSiteActivity);
    }

    @Test
    public void boundSiteOpensItsHomePage() throws Exception {
        welcomed(XINGHE);
        Activity browser = launch();
        assertTrue(browser instanceof BrowserActivity);
        assertEquals("http://xinghe.sitehost.example/m", browser.getIntent().getStringExtra("url"));
    }

    @Test
    public void welcomePagesMoveTheDotAndTheButtonOpensSearch() throws Exception {
        Activity welcome = launch();
        ViewPager pages = welcome.findViewById(R.id.welcome);
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        assertEquals(0.5f, welcome.findViewById(R.id.b1).getAlpha(), 0);
        assertEquals(1f, welcome.findViewById(R.id.b2).getAlpha(), 0);
        assertEquals(0.5f, welcome.findViewById(R.id.b3).getAlpha(), 0);

        welcome.findViewById(R.id.start).performClick();
        assertTrue(app().getSharedPreferences("cfg", 0).getBoolean("initializedWelcome", false));
        assertTrue(follow(welcome) instanceof SearchSiteActivity);
    }

    @Test
    public void startIndexOpensSettingsWithNoSiteBound() throws Exception {
        ActivityManagerUtil.start(ActivityManagerUtil.INDEX);
        assertTrue((shadowOf(app()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity settings = follow(null);
        assertTrue(settings instanceof SettingsActivity);
        assertEquals("www.sitehost.example", ((TextView) settings.findViewById(R.id.club_name)).getText().toString());
    }
}
