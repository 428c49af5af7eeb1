package ru.peltevex.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.errors.ConnectionManager;
import app.errors.PakConnection;
import app.errors.ServerConnection;
import app.errors.ServiceConnector;

import dispatch.Pak;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.socket.thread.EventThread;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Rules the dispatch link rests on: packet reading, socket.io ping counting, connector modes. */
public class LinkRulesTest extends LinkTestBase {

    /** A scripted server on a free port talks to the app's reader; returns after the app hangs up. */
    private void script(ServerSocket ss, Runnable wake) throws Exception {
        try (Socket s = accept(ss, wake)) {
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(Pak.build(16, 0, Pak.utf("0A1B2C3D")));
            assertEquals(17, Pak.read(in).command());
            out.write(Pak.build(17, 1, new byte[] {1}));
            assertEquals(22, Pak.read(in).command());
            byte[] bad = Pak.build(80, 1, Pak.oneField(1, Pak.utf("bad")));
            bad[bad.length - 1] = 0; // no end marker: dropped
            out.write(bad);
            out.write(Pak.build(99, 0, Pak.build(80, 1, Pak.oneField(1, Pak.utf("inner"))))); // unknown: skipped whole
            out.write(Pak.build(80, 1, Pak.oneField(1, Pak.utf("good"))));
            untilJs("receiveFromJ(\"good\")");
            assertEquals(List.of("receiveFromJ(\"good\")"), js("receiveFromJ"));
            js.clear();
            out.write(Pak.build(17, 1, new byte[] {0})); // login refused: the app hangs up
            assertEquals(-1, in.read());
        }
    }

    private static Socket accept(ServerSocket ss, Runnable wake) throws Exception {
        ss.setSoTimeout(10_000);
        wake.run(); // kept even when it comes before the reader waits
        Socket s = ss.accept();
        s.setSoTimeout(5_000);
        return s;
    }

