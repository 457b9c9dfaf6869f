/*
 * Runs SdkService's work end to end through PushHost: pushes filtered by app id and tag, pushes
 * sent while offline and fetched later, tag submission and its mark, the offline IM fetch, and
 * delivery stopping after unregister. setUp registers PushHost.Receiver and sets the single tag
 * "news" in slot 17 before any service starts, so every test begins with both already stored.
 * Results are read from Receiver's static lists, exact debug log lines, the app record and the
 * stub's client state.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.db.bean.TagEntity;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;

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

/** SdkService's jobs as Android starts them, against the push backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceJobsTest {

	PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		PushAPI.registerReceiver(host.app, PushHost.Receiver.class);
		// A raw, modifiable list holding one tag in slot 17.
		List tags = new ArrayList(Arrays.asList(new TagEntity("news", 17)));
		PushAPI.setTags(host.app, tags);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Waits only for login, not for the command-11 handling and thread joins that
	 * PushHost.startWork also waits for.
	 */
	private void start() throws Exception {
		PushAPI.startWork(host.app);
		host.await("logged in", host::loggedIn);
	}

	/**
	 * The app id is used both as the target set and inside the pushed content, with a single tag.
	 */
	private void push(Long cid, String appId, String tag, String text) {
		host.stub.state.push(cid, Collections.singleton(appId),
				StubState.pushContent(Collections.singleton(appId), Arrays.asList(tag), text),
				new ArrayList<Long>(), new ArrayList<Long>());
	}

	@Test
	public void pushForAnotherAppIdOrTagIsNotDelivered() throws Exception {
		start();
		push(null, "another_app", "*", "not mine");
		push(null, host.appId, "sports", "other tag");
		// Only this third push matches both the app id and the stored "news" tag.
		push(null, host.appId, "news", "mine");
		host.await("matching push delivered", () -> PushHost.Receiver.pushes.contains("mine"));
		// Exact list equality shows the other two pushes were never delivered, at least by the
		// time the matching one arrived.
		assertEquals(Arrays.asList("mine"), PushHost.Receiver.pushes);
	}

	@Test
	public void pushSentWhileOfflineArrivesThroughTheFetchAndIsReported() throws Exception {
		// the device registered before and is offline when the push is sent
		StubState.Client client = host.stub.state.register();
		SdkInfoDao store = new SdkInfoDao(host.app);
		SdkBean bean = store.loadSdkInfo();
		bean.setClientIndex(client.index);
		store.saveSdkInfo(bean);
		push(client.index, host.appId, "*", "while offline");
		// The stub queued the push because the client has no link yet.
		assertEquals(1, client.offline.size());

		start();
		host.await("offline push delivered", () -> PushHost.Receiver.pushes.contains("while offline"));
		// The queue empties only once the SDK reports the fetched push back to the server.
		host.await("offline push reported", () -> client.offline.isEmpty());
	}

	@Test
	public void httpErrorCodeLeavesTheSubmittedMarkUnset() throws Exception {
		StubState.Client client = host.stub.state.register();
		SdkInfoDao store = new SdkInfoDao(host.app);
		SdkBean bean = store.loadSdkInfo();
		bean.setClientIndex(client.index);
		store.saveSdkInfo(bean);
		// The operator call makes the stub answer tagsetslot with code 1500.
		host.operator("fail?action=tagsetslot&code=1500");
		PushAPI.tagsSlot(host.app, new ArrayList(Arrays.asList(new TagEntity("sports", 18))));
		host.await("tagsetslot answered", () -> PushHost.logged("tagsslot is fail"));
		assertFalse(host.record().isTagSubmitted());
		// a report of offline pushes sends no tags, so it leaves them unsent too
		host.sdk.reportOfflineTasks(client.index, new String[] {"00"});
		host.await("report answered", () -> PushHost.logged("report offline is success"));
		assertFalse(host.record().isTagSubmitted());
	}

	@Test
	public void addTagSendsTagset() throws Exception {
		start();
		// addTag sends the tags already stored, "news" from setUp.
		PushAPI.addTag(host.app);
		host.await("tagset at the stub", () -> host.stub.state.client(host.clientIndex()).tags.containsKey(host.appId));
		host.await("tag submitted", () -> host.record().isTagSubmitted());
		// the tags that the app set
		assertEquals(Arrays.asList("news"), host.stub.state.client(host.clientIndex()).tags.get(host.appId));
	}

	@Test
	public void offlineImFetchReachesTheApi() throws Exception {
		start();
		// an IM for a uid that is not online is queued for /imOffline
		host.stub.state.im(host.stub.state.newGuid(), 7, 424242L, "while away");
		// The uid is passed as a string, with an empty second argument.
		host.sdk.getImOffMsg("424242", "");
		host.await("offline IMs fetched", () -> PushHost.logged("get im offline msg is success"));
	}

	@Test
	public void unRegisterReceiverStopsDelivery() throws Exception {
		start();
		PushAPI.unRegisterReceiver(host.app);
		// Idling first lets any service work caused by unregistering run before the push is sent.
		host.idle();
		push(null, host.appId, "news", "after unregister");
		// A stored last push guid shows the push reached the SDK even though no receiver was
		// called.
		host.await("push stored as last guid", () -> host.record().getLastPushGuid().length() > 0);
		assertEquals(Collections.emptyList(), PushHost.Receiver.pushes);
	}
}
