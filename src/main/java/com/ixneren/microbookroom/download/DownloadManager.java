/*
 * Turns scanned or chosen book links into download tasks for whole books and for audio-book
 * chapters. It runs each file transfer through xUtils HttpUtils and keeps every running task in
 * downloadInfoList and every pending item's tag in mDownloadTags. Links are routed by prefix
 * either to a LAN server or to cloud endpoints; cloud links may first be queried with OkGo for the
 * real file URL, then for book details, and only then passed to addDownload. ManagerCallBack
 * copies each transfer event into DataBaseAdapter and forwards it to the caller's callback.
 * setActivityContext must be called before use, because every toast and dialog uses that context.
 */
package com.ixneren.microbookroom.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.activity.HomeActivity;
import com.ixneren.microbookroom.adapter.MyBookAdapter;
import com.ixneren.microbookroom.bean.BookInfo;
import com.ixneren.microbookroom.bean.BookInfoFromLowSource;
import com.ixneren.microbookroom.bean.Chapter;
import com.ixneren.microbookroom.bean.DownloadBook;
import com.ixneren.microbookroom.bean.DownloadInfo;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.UIUtils;
import com.ixneren.microbookroom.utils.WebParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReaderApplication;
import org.json.JSONException;

public class DownloadManager {
	/**
	 * Shared transfer client; its request thread pool is capped at ConstantUtil.MAX_THREAD_NUMBER
	 * in the constructor, so extra downloads wait in its queue.
	 */
	private HttpUtils httpUtils;
	/**
	 * Mixed list: whole books are stored as BookInfo and audio chapters as Chapter, which is why
	 * later code tests with instanceof before casting.
	 */
	private List<DownloadInfo> downloadInfoList;//下载列表
	/**
	 * Tags of items that are queued or in flight: the bookId for a book, and bookId plus chapterId
	 * for a chapter. addDownloadTag uses them to reject duplicates, so every path that ends a task
	 * without a download must remove its tag again.
	 */
	private ArrayList<String> mDownloadTags;//下载项标识列表
	private DataBaseAdapter db;
	/**
	 * Not set by the constructor; it stays null until setActivityContext is called, and every
	 * toast, dialog and the chapter-selection showDialog cast depends on it.
	 */
	private Context mActivityContext;

	private static final String mTag = "DownloadManager";

	/**
	 * <p/>
	 * 文件下载管理类构造函数
	 */
	public DownloadManager(Context context) {
		// Lets the xUtils database layer store HttpHandler.State fields as INTEGER columns. It is
		// registered before the DataBaseAdapter reads unfinished records in initDownloadData.
		ColumnConverterFactory.registerColumnConverter(HttpHandler.State.class, new HttpHandlerStateConverter());
		db = new DataBaseAdapter(context);
		httpUtils = new HttpUtils();
		httpUtils.configRequestThreadPoolSize(ConstantUtil.MAX_THREAD_NUMBER);
		// The field is always null at this point, so the task list is always rebuilt from the
		// database.
		if (downloadInfoList == null)
			initDownloadData();
	}

	/**
	 * <p/>
	 * 初始化下载数据，从数据库中查询出尚未完成的下载
	 */
	private void initDownloadData() {
		downloadInfoList = new ArrayList<DownloadInfo>();
		mDownloadTags = new ArrayList<String>();
		// Rebuilds the in-memory queue from records the database still marks as not downloaded, so
		// tasks survive a restart. They carry no handler until resumed.
		List<BookInfo> notDownloadList = db.getAllNotDownloadBookInfo();
		for (BookInfo bookInfo : notDownloadList) {
			// A plain book is queued itself, while an audio book contributes its chapters instead.
			// Records of any other type add only their tag.
			if (bookInfo.getBookType() == ConstantUtil.BOOK_TYPE) {
				downloadInfoList.add(bookInfo);
			} else if (bookInfo.getBookType() == ConstantUtil.TING_BOOK_TYPE) {
				downloadInfoList.addAll(bookInfo.getChapters());
			}
			// Each unfinished book's tag is registered, so scanning the same book again is
			// reported as already queued.
			mDownloadTags.add(bookInfo.getTag());
		}
	}

	/**
	 * <p/>
	 * 获取下载列表大小
	 */
	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	/**
	 * <p/>
	 * 获取指定position下载列表元素
	 */
	public DownloadInfo getDownloadInfo(int position) {
		return downloadInfoList.get(position);
	}

	/**
	 * <p/>
	 * 获取下载列表
	 */
	public List<DownloadInfo> getDownloadList() {
		// Returns the live list, so callers see additions and removals made by the manager.
		return downloadInfoList;
	}

	/**
	 * <p/>
	 * 获取指定书籍id的章节列表
	 */
	public List<Chapter> getChapterByBookId(String bookId) {
		List<Chapter> downloadList = new ArrayList<Chapter>();
		for (DownloadInfo downloadInfo : downloadInfoList) {
			// Every entry with a matching id is cast to Chapter. Only call this for audio-book
			// ids; a BookInfo entry with the same id would fail the cast.
			if (downloadInfo.getBookId().equalsIgnoreCase(bookId))
				downloadList.add((Chapter) downloadInfo);
		}
		return downloadList;
	}

	/**
	 * <p/>
	 * 从云端获取图书信息后加入下载
	 *
	 * @param bookInfo 图书信息
	 * @param chapter  需要下载的章节信息
	 * @param callback 回调接口
	 */
	public void addNewDownloadFromYun(BookInfo bookInfo, Chapter chapter, RequestCallBack<File> callback) {
		// fromLocal is false, so the details request is always sent, with no LAN pre-check.
		getBookInfo(bookInfo, chapter, callback, false);
	}

	/**
	 * <p/>
	 * 此方法不执行任何操作
	 */
	public void addNewDownload(BookInfo bookInfo, Chapter chapter, RequestCallBack<File> callback, boolean chapterListshowable, boolean isNew) {
	}

	/**
	 * <p/>
	 * 局域网内图书信息获取
	 *
	 * @param bookInfo 图书信息
	 * @param callback 回调接口
	 */
	public void addNewDownloadFromLocal(BookInfo bookInfo, RequestCallBack<File> callback) {
		// fromLocal is true, so getBookInfo first applies the isWeishufang check and can end
		// without any request.
		getBookInfo(bookInfo, null,
				callback, true);
	}

	/**
	 * <p/>
	 * 从服务器获取原始资源下载(非云端资源)
	 *
	 * @param ip            服务器前缀
	 * @param bookInfo      图书信息
	 * @param chapter       书籍章节信息
	 * @param callback      下载回调接口
	 * @param bookInfoExist 书籍信息是否已经存在数据库
	 * @param isNew         是否是新任务
	 */
	public void addDownloadFromLocal(String ip, BookInfo bookInfo, Chapter chapter, RequestCallBack<File> callback, boolean bookInfoExist, boolean isNew) {
		// A null chapter means the whole book file is downloaded. Otherwise the book is first
		// shown on the home screen when it is new, and then the single chapter is queued.
		if (chapter == null) {
			addDownload(bookInfo, callback, isNew);
		} else {
			if (!bookInfoExist)
				addDownloadInfo(bookInfo);
			addDownload(chapter, callback, isNew);
		}
	}

	/**
	 * <p/>
	 * 下载空中书架信息
	 */
	public void downloadLocalBookFromYun(DownloadInfo downloadInfo, int bookType) {
		String url = "";
		// Fallback used when a LAN server cannot be reached. An audio book is re-fetched as its
		// cloud chapter list, which ends in the chapter-selection dialog. A single chapter goes to
		// the cloud chapter URL, and anything else goes to the cloud book downloadurl endpoint.
		if (bookType == ConstantUtil.TING_BOOK_TYPE) {
			if (downloadInfo instanceof BookInfo) {
				url = "http://www.bookhub.example/interface/abookshelf/audio/" + downloadInfo.getBookId() + "/list";
				downloadInfo.setBookInfoUrl(url);
				getBookInfo((BookInfo) downloadInfo, null, null, false);
				return;
			} else {
				Chapter chapter = (Chapter) downloadInfo;
				url = WebParams.DOWNLOAD_FROMYUN_URL + chapter.getBookId() + File.separator + chapter.getChapterId();
			}
		} else {
			url = "http://www.bookhub.example/interface/abookshelf/book/" + downloadInfo.getBookId() + File.separator + "downloadurl";
		}
		// A book URL built above starts with the second prefix checked in downloadFromYun, so it
		// is resolved through the BookInfoFromLowSource query before the download is queued.
		downloadFromYun(url, null, "");
	}

