/*
 * Creates and serves a local SQLite table of per-app push state, such as receiver, tags, user ids,
 * last message guids and last start time. Each CRUD override acts only on the inherited tableName
 * and ignores the match code and Uri. Selection arguments are passed straight to SQLiteDatabase.
 */
package com.pelnelor.sdk.push.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Provider for the "app_info" table. It extends BaseTable directly rather than
 * BaseSdkProvider, so its writes send no sync broadcast.
 */
public class AppInfoProvider extends
		com.pelnelor.tina.android.db.api.provider.BaseTable {

	@Override
	public final boolean createTable(SQLiteDatabase sqLiteDatabase, Context context) {
		StringBuilder sb = new StringBuilder();
		// IF NOT EXISTS lets createTable run again on an existing database without error. A row
		// that omits cindex gets -1.
		sb.append("create table IF NOT EXISTS ").append(tableName)
				.append(" (id integer primary key AUTOINCREMENT,")

				.append("receiver Text ,")
				.append("tags Text ,")
				.append("tag_submit integer ,")
				.append("uid integer ,")
				.append("cindex integer default -1,")
				.append("tuid Text ,")
				.append("last_push_guid Text ,")
				.append("last_im_guid Text ,")
				.append("charset Text  ,")
				.append("last_start_time Bigint ")
				.append(")");
		sqLiteDatabase.execSQL(sb.toString());
		return true;
	}

	@Override
	public final int delete(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String selection, String[] selectionArgs) {
		int del = 0;
		// Any failure, such as a bad selection, is swallowed and reported as 0 deleted rows.
		try {
			del = sqLiteDatabase.delete(tableName, selection, selectionArgs);
		} catch (Exception e) {
		}
		return del;
	}

	@Override
	public final Uri insert(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues values) {
		// The row id from insert is discarded and null is always returned, so callers cannot learn
		// the new row.
		sqLiteDatabase.insert(tableName, null, values);
		return null;
	}

	@Override
	public final Cursor query(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return sqLiteDatabase.query(tableName, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public final int update(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return sqLiteDatabase
				.update(tableName, values, selection, selectionArgs);
	}

	@Override
	public final boolean upgradeTable(SQLiteDatabase sqLiteDatabase, Context context) {
		// Upgrading drops the table and recreates it empty, so all stored app rows are lost.
		dropTable(sqLiteDatabase, context);
		createTable(sqLiteDatabase, context);
		return true;
	}

	@Override
	protected final String[] getTableNames() {
		return new String[] { tableName };
	}

	@Override
	protected final String getTableName() {
		return "app_info";
	}

}
