/*
 * Drives the store's screens under Robolectric the way a user would, with every HTTP answer
 * scripted through the shared local server from StoreTestBase. Each test first registers its JSON
 * and file answers with json and file. It then fires a web view callback, a download listener or a
 * DownloadManager call. Finally it polls with await until a file on external storage, a database
 * row, a dialog or a toast shows the outcome. Routes, recorded hits, the download manager and the
 * database are reset before every test, so each test must register every address it needs before
 * it starts the action.
 */
package com.ixneren.microbookroom.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.*;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.MyTingBookListDialog;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.*;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.*;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReaderApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.*;

/** The store's jobs, each started as a user starts it: store pages, personal centre, downloads, trial reading. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest extends StoreTestBase {
	/**
	 * Base of the www book and audio addresses. Answers are keyed by the full URL because the
	 * app's requests reach the local server through the proxy setting.
	 */
	static final String API = "http://www.bookhub.example/interface/abookshelf/";

	/**
	 * Builds a successful book detail answer. more is spliced inside the object, so it must be
	 * empty or start with a comma; for example ",\"fileName\":\"77.txt\"" adds fileName beside
	 * name, author and picPathAddress.
	 */
	static String book(String name, String more) {
		return "{\"success\":true,\"object\":{\"name\":\"" + name + "\",\"author\":\"a\",\"picPathAddress\":\"c\"" + more + "}}";
	}

	/**
	 * Unlike book, more goes after the object closes, so it adds top-level fields such as a
	 * chapter list beside object. more must be empty or start with a comma.
	 */
	static String audio(String name, String more) {
		return "{\"success\":true,\"object\":{\"bookName\":\"" + name + "\",\"authorName\":\"a\",\"imgUrlAddress\":\"c\"}" + more + "}";
	}

	/**
	 * Returns the client the activity registered, as recorded by the shadow, so tests can call its
	 * callbacks directly instead of loading real pages.
	 */
	static WebViewClient client(YunActivity a) {
		return shadowOf(a.mWebView).getWebViewClient();
	}

	/**
	 * Folder where downloads land. The assertions show books under Books/ and audio chapters under
	 * Tings/<book id>/ as <book>-<chapter>.mp3.
	 */
	static String books() {
		return ConstantUtil.getSDCardPath() + "/MicrobookRoom/";
	}

	/**
	 * Covers the store page's web view callbacks: the start URL chosen by a saved preference, the
	 * title, a JS alert, error and recovery, keeping an audio play page across a pause, and
	 * back-key and menu navigation.
	 */
	@Test
	public void storePageLoadsTitlesFailsGoesBackAndKeepsDownloadPage() {
		// setup() runs create, start and resume, so the first loadUrl has already happened when
		// the URL is read.
		ActivityController<YunActivity> c = Robolectric.buildActivity(YunActivity.class).setup();
		YunActivity a = c.get();
		ShadowWebView web = shadowOf(a.mWebView);
		assertEquals("http://app.readerportal.example/index.php/book/index/id=1", web.getLastLoadedUrl());
		// With this preference saved, the next store page starts at id=0 instead of id=1, as the
		// second activity shows.
		new com.ixneren.microbookroom.utils.SharedPreferenceUtil(app).saveData("njminlib", "江苏数图");
		assertEquals("http://app.readerportal.example/index.php/book/index/id=0",
				shadowOf(Robolectric.buildActivity(YunActivity.class).setup().get().mWebView).getLastLoadedUrl());

		web.getWebChromeClient().onReceivedTitle(a.mWebView, "书城首页");
		assertEquals("书城首页", ((Button) a.findViewById(R.id.web_title_btn)).getText().toString());
		final boolean[] confirmed = {false};
		// The JsResult receiver records the confirm, which proves that the alert's positive button
		// calls through to the page's result.
		web.getWebChromeClient().onJsAlert(a.mWebView, "u", "请先登录", new JsResult(r -> confirmed[0] = true));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请先登录", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// await idles the main looper, so the click's result is delivered before the flag is read.
		await("alert confirmed", () -> confirmed[0]);

		// A load error hides the web view and shows the offline background; starting the next page
		// reverses both.
		web.getWebViewClient().onReceivedError(a.mWebView, -2, "no net", "http://x");
		assertEquals(View.VISIBLE, a.findViewById(R.id.online_bookstore_webbg).getVisibility());
		assertEquals(View.GONE, a.mWebView.getVisibility());
		// the next page shows again
		web.getWebViewClient().onPageStarted(a.mWebView, "http://app.readerportal.example/index.php/book/index/id=1", null);
		assertEquals(View.GONE, a.findViewById(R.id.online_bookstore_webbg).getVisibility());
		assertEquals(View.VISIBLE, a.mWebView.getVisibility());

		// leaving an audio download page keeps its play page for the next visit
		a.mWebView.loadUrl("http://api.bookhub.example/interface/abookshelf/audio/7/download/3");
		// Pausing while a chapter address of audio book 7 is loaded stores the listen page for
		// tingid 7 in GloableParams.tempUrl. A newly created store page then loads that URL
		// instead of its start page.
		c.pause();
		assertEquals("http://listen.readerportal.example/play.php?tingid=7&from=test1", GloableParams.tempUrl);
		YunActivity again = Robolectric.buildActivity(YunActivity.class).setup().get();
		assertEquals(GloableParams.tempUrl, shadowOf(again.mWebView).getLastLoadedUrl());

		// With history, back steps the web view back once; without history, back finishes the page
		// and starts HomeActivity.
		web.setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The left icon opens the sliding menu, and its shelf button leads to HomeActivity.
		again.findViewById(R.id.iv_yun_left).performClick();
		assertTrue(again.getSlidingMenu().isMenuShowing());
		again.findViewById(R.id.myshelf_btn).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The personal centre adds a header when it routes its own user pages, and hands download
	 * addresses from its web view to the download manager.
	 */
	@Test
	public void personalCentreLoadsItsPageAndQueuesDownloads() {
		PersonalActivity a = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		ShadowWebView web = shadowOf(a.mWebView);
		assertEquals("http://store.example/index.php/book/index/", web.getLastLoadedUrl());
		// Overriding a user page reloads it with the extra header, which the shadow keeps as the
		// last additional headers.
		web.getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "http://store.example/index.php/user/");
		assertEquals("SECURITY_HEADER_PLACEHOLDER", web.getLastAdditionalHttpHeaders().get("security"));

		// Chain for book 61: downloadurl returns a txt address, detail gives the name for the
		// shelf row, and the file is 300 bytes served unthrottled.
		json(API + "book/61/downloadurl", "{\"success\":true,\"result\":{\"txt\":\"http://files.bookhub.example/61.txt\"}}");
		json(API + "book/61/detail", book("我的书", ""));
		file("http://files.bookhub.example/61.txt", bytes(300), false);
		// The listener gets the downloadurl address, not the file. The manager resolves it,
		// fetches detail, then writes Books/61.txt.
		web.getDownloadListener().onDownloadStart(API + "book/61/downloadurl", "ua", "attachment", "text/plain", 300);
		File f = new File(books() + "Books/61.txt");
		await("personal download", f::exists);
		// The file can exist before writing ends, so the row's SUCCESS state is awaited
		// separately.
		await("state", () -> db.getBookInfobyBookId("61").getState() == HttpHandler.State.SUCCESS);
		assertEquals("我的书", db.getBookInfobyBookId("61").getBookName());
	}

	@Test
	public void bookFromStoreDownloadsWithProgressPausesResumesAndFailureDropsRow() throws Exception {
		YunActivity a = Robolectric.buildActivity(YunActivity.class).setup().get();
		// 64 KiB throttled at 2048 bytes per 40 ms is 32 chunks, about 1.3 s, which leaves time to
		// stop the download part way.
		byte[] content = bytes(64 * 1024);
		json(API + "book/42/downloadurl", "{\"success\":true,\"result\":{\"epub\":\"http://files.bookhub.example/42.epub\"}}");
		json(API + "book/42/detail", book("云书", ""));
		file("http://files.bookhub.example/42.epub", content, true);

		// true means the store page took the download link itself instead of navigating to it.
		assertTrue(client(a).shouldOverrideUrlLoading(a.mWebView, API + "book/42/download"));
		File f = new File(books() + "Books/42.epub");
		// Waiting past 4096 bytes makes the stop below come after real progress, so the kept
		// length cannot be zero.
		await("some bytes", () -> f.length() > 4096);
		assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
		DownloadManager dm = DownloadService.getDownloadManager(a);
		// The first queued entry is the book just started. The same object is used to stop it and
		// to resume it.
		BookInfo book = (BookInfo) dm.getDownloadInfo(0);
		await("progress stored", () -> db.getBookInfobyBookId("42").getDownloadSize() > 0);
		dm.stopDownload(book);
		await("stopped", () -> db.getBookInfobyBookId("42").getState() == HttpHandler.State.CANCELLED);
		// The file may still grow briefly after the state turns CANCELLED, so its length is read
		// only once it stops changing. It must lie strictly between 0 and 65536.
		long kept = stableLength(f);
		assertTrue(kept > 0 && kept < content.length);

		// Resuming sends Range bytes=<kept>-; the file route answers 206 with the rest, so the
		// joined file must equal content byte for byte.
		dm.resumeDownload(book, null);
		await("resumed download done", () -> db.getBookInfobyBookId("42").getState() == HttpHandler.State.SUCCESS);
		assertEquals("bytes=" + kept + "-", HITS.get(HITS.size() - 1).getHeader("Range"));
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
		// A finished download leaves the manager's list, so the count falls back to zero.
		assertEquals(0, dm.getDownloadInfoListCount());

		// a file the server does not have: the row goes and the user is told
		json(API + "book/43/downloadurl", "{\"success\":true,\"result\":{\"pdf\":\"http://files.bookhub.example/43.pdf\"}}");
		json(API + "book/43/detail", book("缺书", ""));
		// Only downloadurl and detail are routed for 43. The pdf address has no route, so the
		// dispatcher answers 404.
		client(a).shouldOverrideUrlLoading(a.mWebView, API + "book/43/download");
		await("failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(db.getBookInfobyBookId("43"));
		assertFalse(new File(books() + "Books/43.pdf").exists());
	}

	@Test
	public void trialLinkSetsLoginDownloadsQuietlyAndOpensReader() throws Exception {
		YunActivity a = Robolectric.buildActivity(YunActivity.class).setup().get();
		// Here the download address itself serves the file, and detail supplies fileName 77.txt,
		// which names the saved file.
		String file = "http://api.bookhub.example/interface/abookshelf/book/77/download";
		json("http://api.bookhub.example/interface/abookshelf/book/77/detail",
				book("试读", ",\"fileName\":\"77.txt\""));
		file(file, "第一章\n正文".getBytes("UTF-8"), false);
		// A chapter link with bid=77 and islogin=1 sets the reader's login flag, downloads the
		// book without a toast and opens FBReader in trial mode.
		assertTrue(client(a).shouldOverrideUrlLoading(a.mWebView,
				"http://store.readerportal.example/index.php/book/chapter/bid=77/islogin=1/cid="));
		assertTrue(FBReaderApplication.ISLOGIN);
		Intent[] opened = new Intent[1];
		// The reader starts only after the background download ends, so the next started activity
		// is polled and the Intent is kept once it appears.
		await("reader opened", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(FBReader.class.getName(), opened[0].getComponent().getClassName());
		assertTrue(((BookInfo) opened[0].getSerializableExtra("mBookInfo")).isTry());
		assertTrue(new File(books() + "Books/77.txt").exists());
		// A null latest toast shows the trial download ran without any queue or failure message.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioChaptersSingleFromListAndChosenInDialog() throws Exception {
		YunActivity a = Robolectric.buildActivity(YunActivity.class).setup().get();
		ShadowWebView web = shadowOf(a.mWebView);
		// one chapter from the store's download list: its address is fetched, the page loads it, the listener queues it
		json("http://api.bookhub.example/interface/abookshelf/audio/7/downloadurl/3", "{\"success\":true,\"list\":[{\"name\":\"第三回\",\"downloadUrl\":\"" + API + "audio/7/download/3\"}]}");
		json(API + "audio/7/detail", audio("听书", ""));
		file(API + "audio/7/download/3", bytes(500), false);
		// The client loads the resolved chapter address into the web view rather than downloading
		// it. The test then plays the browser's part by handing that URL to the download listener.
		web.getWebViewClient().shouldOverrideUrlLoading(a.mWebView, API + "audio/7/download/3");
		await("page loads the chapter", () -> (API + "audio/7/download/3").equals(web.getLastLoadedUrl()));
		web.getDownloadListener().onDownloadStart(web.getLastLoadedUrl(), "ua", "", "audio/mpeg", 500);
		File ch3 = new File(books() + "Tings/7/7-3.mp3");
		await("chapter 3", () -> ch3.length() == 500);
		assertEquals("第三回", db.getChapterInfoById("7", "3").getChapterName());

		// an app99 link of an audio book: the chapter list, less what is on the shelf, in the dialog
		json(API + "audio/7/list", audio("听书", ",\"list\":[{\"chapterNo\":\"1\"},{\"chapterNo\":\"2\"},{\"chapterNo\":\"3\"},{\"chapterNo\":\"4\"}]"));
		file(API + "audio/7/download/2", bytes(200), false);
		file(API + "audio/7/download/4", bytes(400), false);
		// Chapter 3 must be finished first because the dialog leaves out chapters already on the
		// shelf: 4 listed minus 1 gives the 3 rows asserted below.
		await("ch3 done", () -> db.getChapterInfoById("7", "3").getState() == HttpHandler.State.SUCCESS);
		// An app99 link with t=1 is handled as an audio book. The manager fetches audio/7/list and
		// shows the chapter dialog.
		web.getDownloadListener().onDownloadStart("http://app99.bookhub.example/DownloadApp/index?id=7&t=1&e=1.mp3", "ua", "", "", 0);
		await("dialog", () -> ShadowDialog.getLatestDialog() instanceof MyTingBookListDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Confirming with nothing ticked only shows a hint toast and keeps the dialog open.
		click(dialog, R.id.chapter_selected_confirm_btn);
		assertEquals("请选择要下载的章节。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// With chapter 3 gone, the rows are chapters 1, 2 and 4, so positions 1 and 2 pick
		// chapters 2 and 4, the ones given file routes above.
		check(list, 1);
		check(list, 2);
		click(dialog, R.id.chapter_selected_confirm_btn);
		assertFalse(dialog.isShowing());
		await("chosen chapters", () -> new File(books() + "Tings/7/7-2.mp3").length() == 200
				&& new File(books() + "Tings/7/7-4.mp3").length() == 400);
		// Chapter 1 was listed but not ticked, so no row exists for it.
		assertNull(db.getChapterInfoById("7", "1"));

		// closing the dialog of a book without chapters drops it from the shelf
		json(API + "audio/8/list", audio("空书", ",\"list\":[{\"chapterNo\":\"1\"}]"));
		// A second store page supplies its own download listener. The row for book 8 exists once
		// its dialog is shown.
		YunActivity b = Robolectric.buildActivity(YunActivity.class).setup().get();
		shadowOf(b.mWebView).getDownloadListener().onDownloadStart("http://app99.bookhub.example/DownloadApp/index?id=8&t=1&e=1.mp3", "ua", "", "", 0);
		// The comparison is by identity with the first dialog, since both are
		// MyTingBookListDialog.
		await("second dialog", () -> ShadowDialog.getLatestDialog() != dialog);
		assertNotNull(db.getBookInfobyBookId("8"));
		// The close image dismisses the dialog and removes book 8's row, while book 7, which has
		// chapters on the shelf, keeps its row.
		click(ShadowDialog.getLatestDialog(), R.id.chapter_close_img);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(db.getBookInfobyBookId("8"));
		assertNotNull(db.getBookInfobyBookId("7"));
	}

	@Test
	public void batchOfEpisodesFetchesTheEpisodeListOnce() {
		YunActivity a = Robolectric.buildActivity(YunActivity.class).setup().get();
		String host = "http://api.bookhub.example/interface/abookshelf/audio/9/";
		// from and to in the page link pick episodes by position in this list: from=1/to=2 gives
		// 901 and 902, and from=3/to=3 gives 903.
		json(host + "episodes", "{\"success\":true,\"object\":{\"id\":9},\"list\":["
				+ "{\"id\":\"901\",\"audioId\":\"9\",\"name\":\"一\"},{\"id\":\"902\",\"audioId\":\"9\",\"name\":\"二\"},"
				+ "{\"id\":\"903\",\"audioId\":\"9\",\"name\":\"三\"}]}");
		// %1$s puts the same id into the name and the address, so episode 903 is named 集903.
		String item = "{\"name\":\"集%1$s\",\"downloadUrl\":\"" + API + "audio/9/download/%1$s\"}";
		// Each batch asks downloadurl with one encoded episodeIds[] parameter per episode, in list
		// order, and the route key must match that exact query.
		json(host + "downloadurl?episodeIds%5B%5D=901&episodeIds%5B%5D=902",
				"{\"success\":true,\"list\":[" + String.format(item, "901") + "," + String.format(item, "902") + "]}");
		json(host + "downloadurl?episodeIds%5B%5D=903", "{\"success\":true,\"list\":[" + String.format(item, "903") + "]}");
		json(API + "audio/9/detail", audio("剧集", ""));
		for (String id : new String[] {"901", "902", "903"})
			file(API + "audio/9/download/" + id, bytes(100), false);

		String page = "http://store.readerportal.example/index.php/book/down/bid=9/";
		client(a).shouldOverrideUrlLoading(a.mWebView, page + "from=1/to=2/bookid=9/down=");
		await("first two", () -> new File(books() + "Tings/9/9-901.mp3").length() == 100
				&& new File(books() + "Tings/9/9-902.mp3").length() == 100);
		client(a).shouldOverrideUrlLoading(a.mWebView, page + "from=3/to=3/bookid=9/down=");
		await("third", () -> new File(books() + "Tings/9/9-903.mp3").length() == 100);
		// The second batch reuses the episode list fetched by the first, so episodes is requested
		// only once.
		assertEquals(1, hits(host + "episodes"));
		assertEquals("集903", db.getChapterInfoById("9", "903").getChapterName());
	}

	@Test
	public void networkLossStopsAllDownloads() {
		YunActivity a = Robolectric.buildActivity(YunActivity.class).setup().get();
		json(API + "book/90/detail", book("长书", ",\"fileName\":\"90.txt\""));
		file(API + "book/90/download", bytes(64 * 1024), true);
		// A yun scan link ending in 0 is a book. Its detail names 90.txt, and the throttled
		// download route keeps the transfer running when the network goes.
		DownloadService.getDownloadManager(a).download("http://yun.bookhub.example/scan/90/0", null, "");
		File f = new File(books() + "Books/90.txt");
		await("some bytes", () -> f.length() > 0);
		// Removing the active network and broadcasting CONNECTIVITY_ACTION reaches the app's
		// receiver, which cancels the download and shows a network toast.
		setNetwork(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("stopped", () -> db.getBookInfobyBookId("90").getState() == HttpHandler.State.CANCELLED);
		assertEquals("网络异常，请检查网络设置！", ShadowToast.getTextOfLatestToast());
		// Fewer than 65536 bytes on disk shows the transfer stopped rather than finished.
		assertTrue(f.length() < 64 * 1024);
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void shelfChecksForUpdateOnceAndInstallsTheDownloadedApk() throws Exception {
		// the version file is on https: a local TLS server behind the proxy setting, trusted for this test only
		File store = new File(Files.createTempDirectory("tls").toFile(), "update.p12");
		// keytool from the running JDK creates an RSA key for update.example, valid for two days,
		// in a PKCS12 store. Exit code 0 is required before the store is loaded.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "update",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=update.example", "-ext", "SAN=dns:update.example",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source leave the defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		MockWebServer https = new MockWebServer();
		// true makes the server act as a tunnelling proxy: it answers the CONNECT first, then
		// switches that socket to TLS.
		https.useHttps(tls.getSocketFactory(), true);
		// This answer serves the CONNECT and then upgrades to TLS; the next one is the version
		// JSON read over the tunnel.
		https.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		https.enqueue(new MockResponse().setBody("{\"versionCode\":2,\"update\":\"normal\",\"msg\":\"修复了下载问题\","
				+ "\"url\":\"http://files.bookhub.example/app.apk\"}"));
		https.start();
		// The shared server's https proxy port is saved here and restored in finally, so later
		// tests reach SERVER again.
		String port = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
		// The JVM's default trust store is pointed at the generated store, so the app's https
		// client accepts its self-signed certificate.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		try {
			// Clearing the once-per-run flag makes HomeActivity check for an update. The second
			// HomeActivity below makes no new request, as the count of 2 shows.
			FBReaderApplication.isCheckUpdate = false;
			Robolectric.buildActivity(HomeActivity.class).setup();
			await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
			Dialog dialog = ShadowDialog.getLatestDialog();
			https.takeRequest(); // CONNECT update.example:443
			assertEquals("GET /version-android.json HTTP/1.1", https.takeRequest().getRequestLine());
			assertEquals("修复了下载问题", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
			// Confirming hands the apk address to the system DownloadManager, which then holds
			// exactly one queued request.
			click(dialog, cn.pedant.SweetAlert.R.id.confirm_button);
			android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
			android.database.Cursor queued = system.query(new android.app.DownloadManager.Query());
			assertTrue(queued.moveToFirst() && queued.getCount() == 1);
			long id = queued.getLong(queued.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
			android.app.DownloadManager.Request request = shadowOf(system).getRequest(id);
			assertEquals("http://files.bookhub.example/app.apk", shadowOf(request).getUri().toString());

			Robolectric.buildActivity(HomeActivity.class).setup();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Two requests are the CONNECT and the GET of the first check.
			assertEquals(2, https.getRequestCount());
			// a forced update (next run of the app) offers no way out
			FBReaderApplication.isCheckUpdate = false;
			// Each check uses a fresh CONNECT and GET pair, so both answers are enqueued again.
			https.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
			https.enqueue(new MockResponse().setBody("{\"versionCode\":3,\"update\":\"force\",\"msg\":\"必须更新\",\"url\":\"u\"}"));
			Robolectric.buildActivity(HomeActivity.class).setup();
			await("forced dialog", () -> ShadowDialog.getLatestDialog() != dialog);
			Dialog forced = ShadowDialog.getLatestDialog();
			// A forced update hides the cancel button, and the dialog cannot be dismissed.
			assertEquals(View.GONE, forced.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).getVisibility());
			assertFalse(shadowOf(forced).isCancelable());

			// Marking the queued request successful and broadcasting completion with its id makes
			// the app start an install Intent whose data URI ends in that id.
			shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
			shadowOf(app).clearNextStartedActivities();
			app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(id, android.content.ContentUris.parseId(install.getData()));
		} finally {
			System.setProperty("https.proxyPort", port);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStoreType");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.shutdown();
		}
	}

	/**
	 * Builds the row at position from the adapter with no view to reuse and ticks its checkbox, as
	 * a tap would. The following confirm then downloads those rows.
	 */
	private static void check(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		((CheckBox) row.findViewById(R.id.chapter_item_cb)).setChecked(true);
	}

	/**
	 * Reads the length every 300 ms until two reads match; for example, 20480 then 20480 returns
	 * 20480. A file still being written makes the loop go round again.
	 */
	private static long stableLength(File f) throws InterruptedException {
		long last;
		do {
			last = f.length();
			Thread.sleep(300);
		} while (f.length() != last);
		return last;
	}
}
