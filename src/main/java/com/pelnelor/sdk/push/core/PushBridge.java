/*
 * Turns commands posted by the push service into calls on the app's IMsgReceiver. onAction logs
 * debug text, starts SdkService for SET_DATA, and filters push and IM data before delivery: push
 * through MsgHandle, IM by target uid. For each accepted message, its guid is saved in AppBean as
 * the last one seen before the receiver is called. The receiver and MsgHandle are set through
 * setters, and every callback skips a null receiver.
 */
package com.pelnelor.sdk.push.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import base.tina.core.log.Log2;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.IMsgReceiver;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.db.bean.AppBean;
import com.pelnelor.sdk.push.provider.dao.AppDao;
import com.pelnelor.tina.android.ipc.framework.ActionCallback;
import com.pelnelor.tina.android.ipc.framework.ServiceHandle;

public class PushBridge extends ActionCallback {

	IMsgReceiver mReceiver;
	MsgHandle mMsgHandle;
	AppDao mAppDao;
	
	boolean isLoginOk = false;
	
	public void setReceiver(IMsgReceiver receiver)
	{
		mReceiver = receiver;
	}
	
	public void setMsgHandle(MsgHandle msgHandle)
	{
		mMsgHandle = msgHandle;
	}
	
	public PushBridge(Context context,
			ServiceHandle handle, Handler handler) {
		super(context, handle, handler);
		mAppDao = new AppDao(context);
	}

	@Override
	protected void onAction(int cmd, Bundle bundle) {
		
		// Command ids not listed here are ignored.
		switch(cmd)
		{
			case Consts.UPDATEUI_SERVICE_DEBUG:
				
				{
					String debug = bundle.getString("_data");
					Log2.d("pushsdk",debug);
				}
				break;
			case Consts.UPDATEUI_SERVICE_SET_DATA:
				Intent intent = new Intent(context,SdkService.class);
				// Asks SdkService to run its set-data action through a start intent.
				intent.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_SET_DATA);
				context.startService(intent);
				break;
			case Consts.UPDATEUI_SERVICE_PUSH_DATA:
				{
					String data = bundle.getString("_data");
					String guid = bundle.getString("_msg_guid");
					Log2.d("pushsdk", "receive a push msg!");
					onDebug("receive a push msg!");
					handlePush(guid,data);
				}
				break;
			case Consts.UPDATEUI_SERVICE_IM_DATA:
				{
					String data = bundle.getString("_data");
					long toUid = bundle.getLong("_target");
					long fromUid = bundle.getLong("_origin");
					String guid = bundle.getString("_msg_guid");
					onDebug("receive a im msg!");
					// IM data is delivered only when the target uid equals the stored uid; the
					// guid is saved before the callback.
					if(mMsgHandle.belongMe(toUid))
					{
						AppBean bean = mAppDao.getBean();
						bean.setLastImGuid(guid);
						mAppDao.saveBean(bean);
						onImReceive(guid,fromUid,toUid,data);
					}
				}
				break;
		}
	}

	protected void onRemoteConnected() {

	}

	protected void onRemoteConnectedEx() {

	}
	
	public void onDebug(String message)
	{
		if(mReceiver!=null)
			mReceiver.onDebug(message);
	}
	public void onImReceive(String msgId, long fromUid,long toUid, String message)
	{
		if(mReceiver!=null)
			mReceiver.onImReceive(msgId,fromUid,toUid,message);
	}
	
	public void onPushReceive(String msgId, String message)
	{
		if(mReceiver!=null)
			mReceiver.onPushReceive(msgId,message);
	}
	
	public void handlePush(String msgId, String data)
	{
		// Without a MsgHandle, push data is dropped silently.
		if(mMsgHandle!=null)
		{
			// null means the message is not addressed to this app or could not be parsed.
			String msg = mMsgHandle.handle(data);
			if(msg!=null)
			{
				Log2.d("pushsdk", "message is belong me!");
				// The guid is saved before the receiver is called, so it is recorded even if the
				// callback throws.
				AppBean bean = mAppDao.getBean();
				bean.setLastPushGuid(msgId);
				mAppDao.saveBean(bean);
				onPushReceive(msgId, msg);
			}
		}
			
	}
	
	public void handleIm(String msgId, String data)
	{
		
	}
	
	public void handleAction(Bundle bundle)
	{
		// The bundle is passed to the receiver unchanged.
		if(mReceiver!=null)
			mReceiver.onActionHandle(bundle);
	}

}
