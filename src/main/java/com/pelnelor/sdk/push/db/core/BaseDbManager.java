/*
 * Caches one manager per database name and target directory in a static map, each owning a single
 * writable SQLiteDatabase. With a non-blank target directory the file is opened there through
 * SDcardDbHelper; otherwise the app's standard database location is used. Tables are registered on
 * DbConfig as BaseTable instances keyed by class name. Create, open and upgrade run over all
 * registered tables, and delete, insert, query and update forward to the table registered for the
 * given class. Tables must be added before create, because the constructor opens the database at
 * once.
 */
package com.pelnelor.sdk.push.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BaseDbManager {

	/**
	 * Keyed by DbConfig.key(); close removes the entry, so a later create builds a fresh manager.
	 */
	private static HashMap<String, BaseDbManager> dbMap = new HashMap<String, BaseDbManager>();
	private SQLiteDatabase mDb;
	private DbConfig mConfig;

	private BaseDbManager(DbConfig config) {
		if (config == null) {
			throw new RuntimeException("dbconfig is null");
		}

		if (config.getContext() == null) {
			throw new RuntimeException("android context is null");
		}
		mConfig = config;
		// A null, empty or whitespace-only directory falls through to the standard location below.
		if (config.getTargetDirectory() != null && config.getTargetDirectory().trim().length() > 0) {
			mDb = createDbFileOnSdCard(config.getTargetDirectory(), config.getDbName());
		}
		if (mDb == null) {
			mDb = new SqliteDbHelper(config.getContext().getApplicationContext(), config.getDbName(), config.getVersion())
					.getWritableDatabase();
		}
	}

	/**
	 * A second create with the same key returns the cached manager, ignoring the new config and
	 * any tables it registers. The recheck under the class lock keeps concurrent first callers
	 * from building two managers for one key.
	 */
	private static BaseDbManager getInstance(DbConfig config) {

		BaseDbManager db = dbMap.get(config.key());

		if (db == null) {
			synchronized (BaseDbManager.class) {
				db = dbMap.get(config.key());
				if (db == null) {
					db = new BaseDbManager(config);
					dbMap.put(config.key(), db);
				}
			}
		}

		return db;
	}

	/**
	 * The default config uses "pushsdk.db", version 1, no directory and no tables, so its key is
	 * "pushsdk.db-null".
	 */
	public static BaseDbManager create(Context ctx) {
		DbConfig config = new DbConfig();
		config.setContext(ctx);
		return create(config);
	}

	public static BaseDbManager create(DbConfig config) {
		return getInstance(config);
	}

	public DbConfig getConfig() {
		return mConfig;
	}

	/**
	 * Missing directories are created first; either branch yields directory plus dbName, and that
	 * full path is passed to SQLiteOpenHelper as the file name.
	 */
	private SQLiteDatabase createDbFileOnSdCard(String sdcardPath, String dbName) {
		File file = new File(sdcardPath);
		if (!file.exists()) {
			file.mkdirs();
			file = new File(file, dbName);
		} else {
			file = new File(file, dbName);
		}
		return new SDcardDbHelper(mConfig.getContext().getApplicationContext(), file.getPath(), mConfig.getVersion())
				.getWritableDatabase();
	}

	/**
	 * Does nothing if the database is already closed, so a second close is harmless.
	 */
	public void close() {
		if (mDb.isOpen()) {
			mDb.close();
			String key = mConfig.key();
			if (dbMap.containsKey(key))
				dbMap.remove(key);
		}
	}

	public static class DbConfig {
		private Context mContext;
		private String mDbName = "pushsdk.db";
		private int mVersion = 1;
		private boolean mDebug = true;
		private String mTargetDirectory;
		private Map<String, BaseTable> mTables = new HashMap<String, BaseTable>();

		public Context getContext() {
			return mContext;
		}

		public void setContext(Context mContext) {
			this.mContext = mContext;
		}

		public String getDbName() {
			return mDbName;
		}

		public void setDbName(String mDbName) {
			this.mDbName = mDbName;
		}

		public int getVersion() {
			return mVersion;
		}

		public void setVersion(int mVersion) {
			this.mVersion = mVersion;
		}

		public boolean isDebug() {
			return mDebug;
		}

		public void setDebug(boolean mDebug) {
			this.mDebug = mDebug;
		}

		public String getTargetDirectory() {
			return mTargetDirectory;
		}

		public void setTargetDirectory(String targetDirectory) {
			this.mTargetDirectory = targetDirectory;
		}

		/**
		 * Joins name and directory with "-"; a null directory appears as "null".
		 */
		public String key() {
			return mDbName + "-" + mTargetDirectory;
		}

		/**
		 * Keeps one instance per class name, and a repeat add keeps the first one. newInstance
		 * needs an accessible no-arg constructor; its exceptions propagate to the caller.
		 */
		public void addTable(Class<? extends BaseTable> clazz) throws Exception {
			BaseTable table = mTables.get(clazz.getName());
			if (table == null) {
				synchronized (BaseDbManager.class) {
					if (table == null) {
						table = clazz.newInstance();
						mTables.put(clazz.getName(), table);
					}
				}
			}

		}

	}

	/**
	 * Both onCreate and onOpen run setup, so every registered table's createTable runs each time
	 * this helper opens the file.
	 */
	class SqliteDbHelper extends SQLiteOpenHelper {

		public SqliteDbHelper(Context ctx, String name, int version) {
			super(ctx, name, null, version);
		}

		public void onCreate(SQLiteDatabase db) {
			setup(db);
		}

		/**
		 * PushProvider opens the same file with tables of its own: every create is IF NOT EXISTS,
		 * so each open adds the tables that whoever made the file left out.
		 */
		public void onOpen(SQLiteDatabase db) {
			setup(db);
		}

		/**
		 * Runs when the configured version exceeds the file's version. With the default alterTable
		 * each table is dropped and rebuilt, so its rows are lost.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (BaseTable table : getConfig().mTables.values()) {
				table.alterTable(db, getConfig().mContext);
			}
		}
	}

	/**
	 * Has no onOpen, so tables here are created only when the file is new, not on each open.
	 */
	class SDcardDbHelper extends SQLiteOpenHelper {

		public SDcardDbHelper(Context ctx, String name, int version) {
			super(ctx, name, null, version);
		}

		public void onCreate(SQLiteDatabase db) {
			setup(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (BaseTable table : getConfig().mTables.values()) {
				table.alterTable(db, getConfig().mContext);
			}
		}
	}

	private void setup(SQLiteDatabase db) {
		for (BaseTable table : getConfig().mTables.values()) {
			table.createTable(db, getConfig().mContext);
		}
	}

	/**
	 * The class must have been registered with addTable on this manager's config, since each of
	 * these four methods looks the table up by class name.
	 */
	public int delete(Class<? extends BaseTable> clzz, String selection, String[] selectionArgs) {
		return getConfig().mTables.get(clzz.getName()).delete(mDb, getConfig().mContext, selection, selectionArgs);
	}

	public Uri insert(Class<? extends BaseTable> clzz, ContentValues values) {
		return getConfig().mTables.get(clzz.getName()).insert(mDb, getConfig().mContext, values);
	}

	public Cursor query(Class<? extends BaseTable> clzz, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return getConfig().mTables.get(clzz.getName()).query(mDb, getConfig().mContext, projection, selection,
				selectionArgs, sortOrder);
	}

	public int update(Class<? extends BaseTable> clzz, ContentValues values, String selection, String[] selectionArgs) {
		return getConfig().mTables.get(clzz.getName()).update(mDb, getConfig().mContext, values, selection, selectionArgs);
	}

	public SQLiteDatabase getDatabase() {
		return mDb;
	}
}
