/*
 * Hosts the reading engine FBReaderApp inside the ZLAndroidWidget and serves as its window and
 * notifier. onCreate builds the engine, wires the views and registers this app's actions. It then
 * binds the book collection to its service, and opens the book from the intent only after binding
 * finishes. Buttons and keys become engine actions by ActionCode. A non-null mBookInfo marks a
 * book opened from the shelf, which turns on catalog saving and the cancel menu; the reading
 * position is stored on every pause.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.BookCatalogsActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.android.fbreader.libraryService.BookCollectionShadow;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.ActionCode;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.OpenBookAction;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.application.ZLApplicationWindow;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.model.ZLTextMark;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

/**
 * 阅读界面：在阅读引擎之上加入底部菜单、设置弹窗、目录/书签、章节跳转及退出保存进度。
 */
public class FBReader extends Activity implements ZLApplicationWindow, FBReaderApp.Notifier, View.OnClickListener {
	private final String mTag = "FBReader";
	/** 打开目录书签页的请求码 */
	private static final int REQUEST_CATALOG = 1;
	/** 目录页选中一项的返回码 */
	private static final int RESULT_CATALOG = 3;
	/** 书签文字的最大长度 */
	private static final int BOOKMARK_TEXT_LENGTH = 40;

	/** 底部菜单是否显示 */
	public static boolean isShowingMenuBottom = false;
	/** 设置弹窗是否显示 */
	public boolean isShowingSettingsPopup = false;
	/**
	 * Shelf record from the "mBookInfo" extra; it is null when the book was opened any other way,
	 * and goBack, saveCatalogs, initActions and openCatalogs each branch on that.
	 */
	public BookInfo mBookInfo;
	public DataBaseAdapter mDb;

	private FBReaderApp myFBReaderApp;
	/**
	 * Usable for book lookups only after bindToService has called back; it is unbound in
	 * onDestroy.
	 */
	private BookCollectionShadow myCollection;
	private ZLAndroidWidget mWidget;
	private View mMenuTop;
	private View mMenuBottom;
	private View mSettingsPopup;
	private ImageView iv_lamplight_control;
	private TextView tv_navigation_text;
	/** 关闭夜间模式时恢复的日间背景 */
	private String mDayStyle = "defaultStyle01";

	/**
	 * 在书签处重新打开图书。newReader为false时回到已打开的阅读界面，不新建界面。
	 */
	public static void openBookActivity(Context context, Book book, Bookmark bookmark, boolean newReader) {
		Intent intent = new Intent(context, FBReader.class);
		intent.setAction(Intent.ACTION_VIEW);
		FBReaderIntents.putBookExtra(intent, book);
		FBReaderIntents.putBookmarkExtra(intent, bookmark);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!newReader) {
			// With CLEAR_TOP and SINGLE_TOP, an existing reader in the task is brought forward and
			// the activities above it are closed; it then gets onNewIntent instead of a second
			// instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		context.startActivity(intent);
	}

