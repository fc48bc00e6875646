/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the content shared to one platform (text, title, link and image).
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {

	private String mShareContent;
	private String mTitle;
	private String mTargetUrl;
	private UMImage mShareMedia;

	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public void setShareMedia(UMImage image) {
		mShareMedia = image;
	}
}
