// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's callback.StringCallback.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives a request's body as text. onBefore runs on the thread that executes the request, the
 * other events on the main thread.
 */
public abstract class StringCallback {

	/** Called before the request is sent; nothing to do by default. */
	@SuppressWarnings("rawtypes")
	public void onBefore(BaseRequest request) {
	}

	public abstract void onSuccess(String s, Call call, Response response);

	/**
	 * The request failed: no response (response null), an HTTP error status, or a failed read.
	 * By default the error is logged.
	 */
	public void onError(Call call, Response response, Exception e) {
		Log.w("OkGo", "request failed" + (call != null ? ": " + call.request().url() : ""), e);
	}

	/** Upload progress of a request body; nothing to do by default. */
	public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
	}
}
