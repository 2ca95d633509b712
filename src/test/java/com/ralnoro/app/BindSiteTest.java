/*
 * Tests binding a site from the search screen by domain, by id and by scanning a QR code, plus
 * browsing inside a bound site. Each test writes the preferences with welcomed and then launches,
 * so it lands on search when no site is bound and on the browser otherwise. Asynchronous results
 * are awaited with waitUntil or browserUrl.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnoro.app.activity.SettingsActivity;
import com.ralnoro.app.utils.DBUtils;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class BindSiteTest extends AppTestBase {

    /**
     * An empty bind site makes the launch end on the search screen, where submit then fills in the
     * form.
     */
    private static Activity search(int type, String keyword) throws Exception {
        welcomed("");
        return submit(launch(), type, keyword);
    }

    private static Activity submit(Activity search, int type, String keyword) {
        ((Spinner) search.findViewById(R.id.bindType)).setSelection(type);
        ((EditText) search.findViewById(R.id.keyword)).setText(keyword);
        search.findViewById(R.id.submit).performClick();
        return search;
    }

    @Test
    public void bindByDomainThenById() throws Exception {
        Activity search = search(0, "xinghe.sitehost.example");
        assertEquals("http://xinghe.sitehost.example", browserUrl(search));

        // A fresh search screen for the second site. Binding it adds a second stored site instead
        // of replacing the first, and makes it the bound one at position 1.
        search = submit(Robolectric.buildActivity(search.getClass()).setup().get(), 1, "1002");
        assertEquals("http://chenpao.sitehost.example", browserUrl(search));
        assertEquals(2, DBUtils.getSites(search).size());
        assertEquals(1, DBUtils.getBindSitePosition(search));
    }

    @Test
    public void emptyFieldAndUnknownSiteToast() throws Exception {
        // A blank keyword is rejected before any request is sent, so the toast is there without
        // waiting.
        search(0, " ");
        assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());

        Activity search = search(1, "9999");
        // The unknown id needs the server's reply, so the test polls for the toast, then checks
        // that no site was bound.
        waitUntil(() -> "未找到俱乐部：9999".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DBUtils.bindSiteIsEmpty(search));
    }

    @Test
    public void scanBindsTheCodesSite() throws Exception {
        // Draws the QR code for a domain into a 200 by 200 image, black for set modules and white
        // otherwise, saves it as a PNG and sets camera.frame to its path; the capture result is
        // then expected to carry that domain.
        BitMatrix code = new QRCodeWriter().encode("shanye.sitehost.example", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File frame = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        welcomed("");
        Activity search = launch();
        ((Spinner) search.findViewById(R.id.bindType)).setSelection(2);
        // Choosing scan starts the capture activity and relabels the submit button for scanning
        // again.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(app().getString(R.string.re_scan), ((Button) search.findViewById(R.id.submit)).getText().toString());
        Intent scan = shadowOf(app()).getNextStartedActivity();
        // Cleared so that the browser is the next started activity that browserUrl finds.
        shadowOf(app()).clearNextStartedActivities();
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Hands the capture screen's result back to search as the system would, which fills in the
        // keyword and binds the scanned site.
        shadowOf(search).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        assertEquals("shanye.sitehost.example", ((EditText) search.findViewById(R.id.keyword)).getText().toString());
        assertEquals("http://shanye.sitehost.example", browserUrl(search));
    }

    @Test
    public void scanWithoutCameraPermissionToasts() throws Exception {
        welcomed("");
        Activity search = launch();
        ((Spinner) search.findViewById(R.id.bindType)).setSelection(2);
        // Without a CAMERA grant, choosing scan must end in the permission toast.
        waitUntil(() -> "获取相机权限失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browseBackRefreshAndSettings() throws Exception {
        welcomed(XINGHE);
        Activity browser = launch();
        WebView web = browser.findViewById(R.id.browser);
        // A bound site makes launch end in the browser, at the site's domain with /m appended.
        assertEquals("http://xinghe.sitehost.example/m", shadowOf(web).getLastLoadedUrl());
        // true means the link was handled inside this WebView, which loaded the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://xinghe.sitehost.example/m/news"));
        assertEquals("http://xinghe.sitehost.example/m/news", shadowOf(web).getLastLoadedUrl());

        clickMenu(browser, R.id.menu_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        clickMenu(browser, R.id.menu_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Two history entries give the back button one step. The first press goes back; the
        // second, with nothing left, finishes the activity.
        shadowOf(web).pushEntryToHistory("http://xinghe.sitehost.example/m");
        shadowOf(web).pushEntryToHistory("http://xinghe.sitehost.example/m/news");
        clickNavigation(browser);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        clickNavigation(browser);
        assertTrue(browser.isFinishing());
    }
}
