/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * the share configuration of one controller (platforms shown in the panel, SSO handlers set).
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {

	private final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.values()));
	private final Map<SHARE_MEDIA, UMSsoHandler> mSsoHandlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

	/** 设置分享面板中的平台及其顺序 */
	public void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms.clear();
		for (SHARE_MEDIA platform : platforms) {
			if (!mPlatforms.contains(platform)) {
				mPlatforms.add(platform);
			}
		}
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return mPlatforms;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mSsoHandlers.put(handler.getTargetPlatform(), handler);
	}
}
