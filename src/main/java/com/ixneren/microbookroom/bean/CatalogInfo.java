/*
 * Describes one table-of-contents entry of a book: its id, the bookId it belongs to, its level,
 * its name, and a ZLTextMark that locates it in the text. It is a plain serializable bean with
 * accessors and a toString for logging.
 */
package com.ixneren.microbookroom.bean;

import java.io.Serializable;

import org.geometerplus.zlibrary.text.model.ZLTextMark;

public class CatalogInfo implements Serializable {

    private static final long serialVersionUID = 7299340480629238894L;


    private int catalogId;// 目录ID
    private String bookId;
    private String catalogName;// 一级目录名称；二级目录编号
    /**
     * Tells first-level entries from second-level ones, which decides whether catalogName holds a
     * name or a number.
     */
    private int level;
    /**
     * This field is not transient, so serializing a CatalogInfo serializes the mark as well.
     */
    private ZLTextMark catalogMark;

    public int getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ZLTextMark getCatalogMark() {
        return catalogMark;
    }

    public void setCatalogMark(ZLTextMark catalogMark) {
        this.catalogMark = catalogMark;
    }

    @Override
    public String toString() {
        return "Catalog{" +
                "catalogId=" + catalogId +
                ", bookId=" + bookId +
                ", catalogName='" + catalogName + '\'' +
                ", level=" + level +
                ", catalogMark=" + catalogMark +
                '}';
    }
}
