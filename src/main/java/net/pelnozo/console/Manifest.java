/*
 * Permission-name constants. C2D_MESSAGE holds the GCM message permission string.
 */
package net.pelnozo.console;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.cydedor.xagency.google.gcm.permission.C2D_MESSAGE";
	}
}
