/*
 * Checks that the two Java encoders (encryption and Encryption) and the native encode and dec
 * write the same book files, and that each decoder gives back the plain bytes. It also checks that
 * input they do not handle is copied through unchanged, and that a missing source or an unwritable
 * destination returns -1. Each test encodes before it decodes on the same temp paths, then reads
 * both outputs back with Files and compares them byte for byte. The later tests parse a book-info
 * XML reply through BookInfoSaxHandler and check that BookInfo.getBookDecPath leaves a decrypted
 * copy in the dec directory, with a GBK txt turned into UTF-8.
 */
package com.ixneren.microbookroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixneren.encryption;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.utils.BookUtils;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.Encryption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.xml.parsers.SAXParserFactory;

/** The book file format (Java and native libca_readerc), the book-info XML, and the decrypted copy of a book. */
@RunWith(RobolectricTestRunner.class)
public class BookFileFormatTest {

	/**
	 * JUnit makes a new folder before each test and deletes it after, so file names can repeat
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String TEXT = "第一章 天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。\n";

	/**
	 * Returns the path as a string because the encoders and decoders take paths, not File objects.
	 */
	private String file(String name, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	private static byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	private static byte[] random(int len) {
		byte[] b = new byte[len];
		// Seeding with the length makes the bytes the same on every run, so a failure repeats
		// exactly.
		new Random(len).nextBytes(b);
		return b;
	}

	@Test
	public void javaEncodeDecodeRoundTripsAndLeavesShortFileAsItIs() throws IOException {
		// 1024 is the first size that gets encoded, since 1023 bytes below are passed through
		// unchanged; 1501 is a length above that size.
		for (int len : new int[] {1024, 1501}) {
			byte[] plain = random(len);
			String src = file("b" + len + ".epub", plain);
			// The return value is the output length, which is the plain length plus a 32-byte
			// header. For example, 1024 gives 1056.
			assertEquals(len + 32, encryption.encode_java(src, src + ".e"));
			Encryption.encode_java(src, src + ".u");
			byte[] enc = read(src + ".e");
			assertArrayEquals(enc, read(src + ".u"));
			// The bytes after the header must differ from the plain bytes, so the output is more
			// than the input with a prefix added.
			assertFalse(Arrays.equals(plain, Arrays.copyOfRange(enc, 32, enc.length)));

			assertEquals(len, encryption.decode_java(src + ".e", src + ".d"));
			assertArrayEquals(plain, read(src + ".d"));
			assertEquals(len, Encryption.decode_java(src + ".u", src + ".ud"));
			assertArrayEquals(plain, read(src + ".ud"));
		}
		// A 1023-byte file is copied unchanged by every call, including the decoders, which here
		// are given the plain file itself.
		byte[] small = random(1023);
		String src = file("small.epub", small);
		encryption.encode_java(src, src + ".e");
		Encryption.encode_java(src, src + ".u");
		encryption.decode_java(src, src + ".d");
		Encryption.decode_java(src, src + ".ud");
		for (String out : new String[] {".e", ".u", ".d", ".ud"}) {
			assertArrayEquals(out, small, read(src + out));
		}
		// a missing source or a destination that can't be written is a failure, as for the native twins
		String missing = new File(tmp.getRoot(), "missing.epub").getPath();
		// The folders "no/such" do not exist, so the destination cannot be opened.
		String unwritable = new File(tmp.getRoot(), "no/such/dir.epub").getPath();
		assertEquals(-1, encryption.decode_java(missing, src + ".m"));
		assertEquals(-1, Encryption.decode_java(missing, src + ".m"));
		assertEquals(-1, encryption.encode_java(missing, src + ".m"));
		assertEquals(-1, Encryption.encode_java(missing, src + ".m"));
		// A failed call on a missing source leaves no output file behind.
		assertFalse(new File(src + ".m").exists());
		assertEquals(-1, encryption.decode_java(src, unwritable));
		assertEquals(-1, Encryption.encode_java(src, unwritable));
	}

	@Test
	public void nativeLibraryGivesTheSameBytesAsJava() throws IOException {
		// The lengths fall on both sides of the 1024 boundary and go up to 70001, so the native
		// code is compared on short, boundary and long input.
		for (int len : new int[] {100, 1024, 1501, 70001}) {
			byte[] plain = random(len);
			String src = file("n" + len + ".epub", plain);
			encryption.encode_java(src, src + ".je");
			// Native encode returns the number of bytes written, which must match the length of
			// the Java output.
			assertEquals(read(src + ".je").length, encryption.encode(src, src + ".ne"));
			assertEquals(read(src + ".je").length, Encryption.encode(src, src + ".ue"));
			assertArrayEquals(read(src + ".je"), read(src + ".ne"));
			assertArrayEquals(read(src + ".je"), read(src + ".ue"));

			assertEquals(len, encryption.dec(src + ".je", src + ".nd"));
			assertEquals(len, Encryption.dec(src + ".je", src + ".ud"));
			encryption.decode_java(src + ".je", src + ".jd");
			assertArrayEquals(read(src + ".jd"), read(src + ".nd"));
			assertArrayEquals(plain, read(src + ".nd"));
			assertArrayEquals(plain, read(src + ".ud"));
		}
		// the native twin of decode_java also turns a GBK txt into UTF-8
		String txt = file("gbk.txt", TEXT.repeat(40).getBytes("GBK"));
		encryption.encode(txt, txt + ".e.txt");
		encryption.dec(txt + ".e.txt", txt + ".n.txt");
		encryption.decode_java(txt + ".e.txt", txt + ".j.txt");
		// The decoded file is UTF-8, where each CJK character takes 3 bytes: 71 bytes a line, so
		// 2840 bytes in all.
		assertArrayEquals(TEXT.repeat(40).getBytes(StandardCharsets.UTF_8), read(txt + ".n.txt"));
		assertArrayEquals(read(txt + ".j.txt"), read(txt + ".n.txt"));
		assertEquals(-1, encryption.dec(new File(tmp.getRoot(), "missing.epub").getPath(), txt + ".m"));
		assertFalse(new File(txt + ".m").exists());
	}

	@Test
	public void fileWithoutTheHeaderIsNotDecrypted() throws IOException {
		String src = file("h.epub", random(2000));
		encryption.encode_java(src, src + ".e");
		byte[] altered = read(src + ".e");
		// Flipping the low bit of byte 31, the last byte of the 32-byte header, leaves a file the
		// decoders do not recognise.
		altered[31] ^= 1;
		String bad = file("bad.epub", altered);
		encryption.decode_java(bad, bad + ".jd");
		Encryption.decode_java(bad, bad + ".ud");
		encryption.dec(bad, bad + ".nd");
		Encryption.dec(bad, bad + ".und");
		for (String out : new String[] {".jd", ".ud", ".nd", ".und"}) {
			// Each of the four decoders copies the altered file unchanged instead of decrypting
			// it.
			assertArrayEquals(out, altered, read(bad + out));
		}
	}

	private static BookInfoSaxHandler parse(String fileName) throws Exception {
		// fileName is spliced into the XML raw, so a caller can pass a path that climbs out of the
		// books folder.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><value>0</value><bookInfo>"
				+ "<bookId>1001</bookId><fileName>" + fileName + "</fileName><bookName>千字文</bookName>"
				+ "<authorName>周兴嗣 &amp; 李暹</authorName><smallLogo>http://img.example/1001.jpg</smallLogo>"
				+ "<fileLength>204800</fileLength></bookInfo></result>";
		BookInfoSaxHandler handler = new BookInfoSaxHandler(new BookInfo());
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX fills the localName argument of each element callback.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	@Test
	public void bookInfoXmlFillsBookInfoAndRefusesFileNameOutsideBooksFolder() throws Exception {
		// External storage is reported as mounted before the handler builds the book path under
		// the SD-card path.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		BookInfoSaxHandler handler = parse("1001.epub");
		BookInfo info = handler.getInfos();
		assertEquals(0, handler.returnCode);
		assertEquals("1001", info.getBookId());
		assertEquals("千字文", info.getBookName());
		// The &amp; entity in the XML comes back as a single & in the author name.
		assertEquals("周兴嗣 & 李暹", info.getAuthor());
		assertEquals("http://img.example/1001.jpg", info.getBookCoverUrl());
		assertEquals(204800L, info.getFileSize());
		String booksDir = ConstantUtil.getSDCardPath() + File.separator + ConstantUtil.BOOK_STORAGE_PATH;
		// A plain file name is placed in the books folder under the SD-card path.
		assertEquals(booksDir + File.separator + "1001.epub", info.getBookPath());

		// One name climbs two levels up; the other goes into a sibling folder whose name only
		// starts like the books folder. Both leave bookPath null while the other fields are still
		// filled.
		for (String escape : new String[] {"../../evil.epub", "../BooksX/1001.epub"}) {
			BookInfo refused = parse(escape).getInfos();
			assertNull(escape, refused.getBookPath());
			assertEquals("1001", refused.getBookId());
		}
	}

	@Test
	public void bookDecPathDecryptsIntoDecDirAndGbkTxtBecomesUtf8() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		String text = TEXT.repeat(30);
		// Each row gives the book id, the file extension and the charset of the plain text.
		Object[][] books = {
				{"42", ".txt", Charset.forName("GBK")},             // GBK txt: converted
				{"43", ".txt", StandardCharsets.UTF_8},             // UTF-8 txt: as it is
				{"44", ".epub", Charset.forName("GBK")}};           // not a txt: bytes kept
		for (Object[] b : books) {
			byte[] plain = text.getBytes((Charset) b[2]);
			String src = file("src" + b[0] + b[1], plain);
			String enc = new File(tmp.getRoot(), "book" + b[0] + b[1]).getPath();
			encryption.encode_java(src, enc);
			BookInfo info = new BookInfo();
			info.setBookId((String) b[0]);
			info.setBookPath(enc);

			// getBookDecPath writes the decrypted copy and returns its path, named by book id plus
			// extension inside BookUtils.getDecDir.
			String dec = info.getBookDecPath(context);
			assertEquals(new File(BookUtils.getDecDir(context), b[0] + (String) b[1]).getPath(), dec);
			// Only txt books come out as UTF-8; the GBK epub keeps its decrypted bytes as they
			// are.
			byte[] expected = b[1].equals(".txt") ? text.getBytes(StandardCharsets.UTF_8) : plain;
			assertArrayEquals((String) b[0], expected, read(dec));
		}
	}
}
