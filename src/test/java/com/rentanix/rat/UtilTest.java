package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentanix.rat.util.DesCrypter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UtilTest extends RatTest {

    @Test
    public void encryptionRoundTrips() {
        String text = "udid=ABC&이름=값";
        String des = DesCrypter.encrypt(text);
        assertNotEquals(text, des);
        assertEquals(text, DesCrypter.decrypt(des));
        String crypt = CryptUtil.encrypt(text);
        assertNotEquals(text, crypt);
        assertEquals(text, CryptUtil.decrypt(crypt));

        assertNull(DesCrypter.encrypt(null));
        assertNull(DesCrypter.decrypt(null));
        assertNull(CryptUtil.encrypt(null));
        assertNull(CryptUtil.decrypt(null));
    }

    @Test
    public void logsOnlyWhenEnabled() {
        ShadowLog.clear();
        Picky picky = new Picky(app, "home");
        picky.setDebug(true);
        Picky.loadRatKey(app);
        LogUtil.getInstance().print("not yet");
        assertEquals(1, ShadowLog.getLogsForTag("").size());
        assertTrue(ShadowLog.getLogsForTag("").get(0).msg.contains(KEY));

        picky.setDebug(false);
        LogUtil.getInstance().setDebug(true);
        Picky.loadRatKey(app);
        LogUtil.getInstance().print("now");
        LogUtil.getInstance().setDebug(false);
        assertEquals(2, ShadowLog.getLogsForTag("").size());
        assertEquals("now", ShadowLog.getLogsForTag("").get(1).msg);
    }
}
