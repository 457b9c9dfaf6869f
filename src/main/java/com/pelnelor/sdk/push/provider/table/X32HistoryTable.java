/*
 * Defines the x32History table. Like SdkTable, it pairs each insert, update and delete with a
 * permission-protected broadcast that carries the sender's package, an ACTION_ code, the table
 * path, and the values or selection. Rows from every app share this one table and are told apart
 * by the domain column. X32HistoryDao fills that column from its domain resource and selects on
 * it. Queries go directly to SQLite.
 */
package com.pelnelor.sdk.push.provider.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public class X32HistoryTable extends BaseSynchronousTable{

	public static final String TABLE_NAME = "x32History";
	/**
	 * The primary key here is "_id", while app_info and sdk_info use "id".
	 */
	public static final String s_colum_primary_key = "_id";
	
	public static final String s_colum_guid = "guid";
	public static final String s_colum_local_id = "local_id";
	public static final String s_colum_domain = "domain";///用于标识是对应那个项目
	public static final String s_colum_origin_g_msg_id  = "origin_g_msg_id";
	public static final String s_colum_stamp =  "stamp";
	
	
	@Override
	protected String configTableName() {
		return TABLE_NAME;
	}

	@Override
	public boolean createTable(SQLiteDatabase db, Context context) {
		StringBuilder sql = new StringBuilder();
		// _id is the primary key; X32HistoryDao writes local_id to its own column. origin_g_msg_id
		// is declared Text but holds byte arrays, which SQLite stores unchanged.
		sql.append("create table IF NOT EXISTS ").append(table_name)
				.append(" (")
				.append(s_colum_primary_key).append(" integer primary key autoincrement,")
				.append(s_colum_guid).append(" Text ,")
				.append(s_colum_local_id).append(" integer ,")
				.append(s_colum_domain).append(" Text ,")
				.append(s_colum_origin_g_msg_id).append(" Text ,")
				.append(s_colum_stamp).append(" BigInt")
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
		// sync data
		int num = 0;
			try {
				// X32HistoryDao.remove sends the selection "domain=? and local_id=?", and the
				// selection and arguments are forwarded as they are, so a receiver deletes the
				// same domain's rows. If only the broadcast throws, the deleted count is still
				// returned.
				num = db.delete(table_name, selection, selectionArgs);
				Intent syncIntent = new Intent(
						getSynchronousAction(context));
				syncIntent.setData(Uri.parse(getVoteData(context)));
				Bundle bundle = new Bundle();
				bundle.putString("_app_name", context.getPackageName());
				bundle.putInt(KEY_ACTION, ACTION_DELETE);
				bundle.putString(KEY_PATH, table_name);
				bundle.putString(KEY_SELECTION, selection);
				bundle.putStringArray(KEY_SELECTION_ARGS, selectionArgs);

				syncIntent.putExtras(bundle);
				context.sendBroadcast(syncIntent,
						getVotePermission(context));
			} catch (Exception e) {
			}
		return num;
	}

	@Override
	public Uri insert(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, ContentValues values) {
		try {
			// The broadcast follows even when insert returns -1. The ContentValues, including the
			// message id bytes, travel in the bundle as one Parcelable.
			db.insert(table_name, null, values);
			Intent syncIntent = new Intent(
					getSynchronousAction(context));
			syncIntent.setData(Uri.parse(getVoteData(context)));
			Bundle bundle = new Bundle();
			bundle.putString("_app_name", context.getPackageName());
			bundle.putInt(KEY_ACTION, ACTION_INSERT);
			bundle.putString(KEY_PATH, table_name);
			bundle.putParcelable(KEY_VALUES, values);
			syncIntent.putExtras(bundle);
			context.sendBroadcast(syncIntent,
					getVotePermission(context));
		} catch (Exception e) {
		}
		// Null is always returned; X32HistoryDao.push ignores the result anyway.
		return null;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// getX32History passes no sort order, so rows come back in whatever order SQLite returns
		// them.
		return db.query(table_name, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Update follows the same order: write, then broadcast the values, selection and arguments.
	 * Any exception skips the broadcast and returns 0.
	 */
	@Override
	public int update(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// sync data
		int num = 0;
			try {
				num = db.update(table_name, values, selection, selectionArgs);
				Intent syncIntent = new Intent(
						getSynchronousAction(context));
				syncIntent.setData(Uri.parse(getVoteData(context)));
				Bundle bundle = new Bundle();
				bundle.putString("_app_name", context.getPackageName());
				bundle.putInt(KEY_ACTION, ACTION_UPDATE);
				bundle.putString(KEY_PATH, table_name);
				bundle.putParcelable(KEY_VALUES, values);
				bundle.putString(KEY_SELECTION, selection);
				bundle.putStringArray(KEY_SELECTION_ARGS, selectionArgs);

				syncIntent.putExtras(bundle);
				context.sendBroadcast(syncIntent,
						getVotePermission(context));
			} catch (Exception e) {
			}
		return num;
	}

	@Override
	public boolean alterTable(SQLiteDatabase db, Context context) {
		// Unlike SdkTable.alterTable, this method has no try block, so errors reach the caller.
		// Dropping the table also deletes every app's history.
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
