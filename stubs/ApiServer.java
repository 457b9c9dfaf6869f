/*
 * Stand-in for the push backend's HTTP API, which cannot be had. Serves on 127.0.0.1 what the
 * SDK's requests (request/*, http/*) call, and the operator endpoints that make the push server
 * stand-in send. The SDK reaches it through the JVM's http.proxyHost/http.proxyPort, so the
 * requests arrive in proxy form; HttpServer hands over their path and query. Not part of the SDK.
 *
 *   POST /api.htm  {"action":"tagsetslot","appid","appkey","cid","tags_slot":[{"tag","slot"}]}
 *                  {"action":"tagset","appid","appkey","cid","domain","tags":[...]}
 *                  {"action":"uidget","appid","appkey","cid","domain","tuid"}
 *                     -> {"resultCode":1000,"returnObject":{"uid":n}}
 *                  {"action":"ReportPushToken","app_ids":[...],"push_token","client_index"}
 *                  {"action":"ReportOffLineTasks","app_id","app_key","cid","domain","task_ids":[...]}
 *                  -> {"resultCode":1000} or an error code (1001 bad request, 1002 unknown
 *                     action, 1003 unknown client index, or what /operator/fail set)
 *   GET /pushOffline?cid=&guid=&app_id=&currentDate=&row=
 *                  -> {"resultCode":1000,"offlineTask":[{"guid","content","cid_"}]}
 *   GET /imOffline?guid=&app_id=&tuid=   (tuid: the uid)
 *                  -> {"resultCode":1000,"imOffline":[{"guid","content","origin"}]}
 *   POST /operator/push      app_id=a,b (optional) tags=t1,t2 (default *) text= cid= (optional)
 *   POST /operator/im        to=uid from=uid text=
 *   POST /operator/redirect  url=ws://host:port cid= (optional)
 *   POST /operator/fail      action= code=   (the next request of that action answers code)
 *   GET  /operator/state
 * Operator parameters come in the query or as a form body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer implements HttpHandler {

	static final int OK = 1000, BAD_REQUEST = 1001, UNKNOWN_ACTION = 1002, UNKNOWN_CLIENT = 1003;

	private final StubState state;
	private HttpServer server;
	private ExecutorService executor;

	public ApiServer(StubState state) {
		this.state = state;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
			byte[] body = read(exchange.getRequestBody());
			if (path.endsWith("/api.htm")) {
				answer = api(new JSONObject(new String(body, StandardCharsets.UTF_8)));
			} else if (path.endsWith("/pushOffline")) {
				answer = pushOffline(params);
			} else if (path.endsWith("/imOffline")) {
				answer = imOffline(params);
			} else if (path.startsWith("/operator/")) {
				params.putAll(query(new String(body, StandardCharsets.UTF_8)));
				answer = operator(path.substring("/operator/".length()), params);
			} else {
				status = 404;
				answer = result(BAD_REQUEST);
			}
		} catch (JSONException | RuntimeException e) {
			answer = result(BAD_REQUEST);
			try {
				answer.put("error", String.valueOf(e));
			} catch (JSONException ignored) {
			}
		}
		System.out.println("[stub http] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private JSONObject api(JSONObject request) throws JSONException {
		String action = request.optString("action");
		Integer failure;
		synchronized (state) {
			failure = state.failNext.remove(action);
		}
		if (failure != null) {
			return result(failure);
		}
		switch (action) {
			case "tagsetslot":
				return tagSetSlot(request);
			case "tagset":
				return tagSet(request);
			case "uidget":
				return uidGet(request);
			case "ReportPushToken":
				return reportPushToken(request);
			case "ReportOffLineTasks":
				return reportOfflineTasks(request);
			default:
				return result(UNKNOWN_ACTION);
		}
	}

	private JSONObject tagSetSlot(JSONObject request) throws JSONException {
		String appId = request.getString("appid");
		JSONArray slots = request.getJSONArray("tags_slot");
		synchronized (state) {
			StubState.Client client = state.client(request.optLong("cid", -1));
			if (client == null) {
				return result(UNKNOWN_CLIENT);
			}
			TreeMap<Integer, String> tags = new TreeMap<Integer, String>();
			for (int i = 0; i < slots.length(); i++) {
				JSONObject tag = slots.getJSONObject(i);
				tags.put(tag.optInt("slot"), tag.optString("tag"));
			}
			client.tagSlots.put(appId, tags);
		}
		return result(OK);
	}

	private JSONObject tagSet(JSONObject request) throws JSONException {
		String appId = request.getString("appid");
		JSONArray array = request.optJSONArray("tags");
		List<String> tags = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			tags.add(array.getString(i));
		}
		synchronized (state) {
			StubState.Client client = state.client(request.optLong("cid", -1));
			if (client == null) {
				return result(UNKNOWN_CLIENT);
			}
			client.tags.put(appId, tags);
		}
		return result(OK);
	}

	private JSONObject uidGet(JSONObject request) throws JSONException {
		String appId = request.getString("appid");
		String tuid = request.getString("tuid");
		long cid = request.optLong("cid", -1);
		if (state.client(cid) == null) {
			return result(UNKNOWN_CLIENT);
		}
		JSONObject answer = result(OK);
		answer.put("returnObject", new JSONObject().put("uid", state.uid(appId, tuid, cid)));
		return answer;
	}

	private JSONObject reportPushToken(JSONObject request) throws JSONException {
		String token = request.getString("push_token");
		JSONArray apps = request.getJSONArray("app_ids");
		synchronized (state) {
			StubState.Client client = state.client(request.optLong("client_index", -1));
			if (client == null) {
				return result(UNKNOWN_CLIENT);
			}
			client.pushToken = token;
			for (int i = 0; i < apps.length(); i++) {
				client.pushTokenApps.put(apps.getString(i), token);
			}
		}
		return result(OK);
	}

	private JSONObject reportOfflineTasks(JSONObject request) throws JSONException {
		String appId = request.getString("app_id");
		JSONArray ids = request.optJSONArray("task_ids");
		synchronized (state) {
			StubState.Client client = state.client(request.optLong("cid", -1));
			if (client == null) {
				return result(UNKNOWN_CLIENT);
			}
			for (int i = 0; ids != null && i < ids.length(); i++) {
				String guid = ids.getString(i);
				for (int j = client.offline.size() - 1; j >= 0; j--) {
					StubState.OfflinePush push = client.offline.get(j);
					if (push.guid.equals(guid)) {
						push.reportedBy.add(appId);
						// gone once every app it was meant for has it
						if (!push.appIds.isEmpty() && push.reportedBy.containsAll(push.appIds)) {
							client.offline.remove(j);
						}
					}
				}
			}
		}
		return result(OK);
	}

	private JSONObject pushOffline(Map<String, String> params) throws JSONException {
		String appId = params.get("app_id");
		String since = params.get("guid");
		int rows = params.containsKey("row") ? Integer.parseInt(params.get("row")) : 10;
		JSONArray tasks = new JSONArray();
		synchronized (state) {
			StubState.Client client = state.client(parseLong(params.get("cid")));
			if (client == null) {
				return result(UNKNOWN_CLIENT);
			}
			int from = 0;
			for (int i = 0; i < client.offline.size(); i++) {
				if (client.offline.get(i).guid.equals(since)) {
					from = i + 1;
				}
			}
			for (int i = from; i < client.offline.size() && tasks.length() < rows; i++) {
				StubState.OfflinePush push = client.offline.get(i);
				if ((push.appIds.isEmpty() || push.appIds.contains(appId)) && !push.reportedBy.contains(appId)) {
					tasks.put(new JSONObject().put("guid", push.guid).put("content", push.content).put("cid_", client.index));
				}
			}
		}
		return result(OK).put("offlineTask", tasks);
	}

	private JSONObject imOffline(Map<String, String> params) throws JSONException {
		long uid = parseLong(params.get("tuid"));
		String since = params.get("guid");
		JSONArray messages = new JSONArray();
		synchronized (state) {
			List<StubState.OfflineIm> list = state.offlineIms.get(uid);
			int from = 0;
			for (int i = 0; list != null && i < list.size(); i++) {
				if (list.get(i).guid.equals(since)) {
					from = i + 1;
				}
			}
			for (int i = from; list != null && i < list.size(); i++) {
				StubState.OfflineIm im = list.get(i);
				messages.put(new JSONObject().put("guid", im.guid).put("content", im.content).put("origin", im.origin));
			}
		}
		return result(OK).put("imOffline", messages);
	}

	private JSONObject operator(String name, Map<String, String> params) throws JSONException {
		List<Long> sent = new ArrayList<Long>();
		List<Long> queued = new ArrayList<Long>();
		Long target = params.containsKey("cid") ? parseLong(params.get("cid")) : null;
		switch (name) {
			case "push": {
				Set<String> appIds = splitCommas(params.get("app_id"));
				List<String> tags = new ArrayList<String>(splitCommas(params.containsKey("tags") ? params.get("tags") : "*"));
				String content = StubState.pushContent(appIds, tags, params.getOrDefault("text", ""));
				String guid = state.push(target, appIds, content, sent, queued);
				return result(OK).put("guid", guid).put("content", content)
						.put("sent", new JSONArray(sent)).put("queued", new JSONArray(queued));
			}
			case "im": {
				byte[] guid = state.newGuid();
				boolean online = state.im(guid, parseLong(params.get("from")), parseLong(params.get("to")), params.getOrDefault("text", ""));
				return result(OK).put("guid", StubState.hex(guid)).put("sent", online);
			}
			case "redirect": {
				String url = params.get("url");
				List<StubState.Link> links = new ArrayList<StubState.Link>();
				synchronized (state) {
					for (StubState.Client client : state.clients.values()) {
						if (client.link != null && (target == null || target == client.index)) {
							links.add(client.link);
							sent.add(client.index);
						}
					}
				}
				for (StubState.Link link : links) {
					link.redirect(url);
				}
				return result(OK).put("sent", new JSONArray(sent));
			}
			case "fail": {
				synchronized (state) {
					state.failNext.put(params.get("action"), Integer.valueOf(params.get("code")));
				}
				return result(OK);
			}
			case "state":
				return result(OK).put("state", state.dump());
			default:
				return result(UNKNOWN_ACTION);
		}
	}

	static JSONObject result(int code) {
		try {
			return new JSONObject().put("resultCode", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Set<String> splitCommas(String text) {
		Set<String> items = new LinkedHashSet<String>();
		if (text != null) {
			for (String item : text.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	private static Map<String, String> query(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0) {
					params.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
