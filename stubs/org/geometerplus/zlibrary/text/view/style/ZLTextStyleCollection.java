/*
 * Stand-in for the e-book engine's text style collection (replacing ZLTextStyleCollection): only
 * the base style is kept.
 */
package org.geometerplus.zlibrary.text.view.style;

public class ZLTextStyleCollection {
	private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle();

	public ZLTextBaseStyle getBaseStyle() {
		return myBaseStyle;
	}
}
