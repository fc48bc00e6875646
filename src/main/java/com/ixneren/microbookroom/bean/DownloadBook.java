/*
 * Holds the result of a book download request: a success flag, a ResultBean with pdf, epub and txt
 * addresses, and a BookInfoBean with book details. Its fields mirror part of
 * BookInfoFromLowSource, but the types are separate and cannot be used in place of each other.
 */
package com.ixneren.microbookroom.bean;

/**
 * 从低网下载图书对应返回的结果
 *
 */
public class DownloadBook {

    public boolean success;
    public ResultBean result;
    public BookInfoBean object;

    public static class ResultBean {
        public String pdf;
        public String epub;
        public String txt;
    }

    public static class BookInfoBean {

        public String id;
        public String name;
        public String author;
        public String intro;
        public String sortId;
        public String publisher;
        public String isbn;
        public int pdfPages;
        public int txtPages;
        public int jpgPages;
        public int userRange;
        public String bookNumber;
        public int state;
        public String picPathAddress;
        public String bookUrl;
        public String fileName;
        public String picPath;
    }
}
