// Stand-in for the dispatch server, which can't be had here: the app's packet protocol over
// TCP, the socket.io link of mode 3 and photo uploads over HTTP, all on 127.0.0.1.
package dispatch;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DispatchServer {
    public static final String HOST = "127.0.0.1";

    public final int ioPort;
    public final Path files;
    /** Packets received over TCP, in order. */
    public final List<Pak> received = new CopyOnWriteArrayList<>();
    /** Messages of socket.io "driver" events, in order. */
    public final List<String> ioReceived = new CopyOnWriteArrayList<>();
    /** Push tokens of command 69 by driver id ("" before a login). */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    private final int pakPort, httpPort;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private ServerSocket pakServer;
    private SocketIOServer io;
    private HttpServer http;

    public DispatchServer() {
        this(5030, 5031, 8080, Path.of("target/stub-files"));
    }

    /** Port 0 takes a free port for TCP or HTTP; pakPort() and httpPort() tell which. */
    public DispatchServer(int pakPort, int ioPort, int httpPort, Path files) {
        this.pakPort = pakPort;
        this.ioPort = ioPort;
        this.httpPort = httpPort;
        this.files = files;
    }

    public synchronized void start() throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        Files.createDirectories(files);
        ServerSocket server = pakServer = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, pakPort));
        daemon(() -> accept(server), "pak-accept");

        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(ioPort);
        config.setContext("/driver.socket");
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addEventListener("driver", Map.class, (client, data, ack) -> {
            Object message = data.get("message");
            if (message == null) return;
            ioReceived.add(message.toString());
            io.getBroadcastOperations().sendEvent("mes", message.toString());
        });
        io.start();

        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public synchronized void stop() {
        try {
            if (pakServer != null) pakServer.close();
        } catch (IOException ignored) {
        }
        for (Link link : links) link.close();
        if (io != null) io.stop();
        if (http != null) http.stop(0);
    }

    public int pakPort() {
        return pakServer.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    private static void daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                Link link = new Link(server.accept());
                links.add(link);
                daemon(link, "pak-" + link.socket.getPort());
            }
        } catch (IOException closed) {
            // by stop()
        }
    }

    /** One TCP connection, read on its own thread. */
    private final class Link implements Runnable {
        final Socket socket;
        volatile String driver; // set by a good login

        Link(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                CRC32 crc = new CRC32();
                crc.update((socket.getRemoteSocketAddress() + "/" + System.nanoTime()).getBytes(UTF_8));
                send(Pak.build(16, 0, Pak.utf(String.format("%08X", crc.getValue()))));
                while (true) handle(Pak.read(in));
            } catch (IOException gone) {
                // closed by the app or by stop(), or a malformed packet
            } finally {
                close();
            }
        }

        void handle(Pak pak) throws IOException {
            received.add(pak);
            DataInputStream field = pak.field(1);
            switch (pak.command()) {
                case 12 -> send(Pak.build(12, pak.flags(), new byte[0]));
                case 17 -> { // field 1: two strings, the second the driver id; answer: flags 1, result byte
                    String id = "";
                    try {
                        if (field != null) {
                            field.readUTF(); // "" from the app
                            id = field.readUTF();
                        }
                    } catch (IOException malformed) {
                        // refused below
                    }
                    driver = id.isEmpty() ? null : id;
                    send(Pak.build(17, 1, new byte[] {(byte) (driver == null ? 0 : 1)}));
                }
                case 80 -> { // field 1: the text; it goes on to every connection logged in
                    if (driver == null || field == null) return;
                    byte[] out = Pak.build(80, 1, Pak.oneField(1, Pak.utf(field.readUTF())));
                    for (Link link : links) {
                        try {
                            if (link.driver != null) link.send(out);
                        } catch (IOException gone) {
                            link.close();
                        }
                    }
                }
                case 69 -> { // field 1: a 4-byte message id, then the token
                    if (field == null) return;
                    field.readInt();
                    pushTokens.put(driver == null ? "" : driver, field.readUTF());
                }
                default -> { }
            }
        }

        synchronized void send(byte[] pak) throws IOException {
            socket.getOutputStream().write(pak);
            socket.getOutputStream().flush();
        }

        void close() {
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** POST .../saveimg.php?id=ID stores the body as ID.jpg; GET .../NAME serves a stored file. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String id = query(exchange.getRequestURI().getRawQuery(), "id").replaceAll("[^A-Za-z0-9_-]", "_");
        int code = 404;
        byte[] body = "not found".getBytes(UTF_8);
        if (exchange.getRequestMethod().equals("POST") && name.endsWith("saveimg.php")) {
            code = id.isEmpty() ? 400 : 200;
            body = (id.isEmpty() ? "no id" : "OK " + id + ".jpg").getBytes(UTF_8);
            byte[] data = exchange.getRequestBody().readAllBytes();
            if (code == 200) Files.write(files.resolve(id + ".jpg"), data);
        } else if (exchange.getRequestMethod().equals("GET") && name.matches("[A-Za-z0-9_.-]+")
                && Files.isRegularFile(files.resolve(name))) {
            code = 200;
            body = Files.readAllBytes(files.resolve(name));
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String query(String raw, String key) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), UTF_8);
        }
        return "";
    }

    /** Arguments: [tcp port [socket.io port [http port [files folder]]]]; runs until killed. */
    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(
                args.length > 0 ? Integer.parseInt(args[0]) : 5030,
                args.length > 1 ? Integer.parseInt(args[1]) : 5031,
                args.length > 2 ? Integer.parseInt(args[2]) : 8080,
                Path.of(args.length > 3 ? args[3] : "target/stub-files"));
        server.start();
        System.out.println("dispatch stand-in: tcp " + HOST + ":" + server.pakPort() + ", socket.io "
                + HOST + ":" + server.ioPort + "/driver.socket, http " + HOST + ":" + server.httpPort());
        Thread.currentThread().join();
    }
}
