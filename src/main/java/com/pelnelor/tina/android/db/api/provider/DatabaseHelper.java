package com.pelnelor.tina.android.db.api.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;

/**
 * Opens the provider's database and builds or upgrades every table listed by
 * provider.tableManager, which must be set before the database is first opened.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

	final BaseProvider provider;
	
	public DatabaseHelper(BaseProvider provider, Context context, String name, int version) {
		super(context, name, null, version);
		this.provider = provider;
    }

	@Override
	public final void onCreate(SQLiteDatabase db) {
		Collection<TableDefinition> tables = provider.tableManager.getTables();
		// A null table collection leaves the new database without tables.
		if(tables != null) {
			for(TableDefinition table : tables) {
				table.create(db, provider.getContext());
			}
		}
    }

	/**
	 * CommonData.getAppDb opens the same file with tables of its own: every create is IF NOT
	 * EXISTS, so each open adds the tables that whoever made the file left out.
	 */
	@Override
	public final void onOpen(SQLiteDatabase db) {
		onCreate(db);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Per-table upgrades run only when provider.upgrade returns true.
		if(provider.upgrade(db, oldVersion, newVersion, provider.tableManager)) {
			Collection<TableDefinition> tables = provider.tableManager.getTables();
			if(tables != null) {
				for(TableDefinition table : tables) {
					table.upgrade(db, provider.getContext());
				}
			}
		}
    }
}
