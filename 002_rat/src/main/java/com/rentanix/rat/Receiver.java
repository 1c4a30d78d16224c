package com.rentanix.rat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Receiver extends BroadcastReceiver {
	@Override
	public void  onReceive(Context context,Intent intent) {
		try{
			String name = intent.getAction();
			if(name.equals("com.android.vending.INSTALL_REFERRER")){
				Bundle extras = intent.getExtras();
				String referrerString =  extras.getString("referrer");
				if(context != null){
					Tracker.getInstance().installfromGoogle(context, referrerString);
				}
			}
		} catch(Exception e){
		}
	}
}
