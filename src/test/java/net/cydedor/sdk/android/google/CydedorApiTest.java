/*
 * Robolectric tests of CydedorApi's locale, telephony, device, market, referrer and gallery calls,
 * each run against a freshly started host activity. Calls that Unity would make go through
 * UnityHostExample.unity, and the intents the API starts are read back from
 * UnityHostExample.unhandled. The gallery round trip is driven by delivering a result straight to
 * the GalleryActivity that openGallery started, then reading the reply with unityMessage.
 */
package net.cydedor.sdk.android.google;

import static net.cydedor.sdk.android.google.UnityHostExample.startHost;
import static net.cydedor.sdk.android.google.UnityHostExample.unity;
import static net.cydedor.sdk.android.google.UnityHostExample.unityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CydedorApiTest {
	Activity game;

	@Before
	public void setUp() {
		game = startHost();
	}

	@Test
	public void localeGivesTheDefaultLocalesValues() {
		// With the default locale set to Korea, the locale getters follow Locale.getDefault,
		// including the Korean display names and the KRW currency.
		Locale.setDefault(Locale.KOREA);
		assertEquals("KR", CydedorApi.getCountry());
		assertEquals("KOR", CydedorApi.getISO3Country());
		assertEquals("ko", CydedorApi.getLanguage());
		assertEquals("kor", CydedorApi.getISO3Language());
		assertEquals("대한민국", CydedorApi.getDisplayCountry());
		assertEquals("한국어", CydedorApi.getDisplayLanguage());
		assertEquals("KRW", CydedorApi.getCurrencyCode());
	}

	@Test
	public void telephonyReadsMccAndMncOnlyFromAReadySim() {
		// With the host's ready SIM the MCC and MNC come back as numbers, and once the SIM is
		// absent both read 0.
		assertEquals(310, CydedorApi.getMcc());
		assertEquals(260, CydedorApi.getMnc());
		assertEquals("+15555550100", CydedorApi.getPhoneNumber());

		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(0, CydedorApi.getMcc());
		assertEquals(0, CydedorApi.getMnc());
	}

	@Test
	public void deviceIdentity() throws Exception {
		assertEquals("5d2f4c8e1a7b9036", CydedorApi.getAndroidID());
		assertEquals(Build.VERSION.RELEASE, CydedorApi.getOSVersion());
		assertEquals("1.0.0", CydedorApi.getVersion());

		// Called through unity the advertising id is a 36-character string that stays the same on
		// a second call, while a direct call from the test returns "".
		Callable<String> adid = new Callable<String>() {
			public String call() {
				return CydedorApi.getAdidString();
			}
		};
		String id = unity(adid);
		assertEquals(36, id.length());
		assertEquals(id, unity(adid));
		assertEquals("", CydedorApi.getAdidString());

		// Without the Play services package the id is "" even when called through unity.
		shadowOf(game.getPackageManager()).removePackage("com.google.android.gms");
		assertEquals("", unity(adid));
	}

	@Test
	public void rootCheckFindsNoSuHere() {
		assertFalse(CydedorApi.isRooted());
	}

	@Test
	public void openMarketViewsTheUrlAndIgnoresAnEmptyOne() throws Exception {
		// The empty URL starts nothing, so exactly one VIEW intent is recorded, for the market
		// URL.
		openMarket("market://details?id=com.example");
		openMarket("");
		assertEquals(1, UnityHostExample.unhandled.size());
		Intent view = UnityHostExample.unhandled.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.example"), view.getData());
	}

	private void openMarket(final String url) throws Exception {
		unity(new Callable<Void>() {
			public Void call() {
				CydedorApi.openMarket(url);
				return null;
			}
		});
	}

	@Test
	public void installReferrerIsReadOnce() throws Exception {
		// The broadcast reaches InstallReferrerReceiver, and settle lets it run before the
		// referrer is read; the second read returns "" because the value is handed out only once.
		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		UnityHostExample.settle();
		assertEquals("utm_source=test", CydedorApi.getReferrerString());
		assertEquals("", CydedorApi.getReferrerString());
	}

	@Test
	public void galleryAnswersUnityWithThePickedImagesPath() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting a MediaStore row gives a content URI whose resolved path contains the display
		// name, which tests the content-URI branch; the file URI and the cancel cover the other
		// two outcomes.
		Uri image = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		JSONObject reply = pick(Activity.RESULT_OK, new Intent().setData(image), 7);
		assertEquals(0, reply.getInt("return_code"));
		assertEquals(7, reply.getInt("callback_number"));
		assertTrue(reply.getJSONObject("context").getString("image_path").contains("/beach"));

		reply = pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/cat.png")), 8);
		assertEquals("/sdcard/Pictures/cat.png", reply.getJSONObject("context").getString("image_path"));

		reply = pick(Activity.RESULT_CANCELED, null, 9);
		assertEquals(2, reply.getInt("return_code"));
		assertEquals(9, reply.getInt("callback_number"));
		assertEquals("", reply.getJSONObject("context").getString("image_path"));
	}

	/**
	 * Opens the gallery with the given callback number, delivers resultCode and data to the
	 * GalleryActivity as the answer to its pick intent, and returns the Receive_openGalleryResult
	 * reply.
	 */
	private JSONObject pick(int resultCode, Intent data, final int callbackNumber) throws Exception {
		unity(new Callable<Void>() {
			public Void call() {
				CydedorApi.openGallery(callbackNumber);
				return null;
			}
		});
		// The newest recorded intent is the ACTION_PICK that GalleryActivity started, and the
		// newest running activity is that GalleryActivity.
		Intent picker = UnityHostExample.unhandled.get(UnityHostExample.unhandled.size() - 1);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
		Activity gallery = UnityHostExample.running.get(UnityHostExample.running.size() - 1).get();
		assertTrue(gallery instanceof GalleryActivity);
		shadowOf(gallery).receiveResult(picker, resultCode, data);
		UnityHostExample.settle();
		// The activity must close itself after replying, whatever the result.
		assertTrue(gallery.isFinishing());
		return new JSONObject(unityMessage("Receive_openGalleryResult"));
	}
}
