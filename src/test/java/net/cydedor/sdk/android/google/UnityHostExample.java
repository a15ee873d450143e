/*
 * Sets up a fake device and drives a script of calls against it. startHost clears the shared
 * static lists, installs the Play packages, registers a GooglePlayStore as the billing binder and
 * starts the Unity activity, so it must run before unity or settle. run reads the calls file and
 * finds each method by name and argument count. It invokes each call through unity, whose settle
 * repeatedly asks launchStarted to finish activities, deliver results and start services. After
 * each call, run prints only the Unity log lines and unhandled intents that are new since the
 * previous call.
 */
package net.cydedor.sdk.android.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.GooglePlayStore;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part and no more: starts the game's activity on a device with Play services and
 * Play's billing service, then makes the calls of a calls file from a thread of its own, each line
 * "method<TAB>arg..." for CydedorApi or "package.Class.method<TAB>arg..." for another public
 * static method, and prints each result, Unity message and intent that nothing here handles.
 *
 *   mvn -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt
 *
 * The tests share its host helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Controllers in start order; the last one is taken as the requester of the next launch, and
	 * finished ones are removed.
	 */
	static final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Maps a launched activity to its requester and request code so that its result can be sent
	 * back when it finishes.
	 */
	static final Map<Activity, Object[]> askedBy = new HashMap<Activity, Object[]>();
	/**
	 * Intent-sender requests already used for a launch, so a later launch cannot take the same
	 * request code again.
	 */
	static final List<IntentSenderRequest> sent = new ArrayList<IntentSenderRequest>();
	/**
	 * Intents with no component, which nothing here can start.
	 */
	public static final List<Intent> unhandled = new ArrayList<Intent>();
	/**
	 * Starts that match this intent are swallowed, because the bind is already answered by the
	 * registered GooglePlayStore.
	 */
	static Intent billing;

	/** The game starts on a device with an id and a ready SIM that carries Play services and Play's billing service. */
	public static Activity startHost() {
		// The fields are static, so a second startHost in the same JVM would otherwise see the
		// first one's leftovers.
		running.clear();
		askedBy.clear();
		sent.clear();
		unhandled.clear();
		Application app = RuntimeEnvironment.getApplication();
		// With com.google.android.gms installed,
		// GooglePlayServicesUtil.isGooglePlayServicesAvailable answers SUCCESS.
		for (String pkg : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f4c8e1a7b9036");
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkOperator("310260");
		shadowOf(telephony).setLine1Number("+15555550100");
		// Building the store also sets GooglePlayStore.current, which addProduct relies on.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", GooglePlayStore.class.getName()), new GooglePlayStore(app));
		running.add(Robolectric.buildActivity(UnityPlayerActivity.class).setup());
		// setup runs onCreate, which makes this activity UnityPlayer.currentActivity.
		return UnityPlayer.currentActivity;
	}

	/** Calls from a thread of Unity's own, then lets everything the call started settle. */
	public static <T> T unity(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Thread thread = new Thread(task, "UnityMain");
		thread.start();
		// The thread is joined before settle, so the call has returned before any launches are
		// processed. task.get then rethrows a failure of the call, wrapped in ExecutionException.
		thread.join();
		settle();
		return task.get();
	}

	/** Runs the main looper and background work until quiet, launching what was started. */
	public static void settle() throws Exception {
		// Needs five quiet passes in a row. A launch sets quiet to -1, which the increment turns
		// back into 0; for example, a launch on pass 2 means five more passes must follow. The
		// sleep gives background threads time to post their work.
		for (int quiet = 0; quiet < 5; quiet++) {
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idle();
			if (launchStarted())
				quiet = -1;
		}
	}

	/**
	 * Handles at most one item per call, in this order: a finishing activity, then a started
	 * service, then an activity started for a result. It returns false only when none is found.
	 */
	static boolean launchStarted() throws Exception {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(running)) {
			Activity done = controller.get();
			if (done.isFinishing()) {
				running.remove(controller);
				controller.pause().stop().destroy();
				Object[] asked = askedBy.remove(done);
				// Sends the finished activity's result code and intent to its requester under the
				// stored request code.
				if (asked != null)
					shadowOf((Activity) asked[0]).callOnActivityResult((Integer) asked[1],
							shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				return true;
			}
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			if (service.filterEquals(billing))
				return true;
			// Implicit services cannot be resolved here and are only recorded. Explicit ones are
			// built by class name and started once.
			if (service.getComponent() == null)
				unhandled.add(service);
			else
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			return true;
		}
		// Only launches recorded on the current Unity activity's shadow are picked up.
		IntentForResult started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult();
		if (started == null)
			return false;
		if (started.intent.getComponent() == null) {
			unhandled.add(started.intent);
			return true;
		}
		Activity requester = running.get(running.size() - 1).get();
		int requestCode = started.requestCode;
		IntentSenderRequest sender = shadowOf(requester).getLastIntentSenderRequest();
		// A plain start (code below 0), such as one from a sent PendingIntent, takes the code of
		// the requester's newest intent-sender request. For example, a request made with code 1001
		// sends its result back under 1001.
		if (requestCode < 0 && sender != null && !sent.contains(sender)) {
			sent.add(sender);
			requestCode = sender.requestCode;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
		running.add(controller);
		// Activities started without a request code never report a result.
		if (requestCode >= 0)
			askedBy.put(controller.get(), new Object[] { requester, requestCode });
		return true;
	}

	/** The newest message Unity got through the given receiver method, or null. */
	public static String unityMessage(String method) {
		String found = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// 28 is the length of "BHNativeCallbackDispatcher." plus the space. So
			// "BHNativeCallbackDispatcher.OnReady ok" gives "ok", and because the loop keeps the
			// last match, the newest message wins.
			if (item.msg.startsWith("BHNativeCallbackDispatcher." + method + " "))
				found = item.msg.substring(method.length() + 28);
		}
		return found;
	}

	@Test
	public void run() throws Exception {
		startHost();
		int messages = 0;
		int intents = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			// The limit -1 keeps trailing empty fields, so "name\t" calls a one-argument method
			// with "".
			String[] parts = line.split("\t", -1);
			int dot = parts[0].lastIndexOf('.');
			// A name with no dot means a CydedorApi method.
			Class<?> owner = dot < 0 ? CydedorApi.class : Class.forName(parts[0].substring(0, dot));
			Method method = null;
			// Among static overloads with the same argument count, whichever getMethods lists last
			// is used.
			for (Method m : owner.getMethods()) {
				if (m.getName().equals(parts[0].substring(dot + 1)) && Modifier.isStatic(m.getModifiers())
						&& m.getParameterTypes().length == parts.length - 1)
					method = m;
			}
			final Object[] args = new Object[parts.length - 1];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				// Only int and boolean parameters are parsed; every other type gets the raw text.
				// Boolean.valueOf gives false for anything but "true", in any case.
				args[i] = type == int.class ? Integer.valueOf(parts[i + 1]) : type == boolean.class ? Boolean.valueOf(parts[i + 1]) : parts[i + 1];
			}
			final Method call = method;
			Object result = unity(new Callable<Object>() {
				public Object call() throws Exception {
					return call.invoke(null, args);
				}
			});
			System.out.println("> " + line.replace('\t', ' '));
			if (method.getReturnType() != void.class)
				System.out.println("  returns " + result);
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
			// These counters carry over from one line to the next, so each call prints only what
			// it added.
			for (; messages < logs.size(); messages++)
				System.out.println("  Unity " + logs.get(messages).msg);
			for (; intents < unhandled.size(); intents++)
				System.out.println("  started " + unhandled.get(intents).getAction() + " " + unhandled.get(intents).getData());
		}
	}
}
