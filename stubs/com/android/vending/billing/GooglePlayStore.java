package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's store and its billing service (a billing host, not rebuilt). Hosts
 * register it as the service that the BIND action reaches; addProduct fills its catalog. It owns
 * nothing and answers unpaid: its purchase screen ends cancelled. Only a test's own call sets it
 * paid (the package-private field). It holds no Play signing key, so its signatures never verify.
 */
public class GooglePlayStore extends IInAppBillingService.Stub {
	static GooglePlayStore current;

	final Map<String, String> catalog = new LinkedHashMap<String, String>();
	final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	boolean paid = false;
	private final Context context;

	public GooglePlayStore(Context context) {
		this.context = context;
		current = this;
	}

	public static void addProduct(String detailsJson) throws JSONException {
		current.catalog.put(new JSONObject(detailsJson).getString("productId"), detailsJson);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog.containsKey(sku))
				details.add(catalog.get(sku));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalog.containsKey(sku))
			return response(4);
		if (owned.containsKey(sku))
			return response(7);
		Intent screen = new Intent(context, PurchaseActivity.class).putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * The type, package and continuation token are ignored, and everything owned comes back at
	 * once. Play's service instead pages its answer with INAPP_CONTINUATION_TOKEN and also returns
	 * INAPP_PURCHASE_ITEM_LIST.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
			signatures.add(signature());
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
			if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(entry.getKey());
				return 0;
			}
		}
		return 8;
	}

	static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** Random bytes: without Play's key no real signature can be made. */
	static String signature() {
		byte[] bytes = new byte[256];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/** The purchase screen that BUY_INTENT starts. */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (!current.paid) {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			} else {
				String sku = getIntent().getStringExtra("sku");
				JSONObject purchase = new JSONObject();
				try {
					purchase.put("orderId", "GPA." + UUID.randomUUID());
					purchase.put("packageName", getPackageName());
					purchase.put("productId", sku);
					purchase.put("purchaseTime", System.currentTimeMillis());
					purchase.put("purchaseState", 0);
					purchase.put("developerPayload", getIntent().getStringExtra("payload"));
					purchase.put("purchaseToken", UUID.randomUUID().toString());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				current.owned.put(sku, purchase);
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", signature()));
			}
			finish();
		}
	}
}
