/*
 * Immutable outline entry; only classes in this package can build one, as the constructor is
 * package-private.
 */
package com.ixneren.microbookroom.mupdf;

/**
 * pdf目录中的一项：层级（从0开始）、标题、页码（从0开始）。
 */
public class OutlineItem {
	public final int level;
	public final String title;
	public final int page;

	OutlineItem(int _level, String _title, int _page) {
		level = _level;
		title = _title;
		page = _page;
	}
}
