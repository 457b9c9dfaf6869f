package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;

import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.sdk.push.util.PushUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.PushStub;

@RunWith(RobolectricTestRunner.class)
public class PushSessionStubTest {

	PushStub stub;

	@Before
	public void setUp() throws Exception {
		stub = new PushStub().start(0, 0, true);
		System.setProperty("tgxpush.server", "ws://127.0.0.1:" + stub.push.port());
		CommonData.SHARE_AUTHORITY = CommonData.PRIVATE_AUTHORITY = PushUtils.getAuthority(RuntimeEnvironment.getApplication());
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		stub.stop();
		System.clearProperty("tgxpush.server");
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.call());
	}

	int x32Rows(MasterService service) {
		Cursor c = service.getContentResolver().query(PushUtils.buildUri(service, "x32History"), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void registersLogsInAndAcksAPushUntilX33() throws Exception {
		final MasterService service = Robolectric.buildService(MasterService.class).create().get();
		final SdkInfoDao store = new SdkInfoDao(service);
		service.connect();
		await("client index saved", () -> store.loadSdkInfo().isEnable());
		SdkBean saved = store.loadSdkInfo();
		assertFalse(saved.getPushToken().isEmpty());
		await("logged in", () -> stub.state.client(saved.getClientIndex()).link != null);

		stub.state.push(saved.getClientIndex(), Collections.singleton("app"), "hello", new ArrayList<Long>(), new ArrayList<Long>());
		// the ack took local id 0 and was stored under it; the server's X33 deleted it again
		await("push acked", () -> store.loadSdkInfo().getLocalId() == 1);
		await("ack deleted by X33", () -> x32Rows(service) == 0);
	}

	@Test
	public void unknownStoredIndexRegistersAgain() throws Exception {
		MasterService service = Robolectric.buildService(MasterService.class).create().get();
		final SdkInfoDao store = new SdkInfoDao(service);
		SdkBean bean = store.loadSdkInfo();
		bean.setClientIndex(999);
		store.saveSdkInfo(bean);
		service.connect();
		await("registered again", () -> store.loadSdkInfo().getClientIndex() != 999 && store.loadSdkInfo().isEnable());
		long index = store.loadSdkInfo().getClientIndex();
		await("logged in", () -> stub.state.client(index).link != null);
		assertNotEquals(999, index);
		assertEquals(null, stub.state.client(999));
	}
}
