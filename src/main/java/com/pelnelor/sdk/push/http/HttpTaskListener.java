/*
 * Receives finished HTTP task events and acts on them by plugin type id. Tag-slot and report
 * results are only logged. A set-tags success marks the stored app record as submitted, and a uid
 * success saves the uid into that record. Push offline messages go to the connection's dispatcher
 * and are then reported back through the service. handleResult downcasts the event to the plugin
 * class for its id, and handleError does the same through HttpTaskError. Both use the SdkService
 * given at construction, which supplies the record store and the current connection.
 */
package com.pelnelor.sdk.push.http;

import base.tina.core.log.Log2;
import base.tina.core.task.AbstractListener;
import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.external.http.HttpPlugin;
import base.tina.external.http.HttpTask;
import base.tina.external.http.HttpTaskError;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.session.PushMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http任务执行返回结果监听处理类
 */
public class HttpTaskListener extends AbstractListener {
    /**
     * Supplies the record store and the connection; it is set once in the constructor and never
     * replaced.
     */
    private SdkService mService;
    public HttpTaskListener(SdkService service){
        mService = service;
    }


    @Override
    public boolean handleResult(Event result, TaskService taskService) {
        // The event is the plugin itself, so each case downcasts it to the class whose getTypeId
        // returns that id; pairing an id with the wrong class would throw ClassCastException.
        switch (result.getTypeId()) {
            case Consts.HTTP_PLUGIN_TAGS_SLOT: {
                TagsSlotHttpPlugin tagsSlotPlugin = (TagsSlotHttpPlugin)result;
                if (tagsSlotPlugin.success) {
                    Log2.d("pushsdk", "tagsslot is success");
                } else {
                    Log2.d("pushsdk", "tagcover  is fail");
                }
            }
            // Unlike the other cases, this one breaks out of the switch, so a tags-slot result
            // ends in the final return false.
            break;
            case Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS: {
                PushOffMsgReportHttpPlugin reportOffMsg = (PushOffMsgReportHttpPlugin)result;
                if (reportOffMsg.success) {
                    Log2.d("pushsdk", "report offline is success");
                } else {
                    Log2.d("pushsdk", "report offline is fail");

                }
                return true;
            }
            case Consts.HTTP_PLUGIN_SET_TAGS: {
                TagsSetHttpPlugin tagsSetPlugin = (TagsSetHttpPlugin)result;
                if (tagsSetPlugin.success) {
                    // The record is re-read from the store, marked and saved back in one sequence,
                    // so the flag is applied to the current saved state.
                    PushRecord bean = mService.getStore().loadAppInfo();
                    bean.markTagSubmitted();
                    mService.getStore().saveAppInfo(bean);
                    Log2.d("pushsdk", "set tag is success");
                } else {
                    Log2.d("pushsdk", "set tag is fail");
                }
                return true;

            }
            case Consts.HTTP_PLUGIN_GET_UID: {
                UidGetHttpPlugin  uidPlugin = (UidGetHttpPlugin)result;
                if (uidPlugin.success) {
                    PushRecord bean = mService.getStore().loadAppInfo();
                    // Only success guards this write; getUid returns 0 if the reply carried no
                    // uid.
                    bean.setUid(uidPlugin.getUid());
                    mService.getStore().saveAppInfo(bean);
                    Log2.d("pushsdk", "get uid is success");
                } else {
                    Log2.d("pushsdk", "get uid is fail");
                }
                return true;
            }

            case Consts.HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG: {
                PushOffMsgGetHttpPlugin offPlugin = (PushOffMsgGetHttpPlugin)result;
                if (offPlugin.success) {
                    Log2.d("pushsdk", "get push offline msg is success");
                    JSONArray array = offPlugin.messages;

                    // offIds stays null for an empty batch, so the report call below receives null
                    // rather than an empty array.
                    String[] offIds = null;
                    if (array.length() > 0) {
                        offIds = new String[array.length()];
                    }
                    long cid_ = 0;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = array.getJSONObject(i);
                            // If guid or content is missing, getString throws before offIds[i] is
                            // set. That slot stays null, the message is not dispatched, and the
                            // loop goes on to the next entry.
                            String guid = obj.getString("guid");
                            String content = obj.getString("content");
                            offIds[i] = obj.getString("guid");
                            // Keeps the last cid_ seen and falls back to the previous value:
                            // entries with 5, none, 8 give 8; entries with 5 then none give 5; if
                            // no entry has it, 0 is reported.
                            cid_ = obj.optLong("cid_", cid_);
                            // The connection is looked up for each message, so if it becomes null
                            // mid-batch, the remaining messages are not dispatched but their ids
                            // are still collected.
                            PushMessageHandler bridge = mService.getConnection();
                            if (bridge != null) {
                                bridge.dispatchPushMessage(guid, content);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Command 17 is sent once, after the whole batch, and only when a connection
                    // exists.
                    if (mService.getConnection() != null) {
                        mService.getConnection().sendCommand(17, null);
                    }
                    // Runs even when there is no connection, with whatever ids and cid_ were
                    // collected.
                    mService.reportOfflineTasks(cid_, offIds);
                } else {
                    Log2.d("pushsdk", "get push offline msg is fail");
                }
                return true;
            }
            case Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG: {
                ImOffMsgGetHttpPlugin offPlugin = (ImOffMsgGetHttpPlugin)result;
                if (offPlugin.success) {
                    Log2.d("pushsdk", "get im offline msg is success");
                    JSONArray array = offPlugin.messages;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj;
                        try {
                            obj = array.getJSONObject(i);
                            String guid = obj.getString("guid");
                            String content = obj.getString("content");
                            mService.getConnection();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log2.d("pushsdk", "get im offline msg is fail");
                }
                return true;
            }
        }
        // Ids not handled above reach this line, and so does the tags-slot case.
        return false;
    }

    @Override
    public boolean handleError(Event result, TaskService taskService) {
        // The error event wraps the failed task. Its plugin's type id picks the log message, and
        // every listed id returns true.
        HttpTask task = ((HttpTaskError)result).task;
        HttpPlugin plugin = task.httpPlugin;
        switch(plugin.getTypeId()){
            case Consts.HTTP_PLUGIN_TAGS_SLOT:{
                Log2.e("pushsdk", "tagcover is exception:" + task.getError().toString());
                return true;
            }
            case Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS:{
                Log2.e("pushsdk", "report push offline msg is exception:" + task.getError().toString());
                return true;
            }

            case Consts.HTTP_PLUGIN_SET_TAGS:{
                Log2.e("pushsdk", "set Tag is exception:" + task.getError().toString());
                return true;
            }

            case Consts.HTTP_PLUGIN_GET_UID:{
                Log2.e("pushsdk", "get uid is exception:" + task.getError().toString());
                return true;
            }

            case Consts.HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG:{
                Log2.e("pushsdk", "get push offline msg is exception:" + task.getError().toString());
                return true;
            }

            case Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG:{
                Log2.e("pushsdk", "get im offline msg is exception:" + task.getError().toString());
                return true;
            }
        }
        // Unknown plugin types return false.
        return false;
    }

}
