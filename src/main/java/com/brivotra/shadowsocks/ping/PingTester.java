package com.brivotra.shadowsocks.ping;

import android.text.TextUtils;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.line.LocalStore;
import com.brivotra.shadowsocks.model.PortRange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every field is static, so a new instance, pingAll or pingOne all share ports, lines, results and
 * the listener, and runs must not overlap.
 */
public class PingTester {
    static int fallbackPort = 22;

    /**
     * One fixed wait per batch, regardless of target count; getElapsed also reports this 2000 for
     * targets that never finish.
     */
    public static final int TIMEOUT_MS = 2000;

    static List<LineInfo> lines;
    static int defaultPort = 22;
    static List<String> results = new ArrayList<>();

    private static int pingCount = 1;
    private static int expectedResults = 0;

    /**
     * 存储对应的ip地址的信息
     */
    private static List<PingHost> hosts = new ArrayList<>();

    static PingListener listener;

    public PingTester(int defaultPort, List<LineInfo> lines) {
        this(defaultPort, lines, 1);
    }

    /**
     * Overwrites the shared static state of any earlier instance, including results collected so
     * far.
     */
    public PingTester(int defaultPort, List<LineInfo> lines, int pingCount) {
        PingTester.defaultPort = defaultPort;
        PingTester.lines = lines;

        PingTester.pingCount = pingCount;
        // pingCount is a divisor in processPingData, so it is held at 1 or more.
        if (PingTester.pingCount < 1) {
            PingTester.pingCount = 1;
        }

        PingTester.results.clear();
    }

    /**
     * 连接处理类
     */
    static class ConnectThread extends Thread {
        LinkedList pending = new LinkedList();  // Targets to be registered
        Selector selector;                      // The selector we'll be monitoring
        PrinterThread printer;                  // Where we send printout requests
        volatile boolean stopped = false;       // Set by main thread when time is up

        // Create a new selector and Connector thread to work
        ConnectThread(PrinterThread printer) throws IOException {
            this.printer = printer;
            // A selector per run; run() closes it on stop, so a ConnectThread cannot be restarted.
            this.selector = Selector.open();
            setName("Connector");
        }

        // Called by the main thread to ask us to initate a connection attempt.
        // We use nonblocking connect so that the main thread is not blocked.
        void connect(PingTarget t) {
            SocketChannel channel = null;
            // A host that did not resolve has no endpoint and already carries its error.
            if (t.endpoint == null) {
                printer.enqueue(t);
                return;
            }

            try {
                channel = SocketChannel.open(); // Create a new SocketChannel
                channel.configureBlocking(false); // Make it nonblocking
                // A nonblocking connect returns false while the handshake is in progress; only a
                // true result is final here.
                boolean connected = channel.connect(t.endpoint); // Try connecting
                t.channel = channel; // Save channel in the target
                long now = t.startTime = System.currentTimeMillis(); // Note when we started
                // An instant connect records finishTime equal to startTime, so its elapsed time is
                // 0 before getElapsed adjusts it.
                if (connected) {  // If the connection was established already
                    t.finishTime = now; // Note time now
                    channel.close();    // Close the channel
                    printer.enqueue(t); // Tell the printer about it
                    return;             // And we're done
                }
                // If the connection was not established instantly, then put the
                // target on a list of unresolved targets, and wake up theConnector.
                synchronized (pending) {
                    // Registration happens on the Connector thread, because register() blocks
                    // while another thread is inside select() on the same selector.
                    pending.add(t);
                }
                // Breaks select() so run() reaches registerPending() for this target.
                selector.wakeup();
            } catch (IOException e) { // If anything went wrong
                // Any failure still goes to the printer, so every target gets a result and done is
                // set.
                if (channel != null) try {
                    channel.close();
                } catch (IOException e2) {
                }
                t.error = e;
                printer.enqueue(t);
            }
        }

