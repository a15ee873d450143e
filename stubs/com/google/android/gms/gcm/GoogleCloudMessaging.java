package com.google.android.gms.gcm;

/** Stand-in for GCM's client constants. */
public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
