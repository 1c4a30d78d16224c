package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ADLIBrHybridInterface { 
	Context rat_context;

    /** Instantiate the interface and set the context */
    public ADLIBrHybridInterface(Context c) {
        rat_context = c;
    }
    
    public static void enableBridgeScript(WebView webview, Context rat_context){
    	WebSettings ws = webview.getSettings();
    	ws.setJavaScriptEnabled(true);
    	webview.addJavascriptInterface(new ADLIBrHybridInterface(rat_context), "ADLIB_RAT");
    }
    
    @JavascriptInterface
    public String getCC() {
    	return Locale.getDefault().getCountry().toLowerCase();
    }
    
    @JavascriptInterface
    public String getLang() {
    	return Locale.getDefault().getLanguage().toLowerCase();
    }
    
    @JavascriptInterface
    public String getPkgName() {
        return Tracker.getInstance().mypkgname;
    }
    
    @JavascriptInterface
    public String getADID() {
        try {
            String key = "gaid";
            SharedPreferences prefs = rat_context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
    
    @JavascriptInterface
    public void sendCustomTagExtra(String key, String value, String extra) {
    	JSONObject jsonObj = null;
		try {
	    	jsonObj = new JSONObject(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonObj != null){
			Tracker.getInstance().customTagExtra(rat_context, key, jsonObj, extra);
		}
    }
    
    @JavascriptInterface
    public void sendCustomTag(String key, String value) {
    	JSONObject jsonObj = null;
		try {
	    	jsonObj = new JSONObject(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonObj != null){
			Tracker.getInstance().customTag(rat_context, key, jsonObj);
		}
    }
    
    @JavascriptInterface
    public void message(String s) {
        Toast.makeText(rat_context, s, Toast.LENGTH_SHORT).show();
    }
}
