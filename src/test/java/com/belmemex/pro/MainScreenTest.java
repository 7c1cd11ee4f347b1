/*
 * Checks what the main screen shows and where a connect tap or menu sends accounts in different
 * states: paid with a phone, unpaid, without a phone, and a device that belongs to another
 * account. It also checks the drawer's menu links and back handling. The two logIn overloads
 * create a stub account with the password "secret7", grant paid time only when asked, and log in
 * through AppTest's logIn. text reads a TextView by id.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AboutActivity;
import com.belmemex.mobile.activity.AppWebActivity;
import com.belmemex.mobile.activity.BindPhoneActivity;
import com.belmemex.mobile.activity.HelpActivity;
import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.mobile.activity.MessageListActivity;
import com.belmemex.mobile.activity.PayerListActivity;
import com.belmemex.pro.activity.MemberCenterActivity;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.tordevio.core.entity.MacInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStubServer;

public class MainScreenTest extends AppTest {

    private ProMainActivity logIn(String email, long paidMillis) throws Exception {
        // The phone comes from the email's hash: abs is taken after %, so the suffix is 0 to 9999.
        // A remainder of -1234 gives "13600001234"; small remainders give shorter numbers.
        return logIn(email, "1360000" + Math.abs(email.hashCode() % 10000), paidMillis);
    }

    private ProMainActivity logIn(String email, String phone, long paidMillis) throws Exception {
        // An account without a phone gets no country code either.
        ApiStubServer.Account a = server.createAccount(email, phone == null ? null : "86", phone, "secret7");
        // Zero leaves the account unpaid.
        if (paidMillis > 0) {
            server.grantPaidTime(a, paidMillis);
        }
        return logIn(email, "secret7");
    }

    private static String text(ProMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenShowsTheAccountFromMiscInfo() throws Exception {
        // Three days plus a minute, so the remaining time still reads 3 days while the test runs.
        ProMainActivity main = logIn("vip@mail.invalid", 3 * 86_400_000L + 60_000);
        // The name shows the phone with its country code, once misc info has arrived.
        idleUntil(() -> text(main, R.id.tv_name).startsWith("86"));
        assertTrue(text(main, R.id.tv_remain).contains("3"));
        // A paid account sees the VIP panel, not the normal one.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlt_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llt_nor).getVisibility());
    }

    @Test
    public void anUnpaidAccountMeetsTheExpiredDialogThatOpensTheMemberCenter() throws Exception {
        ProMainActivity main = logIn("unpaid@mail.invalid", 0);
        main.findViewById(R.id.btn_connect).performClick();
        String expired = main.getString(R.string.expired);
        MaterialDialog[] dialog = new MaterialDialog[1];
        idleUntil(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // The loop keeps the last matching dialog; the wait ends once any showing dialog
                // carries the expired text.
                if (d instanceof MaterialDialog && d.isShowing() && expired.contentEquals(((MaterialDialog) d).getContentView().getText())) {
                    dialog[0] = (MaterialDialog) d;
                }
            }
            return dialog[0] != null;
        });
        dialog[0].getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MemberCenterActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void anAccountWithoutAPhoneIsSentToBindOne() throws Exception {
        // A paid account with no phone is sent to bind one on its first tap.
        ProMainActivity main = logIn("nophone@mail.invalid", null, 86_400_000L);
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals(BindPhoneActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aDeviceThatBelongsToAnAccountIsAskedToLogIn() throws Exception {
        // The stub links this device's MAC to an existing account, so opening the main screen
        // without a login sends the user to log in.
        server.createAccount("owner@mail.invalid", "86", "13600001086", "secret7").deviceMac = MacInfo.getInstance().mac;
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(RspLogin.isLogin());
    }

    @Test
    public void theDrawerListsTheServersMenusAndOpensTheirLinks() throws Exception {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        ListView menus = main.findViewById(R.id.listview);
        // The drawer's eight entries come from the server. The first six open the activities
        // listed below, in that order.
        idleUntil(() -> menus.getAdapter() != null && menus.getAdapter().getCount() == 8);
        Class<?>[] opened = {HelpActivity.class, AppWebActivity.class, MemberCenterActivity.class,
                MessageListActivity.class, PayerListActivity.class, AboutActivity.class};
        for (int i = 0; i < opened.length; i++) {
            menus.performItemClick(null, i, i);
            assertEquals(opened[i].getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void backClosesTheDrawerThenMovesTheTaskToTheBack() throws Exception {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer starts fully open.
        drawer.openDrawer(Gravity.LEFT, false);
        main.onBackPressed();
        // the host draws no frames here: the test runs the drawer's per-frame scroll step
        idleUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.LEFT);
        });
        // The first back press only closes the drawer.
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        // With the drawer closed, back moves the task to the back instead of finishing the screen.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
