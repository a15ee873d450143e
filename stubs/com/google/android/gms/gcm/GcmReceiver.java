package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/** Stand-in for GCM's receiver: it hands a message to this app's listener service. */
public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent);
		ResolveInfo info = context.getPackageManager().resolveService(service, 0);
		if (info != null) {
			service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			context.startService(service);
		}
	}
}
