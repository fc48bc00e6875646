/*
 * Runs the audio book player under Robolectric against a real database. setUp stores book ting7,
 * whose current chapter is c2, along with three chapters, each an encrypted copy of a generated
 * file. It registers a duration for each decrypted path with the shadow media player, then binds
 * the service's own binder so the activity reaches the same MediaPlayerService. The tests check
 * state through the binder, the static chapter position, the stored current chapter and the
 * screen's text views.
 */
package com.ixneren.microbookroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixneren.encryption;
import com.ixneren.microbookroom.activity.HomeActivity;
import com.ixneren.microbookroom.activity.MediaPlayerActivity;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.music.MusicUtils;
import com.ixneren.microbookroom.service.MediaPlayerService;
import com.ixneren.microbookroom.utils.BookUtils;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** 听书：从书架打开播放界面，播放加密下载的章节。 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * Chapter lengths in milliseconds, shown as 00:30, 00:45 and 1:02:05, since 3725000 ms is 1 h
	 * 2 min 5 s.
	 */
	private static final int[] DURATIONS = {30000, 45000, 3725000};
	private Application app;
	private ServiceController<MediaPlayerService> serviceController;
	private MediaPlayerService.Stub binder;
	private File[] plain = new File[3];

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The chapter position is static and outlives each test, so it is reset to 0 here.
		MediaPlayerService.currChapterPos = 0;
		DataBaseAdapter db = new DataBaseAdapter(app);
		BookInfo book = new BookInfo();
		book.setBookId("ting7");
		book.setBookName("三国演义评书");
		book.setBookType(1);
		book.setBookCoverUrl(new File(app.getCacheDir(), "cover.png").getPath());
		book.setState(HttpHandler.State.SUCCESS);
		// With c2 as the stored chapter, opening the book starts at index 1.
		book.setCurChapterId("c2");
		db.addBook(book);
		File dir = new File(app.getCacheDir(), "tings");
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			plain[i] = new File(dir, "plain" + i + ".mp3");
			// Each chapter's length and bytes differ, so a decrypted file can only match its own
			// plain copy.
			byte[] audio = new byte[4097 + i];
			for (int b = 0; b < audio.length; b++) audio[b] = (byte) (b * 7 + i);
			try (FileOutputStream out = new FileOutputStream(plain[i])) { out.write(audio); }
			File enc = new File(dir, "c" + (i + 1) + ".mp3");
			encryption.encode_java(plain[i].getPath(), enc.getPath());
			Chapter chapter = new Chapter();
			chapter.setChapterId("c" + (i + 1));
			chapter.setChapterName("第" + (i + 1) + "回");
			chapter.setBookId("ting7");
			chapter.setBookPath(enc.getPath());
			chapter.setState(HttpHandler.State.SUCCESS);
			db.addChapterInfo(chapter);
			// Durations are registered for the decrypted path, the file the service is expected to
			// play, not for the encrypted chapter.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(decPath(i)),
					new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		serviceController = Robolectric.buildService(MediaPlayerService.class).create();
		// The service's own binder is handed to the shadow application, so any bindService from
		// the activity returns this same Stub that the tests query.
		binder = (MediaPlayerService.Stub) serviceController.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlayerService.class), (IBinder) binder);
	}

	@After
	public void tearDown() {
		serviceController.destroy();
		// The database helper is reached through getInstance, so it is closed here instead of
		// being carried into the next test.
		DBOpenHelper.getInstance(app).closeDB();
		GloableParams.currentPlayBookID = null;
	}

	private String decPath(int i) {
		// Decrypted chapter i is expected in the dec directory under its encrypted file's name:
		// for example, i = 1 gives c2.mp3.
		return BookUtils.getDecDir(app) + File.separator + "c" + (i + 1) + ".mp3";
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ActivityController<MediaPlayerActivity> open(Intent intent) {
		ActivityController<MediaPlayerActivity> c = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
		idle(0);
		return c;
	}

	/** 书架点击听书时发出的Intent（MyBookFragment） */
	private Intent shelfIntent() {
		Intent intent = new Intent(app, MediaPlayerActivity.class);
		intent.putExtra("mBookInfo", new DataBaseAdapter(app).getBookInfobyBookId("ting7"));
		intent.putExtra("isTheSameBook", false);
		return intent;
	}

	private static String text(MediaPlayerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The colour of the view's background: its art is one solid shape, so the centre pixel. */
	private static int colour(View v) {
		Bitmap art = ((BitmapDrawable) v.getBackground()).getBitmap();
		return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
	}

	private static boolean marked(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		// A fresh row is built from the adapter; it counts as marked when its current-status icon
		// is visible.
		return row.findViewById(R.id.iv_music_current_statu).getVisibility() == View.VISIBLE;
	}

	private String storedChapter() {
		return new DataBaseAdapter(app).getBookInfobyBookId("ting7").getCurChapterId();
	}

	/** 书架“听书”页上点击书名为 name 的书（书架忽略一秒内的再次点击） */
	private void tapOnShelf(HomeActivity shelf, String name) throws InterruptedException {
		// Real time is slept, not only looper time, so the one-second repeat guard passes
		// whichever clock the shelf reads.
		Thread.sleep(1100);
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so
		// position 1 is the listening page.
		Fragment f = shelf.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_home_pager + ":1");
		AdapterView<?> grid = (AdapterView<?>) f.getView().findViewById(R.id.booklist_gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (name.equals(((TextView) cell.findViewById(R.id.bookname_tv)).getText().toString())) {
				grid.performItemClick(cell, i, i);
			}
		}
		idle(1100);
	}

	@Test
	public void listensToDownloadedChaptersThroughThePlayerScreen() throws Exception {
		BookInfo pending = new BookInfo();
		pending.setBookId("ting8");
		pending.setBookName("未下完");
		pending.setBookType(1);
		pending.setState(HttpHandler.State.LOADING);
		new DataBaseAdapter(app).addBook(pending);
		HomeActivity shelf = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(1100);
		// 没有下载完成的章节：提示稍候，不打开播放界面
		tapOnShelf(shelf, "未下完");
		assertEquals("下载中，请稍后。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		tapOnShelf(shelf, "三国演义评书");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ting7", GloableParams.currentPlayBookID);
		MediaPlayerActivity a = open(started).get();
		// 打开书的当前章节（c2），播放解密后的文件
		assertEquals(1, MediaPlayerService.currChapterPos);
		assertTrue(Arrays.equals(encryption.readFileByBytes(plain[1].getPath()),
				encryption.readFileByBytes(decPath(1))));
		assertTrue(binder.isPlaying());
		assertEquals("三国演义评书", text(a, R.id.tv_now_play_music_name));
		assertEquals("00:45", text(a, R.id.totaltime));
		// Twelve seconds of looper time advance both the shadow player and the screen's refresh to
		// 00:12.
		idle(12000);
		assertEquals("00:12", text(a, R.id.currenttime));
		View pause = a.findViewById(R.id.pause);
		int playingColour = colour(pause);

		pause.performClick();
		assertFalse(binder.isPlaying());
		// Pausing clears the global current book id to an empty string; resuming restores ting7.
		assertEquals("", GloableParams.currentPlayBookID);
		int pausedColour = colour(pause);
		assertTrue(playingColour != pausedColour);
		pause.performClick();
		assertTrue(binder.isPlaying());
		assertEquals("ting7", GloableParams.currentPlayBookID);
		assertEquals(playingColour, colour(pause));

		// next moves from 1 to 2 and stores c3; two prev clicks go from 2 to 1 to 0, the 30-second
		// chapter.
		a.findViewById(R.id.next).performClick();
		assertEquals(2, MediaPlayerService.currChapterPos);
		assertEquals("1:02:05", text(a, R.id.totaltime));
		assertEquals("c3", storedChapter());
		a.findViewById(R.id.prev).performClick();
		a.findViewById(R.id.prev).performClick();
		assertEquals(0, MediaPlayerService.currChapterPos);
		assertEquals("00:30", text(a, R.id.totaltime));

		// 第二页为章节列表，圆点随页切换，点击某章从头播放并标出
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_list_music);
		pager.setCurrentItem(1);
		idle(0);
		// After moving to page 1, the second dot shows the selected colour.
		assertEquals(0xFF2A7FD4, colour(a.findViewById(R.id.v_dot1)));
		ListView list = (ListView) a.findViewById(R.id.lv_music_list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(marked(list, 0));
		// Clicking row 1 plays c2 from the start, marks only that row and stores c2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(1, MediaPlayerService.currChapterPos);
		assertTrue(marked(list, 1));
		assertFalse(marked(list, 0));
		assertEquals("c2", storedChapter());
		idle(2000);
		assertEquals("00:02", text(a, R.id.currenttime));

		// 一章播完，服务自动转到下一章，界面随之更新
		idle(44000);
		assertEquals(2, MediaPlayerService.currChapterPos);
		assertEquals("1:02:05", text(a, R.id.totaltime));
		assertTrue(marked(list, 2));

		// 分享：面板列出 setShareContent 为各平台设置的内容
		a.findViewById(R.id.ib_player_share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(5, items.length);
		assertTrue(items[0].toString().contains("好书推荐：三国演义评书"));
		assertTrue(items[0].toString().contains("DownloadApp/index?id=0&t=0"));

		// 返回书架
		a.findViewById(R.id.ib_audio_player_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(HomeActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// 不带Intent重开：按服务记下的书籍id找回这本书，继续当前章节
		idle(3000);
		MediaPlayerActivity again = open(new Intent(app, MediaPlayerActivity.class)).get();
		assertEquals("三国演义评书", text(again, R.id.tv_now_play_music_name));
		assertEquals(2, MediaPlayerService.currChapterPos);
		assertTrue(binder.getPosition() >= 3000);
		assertEquals("1:02:05", text(again, R.id.totaltime));
	}

	@Test
	public void playerScreenIsBuiltAgainWhenTurnedAndStopsRefreshingWhenClosed() throws Exception {
		ActivityController<MediaPlayerActivity> c = open(shelfIntent());
		// recreate destroys and rebuilds the activity, as a configuration change would.
		c.recreate();
		idle(0);
		MediaPlayerActivity a = c.get();
		assertEquals("三国演义评书", text(a, R.id.tv_now_play_music_name));
		assertEquals(3, ((ListView) a.findViewById(R.id.lv_music_list)).getAdapter().getCount());
		java.lang.reflect.Field handler = MediaPlayerActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		// Message 1 is the screen's pending refresh; it must exist after the rebuild and be gone
		// once the activity is destroyed.
		assertTrue(((android.os.Handler) handler.get(a)).hasMessages(1));
		c.pause().stop().destroy();
		assertFalse(((android.os.Handler) handler.get(a)).hasMessages(1));
	}

	@Test
	public void timeStringsShowMinutesOrHours() {
		// Input is in seconds: 3599 is the last value shown as minutes, 3600 switches to hours,
		// and 36123 is 10 h 2 min 3 s.
		assertEquals("00:00", MusicUtils.makeTimeString(app, 0));
		assertEquals("01:05", MusicUtils.makeTimeString(app, 65));
		assertEquals("59:59", MusicUtils.makeTimeString(app, 3599));
		assertEquals("1:00:00", MusicUtils.makeTimeString(app, 3600));
		assertEquals("10:02:03", MusicUtils.makeTimeString(app, 36123));
	}

	@Test
	public void chaptersWrapAtBothEndsAndStoreTheCurrentChapter() {
		BookInfo info = new DataBaseAdapter(app).getBookInfobyBookId("ting7");
		// 超出范围的章节位置从第一章开始
		assertEquals(0, binder.openBook(info, 9));
		assertEquals("ting7", app.getSharedPreferences(MediaPlayerService.CURRENT_OPEN_MEDIA, Context.MODE_PRIVATE)
				.getString("currentBookId", ""));
		// previous from 0 wraps to the last chapter, 2, and next from 2 wraps back to 0; each step
		// stores the new chapter id.
		binder.previous();
		assertEquals(2, MediaPlayerService.currChapterPos);
		assertEquals("c3", storedChapter());
		binder.next();
		assertEquals(0, MediaPlayerService.currChapterPos);
		assertEquals("c1", storedChapter());
		// 同一本书再次打开时保持当前章节
		binder.next();
		// After next the position is 1, and reopening the same book keeps 1 and ignores the
		// requested 0.
		assertEquals(1, binder.openBook(info, 0));
		// 最后一章播完即停止
		binder.playChapter(2, 3724000);
		idle(2000);
		assertEquals(2, MediaPlayerService.currChapterPos);
		assertFalse(binder.isPlaying());
	}

	@Test
	public void seekMapsTheBarOntoTheChapterAndResumes() {
		// Preparing c2's decrypted path throws, so the opened chapter reports a duration of -1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(decPath(1)), new java.io.IOException("bad"));
		MediaPlayerActivity a = open(shelfIntent()).get();
		// 章节无法播放：时长未知，显示“--:--”
		assertEquals(-1, binder.duration());
		idle(1000);
		assertEquals("--:--", text(a, R.id.currenttime));
		// prev moves to c1, the 30-second chapter, which is then paused.
		a.findViewById(R.id.prev).performClick();
		a.findViewById(R.id.pause).performClick();
		assertFalse(binder.isPlaying());
		idle(1000);
		SeekBar bar = (SeekBar) a.findViewById(android.R.id.progress);
		SeekBar.OnSeekBarChangeListener l = Shadow.<org.robolectric.shadows.ShadowSeekBar>extract(bar).getOnSeekBarChangeListener();
		// A change not made by the user neither seeks nor resumes playback.
		l.onProgressChanged(bar, 250, false);
		assertFalse(binder.isPlaying());
		l.onProgressChanged(bar, 250, true);
		idle(0);
		// The bar runs from 0 to 1000, so 250 maps to 250/1000 of 30000, which is 7500 ms, and
		// playback resumes.
		assertEquals(7500, binder.getPosition());
		assertTrue(binder.isPlaying());
		idle(1000);
		// One more second puts the player at 8500 ms, shown truncated as 00:08.
		assertEquals("00:08", text(a, R.id.currenttime));
		// 进度条为 0..1000：约 8000/30000 毫秒处为 267
		assertEquals(267, bar.getProgress(), 2);
	}
}
