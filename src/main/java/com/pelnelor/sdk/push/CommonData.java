/*
 * Holds process-wide database handles for the SDK. Each getter lazily builds its BaseDbManager
 * once under a class lock. It registers the built-in tables and then every IDbParam passed to
 * init, so parameters supplied after the first build are never applied.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.os.Environment;

import base.tina.external.encrypt.TinaCrypt;

import com.pelnelor.sdk.push.db.core.BaseDbManager;
import com.pelnelor.sdk.push.provider.table.AppTable;
import com.pelnelor.sdk.push.provider.table.SdkTable;
import com.pelnelor.sdk.push.provider.table.X32HistoryTable;

import java.util.List;

@SuppressWarnings("unused")
public class CommonData {
	public static final TinaCrypt crypt = new TinaCrypt();

	/**
	 * Volatile so that the unlocked null check in the getters sees a fully built manager.
	 */
	private static volatile BaseDbManager s_appDb, s_sdkDb;
	private static List<IDbParam> s_param;
	static void init(Context ctx, List<IDbParam> param) {
		s_param = param;
	}

	public static BaseDbManager getAppDb(Context ctx) {
		if (ctx == null) return null;
		if (s_appDb == null) {
			synchronized (CommonData.class) {
				if (s_appDb == null) {
					final BaseDbManager.DbConfig config = new BaseDbManager.DbConfig();
					config.setContext(ctx);
					config.setVersion(Consts.DB_VERSION);
					config.setDbName(Consts.DB_NAME);
					try {
						config.addTable(AppTable.class);
						if (s_param != null) {
							for (IDbParam param : s_param) {
								param.configAppTable(config);
							}
						}
					} catch (Exception e) {
						// Table errors are printed and swallowed; the manager is still created
						// with whatever tables were added before the failure.
						e.printStackTrace();
					}
					s_appDb = BaseDbManager.create(config);
				}
			}
		}

		return s_appDb;
	}

	public static BaseDbManager getSdkDb(Context ctx) {
		if (ctx == null) return null;
		if (s_sdkDb == null) {
			synchronized (CommonData.class) {
				// Only built while external storage is mounted; otherwise null is returned and the
				// next call tries again.
				if (s_sdkDb == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					final BaseDbManager.DbConfig config = new BaseDbManager.DbConfig();
					config.setContext(ctx);
					config.setVersion(Consts.DB_VERSION);
					final String root = Environment.getExternalStorageDirectory().toString();
					// Resolves to the storage root followed by /.data/db.
					final String path = root + Consts.APK_DB_PATH;
					config.setTargetDirectory(path);
					config.setDbName(Consts.DB_NAME);
					try {
						config.addTable(SdkTable.class);
						config.addTable(X32HistoryTable.class);
						if (s_param != null) {
							for (IDbParam param : s_param) {
								param.configSdkTable(config);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					s_sdkDb = BaseDbManager.create(config);
				}
			}
		}

		return s_sdkDb;
	}

	/**
	 * Plain static fields that stay null until assigned; MasterService.providerAuthorities returns
	 * PRIVATE_AUTHORITY as it stands.
	 */
	public static String PRIVATE_AUTHORITY, SHARE_AUTHORITY;
}
