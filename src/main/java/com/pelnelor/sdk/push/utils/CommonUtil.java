/*
 * Static helpers that convert between string arrays and JSON arrays, turn client index bytes into
 * a long through MixUtil, and load Bitmaps from a file, a path, a resource id or an asset.
 * Failures are swallowed: JSON errors give an empty array, and the bitmap loaders print the stack
 * trace and return null. No state is shared, so the calls can come in any order.
 */
package com.pelnelor.sdk.push.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import base.tina.core.log.Log2;
import base.tina.external.io.MixUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtil {
     /**
      * Keeps element order, so json2Array gives back the same strings in the same positions.
      */
     public static JSONArray array2Json(String[] src) {

          JSONArray json = new JSONArray();

          for (String s : src) {
               json.put(s);
          }

          return json;
     }

     /**
      * Malformed text such as "[a" yields an empty array rather than null, so callers can loop
      * without a null check.
      */
     public static String[] json2Array(String src) {

          JSONArray array = null;

          try {
               array = new JSONArray(src);
          } catch (JSONException e) {
               e.printStackTrace();

               return new String[] {};
          }

          return json2Array(array);
     }

     public static String[] json2Array(JSONArray src ) {

          int size = src.length();
          // Sized up front; if getString fails on any element, the partly filled buffer is dropped
          // and an empty array is returned.
          String[] buff = new String[size];

          try {

               for (int i = 0; i < size; i++) {

                    buff[i] = src.getString(i);
               }
          } catch (JSONException e) {
               e.printStackTrace();
               return new String[]{};
          }

          return buff;
     }

     public static long getClientIndex(byte[] clientIndexBytes) {
          return MixUtil.mixIndex(clientIndexBytes);
     }

     public static Bitmap getBitmapFromSDcard(File file) {

          Log2.d("pushsdk", "@@ file:" + file);

          Bitmap bm = null;

          try {

               // Both checks run only when file is non-null; a null file reaches file.getPath(),
               // and the exception is caught below, so null comes back.
               if(file!=null&&!file.exists()){
                    return null;
               }

               if(file!=null&&!file.canRead()) {
                    return null;
               }

               // decodeFile itself returns null for data it cannot decode, so null covers both bad
               // and missing images.
               bm = BitmapFactory.decodeFile(file.getPath());

          } catch (Exception e) {
               e.printStackTrace();

          }

          return bm;
     }

     public static Bitmap getBitmapFromSDcard( String path) {

          Log2.d("pushsdk", "@@ path:" + path);

          Bitmap bm = null;

          try {

               // A null or empty path skips decoding and leaves bm null.
               if (!TextUtils.isEmpty(path)) {

                    File file = new File(path);

                    if (!file.exists()) {
                         return null;
                    }

                    if (!file.canRead()) {
                         return null;
                    }

                    bm = BitmapFactory.decodeFile(path);
               }

          } catch (Exception e) {
               e.printStackTrace();

          }

          return bm;
     }

     public static Bitmap getBitmapFromRes(Context context, int resId) {

          Log2.d("pushsdk", "@@ resId: "+resId);

          Bitmap bm = null;

          try {

               // Resource id 0 means no image, so null is returned without calling getResources.
               if (resId!=0) {

                    bm = BitmapFactory.decodeResource(context.getResources(), resId);
               }

          } catch (Exception e) {
               e.printStackTrace();
          }

          return bm;
     }

     public static Bitmap getBitmapFromAsset(Context context, String path) {

          Log2.d("pushsdk", "@@ path: "+path);

          Bitmap bm = null;

          try {

               if (!TextUtils.isEmpty(path)) {

                    // try-with-resources closes the asset stream even if decoding throws; a
                    // missing asset raises an IOException, which is caught below and gives null.
                    try (InputStream is = context.getAssets().open(path)) {

                         bm = BitmapFactory.decodeStream(is);
                    }
               }

          } catch (Exception e) {
               e.printStackTrace();
          }

          return bm;
     }
}
