/*
 * Parses a QR login answer into its one extra field.
 */
package com.brivotra.shadowsocks.entity;

/**
 * A QR login ticket; device names the device that asks to be logged in.
 */
public class RspInitQR extends RspBase {
    public String device;
}
