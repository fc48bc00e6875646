// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's HttpException.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request: an error status or a network failure (the cause).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
