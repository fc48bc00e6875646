/*
 * Drives the real shelf, side menu, splash and download manager screens under Robolectric and
 * checks what they show, store and write. Each test seeds book and chapter rows through
 * DataBaseAdapter with the fields the download manager sets, starts HomeActivity, finds grid cells
 * by book name and feeds them touches or clicks. It then asserts on views, database rows, files
 * and started intents. setUp first clears static app state, then points the JVM's HTTP proxy at a
 * MockWebServer so every request to the books' host lands there. Posted main-thread work is run by
 * advancing the main looper in settle, press and waitFor.
 */
package com.ixneren.microbookroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LocationOwnUtils;
import com.ixneren.microbookroom.utils.SharedPreferenceUtil;
import com.ixneren.microbookroom.view.BookView;
import com.ixneren.microbookroom.view.RoundProgressBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.http.HttpHandler.State;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.geometerplus.android.fbreader.FBReaderApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Bookshelf, side menu, nearest library and download manager screen. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
	/**
	 * Colour of the selected tab and of the selected side-menu entry.
	 */
	private static final int RED = Color.parseColor("#c74949");
	/**
	 * Built once, 30 x 40 pixels, so the cover test can tell a fetched cover (height 40) from the
	 * default book_bg (height 120).
	 */
	private static final byte[] COVER = png(30, 40);
	/**
	 * Answers cover paths with COVER and any other path with 2048 zero bytes, the file size the
	 * helpers record.
	 */
	private MockWebServer server;
	private Application app;
	/**
	 * Created in setUp after the static helper field is cleared; tests seed rows through it and
	 * read back what the screens wrote.
	 */
	private DataBaseAdapter db;

	/** Singletons of the app kept across tests in one JVM: the download manager, database and cover loader. */
	static void resetAppState() throws Exception {
		// Each row names a class and one of its static fields; nulling it means no object from an
		// earlier test is reused.
		String[][] singletons = { { "com.ixneren.microbookroom.download.DownloadService", "DOWNLOAD_MANAGER" },
				{ "com.ixneren.microbookroom.DBOpenHelper", "instance" },
				{ "com.ixneren.microbookroom.utils.BitmapHelp", "bitmapUtils" } };
		for (String[] s : singletons) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			// getDeclaredField can return a private field, and setAccessible lets set write it
			// anyway.
			f.setAccessible(true);
			f.set(null, null);
		}
		// Flags restored to fixed values so a test that changes them, as the delete test does with
		// currentPlayBookID, cannot leak into the next.
		FBReaderApplication.isCheckUpdate = true;
		GloableParams.currentPlayBookID = null;
		// Storage reported as mounted before each test, since the helpers write book files under
		// the SD card path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Before
	public void setUp() throws Exception {
		// Reset must come before the adapter and any activity are built, or they could pick up the
		// cleared singletons' old objects.
		resetAppState();
		app = RuntimeEnvironment.getApplication();
		db = new DataBaseAdapter(app);
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The request line holds the path, so a "/covers/" match picks out cover fetches
				// from book and chapter downloads.
				return request.getRequestLine().contains("/covers/") ? new MockResponse().setBody(new Buffer().write(COVER))
						: new MockResponse().setBody(new Buffer().write(new byte[2048]));
			}
		});
		server.start();
		// With these properties set, plain HTTP clients send every request to the mock server as a
		// proxy, so the made-up host needs no DNS and request lines carry the full URL.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		// Cleared before shutdown so later tests do not proxy to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	// ---- helpers: books put in the database as DownloadManager puts them ----

	private BookInfo book(String id, String name, int type, State state, String kind, boolean withFile) throws Exception {
		// Tag equals the book id; type 0 and 6 land on shelf tab 0 and type 1 on tab 1, as the
		// grid counts in the tests show.
		BookInfo b = new BookInfo();
		b.setBookId(id);
		b.setTag(id);
		b.setBookName(name);
		b.setBookType(type);
		// A book seeded with -1 and never read shows "未阅读" on its cell.
		b.setReadNumPer(-1);
		b.setState(state);
		b.setBookKind(kind);
		b.setBookPath(ConstantUtil.getSDCardPath() + "/MicrobookRoom/Books/" + id + ".txt");
		b.setDownloadUrl("http://www.bookhub.example/books/" + id + ".txt");
		b.setBookCoverUrl("http://www.bookhub.example/covers/" + id + ".png");
		// Only downloading books get sizes: 512 of 2048 bytes is shown as 25%.
		if (state == State.LOADING) {
			b.setFileSize(2048);
			b.setDownloadSize(512);
		}
		// Writes a 100-byte file at the book path, making parent folders first; the delete test
		// checks this file is gone afterwards.
		if (withFile) {
			new File(b.getBookPath()).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(b.getBookPath());
			out.write(new byte[100]);
			out.close();
		}
		// Added last so the row holds every field set above.
		db.addBook(b);
		return b;
	}

	/**
	 * Finished chapters are stored as 2048 of 2048 bytes and all others as 512 of 2048, so an
	 * unfinished row reads 25%.
	 */
	private void chapter(String bookId, String chapterId, State state) {
		Chapter c = new Chapter();
		c.setBookId(bookId);
		c.setChapterId(chapterId);
		c.setChapterName("第" + chapterId + "章节");
		c.setState(state);
		c.setFileSize(2048);
		c.setDownloadSize(state == State.SUCCESS ? 2048 : 512);
		c.setDownloadUrl("http://www.bookhub.example/interface/abookshelf/audio/" + bookId + "/download/" + chapterId);
		c.setBookPath(ConstantUtil.getChapterStoragePath(bookId, bookId + "-" + chapterId + ".mp3"));
		db.addChapterInfo(c);
	}

	/**
	 * Encodes a blank RGB image as PNG; the IOException is wrapped because this runs in a static
	 * initializer.
	 */
	private static byte[] png(int width, int height) {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Advances the main looper clock by 100 ms, running every task due in that span.
	 */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private HomeActivity startShelf() {
		// setup() takes the activity through create, start, resume and making its window visible.
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		return a;
	}

	private static ViewGroup grid(HomeActivity a, int tab) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so tab 0
		// and tab 1 are found without touching the adapter.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home_pager + ":" + tab);
		return (ViewGroup) f.getView().findViewById(R.id.booklist_gridview);
	}

	private static View cell(ViewGroup grid, String name) {
		// Scans only the children the grid has laid out; a null result is how tests assert a book
		// has left the shelf.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View c = grid.getChildAt(i);
			if (name.equals(text(c, R.id.bookname_tv))) {
				return c;
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are equal and meta state is 0; recycle returns the event to the pool
		// after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger on the middle of a cell's cover, held for the given time. */
	private static void press(View grid, View cell, int millis) {
		// Aims at the cell's horizontal centre and half the cover's height from the cell top,
		// which assumes the cover sits at the top.
		float x = cell.getLeft() + cell.getWidth() / 2f;
		float y = cell.getTop() + cell.findViewById(R.id.bookcover_img).getHeight() / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x, y);
		// The hold decides the gesture: 0 ms gives a tap, while 800 ms passes the framework's
		// default 500 ms long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		touch(grid, MotionEvent.ACTION_UP, x, y);
		// the grid clicks once the pressed look has ended
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Shadow connectivity reports a connected Wi-Fi network; resume steps call it just before
	 * restarting downloads.
	 */
	private void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 200 polls 50 ms apart, about 10 s, settling between them so callbacks posted from
		// download threads run; the final assert fails if the condition never held.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			settle();
		}
		assertTrue(done.call());
	}

	private void placeAt(double lat, double lng, long time) {
		// Both location permissions are granted before the simulated GPS fix; a test placing two
		// fixes gives the second a later time.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	// ---- jobs ----

	@Test
	public void nearestLibraryIsFoundAtSplashAndShownInTheMenu() {
		placeAt(32.0440, 118.7915, 1000); // some 50 m from 南京图书馆
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// "-1" is the fallback default passed to getData, so any other value means the splash
		// stored a library.
		assertEquals("南京图书馆", new SharedPreferenceUtil(app).getData("njminlib", "-1"));
		HomeActivity shelf = startShelf();
		assertEquals("南京图书馆", text(shelf.findViewById(R.id.start_drawer), R.id.tv_username));
	}

	@Test
	public void nearestLibraryWithin2000MetresElseTheProvinceLibrary() {
		// 苏州图书馆 lies at 31.3089 N; 0.0170 degrees north is about 1890 m, 0.0195 about 2170 m
		placeAt(31.3259, 120.6204, 1000);
		// Locates directly, without the splash.
		new LocationOwnUtils().startLocate(app);
		settle();
		assertEquals("苏州图书馆", new SharedPreferenceUtil(app).getData("njminlib", "-1"));
		// 31.3284 is 0.0195 degrees north of the library, beyond 2000 m, so the other name is
		// stored.
		placeAt(31.3284, 120.6204, 2000);
		new LocationOwnUtils().startLocate(app);
		settle();
		assertEquals("江苏数图", new SharedPreferenceUtil(app).getData("njminlib", "-1"));
	}

	@Test
	public void sideMenuOpensClosesMarksTheShelfAndOpensItsEntries() {
		HomeActivity shelf = startShelf();
		SlidingMenu sm = shelf.getSlidingMenu();
		View menu = shelf.findViewById(R.id.start_drawer);
		// The drawer is hidden until the shadow button opens it.
		assertFalse(menu.isShown());
		shelf.findViewById(R.id.ib_shadow_open).performClick();
		assertTrue(sm.isMenuShowing());
		assertTrue(menu.isShown());
		assertEquals("V  1.0", text(menu, R.id.tv_version));
		// On the shelf the local-books entry is the marked one and the cloud entry stays white.
		assertEquals(RED, ((TextView) menu.findViewById(R.id.tv_my_book_loacal)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) menu.findViewById(R.id.tv_my_book_yun)).getCurrentTextColor());

		// a leftward drag on the menu closes it, and further movement does not open it again
		View list = ((ViewGroup) menu).getChildAt(0);
		// From x 60 to 20 is a 40 px leftward drag; the second move to 10 checks the menu stays
		// shut.
		touch(list, MotionEvent.ACTION_DOWN, 60, 100);
		touch(list, MotionEvent.ACTION_MOVE, 20, 100);
		touch(list, MotionEvent.ACTION_MOVE, 10, 100);
		assertFalse(sm.isMenuShowing());
		assertFalse(menu.isShown());

		// Each row: entry id, activity expected, and the expected "webView" extra; -1 is also
		// getIntExtra's default, so the shelf row passes whether the extra is -1 or absent.
		Object[][] entries = { { R.id.tv_my_book_yun, YunActivity.class, 1 },
				{ R.id.tv_user_individual_center, PersonalActivity.class, 2 }, { R.id.tv_my_book_loacal, HomeActivity.class, -1 } };
		for (Object[] e : entries) {
			// Reopened each round because every entry click closes the menu.
			sm.showMenu();
			menu.findViewById((Integer) e[0]).performClick();
			// getNextStartedActivity removes the intent from the queue, so each round checks only
			// its own click.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
			assertEquals(e[2], started.getIntExtra("webView", -1));
			assertFalse(sm.isMenuShowing());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shelfListsEbooksWithTheirStatesAndAudioBooksWithDownloadManager() throws Exception {
		BookInfo read = book("b1", "读过的书", 0, State.SUCCESS, "epub", true);
		// The shelf renders this as "已读37%".
		db.updateBookReadNum(read.getBookId(), 37, 12);
		book("b2", "新书", 6, State.SUCCESS, "txt", true);
		book("b3", "下载中的书", 0, State.LOADING, "txt", false);
		book("a1", "有声书", 1, State.WAITING, null, false);
		chapter("a1", "1", State.SUCCESS);
		chapter("a1", "2", State.LOADING);
		HomeActivity shelf = startShelf();

		final ViewGroup look = grid(shelf, 0);
		// Three cells: b1, b2 (type 6) and b3; the audio book goes to tab 1.
		assertEquals(3, look.getChildCount());
		View c1 = cell(look, "读过的书");
		assertEquals("已读37%", text(c1, R.id.bookstate_tv));
		// the cover (30 x 40) is fetched and shown on the cell in place of book_bg (90 x 120)
		waitFor(() -> ((BitmapDrawable) ((BookView) cell(look, "读过的书").findViewById(R.id.bookcover_img)).getDrawable())
				.getBitmap().getHeight() == 40);
		assertEquals(View.VISIBLE, c1.findViewById(R.id.rl_bookKind).getVisibility());
		View c2 = cell(look, "新书");
		assertEquals("未阅读", text(c2, R.id.bookstate_tv));
		assertEquals(View.GONE, c2.findViewById(R.id.rl_bookKind).getVisibility());
		assertEquals(View.GONE, c2.findViewById(R.id.download_layout).getVisibility());
		// progress percent: 512 of 2048 bytes
		View c3 = cell(look, "下载中的书");
		assertEquals("下载中", text(c3, R.id.bookstate_tv));
		assertEquals("25%", text(c3, R.id.book_downloadstate_tv));
		RoundProgressBar bar = (RoundProgressBar) c3.findViewById(R.id.download_progressbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(25, bar.getProgress());

		ViewGroup listen = grid(shelf, 1);
		assertEquals(1, listen.getChildCount());
		View audio = cell(listen, "有声书");
		assertEquals(View.VISIBLE, audio.findViewById(R.id.ib_ting_book_download).getVisibility());
		assertEquals(View.GONE, audio.findViewById(R.id.download_layout).getVisibility());
		// its cover takes a tap, which opens the player, and a long press, which enters delete mode
		press(listen, audio, 0);
		// A 0 ms press is a tap and opens the player.
		assertEquals(MediaPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		press(listen, audio, 800);
		assertEquals(View.VISIBLE, cell(listen, "有声书").findViewById(R.id.book_delete_img).getVisibility());
		// a book queued by the download manager while the shelf is shown joins its tab
		BookInfo queued = book("b4", "新下载的书", 0, State.WAITING, "txt", false);
		// Queued after the shelf is shown, so the assert checks the grid picks it up without a
		// restart.
		DownloadService.getDownloadManager(shelf).addDownload(queued, null, true);
		settle();
		assertNotNull(cell(look, "新下载的书"));
		shelf.findViewById(R.id.tv_tab_listen).performClick();
		settle();
		assertEquals(RED, ((TextView) shelf.findViewById(R.id.tv_tab_listen)).getCurrentTextColor());
	}

	@Test
	public void closingTheChapterDialogDropsAnAudioBookWithoutChaptersFromTheShelf() throws Exception {
		BookInfo empty = book("a2", "没有章节的书", 1, State.WAITING, null, false);
		HomeActivity shelf = startShelf();
		assertNotNull(cell(grid(shelf, 1), "没有章节的书"));
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putSerializable("bookInfo", empty);
		// Dialog id 1 with the book under "bookInfo" is the chapter dialog; closing it for a book
		// with no chapters removes both its cell and its row.
		shelf.showDialog(1, bundle);
		ShadowDialog.getLatestDialog().findViewById(R.id.chapter_close_img).performClick();
		settle();
		assertNull(cell(grid(shelf, 1), "没有章节的书"));
		assertNull(db.getBookInfobyBookId("a2"));
	}

	@Test
	public void deleteModeTogglesByLongPressAndLeavesOnBlankOrCellTap() throws Exception {
		book("b1", "一", 0, State.SUCCESS, "txt", true);
		book("b2", "二", 0, State.SUCCESS, "txt", true);
		HomeActivity shelf = startShelf();
		ViewGroup look = grid(shelf, 0);
		View one = cell(look, "一");
		press(look, one, 800);
		assertEquals(View.VISIBLE, cell(look, "二").findViewById(R.id.book_delete_img).getVisibility());
		// a tap below the books leaves delete mode
		touch(look, MotionEvent.ACTION_DOWN, 10, look.getHeight() - 5);
		touch(look, MotionEvent.ACTION_UP, 10, look.getHeight() - 5);
		settle();
		assertEquals(View.GONE, cell(look, "一").findViewById(R.id.book_delete_img).getVisibility());
		press(look, cell(look, "一"), 800);
		assertEquals(View.VISIBLE, cell(look, "一").findViewById(R.id.book_delete_img).getVisibility());
		// a tap on a cell leaves it too, and opens nothing
		View two = cell(look, "二");
		((android.widget.AdapterView<?>) look).performItemClick(two, look.indexOfChild(two), 0);
		settle();
		assertEquals(View.GONE, cell(look, "二").findViewById(R.id.book_delete_img).getVisibility());
		// Null shows the tap in delete mode started no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void deleteAsksThenRemovesRowRowsAndFilesButNotAPlayingBook() throws Exception {
		BookInfo gone = book("b1", "要删的书", 0, State.SUCCESS, "txt", true);
		book("a1", "在播的书", 1, State.WAITING, null, false);
		chapter("a1", "1", State.SUCCESS);
		HomeActivity shelf = startShelf();
		ViewGroup look = grid(shelf, 0);
		press(look, cell(look, "要删的书"), 800);
		cell(look, "要删的书").findViewById(R.id.book_delete_img).performClick();
		// The delete button asks through a SweetAlertDialog before anything is removed.
		SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		settle();
		// Zero children, no row and no file show all three were removed on confirm.
		assertEquals(0, look.getChildCount());
		assertNull(db.getBookInfobyBookId("b1"));
		assertFalse(new File(gone.getBookPath()).exists());

		// Marking this book as playing makes the same confirm refuse with a toast and keep its
		// cell, row and single chapter row.
		GloableParams.currentPlayBookID = "a1";
		ViewGroup listen = grid(shelf, 1);
		press(listen, cell(listen, "在播的书"), 800);
		cell(listen, "在播的书").findViewById(R.id.book_delete_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		settle();
		assertEquals("文件正在播放，无法删除！", ShadowToast.getTextOfLatestToast());
		assertNotNull(cell(listen, "在播的书"));
		assertNotNull(db.getBookInfobyBookId("a1"));
		assertEquals(1, db.getAllChaptersByBookId("a1").size());
	}

	@Test
	public void downloadingEbooksPauseResumeAndEndInTheirOwnCells() throws Exception {
		// books come slowly, so the grid is laid out again while they come; the book "lost" is missing
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String line = request.getRequestLine();
				// Covers and "lost" get 404; other bodies come 256 bytes per 40 ms, about 320 ms
				// for 2048 bytes.
				return line.contains("/covers/") || line.contains("lost") ? new MockResponse().setResponseCode(404)
						: new MockResponse().setBody(new Buffer().write(new byte[2048])).throttleBody(256, 40, TimeUnit.MILLISECONDS);
			}
		});
		final BookInfo b = book("b3", "下载中的书", 0, State.LOADING, "txt", false);
		final HomeActivity shelf = startShelf();
		final ViewGroup look = grid(shelf, 0);
		// Tapping the control of a loading book pauses it: the cell reads "已暂停" and the row is
		// stored as CANCELLED.
		cell(look, "下载中的书").findViewById(R.id.download_control_btn).performClick();
		settle();
		assertEquals("已暂停", text(cell(look, "下载中的书"), R.id.bookstate_tv));
		assertEquals(State.CANCELLED, db.getBookInfobyBookId("b3").getState());

		useWifi();
		// A second tap, now on Wi-Fi, resumes b3 while b4 is queued behind it.
		cell(look, "下载中的书").findViewById(R.id.download_control_btn).performClick();
		DownloadManager manager = DownloadService.getDownloadManager(shelf);
		manager.addDownload(book("b4", "第二本书", 0, State.WAITING, "txt", false), null, true);
		waitFor(() -> db.getBookInfobyBookId("b3").getState() == State.SUCCESS
				&& db.getBookInfobyBookId("b4").getState() == State.SUCCESS);
		settle();
		// the first cell shows its own end too
		assertEquals("未阅读", text(cell(look, "下载中的书"), R.id.bookstate_tv));
		assertEquals("未阅读", text(cell(look, "第二本书"), R.id.bookstate_tv));
		// a failed download's cell leaves the grid
		manager.addDownload(book("lost", "没有文件的书", 0, State.WAITING, "txt", false), null, true);
		// The 404 download ends with the book's row deleted, which is what this waits for.
		waitFor(() -> db.getBookInfobyBookId("lost") == null);
		settle();
		assertNull(cell(look, "没有文件的书"));
		assertEquals(2, look.getChildCount());
		// The full 2048-byte body reached the book path.
		assertEquals(2048, new File(b.getBookPath()).length());
		StringBuilder requests = new StringBuilder();
		// Takes exactly as many requests as were recorded, so takeRequest never blocks.
		for (int i = server.getRequestCount(); i > 0; i--) {
			requests.append(server.takeRequest().getRequestLine());
		}
		// Through the proxy the request line carries host and path, proving b3 was fetched from
		// its own URL.
		assertTrue(requests.toString().contains("www.bookhub.example/books/b3.txt"));
	}

	@Test
	public void downloadManagerListsUnfinishedChaptersPausesResumesAndClosesWhenDone() throws Exception {
		book("a1", "有声书", 1, State.WAITING, null, false);
		// Chapters 0, 2 and 3 are unfinished, so the download list shows three rows.
		chapter("a1", "0", State.LOADING);
		chapter("a1", "1", State.SUCCESS);
		chapter("a1", "2", State.LOADING);
		chapter("a1", "3", State.CANCELLED);
		HomeActivity shelf = startShelf();
		// The download button on the audio cell opens the manager screen, which is built from that
		// same intent.
		cell(grid(shelf, 1), "有声书").findViewById(R.id.ib_ting_book_download).performClick();
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(DownLoadManagerActivity.class.getName(), intent.getComponent().getClassName());
		final DownLoadManagerActivity screen = Robolectric.buildActivity(DownLoadManagerActivity.class, intent).setup().get();
		settle();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.lv_download_list);
		assertEquals(3, list.getChildCount());
		// a chapter that ended without its row being told leaves the list when the list is bound again
		DownloadManager manager = DownloadService.getDownloadManager(shelf);
		Chapter ended = manager.getChapterByBookId("a1").get(0);
		assertEquals("0", ended.getChapterId());
		// Marks the chapter done in memory, the manager's list and the database, without telling
		// its row.
		ended.setState(State.SUCCESS);
		manager.getDownloadList().remove(ended);
		db.updateChapterState("a1", "0", State.SUCCESS.value());
		((android.widget.BaseAdapter) ((ListView) list).getAdapter()).notifyDataSetChanged();
		settle();
		assertEquals(2, list.getChildCount());
		// Chapter 2 now heads the list with 512 of 2048 bytes, shown as 25%.
		assertEquals("第2章节", text(list.getChildAt(0), R.id.tv_book_title));
		assertEquals("25%", text(list.getChildAt(0), R.id.tv_book_download_pre));

		// Tapping a row's status button pauses it, stored as CANCELLED.
		list.getChildAt(0).findViewById(R.id.ib_download_statu).performClick();
		settle();
		assertEquals(State.CANCELLED, db.getChapterInfoById("a1", "2").getState());

		useWifi();
		list.getChildAt(0).findViewById(R.id.ib_download_statu).performClick();
		list.getChildAt(1).findViewById(R.id.ib_download_statu).performClick();
		// Both remaining chapters are resumed; the screen finishes itself once none is left
		// unfinished.
		waitFor(() -> screen.isFinishing());
		assertEquals(State.SUCCESS, db.getChapterInfoById("a1", "2").getState());
		assertEquals(State.SUCCESS, db.getChapterInfoById("a1", "3").getState());
		// the shelf heard of the finished chapters: no more download manager button
		assertEquals(View.GONE, cell(grid(shelf, 1), "有声书").findViewById(R.id.ib_ting_book_download).getVisibility());
	}
}
