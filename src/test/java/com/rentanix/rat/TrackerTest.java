package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ratstub.RatServer.Request;

public class TrackerTest extends RatTest {

    @Test
    public void referrerBroadcastIsSentWhenTrackingStarts() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        shadowOf(Looper.getMainLooper()).idle();
        Tracker tracker = Tracker.getInstance();
        assertTrue(tracker.gprfPending);
        assertTrue(rat.requests.isEmpty());

        tracker.start(app);

        assertEquals(app.getPackageName(), tracker.packageName);
        assertFalse(tracker.gprfPending);
        Request install = rat.await("/rat/install");
        assertEquals("utm_source=shop", install.params.get("referrer"));
        assertEquals(KEY, install.params.get("id"));
        assertEquals(AdvertisingIds.openUdid, install.params.get("udid"));
    }

    @Test
    public void customTagCarriesKeyUserCampaignAndJson() throws Exception {
        Tracker.getInstance().customTag(app, "camp-7", new JSONObject().put("step", 2));

        Request tag = rat.await("/rat/tag/custom");
        assertEquals(KEY, tag.params.get("id"));
        assertEquals(AdvertisingIds.openUdid, tag.params.get("udid"));
        assertEquals("camp-7", tag.params.get("campaign"));
        assertEquals(2, new JSONObject(tag.params.get("data")).getInt("step"));
        assertNull(tag.params.get("tag"));
    }

    @Test
    public void customTagExtraAddsTagName() throws Exception {
        app.getSharedPreferences("com.adlibr.rat.info", 0).edit().putString("gaid", "GAID:ad-1@n").commit();
        Tracker.getInstance().customTagExtra(app, "camp-8", new JSONObject().put("a", "b"), "signup");

        Request tag = rat.await("/rat/tag/custom");
        assertEquals("GAID:ad-1@n", tag.params.get("udid"));
        assertEquals("camp-8", tag.params.get("campaign"));
        assertEquals("b", new JSONObject(tag.params.get("data")).getString("a"));
        assertEquals("signup", tag.params.get("tag"));
    }

    @Test
    public void webBridgeAnswersAndSendsTags() throws Exception {
        WebView webView = new WebView(app);
        ADLIBrHybridInterface.enableBridgeScript(webView, app);
        ADLIBrHybridInterface bridge = (ADLIBrHybridInterface) shadowOf(webView).getJavascriptInterface("ADLIB_RAT");
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        Tracker.getInstance().start(app);
        app.getSharedPreferences("com.adlibr.rat.info", 0).edit().putString("gaid", "GAID:ad-2@y").commit();
        assertEquals(Locale.getDefault().getCountry().toLowerCase(), bridge.getCC());
        assertEquals(Locale.getDefault().getLanguage().toLowerCase(), bridge.getLang());
        assertEquals(app.getPackageName(), bridge.getPkgName());
        assertEquals("GAID:ad-2@y", bridge.getADID());

        bridge.message("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        bridge.sendCustomTagExtra("camp-9", "{not json", "bad");
        bridge.sendCustomTag("camp-9", "{\"k\":1}");
        assertNull(rat.await("/rat/tag/custom").params.get("tag"));
        Thread.sleep(300);
        assertEquals(1, rat.requests.size());
        bridge.sendCustomTagExtra("camp-9", "{\"k\":2}", "good");
        assertTrue(idleUntil(() -> rat.requests.size() == 2));
        assertEquals("good", rat.requests.get(1).params.get("tag"));
    }
}
