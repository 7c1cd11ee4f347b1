/*
 * Checks the in-app web screen and the places that open it: a link passed to the URL jumper, the
 * privacy span in the launcher's consent dialog, and the help screen's entries. It also checks how
 * the web view client routes addresses by scheme. Each web screen is built from the intent
 * captured from whatever started it. The assertions read the shadow web view's last loaded
 * address, reload count, client and download listener rather than any rendered page.
 */
package com.belmemex.mobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AboutActivity;
import com.belmemex.mobile.activity.AppWebActivity;
import com.belmemex.mobile.activity.HelpActivity;
import com.belmemex.mobile.activity.MessageListActivity;
import com.belmemex.mobile.util.UrlJumper;
import com.belmemex.pro.AppTest;
import com.belmemex.pro.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WebAndHelpTest extends AppTest {

    /**
     * The web screen as the intent starts it.
     */
    private static AppWebActivity web(Intent intent) {
        // setup runs create, start and resume with the intent, so the screen has read its address
        // and loaded it by the time it is returned.
        return Robolectric.buildActivity(AppWebActivity.class, intent).setup().get();
    }

    private static WebView webView(AppWebActivity web) {
        return web.findViewById(R.id.app_webview);
    }

    @Test
    public void aMenuLinkOpensThePageWhoseMenuRefreshesItOrOpensItOutside() throws Exception {
        String link = "https://help.invalid/faq";
        UrlJumper.handleUrl(app, link);
        // handleUrl starts the web screen from the application context, so the intent comes from
        // the app's started-activity queue.
        AppWebActivity web = web(shadowOf(app).getNextStartedActivity());
        assertEquals(link, shadowOf(webView(web)).getLastLoadedUrl());
        // the secure page takes no plain-http scripts or frames
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(web).getSettings().getMixedContentMode());
        web.findViewById(R.id.llt_right).performClick();
        // The latest popup that the application shadow recorded is the menu opened by the
        // right-hand button.
        ListPopupWindow menu = shadowOf(app).getLatestListPopupWindow();
        assertTrue(menu.isShowing());
        menu.performItemClick(1);
        // Menu item 1 reloads the page in place, so the reload count goes from 0 to 1.
        assertEquals(1, shadowOf(webView(web)).getReloadInvocations());
        web.findViewById(R.id.llt_right).performClick();
        // Menu item 0 hands the page to another app through a view intent that carries the same
        // address.
        menu.performItemClick(0);
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(link, outside.getDataString());
    }

    @Test
    public void thePrivacyTextOpensThePrivacyPage() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog is the latest dialog shown once the launcher is set up. Its first
        // clickable span is the privacy link.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv);
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        AppWebActivity web = web(nextStarted(splash));
        assertEquals("https://www.app-site.example/privacy.html", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void anExternalSchemeLeavesTheAppAWebAddressStaysInThePageAndOneWithoutHttpClosesIt() throws Exception {
        AppWebActivity web = web(new Intent(app, AppWebActivity.class).putExtra("web_url", "https://help.invalid/faq"));
        WebView view = webView(web);
        String store = "market://details?id=org.example.app";
        // A true result means the web view does not load the address itself; the screen starts a
        // view intent for it instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, store));
        Intent left = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, left.getAction());
        assertEquals(store, left.getDataString());
        // an app that takes the scheme gets it (through the task manager, which the host does not record)
        String external = "tg://resolve?domain=news";
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "org.example.chat";
        handler.activityInfo.name = "Main";
        // Registers a handler for exactly this view intent, so the package manager can resolve it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(external)), handler);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, external));
        // An https address returns false, so the web view loads it within the page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://help.invalid/next"));
        // a download that no app can view leaves the page as it was
        shadowOf(app).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart("blob:https://help.invalid/1", "", "", "application/pdf", 1);
        assertFalse(web.isFinishing());
        // an address without its scheme closes the page
        ActivityController<AppWebActivity> bare = Robolectric.buildActivity(AppWebActivity.class,
                new Intent(app, AppWebActivity.class).putExtra("web_url", "help.invalid/faq")).setup();
        assertTrue(bare.get().isFinishing());
        // Takes the finished screen through the rest of its lifecycle.
        bare.pause().stop().destroy();
    }

    @Test
    public void helpOpensMessagesAboutPrivacyAndTerms() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.llt_message).performClick();
        // Each click's intent is taken in turn, so the order of the clicks matches the order in
        // which the intents are consumed.
        assertEquals(MessageListActivity.class.getName(), nextStarted(help).getComponent().getClassName());
        help.findViewById(R.id.llt_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(help).getComponent().getClassName());
        help.findViewById(R.id.llt_private).performClick();
        assertEquals("https://www.app.example/privacy.html", shadowOf(webView(web(nextStarted(help)))).getLastLoadedUrl());
        help.findViewById(R.id.llt_terms).performClick();
        assertEquals("https://www.app.example/terms.html", shadowOf(webView(web(nextStarted(help)))).getLastLoadedUrl());
    }
}
