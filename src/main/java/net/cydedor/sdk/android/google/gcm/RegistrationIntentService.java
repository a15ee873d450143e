package net.cydedor.sdk.android.google.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Gets the GCM token on the IntentService worker thread, passes it to Unity and subscribes to
 * TOPICS. REGISTRATION_COMPLETE is broadcast in every case.
 */
public class RegistrationIntentService extends IntentService
{
	private static final String TAG = "BHSDK_RegIntentService";
	private static final String[] TOPICS = {"global"};

	public RegistrationIntentService()
	{
		// This name labels the worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String token = null;
		try {
			Log.d(TAG, "[onHandleIntent]");

			InstanceID instanceID = InstanceID.getInstance(this);
			Log.d(TAG, "[onHandleIntent] end instance id.");

			token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			final String sendToken = token;
			Log.i(TAG, "GCM Registration Token received");

			// onHandleIntent runs off the UI thread, so the Unity message is posted to the UI
			// thread.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_PushKey", sendToken);
				}
			});

			sendRegistrationToServer(token);

			// Subscribe to topic channels
			subscribeTopics(token);
		}
		catch (Exception e)
		{
			// A failure in any step, including topic subscription, lands here, and the broadcast
			// below is still sent.
			Log.d(TAG, "Failed to complete token refresh", e);
		}

		// Notify that registration has completed.
		Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
		// The token extra is present whenever getToken succeeded, even if a later step failed.
		if( token != null )
			registrationComplete.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	/**
	 * Persist registration to third-party servers.
	 *
	 * Modify this method to associate the user's GCM registration token with any server-side account
	 * maintained by your application.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token)
	{
	}

	/**
	 * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
	 *
	 * @param token GCM token
	 * @throws IOException if unable to reach the GCM PubSub service
	 */
	private void subscribeTopics(String token) throws IOException
	{
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS)
		{
			// Each entry becomes a "/topics/<name>" subscription, e.g. "/topics/global".
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}
}
