/*
 * Shows the user's books of one type in a grid and opens, deletes or updates them. The type comes
 * from the "booktype" argument set by newInstance. Each onResume rebuilds the list from the
 * database, and for the regular book type it also adds the book entries the download manager
 * holds. Clicking a text or PDF book plays the cover's open animation and then starts a reader.
 * Clicking an audio book starts the media player. A long click toggles delete mode, and the
 * adapter's delBook callback routes to delLocalBook. currPos records which book was opened so the
 * next onResume can write the global reading progress back into it.
 */
package com.ixneren.microbookroom.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.OnChapterNumberChangedListener;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.adapter.MyBookAdapter;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.CatalogInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.bean.DownloadInfo;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.mupdf.MuPDFActivity;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.UIUtils;
import com.ixneren.microbookroom.view.BookView;
import com.ixneren.microbookroom.view.MyGridView;
import com.lidroid.xutils.http.HttpHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

/**
 * The fragment is its own listener for grid clicks, long clicks, taps on blank grid space and
 * chapter-count changes, so all of these share mBookInfoList and mAdapter.
 */
public class MyBookFragment extends Fragment implements AdapterView.OnItemClickListener, OnChapterNumberChangedListener, AdapterView.OnItemLongClickListener, MyGridView.OnTouchBlankPositionListener {
    LinearLayout mContentView;
    private MyGridView mBookGridView;
    private ListView mBookListView;
    private MyBookAdapter mAdapter;
    /**
     * Indexes here must match adapter positions, because onItemClick and delLocalBook index this
     * list by the position the grid reports.
     */
    private List<BookInfo> mBookInfoList = new ArrayList<BookInfo>();
    /**
     * Holds one of the ConstantUtil book types. It decides whether in-progress downloads are added
     * to the list and which delete path delLocalBook takes.
     */
    private int mBookType;
    private BookView mBookView;
    private DataBaseAdapter mDb;
    /**
     * Index of the book last opened from the grid, or -1 for none. onResume uses it once and then
     * resets it.
     */
    public int currPos = -1;

    private DownloadManager mDownloadManager;


    /**
     * Click debounce window in milliseconds. A click less than 1000 ms after the last accepted one
     * is ignored.
     */
    private int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;
    /**
     * Turned on or off by a long click and turned off by any item click or blank tap. Each change
     * is mirrored into the adapter so it can show its delete controls.
     */
    public boolean mIsDeleteMode = false;

    /**
     * Stores the type in the fragment arguments, which onCreateView reads back. That means
     * onCreateView expects the fragment to have been built through this method.
     */
    public static MyBookFragment newInstance(int bookType) {
        MyBookFragment mbf = new MyBookFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("booktype", bookType);
        mbf.setArguments(bundle);
        return mbf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDb = new DataBaseAdapter(getActivity());
        mBookType = getArguments().getInt("booktype");
        mDownloadManager = DownloadService.getDownloadManager(getActivity());
        mContentView = (LinearLayout) inflater.inflate(R.layout.book_view, null);
        // Must run before onResume, because initBookData sets the adapter on mBookGridView.
        initViews();
        return mContentView;
    }


    @Override
    public void onResume() {
        MobclickAgent.onPageStart("MyBookFragment"); //统计页面
        // The range check keeps a stale index from throwing. For example, with currPos 2 and a
        // list of 3 books, entry 2 gets GloableParams.pre as its read percentage.
        if (currPos >= 0 && mBookInfoList.size() > currPos) {
            mBookInfoList.get(currPos).setReadNumPer(GloableParams.pre);
            mAdapter.setData(mBookInfoList);
            // Both values are reset so the same progress is not applied again on a later resume.
            currPos = -1;
            GloableParams.pre = -1;
        }
        initBookData();
        Log.e("ltt", "onResume");
        super.onResume();
    }

