/*
 * Keeps the book type codes, each copied from a ConstantUtil value, and locates the directory
 * under the app's internal files directory where decrypted books go. getDecDir creates that
 * directory on its first call and returns its absolute path on every call.
 */
package com.ixneren.microbookroom.utils;

import android.content.Context;

import java.io.File;

/**
 * 书籍相关工具类
 */
public class BookUtils {

	/** 解密后的书籍文件所在目录名（应用私有目录下） */
	private static final String DEC_DIR = "dec";

	/**
	 * 书籍类型，即 BookInfo 的 bookType 取值
	 */
	public static final class BookType {
		/** 电子书 */
		public static final int BOOK = ConstantUtil.BOOK_TYPE;
		/** 听书 */
		public static final int TING_BOOK = ConstantUtil.TING_BOOK_TYPE;
		/** 漫画 */
		public static final int COMIC_BOOK = ConstantUtil.COMIC_BOOK_TYPE;
		/** 本地电子书 */
		public static final int LOCAL_BOOK = ConstantUtil.LOCAL_BOOK_TYPE;
		/** 本地听书 */
		public static final int LOCAL_TING_BOOK = ConstantUtil.LOCAL_TING_BOOK_TYPE;

		/**
		 * Private so the holder of constants is never instantiated.
		 */
		private BookType() {
		}
	}

	/**
	 * 解密文件的存放目录，不存在时创建。放在应用私有目录，解密后的书不落在 SD 卡上。
	 */
	public static String getDecDir(Context context) {
		File dir = new File(context.getFilesDir(), DEC_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
