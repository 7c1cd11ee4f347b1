/*
 * Describes one order, and turns its created_at text into epoch milliseconds by rewriting the
 * offset and then trying each date pattern in turn.
 */
package com.brivotra.shadowsocks.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An order of the user.
 */
public class OrderInfo implements Serializable {
    /**
     * Z takes an offset as +0800 only, so "Z" and "+08:00" are rewritten to that form first (the
     * X pattern needs Android 7).
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss"};

    public String order_no;
    /**
     * unpaid, paid, delivered, finished, consigned, refunding, refunded or closed.
     */
    public String state;
    /**
     * In cents.
     */
    public int amount;
    public int goods_id;
    public String goods_name;
    public GoodsInfo goods;
    public int user_id;
    /**
     * ISO 8601 with offset, or "yyyy-MM-dd HH:mm:ss" in the device's zone.
     */
    public String created_at;

    /**
     * created_at in milliseconds since the epoch; 0 when it is missing or unreadable.
     */
    public long getCreated_at_time() {
        if (TextUtils.isEmpty(created_at)) {
            return 0;
        }
        // A trailing Z becomes +0000 and a trailing +hh:mm loses its colon, so +05:30 becomes
        // +0530, the form that Z accepts.
        String text = created_at.replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Each pattern is tried in turn and the first that parses wins; text that matches none
        // falls through to 0.
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new SimpleDateFormat is made for each try, because that class keeps state
                // between parses and is not thread-safe.
                return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return 0;
    }
}