        // Called from the run() method when the Selector wakes up.
        void processSelectedKeys() throws IOException {
            // Loop through the keys the Selector says are ready
            for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
                SelectionKey key = i.next(); // Get the next key from the set
                // The selector never removes handled keys itself, so without this the key would be
                // seen again on the next select().
                i.remove();                  // Remove it; we're handling it now
                PingTarget t = (PingTarget) key.attachment(); // Get the PingTarget
                SocketChannel channel = (SocketChannel) key.channel(); // get the channel
                try {
                    // Try to finish the connection. It should succeed since the
                    // selector is telling us that it is possible.
                    if (channel.finishConnect()) {
                        // When finishConnect() returns false the key stays registered and the
                        // connect is retried on a later wakeup.
                        key.cancel();         // We're done; cancel the key
                        t.finishTime = System.currentTimeMillis(); // Note time
                        channel.close();      // close the channel
                        printer.enqueue(t);   // Tell the printer we're done
                    }
                } catch (IOException e) {     // If anything goes wrong
                    channel.close();          // Close the channel
                    t.error = e;              // Record what went wrong
                    printer.enqueue(t);       // Tell the printer we're done
                }
            }
        }

        // Called by the main thread to tell us to stop
        void requestStop() {
            stopped = true;    // Set the flag
            selector.wakeup(); // and wake up if necessary
        }

        // This is the main loop of the Connector thread.
        public void run() {
            // Each pass handles ready keys, then new targets, then the stop flag, so a stop
            // request is only seen after one select() returns.
            while (true) {
                try {
                    // Wait for the selector to wake up
                    if (selector.select() > 0) // Wake up?
                        processSelectedKeys();  // Handle what it says

                    // See if we've been waked up to add new targets
                    registerPending();

                    // If we've been told to stop, then close the selector and exit
                    if (stopped) {
                        // The channels still connecting are closed, and closing the selector
                        // cancels their keys; their targets keep finishTime 0 and are later
                        // recorded as TimedOut or Error.
                        for (SelectionKey key : new ArrayList<>(selector.keys())) {
                            try {
                                key.channel().close();
                            } catch (IOException e) {
                            }
                        }
                        selector.close();
                        break;
                    }
                } catch (IOException e) {
                    // An IOException ends only the current pass; the loop keeps running until
                    // stopped is set.
                    e.printStackTrace();
                }
            }
        }

