/*
 * Fetches offline IM messages for a tuid after a given message guid with a GET to the gateway, and
 * keeps the returned array when resultCode is 1000.
 */
package com.pelnelor.sdk.push.http;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImOffMsgGetHttpPlugin extends HttpPlugin {

    /**
     * Null until a reply with resultCode 1000 is parsed; HttpTaskListener reads it only when
     * success is set.
     */
    public JSONArray messages;

    public ImOffMsgGetHttpPlugin(String url) {
        super(url);
        Log2.d("pushsdk","ImOffMsgGet : " + url);
    }

    public static String URL(String tuid, String lastMsgId, String appid) {

        // The values are concatenated without URL encoding.
        return "http://www.msg-gateway.example:8889/imOffline?guid=" + lastMsgId + "&app_id=" + appid  + "&tuid=" + tuid;
    }

    @Override
    public boolean parseResponse(byte[] data) throws Exception {
        String result = new String(data, "UTF-8");
        JSONObject json = new JSONObject(result);
        Log2.d("pushsdk","ImOffMsgGet : " + json);
        // optInt returns 0 when resultCode is absent, which leaves success false; malformed JSON
        // throws from the constructor above.
        int ret = json.optInt("resultCode");
        if (ret == 1000){
            messages = json.getJSONArray("imOffline");
            this.success = true;
        }
        // Returns true whatever the code; success carries the outcome.
        return true;
    }

    @Override
    public int getTypeId() {
        return Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG;
    }
}
