/*
 * Runs one push client connection from connect through login, heartbeat and message
 * acknowledgement. connect schedules a ConnectTask. onConnected sends a hello, and onSessionEvent
 * moves mState from CONNECTED through ENCRYPTING to ENCRYPTED or PLAIN_TEXT, then calls
 * connectedNext. With a saved client index it logs in with X10. Without one it registers, and the
 * reply arrives in x07Logic, which stores the index and logs in. handleResult routes incoming
 * packets by type id to the matching handler, and results go to MasterService as Bundles through
 * sendCommand. Close and connect failure both schedule a reconnect until dispose clears
 * needConnect.
 */
package com.pelnelor.sdk.push.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import base.tina.core.log.Log2;
import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.core.task.timer.TimedTask;
import base.tina.external.io.IoUtil;
import base.tina.external.io.MixUtil;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

import com.pelnelor.client.net.task.ConnectTask;
import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.CryptHolder;
import com.pelnelor.sdk.push.MasterService;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.core.inf.CmdHandler;
import com.pelnelor.sdk.push.core.inf.ImHandler;
import com.pelnelor.sdk.push.core.inf.LogHandler;
import com.pelnelor.sdk.push.core.inf.PushHandler;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.provider.dao.SdkDao;
import com.pelnelor.sdk.push.provider.dao.X32HistoryDao;
import com.pelnelor.sdk.push.util.NetworkUtil;
import com.pelnelor.sdk.push.utils.CommonUtil;
import com.pelnelor.tina.net.client.session.SessionState;
import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.io.handler.EncryptedChannelHandler;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.link.secure.SecureFilter;
import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.net.protocol.packet.command.RegisterPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05AckPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05Packet;
import com.pelnelor.tina.net.protocol.packet.command.X07Packet;
import com.pelnelor.tina.net.protocol.packet.command.X10Packet;
import com.pelnelor.tina.net.protocol.packet.command.X11Packet;
import com.pelnelor.tina.net.protocol.packet.command.X21Packet;
import com.pelnelor.tina.net.protocol.packet.command.X23Packet;
import com.pelnelor.tina.net.protocol.packet.command.X24Packet;
import com.pelnelor.tina.net.protocol.packet.command.X25Packet;
import com.pelnelor.tina.net.protocol.packet.command.X27Packet;
import com.pelnelor.tina.net.protocol.packet.command.X31Packet;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;
import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.push.net.protocol.impl.X102_Ping;
import com.pelnelor.tina.push.net.protocol.impl.XE1_LogUploadCmd;
import com.pelnelor.tina.push.net.protocol.impl.XE5_LogUploadResult;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class Client extends EncryptedChannelHandler implements PushHandler,ImHandler,CmdHandler,LogHandler {

	/**
	 * Owning service: every UI, debug and reconnect request goes through it, and dispose sets it
	 * to null.
	 */
	MasterService mService;
	
	SdkDao mSdkDao;
	X32HistoryDao mX32Dao;
	
	/**
	 * -1 means this device has no client index yet. It is loaded once in the constructor, replaced
	 * by x07Logic and reset to -1 when an X11 login fails.
	 */
	long client_index = -1;
	/**
	 * Only one heartbeat runs at a time, because startHeartBeat cancels the previous one before
	 * replacing it.
	 */
	TimedTask mHeartBeatTask;
	
	/**
	 * Handshake stage; connect and onSessionEvent both branch on it.
	 */
	int mState = SessionState.INIT;
	
	/**
	 * Cleared only by dispose, after which reConnect and updateConsole return early without
	 * touching the nulled service.
	 */
	private boolean needConnect = true;
	
	public Client(String tarAddr,ProtocolHandler 
			transport, MasterService service) {
		super(tarAddr, transport, true);
		
		mService = service;
		mSdkDao = new SdkDao(mService);
		mX32Dao = new X32HistoryDao(mService);
		SdkBean sdkBean = mSdkDao.getBean();
		// A null or disabled bean keeps the index at -1, so the first connectedNext registers
		// instead of logging in.
		if(sdkBean!=null && sdkBean.isEnable())
		{
			client_index = sdkBean.getClientIndex();
		}
	}
	
	public void reConnect()
	{
		if(!needConnect)
			return;
		
		// The service owns the delay, so repeated failures each queue one delayed reconnect.
		mService.scheduleReconnect(Consts.RE_CONNECTION_DELAY);
		updateConsole("reconnect wait...");
	}
	
	/**
	 * When not connected, this queues a ConnectTask. When already encrypted, it goes straight to
	 * login. While still handshaking or encrypting it does nothing, because onSessionEvent finishes
	 * those stages.
	 */
	public void connect()
	{
		if(!isConnected())
		{
			// A new SecureFilter is made for each attempt; the outcome comes back through
			// onConnected or onConnectFailed.
			transport.getScheduler().schedule(new ConnectTask(this,  new SecureFilter()), false);
		}else if(mState==SessionState.ENCRYPTED){
			connectedNext();
		}

	}
	
	private void connectedNext()
	{
		// A known index logs in directly. Otherwise registration runs, and its X07 reply leads to
		// the X10 login in x07Logic.
		if(isCindexEnable())
		{
			mService.sendCommand(Consts.UPDATEUI_SERVICE_SET_DATA, null);
			sendX10Msg();
		}else
		{
			sendX06Msg();
		}
	}
	
	private boolean isCindexEnable()
	{
		return client_index!=-1;
	}

	@Override
	public void onConnected(Session session) {
		
		// The context must be set on the session before anything else, because onSessionEvent casts
		// it to SecureContext.
		SecureContext ctx = new SecureContext();
		ctx.init();
		session.setContext(ctx);
		// The state becomes CONNECTED only after the hello is queued, so onSessionEvent then waits
		// for HELLO_DONE.
		send(session, new HelloPacket());
		mState = SessionState.CONNECTED;
		
		updateConsole("连接成功");
		
	}
	
	@Override
	public void onClosed(Session ioSession)
	{
		updateConsole("连接断开");
		// A closed session and a failed connect both take the same reconnect path.
		reConnect();
	}

	@Override
	public void onConnectFailed(Task task) {
		updateConsole("连接失败");
		reConnect();
	}
	
	@Override
	public void dispose()
	{
		// Clearing needConnect makes updateConsole and reConnect return before they reach the
		// nulled mService.
		super.dispose();
		mService = null;
		mSdkDao = null;
		needConnect = false;
	}
	
	@Override
	public void onSessionEvent(Session ioSession) {

		// Only CONNECTED and ENCRYPTING advance. Change events in any other state are ignored.
		SecureContext ctx = (SecureContext) ioSession.getContext();
		switch(mState)
		{
			case SessionState.CONNECTED:
				// 780: websocket handshake completed
				if(ctx.statusCode == SecureContext.HELLO_DONE)
				{
					send(session, new EncryptRequestPacket());
					mState =  SessionState.ENCRYPTING;
					updateConsole("握手成功,正在加密");
				}
				break;
			case SessionState.ENCRYPTING:
				// An encrypted or a plain outcome both continue to login and heartbeat. Any other
				// state stays in ENCRYPTING until the next change.
				if(ctx.getCryptMode().equals(CryptMode.ENCRYPTED))
				{
					mState = SessionState.ENCRYPTED;
					updateConsole("加密成功");
					connectedNext();
					// The heartbeat starts after the login or registration packet has been sent,
					// in both the encrypted and plain branches.
					startHeartBeat();
				}else if(ctx.getCryptMode().equals(CryptMode.PLAIN))
				{
					mState = SessionState.PLAIN_TEXT;
					updateConsole("服务器关闭加密");
					connectedNext();
					startHeartBeat();
				}
				break;
				default: break;
		}
	}
	
	@Override
	public boolean handleResult(Event result, TaskService service) {
		
		// The superclass gets the event first. Only events it leaves unhandled reach the switch,
		// and the default branch reports them as unhandled again.
		boolean isHandled = super.handleResult(result, service);
		if(!isHandled)
		{
			isHandled = true;
			// Each case casts to one packet class, so the type id must match the class the event
			// really is.
			switch(result.getTypeId())
				{
					case 225:
						xE1Logic((XE1_LogUploadCmd) result);
						break;
					case 229:
						xE5Logic((XE5_LogUploadResult) result);
						break;
					case 5:
						x05Logic((X05Packet) result);
						break;
					case 7:
						x07Logic((X07Packet) result);
						break;
					case 17:
						x11Logic((X11Packet) result);
						break;
					case 259:
						x103Logic((Ack) result);
						break;
					case 33:
						x21Logic((X21Packet) result);
						break;
					case 35:
						x23Logic((X23Packet)result);
						break;
					case 37:
						x25Logic((X25Packet) result);
						break;
					case 39:
						x27Logic((X27Packet) result);
						break;
					case 49:
						x31Logic((X31Packet) result);
						break;
					case 51:
						x33Logic((X33Packet) result);
						break;
				default:
					isHandled = false;
				
			}
		}
		return isHandled;
	}

	@Override
	public void xE1Logic(XE1_LogUploadCmd xe1) {
		
	}

	@Override
	public void xE5Logic(XE5_LogUploadResult xe5) {
		
	}

	@Override
	public void x05Logic(X05Packet x05) {
		updateConsole("receive X07");
		// The ack goes out only when the service accepts the new server URL.
		if(mService.updateServerUrl(x05.getServerUrl()))
		{
			send(session, new X05AckPacket(null));
		}
	}

	@Override
	public void x07Logic(X07Packet x07) {
		updateConsole("receive X07");
		byte[] clientIndexBytes = x07.clientIndex;
		// The index is saved to the bean so the next constructor finds it, and X10 logs in at once
		// on the same connection.
		client_index = CommonUtil.getClientIndex(clientIndexBytes);
		SdkBean bean = mSdkDao.getBean();
		bean.setClientIndex(client_index);
		mSdkDao.saveBean(bean);
		sendX10Msg();
	}

	@Override
	public void x11Logic(X11Packet x11) {
		updateConsole("receive X11: "+ MixUtil.mixIndex(x11.clientIndex) + " dataDelay:" +x11.getDeltaTime() );
		updateConsole("登录: " + x11.status);
		// Any status other than 200 wipes the saved bean and the index, so connectedNext registers
		// again from the start.
		if(x11.status == 200)
		{
			Log2.d("pushsdk", "登录成功");
			mService.sendCommand(Consts.UPDATEUI_SERVICE_SET_DATA, null);
		}else{
			SdkBean sdkBean = mSdkDao.getBean();
			sdkBean.reset();
			client_index = -1;
			mSdkDao.saveBean(sdkBean);
			connectedNext();
		}

	}

	@Override
	public void x103Logic(Ack x103) {
		updateConsole("receive X103");
	}

	@Override
	public void x21Logic(X21Packet x21) {
		updateConsole("已送达服务器! -- x21 local_id:" + x21.localId);
	}

	@Override
	public void x23Logic(X23Packet x23) {
		
		// The id is read, then incremented and saved before the send. For example, stored 7 gives
		// this X24 the id 7 and leaves 8 for the next one.
		SdkBean bean = mSdkDao.getBean();
		X24Packet x24 = new X24Packet();
		x24.localId = bean.getLocalId();
		bean.increaseLocalId();
		mSdkDao.saveBean(bean);
		
		// The source array must be at least as long as msgGuid, or arraycopy throws.
		System.arraycopy(x23.guid, 0, x24.msgGuid, 0, x24.msgGuid.length);
		x24.origin = x23.origin;
		
		String guid = IoUtil.bin2Hex(x23.guid);
		try {
			// A failure while decoding or forwarding is only logged; the X24 below is still sent,
			// so the message is acknowledged either way.
			String txt = new String(x23.payload,x23.charset);
			updateConsole("from" + x23.origin + " recv: "+ txt);
			Bundle bundle = new Bundle();
			bundle.putString("_data",txt);
			bundle.putLong("_origin", x23.origin);
			bundle.putLong("_target", x23.target);
			bundle.putString("_msg_guid", guid);
			mService.sendCommand(Consts.UPDATEUI_SERVICE_IM_DATA, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		send(session, x24);
		updateConsole("确认接收 x23 -- x24 local_id" + x24.localId);
	}

	@Override
	public void x25Logic(X25Packet x25) {
		updateConsole("receive X25, local_id:" +x25.localId);
	}

	@Override
	public void x27Logic(X27Packet x27) {
		String guid = IoUtil.bin2Hex(x27.msgGuid);
		updateConsole("receive X27,guid:" + guid);
	}

	@Override
	public void x31Logic(X31Packet x31) {
		// A null payload produces no X32 and no history entry.
		if(x31.payload!=null)
		{
			try {
				X32Packet x32 = new X32Packet();
				System.arraycopy(x31.guid, 0, x32.msgGuid, 0, x32.msgGuid.length);
				String guid = IoUtil.bin2Hex(x31.guid);
				try {
					String txt = new String(x31.payload,x31.charset);
					Log2.d("pushsdk", "push recv guidX31: " + guid);
					Log2.d("pushsdk", "push recv: " + txt);
					Bundle bundle = new Bundle();
					bundle.putString("_data",txt);
					bundle.putString("_msg_guid", guid);
					mService.sendCommand(Consts.UPDATEUI_SERVICE_PUSH_DATA, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SdkBean bean = mSdkDao.getBean();
				int local_id = bean.getLocalId();
				x32.localId = local_id;
				x32.origin = x31.origin;
				bean.increaseLocalId();
				mSdkDao.saveBean(bean);
				// The X32 is recorded under its local id before sending; x33Logic removes it when
				// the server confirms that id.
				mX32Dao.push(local_id, guid, x32.msgGuid, x31.origin);
				send(session, x32);
				// Resends whatever getX32History returns for this id, but only when a client index
				// is set.
				x32Retry(local_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void x33Logic(X33Packet x33) {
		int local_id = x33.localId;
		Log2.d("pushsdk", "push recv X33 local_id: " + local_id);
		// Removing the entry keeps x32Retry from sending this X32 again.
		mX32Dao.remove(local_id);    	    	   	   	
	}

	@Override
	public void x32Retry(int lastLocalId) {
		if(isCindexEnable())
		{
			ArrayList<X32Packet> x32History = mX32Dao.getX32History(lastLocalId);
			if(x32History!=null && x32History.size()>0)
			{
				for(X32Packet x32 : x32History)
				{
					send(session, x32);
				}
			}
		}
	}
	
	
	private void updateConsole(String msg)
	{
		if(!needConnect)
			return;
		Bundle bundle = new Bundle();
		bundle.putString("_data",msg);
		mService.sendCommand(Consts.UPDATEUI_SERVICE_DEBUG,bundle);
	}
	
	public void sendX06Msg()
	{
		
		// Waits up to ten seconds for a MAC: at most 10 retries of 1000 ms each, blocking the
		// calling thread, and then gives up.
		WifiManager wifiManager = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
		String wifi_mac_s = NetworkUtil.getWifiMacAddress(wifiManager); 
		int retry = 0;
		while(wifi_mac_s==null)
		{
			if(retry++<10)
			{
				SystemClock.sleep(1000);
				wifi_mac_s = NetworkUtil.getWifiMacAddress(wifiManager);
			}else{
				break;
			}
		}
		long wifi_mac = 0;

		// For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" and is parsed as base-16. If no
		// MAC was found, mac stays 0.
		if(wifi_mac_s!=null)
		{
			wifi_mac_s = wifi_mac_s.replaceAll(":", "");
			wifi_mac = Long.parseLong(wifi_mac_s, 16);
		}
		
		// Each registration gets a new random nonce.
		long nonce = new Random().nextLong();
		TelephonyManager tm = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
		
		RegisterPacket x06 = new RegisterPacket();
		// The app id and app key are sent only as SHA-256 hashes of their default-charset bytes.
		x06.appIdHash = CryptHolder.tinaCrypt.sha256(mService.getString(PushSDK_R.string.sdk_appid()).getBytes());
		x06.appKeyHash = CryptHolder.tinaCrypt.sha256(mService.getString(PushSDK_R.string.sdk_appkey()).getBytes());
		x06.nonce = nonce;
		x06.domain = mService.getResources().getString(PushSDK_R.string.sdk_app_domain());
		// Null ids are replaced before padding, so getBytes is never called on null.
		x06.imsi = getIMSI(tm.getSubscriberId()==null? "": tm.getSubscriberId());
		x06.imei = getIMEI(tm.getDeviceId() == null ? "": tm.getDeviceId());
		x06.mac = wifi_mac;
		x06.deviceType = "1";
		
		send(session,x06);
		
	}
	
	private byte[] getIMSI(String imsi)
	{
		// Fixed 16-byte field: shorter input is zero-padded, and longer input is cut. For example,
		// 18 characters keep only the first 16.
		byte[] data = new byte[16];
		System.arraycopy(imsi.getBytes(), 0, data, 0, imsi.length()>16?16:imsi.length());
		return data;
	}
	
	private byte[] getIMEI(String imei)
	{
		// Same fixed-width rule as getIMSI, but with 15 bytes.
		byte[] data = new byte[15];
		System.arraycopy(imei.getBytes(), 0, data, 0, imei.length()>15?15:imei.length());
		return data;
	}

	public void sendX10Msg()
	{
		sendX10Msg(-1);
	}
	
	 /**
	  * Counts X10 sends for the debug line only.
	  */
	 AtomicInteger num = new AtomicInteger(0);
	public void sendX10Msg(long usr_index)
	{
		if(session==null)
			return;
		// -1 and 0 both send a user index of 0; both indexes go through mixToken before sending.
		usr_index = usr_index ==-1 ? 0: usr_index;
		X10Packet x10 = new X10Packet();
		x10.localId = MixUtil.mixToken(usr_index);
		x10.clientIndex = MixUtil.mixToken(client_index);
		send(session, x10);
		updateConsole("CIndex: " +client_index + " ["+this.hashCode()+"]" + "send X10" + " ThreadId:" + Thread.currentThread().getId()+ " :" + ( num.getAndIncrement()) + " time:" + System.currentTimeMillis());
	}
	
	private void startHeartBeat()
	{
		if(mHeartBeatTask!=null && !mHeartBeatTask.isDone())
		{
			mHeartBeatTask.cancel();
		}
		mHeartBeatTask = new TimedTask(Consts.HEART_BEAT_DELAY)
		{
			@Override
			public int getTypeId() {
				// Using hashCode as the type id gives each heartbeat instance its own id.
				return this.hashCode();
			}

			@Override
			protected boolean doTimeMethod() {
				// Returns true, with no ping sent, once the handler is not alive or the session is
				// gone. Otherwise it pings and returns false.
				if(!isAlive() || session ==null || !isConnected())
				{
					return true;
				}else if(session!=null)
				{
					send(session, new X102_Ping(null));
				}
				return false;
			}
		};
		transport.getScheduler().schedule(mHeartBeatTask, false);
	}

}
