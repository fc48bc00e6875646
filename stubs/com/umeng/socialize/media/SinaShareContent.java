/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * share content for SINA.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.SINA;
	}
}
