/*
 * Built once from the provider's tables, with one route for each path and codes handed out in
 * order.
 */
package com.pelnelor.tina.android.db.api.provider;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The provider's tables and a URI matcher over every path of every table. The match code is the
 * position in the route list, which names the table and the index of the path in its configPath.
 */
public final class TableManager {

	private final List<TableDefinition> tables = new ArrayList<TableDefinition>();
	private final List<BaseTable> routeTables = new ArrayList<BaseTable>();
	private final List<Integer> routePaths = new ArrayList<Integer>();
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	TableManager(String authority, List<BaseTable> list) {
		for(BaseTable table : list) {
			tables.add(new TableDefinition(table));
			String[] paths = table.configPath();
			// Example: table A with paths {"a"} and B with {"b","b/#"} give codes 0 (A, 0), 1 (B,
			// 0) and 2 (B, 1). A null path array adds no routes. The code is the list size before
			// adding, which keeps both lists aligned with it.
			for(int i = 0; paths != null && i < paths.length; i++) {
				matcher.addURI(authority, paths[i], routeTables.size());
				routeTables.add(table);
				routePaths.add(i);
			}
		}
	}

	Collection<TableDefinition> getTables() {
		// Returns the live list, not a copy.
		return tables;
	}

	/**
	 * Returns the route code of the uri, or -1 when no table serves its path.
	 */
	int match(Uri uri) {
		return matcher.match(uri);
	}

	BaseTable getTable(int code) {
		return routeTables.get(code);
	}

	int getPathIndex(int code) {
		return routePaths.get(code);
	}
}
