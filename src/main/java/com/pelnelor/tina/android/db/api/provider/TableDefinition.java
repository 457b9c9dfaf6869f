/*
 * Wraps one table for the database helper: create runs table creation, then indexes, then
 * triggers, and upgrade defers to the table.
 */
package com.pelnelor.tina.android.db.api.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of the provider as DatabaseHelper builds and upgrades it.
 */
final class TableDefinition {

	final BaseTable table;

	TableDefinition(BaseTable table) {
		this.table = table;
	}

	void create(SQLiteDatabase db, Context context) {
		// Each step's boolean result is ignored, so a false return does not stop the later steps.
		table.createTable(db, context);
		table.addIndex(db, context);
		table.addTrigger(db, context);
	}

	void upgrade(SQLiteDatabase db, Context context) {
		table.upgrade(db, context);
	}
}
