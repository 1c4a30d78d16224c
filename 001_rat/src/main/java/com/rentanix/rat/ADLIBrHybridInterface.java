/*
 * Exposes locale, package name, the stored advertising id and tag-sending calls to JavaScript
 * running in a WebView. enableBridgeScript must run on a WebView before its page scripts can reach
 * these methods under the name ADLIB_RAT. The tag calls parse the JSON text they get from the page
 * and hand it to the Tracker singleton. The advertising id is read from the same SharedPreferences
 * file that Picky writes.
 */
package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ADLIBrHybridInterface {
    Context context;
    
    public ADLIBrHybridInterface(Context context) {
        this.context = context;
    }
    
    /**
     * Turns on JavaScript, since the bridge is useless without it, and registers a fresh instance
     * bound to this context, so page script can call ADLIB_RAT.getCC() and the other annotated
     * methods.
     */
    public static void enableBridgeScript(WebView webview, Context context) {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new ADLIBrHybridInterface(context), "ADLIB_RAT");
    }
    
    @JavascriptInterface
    public String getCC(){
        // Lowercased default-locale country, so a US locale yields "us".
        return Locale.getDefault().getCountry().toLowerCase();
    }
    
    @JavascriptInterface
    public String getLang(){
        return Locale.getDefault().getLanguage().toLowerCase();
    }
    
    @JavascriptInterface
    public String getPkgName(){
        return Tracker.getInstance().packageName;
    }
    
    @JavascriptInterface
    public String getADID(){
        // Returns "" when no id has been stored yet or when reading the preferences throws, never
        // null.
        String gaid = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
            gaid = pref.getString("gaid", "");
        } catch (Exception e) {
        }
        return gaid;
    }
    
    @JavascriptInterface
    public void sendCustomTagExtra(String campaignId, String param, String customTag) {
        JSONObject json = null;
        try {
            // param must be the text of a JSON object; if it is not, the stack trace is printed
            // and nothing is sent.
            json = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(json != null) {
            Tracker.getInstance().customTagExtra(context, campaignId, json, customTag);
        }
    }
    
    @JavascriptInterface
    public void sendCustomTag(String campaignId, String param) {
        JSONObject json = null;
        try {
            json = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(json != null) {
            Tracker.getInstance().customTag(context, campaignId, json);
        }
    }
    
    @JavascriptInterface
    public void message(String msg) {
        // 웹에서 넘어오는 메시지 처리
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
}