	/**
	 * Fetches the details JSON from bookInfo.getBookInfoUrl(), fills bookInfo from it, saves or
	 * updates the record, and then either queues the file or, for an audio book without a chapter,
	 * opens the chapter-selection dialog. Every failure path removes the item's tag so that it can
	 * be requested again.
	 */
	private void getBookInfo(final BookInfo bookInfo, final Chapter chapter, final RequestCallBack<File> callback, final boolean fromLocal) {
		// A failed request drops the record that its caller has just added: a book's, or an audio
		// book's with its first chapter; an audio book asked for without a chapter keeps its record.
		final boolean dropRecord = chapter != null || (bookInfo.getBookType() != ConstantUtil.TING_BOOK_TYPE && bookInfo.getBookType() != ConstantUtil.LOCAL_TING_BOOK_TYPE);
		if (fromLocal) {
			String tag;
			if (chapter != null)
				tag = chapter.getTag();
			else
				tag = bookInfo.getTag();
			// A LAN book record that the caller has just added is deleted up front. If the request
			// below then succeeds, onSuccess finds no record and adds it again.
			if (bookInfo.getBookType() == ConstantUtil.BOOK_TYPE) {
				db.deleteBookInfo(bookInfo.getBookId(), ConstantUtil.BOOK_TYPE);
				mDownloadTags.remove(tag);
			}
			// When isWeishufang reports false, no request is made. Local types get a short toast;
			// others get a dialog offering Wi-Fi settings or a cloud download.
			if (!ConstantUtil.isWeishufang(mActivityContext)) {
				if (bookInfo.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE ||
						bookInfo.getBookType() == ConstantUtil.LOCAL_TING_BOOK_TYPE) {
					if (bookInfo.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE) {
						db.deleteBookInfo(bookInfo.getBookId(), ConstantUtil.LOCAL_BOOK_TYPE);
						mDownloadTags.remove(tag);
					}
					Toast.makeText(mActivityContext, R.string.connect_lan_fail, Toast.LENGTH_SHORT).show();
				} else {
					showConnectWsfFailDialog(bookInfo, bookInfo.getBookType());
				}
				return;
			}
		}
		LogUtils.e("-----图书信息地址",bookInfo.getBookInfoUrl());
		// Every OkGo request in this class uses the same cache key "cacheKey" with
		// CacheMode.DEFAULT.
		OkGo.<String>get(bookInfo.getBookInfoUrl()).tag(this)
				.cacheKey("cacheKey")
				.cacheMode(CacheMode.DEFAULT)
				.execute(new StringCallback() {
					@Override
					public void onBefore(BaseRequest request) {
						// Trial reads are started without user-facing progress toasts; the same
						// isTry check is used in addDownload and ManagerCallBack.onSuccess.
						if (!bookInfo.isTry()) {
							Toast.makeText(mActivityContext,"正在获取图书信息,请稍候……",Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						String tag;
						if (chapter != null) {
							tag = chapter.getTag();
						} else {
							tag = bookInfo.getTag();
						}
						if (dropRecord)
							db.deleteBookInfo(bookInfo.getBookId(), ConstantUtil.BOOK_TYPE);
						// The tag is released even when the record is kept, so the user can retry
						// the same item.
						mDownloadTags.remove(tag);
						// Cloud requests report a plain retry toast. LAN requests show feedback
						// only when isWeishufang is true: a toast for local types, otherwise a
						// dialog that can fall back to the cloud.
						if (!fromLocal) {
							Toast.makeText(mActivityContext,
									"图书信息获取失败，请重试！",Toast.LENGTH_SHORT).show();
						} else if (ConstantUtil.isWeishufang(mActivityContext)) {
							if (bookInfo.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE ||
									bookInfo.getBookType() == ConstantUtil.LOCAL_TING_BOOK_TYPE)
								Toast.makeText(mActivityContext, R.string.weishufang_error, Toast.LENGTH_SHORT).show();
							else
								showWsfErrorDialog(bookInfo, bookInfo.getBookType());
						}
					}

					@Override
					public void onSuccess(String response, Call call, Response response1) {
						// setBookInfoFromJson fills name, author, cover, file path and chapters in
						// place, and returns false on a bad payload, a non-plain file name, or
						// success=false.
						boolean result = setBookInfoFromJson(bookInfo, response);
						if (result) {
							ContentValues values = new ContentValues();
							values.put("bookName", bookInfo.getBookName());
							values.put("bookPath", bookInfo.getBookPath());
							values.put("bookcoverpath", bookInfo.getBookCoverUrl());
							values.put("author", bookInfo.getAuthor());
							values.put("downloadurl", bookInfo.getDownloadUrl());
							// Inserts or updates by book id, so a record removed earlier in the
							// LAN path is recreated here.
							if (db.getBookInfobyBookId(bookInfo.getBookId()) == null) {
								db.addBook(bookInfo);
							} else {
								db.updateBook(bookInfo.getBookId(), values);
							}
							// Book types go straight to the file download as a new task. Audio
							// books are first shown on the home screen, then either queue the
							// requested chapter or let the user pick chapters.
							if (bookInfo.getBookType() == ConstantUtil.BOOK_TYPE
									|| bookInfo.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE) {
								addDownload(bookInfo, callback, true);
							} else {
								addDownloadInfo(bookInfo);
								if (chapter == null) {
									List<Chapter> chapterSaved = db.getAllChaptersByBookId(bookInfo.getBookId());
									List<Chapter> chapterList = bookInfo.getChapters();
									List<Chapter> downloadingList = new ArrayList<Chapter>();
									// Each chapter takes its id from the last path segment of its
									// download URL and a name from its 1-based position. For
									// example, item 0 with a URL ending in /download/7 gets id "7"
									// and name "第1章节".
									for (int i = 0; i < chapterList.size(); i++) {
										Chapter chapterInfo = chapterList.get(i);
										String downloadUrl = chapterInfo.getDownloadUrl();
										//章节id取下载地址的最后一段
										String chapterId = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
										String chapterName = "第" + (i + 1) + "章节";
										chapterInfo.setChapterId(chapterId);
										chapterInfo.setChapterName(chapterName);
										downloadingList.add(chapterInfo);
									}
									// Drops chapters equal to ones already saved for this book, so
									// only new chapters are offered. If none remain, a toast says
									// there is nothing to download.
									downloadingList.removeAll(chapterSaved);
									if (downloadingList.size() > 0) {
										// The selection dialog is opened through
										// Activity.showDialog, so mActivityContext must be an
										// Activity on this path.
										Bundle bundle = new Bundle();
										bundle.putSerializable("bookInfo", bookInfo);
										((Activity) mActivityContext).showDialog(ConstantUtil.DIALOG_CHAPTER_SELECTED, bundle);
									} else {
										Toast.makeText(mActivityContext, "没有需要下载的章节，请下载其他书籍。", Toast.LENGTH_SHORT).show();
									}
								} else {
									// The chapter inherits the book's cover so that its row can
									// show it before the book record is reloaded.
									chapter.setBookCoverUrl(bookInfo.getBookCoverUrl());
									addDownload(chapter, callback, true);
								}
							}
						} else {
							// A failed parse releases the item's tag, and, following dropRecord,
							// may delete the book record.
							if (chapter == null)
								mDownloadTags.remove(bookInfo.getTag());
							else
								mDownloadTags.remove(chapter.getTag());
							if (dropRecord)
								db.deleteBookInfo(bookInfo.getBookId(), ConstantUtil.BOOK_TYPE);
						}
					}
				});
	}

	/**
	 * @Description 将图书或者章节加入下载列表
	 */
	public void addDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback, boolean isNew) {
		// A new, non-trial task deletes any file already at bookPath, so the transfer starts from
		// zero instead of resuming a stale file.
		if (isNew && !downloadInfo.isTry()) {
			Toast.makeText(mActivityContext, "已加入下载队列", Toast.LENGTH_SHORT).show();
			if (!TextUtils.isEmpty(downloadInfo.getBookPath()))
				ConstantUtil.deleteFileOrFolder(new File(downloadInfo.getBookPath()));
		}
		RequestParams params = new RequestParams();
		String cookieInfo = downloadInfo.getCookieInfo();
		// A non-empty cookie value is sent as a "cookie" header, except for the sentinel value
		// "SESSION_CHUPING", which sends a "security" header instead. Null or empty adds no
		// header.
		if (cookieInfo != null && !cookieInfo.isEmpty()) {
			if (!cookieInfo.equals("SESSION_CHUPING")) {
				params.addHeader("cookie", cookieInfo);
			} else {
				params.addHeader("security", "YOUR_SECURITY_TOKEN");
			}
		}

		// The two flags after params are xUtils' auto-resume (true) and auto-rename (false): a
		// partial file at bookPath is continued, and the file name is kept. ManagerCallBack wraps
		// the caller's callback.
		HttpHandler<File> handler = httpUtils.download(downloadInfo.getDownloadUrl(), downloadInfo.getBookPath(),
				params, true, false, new ManagerCallBack(downloadInfo, callback));
		// The handler is kept on the item so that stop, remove and backup can cancel it or read
		// its state later.
		downloadInfo.setHandler(handler);
		downloadInfo.setState(handler.getState());

		// Only new tasks are appended and persisted; resumed items are already in the list. Books
		// are only announced to the home screen here, because callers insert the book row
		// beforehand, while chapters are inserted now and the chapter count is refreshed.
		if (isNew) {
			downloadInfoList.add(downloadInfo);
			if (downloadInfo instanceof BookInfo) {
				addDownloadInfo((BookInfo) downloadInfo);
			} else {
				db.addChapterInfo((Chapter) downloadInfo);
				setChapterNumberChanged(downloadInfo);
			}
		}
	}

	/**
	 * Forwards to the home screen only when it is the current activity; otherwise the call is
	 * silently skipped.
	 */
	private void addDownloadInfo(BookInfo downloadInfo) {
		if (FBReaderApplication.CURRENT_ACTIVITY != null) {
			if (FBReaderApplication.CURRENT_ACTIVITY instanceof HomeActivity) {
				((HomeActivity) FBReaderApplication.CURRENT_ACTIVITY).addDownloadInfo(downloadInfo);
			}
		}
	}

	private void setChapterNumberChanged(DownloadInfo downloadInfo) {
		if (FBReaderApplication.CURRENT_ACTIVITY != null) {
			if (FBReaderApplication.CURRENT_ACTIVITY instanceof HomeActivity) {
				((HomeActivity) FBReaderApplication.CURRENT_ACTIVITY).onChapterNumberChanged(downloadInfo);
			}
		}
	}

	/**
	 * @param downloadInfo 下载的图书或章节
	 * @Description 从已生成的下载信息继续下载
	 */
	public void resumeDownload(final DownloadInfo downloadInfo, final RequestCallBack<File> callback) {
		// The state is set to WAITING before any network checks, so the UI shows the item as
		// pending even if no transfer starts.
		downloadInfo.setState(HttpHandler.State.WAITING);
		final String url = downloadInfo.getDownloadUrl();
		// Sets the sentinel cookie for cloud URLs, so addDownload sends the "security" header; LAN
		// URLs clear it again below.
		downloadInfo.setCookieInfo("SESSION_CHUPING");
		Integer connType = ConstantUtil.getActiveNetworkType(mActivityContext);
		if (connType == null) {
			Toast.makeText(mActivityContext, mActivityContext.getString(R.string.net_connection_error), Toast.LENGTH_SHORT).show();
		} else {
			final SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {//确认监听
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					addDownload(downloadInfo, callback, false);
					sweetAlertDialog.dismiss();
				}
			};
			final SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {//取消监听
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					Toast.makeText(mActivityContext, mActivityContext.getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
					sweetAlertDialog.dismiss();
				}
			};

			// URLs with a LAN prefix are resumed directly. A book is queued as a whole book, and a
			// chapter passes bookInfoExist=true with isNew=false, so nothing is re-added or
			// announced.
			if (url.startsWith("http://10.") || url.startsWith("http://172.") || url.startsWith("http://192.168.")) {
				downloadInfo.setCookieInfo("");
				if (downloadInfo instanceof BookInfo) {
					addDownloadFromLocal(downloadInfo.getDownloadUrl(), (BookInfo) downloadInfo, null, callback, true, false);
				} else {
					addDownloadFromLocal(downloadInfo.getDownloadUrl(), null, (Chapter) downloadInfo, callback, true, false);
				}
			} else {
				// On mobile data the "download_type_mobile" preference skips the confirmation
				// dialog. On Wi-Fi the download resumes at once, and on any other network type
				// nothing is started.
				if (connType == ConnectivityManager.TYPE_MOBILE) {
					boolean is4GNetPrompted = ConstantUtil.getPreference(mActivityContext,
							"download_type_mobile");
					if (is4GNetPrompted) {
						addDownload(downloadInfo, callback, false);
					} else {
						showWifiSetDialog(confirmListener, cancelListener);
					}
				} else if (ConnectivityManager.TYPE_WIFI == connType) {
					addDownload(downloadInfo, callback, false);
				}
			}
		}
	}

