/*
 * Tests how the SDK's broadcast receiver reacts to sync and vote broadcasts and to package
 * removal, sending the intents by hand under Robolectric and running the main looper so that they
 * are delivered before each assertion. syncInsert forges an sdk_info insert that carries a client
 * index, and the first test shows that only a sync from another package changes the stored index.
 * vote sends a vote message by number. removed sends a package removal and reports whether vote
 * message 5 went out. The second test uses both to follow which service action the SdkService
 * helper picks.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.tina.android.ipc.framework.boot.ConsultManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TgxPushSdkReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a sync broadcast with t_action 0 on path sdk_info, as if fromPackage had inserted the
     * row. It is sent under the vote permission, and idling the main looper delivers it before the
     * caller reads the store.
     */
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
        // A sync under this app's own package leaves the client index at -1, so the 5 is dropped;
        // the same sync from com.other.app stores 9.
        assertEquals(-1L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());

        syncInsert("com.other.app", 9L);
        assertEquals(9L, new SdkInfoDao(app).loadSdkInfo().getClientIndex());
    }

    /**
     * _action carries the vote message number, _app_name the package it concerns and _boot_action
     * that package's service action, which is null for message 5.
     */
    private void vote(int action, String appName, String bootAction) {
        Intent intent = new Intent(app.getString(PushSDK_R.string.action_opensdk_vote()),
                Uri.parse("tgxpush://push.example"));
        intent.putExtra("_action", action);
        intent.putExtra("_app_name", appName);
        intent.putExtra("_boot_action", bootAction);
        app.sendBroadcast(intent, app.getString(PushSDK_R.string.permission_vote()));
        ShadowLooper.idleMainLooper();
    }

    /** Whether the removal of the package sent vote message 5. */
    private boolean removed(String pkg) {
        // Earlier broadcasts are cleared, so only those caused by this removal are inspected. The
        // looper then runs two seconds of simulated time, so that work the receiver posts with a
        // delay inside that window also runs.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getIntExtra("_action", -1) == 5) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void removalOfTheMasterHostVotesAgain() throws Exception {
        PushHost.install(app);
        // Sets ConsultManager's static instance to null by reflection, so the test starts without
        // the instance an earlier test may have left behind.
        Field instance = ConsultManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // vote message 5 where no SdkService runs: this app starts its work, which votes
        vote(5, "com.other.app", null);
        // Reacting to vote 5, this app starts its own work: the next started service carries
        // _action 11.
        assertEquals(11, shadowOf(app).getNextStartedService().getIntExtra("_action", -1));

        // SdkService is built and created directly, so its currentAction can be read after each
        // broadcast.
        SdkService sdk = Robolectric.buildService(SdkService.class).create().get();
        String other = "com.other.app.action.PROTECT_SERVICE_START";
        String own = app.getPackageName() + ".action.PROTECT_SERVICE_START";
        // the other app's master service, as its manifest declares it
        ComponentName master = new ComponentName("com.other.app", MasterService.class.getName());
        // Registers com.other.app's master service with an intent filter for its boot action, so
        // that the action resolves. Both actions are declared unbindable, so any bind fails at
        // once, and the test checks only which action the helper chose.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(master);
        shadowOf(app.getPackageManager()).addIntentFilterForService(master, new IntentFilter(other));
        shadowOf(app).declareActionUnbindable(other);
        shadowOf(app).declareActionUnbindable(own);
        // vote message 4 elected another app: its boot action reaches the helper
        vote(4, "com.other.app", other);
        assertEquals(other, sdk.currentAction());
        // a removed package that does not prefix the bound action starts no vote
        assertFalse(removed("com.another.app"));
        assertEquals(other, sdk.currentAction());
        // the master's host removed: vote message 5, the remaining app (this one) is elected
        assertTrue(removed("com.other.app"));
        assertEquals(own, sdk.currentAction());
    }
}
