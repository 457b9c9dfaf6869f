/*
 * Runs as a remote Android service that carries push messaging between this app, a shared push
 * bridge and the push server. onCreate starts a task queue whose HTTP results go to an
 * HttpTaskListener, builds the PushBridge, registers with OpenSDK, then creates the DAOs and
 * MsgHandle. Intents reach onStartCommand with an integer "_action" code that picks tag upload,
 * uid fetch, receiver setup or slot reporting; unknown codes are forwarded to the bridge. When the
 * bridge reports a remote connection, the service attaches a receiver built by class name, asks
 * for offline push messages and sends command 11. onCreate must run first, since the fields it
 * fills are used without null checks.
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
import base.tina.core.task.infc.ITaskListener;
import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.core.MsgHandle;
import com.pelnelor.sdk.push.core.PushBridge;
import com.pelnelor.sdk.push.db.bean.AppBean;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.http.HttpTaskListener;
import com.pelnelor.sdk.push.http.ImOffMsgGetHttpPlugin;
import com.pelnelor.sdk.push.http.PushOffMsgGetHttpPlugin;
import com.pelnelor.sdk.push.http.PushOffMsgReportHttpPlugin;
import com.pelnelor.sdk.push.http.TagsSetHttpPlugin;
import com.pelnelor.sdk.push.http.TagsSoltHttpPlugin;
import com.pelnelor.sdk.push.http.UidGetHttpPlugin;
import com.pelnelor.sdk.push.provider.dao.AppDao;
import com.pelnelor.sdk.push.provider.dao.SdkDao;
import com.pelnelor.sdk.push.utils.NetUtil;
import com.pelnelor.tina.android.ipc.framework.IBridge;
import com.pelnelor.tina.android.ipc.framework.IBridgeOn;
import com.pelnelor.tina.android.ipc.framework.opensdk.IThirdParty;
import com.pelnelor.tina.android.ipc.framework.opensdk.OpenSDK;
import com.pelnelor.tina.android.log.AndroidPrinter;
import com.pelnelor.tina.android.task.ATaskService;
import com.pelnelor.tina.android.vote.VoteService;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkService extends VoteService implements IBridgeOn, IThirdParty, IBridge<PushBridge> {
	/**
	 * Binding yields no IBinder; callers reach this service through intents handled in
	 * onStartCommand and through the PushBridge.
	 */
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public String actionCPermission() {
		return getString(PushSDK_R.string.permission_client());
	}

	@Override public String actionSPermission() {
		return getString(PushSDK_R.string.permission_service());
	}

	/**
	 * Each call builds a new bridge; onCreate calls it once and keeps the result in mBridge, which
	 * every other method uses.
	 */
	@Override public PushBridge bindBridge(Context ctx) {
		return new PushBridge(ctx, this, null);
	}

	/**
	 * Returned by remoteBootAction; stays null until setBootAction is called.
	 */
	private String mBootAction;

	@Override public boolean isServiceRemote() {
		return true;
	}

	@Override public String remoteBootAction() {
		return mBootAction;
	}

	public void setBootAction(String action) {
		mBootAction = action;
	}

	/**
	 * Assigned in onCreate and nulled in onDestroy, so it is only usable between the two.
	 */
	PushBridge mBridge;

	public PushBridge getBridge() {
		return mBridge;
	}

	@Override public String getConsultResultAction() {
		return getString(PushSDK_R.string.action_opensdk_consult());
	}

	@Override public String getConsultResultAuthority() {
		return getString(PushSDK_R.string.sdk_app_domain());
	}

	@Override public String getConsultResultPermission() {
		return getString(PushSDK_R.string.permission_vote());
	}

	@Override public String getConsultResultScheme() {
		return getString(PushSDK_R.string.sdk_scheme());
	}

	@Override public String getVoteAction() {
		return getString(PushSDK_R.string.action_opensdk_vote());
	}

	@Override public String getVoteData() {
		return getString(PushSDK_R.string.sdk_scheme()) + "://" + getString(PushSDK_R.string.sdk_app_domain());
	}

	@Override public String getVotePermission() {
		return getString(PushSDK_R.string.permission_vote());
	}

	@Override public void onRemoteConnected() {
		doSynDataWithMaster(mBridge.getMasterProviderAuthorities()); // 和主PROVIDER同步
		// 服务连接上了
        AppBean appBean = mAppDao.getBean();
        SdkBean sdkBean = mSdkDao.getBean();
		// The receiver is built only on the first connection and reused after that; if its class
		// cannot be loaded, the error is printed and the bridge keeps its old receiver.
		if (mReceiver == null) {
			String clazz = appBean.getReceiverClass();
			try {
				setReceiver(clazz);
				mBridge.setReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The message handle is set again on every connection, unlike the receiver.
		mBridge.setMsgHandle(mMsgHandle);
        // Offline messages are fetched only when the SDK record is enabled; both ids become
        // strings for the request, for example client index 42 becomes "42".
        if (sdkBean.isEnable()) { // 获取离线消息
            String cindex = String.valueOf(sdkBean.getClientIndex());
            String lastPushMsgId = String.valueOf(appBean.getLastPushGuid());
            getPushOffMsg(cindex, lastPushMsgId);
        }
        // Sent last, so the bridge already holds the receiver and message handle when it gets
        // command 11.
        mBridge.sendCMD(11, null); // 通知服务开始工作
    }

	@Override public void onRemoteConnectedEx() {

	}

	@Override public void onRemoteDisConnected() {
		System.out.println("onRemoteDisConnected");
	}

	/**
	 * Queue for every HTTP task; started in onCreate and stopped in onDestroy.
	 */
	ATaskService mAService;
	private IMsgReceiver mReceiver;
	private SdkDao mSdkDao;
	private AppDao mAppDao;
	private MsgHandle mMsgHandle;

	public MsgHandle getMsgHandle() {
		return mMsgHandle;
	}

	public AppDao getAppDao() {
		return mAppDao;
	}

	@Override public void onCreate() {
		super.onCreate();
		AndroidPrinter.createByService(this, false);
		// Both authorities become the package name plus ".tgxpush.Authority"; doSynDataWithMaster
		// compares against the same string, and TgxPushSdkReceiver builds its content URIs from
		// SHARE_AUTHORITY.
		CommonData.SHARE_AUTHORITY = CommonData.PRIVATE_AUTHORITY = getPackageName()+".tgxpush.Authority";
		mAService = new ATaskService();
		// One listener acts as both result listener and recycler, and its bind serial goes with
		// every HTTP request made below.
		mHttpTasListener =  new HttpTaskListener(this);
		mAService.addListener(mHttpTasListener);
		mAService.setRecycle(mHttpTasListener);
		mAService.startAService(getApplicationContext());
		// The bridge must exist before OpenSDK.buildSdk receives it.
		mBridge = bindBridge(this);
		mBridge.changeIBridgeOn(this);
		OpenSDK.buildSdk(getApplicationContext(), mBridge, this, this);
		// DAOs and MsgHandle are created only after the bridge and OpenSDK are set up.
		initData();
	}

	private void initData() {
		setIThirdPartyAndIBridge(this, this);
		mSdkDao = new SdkDao(this);
		mAppDao = new AppDao(this);

		// MsgHandle shares this service's AppDao instance.
		mMsgHandle = new MsgHandle(this,mAppDao);
	}

	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing "_action" gives -1, which reaches the default branch and is forwarded to
			// the bridge.
			int cmd = intent.getIntExtra("_action", -1);
			switch (cmd) {
			case 11: // 开始工作
				System.out.println("ACTION_START_WORK");
				OpenSDK.getInstance().startVote();
				// Only this case asks for redelivery; every other path returns START_STICKY.
				return START_REDELIVER_INTENT;
			case 13: {
				Bundle b = null;
				AppBean appBean = mAppDao.getBean();
				// The bundle stays null when the app record is not enabled, so the bridge gets
				// command 13 without a uid.
				if (appBean.isEnable()) {
					b = new Bundle();
					b.putLong("_uid", appBean.getUid());
				}

				mBridge.sendCMD(13, b);
				break;
			}
			case 14: { // 初始化注册
				// 读取数据库，获取客户端当前状态
				SdkBean sdkBean = mSdkDao.getBean();
				AppBean appBean = mAppDao.getBean();
				// Tags are resent when the stored client index differs from the SDK's, or when
				// tags exist but were never submitted. The index is saved first so the next check
				// finds them equal. Example: app index 5 and SDK index 7 save 7, then call
				// setTags(7, tags).
				if (sdkBean.isEnable()) { // 客户端已注册
					// 判断标签数据是否同步
					if (!appBean.isClientSame(sdkBean.getClientIndex()) || !appBean.isTagSubmit() && !(appBean.getTags().length == 0)) {
						// 本地标签 与 服务器的标签不一致，已经设置却没有设置成功,要重新设置
						appBean.setClientIndex(sdkBean.getClientIndex());
						mAppDao.saveBean(appBean);
						setTags(sdkBean.getClientIndex(), appBean.getTags());
					}
					// 判断UID
					if (appBean.isClientSame(sdkBean.getClientIndex())  // 非同一个客户端需要重新获取uid
					    && (TextUtils.isEmpty(appBean.getTuid()) || appBean.isEnable()))
					{
						// 无需重新获取uid
					} else {
						// Reached when the client index differs, or when the index matches but a
						// third-party uid is set and the app record is not enabled. Example: same
						// index, tuid "abc", not enabled, so the uid is fetched.
						getUid(sdkBean.getClientIndex(), appBean.getTuid());
					}
				}
				break;
			}
			case 19: {
				String[] tags = mAppDao.getBean().getTags();
				SdkBean sdkBean = mSdkDao.getBean();
				setTags(sdkBean.getClientIndex(), tags);
				break;
			}
			case 18://TAGS_SLOT
				// Every stored tag is reported with slot 2, for example tags ["a"] give
				// [{"tag":"a","slot":2}]; this case reads through a new AppDao instead of mAppDao.
				SdkBean sdkBean = mSdkDao.getBean();
				AppDao appDao = new AppDao(this);
				AppBean appBean = appDao.getBean();

				long cindex =sdkBean.getClientIndex();
				JSONArray tagsSolt = new JSONArray();
				try {
					for (String tag : appBean.getTags()) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("tag",tag);
						jsonObject.put("slot",2);
						tagsSolt.put(jsonObject);
					}
					// A JSONException skips the whole report, so nothing partial is sent.
					tagsSlot(cindex, tagsSolt);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 15: { // 设置消息监听器
				AppBean appBean2 = mAppDao.getBean();
				String clazz = appBean2.getReceiverClass();
				
				try {
					setReceiver(clazz);
					mBridge.setReceiver(mReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 10: {
				// An attached receiver handles the extras itself; otherwise a one-off receiver is
				// built from "_receiver_class" in the extras and dropped after handling.
				if(mReceiver!=null){
					mReceiver.onActionHandle(intent.getExtras());
					break;
				}
				
				Bundle bundle = intent.getExtras();
				String clazz = bundle.getString("_receiver_class");
				try {
					if(!TextUtils.isEmpty(clazz)){
						IMsgReceiver receiver = (IMsgReceiver) Class.forName(clazz).newInstance();
						receiver.setContext(this);
						receiver.onActionHandle(bundle);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			default:
				// Unrecognized codes go to the bridge unchanged, with the intent's extras.
				mBridge.sendCMD(cmd, intent.getExtras());
				break;
			}
		}
		return START_STICKY;
	}

	@Override public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override public void onDestroy() {
		// The receiver is detached before OpenSDK is told to terminate and the task queue stops.
		mBridge.setReceiver(null);
		OpenSDK.getInstance().beforeTerminate();
		mAService.stopAService();
		mSdkDao = null;
		mAppDao = null;
		mBridge = null;
		super.onDestroy();
	}

	@Override public int getVersionCode() {
		return 1;
	}

	@Override public String getSynchronousAction() {
		return getString(PushSDK_R.string.action_opensdk_syn());
	}

	private void doSynDataWithMaster(String masterProviderAuthorities){
		// Nothing to sync when the master authority is this app's own.
		if(masterProviderAuthorities.equals(getPackageName()+".tgxpush.Authority")){
			return;
		}
		Uri uri = Uri.parse("content://" + masterProviderAuthorities + "/sdk_info");
		// The query only checks whether sdk_info has rows and logs it; no data is copied. A null
		// cursor is allowed.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			System.out.println("has data!");
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	
	/**
	 * 设置标签
	 * 
	 * @param cindex
	 * @param tags
	 */
	public void setTags(long cindex, String[] tags) {
		// Offline calls are dropped silently with no retry; every request helper below works the
		// same way.
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		String appid = getString(PushSDK_R.string.sdk_appid());
		String appkey = getString(PushSDK_R.string.sdk_appkey());
		String domain = getString(PushSDK_R.string.sdk_app_domain());

		// The bind serial routes the result back to mHttpTasListener.
		mAService.requestService(new HttpTask(new TagsSetHttpPlugin(appid, appkey, String.valueOf(cindex), domain, tags)), false, mHttpTasListener.getBindSerial());

	}

	/**
	 * 获取uid
	 * 
	 * @param tuid 第三方uid
	 */
	public void getUid(long cindex, String tuid) {
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		String appid = getString(PushSDK_R.string.sdk_appid());
		String appkey = getString(PushSDK_R.string.sdk_appkey());
		String domain = getString(PushSDK_R.string.sdk_app_domain());

		mAService.requestService(new HttpTask(new UidGetHttpPlugin(appid, appkey, String.valueOf(cindex), domain, tuid)), false, mHttpTasListener.getBindSerial());

	}

	/**
	 * 获取离线推送消息
	 *  @param cindex 客户端id
	 * @param lastMsgId
	 */
	public void getPushOffMsg(String  cindex,String lastMsgId) {
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		String appid = getString(PushSDK_R.string.sdk_appid());
		// The current time goes into the request URL with the ids.
		long now = System.currentTimeMillis();
		mAService.requestService(
				new HttpTask(new PushOffMsgGetHttpPlugin(PushOffMsgGetHttpPlugin.URL(
							cindex, lastMsgId, appid, now))), false, mHttpTasListener.getBindSerial());
	}
	/**
	 * 上报槽位
	 * @param cindex
	 * @param tagsSlot
	 */
	public void tagsSlot(long cindex, JSONArray tagsSlot){
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		String appid = getString(PushSDK_R.string.sdk_appid());
		String appkey = getString(PushSDK_R.string.sdk_appkey());
		mAService.requestService(new HttpTask(new TagsSoltHttpPlugin(appid, appkey, String.valueOf(cindex), tagsSlot)), false, mHttpTasListener.getBindSerial());
	}

	/**
	 * 获取离线IM消息
	 * @param uid
	 * @param lastMsgId
	 */
	public void getImOffMsg(String uid,String lastMsgId){
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		String appid = getString(PushSDK_R.string.sdk_appid());
		mAService.requestService(new HttpTask(new ImOffMsgGetHttpPlugin(ImOffMsgGetHttpPlugin.URL(uid,lastMsgId,appid))), false, mHttpTasListener.getBindSerial());
	}

	/**
	 * 上报离线推送消息
	 * @param cindex
	 * @param guids
	 */
	public void reportPushOffLine(long cindex,String[] guids){
		if (!NetUtil.isNetworkAvailable(this)) {
			return;
		}
		SdkBean sdkBean = mSdkDao.getBean();
		// A report for a client index other than the stored one is dropped.
		if(sdkBean!=null&&sdkBean.getClientIndex()==cindex){
			String appid = getString(PushSDK_R.string.sdk_appid());
			String appkey = getString(PushSDK_R.string.sdk_appkey());
			String domain = getString(PushSDK_R.string.sdk_app_domain());

			mAService.requestService(new HttpTask(new PushOffMsgReportHttpPlugin(appid,appkey,cindex,domain,guids)), false, mHttpTasListener.getBindSerial());
		}
	}

	/**
	 * An empty name clears mReceiver. Otherwise the class needs a no-argument constructor, and if
	 * loading throws, mReceiver keeps its previous value.
	 */
	private void setReceiver(String clazz) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException {
		if (!TextUtils.isEmpty(clazz)) {
			mReceiver = (IMsgReceiver) Class.forName(clazz).newInstance();
			mReceiver.setContext(this);
		}else{
			mReceiver = null;
		}
	}
	
	/**
	 * Queues the task without the listener's bind serial, unlike the request helpers.
	 */
	public void addTask(Task task){
		mAService.requestService(task, false);
	}
	
	public String getOwnBootAction(){
		return getString(PushSDK_R.string.action_protect_service_start());
	}
	/**
	 * 任务回收监听器
	 */
	ITaskListener mHttpTasListener;
	
	
	
}
