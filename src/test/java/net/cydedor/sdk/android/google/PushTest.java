/*
 * Robolectric tests of CydedorApi's push handling: initialize registers and hands the token to
 * Unity, and messages arriving on the GCM receive action become notifications. push sends a
 * broadcast with the type in I, a URL-encoded title T and message M, an optional link L and a push
 * id, then returns all notifications posted so far. Tapping a notification opens either the game
 * or, for a link push, the link.
 */
package net.cydedor.sdk.android.google;

import static net.cydedor.sdk.android.google.UnityHostExample.settle;
import static net.cydedor.sdk.android.google.UnityHostExample.startHost;
import static net.cydedor.sdk.android.google.UnityHostExample.unity;
import static net.cydedor.sdk.android.google.UnityHostExample.unityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Activity game;

	@Before
	public void setUp() {
		game = startHost();
	}

	private void initialize() throws Exception {
		unity(new Callable<Void>() {
			public Void call() {
				CydedorApi.initialize("key", false);
				return null;
			}
		});
	}

	@Test
	public void initializeRegistersAndHandsTheTokenToUnity() throws Exception {
		// Initialize sends the registration token to Receive_PushKey, keeps the same token for
		// getInstanceIdToken and logs the subscription to the global topic.
		initialize();
		String token = unityMessage("Receive_PushKey");
		assertNotNull(token);
		assertEquals(token, CydedorApi.getInstanceIdToken());
		assertEquals("subscribed /topics/global", ShadowLog.getLogsForTag("GcmPubSub").get(0).msg);
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndNothingRegisters() throws Exception {
		// Without the Play services package an error dialog is shown and no token is sent to
		// Unity.
		shadowOf(game.getPackageManager()).removePackage("com.google.android.gms");
		initialize();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(unityMessage("Receive_PushKey"));
	}

	private List<Notification> push(String type, String link, String pushId) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890")
				.putExtra("I", type).putExtra("T", URLEncoder.encode("Event & news", "utf-8"))
				.putExtra("M", URLEncoder.encode("Gems 50% off!", "utf-8")).putExtra("ID", pushId);
		if (link != null)
			message.putExtra("L", URLEncoder.encode(link, "utf-8"));
		game.sendBroadcast(message);
		settle();
		return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void eachNotificationOpensTheGameWithItsOwnPush() throws Exception {
		// Type 1 shows a notification whose title and text are the URL-decoded T and M.
		List<Notification> shown = push("1", null, "101");
		assertEquals(1, shown.size());
		assertEquals("Event & news", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Gems 50% off!", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		// A second push adds a notification instead of replacing the first.
		shown = push("1", null, "102");
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals("1234567890", tap.getStringExtra("from_push"));
		}
		Intent second = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		Intent first = shadowOf(shown.get(1).contentIntent).getSavedIntent();
		// The test does not rely on the order in which the manager returns notifications, so it
		// sorts the two tap intents by push id before checking them.
		if (first.getStringExtra("push_id").equals("102")) {
			Intent swap = first;
			first = second;
			second = swap;
		}
		assertEquals("101", first.getStringExtra("push_id"));
		assertEquals("102", second.getStringExtra("push_id"));

		// Starting the game with the second tap intent makes the API report a launch from push
		// with that notification's push id, 102.
		Robolectric.buildActivity(UnityPlayerActivity.class, second).setup();
		assertTrue(CydedorApi.isLaunchGameFromPush());
		assertEquals("102", CydedorApi.getPushId());
	}

	@Test
	public void aLinkPushViewsTheLinkAndOtherTypesShowNothing() throws Exception {
		// Type 0 posts nothing, while type 1 with a link opens the decoded link in a VIEW intent
		// instead of the game.
		assertEquals(0, push("0", null, "201").size());
		List<Notification> shown = push("1", "http://example.com/event?id=7", "202");
		assertEquals(1, shown.size());
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals(Uri.parse("http://example.com/event?id=7"), tap.getData());
	}
}