    private void initBookData() {
        // This replaces the list reference itself. The adapter built below wraps the new list, and
        // the previous adapter is dropped.
        mBookInfoList = mDb.getAlreadyDownloadList(mBookType);
        if (mBookType == ConstantUtil.BOOK_TYPE) {
            mBookInfoList.addAll(getNeedDownloadList());
        }
        // The anonymous subclass sends the adapter's delete action to delLocalBook, which keeps
        // the list, the database and the files in step.
        mAdapter = new MyBookAdapter(getActivity(), mBookInfoList) {
            @Override
            public void delBook(int pos, BookInfo item) {
                delLocalBook(pos, item);
            }
        };
        mBookGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Walks the download manager's list and keeps only the entries that are BookInfo instances.
     * Other DownloadInfo kinds are left out.
     */
    private List<BookInfo> getNeedDownloadList() {
        List<BookInfo> mList = new ArrayList<BookInfo>();
        List<DownloadInfo> downloadInfoList = mDownloadManager.getDownloadList();
        for (DownloadInfo downloadInfo : downloadInfoList) {
            if (downloadInfo instanceof BookInfo) {
                mList.add((BookInfo) downloadInfo);
            }
        }
        return mList;
    }

    private void initViews() {
        mBookListView = (ListView) mContentView.findViewById(R.id.booklist_listview);
        mBookListView.setOnItemClickListener(this);
        mBookGridView = (MyGridView) mContentView.findViewById(R.id.booklist_gridview);
        mBookGridView.setOnItemClickListener(this);
        mBookGridView.setOnItemLongClickListener(this);
        mBookGridView.setOnTouchBlankPositionListener(this);
    }


    /**
     * Text and PDF books start the pressed cover's open animation. The pressed cover is then given
     * the window location of closeView, which is the first visible cover. Audio books go to the
     * media player instead. Any other type does nothing.
     */
    private void openLocalBook(final BookInfo bookInfo, BookView pressView, BookView closeView) {
        switch (bookInfo.getBookType()) {
            case ConstantUtil.BOOK_TYPE:
            case ConstantUtil.LOCAL_BOOK_TYPE:
                pressView.openBook();
                int[] location = new int[2];
                closeView.getLocationInWindow(location);
                pressView.setLocation(location);

                LogUtils.e("-bookInfo=--", bookInfo.toString());
                // The 800 ms delay lets the open animation play before the reader activity covers
                // the screen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Uri bookUri = null;
                        // A null path from getBookDecPath means nothing is opened.
                        String filePath = bookInfo.getBookDecPath(getActivity());
                        if (filePath != null) {
                            // Only the ".pdf" and ".PDF" endings go to MuPDF. Any other ending,
                            // including a mixed-case one like ".Pdf", goes to FBReader.
                            if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
                                bookUri = Uri.parse(filePath);
                                if (bookUri != null) {
                                    Intent i = new Intent(UIUtils.getContext(), MuPDFActivity.class);
                                    bookInfo.setHandler(null);
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setData(bookUri);
                                    i.putExtra("mBookInfo", bookInfo);
                                    // The start goes through UIUtils.getContext() instead of this
                                    // activity, and Android requires this flag when an activity is
                                    // started from a context that is not an activity.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    UIUtils.getContext().startActivity(i);
                                }
                            } else {
                                bookUri = Uri.parse(filePath);
                                FBReader.openBookActivity(UIUtils.getContext(), null, null, bookUri, bookInfo);
                            }
                        }
                    }
                }, 800);
                break;
            case ConstantUtil.TING_BOOK_TYPE:
            case ConstantUtil.LOCAL_TING_BOOK_TYPE:

                // Loads only the chapters of this book whose download state is SUCCESS.
                List<Chapter> list = mDb.getChaptersByBookId(bookInfo.getBookId(),
                        HttpHandler.State.SUCCESS.value());

                // With no finished chapter, the player is not started and a toast asks the user to
                // wait for the download.
                if (bookInfo != null && !list.isEmpty()) {
                    // This is true when the player's current book id equals this book's id. It is
                    // passed to the player so it can tell a repeat open from a new book.
                    boolean isTheSameBook = false;

                    if (GloableParams.currentPlayBookID != null) {
                        if (GloableParams.currentPlayBookID.equals(bookInfo.getBookId())) {
                            isTheSameBook = true;
                        }
                    }

                    //播放第一条
                    GloableParams.currentPlayChapter = 0;
                    // The global playing state is set before the player starts, so that other
                    // code, such as delLocalBook's check, sees this book as the one playing.
                    GloableParams.currentBookName = bookInfo.getBookName();
                    GloableParams.currentPlayBookID = bookInfo.getBookId();

                    Intent intent = new Intent(UIUtils.getContext(), MediaPlayerActivity.class);
                    intent.putExtra("mBookInfo", bookInfo);
                    intent.putExtra("isTheSameBook", isTheSameBook);
                    UIUtils.startActivity(intent);
                } else {
                    Toast.makeText(UIUtils.getContext(), "下载中，请稍后。", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }


    /**
     * Adds a download entry from outside the fragment. The list and adapter are created here if
     * onResume has not built them yet. contains() uses BookInfo equality to skip duplicates.
     */
    public void addDownloadInfo(BookInfo downloadItem) {
        if (mBookInfoList == null) {
            mBookInfoList = new ArrayList<BookInfo>();
        }
        if (mAdapter == null) {
            mAdapter = new MyBookAdapter(getActivity(), mBookInfoList) {
                @Override
                public void delBook(int pos, BookInfo item) {
                    delLocalBook(pos, item);
                }
            };

        }
        if (!mBookInfoList.contains(downloadItem)) {
            mBookInfoList.add(downloadItem);
        }
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Debounce example: with accepted clicks at 5000 and 5600 ms, the difference is 600, which
        // is not above 1000, so the second is ignored; a click at 6100 is accepted.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            int[] location = new int[2];
            // Child 0 is the first visible grid cell. Its cover is used as the other end of the
            // open animation.
            BookView closeView = (BookView) parent.getChildAt(0).findViewById(R.id.bookcover_img);
            mBookView = (BookView) view.findViewById(R.id.bookcover_img);

            mBookView.getLocationInWindow(location);

            mBookView.setLocation(location);

            BookInfo clickItem = mBookInfoList.get(position);
            Log.e("ltt", "onItemClick");
            // While in delete mode, a click only leaves delete mode and opens nothing.
            if (mIsDeleteMode) {
                mIsDeleteMode = !mIsDeleteMode;
                mAdapter.setIsDeleteMode(mIsDeleteMode);
            } else if (clickItem != null && (clickItem.getBookType() == ConstantUtil.BOOK_TYPE || clickItem.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE)) {
                // Text books open only when fully downloaded. A book still loading shows a toast,
                // and any other state does nothing.
                if (clickItem.getState().value() == HttpHandler.State.SUCCESS.value()) {
                    currPos = position;
                    openLocalBook(clickItem, mBookView, closeView);
                } else if (clickItem.getState().value() == HttpHandler.State.LOADING.value()) {
                    Toast.makeText(getActivity(), "正在下载文件，请稍后！", Toast.LENGTH_SHORT).show();
                }
            } else {
                currPos = position;
                openLocalBook(clickItem, mBookView, closeView);
            }
        }
    }

    /**
     * Refuses to delete the book that is currently playing. Otherwise it removes the database
     * rows, then the list entry (position must be its index in mBookInfoList), then the files on
     * disk.
     */
    private void delLocalBook(int position, BookInfo clickItem) {
        if (clickItem.getBookId().equals(GloableParams.currentPlayBookID)) {
            Toast.makeText(getActivity(), "文件正在播放，无法删除！", Toast.LENGTH_SHORT).show();
        } else {
            mDb.deleteBookInfo(clickItem.getBookId(), clickItem.getBookType());
            if (isExistCatalog(clickItem.getBookId())) {
                mDb.deleteCatalogInfoByBookId(clickItem.getBookId());
            }
            mBookInfoList.remove(position);
            mAdapter.notifyDataSetChanged();
            if (mBookType == ConstantUtil.BOOK_TYPE) {
                // A text book that has not finished downloading is also removed from the download
                // manager, alongside deleting its book path and its getBookDecPath directory.
                if (clickItem.getState() != HttpHandler.State.SUCCESS) {
                    mDownloadManager.removeDownload(clickItem);
                }
                ConstantUtil.deleteFileOrFolder(new File(clickItem
                        .getBookPath()));
                String dirPath = clickItem.getBookDecPath(getActivity());
                if (dirPath != null && !dirPath.isEmpty()) {
                    ConstantUtil.deleteFileOrFolder(new File(dirPath));
                }
            } else {
                // Audio books are removed from the download manager only when isShowDownloadMng is
                // set. Their folder under the SD card's MicrobookRoom/Tings directory, named by
                // book id, is deleted in every case.
                if (clickItem.isShowDownloadMng()) {
                    mDownloadManager.removeDownload(clickItem);
                }
                ConstantUtil.deleteFileOrFolder(new File(ConstantUtil.getSDCardPath() + File.separator + "MicrobookRoom/Tings" + File.separator + clickItem.getBookId()));
            }
        }
    }

    /**
     * Deletes recursively: the files inside a directory are deleted first, so the final delete of
     * the directory itself runs on an emptied directory.
     */
    public void deleteFile(File file) {
        if (file.exists()) {                    //判断文件是否存在
            if (file.isFile()) {                    //判断是否是文件
                file.delete();                      //删除文件
            } else if (file.isDirectory()) {        //否则如果它是一个目录
                File[] files = file.listFiles();    //声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) {            //遍历目录下所有的文件
                    this.deleteFile(files[i]);                      //把每个文件用这个方法进行迭代
                }
            }
            file.delete();//删除文件夹
        }
    }

    /**
     * True when the database holds at least one catalog row for the book id.
     */
    private boolean isExistCatalog(String bookId) {
        boolean isExistCatalog = false;
        List<CatalogInfo> list = mDb.getCatalogInfoByBookId(bookId);
        if (list.size() > 0) {
            isExistCatalog = true;
        }
        return isExistCatalog;
    }

    /**
     * Handles chapter events only; BookInfo events are ignored. It adds the finished chapters in
     * the database to the chapters still held by the download manager. For example, 0 + 0 deletes
     * the book's audio-type row and drops it from the grid, while 2 + 1 just lets the adapter
     * update that book.
     */
    @Override
    public void onChapterNumberChanged(DownloadInfo downloadInfo) {

        try {
            if (!(downloadInfo instanceof BookInfo)) {
                String bookId = downloadInfo.getBookId();
                List<Chapter> list = mDb.getChaptersByBookId(bookId,
                        HttpHandler.State.SUCCESS.value());
                int otherSize = mDownloadManager.getChapterByBookId(bookId).size();
                int allBookCount = otherSize + list.size();
                if (allBookCount <= 0) {
                    mDb.deleteBookInfo(bookId, ConstantUtil.TING_BOOK_TYPE);
                    for (BookInfo bookInfo : mBookInfoList) {
                        if (bookInfo.getBookId().equals(bookId)) {
                            // The break right after remove ends the for-each loop. Continuing to
                            // iterate after changing the list would throw a
                            // ConcurrentModificationException.
                            mBookInfoList.remove(bookInfo);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    mAdapter.onChapterNumberChanged(downloadInfo);
                }
            }
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("ltt", "onItemLongClick");
        // Returning true consumes the long press, so no item click fires for the same touch.
        mIsDeleteMode = !mIsDeleteMode;
        mAdapter.setIsDeleteMode(mIsDeleteMode);
        return true;
    }

    @Override
    public void onTouchBlankPosition() {
        // A blank tap only leaves delete mode. When delete mode is off, it does nothing.
        if (mIsDeleteMode) {
            mIsDeleteMode = !mIsDeleteMode;
            mAdapter.setIsDeleteMode(mIsDeleteMode);
        }
    }


    /**
     * Only acts in the audio-type fragment, and only when the book has no chapters in the database
     * in any state. In that case the book row and its list entry are removed, with the entry
     * matched by equality.
     */
    public void removeBookInfo(BookInfo bookInfo) {
        if (mBookType == ConstantUtil.TING_BOOK_TYPE) {
            int size = mDb.getAllChaptersByBookId(bookInfo.getBookId()).size();
            if (size <= 0) {
                mDb.deleteBookInfo(bookInfo.getBookId(), bookInfo.getBookType());
                mBookInfoList.remove(bookInfo);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page view that onResume opened.
        MobclickAgent.onPageEnd("MyBookFragment"); //统计页面
    }
}
