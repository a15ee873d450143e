/*
 * Robolectric tests of CydedorApi's billing calls made the way Unity makes them: each call runs
 * through UnityHostExample.unity, and the test reads the JSON reply sent to the named Unity
 * receiver. setUp starts the host activity and registers two products, gem_100 and gem_500, with
 * GooglePlayStore, and the tests flip its paid switch to change a purchase's outcome. Replies
 * carry return_code, return_message, callback_number and a context object.
 */
package com.android.vending.billing;

import static net.cydedor.sdk.android.google.UnityHostExample.startHost;
import static net.cydedor.sdk.android.google.UnityHostExample.unity;
import static net.cydedor.sdk.android.google.UnityHostExample.unityMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.concurrent.Callable;

import net.cydedor.sdk.android.google.CydedorApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In this package to reach the store stand-in's paid switch, which only a test may set. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
	Activity game;

	@Before
	public void setUp() throws Exception {
		game = startHost();
		GooglePlayStore.addProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"100 Gems\",\"description\":\"A pouch of gems\"}");
		GooglePlayStore.addProduct("{\"productId\":\"gem_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,"
				+ "\"price_currency_code\":\"USD\",\"title\":\"500 Gems\",\"description\":\"A chest of gems\"}");
	}

	/**
	 * Requests the product list with callback number 5 and returns the Receive_ItemListResult
	 * reply.
	 */
	private JSONObject itemList(final String itemList) throws Exception {
		unity(new Callable<Void>() {
			public Void call() {
				CydedorApi.getMarketItemList(itemList, KEY, 5);
				return null;
			}
		});
		return new JSONObject(unityMessage("Receive_ItemListResult"));
	}

	@Test
	public void productListIsKeyedByPlatformKey() throws Exception {
		// gem_900, which the store does not list and which has an empty product_key, is left out,
		// so the context holds only P_GEM_100 and P_GEM_500, each with its product's details.
		JSONObject reply = itemList("{\"market_products\":[{\"market_product_key\":\"gem_100\",\"product_key\":\"P_GEM_100\"},"
				+ "{\"market_product_key\":\"gem_500\",\"product_key\":\"P_GEM_500\"},{\"market_product_key\":\"gem_900\",\"product_key\":\"\"}]}");
		assertEquals(0, reply.getInt("return_code"));
		assertEquals(5, reply.getInt("callback_number"));
		JSONObject context = reply.getJSONObject("context");
		assertEquals(2, context.length());
		assertEquals("$0.99", context.getJSONObject("P_GEM_100").getString("price"));
		assertEquals(3990000, context.getJSONObject("P_GEM_500").getLong("price_amount_micros"));
		assertEquals("500 Gems", context.getJSONObject("P_GEM_500").getString("title"));
	}

	@Test
	public void productListErrors() throws Exception {
		// Each malformed list is rejected with its own message: empty text, no market_products,
		// and an empty array.
		assertEquals("itemlist is empty.", itemList("").getString("return_message"));
		assertEquals("market_products param is empty.", itemList("{}").getString("return_message"));
		assertEquals("market_products < 0", itemList("{\"market_products\":[]}").getString("return_message"));

		// Making the billing bind action unbindable makes setup fail, which the API reports as -1
		// with "onIabSetup Failed.".
		shadowOf(game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		JSONObject reply = itemList("{\"market_products\":[{\"market_product_key\":\"gem_100\",\"product_key\":\"P_GEM_100\"}]}");
		assertEquals(-1, reply.getInt("return_code"));
		assertEquals("onIabSetup Failed.", reply.getString("return_message"));
	}

	/**
	 * Runs a purchase or an inventory query for P_GEM_100 and gem_100 with payload payload-9 and
	 * callback number 9, and checks that the number comes back.
	 */
	private JSONObject billing(final boolean purchase, String receiver) throws Exception {
		unity(new Callable<Void>() {
			public Void call() {
				if (purchase)
					CydedorApi.purchase("P_GEM_100", "gem_100", "payload-9", 9);
				else
					CydedorApi.queryInventory("P_GEM_100", "gem_100", "payload-9", 9);
				return null;
			}
		});
		JSONObject reply = new JSONObject(unityMessage(receiver));
		assertEquals(9, reply.getInt("callback_number"));
		return reply;
	}

	@Test
	public void unpaidPurchaseIsCancelledAndAPurchaseFailingItsCheckIsAnError() throws Exception {
		JSONObject reply = billing(true, "Receive_purchaseResult");
		// Without payment the purchase reply is 2, cancelled, and its context still echoes the
		// platform id, market id and payload.
		assertEquals(2, reply.getInt("return_code"));
		JSONObject context = reply.getJSONObject("context");
		assertEquals("P_GEM_100", context.getString("platform_product_id"));
		assertEquals("gem_100", context.getString("market_product_id"));
		assertEquals("payload-9", context.getString("market_payload_key"));

		// Once paid, the purchase goes through but its reply is 99, the error for a purchase that
		// fails its check.
		GooglePlayStore.current.paid = true;
		assertEquals(99, billing(true, "Receive_purchaseResult").getInt("return_code"));
	}

	@Test
	public void restoreFindsNothingOwnedAndFailsOnAnUnverifiedPurchase() throws Exception {
		JSONObject reply = billing(false, "Receive_queryInventoryResult");
		// With nothing owned the query reports -1 with "Empty Inventory.".
		assertEquals(-1, reply.getInt("return_code"));
		assertEquals("Empty Inventory.", reply.getString("return_message"));

		GooglePlayStore.current.paid = true;
		billing(true, "Receive_purchaseResult");
		// After a paid purchase, the restore query reports 1 instead of returning an owned
		// purchase.
		assertEquals(1, billing(false, "Receive_queryInventoryResult").getInt("return_code"));
	}
}
