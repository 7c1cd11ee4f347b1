/*
 * Parses the account's misc info and derives account state from it: expiry, the real-name grace
 * flag, and the remaining time split into a number and a localized unit. Static readers answer
 * from the cached copy with fixed fallbacks. setCacheMail edits that copy and stores it again, so
 * memory and the preferences agree.
 */
package com.brivotra.shadowsocks.entity;

import android.content.Context;
import android.text.TextUtils;

import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.utils.TimeUtils;

import java.util.HashMap;

/**
 * The account's misc info: contact, real-name state and membership. The cached one is the
 * current user.
 */
public class RspMisInfo extends RspBase {
    /**
     * 60 * 1000L makes the first product a long, so HOUR (3600000) and DAY (86400000) are computed
     * in long arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public int user_id;
    public String nick;
    public String email;
    public String cc;
    public String phone;
    public boolean is_realname;
    public boolean password_setup;
    /**
     * 1 while the account may still connect without real-name verification.
     */
    public int realname_grace_state;
    /**
     * Membership end as display text.
     */
    public String expire_at;
    /**
     * Membership end in milliseconds since the epoch, like every time of the client.
     */
    public long expire_at_time;
    private int google_subscription_status;

    public String getNick() {
        return nick;
    }

    public int getGoogle_subscription_status() {
        return google_subscription_status;
    }

    /**
     * True once expire_at_time has passed; an account without one counts as expired.
     */
    public boolean isExpired() {
        return expire_at_time <= TimeUtils.getCurrentTime();
    }

    public boolean isRealnameGrace() {
        // Only the value 1 counts; any other number, 0 included, means no grace.
        return realname_grace_state == 1;
    }

    public void setRealnameGrace(int state) {
        realname_grace_state = state;
    }

    /**
     * The time left before expiry, for "left" + value + key: "value" is the number and "key" its
     * unit, in whole days from one day up, else whole hours, else minutes (at least 1 while time
     * is left). An expired account gets "0" days.
     */
    public HashMap<String, String> getExpireLeft(Context context) {
        long left = expire_at_time - TimeUtils.getCurrentTime();
        long value;
        int unit;
        if (left <= 0) {
            value = 0;
            unit = R.string.days;
        } else if (left >= DAY) {
            // Integer division truncates, e.g. 1.9 days left (164160000 ms) shows 1 day.
            value = left / DAY;
            unit = R.string.days;
        } else if (left >= HOUR) {
            value = left / HOUR;
            unit = R.string.hours;
        } else {
            // Under a minute left still shows 1, e.g. 30000 ms gives max(1, 0) = 1 minute.
            value = Math.max(1, left / MINUTE);
            unit = R.string.minutes;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("value", String.valueOf(value));
        map.put("key", context.getString(unit));
        return map;
    }

    /**
     * Whether the user is logged in with an account of their own (a phone or an email) rather
     * than the device's automatic account; read from the cached misc info.
     */
    public static boolean isPswLogin() {
        RspMisInfo info = getCache(RspMisInfo.class);
        // isEmpty treats null as empty, so a cached info whose phone and email are both null
        // counts as the device's automatic account.
        return info != null && (!TextUtils.isEmpty(info.phone) || !TextUtils.isEmpty(info.email));
    }

    /**
     * The cached nick, or "".
     */
    public static String getNickName() {
        RspMisInfo info = getCache(RspMisInfo.class);
        return info == null || info.nick == null ? "" : info.nick;
    }

    /**
     * The cached user id as text, or "0" when nothing is cached.
     */
    public static String getUserId() {
        RspMisInfo info = getCache(RspMisInfo.class);
        // A cached info whose user_id was never set also gives "0", since the int defaults to 0.
        return info == null ? "0" : String.valueOf(info.user_id);
    }

    /**
     * Updates the email of the cached misc info, if any.
     */
    public static void setCacheMail(String email) {
        RspMisInfo info = getCache(RspMisInfo.class);
        if (info != null) {
            info.email = email;
            // setCache stamps a new cache time and rewrites the stored JSON, so the change
            // survives a restart.
            info.setCache();
        }
    }
}
