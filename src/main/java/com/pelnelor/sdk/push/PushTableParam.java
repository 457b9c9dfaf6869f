/*
 * Registers the app info, SDK info and X32 history provider tables with the provider
 * configuration.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.sdk.push.database.AppInfoProvider;
import com.pelnelor.sdk.push.database.SdkInfoProvider;
import com.pelnelor.sdk.push.database.X32HistoryProvider;
import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public final class PushTableParam implements ITableParam {

	@Override
	public final void configParam(BaseProviderConfig config) {
		config.addNewTable(AppInfoProvider.class);
		config.addNewTable(SdkInfoProvider.class);
		config.addNewTable(X32HistoryProvider.class);
	}

}
