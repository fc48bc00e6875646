// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's HttpUtils: requests and file downloads
// handed on to okhttp3 (which honours the JVM proxy settings) on a thread pool.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends requests and downloads files; each returns an {@link HttpHandler} whose events come on the
 * main thread.
 */
public class HttpUtils {

	private static final int DEFAULT_POOL_SIZE = 3;
	private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;
	private static final AtomicInteger threadCount = new AtomicInteger();

	private final OkHttpClient client;
	private final ThreadPoolExecutor executor;

	public HttpUtils() {
		client = new OkHttpClient.Builder()
				.connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.build();
		executor = new ThreadPoolExecutor(DEFAULT_POOL_SIZE, DEFAULT_POOL_SIZE, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "HttpUtils #" + threadCount.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					}
				});
		executor.allowCoreThreadTimeOut(true);
	}

	/** Number of requests that run at the same time; the others wait their turn. */
	public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
		if (threadPoolSize > 0) {
			if (threadPoolSize > executor.getMaximumPoolSize()) {
				executor.setMaximumPoolSize(threadPoolSize);
				executor.setCorePoolSize(threadPoolSize);
			} else {
				executor.setCorePoolSize(threadPoolSize);
				executor.setMaximumPoolSize(threadPoolSize);
			}
		}
		return this;
	}

	/** Sends a request; the result is the body as text. */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		Request.Builder builder = newRequest(params);
		if (method == HttpRequest.HttpMethod.POST) {
			// A POST always goes out with an empty body, because RequestParams here carries only
			// headers; xUtils sends the params' body fields as the request body.
			builder.post(RequestBody.create(null, new byte[0]));
		}
		HttpHandler<T> handler = new HttpHandler<T>(client, url, builder, null, false, false, callBack);
		executor.execute(handler);
		return handler;
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		return download(url, target, null, autoResume, autoRename, callback);
	}

	/**
	 * Downloads url into the target file.
	 *
	 * @param autoResume continue an existing partial target file instead of starting over
	 * @param autoRename rename the finished file to the name the server gives (Content-Disposition)
	 */
	public HttpHandler<File> download(String url, String target, RequestParams params, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		Request.Builder builder = newRequest(params);
		// with no target the file cannot be opened and the download fails through the handler
		HttpHandler<File> handler = new HttpHandler<File>(client, url, builder,
				target == null ? "" : target, autoResume, autoRename, callback);
		executor.execute(handler);
		return handler;
	}

	private static Request.Builder newRequest(RequestParams params) {
		// the url is set when the request runs, so a malformed one fails through the callback
		Request.Builder builder = new Request.Builder();
		if (params != null) {
			for (String[] header : params.getHeaders()) {
				builder.addHeader(header[0], header[1]);
			}
		}
		return builder;
	}
}
