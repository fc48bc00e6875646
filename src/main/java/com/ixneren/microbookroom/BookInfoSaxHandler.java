/*
 * Fills one BookInfo from the SAX events of a book-info XML document. startElement records the
 * current tag and clears the text buffer. characters appends text and writes it into the matching
 * BookInfo field or the inherited returnCode. endElement clears the tag, so text between elements
 * is ignored. getInfos returns the same BookInfo that was passed to the constructor.
 */
package com.ixneren.microbookroom;

import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BookInfoSaxHandler extends SaxHandler
{

	private BookInfo bookInfo;

	private String tagElement = null;

	// An element's text may come in several chunks (around an entity, say): each chunk sets the
	// field again with the text so far.
	private StringBuilder text = new StringBuilder();

	public BookInfoSaxHandler(BookInfo bookInfo)
	{
		super();
		this.bookInfo = bookInfo;
	}

	@Override
	public BookInfo getInfos()
	{
		return bookInfo;
	}

	@Override
	public void startDocument() throws SAXException
	{

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		tagElement = localName;
		text.setLength(0);
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (tagElement != null)
		{
			String value = text.append(ch, start, length).toString();
			if (tagElement.equals("value"))
			{
				// Integer.parseInt throws NumberFormatException on non-numeric text, and it
				// propagates out of the handler.
				returnCode = Integer.parseInt(value);
			} else if (tagElement.equals("bookInfo"))
			{
				if (bookInfo == null)
				{
				}
			} else if (tagElement.equals("bookId"))
			{
				if (bookInfo != null)
				{
					bookInfo.setBookId(value);
				}
			} else if (tagElement.equals("fileName"))
			{
				if (bookInfo != null)
				{
					String booksDir = ConstantUtil.getSDCardPath()
							        + File.separator
							        +  "MicrobookRoom/Books";
											   // The file name is joined to the books folder and
											   // kept only if its canonical form stays inside it; a
											   // value such as ../x.txt resolves outside and leaves
											   // bookPath unset.
											   String path = booksDir
									+ File.separator
									+  value;
					if (isInsideFolder(new File(booksDir), new File(path)))
					{
						bookInfo.setBookPath(path);
					}
				}

			} else if (tagElement.equals("bookName"))
			{
				if (bookInfo != null)
				{
					bookInfo.setBookName(value);
				}
			} else if (tagElement.equals("authorName"))
			{
				if (bookInfo != null)
				{
					bookInfo.setAuthor(value);
				}
			} else if (tagElement.equals("smallLogo"))
			{
				if (bookInfo != null)
				{
					bookInfo.setBookCoverUrl(value);
				}
			} else if (tagElement.equals("fileLength"))
			{
				if (bookInfo != null)
				{
					// Long.parseLong likewise throws on non-numeric text.
					bookInfo.setFileSize(Long.parseLong(value));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		tagElement = null;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		super.fatalError(e);
	}

	/**
	 * Canonical paths resolve .. before the comparison. Appending the separator stops a sibling
	 * such as Books2 from matching the prefix Books, and it also excludes the folder itself; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}

}
