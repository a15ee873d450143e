/*
 * Drives Google Play in-app billing version 3 through the bound IInAppBillingService. startSetup
 * binds the service and must have connected before any other call, because the other calls use
 * mService, which only the connection sets. Inventory queries and consumes run on their own
 * threads and post their results back to the main thread, while queryInventory itself blocks and
 * throws IabException. A purchase takes two steps: launchPurchaseFlow opens Play's buy screen and
 * remembers the request code and listener, and handleActivityResult later matches the screen's
 * answer to them.
 */
package net.cydedor.sdk.android.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (API version 3) for managed products: binds Play's billing service,
 * queries owned purchases and product details, buys and consumes. Every purchase is checked
 * against the app's base64 X.509 public key before it is reported.
 */
public class IabHelper {
	private static final String TAG = "BHSDK_IabHelper";

	// Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final int SKU_DETAILS_BATCH = 20; // Play answers at most 20 SKUs a call

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Carries listener callbacks from worker threads back to the main looper.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Request code and listener of the purchase flow in progress; a new launch replaces both, and
	 * handleActivityResult or dispose clears the listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether version 3 billing of managed products is supported for this
					// package; any code but 0 fails setup, and a remote failure is reported as
					// -1001.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (mDebugLog)
					Log.d(TAG, "Billing v3 support: " + response);
				// This runs when the connection is made, so the setup listener hears back
				// asynchronously after bindService has returned.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is cleared; the binding itself stays until dispose.
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the bind intent to the Play Store package makes it explicit, so only that
		// app's service can answer it.
		intent.setPackage("com.android.vending");
		// When binding is refused the listener is told at once with code 3, and mServiceConn is
		// cleared so dispose does not unbind a connection that was never made.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinds only after a successful bind; clearing mPurchaseListener makes any later
		// purchase result count as not this helper's.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		String packageName = mContext.getPackageName();
		try {
			String continuationToken = null;
			// Play returns owned purchases in pages: each response may carry a continuation token,
			// and the loop asks again with it until the token is null or empty.
			do {
				Bundle owned = mService.getPurchases(3, packageName, ITEM_TYPE_INAPP, continuationToken);
				// check throws an IabException with Play's own code, which passes the catch
				// clauses below unchanged.
				check(owned.getInt(RESPONSE_CODE), "Error refreshing inventory (querying owned items).");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					// The signature list runs parallel to the data list by index, and one
					// unverified purchase fails the whole query instead of being skipped.
					if (!verifyPurchase(data.get(i), signatures.get(i)))
						throw new IabException(new IabResult(IABHELPER_VERIFICATION_FAILED,
								"Signature verification failed for an owned purchase."));
					Purchase purchase = new Purchase(data.get(i));
					// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one in
					// the map.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && continuationToken.length() > 0);

			if (querySkuDetails) {
				// Details are asked for every owned SKU plus the extra SKUs, each SKU only once.
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						if (!skus.contains(sku))
							skus.add(sku);
					}
				}
				// Sends the SKUs in slices of at most 20: for 45 SKUs the slices are indexes 0 to
				// 19, 20 to 39 and 40 to 44, the last end clipped by Math.min.
				for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
					Bundle details = mService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, query);
					check(details.getInt(RESPONSE_CODE), "Error refreshing inventory (querying prices of items).");
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails d = new SkuDetails(json);
						inv.mSkuMap.put(d.getSku(), d);
					}
				}
			}
		} catch (RemoteException e) {
			// Remote and JSON failures become IabExceptions with the helper's own codes, -1001 and
			// -1002.
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inv;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Runs the blocking query off the caller's thread; on failure the listener gets the
		// exception's result and a null inventory.
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}, "iab-query").start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Consumes by the purchase token, and Play's response code (0 on success)
					// becomes the result.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						// Hands back the same purchase object so the listener knows which one was
						// consumed.
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "iab-consume").start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData goes to Play as the developer payload argument of getBuyIntent.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			// A refusal here ends the flow at once with Play's code and no purchase, and nothing
			// is stored, so no activity result is expected.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the buy screen starts, because its answer arrives later as an activity
			// result and handleActivityResult matches it by this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The screen's answer goes to act's onActivityResult with requestCode, and the
			// listener is only called once that result reaches handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Ends the purchase flow with the purchase screen's answer; false for another request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener before reporting makes a repeated result for the same request
		// return false instead of reporting twice.
		mPurchaseListener = null;

		// No data gives -1002, and data without a RESPONSE_CODE extra reads as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		// Only RESULT_OK together with response 0 reaches verification; otherwise cancellation is
		// checked first, so RESULT_CANCELED with null data reports -1005, not -1002.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature in the result."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
				return true;
			}
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			// Reports Play's code when it is an error, and -1008 when the code is 0 but the result
			// code was unexpected: RESULT_OK with response 7 reports 7, and RESULT_OK with no data
			// reports -1002.
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_ERROR,
					"Purchase failed."), null);
		}
		return true;
	}

	/** True only when the signature is the SHA1withRSA signature of the data under the app's key. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded from its base64 X.509 form on every call; a bad key, a bad
			// signature encoding or any other exception is logged and counts as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	/**
	 * Turns any non-zero Play response into an IabException carrying that code and message.
	 */
	static void check(int response, String message) throws IabException {
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IabException(new IabResult(response, message));
	}
}
