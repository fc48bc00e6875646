/*
 * Keeps one process-wide DownloadManager in a static field, created on the first request, and
 * backs up its download list when this service is destroyed.
 */
package com.ixneren.microbookroom.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;

/**
 * 下载服务：持有全局唯一的下载管理器，服务结束时备份下载状态
 */
public class DownloadService extends Service {

	private static DownloadManager DOWNLOAD_MANAGER;

	/**
	 * 获取下载管理器（首次调用时创建并启动服务），并把当前界面的context交给它用于提示和对话框
	 */
	public static DownloadManager getDownloadManager(Context context) {
		if (DOWNLOAD_MANAGER == null) {
			// The manager is built on the application context, so the long-lived instance does not
			// hold the first caller, which may be an activity.
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			DOWNLOAD_MANAGER = new DownloadManager(appContext);
			try {
				appContext.startService(new Intent(appContext, DownloadService.class));
			} catch (IllegalStateException e) {
				// 应用在后台时系统不允许启动服务，管理器照常工作
				e.printStackTrace();
			}
		}
		// Runs on every call, so the latest caller's context replaces the previous one.
		DOWNLOAD_MANAGER.setActivityContext(context);
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (DOWNLOAD_MANAGER != null) {
			try {
				DOWNLOAD_MANAGER.backupDownloadInfoList();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
