/*
 * Plays Android's part for a host app under Robolectric, against an in-process PushStub server.
 * The constructor resets ConsultManager's static instance and the Receiver lists, starts the stub,
 * points "tgxpush.server" at its push port and routes HTTP through its API port as a proxy; stop
 * undoes the server and the properties. idle is the pump: it runs the main looper and turns each
 * service start the SDK asked for into onStartCommand on one SdkService. On first use it also
 * builds MasterService and hands its binder to bindService. await and startWork poll for up to 20
 * s, idling between checks.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import base.tina.core.log.Log2;

import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.tina.android.ipc.framework.boot.ConsultManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.PushStub;

/**
 * Does Android's part for a host app under Robolectric, against the push backend stand-in
 * (stubs/, started in-process): grants the manifest's permissions, registers the manifest's
 * receiver, builds the services that the SDK asks Android to start, hands MasterService's binder
 * to the bind, and runs the main looper so that broadcasts arrive.
 */
final class PushHost {

	/** What the SDK handed to the registered receiver. */
	public static final class Receiver implements IMsgReceiver {
		/**
		 * Static, because the SDK is handed the class and not an instance. Copy-on-write lists, so
		 * a test can read them while other threads add to them. The constructor clears them.
		 */
		static final List<String> pushes = new CopyOnWriteArrayList<String>();
		static final List<String> ims = new CopyOnWriteArrayList<String>();
		static final List<String> actions = new CopyOnWriteArrayList<String>();

		public void setContext(Context context) {
		}

		public void onActionHandle(Bundle data) {
			// Only the "_data" string of the handed bundle is kept.
			actions.add(data.getString("_data"));
		}

		public void onPushReceive(String guid, String message) {
			pushes.add(message);
		}

		public void onImReceive(String msgId, long originUid, long targetUid, String content) {
			ims.add(content);
		}

		public void onDebug(String msg) {
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app id is read from the SDK's string resources; tests use it to address pushes to this
	 * app.
	 */
	final String appId = app.getString(PushSDK_R.string.sdk_appid());
	final PushStub stub;
	MasterService master;
	/**
	 * Both stay null until idle first sees a started service.
	 */
	SdkService sdk;

	PushHost() throws Exception {
		// ConsultManager keeps its first context for the process: each test is a new application
		Field instance = ConsultManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Receiver.pushes.clear();
		Receiver.ims.clear();
		Receiver.actions.clear();

		stub = new PushStub().start(0, 0, true);
		System.setProperty("tgxpush.server", "ws://127.0.0.1:" + stub.push.port());
		// These proxy properties send the SDK's plain HTTP requests to the stub's API port.
		// operator bypasses them with NO_PROXY.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.api.port()));

		install(app);
	}

	/** The manifest's permissions granted, its TgxPushSdkReceiver registered. */
	static void install(Application app) {
		// The vote permission is both granted to the app and required from senders when the
		// receiver is registered below.
		String vote = app.getString(PushSDK_R.string.permission_vote());
		shadowOf(app).grantPermissions(vote, app.getString(PushSDK_R.string.permission_client()),
				app.getString(PushSDK_R.string.permission_service()), Manifest.permission.READ_PHONE_STATE);
		// Robolectric leaves the <data> of manifest intent filters out: registered as declared
		IntentFilter filter = new IntentFilter(app.getString(PushSDK_R.string.action_opensdk_vote()));
		filter.addAction(app.getString(PushSDK_R.string.action_opensdk_syn()));
		filter.addDataScheme(app.getString(PushSDK_R.string.sdk_scheme()));
		filter.addDataAuthority(app.getString(PushSDK_R.string.sdk_app_domain()), null);
		// Only broadcasts sent with the vote permission reach this receiver.
		app.registerReceiver(new TgxPushSdkReceiver(), filter, vote, null);
	}

	void stop() {
		stub.stop();
		System.clearProperty("tgxpush.server");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the main looper for a moment and starts the services that were asked for. */
	void idle() {
		// Gives the main looper 100 ms of time, so posted work and broadcasts run before started
		// services are collected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The first started intent builds both services. Every later intent reuses them.
			if (sdk == null) {
				sdk = Robolectric.buildService(SdkService.class, intent).create().get();
				// the service that the SDK's bridge will bind
				master = Robolectric.buildService(MasterService.class).create().get();
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MasterService.class),
						master.onBind(new Intent()));
				// the debug log shows what reaches where
				Log2.setOutput(true, true);
			}
			// Every start intent, the first included, goes to onStartCommand with flags 0 and
			// startId 1.
			sdk.onStartCommand(intent, 0, 1);
			// Idling after each command lets any service start that the command caused be
			// collected by the same loop.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * startWork with one connection: MasterService, bound as soon as Android builds it, logs in
	 * before the vote's command 11 reaches it, so that command only logs in again.
	 */
	void startWork() throws Exception {
		PushAPI.startWork(app);
		idle();
		// Polls without idling and without failing; if login never comes, the await calls below
		// report it.
		for (long end = System.currentTimeMillis() + 20000; !loggedIn() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		await("command 11 at MasterService", () -> logged("onActionReceive cmd:11"));
		// Waits up to 20 s for each running ServiceThread to finish, so the final login check sees
		// the result of the SDK's work threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ServiceThread) {
				thread.join(20000);
			}
		}
		await("logged in", this::loggedIn);
	}

	void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s. The condition is checked once more after the loop, so the
		// assertion reports the final state with the given message.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(what, condition.call());
	}

	PushRecord record() {
		return new AppInfoDao(app).loadAppInfo();
	}

	long clientIndex() {
		return new SdkInfoDao(app).loadSdkInfo().getClientIndex();
	}

	boolean loggedIn() {
		// The client index is read from SdkInfoDao on each call. Returns true only when the stub
		// knows that client and holds a link for it.
		return stub.state.client(clientIndex()) != null && stub.state.client(clientIndex()).link != null;
	}

	static boolean logged(String text) {
		// Matches the whole message exactly, not a substring.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (text.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/** Calls the stub's operator endpoint directly (name?query). */
	String operator(String call) throws Exception {
		URL url = new URL("http://127.0.0.1:" + stub.api.port() + "/operator/" + call);
		// NO_PROXY is needed because http.proxyHost would otherwise route the request through the
		// proxy settings made in the constructor. The answer is read in full as UTF-8 and returned
		// as it is.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		connection.setRequestMethod("POST");
		InputStream in = connection.getInputStream();
		String answer = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return answer;
	}
}
