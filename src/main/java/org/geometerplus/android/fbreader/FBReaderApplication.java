/*
 * Sets up process-wide state at startup: a connectivity receiver, static references to the main
 * thread, its Handler and Looper, and a global OkGo HTTP configuration, all before the parent
 * onCreate runs. The static getters expose these references, so they hold values only after
 * onCreate has run. The ServiceConnection caches the audio playback Binder as the service connects
 * and disconnects. checkUpdate fetches a version description once per process. updateApp compares
 * it with the installed version code and, when the server's is newer, shows a dialog whose confirm
 * button hands the APK download to the system DownloadManager.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.receiver.DownloadCompleteReceiver;
import com.ixneren.microbookroom.receiver.NetStateChangedReceiver;
import com.ixneren.microbookroom.service.MediaPlayerService;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.PersistentCookieStore;
import com.lzy.okgo.model.HttpHeaders;

import java.util.logging.Level;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.json.JSONObject;

/**
 * 自定义Application，在整个app运行过程中是单例的存在，
 * 在这里做一些程序的初始化动作，并作为管理全局变量的容器。
 */
public class FBReaderApplication extends ZLAndroidApplication {
	/**
	 * 网络请求超时时间（毫秒）
	 */
	private static final int DEFAULT_TIME = 20000;
	/**
	 * Application对象
	 */
	private static FBReaderApplication mInstance;
	/**
	 * 主线程id
	 */
	private static int mMainThreadId = -1;
	/**
	 * UI线程
	 */
	private static Thread mMainThread;
	/**
	 * UI线程中的Handler
	 */
	private static Handler mMainThreadHandler;
	/**
	 * UI线程的Looper
	 */
	private static Looper mMainLooper;
	/**
	 * 后台音频播放Service的Binder对象
	 */
	private static MediaPlayerService.Stub mService;
	/**
	 * 作为标记：是否已经检查过更新。默认为false
	 */
	public static boolean isCheckUpdate = false;
	/**
	 * 用户是否已登录，默认false
	 */
	public static boolean ISLOGIN = false;
	/**
	 * 当前正在启用的Activity实例
	 */
	public static Activity CURRENT_ACTIVITY;
	/**
	 * 下载完成广播接收器
	 */
	private DownloadCompleteReceiver mDownloadCompleteReceiver;
	/**
	 * 监听网络连接状态的广播接收者
	 */
	private NetStateChangedReceiver mNetReceiver;

