/*
 * Gives table providers a base URI, built from two string resources, that sync broadcasts carry as
 * their intent data.
 */
package com.pelnelor.sdk.push.database;

import android.content.Context;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.tina.android.db.api.provider.BaseTable;

public abstract class BaseSdkProvider extends BaseTable{

    public static String buildBaseUri(Context ctx){
        return ctx.getString(PushSDK_R.string.sdk_scheme())+"://"+ctx.getString(PushSDK_R.string.sdk_app_domain());
    }
}
