/*
 * Scrambles and restores whole files by reordering bytes. encode_java reads a file, runs it
 * through enc_buf and writes the result, while decode_java does the reverse through dec_buf. For
 * buffers of at least 1024 bytes, enc_buf swaps adjacent bytes, swaps the 2-byte halves of each
 * 4-byte group in the first 1024 bytes, and prepends HEADERBYTE. dec_buf checks that header and
 * undoes both swaps in reverse order. Shorter buffers pass through unchanged, and a native library
 * is loaded when the class initialises.
 */
package com.ixneren.microbookroom.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Encryption {
	static {
		System.loadLibrary("ca_readerc");
	}

	/**
	 * The 32-byte marker placed ahead of each buffer enc_buf transforms; dec_buf compares it byte
	 * for byte before decoding.
	 */
	static byte[] HEADERBYTE = {(byte) 0x01, (byte) 0x02, (byte) 0x98, (byte) 0x68, (byte) 0x32, (byte) 0xd9, (byte) 0x6f, (byte) 0x9f, (byte) 0x1d, (byte) 0x2a, (byte) 0x9e, (byte) 0x6d, (byte) 0x3c, (byte) 0xd9, (byte) 0x6a, (byte) 0x9e, (byte) 0xed, (byte) 0xaa, (byte) 0x5e,
			(byte) 0x7d, (byte) 0x3c, (byte) 0xd3, (byte) 0x6a, (byte) 0x8e, (byte) 0x1d, (byte) 0x1a, (byte) 0x3e, (byte) 0x3d, (byte) 0x6c, (byte) 0xd6, (byte) 0x9a, (byte) 0x8a};

	public static int encode_java(String sSrcPath, String sDstPath) {
		byte[] pSrc;
		pSrc = readFileByBytes(sSrcPath);
		if (pSrc == null)
			return -1;
		byte[] pDst = enc_buf(pSrc);
		if (!writeFileByBytes(sDstPath, pDst))
			return -1;

		// The length includes the header, so a 2000-byte file reports 2032, while a file under
		// 1024 bytes keeps its own length.
		return pDst.length;
	}

	public static int decode_java(String sSrcPath, String sDstPath) {
		byte[] pSrc;
		pSrc = readFileByBytes(sSrcPath);
		if (pSrc == null)
			return -1;
		byte[] pDst = dec_buf(pSrc);
		// A null result means the input was too short or had no matching header, so the source
		// bytes are written back unchanged.
		if (pDst == null)
			pDst = pSrc;
		if (!writeFileByBytes(sDstPath, pDst))
			return -1;

		return pDst.length;
	}

	public static native int encode(String sSrcPath, String sDstPath);

	public static native int dec(String sSrcPath, String sDstPath);

	// 以字节为单位读取文件，常用于读二进制文件，如图片、声音、影像等文件。读取失败返回 null。
	public static byte[] readFileByBytes(String fileName) {
		InputStream in = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// 一次读多个字节
			byte[] tempbytes = new byte[1024];
			int byteread = 0;
			// 读入多个字节到字节数组中，byteread为一次读入的字节数
			in = new FileInputStream(fileName);
			// Only the count actually read is appended, so the last partial chunk is not padded.
			while ((byteread = in.read(tempbytes)) != -1) {
				bos.write(tempbytes, 0, byteread);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Callers treat null as failure and return -1.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {

				}
			}
		}

		return bos.toByteArray();
	}

	// 写入失败返回 false
	public static boolean writeFileByBytes(String sFileName, byte[] pBuf) {
		OutputStream os = null;

		try {
			os = new FileOutputStream(sFileName);
			os.write(pBuf, 0, pBuf.length);

		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					// A failure while flushing or closing also yields false, even though the write
					// itself succeeded.
					os.flush();
					os.close();
				} catch (IOException e1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The swaps work in place, so the caller's array is altered.
	 */
	public static byte[] enc_buf(byte[] pSrc) {
		int nSrcLen = pSrc.length;
		byte cTmp;
		int nHandLen = nSrcLen;
		int i = 0;

		// 不足1024字节的数据原样返回
		if (nSrcLen < 1024) {
			return pSrc;
		}
		// 对源串进行换位操作：相邻两个字节互换
		if (nHandLen % 2 != 0) {
			// For an odd length the last byte stays put; with 1025 bytes, only indices 0 through
			// 1023 are swapped.
			nHandLen -= 1;
		}

		for (i = 0; i < nHandLen; i = i + 2) {
			cTmp = pSrc[i];
			pSrc[i] = pSrc[i + 1];
			pSrc[i + 1] = cTmp;
		}
		// 前1024字节内，每4字节中前后两个双字节互换
		for (i = 0; i < 1024; i = i + 4) {
			cTmp = pSrc[i];
			pSrc[i] = pSrc[i + 2];
			pSrc[i + 2] = cTmp;
			cTmp = pSrc[i + 1];
			pSrc[i + 1] = pSrc[i + 3];
			pSrc[i + 3] = cTmp;
		}

		// 返回值要增加32字节的标识头
		byte[] encData = new byte[nSrcLen + 32];
		System.arraycopy(HEADERBYTE, 0, encData, 0, 32);
		System.arraycopy(pSrc, 0, encData, 32, nSrcLen);

		return encData;
	}

	public static byte[] dec_buf(byte[] pSrc) {
		int nSrcLen = pSrc.length;
		byte cTmp;
		int nHandLen = nSrcLen;
		int i = 0;

		if (nSrcLen < 1024) {
			return null;
		}

		// 校验前32个字节的标识头
		for (i = 0; i < 32; ++i) {
			if (pSrc[i] != HEADERBYTE[i]) {
				return null;
			}
		}

		// 先还原每4字节中的双字节互换，再还原相邻字节互换
		for (i = 32; i < 1056; i = i + 4) {
			cTmp = pSrc[i];
			pSrc[i] = pSrc[i + 2];
			pSrc[i + 2] = cTmp;
			cTmp = pSrc[i + 1];
			pSrc[i + 1] = pSrc[i + 3];
			pSrc[i + 3] = cTmp;
		}

		// nHandLen still counts the 32-byte header, but since 32 is even, the same trailing byte
		// is skipped as in enc_buf.
		if (nHandLen % 2 != 0) {
			nHandLen -= 1;
		}
		for (i = 32; i < nHandLen; i = i + 2) {
			cTmp = pSrc[i];
			pSrc[i] = pSrc[i + 1];
			pSrc[i + 1] = cTmp;
		}

		// 去掉前面的32个文件头字节
		byte[] decData = new byte[nSrcLen - 32];
		System.arraycopy(pSrc, 32, decData, 0, nSrcLen - 32);
		return decData;
	}
}
