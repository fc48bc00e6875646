/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * share content for QZONE.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QZONE;
	}
}
