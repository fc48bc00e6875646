/*
 * Opens the PDF named by the Intent data with MuPDFCore, draws one page at a time as a bitmap in a
 * full-screen ImageView, and overlays a bottom menu with back, bookmark and catalog buttons plus a
 * page slider. Every page change, from taps, swipes, the slider or a catalog result, goes through
 * gotoPage, which clamps the page, updates GloableParams.pre, the label and the slider, then
 * queues drawPage. Drawing and closing the core run on the one serial thread of this package's
 * AsyncTask, so closing waits for queued draws. The menu's back button, and the Back key when the
 * menu is hidden, save progress through saveStateExit.
 */
package com.ixneren.microbookroom.mupdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.BookCatalogsActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.BookmarkInfo;
import com.ixneren.microbookroom.utils.LogUtils;

import java.util.List;

/**
 * pdf阅读界面：Intent的data为解密后的pdf文件，"mBookInfo"为书籍信息。
 * 点击页面左右两侧翻页，点击中间显示/隐藏底部菜单（返回、书签、目录），
 * 目录页返回 4（目录，页码从0开始）或 5（书签，已减一），均带 "skipPage"。
 */
public class MuPDFActivity extends Activity {
	private final String mTag = "MuPDFActivity";
	/** 目录页的返回码 */
	private static final int RESULT_OUTLINE = 4;
	private static final int RESULT_BOOKMARK = 5;

	/**
	 * Null when opening failed and again after onDestroy; drawing and result handling check it.
	 */
	private MuPDFCore core;
	private String mFileName;
	private BookInfo mBookInfo;
	private DataBaseAdapter mDb;
	private OutlineItem[] mOutline;
	private int mPageCount;
	/**
	 * Zero-based index of the page last requested, not necessarily the one already on screen.
	 */
	private int mCurrentPage;

	private ImageView mPageView;
	private View ll_menu_bottom_pdf;
	private TextView mPageNumberView;
	private SeekBar mPageSlider;
	private boolean mButtonsVisible;
	/**
	 * X of the last ACTION_DOWN, used on ACTION_UP to tell a swipe from a tap.
	 */
	private float mDownX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDb = new DataBaseAdapter(this);
		mBookInfo = (BookInfo) getIntent().getSerializableExtra("mBookInfo");

