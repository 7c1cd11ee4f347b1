/*
 * Shows one http or https page, passed in the launching intent, inside a WebView. The left
 * title-bar button walks back through page history, and the right button opens a menu to open the
 * page outside or reload it. Every link click goes through handleExternalUrl, which either
 * launches another app and stops the WebView load or lets the WebView load the link itself. A
 * chrome client turns page file inputs into an image picker and returns the picked URI through
 * onActivityResult. It grants page permission requests only to the starting page's origin. The
 * WebView field stays null when the intent URL is rejected, so every lifecycle method checks it
 * first.
 */
package com.belmemex.mobile.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import androidx.annotation.RequiresApi;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.LollipopFixedWebView;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.utils.IntentUtils;
import com.brivotra.shadowsocks.widget.MorePopupMenu;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于访问指定URL的web页面
 */

public class AppWebActivity extends BaseForNormalActivity {
    private static final String TAG = "AppWebActivity";
    private static final int REQUEST_CODE = 1000;
    /**
     * Stays null when onCreate finishes early on a rejected URL; every later use checks for that.
     */
    LollipopFixedWebView webView;
            private MorePopupMenu moreMenu;
    /**
     * The URL from the launching intent, assigned only in onCreate. It does not follow navigation,
     * so the menu and the permission check always use the first page's address.
     */
    String url;

