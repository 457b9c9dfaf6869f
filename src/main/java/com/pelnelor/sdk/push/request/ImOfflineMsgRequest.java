/*
 * Parses the JSON reply to an offline IM message fetch. On resultCode 1000 it keeps the imOffline
 * array in imOfflineMsgs and sets success, and getTypeId tags the event so PushResultHandler can
 * route it.
 */
package com.pelnelor.sdk.push.request;

import base.tina.core.log.Log2;
import base.tina.external.http.HttpPlugin;

import com.pelnelor.sdk.push.Consts;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImOfflineMsgRequest extends HttpPlugin{
	
	public JSONArray imOfflineMsgs;
	public ImOfflineMsgRequest(){}
	
	@Override
	public final boolean parseResponse(byte[] data) {
		try {
			JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
			Log2.d("pushsdk","ImOffMsgGet : " + jsonObj);
			// optInt yields 0 when resultCode is missing, so such a reply counts as a failure, and
			// true is returned either way.
			int resultCode = jsonObj.optInt("resultCode");
			if(1000==resultCode){
				imOfflineMsgs = jsonObj.getJSONArray("imOffline");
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
		return Consts.HTTP_PLUGIN_GET_IM_OFFLINE_MSG;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
