/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the platforms the app offers in its share panel.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("微信"),
	WEIXIN_CIRCLE("微信朋友圈"),
	QQ("QQ"),
	QZONE("QQ空间"),
	SINA("新浪微博");

	private final String mShowWord;

	SHARE_MEDIA(String showWord) {
		mShowWord = showWord;
	}

	@Override
	public String toString() {
		return mShowWord;
	}
}
