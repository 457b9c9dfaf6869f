/*
 * Tells the gateway which offline tasks were received. The constructor builds the JSON POST body
 * once, and parseResponse only turns the reply's resultCode into the success flag.
 * HttpTaskListener logs the outcome.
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

public class PushOffMsgReportHttpPlugin extends HttpPlugin {
    /**
     * Here cindex is sent as a number, and the keys are app_id and app_key, unlike the appid and
     * appkey keys in the tag and uid requests.
     */
    public PushOffMsgReportHttpPlugin(String appid, String appkey,
                                      long cindex, String domain, String[] guids) {
        super("http://www.msg-gateway.example:808/api.htm");
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", appid);
            json.put("app_key", appkey);
            json.put("cid", cindex);
            json.put("domain", domain);
            // With null guids the task_ids key is left out, so the body carries only the identity
            // fields and the action.
            if (guids != null) {
                JSONArray g_array =  CommonUtil.array2Json(guids);
                json.put("task_ids", g_array);
            }
            json.put("action", "ReportOffLineTasks");
            // the app key is kept out of the log
            JSONObject logJson = new JSONObject(json.toString());
            logJson.remove("app_key");
            Log2.d("pushsdk", "ReportOffLineTasks json : " + logJson.toString());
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
        Log2.d("pushsdk","ReportOffLineTasks : " + json);

        // success is set only on resultCode 1000; a missing code reads as 0.
        int ret = json.optInt("resultCode");
        if (ret == 1000){
            this.success = true;
        }
        return true;
    }
    
    @Override
    public int getTypeId(){
        return Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS;
    }


}
