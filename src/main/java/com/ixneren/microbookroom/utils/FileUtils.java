/*
 * Detects the encoding of a text file and maps it to a Java charset name. getTextCode reads the
 * whole file into memory, checks for a byte order mark, then tries a strict UTF-8 decode.
 * coverEncoding turns that answer into a name Java can open the file with: for example, a file
 * starting FF FE gives "Unicode", which becomes "UTF-16LE".
 */
package com.ixneren.microbookroom.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.Charset;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 判断文本文件的编码：有 BOM 的按 BOM（"UTF-8"、"Unicode"、"Unicode big endian"），
	 * 否则内容是合法的 UTF-8 则为 "UTF-8"，不是则按中文 ANSI 文本处理，为 "GB2312"。
	 * 文件读不出时返回 "UTF-8"（不做转换）。
	 */
	public static String getTextCode(String path) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		} catch (IOException e) {
			LogUtils.e("FileUtils", "getTextCode: " + e.getMessage());
			return "UTF-8";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		byte[] data = bos.toByteArray();
		int n = data.length;
		if (n >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
			return "UTF-8";
		}
		if (n >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
			return "Unicode";
		}
		if (n >= 2 && data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) {
			return "Unicode big endian";
		}
		// A decoder from newDecoder reports malformed input instead of replacing it, so any
		// invalid or cut-off multibyte sequence throws and the text is taken as GB2312; an empty
		// file decodes cleanly and counts as UTF-8.
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
		try {
			decoder.decode(ByteBuffer.wrap(data));
		} catch (CharacterCodingException e) {
			return "GB2312";
		}
		return "UTF-8";
	}

	/**
	 * 把 getTextCode 得到的编码名转成 Java 的字符集名。GB2312 按其超集 GBK 读。
	 */
	public static String coverEncoding(String code) {
		if ("GB2312".equalsIgnoreCase(code)) {
			return "GBK";
		} else if ("Unicode".equalsIgnoreCase(code)) {
			return "UTF-16LE";
		} else if ("Unicode big endian".equalsIgnoreCase(code)) {
			return "UTF-16BE";
		}
		return code;
	}
}