    /**
     * Kept so onActivityResult can route picker results to the same client that started the
     * picker.
     */
    FileChooserChromeClient fileChooserClient;
    /**
     * Item positions follow the order the strings are added, so position 0 is open outside and
     * position 1 is refresh.
     */
    private void initMoreMenu() {
        //1 创建ListPopWindow
        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.open_on_the_outside));
        menuItems.add(getString(R.string.refresh));
        moreMenu = new MorePopupMenu(this,menuItems);
        moreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0){
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // Opens the starting URL, not the page now shown, in whatever app handles a
                    // VIEW intent.
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }else if (i == 1){
                    webView.reload();
                }
                moreMenu.dismiss();
            }
        });

    }

    /**
     * Holds at most one pending callback of each kind between the page asking for a file and the
     * picker result arriving. Each is nulled once answered, so the WebView is never answered twice
     * for one request.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        private static final int REQUEST_FILE_CHOOSER = 36865;

        /**
         * Callback shape used by the openFileChooser hooks, which take a single URI.
         */
        private ValueCallback<Uri> filePathCallback;
        /**
         * Callback used by onShowFileChooser, which takes an array of URIs.
         */
        private ValueCallback<Uri[]> filePathCallbacks;

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            this.filePathCallback = uploadMsg;
            launchFileChooser();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest(PermissionRequest request) {
            // A request from an origin whose scheme, host and port equal the starting URL gets
            // every resource it asked for; any other origin is denied outright.
            if (isSameOrigin(request.getOrigin(), url)) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        // For Android > 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView this client will answer filePathCallbacks itself.
            // fileChooserParams is not read, so the picker always asks for images.
            filePathCallbacks = filePathCallback;
            launchFileChooser();
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.filePathCallback = uploadMsg;
            launchFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            this.filePathCallback = uploadMsg;
            launchFileChooser();
        }

        /**
         * Every chooser route lands here, so only image content can be picked whatever the page's
         * input accepts. The result returns through the activity's onActivityResult with
         * REQUEST_FILE_CHOOSER.
         */
        private void launchFileChooser() {
            Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(chooseFileIntent, "Choose"), REQUEST_FILE_CHOOSER);
        }

        public void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
            LogUtils.d("requestCode===", requestCode + "====");
            // This branch runs before the request code is checked, so any canceled result answers
            // both pending callbacks with null and clears them. Other non-OK codes return and
            // leave the callbacks pending.
            if (RESULT_OK != resultCode) {
                //如果没有选择文件，那么必须重置
                if (RESULT_CANCELED == resultCode) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(null);
                        filePathCallbacks = null;
                    }
                }
                return;
            }
            switch (requestCode) {
                case REQUEST_FILE_CHOOSER:
                    if (filePathCallback != null) {
                        // Passes the picked content URI, or null when the result carried no
                        // intent.
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        filePathCallback.onReceiveValue(result);
                        filePathCallback = null;
                    }
                    if (filePathCallbacks != null) {
                        final Uri result = data == null || resultCode != RESULT_OK ? null : data
                                .getData();
                        // Wraps the single URI in a one-element array; when data was null the
                        // array holds one null entry.
                        filePathCallbacks.onReceiveValue(new Uri[]{result});
                        filePathCallbacks = null;
                    }
                    break;
            }
        }
    }

    /**
     * Logs load failures and routes every navigation through handleExternalUrl. The error
     * callbacks call super first, so default handling is kept.
     */
    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // WebResourceError.getDescription needs API 23, so older versions log only the event
            // name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                LogUtils.d("Browser", " onReceivedError " + request.getUrl()+ error.getDescription().toString());
            }else{
                LogUtils.d("Browser", " onReceivedError ");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                LogUtils.d("Browser", " onReceivedHttpError " + request.getUrl()+ errorResponse.getReasonPhrase());
            }else{
                LogUtils.d("Browser", " onReceivedHttpError ");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient cancels the load on a certificate error, so such a page is
            // not shown; here the error is only logged as well.
            super.onReceivedSslError(view, handler, error);
            LogUtils.d("Browser", " onReceivedSslError " + error.toString());
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (handleExternalUrl(AppWebActivity.this, url)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleExternalUrl(AppWebActivity.this, url)) {
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.d("Browser", " onReceivedError " + failingUrl);
        }
    }

    /**
     * Hands any download URL to an app that views it, instead of downloading inside this activity.
     */
    private class DownloadStarter implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent download = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(download);
            } catch (ActivityNotFoundException e) {
                // No app views this address (a blob: URL, say): the page stays as it is.
                LogUtils.d("Browser", " no viewer for download " + url);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the chooser client, which filters by request code itself.
        if (fileChooserClient != null)
            fileChooserClient.handleFileChooserResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only from the first
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                // Mirrors the hardware back key: history first, then close.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onRightClick(View v) {
                // moreMenu is null when onCreate finished early.
                if (moreMenu != null){
                    moreMenu.show(v);
                }
            }
        });

        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        url = getIntent().getStringExtra("web_url");

        // Only URLs starting with http are loaded. A missing, empty or other-scheme URL, such as a
        // file: URL, closes the activity before the WebView, clients or menu are set up.
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            finish();
            return;
        }
        webView = findViewById(R.id.app_webview);


        // The chrome client is set before loadUrl, so the first page's file inputs and permission
        // requests are already handled.
        fileChooserClient = new FileChooserChromeClient();
        webView.setWebChromeClient(fileChooserClient);
        webView.setWebViewClient(new BrowserWebViewClient());

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }

        // JavaScript, DOM storage, database and form saving are on. File access is off, while
        // content URIs stay readable.
        WebSettings appCacheSettings = webView.getSettings();
        if (appCacheSettings != null) {
            appCacheSettings.setJavaScriptEnabled(true);
            appCacheSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            appCacheSettings.setUseWideViewPort(true); //将图片调整到适应webview的大小
            appCacheSettings.setLoadWithOverviewMode(true);
            appCacheSettings.setAllowFileAccess(false);
            appCacheSettings.supportMultipleWindows();
            appCacheSettings.setNeedInitialFocus(true);
            appCacheSettings.setAllowContentAccess(true);
            appCacheSettings.setAppCacheEnabled(true);
            appCacheSettings.setDatabaseEnabled(true);
            appCacheSettings.setDomStorageEnabled(true);
            appCacheSettings.setGeolocationEnabled(true);
            appCacheSettings.setSaveFormData(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 an HTTPS page may not pull in HTTP subresources.
                appCacheSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is on only when the application info carries FLAG_DEBUGGABLE.
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setDownloadListener(new DownloadStarter());
        webView.loadUrl(url);
        // Runs only on the path where url passed the check, so the menu exists only then.
        initMoreMenu();

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroys the WebView before the base class tears down, and nulls it so later
            // callbacks skip it.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers halts JavaScript timers for every WebView in the process, not only this
            // one, which is why onResume calls resumeTimers.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * Returns silently for a null context or an empty URL. NEW_TASK lets a non-activity context
     * start it, and onCreate still rejects URLs not starting with http.
     */
    public static void start(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;

        if (context == null) return;
        Intent intent = new Intent(context, AppWebActivity.class);
        intent.putExtra("web_url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Same as start, plus a title that is shown in the title bar when non-empty.
     */
    public static void startWithTitle(Context context, String url, String title) {
        if (TextUtils.isEmpty(url)) return;

        if (context == null) return;
        Intent intent = new Intent(context, AppWebActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Two URIs match only when scheme and host agree ignoring case and the ports are equal. For
     * example, two https URIs on one host with no port written both give -1 from getPort and
     * match, while differing schemes fail.
     */
    private static boolean isSameOrigin(Uri origin, String pageUrl) {
        if (origin == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(page.getHost())
                && origin.getPort() == page.getPort();
    }

    // URLs matching this pattern are left to the WebView itself
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:data|about|javascript):|(?:.*:.*@))(.*)");

    /**
     * Returns true when the URL was handed to another app, or claimed by a special prefix, so the
     * WebView must not load it; returns false when the WebView should load it. Checks run in
     * order: market prefix, the two app prefixes, intent parsing, resolution, URL_PATTERN, then
     * the launch.
     */
    static boolean handleExternalUrl(Activity activity, String url) {
        Uri uri;
        Intent intent;

        // market URLs always go to IntentUtils.openMarket and are never loaded by the WebView.
        if (url.startsWith("market")) {
            IntentUtils.openMarket(activity, url);
            return true;
        }

        // support weidianbuyer://xxxx/xxx/xxx
        if (url.startsWith("weidianbuyer") || url.startsWith("alipays")) {
            // These prefixes are claimed even when no app resolves them, so the WebView never
            // tries to load them.
            uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            if (null == activity.getPackageManager().resolveActivity(intent, 0)) {
            } else {
                activity.startActivityIfNeeded(intent, -1);
            }
            return true;
        }

        try {
            // URI_INTENT_SCHEME turns an intent: URL into the intent it encodes, and any other URL
            // into a VIEW intent with that URL as data.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            // Get here if the format of our intent URI was incorrect.
            LogUtils.d("Browser", "Bad URI " + url + ": " + ex.getMessage());
            return false;
        }

        // check whether the intent can be resolved.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }

        // sanitize the Intent, ensuring web pages can not bypass browser
        // security (only access to BROWSABLE activities).
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With component and selector cleared, only the action, data and categories pick the
        // target app.
        intent.setComponent(null);
        intent.setSelector(null);

        Matcher matcher = URL_PATTERN.matcher(url);
        // Ordinary web and inline URLs also resolve, usually to a browser, so this match keeps
        // them in the WebView. A URL with a colon later followed by an @ matches too. A tel: URL,
        // for example, does not match and falls through to the launch.
        if (matcher.matches()){
            return false;
        }

        try {
            // startActivityIfNeeded returns false when this activity is itself the best match, and
            // the WebView then loads the URL.
            if (activity.startActivityIfNeeded(intent, -1)) {
                return true;
            }
        } catch (ActivityNotFoundException ex) {
            // ignore the error. If no application can handle the URL,
            // eg about:blank, assume the browser can handle it.
        }

        return false;
    }


}
