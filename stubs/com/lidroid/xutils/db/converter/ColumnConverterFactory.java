// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's db.converter.ColumnConverterFactory.
package com.lidroid.xutils.db.converter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the column converters by field type.
 */
public class ColumnConverterFactory {

	/**
	 * Starts empty, unlike xUtils, which registers converters for the built-in column types.
	 */
	private static final ConcurrentHashMap<String, ColumnConverter<?>> converterMap =
			new ConcurrentHashMap<String, ColumnConverter<?>>();

	private ColumnConverterFactory() {
	}

	public static void registerColumnConverter(Class<?> columnType, ColumnConverter<?> columnConverter) {
		converterMap.put(columnType.getName(), columnConverter);
	}
}
