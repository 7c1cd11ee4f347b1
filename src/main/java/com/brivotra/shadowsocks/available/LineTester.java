/*
 * Probes one line with a single TCP connect and reports the outcome once over EventBus as an
 * AvailableEvent. The constructor only builds the detector; start() launches it on the manager's
 * executor. Either outcome closes the detector.
 */
package com.brivotra.shadowsocks.available;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.net.detect.DetectListener;
import com.tordevio.core.net.detect.TcpConnector;
import com.tordevio.core.net.detect.TcpDetector;
import com.brivotra.shadowsocks.entity.LineInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class LineTester {

    final String TAG = LineTester.class.getSimpleName();

    private LineInfo line;

    /**
     * Passed to the detector as its connect timeout.
     */
    private int timeoutMs = 2000;

    private String groupName;

    private TcpConnector connector;
    private TcpDetector tester;

    private DetectListener statusCallback = null;
    private DetectListener fallbackListener = null;

    /**
     * Set by the first outcome so later success or failure callbacks post nothing.
     */
    private AtomicBoolean notified = new AtomicBoolean(false);

    public LineTester(LineInfo line, String groupName, ExecutorService executor) {
        this.line = line;
        this.groupName = groupName;
        createTcpTest(executor);
    }

    public void start() {
        tester.start(null);
    }


    private void createTcpTest(ExecutorService executor) {
        statusCallback = new DetectListener("TCP|IP=" + line.ipaddr) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                reportResult(true);
                // The detector is closed right after reporting.
                stop();
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                reportResult(false);
                stop();
            }
        };

        // Fall back to port 8003 when the line has no detect port configured
        tester = new TcpDetector(line.ipaddr, line.detectPort > 0 ? line.detectPort : 8003, timeoutMs,
                statusCallback);
        tester.setExecutor(executor);
    }

    private void reportResult(boolean result) {
        // Only the first outcome of the test is reported
        if (notified.compareAndSet(false, true)) {
            // Written onto the shared LineInfo as 1 or 0, so holders of that object see the result
            // too.
            line.available = (result ? 1 : 0);
            AvailableResult ar = new AvailableResult(result, line);
            LogUtils.i(TAG, ar.toString());
            // Passing this lets the manager remove the tester from its list of running testers.
            EventBus.getDefault().post(new AvailableEvent(groupName, ar, this));
        }
    }

    /**
     * Called by both detector callbacks and by AvailableManager.stopAll.
     */
    public void stop() {
        tester.close();
    }

}
