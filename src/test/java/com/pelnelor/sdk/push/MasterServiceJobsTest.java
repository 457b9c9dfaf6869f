/*
 * Drives MasterService's heartbeat and reconnect timers by hand, through a PushHost that setUp has
 * already logged in to an in-process PushStub. Each timer's callback is run directly instead of
 * waiting out its delay, and the outcome is polled with PushHost.await. tearDown stops the server
 * and clears the system properties the host set.
 */
package com.pelnelor.sdk.push;

import android.content.Intent;
import android.net.ConnectivityManager;

import base.tina.core.task.timer.TimedTask;

import com.pelnelor.sdk.push.session.PushSession;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MasterService's connection jobs (heartbeat, reconnect) as Android starts them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MasterServiceJobsTest {

	PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		host.startWork();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The server closes the connection; the session hears it. */
	private PushSession closeByServer() throws Exception {
		// The old session is kept, so the caller can tell a new connection apart from it. Closing
		// the server-side link for this client index is what ends the session.
		PushSession closed = host.master.connection;
		host.stub.state.client(host.clientIndex()).link.close();
		host.await("session ended", () -> !closed.isAlive());
		return closed;
	}

	@Test
	public void heartbeatPingIsAnsweredAndHandled() throws Exception {
		// heartbeatTask is private to PushSession, so it is read by reflection from the current
		// connection.
		Field field = PushSession.class.getDeclaredField("heartbeatTask");
		field.setAccessible(true);
		// scheduled when the session was encrypted, due every 360 s: its callback runs now
		((TimedTask) field.get(host.master.connection)).execute();
		// The match is an exact log message, looked up in Robolectric's ShadowLog.
		host.await("pong handled", () -> PushHost.logged("receive X103"));
	}

	@Test
	public void serverCloseSchedulesAReconnectThatLogsInAgain() throws Exception {
		PushSession closed = closeByServer();
		host.await("reconnect scheduled", () -> host.master.reconnectTask != null);
		// due in 30 s: its callback runs now instead
		host.master.reconnectTask.cancel();
		host.master.reconnectTask.execute();
		// Passes only when master.connection is a different session object and the server again
		// holds a link for the client index.
		host.await("logged in again", () -> host.master.connection != closed && host.loggedIn());
	}

	@Test
	public void connectivityChangeMakesTheRunningMasterReconnect() throws Exception {
		PushSession closed = closeByServer();
		// Nothing but the broadcast prompts this reconnect. await's idle loop runs the main
		// looper, which delivers the broadcast.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// well before the scheduled reconnect (30 s)
		host.await("logged in again", () -> host.master.connection != closed && host.loggedIn());
	}
}
