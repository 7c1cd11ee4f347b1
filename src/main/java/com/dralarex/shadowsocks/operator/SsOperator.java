/*
 * Drives the proxy side of the VPN for one SsConfig through a process-wide singleton. init must
 * run first to store the context and config; each start path checks for it and only logs when it
 * is missing. start either calls the Go Export library, choosing websocket or TCP/UDP by proto, or
 * writes the ss-local config and launches ss-local plus, unless udpdns is set, pdnsd and
 * ss-tunnel. startTun2Sock then hands the VPN descriptor to tun2socks aimed at the local SOCKS
 * port, and killProcess tears all of it down and clears the process handles.
 */
package com.dralarex.shadowsocks.operator;

import android.content.Context;

import com.tordevio.core.log.EngineLog;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DateUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.process.PdnsdProcess;
import com.dralarex.shadowsocks.process.SsLocalProcess;
import com.dralarex.shadowsocks.process.SsTunnelProcess;
import com.dralarex.shadowsocks.process.Tun2socksProcess;
import com.dralarex.shadowsocks.utils.ConfigUtils;

import export.Export;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

public class SsOperator {

    private Context context;
    /**
     * Process handles stay null until their start method creates them and return to null in
     * killProcess; isSsProcessAlive and killProcess test them for null.
     */
    private Tun2socksProcess tun2socksProcess;
    private SsLocalProcess sslocalProcess;
    private SsTunnelProcess sstunnelProcess;
    private PdnsdProcess pdnsdProcess;
    /**
     * The same object the caller passed to init, not a copy, so changeRoute edits the caller's
     * instance in place.
     */
    private SsConfig ssConfig;

    private SsOperator() {
    }

    /**
     * Guard used by each start path and by killProcess: logs the caller's label and returns false
     * when init has not supplied a config.
     */
    private boolean checkInit(String method) {
        if (ssConfig == null) {
            SsLog.e("method = " + method + " call but config not init ");
            return false;
        }
        return true;
    }

    /**
     * volatile so the double-checked lock in get never hands out a partly built instance.
     */
    private static volatile SsOperator singleton;

    public static SsOperator get() {
        if (singleton == null) {
            synchronized (SsOperator.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (singleton == null) {
                    singleton = new SsOperator();
                }
            }
        }

        return singleton;
    }

    private void startDnsDaemon(SsCallback ssCallback) {
        if(!checkInit("startDnsDaemon")){
            return;
        }
        // createPdnsd may return null; then nothing starts, yet the log line below still runs.
        pdnsdProcess = PdnsdProcess.createPdnsd(context, ssConfig);
        if (pdnsdProcess != null) {
            pdnsdProcess.start(ssCallback);
        }
        SsLog.i("start DnsDaemon");
    }

    private void startDnsTunnel(SsCallback ssCallback) {
        if(!checkInit("startDnsTunnel")){
            return;
        }
        // Same template as ss-local, but the slot that ss-local fills with localPort gets the
        // pdnsd port here, and the last argument is 10 instead of 600.
        String conf = String.format(
                Locale.ENGLISH,
                ConfigUtils.SHADOWSOCKS,
                ssConfig.host,
                ssConfig.remotePort,
                PdnsdProcess.getPdnsdPort(),
                ssConfig.password,
                ssConfig.method,
                10);
        // The file is written and closed before createSsTunnel runs, so the config is complete on
        // disk by then.
        PrintWriter writer = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-tunnel-vpn.conf"));
        writer.println(conf);
        writer.close();
        sstunnelProcess = SsTunnelProcess.createSsTunnel(context);
        if (sstunnelProcess != null) {
            sstunnelProcess.start(ssCallback);
        }
        SsLog.i("start DnsTun");
    }

    private void startShadowsocksDaemon(SsCallback ssCallback) {
        if(!checkInit("startShadowsocksDaemon")){
            return;
        }
        String conf = String.format(
                Locale.ENGLISH,
                ConfigUtils.SHADOWSOCKS,
                ssConfig.host,
                ssConfig.remotePort,
                ssConfig.localPort,
                ssConfig.password,
                ssConfig.method,
                600
        );
        PrintWriter writer = ConfigUtils.printToFile(new File(Constants.Path.BASE + "/ss-local-vpn.conf"));
        writer.println(conf);
        writer.close();
        sslocalProcess = SsLocalProcess.createSsLocal(context, ssConfig);
        if (sslocalProcess != null) {
            sslocalProcess.start(ssCallback);
        }
    }

    /**
     * Has no init check of its own; only start calls it, after checkInit. pdnsd is started before
     * ss-tunnel, and both are skipped when udpdns is true; the service is passed as the
     * SsCallback.
     */
    private void startTcpDns(ShadowsocksVpnService shadowsocksVpnService) {
        if (!ssConfig.isUdpdns()) {
            this.startDnsDaemon(shadowsocksVpnService);
            this.startDnsTunnel(shadowsocksVpnService);
        }
    }

