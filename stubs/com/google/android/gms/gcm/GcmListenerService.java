package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for GCM's listener service: a RECEIVE intent's extras go to onMessageReceived, with
 * "from" taken out of them.
 */
public abstract class GcmListenerService extends Service {
	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
