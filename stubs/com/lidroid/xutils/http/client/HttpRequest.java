// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's HttpRequest: only the method names it carries.
package com.lidroid.xutils.http.client;

/**
 * Request of xUtils; here only its HTTP method enum is used.
 */
public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET and POST; xUtils also has PUT, DELETE, HEAD and others.
		 */
		GET("GET"), POST("POST");

		private final String value;

		HttpMethod(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
