/*
 * Receives the install-referrer broadcast and writes its "referrer" extra to the private
 * "blueholesdk_unity" preferences under the key "referrer", where a later read picks it up;
 * apply() saves without blocking onReceive.
 */
package net.cydedor.sdk.android.google;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stores the referrer of Google Play's INSTALL_REFERRER broadcast for CydedorApi.getReferrerString.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	private static final String TAG = "BHSDK_InstallReferrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.d(TAG, "referrer: " + referrer);
		context.getSharedPreferences("blueholesdk_unity", Activity.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
	}
}
