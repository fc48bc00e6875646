/*
 * Opens the settings popup by delegating to the hosting activity, ignoring any parameters.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

class ShowSettingsAction extends FBAndroidAction {
	ShowSettingsAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.showSettingsPopup();
	}
}
