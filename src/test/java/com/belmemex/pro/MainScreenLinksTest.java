package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BindPwdActivity;
import com.belmemex.mobile.activity.LanguageActivity;
import com.belmemex.mobile.util.UrlJumper;
import com.belmemex.mobile.widget.BindPhoneTipsDialog;
import com.belmemex.pro.activity.MemberCenterActivity;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.request.ApiRequests;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenLinksTest extends AppTest {

    @Test
    public void theOtherLinkKindsOpenTheirTargets() throws Exception {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        UrlJumper.handleUrl(main, "flutter://subscriptionGoodsView");
        assertEquals(MemberCenterActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Sharing opens a chooser instead of a named activity.
        UrlJumper.handleUrl(main, "action://share");
        Intent share = nextStarted(main);
        assertEquals(share.toString(), Intent.ACTION_CHOOSER, share.getAction());
        UrlJumper.handleUrl(main, "action://rateme");
        // Rating opens a market details link for the app.
        assertTrue(nextStarted(main).getDataString().startsWith("market://details?id="));
    }

    @Test
    public void theLanguageButtonSwitchesTheLanguageAndRestartsTheScreens() throws Exception {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        // Two rounds, Chinese then English, so both labels are checked and the run ends in
        // English.
        for (String target : new String[]{"zh", "en"}) {
            main.findViewById(R.id.change_language).performClick();
            Intent pick = nextStarted(main);
            assertEquals(LanguageActivity.class.getName(), pick.getComponent().getClassName());
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, pick).setup().get();
            language.findViewById(target.equals("en") ? R.id.language_us : R.id.language_zh).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
            // The main screen answers the language result by starting itself again, and the next
            // screen is built from that restart intent.
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
            Intent restart = nextStarted(main);
            assertEquals(ProMainActivity.class.getName(), restart.getComponent().getClassName());
            main = Robolectric.buildActivity(ProMainActivity.class, restart).setup().get();
            // The button's label shows the switch took effect in the new screen.
            assertEquals(target.equals("en") ? "Language" : "语言",
                    ((TextView) main.findViewById(R.id.change_language)).getText().toString());
        }
    }

    @Test
    public void aPhoneLoginWithoutAPasswordIsAskedToSetOne() throws Exception {
        // The account has a phone but no email and no password, so a login by SMS code is its only
        // way in.
        server.grantPaidTime(server.createAccount(null, "86", "13500001111", null), 86_400_000L);
        ApiRequests.fetchSmsCode("86", "13500001111", "login", null);
        // The code is sent asynchronously; it is read from the stub only once it exists.
        idleUntil(() -> server.smsCode("13500001111") != null);
        call(cb -> ApiRequests.smsLoginAndRefreshMisInfo("86", "13500001111", server.smsCode("13500001111"), cb));
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        // With paid time but no password, the connect tap opens the screen for setting one.
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals(BindPwdActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aDeviceAccountWithoutAPhoneSeesTheBindPhoneTips() throws Exception {
        // A device registration names its account "device" followed by its stub id; "device42"
        // gives account 42.
        RspRegister reg = (RspRegister) call(ApiRequests::register);
        server.grantPaidTime(server.account(Integer.parseInt(reg.username.substring("device".length()))), 86_400_000L);
        call(ApiRequests::registerAndLogin);
        // the account's time is known before the tap
        call(ApiRequests::fetchMisInfo);
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        main.findViewById(R.id.btn_connect).performClick();
        // the first tap of an account with time and no password login offers binding an email first
        String tips = main.getString(R.string.use_tips);
        idleUntil(() -> shown(tips) != null);
        // The negative answer declines the offered binding, which leads to the phone-binding tips.
        shown(tips).getActionButton(DialogAction.NEGATIVE).performClick();
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BindPhoneTipsDialog && d.isShowing()));
    }

    /**
     * Returns the first showing MaterialDialog whose content equals the given text, or null when
     * none does.
     */
    private static MaterialDialog shown(String content) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && content.contentEquals(((MaterialDialog) d).getContentView().getText())) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }
}
