/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package net.cydedor.sdk.android.google;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cydedor.xagency.google.gcm.permission.C2D_MESSAGE";
	}	
}
