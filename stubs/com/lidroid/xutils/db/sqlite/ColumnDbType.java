// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's db.sqlite.ColumnDbType.
package com.lidroid.xutils.db.sqlite;

/**
 * The SQLite storage class of a column.
 */
public enum ColumnDbType {
	INTEGER("INTEGER"), REAL("REAL"), TEXT("TEXT"), BLOB("BLOB");

	private final String value;

	ColumnDbType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
