/*
 * Static entry points an app calls to drive the push SDK. Settings such as tags, tuid and receiver
 * class are read-modify-write updates of the single AppBean held by AppDao. Commands are intents
 * to SdkService that carry an action code under BUNDLE_KEY_ACTION. init must come before the first
 * database use, since CommonData reads the parameters only when it first builds each database.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.pelnelor.sdk.push.db.bean.AppBean;
import com.pelnelor.sdk.push.provider.dao.AppDao;

import java.util.List;

/**
 * 对外SDK调用接口，必须在App启动时调用
 */
@SuppressWarnings("all")
public class PushAPI {
	/**
	 * 注意必须在SDK环境初始化后调用，否则使用默认SQL
	 */
	public static final void init(Context ctx, List<IDbParam> param) {
		CommonData.init(ctx, param);
	}


	/**
	 * APP启动时一定要调用
	 */
	public static final void startWork(Context context) {
		// startService creates the service if it is not running, then delivers the action code to
		// it.
		Intent curve = new Intent(context, SdkService.class);
		curve.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_START_WORK);
		context.startService(curve);
	}

	/**
	 * 带入Receiver时可调用可不调用，不带Receiver无效果
	 */
	public static final void stopWork(Context context) {
		// The receiver class is cleared and saved before the service is stopped.
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		bean.setReceiverClass(null);
		dao.saveBean(bean);
		Intent curve = new Intent(context, SdkService.class);
		context.stopService(curve);
	}

	/**
	 * 标签数据过周检测
	 */
	public static final void tagsSlot(Context context) {
		Intent curve = new Intent(context, SdkService.class);
		curve.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_TAGS_SLOT);
		context.startService(curve);
	}

	/**
	 * 标签数据主动过周
	 */
	public static final void addTag(Context context) {
		Intent curve = new Intent(context, SdkService.class);
		curve.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_ADD_TAG);
		context.startService(curve);
	}


	/**
	 * SDK标签设置
	 * @param tags  eg: new String[]{"0"} 拥有标签id为“0”的数据 ，服务器端发送数据给这些数据
	 */
	public static final void setTags(Context context, String[] tags) {
		// Only persists the tags; no intent is sent, so nothing here tells the running service
		// about the change.
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		bean.setTags(tags);
		dao.saveBean(bean);
	}


	public static final String[] getTags(Context context) {
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		return bean.getTags();
	}


	/**
	 * SDK外部唯一识别ID（自定义）
	 */
	public static final void setTuid(Context context, String tuid) {
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		bean.setTuid(tuid);
		dao.saveBean(bean);
	}


	public static final String getTuid(Context context) {
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		return bean.getTuid();
	}


	/**
	 * 消息接收注册
	 */
	public static final void registerReceiver(Context context, Class<? extends IMsgReceiver> clzz) {
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		// Stores the class name, not the class; clzz must be non-null because getName is called on
		// it.
		bean.setReceiverClass(clzz.getName());
		dao.saveBean(bean);
	}


	/**
	 * 消息解注册（注意stopWork已经带了该效果）
	 */
	public static final void unRegisterReceiver(Context context) {//解注册
		AppDao dao = new AppDao(context);
		AppBean bean = dao.getBean();
		bean.setReceiverClass(null);
		dao.saveBean(bean);
		Intent curve = new Intent(context, SdkService.class);
		// Unlike registerReceiver, this also sends ACTION_SET_RECEIVER to SdkService after saving.
		curve.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_SET_RECEIVER);
		context.startService(curve);
	}
}
