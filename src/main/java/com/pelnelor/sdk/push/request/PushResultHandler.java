/*
 * Listens for finished HTTP request events and routes each one by its type id to the matching
 * request class. On success it applies the reply. Tag and push-token acknowledgements and fetched
 * uids are written into the stored PushRecord by a load, change and save sequence. Offline push
 * tasks are handed to the live connection and then reported back to the server. Failures and
 * transport errors are only logged. Both handlers return true for the type ids they know and false
 * for any other.
 */
package com.pelnelor.sdk.push.request;

import base.tina.core.log.Log2;
import base.tina.core.task.AbstractListener;
import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.external.http.HttpTaskError;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.http.ImOffMsgGetHttpPlugin;
import com.pelnelor.sdk.push.http.TagsSetHttpPlugin;
import com.pelnelor.sdk.push.session.PushMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushResultHandler extends AbstractListener
{
	/**
	 * Supplies the record store, the current connection and the offline-task report call, and is
	 * set once in the constructor.
	 */
	private SdkService sdkService;
	
	public PushResultHandler(SdkService service){
		sdkService = service;
	}

	@Override
	public final boolean handleResult(Event event, TaskService taskService) {
		switch (event.getTypeId()) {
		default:
			return false;
		case Consts.HTTP_PLUGIN_SET_TAGS:
			TagsSetHttpPlugin tagsSetPlugin = (TagsSetHttpPlugin) event;
			if(tagsSetPlugin.success){
				// The record is loaded, changed and saved. The uid, tag-slot and push-token
				// results repeat this pattern, each reading a fresh record.
				PushRecord record = sdkService.getStore().loadAppInfo();
				record.markTagSubmitted();
				sdkService.getStore().saveAppInfo(record);
				Log2.d("pushsdk", "set tag is success");
			}
			else{
				Log2.d("pushsdk", "set tag is fail");
			}
			return true;
		case Consts.HTTP_PLUGIN_GET_UID:
			UidGetRequest uidRequest = (UidGetRequest) event;
			if(uidRequest.success){
				PushRecord record = sdkService.getStore().loadAppInfo();
				record.setUid(uidRequest.getUid());
				sdkService.getStore().saveAppInfo(record);
				Log2.d("pushsdk", "get uid is success");
			}
			else{
				Log2.d("pushsdk", "get uid is fail");
			}
			return true;
		case Consts.HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG:
			PushOfflineMsgRequest pushOff = (PushOfflineMsgRequest) event;
			if(pushOff.success){
				Log2.d("pushsdk", "get push offline msg is success");
				JSONArray pushOfflineTasks = pushOff.pushOfflineTasks;
				// When no tasks arrived, cid stays 0 and ids stays null, so reportOfflineTasks
				// gets a null id array, which ReportOfflineTasksRequest leaves out of its payload.
				long pushOfflineTaskCid = 0;
				String[] pushOfflineTaskIds = null;
				if(pushOfflineTasks.length()>0)
					pushOfflineTaskIds = new String[pushOfflineTasks.length()];
				for(int i=0;i<pushOfflineTasks.length();i++){
					try {
						JSONObject object = pushOfflineTasks.getJSONObject(i);
						String guid = object.getString("guid");
						String content = object.getString("content");
						// Each guid is stored at its task's index. An entry that fails to parse
						// leaves a null slot, and its content is not dispatched.
						pushOfflineTaskIds[i] = object.getString("guid");
						// optLong keeps the previous value when cid_ is missing, so the reported
						// cid is the last one present. For example, tasks with cid_ 5, none and 7
						// give 7.
						pushOfflineTaskCid = object.optLong("cid_", pushOfflineTaskCid);
						// The connection is looked up for each task and may be null. In that case
						// the task is not dispatched, but its guid is still reported.
						PushMessageHandler handler =  sdkService.getConnection();
						if(handler!=null)
							handler.dispatchPushMessage(guid, content);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// After dispatch, command 17 is sent with no payload, then the ids are reported
				// whether or not any task was delivered.
				if(sdkService.getConnection()!=null)
					sdkService.getConnection().sendCommand(17,null);
				sdkService.reportOfflineTasks(pushOfflineTaskCid, pushOfflineTaskIds);
			}
			else{
				Log2.d("pushsdk", "get push offline msg is fail");
			}
			return true;
		case Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG:
			ImOffMsgGetHttpPlugin imOffPlugin = (ImOffMsgGetHttpPlugin) event;
			if(imOffPlugin.success){
				Log2.d("pushsdk", "get im offline msg is success");
				JSONArray imOfflineMsgs = imOffPlugin.messages;
				// Offline IM messages are read but not dispatched.
				for(int i=0;i<imOfflineMsgs.length();i++){
					try {
						JSONObject object = imOfflineMsgs.getJSONObject(i);
						object.getString("guid");
						object.getString("content");
						sdkService.getConnection();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			else{
				Log2.d("pushsdk", "get im offline msg is fail");
			}
			return true;
		case Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS:
			ReportOfflineTasksRequest reportOfflineTasksRequest = (ReportOfflineTasksRequest) event;
			if(reportOfflineTasksRequest.success){
				Log2.d("pushsdk", "report offline is success");
			}
			else{
				Log2.d("pushsdk", "report offline is fail");
			}
			return true;
		case Consts.HTTP_PLUGIN_TAGS_SLOT:
			TagsSlotRequest tagsSlotRequest = (TagsSlotRequest) event;
			if(tagsSlotRequest.success){
				PushRecord record = sdkService.getStore().loadAppInfo();
				record.markTagSubmitted();
				sdkService.getStore().saveAppInfo(record);
				Log2.d("pushsdk", "tagsslot is success");
			}
			else{
				Log2.d("pushsdk", "tagsslot is fail");
			}
			return true;
		// -8 is the id that ReportPushTokenRequest.getTypeId returns, so this case matches that
		// request.
		case -8:
			ReportPushTokenRequest reportPushTokenRequest = (ReportPushTokenRequest) event;
			if(reportPushTokenRequest.success){
				PushRecord record = sdkService.getStore().loadAppInfo();
				record.markPushTokenSubmitted();
				sdkService.getStore().saveAppInfo(record);
				Log2.d("pushsdk", "report push token is success");
			}
			else{
				Log2.d("pushsdk", "report push token is fail");
			}
			return true;
		}
	}

	@Override
	public final boolean handleError(Event event, TaskService taskService) 
	{
		// The event is cast to HttpTaskError and routed by the type id of the task that failed,
		// not of the error event itself.
		HttpTaskError error = (HttpTaskError)event;
		switch(error.task.getTypeId())
		{
		default:
			return false;
		case Consts.HTTP_PLUGIN_SET_TAGS:
			Log2.e("pushsdk","set Tag is exception:"+error.getError().toString());
			return true;
		case Consts.HTTP_PLUGIN_GET_UID:
			Log2.e("pushsdk","get uid is exception:"+error.getError().toString());
			return true;
		case Consts.HTTP_PLUGIN_GET_PUSH_OFFLINE_MSG:
			Log2.e("pushsdk","get push offline msg is exception:"+error.getError().toString());
			return true;
		case Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG:
			Log2.e("pushsdk","get im offline msg is exception:"+error.getError().toString());
			return true;
		case Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS:
			Log2.e("pushsdk","report push offline msg is exception:"+error.getError().toString());
			return true;
		case Consts.HTTP_PLUGIN_TAGS_SLOT:
			Log2.e("pushsdk","tagcover is exception:"+error.getError().toString());
			return true;
		case -8:
			Log2.e("pushsdk","report push token is exception:"+error.getError().toString());
			return true;
			
		}
	}
}
