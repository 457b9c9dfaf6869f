/*
 * Callback interface for push and IM messages; PushAPI.registerReceiver stores an implementation's
 * class name, and setContext supplies its context.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.os.Bundle;

/**
 * 推送消息接收
 */
@SuppressWarnings("all")
public interface IMsgReceiver {
	/**
	 * 自行初始化上下文信息
	 */
	void setContext(Context context);
	void onActionHandle(Bundle data);
	void onPushReceive(String msgId, String message);
	void onImReceive(String msgId, long originUid, long targetUid, String content);
	void onDebug(String msg);
}
