package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client: the device's id is made at random
 * once and then kept.
 */
public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (available != ConnectionResult.SUCCESS)
			throw new GooglePlayServicesNotAvailableException(available);
		SharedPreferences sp = context.getSharedPreferences(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, Context.MODE_PRIVATE);
		if (!sp.contains("adid"))
			sp.edit().putString("adid", UUID.randomUUID().toString()).commit();
		return new Info(sp.getString("adid", null));
	}

	/**
	 * Carries only the id; Play services' Info also has isLimitAdTrackingEnabled.
	 */
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
