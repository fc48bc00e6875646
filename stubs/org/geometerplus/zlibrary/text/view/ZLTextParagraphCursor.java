/*
 * Stand-in for the e-book engine's paragraph cursor (replacing ZLTextParagraphCursor): the index of a
 * paragraph of the text model.
 */
package org.geometerplus.zlibrary.text.view;

public final class ZLTextParagraphCursor {
	public final int Index;

	ZLTextParagraphCursor(int index) {
		Index = index;
	}
}
