package com.brivotra.shadowsocks.entity;

/**
 * Nothing of it is read beyond the envelope.
 */
public class RspCreateCharge extends RspBase {
}
