/*
 * Runs one Google Play in-app billing operation for a Unity game inside a transparent, title-less
 * activity, then reports the outcome to Unity and closes. onCreate reads the intent extras, builds
 * an IabHelper and, once setup succeeds, either consumes an owned purchase ("queryInventoryAsync")
 * or launches a purchase flow ("launchPurchaseFlow"), consuming any owned copy of the product
 * first. The listener fields chain the asynchronous steps: purchase leads to consume, and consume
 * leads to a SKU-details query for price and currency. Outcomes go through SendMessage, which
 * builds JSON, calls the Unity object and finishes the activity. The helper is static shared
 * state, released in onDestroy.
 */
package net.cydedor.sdk.android.google;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.cydedor.sdk.android.google.iab.IabException;
import net.cydedor.sdk.android.google.iab.IabHelper;
import net.cydedor.sdk.android.google.iab.IabResult;
import net.cydedor.sdk.android.google.iab.Inventory;
import net.cydedor.sdk.android.google.iab.Purchase;
import net.cydedor.sdk.android.google.iab.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIabActivity extends Activity{

	Activity mContext;
	/**
	 * Set in onCreate and nulled in onDestroy; the listeners test it for null to notice that the
	 * activity was torn down while a call was pending.
	 */
	static IabHelper mHelper;
	private static final String TAG = "BHSDK_GPIabActivity";
	
	
	String inAppBillingKey = null;
	String marketProductId = null;
	String _payload = null;
	String platformProductId = null;
	/**
	 * Echoed in every message so Unity can match a reply to its request; defaults to 0 when the
	 * extra is absent.
	 */
	int callbackNumber = 0;
	/**
	 * Chooses the branch in setup and in the consume listener, and also chooses which Unity method
	 * SendMessage calls.
	 */
	String op;
	/**
	 * Request code passed with each purchase launch, so the result returns through
	 * onActivityResult to handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	boolean isPurchase = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Window changes come before super.onCreate so the activity appears as a transparent
		// full-screen overlay with no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		super.onCreate(savedInstanceState);
		
		mContext = this; 
		
		inAppBillingKey = getIntent().getStringExtra("in_app_billing_key");
		marketProductId = getIntent().getStringExtra("market_product_id");
		platformProductId = getIntent().getStringExtra("platform_product_id");
		_payload = getIntent().getStringExtra("payload");
		callbackNumber = getIntent().getIntExtra("callback_number", 0);
		op = getIntent().getStringExtra("operation");
		
		mHelper = new IabHelper(UnityPlayer.currentActivity, inAppBillingKey);
		mHelper.enableDebugLogging(false);
		
		Log.i(TAG, "GoogleIAB Setting Start!!!!\nIf occur force close, Check InAppBillingKey on AdminPage.");
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup start.");
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					// Setup failure is reported with return code 3.
					SendMessage(3, result.getMessage());
					return;
				}
				if ( mHelper == null ) {
					SendMessage(99, "mHelper is null.");
					return;
				}
				
				Log.d(TAG, "Setup successful. Querying inventory.");
				if (op.equalsIgnoreCase("queryInventoryAsync")) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}else if(op.equalsIgnoreCase("launchPurchaseFlow")) {  
					isPurchase = true;
					
					Inventory inventory = null;
					
					try {
						// Synchronous query on the setup callback; an IabException leaves
						// inventory null, and the code falls through to a plain purchase launch.
						inventory = mHelper.queryInventory(true, null);
					} catch (IabException e) {
						e.printStackTrace();
					}
					
					if(inventory != null) { 
						// An owned copy of the product is consumed first; its listener,
						// mConsumeFinishedListenerNoActivityFinish, then launches the purchase.
						Purchase purchase = inventory.getPurchase(marketProductId);
						if( purchase != null ) { 
							Log.d(TAG, "purchase is exist. productId: " + marketProductId);
							mHelper.consumeAsync(purchase, mConsumeFinishedListenerNoActivityFinish);
						} else { 
							Log.d(TAG, "purchase is null.");
							mHelper.launchPurchaseFlow(mContext, marketProductId, RC_REQUEST, mPurchaseFinishedListener, _payload);
						}
					} else { 
						mHelper.launchPurchaseFlow(mContext, marketProductId, RC_REQUEST, mPurchaseFinishedListener, _payload);
					}
				} else {
					// An unknown operation sends nothing, so the activity stays open.
					Log.e(TAG, "Invaild operation. op: " + op);
				}
				Log.d(TAG, "Setup finished.");
			}
		});
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroying helper.");
		// Disposing and nulling makes any late callback see a null helper.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if ( mHelper == null ) 
			return;

		// Returns false for results the helper does not own, which are passed to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * Handles the query operation. A failed query or a null helper sends code 1, an owned product
	 * is consumed, and no purchase sends -1. A null inventory sends nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if ( mHelper == null ) {
				SendMessage(1, "mHelper is null.");
				return;
			}
			
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				SendMessage(1, result.getMessage());
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			if (inventory != null)
			{
				Purchase purchase = inventory.getPurchase(marketProductId);
				
				if (purchase != null) {
					Log.d(TAG, "We have product. Consuming it.");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				else 
				{
					Log.d(TAG, "Purchase Information Empty.");
					SendMessage(-1, "Empty Inventory.");
				}
			}
		}
	};

	/**
	 * Shared by both operations once a purchase is consumed. On success it queries SKU details
	 * again to report the price and currency.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			Log.d(TAG, "consume finished");
			if (result.isSuccess()) {
				Log.d(TAG, "consumption successful");
				
				if ( op.equalsIgnoreCase("queryInventoryAsync") ) {
					// The query operation reports only a purchase whose developer payload matches
					// the requested one, compared ignoring case.
					if ( purchase.getDeveloperPayload().equalsIgnoreCase(_payload) ) {
						final List<String> itemList = new ArrayList<String>();
				
						itemList.add(purchase.getSku());
				
						mHelper.queryInventoryAsync(true, itemList, new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inv){
								SkuDetails skuDetail = inv.getSkuDetails(purchase.getSku());
								// Converts micros to units, e.g. 1990000 micros / 1000000.0f gives
								// 1.99, sent as "1.99".
								String price = String.valueOf(skuDetail.getPriceAmountMicros() / 1000000.0f);
						
								// The country code is always sent as an empty string.
								GooglePlayIabActivity.this.SendMessage(result.getResponse(), result.getMessage(),
																		platformProductId, purchase.getSku(), purchase.getOrderId(), purchase.getToken(), purchase.getDeveloperPayload(), "", skuDetail.getPriceCurrencyCode(), price);
							}
						});
					}
					else { 
						SendMessage(1, "payload is mismatched.");
					}
				}
				else { 
					final List<String> itemList = new ArrayList<String>();
					
					itemList.add(purchase.getSku());
					mHelper.queryInventoryAsync(true, itemList, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv){
							SkuDetails skuDetail = inv.getSkuDetails(purchase.getSku());
							String price = String.valueOf(skuDetail.getPriceAmountMicros() / 1000000.0f);
							SendMessage(result.getResponse(), result.getMessage(),
																	platformProductId, purchase.getSku(), purchase.getOrderId(), purchase.getToken(), purchase.getDeveloperPayload(), "", skuDetail.getPriceCurrencyCode(), price);
					
						}
					});
				}
			}
			else {
				// A consume failure reports the billing response code directly as the return code.
				SendMessage(result.getResponse(), result.getMessage());
				Log.d(TAG, "end");
			}
			
		}
	};
	
	/**
	 * Used only before a new purchase. On success it does not report or finish; it starts the
	 * purchase flow instead.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListenerNoActivityFinish = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			Log.d(TAG, "consume finished");
			if (result.isSuccess()) {
				Log.d(TAG, "consumption successful");
				mHelper.launchPurchaseFlow(mContext, marketProductId, RC_REQUEST, mPurchaseFinishedListener, _payload);
			}
			else {
				Log.d(TAG, "consumption failed");
				SendMessage(result.getResponse(), result.getMessage());
			}
			
			
			Log.d(TAG, "end");
		}
	};

	/**
	 * A successful purchase is consumed at once, and mConsumeFinishedListener reports it. A
	 * failure is mapped to a return code and reported.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	    	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// if we were disposed of in the meantime, quit.
	    	if (mHelper == null) {
	    		GooglePlayIabActivity.this.finish();
	    		return;
	    	}

	    	if (result.isSuccess()) {
				Log.d(TAG, "consumption successful");
	    		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        } 
	    	else { 
	        	// handle error
	    		Log.d(TAG, "Purchase failed.");
	    		
	    		// Only a user cancel gets its own code (2); every other failure becomes 99.
	    		int errorCode = 99;				// unkown error
	    		switch (result.getResponse()) {
					
	    			case IabHelper.IABHELPER_UNKNOWN_ERROR:
	    				errorCode = 99;			// unkown error
	    				break;
				
	    			case IabHelper.IABHELPER_USER_CANCELLED:
	    				errorCode = 2;			// user cancel
	    				break;
	    				
	    			default:
	    				errorCode = 99;			// unkown error			
	    				break;
	    		}
	    		
				SendMessage(errorCode, result.getMessage());
	    	}
	    }
	};

	/**
	 * Empty market fields make the full form fall back to the product IDs and payload taken from
	 * the intent.
	 */
	private void SendMessage(int return_code, String return_message)
    {
		SendMessage(return_code, return_message, "", "", "", "", "", "", "", "");
    }
	
	/**
	 * Sends {return_code, return_message, callback_number, context:{market fields}} as a JSON
	 * string to Unity, then finishes the activity.
	 */
	private void SendMessage(int return_code, String return_message,
							String platform_product_id,
							String market_product_id,
							String market_order_id,
							String market_token_id, 
							String payload_key,
							String market_country_code,
							String market_currency_code,
							String market_price)
	{
		Hashtable<String , Object> send_context_hashtable = new Hashtable<String, Object>();	
		send_context_hashtable.put("return_code", return_code);
		send_context_hashtable.put("return_message", return_message);
		send_context_hashtable.put("callback_number", callbackNumber);
		
		JSONObject jsonContext = new JSONObject(send_context_hashtable);
		
		Hashtable<String, Object> send_hashtable = new Hashtable<String, Object>();
		
		// An empty argument falls back to the value read from the intent.
		if( TextUtils.isEmpty(market_product_id))
			 send_hashtable.put("market_product_id", marketProductId);
		else
			send_hashtable.put("market_product_id", market_product_id);
		
		if( TextUtils.isEmpty(platform_product_id))
			 send_hashtable.put("platform_product_id", platformProductId);
		else
			send_hashtable.put("platform_product_id", platform_product_id);
		
		send_hashtable.put("market_order_key", market_order_id);
		send_hashtable.put("market_token_key", market_token_id);
		
		// The payload comes from the argument, else the intent's _payload, else the empty argument
		// itself.
		if( TextUtils.isEmpty(payload_key)) {
			 if( TextUtils.isEmpty(_payload)) {
				 send_hashtable.put("market_payload_key",payload_key );
			 } else {
				 send_hashtable.put("market_payload_key", _payload);
				 
			 }
		}
		else {
			send_hashtable.put("market_payload_key", payload_key);
		}
		
		send_hashtable.put("market_country_code", market_country_code);
		send_hashtable.put("market_currency_code", market_currency_code);
		send_hashtable.put("market_price", market_price);

		JSONObject send_market_info = new JSONObject(send_hashtable);
		
		try {
			// If this fails, the message is still sent, but without the context object.
			jsonContext.put("context", send_market_info);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// Query results and purchase results go to separate Unity receiver methods on the same
		// object.
		if (op.equalsIgnoreCase("queryInventoryAsync")) 
			UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_queryInventoryResult", jsonContext.toString());
		else
			UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_purchaseResult", jsonContext.toString());
		
		
		// Every report closes the activity, so each operation ends at its first message.
		GooglePlayIabActivity.this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Swallows every key, including Back, so the user cannot dismiss the overlay while billing
		// is in progress.
		return true;
	}
}
