/*
 * Stand-in for the e-book engine's view options (replacing ViewOptions and ColorProfile): the text
 * styles and the colour profile ("night", "style01".."style05") with its background and text
 * colours.
 */
package org.geometerplus.fbreader.fbreader.options;

import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ViewOptions {
	public static final String NIGHT = "night";

	public final ZLStringOption ColorProfileName = new ZLStringOption("ColorProfile", "style01");
	private final ZLTextStyleCollection myTextStyleCollection = new ZLTextStyleCollection();

	public ZLTextStyleCollection getTextStyleCollection() {
		return myTextStyleCollection;
	}

	/** background and text colour of the current profile */
	public int[] getColors() {
		String name = ColorProfileName.getValue();
		if (NIGHT.equals(name)) {
			return new int[] { 0xFF101010, 0xFF8C8C8C };
		} else if ("style02".equals(name)) {
			return new int[] { 0xFFF5E9C9, 0xFF3B2E1A };
		} else if ("style03".equals(name)) {
			return new int[] { 0xFFCCE8CF, 0xFF1E3322 };
		} else if ("style04".equals(name)) {
			return new int[] { 0xFFD6E2EE, 0xFF1C2733 };
		} else if ("style05".equals(name)) {
			return new int[] { 0xFFF6DDE0, 0xFF3A2226 };
		}
		return new int[] { 0xFFFFFFFF, 0xFF000000 };
	}
}
