/*
 * Drives one full start of the SDK under Robolectric through PushHost, which owns the app, the
 * running services and the server-side state that the assertions read. After registering a
 * receiver, setting a tag and a tuid and calling startWork, the test waits in order for each
 * stage: bridge bound, command 11 at the master, an action posted back, login, tag slots, uid,
 * push token, a changed tag, and finally a push and an IM at PushHost.Receiver. Each await carries
 * a label for its stage.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelnelor.sdk.push.db.bean.TagEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubState;

/**
 * The way to start the SDK: a host app registers its receiver, sets its tags and tuid and calls
 * PushAPI.startWork; PushHost does Android's part against the push backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {

	PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startWorkVotesBindsLogsInAndDelivers() throws Exception {
		PushAPI.registerReceiver(host.app, PushHost.Receiver.class);
		// Tag "news" in slot 17; the server-side check further down expects it under exactly that
		// slot.
		List tags = new ArrayList(Arrays.asList(new TagEntity("news", 17)));
		PushAPI.setTags(host.app, tags);
		PushAPI.setTuid(host.app, "alice");
		PushAPI.startWork(host.app);

		// the vote elects this app; SdkService's bridge binds its MasterService
		host.await("bridge bound", () -> host.sdk != null && host.sdk.getConnection().isReady());
		// The bound action is the elected package plus .action.PROTECT_SERVICE_START, and here it
		// is this app's own package, so this app won the vote.
		assertEquals(host.app.getPackageName() + ".action.PROTECT_SERVICE_START", host.sdk.currentAction());
		// onRemoteConnected sent command 11, which MasterService received
		host.await("command 11 at MasterService", () -> PushHost.logged("onActionReceive cmd:11"));
		// and an action that MasterService posts reaches PushMessageHandler.onAction
		Bundle posted = new Bundle();
		posted.putString("_data", "posted by the master");
		// Command 1 carries a _data string; finding that string in PushHost's log is how the test
		// sees that onAction ran.
		host.master.sendCommand(1, posted);
		host.await("posted action at onAction", () -> PushHost.logged("posted by the master"));

		// logged in at the push server; after login: tags with slots, uid for the tuid, push token
		host.await("logged in", host::loggedIn);
		host.await("tags submitted", () -> host.record().isTagSubmitted());
		// Server-side tag slots are kept per client index and then per app id, so slot 17 of this
		// app must hold "news".
		assertEquals("news", host.stub.state.client(host.clientIndex()).tagSlots.get(host.appId).get(17));
		host.await("uid stored", () -> host.record().hasUid());
		host.await("push token reported", () -> host.record().isPushTokenSubmitted());

		// PushAPI.tagsSlot sends changed tags through action 18
		PushAPI.tagsSlot(host.app, new ArrayList(Arrays.asList(new TagEntity("sports", 18))));
		// Slot 18 must hold "sports" once action 18 has reached the server side.
		host.await("tagsSlot at the stub", () -> "sports".equals(
				host.stub.state.client(host.clientIndex()).tagSlots.get(host.appId).get(18)));

		// a push sent by the operator and an IM for the uid arrive at the receiver
		host.stub.state.push(null, Collections.singleton(host.appId),
				StubState.pushContent(Collections.singleton(host.appId), Arrays.asList("*"), "hello"),
				new ArrayList<Long>(), new ArrayList<Long>());
		// The first argument to push is null, which is what ApiServer passes when /operator/push
		// comes without a cid.
		host.await("push delivered", () -> PushHost.Receiver.pushes.contains("hello"));
		// The IM is addressed to the uid the server assigned for tuid "alice". After delivery the
		// record must hold a non-empty last IM guid.
		host.operator("im?to=" + host.record().getUid() + "&from=7&text=hi");
		host.await("IM delivered", () -> PushHost.Receiver.ims.contains("hi"));
		assertTrue(host.record().getLastImGuid().length() > 0);
	}
}
