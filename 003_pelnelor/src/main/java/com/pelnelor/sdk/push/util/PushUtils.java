/*
 * Static helpers for the push SDK. They build content URIs under an authority taken from the host
 * package name, convert string arrays and tag lists to and from JSON arrays, decode bitmaps from a
 * file path or the app's assets, and hash device identifiers into a hex string. No method keeps
 * state. Parse and decode failures print their stack trace and are swallowed, so callers get an
 * empty array or list, or a null bitmap, instead of an exception.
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

import base.tina.core.log.Logger;
import base.tina.external.io.IoUtil;

import com.pelnelor.sdk.push.PushSDK_R$string;
import com.pelnelor.sdk.push.SecurityUtil;
import com.pelnelor.sdk.push.db.bean.TagEntity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class PushUtils {

    private static final String TAG = "pushsdk";
    
    /**
     * The authority is the host app's package name plus a fixed suffix, so each app embedding the
     * SDK gets its own; e.g. package com.example.app yields com.example.app.tgxpush.Authority.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName()+".tgxpush.Authority";
    }
    
    public static Uri buildContentUri(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append("content://").append(getAuthority(context)).append("/").append(path);
        return Uri.parse(sb.toString());
    }

    public static JSONArray stringArrayToJson(String[] input) {
        JSONArray jArray = new JSONArray();
        for (String item : input) {
            jArray.put(item);
        }
        return jArray;
    }
    /**
     * If any element can't be read as a string, the partly filled result is dropped and an empty
     * array is returned instead.
     */
    public static String[] jsonToStringArray(JSONArray jArray) {
        int len = jArray.length();
        String[] result = new String[len];
        try {
            for (int i = 0; i < len; i++) {
                result[i] = jArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new String[0];
        }
        return result;
    }
    
    /**
     * Each TagEntity appends its own JSON form to the shared array, so the output order follows
     * the list order.
     */
    public static JSONArray tagsToJson(List<TagEntity> tags) {
        JSONArray jArray = new JSONArray();
        for (TagEntity tag : tags) {
            tag.addEntity(jArray);
        }
        return jArray;
    }
    
    /**
     * Malformed JSON yields an empty list rather than null, so callers can iterate the result
     * without a null check.
     */
    public static List<TagEntity> parseTags(String json) {
        try {
            JSONArray jArray = new JSONArray(json);
            return jsonToTags(jArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<TagEntity>(0);
        }
    }

    /**
     * A single element that is not a JSON object discards every tag parsed so far, and the method
     * returns an empty list.
     */
    private static List<TagEntity> jsonToTags(JSONArray jArray) {
        int len = jArray.length();
        List<TagEntity> result = new ArrayList<TagEntity>();
        try {
            for (int i = 0; i < len; i++) {
                result.add(TagEntity.new4Json(jArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<TagEntity>(0);
        }
        return result;
    }

    /**
     * Returns null for an empty path, a missing or unreadable file, or any exception;
     * BitmapFactory also returns null for data it can't decode.
     */
    public static Bitmap decodeBitmapFromPath(String path) {
        Logger.debug(TAG, "@@ path:"+ path);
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

    public static Bitmap decodeBitmapFromAssets(Context context,String path) {
        Logger.debug(TAG,"@@ path: "+ path);
        Bitmap bm = null;
        if (TextUtils.isEmpty(path)) {
            return bm;
        }
        // try-with-resources closes the asset stream even when decoding throws.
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
        String mac = WifiUtils.getMacAddress(wifi);
        int count = 0;
        // With no MAC, the connection info is polled up to 10 more times, one second apart, so
        // this call can block its thread for about ten seconds.
        while (mac == null && count++ < 10) {
            SystemClock.sleep(1000);
            mac = wifi.getConnectionInfo().getMacAddress();
        }
        long id = 0;
        if (mac != null) {
            // Colons are stripped and the rest is parsed as one hex number, e.g. 00:11:22:33:44:55
            // gives 73588229205. With no MAC the id stays 0.
            id = Long.parseLong(mac.replaceAll(":", ""), 16);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String imsi = tm.getSubscriberId();
        String imei = tm.getDeviceId();
        StringBuilder sb = new StringBuilder();
          
        // The decimal id, both telephony values and the string resource are concatenated; a null
        // imsi or imei is appended as the text "null", so the input is still built.
        sb.append(id).append(imsi).append(imei).append(context.getResources().getString(PushSDK_R$string.sdk_app_domain()));
        // The input's bytes in the platform default charset go through SHA-256, and the digest is
        // returned hex-encoded by IoUtil.
        return IoUtil.bin2Hex(SecurityUtil.crypto.sha256(sb.toString().getBytes()));
    }

}
