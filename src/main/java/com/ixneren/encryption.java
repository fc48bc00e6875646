/*
 * Converts book files between a plain and a scrambled form, either in Java or through a native
 * library. encode_java and decode_java read the whole file with readFileByBytes, pass the bytes to
 * enc_buf or dec_buf, and write the result with writeFileByBytes. decode_java may then rewrite a
 * text file from GBK to UTF-8. For inputs of at least 1024 bytes, enc_buf and dec_buf undo each
 * other, and the 32-byte HEADERBYTE prefix that encoding adds is the one that decoding checks.
 */
package com.ixneren;

import com.ixneren.microbookroom.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class encryption {
    
    static {
        // Class initialization fails if this library cannot be loaded; encode and dec are bound to
        // it.
        System.loadLibrary("ca_readerc");
    }
	
    public static native int encode(String srcPath, String dstPath);
    
    /**
     * Returns -1 if reading or writing fails, otherwise the byte count last written. When dec_buf
     * rejects the input (too short or no header), the source bytes are written out unchanged.
     */
    public static int decode_java(String srcPath, String dstPath){
        byte[] src_data = readFileByBytes(srcPath);
        if(src_data == null)
        	return -1;
        byte[] dst_data = dec_buf(src_data);
        if(dst_data == null)
        	dst_data = src_data;
        if(!writeFileByBytes(dstPath, dst_data))
        	return -1;
        // For .txt sources the detected encoding of the written file is checked; GBK text is
        // rewritten as UTF-8, so the returned length is the UTF-8 size. If the charset is
        // unsupported, the GBK file stays and its length is returned.
        if(srcPath.toLowerCase().endsWith(".txt")){
        	if(FileUtils.coverEncoding(FileUtils.getTextCode(dstPath)).equalsIgnoreCase("gbk")){
        		String str;
        		try {
        			str = new String(dst_data, 0, dst_data.length, "GBK");
					byte[] b2 = str.getBytes("utf-8");
					if(!writeFileByBytes(dstPath, b2))
						return -1;
					return b2.length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        	}
        }
        return dst_data.length;
    }
    
    /**
     * Inputs under 1024 bytes come back from enc_buf unchanged and without a header, so the output
     * equals the input and decode_java later passes it through as is.
     */
    public static int encode_java(String srcPath, String dstPath){
        byte[] src_data = readFileByBytes(srcPath);
        if(src_data == null)
        	return -1;
        byte[] dst_data = enc_buf(src_data);
        if(!writeFileByBytes(dstPath, dst_data))
        	return -1;
        return dst_data.length;
    }
    
    public static native int dec(String srcPath, String dstPath);
    
    /**
     * Reads in 1024-byte chunks; any failure, such as a missing file, prints the trace and returns
     * null rather than a partial array.
     */
    public static byte[] readFileByBytes(String fileName) {
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new FileInputStream(fileName);
            byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = in.read(buffer)) != -1) {    
				out.write(buffer, 0, n); 
			}
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return out.toByteArray();
    }
    
    /**
     * Overwrites the file; returns false if opening, writing, flushing or closing fails.
     */
    public static boolean writeFileByBytes(String fileName, byte[] buf) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(buf, 0, buf.length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                	out.flush();
                    out.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * enc_buf prepends these 32 bytes, and dec_buf refuses any input whose first 32 bytes differ.
     */
    static byte[] HEADERBYTE = {1,2,(byte) 0x98,0x68,0x32,(byte) 0xd9,0x6f,(byte) 0x9f,0x1d,0x2a,(byte) 0x9e,0x6d,0x3c,(byte) 0xd9,0x6a,(byte) 0x9e,
  		  (byte) 0xed,(byte) 0xaa,0x5e,0x7d,0x3c,(byte) 0xd3,0x6a,(byte) 0x8e,0x1d,0x1a,0x3e,0x3d,0x6c,(byte) 0xd6,(byte) 0x9a,(byte) 0x8a,};
    
    
    /**
     * Scrambles pSrc in place, then returns a new array with the header in front. For the bytes A
     * B C D, the pair swap gives B A D C and the four-byte swap then gives D C B A.
     */
    public static byte[] enc_buf(byte[] pSrc) {
    	int src_len = pSrc.length;
        int handle_len = src_len;
        if(src_len < 1024)
        {
            return pSrc;
        }
        int i;
        byte tmp;

        // With an odd length the last byte is left out of the pair swap, so i+1 stays in bounds.
        if(handle_len % 2 != 0)
            handle_len = handle_len -1;

        for(i = 0; i < handle_len; i=i+2)
        {
            tmp = pSrc[i];
            pSrc[i] = pSrc[i+1];
            pSrc[i+1] = tmp;
        }

        // Only the first 1024 bytes get this second swap; the length check above guarantees that
        // they exist.
        for(i = 0; i < 1024; i=i+4)
        {
            tmp = pSrc[i];
            pSrc[i] = pSrc[i+2];
            pSrc[i+2] = tmp;

            tmp = pSrc[i + 1];
            pSrc[i + 1] = pSrc[i + 3];
            pSrc[i + 3] = tmp;
        }

    		byte[] encData = new byte[pSrc.length+32];
    		System.arraycopy(HEADERBYTE, 0,encData, 0, 32);
    		System.arraycopy(pSrc, 0,encData, 32, pSrc.length);
    	
		return encData;
    }
    
    /**
     * Applies enc_buf's two swaps in reverse order to the bytes after the header, so D C B A
     * becomes B A D C and then A B C D. Returns null and leaves pSrc untouched when the input is
     * under 1024 bytes or the header differs; otherwise it modifies pSrc in place.
     */
    public static byte[] dec_buf(byte[] pSrc) {
    	byte[] decData = null;
        int src_len = pSrc.length;
        int handle_len = src_len;
        if(src_len < 1024)
        {
            return decData;
        }
		int i;
		for(i = 0; i < 32; i=i+1)
        {
			if(pSrc[i] != HEADERBYTE[i])
				return decData;
        }
        byte tmp;

        for(i = 32; i < 1056; i=i+4)
        {
            tmp = pSrc[i];
            pSrc[i] = pSrc[i+2];
            pSrc[i+2] =tmp;

            tmp = pSrc[i+1];
            pSrc[i+1] = pSrc[i+3];
            pSrc[i+3] = tmp;
        }

        // The payload starts at offset 32, which is even, so trimming the total length to even
        // also trims the payload to even.
        if(handle_len % 2 != 0)
        {
            handle_len = handle_len -1;
        }

        for(i = 32; i < handle_len; i=i+2)
        {
            tmp = pSrc[i];
            pSrc[i] = pSrc[i+1];
            pSrc[i+1] = tmp;
        }
        decData = new byte[pSrc.length-32];
        System.arraycopy(pSrc, 32, decData, 0, pSrc.length-32);
		
		return decData;
    }
}
