/*
 * Checks HttpTask end to end against a local HttpServer that records each request's method and
 * body and answers with a fixed JSON reply. The JVM's HTTP proxy properties point at that server,
 * so the request reaches it whatever host it names. tearDown clears those properties and stops the
 * server and the service. A global listener collects results and errors into queues that the tests
 * poll.
 */
package base.tina.external.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.AbstractListener;
import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;

import com.pelnelor.sdk.push.request.UidGetRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTaskTest {

	HttpServer server;
	final TaskService service = new TaskService();
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	final BlockingQueue<Event> results = new LinkedBlockingQueue<Event>();
	final BlockingQueue<Event> errors = new LinkedBlockingQueue<Event>();
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	volatile int status = 200;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; the real port is read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api.htm", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			requests.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
			// The uid in this reply is the value the first test expects from getUid.
			byte[] answer = "{\"resultCode\":1000,\"returnObject\":{\"uid\":4242}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		service.addListener(new AbstractListener() {
			@Override
			public boolean handleResult(Event event, TaskService service) {
				return results.add(event);
			}

			@Override
			public boolean handleError(Event event, TaskService service) {
				return errors.add(event);
			}
		});
		service.start();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.shutdown();
		server.stop(0);
	}

	@Test
	public void postsRequestJsonAndHandsParsedPluginToListener() throws Exception {
		UidGetRequest request = new UidGetRequest("app1", "key1", "77", "push.example", "tuid9");
		service.schedule(new HttpTask(request), false);

		Event result = results.poll(10, TimeUnit.SECONDS);
		// The request object itself comes back as the result event, with its parsed fields filled
		// in.
		assertSame(request, result);
		assertTrue(request.success);
		assertEquals(4242L, request.getUid());
		String sent = requests.poll();
		assertTrue(sent.startsWith("POST "));
		// Dropping the "POST " prefix leaves the JSON body that the request sent.
		JSONObject json = new JSONObject(sent.substring(5));
		assertEquals("uidget", json.getString("action"));
		assertEquals("tuid9", json.getString("tuid"));
	}

	@Test
	public void serverErrorReachesHandleError() throws Exception {
		// The body is still the success JSON, so only the status differs from the first test.
		status = 500;
		UidGetRequest request = new UidGetRequest("app1", "key1", "77", "push.example", "tuid9");
		service.schedule(new HttpTask(request), false);

		HttpTaskError error = (HttpTaskError) errors.poll(10, TimeUnit.SECONDS);
		assertEquals(-2, error.task.getTypeId());
		assertTrue(error.getError().getMessage().contains("500"));
		assertTrue(results.isEmpty());
	}
}
