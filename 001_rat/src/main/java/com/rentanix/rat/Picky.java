/*
 * Fetches product recommendations for a channel from a remote endpoint, keeps the parsed list, and
 * reports impressions and clicks on its entries. A recommendation call first drops the previous
 * list and request via cancelRecom. fetchAdId then makes sure an advertising id is stored before
 * the main-looper handler calls requestRecom, whose reply handler refills products and notifies
 * the PickyListener. displayProduct and clickProduct read that list by index and fire GET tracking
 * requests through HttpRequestTask. Ids, the app key and a cached device-info JSON share one
 * SharedPreferences file with ADLIBrHybridInterface.
 */
package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.rentanix.rat.util.DebugLog;
import com.rentanix.rat.util.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picky {
    
    /**
     * Read from manifest meta-data on first use and cached; it is reloaded on any later call that
     * finds it null or empty.
     */
    private String ratKey = null;
    private Context context = null;
    private String channel = null;
    /**
     * Indexed by placement; it is null after cancelRecom until the next successful reply rebuilds
     * it.
     */
    private ArrayList<PickyProduct> products = null;
    /**
     * True once an impression request has been started for the current list, so repeated
     * displayProduct calls send only one impression; cancelRecom, clickProduct, or a what-1 reply
     * to the impression request clears it.
     */
    boolean loaded = false;
    private static String productsUrl = "https://data.rat-service.example/data/recommend/products";
    private static String impressionUrl = "https://trk.rat-service.example/rat/tag/imp";
    private static String clickUrl = "https://trk.rat-service.example/rat/tag/click";
    public enum Tag {
        VIEW,
        BUY
    }
    
    /**
     * Written by buildCommonParams and read right after by requestRecom as the item value for
     * customer-based requests.
     */
    private String udid = null;
    
    public Picky(Context context, String channel) {
        this.context = context;
        this.channel = channel;
        products = new ArrayList<PickyProduct>();
        loaded = false;
    }
    
    public void setDebug(boolean debug) {
        DebugLog.getInstance().verboseEnabled = debug;
    }
    
    /**
     * Builds the query shared by recommendation requests. A stored gaid is preferred and sent as
     * both gaid and udid; otherwise AdvertisingIds.openUdid is used, loaded first if still empty,
     * and sent only as udid. An empty id is left out rather than sent blank.
     */
    private Uri.Builder buildCommonParams(Context context) {
        Uri.Builder builder = new Uri.Builder();
        String gaid = loadPref(context, "gaid");
        String udid = null;
        if (gaid != null && !gaid.equals("")) {
            udid = gaid;
            builder.appendQueryParameter("gaid", gaid);
        } else {
            udid = AdvertisingIds.openUdid;
            if(udid == null || udid.equals("")) {
                AdvertisingIds.loadOpenUdid(context);
                udid = AdvertisingIds.openUdid;
            }
        }
        this.udid = udid;
        DebugLog.getInstance().verbose("udid : "+this.udid);
        if(udid != null && !udid.equals("")) builder.appendQueryParameter("udid", udid); 
        
        // Must run before the id parameter is appended, so the key is read from the manifest the
        // first time.
        if(ratKey == null || ratKey.equals("")) ratKey = loadRatKey(context);
        
        builder.appendQueryParameter("id", ratKey);
        // pay load (url get parameter) ---
        builder.appendQueryParameter("cc", context.getResources().getConfiguration().locale.getLanguage());
        builder.appendQueryParameter("ver", Tracker.sdkVersion);
        builder.appendQueryParameter("ty", "A");    //// ty : 고정값 (안드로이드:A)
        
        // ext _ JSON (see below)
        builder.appendQueryParameter("ext", buildExtJson(context, udid).toString());
        
        return builder;
    }
    
    /**
     * Recommends products related to item_no. The previous list and request are dropped first, so
     * recomListSize reads 0 until the new reply arrives.
     */
    public void recomProdByProd(final Tag t, final String item_no, final int count, final PickyListener listener) {
        cancelRecom();
        
        // The handler is bound to the main looper, so the id save and requestRecom run on the UI
        // thread. It runs whether the id came from the cache or the async fetch.
        fetchAdId(context, new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                    // Only the async fetch delivers a message with an id; the cached path posts an
                    // empty message, which stores nothing here.
                    case ADLIBrUDID.RETURN_GAID_MSG:
                        if (msg.obj != null) {
                            String gaid = (String) msg.obj;
                            DebugLog.getInstance().verbose("(Async) Advertising ID : " + gaid);
                            if (gaid != null) {
                                savePref(context, "gaid", gaid);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : " + e.getMessage());
                }
                
                String tag = null;
                if(t.equals(Tag.VIEW)) {
                    tag = "view";
                } else if(t.equals(Tag.BUY)) {
                    tag = "buy";
                } else {
                    if (listener != null) {
                        listener.onFailedToReceive();
                    }
                    return;
                }
                // A product-based request needs an item; recomProdByCust is the path that passes
                // null so the user id is used instead.
                if(item_no == null) {
                    if (listener != null) {
                        listener.onFailedToReceive();
                    }
                    return;
                }
                
                try {
                    requestRecom(tag, item_no, count, listener);
                    DebugLog.getInstance().verbose("[Picky] recommend <<request>>" + tag + " : About Product " + item_no);
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Same flow as recomProdByProd, but with no item, so requestRecom sends the user id as the
     * item.
     */
    public void recomProdByCust(final Tag t, final int count, final PickyListener listener) {
        cancelRecom();
        
        fetchAdId(context, new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                    case ADLIBrUDID.RETURN_GAID_MSG:
                        if (msg.obj != null) {
                            String gaid = (String) msg.obj;
                            DebugLog.getInstance().verbose("(Async) Advertising ID : " + gaid);
                            if (gaid != null) {
                                savePref(context, "gaid", gaid);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : " + e.getMessage());
                }
                
                String tag = null;
                if(t.equals(Tag.VIEW)) {
                    tag = "view";
                } else if(t.equals(Tag.BUY)) {
                    tag = "buy";
                } else {
                    if (listener != null) {
                        listener.onFailedToReceive();
                    }
                    return;
                }
                
                try {
                    requestRecom(tag, null, count, listener);
                    DebugLog.getInstance().verbose("[Picky] recommend <<request>>" + tag + " : To User");
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Detaches the pending request's handler so a late reply cannot refill the list or call the
     * old listener, and resets the impression flag.
     */
    public void cancelRecom() {
        if (products != null) {
            products = null;
        }
        
        loaded = false;
        if(request != null) {
            request.handler = null;
            request = null;
        }
    }
    
    /**
     * Returns the product at placement, or null when the list is absent or too short; with 3
     * items, placements 0 to 2 succeed and 3 returns null. The first call after a list loads also
     * sends one impression for the whole list, with no item parameter.
     */
    public PickyProduct displayProduct(int placement) {
        if (products != null && (products.size()-1) >= placement) {
            if (loaded == false && context != null) {
                try {
                    Uri.Builder builder = new Uri.Builder();
                    
                    if(ratKey == null || ratKey.equals("")) ratKey = loadRatKey(context);
                    
                    builder.appendQueryParameter("id", ratKey);
                    builder.appendQueryParameter("ch", channel);
                    
                    if (impressionUrl != null) {
                        // The no-argument Handler binds to the calling thread's looper, so this
                        // method must be called from a thread that has one.
                        Handler handler = new Handler() {
                            @Override
                            public final void handleMessage(Message msg) {
                                try {
                                    switch (msg.what) {
                                    case 1:
                                        loaded = false;
                                        break;
                                    case 2:
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        };
                        // Set before the request starts, so a second displayProduct while this one
                        // is pending does not send another impression.
                        loaded = true;
                        new HttpRequestTask(handler).execute(impressionUrl, builder, HttpRequestTask.HttpMethod.GET);
                    }
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : error : " + e.getMessage());
                }
            }
            return products.get(placement);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the product at placement, as displayProduct does, and sends a click carrying its
     * product number, with isNative fixed to Y.
     */
    public PickyProduct clickProduct(int placement) {
        if (products != null && (products.size()-1) >= placement) {
            PickyProduct p = products.get(placement);
            String item_no = p.getProduct_no();
            
            if (context != null) {
                try {
                    Uri.Builder builder = new Uri.Builder();
                    
                    if(ratKey == null || ratKey.equals("")) ratKey = loadRatKey(context);
                    
                    builder.appendQueryParameter("id", ratKey);
                    builder.appendQueryParameter("ch", channel);
                    builder.appendQueryParameter("item", item_no);      //// item : 클릭한 상품코드
                    builder.appendQueryParameter("isNative", "Y");
                    
                    if (clickUrl != null) {
                        Handler handler = new Handler() {
                            @Override
                            public final void handleMessage(Message msg) {
                                try {
                                    switch (msg.what) {
                                    case 1:
                                        break;
                                    case 2:
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        };
                        new HttpRequestTask(handler).execute(clickUrl, builder, HttpRequestTask.HttpMethod.GET);
                    }
                } catch (Exception e) {
                    DebugLog.getInstance().error("error : error : " + e.getMessage());
                }
            }
            // Clearing the flag makes the next displayProduct call send a fresh impression.
            if(loaded)
                loaded = false;
            return p;
        } else {
            return null;
        }
    }
    
    public int recomListSize() {
        return (products == null) ? 0 : products.size();
    }
    
    /**
     * Returns device info plus adlib_udid. A valid JSON cached under "ext" is reused and only its
     * udid is replaced. Otherwise the parse throws, and the catch builds release, model, build id,
     * operator name and user agent, each group guarded separately so one failure drops only its
     * fields, then caches the result.
     */
    private static JSONObject buildExtJson(Context context, String udid) {
        String init = loadPref(context, "ext");
        JSONObject json = null;
        String s = "";
        try {
            json = new JSONObject(init);
            // The new udid goes only into the returned object; the stored copy keeps the udid from
            // when it was built.
            json.put("adlib_udid", udid);
            return json;
        } catch (Exception ex) {
            json = new JSONObject();

            try {
                json.put("release", Build.VERSION.RELEASE);        //// 모바일OS 버전
                json.put("model", Build.MODEL);            //// 단말 모델
                json.put("id", Build.ID);                //// 빌드 ID
                
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                String networkOperatorName = mgr.getNetworkOperatorName();
                //// 단말 통신사
                json.put("tm", networkOperatorName);
            } catch (Exception e) {
                DebugLog.getInstance().error("error : " + e.getMessage());
            }

            try {
                // A throwaway WebView is created only to read its default user agent, then
                // destroyed.
                WebView webView = new WebView(context);
                s = webView.getSettings().getUserAgentString();
                webView.destroy();
                json.put("agent", s);                    //// User Agent String
            } catch (Exception e) {
                DebugLog.getInstance().error("error : " + e.getMessage());
            }

            try {
                json.put("adlib_udid", udid);
            } catch (Exception e) {
                DebugLog.getInstance().error("error : " + e.getMessage());
            }
            
            try {
                savePref(context, "ext", json.toString());
            } catch (Exception e) {
                DebugLog.getInstance().error("error : " + e.getMessage());
            }
        }
        return json;
    }
    
    /**
     * Reads ADLIB_RAT_KEY from the app's manifest meta-data. It returns null when the package
     * lookup fails or there is no meta-data bundle; the missing bundle surfaces as the caught
     * NullPointerException.
     */
    static String loadRatKey(Context context) {
        String ratKey = null;
        try {
            ratKey = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ADLIB_RAT_KEY");
            DebugLog.getInstance().verbose("[Tracker] ADLIB_RAT_KEY : " + ratKey);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.getInstance().verboseError("Failed to load RAT_KEY, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            DebugLog.getInstance().verboseError("Failed to load RAT_KEY, NullPointer: " + e.getMessage());
        }
        return ratKey;
    }
    
    /**
     * Never returns null: it gives "" when context is null or the key is absent, which is why
     * callers test only for "".
     */
    static String loadPref(Context context, String key) {
        String value = "";
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
            value = pref.getString(key, "");
        }
        return value;
    }
    
    private static void savePref(Context context, String key, String value) {
        if(context != null) {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr.rat.info", Context.MODE_PRIVATE);
            SharedPreferences.Editor edt = pref.edit();
            edt.putString(key, value);
            // commit writes synchronously, so a later loadPref in the same flow sees the value.
            edt.commit();
        }
    }

    /**
     * The in-flight recommendation request; it is cleared when a reply arrives and detached by
     * cancelRecom.
     */
    HttpRequestTask request = null;

    /**
     * Sends the recommendation GET. In the reply handler, what 1 reports failure and what 2
     * carries the response text. That text is parsed as {"data":{"products":[...]}}; for example
     * tag view, item A1 and count 5 add tag=view&item=A1&count=5 to the common query.
     */
    protected final void requestRecom(final String tag
            , String item_no, int count, final PickyListener listener) {
        if(context != null) {
            try {
                Uri.Builder builder = buildCommonParams(context);
                
                builder.appendQueryParameter("tag", tag);
                if(item_no != null) {
                    builder.appendQueryParameter("item", item_no);
                } else {
                    // 상품 지정이 없으면 사용자 ID 기준 추천
                    builder.appendQueryParameter("item", udid);
                }
                builder.appendQueryParameter("count", Integer.toString(count));

                if(productsUrl != null) {
                    Handler handler = new Handler() {
                        @Override
                        public final void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                case 1:
                                    DebugLog.getInstance().debug("["+tag+"] message.what : "+msg.what+", obj : "+msg.obj.toString());
                                    request = null;
                                    if (listener != null) listener.onFailedToReceive();
                                    break;
                                case 2:
                                    DebugLog.getInstance().debug("["+tag+"] message.what : "+msg.what+", obj : "+msg.obj.toString());
                                    request = null;
                                    String s = msg.obj.toString();
                                    JSONObject json = new JSONObject(s);
                                    // A missing data object or products key throws to the outer
                                    // catch, which reports failure and leaves the old list
                                    // untouched.
                                    JSONObject data = json.getJSONObject("data");
                                    // getString gives the products value as text whether the
                                    // server sent an array or a string, and it is reparsed below.
                                    String products = data.getString("products");
                                    
                                    try {
                                        JSONArray lst = new JSONArray(products);
                                        
                                        // The list is null after cancelRecom, so it is recreated
                                        // here; otherwise it is emptied so the new reply replaces
                                        // the old entries rather than appending to them.
                                        if (Picky.this.products == null) {
                                            Picky.this.products = new ArrayList<PickyProduct>();
                                        } else {
                                            Picky.this.products.clear();
                                        }
                                        
                                        // Each entry needs p_no and p_name; an entry missing
                                        // either throws, and the inner catch skips just that
                                        // entry. Optional fields are set only when present and not
                                        // JSON null.
                                        for (int i=0; i < lst.length(); i++){
                                            try {
                                            JSONObject product = lst.getJSONObject(i);
                                            String p_no = product.getString("p_no");
                                            String p_name = product.getString("p_name");
                                            String cate1 = null;
                                            if(!product.isNull("cate1"))
                                                cate1 = product.getString("cate1");
                                            String cate2 = null;
                                            if(!product.isNull("cate2"))
                                                cate2 = product.getString("cate2");
                                            String cate3 = null;
                                            if(!product.isNull("cate3"))
                                                cate3 = product.getString("cate3");
                                            String shop_id = null;
                                            if(!product.isNull("shop_id"))
                                                shop_id = product.getString("shop_id");
                                            String price = null;
                                            if(!product.isNull("price"))
                                                price = product.getString("price");
                                            String regular_price = null;
                                            if(!product.isNull("regular_price"))
                                                regular_price = product.getString("regular_price");
                                            String discount_price = null;
                                            // The server's discount key fills the discount price.
                                            if(!product.isNull("discount"))
                                                discount_price = product.getString("discount");
                                            String thumb = null;
                                            if(!product.isNull("thumb"))
                                                thumb = product.getString("thumb");
                                            String date = null;
                                            if(!product.isNull("date"))
                                                date = product.getString("date");

                                            PickyProduct pp = new PickyProduct(p_no, p_name);
                                            if(cate1 != null) pp.setCategory_name1(cate1);
                                            if(cate2 != null) pp.setCategory_name2(cate2);
                                            if(cate3 != null) pp.setCategory_name3(cate3);
                                            if(shop_id != null) pp.setShop_id(shop_id);
                                            if(price != null) pp.setPrice(price);
                                            if(regular_price != null) pp.setRegular_price(regular_price);
                                            if(discount_price != null) pp.setDiscount_price(discount_price);
                                            if(thumb != null) pp.setThumbUrl(thumb);
                                            if(date != null) pp.setDate(date);
                                            
                                            Picky.this.products.add(pp);
                                            } catch (Exception e) {
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }

                                    // The listener gets the raw data object text; the parsed
                                    // entries are read through displayProduct and clickProduct.
                                    if (listener != null) listener.onReceive(json.getString("data"));
                                    break;
                                }
                            } catch (Exception e) {
                                DebugLog.getInstance().error("error : " + e.getMessage());
                                request = null;
                                if (listener != null) listener.onFailedToReceive();
                            }
                        }
                    };
                    request = new HttpRequestTask(handler);
                    request.execute(productsUrl, builder, HttpRequestTask.HttpMethod.GET);
                }
            } catch (Exception e) {
                DebugLog.getInstance().error("error : error : " + e.getMessage());
            }
        }
    }
    
    /**
     * With a stored id, the handler is triggered at once through an empty message. Otherwise it
     * waits for AdvertisingIds to fetch the id and post it.
     */
    private static void fetchAdId(Context context, Handler handler) {
        String gaid = loadPref(context, "gaid");
        if (gaid != null && !gaid.equals("")) {
            handler.sendEmptyMessage(0);
            return;
        }
        AdvertisingIds.fetchAdvertisingIdAsync(context, handler);
    }
    
}
