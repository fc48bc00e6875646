/*
 * Binds a list of BookInfo entries to grid cells that show the cover, the name, the reading or
 * download state, and controls for deleting, managing downloads and pausing or resuming a
 * download. getView reuses cells through a BookViewHolder, which draws text and icons from the
 * BookInfo it holds. For a book with a handler, getView makes sure the handler's manager callback
 * has a DownloadRequestCallBack, and stores a weak reference to the holder as its user tag, so
 * each download event redraws that cell. Subclasses carry out a confirmed deletion through
 * delBook, and onChapterNumberChanged toggles the download manager button.
 */
package com.ixneren.microbookroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.OnChapterNumberChangedListener;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.DownLoadManagerActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.DownloadInfo;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.BitmapHelp;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.view.BookView;
import com.ixneren.microbookroom.view.RoundProgressBar;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 下载列表适配器
 */
public abstract class MyBookAdapter extends BaseAdapter implements OnChapterNumberChangedListener {

	private Context mContext;
	private List<BookInfo> mDownloadList;
	private BitmapUtils mBitmapUtils;
	private DownloadManager mDownloadManager;
	/**
	 * Read on every bind; setIsDeleteMode rebinds all cells so the delete marks appear or vanish
	 * together.
	 */
	private boolean mIsDeleteMode = false;

	public MyBookAdapter(Context context, List<BookInfo> list) {
		this.mContext = context;
		this.mDownloadList = list;
		mDownloadManager = DownloadService.getDownloadManager(context);
		// Covers are cached under the cover directory, the book background is shown both while
		// loading and when loading fails, and RGB_565 uses two bytes per pixel instead of four,
		// with no alpha.
		mBitmapUtils = BitmapHelp.getBitmapUtils(mContext.getApplicationContext(), ConstantUtil.getCoverDir());
		mBitmapUtils.configDefaultLoadingImage(R.drawable.book_bg);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.book_bg);
		mBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	@Override
	public int getCount() {
		return mDownloadList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setIsDeleteMode(boolean mIsDeleteMode) {
		this.mIsDeleteMode = mIsDeleteMode;
		notifyDataSetChanged();
	}

	/**
	 * Called from the confirm button of the delete dialog with the position and book captured when
	 * the cell was bound; the adapter itself does not remove the entry.
	 */
	public abstract void delBook(int position, BookInfo downloadInfo);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookInfo downloadInfo = mDownloadList.get(position);

		BookViewHolder viewHolder = null;
		if (convertView == null) {
			// The holder keeps the book it was created for only until update below replaces it, on
			// this bind and every later one.
			viewHolder = new BookViewHolder(downloadInfo);

			convertView = LayoutInflater.from(mContext).inflate(R.layout.book_grid_item, null);

			viewHolder.bookThumb = (BookView) convertView.findViewById(R.id.bookcover_img);
			viewHolder.downloadLayout = (LinearLayout) convertView.findViewById(R.id.download_layout);
			viewHolder.downloadProgressBar = (RoundProgressBar) convertView.findViewById(R.id.download_progressbar);
			viewHolder.downloadStateTv = (TextView) convertView.findViewById(R.id.book_downloadstate_tv);

			viewHolder.bookNameTv = (TextView) convertView.findViewById(R.id.bookname_tv);
			viewHolder.bookStateTv = (TextView) convertView.findViewById(R.id.bookstate_tv);
			viewHolder.downloadButton = (ImageButton) convertView.findViewById(R.id.ib_ting_book_download);
			viewHolder.deleteImg = (ImageView) convertView.findViewById(R.id.book_delete_img);
			viewHolder.downloadControlImg = (ImageView) convertView.findViewById(R.id.download_control_btn);
			// 书籍的分类
			viewHolder.rl_bookKind = (RelativeLayout) convertView.findViewById(R.id.rl_bookKind);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BookViewHolder) convertView.getTag();
		}
		viewHolder.update(downloadInfo);

