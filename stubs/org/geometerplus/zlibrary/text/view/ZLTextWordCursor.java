/*
 * Stand-in for the e-book engine's word cursor (replacing ZLTextWordCursor): here a cursor stands at
 * the start of a paragraph.
 */
package org.geometerplus.zlibrary.text.view;

public final class ZLTextWordCursor {
	private final ZLTextParagraphCursor myParagraphCursor;

	ZLTextWordCursor(ZLTextParagraphCursor paragraphCursor) {
		myParagraphCursor = paragraphCursor;
	}

	public ZLTextParagraphCursor getParagraphCursor() {
		return myParagraphCursor;
	}
}
