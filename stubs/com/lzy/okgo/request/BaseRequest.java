// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's request.BaseRequest: builds an okhttp3 request,
// runs it asynchronously with the configured retries and cache, and delivers the text on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request being set up: url, tag, url parameters, cache key and mode; {@link #execute} sends it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseRequest<R extends BaseRequest> {

	protected final String url;
	protected Object tag;
	protected String cacheKey;
	protected CacheMode cacheMode;
	protected final Map<String, List<String>> urlParams = new LinkedHashMap<String, List<String>>();

	protected BaseRequest(String url) {
		this.url = url;
	}

	public R tag(Object tag) {
		this.tag = tag;
		return (R) this;
	}

	/** Key the response is stored under; by default the full url. */
	public R cacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
		return (R) this;
	}

	public R cacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
		return (R) this;
	}

	/** Query parameters added to the url, one key=value pair per value. */
	public R addUrlParams(String key, List<String> values) {
		if (key != null && values != null) {
			List<String> list = urlParams.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				urlParams.put(key, list);
			}
			list.addAll(values);
		}
		return (R) this;
	}

	/** The body of the request, or null for a request without one. */
	protected abstract RequestBody generateRequestBody(StringCallback callback);

	protected abstract String method();

	/**
	 * Sends the request. onBefore runs now; onSuccess or onError later on the main thread.
	 */
	public void execute(final StringCallback callback) {
		final OkGo okGo = OkGo.getInstance();
		final Handler delivery = okGo.getDelivery();
		callback.onBefore(this);
		final Request request;
		final String key;
		final CacheMode mode = cacheMode != null ? cacheMode : okGo.getCacheMode();
		final OkGo.CachedResponse cached;
		try {
			HttpUrl parsed = HttpUrl.get(url);
			HttpUrl.Builder urlBuilder = parsed.newBuilder();
			for (Map.Entry<String, List<String>> param : urlParams.entrySet()) {
				for (String value : param.getValue()) {
					urlBuilder.addQueryParameter(param.getKey(), value);
				}
			}
			HttpUrl fullUrl = urlBuilder.build();
			key = cacheKey != null ? cacheKey : fullUrl.toString();
			Request.Builder builder = new Request.Builder().url(fullUrl).tag(tag);
			// Only the common headers are applied here. OkGo's own request also sends its common
			// parameters and any headers set on the request itself, which this stub has no way to
			// add.
			for (Map.Entry<String, String> header : okGo.getCommonHeaders().headersMap.entrySet()) {
				builder.header(header.getKey(), header.getValue());
			}
			cached = mode == CacheMode.DEFAULT ? okGo.getCache(key) : null;
			if (cached != null) {
				if (cached.eTag != null) {
					builder.header("If-None-Match", cached.eTag);
				}
				if (cached.lastModified != null) {
					builder.header("If-Modified-Since", cached.lastModified);
				}
			}
			builder.method(method(), generateRequestBody(callback));
			request = builder.build();
		} catch (final RuntimeException e) {
			delivery.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(null, null, e);
				}
			});
			return;
		}

		final OkHttpClient client = okGo.getOkHttpClient();
		final int retryCount = okGo.getRetryCount();
		client.newCall(request).enqueue(new Callback() {
			private int tries;

			@Override
			public void onFailure(final Call call, final IOException e) {
				if (!call.isCanceled() && tries < retryCount) {
					tries++;
					client.newCall(request).enqueue(this);
					return;
				}
				delivery.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(call, null, e);
					}
				});
			}

			@Override
			public void onResponse(final Call call, final Response response) {
				try {
					final String text;
					ResponseBody body = response.body();
					if (response.code() == 304 && cached != null) {
						text = cached.body;
					} else if (!response.isSuccessful()) {
						final Exception error = new IllegalStateException(
								"HTTP " + response.code() + " " + response.message() + ": " + call.request().url());
						delivery.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(call, response, error);
							}
						});
						return;
					} else {
						text = body == null ? "" : body.string();
						if (mode == CacheMode.DEFAULT) {
							String eTag = response.header("ETag");
							String lastModified = response.header("Last-Modified");
							if (eTag != null || lastModified != null) {
								okGo.putCache(key, new OkGo.CachedResponse(text, eTag, lastModified));
							}
						}
					}
					delivery.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(text, call, response);
						}
					});
				} catch (final IOException e) {
					delivery.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(call, response, e);
						}
					});
				} finally {
					response.close();
				}
			}
		});
	}
}
