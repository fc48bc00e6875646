/*
 * Holds the app's shared constants, mutable screen metrics and static helpers for cover sizing,
 * storage paths, network checks, preferences, dialogs and sharing. The cover helpers derive their
 * size from SCREEN_WIDTH, so it must be assigned before getBookCoverWidth, getBookCoverHeight,
 * isCoverLarge or getCompressedThumb give a nonzero size. The first positive size is then cached
 * in the DEFAULT_BOOKCOVER fields. Path helpers build locations under the external storage root
 * from getSDCardPath and create missing directories as a side effect. getPdfBookSize does blocking
 * HTTP on the calling thread, and isFastDoubleClick keeps one timestamp shared by every caller.
 */
package com.ixneren.microbookroom.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.Chapter;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstantUtil {
	
	public static final String TAG = "microbookroom";

	/**
	 * Holds no scheme; setShareContent prefixes "http:" before appending a path to it.
	 */
	public static final String BASE_URL_WITH_APP = "//app99.bookhub.example/";
	
	public static final String YUN_BASE_URL = "http://yun.library.example/";
	
	public static final String KEY_CONTENTDISPOSITION = "contentDisposition";
	public static final String KEY_BOOKTYPE = "booktype";
	public static final String KEY_BOOKID = "id";
	public static final String KEY_BOOKNAME = "name";
	public static final String KEY_BOOKAUTHOR = "bookAuther";
	public static final String KEY_BOOKTHUMB_URL = "bookThumbUrl";
	public static final String KEY_FIRST_INSTALL = "firstInstall";
	public static final String KEY_BOOKINFODATA = "bookInfoData";
	public static final String KEY_SESSION = "ixneren.login";
	public static final String KEY_CHUPING_HEADER = "security";
	/**
	 * Sent as the value of the KEY_CHUPING_HEADER request header when getPdfBookSize asks for a
	 * file length.
	 */
	public static final String VALUE_CHUPING_HEADER = "YOUR_SECURITY_HEADER_VALUE";
	public static final String KEY_EXT = "ext";
	public static final String KEY_ISTRY = "isTry";
	public static final String KEY_SERVER_URL = "serverUrl";
	
	public static final String SETTING_DOWNLOAD_TYPE_MOBILE = "download_type_mobile";
	public static final String SHAREDPREFERENCES_NAME = "microbookroom";

	/** 图书缓存路径 */
	public static final String BOOK_STORAGE_PATH = "MicrobookRoom/Books";
	public static final String TINGBOOK_STORAGE_PATH = "MicrobookRoom/Tings";
	/** 封面缓存路径 */
	public static final String BOOKCOVER_STORAGE_PATH = "MicrobookRoom/Covers/";
	public static final String LOCAL_DOWNLOAD_KEY = "download.aspx?";
	public static final int MAX_THREAD_NUMBER = 8;
	public static final int REQUEST_WIFI_SET_CODE = 2;
	public static final String ENCODING = "UTF-8";
	public static final String ACTION_BOOKINFO_DOWNLOAD_COMPLETE = "microbookroom.action.BOOKINFOCOMPLETE";
	public static final String SYSTEM_DEFAULT_FONT = "Droid Sans Fallback";
	public static final String SYSTEM_DEFAULT_FONT_HIGHER = "Roboto";
	public static final String HTC_DEFAULT_FONT = "DFHeiAW5-A";
	public static final String DEFAULT_FONT = "ETrump QiHei";

	/** 屏幕宽高 */
	public static int SCREEN_WIDTH;
	/**
	 * Nothing in this class assigns the screen fields, so they start at 0; only SCREEN_WIDTH is
	 * read here, by getBookCoverWidth.
	 */
	public static int SCREEN_HEIGHT;

	public static float SCREEN_DENSITY;
	public static int SCREEN_DENSITYDPI;
	/** 图书内容列表显示模式 */
	public static final int VIEW_MODE_GRID = 0;
	public static final int VIEW_MODE_LIST = 1;
	public static final int TAB_DIRECTORYS = 11;
	public static final int TAB_BOOKMARKS = 12;
	public static final int DIALOG_CHAPTER_SELECTED = 1;
	/**
	 * Book type codes are compared with BookInfo.getBookType(); only BOOK_TYPE is tested here, in
	 * setShareContent, and every other value takes its non-book branch.
	 */
	public static final int BOOK_TYPE = 0;
	public static final int TING_BOOK_TYPE = 1;
	public static final int LOCAL_BOOK_TYPE = 6;
	public static final int LOCAL_TING_BOOK_TYPE = 7;
	public static final int COMIC_BOOK_TYPE = 2;
	
	/**
	 * Cover size cache filled lazily by getBookCoverWidth and getBookCoverHeight; once positive, a
	 * value stays fixed even if SCREEN_WIDTH later changes.
	 */
	public static int DEFAULT_BOOKCOVER_WIDTH;
	public static int DEFAULT_BOOKCOVER_HEIGHT;
	public static final String WEBVIEW_KEY = "webView";
	
	public static final int LOCALVIEW_BOOK = 0;
	public static final int WEBVIEW_ONLINEBOOKSTORE = 1;
	public static final int WEBVIEW_PERSONALCENTER = 2;
	
	public static String UMSHARE_EVENTID = "shareEvent";
	public static String UMTHEMESELECT_EVENTID = "themeSelectEvent";
	public static String UMFLIPEFFECT_EVENTID = "flipEffectEvent";
	public static String UMDOWNLOAD_EVENTID = "downloadEvent";
	
	/**
	 * Time of the last click accepted by isFastDoubleClick; being static, it is shared by all
	 * callers.
	 */
	private static long mLastClickTime;  
	
	/**书封面默认宽度为屏幕宽度的1/4大小，高度为宽度的1.4倍*/
	public static int getBookCoverWidth(){
		// Computed only once SCREEN_WIDTH is known: a 1080 pixel wide screen gives a cover width
		// of 270. While SCREEN_WIDTH is still 0 the method returns 0 and caches nothing.
		if(DEFAULT_BOOKCOVER_WIDTH <= 0 && SCREEN_WIDTH > 0){
			DEFAULT_BOOKCOVER_WIDTH = SCREEN_WIDTH / 4;
		}
		return DEFAULT_BOOKCOVER_WIDTH;
	}
	
	public static int getBookCoverHeight(){
		// With width 270 this gives (int)(270 * 1.4) = 378. If the width is still 0 the result is
		// 0, and the <= 0 test recomputes it on the next call instead of keeping it.
		if(DEFAULT_BOOKCOVER_HEIGHT <= 0){
			DEFAULT_BOOKCOVER_HEIGHT = (int) (getBookCoverWidth() * 1.4);
		}
		return DEFAULT_BOOKCOVER_HEIGHT;
	}
	
	/**判断封面图片是否超过封面大小*/
	public static boolean isCoverLarge(Bitmap cover){
		int bmWidth = cover.getWidth();
		int bmHeight = cover.getHeight();
		int newWidth = getBookCoverWidth();
		int newHeight = getBookCoverHeight();
		
		// Exceeding either dimension is enough, so a 200x400 image counts as large against a
		// 270x378 cover even though it is narrower.
		return (bmWidth > newWidth || bmHeight > newHeight);
	}
	
	/**压缩封面图片*/
	public static Bitmap getCompressedThumb(Bitmap oldSource){
		int bmWidth = oldSource.getWidth();
		int bmHeight = oldSource.getHeight();
		int newWidth = getBookCoverWidth();
		int newHeight = getBookCoverHeight();
		
		Log.e("ltt", "bm oldsize===>" + bmWidth + ", " + bmHeight + ", newsize===>" 
				+ newWidth + ", " + newHeight);
		
        // Uses the smaller of the two ratios so the whole image fits inside the cover box with its
        // aspect ratio kept. For a 540x600 bitmap and a 270x378 cover, widthScale is 0.5 and
        // heightScale 0.63, so the thumb is 270x300. Images smaller than the box get a ratio above
        // 1 and are enlarged.
        float widthScale = (float) newWidth / bmWidth;
        float heightScale = (float) newHeight / bmHeight;
        float scale = widthScale > heightScale ? heightScale : widthScale;
        newWidth = (int) (bmWidth * scale);
        newHeight = (int) (bmHeight * scale);
        
        Log.e("ltt", "widthScale===>" + widthScale + ", " + heightScale + ", scale===>" + scale 
        		+ ", newsize--->" + newWidth + ", " + newHeight);
        
        // Because the target size already has the source's aspect ratio, the center crop done by
        // extractThumbnail has little or nothing to cut and mainly rescales.
        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(oldSource, newWidth, newHeight);
        
        return thumbBitmap;
	}

	/**
	 * Returns the builder without showing it so callers can add buttons; the message is set only
	 * when it is non-null and non-empty.
	 */
	public static AlertDialog.Builder createAlertDialog(Context ctx, int icon,
			String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setIcon(icon)
				.setTitle(title);
		if (message != null && !"".equals(message)) {
			builder.setMessage(message);
		}
		return builder;
	}

	/**
	 * 获取pdf图书的大小
	 * 
	 * @param bookId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static long getPdfBookSize(String bookId) throws IOException,
			JSONException {
		// -1 is returned for any non-200 response and for a reported length of zero or less, so
		// callers test for -1. Network failures and malformed JSON still throw.
		long pdfFileSize = -1l;
		URL httpURL = new URL(ConstantUtil.YUN_BASE_URL + "book/length/"
				+ bookId);
		HttpURLConnection httpConnection = (HttpURLConnection) httpURL
				.openConnection();
		// Can block up to 5 seconds to connect and 10 seconds per read, so this belongs off the UI
		// thread.
		httpConnection
				.setConnectTimeout(5000);
		httpConnection.setReadTimeout(10000);
		httpConnection.setRequestProperty("Charset",
				ConstantUtil.ENCODING);
		httpConnection.setRequestProperty(
				ConstantUtil.KEY_CHUPING_HEADER,
				ConstantUtil.VALUE_CHUPING_HEADER);
		int responseStatus = httpConnection.getResponseCode();
		if (responseStatus == HttpURLConnection.HTTP_OK) {
			InputStream inputStream = httpConnection.getInputStream();
			byte[] tmpBytes = new byte[1024];
			int len = 0;
			StringBuilder stringBuilder = new StringBuilder();
			// Reads the whole body into one string before parsing; the body must be a JSON object
			// carrying a fileLength field.
			while ((len = inputStream.read(tmpBytes)) != -1) {
				String str = new String(tmpBytes, 0, len);
				stringBuilder.append(str);
			}
			inputStream.close();
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			String result = new String(stringBuilder);
			JSONObject joo = new JSONObject(result);
			// getLong throws JSONException when fileLength is missing or not numeric.
			pdfFileSize = joo.getLong("fileLength");
			if (pdfFileSize <= 0) {
				pdfFileSize = -1l;
			}
		}
		return pdfFileSize;
	}
	
	/**
	 * A click is fast when it comes less than 2000 ms after the last accepted click. Fast clicks
	 * do not move the timestamp, so with an accepted click at 0, taps at 1000 and 1900 are
	 * rejected and one at 2100 is accepted.
	 */
	public static boolean isFastDoubleClick() {  
        long time = System.currentTimeMillis();  
        long timeD = time - mLastClickTime;  
        // A timeD of 0 or below, from the same millisecond or a clock set backwards, counts as a
        // new click and resets the timestamp. The first call always passes because mLastClickTime
        // starts at 0.
        if ( 0 < timeD && timeD < 2000) {     
            return true;     
        }     
        mLastClickTime = time;     
        return false;     
	}
	
	/***
	 * 获取SDCard的目录路径功能
	 * @return
	 */
	public static String getSDCardPath() {
		// Stays null unless the storage state is exactly MEDIA_MOUNTED, so read-only mounted
		// storage also gives null.
		String sdcardPath = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			sdcardPath = sdcardDir.getAbsolutePath();
		}
		return sdcardPath;
	}
	
	/**
	 * Returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI or TYPE_MOBILE, or null when
	 * there is no active network; that is why the result is a boxed Integer.
	 */
	public static Integer getActiveNetworkType(Context context) {
		Integer networkType = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				networkType = networkInfo.getType();
			}
		}
		return networkType;
	}
	
    /**
     * A null context or no active network gives false. Otherwise the answer comes from
     * NetworkInfo.isAvailable(), which reports availability rather than an established connection.
     */
    public static boolean isNetworkConnected(Context context) {
    	boolean isConnected = false;
    	if(context != null){
    		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    		if(networkInfo != null){
    			isConnected = networkInfo.isAvailable();
    		}
    	}
		return isConnected;
    }
	
	/**
	 * True only when Wi-Fi is enabled, a MAC address is reported and the SSID contains the fixed
	 * name in any letter case. The substring test also matches an SSID wrapped in quotes.
	 */
	public static boolean isWeishufang(Context context){
		boolean result = false;
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			if(wifiInfo.getMacAddress() != null){
				String ssid = wifiInfo.getSSID().toLowerCase();
				String targetSsid = "weishufang".toLowerCase();
				if(ssid.indexOf(targetSsid) >= 0){
					result = true;
				}
			}else{
				Log.e("ltt", "wifi mac null");
			}
		} else{
			Log.e("ltt", "wifi disabled");
		}
		
		return result;
	}
	
	/**
	 * 获取封面应该存放的路径
	 * 
	 * @param bookname
	 * @return
	 */
	public static String getCoverPath(String bookname) {
		// Creates the cover directory on demand and returns the path for bookname inside it; no
		// file is written here. File drops the trailing slash of BOOKCOVER_STORAGE_PATH, so
		// exactly one separator comes before bookname.
		File coverFilesDir = new File(getSDCardPath() + File.separator
				+ BOOKCOVER_STORAGE_PATH);
		if (!coverFilesDir.exists()) {
			coverFilesDir.mkdirs();
		}
		return coverFilesDir.getAbsolutePath() + File.separator + bookname;
	}
	
	/**
	 * 获取书封面默认存放的路径
	 * 
	 * @return
	 */
	public static String getCoverDir() {
		// Same directory as getCoverPath, created if missing and returned without a trailing
		// separator.
		File coverFilesDir = new File(getSDCardPath() + File.separator
				+ BOOKCOVER_STORAGE_PATH);
		if (!coverFilesDir.exists()) {
			coverFilesDir.mkdirs();
		}
		return coverFilesDir.getAbsolutePath();
	}
	
	/**
	 * A non-null chapter takes precedence: only the chapter file is checked and bookInfo is not
	 * read. With a null chapter, bookInfo must be non-null.
	 */
	public static boolean isBookFileExist(BookInfo bookInfo, Chapter currentPlayChapter){
		boolean bookIsExit = false;
		if (currentPlayChapter != null) {
			File chapterFile = new File(currentPlayChapter.getBookPath());
			if (chapterFile.exists()) {
				bookIsExit = true;
			}
		} else {
			File bookFile = new File(bookInfo.getBookPath());
			if (bookFile.exists()) {
				bookIsExit = true;
			}
		}
		return bookIsExit;
	}
	
	/**
	 * 图书章节存储路径
	 * @param bookId
	 * @param chapterBookName
	 * @return
	 */
	public static String getChapterStoragePath(String bookId, String chapterBookName) {
		// Chapters go under TINGBOOK_STORAGE_PATH in one subfolder per bookId. For example, bookId
		// 42 and name c1.mp3 give <sdcard>/MicrobookRoom/Tings/42/c1.mp3. The folder is created
		// here, but the file is not.
		String bookFilesDirStr = getSDCardPath() + File.separator
				+ TINGBOOK_STORAGE_PATH + File.separator + bookId;

		File bookFilesDir = new File(bookFilesDirStr);
		if (!bookFilesDir.exists()) {
			bookFilesDir.mkdirs();
		}
		return bookFilesDirStr + File.separator + chapterBookName;
	}
	
	/**
	 * commit() writes synchronously, so the value is stored when this returns; the same
	 * SHAREDPREFERENCES_NAME file is read by getPreference.
	 */
	public static void savePreference(Context context, String settingItem, boolean status){
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(settingItem, status).commit();
	}
	
	public static boolean getPreference(Context context, String settingItem){
		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Settings that were never saved read as true, so a switch such as
		// SETTING_DOWNLOAD_TYPE_MOBILE starts out enabled.
		return preferences.getBoolean(settingItem, true);
	}
	
	/**删除传入的文件夹或文件*/
	public static void deleteFileOrFolder(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else{
				// Children are deleted first because File.delete() fails on a non-empty directory.
				// listFiles() returns null on an I/O error; that case is skipped and only the
				// folder itself is tried. Delete results are not checked.
				File[] files = file.listFiles();
				if(files != null){
					for(int i = 0; i < files.length; i++){
						deleteFileOrFolder(files[i]);
					}
				}
				file.delete();
				
			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param titleText 提示框使用的主题标题
	 * @param contentText 提示框显示的文本
	 * @param confirmText 提示框确定按钮显示的文本
	 * @param cancelText 提示框取消消失显示的文本（当传入的值为空字符串时，不显示提示框的取消按钮）
	 * @param confirmListener 点击确定执行的方法
	 * @param cancelListener 点击取消执行的方法
	 * @param cancelable 是否允许取消提示框
	 */
	public static void showMyAlertDialog(Context context, String titleText, 
			String contentText, String confirmText, String cancelText,
			SweetAlertDialog.OnSweetClickListener confirmListener, SweetAlertDialog.OnSweetClickListener cancelListener, boolean cancelable){
		
		// Always a warning-style dialog; the confirm button uses confirmListener as given.
		SweetAlertDialog myAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
		               .setTitleText(titleText)
		               .setContentText(contentText)
		               .setConfirmText(confirmText)
		               .setConfirmClickListener(confirmListener);
		// cancelText must not be null because isEmpty() is called on it directly. The cancel
		// button appears only when the text is non-empty and cancelListener is non-null.
		if(!cancelText.isEmpty() && cancelListener != null){
			myAlertDialog.setCancelText(cancelText)
    		                      .showCancelButton(true)
    		                      .setCancelClickListener(cancelListener);
		}
		
		// cancelable decides whether the back key can dismiss the dialog, apart from whether a
		// cancel button is shown.
		myAlertDialog.setCancelable(cancelable);
		myAlertDialog.show();
	}
	
	/**
	 * Splits str with the regular expression, then splits each piece at "=". For "a=1&b=&c" and
	 * "&", the result maps a to 1 and both b and c to ""; "b=" yields one item because split drops
	 * trailing empty strings. A piece like "x=1=2" has three items and is skipped. Keys are
	 * trimmed but values are not, and a repeated key keeps its last value.
	 */
	public static HashMap<String, String> getBookInfoMap(String str, String regularExpression){
		HashMap<String, String> result = new HashMap<String, String>();
		
		String[] strs = str.split(regularExpression);
		for(int i = 0; i < strs.length; i++){
			String[] items = strs[i].split("=");
			if(items.length == 2){
				result.put(items[0].trim(), items[1]);
			}else if(items.length == 1){
				result.put(items[0].trim(), "");
			}
		}
		
		
		return result;
	}
	
	/**
	 * Runs getprop for one system property and returns the first output line, or null when the
	 * command cannot be started or prints nothing.
	 */
	public static String getSystemProperty() {
		String line = null;
		BufferedReader reader = null;
		Process p = null;
		String prop = "getprop ro.miui.ui.version.name";
		try {
			p = Runtime.getRuntime().exec(prop);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (p != null) {
				// The process is destroyed in finally, whether or not reading succeeded.
				p.destroy();
			}
		}
		return line;
	}
	
	/**
	 * Builds one title, text and target link from bookInfo, then registers identical content with
	 * the same cover image on the controller for five share targets, after setting a Sina SSO
	 * handler.
	 */
	public static void setShareContent(Context context, UMSocialService mController, BookInfo bookInfo){
		// 配置SSO
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		
		String string = "";
    	String url = "";
    	String title = "";
    	
    	title = "\u597d\u4e66\u63a8\u8350\uff1a" + bookInfo.getBookName();

		// Only BOOK_TYPE links to the specific book id; every other type shares a generic link
		// with id=0 and different text.
		if (bookInfo.getBookType() == ConstantUtil.BOOK_TYPE) {
			url = "http:" + ConstantUtil.BASE_URL_WITH_APP + "DownloadApp/index?id="
					+ bookInfo.getBookId() + "&t=0";
			String downloadUrl = bookInfo.getDownloadUrl();
			// The f flag is added only when a download URL exists: f=1 when it contains the fixed
			// site prefix and f=0 otherwise. A null or empty download URL leaves the flag off.
			if (downloadUrl != null && !downloadUrl.isEmpty()) {
				if (downloadUrl.contains("http://www.bookhub.example/")) {
					url = url + "&f=1";
				} else {
					url = url + "&f=0";
				}
			}
			string = "\u6211\u5728\u5fae\u4e66\u623f\u53d1\u73b0\u4e00\u672c\u597d\u4e66\uff0c\u63a8\u8350\u7ed9\u4f60\uff0c\u770b\u4e66\u8bf7\u731b\u51fb->\n" + url;
		} else {
			url = "http:" + ConstantUtil.BASE_URL_WITH_APP
					+ "DownloadApp/index?id=0&t=0";
			string = "\u60f3\u8981\u83b7\u53d6\u66f4\u591a\u7684\u542c\u4e66\u8d44\u6e90\uff0c\u5feb\u6765\u5fae\u4e66\u623f\u5427\uff0c\u4e0b\u8f7d\u8bf7\u731b\u51fb->\n" + url;
		}
    	
    	Log.e("ltt", string);
    	
    	// One image object, loaded from the cover URL, is attached to all five share contents.
    	UMImage urlImage = new UMImage(context, bookInfo.getBookCoverUrl());
    	
    	//设置QQ空间的分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(string);
		qzone.setTitle(title);
		qzone.setTargetUrl(url);
		qzone.setShareMedia(urlImage);
		mController.setShareMedia(qzone);
    	
    	//设置QQ分享内容
    	QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(string);
		qqShareContent.setTitle(title);
		qqShareContent.setTargetUrl(url);
		qqShareContent.setShareMedia(urlImage);
		mController.setShareMedia(qqShareContent);
		
		//设置微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(string);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareMedia(urlImage);
		mController.setShareMedia(weixinContent);
		
		//设置微信朋友圈分享内容
		CircleShareContent circleShareContent = new CircleShareContent();
		circleShareContent.setShareContent(string);
		circleShareContent.setTitle(title);
		circleShareContent.setTargetUrl(url);
		circleShareContent.setShareMedia(urlImage);
		mController.setShareMedia(circleShareContent);
		
		//设置新浪的分享内容
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setShareContent(string);
		sinaShareContent.setTitle(title);
		sinaShareContent.setTargetUrl(url);
		sinaShareContent.setShareMedia(urlImage);
		mController.setShareMedia(sinaShareContent);
	}
	
}
