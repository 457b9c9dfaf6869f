/*
 * Keeps a per-domain history of X32 packets in the shared provider's x32History table. push
 * records a packet's local id, guid, message id bytes and stamp; get finds the guid for a local
 * id; remove deletes by local id; getX32History returns all packets except one local id. Each
 * method reads the sdk_app_domain resource and scopes its row to that domain or selects on it, so
 * apps sharing the provider see only their own rows.
 */
package com.pelnelor.sdk.push.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnelor.sdk.push.CommonData;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.provider.table.X32HistoryTable;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;

import java.util.ArrayList;

public class X32HistoryDao {
	private Context mContext;
	private Uri CONTENT_URI;
	
	public X32HistoryDao(Context ctx){
		mContext = ctx;
		if (!TextUtils.isEmpty(CommonData.SHARE_AUTHORITY)){
			CONTENT_URI = Uri.parse("content://" + CommonData.SHARE_AUTHORITY + "/x32History");
		}
	}
	
	/**
	 * Provider errors are swallowed, so push never throws from the insert.
	 */
	public void push(int local_id, String guid, byte[] origin_g_msg_id, long stamp){
		String domain = mContext.getResources().getString(PushSDK_R.string.sdk_app_domain());
		ContentValues contentValues = new ContentValues();
		contentValues.put(X32HistoryTable.s_colum_local_id, local_id);
		contentValues.put(X32HistoryTable.s_colum_guid, guid);
		contentValues.put(X32HistoryTable.s_colum_domain, domain);
		contentValues.put(X32HistoryTable.s_colum_origin_g_msg_id, origin_g_msg_id);
		contentValues.put(X32HistoryTable.s_colum_stamp, stamp);
		
		try{
			mContext.getContentResolver().insert(CONTENT_URI, contentValues);
		}catch(Exception e){
			
		}
	}
	public String get(int local_id){
		String guid = null;
		String colums[] = new String[]{X32HistoryTable.s_colum_guid};
		String domain = mContext.getResources().getString(PushSDK_R.string.sdk_app_domain());
		// The selection matches both domain and local_id; if several rows match, only the first
		// row's guid is returned.
		String selection = X32HistoryTable.s_colum_domain+"=?"+" and local_id=?";
		String selectionArgs[]= new String[]{domain,String.valueOf(local_id)};
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, colums, selection, selectionArgs, null);
		// A null cursor or an empty result leaves guid null.
		if(null!=cursor){
			try{
				if(cursor.moveToFirst()){
					guid = cursor.getString(0);
				}
			}catch(Exception e){
			}finally{
				cursor.close();
			}
		}
		return guid;
	}
	public void remove(int local_id){
		String domain = mContext.getResources().getString(PushSDK_R.string.sdk_app_domain());
		String selection = X32HistoryTable.s_colum_domain+"=?"+" and local_id=?";
		String selectionArgs[]= new String[]{domain,String.valueOf(local_id)};
		// Unlike push, this call has no try block, so a provider error reaches the caller.
		mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
	}
	
	
	public ArrayList<X32Packet> getX32History(int lastLocalId){
		ArrayList<X32Packet> list = null;
		String domain = mContext.getResources().getString(PushSDK_R.string.sdk_app_domain());
		String colums[] = new String[]{X32HistoryTable.s_colum_local_id,X32HistoryTable.s_colum_origin_g_msg_id,X32HistoryTable.s_colum_stamp};
		
		// The <> test excludes only the given id: with lastLocalId 5, every row of this domain
		// whose local_id is not 5 is returned.
		String selection = X32HistoryTable.s_colum_domain+"=? "+" and local_id<>?";
		String selectionArgs[]= new String[]{domain,String.valueOf(lastLocalId)};
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, colums, selection, selectionArgs, null);
		try{
		// Returns null, not an empty list, when nothing matches or the query fails.
		if(null!=cursor&&cursor.getCount()>0){
			list = new ArrayList<X32Packet>();
			X32Packet item = null;
			int Index_local_id = cursor.getColumnIndex(X32HistoryTable.s_colum_local_id);
			int Index_origin_g_msg_id = cursor.getColumnIndex(X32HistoryTable.s_colum_origin_g_msg_id);
			int Index_stamp = cursor.getColumnIndex(X32HistoryTable.s_colum_stamp);
			// After getCount the cursor still sits before the first row, so moveToNext visits
			// every row starting with the first.
			while(cursor.moveToNext()){
				item = new X32Packet();
				item.localId = cursor.getInt(Index_local_id);
				item.msgGuid = cursor.getBlob(Index_origin_g_msg_id);
				// The stored stamp goes into the packet's origin field.
				item.origin = cursor.getLong(Index_stamp);
			    list.add(item);
			}
		}
		}catch(Exception e){
		}finally{
			if(null!=cursor){
				cursor.close();
			}
		}
		return list;
	}
}
