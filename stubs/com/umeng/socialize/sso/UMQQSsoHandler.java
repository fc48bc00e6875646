/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the QQ sign-in handler.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(appId, appKey);
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
