package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import ratstub.RatServer.Request;

public class PickyTest extends RatTest {
    static final String PRODUCTS = "/data/recommend/products";

    /** What a host app's listener was told. */
    static final class Answers implements PickyListener {
        String json;
        int failures;

        @Override
        public void onReceive(String json) {
            this.json = json;
        }

        @Override
        public void onFailedToReceive() {
            failures++;
        }

        boolean any() {
            return json != null || failures > 0;
        }
    }

    Picky picky;
    Answers answers;

    @Override
    JSONArray catalog() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("p_no", "P-1").put("p_name", "Lamp").put("price", "1000"))
                .put(new JSONObject().put("p_no", "P-2").put("p_name", "Desk").put("cate1", "home"))
                .put(new JSONObject().put("p_no", "P-3").put("p_name", "Chair"));
    }

    @Before
    public void makePicky() {
        picky = new Picky(app, "home");
        answers = new Answers();
    }

    @Test
    public void recommendsByProduct() throws Exception {
        picky.recomProdByProd(Picky.Tag.VIEW, "P-1", 5, answers);

        assertTrue(idleUntil(answers::any));
        assertEquals(0, answers.failures);
        assertEquals(2, picky.recomListSize());
        assertEquals("Desk", picky.displayProduct(0).getProduct_name());
        assertEquals("home", picky.displayProduct(0).getCategory_name1());
        assertEquals("P-3", new JSONObject(answers.json).getJSONArray("products").getJSONObject(1).getString("p_no"));
        Request ask = rat.await(PRODUCTS);
        assertEquals("view", ask.params.get("tag"));
        assertEquals("P-1", ask.params.get("item"));
        assertEquals("5", ask.params.get("count"));
        assertEquals(KEY, ask.params.get("id"));
        assertEquals(AdvertisingIds.openUdid, ask.params.get("udid"));
        assertNotNull(rat.await("/rat/tag/imp"));
    }

    @Test
    public void recommendsForTheUser() throws Exception {
        picky.recomProdByCust(Picky.Tag.BUY, 2, answers);

        assertTrue(idleUntil(answers::any));
        assertEquals(2, picky.recomListSize());
        Request ask = rat.await(PRODUCTS);
        assertEquals("buy", ask.params.get("tag"));
        assertEquals(AdvertisingIds.openUdid, ask.params.get("item"));
        assertEquals("2", ask.params.get("count"));
    }

    @Test
    public void nullItemAndServerErrorFail() throws Exception {
        picky.recomProdByProd(Picky.Tag.VIEW, null, 5, answers);
        assertTrue(idleUntil(answers::any));
        assertEquals(1, answers.failures);
        assertTrue(rat.requests.isEmpty());

        setRatKey("unknown-key");
        Picky other = new Picky(app, "home");
        Answers refused = new Answers();
        other.recomProdByProd(Picky.Tag.VIEW, "P-1", 5, refused);
        assertTrue(idleUntil(refused::any));
        assertEquals(1, refused.failures);
        assertNull(refused.json);
        assertEquals(0, other.recomListSize());
    }

    @Test
    public void cancelledRecommendationReachesNoListener() throws Exception {
        picky.recomProdByProd(Picky.Tag.VIEW, "P-1", 5, answers);
        assertTrue(idleUntil(() -> picky.request != null));
        picky.cancelRecom();

        assertNotNull(rat.await(PRODUCTS));
        assertFalse(idleUntil(answers::any));
        assertEquals(0, picky.recomListSize());
    }

    @Test
    public void oneImpressionPerListAndOneClick() throws Exception {
        picky.recomProdByProd(Picky.Tag.VIEW, "P-1", 5, answers);
        assertTrue(idleUntil(answers::any));

        assertEquals("P-2", picky.displayProduct(0).getProduct_no());
        assertEquals("P-3", picky.displayProduct(1).getProduct_no());
        Request imp = rat.await("/rat/tag/imp");
        assertEquals(KEY, imp.params.get("id"));
        assertEquals("home", imp.params.get("ch"));
        assertNull(picky.displayProduct(2));

        assertEquals("P-3", picky.clickProduct(1).getProduct_no());
        Request click = rat.await("/rat/tag/click");
        assertEquals(KEY, click.params.get("id"));
        assertEquals("home", click.params.get("ch"));
        assertEquals("P-3", click.params.get("item"));
        assertEquals("Y", click.params.get("isNative"));
        assertNull(picky.clickProduct(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("/rat/tag/imp"));

        // After a click the list is shown anew: one more impression.
        picky.displayProduct(0);
        picky.displayProduct(1);
        assertTrue(idleUntil(() -> count("/rat/tag/imp") == 2));
        assertEquals(1, count("/rat/tag/click"));
    }

    long count(String path) {
        return rat.requests.stream().filter(r -> r.path.equals(path)).count();
    }
}
