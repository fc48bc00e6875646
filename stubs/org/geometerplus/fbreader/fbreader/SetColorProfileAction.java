/*
 * Stand-in for the e-book engine's colour profile action (replacing SetColorProfileAction): switches
 * the view to a colour profile and redraws it.
 */
package org.geometerplus.fbreader.fbreader;

class SetColorProfileAction extends FBAction {
	private final String myProfileName;

	SetColorProfileAction(FBReaderApp fbreader, String profileName) {
		super(fbreader);
		myProfileName = profileName;
	}

	@Override
	protected void run(Object... params) {
		Reader.ViewOptions.ColorProfileName.setValue(myProfileName);
		Reader.getViewWidget().repaint();
	}
}