	/**
	 * <p/>
	 * 从云端获取的下载信息继续下载
	 */
	public void resumeDownloadFromYun(Chapter chapter, RequestCallBack<File> callback) {

		// Resumes a chapter with no request params, so no cookie or security header is sent, and
		// the handler is stored exactly as in addDownload.
		HttpHandler<File> handler = httpUtils.download(chapter.getDownloadUrl(),
				chapter.getBookPath(),
				true, false, new ManagerCallBack(chapter, callback));
		chapter.setHandler(handler);
		chapter.setState(handler.getState());
	}

	/**
	 * <p/>
	 * 移除指定图书的下载任务
	 */
	public void removeDownload(BookInfo bookInfo) {
		// Ids are compared ignoring case. Every task of the book is cancelled if still running and
		// then dropped from the queue.
		for (Iterator<DownloadInfo> it = downloadInfoList.iterator(); it.hasNext(); ) {
			DownloadInfo downloadInfo = it.next();
			if (downloadInfo.getBookId().equalsIgnoreCase(bookInfo.getBookId())) {
				HttpHandler<File> handler = downloadInfo.getHandler();
				if (handler != null && !handler.isCancelled()) {
					handler.cancel();
				}
				it.remove();
			}
		}
		// Any tag containing the book id is dropped, which covers both the book tag and chapter
		// tags built as bookId plus chapterId.
		for (Iterator<String> it = mDownloadTags.iterator(); it.hasNext(); ) {
			String tag = it.next();
			if (tag.contains(bookInfo.getBookId()))
				it.remove();
		}
	}

