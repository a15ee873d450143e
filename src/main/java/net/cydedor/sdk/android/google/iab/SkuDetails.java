/*
 * Parses one product-details JSON entry into SKU (from productId), type, formatted price, price in
 * micros, currency code, title and description. A missing string key reads as "", and malformed
 * JSON makes the constructor throw JSONException.
 */
package net.cydedor.sdk.android.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from one entry of Play's DETAILS_LIST.
 */
public class SkuDetails {
	String mSku;
	String mType;
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;
	String mTitle;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		// Micros are millionths of the currency unit, so 990000 with USD is the "$0.99" price, and
		// a missing amount reads as 0.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
