/*
 * Lists the chapters of one book, taken from the DownloadManager for the "mBookId" extra, in a
 * window that closes on an outside touch. Each row shows progress and a pause/resume button.
 * getView attaches each row's Holder, through a WeakReference, as the user tag of the chapter's
 * request callback, and installs a DownloadRequestCallBack as the base of the manager's
 * ManagerCallBack. As a result, every download event refreshes the row that currently shows that
 * chapter. Rows that reach SUCCESS or FAILURE drop their chapter from the shared list on a later
 * main-thread pass, and the activity finishes once the list is empty.
 */
package com.ixneren.microbookroom.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.UIUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownLoadManagerActivity extends Activity {
    private ListView mListview;
    private DownLoadManagerAdapter mAdapter;
    private DownloadManager mDownloadManager;
    private List<Chapter> mChapters;
    private String mBookId;
    
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFinishOnTouchOutside needs API level 11, hence the TargetApi annotation.
		this.setFinishOnTouchOutside(true);
		setContentView(R.layout.activity_download_manager);
		mBookId=getIntent().getStringExtra("mBookId");
		mDownloadManager = DownloadService.getDownloadManager(this);
		mChapters = this.mDownloadManager.getChapterByBookId(mBookId);
		init();
	}

	private void init() {
		mListview = (ListView) this.findViewById(R.id.lv_download_list);
		WindowManager wm = (WindowManager) UIUtils.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		ViewGroup.LayoutParams params = mListview.getLayoutParams();
		// The list is limited to half the default display height; on a 1920-pixel-high display it
		// is 960 pixels.
		params.height = (wm.getDefaultDisplay().getHeight())/2;
		mListview.setLayoutParams(params);
		mAdapter = new DownLoadManagerAdapter(this, mChapters);
		mListview.setAdapter(mAdapter);
	}

	private class DownLoadManagerAdapter extends BaseAdapter {

		private Context mContext;
		private List<Chapter> mChapters;
		private DownloadManager mDownloadManager = null;

		DownLoadManagerAdapter(Context context, List<Chapter> mChapters) {
			this.mContext = context;
			this.mChapters = mChapters;
			this.mDownloadManager = DownloadService.getDownloadManager(context);
		}

		@Override
		public int getCount() {
			return mChapters.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Chapter mChapter = mChapters.get(position);
			final Holder mHolder;
			if (convertView == null) {
				// A holder is made only for a newly inflated row. Recycled rows reuse theirs from
				// the view tag, and update rebinds it to this position's chapter.
				mHolder = new Holder(mChapter);
				convertView = View.inflate(this.mContext,R.layout.activity_download_manager_item, null);
				mHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_book_title);
				mHolder.mProgress = (TextView) convertView.findViewById(R.id.tv_book_download_pre);
				mHolder.mState = (ImageButton) convertView.findViewById(R.id.ib_download_statu);
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}

			mHolder.update(mChapter);

			// Only a chapter that has an HttpHandler gets its callback wired to the row.
			HttpHandler<File> handler = mChapter.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// The row callback is installed only once, so later getView calls keep the
					// existing base callback.
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				// Reset on every bind so a recycled row's holder follows the chapter it now shows.
				// The weak reference lets a dropped row be collected while the download continues.
				callBack.setUserTag(new WeakReference<Holder>(mHolder));
			}

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HttpHandler.State state = mChapter.getState();
					switch (state) {
					case WAITING:
					case STARTED:
					case LOADING:
						// The row's holder has no CANCELLED case, so the icon set here is the one
						// the row keeps after the rebind that notifyDataSetChanged triggers.
						mHolder.mState.setBackgroundResource(R.drawable.btn_download_press);
						try {
							mDownloadManager.stopDownload(mChapter);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						notifyDataSetChanged();
						break;

					case CANCELLED:
						mHolder.mState.setBackgroundResource(R.drawable.btn_download_pause);

						// With no handler, or a callback that is not a ManagerCallBack,
						// resumeDownload receives a null callback.
						HttpHandler<File> handler = mChapter.getHandler();
						RequestCallBack<File> requestCallBack = null;
						if (handler != null) {
							requestCallBack = handler.getRequestCallBack();
						}
						DownloadRequestCallBack callBack = null;
						if (requestCallBack instanceof DownloadManager.ManagerCallBack) {
							DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) requestCallBack;
							// The cast relies on getView having installed a
							// DownloadRequestCallBack as the base callback.
							callBack = (DownloadRequestCallBack) managerCallBack
									.getBaseCallBack();
						}
						mDownloadManager.resumeDownload(mChapter, callBack);
						notifyDataSetChanged();
						break;
					// Finished chapters and any other state ignore taps.
					case SUCCESS:
					default:
						break;
					}
				}
			};
			mHolder.mState.setOnClickListener(listener);

			return convertView;
		}

		private class Holder {
			private TextView mTitle;
			private TextView mProgress;
			private ImageButton mState;
			private Chapter mChapter;

			public Holder(Chapter mChapter) {
				this.mChapter = mChapter;
			}

			public void update(Chapter mChapter) {
				this.mChapter = mChapter;
				refresh();
			}

			public void refresh() {
				// The progress text is cleared first, so states without a percentage show nothing.
				mProgress.setText("");
				// Falls back to the chapter id when the chapter has no name.
				if (TextUtils.isEmpty(mChapter.getChapterName())) {
					mTitle.setText(mChapter.getChapterId());
				} else {
					mTitle.setText(mChapter.getChapterName());
				}
				HttpHandler.State state = mChapter.getState();

				switch (state) {
				case WAITING:
					mState.setBackgroundResource(R.drawable.btn_download_pause);
					break;
				case LOADING:
					if (mChapter.getFileSize() > 0) {
						// The division uses long arithmetic: 3,000,000 of 12,000,000 bytes gives
						// 3,000,000*100/12,000,000 = 25, shown as "25%". A size of zero or less
						// shows "0%" and avoids division by zero.
						int progress = (int) (mChapter.getDownloadSize() * 100 / mChapter.getFileSize());
						mProgress.setText(progress + "%");
					} else {
						mProgress.setText("0%");
					}
					mState.setBackgroundResource(R.drawable.btn_download_pause);
					break;
				case FAILURE:
				case SUCCESS:
					// Finished or failed chapters leave the list after the current layout, which
					// may be binding this very row; when none remain the screen closes.
					final Chapter done = mChapter;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// remove returns false when an earlier post already took this chapter
							// out, so the same chapter triggers only one data change.
							if (mChapters.remove(done)) {
								mAdapter.notifyDataSetChanged();
							}
							// Checked on every posted pass, so the screen closes as soon as no
							// chapters are left.
							if(mChapters.size()<=0){
								DownLoadManagerActivity.this.finish();
							}
						}
					});
					break;
				default:
					break;
				}

			}
		}

		/**
		 * 下载回调，刷新对应的列表项
		 */
		private class DownloadRequestCallBack extends
				RequestCallBack<File> {
			private void refreshListItem() {
				// The tag is unset until getView has bound a row to this download.
				if (userTag == null) {
					return;
				}

				// The unchecked cast relies on getView always storing a WeakReference<Holder> as
				// the tag.
				WeakReference<Holder> tag = (WeakReference<Holder>) userTag;
				Holder holder = tag.get();
				// The holder is null once its row has been collected, and the event is then
				// ignored.
				if (holder != null) {
					holder.refresh();
				}
			}

			/**
			 * Every download event only triggers a refresh. refresh reads the chapter's current
			 * state and sizes, so the callback's own arguments are not needed.
			 */
			@Override
			public void onStart() {
				refreshListItem();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				refreshListItem();
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				refreshListItem();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				refreshListItem();
			}

			@Override
			public void onCancelled() {
				refreshListItem();
			}

		}

	}

}
