/*
 * Stand-in for the e-book engine's text view (replacing ZLTextView and its page layout): shows the
 * model's paragraphs page by page. A page starts at a paragraph and holds the paragraphs whose
 * heights, as the widget measures them, fit into the page height (at least one).
 */
package org.geometerplus.zlibrary.text.view;

import java.util.Collections;
import java.util.List;

public class ZLTextView {
	/** Paragraph heights as the widget draws them. */
	public interface Measurer {
		int getPageHeight();

		int getParagraphHeight(int index);

		void clearCaches();
	}

	private List<String> myParagraphs = Collections.emptyList();
	private int myStart;
	private Measurer myMeasurer;

	public void setModel(List<String> paragraphs, int start) {
		myParagraphs = paragraphs;
		gotoParagraph(start);
	}

	public List<String> getParagraphs() {
		return myParagraphs;
	}

	public void setMeasurer(Measurer measurer) {
		myMeasurer = measurer;
	}

	public ZLTextWordCursor getStartCursor() {
		return new ZLTextWordCursor(new ZLTextParagraphCursor(myStart));
	}

	public void gotoParagraph(int index) {
		myStart = Math.max(0, Math.min(index, myParagraphs.size() - 1));
	}

	/** Index after the last paragraph on the page that starts at start. */
	public int getPageEnd(int start) {
		int pageHeight = myMeasurer == null ? 0 : myMeasurer.getPageHeight();
		int end = start;
		int height = 0;
		while (end < myParagraphs.size()) {
			height += pageHeight > 0 ? myMeasurer.getParagraphHeight(end) : Integer.MAX_VALUE / 2;
			if (end > start && height > pageHeight) {
				break;
			}
			end++;
		}
		return Math.max(end, Math.min(start + 1, myParagraphs.size()));
	}

	public int getEndIndex() {
		return getPageEnd(myStart);
	}

	public boolean turnPage(boolean forward) {
		if (forward) {
			int end = getEndIndex();
			if (end >= myParagraphs.size()) {
				return false;
			}
			myStart = end;
			return true;
		}
		if (myStart == 0) {
			return false;
		}
		int start = myStart - 1;
		while (start > 0 && getPageEnd(start - 1) >= myStart) {
			start--;
		}
		myStart = start;
		return true;
	}

	/** Percent of the text read up to the end of this page. */
	public int getProgressPercent() {
		if (myParagraphs.isEmpty()) {
			return 0;
		}
		int end = getEndIndex();
		return end >= myParagraphs.size() ? 100 : myStart * 100 / myParagraphs.size();
	}

	public void clearCaches() {
		if (myMeasurer != null) {
			myMeasurer.clearCaches();
		}
	}
}
