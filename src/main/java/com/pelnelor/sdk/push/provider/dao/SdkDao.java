/*
 * Loads and saves the sdk_info row for this app's domain, read from the sdk_app_domain string
 * resource, through the shared provider authority in CommonData. When that authority is empty the
 * URI stays null, so getBean falls back to a default bean. saveBean inserts when the bean has no
 * row id and updates by primary key otherwise.
 */
package com.pelnelor.sdk.push.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnelor.sdk.push.CommonData;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.provider.table.SdkTable;

public class SdkDao {
	private Context mContext;
	private Uri CONTENT_URI;
	
	public SdkDao(Context ctx){
		mContext = ctx;
		if (!TextUtils.isEmpty(CommonData.SHARE_AUTHORITY)){
			CONTENT_URI = Uri.parse("content://" + CommonData.SHARE_AUTHORITY + "/sdk_info");
		}
	}
	
	public SdkBean getBean(){
		SdkBean sdkBean = null;
		String domain = mContext.getResources().getString(PushSDK_R.string.sdk_app_domain());
		String colums[] = null;
		String selection = SdkTable.s_colum_domain+"=?";
		String selectionArgs[]= new String[]{domain};
		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(CONTENT_URI,
					colums, selection,
					selectionArgs, null);
			// The domain is set in both branches, so a saved bean carries it and the next getBean
			// can find the row by domain.
			if (cursor.moveToFirst()) {
				sdkBean = new SdkBean(cursor);
			}else{
				sdkBean = new SdkBean();
			}
			sdkBean.setDomain(domain);
		} catch (Exception e) {
			// A failed query gives a bean whose domain is not set.
			sdkBean = new SdkBean();
		}finally{
			if (cursor!=null){
				cursor.close();
			}
		}

		return sdkBean;
	}
	
	///对数据库数据进行修改后，保存数据到数据库
	public void saveBean(SdkBean sdkBean){
		if (sdkBean.isDataChange()){
			int tableId = sdkBean.getTableId();
			ContentValues contentValues = new ContentValues();
			contentValues.put(SdkTable.s_colum_client_index, sdkBean.getClientIndex());
			contentValues.put(SdkTable.s_colum_domain, sdkBean.getDomain());
			contentValues.put(SdkTable.s_colum_local_id, sdkBean.getLocalId());

			System.out.println("tttt==="+mContext.getContentResolver());
			System.out.println("tttt==="+CONTENT_URI);
			System.out.println("tttt==="+tableId+"   ClientIndex= "+sdkBean.getClientIndex()+"  Domain="+
			sdkBean.getDomain());
			
			// A table id of -1 means no row existed for this domain, so a new one is inserted.
			if(tableId==-1){
				mContext.getContentResolver().insert(CONTENT_URI, contentValues);
			}else{
				mContext.getContentResolver().update(CONTENT_URI,
						contentValues, SdkTable.s_colum_primary_key+"=?", new String[] { String.valueOf(tableId) });
			}
		}
	}

}
