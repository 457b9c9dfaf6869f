package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.pelnelor.sdk.push.store.dao.SdkInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TgxPushSdkReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void syncInsert(String fromPackage, long clientIndex) {
        ContentValues values = new ContentValues();
        values.put("domain", "push.example");
        values.put("client_index", clientIndex);
        Intent intent = new Intent(app.getString(PushSDK_R.string.action_opensdk_syn()),
                Uri.parse("tgxpush://push.example"));
        intent.putExtra("_app_name", fromPackage);
        intent.putExtra("t_action", 0);
        intent.putExtra("t_path", "sdk_info");
        intent.putExtra("t_values", values);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(app.getString(PushSDK_R.string.permission_vote()));
        System.out.println("PERM " + app.getPackageManager().checkPermission(app.getString(PushSDK_R.string.permission_vote()), app.getPackageName()) + " " + app.checkPermission(app.getString(PushSDK_R.string.permission_vote()), android.os.Process.myPid(), android.os.Process.myUid()) + " " + org.robolectric.Shadows.shadowOf(app).getRegisteredReceivers().size());
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(app).getRegisteredReceivers()) { System.out.println("W " + w.broadcastReceiver + " " + w.broadcastPermission + " " + w.context + " " + w.intentFilter.countDataSchemes() + " " + w.intentFilter.countDataAuthorities() + " " + w.intentFilter.matchData(intent.getType(), intent.getScheme(), intent.getData()) + " " + w.intentFilter.matchAction(intent.getAction())); }
        app.sendBroadcast(intent, app.getString(PushSDK_R.string.permission_vote()));
        ShadowLooper.idleMainLooper();
        android.database.Cursor c = app.getContentResolver().query(Uri.parse("content://com.pelnelor.sdk.push.tgxpush.Authority/sdk_info"), null, null, null, null); System.out.println("ROWS " + android.database.DatabaseUtils.dumpCursorToString(c));
    }

    @Test
    public void syncFromAnotherPackageChangesSdkInfoOwnPackageDoesNot() {
        syncInsert(app.getPackageName(), 5L);
        assertEquals(-1L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());

        syncInsert("com.other.app", 9L);
        assertEquals(9L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());
    }
}
