/*
 * Hosts the push client in the background: it wires a task service, a command listener, the push
 * client and the account and push stores together, then reacts to numbered start intents and to
 * the remote link's connect callback. Network requests are wrapped in HttpTask objects and queued
 * on ipcManager, tagged with the command listener's bind serial, and each is only queued when the
 * network is available, so offline calls are dropped rather than retried. The persisted PushInfo
 * (push id, registration) and AccountInfo (uid, user id, tags, receiver class) decide which
 * requests go out. A message receiver class named in the account data is loaded by reflection and
 * handed to the push client.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import base.tina.core.task.Task;
import base.tina.core.task.api.ITaskListener;
import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.client.MsgDispatcher;
import com.pelnelor.sdk.push.client.PushClient;
import com.pelnelor.sdk.push.command.BindUserRequest;
import com.pelnelor.sdk.push.command.CommandListener;
import com.pelnelor.sdk.push.command.OfflineRequest;
import com.pelnelor.sdk.push.command.SendTagsRequest;
import com.pelnelor.sdk.push.command.TagChangeRequest;
import com.pelnelor.sdk.push.command.TagSlotRequest;
import com.pelnelor.sdk.push.database.store.AccountStore;
import com.pelnelor.sdk.push.database.store.PushInfoStore;
import com.pelnelor.sdk.push.model.info.AccountInfo;
import com.pelnelor.sdk.push.model.info.PushInfo;
import com.pelnelor.sdk.push.util.NetworkUtil;
import com.pelnelor.tina.android.env.AndroidEnv;
import com.pelnelor.tina.android.ipc.framework.IRemoteListener;
import com.pelnelor.tina.android.ipc.framework.IServiceKeyHolder;
import com.pelnelor.tina.android.ipc.framework.RemoteConnector;
import com.pelnelor.tina.android.ipc.framework.a.ActionConfig;
import com.pelnelor.tina.android.ipc.framework.action.ActionManager;
import com.pelnelor.tina.android.service.BaseService;
import com.pelnelor.tina.android.task.TaskService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkService extends BaseService implements ActionConfig, IRemoteListener, IServiceKeyHolder {

	/**
	 * Created in onCreate and set to null in onDestroy, so nothing here may use it after the
	 * service is destroyed.
	 */
	PushClient pushClient;

	/**
	 * Command listener that is registered and bound on ipcManager; its bind serial is passed with
	 * each queued request.
	 */
	ITaskListener sendQueue;

	TaskService ipcManager;

	private PushInfoStore pushData;

	private AccountStore accountStore;

	private MsgDispatcher msgDispatcher;

	/**
	 * Receiver built by bindReceiver from the stored class name; stays null when no class name is
	 * stored.
	 */
	private IMsgReceiver msgReceiver;

	private String serviceKey;

	public final AccountStore getAccountStore() {
		return accountStore;
	}

	public final PushClient getPushClient() {
		return pushClient;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The environment is initialised before any other setup, then the task service gets its
		// listener added and bound before it is started, and the push client and ActionManager are
		// set up before the stores and dispatcher are built.
		AndroidEnv.init(this, false);
		ipcManager = new TaskService();
		sendQueue = new CommandListener(this);
		ipcManager.addListener(sendQueue);
		ipcManager.bindListener(sendQueue);
		ipcManager.start(getApplicationContext());
		pushClient = createConnector(this); 
		pushClient.setRemoteListener(this);
		ActionManager.init(this, pushClient, this, this);
		initConfig(this,this);
		pushData = new PushInfoStore(this);
		accountStore = new AccountStore(this);
		msgDispatcher = new MsgDispatcher(this, accountStore);
	}

 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as with a sticky restart, does no work and keeps the service sticky.
		if (intent == null)
			return START_STICKY;
		// An intent without "_action" gives -1, which falls to the default branch and is forwarded
		// to the push client.
		int action = intent.getIntExtra("_action", -1);
		switch (action) {
		case 10: {
			if (msgReceiver != null) {
				msgReceiver.onActionHandle(intent.getExtras());
				break;
			}
			// With no bound receiver the class is loaded from the intent on every call; the
			// instance is local, so the msgReceiver field stays null.
			Bundle bundle2 = intent.getExtras();
			String targetClassName = bundle2
					.getString("_receiver_class");
			try {
				if (!TextUtils.isEmpty(targetClassName)) {
					Class<? extends IMsgReceiver> classObj = Class.forName(targetClassName, false,
							SdkService.class.getClassLoader()).asSubclass(IMsgReceiver.class);
					IMsgReceiver msgReceiver = classObj
							.newInstance();
					msgReceiver.setContext(this);
					msgReceiver.onActionHandle(bundle2);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
		case 11:
			// Stops the action manager and asks the system to redeliver this intent if the service
			// is restarted.
			ActionManager.getInstance().stop();
			return START_REDELIVER_INTENT;
		case 13:
			Bundle bundle = null;
			AccountInfo accInfo;
			// The uid is only attached when the account has one; otherwise action 13 is sent with
			// a null bundle.
			if ((accInfo = accountStore.load()).hasUid()) {
				bundle = new Bundle();
				bundle.putLong("_uid", accInfo.getUid());
			}
			pushClient.sendAction(action, bundle);
			break;
		case 14:
			PushInfo pushInfo2 = pushData.load();
			AccountInfo accInfo2 = accountStore.load();
			if (pushInfo2.isRegistered()) {
				// Operator precedence makes this "not bound, or (tags not synced and tags
				// non-empty)": an unbound account always sends its tags, even an empty array,
				// while a bound one only sends pending non-empty tags.
				if (!accInfo2.isBoundTo(pushInfo2.getPushId())
						|| !accInfo2.isTagSynced()
						&& accInfo2.getTags().length != 0)
					sendTags(pushInfo2.getPushId(), accInfo2.getTags());
				// The user bind is skipped only when already bound and there is either no user id
				// or a uid already; for example bound, user id "u1" and no uid still sends a
				// BindUserRequest.
				if (accInfo2.isBoundTo(pushInfo2.getPushId())
						&& (TextUtils.isEmpty(accInfo2.getUserId()) || accInfo2.hasUid()))
					break;
				{
					long pushId = pushInfo2.getPushId();
					String userId = accInfo2.getUserId();
					if (NetworkUtil.isNetworkAvailable(this)) {
						String appId = getString(PushSDK_R$string.sdk_appid());
						String appKey = getString(PushSDK_R$string.sdk_appkey());
						String uDid = String.valueOf(pushId);
						String appDomain = getString(PushSDK_R$string.sdk_app_domain());
						HttpTask pushCommand = new HttpTask(
								new BindUserRequest(
										appId, appKey, uDid, appDomain, userId));
						ipcManager.requestService(pushCommand, false, sendQueue.getBindSerial());
					}
				}
			}

			break;
		case 15: {
			// Reloads the receiver from the stored class name and hands it, or null for an empty
			// name, to the push client.
			String receiverClass = accountStore.load().getReceiverClass();
			try {
				bindReceiver(receiverClass);
				pushClient.setMsgReceiver(msgReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		break;
		case 18: {
			PushInfo pushInfo3 = pushData.load();
			// A separate AccountStore writes the fixed tag ["aa"] before the slot request is
			// built, so the tag is stored even when the network is down.
			AccountStore tagStore = new AccountStore(this);
			AccountInfo tagAccount = tagStore.load();
			tagAccount.setTags(new String[] { "aa" });
			tagStore.save(tagAccount);
			long pushId = pushInfo3.getPushId();
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("tag", "aa");
				object.put("slot", 0);
				array.put(object);
				if (NetworkUtil.isNetworkAvailable(this)) {
					String appId = getString(PushSDK_R$string.sdk_appid());
					String appKey = getString(PushSDK_R$string.sdk_appkey());
					String uDid = String.valueOf(pushId);
					HttpTask pushCommand = new HttpTask(
							new TagSlotRequest(
									appId, appKey, uDid, array));
					ipcManager.requestService(pushCommand, false, sendQueue.getBindSerial());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		case 19:
			PushInfo pushInfo4 = pushData.load();
			sendTags(pushInfo4.getPushId(), new String[] { "bb" });

			break;
		default: {
			// Unknown action codes pass through unchanged with the intent's extras.
			pushClient.sendAction(action, intent.getExtras());
		}
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		pushClient.setMsgReceiver(null);
		ActionManager.getInstance().release();
		ipcManager.stop();
		pushData = null;
		accountStore = null;
		pushClient = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable; clients reach it only through start
		// intents.
		return null;
	}

	@Override
	public final String getClientPermission() {
		return getString(PushSDK_R$string.permission_client());
	}

	@Override
	public final String getServicePermission() {
		return getString(PushSDK_R$string.permission_service());
	}

	private PushClient createConnector(Context ctx) {
		return new PushClient(ctx, this,null);
	}

	@Override
	public final String getProtectServiceAction() {
		return getString(PushSDK_R$string.action_protect_service_start());
	}

	@Override
	public final String getSynAction() {
		return getString(PushSDK_R$string.action_opensdk_syn());
	}

	@Override
	public final RemoteConnector buildConnector(Context ctx) {
		return createConnector(ctx);
	}

	@Override
	public final String getServiceKey() {
		return serviceKey;
	}

	@Override
	public final void setServiceKey(String key) {
		this.serviceKey = key;
	}

	@Override
	public final String getConsultAction() {
		return getString(PushSDK_R$string.action_opensdk_consult());
	}

	@Override
	public final String getAppDomain() {
		return getString(PushSDK_R$string.sdk_app_domain());
	}

	@Override
	public final String getVotePermission() {
		return getString(PushSDK_R$string.permission_vote());
	}

	@Override
	public final String getScheme() {
		return getString(PushSDK_R$string.sdk_scheme());
	}

	@Override
	public final String getVoteAction() {
		return getString(PushSDK_R$string.action_opensdk_vote());
	}

	@Override
	public final String getSchemeUrl() {
		return getString(PushSDK_R$string.sdk_scheme()) + "://"
				+ getString(PushSDK_R$string.sdk_app_domain());
	}
	
 
	@Override
	public final String getReceiverPermission() {
		// Returns the same string resource as getVotePermission.
		return getString(PushSDK_R$string.permission_vote());
	}
	
	@Override
	public final void onRemoteConnected() {
		// Only a non-default provider authority is queried; the cursor is closed whether or not it
		// holds rows.
		String provider = pushClient.getAuthority();
		if(!provider.equals(SdkProviders.DEFAULT_AUTHORITY)){
			Uri uri = Uri.parse("content://" + provider + "/sdk_info");
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if(cursor!=null && cursor.getCount()>0){
				System.out.println("has data!");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		AccountInfo accountInfo = accountStore.load();
		PushInfo pushInfo = pushData.load();
		// A receiver already bound through action 15 is kept; otherwise it is loaded from the
		// stored class name.
		if (msgReceiver == null) {
			String receiverClass = accountInfo.getReceiverClass();
			try {
				bindReceiver(receiverClass);
				pushClient.setMsgReceiver(msgReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		pushClient.setMsgDispatcher(msgDispatcher);
		// For a registered device the offline-message request carries push id, guid, app id, the
		// current time in milliseconds and a row count of 10 as query parameters.
		if (pushInfo.isRegistered() ) {
			String pushId = String.valueOf(pushInfo.getPushId());
			String guid = String.valueOf(accountInfo.getGuid());
			if (NetworkUtil.isNetworkAvailable(this)) {
				String appId = getString(PushSDK_R$string.sdk_appid());
				long lastSyncMills = System.currentTimeMillis();
				HttpTask pushCommand = new HttpTask(
						new OfflineRequest(
								new StringBuilder(
										"http://push.example:8889/pushOffline?cid=")
										.append(pushId)
										.append("&guid=")
										.append(guid)
										.append("&app_id=")
										.append(appId)
										.append("&currentDate=")
										.append(lastSyncMills)
										.append("&row=10").toString()));
				ipcManager.requestService(pushCommand, false, sendQueue.getBindSerial());
			}
		}
		// Sent after every connect, whether or not the offline request was queued.
		pushClient.sendAction(11, null);
	}

	@Override
	public final void onRemoteDisconnected() {
		System.out.println("onRemoteDisConnected");
	}

	private void sendTags(long pushId, String[] tags) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			String appId = getString(PushSDK_R$string.sdk_appid());
			String appKey = getString(PushSDK_R$string.sdk_appkey());
			String uDid = String.valueOf(pushId);
			String appDomain = getString(PushSDK_R$string.sdk_app_domain());
			HttpTask pushCommand = new HttpTask(
					new SendTagsRequest(appId, appKey, uDid, appDomain, tags));

			ipcManager.requestService(pushCommand, false, sendQueue.getBindSerial());
		}
	}

	/**
	 * Ignores a push id that no longer matches the stored one, so changes for an old registration
	 * are not sent.
	 */
	public final void notifyTagChange(long pushId, String[] tags) {
		if (NetworkUtil.isNetworkAvailable(this) && pushData.load().getPushId() == pushId) {
			String appId = getString(PushSDK_R$string.sdk_appid());
			String appKey = getString(PushSDK_R$string.sdk_appkey());
			long uDid = pushId;
			String appDomain = getString(PushSDK_R$string.sdk_app_domain());
			HttpTask pushCommand = new HttpTask(
					new TagChangeRequest(appId, appKey, uDid, appDomain, tags));
			ipcManager.requestService(pushCommand, false, sendQueue.getBindSerial());
		}
	}

	/**
	 * The class is loaded without running its static initialisers; asSubclass throws
	 * ClassCastException when it does not implement IMsgReceiver, and callers catch and print any
	 * failure.
	 */
	private void bindReceiver(String targetClassName) throws Exception {
		if (!TextUtils.isEmpty(targetClassName)) {
			Class<? extends IMsgReceiver> classObj = Class.forName(targetClassName, false,
					SdkService.class.getClassLoader()).asSubclass(IMsgReceiver.class);
			msgReceiver = classObj.newInstance();
			msgReceiver.setContext(this);
		} else
			msgReceiver = null;
	}

	public final void dispatch(Task msg) {
		// Unlike the other requests, this task is queued without the listener's bind serial.
		ipcManager.requestService(msg, false);
	}

}
