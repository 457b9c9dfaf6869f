/*
 * Holds one row of per-app settings, loaded from a Cursor or built empty. It tracks through
 * bDataChange whether any setter really changed a value, so a caller can tell whether the row
 * needs writing back. Setters turn null into a default and raise the flag only when the new value
 * differs. Tag setters also decide bTagSubmit: local tags mark the row as not yet submitted,
 * server tags as already submitted. A new tuid clears the uid, so isEnable stays false until
 * setUid stores a nonzero value.
 */
package com.pelnelor.sdk.push.db.bean;

import android.database.Cursor;

import com.pelnelor.sdk.push.utils.CommonUtil;

public class AppBean {
	private int table_id = -1;
	private String[] mTags = new String[0];
	private String mCharset = "utf-8";
	private String mReceiverClass = "";
	private String mTuid = "";
	private long mUid;
	private String mImGuid = "";
	private String mPushGuid = "";
	private long mClientIndex = -1;
	/**
	 * True when the current tags count as submitted; setTags clears it, while setTagsWithServer
	 * and tagSubmitOk set it.
	 */
	private boolean bTagSubmit = false;

	/**
	 * Raised by any setter that changes a value and never cleared here, so it reports "changed
	 * since load or construction".
	 */
	private boolean bDataChange = false;

	/**
	 * The cursor must already sit on a row; the constructor leaves bDataChange false, so a freshly
	 * loaded bean reports no change.
	 */
	public AppBean(Cursor cursor) {
		table_id = cursor.getInt(cursor.getColumnIndex("id"));
		String tagJson = cursor.getString(cursor.getColumnIndex("tags"));
		mTags = CommonUtil.json2Array(tagJson);
		mCharset = cursor.getString(cursor.getColumnIndex("charset"));
		mReceiverClass = cursor.getString(cursor.getColumnIndex("receiver"));
		int int_tag_submit = cursor.getInt(cursor.getColumnIndex("tag_submit"));
		// Only exactly 1 counts as submitted; 0 or any other stored value reads as false.
		bTagSubmit = int_tag_submit == 1;
		mTuid = cursor.getString(cursor.getColumnIndex("tuid"));
		mUid = cursor.getLong(cursor.getColumnIndex("uid"));
		mImGuid = cursor.getString(cursor.getColumnIndex("last_im_guid"));
		mPushGuid = cursor.getString(cursor.getColumnIndex("last_push_guid"));
		mClientIndex = cursor.getLong(cursor.getColumnIndex("cindex"));
	}

	public AppBean() {
	}

	public int getTableId() {
		return table_id;
	}

	public boolean isDataChange() {
		return bDataChange;
	}

	/**
	 * Order-sensitive element comparison: ["a","b"] against ["b","a"] returns false. A null
	 * newTags counts as empty, but oldTags and its elements must be non-null.
	 */
	public boolean isSame(String[] newTags, String[] oldTags) {
		if (newTags == null) {
			newTags = new String[0];
		}
		if (oldTags.length == newTags.length) {
			for (int i = 0; i < oldTags.length; i++) {
				if (!oldTags[i].equals(newTags[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * -1 means "no index" and never matches, even when mClientIndex is also -1.
	 */
	public boolean isClientSame(long cindex) {
		return cindex != -1 && mClientIndex == cindex;
	}

	public void setClientIndex(long cindex) {
		if (cindex != mClientIndex) {
			mClientIndex = cindex;
			bDataChange = true;
		}
	}

	public long getClientIndex() {
		return mClientIndex;
	}

	public boolean isTagSubmit() {
		return bTagSubmit;
	}

	public void tagSubmitOk() {
		if (!bTagSubmit) {
			bTagSubmit = true;
			bDataChange = true;
		}
	}

	public String[] getTags() {
		return mTags;
	}

	public void setTags(String[] tags) {
		if (tags == null) {
			tags = new String[0];
		}
		// Setting the same tags again changes neither flag, so an earlier submit state survives.
		if (!isSame(tags, mTags)) {
			mTags = tags;
			bDataChange = true;
			bTagSubmit = false;
		}
	}

	public void setTagsWithServer(String[] tags) {
		if (tags == null) {
			tags = new String[0];
		}
		if (!isSame(tags, mTags)) {
			mTags = tags;
			bDataChange = true;
			// Tags that came from the server count as already submitted, so they are not flagged
			// for another submit.
			bTagSubmit = true;
		}
	}

	public String getCharset() {
		return mCharset;
	}

	public void setCharset(String charset) {
		if (charset == null) {
			charset = "utf-8";
		}
		// Case-insensitive, so passing "UTF-8" over "utf-8" is no change and keeps the stored
		// spelling.
		if (!charset.equalsIgnoreCase(mCharset)) {
			mCharset = charset;
			bDataChange = true;
		}
	}

	public String getReceiverClass() {
		return mReceiverClass;
	}

	public void setReceiverClass(String clazz) {
		if (clazz == null) {
			clazz = "";
		}
		if (!clazz.equals(mReceiverClass)) {
			mReceiverClass = clazz;
			bDataChange = true;
		}
	}

	public String getTuid() {
		return mTuid;
	}

	public void setTuid(String tuid) {
		if (tuid == null) {
			tuid = "";
		}
		if (!tuid.equals(mTuid)) {
			mTuid = tuid;
			// A different tuid invalidates the old uid; isEnable returns false until setUid
			// supplies a nonzero value.
			mUid = 0;
			bDataChange = true;
		}
	}

	public long getUid() {
		return mUid;
	}

	public boolean isEnable() {
		return mUid != 0;
	}

	public void setUid(long uid) {
		if (uid != mUid) {
			mUid = uid;
			bDataChange = true;
		}
	}

	public String getLastImGuid() {
		return mImGuid;
	}

	public String getLastPushGuid() {
		return mPushGuid;
	}

	public void setLastImGuid(String lastImGuid) {
		if (lastImGuid == null) {
			lastImGuid = "";
		}
		if (!lastImGuid.equals(mImGuid)) {
			mImGuid = lastImGuid;
			bDataChange = true;
		}
	}

	public void setLastPushGuid(String lastPushGuid) {
		if (lastPushGuid == null) {
			lastPushGuid = "";
		}
		if (!lastPushGuid.equals(mPushGuid)) {
			mPushGuid = lastPushGuid;
			bDataChange = true;
		}
	}
}
