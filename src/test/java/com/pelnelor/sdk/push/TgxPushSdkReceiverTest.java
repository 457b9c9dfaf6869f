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
        app.sendBroadcast(intent, app.getString(PushSDK_R.string.permission_vote()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncFromAnotherPackageChangesSdkInfoOwnPackageDoesNot() {
        PushHost.install(app);
        syncInsert(app.getPackageName(), 5L);
        assertEquals(-1L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());

        syncInsert("com.other.app", 9L);
        assertEquals(9L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());
    }
}
