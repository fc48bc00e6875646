// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's OkGo: global settings and request factory,
// handed on to an okhttp3 OkHttpClient (which honours the JVM proxy settings).
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the settings every request shares (timeouts, retries, cache mode and time, cookies, common
 * headers, logging) and the client built from them.
 */
public class OkGo {

	private static final long DEFAULT_TIMEOUT_MS = 60 * 1000;

	private static Application context;
	private static OkGo instance;

	private final Handler delivery = new Handler(Looper.getMainLooper());
	private final HttpHeaders commonHeaders = new HttpHeaders();
	/**
	 * Kept in memory only, so stored responses are gone when the process ends; OkGo itself keeps
	 * its cache in a database.
	 */
	private final Map<String, CachedResponse> cache = new HashMap<String, CachedResponse>();
	private long connectTimeout = DEFAULT_TIMEOUT_MS;
	private long readTimeout = DEFAULT_TIMEOUT_MS;
	private long writeTimeout = DEFAULT_TIMEOUT_MS;
	private CacheMode cacheMode = CacheMode.NO_CACHE;
	private long cacheTime = -1;
	private int retryCount = 3;
	private CookieJar cookieJar;
	private Interceptor logInterceptor;
	private OkHttpClient client;

	private OkGo() {
	}

	public static void init(Application app) {
		context = app;
	}

	public static Context getContext() {
		return context;
	}

	public static synchronized OkGo getInstance() {
		if (instance == null) {
			instance = new OkGo();
		}
		return instance;
	}

	public static GetRequest get(String url) {
		return new GetRequest(url);
	}

	public static PostRequest post(String url) {
		return new PostRequest(url);
	}

	/**
	 * Logs each request and its answer under tag at level; with isLogException the failures as well.
	 */
	public synchronized OkGo debug(String tag, final Level level, final boolean isLogException) {
		final Logger logger = Logger.getLogger(tag);
		logInterceptor = new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				// Only the request line and the status are logged; OkGo's logging interceptor can
				// also print headers and bodies.
				logger.log(level, "--> " + request.method() + " " + request.url());
				long start = System.nanoTime();
				try {
					Response response = chain.proceed(request);
					long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
					logger.log(level, "<-- " + response.code() + " " + response.message() + " "
							+ request.url() + " (" + ms + "ms)");
					return response;
				} catch (IOException e) {
					if (isLogException) {
						logger.log(level, "<-- HTTP FAILED: " + request.url(), e);
					}
					throw e;
				}
			}
		};
		client = null;
		return this;
	}

	public synchronized OkGo setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
		client = null;
		return this;
	}

	public synchronized OkGo setReadTimeOut(long readTimeOut) {
		this.readTimeout = readTimeOut;
		client = null;
		return this;
	}

	public synchronized OkGo setWriteTimeOut(long writeTimeout) {
		this.writeTimeout = writeTimeout;
		client = null;
		return this;
	}

	/** Cache mode of the requests that set none. */
	public synchronized OkGo setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
		return this;
	}

	/** How long (ms) a stored response stays usable; -1 keeps it for ever. */
	public synchronized OkGo setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime < -1 ? -1 : cacheTime;
		return this;
	}

	/** How many times a request is sent again after a network failure. */
	public synchronized OkGo setRetryCount(int retryCount) {
		this.retryCount = Math.max(0, retryCount);
		return this;
	}

	public synchronized OkGo setCookieStore(CookieJar cookieStore) {
		this.cookieJar = cookieStore;
		client = null;
		return this;
	}

	/** Headers sent with every request. */
	public synchronized OkGo addCommonHeaders(HttpHeaders headers) {
		commonHeaders.headersMap.putAll(headers.headersMap);
		return this;
	}

	public synchronized OkHttpClient getOkHttpClient() {
		if (client == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
					.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
			if (cookieJar != null) {
				builder.cookieJar(cookieJar);
			}
			if (logInterceptor != null) {
				builder.addInterceptor(logInterceptor);
			}
			client = builder.build();
		}
		return client;
	}

	public Handler getDelivery() {
		return delivery;
	}

	public synchronized HttpHeaders getCommonHeaders() {
		HttpHeaders copy = new HttpHeaders();
		copy.headersMap.putAll(commonHeaders.headersMap);
		return copy;
	}

	public synchronized CacheMode getCacheMode() {
		return cacheMode;
	}

	public synchronized int getRetryCount() {
		return retryCount;
	}

	/** The stored response for key, or null when there is none or it is older than the cache time. */
	public synchronized CachedResponse getCache(String key) {
		CachedResponse cached = cache.get(key);
		if (cached != null && cacheTime >= 0 && System.currentTimeMillis() - cached.savedAt > cacheTime) {
			cache.remove(key);
			return null;
		}
		return cached;
	}

	public synchronized void putCache(String key, CachedResponse response) {
		cache.put(key, response);
	}

	/** A stored body with the validators a later request sends to have it confirmed. */
	public static class CachedResponse {
		public final String body;
		public final String eTag;
		public final String lastModified;
		final long savedAt = System.currentTimeMillis();

		public CachedResponse(String body, String eTag, String lastModified) {
			this.body = body;
			this.eTag = eTag;
			this.lastModified = lastModified;
		}
	}
}
