/*
 * Sends SdkService start intents the way a host app does, with an "_action" code and extras
 * through startService, and checks what each does. Action 10 hands data to a receiver, 12
 * registers a new client index, 13 logs in with the stored uid, and 17 resends stored x32History
 * acks. The started intents reach SdkService only when PushHost.await's idle loop collects them.
 */
package com.pelnelor.sdk.push;

import android.content.Intent;
import android.os.Bundle;

import com.pelnelor.sdk.push.provider.dao.X32HistoryDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SdkService's actions 10, 12, 13 and 17, sent as a host app sends them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceActionsTest {

	PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void action(int action, Bundle extras) {
		// The intent names SdkService explicitly. "_action" is put after the extras, so an
		// "_action" inside the extras is overwritten.
		Intent intent = new Intent(host.app, SdkService.class);
		intent.putExtras(extras);
		intent.putExtra("_action", action);
		host.app.startService(intent);
	}

	private static Bundle data(String data) {
		Bundle extras = new Bundle();
		extras.putString("_data", data);
		return extras;
	}

	@Test
	public void action10HandsTheExtrasToTheReceiver() throws Exception {
		// no receiver loaded: the one that _receiver_class names
		Bundle extras = data("by class");
		extras.putString("_receiver_class", PushHost.Receiver.class.getName());
		action(10, extras);
		host.await("handled by the named class", () -> PushHost.Receiver.actions.contains("by class"));

		// the registered receiver, loaded once the bridge is bound
		PushAPI.registerReceiver(host.app, PushHost.Receiver.class);
		// Started after registering, so the bridge loads the registered receiver.
		host.startWork();
		action(10, data("registered"));
		host.await("handled by the registered receiver", () -> PushHost.Receiver.actions.contains("registered"));
	}

	@Test
	public void action12RegistersAgain() throws Exception {
		host.startWork();
		// The index is captured after the first login, so any change afterwards comes from action
		// 12.
		long before = host.clientIndex();
		action(12, new Bundle());
		host.await("new client index logged in", () -> host.clientIndex() != before && host.loggedIn());
	}

	@Test
	public void action13LogsInWithTheUid() throws Exception {
		// The tuid is set before startWork; the test then waits for the uid to appear in the
		// record.
		PushAPI.setTuid(host.app, "alice");
		host.startWork();
		host.await("uid stored", () -> host.record().hasUid());
		action(13, new Bundle());
		// Passes once the stub's recorded X10 local id equals the uid stored in the app record.
		host.await("X10 with the uid", () -> host.stub.state.client(host.clientIndex()).x10LocalId == host.record().getUid());
	}

	@Test
	public void action17ResendsStoredAcksUntilX33() throws Exception {
		host.startWork();
		X32HistoryDao history = new X32HistoryDao(host.app);
		// Two rows with ids 5 and 6 are stored directly, each with a 16-byte zero array. Both must
		// be gone for the await below to pass.
		history.push(5, "05", new byte[16], 0);
		history.push(6, "06", new byte[16], 0);
		action(17, new Bundle());
		host.await("resent acks deleted by X33", () -> history.get(5) == null && history.get(6) == null);
	}
}
