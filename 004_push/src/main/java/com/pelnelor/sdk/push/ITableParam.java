/*
 * Hook that adds table settings to a BaseProviderConfig; MainTableParam implements it.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

/**
 * 简单的Provider配置回调
 */
public interface ITableParam {
    void configParam(BaseProviderConfig config) throws Exception;//放数据库相关配置
}
