/*
 * Defines sdk_info, which holds one row per domain with a client index and a local id. Every
 * insert, update and delete is mirrored by broadcast, so receivers can replay the change on their
 * own copy. Each write changes SQLite first, then sends an intent built from getSynchronousAction
 * and getVoteData. The intent's bundle carries the sender's package name, an ACTION_ code, the
 * table path, and the values or selection. Only holders of the vote permission receive it. Queries
 * are served locally and not broadcast.
 */
package com.pelnelor.sdk.push.provider.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public  class SdkTable extends BaseSynchronousTable{

  public static final String TABLE_NAME = "sdk_info";
	public static final String s_colum_primary_key = "id";
	
	public static final String s_colum_client_index  = "client_index";
	public static final String s_colum_domain  = "domain";
	public static final String s_colum_local_id  = "local_id";//最后维护的本地push_id
	
	
	@Override
	protected String configTableName() {
		return TABLE_NAME;
	}

	@Override
	public boolean createTable(SQLiteDatabase db, Context context) {
		StringBuilder sql = new StringBuilder();
		// client_index defaults to -1, so a row inserted without one reads back -1.
		sql.append("create table IF NOT EXISTS ").append(table_name)
				.append(" (")
				.append(s_colum_primary_key).append(" integer primary key AUTOINCREMENT,")
				.append(s_colum_domain).append(" Text,")
				.append(s_colum_local_id).append(" integer,")
				.append(s_colum_client_index).append(" integer default -1);")
				;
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
				// If db.delete throws, no broadcast is sent and 0 is returned; if only the
				// broadcast fails, the deleted count is still returned.
				num = db.delete(table_name, selection, selectionArgs);
				// Receivers get only the selection and its arguments, so they must run the same
				// delete on their own table.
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
			// The broadcast is sent even when db.insert reports failure by returning -1 instead of
			// throwing. The new row id is not sent, so receivers assign their own ids.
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
		// Null is always returned, so callers get no URI for the new row.
		return null;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Context context, int pathIndex,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Reads go only to the local database and send no broadcast.
		return db.query(table_name, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Same order as delete: write first, then broadcast the values and selection. The broadcast
	 * is sent even when 0 rows changed.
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
		try {
			// Recreating the table is not broadcast, and any error is ignored, so the upgrade
			// continues and true is returned.
			dropTable(db, context);
			createTable(db, context);
		} catch (Exception e) {
		}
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
