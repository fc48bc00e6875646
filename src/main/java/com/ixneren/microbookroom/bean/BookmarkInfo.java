/*
 * Holds one bookmark: its id, display name, page number and the id of its book, with plain getters
 * and setters.
 */
package com.ixneren.microbookroom.bean;

/**
 * 书签信息（BookMarkInfo 表的一行）
 */
public class BookmarkInfo {

	private int markId;// 书签id
	private String markName;// 书签名称
	/**
	 * MuPDFActivity writes a one-based page here: its current zero-based page plus one.
	 */
	private int pageNum;// 书签所在页码
	private String bookId;// 对应书籍的id

	public int getMarkId() {
		return markId;
	}

	public void setMarkId(int markId) {
		this.markId = markId;
	}

	public String getMarkName() {
		return markName;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
}
