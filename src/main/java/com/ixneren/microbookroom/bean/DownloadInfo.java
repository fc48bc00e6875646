/*
 * Carries the state of one download and is the base of both BookInfo and Chapter. It holds ids and
 * a name, server and URL fields, the local file path, sizes, a flag for whether the file exists,
 * and an xUtils HttpHandler with its state. The class only stores values, and whatever starts or
 * tracks a download sets them through the accessors. mState starts at WAITING and the handler is
 * transient, so a deserialized entry keeps its state but has no handler until one is set again.
 */
package com.ixneren.microbookroom.bean;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.Serializable;

/**
 * 下载信息类
 *
 */
public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = -5154838084573993282L;

    private String bookId;
    private String bookName;
    private String mTag;
    private String requestServerPath;

    /**
     * fileSize and downloadSize are independent longs, and nothing here keeps downloadSize at or
     * below fileSize.
     */
    private long fileSize;
    private long downloadSize;
    private String sessionId;
    /**
     * 文件是否存在的标记
     */
    private boolean mIsFileExist;
    private transient HttpHandler<File> mHandler;
    /**
     * Defaults to WAITING, so an entry that no download has touched reports waiting rather than
     * null.
     */
    private HttpHandler.State mState = HttpHandler.State.WAITING;
    private boolean isTry;

    /**
     * 下载的链接，音频和书籍不同
     */
    protected String mDownloadUrl;
    /**
     * 获取音频信息的链接
     */
    private String mBookInfoUrl;
    /**
     * 下载后在本地的路径
     */
    private String mBookPath;
    /**
     * 封面下载路径
     */
    private String mBookCoverUrl;

    private String mCookieInfo;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getRequestServerPath() {
        return requestServerPath;
    }

    public void setRequestServerPath(String requestServerPath) {
        this.requestServerPath = requestServerPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * BookInfo overrides this pair with its own field, so for a BookInfo this field is not used.
     */
    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public boolean isFileExist() {
        return mIsFileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.mIsFileExist = fileExist;
    }

    public HttpHandler<File> getHandler() {
        return mHandler;
    }

    public void setHandler(HttpHandler<File> handler) {
        this.mHandler = handler;
    }

    public HttpHandler.State getState() {
        return mState;
    }

    public void setState(HttpHandler.State state) {
        this.mState = state;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * Chapter overrides this setter to map a different JSON key. Because mDownloadUrl is
     * protected, the override can write the field directly.
     */
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public String getBookInfoUrl() {
        return mBookInfoUrl;
    }

    public void setBookInfoUrl(String bookInfoUrl) {
        mBookInfoUrl = bookInfoUrl;
    }

    public String getBookPath() {
        return mBookPath;
    }

    public void setBookPath(String bookPath) {
        mBookPath = bookPath;
    }

    public String getBookCoverUrl() {
        return mBookCoverUrl;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        mBookCoverUrl = bookCoverUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getCookieInfo() {
        return mCookieInfo;
    }

    public void setCookieInfo(String cookieInfo) {
        this.mCookieInfo = cookieInfo;
    }

    public boolean isTry() {
        return isTry;
    }

    public void setTry(boolean aTry) {
        isTry = aTry;
    }
}
