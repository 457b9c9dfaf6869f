/*
 * Base class for tables that announce each change by broadcast. It takes the broadcast's action,
 * data URI and receiver permission from string resources. Subclasses fill in the bundle keys and
 * action codes declared here.
 */
package com.pelnelor.sdk.push.provider.table;

import android.content.Context;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.tina.android.db.api.provider.BaseTable;

public abstract class BaseSynchronousTable extends BaseTable{

	public static final int ACTION_INSERT = 0;
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_QUERY = 3;
	
	public static final String KEY_ACTION = "t_action";
	public static final String KEY_SELECTION = "t_selection";
	public static final String KEY_SELECTION_ARGS = "t_selectionArgs";
	public static final String KEY_VALUES = "t_values";
	public static final String KEY_PATH = "t_path";
	
	public String getVoteData(Context context) {
		return context.getString(PushSDK_R.string.sdk_scheme())+"://"+context.getString(PushSDK_R.string.sdk_app_domain());
	}

	public String getVotePermission(Context context) {
		return context.getString(PushSDK_R.string.permission_vote());
	}

	public String getSynchronousAction(Context context) {
		return context.getString(PushSDK_R.string.action_opensdk_syn());
	}

}
