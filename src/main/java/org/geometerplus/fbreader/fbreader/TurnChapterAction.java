package org.geometerplus.fbreader.fbreader;

import com.ixneren.microbookroom.bean.TitleInfo;

import java.util.List;

class TurnChapterAction extends FBAction {
    List<TitleInfo> titleInfos;
    private final boolean myForward;

    /**
     * The direction is stored but run never reads it, and titleInfos is never assigned here.
     */
    TurnChapterAction(FBReaderApp fbreader, boolean forward) {
        super(fbreader);
        myForward = forward;
    }

    // Does nothing.
    protected void run(Object... params) {
    }
}
