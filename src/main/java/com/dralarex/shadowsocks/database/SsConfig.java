/*
 * Holds one proxy profile as public mutable fields with defaults, getters for some of them, and
 * Parcelable support so the profile can travel between Android components in a Parcel.
 * writeToParcel and the Parcel constructor walk the fields in the same fixed order, and each read
 * must match its write in type and position. SsOperator keeps a reference to one instance and
 * reads the host, ports, password, method, proto and Boolean switches from it when it starts and
 * stops the proxy.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralarex.shadowsocks.Constants;

import java.util.Date;

public class SsConfig implements Parcelable {
    public String name = "default";
    public String host = "";
    public String password = "";
    /**
     * Cipher name, passed unchanged into the ss-local config template or to the Go library calls
     * in SsOperator.
     */
    public String method = "aes-256-cfb";
    public int remotePort = 12345;
    public int localPort = Constants.Default.LOCAL_PORT;
    public String route = "all";
    /**
     * server, url and username start as null; writeString and readString carry null through the
     * Parcel unchanged.
     */
    public String server;
    public String url;
    public String username;
    /**
     * The switches are boxed so writeValue can send them and readValue can return them, null
     * included; callers that unbox them, such as SsOperator's isUdpdns checks, need them non-null.
     */
    public Boolean proxyApps = false;
    public Boolean bypass = false;
    public Boolean udpdns = false;  //ss-local udp
    public Boolean auth = false;
    public Boolean ipv6 = false;
    public String individual = "";
    public String directApps = "";
    public Long tx = 0L;
    public Long rx = 0L;
    /**
     * Defaults to the creation time; in a Parcel a null date is stored as -1 and read back as
     * null.
     */
    public Date date = new Date();
    public Long userOrder = null;
    /**
     * true makes SsOperator run the proxy through the Go Export library; false makes it launch
     * ss-local and, unless udpdns is set, pdnsd and ss-tunnel as child processes.
     */
    public Boolean isUseGo = true;
    /**
     * SsOperator compares this with "SSW" ignoring case to pick the websocket calls; any other
     * value takes the TCP/UDP calls.
     */
    public String proto = "SS";
    public String route_path = Constants.Route_PATH.BYPASS;
    public Boolean isSupportApp = true;

    public Date getDate() {
        return date;
    }

    public String getHost() {
        return host;
    }

    public String getIndividual() {
        return individual;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRoute() {
        return route;
    }

    public Long getRx() {
        return rx;
    }

    public Long getTx() {
        return tx;
    }

    public Long getUserOrder() {
        return userOrder;
    }

    public Boolean isAuth() {
        return auth;
    }

    public Boolean isBypass() {
        return bypass;
    }

    public Boolean isIpv6() {
        return ipv6;
    }

    public Boolean isProxyApps() {
        return proxyApps;
    }

    public Boolean isUdpdns() {
        return udpdns;
    }

    @Override
    public String toString() {
        return "SsConfig{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", remotePort=" + remotePort +
                ", localPort=" + localPort +
                ", route='" + route + '\'' +
                ", server='" + server + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", udpdns=" + udpdns +
                ", auth=" + auth +
                ", ipv6=" + ipv6 +
                ", individual='" + individual + '\'' +
                ", directApps='" + directApps + '\'' +
                ", tx=" + tx +
                ", rx=" + rx +
                ", date=" + date +
                ", userOrder=" + userOrder +
                ", isUseGo=" + isUseGo +
                ", proto='" + proto + '\'' +
                ", route_path='" + route_path + '\'' +
                ", isSupportApp=" + isSupportApp +
                '}';
    }

    // parcelable value
    public static final Creator<SsConfig> CREATOR = new Creator<SsConfig>() {
        // Delegates to the protected Parcel constructor, so the read order is kept in one place.
        @Override
        public SsConfig createFromParcel(Parcel in) {
            return new SsConfig(in);
        }

        @Override
        public SsConfig[] newArray(int size) {
            return new SsConfig[size];
        }
    };

    /**
     * 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: a field added, removed or moved here must change the Parcel
     * constructor at the same position, or every later field reads the wrong bytes. Primitives and
     * Strings use typed writes; boxed values use writeValue, which records a type tag and allows
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.host);
        dest.writeString(this.password);
        dest.writeString(this.method);
        dest.writeInt(this.remotePort);
        dest.writeInt(this.localPort);
        dest.writeString(this.route);
        dest.writeString(this.server);
        dest.writeString(this.url);
        dest.writeString(this.username);
        dest.writeValue(this.proxyApps);
        dest.writeValue(this.bypass);
        dest.writeValue(this.udpdns);
        dest.writeValue(this.auth);
        dest.writeValue(this.ipv6);
        dest.writeString(this.individual);
        dest.writeString(this.directApps);
        dest.writeValue(this.tx);
        dest.writeValue(this.rx);
        // writeLong cannot carry null, so -1 stands in as the marker for a missing date.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeValue(this.userOrder);
        dest.writeValue(this.isUseGo);
        dest.writeString(this.proto);
        dest.writeString(this.route_path);
        dest.writeValue(this.isSupportApp);
    }

    /**
     * Every field keeps its declared default.
     */
    public SsConfig() {
    }

    /**
     * Sets only the five connection fields; the rest keep their defaults, for example isUseGo true
     * and proto "SS".
     */
    public SsConfig(String name, String host, String password, String method, int remotePort) {
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
    }

    /**
     * Reads in exactly the order writeToParcel wrote; readValue returns Object, cast back to the
     * boxed type using the class loader of Boolean or Long.
     */
    protected SsConfig(Parcel in) {
        this.name = in.readString();
        this.host = in.readString();
        this.password = in.readString();
        this.method = in.readString();
        this.remotePort = in.readInt();
        this.localPort = in.readInt();
        this.route = in.readString();
        this.server = in.readString();
        this.url = in.readString();
        this.username = in.readString();
        this.proxyApps = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.bypass = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.udpdns = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.auth = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ipv6 = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.individual = in.readString();
        this.directApps = in.readString();
        this.tx = (Long) in.readValue(Long.class.getClassLoader());
        this.rx = (Long) in.readValue(Long.class.getClassLoader());
        long tmpDate = in.readLong();
        // Turns the -1 marker back into null.
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.userOrder = (Long) in.readValue(Long.class.getClassLoader());
        this.isUseGo = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.proto = in.readString();
        this.route_path = in.readString();
        this.isSupportApp = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }
}
