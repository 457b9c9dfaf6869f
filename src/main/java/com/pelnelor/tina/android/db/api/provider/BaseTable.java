/*
 * Gives a provider table default SQL. createTable builds the table from getColumns, and the uri
 * calls map straight onto SQLiteDatabase calls on tableName. The four uri-less overrides forward
 * with path index 0 and a null uri. The index and trigger hooks succeed without doing anything,
 * and upgrade goes through upgradeTable to the inherited alterTable.
 */
package com.pelnelor.tina.android.db.api.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnelor.sdk.push.PushSDK_R;

/**
 * One table of a BaseProvider. A subclass names its table with getTableName (or configTableName)
 * and either lists its columns in getColumns, which gives a working table, or writes its own SQL
 * and calls. Its uri paths are getTableNames (or configPath), by default the table name; the
 * index of a path in that array is the pathIndex/match handed to each call. The same table also
 * serves BaseDbManager, whose calls carry no uri and use path index 0.
 */
public abstract class BaseTable extends com.pelnelor.sdk.push.db.core.BaseTable {

	/**
	 * The row id column, integer primary key; every other listed column is Text.
	 */
	public static final String DEFAULT_COLUMN = "_id";

	/**
	 * Copied from the inherited table_name once the superclass constructor has finished; a later
	 * change to either field is not mirrored in the other.
	 */
	protected String tableName = table_name;

	@Override
	protected String configTableName() {
		return getTableName();
	}

	/**
	 * Null unless overridden; configTableName returns this value.
	 */
	protected String getTableName() {
		return null;
	}

	/**
	 * Only the id column by default, which gives a one-column table.
	 */
	protected String[] getColumns() {
		return new String[] { DEFAULT_COLUMN };
	}

	protected String[] configPath() {
		return getTableNames();
	}

	/**
	 * One path, the table name, unless overridden; paths are matched under the provider's
	 * authority.
	 */
	protected String[] getTableNames() {
		return new String[] { tableName };
	}

	/**
	 * Null for every path unless overridden, and the provider passes this back as the MIME type.
	 */
	public String getType(int pathIndex) {
		return null;
	}

	/**
	 * The data of the sync broadcasts a table sends: sdk_scheme://sdk_app_domain, on which the
	 * receivers of the sync action filter.
	 */
	protected String getAuthority(Context context) {
		return context.getString(PushSDK_R.string.sdk_scheme()) + "://" + context.getString(PushSDK_R.string.sdk_app_domain());
	}

	@Override
	public boolean createTable(SQLiteDatabase db, Context context) {
		StringBuilder sql = new StringBuilder();
		// Example: columns {"_id","title"} on table "note" give create table IF NOT EXISTS note
		// (_id integer primary key autoincrement,title Text); IF NOT EXISTS makes a repeat call do
		// nothing.
		sql.append("create table IF NOT EXISTS ").append(tableName).append(" (");
		String[] columns = getColumns();
		// An empty column array yields "()", which SQLite rejects, so execSQL throws.
		for(int i = 0; i < columns.length; i++) {
			if(i > 0) {
				sql.append(",");
			}
			sql.append(columns[i]).append(DEFAULT_COLUMN.equals(columns[i]) ? " integer primary key autoincrement" : " Text");
		}
		sql.append(")");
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

	/**
	 * Run for each table when the provider's database version rises; by default drops and
	 * recreates the table.
	 */
	public boolean upgrade(SQLiteDatabase db, Context context) {
		return upgradeTable(db, context);
	}

	public boolean upgradeTable(SQLiteDatabase db, Context context) {
		return alterTable(db, context);
	}

	/**
	 * pathIndex and uri are not consulted here, so every path of the table reads the same rows.
	 */
	public Cursor query(SQLiteDatabase db, Context context, int pathIndex, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public Uri insert(SQLiteDatabase db, Context context, int pathIndex, Uri uri, ContentValues values) {
		db.insert(tableName, null, values);
		return null;
	}

	public int delete(SQLiteDatabase db, Context context, int pathIndex, Uri uri, String selection,
			String[] selectionArgs) {
		return db.delete(tableName, selection, selectionArgs);
	}

	public int update(SQLiteDatabase db, Context context, int pathIndex, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return db.update(tableName, values, selection, selectionArgs);
	}

	@Override
	public int delete(SQLiteDatabase db, Context context, String selection, String[] selectionArgs) {
		// Uri-less calls come through with path index 0 and a null uri, so an override of the uri
		// form must accept a null uri.
		return delete(db, context, 0, null, selection, selectionArgs);
	}

	@Override
	public Uri insert(SQLiteDatabase db, Context context, ContentValues values) {
		return insert(db, context, 0, null, values);
	}

	@Override
	public Cursor query(SQLiteDatabase db, Context context, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return query(db, context, 0, null, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(SQLiteDatabase db, Context context, ContentValues values, String selection,
			String[] selectionArgs) {
		return update(db, context, 0, null, values, selection, selectionArgs);
	}
}
