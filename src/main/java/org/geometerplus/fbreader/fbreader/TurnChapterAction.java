package org.geometerplus.fbreader.fbreader;

import android.widget.Toast;

import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.bean.TitleInfo;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

class TurnChapterAction extends FBAction {
    List<TitleInfo> titleInfos;
    private final boolean myForward;

    /**
     * forward: true goes to the next chapter, false to the previous one. titleInfos is never assigned here.
     */
    TurnChapterAction(FBReaderApp fbreader, boolean forward) {
        super(fbreader);
        myForward = forward;
    }

    // 取当前段落之后（之前）最近的目录项并跳转
    protected void run(Object... params) {
        FBReader reader = (FBReader) Reader.getWindow();
        int index = Reader.getTextView().getStartCursor().getParagraphCursor().Index;
        CatalogInfo catalogInfo = reader.mDb.getCatalogInfoByPos(reader.mBookInfo.getBookId(), index, myForward);
        if (catalogInfo != null) {
            reader.goToCatalog(catalogInfo, false);
        } else {
            Toast.makeText(reader, myForward ? "已经是最后一章" : "已经是第一章", Toast.LENGTH_SHORT).show();
        }
    }
}
