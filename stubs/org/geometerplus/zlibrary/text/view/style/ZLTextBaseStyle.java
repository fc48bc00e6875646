/*
 * Stand-in for the e-book engine's base text style (replacing ZLTextBaseStyle): font size and line
 * spacing of the text. The line space option is in tenths (12 = 120 percent).
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public class ZLTextBaseStyle {
	public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption("Base:fontSize", 10, 72, 20);
	public final ZLIntegerRangeOption LineSpaceOption = new ZLIntegerRangeOption("Base:lineSpacing", 5, 20, 12);

	public int getLineSpacePercent() {
		return LineSpaceOption.getValue() * 10;
	}

	public void setLineSpaceOption(int value) {
		LineSpaceOption.setValue(value);
	}
}
