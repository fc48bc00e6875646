/*
 * Stand-in for the e-book engine's action ids (replacing ActionCode): the ids the reader
 * application and the reading screen register their actions under.
 */
package org.geometerplus.fbreader.fbreader;

public interface ActionCode {
	String SHOW_MENU = "menu";
	String HIDE_MENU = "hideMenu";
	String SHOW_SETTINGS = "settings";
	String SHOW_CANCEL_MENU = "cancelMenu";
	String GOTO_CATALOG = "gotoCatalog";
	String BACKGROUND_PREFERENCE = "backgroundPreference";
	String OPEN_BOOK = "openBook";
	String TURN_PAGE_FORWARD = "nextPage";
	String TURN_PAGE_BACK = "previousPage";
	String NEXT_CHAPTER = "nextChapter";
	String PREVIOUS_CHAPTER = "previousChapter";
	String INCREASE_LINE_SPACE = "increaseLineSpace";
	String DECREASE_LINE_SPACE = "decreaseLineSpace";
}
