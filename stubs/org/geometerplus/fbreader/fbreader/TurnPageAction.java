/*
 * Stand-in for the e-book engine's page turning action (replacing TurnPageAction).
 */
package org.geometerplus.fbreader.fbreader;

class TurnPageAction extends FBAction {
	private final boolean myForward;

	TurnPageAction(FBReaderApp fbreader, boolean forward) {
		super(fbreader);
		myForward = forward;
	}

	@Override
	protected void run(Object... params) {
		if (Reader.getTextView().turnPage(myForward)) {
			Reader.onViewChanged();
		}
	}
}
