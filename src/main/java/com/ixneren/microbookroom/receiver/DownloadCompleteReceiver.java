/*
 * On a download-complete broadcast from the platform DownloadManager, opens the finished file as
 * an APK through an ACTION_VIEW intent.
 */
package com.ixneren.microbookroom.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 系统下载完成广播接收者：更新包下载完成后启动安装
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	@Override
	public void onReceive(Context context, Intent intent) {
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// −1 is the default returned when the extra is absent.
		if (downloadId == -1) {
			return;
		}
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// 下载成功时才有文件地址
		Uri apk = manager.getUriForDownloadedFile(downloadId);
		if (apk == null) {
			return;
		}
		// 启动安装界面
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(apk, APK_MIME_TYPE);
		// A receiver's context is not an activity, so NEW_TASK is required; the read grant lets
		// the installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(install);
	}
}
