/*
 * Receives broadcast actions and turns their extras into insert, delete or update calls on the
 * sdk_info table of the SDK's own content provider, while the config and handler it builds come
 * from the SDK classes.
 */
package com.pelnelor.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnelor.sdk.push.database.store.AccountStore;
import com.pelnelor.tina.android.ipc.framework.a.ActionConfig;
import com.pelnelor.tina.android.ipc.framework.a.ActionReceiver;
import com.pelnelor.tina.android.service.ActionHandler;

public class TgxPushSdkReceiver extends ActionReceiver {

	@Override
	protected final ActionConfig createConfig(Context ctx) {
		return new SdkActionConfig(ctx);
	}

	@Override
	protected final ActionHandler createHandler(Context ctx, ActionConfig iConfig) {
		return new SdkActionHandler(ctx,
				new AccountStore(ctx), iConfig);
	}

	@Override
	protected final void handleAction(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null)
			return;
		Bundle bundle = intent.getExtras();
		// Bundle.getInt returns 0 for a missing key, so an intent without "t_action" is treated as
		// an insert; codes other than 0, 1 and 2 do nothing.
		int action = bundle.getInt("t_action");
		String path = bundle.getString("t_path");
		String selection = bundle.getString("t_selection");
		String[] selectionArgs = bundle.getStringArray("t_selectionArgs");
		ContentValues values = bundle.getParcelable("t_values");
		Uri uri = Uri.parse("content://" + SdkProviders.AUTHORITY + "/sdk_info");
		switch (action) {
		case 0:
			context.getContentResolver().insert(uri, values);
			break;
		case 1:
			context.getContentResolver().delete(uri, selection, selectionArgs);
			break;
		case 2:
			context.getContentResolver()
					.update(uri, values, selection, selectionArgs);
			break;

		}
	}

}
