/*
 * Asks the gateway for the numeric uid bound to a tuid with a JSON POST body whose action is
 * uidget. It keeps the returned value for HttpTaskListener, which saves it into the app record on
 * success.
 */
package com.pelnelor.sdk.push.http;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UidGetHttpPlugin extends HttpPlugin {
    /**
     * Stays 0 until a reply with code 1000 supplies returnObject.uid, and is also 0 if that field
     * is absent.
     */
    private long mUid;
    public UidGetHttpPlugin(String appid, String appkey,
                            String cindex, String domain, String tuid) {
        // Same endpoint as the tag and report requests; the action field selects the operation.
        super("http://www.msg-gateway.example:808/api.htm");
        JSONObject json = new JSONObject();
        try {
            json.put("appid", appid);
            json.put("appkey", appkey);
            json.put("cid", cindex);
            json.put("domain", domain);
            json.put("tuid", tuid);
            json.put("action", "uidget");
            // the app key is kept out of the log
            JSONObject logJson = new JSONObject(json.toString());
            logJson.remove("appkey");
            Log2.d("pushsdk", "uidget json : " + logJson.toString());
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
        Log2.d("pushsdk","uidget : " + json);

        int ret = json.optInt("resultCode");
        if (ret == 1000){
            // json now points at the nested object. If returnObject is missing, optJSONObject
            // gives null and the next line throws out of parseResponse.
            json = json.optJSONObject("returnObject");
            mUid = json.optLong("uid");
            this.success = true;
        }
        // Returns true whatever the code; callers go by success and getUid.
        return true;
    }



    public long getUid(){
        return mUid;
    }

    @Override
    public int getTypeId(){
        return Consts.HTTP_PLUGIN_GET_UID;
    }
}
