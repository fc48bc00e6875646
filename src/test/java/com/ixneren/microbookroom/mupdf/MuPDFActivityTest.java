/*
 * Robolectric tests that drive the pdf reader end to end, from the shelf or straight from an
 * intent. PDFBox writes small pdfs, with an optional two-level outline, into the app's files
 * folder, and addBook registers each one in the app database. Helpers tap the page view at a
 * fraction of its width, open the catalog activity for a result and hand that result back to the
 * reader. setUp resets the database helper singleton and the saved percent so each test starts
 * fresh. openCatalog must run before pickAndReturn, because it records the intent that the result
 * is matched against.
 */
package com.ixneren.microbookroom.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.encryption;
import com.ixneren.microbookroom.DBOpenHelper;
import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.BookCatalogsActivity;
import com.ixneren.microbookroom.activity.HomeActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.BookmarkInfo;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// the database helper is a process-wide singleton: start each test on this test's database
		Field helper = DBOpenHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		// Starts from -1 so the 33 and 100 asserted later can only have been written by the test
		// that checks them, not left over from an earlier test.
		GloableParams.pre = -1;
	}

	/** A pdf of the given pages; with an outline "Chapter 1" -> page 1, "Chapter 2" -> page 2 and its "Part 2.1" -> the last. */
	private File makePdf(String name, int pages, boolean outline) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					// Large dark text gives the rendered bitmap pixels for the first test's
					// dark-pixel count.
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
					cs.newLineAtOffset(100, 600);
					cs.showText("Page " + i);
					cs.endText();
				}
			}
			if (outline) {
				PDDocumentOutline root = new PDDocumentOutline();
				root.addLast(item("Chapter 1", doc.getPage(0)));
				PDOutlineItem ch2 = item("Chapter 2", doc.getPage(1));
				// The outline needs at least two pages because it uses getPage(1). With 3 pages,
				// "Part 2.1" points at index 2, which the catalog later sends back as the third
				// page.
				ch2.addLast(item("Part 2.1", doc.getPage(pages - 1)));
				root.addLast(ch2);
				doc.getDocumentCatalog().setDocumentOutline(root);
			}
			doc.save(file);
		}
		return file;
	}

	private static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem it = new PDOutlineItem();
		it.setTitle(title);
		it.setDestination(page);
		return it;
	}

	private BookInfo addBook(String id, File file) {
		BookInfo book = new BookInfo();
		book.setBookId(id);
		book.setBookPath(file.getPath());
		book.setBookName("pdf book");
		book.setBookType(0);
		book.setState(HttpHandler.State.SUCCESS);
		new DataBaseAdapter(RuntimeEnvironment.getApplication()).addBook(book);
		return book;
	}

	/** Opens the pdf as MyBookFragment does: the file path as Uri data and the BookInfo. */
	private MuPDFActivity open(File pdf, BookInfo book) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MuPDFActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		// Uri.parse of a bare path gives a Uri with no scheme whose getPath() is the file path
		// itself.
		i.setData(Uri.parse(pdf.getAbsolutePath()));
		i.putExtra("mBookInfo", book);
		return Robolectric.buildActivity(MuPDFActivity.class, i).setup().get();
	}

	private static String pageText(Activity a) {
		return ((TextView) a.findViewById(R.id.pageNumber)).getText().toString();
	}

	private static ImageView pageView(Activity a) {
		// Assumes the page ImageView is the first child of the first child of the content root, so
		// a layout change breaks every test that taps or waits on the page.
		return (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * 0.9 hits the right side (next page), 0.1 the left (previous page) and 0.5 the centre (the
	 * menu). DOWN and UP at the same point 50 ms apart make a tap, not a drag. The view must
	 * already be laid out, or its width is 0.
	 */
	private static void tap(View v, float fraction) {
		float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Set by openCatalog and read by pickAndReturn. receiveResult finds the request code by
	 * matching this same intent.
	 */
	private Intent catalogIntent;

	/** Opens the catalog from the menu and starts the BookCatalogsActivity it asks for. */
	private BookCatalogsActivity openCatalog(MuPDFActivity a) {
		a.findViewById(R.id.bt_outlineButton).performClick();
		// Consumes the start request, so each openCatalog sees only the request made by its own
		// click.
		catalogIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BookCatalogsActivity.class.getName(), catalogIntent.getComponent().getClassName());
		assertEquals(1, catalogIntent.getIntExtra("currentBookType", -1));
		return Robolectric.buildActivity(BookCatalogsActivity.class, catalogIntent).setup().get();
	}

	/** The list of the catalog (0) or bookmarks (1) tab. */
	private static ListView tabList(BookCatalogsActivity c, int tab) {
		ViewPager pager = (ViewPager) c.findViewById(R.id.vp_dir_home_pager);
		pager.setCurrentItem(tab);
		// Idling lets the pager attach the selected tab's fragment. Without it, getView() would
		// still be null below.
		shadowOf(Looper.getMainLooper()).idle();
		// support-v4 wraps a fragment's view in a frame
		return (ListView) ((ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView()).getChildAt(0);
	}

	/** Clicks row {@code pos} and hands the catalog's result back to the reader. */
	private void pickAndReturn(MuPDFActivity a, BookCatalogsActivity c, ListView lv, int pos, int expectedResult) {
		// The row view is built fresh from the adapter, because the list may not have laid out any
		// children.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		assertTrue(c.isFinishing());
		assertEquals(expectedResult, shadowOf(c).getResultCode());
		// Delivers the catalog's result code and data to the reader's onActivityResult, as if the
		// catalog had returned normally.
		shadowOf(a).receiveResult(catalogIntent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	private static void awaitPage(Activity a) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s. Sleeping gives other threads time to draw, and
		// idling runs whatever they posted to the main looper. On timeout it returns quietly, and
		// the caller's drawable cast then fails.
		for (int i = 0; i < 200 && pageView(a).getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pdfTappedOnTheShelf_readsMovesBookmarksUsesCatalogAndSavesPercent() throws Exception {
		File plain = makePdf("plain-book.pdf", 3, true);
		File enc = new File(plain.getParentFile(), "book.pdf");
		// The shelf holds only the encoded copy, so the reader can be reached only through the
		// app's own decoding.
		encryption.encode_java(plain.getPath(), enc.getPath());
		addBook("pdf1", enc);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) home.get().findViewById(R.id.booklist_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Runs tasks delayed by up to a second, which covers any delayed start of the reader.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other activities may start first, so the queue is drained until the reader's intent
		// appears.
		while (intent != null && !MuPDFActivity.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A pdf file begins with "%PDF", so the reader was handed decoded bytes, not the encoded
		// file.
		assertEquals("%PDF", new String(encryption.readFileByBytes(intent.getData().getPath()), 0, 4, "ISO-8859-1"));
		MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();

		assertEquals("1 / 3", pageText(a));
		awaitPage(a);
		Bitmap page = ((BitmapDrawable) pageView(a).getDrawable()).getBitmap();
		// A default PDFBox page is portrait, so the drawn page must be taller than it is wide.
		assertTrue(page.getWidth() > 0 && page.getHeight() > page.getWidth());
		int dark = 0; // the page's text is drawn
		// Every second pixel in both directions is sampled. The low byte of an ARGB int is blue,
		// which stays at 255 on white paper and falls under 128 on black text.
		for (int y = 0; y < page.getHeight(); y += 2)
			for (int x = 0; x < page.getWidth(); x += 2)
				if ((page.getPixel(x, y) & 0xff) < 128) dark++;
		assertTrue(dark > 0);

		// right side: next page; centre: the bottom menu
		tap(pageView(a), 0.9f);
		assertEquals("2 / 3", pageText(a));
		View menu = a.findViewById(R.id.ll_menu_bottom_pdf);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		tap(pageView(a), 0.5f);
		assertEquals(View.VISIBLE, menu.getVisibility());

		// bookmark on the second page: stored page numbers start at 1
		a.findViewById(R.id.bt_book_mark_pdf).performClick();
		DataBaseAdapter db = new DataBaseAdapter(a);
		List<BookmarkInfo> marks = db.getAllBookmarkInfoByBookId("pdf1");
		assertEquals(1, marks.size());
		// The mark was made on page index 1, yet 2 is stored.
		assertEquals(2, marks.get(0).getPageNum());

		// catalog tab: the outline indented by level; "Part 2.1" (page index 2) -> result 4 -> third page
		BookCatalogsActivity c = openCatalog(a);
		ListView outline = tabList(c, 0);
		// The outline is flattened depth first: Chapter 1, Chapter 2, then Part 2.1.
		assertEquals(3, outline.getAdapter().getCount());
		TextView row = (TextView) outline.getAdapter().getView(2, null, outline).findViewById(R.id.tv_bookmarks_item);
		assertEquals("  Part 2.1", row.getText().toString());
		pickAndReturn(a, c, outline, 2, 4);
		assertEquals("3 / 3", pageText(a));

		// bookmarks tab: the mark on page 2 -> result 5 with skipPage 1 -> second page
		c = openCatalog(a);
		ListView bookmarks = tabList(c, 1);
		assertEquals(1, bookmarks.getAdapter().getCount());
		pickAndReturn(a, c, bookmarks, 0, 5);
		assertEquals("2 / 3", pageText(a));

		// leaving saves the percent read for the shelf (1 of 3 pages before this one) and the page
		tap(pageView(a), 0.5f);
		a.findViewById(R.id.bt_goto_back_pdf).performClick();
		assertTrue(a.isFinishing());
		// Leaving on page index 1 of 3 gives 1 * 100 / 3 = 33 with integer division.
		assertEquals(33, GloableParams.pre);
		BookInfo saved = db.getBookInfobyBookId("pdf1");
		// The page is stored from 0, unlike bookmarks. Index 1 is the second page, so reopening
		// shows "2 / 3".
		assertEquals(1, saved.getReadNum());
		// Pausing and resuming the shelf makes it show the new percent on the book's label.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		TextView state = (TextView) grid.getChildAt(0).findViewById(R.id.bookstate_tv);
		assertEquals("已读33%", state.getText().toString());

		// opening again starts on the page left
		MuPDFActivity again = open(new File(intent.getData().getPath()), saved);
		assertEquals("2 / 3", pageText(again));
	}

	@Test
	public void catalogResults_landOnTheirPages_andLongPressDeletesBookmark() throws Exception {
		File pdf = makePdf("four.pdf", 4, true);
		BookInfo book = addBook("pdf2", pdf);
		MuPDFActivity a = open(pdf, book);
		// taps past the last page stay on it
		for (int i = 0; i < 5; i++) tap(pageView(a), 0.9f);
		assertEquals("4 / 4", pageText(a));
		tap(pageView(a), 0.5f);
		a.findViewById(R.id.bt_book_mark_pdf).performClick();
		// Still one bookmark afterwards, as the count of 1 below shows.
		a.findViewById(R.id.bt_book_mark_pdf).performClick(); // the same page is marked once
		tap(pageView(a), 0.1f);
		tap(pageView(a), 0.1f);
		tap(pageView(a), 0.1f);
		tap(pageView(a), 0.1f);
		// Four left taps go 4 -> 3 -> 2 -> 1, and a fourth tap would not go below page 1.
		assertEquals("1 / 4", pageText(a));

		// result 5: stored page 4 comes back as skipPage 3 -> the fourth page
		BookCatalogsActivity c = openCatalog(a);
		ListView bookmarks = tabList(c, 1);
		assertEquals(1, bookmarks.getAdapter().getCount());
		pickAndReturn(a, c, bookmarks, 0, 5);
		assertEquals("4 / 4", pageText(a));
		// Stored page 4 minus 1 gives index 3.
		assertEquals(3, shadowOf(c).getResultIntent().getIntExtra("skipPage", -1));

		// result 4: "Chapter 2" is page index 1, passed as it is -> the second page
		c = openCatalog(a);
		ListView outline = tabList(c, 0);
		assertEquals("Chapter 2", ((TextView) outline.getAdapter().getView(1, null, outline)
				.findViewById(R.id.tv_bookmarks_item)).getText().toString());
		pickAndReturn(a, c, outline, 1, 4);
		assertEquals(1, shadowOf(c).getResultIntent().getIntExtra("skipPage", -1));
		assertEquals("2 / 4", pageText(a));

		// a long press asks, and confirming deletes the bookmark
		c = openCatalog(a);
		bookmarks = tabList(c, 1);
		// Calls the listener directly with a null view, so the listener must not depend on the row
		// view.
		bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// The open list's adapter drops the row at once, and the database row is gone too.
		assertEquals(0, bookmarks.getAdapter().getCount());
		assertEquals(0, new DataBaseAdapter(a).getAllBookmarkInfoByBookId("pdf2").size());
	}

	@Test
	public void pdfWithoutOutline_hasAnEmptyCatalogButStillReads() throws Exception {
		File pdf = makePdf("plain.pdf", 2, false);
		MuPDFActivity a = open(pdf, addBook("pdf3", pdf));
		assertEquals("1 / 2", pageText(a));
		BookCatalogsActivity c = openCatalog(a);
		// The core reports null for a file without an outline, and the shared outline data keeps
		// that null instead of an empty array.
		assertNull(OutlineActivityData.get().items);
		assertEquals(0, tabList(c, 0).getAdapter().getCount());
		// back key with the menu hidden leaves and saves: the last page counts as all read
		tap(pageView(a), 0.9f);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(100, GloableParams.pre);
		assertEquals(100, new DataBaseAdapter(a).getBookInfobyBookId("pdf3").getReadNumPer());
	}

	@Test
	public void fileThatIsNoPdf_showsTheErrorAndCloses() throws Exception {
		File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.pdf");
		// Text bytes with no pdf header make opening the file fail, which should raise the error
		// dialog instead of a crash.
		java.nio.file.Files.write(bad.toPath(), "not a pdf".getBytes());
		MuPDFActivity a = open(bad, addBook("pdf4", bad));
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the dialog's button posted, so that finishing has taken effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
