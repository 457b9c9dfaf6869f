/*
 * Base request event whose url and postData HttpTask reads directly from the same package, and
 * whose parseResponse gets the raw body.
 */
package base.tina.external.http;

import base.tina.core.task.event.Event;

/**
 * One HTTP request and its parsed answer: POSTed when it has post data, else a GET. An
 * {@link HttpTask} runs it and hands it to the listeners once parseResponse has read the body.
 */
public abstract class HttpPlugin extends Event {

	final String url;

	/**
	 * Null selects GET; an empty array still sends a POST with a zero-length body.
	 */
	byte[] postData;

	/** Set by parseResponse when the server accepted the request. */
	public boolean success;

	protected HttpPlugin() {
		this(null);
	}

	public HttpPlugin(String url) {
		this.url = url;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public abstract boolean parseResponse(byte[] data) throws Exception;
}
