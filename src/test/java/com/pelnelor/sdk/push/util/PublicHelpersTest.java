/*
 * Exercises public helpers against Robolectric's shadows: the bitmap loaders on a freshly written
 * PNG and on missing paths, the available size of the data directory, network availability and
 * type, and the device hash. Each test first sets the device state through a shadow or a file,
 * then reads it back through the helper.
 */
package com.pelnelor.sdk.push.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.pelnelor.sdk.push.utils.CommonUtil;
import com.pelnelor.tina.android.db.api.provider.storage.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void bitmapLoadersReadFilesAndReturnNullForMissingOnes() throws Exception {
        File file = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The image is 3 by 2, so a width of 3 and a height of 2 read back show which
            // dimension each loader returned.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(3, PushUtils.loadBitmapFromFile(file.getPath()).getWidth());
        assertEquals(2, CommonUtil.getBitmapFromSDcard(file.getPath()).getHeight());
        // Appending .missing gives a path that does not exist. Every loader must answer null
        // there, and so must the resource loader for id 0 and the asset loader for an absent name.
        String missing = file.getPath() + ".missing";
        assertNull(PushUtils.loadBitmapFromFile(missing));
        assertNull(PushUtils.decodeBitmapFromPath(missing));
        assertNull(CommonUtil.getBitmapFromSDcard(new File(missing)));
        assertNull(CommonUtil.getBitmapFromRes(RuntimeEnvironment.getApplication(), 0));
        assertNull(PushUtils.loadBitmapFromAssets(RuntimeEnvironment.getApplication(), "none.png"));
    }

    @Test
    public void storageSizesAreFreeBlocksTimesBlockSize() {
        // The arguments are 100 total, 20 free and 10 available blocks, and ShadowStatFs uses a
        // fixed block size of 4096, so the available size is 10 × 4096 = 40960.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10 * 4096L, StorageUtils.getDataAvailableSize());
    }

    @Test
    public void networkTypeAndDeviceHashFollowTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkUtil.isNetworkAvailable(context));
        assertEquals(manager.getActiveNetworkInfo().getType(), NetworkUtil.getNetworkType(context));
        // With no active network, availability turns false and the type becomes -1.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable(context));
        assertEquals(-1, NetworkUtil.getNetworkType(context));

        // READ_PHONE_STATE is granted before hashing. Two calls must give the same hash, and the
        // hash must not be empty.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String hash = PushUtils.getDeviceHash(context);
        assertEquals(hash, PushUtils.getDeviceHash(context));
        assertNotEquals(0, hash.length());
    }
}
