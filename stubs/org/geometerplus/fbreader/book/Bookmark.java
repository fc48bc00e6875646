/*
 * Stand-in for the e-book engine's bookmark (replacing the engine's Bookmark): a position in a book
 * (paragraph index) with the text found there, kept in the engine's collection.
 */
package org.geometerplus.fbreader.book;

import java.io.Serializable;

public class Bookmark implements Serializable {
	private static final long serialVersionUID = 1L;

	private long myId;
	private final long myBookId;
	private final String myText;
	private final int myParagraphIndex;
	private long myAccessTime;

	public Bookmark(long id, long bookId, String text, int paragraphIndex, long accessTime) {
		myId = id;
		myBookId = bookId;
		myText = text;
		myParagraphIndex = paragraphIndex;
		myAccessTime = accessTime;
	}

	public long getId() {
		return myId;
	}

	public void setId(long id) {
		myId = id;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getText() {
		return myText;
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	public long getAccessTime() {
		return myAccessTime;
	}

	public void markAsAccessed() {
		myAccessTime = System.currentTimeMillis();
	}
}
