/*
 * Offers static network and service helpers: one collects the device's non-IPv6, non-loopback
 * interface addresses, and one starts ShadowsocksVpnService.
 */
package com.dralarex.shadowsocks.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.log.SsLog;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class VpnUtil {
    final String TAG = VpnUtil.class.getSimpleName();

    /**
     * Returns null if NetworkInterface.getNetworkInterfaces throws, because the list is created
     * only after that call succeeds, so callers must check for null.
     */
    public static List<InetAddress> getAllNetInterface() {
        ArrayList allNetInterfaces = new ArrayList();
        List<InetAddress> addresses = null;
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            addresses = new ArrayList<>();

            while (en.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                Enumeration enumAddress = intf.getInetAddresses();
                while (enumAddress.hasMoreElements()) {
                    InetAddress inetAddressInstance = (InetAddress) enumAddress.nextElement();

                    if (!(inetAddressInstance instanceof Inet6Address)) {
                        String interfaceIpAddr = inetAddressInstance.getHostAddress();
                        SsLog.i("getAllNetInterface,available interface:" + intf.getName() + ",address:" + interfaceIpAddr);
                        if (!"127.0.0.1".equals(interfaceIpAddr)) {
                            addresses.add(inetAddressInstance);
                        }
                    }
                }
            }
        } catch (SocketException exception) {
            exception.printStackTrace();
        }
        SsLog.i("all interface:" + allNetInterfaces.toString());
        return addresses;
    }

    /**
     * Shows a fixed toast, then starts the service with an explicit Intent that carries no extras.
     */
    public static void startSsService(Context context) {
        Toast.makeText(context,"222222",Toast.LENGTH_LONG).show();
                context.startService(new Intent(context, ShadowsocksVpnService.class));
    }
}
