/*
 * Decides whether a JSON push message is meant for this app and, if so, pulls out its "msg" text.
 * The message's optional app_ids list must contain this app's id. The message's tags must also
 * match one of the stored tags, where "*" matches any stored tag. A second belongMe checks IM
 * messages by comparing a target uid with the stored uid.
 */
package com.pelnelor.sdk.push.core;

import android.content.Context;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.db.bean.TagEntity;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;
import com.pelnelor.sdk.push.utils.CommonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgHandle {

	Context mContext;
	String mAppId;
	AppInfoDao mDao;
	public MsgHandle(Context ctx , AppInfoDao appInfoDao)
	{
		mContext = ctx;
		mAppId = mContext.getString(PushSDK_R.string.sdk_appid());
		mDao = appInfoDao;
	}

	/**
	 * Returns null for invalid JSON, a message meant for someone else, or a missing "msg", because
	 * getString throws and that is caught.
	 */
	public String handle(String json) {

		try {
			JSONObject jsonObject = new JSONObject(json);
			if(belongMe(jsonObject))
			{
				return jsonObject.getString("msg");
			}else{
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean belongMe(JSONObject jsonObject) throws JSONException
	{
		
		boolean belongs = false;
		try {

			// With no app_ids array there is no app filter; with one, this app's id must be among
			// its entries.
			JSONArray appIdsJsonArray = jsonObject.optJSONArray("app_ids");
			
			if(appIdsJsonArray!=null)
			{
				String[] appIds = CommonUtil.json2Array(appIdsJsonArray);
				boolean isHave = false;
				for(int i=0; i< appIds.length;i++)
				{
					if(mAppId.equals(appIds[i]))
					{
						isHave = true;
						break;
					}
				}
				if(!isHave)
					return false;
			}
			
			
			// A missing "tag" throws, and the catch turns that into false. The loop runs over
			// stored tags, so with none stored even ["*"] does not match.
			JSONArray jsonArray = jsonObject.getJSONArray("tag");
			PushRecord bean = mDao.loadAppInfo();
			List myTags = bean.getTags();
			String[] tags = CommonUtil.json2Array(jsonArray);
			for(int i=0; i< myTags.size();i++)
            {
            	for(int j=0;j<tags.length;j++)
            	{
            		// Example: message tags ["news"] against stored tags sport and news match on
            		// the second stored tag.
            		if("*".equals(tags[j]) || ((TagEntity) myTags.get(i)).getTag().equals(tags[j])) {
            			belongs = true;
                        return belongs;
            		}
            	}
            }
		} catch (Exception e) {
			return false;
		}
      
        return belongs;
	}
	
	public boolean belongMe(long targetUid)
	{
		// Exact match only: the stored uid must equal the message target.
		PushRecord bean = mDao.loadAppInfo();
		long uid = bean.getUid();
		return uid == targetUid; 
	}
	
}
