/*
 * Holds the response to a book information request. It has a success flag, a ResultBean with one
 * download address for each of the pdf, epub and txt formats, and a BookInfoLowSource with the
 * book's descriptive data. The classes hold public fields only, with no logic.
 */
package com.ixneren.microbookroom.bean;

/**
 * 从低网获取图书信息对应的实体
 *
 */
public class BookInfoFromLowSource {

    /**
     * 响应结果
     */
    public boolean success;
    /**
     * 文件地址下载列表
     */
    public ResultBean result;
    /**
     * 图书信息对象
     */
    public BookInfoLowSource object;

    /**
     * Each format has its own field, so a caller reads the one that matches the format it wants.
     */
    public static class ResultBean {
        /**
         * pdf格式文件下载地址
         */
        public String pdf;
        /**
         * epub格式文件下载路径
         */
        public String epub;
        /**
         * txt格式文件下载地址
         */
        public String txt;
    }

    /**
     * Flags such as isNew and isRecommend are Strings, not booleans, and dates such as
     * creationTime and publishDate are Strings as well, so any comparison or parsing falls to the
     * caller.
     */
    public static class BookInfoLowSource {
        /**
         * 图书Id
         */
        public String id;
        /**
         * 图书名称
         */
        public String name;
        /**
         * 作者
         */
        public String author;
        public String creationTime;
        /**
         * 图书状态
         */
        public int state;
        /**
         * 图书描述（简介）
         */
        public String intro;
        /**
         * 出版商
         */
        public String publisher;
        public String isbn;
        /**
         * pdf格式文件页码数
         */
        public int pdfPages;
        /**
         * txt格式文件页码数
         */
        public int txtPages;
        public int jpgPages;
        public int userRange;
        public String bookNumber;
        public String assetsId;
        public String bookSelfSortName;
        public String levelId;
        public String firstLetter;
        public String categoryIdZt;
        public String categoryIdZtCode;
        public String onshelfTime;
        public String isNew;
        public String sortCode;
        public String from;
        public String picPath;
        public String score;
        public String bookUrl;
        /**
         * 图书封面下载路径
         */
        public String picPathAddress;
        public String isRecommend;
        public int bookCurrency;
        public String fileName;
        public String period;
        public String publishDate;
        public String dueDate;
    }
}
