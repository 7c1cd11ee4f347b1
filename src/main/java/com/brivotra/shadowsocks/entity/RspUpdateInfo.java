/*
 * Update check reply: the newest version code, and a download address when one is offered.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

public class RspUpdateInfo extends RspBase {
    public UpdateInfo update_info;

    /**
     * update_info is null when the reply leaves it out.
     */
    public static class UpdateInfo implements Serializable {
        /**
         * The newest version code; 0 when none is given.
         */
        public int version;
        /**
         * Where the new package is downloaded, for the channels without a store.
         */
        public String url;
    }
}
