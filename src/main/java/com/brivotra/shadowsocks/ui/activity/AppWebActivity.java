/*
 * Shows one http or https page in a WebView with back, close and more buttons; callers open it
 * through the start helpers with a "web_url" extra and an optional "title" extra. onCreate rejects
 * other addresses, enables JavaScript, storage and wide-viewport settings, and loads the page.
 * AppWebViewClient logs load errors and sends every navigation through handleExternalUrl. That
 * method hands app-store, payment and intent links to other apps and leaves ordinary web links to
 * the WebView. Downloads go to an external viewer, and the WebView is paused, resumed and
 * destroyed along with the activity.
 */
package com.brivotra.shadowsocks.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.utils.IntentUtils;
import com.brivotra.shadowsocks.widget.MorePopupMenu;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppWebActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "AppWebActivity";
    private final static int REQUEST_CODE = 1000;
    /**
     * url holds the address the activity was started with, not the page currently shown. "Open on
     * the outside" always uses it.
     */
    WebView webView;
    String url;
    TextView titleView;
    private TextView subtitleView;

    private MorePopupMenu moreMenu;

    /**
     * Menu positions follow the order the items are added. Position 0 opens url in an outside app
     * through ACTION_VIEW, and position 1 reloads the current page. Any choice then dismisses the
     * menu.
     */
    private void initMoreMenu() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.open_on_the_outside));
        items.add(getString(R.string.refresh));
        moreMenu = new MorePopupMenu(this, items);
        moreMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                } else if (position == 1) {
                    webView.reload();
                }
                moreMenu.dismiss();
            }
        });
    }


    /**
     * Back first walks the WebView's own history and closes the activity only when there is
     * nothing left to go back to. Close always finishes.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (id == R.id.more) {
            moreMenu.show(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_app_web);
        url = getIntent().getStringExtra("web_url");
        // A url not starting with "http" (https also starts with it) ends the activity before the
        // WebView is looked up, so no other scheme is loaded as the first page.
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            finish();
            return;
        }

        webView = findViewById(R.id.app_webview);
        webView.setWebViewClient(new AppWebViewClient());
        String title = getIntent().getStringExtra("title");
        TextView titleTextView = findViewById(R.id.title);
        if (titleTextView != null && !TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setNeedInitialFocus(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.supportMultipleWindows();
            webSettings.setAllowContentAccess(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSaveFormData(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // Compatibility mode lets an https page load some http subresources that strict
            // blocking would refuse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
        // Remote debugging of page content is turned on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // The listener is set before loadUrl so a download started by the first page is still
        // caught.
        webView.setDownloadListener(new AppDownloadListener());
        webView.loadUrl(url);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        initMoreMenu();
    }

    /**
     * The WebView is destroyed and dropped before super.onDestroy, so its resources are released
     * while the activity is still alive.
     */
    @Override
    protected void onDestroy() {

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * pauseTimers stops JavaScript timers for every WebView in the process, not only this one.
     * onResume undoes these two steps in reverse order.
     */
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }

    /**
     * A URL that matches is left for the WebView to load. Matches are http, https and file links,
     * data, about and javascript URIs, and anything with a colon later followed by "@".
     */
    private static final Pattern URL_SCHEME_PATTERN =
            Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:data|about|javascript):|(?:.*:.*@))(.*)");

    /**
     * Only the two shouldOverrideUrlLoading overloads change behaviour. The error callbacks keep
     * the base handling and add logging.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogUtils.d("Browser", " onReceivedError " + request.getUrl() + error.getDescription().toString());
            } else {
                LogUtils.d("Browser", " onReceivedError ");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.d("Browser", " onReceivedHttpError " + request.getUrl() + errorResponse.getReasonPhrase());
            } else {
                LogUtils.d("Browser", " onReceivedHttpError ");
            }
        }

        /**
         * The base implementation cancels the load, so a page with a certificate error is not
         * shown; this override only adds the log line.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            LogUtils.d("Browser", " onReceivedSslError " + error.toString());
        }

        /**
         * This overload is used on Lollipop and later, and the String overload below serves older
         * versions. Returning true means another app took the link, so the WebView stays on the
         * current page.
         */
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
     * Each download URL is offered to whatever app can view it. When no app can, the download is
     * logged and dropped.
     */
    private class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.d("Browser", " no viewer for download " + url);
            }
        }
    }

    /**
     * An empty url or a null context is ignored instead of throwing.
     */
    public static void start(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AppWebActivity.class);
        intent.putExtra("web_url", url);
        context.startActivity(intent);
    }

    /**
     * Works like the two-argument start but also passes a toolbar title. An empty title leaves the
     * layout's default text.
     */
    public static void start(Context context, String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AppWebActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }


    /**
     * Returns true when the link was taken away from the WebView, and false when the WebView
     * should load it itself.
     */
    private boolean handleExternalUrl(Activity activity, String url) {
        // "market" links go to IntentUtils.openMarket and are always consumed.
        if (url.startsWith("market")) {
            IntentUtils.openMarket(activity, url);
            return true;
        } else if (url.startsWith("weidianbuyer") || url.startsWith("alipays")) {
            // Payment and shop app links are launched only if some app resolves them, but they are
            // consumed either way. This keeps the WebView from trying to load the custom scheme.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivityIfNeeded(intent, -1);
            }
            return true;
        } else {
            Intent intent;
            // Perform generic parsing of the URI to turn it into an Intent.
            try {
                // URI_INTENT_SCHEME turns an "intent:" link into the intent it describes, and
                // other URLs become plain ACTION_VIEW intents. A link that cannot be parsed is
                // left to the WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                LogUtils.d("Browser", "Bad URI " + url + ": " + ex.getMessage());
                return false;
            }

            // Sanitize the Intent, ensuring web pages can not bypass browser
            // security (only access to BROWSABLE activities).

            PackageManager packageManager = activity.getPackageManager();
            ResolveInfo info = packageManager.resolveActivity(intent, 0);
            // If no app can handle the intent at all, the WebView gets the link.
            if (info == null) {
                return false;
            }
            // Adding CATEGORY_BROWSABLE and clearing any explicit component, on both the intent
            // and its selector, limits a web page to activities that declare themselves browsable.
            // A page therefore cannot name an arbitrary component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }

            // This check runs after resolving, so web-style links go back to the WebView even when
            // an outside browser could open them.
            Matcher m = URL_SCHEME_PATTERN.matcher(url);
            if (m.matches()) {
                return false;
            }

            // With -1, startActivityIfNeeded returns false when this activity is itself the best
            // handler. A missing handler is swallowed. In both cases the WebView loads the link.
            try {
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
}
