/*
 * Stand-in for the e-book engine's reader application (replacing FBReaderApp / ZLApplication): keeps
 * the registered actions, the view options, the open book's model and its text view, the position
 * and the bookmarks (through the book collection), and talks to the window that shows it.
 */
package org.geometerplus.fbreader.fbreader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.libraryService.BookCollectionShadow;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.application.ZLApplicationWindow;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public final class FBReaderApp {
	/** Told when a book cannot be opened. */
	public interface Notifier {
		void showMissingBookNotification(Book book);
	}

	public final ViewOptions ViewOptions = new ViewOptions();
	public final BookCollectionShadow Collection;
	public volatile BookModel Model;
	private Book myBook;
	private final ZLTextView myTextView = new ZLTextView();
	private final Map<String, FBAction> myActions = new HashMap<String, FBAction>();
	private ZLApplicationWindow myWindow;

	public FBReaderApp(BookCollectionShadow collection) {
		Collection = collection;
		addAction(ActionCode.TURN_PAGE_FORWARD, new TurnPageAction(this, true));
		addAction(ActionCode.TURN_PAGE_BACK, new TurnPageAction(this, false));
		addAction(ActionCode.INCREASE_LINE_SPACE, new ChangeLineSpaceAction(this, 1));
		addAction(ActionCode.DECREASE_LINE_SPACE, new ChangeLineSpaceAction(this, -1));
		addAction(ActionCode.NEXT_CHAPTER, new TurnChapterAction(this, true));
		addAction(ActionCode.PREVIOUS_CHAPTER, new TurnChapterAction(this, false));
		addAction(org.geometerplus.fbreader.fbreader.options.ViewOptions.NIGHT, new SetColorProfileAction(this, "night"));
		for (int i = 1; i <= 5; i++) {
			addAction("style0" + i, new SetColorProfileAction(this, "style0" + i));
		}
	}

	public void setWindow(ZLApplicationWindow window) {
		myWindow = window;
	}

	public ZLApplicationWindow getWindow() {
		return myWindow;
	}

	public ZLViewWidget getViewWidget() {
		return myWindow != null ? myWindow.getViewWidget() : null;
	}

	public ZLTextView getTextView() {
		return myTextView;
	}

	public Book getCurrentBook() {
		return myBook;
	}

	public void addAction(String actionId, FBAction action) {
		myActions.put(actionId, action);
	}

	/**
	 * Runs the action straight away; the engine first asks it whether it is enabled.
	 */
	public void runAction(String actionId, Object... params) {
		FBAction action = myActions.get(actionId);
		if (action != null) {
			action.run(params);
		}
	}

	public void clearTextCaches() {
		myTextView.clearCaches();
	}

	/**
	 * Reads the book and shows it at the bookmark, or where it was left; postAction runs after.
	 * A book that cannot be read goes to the notifier.
	 */
	public void openBook(Book book, Bookmark bookmark, Runnable postAction, Notifier notifier) {
		if (book == null) {
			if (notifier != null) {
				notifier.showMissingBookNotification(null);
			}
			return;
		}
		if (myBook == null || myBook.getId() != book.getId() || Model == null) {
			try {
				Model = BookModel.createModel(book.getPath());
			} catch (Exception e) {
				Model = null;
				myBook = null;
				if (notifier != null) {
					notifier.showMissingBookNotification(book);
				}
				return;
			}
			myBook = book;
		}
		int position = bookmark != null ? bookmark.getParagraphIndex() : Collection.getStoredPosition(book.getId());
		myTextView.setModel(Model.Paragraphs, Math.max(position, 0));
		onViewChanged();
		if (postAction != null) {
			postAction.run();
		}
	}

	public void gotoParagraph(int index) {
		myTextView.gotoParagraph(index);
		onViewChanged();
	}

	/** Redraws the view and keeps its position. */
	public void onViewChanged() {
		storePosition();
		ZLViewWidget widget = getViewWidget();
		if (widget != null) {
			widget.repaint();
		}
		if (myWindow != null) {
			myWindow.refresh();
		}
	}

	public void storePosition() {
		if (myBook != null) {
			Collection.storePosition(myBook.getId(), myTextView.getStartCursor().getParagraphCursor().Index);
		}
	}

	/** A bookmark at the start of the page, with the text found there. */
	public Bookmark addBookmark(int maxLength) {
		if (myBook == null) {
			return null;
		}
		int index = myTextView.getStartCursor().getParagraphCursor().Index;
		List<String> paragraphs = myTextView.getParagraphs();
		String text = index < paragraphs.size() ? paragraphs.get(index) : "";
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		return Collection.saveBookmark(new Bookmark(0, myBook.getId(), text, index, System.currentTimeMillis()));
	}

	public void closeWindow() {
		storePosition();
		if (myWindow != null) {
			myWindow.close();
		}
	}
}
