/*
 * Stand-in for the e-book engine's Android action base (replacing FBAndroidAction): an action that
 * also knows the reading screen.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;

public abstract class FBAndroidAction extends FBAction {
	protected final FBReader BaseActivity;

	protected FBAndroidAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(fbreader);
		BaseActivity = baseActivity;
	}
}
