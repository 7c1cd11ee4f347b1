/*
 * Holds the shared settings of the VPN core as static values. These are the client certificate
 * store names, the file paths that FobSs.init fills, and the tun and proxy defaults that
 * ShadowsocksVpnService builds its interface from. They also include the state codes it broadcasts
 * and the route and cipher names.
 */
package com.dralarex.shadowsocks;

public class Constants {

    /**
     * BKS key stores in the app's assets that ApiManager loads as the API client certificate, one
     * per app type. The real stores and their passwords are not part of this tree: with an empty
     * password the store does not open and the client runs without a client certificate.
     */
    public static final String bksSH = "client_sh.bks";
    public static final String bksSHPwd = "";
    public static final String bksArrow = "client_arrow.bks";
    public static final String bksArrowPwd = "";
    public static final String bksOfficial = "client_official.bks";
    public static final String bksOfficialPwd = "";

    /**
     * Filled by FobSs.init; null until then.
     */
    public static class Path {
        /**
         * Folder of the config files and of the sock_path and stat_path sockets.
         */
        public static String BASE;
        /**
         * Folder of the executables packed as lib*.so. A host without one, such as Robolectric,
         * sets it to a folder of its own.
         */
        public static String EXE;
    }

    /**
     * Fixed network values of the tun interface and the local proxy.
     */
    public static class Default {
        /**
         * SOCKS port of the local proxy; AvailableManager checks the network through
         * 127.0.0.1:1080.
         */
        public static final int LOCAL_PORT = 1080;
        /**
         * The tun network, a /24 filled in with the host part: "1" is the VPN interface and the
         * DNS gateway, "2" is tun2socks.
         */
        public static final String PRIVATE_VLAN = "172.19.0.%s";
        /**
         * With host part 1 this gives fdfe:dcba:9876::1, which ShadowsocksVpnService adds with
         * prefix length 126 when IPv6 is on.
         */
        public static final String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
        /**
         * The MTU the tun interface is built with.
         */
        public static final int VPN_MTU = 1500;
        /**
         * The resolver that DNS is sent to through the server: the tun's DNS server and the
         * target of ss-tunnel.
         */
        public static final String REMOTE_DNS = "8.8.8.8";
    }

    /**
     * Values of ShadowsocksVpnService.changeState.
     */
    public static class State {
        /**
         * The state before any start and after onDestroy.
         */
        public static final int STOPPED = 0;
        /**
         * Set at the beginning of every start; CONNECTED is accepted only from here.
         */
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        /**
         * The VPN could not be set up.
         */
        public static final int ERROR = 3;
        /**
         * A daemon exited while the VPN was up.
         */
        public static final int DEAD = 4;
    }

    /**
     * Values of SsConfig.route. Every route but ALL makes ss-local apply the ACL named by
     * SsConfig.route_path.
     */
    public static class Route {
        /**
         * Sends all traffic through the proxy with no ACL.
         */
        public static final String ALL = "all";
        public static final String BYPASS_CHN = "bypass-china";
        public static final String AI_PROXY = "ai-proxy";
    }

    /**
     * ACL files of shadowsocks-libev, named relative to Path.BASE, so that a value stored in an
     * SsConfig before FobSs.init still names the right file.
     */
    public static class Route_PATH {
        /**
         * Written by ConfigUtils.configProxyList.
         */
        public static final String BYPASS = "bypass.acl";
        /**
         * Written by ConfigUtils.configProxyListAll.
         */
        public static final String BYPASS_ALL = "bypass_all.acl";
    }

    public static class Proto {
        /**
         * Ciphers of the Go engine, sent with a connect request in Go mode so that the server
         * returns a line config the engine can run.
         */
        public static final String[] SUPPORT_METHOD = {"aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305"};
    }
}
