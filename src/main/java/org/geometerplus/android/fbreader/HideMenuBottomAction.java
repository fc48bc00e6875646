/*
 * Hides the bottom menu by delegating to the hosting activity, ignoring any parameters.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class HideMenuBottomAction extends FBAndroidAction {
	HideMenuBottomAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.hideMenuBottom();
	}
}
