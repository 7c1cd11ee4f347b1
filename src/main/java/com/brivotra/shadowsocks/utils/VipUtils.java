/*
 * Derives membership from the cached RspMisInfo. No cached info counts as expired, so isVip is
 * false and isNormalUser true until the info is cached.
 */
package com.brivotra.shadowsocks.utils;

import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;

/**
 * Membership from the cached misc info: a member (VIP) is an account with paid time left.
 */
public class VipUtils {

    public static boolean hasRemainTime() {
        RspMisInfo info = RspBase.getCache(RspMisInfo.class);
        return info != null && !info.isExpired();
    }

    public static boolean isVip() {
        return hasRemainTime();
    }

    public static boolean isNormalUser() {
        return !isVip();
    }
}
