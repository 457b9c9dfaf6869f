/*
 * Routes content-provider calls to table objects built from a subclass's configuration. onCreate
 * runs customsTable, creates each listed table class, and then builds the TableManager and the
 * DatabaseHelper. Every later call first turns the uri into a route code. It then takes the table
 * and path index for that code and passes them, with the writable database and the context, to the
 * table.
 */
package com.pelnelor.tina.android.db.api.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A content provider over one SQLite database. The subclass names the database and its tables in
 * customsTable and the authority in getAuthority; each call is routed to the table whose path the
 * uri names. A uri that no table serves reads null and writes nothing.
 */
public abstract class BaseProvider extends ContentProvider {

	/**
	 * Set in onCreate and read by every call below.
	 */
	TableManager tableManager;
	private DatabaseHelper helper;

	/**
	 * Called once in onCreate, before any table or the database helper exists; the config it fills
	 * decides both.
	 */
	protected abstract void customsTable(BaseProviderConfig config);

	protected abstract String getAuthority(Context context);

	/**
	 * Called before the tables upgrade themselves; returning false skips their upgrade.
	 */
	protected boolean upgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableManager manager) {
		return true;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		BaseProviderConfig config = new BaseProviderConfig();
		customsTable(config);
		List<BaseTable> tables = new ArrayList<BaseTable>();
		for(Class<? extends BaseTable> clazz : config.tables) {
			// A class whose no-argument instantiation throws is printed and skipped, so no route
			// serves its paths.
			try {
				tables.add(clazz.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		tableManager = new TableManager(getAuthority(context), tables);
		helper = new DatabaseHelper(this, context, config.dbName, config.dbVersion);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = tableManager.match(uri);
		// UriMatcher gives -1 for a path it does not know; reads then return null, and writes
		// return 0 or null.
		if(code < 0) {
			return null;
		}
		// Queries also open the writable database.
		return tableManager.getTable(code).query(helper.getWritableDatabase(), getContext(),
				tableManager.getPathIndex(code), uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		int code = tableManager.match(uri);
		if(code < 0) {
			return null;
		}
		return tableManager.getTable(code).getType(tableManager.getPathIndex(code));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = tableManager.match(uri);
		if(code < 0) {
			return null;
		}
		return tableManager.getTable(code).insert(helper.getWritableDatabase(), getContext(),
				tableManager.getPathIndex(code), uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = tableManager.match(uri);
		if(code < 0) {
			return 0;
		}
		return tableManager.getTable(code).delete(helper.getWritableDatabase(), getContext(),
				tableManager.getPathIndex(code), uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = tableManager.match(uri);
		if(code < 0) {
			return 0;
		}
		return tableManager.getTable(code).update(helper.getWritableDatabase(), getContext(),
				tableManager.getPathIndex(code), uri, values, selection, selectionArgs);
	}
}
