/*
 * Stand-in for the e-book engine's book collection client (replacing BookCollectionShadow and the
 * library service behind it): the books the reader opened, their last positions and bookmarks, kept
 * in a small SQLite database of the application. "Binding" opens the database and then runs the
 * given action on the main thread, as the service connection would.
 */
package org.geometerplus.android.fbreader.libraryService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.book.BookmarkQuery;

public class BookCollectionShadow {
	private static Helper ourHelper;
	private static Context ourContext;
	private SQLiteDatabase myDatabase;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "engine_books.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Books(id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE, title TEXT, position INTEGER DEFAULT -1)");
			db.execSQL("CREATE TABLE Bookmarks(id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, text TEXT, paragraph INTEGER, access_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public synchronized boolean bindToService(Context context, Runnable onBindAction) {
		if (myDatabase == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			synchronized (BookCollectionShadow.class) {
				if (ourHelper == null || ourContext != app) {
					if (ourHelper != null) {
						ourHelper.close();
					}
					ourHelper = new Helper(app);
					ourContext = app;
				}
			}
			myDatabase = ourHelper.getWritableDatabase();
		}
		if (onBindAction != null) {
			new Handler(Looper.getMainLooper()).post(onBindAction);
		}
		return true;
	}

	public synchronized void unbind() {
		// Only the reference is dropped. The shared helper and its database stay open, and a
		// method called before the next bind finds no database. FBReader's collection unbinds its
		// library service here instead.
		myDatabase = null;
	}

	/** The book for a file; a file first seen is added to the collection. */
	public synchronized Book getBookByFile(String path) {
		Book book = queryBook("path=?", path);
		if (book == null) {
			ContentValues values = new ContentValues();
			values.put("path", path);
			String name = new File(path).getName();
			// The title is the file name without its last extension, so "a.b.epub" gives "a.b".
			// FBReader's collection takes the title from the book's metadata instead.
			values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			myDatabase.insert("Books", null, values);
			book = queryBook("path=?", path);
		}
		return book;
	}

	public synchronized Book getBookById(long id) {
		return queryBook("id=?", String.valueOf(id));
	}

	private Book queryBook(String where, String arg) {
		Cursor c = myDatabase.query("Books", new String[] { "id", "path", "title" }, where, new String[] { arg }, null, null, null);
		try {
			return c.moveToFirst() ? new Book(c.getLong(0), c.getString(1), c.getString(2)) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void storePosition(long bookId, int paragraphIndex) {
		ContentValues values = new ContentValues();
		values.put("position", paragraphIndex);
		myDatabase.update("Books", values, "id=?", new String[] { String.valueOf(bookId) });
	}

	/** The paragraph the book was left at, or -1. */
	public synchronized int getStoredPosition(long bookId) {
		Cursor c = myDatabase.rawQuery("SELECT position FROM Books WHERE id=?", new String[] { String.valueOf(bookId) });
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	public synchronized List<Bookmark> bookmarks(BookmarkQuery query) {
		List<Bookmark> list = new ArrayList<Bookmark>();
		Cursor c = myDatabase.rawQuery(
				"SELECT id,book_id,text,paragraph,access_time FROM Bookmarks WHERE book_id=? ORDER BY id LIMIT ? OFFSET ?",
				new String[] { String.valueOf(query.Book.getId()), String.valueOf(query.Limit), String.valueOf(query.Offset) });
		try {
			while (c.moveToNext()) {
				list.add(new Bookmark(c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getLong(4)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized Bookmark saveBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("text", bookmark.getText());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("access_time", bookmark.getAccessTime());
		if (bookmark.getId() > 0) {
			myDatabase.update("Bookmarks", values, "id=?", new String[] { String.valueOf(bookmark.getId()) });
		} else {
			bookmark.setId(myDatabase.insert("Bookmarks", null, values));
		}
		return bookmark;
	}

	public synchronized void deleteBookmark(Bookmark bookmark) {
		myDatabase.delete("Bookmarks", "id=?", new String[] { String.valueOf(bookmark.getId()) });
	}
}
