/*
 * Holds one side menu entry as parsed from the server: a title and a detail for display, an icon
 * address and the link to open; it has getters only.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * A side menu entry; link is opened through UrlJumper.
 */
public class MenuInfo implements Serializable {
    private String title;
    private String detail;
    private String icon_url;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getLink() {
        return link;
    }
}
