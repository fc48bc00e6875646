package com.ixneren.microbookroom.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.*;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.activity.YunActivity;
import com.ixneren.microbookroom.bean.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The rules DownloadManager's downloads rest on: which address each kind of link leads to, error answers, the mobile prompt. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest extends StoreTestBase {
	static final String WWW = "http://www.bookhub.example/interface/abookshelf/";
	static final String REGION = "http://region.bookhub.example/interface/abookshelf/";

	private DownloadManager manager() {
		return DownloadService.getDownloadManager(Robolectric.buildActivity(YunActivity.class).setup().get());
	}

	/** Hands the link to the manager and returns the first address it asks for. */
	private String firstRequest(DownloadManager dm, String link) {
		// Cleared so HITS.get(0) is this link's first request; later requests of the same download
		// keep arriving.
		HITS.clear();
		dm.download(link, null, "");
		await("a request for " + link, () -> !HITS.isEmpty());
		return url(HITS.get(0));
	}

	@Test
	public void eachKindOfLinkLeadsToItsAddress() {
		DownloadManager dm = manager();
		// yun links: the last part says book (0/2) or chapter
		assertEquals(WWW + "book/55/detail", firstRequest(dm, "http://yun.bookhub.example/scan/55/0"));
		// The last part 4 leads to an audio detail instead of a book detail.
		assertEquals(WWW + "audio/56/detail", firstRequest(dm, "http://yun.bookhub.example/scan/56/4"));
		// www and region download addresses are asked for the file's address first
		assertEquals(WWW + "book/57/downloadurl", firstRequest(dm, WWW + "book/57/downloadurl"));
		json(REGION + "book/58/downloadurl", "{\"success\":true,\"result\":{\"txt\":\"http://files.bookhub.example/58.txt\"}}");
		assertEquals(REGION + "book/58/downloadurl", firstRequest(dm, REGION + "book/58/downloadurl"));
		// After the region answers with a file address, the detail is asked of the region host
		// too.
		await("region detail", () -> hits(REGION + "book/58/detail") == 1);
		// app99 index? links: f=0 the region, otherwise www; a QR link without a LAN address goes to www too
		assertEquals(REGION + "book/60/downloadurl", firstRequest(dm, "http://app99.bookhub.example/DownloadApp/index?id=60&t=0&f=0"));
		assertEquals(WWW + "book/62/downloadurl", firstRequest(dm, "http://app99.bookhub.example/DownloadApp/index?id=62&t=0"));
		assertEquals(WWW + "book/63/downloadurl", firstRequest(dm, "http://169.254.1.1/download.aspx?id=63&booktype=0&ext=txt"));
		assertEquals(WWW + "book/65/downloadurl", firstRequest(dm, "download.aspx?id=65&booktype=0&ext=txt"));
		// a chapter of a LAN book the cloud has: the cloud's address of that chapter
		Chapter chapter = new Chapter();
		chapter.setBookId("64");
		chapter.setChapterId("3");
		HITS.clear();
		// A cloud chapter of book 64 is asked for as an audio detail.
		dm.downloadLocalBookFromYun(chapter, 1);
		await("cloud chapter", () -> hits(WWW + "audio/64/detail") == 1);

		// LAN: the file straight from the library's server
		file("http://10.0.0.8:55555/resources_local/books/L1.txt", bytes(120), false);
		assertEquals("http://10.0.0.8:55555/resources_local/books/L1.txt",
				firstRequest(dm, "http://10.0.0.8:55555/download.aspx?id=L1&booktype=0&ext=txt&name=LAN"));
		File lan = new File(new File(android.os.Environment.getExternalStorageDirectory(), "MicrobookRoom/Books"), "L1.txt");
		await("LAN file", () -> lan.length() == 120);
		// a LAN chapter whose name would leave its book's folder is refused
		HITS.clear();
		// The name is refused before any request: a toast and no hits.
		dm.download("http://10.0.0.8:55555/download.aspx?id=L9&booktype=1&ext=../../x.mp3&name=LAN", null, "");
		assertEquals("获取图书信息失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(HITS.isEmpty());

		// a LAN app99 link asks the LAN server only on the library's Wi-Fi
		String lanInfo = "http://192.168.1.5:55555/web/bookinfo.aspx?id=L2&t=7";
		// No Wi-Fi connection info is set yet, so the LAN server is not asked.
		dm.download("http://app99.bookhub.example/DownloadApp/index?id=L2&t=7&ip=192.168.1.5", null, "");
		assertEquals("未连接到图书馆局域网", ShadowToast.getTextOfLatestToast());
		// a LAN book is not kept queued while the library's Wi-Fi is away
		for (int i = 0; i < 2; i++) {
			dm.download("http://app99.bookhub.example/DownloadApp/index?id=L3&t=6&ip=192.168.1.5", null, "");
			assertEquals("未连接到图书馆局域网", ShadowToast.getTextOfLatestToast());
		}
		assertNull(db.getBookInfobyBookId("L3"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// This connection info is what the manager accepts as the library's Wi-Fi here; the SSID
		// carries quotes as Android reports it.
		shadowOf(info).setSSID("\"weishufang-lib\"");
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals(lanInfo, firstRequest(dm, "http://app99.bookhub.example/DownloadApp/index?id=L2&t=7&ip=192.168.1.5"));
		// a LAN book's info with its file name and address: the file comes from that address
		json("http://192.168.1.5:55555/web/bookinfo.aspx?id=L3&t=6", "{\"success\":true,\"object\":{\"name\":\"局域网书\","
				+ "\"author\":\"佚名\",\"picPathAddress\":\"\",\"fileName\":\"L3.txt\","
				+ "\"bookUrl\":\"http://192.168.1.5:55555/resources_local/books/L3.txt\"}}");
		file("http://192.168.1.5:55555/resources_local/books/L3.txt", bytes(90), false);
		dm.download("http://app99.bookhub.example/DownloadApp/index?id=L3&t=6&ip=192.168.1.5", null, "");
		File lan3 = new File(lan.getParentFile(), "L3.txt");
		await("LAN file from its address", () -> lan3.length() == 90);

		// A host the manager does not know gets only a toast.
		dm.download("http://elsewhere.example/book/1", null, "");
		assertEquals("无效的下载地址", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badBookInfoAnswersDropTheBook() {
		DownloadManager dm = manager();
		json(WWW + "book/70/detail", "{\"success\":false}");
		json(WWW + "book/71/detail", "<html>not json</html>");
		// 70 answers success false, 71 is not JSON, 72 has no route.
		String[] ids = {"70", "71", "72"}; // 72: no such address (404)
		for (String id : ids) {
			// Reset so the latest toast belongs to this id.
			ShadowToast.reset();
			dm.download("http://yun.bookhub.example/scan/" + id + "/0", null, "");
			await("answer for " + id, () -> hits(WWW + "book/" + id + "/detail") == 1 && db.getBookInfobyBookId(id) == null);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// An unparseable answer leaves only the "fetching" toast; the other two show the
			// failure toast.
			assertEquals(id.equals("71") ? "正在获取图书信息,请稍候……" : "图书信息获取失败，请重试！", ShadowToast.getTextOfLatestToast());
			// the book can be asked for again: nothing of it stayed queued
			HITS.clear();
			dm.download("http://yun.bookhub.example/scan/" + id + "/0", null, "");
			await("asked again", () -> hits(WWW + "book/" + id + "/detail") == 1 && db.getBookInfobyBookId(id) == null);
		}
		assertEquals(0, dm.getDownloadInfoListCount());
		// an audio book on the shelf keeps its record when its chapter list can't be had
		BookInfo audio = new BookInfo();
		audio.setBookId("73");
		audio.setBookType(1);
		db.addBook(audio);
		ShadowToast.reset();
		dm.download("http://app99.bookhub.example/DownloadApp/index?id=73&t=1&e=1.mp3", null, "");
		await("chapter list refused", () -> hits(WWW + "audio/73/list") == 1
				&& "图书信息获取失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(db.getBookInfobyBookId("73"));
	}

	@Test
	public void mobileNetworkAsksBeforeDownloading() {
		DownloadManager dm = manager();
		// With no network the manager toasts and shows no prompt.
		setNetwork(null);
		dm.download(WWW + "book/80/downloadurl", null, "");
		assertEquals("网络连接不可用，请检查网络设置！", ShadowToast.getTextOfLatestToast());

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		dm.download(WWW + "book/80/downloadurl", null, "");
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof SweetAlertDialog);
		assertEquals("当前使用的是移动网络，下载会产生流量费用，是否继续下载？",
				((TextView) prompt.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
		click(prompt, cn.pedant.SweetAlert.R.id.cancel_button);
		assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
		// A cancelled prompt sends no request.
		assertTrue(HITS.isEmpty());

		dm.download(WWW + "book/80/downloadurl", null, "");
		click(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.confirm_button);
		await("asked after yes", () -> hits(WWW + "book/80/downloadurl") == 1);

		// resuming on the mobile network asks only when the setting says so
		BookInfo book = new BookInfo();
		book.setBookId("81");
		book.setDownloadUrl("http://files.bookhub.example/81.txt");
		book.setBookPath(new File(app.getFilesDir(), "81.txt").getPath());
		// Reset so the null check sees only dialogs shown by the resume.
		ShadowDialog.reset();
		dm.resumeDownload(book, null);
		assertNull(ShadowDialog.getLatestDialog());
		// With the setting unset, a resume on the mobile network starts without asking.
		await("resumed at once", () -> hits("http://files.bookhub.example/81.txt") == 1);
		// This preference, false here, makes a resume on the mobile network ask first.
		app.getSharedPreferences("microbookroom", Context.MODE_PRIVATE).edit().putBoolean("download_type_mobile", false).commit();
		dm.resumeDownload(book, null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
	}
}
