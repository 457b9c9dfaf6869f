/*
 * Builds a POST that reports which offline push tasks were received. The body holds the app id and
 * key, the cid, the domain, the task guids as a JSON array and the ReportOffLineTasks action,
 * encoded as UTF-8. The reply sets success on resultCode 1000, which PushResultHandler only logs.
 */
package com.pelnelor.sdk.push.request;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.util.PushUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportOfflineTasksRequest extends HttpPlugin
{

	public ReportOfflineTasksRequest(String app_id, String appKey, long cid,
			String domain, String[] task_ids) {
		super("http://www.notify-host.example:808/api.htm");

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("app_id", app_id);
			jsonObj.put("app_key", appKey);
			jsonObj.put("cid", cid);
			jsonObj.put("domain", domain);
			// A null id list, which is passed when no tasks arrived, leaves task_ids out of the
			// body entirely.
			if(task_ids!=null)
				jsonObj.put("task_ids", PushUtils.toJsonArray(task_ids));
			jsonObj.put("action", "ReportOffLineTasks");
			// The app key is left out of the logged copy.
			JSONObject logged = new JSONObject(jsonObj.toString());
			logged.remove("app_key");
			Log2.d("pushsdk","ReportOffLineTasks json : " + logged.toString());
			byte [] postData = jsonObj.toString().getBytes("UTF-8");
			setPostData(postData);
		} catch (UnsupportedEncodingException e) {
			// On either error the failure is only printed, and setPostData is not reached.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public final boolean parseResponse(byte[] data) {
		try {
			JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
			Log2.d("pushsdk","ReportOffLineTasks : " + jsonObj);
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
		return Consts.HTTP_PLUGIN_REPORT_OFFLINE_TASKS;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
