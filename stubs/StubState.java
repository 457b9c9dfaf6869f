/*
 * Stand-in for the push backend, which cannot be had: the in-memory state that the push server
 * stand-in (PushServer) and the HTTP API stand-in (ApiServer) share. Not part of the SDK.
 */
package stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubState {

	/** What the push server does for a client that is online: one per open, logged-in socket. */
	public interface Link {
		void push(byte[] guid, String content);

		void im(byte[] guid, long origin, long target, String text);

		void delivered(byte[] guid);

		void redirect(String serverUrl);

		/** The server closes the connection. */
		void close();
	}

	/** One device as the server knows it: a client index and what the apps told about it. */
	public static final class Client {
		public final long index;
		public String pushToken;
		public final Map<String, String> pushTokenApps = new HashMap<String, String>();
		/** app id -> tags set by tagset, in their order */
		public final Map<String, List<String>> tags = new HashMap<String, List<String>>();
		/** app id -> slot -> tag, set by tagsetslot */
		public final Map<String, TreeMap<Integer, String>> tagSlots = new HashMap<String, TreeMap<Integer, String>>();
		/** pushes sent while this client was offline, oldest first */
		public final List<OfflinePush> offline = new ArrayList<OfflinePush>();
		public Link link;
		/** the local id of the last X10 (login or heartbeat) */
		public volatile long x10LocalId;

		Client(long index) {
			this.index = index;
		}
	}

	public static final class OfflinePush {
		public final String guid;
		public final String content;
		public final Set<String> appIds;
		public final Set<String> reportedBy = new HashSet<String>();

		OfflinePush(String guid, String content, Set<String> appIds) {
			this.guid = guid;
			this.content = content;
			this.appIds = appIds;
		}
	}

	public static final class OfflineIm {
		public final String guid;
		public final long origin;
		public final String content;

		OfflineIm(String guid, long origin, String content) {
			this.guid = guid;
			this.origin = origin;
			this.content = content;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private long nextIndex = 10001;
	private long nextUid = 500001;
	final Map<Long, Client> clients = new LinkedHashMap<Long, Client>();
	/** app id + "\n" + tuid -> uid */
	final Map<String, Long> uids = new HashMap<String, Long>();
	/** uid -> client index that last asked for it */
	final Map<Long, Long> uidClients = new HashMap<Long, Long>();
	final Map<Long, List<OfflineIm>> offlineIms = new HashMap<Long, List<OfflineIm>>();
	/** action -> result code that the next request of that action answers (operator's choice) */
	final Map<String, Integer> failNext = new HashMap<String, Integer>();

	public synchronized Client register() {
		Client client = new Client(nextIndex++);
		clients.put(client.index, client);
		return client;
	}

	public synchronized Client client(long index) {
		return clients.get(index);
	}

	public synchronized long uid(String appId, String tuid, long clientIndex) {
		String key = appId + "\n" + tuid;
		Long uid = uids.get(key);
		if (uid == null) {
			uid = nextUid++;
			uids.put(key, uid);
		}
		uidClients.put(uid, clientIndex);
		return uid;
	}

	public synchronized byte[] newGuid() {
		byte[] guid = new byte[16];
		random.nextBytes(guid);
		return guid;
	}

	public static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b & 0xff));
		}
		return text.toString();
	}

	/** The push payload that the SDK's router reads: app_ids (absent: any app), tag, msg. */
	public static String pushContent(Set<String> appIds, List<String> tags, String text) {
		try {
			JSONObject content = new JSONObject();
			if (!appIds.isEmpty()) {
				content.put("app_ids", new JSONArray(appIds));
			}
			content.put("tag", new JSONArray(tags));
			content.put("msg", text);
			return content.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Sends a push to the given client, or to every known client when target is null; the
	 * clients that are offline get it queued for /pushOffline. Returns the guid (hex).
	 */
	public String push(Long target, Set<String> appIds, String content, List<Long> sent, List<Long> queued) {
		byte[] guid = newGuid();
		List<Client> to = new ArrayList<Client>();
		synchronized (this) {
			if (target != null) {
				Client client = clients.get(target);
				if (client != null) {
					to.add(client);
				}
			} else {
				to.addAll(clients.values());
			}
			for (Client client : to) {
				if (client.link == null) {
					client.offline.add(new OfflinePush(hex(guid), content, appIds));
					queued.add(client.index);
				}
			}
		}
		for (Client client : to) {
			Link link = client.link;
			if (link != null) {
				link.push(guid, content);
				sent.add(client.index);
			}
		}
		return hex(guid);
	}

	/**
	 * Routes an IM to the client that holds the target uid; queued for /imOffline when that
	 * client is offline or unknown. Returns true when it went out on a socket.
	 */
	public boolean im(byte[] guid, long origin, long target, String text) {
		Link link = null;
		synchronized (this) {
			Long index = uidClients.get(target);
			Client client = index == null ? null : clients.get(index);
			if (client != null) {
				link = client.link;
			}
			if (link == null) {
				List<OfflineIm> list = offlineIms.get(target);
				if (list == null) {
					list = new ArrayList<OfflineIm>();
					offlineIms.put(target, list);
				}
				list.add(new OfflineIm(hex(guid), origin, text));
				return false;
			}
		}
		link.im(guid, origin, target, text);
		return true;
	}

	/** The target acked an IM (X24): its sender hears of it (X27) when online. */
	public void imDelivered(byte[] guid, long origin) {
		Link link = null;
		synchronized (this) {
			Long index = uidClients.get(origin);
			Client client = index == null ? null : clients.get(index);
			if (client != null) {
				link = client.link;
			}
		}
		if (link != null) {
			link.delivered(guid);
		}
	}

	public synchronized void online(Client client, Link link) {
		client.link = link;
	}

	public synchronized void offline(Client client, Link link) {
		if (client.link == link) {
			client.link = null;
		}
	}

	public synchronized JSONObject dump() throws JSONException {
		JSONObject state = new JSONObject();
		JSONArray list = new JSONArray();
		for (Client client : clients.values()) {
			JSONObject item = new JSONObject();
			item.put("cid", client.index);
			item.put("online", client.link != null);
			item.putOpt("push_token", client.pushToken);
			item.put("tags", new JSONObject(client.tags));
			JSONObject slots = new JSONObject();
			for (Map.Entry<String, TreeMap<Integer, String>> entry : client.tagSlots.entrySet()) {
				JSONObject slot = new JSONObject();
				for (Map.Entry<Integer, String> tag : entry.getValue().entrySet()) {
					slot.put(String.valueOf(tag.getKey()), tag.getValue());
				}
				slots.put(entry.getKey(), slot);
			}
			item.put("tags_slot", slots);
			JSONArray offline = new JSONArray();
			for (OfflinePush push : client.offline) {
				offline.put(new JSONObject().put("guid", push.guid).put("content", push.content)
						.put("reported_by", new JSONArray(push.reportedBy)));
			}
			item.put("offline", offline);
			list.put(item);
		}
		state.put("clients", list);
		JSONObject uidMap = new JSONObject();
		for (Map.Entry<String, Long> entry : uids.entrySet()) {
			uidMap.put(entry.getKey().replace('\n', '/'), entry.getValue());
		}
		state.put("uids", uidMap);
		JSONObject ims = new JSONObject();
		for (Map.Entry<Long, List<OfflineIm>> entry : offlineIms.entrySet()) {
			ims.put(String.valueOf(entry.getKey()), entry.getValue().size());
		}
		state.put("offline_ims", ims);
		return state;
	}
}
