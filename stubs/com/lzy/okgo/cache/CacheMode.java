// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's cache.CacheMode.
package com.lzy.okgo.cache;

/**
 * How a request uses the response cache.
 */
public enum CacheMode {
	/** HTTP's own rule: a stored response is revalidated (ETag / Last-Modified) and reused on 304. */
	DEFAULT,
	/** Nothing is stored or reused. */
	NO_CACHE
}
