package com.pelnelor.sdk.push.http;

import base.tina.core.log.LogPrinter;
import base.tina.core.task.AbstractListener;
import base.tina.core.task.TaskService;
import base.tina.core.task.infc.ITaskResult;
import base.tina.external.http.HttpPlugin;
import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.core.PushBridge;
import com.pelnelor.sdk.push.db.bean.AppBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http任务执行返回结果监听处理类
 */
public class HttpTaskListener extends AbstractListener {
    private SdkService mService;
    public HttpTaskListener(SdkService service){
        mService = service;
    }


    @Override
    public boolean handleResult(ITaskResult result, TaskService taskService) {
        switch (result.getSerialNum()) {
            case -7: {
                TagsSoltHttpPlugin tagsSoltPlugin = (TagsSoltHttpPlugin)result;
                if (tagsSoltPlugin.authOK) {
                    LogPrinter.d("pushsdk", "tagsslot is success");
                } else {
                    LogPrinter.d("pushsdk", "tagcover  is fail");
                }
            }
            break;
            case -6: {
                PushOffMsgReportHttpPlugin reportOffMsg = (PushOffMsgReportHttpPlugin)result;
                if (reportOffMsg.authOK) {
                    LogPrinter.d("pushsdk", "report offline is success");
                    AppBean bean = mService.getAppDao().getBean();
                    bean.tagSubmitOk();
                    mService.getAppDao().saveBean(bean);
                } else {
                    LogPrinter.d("pushsdk", "report offline is fail");

                }
                return true;
            }
            case -1: {
                TagsSetHttpPlugin tagsSetPlugin = (TagsSetHttpPlugin)result;
                if (tagsSetPlugin.authOK) {
                    AppBean bean = mService.getAppDao().getBean();
                    bean.tagSubmitOk();
                    mService.getAppDao().saveBean(bean);
                    LogPrinter.d("pushsdk", "set tag is success");
                } else {
                    LogPrinter.d("pushsdk", "set tag is fail");
                }
                return true;

            }
            case -2: {
                UidGetHttpPlugin  uidPlugin = (UidGetHttpPlugin)result;
                if (uidPlugin.authOK) {
                    AppBean bean = mService.getAppDao().getBean();
                    bean.setUid(uidPlugin.getUid());
                    mService.getAppDao().saveBean(bean);
                    LogPrinter.d("pushsdk", "get uid is success");
                } else {
                    LogPrinter.d("pushsdk", "get uid is fail");
                }
                return true;
            }

            case -3: {
                PushOffMsgGetHttpPlugin offPlugin = (PushOffMsgGetHttpPlugin)result;
                if (offPlugin.authOK) {
                    LogPrinter.d("pushsdk", "get push offline msg is success");
                    JSONArray array = offPlugin.messges;

                    String[] offIds = null;
                    if (array.length() > 0) {
                        offIds = new String[array.length()];
                    }
                    long cid_ = 0;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = array.getJSONObject(i);
                            String guid = obj.getString("guid");
                            String content = obj.getString("content");
                            offIds[i] = obj.getString("guid");
                            cid_ = obj.getLong("cid_");
                            PushBridge bridge = mService.getBridge();
                            if (bridge != null) {
                                bridge.handlePush(guid, content);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mService.getBridge().sendCMD(17, null);
                    mService.reportPushOffLine(cid_, offIds);
                } else {
                    LogPrinter.d("pushsdk", "get push offline msg is fail");
                }
                return true;
            }
            case -4: {
                ImOffMsgGetHttpPlugin offPlugin = (ImOffMsgGetHttpPlugin)result;
                if (offPlugin.authOK) {
                    LogPrinter.d("pushsdk", "get im offline msg is success");
                    JSONArray array = offPlugin.messges;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = array.getJSONObject(i);
                            String guid = obj.getString("guid");
                            String content = obj.getString("content");
                            PushBridge bridge = mService.getBridge();
                            if (bridge != null) {
                                bridge.handleIm(guid, content);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogPrinter.d("pushsdk", "get im offline msg is fail");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean exCaught(ITaskResult result, TaskService taskService) {
        HttpTask task = (HttpTask)result;
        HttpPlugin plugin = task.httpPlugin;
        switch(plugin.getSerialNum()){
            case -7:{
                LogPrinter.e("pushsdk", "tagcover is exception:" + task.getError().toString());
                return true;
            }
            case -6:{
                LogPrinter.e("pushsdk", "report push offline msg is exception:" + task.getError().toString());
                return true;
            }

            case -1:{
                LogPrinter.e("pushsdk", "set Tag is exception:" + task.getError().toString());
                return true;
            }

            case -2:{
                LogPrinter.e("pushsdk", "get uid is exception:" + task.getError().toString());
                return true;
            }

            case -3:{
                LogPrinter.e("pushsdk", "get push offline msg is exception:" + task.getError().toString());
                return true;
            }

            case -4:{
                LogPrinter.e("pushsdk", "get im offline msg is exception:" + task.getError().toString());
                return true;
            }
        }
        return false;
    }

}
