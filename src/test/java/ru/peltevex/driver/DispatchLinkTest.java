/*
 * Checks each of the page's three link modes end to end against the shared dispatch server: a
 * direct connection thread, a link kept by KeepAliveService, and a socket.io connection. Each test
 * launches the app, asks for the link through the JS bridge, waits for the login, sends one text
 * from the page, and checks both what the server received and the scripts the page got back.
 */
package ru.peltevex.driver;

import static org.junit.Assert.*;

import dispatch.DispatchServer;

import java.io.DataInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The page's link to the dispatch server in its three modes, against the stand-in. */
public class DispatchLinkTest extends LinkTestBase {
    private DispatchServer d;

    private DispatchServer server() throws Exception {
        d = dispatch();
        // The server outlives single tests, so leftovers from an earlier test are cleared before
        // packets are counted.
        d.received.clear();
        d.ioReceived.clear();
        return d;
    }

    /** Login with id 77 from the server URL, the go-ahead 22, then the page's text as packet 80,
     *  which comes back to the page after the link's progress. */
    private void assertRoundTrip() throws Exception {
        String text = "Привет";
        untilJs("receiveFromJ(\"Привет\")");
        until("packet 80", () -> d.received.stream().anyMatch(p -> p.command() == 80));
        // Exactly these three commands in this order; a resent or extra packet breaks the joined
        // comparison.
        assertEquals("17 22 80", d.received.stream().map(p -> "" + p.command()).collect(Collectors.joining(" ")));
        DataInputStream login = d.received.get(0).field(1);
        // Field 1 of the login holds two UTF strings, the first of them empty.
        assertEquals("", login.readUTF());
        assertEquals("77", login.readUTF());
        assertEquals(text, d.received.get(2).field(1).readUTF());
        assertEquals(List.of("modeConnect(3)", "modeConnect(2)", "receiveFromJ(\"Привет\")"),
                js("modeConnect", "receiveFromJ"));
    }

    private boolean loggedIn() {
        return d.received.stream().anyMatch(p -> p.command() == 22);
    }

    @Test
    public void modeOneThreadLink() throws Exception {
        server();
        launch(SERVER);
        bridge().connectJ(true);
        until("login", this::loggedIn);
        assertTrue(bridge().sendJavaSock("Привет"));
        assertRoundTrip();
    }

    @Test
    public void modeTwoServiceLink() throws Exception {
        server();
        launch(SERVER);
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":2,\"fCon\":true}");
        host.deliverStartedServices(); // start, then connect 500 ms later
        serviceIdle(0);
        // The service keeps only the host part of the configured server, not the whole URL.
        assertEquals("127.0.0.1", KeepAliveService.serverUrl);
        // the connection thread must be waiting before the delayed connect wakes it, as in real time
        until("link thread waits", () -> KeepAliveService.socketThread.getState() == Thread.State.WAITING);
        serviceIdle(500);
        until("login", this::loggedIn);
        // In service mode the bridge returns false, and the packet leaves only after the next
        // delivery and serviceIdle.
        assertFalse(bridge().sendJavaSock("Привет")); // only queued for the service
        host.deliverStartedServices();
        serviceIdle(0);
        assertRoundTrip();
    }

    @Test
    public void modeThreeSocketIo() throws Exception {
        server();
        launch(SERVER);
        bridge().requestFunction("{\"func\":\"connSock\",\"mode\":3,\"fCon\":true,\"prms\":{\"url\":\"http://127.0.0.1:"
                + d.ioPort + "\",\"opt\":{\"forceNew\":true,\"timeout\":5000}}}");
        host.deliverStartedServices();
        serviceIdle(500);
        untilJs("hndEventAndr(\"connect\",\"\")");
        assertFalse(bridge().sendJavaSock("Привет"));
        host.deliverStartedServices();
        serviceIdle(0);
        untilJs("hndEventAndr(\"mes\",\"Привет\")");
        // The server saw the text exactly once, and the echo reached the page as an mes event
        // after the connect event.
        assertEquals(List.of("Привет"), d.ioReceived);
        assertEquals(List.of("hndEventAndr(\"connect\",\"\")", "hndEventAndr(\"mes\",\"Привет\")"), js("hndEventAndr"));
    }
}
