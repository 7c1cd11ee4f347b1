// Stand-in for the ss-local executable (see ../libss-local.so): listens on -b and the local_port of
// the -c config, takes connections and reads what they send, moving no packets (there is no line
// server to send them to), and counts the bytes: those read as sent (tx), none as received (rx).
// As the Android build does with -S, it sends the totals to that path whenever they change: one
// 16-byte message, tx then rx as little-endian 64-bit numbers, over a Unix stream socket, whose
// one-byte answer it reads. -u and --acl are taken and not used: nothing is relayed or routed.
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsLocalStandIn {
    static final AtomicLong tx = new AtomicLong();

    /**
     * A Unix socket path holds at most 107 bytes; a longer one is reached relative to the working
     * directory when it lies there (SsLocalProcess runs in the app's files folder).
     */
    static Path shortPath(Path path) {
        if (path.toString().getBytes().length < 100) {
            return path;
        }
        Path cwd = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        Path parent = path.toAbsolutePath().getParent();
        return parent != null && parent.equals(cwd) ? path.getFileName() : path;
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        String stat = null;
        String conf = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-b")) {
                bind = args[i + 1];
            } else if (args[i].equals("-S")) {
                stat = args[i + 1];
            } else if (args[i].equals("-c")) {
                conf = args[i + 1];
            }
        }
        Matcher port = conf == null ? null
                : Pattern.compile("\"local_port\"\\s*:\\s*(\\d+)").matcher(Files.readString(Path.of(conf)));
        if (port == null || !port.find()) {
            System.out.println("ss-local stand-in: no local_port in the -c config " + conf);
            System.exit(1);
        }
        ServerSocket server = new ServerSocket();
        try {
            server.bind(new InetSocketAddress(bind, Integer.parseInt(port.group(1))));
        } catch (IOException e) {
            System.out.println("ss-local stand-in: listen on " + bind + ":" + port.group(1) + " => " + e);
            System.exit(1);
        }
        System.out.println("ss-local stand-in: listening on " + bind + ":" + port.group(1));
        if (stat != null) {
            Path statPath = Path.of(stat);
            Thread sender = new Thread(() -> sendTotals(statPath), "stat");
            sender.setDaemon(true);
            sender.start();
        }
        while (true) {
            Socket client = server.accept();
            new Thread(() -> count(client)).start();
        }
    }

    /**
     * Reads and drops all that a client sends and never writes back. A SOCKS5 client therefore
     * gets no answer to its greeting, whereas ss-local answers it and relays the stream to its
     * server.
     */
    static void count(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                tx.addAndGet(n);
            }
        } catch (IOException ignored) {
            // the client went
        }
    }

    static void sendTotals(Path stat) {
        long sent = 0;
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            long total = tx.get();
            if (total == sent) {
                continue;
            }
            try (SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(shortPath(stat)))) {
                ByteBuffer message = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(total).putLong(0);
                message.flip();
                while (message.hasRemaining()) {
                    channel.write(message);
                }
                channel.read(ByteBuffer.allocate(1));
                sent = total;
            } catch (IOException e) {
                System.out.println("ss-local stand-in: stat " + stat + " => " + e);
            }
        }
    }
}
