/*
 * Gathers static helpers for the push SDK: the content URI of the SDK's provider for the host
 * package, conversion between JSON arrays and string arrays or TagEntity lists, bitmap loading
 * from files or assets, and a device hash. The methods share no state and can be called in any
 * order. Most failures are logged and turned into an empty array, an empty list or null instead of
 * an exception, while tagsToJsonArray passes JSONException on to its caller. parseTags parses the
 * text and hands the array to parseTagList.
 */
package com.pelnelor.sdk.push.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import base.tina.core.log.Log2;
import base.tina.external.io.IoUtil;

import com.pelnelor.sdk.push.CryptHolder;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.db.bean.TagEntity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtils {
    /**
     * For example, package "com.example.app" gives "com.example.app.tgxpush.Authority", so each
     * host package gets a distinct authority.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".tgxpush.Authority";
    }


    public static Uri buildUri(Context context, String path) {
        StringBuilder builder = new StringBuilder();
        builder.append("content://").append(getAuthority(context)).append("/").append(path);
        return Uri.parse(builder.toString());
    }


    public static JSONArray toJsonArray(String[] stringArray) {
        JSONArray array = new JSONArray();
        // Element order is kept, so toStringArray on the result gives these strings back in the
        // same order.
        for (String item : stringArray) {
            array.put(item);
        }
        return array;
    }


    /**
     * Any unreadable element discards the whole result and yields an empty array, never a partial
     * one.
     */
    public static String[] toStringArray(JSONArray array) {
        int length = array.length();
        String[] stringArray = new String[length];
        try {
            for (int i = 0; i < length; i++) {
                stringArray[i] = array.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            stringArray = new String[0];
        }
        return stringArray;
    }


    /**
     * Each TagEntity appends itself to the array. An element that is not a TagEntity throws
     * ClassCastException.
     */
    public static JSONArray tagsToJsonArray(List tags) throws JSONException {
        JSONArray array = new JSONArray();
        Iterator iterator = tags.iterator();
        while (iterator.hasNext()) {
            TagEntity tag = (TagEntity) iterator.next();
            // The entity chooses what it appends; saveAppInfo turns the finished array into text
            // with toString and stores it in the tags column.
            tag.addEntity(array);
        }
        return array;
    }


    /**
     * Malformed JSON yields an empty list instead of an exception.
     */
    public static List parseTags(String json) {
        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList(0);
        }
        return parseTagList(array);
    }


    /**
     * One bad element discards every tag parsed so far and yields an empty list.
     */
    private static List parseTagList(JSONArray array) {
        List list = null;
        int length = array.length();
        list = new ArrayList();
        try {
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                TagEntity entity = TagEntity.new4Json(item);
                list.add(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = new ArrayList(0);
        }
        return list;
    }


    /**
     * Returns null for an empty path, a missing or unreadable file, or a failed decode.
     */
    public static Bitmap loadBitmapFromFile(String path) {
        Log2.debug("pushsdk", "@@ path:" + path);
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                // The file is checked before decoding, so a missing or unreadable file returns
                // null without a decode attempt.
                if (file.exists() && file.canRead()) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    /**
     * Returns null for an empty path, a missing asset or a failed decode.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String path) {
        Log2.debug("pushsdk", "@@ path: " + path);
        Bitmap ret = null;
        if (!TextUtils.isEmpty(path)) {
            // try-with-resources closes the asset stream even when decoding throws; a missing
            // asset makes open throw, which is caught below and leaves the result null.
            try (InputStream in = context.getAssets().open(path)) {
                ret = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Gives the same results as loadBitmapFromFile, using early returns instead of nested checks.
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        Log2.debug("pushsdk", "@@ path:"+ path);
        Bitmap bm = null;
        if (TextUtils.isEmpty(path)) {
            return bm;
        }
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) {
                return bm;
            }
            bm = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Gives the same results as loadBitmapFromAssets, and the stream is closed in every case.
     */
    public static Bitmap decodeBitmapFromAssets(Context context,String path) {
        Log2.debug("pushsdk","@@ path: "+ path);
        Bitmap bm = null;
        if (TextUtils.isEmpty(path)) {
            return bm;
        }
        try (InputStream inputStream = context.getAssets().open(path)) {
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Hashes the MAC address, subscriber id, device id and app domain into a hex SHA-256 string.
     */
    public static String getDeviceHash(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String mac = NetworkUtil.getWifiMacAddress(wifi);
        int count = 0;
        // With no MAC this retries up to ten times, sleeping one second each time, so the caller
        // can block for about ten seconds; the retries read the MAC straight from WifiManager's
        // connection info, not through NetworkUtil.
        while (mac == null && count++ < 10) {
            SystemClock.sleep(1000);
            mac = wifi.getConnectionInfo().getMacAddress();
        }
        long id = 0;
        if (mac != null) {
            // Colons are removed and the hex digits are read as one number; for example,
            // 00:11:22:33:44:55 becomes 0x001122334455 = 73588229205. With no MAC the value stays
            // 0.
            id = Long.parseLong(mac.replaceAll(":", ""), 16);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String imsi = tm.getSubscriberId();
        String imei = tm.getDeviceId();
        StringBuilder sb = new StringBuilder();
          
        // The pieces are joined with no separator, and StringBuilder appends a null subscriber or
        // device id as the text "null". The bytes use the platform default charset before hashing.
        sb.append(id).append(imsi).append(imei).append(context.getResources().getString(PushSDK_R.string.sdk_app_domain()));
        return IoUtil.bin2Hex(CryptHolder.tinaCrypt.sha256(sb.toString().getBytes()));
    }

}
