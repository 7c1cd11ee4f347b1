/*
 * Names the VPN's routing modes as plain constants with no data of their own.
 */
package com.brivotra.shadowsocks.entity;

/**
 * What goes through the VPN: chosen apps, everything, media over WebSocket lines, or all but
 * mainland China.
 */
public enum LineMode {
    APP,
    GLOBAL,
    MEDIA,
    BYPASS_CHN
}
