/*
 * Holds one row of per-client push state in memory, either loaded from a database Cursor or built
 * with defaults, and records whether anything has changed since. Each setter and mark method
 * compares with the current value and sets the dirty flag only on a real change, so callers can
 * check isDirty before writing back. Changing the tags clears the tag-submitted flag, and changing
 * the tuid clears the uid, which keeps those pairs consistent. refreshPushToken derives the token
 * from device identifiers and an app resource string.
 */
package com.pelnelor.sdk.push.db.bean;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import base.tina.external.io.IoUtil;

import com.pelnelor.sdk.push.CryptHolder;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.util.NetworkUtil;
import com.pelnelor.sdk.push.util.PushUtils;

import java.util.ArrayList;
import java.util.List;

public final class PushRecord {

	private int recordId;
	private long clientIndex;
	private boolean tagSubmitted;
	private boolean pushTokenSubmitted;
	/**
	 * Set by any mutator that changes a value; no method in this class clears it, so once set it
	 * stays true for the object's lifetime.
	 */
	private boolean dirty;
	private List tags;
	private String charset;
	private String receiver;
	private String tuid;
	private String lastImGuid;
	private String lastPushGuid;
	private String pushToken;
	private long uid;

	public PushRecord(Cursor cursor) {
		recordId = -1;
		tags = new ArrayList(0);
		charset = "utf-8";
		receiver = "";
		tuid = "";
		uid = 0L;
		lastImGuid = "";
		lastPushGuid = "";
		clientIndex = -1L;
		pushToken = "";
		tagSubmitted = false;
		pushTokenSubmitted = false;
		dirty = false;
		// The defaults above are overwritten from the cursor's current row; flag columns count as
		// true only when they hold exactly 1.
		recordId = cursor.getInt(cursor.getColumnIndex("id"));
		tags = PushUtils.parseTags(cursor.getString(cursor.getColumnIndex("tags")));
		charset = cursor.getString(cursor.getColumnIndex("charset"));
		receiver = cursor.getString(cursor.getColumnIndex("receiver"));
		tagSubmitted = cursor.getInt(cursor.getColumnIndex("tag_submit")) == 1;
		pushTokenSubmitted = cursor.getInt(cursor.getColumnIndex("push_token_submit")) == 1;
		tuid = cursor.getString(cursor.getColumnIndex("tuid"));
		uid = cursor.getLong(cursor.getColumnIndex("uid"));
		pushToken = cursor.getString(cursor.getColumnIndex("push_token"));
		lastImGuid = cursor.getString(cursor.getColumnIndex("last_im_guid"));
		lastPushGuid = cursor.getString(cursor.getColumnIndex("last_push_guid"));
		clientIndex = cursor.getLong(cursor.getColumnIndex("cindex"));
	}

	public PushRecord() {
		recordId = -1;
		tags = new ArrayList(0);
		charset = "utf-8";
		receiver = "";
		tuid = "";
		uid = 0L;
		lastImGuid = "";
		lastPushGuid = "";
		clientIndex = -1L;
		pushToken = "";
		tagSubmitted = false;
		pushTokenSubmitted = false;
		dirty = false;
	}

