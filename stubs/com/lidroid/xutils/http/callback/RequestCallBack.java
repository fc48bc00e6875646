// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's http.callback.RequestCallBack.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives the events of one request on the main thread. A user tag lets the receiver find what it updates.
 */
public abstract class RequestCallBack<T> {

	protected Object userTag;

	public RequestCallBack() {
	}

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	/** The request is about to be sent. Nothing to do by default. */
	public void onStart() {
	}

	/** The request was stopped by {@code HttpHandler.cancel()}. Nothing to do by default. */
	public void onCancelled() {
	}

	/** Bytes transferred so far of total (0 when the size is not known). Nothing to do by default. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
