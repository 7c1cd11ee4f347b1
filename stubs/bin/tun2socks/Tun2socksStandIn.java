// Stand-in for the tun2socks executable (see ../libtun2socks.so): takes the tun handover on
// --sock-path, a Unix socket, as tun2socks does, and checks that the SOCKS server of
// --socks-server-addr listens (within 5 s). It runs until killed and moves no packets: the JVM can
// neither receive the descriptor sent with the handover byte nor use a tun.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class Tun2socksStandIn {
    /**
     * A Unix socket path holds at most 107 bytes; a longer one is bound relative to the working
     * directory when it lies there (Tun2socksProcess runs in the app's files folder).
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
        String sockPath = null;
        String socks = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--sock-path")) {
                sockPath = args[i + 1];
            } else if (args[i].equals("--socks-server-addr")) {
                socks = args[i + 1];
            }
        }
        if (sockPath == null || socks == null) {
            System.out.println("tun2socks stand-in: --sock-path and --socks-server-addr are needed");
            System.exit(1);
        }
        int colon = socks.lastIndexOf(':');
        // A SOCKS server in a child process (ss-local) may still be starting: it has 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(socks.substring(0, colon), Integer.parseInt(socks.substring(colon + 1))), 2000);
                System.out.println("tun2socks stand-in: SOCKS server " + socks + " listens");
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    System.out.println("tun2socks stand-in: SOCKS server " + socks + " => " + e);
                    System.exit(1);
                }
            }
            Thread.sleep(100);
        }
        Path path = Path.of(sockPath);
        Files.deleteIfExists(path);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(shortPath(path)));
            System.out.println("tun2socks stand-in: waiting for the tun on " + sockPath);
            while (true) {
                // Each handover connection is closed right after its first byte is read, and the
                // next one is awaited. The descriptor that tun2socks would take from it and read
                // packets through is dropped here.
                try (SocketChannel client = server.accept()) {
                    ByteBuffer one = ByteBuffer.allocate(1);
                    int n = client.read(one);
                    System.out.println(n == 1 ? "tun2socks stand-in: tun handed over (byte " + one.get(0) + ")"
                            : "tun2socks stand-in: handover closed without its byte");
                }
            }
        }
    }
}
