/*
 * Defines the app_info table and serves provider calls on it directly from SQLite, without the
 * change broadcasts the synchronous tables send. createTable declares the columns that AppDao
 * reads and writes. configPath exposes one path named after the table. The CRUD methods pass
 * values, selection and arguments to SQLite unchanged.
 */
package com.pelnelor.sdk.push.provider.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.tina.android.db.api.provider.BaseTable;

public  class AppTable extends BaseTable{

	/**
	 * AppDao updates with the selection "id=?", which depends on this column name.
	 */
	public static final String s_colum_primary_key = "id";
	
	public static final String s_colum_tags = "tags";
	public static final String s_colum_charset = "charset";
	public static final String s_colum_receiver  = "receiver";
	public static final String s_colum_tag_submit  = "tag_submit";
	public static final String s_colum_tuid = "tuid";
	public static final String s_colum_uid = "uid";
	public static final String s_colum_receive_push_guid = "last_push_guid";//最后维护的推消息guid
	public static final String s_colum_receive_im_guid = "last_im_guid";//最后维护的项目聊天数据guid
	public static final String s_colum_last_start_time = "last_start_time";//最后一次启动服务的时间
	/**
	 * push_token and push_token_submit are created with the table, but AppDao neither reads nor
	 * writes them.
	 */
	public static final String s_colum_push_token = "push_token";
	public static final String s_colum_push_token_submit = "push_token_submit";
	public static final String s_colum_cindex = "cindex";//当前推送记录index
	
	@Override
	protected String configTableName() {
		return "app_info";
	}

	@Override
	public boolean createTable(SQLiteDatabase db, Context context) {
		StringBuilder sql = new StringBuilder();
		// cindex defaults to -1, so a row inserted without a client index reads back -1.
		// last_start_time is Bigint so it holds the full long that setLastStartTime stores.
		sql.append("create table IF NOT EXISTS ").append(table_name)
				.append(" (")
				.append(s_colum_primary_key).append(" integer primary key AUTOINCREMENT,")
				.append(s_colum_receiver).append(" Text ,")
				.append(s_colum_tags).append(" Text ,")
				.append(s_colum_tag_submit).append(" integer ,")
				.append(s_colum_uid).append(" integer ,")
				.append(s_colum_cindex).append(" integer default -1,")
				.append(s_colum_tuid).append(" Text ,")
				.append(s_colum_receive_push_guid).append(" Text ,")
				.append(s_colum_receive_im_guid).append(" Text ,")
				.append(s_colum_charset).append(" Text  ,")
				.append(s_colum_push_token).append(" Text ,")
				.append(s_colum_push_token_submit).append(" integer ,")
				.append(s_colum_last_start_time).append(" Bigint")
				.append(" )");
		db.execSQL(sql.toString());
		return true;
	}

	@Override
	public boolean addIndex(SQLiteDatabase db, Context context) {
		return true;
	}

	@Override
	public boolean addTrigger(SQLiteDatabase db, Context context) {
		return true;
	}

	@Override
	public int delete(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, String selection, String[] selectionArgs) {
		int num = 0;
		try {
			// Errors are swallowed and reported as 0 rows deleted.
			num = db.delete(table_name, selection, selectionArgs);
		} catch (Exception e) {
		}
		return num;
	}

	@Override
	public Uri insert(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, ContentValues values) {
		// The row id from db.insert is discarded and null is returned, so callers get no URI for
		// the new row.
		db.insert(table_name, null, values);
		return null;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No grouping or having is applied; projection, selection and sort order reach SQLite as
		// given.
		return db.query(table_name, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return db.update(table_name, values, selection, selectionArgs);
	}

	@Override
	public boolean alterTable(SQLiteDatabase db, Context context) {
		// An upgrade drops and recreates the table, so all stored app data, including
		// last_start_time, is lost.
		dropTable(db, context);
		createTable(db, context);
		return true;
	}

	@Override
	public String getType(int pathIndex) {
		return null;
	}

	@Override
	protected String[] configPath() {
		return new String[] { table_name };
	}

}