	/**
	 * <p/>
	 * 停止单个下载进程
	 */
	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		// Cancels the running transfer and writes CANCELLED to the database, whether or not a
		// handler existed.
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		downloadInfo.setState(HttpHandler.State.CANCELLED);
		updateState(downloadInfo);
	}

	/**
	 * <p/>
	 * 停止所有下载进程
	 */
	public void stopAllDownload() {
		// With an empty queue the method returns before any toast. Otherwise it shows one network
		// warning and then stops every task.
		if (downloadInfoList.size() > 0)
			Toast.makeText(mActivityContext, "网络异常，请检查网络设置！", Toast.LENGTH_SHORT).show();
		else {
			return;
		}
		for (DownloadInfo downloadInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null && !handler.isCancelled()) {
				// A running handler is only cancelled, so the state written below comes from the
				// item as it is; items without a live handler are marked CANCELLED explicitly.
				handler.cancel();
			} else {
				downloadInfo.setState(HttpHandler.State.CANCELLED);
			}
			updateState(downloadInfo);
		}
	}

	/**
	 * <p/>
	 * 备份下载进程状态至数据库
	 */
	public void backupDownloadInfoList() throws DbException {
		// Copies each handler's current state into the item and then into the database; items that
		// were never started keep their stored state.
		for (DownloadInfo downloadInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
				updateState(downloadInfo);
			}
		}
	}

	/**
	 * <p/>
	 * 将下载的项目标识加入到下载列表中
	 */
	synchronized public boolean addDownloadTag(String tag) {
		// Returns true only when the tag was newly added. Null or duplicate tags return false,
		// which callers treat as "already in the download list".
		boolean result = false;
		if (tag != null && !mDownloadTags.contains(tag))
			result = mDownloadTags.add(tag);
		return result;
	}

	/**
	 * <p/>
	 * 更新下载状态
	 */
	private void updateState(DownloadInfo downloadInfo) {
		// Books are keyed by bookId; chapters by bookId and chapterId. The stored value is
		// State.value(), the same integer form that HttpHandlerStateConverter writes.
		if (downloadInfo instanceof BookInfo) {
			db.updateBookState(downloadInfo.getBookId(), downloadInfo.getState().value());
		} else {
			db.updateChapterState(downloadInfo.getBookId(), ((Chapter) downloadInfo).getChapterId(),
					downloadInfo.getState().value());
		}
	}

	/**
	 * <p/>
	 * 局域网连接失败提示对话框
	 */
	private void showConnectWsfFailDialog(final DownloadInfo downloadInfo, final int bookType) {
		// Confirm opens the system Wi-Fi settings through the current activity, with
		// REQUEST_WIFI_SET_CODE for its result. Cancel falls back to downloading the same item
		// from the cloud.
		final SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				FBReaderApplication.CURRENT_ACTIVITY.startActivityForResult(intent, ConstantUtil.REQUEST_WIFI_SET_CODE);
				sweetAlertDialog.dismiss();
			}
		};
		final SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				downloadLocalBookFromYun(downloadInfo, bookType);
				sweetAlertDialog.dismiss();
			}
		};
		ConstantUtil.showMyAlertDialog(mActivityContext, mActivityContext.getString(R.string.net_alert_title),
				mActivityContext.getString(R.string.connect_lan_fail),
				mActivityContext.getString(R.string.setup_wifi),
				mActivityContext.getString(R.string.download_from_yun),
				confirmListener, cancelListener, true);
	}

	/**
	 * Same two-button layout as showConnectWsfFailDialog, but confirm only closes the dialog, and
	 * cancel still falls back to the cloud.
	 */
	private void showWsfErrorDialog(final DownloadInfo downloadInfo, final int bookType) {
		final SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
			}
		};
		final SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				downloadLocalBookFromYun(downloadInfo, bookType);
				sweetAlertDialog.dismiss();
			}
		};
		ConstantUtil.showMyAlertDialog(mActivityContext, mActivityContext.getString(R.string.net_alert_title),
				mActivityContext.getString(R.string.weishufang_error),
				mActivityContext.getString(R.string.try_again_later),
				mActivityContext.getString(R.string.download_from_yun),
				confirmListener, cancelListener, true);
	}

	/**
	 * <p/>
	 * 下载云端图书
	 * @param url  下载地址
	 * @param data 附加参数
	 */
	private void downloadFromYun(String url, final Bundle data, final String name) {
		// Only a Bundle with "isTry" true turns on trial mode. Trial URLs skip both query branches
		// and the cloud-link rewrite below, so they must already be a direct book or audio
		// download URL.
		boolean isTry = false;
		String chapterId = "", from = "", bookKind = "";
		if (data != null) {
			isTry = data.getBoolean("isTry", false);
		}	LogUtils.i("DownloadManager----------获取到的地址","url="+url);
		// Cloud book links on the first prefix are queried for the real file URL, and the
		// resulting task is marked with bookFrom "0"; the second prefix uses "1".
		// getBookDownloadUrl uses that mark to query the same URL again when a download is
		// resumed.
		if (!isTry && url.startsWith("http://region.bookhub.example/interface/abookshelf/book/")) {
			String[] urlParts = url.split("/");
			int bookType = ConstantUtil.BOOK_TYPE;
			final int finalBookType = bookType;
			// The book id is the second-to-last path segment: a URL ending in /ABC/downloadurl
			// gives "ABC".
			final String finalBookId = urlParts[urlParts.length - 2];
			final String finalChapterId = chapterId;
			final String finalBookInfoUrl = String.format("http://region.bookhub.example/interface/abookshelf/book/%s/detail", finalBookId);
			final boolean finalIsTry = isTry;
			from = "0";
			final String finalFrom = from;
			final String finalUrl = url;
			OkGo.<String>get(url).tag(this)
					.cacheKey("cacheKey")
					.cacheMode(CacheMode.DEFAULT)
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String response, Call call, Response response1) {
							// The result lists one URL per format; the first non-empty of epub,
							// txt and pdf wins, and its format becomes bookKind, which later names
							// the file. With all three empty, bookUrl and bookKind stay "". A
							// payload with success false ends here with no feedback and no tag
							// taken.
							DownloadBook downloadBook = JSONObject.parseObject(response, DownloadBook.class);
							if (downloadBook.success) {
								String epubType = "", txtType = "", pdfType = "";
								String bookUrl = "";
								String bookKind = "";
								epubType = downloadBook.result.epub;
								txtType = downloadBook.result.txt;
								pdfType = downloadBook.result.pdf;
								if (!TextUtils.isEmpty(epubType)) {
									bookUrl = epubType;
									bookKind = "epub";
								} else if (!TextUtils.isEmpty(txtType)) {
									bookUrl = txtType;
									bookKind = "txt";
								} else if (!TextUtils.isEmpty(pdfType)) {
									bookUrl = pdfType;
									bookKind = "pdf";
								}
								// Passes the original query URL as url2, so it is saved as the
								// book's BookDownloadURL for getBookDownloadUrl.
								downloadFromYun(finalBookType, finalBookId, bookUrl, finalChapterId, finalBookInfoUrl, "SESSION_CHUPING", finalIsTry, name, bookKind, finalFrom, finalUrl);
							}
						}

						@Override
						public void onError(Call call, Response response, Exception e) {
							super.onError(call, response, e);
							Toast.makeText(mActivityContext, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
						}
					});
		} else if (!isTry && url.startsWith("http://www.bookhub.example/interface/abookshelf/book/")) {
			String[] urlParts = url.split("/");
			int bookType = ConstantUtil.BOOK_TYPE;
			final int finalBookType = bookType;
			final String finalBookId = urlParts[urlParts.length - 2];
			final String finalChapterId = chapterId;
			final String finalBookInfoUrl = String.format("http://www.bookhub.example/interface/abookshelf/book/%s/detail", finalBookId);
			final boolean finalIsTry = isTry;
			from = "1";
			final String finalFrom = from;
			final String finalUrl1 = url;
			OkGo.<String>get(url).tag(this)
					.cacheKey("cacheKey")
					.cacheMode(CacheMode.DEFAULT)
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String response, Call call, Response response1) {
							BookInfoFromLowSource downloadBook = JSONObject.parseObject(response, BookInfoFromLowSource.class);
							if (downloadBook.success) {
								String epubType = "", txtType = "", pdfType = "";
								String bookUrl = "";
								String bookKind = "";
								epubType = downloadBook.result.epub;
								txtType = downloadBook.result.txt;
								pdfType = downloadBook.result.pdf;
								if (!TextUtils.isEmpty(epubType)) {
									bookUrl = epubType;
									bookKind = "epub";
								} else if (!TextUtils.isEmpty(txtType)) {
									bookUrl = txtType;
									bookKind = "txt";
								} else if (!TextUtils.isEmpty(pdfType)) {
									bookUrl = pdfType;
									bookKind = "pdf";
								}
								downloadFromYun(finalBookType, finalBookId, bookUrl, finalChapterId, finalBookInfoUrl, "SESSION_CHUPING", finalIsTry, name, bookKind, finalFrom, finalUrl1);
							}
						}

						@Override
						public void onError(Call call, Response response, Exception e) {
							super.onError(call, response, e);
							Toast.makeText(mActivityContext, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
						}
					});
		} else {
			// Remaining links are parsed directly into a book or a chapter. Here bookKind and from
			// stay "".
			int bookType = ConstantUtil.BOOK_TYPE;
			String bookId, bookInfoUrl = "";
			if (!isTry
					&& url.startsWith("http://yun.bookhub.example/")) {
				String[] urlParts = url.split("/");
				// On cloud share links, a last segment of "0" or "2" means a whole book and
				// anything else an audio chapter number. A path ending /ABC/5 becomes chapter "5"
				// of audio book "ABC".
				String urlYun = urlParts[urlParts.length - 1];
				bookId = urlParts[urlParts.length - 2];
				if (urlYun.equals("0") || urlYun.equals("2")) {
					url = String.format("http://www.bookhub.example/interface/abookshelf/book/%s/download", bookId);
					bookType = ConstantUtil.BOOK_TYPE;
					bookInfoUrl = String.format("http://www.bookhub.example/interface/abookshelf/book/%s/detail", bookId);
				} else {
					bookType = ConstantUtil.TING_BOOK_TYPE;
					chapterId = urlYun;
					url = String.format("http://www.bookhub.example/interface/abookshelf/audio/%s/download/%s", bookId, chapterId);
					bookInfoUrl = String.format("http://www.bookhub.example/interface/abookshelf/audio/%s/detail", bookId);
				}
				Log.e("ltt", "url==" + url);
			} else if (url.contains("bookhub.example/interface/abookshelf/book/")) {
				// The book id is the text between "book/" and "/download". For a path ending
				// /book/ABC/download the id is "ABC", and the details URL swaps each "download"
				// for "detail".
				int startIndex = url.indexOf("book/") + "book/".length();
				int endIndex = url.indexOf("/download");
				bookId = url.substring(startIndex, endIndex);
				bookType = ConstantUtil.BOOK_TYPE;
				bookInfoUrl = url.replace("download", "detail");
			} else if (url.contains("bookhub.example/interface/abookshelf/audio/")) {
				// For a path ending /audio/ABC/download/3 this gives book "ABC", chapter "3", and
				// a details URL that is everything before "download" plus "detail".
				int startIndex = url.indexOf("audio/") + "audio/".length();
				int endIndex = url.indexOf("/download");
				bookId = url.substring(startIndex, endIndex);
				bookType = ConstantUtil.TING_BOOK_TYPE;
				chapterId = url.substring(url.lastIndexOf("/") + 1);
				int index = url.indexOf("download");
				if (index > 0)
					bookInfoUrl = url.substring(0, index) + "detail";
			} else {
				// Any other link is rejected with the invalid-scan toast, and no tag is taken.
				Toast.makeText(mActivityContext,
						mActivityContext.getString(R.string.invalid_zxing), Toast.LENGTH_LONG).show();
				return;
			}
			downloadFromYun(bookType, bookId, url, chapterId, bookInfoUrl, "SESSION_CHUPING", isTry, name, bookKind, from, url);
		}

	}

	/**
	 * Network gate for cloud downloads. With no connection only a toast is shown; trial reads skip
	 * the mobile-data prompt; mobile data asks for confirmation first; Wi-Fi proceeds directly;
	 * any other network type does nothing.
	 */
	private void downloadFromYunWithNet(final String url, final Bundle data, final String name) {
		Integer connType = ConstantUtil.getActiveNetworkType(mActivityContext);
		if (connType == null) {   //无网络连接
			Toast.makeText(mActivityContext, mActivityContext.getString(R.string.net_connection_error), Toast.LENGTH_SHORT).show();
		} else if (data != null && data.getBoolean("isTry", false)) { //试读
			downloadFromYun(url, data, name);
		} else if (connType == ConnectivityManager.TYPE_MOBILE) { //移动网络
			final SweetAlertDialog.OnSweetClickListener confirmListener = new SweetAlertDialog.OnSweetClickListener() {//确认监听
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					downloadFromYun(url, data, name);
					sweetAlertDialog.dismiss();
				}
			};
			final SweetAlertDialog.OnSweetClickListener cancelListener = new SweetAlertDialog.OnSweetClickListener() {//取消监听
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					Toast.makeText(mActivityContext, mActivityContext.getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
					sweetAlertDialog.dismiss();
				}
			};
			showWifiSetDialog(confirmListener, cancelListener);
		} else if (ConnectivityManager.TYPE_WIFI == connType) {  //Wifi模式
			downloadFromYun(url, data, name);
		}
	}

	/**
	 * <p/>
	 * ZXING扫描得到的链接地址，直接下载
	 *
	 * @param strUrl 扫描得到的链接地址
	 */
	public void download(String strUrl, Bundle data, String name) {
		// Every call is counted as an analytics event before routing, including links that are
		// later rejected.
		MobclickAgent.onEvent(mActivityContext, ConstantUtil.UMDOWNLOAD_EVENTID);
		// A relative "download.aspx?" link, a link-local or a loopback address has no usable LAN
		// server, so it is converted to a cloud download. Links with a LAN prefix are downloaded
		// from that server.
		if (strUrl.startsWith("download.aspx?") ||
				strUrl.startsWith("http://169.254.")
				|| strUrl.startsWith("http://127.0.0.1")) {
			downloadFromLocal(strUrl, false);
		} else if (strUrl.startsWith("http://10.") || strUrl.startsWith("http://172.")
				|| strUrl.startsWith("http://192.168.")) {
			downloadFromLocal(strUrl, true);
		} else {
			// These share links are unpacked by handleUrl into another link, which is routed
			// through download() again; an empty result means handleUrl has already handled or
			// rejected it.
			if (strUrl.contains("//app99.bookhub.example/")) {
				String url = handleUrl(strUrl);
				if (!TextUtils.isEmpty(url)) {
					download(url, data, name);
				}
			} else {
				downloadFromYunWithNet(strUrl, data, name);
			}
		}
	}

	/**
	 * Parses a download.aspx query. Without a server (hasIp false) the book is fetched from the
	 * cloud; with one, the file is fetched from that server's resources_local folders.
	 */
	private void downloadFromLocal(String scanResult, boolean hasIp) {
		int idx = scanResult.indexOf("download.aspx?");
		// A link with a server needs text before "download.aspx?", so index 0 is rejected; a
		// missing marker is always rejected.
		if (idx < 0 || (hasIp && idx == 0)) {
			Toast.makeText(mActivityContext, mActivityContext.getString(R.string.get_bookinfo_error), Toast.LENGTH_SHORT).show();
			return;
		}
		String bookInfoStr = scanResult.substring(idx + "download.aspx?".length());
		HashMap<String, String> bookInfoMap = ConstantUtil.getBookInfoMap(bookInfoStr, "&");
		// The id, booktype, ext and name query parameters are read from the map; booktype must be
		// a number.
		String bookId = bookInfoMap.get("id");
		int bookType = Integer.valueOf(bookInfoMap.get("booktype"));

		String url = "";
		if (!hasIp) {
			// Books and comics use the cloud book endpoint. Audio books use ext minus its
			// extension as the chapter id, so "12.mp3" gives chapter "12". Any other type leaves
			// url empty, which downloadFromYun rejects with the invalid-scan toast.
			if (bookType == ConstantUtil.BOOK_TYPE || bookType == ConstantUtil.COMIC_BOOK_TYPE) {
				url = "http://www.bookhub.example/interface/abookshelf/book/" + bookId + File.separator + "downloadurl";
			} else if (bookType == ConstantUtil.TING_BOOK_TYPE) {
				String bookKey = bookInfoMap.get("ext");
				String chapterId = bookKey.substring(0, bookKey.lastIndexOf("."));
				url = WebParams.DOWNLOAD_FROMYUN_URL + bookId + File.separator + chapterId;
			}
			downloadFromYunWithNet(url, null, "");
		} else {
			// The server part is everything before the character that precedes "download.aspx?":
			// for <server>/download.aspx?id=..., the slash is dropped and serverUrl is <server>.
			String serverUrl = scanResult.substring(0, idx - 1);
			String bookName = bookInfoMap.get("name");
			String bookCoverName = bookId + ".jpg";
			String coverUrl = serverUrl + "/resources_local/cover/" + bookCoverName;
			BookInfo bookInfo = db.getBookInfobyBookId(bookId);
			if (ConstantUtil.TING_BOOK_TYPE == bookType) {
				String bookKey = bookInfoMap.get("ext");
				// Both values become path segments of the local file path and the request URL, so
				// any separator or dot name is refused before anything is queued.
				if (!isPlainFileName(bookId) || !isPlainFileName(bookKey)) {
					Toast.makeText(mActivityContext, mActivityContext.getString(R.string.get_bookinfo_error), Toast.LENGTH_SHORT).show();
					return;
				}
				String chapterId = bookKey.substring(0, bookKey.lastIndexOf("."));
				// A chapter's tag is bookId plus chapterId; for book "A1" and chapter "3" it is
				// "A13".
				String downloadTag = bookId + chapterId;
				if (!addDownloadTag(downloadTag)) {
					Toast.makeText(mActivityContext, "已加入下载列表，请下载其他的", Toast.LENGTH_SHORT).show();
					return;
				}
				String preUrl = "/resources_local/tings/" + bookId + "/";
				String bookPath = ConstantUtil.getChapterStoragePath(bookId, bookKey);
				url = serverUrl + preUrl + bookKey;
				// A known book gets only the new chapter queued, with bookInfoExist=true. A
				// finished chapter whose file exists releases its tag and reports that no download
				// is needed.
				if (bookInfo != null) {
					Chapter chapterInfo = db.getChapterInfoById(bookId, chapterId);
					if (chapterInfo == null) {
						chapterInfo = new Chapter();
						chapterInfo.setTag(downloadTag);
						chapterInfo.setBookId(bookId);
						chapterInfo.setChapterId(chapterId);
						chapterInfo.setBookPath(bookPath);
						chapterInfo.setDownloadUrl(url);
						addDownloadFromLocal(serverUrl, bookInfo, chapterInfo, null, true, true);
					} else if (!ConstantUtil.isBookFileExist(bookInfo, chapterInfo) ||
							chapterInfo.getState() != HttpHandler.State.SUCCESS) {
					} else {
						mDownloadTags.remove(downloadTag);
						Toast.makeText(mActivityContext, mActivityContext.getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					// An unknown audio book is inserted first with name and cover from the link,
					// then announced and its chapter queued.
					bookInfo = new BookInfo();
					bookInfo.setBookId(bookId);
					bookInfo.setBookType(bookType);
					bookInfo.setBookName(bookName);
					bookInfo.setBookCoverUrl(coverUrl);
					Chapter chapterInfo = new Chapter();
					chapterInfo.setTag(downloadTag);
					chapterInfo.setBookId(bookId);
					chapterInfo.setBookPath(bookPath);
					chapterInfo.setChapterId(chapterId);
					chapterInfo.setDownloadUrl(url);
					chapterInfo.setBookCoverUrl(coverUrl);
					db.addBook(bookInfo);
					addDownloadFromLocal(serverUrl, bookInfo, chapterInfo, null, false, true);
				}
			} else {
				// Books and comics are tagged by bookId alone, so a second scan of the same book
				// is refused while the first is still pending.
				if (!addDownloadTag(bookId)) {
					Toast.makeText(mActivityContext, "已加入下载列表，请下载其他的", Toast.LENGTH_SHORT).show();
					return;
				}
				if (bookInfo != null) {
					if (!ConstantUtil.isBookFileExist(bookInfo, null) ||
							bookInfo.getState() != HttpHandler.State.SUCCESS) {
					} else {
						mDownloadTags.remove(bookId);
						Toast.makeText(mActivityContext, mActivityContext.getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					// The local file name is bookId plus ext, so "A1" with "epub" is stored as
					// "A1.epub" under MicrobookRoom/Books on the SD card.
					String ext = bookInfoMap.get("ext");
					String bookFileName = bookId + "." + ext;
					if (!isPlainFileName(bookFileName)) {
						mDownloadTags.remove(bookId);
						Toast.makeText(mActivityContext, mActivityContext.getString(R.string.get_bookinfo_error), Toast.LENGTH_SHORT).show();
						return;
					}
					String bookPath = ConstantUtil.getSDCardPath()
							+ File.separator
							+ "MicrobookRoom/Books"
							+ File.separator + bookFileName;
					// Plain books come from the server's books folder and every other type from
					// its manhua folder.
					if (bookType == ConstantUtil.BOOK_TYPE)
						url = serverUrl + "/resources_local/books/" + bookFileName;
					else
						url = serverUrl + "/resources_local/manhua/" + bookFileName;
					bookInfo = new BookInfo();
					bookInfo.setTag(bookId);
					bookInfo.setBookId(bookId);
					bookInfo.setBookType(bookType);
					bookInfo.setBookCoverUrl(coverUrl);
					bookInfo.setBookName(bookName);
					bookInfo.setBookPath(bookPath);
					bookInfo.setDownloadUrl(url);
					db.addBook(bookInfo);
					addDownloadFromLocal(serverUrl, bookInfo, null, null, false, true);
				}
			}
			// -1 is written to whichever record this branch used, both for a new record and for
			// one found in the database.
			bookInfo.setReadNumPer(-1);
		}
	}

	private void showWifiSetDialog(final SweetAlertDialog.OnSweetClickListener confirmListener, final SweetAlertDialog.OnSweetClickListener cancelListener) {
		ConstantUtil.showMyAlertDialog(mActivityContext, mActivityContext.getString(R.string.net_alert_title),
				mActivityContext.getString(R.string.GPRS_alert),
				mActivityContext.getString(R.string.continue_download),
				mActivityContext.getString(R.string.dlg_button_cancel),
				confirmListener, cancelListener, true);
	}

	/**
	 * Creates or reuses the record for a resolved cloud link, then queues it. Unknown books go
	 * through getBookInfo so that details and the file path are filled first; a new chapter of a
	 * known audio book is queued directly.
	 */
	private void downloadFromYun(int bookType, String bookId,
								 String url, String chapterId,
								 String bookInfoUrl,
								 String cookieInfo,
								 boolean isTry,
								 String name, String bookKind, String from, String url2) {
		BookInfo bookInfo = db.getBookInfobyBookId(bookId);
		// For books chapterId is "", so the tag equals the bookId; this matches the tags used by
		// the LAN paths.
		String tag = bookId + chapterId;
		if (!addDownloadTag(tag)) {
			Toast.makeText(mActivityContext, "已加入下载列表，请下载其他的", Toast.LENGTH_SHORT).show();
			return;
		}
		// A finished book whose file exists is not downloaded again: a trial opens it in the
		// reader, and a normal request shows a toast; both release the tag.
		if (bookType == ConstantUtil.BOOK_TYPE) { //书籍
			if (bookInfo != null) {
				if (!ConstantUtil.isBookFileExist(bookInfo, null) ||
						HttpHandler.State.SUCCESS != bookInfo.getState()) {
				} else {
					mDownloadTags.remove(tag);
					if (isTry) {
						//跳转到阅读界面
						Uri uri = Uri.parse(bookInfo.getBookDecPath(getActivityContext()));
						FBReader.openBookActivity(UIUtils.getContext(), null, null, uri, bookInfo);
					} else {
						Toast.makeText(mActivityContext, mActivityContext.getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
					}
					return;
				}
			} else {
				// The new record carries the format, source mark and query URL that
				// getBookDownloadUrl needs later, and is inserted before the details request so
				// the details step can update it.
				bookInfo = new BookInfo();
				bookInfo.setTag(tag);
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				bookInfo.setDownloadUrl(url);
				bookInfo.setBookInfoUrl(bookInfoUrl);
				bookInfo.setCookieInfo(cookieInfo);
				bookInfo.setReadNumPer(-1);
				bookInfo.setTry(isTry);
				bookInfo.setBookKind(bookKind);
				bookInfo.setBookFrom(from);
				bookInfo.setBookDownloadURL(url2);
				db.addBook(bookInfo);
				addNewDownloadFromYun(bookInfo, null, null);
			}
		} else if (ConstantUtil.TING_BOOK_TYPE == bookType) {
			if (bookInfo != null) {
				Chapter chapterInfo = db.getChapterInfoById(bookId, chapterId);
				if (chapterInfo == null) {
					chapterInfo = new Chapter();
					chapterInfo.setTag(tag);
					chapterInfo.setChapterName(name);
					chapterInfo.setBookId(bookId);
					chapterInfo.setChapterId(chapterId);
					chapterInfo.setDownloadUrl(url);
					chapterInfo.setCookieInfo(cookieInfo);
					// Chapters are saved as bookId-chapterId.mp3, so book "A1" chapter "3" becomes
					// "A1-3.mp3" under ConstantUtil.getChapterStoragePath.
					chapterInfo.setBookPath(ConstantUtil.getChapterStoragePath(bookId, bookId + "-" + chapterId + ".mp3"));
					addDownload(chapterInfo, null, true);
				} else if (ConstantUtil.isBookFileExist(bookInfo, chapterInfo) &&
						chapterInfo.getState() == HttpHandler.State.SUCCESS) {
					mDownloadTags.remove(tag);
					Toast.makeText(mActivityContext, mActivityContext.getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
				}
			} else {
				bookInfo = new BookInfo();
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				bookInfo.setBookInfoUrl(bookInfoUrl);
				Chapter chapterInfo = new Chapter();
				chapterInfo.setTag(tag);
				chapterInfo.setChapterName(name);
				chapterInfo.setBookId(bookId);
				chapterInfo.setChapterId(chapterId);
				chapterInfo.setDownloadUrl(url);
				chapterInfo.setCookieInfo(cookieInfo);
				chapterInfo.setBookPath(ConstantUtil.getChapterStoragePath(bookId, bookId + "-" + chapterId + ".mp3"));
				// Only the bare book row is inserted here; name, cover and author are written when
				// the details response arrives.
				db.addBook(bookInfo);
				addNewDownloadFromYun(bookInfo, chapterInfo, null);
			}
		}
	}

	/**
	 * <p/>
	 * ZXING扫描得到的链接地址，从局域网扫描
	 *
	 * @param scanResult http://xx.xx.xx.xx:55555/web/bookinfo.aspx?id=yjs00001&t=0
	 */
	private void downloadFromLocal(String scanResult) {
		// Parses bookinfo.aspx links built by handleUrl; the marker must not be at index 0, and
		// the "t" parameter gives the book type.
		int idx = scanResult.indexOf("bookinfo.aspx?");
		if (idx <= 0) {
			Toast.makeText(mActivityContext, mActivityContext.getString(R.string.get_bookinfo_error), Toast.LENGTH_SHORT).show();
			return;
		}
		String bookInfoStr = scanResult.substring(idx + "bookinfo.aspx?".length());
		HashMap<String, String> bookInfoMap = ConstantUtil.getBookInfoMap(bookInfoStr, "&");
		String bookId = bookInfoMap.get("id");
		int bookType = Integer.valueOf(bookInfoMap.get("t"));
		BookInfo bookInfo = db.getBookInfobyBookId(bookId);
		String tag = bookId;
		// Book types take the bookId tag, and a new record stores the scanned link as its details
		// URL for the LAN details request.
		if (bookType == ConstantUtil.BOOK_TYPE || ConstantUtil.LOCAL_BOOK_TYPE == bookType) {
			if (!addDownloadTag(tag)) {
				Toast.makeText(mActivityContext, "已加入下载列表，请下载其他的", Toast.LENGTH_SHORT).show();
			} else if (bookInfo != null) {
				if (!ConstantUtil.isBookFileExist(bookInfo, null) ||
						HttpHandler.State.SUCCESS != bookInfo.getState()) {
				} else {
					mDownloadTags.remove(tag);
					Toast.makeText(mActivityContext, mActivityContext.getString(R.string.no_need_download), Toast.LENGTH_SHORT).show();
				}
			} else {
				bookInfo = new BookInfo();
				bookInfo.setTag(tag);
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				bookInfo.setBookInfoUrl(scanResult);
				bookInfo.setReadNumPer(-1);
				bookInfo.setTry(false);
				db.addBook(bookInfo);
				addNewDownloadFromLocal(bookInfo, null);
			}
		} else if (ConstantUtil.TING_BOOK_TYPE == bookType || ConstantUtil.LOCAL_TING_BOOK_TYPE == bookType) {
			// Audio books take no tag here: the details request always ends in the
			// chapter-selection dialog, and chapter tags are set per chapter.
			if (bookInfo == null) {
				bookInfo = new BookInfo();
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
			}
			bookInfo.setBookInfoUrl(scanResult);
			addNewDownloadFromLocal(bookInfo, null);
		}
	}

	public Context getActivityContext() {
		return mActivityContext;
	}

	public void setActivityContext(Context mActivityContext) {
		this.mActivityContext = mActivityContext;
	}

	/**
	 * Wraps the caller's callback so that every transfer event first updates the task's state and
	 * sizes in the database and the shared lists. The wrapped callback may be null.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private RequestCallBack<File> baseCallBack;
		private DownloadInfo downloadInfo;

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
			this.downloadInfo = downloadInfo;
		}

		@Override
		public Object getUserTag() {
			// The user tag is kept on the wrapped callback, so with no wrapped callback it is
			// always null and setUserTag does nothing.
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		@Override
		public void onStart() {
			// The handler's state is copied before writing, so the database reflects the started
			// state; updateState runs even without a handler.
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			updateState(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		/**
		 * Progress is stored per item, keyed like updateState, so a restarted app can show the
		 * amount already fetched.
		 */
		private void updateDownloadSize(DownloadInfo downloadInfo) {
			if (downloadInfo instanceof BookInfo) {
				db.updateBookDownloadsize(downloadInfo.getBookId(), downloadInfo.getDownloadSize());
			} else {
				db.updateChapterDownloadsize(downloadInfo.getBookId(), ((Chapter) downloadInfo).getChapterId(),
						downloadInfo.getDownloadSize());
			}
		}

		@Override
		public void onCancelled() {
			Log.e("ltt", "onCancelled");
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			updateState(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			// Each progress tick writes the state and both sizes to the database, then forwards
			// the raw numbers.
			downloadInfo.setFileSize(total);
			downloadInfo.setDownloadSize(current);
			updateState(downloadInfo);
			updateDownloadSize(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (!downloadInfo.isTry()) {
				Toast.makeText(mActivityContext, "下载成功", Toast.LENGTH_SHORT).show();
			}
			// A finished task leaves the queue and releases its tag before the final state is
			// stored, so the item can be scanned again.
			mDownloadTags.remove(downloadInfo.getTag());
			downloadInfoList.remove(downloadInfo);
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			updateState(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
			if (downloadInfo instanceof Chapter) {
				setChapterNumberChanged(downloadInfo);
			}
			// A finished trial book opens straight in the reader with the path from
			// getBookDecPath.
			if (downloadInfo.isTry() && downloadInfo instanceof BookInfo) {
				//跳转到阅读界面
				Uri uri = Uri.parse(((BookInfo) downloadInfo).getBookDecPath(getActivityContext()));
				FBReader.openBookActivity(UIUtils.getContext(), null, null, uri, ((BookInfo) downloadInfo));

			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.e("ltt", "load failed error msg--->" + msg);
			// A failed task is removed completely: tag, queue entry, database record and the
			// partial file at bookPath.
			mDownloadTags.remove(downloadInfo.getTag());
			downloadInfoList.remove(downloadInfo);
			if (downloadInfo instanceof BookInfo) {
				db.deleteBookInfo(downloadInfo.getBookId(), ConstantUtil.BOOK_TYPE);
			} else {
				db.deleteChapterById(((Chapter) downloadInfo).getChapterId());
				setChapterNumberChanged(downloadInfo);
			}
			ConstantUtil.deleteFileOrFolder(new File(downloadInfo.getBookPath()));
			HttpHandler<File> handler = downloadInfo.getHandler();
			String alertInfo = "下载失败";
			if (handler != null) {
				downloadInfo.setState(handler.getState());
			}
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
			// A "Not Found" message always gets the plain failure toast. Other failures on LAN
			// URLs show a dialog offering the cloud instead and return before any toast.
			if (msg.equalsIgnoreCase("Not Found")) {
				alertInfo = "下载失败";
			} else if (downloadInfo.getDownloadUrl().startsWith("http://10.") ||
					downloadInfo.getDownloadUrl().startsWith("http://172.") ||
					downloadInfo.getDownloadUrl().startsWith("http://192.168.")) {
				int type = ConstantUtil.TING_BOOK_TYPE;
				if (downloadInfo instanceof BookInfo) {
					type = ConstantUtil.BOOK_TYPE;
				}
				if (ConstantUtil.isWeishufang(mActivityContext)) {
					showWsfErrorDialog(downloadInfo, type);
				} else {
					showConnectWsfFailDialog(downloadInfo, type);
				}
				return;
			}
			Toast.makeText(mActivityContext, alertInfo, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps HttpHandler.State to its integer value() for storage and back with State.valueOf; a
	 * null string stays null.
	 */
	private class HttpHandlerStateConverter implements ColumnConverter<HttpHandler.State> {

		@Override
		public HttpHandler.State getFieldValue(Cursor cursor, int index) {
			return HttpHandler.State.valueOf(cursor.getInt(index));
		}

		@Override
		public HttpHandler.State getFieldValue(String fieldStringValue) {
			return fieldStringValue == null ? null : HttpHandler.State.valueOf(fieldStringValue);
		}

		@Override
		public Object fieldValue2ColumnValue(HttpHandler.State fieldValue) {
			return fieldValue.value();
		}

		@Override
		public ColumnDbType getColumnDbType() {
			return ColumnDbType.INTEGER;
		}
	}

	/**
	 * Unpacks an index? share link with id, t, ip, n, e and f parameters. It either returns a URL
	 * for download() to route or returns "" after starting the work itself; a missing marker
	 * returns "" after a toast.
	 */
	private String handleUrl(String strUrl) {
		int idx;
		String ext = "";
		int bookType = ConstantUtil.BOOK_TYPE;
		String bookName;
		int from = 1;
		String url = "";
		idx = strUrl.indexOf("index?");
		if (idx <= 0) {
			Toast.makeText(mActivityContext, "获取书籍信息失败！", Toast.LENGTH_SHORT).show();
			return url;
		}
		strUrl = strUrl.substring(idx + "index?".length());
		HashMap<String, String> bookInfoMap = ConstantUtil.getBookInfoMap(strUrl, "&");
		String bookId = bookInfoMap.get("id");
		bookType = Integer.parseInt(bookInfoMap.get("t"));
		String ip = bookInfoMap.get("ip");
		bookName = bookInfoMap.get("n");
		ext = bookInfoMap.get("e");
		String fromStr = bookInfoMap.get("f");
		// The source flag defaults to 1 when "f" is absent; for books, 1 picks the first cloud
		// host and any other value the region host.
		if (fromStr != null) {
			from = Integer.parseInt(bookInfoMap.get("f").trim());
		}
		if (ip != null && !ip.isEmpty()) {
			// A LAN ip triggers the bookinfo.aspx path directly and returns "", so download() does
			// not route again. Any other ip is turned into a download.aspx link for download() to
			// route.
			if (ip.startsWith("10.")
					|| ip.startsWith("172.")
					|| ip.startsWith("192.168.")) {
				url = "http://" + ip + ":55555/web/bookinfo.aspx?id=" + bookId + "&t=" + bookType;
				downloadFromLocal(url);
				url = "";
			} else {
				url = "http://" + ip + ":55555/download.aspx?id=" + bookId +
						"&booktype=" + bookType + "&ext=" + ext + "&name=" + bookName;
			}
		} else {
			if (bookType == ConstantUtil.BOOK_TYPE || bookType == ConstantUtil.COMIC_BOOK_TYPE) {
				if (from == 1) {
					url = "http://www.bookhub.example/interface/abookshelf/book/" + bookId + "/downloadurl";
				} else {
					url = "http://region.bookhub.example/interface/abookshelf/book/" + bookId + "/downloadurl";
				}
			} else {
				// Audio links without an ip always open the cloud chapter list through
				// getBookInfo, and "" is returned.
				ext = ext.replace(".mp3", "");
				BookInfo bookInfo = new BookInfo();
				bookInfo.setBookId(bookId);
				bookInfo.setBookType(bookType);
				url = "http://www.bookhub.example/interface/abookshelf/audio/" + bookId + "/list";
				bookInfo.setBookInfoUrl(url);
				getBookInfo(bookInfo, null, null, false);
				url = "";
			}
		}
		return url;
	}

	/**
	 * True only for a bare name with no directory part that is not "." or "..": "b.epub" passes,
	 * while "a/b.epub" fails because File.getName() returns "b.epub".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.equals(new File(name).getName())
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * Any JSONException, including a missing success field or a missing required key, is caught
	 * and gives false, just like an explicit success=false, which also shows a toast.
	 */
	private boolean setBookInfoFromJson(BookInfo bookInfo, String jsonStr) {
		LogUtils.e("------获取图书信息000",jsonStr);
		try {
			org.json.JSONObject infoJson = new org.json.JSONObject(jsonStr);
			if (infoJson != null) {
				if (infoJson.getBoolean("success")) {
					org.json.JSONObject bookJson = infoJson.getJSONObject("object");
					String bookName, author, coverUrl;
					List<Chapter> dataList = new ArrayList<Chapter>();
					if (bookInfo.getBookType() == ConstantUtil.BOOK_TYPE ||
							bookInfo.getBookType() == ConstantUtil.LOCAL_BOOK_TYPE) {
						bookName = bookJson.getString("name");
						author = bookJson.getString("author");
						coverUrl = bookJson.getString("picPathAddress");
						String downloadUrl = null;
						String fileName = null;
						if (bookJson.has("bookUrl"))
							downloadUrl = bookJson.getString("bookUrl");
						// The file name comes from bookKind when set (book "A1" with kind "epub"
						// gives "A1.epub"), otherwise from "fileName", otherwise from the last
						// segment of "bookUrl". Only the last two cases apply bookUrl as the
						// download URL.
						if (!TextUtils.isEmpty(bookInfo.getBookKind())) {
							fileName = bookInfo.getBookId() + "." + bookInfo.getBookKind();
						} else if (bookJson.has("fileName")) {
							fileName = bookJson.getString("fileName");
							if (downloadUrl != null)
								bookInfo.setDownloadUrl(downloadUrl);
						} else if (downloadUrl != null) {
							bookInfo.setDownloadUrl(downloadUrl);
							fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
						}
						// A name with a path part is refused, so the download can only write
						// inside MicrobookRoom/Books.
						if (fileName != null && !isPlainFileName(fileName)) {
							return false;
						}
						String bookPath = ConstantUtil.getSDCardPath()
								+ File.separator
								+ "MicrobookRoom/Books"
								+ File.separator
								+ fileName;
						bookInfo.setBookPath(bookPath);
					} else {
						bookName = bookJson.getString("bookName");
						author = bookJson.getString("authorName");
						coverUrl = bookJson.getString("imgUrlAddress");
						// Audio chapters come either from the book object's own "list", parsed by
						// fastjson, or from a top-level "list", for which download URLs and the
						// sentinel cookie are built from each chapterNo.
						if (bookJson.has("list")) {
							String responseStr = bookJson.getString("list");
							List<Chapter> chapterList = JSONArray.parseArray(responseStr, Chapter.class);
							bookInfo.setChapters(chapterList);
						} else if (infoJson.has("list")) {
							org.json.JSONArray chapterList = infoJson.getJSONArray("list");
							for (int i = 0; i < chapterList.length(); i++) {
								org.json.JSONObject chapterObject = (org.json.JSONObject) chapterList.get(i);
								Chapter chapter = new Chapter();
								String chapterId = chapterObject.getString("chapterNo");
								chapter.setChapterId(chapterId);
								String downloadUrl = String.format("http://www.bookhub.example/interface/abookshelf/audio/%s/download/%s", bookInfo.getBookId(), chapterId);
								chapter.setDownloadUrl(downloadUrl);
								chapter.setCookieInfo("SESSION_CHUPING");
								dataList.add(chapter);
							}
							bookInfo.setChapters(dataList);
						}
					}
					bookInfo.setBookName(bookName);
					bookInfo.setBookCoverUrl(coverUrl);
					bookInfo.setAuthor(author);
					return true;
				} else {
					Toast.makeText(mActivityContext, "图书信息获取失败，请重试！", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * For books marked with source "0" or "1", the stored query URL is fetched again and the first
	 * non-empty of epub, txt and pdf replaces the download URL before resuming. An empty source
	 * resumes with the URL already stored; any other value does nothing.
	 */
	public void getBookDownloadUrl(final BookInfo downloadInfo, final MyBookAdapter.DownloadRequestCallBack requestCallBack) {
		String bookFrom = downloadInfo.getBookFrom();
		if (!TextUtils.isEmpty(bookFrom)) {
			if ("0".equals(bookFrom)) {
				OkGo.<String>get(downloadInfo.getBookDownloadURL()).tag(this)
						.cacheKey("cacheKey")
						.cacheMode(CacheMode.DEFAULT)
						.execute(new StringCallback() {
							@Override
							public void onSuccess(String response, Call call, Response response1) {
								DownloadBook downloadBook = JSONObject.parseObject(response, DownloadBook.class);
								if (downloadBook.success) {
									String epubType = "", txtType = "", pdfType = "";
									epubType = downloadBook.result.epub;
									txtType = downloadBook.result.txt;
									pdfType = downloadBook.result.pdf;
									if (!TextUtils.isEmpty(epubType)) {
										downloadInfo.setDownloadUrl(epubType);
									} else if (!TextUtils.isEmpty(txtType)) {
										downloadInfo.setDownloadUrl(txtType);
									} else if (!TextUtils.isEmpty(pdfType)) {
										downloadInfo.setDownloadUrl(pdfType);
									}
									resumeDownload(downloadInfo, requestCallBack);
								}
							}

							@Override
							public void onError(Call call, Response response, Exception e) {
								super.onError(call, response, e);
								Toast.makeText(mActivityContext, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
							}
						});
			} else if ("1".equals(bookFrom)) {
				OkGo.<String>get(downloadInfo.getBookDownloadURL()).tag(this)
						.cacheKey("cacheKey")
						.cacheMode(CacheMode.DEFAULT)
						.execute(new StringCallback() {
							@Override
							public void onSuccess(String response, Call call, Response response1) {
								BookInfoFromLowSource downloadBook = JSONObject.parseObject(response, BookInfoFromLowSource.class);
								if (downloadBook.success) {
									String epubType = "", txtType = "", pdfType = "";
									epubType = downloadBook.result.epub;
									txtType = downloadBook.result.txt;
									pdfType = downloadBook.result.pdf;
									if (!TextUtils.isEmpty(epubType)) {
										downloadInfo.setDownloadUrl(epubType);
									} else if (!TextUtils.isEmpty(txtType)) {
										downloadInfo.setDownloadUrl(txtType);
									} else if (!TextUtils.isEmpty(pdfType)) {
										downloadInfo.setDownloadUrl(pdfType);
									}
									resumeDownload(downloadInfo, requestCallBack);
								}
							}

							@Override
							public void onError(Call call, Response response, Exception e) {
								super.onError(call, response, e);
								Toast.makeText(mActivityContext, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
							}
						});
			}
		} else {
			resumeDownload(downloadInfo, requestCallBack);
		}
	}
}
