/*
 * Reads and writes the app_info row through this app's own content provider, whose authority is
 * the package name followed by ".tgxpush.Authority". getBean loads the first row into an AppBean.
 * saveBean writes a changed bean back: it inserts when the bean has no row id and updates by id
 * otherwise. getLastStartTime and setLastStartTime touch only the last_start_time column, so they
 * can run without loading the bean.
 */
package com.pelnelor.sdk.push.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnelor.sdk.push.db.bean.AppBean;
import com.pelnelor.sdk.push.provider.table.AppTable;
import com.pelnelor.sdk.push.utils.CommonUtil;
import com.pelnelor.tina.android.boot.StartTimeStore;

public class AppDao implements StartTimeStore{
	private Context mContext;
	private Uri CONTENT_URI;
	
	public AppDao(Context ctx){
		mContext = ctx;
		
		// The authority comes from the package name, so each app reaches its own provider; SdkDao
		// and X32HistoryDao use CommonData.SHARE_AUTHORITY instead.
		CONTENT_URI = Uri.parse("content://"
				+ mContext.getPackageName() + ".tgxpush.Authority" + "/app_info");
	}
	
	public AppBean getBean(){
		AppBean iAppBean = null;
		String colums[] = null;
		String selection = null;
		String selectionArgs[]= null;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(CONTENT_URI,
					colums, selection,
					selectionArgs, null);
			// Only the first row is used; an empty table, a null cursor or any provider error
			// still gives the caller a default AppBean, never null.
			if (cursor.moveToFirst()) {
				iAppBean = new AppBean(cursor);
			}else{
				iAppBean = new AppBean();
			}
		} catch (Exception e) {
			iAppBean = new AppBean();
		}finally{
			if (cursor!=null){
				cursor.close();
			}
		}
		return iAppBean;
	}
	
	///对数据库数据进行修改后，保存数据到数据库
	public void saveBean(AppBean appBean){
		if (appBean.isDataChange()){
			int tableId = appBean.getTableId();
			ContentValues contentValues = new ContentValues();
			String tagJson = CommonUtil.array2Json(appBean.getTags()).toString();
			contentValues.put(AppTable.s_colum_tags, tagJson);
			contentValues.put(AppTable.s_colum_charset, appBean.getCharset());
			contentValues.put(AppTable.s_colum_receiver, appBean.getReceiverClass());
			contentValues.put(AppTable.s_colum_tag_submit, (appBean.isTagSubmit()?1:0));
			contentValues.put(AppTable.s_colum_tuid, appBean.getTuid());
			contentValues.put(AppTable.s_colum_uid, appBean.getUid());
			contentValues.put(AppTable.s_colum_receive_push_guid, appBean.getLastPushGuid());
			contentValues.put(AppTable.s_colum_receive_im_guid, appBean.getLastImGuid());
			contentValues.put(AppTable.s_colum_cindex, appBean.getClientIndex());

			// A table id of -1 means the bean did not come from a row, so a new row is inserted;
			// otherwise only the row with that id is updated.
			if(tableId==-1){
				mContext.getContentResolver().insert(CONTENT_URI, contentValues);
			}else{
				mContext.getContentResolver().update(CONTENT_URI,
						contentValues, "id=?", new String[] { String.valueOf(tableId) });
			}
		}
	}
	
	public long getLastStartTime(){
		String colums[] = new String[]{AppTable.s_colum_last_start_time};
		String selection = null;
		String selectionArgs[]= null;
		Cursor cursor = null;
		long startTime = 0;
		try {
			cursor = mContext.getContentResolver().query(CONTENT_URI,
					colums, selection,
					selectionArgs, null);
			// The result stays 0 when the table is empty or the query fails.
			if (cursor.moveToFirst()) {
				startTime = 
						cursor.getLong(cursor.getColumnIndex(AppTable.s_colum_last_start_time));
			}
		} catch (Exception e) {
		}finally{
			if (cursor!=null){
				cursor.close();
			}
		}
		return startTime;
	}
	public void setLastStartTime(long time){
		ContentValues contentValues = new ContentValues();
		contentValues.put(AppTable.s_colum_last_start_time, time);
		// With no selection, every app_info row gets the time; on an empty table nothing is
		// written and getLastStartTime keeps returning 0.
		mContext.getContentResolver().update(CONTENT_URI,
				contentValues, null, null);
	}
}
