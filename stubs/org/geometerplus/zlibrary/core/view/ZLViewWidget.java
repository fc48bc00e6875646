/*
 * Stand-in for the e-book engine's view widget interface (replacing ZLViewWidget): the widget that
 * shows the text view and is asked to draw it again.
 */
package org.geometerplus.zlibrary.core.view;

public interface ZLViewWidget {
	void repaint();
}
