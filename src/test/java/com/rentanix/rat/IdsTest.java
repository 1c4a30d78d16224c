package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class IdsTest extends RatTest {

    @Test
    public void openUdidIsMadeOnceAndKept() throws Exception {
        AdvertisingIds.openUdid = null;
        AdvertisingIds.loadOpenUdid(app);
        String made = AdvertisingIds.openUdid;
        assertTrue(made.matches("[0-9A-F]{32}"));

        AdvertisingIds.openUdid = null;
        AdvertisingIds.loadOpenUdid(app);
        assertEquals(made, AdvertisingIds.openUdid);

        ADLIBrUDID.syncContext(app);
        assertEquals(made, ADLIBrUDID.getOpenUDIDInContext());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("corp." + made).getBytes());
        assertEquals(String.format("%032X", new BigInteger(1, md5)), ADLIBrUDID.getCorpUDID("corp"));
    }

    @Test
    public void noPlayServicesGivesNoAdvertisingId() {
        assertNull(AdvertisingIds.fetchAdvertisingId(app));
        assertNull(ADLIBrUDID.generateSyncGAID(app));
    }

    @Test
    public void playServicesGiveAdvertisingId() throws Exception {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        Intent start = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) reply.writeString("ad-42");
                else reply.writeInt(1);
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);

        String[] gaid = new String[1];
        AdvertisingIds.fetchAdvertisingIdAsync(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                gaid[0] = (String) msg.obj;
            }
        });
        assertTrue(idleUntil(() -> gaid[0] != null));
        assertEquals("GAID:ad-42@y", gaid[0]);
    }
}
