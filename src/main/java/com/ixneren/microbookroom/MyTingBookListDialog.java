/*
 * Shows a list of a book's chapters that are not yet stored, so the user can pick which ones to
 * download. The constructor inflates the layout, binds a ChapterListAdapter to the shared
 * mChapterList and wires the close and confirm buttons. initData must then fill that list from a
 * BookInfo before confirming, because getSelectedChapters reads mBookInfo. Subclasses supply the
 * two callbacks: cancelSelected on close, and confirmChapters with the checked chapters, each
 * stamped with its book id and an mp3 storage path.
 */
package com.ixneren.microbookroom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixneren.microbookroom.adapter.ChapterListAdapter;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.utils.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class  MyTingBookListDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;

    // UI控件
    private ImageView mCloseImg;
    private ListView mChapterLv;
    private Button mConfirmBtn;

    private ChapterListAdapter mChapterAdapter;
    private CheckBox mSelectAllCb;

    private List<Chapter> mChapterList;
    private BookInfo mBookInfo;

    private DataBaseAdapter mDataBaseAdapter;

    public MyTingBookListDialog(Context context) {
        this(context, 0);
    }

    public MyTingBookListDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        // Created before initDialog because the adapter keeps this exact list. Later code only
        // clears and refills it, so notifyDataSetChanged sees the new rows.
        mChapterList = new ArrayList<Chapter>();
        mDataBaseAdapter = new DataBaseAdapter(mContext);
        initDialog();
        setListeners();
    }

    /**
     * Rebuilds the list from the book's chapters. The id is the text after the last '/' of the
     * download URL: ".../files/42" gives "42", and a URL with no '/' gives the whole string. The
     * name uses the 1-based position, so index 0 becomes "第1章节".
     */
    public void initData(BookInfo bookInfo) {
        mBookInfo = bookInfo;
        List<Chapter> downloadedList = mDataBaseAdapter.getAllChaptersByBookId(bookInfo
                .getBookId());// 获取已下载章节
        mChapterList.clear();
        List<Chapter> chapters = bookInfo.getChapters();
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                Chapter chapter = chapters.get(i);
                String downloadUrl = chapter.getDownloadUrl();
                String chapterId = downloadUrl.substring(downloadUrl
                        .lastIndexOf('/') + 1);
                String chapterName = "第" + ( i + 1 )+ "章节";
                chapter.setChapterId(chapterId);
                chapter.setChapterName(chapterName);
                mChapterList.add(chapter);
            }

            // Drops chapters already in the database for this book; the match relies on Chapter's
            // equals.
            mChapterList.removeAll(downloadedList);// 去掉已下载章节

            // When every chapter is already downloaded, the user is told so and the dialog closes
            // instead of showing an empty list.
            if (mChapterList.size() <= 0) {
                Toast.makeText(mContext, "没有需要下载的章节，请下载其他书籍。",Toast.LENGTH_SHORT).show();
                this.dismiss();
            } else {
                mChapterAdapter.notifyDataSetChanged();
            }
        }

    }

    private void setListeners() {
        mCloseImg.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
    }

    private void initDialog() {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_chapter_list, null);
        setContentView(view);

        mCloseImg = (ImageView) view.findViewById(R.id.chapter_close_img);
        mChapterLv = (ListView) view.findViewById(android.R.id.list);
        mConfirmBtn = (Button) view
                .findViewById(R.id.chapter_selected_confirm_btn);

        mChapterAdapter = new ChapterListAdapter(mContext, mChapterList);
        mChapterLv.setAdapter(mChapterAdapter);

        // Outside taps cannot close the dialog, so closing always goes through the close image and
        // therefore through cancelSelected.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // Close reports the book through cancelSelected before dismissing. Confirm with nothing
        // checked only shows a toast and keeps the dialog open. Confirm never dismisses on its
        // own; the confirmChapters implementation decides that.
        switch (v.getId()) {
            case R.id.chapter_close_img:
                cancelSelected(mBookInfo);
                this.dismiss();
                break;
            case R.id.chapter_selected_confirm_btn:
                List<Chapter> chapterList = getSelectedChapters();

                if (chapterList.size() <= 0) {
                    Toast.makeText(mContext, "请选择要下载的章节。", Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmChapters(getSelectedChapters());
                break;
        }

    }

    /**
     * 获取所选中的章节
     */
    private List<Chapter> getSelectedChapters() {
        // Writes the book id and the target path into each checked chapter object in place. For
        // book "b7" and chapter "42", the file name passed to getChapterStoragePath is
        // "b7-42.mp3".
        List<Chapter> selectedChapters = new ArrayList<Chapter>();

        for (Chapter chapter : mChapterList) {
            if (chapter.isChecked()) {
                chapter.setBookId( mBookInfo.getBookId());
                chapter.setBookPath(ConstantUtil.getChapterStoragePath(
                        chapter.getBookId(),
                        chapter.getBookId() + "-"
                                + chapter.getChapterId() + ".mp3"));
                selectedChapters.add(chapter);
            }
        }

        return selectedChapters;
    }

    /**
     * 取消选择章节回调
     */
    public abstract void cancelSelected(BookInfo bookInfo);

    /**
     * 确认选择章节回调
     */
    public abstract void confirmChapters(List<Chapter> selectedChapters);

}
