/*
 * Holds one notification from the server as plain public fields.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

public class NotificationInfo implements Serializable {
    public String title;
    public String content;
    /**
     * Shown as the server sends it.
     */
    public String created_at;
}
