/*
 * The request body that carries the device identity; with a null MacInfo both fields stay null.
 */
package com.brivotra.shadowsocks.entity;

import com.tordevio.core.entity.MacInfo;

/**
 * The body of a device registration: the server makes an account for this device.
 */
public class ReqRegister {
    public String mac;
    public String device_id;

    public ReqRegister(MacInfo macInfo) {
        if (macInfo != null) {
            this.mac = macInfo.mac;
            this.device_id = macInfo.deviceId;
        }
    }
}