	/**
	 * 提供获取音频播放器Service的通信对象
	 */
	ServiceConnection osc = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the connection drops, so getService can return null and callers must
			// check before use.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the bound service to return its own Stub object, which getService
			// then serves.
			mService = (MediaPlayerService.Stub) service;
		}
	};

	@Override
	public void onCreate() {
		//注册网络广播接收者，并在应用程序结束时注销
		mNetReceiver = new NetStateChangedReceiver(); 
		 registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// onCreate runs on the main thread, so this id, this Thread and a Handler built with no
		// Looper argument all belong to the UI thread. Before this point getMainThreadId returns
		// -1.
		mMainThreadId = Process.myTid();
		mMainThread = Thread.currentThread();
		mMainThreadHandler = new Handler();
		mMainLooper = getMainLooper();
		// getApplication returns null until this assignment has run.
		mInstance = this;
		/**
		 * 添加公共请求头。
		 * security参数用于接口参数验证。
		 */
		HttpHeaders headers = new HttpHeaders();
		// Attached to every OkGo request as a common header through addCommonHeaders in the chain
		// below.
		headers.put("security", "YOUR_SECURITY_KEY");
		/**
		 * 初始化OKGO框架
		 */
		OkGo.init(this);
		// OkGo.init must run before getInstance is configured. A failure while configuring is
		// printed and startup continues.
		try {
			// Connect, read and write each time out after DEFAULT_TIME, 20000 ms. Caching is off,
			// failed requests are retried up to 3 times, and cookies are kept in a persistent
			// store.
			OkGo.getInstance().debug("OkGo", Level.INFO, true)//打开该调试开关,打印级别INFO,并不是异常,是为了显眼,不需要就不要加入该行
					.setConnectTimeout(DEFAULT_TIME)
					.setReadTimeOut(DEFAULT_TIME)
					.setWriteTimeOut(DEFAULT_TIME)
					.setCacheMode(CacheMode.NO_CACHE)//全局统一缓存模式（所有请求通用）
					.setCacheTime(-1L)//设置缓存的过期时间
					.setRetryCount(3)//全局统一超时重连次数
					.setCookieStore(new PersistentCookieStore())
					.addCommonHeaders(headers);//Cookie记录方式、全局公共请求头
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The parent onCreate runs only after the statics and the HTTP setup are in place.
		super.onCreate();
	}
	
	/**
	 * 注意 ：该方法要运行到模拟器上才有效果 
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		 //停止音乐播放service
		Intent service = new Intent(this,MediaPlayerService.class);
		stopService(service);
		//注销广播接收器
		unregisterReceiver(mNetReceiver);
	}

	public static FBReaderApplication getApplication() {
		return mInstance;
	}

	/**
	 * 获取UI线程id
	 */
	public static int getMainThreadId() {
		return mMainThreadId;
	}

	/**
	 * 获取UI线程
	 */
	public static Thread getMainThread() {
		return mMainThread;
	}

	/**
	 * 获取主线程的handler
	 */
	public static Handler getMainHandler() {
		return mMainThreadHandler;
	}

	/**
	 * 获取mainLooper
	 */
	public static Looper getMainThreadLooper() {
		return mMainLooper;
	}

	/**
	 * 获取音频服务Server端的Stub对象
	 * @return
	 */
	public static MediaPlayerService.Stub getService() {
		// Null until onServiceConnected has run, and null again after onServiceDisconnected.
		return mService;
	}

	/**
	 * 功能：<br>
	 *  注册广播接收器用于监听程序更新下载，并显示程序更新的对话框。
	 */
	public void checkUpdate(){
		// The flag is set after the first call whether or not a network was available. Without a
		// connection the check is skipped for the rest of the process, not retried.
		if (!isCheckUpdate) {
			if (ConstantUtil.isNetworkConnected(this)) {//当有网络时，才进行下载和注册下载同步
				// 1. 注册下载完成广播
				mDownloadCompleteReceiver = new DownloadCompleteReceiver();
				// Receives DownloadManager completion broadcasts, which covers the APK download
				// that updateApp enqueues.
				registerReceiver(mDownloadCompleteReceiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				// 2. 检查服务器APP版本并更新
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.configRequestThreadPoolSize(ConstantUtil.MAX_THREAD_NUMBER);
				// The GET runs asynchronously. Only onSuccess acts, and a failed request is
				// silently ignored.
				httpUtils.send(
						HttpRequest.HttpMethod.GET,
						"https://update.example/version-android.json",
						null, new RequestCallBack<String>() {
							@Override
							public void onStart() {
							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								// An empty or null body is skipped. Parse errors or missing keys
								// thrown by updateApp are caught and printed, so a malformed
								// response shows no dialog.
								if (null != responseInfo.result
										&& !responseInfo.result.isEmpty()) {
									String checkResult = responseInfo.result;
									try {
										updateApp(checkResult);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							@Override
							public void onFailure(HttpException error,
									String msg) {
							}
						});
			}
			isCheckUpdate = true;
		}
	}
	/**
	 * 功能：<br> 从服务器获取当前版本的应用程序信息--判断并执行升级操作
	 * @param checkResult
	 * @throws Exception
	 */
	private void updateApp(String checkResult) throws Exception {
		// Expects a JSON object with versionCode as an int plus update, msg and url. getInt and
		// getString throw on a missing key, which aborts the update before any dialog appears.
		final JSONObject obj = new JSONObject(checkResult);
		final int versionCode = obj.getInt("versionCode");
		// Only an update value of "force", in any letter case, makes the update mandatory. Any
		// other value allows cancelling.
		final boolean mustUpdate = obj.getString("update").equalsIgnoreCase("force");
		final String msg = obj.getString("msg");
		final String appUrl = obj.getString("url");
		SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				DownloadManager.Request down = new DownloadManager.Request(Uri.parse(appUrl));
				 // 设置允许使用的网络类型，这里是移动网络和wifi都可以
		        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		        down.setShowRunningNotification(true);
		        down.setVisibleInDownloadsUi(true);
		        // The APK is saved as microbookroom.apk in the external files directory of
		        // CURRENT_ACTIVITY, so that activity must still be set when the user confirms.
		        down.setDestinationInExternalFilesDir(CURRENT_ACTIVITY, null, "microbookroom.apk");
				DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				//通过manager.enqueue(down); 将下载的任务交给系统维护下载队列,将返回一个long型的id,通过id可以开启定时查询下载的状态。
			    manager.enqueue(down);
			    // 关闭窗口
				sweetAlertDialog.dismiss();
			}
		};
		SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				// 关闭窗口
				sweetAlertDialog.dismiss();
			}
		};
		// 比较新版本与当前版本
		if (versionCode > getPackageManager().getPackageInfo(getPackageName(), 1).versionCode) {
			// Example: a server versionCode of 12 against an installed 11 shows a dialog, while 11
			// or lower shows nothing. The forced dialog passes an empty cancel text, no cancel
			// listener and cancelable false. The optional one passes both and true.
			if (mustUpdate) {
				// 弹出对话框提示强制升级，不可取消
				ConstantUtil.showMyAlertDialog(CURRENT_ACTIVITY, getString(R.string.app_update_title), msg,
						getString(R.string.app_update_confirm), "", confirmListener, null, false);
			} else {
				// 弹出对话框提示升级，可取消
				ConstantUtil.showMyAlertDialog(
						CURRENT_ACTIVITY,
						getString(R.string.app_update_title),
						msg,
						getString(R.string.app_update_confirm),
						getString(R.string.app_update_cancel),
						confirmListener,cancelListener, true);
			}
		}
	}

}
