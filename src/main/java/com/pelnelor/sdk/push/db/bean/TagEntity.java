/*
 * Represents one tag paired with a numeric slot index, converts it to and from a JSON object with
 * keys tag and slot, and supplies a comparator for ordering entities.
 */
package com.pelnelor.sdk.push.db.bean;

import android.util.SparseArray;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagEntity {

    public static final String TAG = "tag";
    public static final String SLOT = "slot";

    //定义初始索引值
    public static final int TAG_INDEX_START = 17;

    String tag;
    int index;

    public TagEntity(String tag, int index) {
        this.tag = tag;
        this.index = index;
    }

    public boolean isSame(SparseArray first, SparseArray second) {
        first.size();
        second.size();
        return false;
    }

    public String getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }

    public void addEntity(JSONArray array) throws JSONException {
        JSONObject object = new JSONObject();
        object.putOpt(TAG, tag);
        // putOpt skips a null tag, so the object then holds only slot.
        object.putOpt(SLOT, index);

        array.put(object);
    }

    /**
     * Missing keys fall back to optString's empty string and optInt's 0.
     */
    public static TagEntity new4Json(JSONObject object) {

        String tag = object.optString(TAG);
        int slot = object.optInt(SLOT);
        return new TagEntity(tag, slot);
    }

    /**
     * Orders by index descending, so a larger index sorts first: indexes 3, 9, 5 sort as 9, 5, 3,
     * and equal indexes compare as 0.
     */
    public static Comparator comparator = new Comparator<TagEntity>() {

        @Override
        public int compare(TagEntity oldEntity, TagEntity newEntity) {
            if (oldEntity.getIndex() < newEntity.getIndex()) {
                //oldEntity 索引<newEntity => 1
                return 1;
            } else if (oldEntity.getIndex() > newEntity.getIndex()) {
                return -1;
            }
            return 0;
        }
    };
}
