/*
 * Abstract base for one table managed by BaseDbManager. A subclass supplies the table name, the
 * create, index and trigger steps and the CRUD operations, each working on a database passed in by
 * the manager. table_name is filled by the field initializer during BaseTable construction, before
 * subclass fields are set. configTableName must therefore return a value that does not depend on
 * subclass instance fields.
 */
package com.pelnelor.sdk.push.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class BaseTable {
	protected String table_name = configTableName();
	protected abstract String configTableName();

	/**
	 * The steps short-circuit: if createTable returns false, no index, trigger or data step runs,
	 * and the result is false.
	 */
	public boolean alterTable(SQLiteDatabase db, Context context) {
		return dropTable(db, context) && createTable(db, context) && addIndex(db, context) && addTrigger(db, context) && addData(db, context);
	}

	/**
	 * A null name skips the drop but still returns true, so alterTable continues to createTable.
	 */
	public boolean dropTable(SQLiteDatabase db, Context context) {
		if (table_name != null) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + table_name);
			} catch (SQLException ex) {
				throw ex;
			}
		}
		return true;
	}

	abstract public boolean createTable(SQLiteDatabase db, Context context);

	abstract public boolean addIndex(SQLiteDatabase db, Context context);

	abstract public boolean addTrigger(SQLiteDatabase db, Context context);

	/**
	 * Default seeding does nothing and reports success, so alterTable can finish.
	 */
	public boolean addData(SQLiteDatabase db, Context context) {
		return true;
	}

	abstract public int delete(SQLiteDatabase db, Context context, String selection, String[] selectionArgs);

	abstract public Uri insert(SQLiteDatabase db, Context context, ContentValues values);

	abstract public Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	abstract public int update(SQLiteDatabase db, Context context, ContentValues values, String selection, String[] selectionArgs);

	/**
	 * Sends a broadcast with action "com.example.databasecore" and the table name as the "table"
	 * extra, to any receiver registered for that action.
	 */
	public void notifyChange(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.example.databasecore");
		intent.putExtra("table", table_name);
		context.sendBroadcast(intent); // 最后通知所有新增数据已更新
	}
}
