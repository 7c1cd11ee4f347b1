package com.brivotra.shadowsocks.entity;

/**
 * Only passed through to the API; no caller sets anything of it.
 */
public class ReqCreateOrder {
}
