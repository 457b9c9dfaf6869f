/*
 * Static entry points for host apps. Most of them read the PushRecord through AppInfoDao, change
 * one field and save it back. Some also start SdkService with an int action under the "_action"
 * extra, and SdkService's onStartCommand picks the work from that action. Nothing here talks to
 * the network directly. Settings saved here take effect when SdkService next reads the record.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.db.bean.TagEntity;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PushAPI {
    /**
     * 注意必须在SDK环境初始化后调用，否则使用默认SQL
     */
    public static final void init(Context ctx, List<IDbParam> param) {
        CommonData.init(ctx, param);
    }

    public static final void startWork(Context context) {
        // Sends ACTION_START_WORK, which SdkService answers by broadcasting a vote-leader request.
        Intent intent = new Intent(context, SdkService.class);
        intent.putExtra("_action", Consts.ACTION_START_WORK);
        context.startService(intent);
    }

    public static final void stopWork(Context context) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        // Clears the stored receiver before stopping the service, so a later start does not load
        // the old receiver class.
        record.setReceiver(null);
        appInfoDao.saveAppInfo(record);

        context.stopService(new Intent(context, SdkService.class));
    }

    public static final void tagsSlot(Context context, List tags) {
        if (tags == null) { return; }
        // Sorts the caller's list in place with TagEntity.comparator, so both the saved tags and
        // the JSON follow that order.
        Collections.sort(tags, TagEntity.comparator);
        JSONArray array = new JSONArray();
        try {
            for (Iterator it = tags.iterator(); it.hasNext();) {
                TagEntity entity = (TagEntity) it.next();
                entity.addEntity(array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        record.setTags(tags);
        appInfoDao.saveAppInfo(record);

        Intent intent = new Intent(context, SdkService.class);
        intent.putExtra("_action", Consts.ACTION_TAGS_SLOT);
        // SdkService's ACTION_TAGS_SLOT branch parses this "_data" string back into a JSONArray
        // and uploads it.
        intent.putExtra("_data", array.toString());
        context.startService(intent);
    }

    /**
     * 标签数据主动过周
     */
    public static final void addTag(Context context) {
        Intent intent = new Intent(context, SdkService.class);
        intent.putExtra(Consts.BUNDLE_KEY_ACTION, Consts.ACTION_ADD_TAG);
        context.startService(intent);
    }

    /**
     * Saves the sorted tags locally only. The upload happens later, through addTag or
     * ACTION_SET_DATA in SdkService.
     */
    public static final void setTags(Context context, List tags) {
        if (tags == null) { return; }
        Collections.sort(tags, TagEntity.comparator);

        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        record.setTags(tags);
        appInfoDao.saveAppInfo(record);
    }

    public static final List getTags(Context context) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        return record.getTags();
    }

    public static final void setTuid(Context context, String tuid) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        record.setTuid(tuid);
        appInfoDao.saveAppInfo(record);
    }

    public static final String getTuid(Context context) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        return record.getTuid();
    }

    public static final void registerReceiver(Context context, Class clazz) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        // Stores only the class name. SdkService creates it later by reflection, so the class
        // needs a no-argument constructor and must implement IMsgReceiver.
        record.setReceiver(clazz.getName());
        appInfoDao.saveAppInfo(record);
    }

    public static final void unRegisterReceiver(Context context) {
        AppInfoDao appInfoDao = new AppInfoDao(context);
        PushRecord record = appInfoDao.loadAppInfo();
        record.setReceiver(null);
        appInfoDao.saveAppInfo(record);

        Intent intent = new Intent(context, SdkService.class);
        // With the receiver cleared, ACTION_SET_RECEIVER makes SdkService set its msgReceiver to
        // null and pass that null to the connection.
        intent.putExtra("_action", Consts.ACTION_SET_RECEIVER);
        context.startService(intent);
    }
}
