/*
 * Tests the settings screen and the screens it opens, each reached the way a user would. The
 * preferences are seeded with bound sites, launch lands in the browser, its setting menu item
 * opens settings, and follow takes each next activity. Items are pressed by their visible text,
 * and network results are awaited against the local server.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnoro.app.activity.SearchSiteActivity;
import com.ralnoro.app.utils.ActivityManagerUtil;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SettingsTest extends AppTestBase {
    /**
     * MIME type that Android uses for APK files; the install intent must carry it and the test
     * installer's filter matches it.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /** Start with the given sites bound, then the browser's setting item. */
    private static Activity settings(String bindSite) throws Exception {
        welcomed(bindSite);
        Activity browser = launch();
        clickMenu(browser, R.id.menu_setting);
        return follow(browser);
    }

    private static void clickText(Activity activity, String text) {
        // Only touchable views are searched, and the first exact text match is clicked; no match
        // fails the test.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsShowsSiteAndLoginStateAndIndexOpensHome() throws Exception {
        Activity settings = settings(XINGHE);
        // The club_name view shows the bound site's subdomain, and with no stored cookie only the
        // login item is visible.
        assertEquals("xinghe.sitehost.example", text(settings, R.id.club_name));
        assertTrue(shown(settings, R.id.login) && !shown(settings, R.id.logout));
        // The index menu item opens the bound site's home in the browser.
        clickMenu(settings, R.id.menu_index);
        assertEquals("http://xinghe.sitehost.example/m", browserUrl(settings));
    }

    @Test
    public void switchSiteMovesTheMarkAndAddOpensSearch() throws Exception {
        // Two sites joined by the separator. The first is bound by default, so its row carries the
        // selected mark.
        Activity settings = settings(XINGHE + DBUtils.SEPARATOR + CHENPAO);
        clickText(settings, app().getString(R.string.swipe_site));
        Activity swipe = follow(settings);
        ListView list = swipe.findViewById(R.id.site_list);
        assertEquals("星河羽毛球俱乐部", ((TextView) list.getChildAt(0).findViewById(R.id.site_name)).getText());
        assertEquals(R.drawable.swipe_site_right, mark(list, 0));
        assertEquals(R.drawable.transparent, mark(list, 1));

        // Idling the looper after the click lets the list redraw before the marks are read.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.transparent, mark(list, 0));
        assertEquals(R.drawable.swipe_site_right, mark(list, 1));
        // The new position is stored. Because welcomed rewrites only the flag and the site list, a
        // new settings screen opens on the second site.
        assertEquals(1, DBUtils.getBindSitePosition(swipe));
        assertEquals("chenpao.sitehost.example", text(settings(XINGHE + DBUtils.SEPARATOR + CHENPAO), R.id.club_name));

        clickMenu(swipe, R.id.menu_add);
        assertTrue(follow(swipe) instanceof SearchSiteActivity);
    }

    /**
     * Returns the drawable resource that the row's tag image was created from, which tells the
     * selected row apart from the others.
     */
    private static int mark(ListView list, int position) {
        ImageView mark = list.getChildAt(position).findViewById(R.id.site_select_tag);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void checkUpdateShowsNewerVersionOrToastsLatest() throws Exception {
        String api = HttpUtils.API_URL;
        // Pointing the API at a wrong path makes the version request fail, so clicking the
        // download label must show no popup; the real base is restored right after.
        HttpUtils.API_URL = api.replace("/api/", "/none/");
        settings(XINGHE).findViewById(R.id.download_last_version).performClick();
        assertNull(shadowOf(app()).getLatestPopupWindow());
        HttpUtils.API_URL = api;

        Activity settings = settings(XINGHE);
        // With the real API, a fresh settings screen fetches the server's version 1.1 and offers
        // it in the download label.
        waitUntil(() -> "点击下载最新版本1.1".equals(text(settings, R.id.download_last_version)));

        // Raising the installed version name to the server's makes the explicit check report that
        // no update exists and leave the label empty.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1";
        Activity latest = settings(XINGHE);
        clickText(latest, "检查更新");
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(latest, R.id.download_last_version));
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        Activity settings = settings(XINGHE);
        waitUntil(() -> text(settings, R.id.download_last_version).length() > 0);
        settings.findViewById(R.id.download_last_version).performClick();
        // Without the storage permission, the first click only shows a toast.
        assertEquals("获取存储空间权限失败", ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering an activity that views APK files lets the install intent resolve.
        ComponentName installer = new ComponentName("android.installer", "android.installer.Install");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(installer, new IntentFilter(Intent.ACTION_VIEW, APK));
        settings.findViewById(R.id.download_last_version).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View window = popup.getContentView();
        assertEquals("新版本1.1更新内容", ((TextView) window.findViewById(R.id.update_window_title)).getText());
        ListView details = window.findViewById(R.id.update_content);
        assertEquals("新增扫码绑定俱乐部", details.getAdapter().getItem(0));
        assertEquals(2, details.getAdapter().getCount());

        window.findViewById(R.id.update).performClick();
        // The download runs in the background, and the installer intent appears only after it
        // ends.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(APK, install.getType());
        // The install intent carries the APK type and a file provider content uri for the
        // downloaded file.
        assertEquals("content://com.beizhaila.app.fileprovider/external/bzl.1.1.apk", install.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "bzl.1.1.apk");
        // The file saved in external storage must match the APK that the server serves, byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/sitehost/ralnoro-1.1.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void loginNeedsASiteAndKeepsTheSitesCookie() throws Exception {
        // ActivityManagerUtil starts the index screen with no source activity, hence follow(null);
        // follow uses its argument only in the failure message.
        ActivityManagerUtil.start(ActivityManagerUtil.INDEX);
        Activity unbound = follow(null);
        clickText(unbound, "登录");
        assertEquals("请先绑定俱乐部", ShadowToast.getTextOfLatestToast());

        Activity settings = settings(XINGHE);
        clickText(settings, "登录");
        // Login passes through an intermediate activity before the browser, so two follows are
        // needed.
        Activity browser = follow(follow(settings));
        assertEquals("http://xinghe.sitehost.example/m/login", browser.getIntent().getStringExtra("url"));
        CookieManager.getInstance().setCookie("http://xinghe.sitehost.example/m/login", "sid=42");
        WebView web = browser.findViewById(R.id.browser);
        // Calling onPageFinished by hand makes the browser store the site's cookie, after which
        // settings shows logout.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://xinghe.sitehost.example/m/login");
        assertEquals("sid=42", DBUtils.getCookie(browser));
        assertTrue(shown(settings(XINGHE), R.id.logout));
    }

    @Test
    public void logoutClearsTheCookies() throws Exception {
        // The cookie is planted in both the WebView cookie store and the saved preference, and the
        // test checks that logout clears both.
        CookieManager.getInstance().setCookie("http://xinghe.sitehost.example/", "sid=42");
        app().getSharedPreferences("cfg", 0).edit().putString("cookie", "sid=42").commit();
        Activity current = settings(XINGHE);
        assertTrue(shown(current, R.id.logout));
        clickText(current, "退出登录");
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        // The same screen switches back to showing login right away, without being recreated.
        assertTrue(shown(current, R.id.login) && !shown(current, R.id.logout));
        assertEquals("", DBUtils.getCookie(current));
        assertNull(CookieManager.getInstance().getCookie("http://xinghe.sitehost.example/"));
    }

    @Test
    public void infoSettingOpensTheMemberInfoPage() throws Exception {
        Activity settings = settings(XINGHE);
        clickText(settings, "资料设置");
        // The first follow yields the info screen, and browserUrl follows it on into the browser.
        assertEquals("http://xinghe.sitehost.example/m/info", browserUrl(follow(settings)));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Activity settings = settings(XINGHE);
        clickText(settings, app().getString(R.string.feedback));
        Activity feedback = follow(settings);
        clickText(feedback, "提交");
        assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加活动提醒 & 签到");
        clickText(feedback, "提交");
        // A 200 reply finishes the feedback screen, so finishing is the sign that the request
        // completed.
        waitUntil(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getFeedbacks().contains("希望增加活动提醒 & 签到"));
    }

    @Test
    public void clearCacheEmptiesTheCacheDir() throws Exception {
        // 2048 zero bytes give a known cache size for the label to show before clearing.
        Files.write(new File(app().getCacheDir(), "page.html").toPath(), new byte[2048]);
        Activity settings = settings(XINGHE);
        clickText(settings, app().getString(R.string.clear_cache));
        Activity clear = follow(settings);
        assertEquals("缓存大小：" + Formatter.formatFileSize(app(), 2048), text(clear, R.id.cache_size));
        clickText(clear, app().getString(R.string.clear_cache));
        // Clearing removes the files but keeps the cache directory, so it lists zero entries and
        // the label shows the formatted zero size.
        assertEquals(0, app().getCacheDir().list().length);
        assertEquals("缓存大小：" + Formatter.formatFileSize(app(), 0), text(clear, R.id.cache_size));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        Activity settings = settings(XINGHE);
        clickText(settings, app().getString(R.string.about_app));
        Activity about = follow(settings);
        // The about screen's visible texts must include the app name and version 1.0.
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(Arrays.asList(app().getString(R.string.app_name), "版本 1.0")));
    }
}
