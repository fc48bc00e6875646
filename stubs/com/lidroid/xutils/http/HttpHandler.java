// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's http.HttpHandler: one request or file
// download run by okhttp3 on a pool thread, its events delivered on the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A running request. A download with autoResume continues an existing partial file: it asks for the
 * remaining bytes with a Range header and appends them.
 */
public class HttpHandler<T> implements Runnable {

	/** Interval between two progress events of a transfer. */
	private static final long LOADING_INTERVAL_MS = 300;
	private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/\\s*(\\d+)\\s*$");
	private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

	public enum State {
		WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5);

		private final int value;

		State(int value) {
			this.value = value;
		}

		/** The number stored in the database. */
		public int value() {
			return value;
		}

		/** The state for a stored number; a number of no state reads as FAILURE. */
		public static State valueOf(int value) {
			for (State state : values()) {
				if (state.value == value) {
					return state;
				}
			}
			return FAILURE;
		}
	}

	private final OkHttpClient client;
	private final String url;
	private final Request.Builder requestBuilder;
	private final String target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private volatile Call call;

	/**
	 * @param target file to download into, or null to read the body as text
	 */
	public HttpHandler(OkHttpClient client, String url, Request.Builder requestBuilder, String target,
			boolean autoResume, boolean autoRename, RequestCallBack<T> callBack) {
		this.client = client;
		this.url = url;
		this.requestBuilder = requestBuilder;
		this.target = target;
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Stops the request; the bytes already written stay in the file. onCancelled follows on the main
	 * thread, and no other event after it. A request that has already finished is left as it is.
	 */
	public void cancel() {
		synchronized (this) {
			if (cancelled || state == State.SUCCESS || state == State.FAILURE) {
				return;
			}
			cancelled = true;
			state = State.CANCELLED;
		}
		Call running = call;
		if (running != null) {
			running.cancel();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callBack != null) {
					callBack.onCancelled();
				}
			}
		});
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		publish(State.STARTED, new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		Response response = null;
		try {
			requestBuilder.url(url);
			File file = null;
			long existing = 0;
			if (target != null) {
				file = new File(target);
				if (autoResume && file.isFile()) {
					existing = file.length();
				}
				if (existing > 0) {
					requestBuilder.header("Range", "bytes=" + existing + "-");
				}
			}
			Call newCall = client.newCall(requestBuilder.build());
			call = newCall;
			if (cancelled) {
				return;
			}
			response = newCall.execute();
			int code = response.code();
			String reason = reasonOf(response);
			if (file != null && code == 416 && existing > 0 && isWholeFile(response, existing)) {
				// the partial file already holds every byte
				succeed(file);
				return;
			}
			if (!response.isSuccessful()) {
				fail(new HttpException("HTTP " + code + " " + reason, null), reason);
				return;
			}
			if (file == null) {
				ResponseBody body = response.body();
				String text = body == null ? "" : body.string();
				succeed(text);
				return;
			}
			File result = download(response, file, existing > 0 && code == 206 ? existing : 0);
			if (result != null) {
				succeed(result);
			}
		} catch (IOException e) {
			if (!cancelled) {
				String msg = e.getMessage() != null ? e.getMessage() : e.toString();
				fail(new HttpException(msg, e), msg);
			}
		} catch (RuntimeException e) {
			// a malformed url or target
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			fail(new HttpException(msg, e), msg);
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Writes the body into the file, appending from {@code start} when it is above 0. Returns the file
	 * (renamed when asked), or null when the transfer was cancelled.
	 */
	private File download(Response response, File file, long start) throws IOException {
		ResponseBody body = response.body();
		long length = body == null ? -1 : body.contentLength();
		long total = 0;
		if (start > 0) {
			long rangeTotal = contentRangeTotal(response);
			total = rangeTotal > 0 ? rangeTotal : (length >= 0 ? start + length : 0);
		} else if (length >= 0) {
			total = length;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		long current = start;
		publishLoading(total, current);
		long lastPublished = System.currentTimeMillis();
		OutputStream out = new FileOutputStream(file, start > 0);
		try {
			if (body != null) {
				InputStream in = body.byteStream();
				byte[] buffer = new byte[8192];
				int read;
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					current += read;
					long now = System.currentTimeMillis();
					// The interval is fixed here; xUtils takes it from the callback's rate, 1000
					// ms unless set.
					if (now - lastPublished >= LOADING_INTERVAL_MS) {
						out.flush();
						publishLoading(total, current);
						lastPublished = now;
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			if (cancelled) {
				return null;
			}
			throw e;
		} finally {
			out.close();
		}
		if (cancelled) {
			return null;
		}
		publishLoading(total > 0 ? total : current, current);
		if (autoRename) {
			String name = fileNameOf(response);
			if (name != null) {
				File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
				if (!renamed.equals(file) && (!renamed.exists() || renamed.delete()) && file.renameTo(renamed)) {
					return renamed;
				}
			}
		}
		return file;
	}

	private void publishLoading(final long total, final long current) {
		publish(State.LOADING, new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void succeed(final Object result) {
		publish(State.SUCCESS, new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>((T) result));
			}
		});
	}

	private void fail(final HttpException error, final String msg) {
		publish(State.FAILURE, new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	/**
	 * Runs an event on the main thread, setting the state first; dropped once the request is cancelled.
	 */
	private void publish(final State newState, final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HttpHandler.this) {
					if (cancelled) {
						return;
					}
					state = newState;
				}
				if (callBack != null) {
					event.run();
				}
			}
		});
	}

	private static String reasonOf(Response response) {
		String message = response.message();
		return message == null || message.isEmpty() ? String.valueOf(response.code()) : message;
	}

	private static long contentRangeTotal(Response response) {
		String range = response.header("Content-Range");
		if (range != null) {
			Matcher m = CONTENT_RANGE_TOTAL.matcher(range);
			if (m.find()) {
				return Long.parseLong(m.group(1));
			}
		}
		return -1;
	}

	/** A 416 answer to a resume: the file is whole when the server's size (if it says) equals it. */
	private static boolean isWholeFile(Response response, long existing) {
		long total = contentRangeTotal(response);
		return total < 0 || total == existing;
	}

	private static String fileNameOf(Response response) {
		String disposition = response.header("Content-Disposition");
		if (disposition != null) {
			Matcher m = DISPOSITION_NAME.matcher(disposition);
			if (m.find()) {
				String name = new File(m.group(1).trim()).getName();
				return name.isEmpty() ? null : name;
			}
		}
		return null;
	}
}
