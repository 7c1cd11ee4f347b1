/*
 * Carries one page of orders plus the total page count for paging.
 */
package com.brivotra.shadowsocks.entity;

import java.util.List;

/**
 * One page of the user's orders.
 */
public class RspOrderList extends RspBase {
    public List<OrderInfo> orders;
    public int total_pages;
}
