// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's DbException.
package com.lidroid.xutils.exception;

/**
 * A failed database operation.
 */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
