/*
 * On a network-change broadcast, stops every download through the shared DownloadService manager
 * whenever ConstantUtil reports no connection.
 */
package com.ixneren.microbookroom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.ConstantUtil;

import org.geometerplus.android.fbreader.FBReaderApplication;

/**
 * 网络状态变化广播接收者：网络断开时停止所有下载
 */
public class NetStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConstantUtil.isNetworkConnected(context)) {
			// The current activity, when set, becomes the manager's context in place of the
			// receiver's.
			Context current = FBReaderApplication.CURRENT_ACTIVITY != null ? FBReaderApplication.CURRENT_ACTIVITY : context;
			DownloadService.getDownloadManager(current).stopAllDownload();
		}
	}
}
