/*
 * Stand-in for the e-book engine's action base (replacing FBAction / ZLApplication.ZLAction): an
 * action registered with the reader application under an id and run with parameters.
 */
package org.geometerplus.fbreader.fbreader;

public abstract class FBAction {
	protected final FBReaderApp Reader;

	public FBAction(FBReaderApp fbreader) {
		Reader = fbreader;
	}

	protected abstract void run(Object... params);
}
