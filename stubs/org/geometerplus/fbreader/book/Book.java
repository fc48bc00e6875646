/*
 * Stand-in for the e-book engine's book record (replacing the engine's Book): an id in the engine's
 * collection, the file path and a title.
 */
package org.geometerplus.fbreader.book;

import java.io.Serializable;

public class Book implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long myId;
	private final String myPath;
	private final String myTitle;

	public Book(long id, String path, String title) {
		myId = id;
		myPath = path;
		myTitle = title;
	}

	public long getId() {
		return myId;
	}

	public String getPath() {
		return myPath;
	}

	public String getTitle() {
		return myTitle;
	}
}
