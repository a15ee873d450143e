/*
 * Static bridge that a Unity game calls to reach Android and Google Play services: it starts push
 * registration, launches purchase, inventory and gallery activities, reads device, locale, SIM and
 * app facts, and looks up store item details. initialize must run first, because purchase and
 * queryInventory copy the key it stores into each activity intent. Work that starts activities is
 * posted to the UI thread of UnityPlayer.currentActivity, which nearly every method reads. Results
 * reach Unity asynchronously through UnityPlayer.UnitySendMessage to the
 * BHNativeCallbackDispatcher object: the push token goes to Receive_PushKey and item list replies
 * go to Receive_ItemListResult.
 */
package net.cydedor.sdk.android.google;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.cydedor.sdk.android.google.gcm.QuickstartPreferences;
import net.cydedor.sdk.android.google.gcm.RegistrationIntentService;
import net.cydedor.sdk.android.google.iab.IabHelper;
import net.cydedor.sdk.android.google.iab.IabResult;
import net.cydedor.sdk.android.google.iab.Inventory;
import net.cydedor.sdk.android.google.iab.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CydedorApi
{
	static final String TAG = "BHSDK_CydedorApi";

	static boolean isDebug = false;
	/**
	 * Set by initialize and copied into every billing intent. It stays null until initialize runs.
	 */
	static String base64EncodedPublicKey = null;
	/**
	 * Latest push token. The registration receiver writes it and getInstanceIdToken returns it. It
	 * is null until a token arrives.
	 */
	static String strRegId = null;
	static final int RC_REQUEST = 10001; // arbitrary code for activities
	/**
	 * Request code passed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// google push service
	private static BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Stores the settings, then on the UI thread registers the token receiver before starting
	 * RegistrationIntentService, so the receiver is in place before the service is started. The
	 * service starts only when checkPlayServices passes.
	 */
	public static void initialize(String publicKey, boolean debug) {
		Log.d(TAG, "starting initailize. key: " + publicKey + ", debug: " + debug);

		// google play services iab
		isDebug = debug;
		base64EncodedPublicKey = publicKey;

		// google push service
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				registBroadcastReceiver();
				if (checkPlayServices())
				{
					Intent intent = new Intent(UnityPlayer.currentActivity, RegistrationIntentService.class);
					UnityPlayer.currentActivity.startService(intent);
				}
			}
		});
	}

	/**
	 * Each call builds a new receiver and registers it with the local broadcast manager. The
	 * registrationComplete action saves the token in strRegId and forwards it to Unity as
	 * Receive_PushKey. The ready and generating branches do nothing.
	 */
	public static void registBroadcastReceiver(){
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if(action.equals("registrationReady")){

				}else if(action.equals("registrationGenerating")){

				}else if(action.equals("registrationComplete")){
					// getStringExtra gives null if the intent has no "token" extra, and that null
					// is stored and forwarded as is.
					strRegId = intent.getStringExtra("token");
					Log.d(TAG, "GetToken - " + strRegId);
					UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_PushKey", strRegId);
				}

			}
		};
		LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
	}

	/**
	 * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
	 * library's resolution dialog, and any other error finishes the current activity. Both of
	 * these cases return false.
	 */
	private static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, UnityPlayer.currentActivity,
						PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				UnityPlayer.currentActivity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Hands the purchase to GooglePlayIabActivity, which receives the operation extra naming the
	 * flow. callbackNumber travels with the intent so a reply can be matched to the caller.
	 */
	public static void purchase(final String platformProductId, final String marketProductId, final String payload, final int callbackNumber){
		Log.d(TAG, "Purchase called.");

		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(UnityPlayer.currentActivity, GooglePlayIabActivity.class);
				intent.putExtra("operation", "launchPurchaseFlow");
				intent.putExtra("in_app_billing_key", base64EncodedPublicKey);
				intent.putExtra("platform_product_id", platformProductId);
				intent.putExtra("market_product_id", marketProductId);
				intent.putExtra("payload", payload);
				intent.putExtra("callback_number", callbackNumber);
				UnityPlayer.currentActivity.startActivity(intent);
			};
		});
	}

	/**
	 * Starts GalleryActivity on the UI thread. The callback number travels with the intent to
	 * identify this request.
	 */
	public static void openGallery(final int callbackNumber){
		Log.d(TAG, "openGallery called.");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(UnityPlayer.currentActivity, GalleryActivity.class);
				intent.putExtra("callback_number", callbackNumber);
				UnityPlayer.currentActivity.startActivity(intent);
			};
		});

	}

	/**
	 * Builds the same intent as purchase, but the operation is queryInventoryAsync. The activity
	 * runs the query, not this method.
	 */
	public static void queryInventory(final String platformProductId, final String marketProductId, final String payload, final int callbackNumber){
		Log.d(TAG, "queryInventory called.");

		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(UnityPlayer.currentActivity, GooglePlayIabActivity.class);
				intent.putExtra("operation", "queryInventoryAsync");
				intent.putExtra("in_app_billing_key", base64EncodedPublicKey);
				intent.putExtra("market_product_id", marketProductId);
				intent.putExtra("platform_product_id", platformProductId);
				intent.putExtra("payload", payload);
				intent.putExtra("callback_number", callbackNumber);
				UnityPlayer.currentActivity.startActivity(intent);
			};
		});
	}


	/* 기타 함수 모아두는 곳 */
	public static String getInstanceIdToken()
	{
		return strRegId;
	}

	/**
	 * The network operator string is the MCC digits followed by the MNC digits, and the first
	 * three characters become the MCC. For example "45005" gives 450. Returns 0 when the SIM is
	 * not ready or the operator string is empty.
	 */
	public static int getMcc() {
		int result = 0;
		String strResult;

		TelephonyManager tel = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String simOperator = tel.getNetworkOperator();
			Log.d(TAG, "simOperator() - " + simOperator);
			strResult = simOperator == null ? "" : simOperator;
			if(!TextUtils.isEmpty(strResult)) {
				result = Integer.parseInt(strResult.substring(0, 3));
			}
		}

		return result;
	}

	/**
	 * Parses everything after the first three characters, so "45005" gives 5 because parseInt
	 * drops the leading zero, and "310260" gives 260. Returns 0 when the SIM is not ready or the
	 * string is empty.
	 */
	public static int getMnc() {
		int result = 0;
		String strResult;

		TelephonyManager tel = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String simOperator = tel.getNetworkOperator();
			Log.d(TAG, "simOperator() - " + simOperator);
			strResult = simOperator == null ? "" : simOperator;
			if(!TextUtils.isEmpty(strResult)) {
				result = Integer.parseInt(strResult.substring(3));
			}
		}

		return result;
	}

	public static String getAndroidID(){
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPhoneNumber()
	{
		TelephonyManager tel = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getLine1Number();
	}


	public static String getCurrencyCode()
	{
		// The currency comes from the default locale's country, so a Korean locale gives KRW.
		// Currency.getInstance throws when the locale has no supported country.
		Currency currency = Currency.getInstance(Locale.getDefault());
		return currency.getCurrencyCode();
	}

	public static void openMarket(String url) {
		Log.d(TAG, "openMarket Called.");
		// A null or empty url does nothing. If no installed app can open the url, the empty catch
		// discards the ActivityNotFoundException.
		if (TextUtils.isEmpty(url) == false) {
			try {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse(url));

				UnityPlayer.currentActivity.startActivity(marketLaunch);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	public static String getCountry()
	{
		return Locale.getDefault().getCountry();
	}
	public static String getISO3Country()
	{
		return Locale.getDefault().getISO3Country();
	}
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	public static String getISO3Language()
	{
		return Locale.getDefault().getISO3Language();
	}
	public static String getDisplayCountry()
	{
		return Locale.getDefault().getDisplayCountry();
	}
	public static String getDisplayLanguage()
	{
		return Locale.getDefault().getDisplayLanguage();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns true if a file named su exists in any directory that findBinary checks. The file is
	 * only tested for existence and is never run.
	 */
	public static boolean isRooted() {
		return findBinary("su");
	}

	private static boolean findBinary(String binaryName) {
		boolean found = false;
		if (!found) {
			String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
					"/data/local/xbin/", "/data/local/bin/",
					"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
			// The loop stops at the first directory that holds the file, so the order of the list
			// affects only how many checks run.
			for (String where : places) {
				if (new File(where + binaryName).exists()) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Returns true when the launch intent carries a non-empty from_push extra, whatever its value.
	 */
	public static boolean isLaunchGameFromPush()
	{
		Bundle bd = UnityPlayer.currentActivity.getIntent().getExtras();
		if (null != bd)
		{
			String from_push = bd.getString("from_push");
			if (!TextUtils.isEmpty(from_push))
				return true;
		}

		return false;
	}

	public static String getPushId()
	{
		Bundle bd = UnityPlayer.currentActivity.getIntent().getExtras();
		// Returns null when extras exist but hold no push_id. Returns "" when the launch intent
		// has no extras at all.
		if (null != bd)
			return bd.getString("push_id");

		return "";
	}

	/**
	 * The referrer can be read once. A non-empty value is removed from the preferences after it is
	 * read, so a second call returns "". Any exception while reading also gives "".
	 */
	public static String getReferrerString()
	{
		Log.d(TAG, "[getReferrerString]");
		SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences("blueholesdk_unity", Activity.MODE_PRIVATE);
		String referrerString = "";
		try {
			referrerString = sp.getString("referrer", "");
			if (!TextUtils.isEmpty(referrerString)) {
				sp.edit().remove("referrer").apply();
			}
		} catch (Exception ex) {
			referrerString = "";
		}
		return referrerString;
	}

	public static String getVersion()
	{
		// Stays null if the package manager cannot find this app's own package.
		String result = null;

		try {
			PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			result = pi.versionName;
			Log.d(TAG, "getVersion() - " + result);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Returns "" on any of the four caught failures. One of them is IllegalStateException, which
	 * the library throws when it is called on the main thread. On success the id from the returned
	 * info is passed through unchanged.
	 */
	public static String getAdidString() {
		AdvertisingIdClient.Info adinfo = null;
		String adid = "";
		try {
			adinfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return adid;
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
			return adid;
		} catch (IOException e) {
			e.printStackTrace();
			return adid;
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
			return adid;
		}
		adid = adinfo.getId();
		return adid;
	}

	/**
	 * Expects JSON such as
	 * {"market_products":[{"market_product_key":"gem_100","product_key":"p1"}]}. Store keys are
	 * collected and mapped to platform keys, then a one-off IabHelper sets up billing and queries
	 * them. The reply is keyed by platform key, so this example yields context {"p1":{...}}.
	 */
	public static void getMarketItemList(final String itemList, final String inAppBillingKey, final int callbackNum){
		if(TextUtils.isEmpty(itemList)) {
			SendMessage(-1, "itemlist is empty.", callbackNum, null);
			return;
		}

		try {
			// A JSON parse error here, or a missing key in any entry, ends the call in the catch
			// below with a -1 reply.
			JSONObject jsO = new JSONObject(itemList);

			JSONArray jsA = null;
			if(jsO.has("market_products")) {
				jsA = jsO.getJSONArray("market_products");

				if(jsA.length() > 0) {
					final List<String> productList = new ArrayList<String>();
					final Hashtable<String, String> platformKeys = new Hashtable<String, String> ();
					for(int i = 0; i < jsA.length(); i++) {
						JSONObject jsoP = jsA.getJSONObject(i);
						String mpk = jsoP.getString("market_product_key");
						String ppk = jsoP.getString("product_key");

						// An entry with an empty key on either side is skipped. A repeated market
						// key is listed twice and keeps the last platform key it was paired with.
						if(!TextUtils.isEmpty(mpk) && !TextUtils.isEmpty(ppk)) {
							productList.add(mpk);
							platformKeys.put(mpk, ppk);
						}
					}

					// The helper serves only this request. Each branch that runs after setup
					// reports disposes it, whether setup or the query succeeded or failed.
					final IabHelper mHelper = new IabHelper(UnityPlayer.currentActivity, inAppBillingKey);

					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							Log.d(TAG, "onIabSetupFinished() isSuccees : " + result.isSuccess());

							if(result.isSuccess() && mHelper != null) {
								mHelper.queryInventoryAsync(true, productList,
										new IabHelper.QueryInventoryFinishedListener() {
											public void onQueryInventoryFinished(IabResult result, Inventory inv) {
												Log.d(TAG, "onQueryInventoryFinished() isSuccees : " + result.isSuccess());
												if (result.isSuccess()) {
													JSONObject resultJSON = new JSONObject();
													// Products the store did not return are left out of
													// the reply without failing it. A JSON error on one
													// product drops only that product.
													for (String product : productList) {
														try {
															SkuDetails detail = inv.getSkuDetails(product);
															if (detail != null) {
																JSONObject jsO = new JSONObject();
																jsO.put("productId", detail.getSku());
																jsO.put("type", detail.getType());
																jsO.put("price", detail.getPrice());
																jsO.put("price_amount_micros", detail.getPriceAmountMicros());
																jsO.put("price_currency_code", detail.getPriceCurrencyCode());
																jsO.put("title" , detail.getTitle());
																jsO.put("description", detail.getDescription());
																resultJSON.put(platformKeys.get(product), jsO);
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													SendMessage(0, "success", callbackNum, resultJSON);
													mHelper.dispose();
												} else {
													SendMessage(-1, "queryInventoryAsync Failed.", callbackNum, null);
													mHelper.dispose();
												}
											}
										});

							} else {
								SendMessage(-1, "onIabSetup Failed.", callbackNum, null);
								mHelper.dispose();
							}
						}
					});

				} else {
					// Reached when the market_products array exists but is empty.
					SendMessage(-1, "market_products < 0", callbackNum, null);
				}
			} else {
				SendMessage(-1, "market_products param is empty.", callbackNum, null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			SendMessage(-1, "itemlist is invalid.", callbackNum, null);
		}
	}

	/**
	 * Wraps each item-list reply as return_code (0 for success, -1 for failure), the message and
	 * the callback number. context is added only for a non-empty result, so a successful query
	 * that matched no products arrives without context.
	 */
	private static void SendMessage(int return_code, String return_message, int callbackNumber, JSONObject result) {
		JSONObject json = new JSONObject();
		try {
			json.put("return_code", return_code);
			json.put("return_message", return_message);
			json.put("callback_number", callbackNumber);
			if(result != null && result.length() > 0)
				json.put("context", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The full reply is logged before it goes to Unity, so it can be checked in logcat.
		Log.e(TAG, "@@@@@@@ " + json.toString());
		UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_ItemListResult", json.toString());
	}
}
