/*
 * Action-string constants for GCM registration broadcasts. RegistrationIntentService sends
 * REGISTRATION_COMPLETE locally after each token attempt, adding the token when one was obtained.
 */
package net.cydedor.sdk.android.google.gcm;

public class QuickstartPreferences
{
	/////////////////////////////////////////////////////////////////////////
	// GCM

	public static final String REGISTRATION_GENERATING = "registrationGenerating";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String REGISTRATION_READY = "registrationReady";
}
