/*
 * Records one chapter heading of a book together with the reading position around it: line and
 * character counts at the chapter start, totals for the chapter, and its page count. Apart from
 * the accessors, it defines a toString for logging and an equality that looks only at
 * catalogueTitle. bookId is an int here, while DownloadInfo keeps its bookId as a String.
 */
package com.ixneren.microbookroom.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * The fixed serialVersionUID lets a saved copy read back as long as the set of fields stays
 * compatible.
 */
public class TitleInfo implements Serializable {

    private static final long serialVersionUID = 1341318892211917276L;
    private int titleID;// 此章ID
    private String bookShortName;
    private String bookName;
    private int bookId;// 对应书ID
    private String catalogueTitle;// 章标题

    private int currentLineNum;// 本章头位置的本章总行数
    private int totalLength;//本章所有字数
    private int totalPages;// 本章总页数
    private int totalLineNum;// 本章总行数(最后一页至头的本章总行数)
    private int currentLength;// 本章头位置的本章已读字数
    private int level;// 段落级别
    private int posTag;// 段落/章

    public int getTitleID() {
        return titleID;
    }

    public void setTitleID(int titleID) {
        this.titleID = titleID;
    }

    public String getBookShortName() {
        return bookShortName;
    }

    public void setBookShortName(String shortName) {
        this.bookShortName = shortName;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getCatalogueTitle() {
        return catalogueTitle;
    }

    public void setCatalogueTitle(String catalogueTitle) {
        this.catalogueTitle = catalogueTitle;
    }

    public int getCurrentLineNum() {
        return currentLineNum;
    }

    public void setCurrentLineNum(int currentLineNum) {
        this.currentLineNum = currentLineNum;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalLineNum() {
        return totalLineNum;
    }

    public void setTotalLineNum(int totalLineNum) {

        this.totalLineNum = totalLineNum;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPosTag() {
        return posTag;
    }

    public void setPosTag(int posTag) {
        this.posTag = posTag;
    }

    @Override
    public String toString() {
        // The posTag field is printed under the label positionTag.
        return "TitleInfo{" +
                "titleID=" + titleID +
                ", bookShortName='" + bookShortName + '\'' +
                ", bookName='" + bookName + '\'' +
                ", bookId=" + bookId +
                ", catalogueTitle='" + catalogueTitle + '\'' +
                ", currentLineNum=" + currentLineNum +
                ", totalLength=" + totalLength +
                ", totalPages=" + totalPages +
                ", totalLineNum=" + totalLineNum +
                ", currentLength=" + currentLength +
                ", level=" + level +
                ", positionTag=" + posTag +
                '}';
    }

    /**
     * Equality compares only catalogueTitle, so chapters with the same title are equal even across
     * books; hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        // Any object that is not a TitleInfo, null included, returns false before any title is
        // compared.
        if (!(o instanceof TitleInfo))
            return false;
        TitleInfo other = (TitleInfo) o;
        // Example: if two books each have a chapter with the same title text, those two objects
        // are equal, so a HashSet keeps only one of them. Two entries whose title is null are also
        // equal.
        return Objects.equals(catalogueTitle, other.getCatalogueTitle());
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal objects share a hash. A null title hashes
        // to 0.
        return Objects.hashCode(catalogueTitle);
    }
}
