package com.rentanix.rat;

import android.content.Context;
import android.net.Uri;

import com.rentanix.rat.util.DebugLog;
import com.rentanix.rat.util.HttpRequestTask;

import org.json.JSONObject;

public class Tracker {
    private static Tracker instance = null;

    public static String sdkVersion = "1.0.0";
    private static String installUrl = "https://trk.rat-service.example/rat/install";
    private static String customTagUrl = "https://trk.rat-service.example/rat/tag/custom";

    public String packageName = null;
    public boolean gprfPending = false;
    public String gprfPayload = null;

    public static Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /** Called once by the host app, from its first screen. */
    public void start(Context context) {
        packageName = context.getPackageName();
        if (gprfPending) {
            installfromGoogle(context, gprfPayload);
            gprfPending = false;
            gprfPayload = null;
        }
    }

    public void installfromGoogle(Context context, String referrer) {
        Uri.Builder builder = buildParams(context);
        builder.appendQueryParameter("referrer", referrer);
        send(installUrl, builder);
    }

    public void customTag(Context context, String campaignId, JSONObject json) {
        send(customTagUrl, buildTagParams(context, campaignId, json));
    }

    public void customTagExtra(Context context, String campaignId, JSONObject json, String customTag) {
        Uri.Builder builder = buildTagParams(context, campaignId, json);
        builder.appendQueryParameter("tag", customTag);
        send(customTagUrl, builder);
    }

    private static Uri.Builder buildTagParams(Context context, String campaignId, JSONObject json) {
        Uri.Builder builder = buildParams(context);
        builder.appendQueryParameter("campaign", campaignId);
        builder.appendQueryParameter("data", json.toString());
        return builder;
    }

    private static Uri.Builder buildParams(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("id", Picky.loadRatKey(context));
        String udid = Picky.loadPref(context, "gaid");
        if (udid.equals("")) {
            AdvertisingIds.loadOpenUdid(context);
            udid = AdvertisingIds.openUdid;
        }
        builder.appendQueryParameter("udid", udid);
        return builder;
    }

    private static void send(String url, Uri.Builder builder) {
        DebugLog.getInstance().verbose("[Tracker] " + url + " " + builder.build().getEncodedQuery());
        new HttpRequestTask().execute(url, builder, HttpRequestTask.HttpMethod.GET);
    }
}