        // If there are targets waiting to be registered, then move them (but not
        // the channels) from the pending list to the select set.
        void registerPending() throws IOException {
            // Same lock as connect(), which adds to this list from another thread.
            synchronized (pending) { // Synchronize on the pending list
                for (; pending.size() > 0; ) { // While it is not empty...
                    PingTarget t = (PingTarget) pending.removeFirst();    // Get target from list
                    try {
                        // Register channel with the selector, instructing it to
                        // notify us when the channel connection is ready to be
                        // finished.  Attach the PingTarget as a convenience to
                        // let us easily obtain the target from the channel, and
                        // vice versa
                        t.channel.register(selector, SelectionKey.OP_CONNECT, t);
                    } catch (IOException e) {
                        t.channel.close();
                        t.error = e;
                        printer.enqueue(t);
                    }
                }
            }
        }
    }

    /**
     * 报告
     */
    static class PrinterThread extends Thread {
        LinkedList queue = new LinkedList(); // Linked list of targets we've finished with

        PrinterThread() {
            setName("Printer");
            // Daemon, because run() only ends on interrupt and the thread must not hold the
            // process open.
            setDaemon(true);
        }

        // Called by the Connector thread to say that one target has been processed.
        void enqueue(PingTarget t) {
            synchronized (queue) {           // Must synchronize access to the list
                queue.add(t);
                // Wakes the printer waiting in run(); it must be called while holding the queue
                // lock.
                queue.notify();
            }
        }

        // This is the main loop of the printer thread.
        public void run() {
            // Loop forever, processing replies and recording the results.
            try {
                while (true) {
                    PingTarget t;
                    // Loop until objects appear on the queue, and then use them
                    synchronized (queue) {
                        // Rechecked in a loop to survive spurious wakeups.
                        while (queue.size() == 0) {
                            queue.wait();
                        }
                        t = (PingTarget) queue.removeFirst();
                    }

                    // Use the target
                    t.recordResult();
                }
            } catch (InterruptedException e) {
            }     // If we're interrupted, do nothing and exit.
        }
    }

    /**
     * 域名转换成IP地址及其相关数据
     */
    public static class PingTarget {
        SocketAddress remoteAddress;
        SocketChannel channel;
        long startTime;
        long finishTime = 0;
        boolean done = false;
        String host;
        InetSocketAddress endpoint;
        Exception error;

        PingTarget(String host) {
            this.host = host;
            // Uses the static defaultPort at construction time, so changing it later does not
            // affect existing targets.
            try {
                // Set up the socket address
                this.endpoint = new InetSocketAddress(InetAddress.getByName(host), defaultPort);
            } catch (IOException e) {
                // On a failed lookup endpoint stays null and error is set.
                error = e;
            }
        }

        public String getHost() {
            return host;
        }

        public int getElapsed() {
            // A target that never finished counts as the full 2000 ms timeout.
            if (finishTime == 0) return TIMEOUT_MS;
            int elapsed = (int) (finishTime - startTime);
            // Very short times are raised by 15: 0 becomes 15 and 10 becomes 25, while 16 stays
            // 16.
            if (elapsed <= 15) return elapsed + 15;
            return elapsed;
        }

        void recordResult() {
            // Convert the start and end time to a string, or indicate an error or a timeout
            String result = ((finishTime != 0) ? (finishTime - startTime) + "ms"
                    : ((error != null) ? "Error" : "TimedOut"));

            // Record the result
            String finalResult = (host + "_" + result);

            // The text is "<host>_<time>ms", "_Error" or "_TimedOut"; processPingData splits
            // on "_" and treats anything without "ms" as lost.
            results.add(finalResult);
            done = true;

            // Fires only when the count matches exactly; start sets expectedResults to lines
            // times pingCount.
            if (expectedResults == results.size()) {
                processPingData();
            }
        }
    }

    /**
     * 处理Ping数据，取丢包和延迟的平均值
     */
    private static void processPingData() {
        LogUtils.e("robin --------    dealPingData");
        int i;
        // Nothing is computed or reported unless start has filled hosts and at least one result
        // exists.
        if (CollectionUtils.isEmpty(results) || CollectionUtils.isEmpty(hosts)) return;

        //对丢失和时间处理
        for (i = 0; i < hosts.size(); i++) {
            for (int j = 0; j < results.size(); j++) {
                String result = results.get(j);
                // Matches a result to its host by the text before "_", so a host that is a prefix
                // of another takes none of its results.
                if (!TextUtils.isEmpty(result) &&
                        !TextUtils.isEmpty(hosts.get(i).getHost()) &&
                        result.startsWith(hosts.get(i).getHost() + "_")
                ) {
                    String[] parts = result.split("_");
                    if (parts[1].contains("ms")) {
                        // Strips the trailing "ms", so "35ms" adds 35 to the host's total.
                        int value = Integer.valueOf(parts[1].substring(0, parts[1].length() - 2));
                        int delayTotal = hosts.get(i).getDelayTotal();
                        hosts.get(i).setDelayTotal(delayTotal + value);
                    } else {
                        hosts.get(i).incrementLostCount();
                    }

                }
            }
        }

        PingHost[] sorted = new PingHost[hosts.size()];
        for (i = 0; i < hosts.size(); i++) {

            // Counts the probes that returned a time, for example 3 probes with 1 lost leaves 2.
            int realPingTimes = pingCount - hosts.get(i).getLostTime();

            // With every probe lost, loss is 100 and delay is -1.
            if (realPingTimes == 0) {
                hosts.get(i).setLost(100);
                hosts.get(i).setDelay(-1);
            } else {
                // Integer average; any remainder is dropped.
                int delay = hosts.get(i).getDelayTotal() / realPingTimes;
                // Loss as a whole percentage of pingCount, for example 1 of 3 gives 33.
                int lost = (int) ((float) hosts.get(i).getLostTime() / pingCount * 100);
                hosts.get(i).setDelay(delay);
                hosts.get(i).setLost(lost);
            }
            sorted[i] = hosts.get(i);
        }

        //通过比较法将IpBean排序
        for (i = 0; i < sorted.length - 1; i++) {
            for (int j = 0; j < sorted.length - i - 1; j++) {
                // First pass orders hosts by loss, lowest first.
                if (sorted[j].getLost() > sorted[j + 1].getLost()) {
                    PingHost temp = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = temp;
                }
            }
        }

        for (i = 0; i < sorted.length - 1; i++) {
            for (int j = 0; j < sorted.length - i - 1; j++) {
                // Second pass swaps only neighbours with equal loss, so the loss order stays and
                // ties are ordered by lower delay.
                if (sorted[j].getLost() == sorted[j + 1].getLost()) {
                    if (sorted[j].getDelay() > sorted[j + 1].getDelay()) {
                        PingHost temp = sorted[j];
                        sorted[j] = sorted[j + 1];
                        sorted[j + 1] = temp;
                    }
                }
            }
        }


        if (null != listener) {
            // The listener is called only when there is one host per line.
            if (sorted.length == lines.size()) {
                List<LineInfo> result = new ArrayList<>();
                for (i = 0; i < sorted.length; i++) {
                    for (int j = 0; j < lines.size(); j++) {
                        // Lines are matched by id, so the returned list follows the sorted host
                        // order.
                        if (sorted[i].getId() == lines.get(j).id) {
                            lines.get(j).setAvgRttMs(sorted[i].getDelay());
                            lines.get(j).setLost(sorted[i].getLost());
                            result.add(lines.get(j));
                        }
                    }
                }
                listener.onFinish(result);
            }

            // results is cleared only when a listener is set; otherwise it stays until
            // clearResults().
            results.clear();
        }
    }


    public void start() {

        // A null or empty line list starts nothing and onStart is not called.
        if (lines == null || lines.size() == 0) return;

        // hosts is rebuilt for each run; processPingData reads it when the last result arrives.
        hosts.clear();

        if (listener != null) {
            listener.onStart();
        }

        // Expected number of results = lines x ping count
        expectedResults = (lines.size() * pingCount);

        final List<String> ipList = new ArrayList<>();

        // Each address is repeated pingCount times, for example 3 lines and pingCount 2 give 6
        // targets.
        for (int i = 0; i < lines.size(); i++) {
            for (int j = 0; j < pingCount; j++)
                ipList.add(lines.get(i).ipaddr);
        }

        for (int i = 0; i < lines.size(); i++) {
            final PingHost host = new PingHost();
            host.setHost(lines.get(i).ipaddr);
            host.setId(lines.get(i).id);
            host.setName(lines.get(i).name);
            host.setDelay(0);
            host.setDelayTotal(0);
            host.setLost(0);

            hosts.add(host);
        }

        // The whole run is on one background thread, so start returns at once and the listener is
        // called from another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 第一步：创建需要用到的共用对象
                    PrinterThread printer = new PrinterThread();
                    printer.start();
                    ConnectThread connector = new ConnectThread(printer);
                    connector.start();


                    // 第二步：添加要ping的host跟线程
                    LinkedList targets = new LinkedList();
                    for (int i = 0; i < ipList.size(); i++) {
                        // 创建主机跟运行内容
                        PingTarget t = new PingTarget(ipList.get(i));
                        targets.add(t);

                        //应该使用线程池
                        // 尝试连接，链接的反馈在connector.processSelectedKeys()中处理
                        connector.connect(t);
                    }

                    // 第三步：等待2秒后，检测是否结束，如若未结束，设置超时
                    Thread.sleep(TIMEOUT_MS);

                    // 宣布主机结束所有连接
                    connector.requestStop();
                    // After join no more keys are processed. The printer, interrupted, records
                    // what is queued before it ends, so the targets that are not done can be
                    // finalised below, each once and on this thread alone.
                    connector.join();
                    printer.interrupt();
                    printer.join();

                    // 这里检查是否有尚未完成的任务，记为超时或错误
                    for (Iterator i = targets.iterator(); i.hasNext(); ) {
                        PingTarget t = (PingTarget) i.next();
                        // Targets the printer already recorded are skipped, so each target adds
                        // one result and the total can reach expectedResults.
                        if (!t.done) {
                            t.recordResult();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public void clearResults() {
        results.clear();
    }

    public void logResultSize() {
        LogUtils.i("result ->" + results.size());
    }


    /**
     * An inner class, so hosts can only be created through a PingTester instance, as start does.
     */
    public class PingHost {
        int id;
        String host;
        String name;
        int lost;
        int delay;
        int lostTime; //超时丢包
        int delayTotal; //总的延迟时间

        /**
         * Counts probes that returned Error or TimedOut instead of a time.
         */
        public void incrementLostCount() {
            this.lostTime++;

        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getHost() {
            return host;
        }

        public int getLost() {
            return lost;
        }

        public int getLostTime() {
            return lostTime;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "IpBean{" +
                    "id=" + id +
                    ", name=" + name +
                    ", lost=" + lost +
                    ", delay=" + delay +
                    ", lostTime=" + lostTime +
                    ", delayTotal=" + delayTotal +
                    '}';
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getDelay() {
            return delay;
        }

        public int getDelayTotal() {
            return delayTotal;
        }

        public void setLost(int lost) {
            this.lost = lost;
        }

        public void setLostTime(int lostTime) {
            this.lostTime = lostTime;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setDelayTotal(int delayTotal) {
            this.delayTotal = delayTotal;
        }
    }

    public interface PingListener {
        void onStart();

        void onFinish(List<LineInfo> list);
    }

    public void setListener(PingListener listener) {
        PingTester.listener = listener;
    }

    /**
     * 在后台线程中测试所有线路，完成后发送事件
     */
    public static void pingAll(final ArrayList<LineInfo> lineInfos) {
        // A new single-thread executor per call; shutdown() below lets the submitted task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // 第一步：创建需要用到的共用对象
                    PrinterThread printer = new PrinterThread();
                    printer.start();
                    ConnectThread connector = new ConnectThread(printer);
                    connector.start();

                    // 第二步：添加要ping的host跟线程
                    ArrayList targets = new ArrayList();
                    for (LineInfo lineInfo : lineInfos) {
                        // 创建主机跟运行内容
                        PingTarget t = new PingTarget(lineInfo.ipaddr);
                        targets.add(t);

                        //应该使用线程池
                        // 尝试连接，链接的反馈在connector.processSelectedKeys()中处理
                        connector.connect(t);
                    }

                    // 第三步：等待2秒后，检测是否结束，如若未结束，设置超时
                    Thread.sleep(PingTester.TIMEOUT_MS);

                    // 宣布主机结束所有连接
                    connector.requestStop();
                    connector.join();
                    printer.interrupt();

                    // Targets still carry their error and their start and finish times; those not
                    // finished in the window keep finishTime 0.
                    LocalStore.getInstance().applyPingResults(targets);
                    // Posted only after the results have been stored.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PortRange(0, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Only stops new tasks; the ping already submitted keeps running.
        executor.shutdown();
    }


    public static void pingOne(final LineInfo lineInfo) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // 第一步：创建需要用到的共用对象
                    PrinterThread printer = new PrinterThread();
                    printer.start();
                    ConnectThread connector = new ConnectThread(printer);
                    connector.start();

                    // 第二步：添加要ping的host跟线程
                    ArrayList targets = new ArrayList();

                    // 创建主机跟运行内容
                    PingTarget t = new PingTarget(lineInfo.ipaddr);
                    targets.add(t);

                    //应该使用线程池
                    // 尝试连接，链接的反馈在connector.processSelectedKeys()中处理
                    connector.connect(t);

                    // 第三步：等待2秒后，检测是否结束，如若未结束，设置超时
                    Thread.sleep(PingTester.TIMEOUT_MS);

                    // 宣布主机结束所有连接
                    connector.requestStop();
                    connector.join();
                    printer.interrupt();

                    // The elapsed time is 2000 when the connect did not finish within the window.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PortRange(lineInfo.id, t.getElapsed()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }
}
