/*
 * Sends the app's tag list to the gateway as a JSON POST body with action tagset, and sets success
 * when the reply's resultCode is 1000. On success HttpTaskListener marks the stored app record as
 * tag-submitted.
 */
package com.pelnelor.sdk.push.http;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.utils.CommonUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsSetHttpPlugin extends HttpPlugin {

    public TagsSetHttpPlugin(String appid, String appkey,
                             String cindex, String domain, String[] tags) {
        super("http://www.msg-gateway.example:808/api.htm");
        JSONObject json = new JSONObject();
        try {
            // With null tags the tags key is left out entirely.
            if (tags != null) {
                JSONArray t_array =  CommonUtil.array2Json(tags);
                json.put("tags", t_array);
            }
            json.put("appid", appid);
            json.put("appkey", appkey);
            // cid is sent as the given string, unlike the numeric cid in the offline report.
            json.put("cid", cindex);
            json.put("domain", domain);
            json.put("action", "tagset");
            // the app key is kept out of the log
            JSONObject logJson = new JSONObject(json.toString());
            logJson.remove("appkey");
            Log2.d("pushsdk","tagset json : " + logJson.toString());
            this.setPostData(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean parseResponse(byte[] data) throws Exception {
        String result = new String(data, "UTF-8");
        JSONObject json = new JSONObject(result);
        Log2.d("pushsdk","tagset : " + json);

        // Any code other than 1000, including a missing one read as 0, leaves success false; true
        // is returned regardless.
        int ret = json.optInt("resultCode");
        if (ret == 1000){
            this.success = true;
        }
        return true;
    }
    
    @Override
    public int getTypeId(){
        return Consts.HTTP_PLUGIN_SET_TAGS;
    }


}
