/*
 * Holds SDK-level state read from a Cursor row: a client index, a local id counter and a push
 * token. Like AppBean, each setter raises bDataChange only when the value really changes. A client
 * index of -1 means not enabled, and reset returns to that value. The domain is never read from
 * the cursor and is not tracked by the change flag.
 */
package com.pelnelor.sdk.push.db.bean;

import android.database.Cursor;

public class SdkBean {
	private int table_id = -1;
	private long m_client_index = -1;
	private String mDomain;
	private int mLocalId;
	private String mPushToken = "";

	private boolean bDataChange = false;

	public SdkBean() {

	}

	/**
	 * The domain is not loaded here and stays null until setDomain is called.
	 */
	public SdkBean(Cursor cursor) {
		table_id = cursor.getInt(cursor.getColumnIndex("id"));
		m_client_index = cursor.getLong(cursor.getColumnIndex("client_index"));
		mLocalId = cursor.getInt(cursor.getColumnIndex("local_id"));
		mPushToken = cursor.getString(cursor.getColumnIndex("push_token"));
	}

	public int getTableId() {
		return table_id;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getDomain() {
		return mDomain;
	}

	public long getClientIndex() {
		return m_client_index;
	}

	public void setClientIndex(long m_client_index) {
		if (this.m_client_index != m_client_index) {
			this.m_client_index = m_client_index;
			bDataChange = true;
		}
	}

	/**
	 * Always raises the flag, even when the index was already -1, unlike setClientIndex.
	 */
	public void reset() {
		m_client_index = -1;
		bDataChange = true;
	}

	public boolean isEnable() {
		return m_client_index != -1;
	}

	public int getLocalId() {
		return mLocalId;
	}

	/**
	 * Keeps ids in 0..Integer.MAX_VALUE: incrementing past MAX_VALUE overflows to MIN_VALUE, which
	 * is negative and so becomes 0. The flag is raised on every call.
	 */
	public void increaseLocalId() {
		mLocalId++;
		if (mLocalId < 0) {
			mLocalId = 0;
		}
		bDataChange = true;
	}

	public String getPushToken() {
		return mPushToken;
	}

	public void setPushToken(String pushToken) {
		if (pushToken == null) {
			pushToken = "";
		}
		if (!pushToken.equals(mPushToken)) {
			mPushToken = pushToken;
			bDataChange = true;
		}
	}

	public boolean isDataChange() {
		return bDataChange;
	}
}
