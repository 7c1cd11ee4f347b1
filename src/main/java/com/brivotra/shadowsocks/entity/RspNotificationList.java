/*
 * Carries one page of notifications plus the total page count for paging.
 */
package com.brivotra.shadowsocks.entity;

import java.util.List;

/**
 * One page of the user's messages.
 */
public class RspNotificationList extends RspBase {
    public List<NotificationInfo> notifications;
    public int total_pages;
}
