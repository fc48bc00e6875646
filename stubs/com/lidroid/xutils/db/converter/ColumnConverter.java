// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's db.converter.ColumnConverter.
package com.lidroid.xutils.db.converter;

import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.ColumnDbType;

/**
 * Converts a field type to and from its database column.
 */
public interface ColumnConverter<T> {

	T getFieldValue(Cursor cursor, int index);

	T getFieldValue(String fieldStringValue);

	Object fieldValue2ColumnValue(T fieldValue);

	ColumnDbType getColumnDbType();
}
