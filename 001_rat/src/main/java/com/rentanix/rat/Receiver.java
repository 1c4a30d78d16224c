/*
 * Handles the Play Store install-referrer broadcast by storing its referrer string on the shared
 * Tracker singleton and marking it pending.
 */
package com.rentanix.rat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentanix.rat.util.DebugLog;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, such as missing extras, is caught and ignored.
		try {
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				String referrer = intent.getExtras().getString("referrer");

				if (context == null) {
					return;
				}

				Tracker tracker = Tracker.getInstance();

				DebugLog.getInstance().verbose("[Tracker] installfromGoogle() : " + referrer);

				// Sets the pending flag together with the payload so that Tracker readers see both
				// values.
				tracker.gprfPending = true;
				tracker.gprfPayload = referrer;
			}
		} catch (Exception e) {
		}
	}
}
