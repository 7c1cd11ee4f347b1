/*
 * Static helpers that write the daemons' files under Constants.Path.BASE. printToFile opens a
 * UTF-8 writer. The two configProxyList methods each write one ACL file through writeAcl, which
 * holds the shared layout. SHADOWSOCKS is only a format template that callers fill in.
 */
package com.dralarex.shadowsocks.utils;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.log.SsLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ConfigUtils {

    /**
     * JSON config of ss-local and ss-tunnel. Slots in order: server host, server port, local
     * port, password, method, timeout in seconds. Values are not escaped, so a password holding
     * a double quote or a backslash gives a config the daemon rejects.
     */
    public static final String SHADOWSOCKS = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\": \"%s\", \"timeout\": %d}";

    /**
     * Opens file for writing, replacing what it held. Callers write without checking the result,
     * so a file that cannot be opened throws IllegalStateException instead of returning null.
     */
    public static PrintWriter printToFile(File file) {
        try {
            // PrintWriter(File, String) empties an existing file and creates a missing one; a
            // missing folder or an unwritable path raises the IOException handled below.
            return new PrintWriter(file, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /**
     * Writes Route_PATH.BYPASS from the "cn-black" direct list.
     */
    public static void configProxyList(List<String> directList) {
        writeAcl(Constants.Route_PATH.BYPASS, directList);
    }

    /**
     * Writes Route_PATH.BYPASS_ALL from the "cn" direct list.
     */
    public static void configProxyListAll(List<String> directList) {
        writeAcl(Constants.Route_PATH.BYPASS_ALL, directList);
    }

    /**
     * A shadowsocks-libev ACL that proxies everything except the entries of directList, each
     * written as one line as the server sends it (an address, a CIDR or a host name pattern). A
     * null list leaves an ACL that proxies everything. Failures are logged: the routes come from
     * a background sync that has no one to report to.
     */
    private static void writeAcl(String name, List<String> directList) {
        try {
            PrintWriter writer = printToFile(new File(Constants.Path.BASE, name));
            // [proxy_all] comes first and makes proxying the default, so only the [bypass_list]
            // entries go direct; an empty list therefore proxies everything.
            writer.println("[proxy_all]");
            writer.println();
            writer.println("[bypass_list]");
            if (directList != null) {
                for (String entry : directList) {
                    writer.println(entry);
                }
            }
            writer.close();
            // PrintWriter does not throw on write errors, so checkError after close is the only
            // sign that the write or the flush failed.
            if (writer.checkError()) {
                SsLog.e("write acl " + name + " failed");
                return;
            }
            SsLog.i("write acl " + name + " | direct = " + (directList != null ? directList.size() : 0));
        } catch (IllegalStateException e) {
            // Only the open failure from printToFile lands here; getCause holds the underlying
            // IOException.
            SsLog.e("write acl " + name + " failed => " + e.getCause());
        }
    }
}
