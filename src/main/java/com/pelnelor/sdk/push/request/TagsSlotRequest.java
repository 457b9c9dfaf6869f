/*
 * Builds a POST that submits a tag slot array for a client, using the tagsetslot action with
 * appid, appkey and cid sent as strings. The reply is judged by resultCode 1000. PushResultHandler
 * then marks the tags as submitted in the stored record, the same effect as a successful tag set.
 */
package com.pelnelor.sdk.push.request;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TagsSlotRequest extends HttpPlugin
{

    public TagsSlotRequest(String appid, String appKey, String cid, JSONArray array) {
        super("http://www.notify-host.example:808/api.htm");
        
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appid", appid);
            jsonObj.put("appkey", appKey);
            jsonObj.put("cid", cid);
            jsonObj.put("action", "tagsetslot");
            // The caller's array goes into the body as given, and a null array makes put drop the
            // key.
            jsonObj.put("tags_slot", array);
            // The app key is left out of the logged copy.
            JSONObject logged = new JSONObject(jsonObj.toString());
            logged.remove("appkey");
            Log2.d("pushsdk","tagsSlot json : " + logged.toString());
            byte [] postData = jsonObj.toString().getBytes("UTF-8");
            setPostData(postData);
        } catch (UnsupportedEncodingException e) {
            // Errors are only printed, and in that case no post data is set here.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean parseResponse(byte[] data) {
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            Log2.d("pushsdk","tagsSlot : " + jsonObj);
            int resultCode = jsonObj.optInt("resultCode");
            if(1000==resultCode )
            {
                success = true;
            }
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return true;
    }

    @Override
    public final int getTypeId() {
        return Consts.HTTP_PLUGIN_TAGS_SLOT;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