	/**
	 * 从书架打开已解密的图书文件（uri为解密后的文件路径）。
	 */
	public static void openBookActivity(Context context, Book book, Bookmark bookmark, Uri uri, BookInfo bookInfo) {
		Intent intent = new Intent(context, FBReader.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		// Of the two overloads, only this one sets the shelf record, which onCreate reads back as
		// a Serializable.
		intent.putExtra("mBookInfo", bookInfo);
		FBReaderIntents.putBookExtra(intent, book);
		FBReaderIntents.putBookmarkExtra(intent, bookmark);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		mDb = new DataBaseAdapter(this);
		mBookInfo = (BookInfo) getIntent().getSerializableExtra("mBookInfo");
		myCollection = new BookCollectionShadow();
		// The engine must exist before initViews reads its ViewOptions and before initActions
		// registers actions on it.
		myFBReaderApp = new FBReaderApp(myCollection);
		myFBReaderApp.setWindow(this);

		mWidget = (ZLAndroidWidget) findViewById(R.id.main_view);
		mWidget.setReader(myFBReaderApp);
		initViews();
		initActions();
		// The flag is static and can still hold the value from an earlier reader instance, so it
		// is reset before the menu is hidden.
		isShowingMenuBottom = false;
		hideMenuBottom();

		// Opening waits for the service binding, because openBook may resolve the book through
		// myCollection by file path.
		myCollection.bindToService(this, new Runnable() {
			@Override
			public void run() {
				openBook(getIntent());
			}
		});
	}

	private void initViews() {
		mMenuBottom = findViewById(R.id.ll_menu_bottom);
		mMenuTop = (View) findViewById(R.id.bt_goto_back).getParent();
		mSettingsPopup = findViewById(R.id.more_settings_popu);
		iv_lamplight_control = (ImageView) findViewById(R.id.iv_lamplight_control);
		tv_navigation_text = (TextView) findViewById(R.id.tv_navigation_text);
		int[] ids = { R.id.bt_goto_back, R.id.bt_book_mark, R.id.bt_directory_bookmark, R.id.bt_revolve_screen,
				R.id.bt_lamplight_control, R.id.bt_more_options, R.id.bt_true_catalog_back,
				R.id.bt_true_catalog_forward, R.id.ib_textline_min, R.id.ib_textline_max,
				R.id.bt_screen_background_style01, R.id.bt_screen_background_style02,
				R.id.bt_screen_background_style03, R.id.bt_screen_background_style04,
				R.id.bt_screen_background_style05 };
		// Each listed id must exist in the main layout, since a missing one makes findViewById
		// return null here.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// Unless night mode is on, the day style to restore is rebuilt from the stored colour
		// profile name, so the lamp button returns to it.
		String profile = myFBReaderApp.ViewOptions.ColorProfileName.getValue();
		if (!ViewOptions.NIGHT.equals(profile)) {
			mDayStyle = "defaultS" + profile.substring(1);
		}
		updateLampIcon();
	}

	private void initActions() {
		// Registers this app's menu, settings, catalog and background actions under their codes;
		// later runAction calls with these codes reach them.
		myFBReaderApp.addAction(ActionCode.SHOW_MENU, new ShowMenuBottomAction(this, myFBReaderApp));
		myFBReaderApp.addAction(ActionCode.HIDE_MENU, new HideMenuBottomAction(this, myFBReaderApp));
		myFBReaderApp.addAction(ActionCode.SHOW_SETTINGS, new ShowSettingsAction(this, myFBReaderApp));
		myFBReaderApp.addAction(ActionCode.GOTO_CATALOG, new GoToCatalogAction(this, myFBReaderApp));
		myFBReaderApp.addAction(ActionCode.BACKGROUND_PREFERENCE, new BackgroundPreferenceAction(myFBReaderApp));
		// The cancel menu is registered only for shelf books. It gets the book id, the stored book
		// path and the decrypted file path, or an empty string when the intent has no data. goBack
		// runs it only in this same case.
		Uri data = getIntent().getData();
		if (mBookInfo != null) {
			myFBReaderApp.addAction(ActionCode.SHOW_CANCEL_MENU, new ShowCancelMenuAction(this, myFBReaderApp,
					mBookInfo.getBookId(), mBookInfo.getBookPath(), data != null ? data.getPath() : ""));
		}
	}

	/**
	 * 打开Intent中的图书：书签处，或上次阅读的位置。
	 */
	private void openBook(Intent intent) {
		Book book = FBReaderIntents.getBookExtra(intent);
		Uri data = intent.getData();
		// Without a Book extra, the book is looked up by the intent's file path.
		if (book == null && data != null) {
			book = myCollection.getBookByFile(data.getPath());
		}
		Bookmark bookmark = FBReaderIntents.getBookmarkExtra(intent);
		// A fresh open action is registered on every call with this intent's book and bookmark,
		// and saveCatalogs is handed to it as a callback.
		myFBReaderApp.addAction(ActionCode.OPEN_BOOK, new OpenBookAction(this, myFBReaderApp, book, bookmark,
				new Runnable() {
					@Override
					public void run() {
						saveCatalogs();
					}
				}, this));
		myFBReaderApp.runAction(ActionCode.OPEN_BOOK);
	}

	/**
	 * 第一次打开图书时，把引擎的目录写入数据库，供目录页和章节跳转使用。
	 */
	private void saveCatalogs() {
		// Catalogs are kept only for shelf books, and they need the loaded model whose TOC is read
		// below.
		if (mBookInfo == null || myFBReaderApp.Model == null) {
			return;
		}
		String bookId = mBookInfo.getBookId();
		// Any stored row for this book id means its catalog is already saved, so the catalog is
		// written at most once per book.
		if (!mDb.getCatalogInfoByBookId(bookId).isEmpty()) {
			return;
		}
		List<CatalogInfo> catalogInfos = new ArrayList<CatalogInfo>();
		for (BookModel.TOCEntry entry : myFBReaderApp.Model.TOC) {
			CatalogInfo catalogInfo = new CatalogInfo();
			catalogInfo.setBookId(bookId);
			catalogInfo.setCatalogName(entry.Text);
			catalogInfo.setLevel(entry.Level);
			// The mark spans the entry's title from offset 0 of its paragraph: for example, a
			// 9-character entry at paragraph 12 gives (12, 0, 9). goToCatalog later uses only the
			// paragraph index.
			catalogInfo.setCatalogMark(new ZLTextMark(entry.ParagraphIndex, 0, entry.Text.length()));
			catalogInfos.add(catalogInfo);
		}
		if (!catalogInfos.isEmpty()) {
			mDb.addCatalogInfoList(catalogInfos);
			LogUtils.i(mTag, "保存目录：" + catalogInfos.size() + "条");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openBook(intent);
		myFBReaderApp.runAction(ActionCode.HIDE_MENU);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OrientationUtil.setOrientation(this, ZLibrary.Instance().getOrientationOption().getValue());
	}

	@Override
	protected void onPause() {
		// The reading position is stored on every pause, so leaving by any route keeps it.
		myFBReaderApp.storePosition();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		myCollection.unbind();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code and non-null data decide the jump; the chosen catalogInfo extra is
		// passed on to the GOTO_CATALOG action.
		if (resultCode == RESULT_CATALOG && data != null) {
			myFBReaderApp.runAction(ActionCode.GOTO_CATALOG, data.getSerializableExtra("catalogInfo"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed through goBack instead of finishing directly; the
		// menu key shows the bottom menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack(null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			myFBReaderApp.runAction(ActionCode.SHOW_MENU);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_goto_back:
			goBack("bt_goto_back");
			break;
		case R.id.bt_book_mark:
			// Bookmark text is capped at 40 characters; the toast appears only when the engine
			// returns a bookmark.
			if (myFBReaderApp.addBookmark(BOOKMARK_TEXT_LENGTH) != null) {
				Toast.makeText(this, "添加书签成功", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_directory_bookmark:
			openCatalogs();
			break;
		case R.id.bt_revolve_screen:
			// A landscape setting switches to portrait, and any other stored value switches to
			// landscape; the choice is saved first, so onResume reapplies it.
			String orientation = ZLibrary.SCREEN_ORIENTATION_LANDSCAPE.equals(
					ZLibrary.Instance().getOrientationOption().getValue())
					? ZLibrary.SCREEN_ORIENTATION_PORTRAIT : ZLibrary.SCREEN_ORIENTATION_LANDSCAPE;
			ZLibrary.Instance().getOrientationOption().setValue(orientation);
			OrientationUtil.setOrientation(this, orientation);
			break;
		case R.id.bt_lamplight_control:
			boolean night = ViewOptions.NIGHT.equals(myFBReaderApp.ViewOptions.ColorProfileName.getValue());
			// In night mode the lamp restores the last day style; otherwise it switches to the
			// dark profile.
			myFBReaderApp.runAction(ActionCode.BACKGROUND_PREFERENCE, night ? mDayStyle : "defaultDark");
			updateLampIcon();
			break;
		case R.id.bt_more_options:
			myFBReaderApp.runAction(ActionCode.SHOW_SETTINGS);
			break;
		case R.id.bt_true_catalog_back:
			myFBReaderApp.runAction(ActionCode.PREVIOUS_CHAPTER);
			break;
		case R.id.bt_true_catalog_forward:
			myFBReaderApp.runAction(ActionCode.NEXT_CHAPTER);
			break;
		case R.id.ib_textline_min:
			myFBReaderApp.runAction(ActionCode.DECREASE_LINE_SPACE);
			break;
		case R.id.ib_textline_max:
			myFBReaderApp.runAction(ActionCode.INCREASE_LINE_SPACE);
			break;
		case R.id.bt_screen_background_style01:
		case R.id.bt_screen_background_style02:
		case R.id.bt_screen_background_style03:
		case R.id.bt_screen_background_style04:
		case R.id.bt_screen_background_style05:
			// Relies on the five style button ids being consecutive and in order: for example,
			// style03's id is two above style01's, which gives defaultStyle03. The chosen style
			// also becomes the one that night mode returns to.
			mDayStyle = "defaultStyle0" + (v.getId() - R.id.bt_screen_background_style01 + 1);
			myFBReaderApp.runAction(ActionCode.BACKGROUND_PREFERENCE, mDayStyle);
			updateLampIcon();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回：书架打开的书先关菜单、保存进度；没有书架信息时直接关闭。
	 */
	private void goBack(String from) {
		// Without shelf info the window just closes. Shelf books go through the cancel menu: the
		// back key passes no argument, and the top back button passes its own name.
		if (mBookInfo == null) {
			myFBReaderApp.closeWindow();
		} else if (from == null) {
			myFBReaderApp.runAction(ActionCode.SHOW_CANCEL_MENU);
		} else {
			myFBReaderApp.runAction(ActionCode.SHOW_CANCEL_MENU, from);
		}
	}

	private void updateLampIcon() {
		boolean night = ViewOptions.NIGHT.equals(myFBReaderApp.ViewOptions.ColorProfileName.getValue());
		iv_lamplight_control.setImageResource(night ? R.drawable.icon_r_light : R.drawable.icon_r_night);
	}

	/**
	 * 打开目录与书签页，选中目录后以返回码3回到此处。
	 */
	private void openCatalogs() {
		myFBReaderApp.runAction(ActionCode.HIDE_MENU);
		Intent intent = new Intent(this, BookCatalogsActivity.class);
		intent.putExtra("currentBookType", 0);
		Book book = myFBReaderApp.getCurrentBook();
		// The title falls back from the shelf record to the engine's book title, then to an empty
		// string.
		intent.putExtra("mFileName", mBookInfo != null ? mBookInfo.getBookName() : book != null ? book.getTitle() : "");
		intent.putExtra("bookID", mBookInfo != null ? mBookInfo.getBookId() : null);
		intent.putExtra("mBookInfo", mBookInfo);
		FBReaderIntents.putBookExtra(intent, book);
		startActivityForResult(intent, REQUEST_CATALOG);
	}

	public void showMenuBottom() {
		mMenuTop.setVisibility(View.VISIBLE);
		mMenuBottom.setVisibility(View.VISIBLE);
		isShowingMenuBottom = true;
	}

	public void hideMenuBottom() {
		// showSettingsPopup flips the flag, so calling it here while the popup is open closes it
		// together with the menus.
		if (isShowingSettingsPopup) {
			showSettingsPopup();
		}
		mMenuTop.setVisibility(View.GONE);
		mMenuBottom.setVisibility(View.GONE);
		isShowingMenuBottom = false;
	}

	/**
	 * 打开或关闭设置弹窗
	 */
	public void showSettingsPopup() {
		isShowingSettingsPopup = !isShowingSettingsPopup;
		mSettingsPopup.setVisibility(isShowingSettingsPopup ? View.VISIBLE : View.GONE);
	}

	/**
	 * 跳转到目录项所在的段落；hideMenu为true时同时收起菜单。
	 */
	public void goToCatalog(CatalogInfo catalogInfo, boolean hideMenu) {
		if (catalogInfo == null || catalogInfo.getCatalogMark() == null) {
			return;
		}
		// Only the paragraph index of the stored mark is used; the offset and length are ignored.
		myFBReaderApp.gotoParagraph(catalogInfo.getCatalogMark().ParagraphIndex);
		if (hideMenu) {
			hideMenuBottom();
		}
	}

	@Override
	public ZLViewWidget getViewWidget() {
		return mWidget;
	}

	/** 阅读位置改变：记下已读百分比 */
	@Override
	public void refresh() {
		// Stores the percentage read in GloableParams.pre before showing it with a percent sign.
		GloableParams.pre = myFBReaderApp.getTextView().getProgressPercent();
		tv_navigation_text.setText(GloableParams.pre + "%");
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	public void showMissingBookNotification(Book book) {
		// A book that cannot be found ends the reader after a short notice.
		Toast.makeText(this, "打开图书失败", Toast.LENGTH_SHORT).show();
		finish();
	}
}
