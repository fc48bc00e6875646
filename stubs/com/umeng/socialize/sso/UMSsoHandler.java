/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the sign-in handler of one share platform. There is no platform app to sign in with, so a
 * handler only records its platform and app keys and registers itself with the SDK.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public abstract class UMSsoHandler {

	private static final Map<SHARE_MEDIA, UMSsoHandler> sRegistered = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

	protected final String mAppId;
	protected final String mAppKey;

	protected UMSsoHandler(String appId, String appKey) {
		mAppId = appId;
		mAppKey = appKey;
	}

	public abstract SHARE_MEDIA getTargetPlatform();

	/** 将该平台加入分享SDK */
	public void addToSocialSDK() {
		synchronized (sRegistered) {
			sRegistered.put(getTargetPlatform(), this);
		}
	}
}
