package com.rentanix.rat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ratstub.RatServer;

/** A host app with a RAT key in its manifest, and the stand-in RAT servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class RatTest {
    static final String KEY = "rat-key-1";

    Application app;
    RatServer rat;

    /** The products the data host knows. */
    JSONArray catalog() throws Exception {
        return new JSONArray();
    }

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setRatKey(KEY);
        rat = RatServer.start(KEY, catalog());
    }

    /** Gives the host app's manifest this ADLIB_RAT_KEY meta-data. */
    void setRatKey(String key) {
        Bundle meta = new Bundle();
        meta.putString("ADLIB_RAT_KEY", key);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    @After
    public void stopHost() {
        rat.close();
    }

    /** Runs the main looper until the condition holds, or five seconds pass. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
