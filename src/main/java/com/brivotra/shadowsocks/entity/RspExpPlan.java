/*
 * Parses the experience plan answer into plain public fields; gift_days is a count of days, and
 * the booleans stay false unless the answer sets them.
 */
package com.brivotra.shadowsocks.entity;

/**
 * The experience plan of this device: a speed test that, once passed, earns gift_days of trial.
 * The flags tell how the client may route traffic meanwhile.
 */
public class RspExpPlan extends RspBase {
    public int gift_days;
    /**
     * The plan is still on offer (the speed-test banner shows).
     */
    public boolean enabled;
    /**
     * The VPN may route per app (the app-proxy mode is offered).
     */
    public boolean support_app_vpn;
    /**
     * Traffic goes through the VPN as a whole instead of bypassing the mainland.
     */
    public boolean global_mode;
    public String device_name;
    public String device_id;
}
