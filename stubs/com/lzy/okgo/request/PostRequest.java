// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's request.PostRequest: a form POST whose upload
// progress goes to the callback's upProgress on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.SystemClock;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A POST request with a form body (empty when the request has no body parameters).
 */
public class PostRequest extends BaseRequest<PostRequest> {

	public PostRequest(String url) {
		super(url);
	}

	@Override
	protected String method() {
		return "POST";
	}

	@Override
	protected RequestBody generateRequestBody(final StringCallback callback) {
		// The form is always built with no fields, so every POST body is empty. OkGo's PostRequest
		// encodes the parameters added to the request.
		final RequestBody form = new FormBody.Builder().build();
		final Handler delivery = OkGo.getInstance().getDelivery();
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return form.contentType();
			}

			@Override
			public long contentLength() throws IOException {
				return form.contentLength();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				final long total = contentLength();
				final long start = SystemClock.elapsedRealtime();
				ForwardingSink counting = new ForwardingSink(sink) {
					private long written;

					@Override
					public void write(Buffer source, long byteCount) throws IOException {
						super.write(source, byteCount);
						written += byteCount;
					}

					@Override
					public void flush() throws IOException {
						super.flush();
						final long current = written;
						long ms = Math.max(1, SystemClock.elapsedRealtime() - start);
						final long speed = current * 1000 / ms;
						final float progress = total > 0 ? current * 1.0f / total : 1.0f;
						delivery.post(new Runnable() {
							@Override
							public void run() {
								callback.upProgress(current, total, progress, speed);
							}
						});
					}
				};
				BufferedSink buffered = Okio.buffer(counting);
				form.writeTo(buffered);
				buffered.flush();
			}
		};
	}
}
