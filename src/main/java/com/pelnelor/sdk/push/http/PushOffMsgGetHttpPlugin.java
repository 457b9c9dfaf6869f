/*
 * Requests push offline tasks from the gateway by GET, at most 10 rows per call. It keeps the
 * offlineTask array for HttpTaskListener, which dispatches each task and reports the batch.
 */
package com.pelnelor.sdk.push.http;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushOffMsgGetHttpPlugin extends HttpPlugin {

    /**
     * Stays null unless the reply's resultCode is 1000.
     */
    public JSONArray messages;

    public PushOffMsgGetHttpPlugin(String url) {
        super(url);
        Log2.d("pushsdk","PushOffMsgGet : " + url);
    }

    public static String URL(String cindex, String lastMsgId, String appid, long currentDate) {

        // The parameters are appended without encoding, and row is fixed at 10.
        return "http://www.msg-gateway.example:8889/pushOffline?cid=" + cindex + "&guid=" + lastMsgId + "&app_id=" + appid + "&currentDate=" + currentDate + "&row=" + 10;
    }
    @Override
    public boolean parseResponse(byte[] data) throws Exception {
        String result = new String(data, "UTF-8");
        JSONObject json = new JSONObject(result);
        Log2.d("pushsdk","PushOffMsgGet : " + json);
        // Only code 1000 fills messages and sets success. Any other code, including a missing one
        // read as 0, leaves both unset, yet the method still returns true.
        int ret = json.optInt("resultCode");
        if (ret == 1000){
            messages = json.getJSONArray("offlineTask");
            this.success = true;
        }
        return true;
    }

    @Override
    public int getTypeId() {
        return Consts.HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG;
    }
}
