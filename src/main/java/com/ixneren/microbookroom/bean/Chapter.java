/*
 * Describes one chapter, including audio chapters, and reuses the download fields of DownloadInfo.
 * Besides the accessors, it resolves a per-chapter file path named after chapterId in the same way
 * BookInfo does for books. It also maps the JSON key audioFileEnAddrCode onto the download URL and
 * defines equality by chapterId alone.
 */
package com.ixneren.microbookroom.bean;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.ixneren.encryption;
import com.ixneren.microbookroom.utils.BookUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * 书籍章节信息
 *
 */
public class Chapter extends DownloadInfo implements Serializable {

    private static final long serialVersionUID = 4532651150699488990L;

    private int id;// 对应书籍的id
    private String chapterId;// 章节id
    /**
     * Starts as an empty string, so getChapterName returns "" rather than null until a value is
     * set.
     */
    private String chapterName = "";// 章节名称
    private String chapterDecPath;// 章节解密后的路径

    private long playnum;//章节听书次数

    private boolean mIsChapterInfoExist;// 是否存在本章节的信息
    /**
     * 是否被选中（用于音频下载）
     */
    private boolean isChecked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public boolean isChapterInfoExist() {
        return mIsChapterInfoExist;
    }

    public void setChapterInfoExist(boolean isChapterInfoExist) {
        this.mIsChapterInfoExist = isChapterInfoExist;
    }

    /**
     * Caches the path after the first call. Example: chapterId c7 with book path /data/b/ch.mp3
     * gives <decDir>/c7.mp3. A book path with no dot makes substring(-1) throw. encryption.dec
     * runs only when that file is absent.
     */
    public String getChapterDecPath(Context context) {
        if (TextUtils.isEmpty(chapterDecPath)) {
            String bookpath = getBookPath();
            chapterDecPath = BookUtils.getDecDir(context) + File.separator + chapterId + bookpath.substring(bookpath.lastIndexOf("."));
        }
        File f = new File(chapterDecPath);
        if (!f.exists()) {
            encryption.dec(getBookPath(), chapterDecPath);
        }
        return chapterDecPath;
    }

    public long getPlaynum() {
        return playnum;
    }

    public void setPlaynum(long playnum) {
        this.playnum = playnum;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Makes fastjson fill the download URL from the JSON key audioFileEnAddrCode when it parses
     * into a Chapter. The setter writes the protected field directly, which has the same effect as
     * the inherited setter.
     */
    @JSONField(name = "audioFileEnAddrCode")
    @Override
    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    /**
     * Equality is by chapterId, and hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Chapter)
            return Objects.equals(chapterId, ((Chapter) o).getChapterId());
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(chapterId);
    }

    @Override
    public String toString() {
        return "Chapter{" +
                "id=" + id +
                ", chapterId='" + chapterId + '\'' +
                ", chapterName='" + chapterName + '\'' +
                ", chapterDecPath='" + chapterDecPath + '\'' +
                ", playnum=" + playnum +
                ", mIsChapterInfoExist=" + mIsChapterInfoExist +
                ", isChecked=" + isChecked +
                '}';
    }
}
