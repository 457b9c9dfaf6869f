/*
 * Checks that TagEntity.comparator orders tags by slot from largest to smallest, and that
 * addEntity and new4Json carry tag and slot through JSON text unchanged. It also pins the
 * sdk_app_domain resource, read through PushSDK_R, to push.example.
 */
package com.pelnelor.sdk.push.db.bean;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelnelor.sdk.push.PushSDK_R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagEntityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void tagsSortBySlotLargestFirstAndSurviveJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("push.example", context.getString(PushSDK_R.string.sdk_app_domain()));

        List<TagEntity> tags = new ArrayList<>();
        tags.add(new TagEntity("a", 17));
        tags.add(new TagEntity("c", 19));
        tags.add(new TagEntity("b", 18));
        // The tags are added in slot order 17, 19, 18 and sort to 19, 18, 17, so after the JSON
        // round trip the concatenation reads c19b18a17.
        Collections.sort(tags, TagEntity.comparator);

        JSONArray array = new JSONArray();
        for (TagEntity tag : tags) {
            tag.addEntity(array);
        }
        // The printed text is parsed again, so new4Json reads what a transfer would deliver rather
        // than the objects that addEntity built.
        JSONArray parsed = new JSONArray(array.toString());
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < parsed.length(); i++) {
            TagEntity tag = TagEntity.new4Json(parsed.getJSONObject(i));
            order.append(tag.getTag()).append(tag.getIndex());
        }
        assertEquals("c19b18a17", order.toString());
    }
}
