/*
 * Callback contract for adding table definitions to a provider configuration.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public interface ITableParam {
	public void configParam(BaseProviderConfig config);
}
