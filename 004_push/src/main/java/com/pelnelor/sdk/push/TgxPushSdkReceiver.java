/*
 * Handles vote and table-sync broadcasts from other apps using this SDK. Voting comes from
 * TgxStaticVoteReceiver, supplied with SDKThirdParty and PushVoteProposerAcceptor. synchronous
 * replays an insert, delete or update from the broadcast bundle onto the local sdk_info or
 * x32History table. The content URIs are built from CommonData.SHARE_AUTHORITY, which
 * SdkService.onCreate sets.
 */
package com.pelnelor.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnelor.sdk.push.provider.dao.AppDao;
import com.pelnelor.tina.android.ipc.framework.opensdk.IThirdParty;
import com.pelnelor.tina.android.ipc.framework.opensdk.TgxStaticVoteReceiver;
import com.pelnelor.tina.android.vote.VoteProposerAcceptor;

/**
 * 接收其他APP的投票及数据表同步广播
 */
public class TgxPushSdkReceiver extends TgxStaticVoteReceiver {
	@Override protected IThirdParty getThirdPartyImpl(Context context) {
		return new SDKThirdParty(context);
	}

	@Override protected VoteProposerAcceptor getVoteProposerAcceptor(Context context, IThirdParty tpImpl) {
		return new PushVoteProposerAcceptor(context, new AppDao(context), tpImpl);
	}

	@Override protected void synchronous(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		Bundle b = intent.getExtras();
		String packageName = b.getString("_app_name");
        // Broadcasts without a sender name or from this app's own package are ignored, so this app
        // does not replay its own changes.
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return;
        }

		String path = b.getString("t_path");
		// Only these two table paths are handled; any other path is dropped.
		if("sdk_info".equals(path)){
			handleSdkTable(context, b);
		}else if("x32History".equals(path)){
			handleX32Table(context,b);
		}
	}

	private void handleSdkTable(Context context, Bundle b) {
		// Codes are 0 insert, 1 delete and 2 update; others do nothing. A missing "t_action" reads
		// as 0, so the bundle is treated as an insert.
		int action = b.getInt("t_action");
		String selection = b.getString("t_selection");
		String[] selectionArgs = b.getStringArray("t_selectionArgs");
		ContentValues values = b.getParcelable("t_values");
		Uri CONTENT_URI = Uri.parse("content://" + CommonData.SHARE_AUTHORITY + "/" + "sdk_info");
		switch (action) {
		case 0: // 插入
			context.getContentResolver().insert(CONTENT_URI, values);
			break;
		case 1: // 删除
			context.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
			break;
		case 2: // 更新
			context.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
		default:
			break;
		}
	}
	/**
	 * Same steps as handleSdkTable; only the table path differs.
	 */
	private void handleX32Table(Context context, Bundle b) {
		int action = b.getInt("t_action");
		String selection = b.getString("t_selection");
		String[] selectionArgs = b.getStringArray("t_selectionArgs");
		ContentValues values = b.getParcelable("t_values");
		Uri CONTENT_URI = Uri.parse("content://" + CommonData.SHARE_AUTHORITY + "/" + "x32History");
		switch (action) {
			case 0: // 插入
				context.getContentResolver().insert(CONTENT_URI, values);
				break;
			case 1: // 删除
				context.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
				break;
			case 2: // 更新
				context.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
			default:
				break;
		}
	}
}
