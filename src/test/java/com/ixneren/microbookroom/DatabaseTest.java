/*
 * Opens databases through DataBaseAdapter and checks two things: an older schema is brought up to
 * date, and chapter writes end their transactions without closing the shared connection.
 * DBOpenHelper keeps a static instance, so setUp clears it. Each test's adapter then opens the
 * database of the current Robolectric application and not one left from an earlier test.
 */
package com.ixneren.microbookroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ixneren.microbookroom.bean.AudioEpisode;
import com.ixneren.microbookroom.bean.BookInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

/** The database under the shelf, the player and the store: an old one brought up to date, and their writes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Reflection sets the private static "instance" field to null so the next getInstance
		// builds a new helper.
		Field instance = DBOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	private static AudioEpisode episodes(String bookId) {
		AudioEpisode.AudioEpisodeBean one = new AudioEpisode.AudioEpisodeBean();
		one.id = "e1";
		one.audioId = bookId;
		one.name = "第一回";
		AudioEpisode episode = new AudioEpisode();
		episode.list = Collections.singletonList(one);
		return episode;
	}

	@Test
	public void aVersion3DatabaseIsBroughtUpToDate() {
		// A version-3 file with the app's database name is written before the adapter opens it, so
		// the helper upgrades it instead of creating a new one.
		File path = app.getDatabasePath("Microbookroom.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE BookInfo (Id INTEGER PRIMARY KEY, BookId TEXT, BookName TEXT, Author TEXT, BookPath TEXT,"
				+ " BookCoverPath TEXT, DownloadSize BIGINT, CatalogId INT, bookType INT, readNum INT, FileSize BIGINT,"
				+ " RecentNo BIGINT, Intro TEXT, BookState INT, DownloadUrl TEXT)");
		old.execSQL("CREATE TABLE ChapterInfo (ID INTEGER PRIMARY KEY, ChapterId TEXT, ChapterName TEXT, BookId TEXT,"
				+ " ChapterPath TEXT, ChapterState INT, FileSize BIGINT, DownloadSize BIGINT, DownloadUrl TEXT)");
		// These rows, written in the old schema, must still read back after the upgrade.
		old.execSQL("INSERT INTO BookInfo (BookId, BookName, bookType, BookState) VALUES ('t1', '评书', 1, 5)");
		old.execSQL("INSERT INTO ChapterInfo (ChapterId, BookId, ChapterState) VALUES ('c1', 't1', 5)");
		old.setVersion(3);
		old.close();

		DataBaseAdapter db = new DataBaseAdapter(app);
		assertEquals("评书", db.getBookInfobyBookId("t1").getBookName());
		// A single call sets both the book's current chapter and the chapter's play number, as the
		// two checks after it show.
		db.updateCurrChapterPlayNum("t1", "c1", 1500);
		assertEquals("c1", db.getBookInfobyBookId("t1").getCurChapterId());
		assertEquals(1500, db.getChapterInfoById("t1", "c1").getPlaynum());
		// Adding episodes works on the upgraded tables, so the new episode storage exists after
		// the upgrade.
		db.addChapterInfo(episodes("t1"));
		assertTrue(db.isEpisodeExistByBookId("t1"));
	}

	@Test
	public void chapterWritesCommitAndLeaveTheSharedConnectionOpen() {
		DataBaseAdapter db = new DataBaseAdapter(app);
		BookInfo book = new BookInfo();
		book.setBookId("t2");
		book.setBookType(1);
		db.addBook(book);
		SQLiteDatabase shared = DBOpenHelper.getInstance(app).getWritableDatabase();
		db.updateCurrChapterId("t2", "c7");
		// After the write returns, no transaction is left open on the shared connection.
		assertFalse(shared.inTransaction());
		assertEquals("c7", db.getBookInfobyBookId("t2").getCurChapterId());
		db.addChapterInfo(episodes("t2"));
		// Adapter writes do not close the connection the helper shares.
		assertTrue(shared.isOpen());
	}
}
