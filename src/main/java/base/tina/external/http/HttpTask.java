/*
 * Wraps a request in a blocking task, so each request runs on a thread of its own. execute writes
 * the optional body, checks the status, buffers the response and passes it to parseResponse. The
 * scheduler then dispatches the plugin itself as the result, or a new HttpTaskError when execute
 * throws.
 */
package base.tina.external.http;

import base.tina.core.task.Task;
import base.tina.core.task.event.Event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one {@link HttpPlugin} over HttpURLConnection (so the JVM's proxy settings apply): GET,
 * or POST with its post data. On success the plugin goes to the listeners' handleResult; an IO
 * error, an answer other than 200 or a failed parse goes to handleError as {@link HttpTaskError}.
 */
public class HttpTask extends Task {

	public final HttpPlugin httpPlugin;

	public HttpTask(HttpPlugin httpPlugin) {
		this.httpPlugin = httpPlugin;
	}

	@Override
	public void initialize() {
		// Set here because schedule calls initialize before queuing, so the worker already sees
		// blocking when it takes the task.
		blocking = true;
		super.initialize();
	}

	@Override
	public void execute() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(httpPlugin.url).openConnection();
		try {
			if (httpPlugin.postData != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Fixed-length mode sends a Content-Length header and streams the body instead of
				// buffering it inside the connection.
				connection.setFixedLengthStreamingMode(httpPlugin.postData.length);
				OutputStream out = connection.getOutputStream();
				out.write(httpPlugin.postData);
				out.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Thrown so that runOnce treats any answer other than 200, including 201 or 204,
				// like any other failure.
				throw new IOException("HTTP " + code + " from " + httpPlugin.url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			httpPlugin.parseResponse(body.toByteArray());
		} finally {
			// Runs on every path, including a throw, so the connection is always released.
			connection.disconnect();
		}
	}

	@Override
	public int getTypeId() {
		return httpPlugin.getTypeId();
	}

	@Override
	protected Event getResult() {
		return httpPlugin;
	}

	@Override
	protected Event getErrorEvent() {
		return new HttpTaskError(this);
	}
}
