/*
 * Describes one book on the shelf, adding shelf position, reading progress, display details and
 * the chapter list to the download fields inherited from DownloadInfo. Most members are plain
 * accessors. The logic lies in equality, which uses only the inherited bookId, and in
 * getBookDecPath. That method builds a file path under BookUtils.getDecDir from the book id and
 * the extension of the stored book path, then passes both paths to encryption.dec when that file
 * is missing. The cover Bitmap is transient, so a deserialized copy comes back without it and it
 * must be set again.
 */
package com.ixneren.microbookroom.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixneren.encryption;
import com.ixneren.microbookroom.utils.BookUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class BookInfo extends DownloadInfo implements Serializable {

    /**
     * A fixed value lets saved copies deserialize without a UID mismatch, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 8300063203256887177L;
    /**
     * 在书架中对应的编号
     */
    private int id;
    /**
     * 在对应书架中的排序编号。升序排列
     */
    private int catalogId;
    /**
     * 最近阅读的章节编号（不是章节Id）
     */
    private long recentNo;
    /**
     * 书籍类型。见（{@link com.ixneren.microbookroom.utils.BookUtils.BookType}）
     */
    private int bookType;
    /**
     * 文件下载大小
     */
    private long downloadSize;
    /**
     * 封面对应的Bitmap
     */
    private transient Bitmap thumb;

    private String author;
    /**
     * 图书描述
     */
    private String intro;
    /**
     * 书籍阅读人数
     */
    private int readNum;
    /**
     * 千人阅读次数
     */
    private int readNumPer;
    /**
     * 图书信息是否存在
     */
    private boolean mIsBookInfoExist;

    /**
     * Holds Chapter objects, which are DownloadInfo entries themselves. The setter stores the list
     * reference and the getter returns it, so callers share one list.
     */
    private List<Chapter> chapters;
    /**
     * 是否在下载管理中显示
     */
    private boolean isShowDownloadMng = false;
    /**
     * 解密后的文件路径
     */
    private String bookDecPath;

    private String curChapterId;//当前阅读章节ID

    private String bookKind;//书籍类型

    private String bookFrom;//书籍来源

    /**
     * 书籍下载路径
     */
    private String bookDownloadURL;



    public String getBookDownloadURL() {
        return bookDownloadURL;
    }

    public void setBookDownloadURL(String bookDownloadURL) {
        this.bookDownloadURL = bookDownloadURL;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getBookKind() {
        return bookKind;
    }

    public void setBookKind(String bookKind) {
        this.bookKind = bookKind;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRecentNo() {
        return recentNo;
    }

    public void setRecentNo(long recentNo) {
        this.recentNo = recentNo;
    }

    /**
     * Equality is by bookId, and hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BookInfo) {
            BookInfo temp = (BookInfo) o;
            // Compares only bookId, so two entries whose bookId is null count as equal. A Chapter
            // is never equal to a BookInfo, because it fails the instanceof test.
            return Objects.equals(temp.getBookId(), getBookId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null bookId hashes to 0, which matches the way equals treats null ids.
        return Objects.hashCode(getBookId());
    }


    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }


    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    public int getReadNumPer() {
        return readNumPer;
    }

    public void setReadNumPer(int readNumPer) {
        this.readNumPer = readNumPer;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    public int getBookType() {
        return bookType;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public boolean isBookInfoExist() {
        return mIsBookInfoExist;
    }

    public void setBookInfoExist(boolean bookInfoExist) {
        this.mIsBookInfoExist = bookInfoExist;
    }

    /**
     * This pair uses the class's own downloadSize field, so the field declared in DownloadInfo
     * stays at its default 0 for every BookInfo.
     */
    @Override
    public long getDownloadSize() {
        return downloadSize;
    }

    @Override
    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public boolean isShowDownloadMng() {
        return isShowDownloadMng;
    }

    public void setShowDownloadMng(boolean showDownloadMng) {
        isShowDownloadMng = showDownloadMng;
    }

    /**
     * Resolves the path once and caches it in bookDecPath. Later calls reuse it even if bookId or
     * the book path has changed since.
     */
    public String getBookDecPath(Context context) {
        if (TextUtils.isEmpty(bookDecPath)) {
            String bookpath = getBookPath();
            // Example: with bookId 42 and book path /data/b/abc.epub, the cached path becomes
            // <decDir>/42.epub. The extension runs from the last dot anywhere in the path, so a
            // path with no dot makes substring(-1) throw, and a null path throws on lastIndexOf.
            bookDecPath = BookUtils.getDecDir(context) + File.separator + getBookId() + bookpath.substring(bookpath.lastIndexOf("."));
        }
        File f = new File(bookDecPath);
        // Only an absent file triggers encryption.dec, so a file already at that path is returned
        // as is, with no check of its content.
        if (!f.exists()) {
            encryption.dec(getBookPath(), bookDecPath);
        }
        return bookDecPath;
    }

    public String getCurChapterId() {
        return curChapterId;
    }

    public void setCurChapterId(String curChapterId) {
        this.curChapterId = curChapterId;
    }



    @Override
    public String toString() {
        // downloadSize is printed twice, once from the field and once through the getter, and both
        // give the same value here. The mHandler entry shows the transient handler, which is null
        // after deserialization.
        return "BookInfo{" +
                "id=" + id +
                ", catalogId=" + catalogId +
                ", recentNo=" + recentNo +
                ", bookType=" + bookType +
                ", downloadSize=" + downloadSize +
                ", thumb=" + thumb +
                ", author='" + author + '\'' +
                ", intro='" + intro + '\'' +
                ", readNum=" + readNum +
                ", readNumPer=" + readNumPer +
                ", mIsBookInfoExist=" + mIsBookInfoExist +
                ", chapters=" + chapters +
                ", isShowDownloadMng=" + isShowDownloadMng +
                ", bookDecPath='" + bookDecPath + '\'' +
                ", curChapterId='" + curChapterId + '\'' +
                ", bookKind='" + bookKind + '\'' +
                ", from='" + bookFrom + '\'' +
                ", bookDownloadURL='" + bookDownloadURL + '\'' +
                ", bookId='" + getBookId() + '\'' +
                ", bookName='" + getBookName() + '\'' +
                ", mTag='" + getTag() + '\'' +
                ", requestServerPath='" + getRequestServerPath() + '\'' +
                ", fileSize='" + getFileSize() + '\'' +
                ", downloadSize='" + getDownloadSize() + '\'' +
                ", sessionId='" + getSessionId() + '\'' +
                ", mIsFileExist='" + isFileExist() + '\'' +
                ", mHandler='" + getHandler() + '\'' +
                ", isTry='" + isTry() + '\'' +
                ", mDownloadUrl='" + getDownloadUrl() + '\'' +
                ", mBookInfoUrl='" + getBookInfoUrl() + '\'' +
                ", mBookPath='" + getBookPath() + '\'' +
                ", mBookCoverUrl='" + getBookCoverUrl() + '\'' +
                ", mCookieInfo='" + getCookieInfo() + '\'' +
                '}';
    }
}
