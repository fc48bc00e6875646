/*
 * Holds the fixed web endpoints and request constants used to reach the book and audio services.
 * Values with %s or %d placeholders are templates to fill with String.format. The others are bases
 * that ids or paths are appended to.
 */
package com.ixneren.microbookroom.utils;

public class WebParams {
	
	public static final String URL_INDEX = "http://index.reader.example/index.php/book/index/";
	/**
	 * Same value as URL_INDEX.
	 */
	public static final String URL_PERSONAL = "http://index.reader.example/index.php/book/index/";
	public static final String URL_CATALOG = "http://portal.shelf.example/interface/abookshelf/book/classify"; //书城分类查询
	public static final String URL_SEARCH = "http://portal.shelf.example/interface/abookshelf/book/search";//书城搜索
	public static final String URL_ADD_MESSAGE = "http://portal.shelf.example/interface/abookshelf/addmessage.jsps"; //留言
	public static final String URL_ABOUT_US = "http://portal.shelf.example/interface/aboutus.html";
	public static final String URL_CONTACT_US = "http://portal.shelf.example/interface/contactus.html";
	public static final String URL_UPDATE = "http://portal.shelf.example/interface/update.html";
	public static final String URL_APK = "http://update.shelf.example/android/apk/app_latest.apk";
	public static final String URL_CHECKVERSION = "https://app.shelf.example/version-android.json";
	public static final String URL_RANK = " http://portal.shelf.example/interface/abookshelf/book/ranking";
	/**
	 * Ends with bid=, so a book id is concatenated directly after it.
	 */
	public static final String URL_READ = "http://chapter.reader.example/index.php/book/chapter/bid=";
	public static final String YUN_BOOK_DOWNLOAD_URL = "http://www.shelf.example/interface/abookshelf/book/%s/download"; //下载图书初次接口
	/**
	 * Takes two %s placeholders, filled in order by String.format.
	 */
	public static final String YUN_TING_DOWNLOAD_URL = "http://www.shelf.example/interface/abookshelf/audio/%s/download/%s"; //下載聽書初次接口
	public static final String YUN_BOOKINFO_DOWNLOAD_URL = "http://www.shelf.example/interface/abookshelf/book/%s/detail";  //下载图书详细接口
	public static final String YUN_TINGINFO_DOWNLOAD_URL = "http://www.shelf.example/interface/abookshelf/audio/%s/detail"; //下載聽書詳细接口
	public static final String YUN_BOOKINFO_DOWNLOAD_HIGH_URL = "http://portal.shelf.example/interface/abookshelf/book/%s/detail";
	public static final String URL_LOGOUT = "http://portal.shelf.example/interface/abookshelf/logout.jsps";

	/**
	 * Not final, so this and DOWNLOAD_FROMYUN_URL can be reassigned at runtime, and every later
	 * reader sees the new value.
	 */
	public static String GET_BOOKINFO_FROMYUN_URL="http://cloud.shelf.example/book/info/";
	public static String DOWNLOAD_FROMYUN_URL="http://yun.bookhub.example/download/";
	/**
	 * Has no scheme and no subdomain, so unlike URL_DOWNLOADBOOK_HEAD it is a fragment rather than
	 * a complete URL.
	 */
	public static final String URL_DOWNLOADTINGBOOK_INDEX = "shelf.example/interface/abookshelf/audio/";
	public static final String URL_DOWNLOADBOOK_INDEX = "shelf.example/interface/abookshelf/book/";
	public static final String URL_DOWNLOADBOOK_HEAD = "http://portal.shelf.example/interface/abookshelf/book/";
	public static final String URL_DOWNLOADBOOK_LOW = "http://www.shelf.example/interface/abookshelf/book/";
	public static final String URL_DOWNLOADAUDIO_HEAD = "http://portal.shelf.example/interface/abookshelf/audio/";
	public static final String SESSION_CHUPING = "session_chuping";
	public static final String REQUEST_GET = "GET";
	public static final String REQUEST_POST = "POST";
	/**
	 * Not final. The template takes a session id string, a book id string and an integer book
	 * type, in that order. String.format must get an integer value for %d or it throws
	 * IllegalFormatConversionException.
	 */
	public static String URL_VIEWBOOKINFO="http://portal.shelf.example/book/bookshelf/viewBookInfo.jsps?jsessionId=%s&bookId=%s&bookType=%d";
}
