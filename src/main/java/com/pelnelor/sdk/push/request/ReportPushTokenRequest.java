/*
 * Builds a POST that registers a push token for one app, then marks success when the reply's
 * resultCode is 1000. Its type id is -8, which PushResultHandler matches to record the token as
 * submitted.
 */
package com.pelnelor.sdk.push.request;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportPushTokenRequest extends HttpPlugin
{

	public ReportPushTokenRequest(String appId, String pushToken, String clientIndex) {
		super("http://www.notify-host.example:808/api.htm");
		JSONObject jsonObj = new JSONObject();
		try {
			// app_ids is sent as an array even though only one id is passed in, so the single id
			// is wrapped.
			JSONArray arr = new JSONArray();
			arr.put(appId);
			jsonObj.put("app_ids", arr);
			jsonObj.put("push_token", pushToken);
			jsonObj.put("client_index", clientIndex);
			jsonObj.put("action", "ReportPushToken");
			Log2.d("pushsdk","ReportPushToken json : " + jsonObj.toString());
			byte [] postData = jsonObj.toString().getBytes("UTF-8");
			setPostData(postData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public final boolean parseResponse(byte[] data) {
		try {
			JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
			Log2.d("pushsdk","ReportPushToken : " + jsonObj);
			// A missing resultCode reads as 0 and leaves success unset, and the method still
			// returns true.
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
		// Matched by the -8 cases in PushResultHandler's result and error handlers.
		return -8;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
