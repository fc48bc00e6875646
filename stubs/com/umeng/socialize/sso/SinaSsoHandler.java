/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the Sina Weibo sign-in handler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
		super(null, null);
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.SINA;
	}
}
