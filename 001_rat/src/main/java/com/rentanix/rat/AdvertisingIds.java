package com.rentanix.rat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIds {
   
	static String openUdid = null;
	
	public static void loadOpenUdid(Context context){
	 	if(openUdid == null){	
     		// load or create openudid
    	    Context remoteContext = null;
    	    try {
    	        remoteContext = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
    	    } catch (PackageManager.NameNotFoundException e) {
    	        // no remote context available, use local package context instead
    	        remoteContext = context;
    	    }
    	    final SharedPreferences prefs = remoteContext.getSharedPreferences(
    	            "openudid_prefs", Context.MODE_WORLD_READABLE);
    	    openUdid = prefs.getString("openudid", null);
    	    if (openUdid == null) {
    	        openUdid = md5Hex(UUID.randomUUID().toString());
    	        final SharedPreferences.Editor editor = prefs.edit();
    	        editor.putString("openudid", openUdid);
    	        editor.commit();
    	    }    	
    	}
	}
	
	private static String md5Hex(String s) {
        MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        messageDigest.update(s.getBytes(), 0, s.length());
        byte[] digest = messageDigest.digest();
        String hex = new String();
        for(int i=0;i<digest.length;i++){
        	int b = 0xFF & digest[i];
        	if (b <= 0xF) hex+="0";
        	hex+= Integer.toHexString(b);
        }
        return hex.toUpperCase();
    }
    
    public static void fetchAdvertisingIdAsync (final Context context, final Handler handler) {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
            	return fetchAdvertisingId(context);
            }
            protected void onPostExecute(String result) {
            	handler.sendMessage(handler.obtainMessage(ADLIBrUDID.RETURN_GAID_MSG, result));
            }
        }.execute();
    }
    
    public static String fetchAdvertisingId (Context context) {
    	
    	try {
    		context.getPackageManager().getPackageInfo("com.android.vending", 0);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
        AdInfo adInfo = null;
        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                if (connection.bound)
                    throw new IllegalStateException();
                connection.bound = true;
                AdIdInterface adIdInterface = new AdIdInterface(connection.binderQueue.take());
                adInfo = new AdInfo(adIdInterface.getId(), adIdInterface.isLimitAdTrackingEnabled());
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            } finally {
                context.unbindService(connection);
            }
        }
        if(adInfo != null) {
        	return "GAID:"+adInfo.id+"@"+(adInfo.limitAdTracking ? "y":"n");
        }
    	return null;
    }
    
    public static final class AdInfo {
        final String id;
        final boolean limitAdTracking;
        AdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }
    
    static final class AdServiceConnection implements ServiceConnection {
        boolean bound = false;
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
            	this.binderQueue.put(service);
            } catch (InterruptedException e) {}
        }
        public void onServiceDisconnected(ComponentName name) {}
    }

    static final class AdIdInterface implements IInterface {
        private IBinder remote;
        public AdIdInterface(IBinder pRemote) {
            remote = pRemote;
        }
        public IBinder asBinder() {
            return remote;
        }
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                remote.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }
        public boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                remote.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }
}
