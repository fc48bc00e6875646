/*
 * Stand-in for the e-book engine's window interface (replacing ZLApplicationWindow): the screen that
 * holds the view widget; told when the shown position changed and asked to close.
 */
package org.geometerplus.zlibrary.core.application;

import org.geometerplus.zlibrary.core.view.ZLViewWidget;

public interface ZLApplicationWindow {
	ZLViewWidget getViewWidget();

	/** The view moved to another position. */
	void refresh();

	void close();
}
