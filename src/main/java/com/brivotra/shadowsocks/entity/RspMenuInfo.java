package com.brivotra.shadowsocks.entity;

/**
 * The entries of the main screen's side menu.
 */
public class RspMenuInfo extends RspBase {
    public MenuInfo[] menus;
}
