/*
 * Base for screens with a left sliding menu that can also show the chapter-selection dialog.
 * onCreate drops the title bar, sets the menu layout behind the content, configures the
 * SlidingMenu and then adds a MenuHolder's view to the drawer. onResume refreshes that holder with
 * the subclass's getMenuTag. The dialog for ConstantUtil.DIALOG_CHAPTER_SELECTED is built in
 * onCreateDialog and refilled by onPrepareDialog from a "bookInfo" Bundle entry, so callers show
 * it with showDialog(id, bundle). Confirming queues the chosen chapters with the DownloadManager,
 * and closing deletes a book that has no stored chapters.
 */
package com.ixneren.microbookroom.activity;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.MyTingBookListDialog;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.holder.MenuHolder;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;

public abstract class BaseActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	protected SlidingMenu sm;
	private FrameLayout mDrawer;
	protected int menuTag;
	protected String tempUrl=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setBehindContentView(R.layout.menu_home);
		initSlidingMenu();
		// Runs after initSlidingMenu because MenuHolder is given sm, which is assigned there.
		initMenuView();
	}

	private MenuHolder mMenuHolder;
	private void initMenuView() {
		mDrawer = (FrameLayout) findViewById(R.id.start_drawer);
		mMenuHolder = new MenuHolder(this, sm);
		mDrawer.addView(mMenuHolder.getRootView());

	}

	@Override
	protected void onResume() {
		super.onResume();
		mMenuHolder.refreshMenu(getMenuTag());

	}



	/**
	 * 初始化侧滑菜单
	 */
	private void initSlidingMenu() {
		sm = getSlidingMenu();

		// 左侧菜单
		sm.setMode(SlidingMenu.LEFT);

		// 菜单屏幕宽度偏移尺寸
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);

		// Used when the SlidingMenu is closed.Indicates how the SlidingMenu
		// view responds to user touch events
		// 触摸方式：全屏
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setFadeEnabled(false);
		// 拉动菜单偏移的尺寸
		sm.setBehindScrollScale(0.25f);
		// 拉动过程中渐现的力度 范围[0.0f-1.0f]
		sm.setFadeDegree(0.25f);

		sm.setBackgroundImage(R.drawable.background);

		sm.setBackgroundColor(888888);
		
		// ZoomOut的缩放力度
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The menu grows from 0.75 when closed to 1.0 when fully open; at half open it is
				// 0.5*0.25+0.75 = 0.875. The pivot sits half a width to the left of the canvas, at
				// mid height.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, -canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});

		sm.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The content shrinks from 1.0 to 0.75 as the menu opens; at half open it is
				// 0.875, pivoting on its left edge at mid height.
				float scale = (float) (1 - percentOpen * 0.25);
				// 设置正文ViewY轴缩放中心坐标
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}
		});

	}




	/**
	 * 下载管理器请求的章节选择对话框（showDialog(1, bundle)）：确认后下载所选章节，关闭时交给removeBookInfo
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != ConstantUtil.DIALOG_CHAPTER_SELECTED)
			return super.onCreateDialog(id);
		// Fetched once and captured by the anonymous dialog, so every confirm uses the same
		// manager.
		final DownloadManager downloadManager = DownloadService.getDownloadManager(this);
		return new MyTingBookListDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {
			@Override
			public void cancelSelected(BookInfo bookInfo) {
				removeBookInfo(bookInfo);
			}

			@Override
			public void confirmChapters(List<Chapter> selectedChapters) {
				for (Chapter chapter : selectedChapters) {
					// The tag is the book id followed directly by the chapter id, so "b7" and "42"
					// give "b742". A chapter is passed to addDownload only when addDownloadTag
					// returns true for that tag.
					chapter.setTag(chapter.getBookId() + chapter.getChapterId());
					if (downloadManager.addDownloadTag(chapter.getTag()))
						downloadManager.addDownload(chapter, null, true);
				}
				dismiss();
			}
		};
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Without args the dialog is not refilled, so it keeps the data from its last showing.
		if (id == ConstantUtil.DIALOG_CHAPTER_SELECTED && args != null)
			((MyTingBookListDialog) dialog).initData((BookInfo) args.getSerializable("bookInfo"));
		else
			super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * 章节对话框关闭时：移除没有章节的听书
	 */
	protected void removeBookInfo(BookInfo bookInfo) {
		// Nothing happens for a null book. The book row is deleted only when the database holds no
		// chapters for its id.
		DataBaseAdapter db = new DataBaseAdapter(this);
		if (bookInfo != null && db.getAllChaptersByBookId(bookInfo.getBookId()).isEmpty())
			db.deleteBookInfo(bookInfo.getBookId(), bookInfo.getBookType());
	}

	/**
	 * 获得菜单的标记
	 */
	public abstract int getMenuTag();

	@Override
	public void onClick(View v) {
		v.getId();
	}


}
