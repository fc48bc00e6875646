/*
 * Hosts a WebView-based online store and turns the links its pages open into local downloads.
 * onCreate sets up the views and WebView clients, then loads one of two things: a URL saved by the
 * last onPause in GloableParams.tempUrl, or a start page chosen from the intent extra and a stored
 * preference. MyWebViewClient intercepts chapter, download and episode-range links. It either
 * hands URLs straight to the DownloadManager or first asks the server for download addresses,
 * using DataBaseAdapter to cache episode lists. The name field carries the title from one such
 * lookup to the later download, and onPause rewrites download URLs into viewable pages before
 * saving them for the next launch.
 */
package com.ixneren.microbookroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ixneren.microbookroom.DataBaseAdapter;
import com.ixneren.microbookroom.GloableParams;
import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.bean.AudioDownloadInfo;
import com.ixneren.microbookroom.bean.AudioEpisode;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.LogUtils;
import com.ixneren.microbookroom.utils.SharedPreferenceUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.geometerplus.android.fbreader.FBReaderApplication;

public class YunActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Single WebView that shows every page; it is configured once in initViews, then used for
     * loads, back navigation and the URL saved in onPause.
     */
    public WebView mWebView;

    private static final String mTag = "YunActivity";

    private Button titleButton;
    private ImageView mWebErrorBg;
    private ImageView mShelfBtn;
    private ImageView iv_yun_left;

    /**
     * Created at field initialisation with this activity as context; only the episode-range branch
     * uses it, to check, store and read cached episode lists per book id.
     */
    private DataBaseAdapter db = new DataBaseAdapter(this);

    /**
     * Title shown before the latest onReceivedTitle; the back key restores it, so only one earlier
     * title is kept.
     */
    private String mPreviousTitle = "";
    private DownloadManager mDownloadManager;
    /**
     * Selects the start page; it defaults to the online store mode and is overwritten from the
     * webView intent extra in onCreate.
     */
    private int mCurrentWebView = ConstantUtil.WEBVIEW_ONLINEBOOKSTORE;

    /**
     * Episode name shared across callbacks. The single-episode lookup in shouldOverrideUrlLoading
     * sets it, and the download listener and the downloadurl branches read it later, so it holds
     * whatever was looked up last (null before any lookup).
     */
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun);
        // The download manager must exist before setListeners and any page load, since both the
        // download listener and URL interception call it.
        if (mDownloadManager == null)
            mDownloadManager = DownloadService.getDownloadManager(this);
        // initViews installs the WebView clients before setListeners and loadPage use the view, so
        // the first load is already intercepted.
        initViews();
        setListeners();
        // 要打开的thml
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, the default keeps the online store mode.
            mCurrentWebView = intent.getIntExtra("webView", ConstantUtil.WEBVIEW_ONLINEBOOKSTORE); // 不为空
        }
        // In store mode a URL saved by onPause wins over the default pages; any other mode always
        // opens the general index page.
        if (ConstantUtil.WEBVIEW_ONLINEBOOKSTORE == mCurrentWebView) {
            // 我的页面跳转
            if(GloableParams.tempUrl !=null)
            {
                //返回缓存URL
                LogUtils.i(mTag,"打开缓存URL-------》"+GloableParams.tempUrl);
                loadPage(GloableParams.tempUrl);
            }
            else
            {
                // A missing preference reads as -1, which fails the comparison and falls through
                // to the id=1 page; only the exact stored library name selects id=0.
                if (new SharedPreferenceUtil(this).getData("njminlib", "-1").equals("江苏数图")) {
                    // 江苏
                    loadPage("http://app.readerportal.example/index.php/book/index/id=0");
                } else {
                    loadPage("http://app.readerportal.example/index.php/book/index/id=1");
                }
            }
        } else {
            // 首页跳转
            loadPage("http://app.readerportal.example/index.php/book/index/");
        }

    }
    @Override
    public int getMenuTag() {
        // Reads the same intent extra as onCreate, so the menu tag matches the page mode without
        // consulting mCurrentWebView.
        return getIntent().getIntExtra("webView", ConstantUtil.WEBVIEW_ONLINEBOOKSTORE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These analytics calls pair with onPageEnd and onPause in onPause.
        MobclickAgent.onPageStart(mTag); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
        // Registers this activity as the current one in the reader application's static field.
        FBReaderApplication.CURRENT_ACTIVITY = this;

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled so page scripts run and their alert, confirm and prompt calls
        // reach MyWebChromeClient.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        mWebView.requestFocus();
        // No HTTP cache, so each load fetches fresh content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Both clients are installed here, before any loadUrl, so link interception and dialog
        // handling apply from the first page.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
    }

    private void initViews() {
        titleButton = (Button) findViewById(R.id.web_title_btn);
        mShelfBtn = (ImageView) findViewById(R.id.myshelf_btn);
        mWebView = (WebView) findViewById(R.id.online_bookstore_webview);
        iv_yun_left = (ImageView) findViewById(R.id.iv_yun_left);
        mWebErrorBg = (ImageView) findViewById(R.id.online_bookstore_webbg);
        configWebView();
    }

    private void setListeners() {
        mShelfBtn.setOnClickListener(this);
        iv_yun_left.setOnClickListener(this);
        // The download listener receives responses the WebView treats as downloads and forwards
        // them to the manager.
        mWebView.setDownloadListener(downloadListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an http or https personal_url is loaded into the existing page; other or missing
        // values leave the view unchanged.
        String url = intent.getStringExtra("personal_url");
        if (url != null && URLUtil.isNetworkUrl(url)) {
            mWebView.loadUrl(url);
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean working = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With history, the back key steps back one page and restores the previous title;
                // with none, the activity finishes and opens HomeActivity.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    titleButton.setText(mPreviousTitle);
                } else {
                    finish();
                    Intent intent = new Intent(YunActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                working = super.onKeyDown(keyCode, event);
                break;
        }
        // Returns true for back so the system does not also handle it; other keys keep the default
        // result.
        return working;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(mTag);
        MobclickAgent.onPause(this);
        // The current URL goes into GloableParams.tempUrl so the next store-mode onCreate reopens
        // it; a null URL leaves the earlier saved value in place.
        String tempUrl = mWebView.getUrl();
        LogUtils.i(mTag,"为截取之前的路径-----》"+tempUrl);
        if(tempUrl!=null)
        {
            // Download endpoints are rewritten into viewable pages, so reopening does not land on
            // a download URL.
            if(tempUrl.contains("download"))
            {
                //1. 有声书截取部分： [audio/ , /download )
                if(tempUrl.contains("http://api.bookhub.example/interface/abookshelf/audio/"))
                {
                    // Worked example: an audio URL ending audio/123/download is cut to audio/123,
                    // split gives [audio, 123], and the saved URL becomes the listen page with
                    // tingid=123.
                    tempUrl = tempUrl.substring(tempUrl.indexOf("audio/"), tempUrl.indexOf("/download"));
                    String[] split = tempUrl.split("/");
                    tempUrl = "http://listen.readerportal.example/play.php?tingid="+split[1]+"&from=test1";
                }
                // 2. 电子书截取部分：[book/ , /download )
                if(tempUrl.contains("http://api.bookhub.example/interface/abookshelf/book/"))
                {
                    // Same cut for books: book/55/download becomes book/55, so the saved cover
                    // page gets bid=55.
                    tempUrl = tempUrl.substring(tempUrl.indexOf("book/"), tempUrl.indexOf("/download"));
                    String[] split = tempUrl.split("/");
                    tempUrl = "http://store.readerportal.example/index.php/book/cover/bid="+split[1]+"/";
                }
                LogUtils.i(mTag,"截取之后的路径------》"+tempUrl);
            }
            GloableParams.tempUrl=tempUrl;
        }

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myshelf_btn:
                // Finishing before starting HomeActivity keeps this screen off the back stack, the
                // same exit the back key uses.
                finish();
                Intent intent = new Intent(YunActivity.this, HomeActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_yun_left:
                // sm is toggled only when it is set; otherwise the click does nothing.
                if (sm != null) {
                    sm.toggle();
                }
                break;
            default:
                break;
        }
    }

    private void loadPage(String url) {
        mWebView.loadUrl(url);
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load hides the error image again, undoing what onReceivedError showed.
            mWebErrorBg.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.e("ltt", "url--->" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.i(mTag, "加载失败：" + failingUrl);
            // A failed load swaps the WebView for the error image until the next page start.
            mWebErrorBg.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Tells the WebView whether the link was consumed. It becomes true only for
            // chapter-prefix links and links containing download, plus the number-error exit
            // below. Other links, including down= ones, are still loaded by the WebView.
            boolean handled=false;
            LogUtils.e("ltt", "yun url=1" + url);
            if (url.startsWith("http://store.readerportal.example/index.php/book/chapter/bid=")) {
                handled=true;
                // Chapter links without a trailing cid= are consumed but do nothing.
                if (url.endsWith("cid=")) {
                    // Worked example: after removing the prefix, a tail like 42/abcdefg=1/cid=
                    // gives bookId 42. Skipping the slash plus eight characters up to the last
                    // slash yields 1, so ISLOGIN becomes true; that middle value must parse as an
                    // integer.
                    url = url.replace("http://store.readerportal.example/index.php/book/chapter/bid=", "");
                    String bookId = url.substring(0, url.indexOf("/"));
                    String islogin = url.substring(url.indexOf("/") + 9, url.lastIndexOf("/"));
                    FBReaderApplication.ISLOGIN = Integer.parseInt(islogin) == 1;
                    url = "http://api.bookhub.example/interface/abookshelf/book/" + bookId + "/download";
                    Bundle bundle = new Bundle();
                    // The bundle marks the request with isTry true, and the book id is turned into
                    // the shelf download URL.
                    bundle.putBoolean("isTry", true);
                    mDownloadManager.download(url, bundle, "");
                }
            } else {
                if (url.contains("download")) {
                    handled=true;
                    final HashMap<String, String> header = new HashMap<String, String>();
                    // This header is attached only when the episode's real address is loaded in
                    // the success callback below.
                    header.put("security", "SECURITY_HEADER_PLACEHOLDER");
                    mWebErrorBg.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    // Audio links are not downloaded directly. The book id between audio/ and
                    // /download and the chapter id after the last slash build a downloadurl
                    // request, and the first result's name and address are used.
                    if (url.contains("bookhub.example/interface/abookshelf/audio/")) {
                        String bookId = url.substring(url.indexOf("audio/") + 6, url.indexOf("/download"));
                        String chapterId = url.substring(url.lastIndexOf("/")+1);
                        String surl="http://api.bookhub.example/interface/abookshelf/audio/"+bookId+"/downloadurl/"+chapterId;
                        OkGo.get(surl)
                                .tag(this)
                                .cacheKey("cacheKey")
                                .cacheMode(CacheMode.DEFAULT)
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String str, Call call, Response response) {
                                        AudioDownloadInfo audioDownloadInfo = JSONObject.parseObject(str, AudioDownloadInfo.class);
                                        // A failed or empty response does nothing and leaves name
                                        // unchanged.
                                        if (audioDownloadInfo.success) {
                                            if (!audioDownloadInfo.list.isEmpty()) {
                                                name = audioDownloadInfo.list.get(0).name;
                                                // The real address is loaded with the header; if it
                                                // is served as a download, downloadListener queues
                                                // it using the name set just above.
                                                view.loadUrl(audioDownloadInfo.list.get(0).downloadUrl, header);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        super.onError(call, response, e);
                                        Toast.makeText(YunActivity.this, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
                                    }
                                });

                    } else if (url.contains("downloadurl")) {
                        // A link that already contains downloadurl goes straight to the manager,
                        // named with the last looked-up episode name.
                        mDownloadManager.download(url, null, name);
                    } else {
                        // Any other download link gets url appended, so a link ending /download is
                        // queued as /downloadurl.
                        url += "url";
                        mDownloadManager.download(url, null, name);
                    }
                }

                if(url.endsWith("down="))
                {
                    int index = url.indexOf("bid=");// 出现的位置
                    // index must be positive, so bid= at the very start of the URL is ignored.
                    if (index>0)
                    {
                        String tempUrl = url.substring(index);// 截取到bid开始的路径
                        // Worked example: bid=9/a=2/b=5/c=77/down= trims to a=2/b=5/c=77 and
                        // splits into three parts, which form the down.php query; at least three
                        // parts are required.
                        String substring = tempUrl.substring(tempUrl.indexOf('/')+1, tempUrl.lastIndexOf('/'));
                        String[] splitArray = substring.split("/");
                        String downUrl="http://store.readerportal.example/down.php?"+splitArray[0]+"&"+splitArray[1]+"&"+splitArray[2];

                        int chapterFrom;
                        int chapterTo;
                        try {
                            // Only the digits after each = are parsed: with a=2 and b=5,
                            // chapterFrom is 1 (one less than given) and chapterTo is 5. A
                            // non-number shows a toast and consumes the link.
                            chapterFrom=Integer.parseInt(splitArray[0].substring(splitArray[0].indexOf("=")+1))-1;
                            chapterTo = Integer.parseInt(splitArray[1].substring(splitArray[1].indexOf("=")+1));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(YunActivity.this,"请输入正确的剧集数",Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String bookid = splitArray[2].substring(splitArray[2].indexOf("=")+1);
                        LogUtils.e("---截取信息-",chapterFrom+","+chapterTo+","+bookid);
                        // 判定创建表是否存在
                        boolean exist = db.isEpisodeExistByBookId(bookid);
                        if(exist)
                        {
                            //执行下载流程
                            List<AudioEpisode.AudioEpisodeBean> listBean = db.getEpisodeInfoByBookId(bookid, chapterFrom, chapterTo);
                            getAudioBookDownloadUrl(listBean,bookid);
                        }
                        else
                        {
                            //先创建表，再下载
                            String bookInfoUrl = "http://api.bookhub.example/interface/abookshelf/audio/"+bookid+"/episodes";
                            OkGo.get(bookInfoUrl).tag(this).cacheKey("cacheKey").cacheMode(CacheMode.DEFAULT).execute(new StringCallback() {
                                @Override
                                public void onSuccess(String str, Call call, Response response) {
                                    AudioEpisode audioEpisode = JSONObject.parseObject(str, AudioEpisode.class);
                                    if(audioEpisode.success)
                                    {
                                        //存入数据库
                                        db.addChapterInfo(audioEpisode);
                                        //获取集数范围内的数据
                                        List<AudioEpisode.AudioEpisodeBean> listBean = db.getEpisodeInfoByBookId(audioEpisode.object.id + "", chapterFrom, chapterTo);
                                        LogUtils.e("----获取到数据",listBean.toString());
                                        // 获取下载地址
                                        getAudioBookDownloadUrl(listBean,audioEpisode.object.id + "");
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    Toast.makeText(YunActivity.this, "网络请求失败,请重试", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }

                LogUtils.i(mTag, "正在打开******************>" + url);
            }
            return handled;
        }
        /**
         * 根据音频集数信息获取下载地址
         */
        private void getAudioBookDownloadUrl(List<AudioEpisode.AudioEpisodeBean> listBean, String bookid) {
            // Sends all episode ids as repeated episodeIds[] parameters in one POST, then queues
            // every returned address under its own name; an empty list sends no ids.
            String url= "http://api.bookhub.example/interface/abookshelf/audio/"+bookid+"/downloadurl";
            List<String> list=new ArrayList<>();
            for (AudioEpisode.AudioEpisodeBean bean :
                    listBean) {
                list.add(bean.id);
            }
            PostRequest post = OkGo.post(url);
            post.addUrlParams("episodeIds[]",list).execute(new StringCallback() {
                                                               @Override
                                                               public void onSuccess(String str, Call call, Response response) {
                                                                   AudioDownloadInfo audioDownloadInfo = JSONObject.parseObject(str, AudioDownloadInfo.class);
                                                                   if (audioDownloadInfo.success) {
                                                                       List<AudioDownloadInfo.AudioDownloadBean> audioDownloadBean = audioDownloadInfo.list;
                                                                       for (AudioDownloadInfo.AudioDownloadBean bean :
                                                                               audioDownloadBean) {
                                                                           String downloadUrl = bean.downloadUrl;
                                                                           // This local name shadows the field, so batch
                                                                           // downloads leave the shared name untouched.
                                                                           String name = bean.name;
                                                                           mDownloadManager.download(downloadUrl, null, name);
                                                                       }
                                                                   }
                                                               }

                                                               @Override
                                                               public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                                               }
                                                           }
            );

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning false lets the WebView process key events itself.
            return false;
        }
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(YunActivity.this);
            b.setTitle(R.string.net_alert_title);
            b.setMessage(message);
            b.setPositiveButton(R.string.okay,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            // The dialog cannot be dismissed except by its button, so result.confirm always runs.
            // Returning true tells the WebView this code answers the alert, and the page script
            // waits until it does.
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(YunActivity.this);
            b.setTitle(getString(R.string.net_alert_title));
            b.setMessage(message);
            b.setPositiveButton(R.string.okay,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            // The neutral button cancels, so the script's confirm returns false; since the dialog
            // cannot be dismissed otherwise, one of the two buttons always resolves the result.
            b.setNeutralButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {

            // The prompt message is only shown as a toast; the default handling still decides the
            // answer.
            Toast.makeText(YunActivity.this, message, Toast.LENGTH_SHORT).show();

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView progress runs 0 to 100 while the window progress feature uses 0 to 10000,
            // hence the factor: 50 percent becomes 5000.
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The old title is saved before each new one is shown, which lets the back key put it
            // back.
            mPreviousTitle = titleButton.getText().toString();
            titleButton.setText(title);
        }
    }

    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Every download the WebView detects is queued under the last episode name from the
            // single-episode lookup, which may be null or belong to an earlier lookup.
            mDownloadManager.download(url, null, name);
        }
    };
}