		Uri uri = getIntent().getData();
		if (uri != null) {
			mFileName = Uri.decode(uri.getEncodedPath());
		}
		String reason = null;
		try {
			core = new MuPDFCore(mFileName);
			mPageCount = core.countPages();
			mOutline = core.getOutline();
		} catch (Exception e) {
			LogUtils.e(mTag, "打开pdf失败：" + mFileName + " " + e);
			reason = e.getMessage() != null ? e.getMessage() : String.valueOf(mFileName);
			core = null;
		}
		// A document with no pages is treated like a failed open.
		if (core == null || mPageCount <= 0) {
			showOpenError(reason != null ? reason : String.valueOf(mFileName));
			return;
		}
		createUI();
		// 从上次阅读的页继续
		int lastPage = mBookInfo != null ? mBookInfo.getReadNum() : 0;
		// gotoPage clamps the stored value, so an out-of-range number opens the first or last
		// page.
		gotoPage(lastPage);
	}

	private void showOpenError(String reason) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.cannot_open_document)
				.setMessage(getString(R.string.cannot_open_document_Reason, reason))
				.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alert.show();
	}

	private void createUI() {
		FrameLayout layout = new FrameLayout(this);
		mPageView = new ImageView(this);
		mPageView.setBackgroundColor(Color.WHITE);
		mPageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mPageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onPageTouch(v, event);
			}
		});
		layout.addView(mPageView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Added after the page view, so the menu layer is drawn above it.
		View buttonsView = getLayoutInflater().inflate(R.layout.buttons_pdf, layout, false);
		layout.addView(buttonsView);
		setContentView(layout);

		ll_menu_bottom_pdf = findViewById(R.id.ll_menu_bottom_pdf);
		mPageNumberView = (TextView) findViewById(R.id.pageNumber);
		mPageSlider = (SeekBar) findViewById(R.id.pageSlider);
		// The slider works in zero-based pages: a 10-page document gives progress 0 to 9.
		mPageSlider.setMax(mPageCount - 1);
		mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignoring non-user changes means the setProgress call inside gotoPage does not
				// start a second gotoPage.
				if (fromUser) {
					gotoPage(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				gotoPage(seekBar.getProgress());
			}
		});

		findViewById(R.id.bt_goto_back_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveStateExit();
			}
		});
		findViewById(R.id.bt_book_mark_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBookmark();
			}
		});
		findViewById(R.id.bt_outlineButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCatalog();
			}
		});
	}

	/**
	 * 点击左侧三分之一上一页、右侧三分之一下一页、中间显示/隐藏菜单；横向滑动翻页。
	 */
	private boolean onPageTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			// Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			// A swipe must exceed four touch slops, e.g. 4 × 8 px = 32 px; a 40 px move to the
			// left turns to the next page, while a 20 px move counts as a tap.
			int slop = ViewConfiguration.get(this).getScaledTouchSlop() * 4;
			if (dx < -slop) {
				gotoPage(mCurrentPage + 1);
			} else if (dx > slop) {
				gotoPage(mCurrentPage - 1);
			} else if (event.getX() < v.getWidth() / 3f) {
				// Taps are split by thirds of the width: with 900 px, x below 300 goes back, above
				// 600 goes forward, and the middle toggles the menu.
				gotoPage(mCurrentPage - 1);
			} else if (event.getX() > v.getWidth() * 2 / 3f) {
				gotoPage(mCurrentPage + 1);
			} else if (mButtonsVisible) {
				hideButtons();
			} else {
				showButtons();
			}
			return true;
		default:
			return true;
		}
	}

	private void showButtons() {
		mButtonsVisible = true;
		ll_menu_bottom_pdf.setVisibility(View.VISIBLE);
	}

	private void hideButtons() {
		mButtonsVisible = false;
		ll_menu_bottom_pdf.setVisibility(View.INVISIBLE);
	}

	/**
	 * 跳到指定页（从0开始），超出范围时停在首页或末页。
	 */
	private void gotoPage(int page) {
		// Example with 10 pages: 12 becomes 9 and −1 becomes 0; onCreate makes sure there is at
		// least one page before this runs.
		if (page >= mPageCount) {
			page = mPageCount - 1;
		}
		if (page < 0) {
			page = 0;
		}
		// Example for pre with 10 pages: page 3 gives 30, and page 9, the last, gives 100 rather
		// than 90.
		mCurrentPage = page;
		// 已读百分比：当前页之前的页数占全书的比例，到末页时为100
		GloableParams.pre = page == mPageCount - 1 ? 100 : page * 100 / mPageCount;
		mPageNumberView.setText((page + 1) + " / " + mPageCount);
		mPageSlider.setProgress(page);
		drawPage(page);
	}

	private void drawPage(final int page) {
		// The core and width are captured now, so the background draw uses this core even if
		// onDestroy clears the field meanwhile.
		final MuPDFCore pageCore = core;
		final int width = getResources().getDisplayMetrics().widthPixels;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return pageCore.drawPage(page, width);
				} catch (Exception e) {
					LogUtils.e(mTag, "绘制第" + (page + 1) + "页失败：" + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Results for pages no longer current, from fast flipping, are dropped, as are
				// results arriving after onDestroy.
				if (bitmap != null && core != null && page == mCurrentPage) {
					mPageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	/**
	 * 为当前页添加书签，书签的页码从1开始。
	 */
	private void addBookmark() {
		String bookId = mBookInfo.getBookId();
		int pageNum = mCurrentPage + 1;
		List<BookmarkInfo> marks = mDb.getAllBookmarkInfoByBookId(bookId);
		// An existing bookmark on the same one-based page blocks a duplicate.
		for (BookmarkInfo mark : marks) {
			if (mark.getPageNum() == pageNum) {
				Toast.makeText(this, "该页已添加书签", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		BookmarkInfo markInfo = new BookmarkInfo();
		markInfo.setBookId(bookId);
		markInfo.setPageNum(pageNum);
		markInfo.setMarkName("第" + pageNum + "页");
		mDb.addBookmarkInfo(markInfo);
		Toast.makeText(this, "添加书签成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开目录/书签页，pdf的目录由 OutlineActivityData 传过去。
	 */
	private void openCatalog() {
		// The outline goes through the shared OutlineActivityData holder, not the Intent, and is
		// set before the catalog starts.
		OutlineActivityData.get().items = mOutline;
		Intent intent = new Intent(this, BookCatalogsActivity.class);
		intent.putExtra("currentBookType", 1);
		intent.putExtra("mFileName", mFileName);
		intent.putExtra("bookID", mBookInfo.getBookId());
		intent.putExtra("mBookInfo", mBookInfo);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No data, or a document that failed to open, leaves the view unchanged.
		if (data == null || core == null) {
			return;
		}
		switch (resultCode) {
		case RESULT_OUTLINE:
		case RESULT_BOOKMARK:
			// 两者的 skipPage 都是从0开始的页码
			gotoPage(data.getIntExtra("skipPage", mCurrentPage));
			hideButtons();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存已读百分比（书架显示）和当前页，然后关闭。
	 */
	private void saveStateExit() {
		// Within this class pre is set only by gotoPage; a negative value or null book info skips
		// saving.
		if (GloableParams.pre >= 0 && mBookInfo != null) {
			mDb.updateBookReadNum(mBookInfo.getBookId(), GloableParams.pre, mCurrentPage);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// When opening failed there is nothing to save, so Back just finishes; an open menu is
		// closed first; otherwise progress is saved.
		if (core == null) {
			super.onBackPressed();
		} else if (mButtonsVisible) {
			hideButtons();
		} else {
			saveStateExit();
		}
	}

	@Override
	protected void onDestroy() {
		if (core != null) {
			final MuPDFCore closing = core;
			// Clearing the field first makes queued onPostExecute calls skip the core being
			// closed.
			core = null;
			// 在绘制页面的同一线程中关闭，等正在绘制的页面完成
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					closing.onDestroy();
					return null;
				}
			}.execute();
		}
		super.onDestroy();
	}
}
