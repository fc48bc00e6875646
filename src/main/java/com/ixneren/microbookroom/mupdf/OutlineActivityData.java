/*
 * Lazily created process-wide holder whose items field passes the outline array set by
 * MuPDFActivity across screens without an Intent.
 */
package com.ixneren.microbookroom.mupdf;

/**
 * 当前打开的pdf的目录，由阅读界面在打开目录页前放入，目录页从这里读取。
 */
public class OutlineActivityData {
	public OutlineItem items[];

	private static OutlineActivityData singleton;

	public static OutlineActivityData get() {
		if (singleton == null)
			singleton = new OutlineActivityData();
		return singleton;
	}
}