    @Test
    public void packetReading() throws Exception {
        launch(SERVER);
        // the page's connSock mode 2 makes the connector that ServerConnection reports to
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":2}");
        assertEquals("start disconnect", serviceIntents()); // not delivered: no service link here
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PakConnection pak = new PakConnection(new ServiceConnector(activity), "127.0.0.1", ss.getLocalPort());
            new Thread(pak).start();
            try {
                script(ss, pak::notifyConnect);
            } finally {
                pak.disconnect();
                pak.shutdown();
            }
            ServerConnection conn = new ServerConnection("127.0.0.1", ss.getLocalPort());
            conn.start();
            try {
                script(ss, conn::wakeUp);
            } finally {
                conn.stopConnection();
                conn.shutdown();
            }
        }
    }

    /**
     * Two threads send at once and the server reads whole packets; the server hangs up and the
     * link counts as closed; shutdown while the reader waits for data closes the socket.
     */
    private void writesAndCloses(ServerSocket ss, Runnable wake, byte[] a, Runnable sendA, byte[] b, Runnable sendB,
            BooleanSupplier connected, Runnable shutdown, Thread reader) throws Exception {
        try (Socket s = accept(ss, wake)) {
            until("connected", connected);
            int n = 2000;
            Thread ta = new Thread(() -> { for (int i = 0; i < n; i++) sendA.run(); });
            Thread tb = new Thread(() -> { for (int i = 0; i < n; i++) sendB.run(); });
            ta.start();
            tb.start();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] frame = new byte[a.length];
            int as = 0;
            for (int i = 0; i < 2 * n; i++) {
                in.readFully(frame);
                if (Arrays.equals(a, frame)) as++;
                else assertArrayEquals(b, frame);
            }
            assertEquals(n, as);
            ta.join();
            tb.join();
            wake.run(); // while connected: not kept for after the link closes
        }
        until("hung up", () -> !connected.getAsBoolean());
        ss.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, ss::accept);
        try (Socket s = accept(ss, wake)) {
            until("connected again", connected);
            shutdown.run();
            assertEquals(-1, s.getInputStream().read());
        }
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void linkWritesWholePacketsAndClosesItsSocket() throws Exception {
        launch(SERVER);
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PakConnection pak = new PakConnection(new ServiceConnector(activity), "127.0.0.1", ss.getLocalPort());
            Thread t = new Thread(pak);
            t.start();
            pak.registered = true;
            writesAndCloses(ss, pak::notifyConnect, Pak.build(22, 1, new byte[0]), () -> pak.sendPacket(22),
                    Pak.build(15, 1, new byte[0]), () -> pak.sendPacket(15), pak::isConnected, pak::shutdown, t);

            ServerConnection conn = new ServerConnection("127.0.0.1", ss.getLocalPort());
            conn.start();
            conn.loggedIn = true;
            writesAndCloses(ss, conn::wakeUp, Pak.build(80, 1, Pak.oneField(1, Pak.utf("a"))), () -> conn.sendText("a"),
                    Pak.build(80, 1, Pak.oneField(1, Pak.utf("b"))), () -> conn.sendText("b"),
                    () -> ReflectionHelpers.getField(conn, "connected"), conn::shutdown, conn);
        }
    }

    /** One run of ConnectionManager's PingTask (the real Timer ticks every 10 s), as events the page got. */
    private String tick(TimerTask task) {
        js.clear();
        task.run();
        scripts();
        String s = String.join(",", js).replace("hndEventAndr(\"", "").replace("\",\"\")", "");
        return s.isEmpty() ? "." : s;
    }

    private String ticks(TimerTask task, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(tick(task)).append(' ');
        return s.toString().trim();
    }

    /**
     * The ping logic lives only in the private PingTask of a private 10 s Timer: stop that timer
     * and run a PingTask of the same manager by hand, one call a tick.
     */
    private static TimerTask pingTask(ConnectionManager cm, int port) throws Exception {
        cm.connectWithOptions("{\"url\":\"http://127.0.0.1:" + port + "\",\"opt\":{\"forceNew\":true}}");
        ((Timer) ReflectionHelpers.getField(cm, "pingTimer")).cancel();
        return ReflectionHelpers.callConstructor(Class.forName("app.errors.ConnectionManager$PingTask")
                .asSubclass(TimerTask.class), ClassParameter.from(ConnectionManager.class, cm));
    }

    private static void socketIoThreadIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        EventThread.exec(done::countDown); // runs after what was queued on socket.io's thread
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void socketIoPingCounting() throws Exception {
        launch(SERVER);
        ServiceConnector.mode = ServiceConnector.MODE_SERVICE_ALT;
        AtomicInteger connecting = new AtomicInteger();
        // an attempt to a server that does not answer yet is not restarted on an odd tick
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            ConnectionManager slow = new ConnectionManager();
            TimerTask task = pingTask(slow, silent.getLocalPort());
            ConnectionManager.socket.on("connecting", a -> connecting.incrementAndGet());
            slow.connect();
            task.run();
            task.run();
            socketIoThreadIdle();
            assertEquals(1, connecting.getAndSet(0));
            slow.close();
        }
        ConnectionManager cm = new ConnectionManager();
        TimerTask task = pingTask(cm, dispatch().ioPort);
        try {
            cm.connect();
            untilJs("hndEventAndr(\"connect\",\"\")");
            // 7 quiet ticks, a ping, then no answer: 3 more pings and a reconnect on the 4th tick
            assertEquals(". . . . . . . ping_state ping_state ping_state ping_state", ticks(task, 11));
            js.clear();
            task.run();
            untilJs("hndEventAndr(\"connect\",\"\")");
            assertEquals(List.of("hndEventAndr(\"disconnect\",\"\")", "hndEventAndr(\"connect\",\"\")"), js("hndEventAndr"));
            assertEquals(".", tick(task)); // no counting after the reconnect until the next ping
            // an incoming message counts as an answer and restarts the cycle
            cm.sendMessage("m1");
            js.clear();
            untilJs("hndEventAndr(\"mes\",\"m1\")");
            assertEquals(". . . . . ping_state", ticks(task, 6));
            // blocked (disconnect from the page): no reconnect on odd ticks, no ping
            ConnectionManager.socket.on("connecting", a -> connecting.incrementAndGet());
            cm.disconnectAndBlock();
            js.clear();
            untilJs("hndEventAndr(\"disconnect\",\"\")");
            assertEquals(". . . . . . . .", ticks(task, 8));
            socketIoThreadIdle();
            assertEquals(0, connecting.get());
        } finally {
            cm.close();
            ConnectionManager.socket = null;
        }
    }

    @Test
    public void connectorModes() throws Exception {
        launch("127.0.0.1/driver/?id=77"); // no scheme, so no host
        assertNull(activity.host);
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":2,\"fCon\":true}");
        assertFalse(bridge().sendJavaSock("x"));
        assertEquals("connect:500 send:x", serviceIntents()); // no start without a host
        assertEquals("", KeepAliveService.serverUrl);
        bridge().connectJ(true); // mode 1, no host: no link thread
        assertEquals(ServiceConnector.MODE_SOCKET, ServiceConnector.mode);
        assertFalse(bridge().sendJavaSock("y"));
        controller.pause().stop().destroy();
        assertEquals("", serviceIntents());

        launch(SERVER); // mode 3 starts the service without a host, with the page's parameters
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":3,\"prms\":{\"url\":\"u\"}}");
        assertEquals("start:{\"url\":\"u\"} disconnect", serviceIntents());
        controller.pause().stop().destroy();
        assertEquals("stop", serviceIntents());
    }

    @Test
    public void keepAliveStartsOnceAndStopsOnDestroy() throws Exception {
        ServiceConnector.mode = ServiceConnector.MODE_SERVICE;
        KeepAliveService.serverUrl = "127.0.0.1";
        KeepAliveService s = host.service(KeepAliveService.class);
        Intent net = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        int receivers = shadowOf(app).getReceiversForIntent(net).size();
        Intent start = new Intent(app, KeepAliveService.class).setAction("ru.peltevex.driver.action.keep.alive.service.start");
        s.onStartCommand(start, 0, 1);
        s.onStartCommand(start, 0, 2);
        serviceIdle(0);
        ServerConnection link = KeepAliveService.socketThread;
        assertNotNull(link);
        assertEquals(receivers + 1, shadowOf(app).getReceiversForIntent(net).size());
        until("link thread waits", () -> link.getState() == Thread.State.WAITING);
        s.onDestroy(); // as when Android stops the service
        assertNull(KeepAliveService.socketThread);
        link.join(5000);
        assertFalse(link.isAlive());
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(net).size());
    }
}