    /**
     * Returns 0 after changing route on the stored config, or -1 when init has not run; nothing
     * already running is restarted by this method.
     */
    public int changeRoute(String route){
        if(ssConfig != null){
            ssConfig.route = route;
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Returns an empty string, not null, when there is no config.
     */
    public String getRoute(){
        return ssConfig != null?ssConfig.route:"";
    }


    /**
     * May be called again to swap the config; this does not stop anything already running.
     */
    public void init(Context context, SsConfig ssConfig) {
        this.context = context;
        this.ssConfig = ssConfig;
    }

    /**
     * Because && binds tighter than ||, with udpdns false the result needs ss-local, pdnsd and
     * ss-tunnel all alive; for example ss-local alive, pdnsd alive and ss-tunnel null gives false,
     * while with udpdns true only ss-local counts.
     */
    public boolean isSsProcessAlive() {
        // Without a config or in Go library mode there are no child processes to check
        if (ssConfig == null || ssConfig.isUseGo) {
            return true;
        }
        // tun2socks is not part of this check, nor are pdnsd and ss-tunnel with UDP DNS, which
        // starts neither.
        return sslocalProcess != null && sslocalProcess.isAlive()
                && (ssConfig.isUdpdns() || pdnsdProcess != null && pdnsdProcess.isAlive()
                && sstunnelProcess != null && sstunnelProcess.isAlive());
    }

    /**
     * Destroys tun2socks, ss-local, ss-tunnel and pdnsd in that order and nulls each handle, so a
     * second call skips them; then, when a config exists and isUseGo is set, closes the Go log and
     * stops the websocket or TCP/UDP path matching proto.
     */
    public void killProcess() {
        SsLog.i("killProcess");
        if (tun2socksProcess != null) {
            tun2socksProcess.destroy();
            tun2socksProcess = null;
        }
        if (sslocalProcess != null) {
            sslocalProcess.destroy();
            sslocalProcess = null;
        }
        if (sstunnelProcess != null) {
            sstunnelProcess.destroy();
            sstunnelProcess = null;
        }
        if (pdnsdProcess != null) {
            pdnsdProcess.destroy();
            pdnsdProcess = null;
        }
        // Runs even if start never ran; checkInit logs an error when no config was ever given.
        // Exceptions from the Go library are logged and not rethrown.
        if (checkInit("stop go lib") && ssConfig.isUseGo) {
            try {
                Export.finishLog();
                if ("SSW".equalsIgnoreCase(ssConfig.proto)) {
                    Export.stopWebsocket();
                } else {
                    Export.stopTCPUDP();
                }

            } catch (Exception e) {
                SsLog.e("stop go lib proto = " + ssConfig.proto + " | Exception => " + e);
            }
        }
    }

    public void start(ShadowsocksVpnService shadowsocksVpnService) {
        if(!checkInit("start")){
            return;
        }
        if (ssConfig.isUseGo) {
            try {
                // The log file name comes from the current time to the minute, so two starts
                // within the same minute produce the same file name.
                String filename = String.format("/%s-log.txt", DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd_HH_mm"));
                Export.setlogOut(EngineLog.logDir + EngineLog.FOLDER + filename);
                if ("SSW".equalsIgnoreCase(ssConfig.proto)) {
                    // The password appears as asterisks in the log; the real value goes to
                    // startWebsocket.
                    SsLog.i(String.format(Locale.US, "start go ssw and config is %s %s %s %d %s %s %d",
                            ssConfig.host,ssConfig.url,ssConfig.username,ssConfig.remotePort,ssConfig.method,"******",ssConfig.localPort));
                    Export.startWebsocket(ssConfig.host, ssConfig.url, ssConfig.username, ssConfig.remotePort, ssConfig.method, ssConfig.password, ssConfig.localPort, false);
                } else {
                    SsLog.i("start go ss ");
                    Export.startTCPUDP(ssConfig.host, ssConfig.remotePort, ssConfig.method, ssConfig.password, ssConfig.localPort, false);
                }
            } catch (Exception e) {
                SsLog.e("start GO LIB error!!! => " + e);
                // Only the Go path reports a failed start to the service here; the process path
                // has no catch in this method.
                shadowsocksVpnService.changeState(Constants.State.ERROR);
            }
        } else {
            SsLog.i("start ss-local ss ");
            // ss-local starts before the DNS helpers, and the service is given to each process
            // start as its SsCallback.
            this.startShadowsocksDaemon(shadowsocksVpnService);
            this.startTcpDns(shadowsocksVpnService);
        }
    }

    public void startTun2Sock(int fd, SsCallback ssCallback) {
        if(!checkInit("startTun2Sock")){
            return;
        }
        // PRIVATE_VLAN is filled with "2" for tun2socks' own address here and with "1" for the DNS
        // gateway below.
        String cmd = String.format(
                Locale.ENGLISH,
                Constants.Path.EXE + "/libtun2socks.so --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:%d --tunfd %d --tunmtu %d --loglevel 0 --sock-path %s --logger stdout",
                String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "2"),
                ssConfig.localPort,
                fd,
                Constants.Default.VPN_MTU,
                Constants.Path.BASE + "/sock_path");
        if (ssConfig.isIpv6()) {
            LogUtils.i("turn2socks ipv6 !!!!!");
            cmd += " --netif-ip6addr " + String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "2");
        }
        // With UDP DNS, tun2socks gets its UDP relay switched on; otherwise DNS goes to the
        // gateway address on the fixed port 8153.
        if (ssConfig.isUdpdns()) {
            cmd += " --enable-udprelay";
        } else {
            cmd += String.format(
                    Locale.ENGLISH,
                    " --dnsgw %s:8153",
                    String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1")
            );
        }
        // If createTun2socks returns null, nothing starts and no error is reported.
        tun2socksProcess = Tun2socksProcess.createTun2socks(context);
        if (tun2socksProcess != null) {

            tun2socksProcess.start(cmd, ssCallback);
        }
    }
}
