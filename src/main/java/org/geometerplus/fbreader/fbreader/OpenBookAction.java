/*
 * Wraps a book-opening request as an action. The constructor captures the book, an optional
 * bookmark, a follow-up callback and a notifier, and run passes them on to FBReaderApp.openBook.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;

public class OpenBookAction extends FBAction {
	private FBReader reader;
	private FBReaderApp fbreader;

	private Book mBook;
	private Bookmark mBookmark;
    private FBReaderApp.Notifier notifier;
    private Runnable postAction;

	public OpenBookAction(FBReader reader, FBReaderApp fbreader, Book book,Bookmark bookmark, Runnable postAction, FBReaderApp.Notifier notifier) {
		super(fbreader);
		this.reader=reader;
		this.fbreader = fbreader;
		this.mBook = book;
		this.mBookmark = bookmark;
		this.postAction = postAction;
		this.notifier = notifier;
	}
	
	@Override
	protected void run(Object... params) {
		// Arguments given to run are ignored, so every run opens the same book with the values
		// fixed at construction.
		fbreader.openBook(mBook, mBookmark, postAction, notifier);
	}
}
