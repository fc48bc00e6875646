/*
 * Plays the successfully downloaded chapters of one audiobook through a single MediaPlayer, driven
 * through the Stub binder. openBook loads the chapter list from the database and records the book
 * id in preferences; playChapter is the one path that switches chapters, used by openBook, next,
 * previous and the completion listener. mPrepared guards every player query and command, so calls
 * made while no chapter is loaded do nothing or return −1 or false. The static currChapterPos is
 * read by other classes, such as the chapter list that marks it.
 */
package com.ixneren.microbookroom.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.utils.LogUtils;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台听书服务：播放一本听书已下载完成的各章节（解密后的文件），
 * 并把当前章节记入数据库，把当前书籍id记入偏好设置。
 */
public class MediaPlayerService extends Service {

	private static final String TAG = "MediaPlayerService";
	/** 偏好设置名，其中 currentBookId 为当前打开的听书id */
	public static final String CURRENT_OPEN_MEDIA = "current_open_media";
	private static final String KEY_CURRENT_BOOK_ID = "currentBookId";
	/** 当前播放章节在章节列表中的位置 */
	public static int currChapterPos = 0;

	private final Stub mBinder = new Stub();
	private MediaPlayer mPlayer;
	/** 播放器是否已准备好当前章节 */
	private boolean mPrepared;
	private DataBaseAdapter mDb;
	private BookInfo mBookInfo;
	private List<Chapter> mChapters = new ArrayList<Chapter>();

	@Override
	public void onCreate() {
		super.onCreate();
		mDb = new DataBaseAdapter(this);
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 一章播完接着播下一章，最后一章播完即停止
				if (currChapterPos + 1 < mChapters.size()) {
					// Plays the next chapter from its start; after the last chapter nothing is
					// called, unlike next, which wraps around.
					mBinder.playChapter(currChapterPos + 1, 0);
				}
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtils.e(TAG, "play error " + what + "," + extra);
				mPrepared = false;
				mp.reset();
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mPrepared = false;
		mPlayer.release();
		super.onDestroy();
	}

	/**
	 * 在章节数 count 中从 pos 移动 step 步（±1），两端循环：最后一章的下一章是第一章，第一章的上一章是最后一章。
	 */
	static int wrapPosition(int pos, int step, int count) {
		// Example with 5 chapters: from 0 with step −1, (−1 % 5 + 5) % 5 = 4; from 4 with step 1,
		// 5 % 5 = 0. count must be positive; next and previous check for an empty list first.
		return ((pos + step) % count + count) % count;
	}

	/**
	 * 与界面通信的Binder
	 */
	public class Stub extends Binder {

		/**
		 * 打开一本听书并从第 pos 章开始播放，返回实际打开的章节位置。
		 * 若这本书已在播放器中打开，则保持当前章节和进度不变。
		 */
		public int openBook(BookInfo bookInfo, int pos) {
			// A player that is not prepared, for example after an error, reopens the book even
			// when the ids match.
			if (mBookInfo != null && mPrepared && mBookInfo.getBookId().equals(bookInfo.getBookId())) {
				return currChapterPos;
			}
			mBookInfo = bookInfo;
			// Only chapters whose download state is SUCCESS are loaded, so positions refer to this
			// filtered list.
			mChapters = mDb.getChaptersByBookId(bookInfo.getBookId(), HttpHandler.State.SUCCESS.value());
			getSharedPreferences(CURRENT_OPEN_MEDIA, Context.MODE_PRIVATE).edit()
					.putString(KEY_CURRENT_BOOK_ID, bookInfo.getBookId()).commit();
			// An out-of-range start falls back to the first chapter; with no chapters playChapter
			// returns at once and currChapterPos keeps its old value.
			if (pos < 0 || pos >= mChapters.size()) {
				pos = 0;
			}
			playChapter(pos, 0);
			return currChapterPos;
		}

		/** 当前章节总时长（毫秒），未准备好时为-1 */
		public long duration() {
			return mPrepared ? mPlayer.getDuration() : -1;
		}

		/** 当前播放位置（毫秒），未准备好时为-1 */
		public long getPosition() {
			return mPrepared ? mPlayer.getCurrentPosition() : -1;
		}

		public void seekTo(long pos) {
			if (mPrepared) {
				mPlayer.seekTo((int) pos);
			}
		}

		public boolean isPlaying() {
			return mPrepared && mPlayer.isPlaying();
		}

		public void play() {
			if (mPrepared) {
				mPlayer.start();
			}
		}

		public void pause() {
			if (isPlaying()) {
				mPlayer.pause();
			}
		}

		public void next() {
			if (!mChapters.isEmpty()) {
				playChapter(wrapPosition(currChapterPos, 1, mChapters.size()), 0);
			}
		}

		public void previous() {
			if (!mChapters.isEmpty()) {
				playChapter(wrapPosition(currChapterPos, -1, mChapters.size()), 0);
			}
		}

		/**
		 * 从 msec 毫秒处播放第 pos 章：解密章节文件，记下当前章节与该章听书次数。
		 */
		public void playChapter(int pos, long msec) {
			if (pos < 0 || pos >= mChapters.size()) {
				return;
			}
			currChapterPos = pos;
			Chapter chapter = mChapters.get(pos);
			// Cleared before reset so queries during the switch return −1 instead of touching an
			// idle player.
			mPrepared = false;
			mPlayer.reset();
			try {
				mPlayer.setDataSource(chapter.getChapterDecPath(MediaPlayerService.this));
				mPlayer.prepare();
				mPrepared = true;
				if (msec > 0) {
					mPlayer.seekTo((int) msec);
				}
				mPlayer.start();
				chapter.setPlaynum(chapter.getPlaynum() + 1);
			} catch (Exception e) {
				LogUtils.e(TAG, "can not play " + chapter.getBookPath() + ": " + e);
				mPlayer.reset();
			}
			// The current chapter and play count are saved even when playback failed.
			mBookInfo.setCurChapterId(chapter.getChapterId());
			mDb.updateCurrChapterPlayNum(mBookInfo.getBookId(), chapter.getChapterId(), chapter.getPlaynum());
		}
	}
}
