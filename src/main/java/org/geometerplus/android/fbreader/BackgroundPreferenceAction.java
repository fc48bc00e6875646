/*
 * Maps the background key in the first parameter to a reader action name and dispatches that
 * action through FBReaderApp, passing on the same parameter array.
 */
package org.geometerplus.android.fbreader;

import com.ixneren.microbookroom.utils.LogUtils;

import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class BackgroundPreferenceAction extends FBAction {

    private FBReaderApp fbreader;
    private final String mTag = "BackgroundPreferenceAction";

    public BackgroundPreferenceAction(FBReaderApp fbreader) {
        super(fbreader);
        this.fbreader = fbreader;
    }

    @Override
    protected void run(Object... params) {
        LogUtils.i(mTag, "当前屏幕的背景颜色为:" + params.toString());
        // Only params[0] is read, so callers must pass at least one argument. For example,
        // "defaultStyle03" runs "style03". Matching uses case-sensitive equals, and a key that
        // matches no branch runs nothing.
        if (params[0].equals("defaultDark")) {
            fbreader.runAction("night", params);
        } else if (params[0].equals("defaultStyle01")) {
            fbreader.runAction("style01", params);
        } else if (params[0].equals("defaultStyle02")) {
            fbreader.runAction("style02", params);
        } else if (params[0].equals("defaultStyle03")) {
            fbreader.runAction("style03", params);
        } else if (params[0].equals("defaultStyle04")) {
            fbreader.runAction("style04", params);
        } else if (params[0].equals("defaultStyle05")) {
            fbreader.runAction("style05", params);
        }
    }
}
