/*
 * Hosts a WebView that shows either the online bookstore or a library page, chosen by the
 * "webView" intent extra and, for the library page, by a stored "njminlib" preference. Every link
 * is loaded inside the same WebView, and links to the store host over http or https get an extra
 * "security" header. Files the page offers for download are handed to the shared DownloadManager.
 * JavaScript alerts and confirms are shown as native dialogs. The title button follows the page
 * title, and Back walks the WebView history before returning to HomeActivity.
 */
package com.ixneren.microbookroom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixneren.microbookroom.R;
import com.ixneren.microbookroom.download.DownloadManager;
import com.ixneren.microbookroom.download.DownloadService;
import com.ixneren.microbookroom.utils.ConstantUtil;
import com.ixneren.microbookroom.utils.SharedPreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.geometerplus.android.fbreader.FBReaderApplication;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {
    private Button titleButton;
    private ImageView mShelfBtn;
    /**
     * Holds the title shown before the latest page title arrived. Back restores it, which covers
     * only one level of history.
     */
    private String mPreviousTitle = "";
    public WebView mWebView;
    private ImageView iv_yun_left;
    private ImageView mWebErrorBg;
    private int mCurrentWebView = ConstantUtil.WEBVIEW_ONLINEBOOKSTORE;

    private DownloadManager mDownloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun);
        if (mDownloadManager == null) {
            mDownloadManager = DownloadService.getDownloadManager(this);
        }
        initViews();
        setListeners();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps the bookstore page.
            mCurrentWebView = intent.getIntExtra("webView", ConstantUtil.WEBVIEW_ONLINEBOOKSTORE);
        }
        if (ConstantUtil.WEBVIEW_ONLINEBOOKSTORE == mCurrentWebView) {
            loadPage("http://store.example/index.php/book/index/");
        } else {
            // The preference value defaults to "-1". Only the one specific stored city value loads
            // the id=0 page; every other value, including the default, loads id=1.
            String city = new SharedPreferenceUtil(this).getData("njminlib", "-1");
            if (city.equals("江苏数图")) {
                loadPage("http://store.example/index.php/book/index/id=0");
            } else {
                loadPage("http://store.example/index.php/book/index/id=1");
            }
        }
    }

    @Override
    public int getMenuTag() {
        // Reads the same extra as onCreate, but defaults to the personal-center tag when the extra
        // is absent.
        return getIntent().getIntExtra("webView", ConstantUtil.WEBVIEW_PERSONALCENTER);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PersonalActivity");
        MobclickAgent.onResume(this);
        // Records this activity in FBReaderApplication's static field as the current activity each
        // time it comes to the front.
        FBReaderApplication.CURRENT_ACTIVITY = PersonalActivity.this;

    }

    private void configWebView() {
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        setting.setSavePassword(true);
        setting.setSaveFormData(true);
        mWebView.requestFocus();
        // LOAD_CACHE_ELSE_NETWORK shows cached pages even when they have expired, and goes to the
        // network only when nothing is cached.
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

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
        mWebView.setDownloadListener(downloadListener);
    }

    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String serverUrl, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {

            // Only the URL and content disposition reach the download manager. The user agent,
            // MIME type and length are not used.
            Bundle bundleInfo = new Bundle();
            bundleInfo.putString("serverUrl", serverUrl);
            bundleInfo.putString("contentDisposition", contentDisposition);
            mDownloadManager.download(serverUrl, bundleInfo, "");
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        String url = intent.getStringExtra("personal_url");
        if (url != null) {
            // Only http and https URLs are loaded. Any other scheme, or a missing "personal_url"
            // extra, leaves the current page as it is.
            String scheme = Uri.parse(url).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                mWebView.loadUrl(url);
            }
        }
        super.onNewIntent(intent);
    }

    class MyWebViewClient extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Returning true stops the WebView from navigating on its own, so every link goes through
         * the loadUrl calls here. Showing the WebView and hiding the error image first lets a new
         * link recover from an earlier error.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("MicroBookRoom", url);
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("security", "SECURITY_HEADER_PLACEHOLDER");
            mWebErrorBg.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            // The header goes only to store URLs. Links to other hosts are loaded plainly, so the
            // header is not sent to them.
            if (isStoreUrl(url)) {
                view.loadUrl(url, header);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the WebView is swapped for the error image, which stays until the
            // next link goes through shouldOverrideUrlLoading.
            mWebErrorBg.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        /**
         * Returning true tells the WebView the alert is handled. Because the dialog cannot be
         * cancelled, result.confirm() is the only way out, so the page's script is always resumed.
         */
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(
                    PersonalActivity.this);
            b.setTitle(R.string.net_alert_title);
            b.setMessage(message);
            b.setPositiveButton(R.string.okay, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(
                    PersonalActivity.this);
            b.setTitle(PersonalActivity.this
                    .getString(R.string.net_alert_title));
            b.setMessage(message);
            b.setPositiveButton(R.string.okay,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            // The cancel button calls result.cancel(), which makes the page's confirm() return
            // false.
            b.setNeutralButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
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
            // The prompt message appears only as a toast, and the default handling then decides
            // the result.
            Toast.makeText(PersonalActivity.this, message, Toast.LENGTH_SHORT)
                    .show();
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0–100 and the window progress bar expects 0–10000. For example,
            // 50 becomes 5000.
            PersonalActivity.this.getWindow().setFeatureInt(
                    Window.FEATURE_PROGRESS, newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }

        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The old title is saved before it is replaced, so onKeyDown can restore it.
            mPreviousTitle = titleButton.getText().toString();
            titleButton.setText(title);
        }
    }

    /**
     * Back goes one step back in the WebView history when it can. Otherwise it opens HomeActivity
     * and finishes this activity. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                titleButton.setText(mPreviousTitle);
            } else {
                Intent intent = new Intent(PersonalActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_yun_left:
                // Nothing happens when sm is null.
                if (sm != null) {
                    sm.toggle();
                }
                break;
            case R.id.myshelf_btn:
                // The shelf button leaves for HomeActivity and finishes this activity, just as
                // Back does when there is no history.
                Intent intent = new Intent(PersonalActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void loadPage(String addr) {
        mWebView.loadUrl(addr);
    }

    private boolean isStoreUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "store.example".equalsIgnoreCase(uri.getHost());
    }

    protected void onPause() {
        super.onPause();
        // Closes the page view and session that onResume opened.
        MobclickAgent.onPageEnd("PersonalActivity");
        MobclickAgent.onPause(this);
    }
}