	public final int getRecordId() {
		return recordId;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * -1 means no client index, so it never matches, even when the stored index is also -1.
	 */
	public final boolean hasClientIndex(long clientIndex) {
		return clientIndex != -1L && this.clientIndex == clientIndex;
	}

	public final void setClientIndex(long clientIndex) {
		if (clientIndex != this.clientIndex) {
			this.clientIndex = clientIndex;
			dirty = true;
		}
	}

	public final long getClientIndex() {
		return clientIndex;
	}

	public final boolean isTagSubmitted() {
		return tagSubmitted;
	}

	public final void markTagSubmitted() {
		if (!tagSubmitted) {
			tagSubmitted = true;
			dirty = true;
		}
	}

	public final boolean isPushTokenSubmitted() {
		return pushTokenSubmitted;
	}

	public final void markPushTokenSubmitted() {
		if (!pushTokenSubmitted) {
			pushTokenSubmitted = true;
			dirty = true;
		}
	}

	public final String getPushToken() {
		return pushToken;
	}

	public final void setPushToken(String token) {
		// Null becomes the empty string here and in the other string setters, so these setters
		// never store null.
		if (token == null) {
			token = "";
		}

		if (!token.equals(pushToken)) {
			pushToken = token;
			dirty = true;
		}

	}

	public final void refreshPushToken(Context context) {
		StringBuilder sb;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = NetworkUtil.getWifiMacAddress(wifiManager);
		// Retries up to 10 times with a one-second sleep before each read, so the calling thread
		// can block for about ten seconds; retries read the connection info directly and never
		// toggle Wi-Fi again.
		for (int times = 0; mac == null && times++ < 10; mac = wifiManager.getConnectionInfo().getMacAddress()) {
			SystemClock.sleep(1000);
		}
		long macInt = 0;
		if (mac != null) {
			// Colons are stripped and the rest is parsed as hex, e.g. 0a:1b becomes 0a1b, which is
			// 2587; without a MAC the value stays 0.
			macInt = Long.parseLong(mac.replaceAll(":", ""), 16);
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		String imei = tm.getDeviceId();

		// The string joins the decimal MAC value, IMSI, IMEI and app domain; StringBuilder appends
		// a null IMSI or IMEI as the text null.
		sb = new StringBuilder();
		sb.append(macInt);
		sb.append(imsi);
		sb.append(imei);
		sb.append(context.getResources().getString(PushSDK_R.string.sdk_app_domain()));
		// The bytes use the platform default charset, and dirty is set even when the new token
		// equals the old one.
		pushToken = IoUtil.bin2Hex(CryptHolder.tinaCrypt.sha256(sb.toString().getBytes()));
		dirty = true;

	}

	public final List getTags() {
		return tags;
	}

	/**
	 * 设置当前的 Tags<br/>
	 * 返回 <b>true</b> 表示新设置的 tags 和之前的不同<br/>
	 * 返回 <b>false</b> 表示新设置的 tags 和之前的相同<br/>
	 */
	public final boolean setTags(List tags) {
		boolean same;

		List oldtags = this.tags;

		if (tags == null) {
			tags = new ArrayList(0);
		}

		// Tags count as equal only when the sizes match and every position has the same index and
		// tag text, so the same tags in another order count as a change.
		if (oldtags.size() == tags.size()) {
			same = true;
			for (int i = 0; i < oldtags.size(); i++) {
				TagEntity oTag = (TagEntity) oldtags.get(i);
				TagEntity tag = (TagEntity) tags.get(i);
				if (oTag.getIndex() != tag.getIndex() || !oTag.getTag().equals(tag.getTag())) {
					same = false;
					break;
				}
			}
		} else {
			same = false;
		}

		if (same) {
			return false;
		}

		// The given list itself is kept, and tagSubmitted is cleared so isTagSubmitted reports
		// false until markTagSubmitted is called again.
		this.tags = tags;
		dirty = true;
		tagSubmitted = false;
		return true;
	}

	public final String getCharset() {
		return charset;
	}

	public final String getReceiver() {
		return receiver;
	}

	public final void setReceiver(String receiver) {
		if (receiver == null) {
			receiver = "";
		}

		if (!receiver.equals(this.receiver)) {
			this.receiver = receiver;
			dirty = true;
		}

	}

	public final String getTuid() {
		return tuid;
	}

	public final void setTuid(String tuid) {
		if (tuid == null) {
			tuid = "";
		}

		if (!tuid.equals(this.tuid)) {
			this.tuid = tuid;
			// Dropping the uid on any tuid change means a uid never outlives the tuid it was set
			// with; hasUid then returns false.
			uid = 0L;
			dirty = true;
		}

	}

	public final long getUid() {
		return uid;
	}

	public final boolean hasUid() {
		// Zero is the no-uid value, used by both constructors and by setTuid.
		return uid != 0L;
	}

	public final void setUid(long uid) {
		if (uid != this.uid) {
			this.uid = uid;
			dirty = true;
		}
	}

	public final String getLastImGuid() {
		return lastImGuid;
	}

	public final String getLastPushGuid() {
		return lastPushGuid;
	}

	public final void setLastImGuid(String guid) {
		if (guid == null) {
			guid = "";
		}

		if (!guid.equals(lastImGuid)) {
			lastImGuid = guid;
			dirty = true;
		}

	}

	public final void setLastPushGuid(String guid) {
		if (guid == null) {
			guid = "";
		}

		if (!guid.equals(lastPushGuid)) {
			lastPushGuid = guid;
			dirty = true;
		}

	}
}
