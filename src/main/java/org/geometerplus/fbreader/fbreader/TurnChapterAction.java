/*
 * Moves reading to the next or previous catalog entry relative to the first paragraph on the
 * current page. run looks the entry up in the reader's database by book id, paragraph index and
 * direction. For a trial book with no user logged in, it blocks any entry past the third.
 * Otherwise it jumps there through goToCatalog, and when no entry is found it shows a
 * first-chapter or last-chapter toast.
 */
package org.geometerplus.fbreader.fbreader;

import android.view.Gravity;
import android.widget.Toast;

import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.bean.TitleInfo;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReaderApplication;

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
        // The paragraph index at the page's start cursor is the point from which the nearest
        // catalog entry is searched.
        int index = Reader.getTextView().getStartCursor().getParagraphCursor().Index;
        CatalogInfo catalogInfo = reader.mDb.getCatalogInfoByPos(reader.mBookInfo.getBookId(), index, myForward);
        if (catalogInfo != null) {
            // Without login, a trial book allows only the first three catalog entries, as in BookCatalogsFragment.
            if (!FBReaderApplication.ISLOGIN && reader.mBookInfo.isTry() && catalogPosition(reader, catalogInfo) > 2) {
                Toast toast = Toast.makeText(reader, "请登陆后，阅读后续章节！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            reader.goToCatalog(catalogInfo, false);
        } else {
            Toast.makeText(reader, myForward ? "已经是最后一章" : "已经是第一章", Toast.LENGTH_SHORT).show();
        }
    }

    // 目录项在目录列表中的位置
    private static int catalogPosition(FBReader reader, CatalogInfo catalogInfo) {
        List<CatalogInfo> catalogInfos = reader.mDb.getCatalogInfoByBookId(reader.mBookInfo.getBookId());
        int position = 0;
        // This is a linear match by catalog id. For example, an entry that is third in the list
        // ends the loop at position 2, which still passes the trial check in run.
        while (catalogInfos.get(position).getCatalogId() != catalogInfo.getCatalogId()) {
            position++;
        }
        return position;
    }
}
