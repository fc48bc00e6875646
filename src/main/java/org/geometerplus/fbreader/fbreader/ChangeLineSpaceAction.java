/*
 * Raises or lowers the base text style's line spacing by a fixed step, then clears the text caches
 * and repaints the view.
 */
package org.geometerplus.fbreader.fbreader;

import com.ixneren.microbookroom.utils.LogUtils;

class ChangeLineSpaceAction extends FBAction {
    private final String mTag="ChangeLineSpaceAction";
    private final int myDelta;

    ChangeLineSpaceAction(FBReaderApp fbreader, int delta) {
        super(fbreader);
        myDelta = delta;
    }

    protected void run(Object ... params) {
        int lineSpacePercent = Reader.ViewOptions.getTextStyleCollection().getBaseStyle().getLineSpacePercent();
        // The percent is divided by 10 with integer division before the step is added, so 125
        // percent with delta 1 gives 13.
        Reader.ViewOptions.getTextStyleCollection().getBaseStyle().setLineSpaceOption((lineSpacePercent/10)+myDelta);
        Reader.clearTextCaches();
        Reader.getViewWidget().repaint();
        LogUtils.i(mTag,"当前行距大小为:"+((lineSpacePercent/10)+myDelta));
    }
}