		// 确保下载回调存在
		HttpHandler<File> handler = downloadInfo.getHandler();
		// Books without a handler get no callback link, so their cell changes only when the grid
		// is rebound.
		if (handler != null) {
			RequestCallBack<File> requestCallBack = handler.getRequestCallBack();
			if (requestCallBack instanceof DownloadManager.ManagerCallBack) {
				DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) requestCallBack;
				// An existing base callback is kept, so this adapter creates at most one
				// DownloadRequestCallBack per handler however often the cell is rebound.
				if (managerCallBack.getBaseCallBack() == null) {
					managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
				}
			}
			// 设置ViewHolder为handler的userTag, 方便更新progress.
			requestCallBack.setUserTag(new WeakReference<BookViewHolder>(viewHolder));
		}

		String bookKind = downloadInfo.getBookKind();
		// Only a kind of exactly "epub" shows the kind marker; a null, empty or other kind hides
		// it, which also resets a recycled cell.
		if (TextUtils.isEmpty(bookKind)) {
			viewHolder.rl_bookKind.setVisibility(View.GONE);
		} else {
			if (bookKind.equals("epub")) {
				viewHolder.rl_bookKind.setVisibility(View.VISIBLE);
			} else {
				viewHolder.rl_bookKind.setVisibility(View.GONE);
			}
		}

		String bookCoverUrl = downloadInfo.getBookCoverUrl();
		mBitmapUtils.display(viewHolder.bookThumb, bookCoverUrl);
		// 设置删除模式
		setShown(viewHolder.deleteImg, mIsDeleteMode);
		viewHolder.deleteImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 从书架删除
				SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						delBook(position, downloadInfo); // 去删除书籍
						sweetAlertDialog.dismiss();
					}
				};
				SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
					}
				};
				ConstantUtil.showMyAlertDialog(mContext, "删除提示", "确定要删除当前书籍吗？", "删除", "取消", confirmListener, cancelListener, true);
			}
		});
		// 下载管理按钮
		int bookType = downloadInfo.getBookType();
		// The manager button appears only for the two listening-book types, and only while the
		// book's flag is set, which onChapterNumberChanged sets when chapters exist.
		if ((bookType == ConstantUtil.TING_BOOK_TYPE || bookType == ConstantUtil.LOCAL_TING_BOOK_TYPE) && downloadInfo.isShowDownloadMng()) {
			setShown(viewHolder.downloadButton, true);
			viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 去下载管理
					Intent intent = new Intent(mContext, DownLoadManagerActivity.class);
					intent.putExtra("mBookId", downloadInfo.getBookId());
					mContext.startActivity(intent);
				}
			});
		} else {
			setShown(viewHolder.downloadButton, false);
		}
		// 下载控制按钮
		final BookViewHolder holder = viewHolder;
		viewHolder.downloadControlImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The state is read at click time, not bind time, so the action follows a download
				// that changed after the cell was drawn.
				HttpHandler.State state = downloadInfo.getState();
				if (state == null) {
					return;
				}
				switch (state) {
				// Any active state pauses: the icon turns to play at once, and a DbException from
				// stopDownload is only logged, the grid being rebound either way.
				case WAITING:
				case STARTED:
				case LOADING:
					holder.downloadControlImg.setBackgroundResource(R.drawable.download_play);
					try {
						mDownloadManager.stopDownload(downloadInfo);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					notifyDataSetChanged();
					break;
				// A paused download resumes through getBookDownloadUrl with the
				// DownloadRequestCallBack already on its handler, or with null when the handler or
				// its manager callback is missing.
				case CANCELLED:
					holder.downloadControlImg.setBackgroundResource(R.drawable.download_stop);
					DownloadRequestCallBack callBack = null;
					HttpHandler<File> handler = downloadInfo.getHandler();
					if (handler != null) {
						RequestCallBack<File> callBacks = handler.getRequestCallBack();
						if (callBacks instanceof DownloadManager.ManagerCallBack) {
							DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBacks;
							callBack = (DownloadRequestCallBack) managerCallBack.getBaseCallBack();
						}
					}
					mDownloadManager.getBookDownloadUrl(downloadInfo, callBack);
					notifyDataSetChanged();
					break;
				// SUCCESS, FAILURE and any other state ignore the click.
				default:
					break;
				}
			}
		});
		return convertView;
	}

	/**
	 * Download events redraw the holder kept in userTag; if that holder has been collected or never
	 * set, nothing happens. GridView also binds a cell of its own to measure the first position, and
	 * that cell is never shown: when the holder is such a cell, the shown cells are bound again.
	 */
	public class DownloadRequestCallBack extends RequestCallBack<File> {

		@SuppressWarnings("unchecked")
		private void refreshListItem() {
			if (userTag == null)
				return;
			// In this adapter userTag is only set in getView, to a WeakReference of a
			// BookViewHolder, which makes this cast hold.
			WeakReference<BookViewHolder> tag = (WeakReference<BookViewHolder>) userTag;
			BookViewHolder holder = tag.get();
			if (holder != null) {
				holder.refresh();
				if (!holder.bookNameTv.isAttachedToWindow()) {
					holder.getAdapter().notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		/**
		 * Every event only redraws: the holder reads state and sizes from its BookInfo, so total
		 * and current are not used here.
		 */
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

	/**
	 * Shows or hides a cell control (the delete mark, the download manager button) together with the
	 * frame around it, which also holds the word laid over the control.
	 */
	private static void setShown(View control, boolean shown) {
		int visibility = shown ? View.VISIBLE : View.GONE;
		control.setVisibility(visibility);
		((View) control.getParent()).setVisibility(visibility);
	}

	class BookViewHolder {
		BookView bookThumb;
		LinearLayout downloadLayout;
		RoundProgressBar downloadProgressBar;
		TextView downloadStateTv;
		TextView bookNameTv;
		TextView bookStateTv;
		ImageButton downloadButton;
		ImageView deleteImg;
		ImageView downloadControlImg;
		RelativeLayout rl_bookKind;// 展示书籍的分类

		/**
		 * Replaced by update on each bind, so after recycling refresh draws the book now at this
		 * cell's position.
		 */
		private BookInfo downloadInfo;

		public BookViewHolder(BookInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		MyBookAdapter getAdapter() {
			return MyBookAdapter.this;
		}

		public void update(BookInfo info) {
			downloadInfo = info;
			refresh();
		}

		public void refresh() {
			String bookName = downloadInfo.getBookName();
			HttpHandler.State state = downloadInfo.getState();
			bookNameTv.setText(bookName);
			// With no state the holder keeps the rest of what the recycled view last showed.
			if (state == null) {
				return;
			}
			// Listening-book types hide the download layout, state text and control, and other
			// types show them, undoing whatever a recycled cell had.
			int bookType = downloadInfo.getBookType();

			// 图书类型为1或7时,不显示下载控制按钮
			if (bookType == ConstantUtil.TING_BOOK_TYPE || bookType == ConstantUtil.LOCAL_TING_BOOK_TYPE) {
				downloadLayout.setVisibility(View.GONE);
				bookStateTv.setVisibility(View.GONE);
				downloadControlImg.setVisibility(View.GONE);
			} else {
				downloadLayout.setVisibility(View.VISIBLE);
				bookStateTv.setVisibility(View.VISIBLE);
				downloadControlImg.setVisibility(View.VISIBLE);
			}
			// Hidden first and shown again only for LOADING, so no other state leaves a stale bar
			// from a recycled cell.
			downloadProgressBar.setVisibility(View.GONE);
			switch (state) {
			case WAITING:
				downloadControlImg.setBackgroundResource(R.drawable.download_stop);
				downloadStateTv.setText("等待下载");
				bookStateTv.setText("等待下载");
				break;
			case STARTED:
				downloadControlImg.setBackgroundResource(R.drawable.download_stop);
				downloadStateTv.setText("开始下载");
				bookStateTv.setText("开始下载");
				break;
			case LOADING:
				downloadProgressBar.setVisibility(View.VISIBLE);
				downloadControlImg.setBackgroundResource(R.drawable.download_stop);
				Log.e("ltt", "size--->" + downloadInfo.getFileSize());
				// With no positive file size there is nothing to divide by, so only the
				// downloading text is shown and the bar keeps its last value.
				if (downloadInfo.getFileSize() > 0) {
					// The downloaded size is multiplied by 100 as a long before dividing, so small
					// fractions are not truncated to zero: 512 of 2048 bytes gives 51200 / 2048 =
					// 25, shown as "25%".
					int progress = (int) (downloadInfo.getDownloadSize() * 100 / downloadInfo.getFileSize());
					Log.e("ltt", "progress--->" + progress);
					downloadStateTv.setText(progress + "%");
					bookStateTv.setText("下载中");
					downloadProgressBar.setProgress(progress);
				} else {
					downloadStateTv.setText("下载中");
					bookStateTv.setText("下载中");
				}
				break;
			case CANCELLED:
				downloadControlImg.setBackgroundResource(R.drawable.download_play);
				bookStateTv.setText("已暂停");
				break;
			// A finished book shows its reading progress in place of the download controls.
			case SUCCESS:
				downloadControlImg.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.GONE);
				int readNumPer = downloadInfo.getReadNumPer();// 获得当前的已读百分比
				// A negative percentage shows as not read; zero and above show as read, e.g. 40
				// becomes "已读40%".
				if (readNumPer < 0) {
					bookStateTv.setText("未阅读");
				} else {
					bookStateTv.setText("已读" + readNumPer + "%");
				}
				break;
			case FAILURE:
				downloadStateTv.setText("下载失败");
				// The book leaves the list and the grid after the current drawing, which may be
				// binding this very row.
				final BookInfo failed = downloadInfo;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// remove returns false when the book is already gone, e.g. when refresh
						// ran twice for the same failure before the post ran, so the grid is
						// rebound once per removal.
						if (mDownloadList.remove(failed)) {
							notifyDataSetChanged();
						}
					}
				});
				bookStateTv.setText("下载失败");
			default:
				break;
			}
		}
	}

	/**
	 * Replaces the list reference without copying; later removals of failed downloads and chapter
	 * updates act on this new list.
	 */
	public void setData(List<BookInfo> books) {
		this.mDownloadList = books;
		notifyDataSetChanged();
	}

	@Override
	public void onChapterNumberChanged(DownloadInfo chapInfo) {
		for (BookInfo bookInfo : mDownloadList) {
			String bookId = bookInfo.getBookId();
			// Each entry's book id must be non-null, since equalsIgnoreCase is called on it, and
			// ids that differ only in case count as one book; the button then shows only if the
			// manager holds at least one chapter for it.
			if (bookId.equalsIgnoreCase(chapInfo.getBookId())) {
				// 该书的章节列表
				List<? extends DownloadInfo> chapterList = mDownloadManager.getChapterByBookId(bookId);
				// 是否显示下载管理按钮
				bookInfo.setShowDownloadMng(chapterList.size() > 0);
				// The grid is rebound once for each matching entry.
				notifyDataSetChanged();
			}
		}
		Log.e("ltt", "chapter changed");
	}
}
