/*
 * Hook, passed to PushAPI.init, that adds app tables to the SDK's two databases.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.sdk.push.db.core.BaseDbManager;

public interface IDbParam {
	/**
	 * 配置 App 数据库
	 */
	void configAppTable(BaseDbManager.DbConfig param) throws Exception;

	/**
	 * 配置 SDK 数据库
	 */
	void configSdkTable(BaseDbManager.DbConfig param) throws Exception;
}
