/*
 * Groups two empty nested classes, PrimaryTag and SecondaryTag, without members.
 */
package com.belmemex.mobile.holder;

public class Tags {
    public static class PrimaryTag {
    }

    public static class SecondaryTag {
    }
}
