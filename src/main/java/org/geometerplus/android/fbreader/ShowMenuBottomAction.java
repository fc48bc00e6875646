/*
 * Toggles the bottom menu: each call reads the shared FBReader.isShowingMenuBottom flag, shows or
 * hides the menu through the activity, then flips the flag.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class ShowMenuBottomAction extends FBAndroidAction {
	ShowMenuBottomAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		// 打开或隐藏底部菜单
		if (FBReader.isShowingMenuBottom) {
			BaseActivity.hideMenuBottom();
			FBReader.isShowingMenuBottom = false;
		} else {
			BaseActivity.showMenuBottom();
			FBReader.isShowingMenuBottom = true;
		}
	}
}
