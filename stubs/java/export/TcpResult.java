// Stand-in for export.TcpResult, the result type of the Go speed test in the gomobile engine
// library (libgojni.so), which cannot load on this JVM: holds what Export.fperfTCPClient measured.
package export;

import java.util.Locale;

public final class TcpResult {
    private final double duration;
    private final double rtt;
    private final long recvTotalBit;
    private final long sendTotalBit;

    TcpResult(double duration, double rtt, long recvTotalBit, long sendTotalBit) {
        this.duration = duration;
        this.rtt = rtt;
        this.recvTotalBit = recvTotalBit;
        this.sendTotalBit = sendTotalBit;
    }

    /**
     * Seconds from the connection's opening to the end of the transfer.
     */
    public double duration() {
        return duration;
    }

    /**
     * Milliseconds the TCP connect took, one round trip.
     */
    public double rtt() {
        return rtt;
    }

    public long recvTotalBit() {
        return recvTotalBit;
    }

    public long sendTotalBit() {
        return sendTotalBit;
    }

    /**
     * Java cannot read a socket's TCP retransmissions, so this stand-in reports none.
     */
    public double retransPercents() {
        return 0;
    }

    public void print() {
        System.out.println(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "TcpResult{duration=%.3fs, rtt=%.1fms, recv=%d bit, send=%d bit}",
                duration, rtt, recvTotalBit, sendTotalBit);
    }
}
