/*
 * Stand-in for the e-book engine's book model and its format plugins (replacing BookModel, the txt
 * and ePub readers and the table of contents tree): the book's text as plain paragraphs and its
 * table of contents as (title, level, paragraph) entries. A txt file gives one paragraph per
 * non-blank line; an ePub gives the text blocks of its spine documents in order, and its contents
 * come from the navigation document (ePub 3) or the NCX (ePub 2).
 */
package org.geometerplus.fbreader.bookmodel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class BookModel {
	public static final class TOCEntry {
		public final String Text;
		public final int Level;
		public final int ParagraphIndex;

		TOCEntry(String text, int level, int paragraphIndex) {
			Text = text;
			Level = level;
			ParagraphIndex = paragraphIndex;
		}
	}

	public final List<String> Paragraphs = new ArrayList<String>();
	public final List<TOCEntry> TOC = new ArrayList<TOCEntry>();
	/** document path (and path#anchor) to the first paragraph index it gives */
	private final Map<String, Integer> myTargets = new HashMap<String, Integer>();

	/**
	 * Any path not ending in .epub is read as plain text, one paragraph per non-blank line, so an
	 * FB2, HTML or RTF book shows its markup as text; the engine's real model instead picks one of
	 * its format plugins for such a file and parses it.
	 */
	public static BookModel createModel(String path) throws IOException {
		BookModel model = new BookModel();
		if (path.toLowerCase().endsWith(".epub")) {
			model.readEpub(path);
		} else {
			model.readText(path);
		}
		return model;
	}

	private void readText(String path) throws IOException {
		byte[] data = readAll(new FileInputStream(new File(path)));
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			text = new String(data, "GBK");
		}
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		for (String line : text.split("\r\n|\r|\n")) {
			if (line.trim().length() > 0) {
				Paragraphs.add(line.trim());
			}
		}
	}

	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][\\w:.-]*)([^>]*)>|<!--.*?-->|<![^>]*>|<\\?.*?\\?>", Pattern.DOTALL);

	private static String attr(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(attrs);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	private void readEpub(String path) throws IOException {
		ZipFile zip = new ZipFile(path);
		try {
			String container = entry(zip, "META-INF/container.xml");
			Matcher rm = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(container);
			if (!rm.find()) {
				throw new IOException("no rootfile in " + path);
			}
			String opfPath = rm.group(1);
			String opf = entry(zip, opfPath);
			Map<String, String> hrefs = new HashMap<String, String>();
			String navPath = null;
			String ncxPath = null;
			List<String> spine = new ArrayList<String>();
			String tocId = null;
			Matcher m = TAG.matcher(opf);
			while (m.find()) {
				String name = local(m.group(2));
				String attrs = m.group(3);
				if (m.group(2) == null || "/".equals(m.group(1))) {
					continue;
				}
				if ("item".equals(name)) {
					String href = resolve(opfPath, attr(attrs, "href"));
					hrefs.put(attr(attrs, "id"), href);
					String props = attr(attrs, "properties");
					if (props != null && props.matches(".*\\bnav\\b.*")) {
						navPath = href;
					}
					if ("application/x-dtbncx+xml".equals(attr(attrs, "media-type"))) {
						ncxPath = href;
					}
				} else if ("spine".equals(name)) {
					tocId = attr(attrs, "toc");
				} else if ("itemref".equals(name)) {
					spine.add(attr(attrs, "idref"));
				}
			}
			if (tocId != null && hrefs.containsKey(tocId)) {
				ncxPath = hrefs.get(tocId);
			}
			for (String id : spine) {
				String doc = hrefs.get(id);
				if (doc != null && zip.getEntry(doc) != null) {
					readXhtml(doc, entry(zip, doc));
				}
			}
			if (navPath != null && zip.getEntry(navPath) != null) {
				readNav(navPath, entry(zip, navPath));
			}
			if (TOC.isEmpty() && ncxPath != null && zip.getEntry(ncxPath) != null) {
				readNcx(ncxPath, entry(zip, ncxPath));
			}
		} finally {
			zip.close();
		}
	}

	private static final String BLOCKS = "|p|div|h1|h2|h3|h4|h5|h6|li|br|tr|blockquote|section|article|pre|dt|dd|hr|";

	private void readXhtml(String docPath, String xhtml) {
		myTargets.put(docPath, Paragraphs.size());
		StringBuilder text = new StringBuilder();
		boolean inBody = xhtml.indexOf("<body") < 0;
		int skip = 0;
		int last = 0;
		Matcher m = TAG.matcher(xhtml);
		while (m.find()) {
			if (inBody && skip == 0) {
				text.append(xhtml, last, m.start());
			}
			last = m.end();
			if (m.group(2) == null) {
				continue;
			}
			String name = local(m.group(2)).toLowerCase();
			boolean close = "/".equals(m.group(1));
			boolean selfClosing = m.group(3).trim().endsWith("/");
			if ("body".equals(name)) {
				inBody = !close;
				continue;
			}
			if ("script".equals(name) || "style".equals(name)) {
				if (!selfClosing) {
					skip += close ? -1 : 1;
				}
				continue;
			}
			if (BLOCKS.contains("|" + name + "|")) {
				flush(text);
			}
			String id = close ? null : attr(m.group(3), "id");
			if (id != null) {
				// an anchor points at the paragraph that holds the text after it
				myTargets.put(docPath + "#" + id, Paragraphs.size());
			}
		}
		flush(text);
	}

	private void flush(StringBuilder text) {
		String s = decode(text.toString()).replaceAll("[\\s\\u00a0]+", " ").trim();
		if (s.length() > 0) {
			Paragraphs.add(s);
		}
		text.setLength(0);
	}

	private void readNav(String navPath, String nav) {
		boolean inToc = false;
		int depth = 0;
		String href = null;
		StringBuilder label = null;
		int last = 0;
		Matcher m = TAG.matcher(nav);
		while (m.find()) {
			if (label != null) {
				label.append(nav, last, m.start());
			}
			last = m.end();
			if (m.group(2) == null) {
				continue;
			}
			String name = local(m.group(2)).toLowerCase();
			boolean close = "/".equals(m.group(1));
			if ("nav".equals(name)) {
				String type = attr(m.group(3), "epub:type");
				inToc = !close && (type == null || type.contains("toc"));
			} else if (inToc && "ol".equals(name)) {
				depth += close ? -1 : 1;
			} else if (inToc && "a".equals(name)) {
				if (!close) {
					href = attr(m.group(3), "href");
					label = new StringBuilder();
				} else if (label != null) {
					addEntry(navPath, href, label.toString(), depth);
					label = null;
				}
			}
		}
	}

	private void readNcx(String ncxPath, String ncx) {
		int depth = 0;
		String title = null;
		boolean inText = false;
		int last = 0;
		Matcher m = TAG.matcher(ncx);
		while (m.find()) {
			if (inText) {
				title = (title == null ? "" : title) + ncx.substring(last, m.start());
			}
			last = m.end();
			if (m.group(2) == null) {
				continue;
			}
			String name = local(m.group(2));
			boolean close = "/".equals(m.group(1));
			if ("navPoint".equals(name)) {
				depth += close ? -1 : 1;
				title = null;
			} else if ("text".equals(name)) {
				inText = !close;
			} else if ("content".equals(name) && !close) {
				addEntry(ncxPath, attr(m.group(3), "src"), title, depth);
			}
		}
	}

	private void addEntry(String basePath, String href, String title, int level) {
		if (href == null || title == null) {
			return;
		}
		String target = resolve(basePath, href);
		Integer index = myTargets.get(target);
		if (index == null && target.contains("#")) {
			index = myTargets.get(target.substring(0, target.indexOf('#')));
		}
		String text = decode(title).replaceAll("\\s+", " ").trim();
		if (index != null && text.length() > 0) {
			TOC.add(new TOCEntry(text, Math.max(level, 1), Math.min(index, Math.max(Paragraphs.size() - 1, 0))));
		}
	}

	private static String local(String name) {
		return name == null ? null : name.substring(name.indexOf(':') + 1);
	}

	/** A path inside the archive, relative to the document that names it. */
	private static String resolve(String basePath, String href) {
		if (href == null) {
			return null;
		}
		try {
			href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// keep as written
		}
		String dir = basePath.contains("/") ? basePath.substring(0, basePath.lastIndexOf('/') + 1) : "";
		List<String> parts = new ArrayList<String>();
		for (String p : (href.startsWith("/") ? href.substring(1) : dir + href).split("/")) {
			if ("..".equals(p)) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (!".".equals(p) && p.length() > 0) {
				parts.add(p);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(sb.length() > 0 ? "/" : "").append(p);
		}
		return sb.toString();
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else if ("amp".equals(e)) {
				r = "&";
			} else if ("lt".equals(e)) {
				r = "<";
			} else if ("gt".equals(e)) {
				r = ">";
			} else if ("quot".equals(e)) {
				r = "\"";
			} else if ("apos".equals(e)) {
				r = "'";
			} else {
				r = "\u00a0";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String entry(ZipFile zip, String name) throws IOException {
		ZipEntry e = zip.getEntry(name);
		if (e == null) {
			throw new IOException("missing " + name);
		}
		return new String(readAll(zip.getInputStream(e)), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
