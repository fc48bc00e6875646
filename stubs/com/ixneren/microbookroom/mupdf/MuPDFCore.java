/*
 * A stand-in for the native pdf core behind MuPDFActivity (replacing the MuPDF renderer library):
 * opens the file with Apache PDFBox, counts its pages, reads its outline and draws a page into a
 * Bitmap.
 */
package com.ixneren.microbookroom.mupdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {
	private final PDDocument doc;
	private final PDFRenderer renderer;
	private final int pageCount;

	public MuPDFCore(String filename) throws IOException {
		doc = Loader.loadPDF(new File(filename));
		renderer = new PDFRenderer(doc);
		pageCount = doc.getNumberOfPages();
	}

	public int countPages() {
		return pageCount;
	}

	public synchronized boolean hasOutline() {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		return outline != null && outline.hasChildren();
	}

	/** The outline in reading order, levels from 0 and pages from 0; null when the file has none. */
	public synchronized OutlineItem[] getOutline() {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline == null || !outline.hasChildren())
			return null;
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		addItems(outline, 0, items);
		return items.toArray(new OutlineItem[items.size()]);
	}

	private void addItems(PDOutlineNode node, int level, List<OutlineItem> out) {
		for (PDOutlineItem item : node.children()) {
			int page = -1;
			try {
				PDPage target = item.findDestinationPage(doc);
				if (target != null)
					page = doc.getPages().indexOf(target);
			} catch (IOException e) {
				page = -1;
			}
			String title = item.getTitle() == null ? "" : item.getTitle();
			if (page >= 0)
				out.add(new OutlineItem(level, title, page));
			addItems(item, level + 1, out);
		}
	}

	/** Draws page (from 0) scaled to the given width in pixels. */
	public synchronized Bitmap drawPage(int page, int width) throws IOException {
		float pageWidth = doc.getPage(page).getCropBox().getWidth();
		float scale = width / pageWidth;
		BufferedImage image = renderer.renderImage(page, scale);
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	public synchronized void onDestroy() {
		try {
			doc.close();
		} catch (IOException e) {
			// already unreadable: nothing left to release
		}
	}
}
