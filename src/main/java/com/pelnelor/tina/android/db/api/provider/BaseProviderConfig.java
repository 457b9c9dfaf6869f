/*
 * Mutable settings object that a provider subclass fills before the provider builds its tables and
 * database.
 */
package com.pelnelor.tina.android.db.api.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's database name and version and the table classes it serves, filled in by
 * BaseProvider.customsTable.
 */
public final class BaseProviderConfig {

	String dbName;
	int dbVersion = 1;
	final List<Class<? extends BaseTable>> tables = new ArrayList<Class<? extends BaseTable>>();

	public void setDbName(String name) {
		dbName = name;
	}

	public void setDbVersion(int version) {
		dbVersion = version;
	}

	/**
	 * A class added twice is kept once. It needs a public no-argument constructor.
	 */
	public void addNewTable(Class<? extends BaseTable> clazz) {
		// Insertion order is kept, and TableManager assigns its route codes in this order, minus
		// any class that fails to instantiate.
		if(!tables.contains(clazz)) {
			tables.add(clazz);
		}
	}
}
