/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * share content for WEIXIN_CIRCLE.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.WEIXIN_CIRCLE;
	}
}
