/*
 * Stand-in for the engine's bookmark query (replacing BookmarkQuery): one page (offset, limit) of a
 * book's bookmarks; next() gives the following page.
 */
package org.geometerplus.fbreader.book;

public final class BookmarkQuery {
	public final Book Book;
	public final int Limit;
	public final int Offset;

	public BookmarkQuery(Book book, int limit) {
		this(book, 0, limit);
	}

	BookmarkQuery(Book book, int offset, int limit) {
		Book = book;
		Offset = offset;
		Limit = limit;
	}

	public BookmarkQuery next() {
		return new BookmarkQuery(Book, Offset + Limit, Limit);
	}
}
