/*
 * Parses one purchase JSON string into order id, SKU (from productId), developer payload and
 * token; malformed JSON makes the constructor throw JSONException.
 */
package net.cydedor.sdk.android.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from Play's purchase JSON; a missing field reads as "".
 */
public class Purchase {
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString turns each missing key into "" rather than null.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}
}
