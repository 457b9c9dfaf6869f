/*
 * Defines the x32History table, storing a guid, local_id, domain, original message id and
 * timestamp per row, and serves plain CRUD on it through the inherited tableName. Unlike
 * SdkInfoProvider, its writes send no broadcast here and do not catch exceptions, so SQL errors
 * reach the caller.
 */
package com.pelnelor.sdk.push.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class X32HistoryProvider extends BaseSdkProvider {

	@Override
	public final boolean createTable(SQLiteDatabase sqLiteDatabase, Context context) {
		StringBuilder sb = new StringBuilder();
		// The table name is written literally here while the other methods use tableName. Both
		// must stay equal to getTableName's value for them to reach the same table.
		sb.append("create table IF NOT EXISTS x32History (")
		.append("_id integer primary key autoincrement,")
		.append("guid Text ,")
		.append("local_id integer ,")
		.append("domain Text ,")
		.append("origin_g_msg_id Text ,")
		.append("stamp BigInt ")
				.append(")");
		sqLiteDatabase.execSQL(sb.toString());
		return true;
	}

	@Override
	public final int delete(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String selection, String[] selectionArgs) {
		return sqLiteDatabase.delete(tableName, selection, selectionArgs);
	}

	@Override
	public final Uri insert(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues contentValues) {
		// Returns null regardless of the outcome; insert itself reports failure as -1, which is
		// dropped.
		sqLiteDatabase.insert(tableName, null, contentValues);
		return null;
	}

	@Override
	public final Cursor query(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return sqLiteDatabase.query(
				tableName, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public final int update(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		return sqLiteDatabase.update(tableName, contentValues, selection,
				       selectionArgs);
    }

	@Override
	public final boolean upgradeTable(SQLiteDatabase sqLiteDatabase, Context context) {
		// Dropping then creating leaves an empty table, discarding all history rows.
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
		return "x32History";
	}

}
