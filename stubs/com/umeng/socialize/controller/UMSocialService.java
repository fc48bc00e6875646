/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * a plain share controller. It keeps the content set for each platform, and openShare shows
 * the configured platforms with their content in a simple dialog instead of the SDK's panel.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> mContents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** 保存某一平台的分享内容，同一平台后设置的覆盖先设置的 */
	public void setShareMedia(BaseShareContent content) {
		mContents.put(content.getTargetPlatform(), content);
	}

	/** 显示分享面板：按配置的平台顺序列出各平台已设置的内容 */
	public void openShare(Activity activity, boolean forceLogin) {
		List<String> items = new ArrayList<String>();
		for (SHARE_MEDIA platform : mConfig.getPlatforms()) {
			BaseShareContent content = mContents.get(platform);
			if (content != null) {
				items.add(platform + "\n" + content.getTitle() + "\n" + content.getShareContent());
			}
		}
		// Tapping an entry sends nothing, unlike the SDK's panel, which shares to the chosen
		// platform.
		new AlertDialog.Builder(activity)
				.setTitle("分享")
				.setItems(items.toArray(new String[items.size()]), null)
				.setNegativeButton("取消", null)
				.show();
	}
}
