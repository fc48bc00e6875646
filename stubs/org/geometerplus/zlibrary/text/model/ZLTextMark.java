/*
 * Stand-in for the e-book engine's text mark (replacing the engine's ZLTextMark): a place in the
 * text model, paragraph index plus offset and length inside the paragraph. Serializable, because
 * the app keeps it in a CatalogInfo that travels in an Intent.
 */
package org.geometerplus.zlibrary.text.model;

import java.io.Serializable;

public class ZLTextMark implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int ParagraphIndex;
	public final int Offset;
	public final int Length;

	public ZLTextMark(int paragraphIndex, int offset, int length) {
		ParagraphIndex = paragraphIndex;
		Offset = offset;
		Length = length;
	}

	@Override
	public String toString() {
		return ParagraphIndex + " " + Offset + " " + Length;
	}
}
