/*
 * Drives the reader end to end under Robolectric. It builds epub and txt books, encrypts them with
 * encode_java, stores them through DataBaseAdapter, then opens FBReader and BookCatalogsActivity
 * and presses their controls. The reading position is read from BookCollectionShadow as the
 * paragraph index the engine stores, and catalog rows from the database, so most checks compare
 * paragraph numbers of the built books. Static fields in FBReaderApplication, FBReader and
 * GloableParams carry state between screens and between tests, so setUp resets them along with the
 * database helper. After each action, idle() runs the queued main-looper tasks before the checks.
 */
package com.ixneren.microbookroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.encryption;
import com.ixneren.microbookroom.activity.BookCatalogsActivity;
import com.ixneren.microbookroom.activity.HomeActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReaderApplication;
import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.android.fbreader.libraryService.BookCollectionShadow;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.book.BookmarkQuery;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading an epub and a txt: shelf to reader, reader controls, leaving, catalog and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EbookReadingTest {
	/**
	 * One paragraph of filler text; it is repeated so the books span more than one page.
	 */
	private static final String BODY = "这是一段用来填充页面的正文内容，讲述故事的经过。这是一段用来填充页面的正文内容。";
	private Application app;
	private DataBaseAdapter db;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted so the books folder and the decrypted copies can
		// be written.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// the database helper is a process-wide singleton: start each test on this test's database
		java.lang.reflect.Field helper = DBOpenHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		app = RuntimeEnvironment.getApplication();
		db = new DataBaseAdapter(app);
		dir = app.getExternalFilesDir("books");
		dir.mkdirs();
		// Each test starts logged out, with the bottom menu hidden and GloableParams.pre at -1, so
		// the checks see only this test's changes.
		FBReaderApplication.ISLOGIN = false;
		FBReader.isShowingMenuBottom = false;
		GloableParams.pre = -1;
	}

	// ---- books made by the test, encrypted with the project's own encoder ----

	private File encrypt(File plain, String name) {
		// The encrypted file takes the given name, and its plain source stays next to it as
		// "plain-" plus that name.
		File enc = new File(dir, name);
		encryption.encode_java(plain.getPath(), enc.getPath());
		return enc;
	}

	/** chapter 1 with nested sections (levels 1..4), chapters 2 and 3; names carry "§" */
	private File epub(String name) throws Exception {
		File plain = new File(dir, "plain-" + name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plain));
		zip.setLevel(Deflater.NO_COMPRESSION);
		// The mimetype entry comes first, as an epub expects.
		put(zip, "mimetype", "application/epub+zip");
		put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
		put(zip, "OPS/book.opf", "<package><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/>"
				+ "<item id=\"c1\" href=\"text/c1.xhtml\"/><item id=\"c2\" href=\"text/c2.xhtml\"/><item id=\"c3\" href=\"text/c3.xhtml\"/>"
				+ "</manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
		// Chapter 1 has h1 to h4 headings, and ids s1 to s3 are the anchors the nav links point
		// to. Heading and body alternate, so the paragraphs are h1=0, body=1, h2=2, body=3, h3=4,
		// body=5, h4=6, body=7, and chapter 2's h1 is 8.
		put(zip, "OPS/text/c1.xhtml", "<html><head><title>x</title></head><body><h1>第一章 开端</h1><p>" + BODY
				+ "</p><h2 id=\"s1\">第一节</h2><p>" + BODY + "</p><h3 id=\"s2\">第一小节</h3><p>" + BODY
				+ "</p><h4 id=\"s3\">细目</h4><p>" + BODY + "&amp;" + BODY + "</p></body></html>");
		put(zip, "OPS/text/c2.xhtml", "<html><body><h1>第二章</h1><p>" + BODY + "</p></body></html>");
		put(zip, "OPS/text/c3.xhtml", "<html><body><h1>第三章</h1><p>" + BODY + "</p><p>全书完</p></body></html>");
		// The table of contents has six entries: chapter 1 with three nested levels below it, then
		// chapters 2 and 3. The § in two names shows that a stored name keeps it while a displayed
		// catalog row drops it.
		put(zip, "OPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"text/c1.xhtml\">§第一章</a>"
				+ "<ol><li><a href=\"text/c1.xhtml#s1\">第一节</a><ol><li><a href=\"text/c1.xhtml#s2\">第§一小节</a>"
				+ "<ol><li><a href=\"text/c1.xhtml#s3\">细目</a></li></ol></li></ol></li></ol></li>"
				+ "<li><a href=\"text/c2.xhtml\">第二章</a></li><li><a href=\"text/c3.xhtml\">第三章</a></li></ol></nav></body></html>");
		zip.close();
		return encrypt(plain, name);
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private File txt(String name) throws Exception {
		File plain = new File(dir, "plain-" + name);
		FileOutputStream out = new FileOutputStream(plain);
		// Forty paragraphs, each holding two copies of BODY and followed by a blank line, give the
		// txt book several pages.
		for (int i = 1; i <= 40; i++) {
			out.write(("第" + i + "段：" + BODY + BODY + "\n\n").getBytes("UTF-8"));
		}
		out.close();
		return encrypt(plain, name);
	}

	/**
	 * Registers the book as fully downloaded (SUCCESS), with type 0 and the trial flag set as
	 * asked, so the shelf and reader treat it as present.
	 */
	private BookInfo book(String id, File file, boolean trial) {
		BookInfo info = new BookInfo();
		info.setBookId(id);
		info.setBookName("书" + id);
		info.setBookPath(file.getPath());
		info.setBookType(0);
		info.setState(HttpHandler.State.SUCCESS);
		info.setTry(trial);
		db.addBook(info);
		return info;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** opens the reader as the shelf and the download manager do */
	private ActivityController<FBReader> open(BookInfo info) {
		// The book is decrypted before the reader starts. openBookActivity then fires the start
		// intent, Robolectric captures it, and setup() takes the activity through create, start
		// and resume.
		String path = info.getBookDecPath(app);
		FBReader.openBookActivity(app, null, null, Uri.parse(path), info);
		ActivityController<FBReader> c = Robolectric.buildActivity(FBReader.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		return c;
	}

	/**
	 * xPart picks the horizontal spot of the tap: 0.5 (the centre) toggles the menu and 0.9 (the
	 * right side) turns the page, as the tests use them.
	 */
	private static void tap(View v, float xPart) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() * xPart, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(FBReader r, int id) {
		r.findViewById(id).performClick();
		idle();
	}

	private BookCollectionShadow collection() {
		// A new binding on each call reads the state the engine has stored at that moment.
		BookCollectionShadow c = new BookCollectionShadow();
		c.bindToService(app, null);
		return c;
	}

	/** the paragraph the reader stands at, as the engine keeps it */
	private int position(BookInfo info) {
		BookCollectionShadow c = collection();
		return c.getStoredPosition(c.getBookByFile(info.getBookDecPath(app)).getId());
	}

	private List<Bookmark> bookmarks(BookInfo info) {
		BookCollectionShadow c = collection();
		// The query returns at most 50 bookmarks.
		return c.bookmarks(new BookmarkQuery(c.getBookByFile(info.getBookDecPath(app)), 50));
	}

	/**
	 * Collects ListViews depth first. In the catalog pager this gives the catalog list first and
	 * the bookmark list second.
	 */
	private static List<ListView> lists(View v, List<ListView> out) {
		if (v instanceof ListView) {
			out.add((ListView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static String row(ListView list, int i) {
		// Builds the row's view from the adapter so the text is read as it is displayed.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_bookmarks_item)).getText().toString();
	}

	// ---- jobs ----

	@Test
	public void tappingABookOnTheShelfDecryptsItAndOpensTheReaderWithItsCatalog() throws Exception {
		BookInfo info = book("1001", epub("1001.epub"), false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		android.widget.GridView grid = (android.widget.GridView) home.findViewById(R.id.booklist_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Idling for one second lets delayed tasks run. Other activities may start before the
		// reader, so the loop skips ahead to the FBReader intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !FBReader.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		File dec = new File(intent.getData().getPath());
		assertEquals("1001.epub", dec.getName());
		// The decrypted copy starts with "PK", the zip signature, so it was decrypted and not just
		// copied.
		assertEquals("PK", new String(encryption.readFileByBytes(dec.getPath()), 0, 2, "ISO-8859-1"));

		Robolectric.buildActivity(FBReader.class, intent).setup();
		idle();
		assertEquals(0, position(info));
		assertEquals(0, GloableParams.pre);
		List<CatalogInfo> rows = db.getCatalogInfoByBookId("1001");
		// The six nav entries become six catalog rows. Row 3 (细目) is level 4, and row 1 (第一节)
		// points at its h2 heading, paragraph 2.
		assertEquals(6, rows.size());
		assertEquals("§第一章", rows.get(0).getCatalogName());
		assertEquals(4, rows.get(3).getLevel());
		assertEquals(2, rows.get(1).getCatalogMark().ParagraphIndex);
	}

	@Test
	public void readerMenuSettingsStylesLineSpaceChaptersAndBookmark() throws Exception {
		BookInfo info = book("1002", epub("1002.epub"), false);
		FBReader r = open(info).get();
		View page = r.findViewById(R.id.main_view);
		View menu = r.findViewById(R.id.ll_menu_bottom);
		// This ViewOptions reads the same stored options the reader writes, so it shows the effect
		// of each button.
		ViewOptions options = new ViewOptions();

		tap(page, 0.5f);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(r, R.id.bt_more_options);
		assertEquals(View.VISIBLE, r.findViewById(R.id.more_settings_popu).getVisibility());
		assertTrue(r.isShowingSettingsPopup);

		click(r, R.id.ib_textline_max);
		// The maximum button sets the line space to 130, and two presses of the minimum button
		// bring it to 110, 10 per press.
		assertEquals(130, options.getTextStyleCollection().getBaseStyle().getLineSpacePercent());
		click(r, R.id.ib_textline_min);
		click(r, R.id.ib_textline_min);
		assertEquals(110, options.getTextStyleCollection().getBaseStyle().getLineSpacePercent());

		click(r, R.id.bt_screen_background_style03);
		assertEquals("style03", options.ColorProfileName.getValue());
		// The first colour is saved so the check below can show that night mode changes it. The
		// lamplight button switches between night and the profile chosen before.
		int day = options.getColors()[0];
		click(r, R.id.bt_lamplight_control);
		assertEquals("night", options.ColorProfileName.getValue());
		assertTrue(options.getColors()[0] != day);
		click(r, R.id.bt_lamplight_control);
		assertEquals("style03", options.ColorProfileName.getValue());

		// The next-chapter button steps through catalog rows, not only top-level chapters: 0 goes
		// to 2 (第一节), then to 4 (第一小节), and back returns to 2.
		click(r, R.id.bt_true_catalog_forward);
		assertEquals(2, position(info));
		click(r, R.id.bt_true_catalog_forward);
		assertEquals(4, position(info));
		click(r, R.id.bt_true_catalog_back);
		assertEquals(2, position(info));
		click(r, R.id.bt_book_mark);
		// The new bookmark takes the catalog name of the place where it was set.
		assertEquals("第一节", bookmarks(info).get(0).getText());

		// A second centre tap hides both the menu and the settings popup; a right-side tap then
		// turns forward past paragraph 2.
		tap(page, 0.5f);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.more_settings_popu).getVisibility());
		tap(page, 0.9f);
		assertTrue(position(info) > 2);
	}

	@Test
	public void backClosesTheMenuFirstThenSavesTheProgressAndLeaves() throws Exception {
		BookInfo info = book("1003", txt("1003.txt"), false);
		FBReader r = open(info).get();
		View page = r.findViewById(R.id.main_view);
		// Two page turns from the start move both the stored paragraph and GloableParams.pre above
		// 0.
		tap(page, 0.9f);
		tap(page, 0.9f);
		int paragraph = position(info);
		assertTrue(paragraph > 0 && GloableParams.pre > 0);

		tap(page, 0.5f);
		// The first back press only closes the menu. The second finishes the reader and writes the
		// progress to the database.
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(FBReader.isShowingMenuBottom);
		assertFalse(r.isFinishing());
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(r.isFinishing());
		BookInfo saved = db.getBookInfobyBookId("1003");
		// readNumPer takes GloableParams.pre and readNum takes the paragraph index.
		assertEquals(GloableParams.pre, saved.getReadNumPer());
		assertEquals(paragraph, saved.getReadNum());
	}

	@Test
	public void catalogTapGoesThereAndBookmarksReopenOrDelete() throws Exception {
		BookInfo info = book("1004", epub("1004.epub"), false);
		ActivityController<FBReader> rc = open(info);
		FBReader r = rc.get();
		// Sets bookmarks at paragraphs 2 and 4, the first two headings under chapter 1.
		click(r, R.id.bt_true_catalog_forward);
		click(r, R.id.bt_book_mark);
		click(r, R.id.bt_true_catalog_forward);
		click(r, R.id.bt_book_mark);
		click(r, R.id.bt_directory_bookmark);
		// The catalog is opened for a result, and its intent is used to build the
		// BookCatalogsActivity under test.
		Intent toCatalog = shadowOf(r).getNextStartedActivityForResult().intent;
		BookCatalogsActivity cat = Robolectric.buildActivity(BookCatalogsActivity.class, toCatalog).setup().get();
		idle();
		List<ListView> lists = lists(cat.findViewById(R.id.vp_dir_home_pager), new ArrayList<ListView>());
		ListView catalog = lists.get(0), marks = lists.get(1);
		assertEquals(6, catalog.getAdapter().getCount());
		assertEquals("第一章", row(catalog, 0));
		// Each level below 1 adds two spaces of indent, up to four spaces, so levels 3 and 4 line
		// up. The § is dropped from the displayed names.
		assertEquals("  第一节", row(catalog, 1));
		assertEquals("    第一小节", row(catalog, 2));
		assertEquals("    细目", row(catalog, 3));

		// Row 4 is chapter 2. Result code 3 carries the choice back, and the reader moves to its
		// h1, paragraph 8.
		catalog.performItemClick(null, 4, 0);
		assertEquals(3, shadowOf(cat).getResultCode());
		shadowOf(r).receiveResult(toCatalog, 3, shadowOf(cat).getResultIntent());
		idle();
		assertEquals(8, position(info));

		assertEquals(2, marks.getAdapter().getCount());
		// The bookmark rows follow the order they were set: 第一节, then 第一小节.
		assertEquals("第一小节", row(marks, 1));
		// A long press asks for confirmation; confirming deletes that bookmark and leaves one.
		marks.getOnItemLongClickListener().onItemLongClick(marks, null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals(1, bookmarks(info).size());
		// Tapping a bookmark starts the reader again. newIntent delivers that intent to the open
		// activity, which moves to the bookmark's paragraph, 2.
		marks.performItemClick(null, 0, 0);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), back.getComponent().getClassName());
		rc.newIntent(back);
		idle();
		assertEquals(2, position(info));
	}

	@Test
	public void rotateButtonSetsTheOrientationTheCatalogScreenKeeps() throws Exception {
		FBReader r = open(book("1005", txt("1005.txt"), false)).get();
		// The rotate button switches between landscape and portrait; the catalog screen opened
		// from the reader takes the same orientation.
		click(r, R.id.bt_revolve_screen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
		click(r, R.id.bt_directory_bookmark);
		ActivityController<BookCatalogsActivity> cc = Robolectric.buildActivity(BookCatalogsActivity.class,
				shadowOf(r).getNextStartedActivityForResult().intent).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, cc.get().getRequestedOrientation());
		// turning the device builds the screen again with its pages
		cc.recreate();
		idle();
		assertEquals(2, lists(cc.get().findViewById(R.id.vp_dir_home_pager), new ArrayList<ListView>()).size());
		click(r, R.id.bt_revolve_screen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, r.getRequestedOrientation());
	}

	// ---- rules ----

	@Test
	public void chapterTurningStopsAtTheFirstAndLastChapter() throws Exception {
		BookInfo info = book("1006", epub("1006.epub"), false);
		FBReader r = open(info).get();
		// On the first chapter, the back button shows a toast and the position stays at 0.
		click(r, R.id.bt_true_catalog_back);
		assertEquals("已经是第一章", ShadowToast.getTextOfLatestToast());
		assertEquals(0, position(info));
		// Five forward moves reach the last of the six catalog rows, chapter 3.
		for (int i = 0; i < 5; i++) {
			click(r, R.id.bt_true_catalog_forward);
		}
		int last = db.getCatalogInfoByBookId("1006").get(5).getCatalogMark().ParagraphIndex;
		assertEquals(last, position(info));
		click(r, R.id.bt_true_catalog_forward);
		assertEquals("已经是最后一章", ShadowToast.getTextOfLatestToast());
		assertEquals(last, position(info));
		// getCatalogInfoByPos gives the next row when its flag is true and the previous row when
		// false. Past the last row it gives null, and before paragraph 2 it gives row 0 at
		// paragraph 0.
		assertNull(db.getCatalogInfoByPos("1006", last, true));
		assertEquals(0, db.getCatalogInfoByPos("1006", 2, false).getCatalogMark().ParagraphIndex);
	}

	@Test
	public void bookmarkListOfManyPagesOpensTheTappedBookmark() throws Exception {
		BookInfo info = book("1009", epub("1009.epub"), false);
		BookCollectionShadow c = collection();
		Book b = c.getBookByFile(info.getBookDecPath(app));
		// Fifty-one bookmarks is one more than the 50 that bookmarks() asks for, and the list must
		// still show all of them.
		for (int i = 0; i < 51; i++) {
			c.saveBookmark(new Bookmark(0, b.getId(), "m" + i, i % 10, 0));
		}
		// These extras are set by hand, the same way the reader fills them when it opens the
		// catalog.
		Intent intent = new Intent(app, BookCatalogsActivity.class).putExtra("currentBookType", 0)
				.putExtra("bookID", "1009").putExtra("mBookInfo", info);
		FBReaderIntents.putBookExtra(intent, b);
		BookCatalogsActivity cat = Robolectric.buildActivity(BookCatalogsActivity.class, intent).setup().get();
		idle();
		ListView marks = lists(cat.findViewById(R.id.vp_dir_home_pager), new ArrayList<ListView>()).get(1);
		assertEquals(51, marks.getAdapter().getCount());
		marks.performItemClick(null, 0, 0);
		assertEquals("m0", FBReaderIntents.getBookmarkExtra(shadowOf(app).getNextStartedActivity()).getText());
	}

	@Test
	public void trialBookLimitsTheCatalogAndIsNotKeptUnlessAdded() throws Exception {
		BookInfo info = book("1007", epub("1007.epub"), true);
		FBReader r = open(info).get();
		click(r, R.id.bt_directory_bookmark);
		BookCatalogsActivity cat = Robolectric.buildActivity(BookCatalogsActivity.class,
				shadowOf(r).getNextStartedActivityForResult().intent).setup().get();
		idle();
		ListView catalog = lists(cat.findViewById(R.id.vp_dir_home_pager), new ArrayList<ListView>()).get(0);
		// In a trial book, rows 0 to 2 can be opened and row 3 cannot. A refused row shows a toast
		// and keeps the catalog open; an allowed row closes it.
		catalog.performItemClick(null, 3, 0);
		assertEquals("请登陆后，阅读后续章节！", ShadowToast.getTextOfLatestToast());
		assertFalse(cat.isFinishing());
		catalog.performItemClick(null, 2, 0);
		assertTrue(cat.isFinishing());
		// the next-chapter control holds the same limit
		ShadowToast.reset();
		// Three forward moves reach row 2 and are then refused, so the position stays on row 2's
		// paragraph.
		for (int i = 0; i < 3; i++) {
			click(r, R.id.bt_true_catalog_forward);
		}
		assertEquals("请登陆后，阅读后续章节！", ShadowToast.getTextOfLatestToast());
		assertEquals(db.getCatalogInfoByBookId("1007").get(2).getCatalogMark().ParagraphIndex, position(info));

		// not logged in: the trial book leaves the shelf on exit
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(r.isFinishing());
		assertNull(db.getBookInfobyBookId("1007"));
		assertTrue(db.getCatalogInfoByBookId("1007").isEmpty());

		// logged in: asked whether to keep it; cancel deletes the book and its files
		FBReaderApplication.ISLOGIN = true;
		BookInfo kept = book("1008", epub("1008.epub"), true);
		FBReader r2 = open(kept).get();
		String decPath = kept.getBookDecPath(app);
		// Once logged in, the same three moves reach row 3, so the limit is wider.
		for (int i = 0; i < 3; i++) {
			click(r2, R.id.bt_true_catalog_forward);
		}
		assertEquals(db.getCatalogInfoByBookId("1008").get(3).getCatalogMark().ParagraphIndex, position(kept));
		// For a logged-in trial book, the back control shows a dialog instead of finishing. Cancel
		// removes the book's row, the encrypted file and the decrypted copy.
		r2.findViewById(R.id.bt_goto_back).performClick();
		assertFalse(r2.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		assertTrue(r2.isFinishing());
		assertNull(db.getBookInfobyBookId("1008"));
		assertFalse(new File(kept.getBookPath()).exists());
		assertFalse(new File(decPath).exists());
	}
}
