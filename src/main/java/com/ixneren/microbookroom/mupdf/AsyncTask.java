/*
 * Runs doInBackground for every instance on one shared daemon thread, so tasks run one at a time
 * in submission order, then posts each result to the main looper for onPostExecute.
 */
package com.ixneren.microbookroom.mupdf;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 简单的异步任务：doInBackground 在后台线程中依次执行（同一时间只有一个任务），
 * 结果交给主线程的 onPostExecute。
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		}
	});
	private static Handler sHandler;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		final Handler handler = getHandler();
		SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// An exception thrown here leaves run without posting, so onPostExecute is not
				// called for that task.
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	private static synchronized Handler getHandler() {
		// Synchronized so lazy creation from several threads yields one handler bound to the main
		// looper.
		if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper())
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}
}
