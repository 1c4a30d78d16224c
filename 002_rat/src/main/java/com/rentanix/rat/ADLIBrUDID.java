package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ADLIBrUDID
{

	private static String _openUdid = null;

	public static final String PREFS_NAME = "openudid_prefs";
	public static final String PREF_KEY = "openudid";
	public static final int RETURN_GAID_MSG = 100;

    public static void syncContext(Context mContext)
    {
        if(_openUdid == null)
        {
        	Context openContext = null;
        	try {
				openContext = mContext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {}

        	Context prefsContext = mContext;
        	if(openContext != null){
        		prefsContext = openContext;
        	}
			
            SharedPreferences mPreferences = prefsContext.getSharedPreferences(PREFS_NAME,Context.MODE_WORLD_READABLE);

            String _keyInPref = mPreferences.getString(PREF_KEY,null);

            if (_keyInPref == null){
            	ADLIBrUDID.generateRandomNumber();
            	
                SharedPreferences.Editor e = mPreferences.edit();
                e.putString(PREF_KEY, _openUdid);
                e.commit();

            } else {
                _openUdid = _keyInPref;
            }
        }
    }

    public static String getOpenUDIDInContext() {
        return _openUdid;
    }

    public static String getCorpUDID(String corpIdentifier){
    	return Md5(String.format("%s.%s",corpIdentifier, getOpenUDIDInContext()));
    }

    private static String Md5(String in)
    {
    	MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

        m.update(in.getBytes(),0,in.length());
        byte[] data = m.digest();

        String out = new String();
        for (int i=0;i<data.length;i++){
            int b = 0xFF & data[i];
            if (b <= 0xF) out+="0";
            out+=Integer.toHexString(b);
        }

        return out.toUpperCase();
    }

    private static void generateRandomNumber()
    {
        _openUdid = ADLIBrUDID.Md5(UUID.randomUUID().toString());
    }

    public static void generateAsyncGAID(final Context mContext, final Handler handler) {
		
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return ADLIBrUDID.generateSyncGAID(mContext);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (handler != null) {
						LogUtil.getInstance().print("RETURN_GAID_MSG:"+result);
						handler.sendMessage(handler.obtainMessage(RETURN_GAID_MSG, result));
					}
				} catch (Exception e) {
					
					LogUtil.getInstance().printError(e.getMessage()+"");
				}
			}
		}.execute();
		
	}
    
	public static String generateSyncGAID(Context mContext) {
		try {
			
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			} catch (IOException e) {
				
				LogUtil.getInstance().printError(e.getMessage()+"");
			} catch (GooglePlayServicesNotAvailableException e) {
				
				LogUtil.getInstance().printError(e.getMessage()+"");
			} catch (IllegalStateException e) {
				
				LogUtil.getInstance().printError(e.getMessage()+"");
			} catch (GooglePlayServicesRepairableException e) {
				
				LogUtil.getInstance().printError(e.getMessage()+"");
			}
			if(adInfo == null) return null;
			
			final String gaid = adInfo.getId();
			final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			return "GAID:"+gaid+"@"+(isLAT?"y":"n");
		} catch (Exception e) {
			LogUtil.getInstance().printError(e.getMessage()+"");
		}
		return null;
	}
}
