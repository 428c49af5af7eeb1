package app.errors;

import android.os.Handler;
import android.os.Looper;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import ru.peltevex.driver.MainActivity;

/**
 * getInstance keeps one shared instance, and socket is static, so all instances share one
 * connection. State is written on the main thread, and PingTask reads it on its Timer thread.
 */
public class ConnectionManager {
    /**
     * Socket connection to the server.
     */
    public static Socket socket = null;

    /**
     * The Main instance of ConnectionManager.
     */
    private static ConnectionManager instance = null;

    /**
     * Reference to the connection settings (loaded via MainActivity).
     */
    private ServiceConnector connectionSettings = null;

    /**
     * Connection state.
     */
    private volatile boolean connected = false;

    /**
     * Whether a connection attempt is in progress.
     */
    private volatile boolean connecting = false;

    /**
     * Indicates that the connection to the server should not be established.
     */
    private boolean connectionBlocked = false;

    /**
     * Auto reconnect on connection loss.
     */
    private boolean autoReconnect = true;

    /**
     * Ping counter value at which a ping is sent.
     */
    private int pingLimit = 7;

    /**
     * Value the ping counter is reset to.
     */
    private final int initialPingCount = 2;

    /**
     * Base ping interval (ms).
     */
    private long pingInterval = 10 * 1000;

    /**
     * Flag whether we scored ping or pong.
     */
    private volatile boolean pongReceived = false;

    /**
     * True until the first ping has been sent.
     */
    private boolean pingSkipped = true;

    /**
     * Timer that periodically sends ping messages to check connection health.
     */
    private Timer pingTimer = null;


    /**
     * The counter cycles from initialPingCount up to pingLimit and then wraps back. With limit 7
     * it goes 2,3,4,5,6,7,2.
     */
    private int pingCounter = 0;

    /**
     * Lock object for synchronizing ping counter access.
     */
    private final Object pingCounterLock = new Object();

    /**
     * Holds the counter value before its last change. It is -1 until the first advance or reset.
     */
    private int lastPingCounter = -1;

    /**
     * Number of sequential lost pings.
     */
    private volatile int missedPings = -1;


    /**
     * Pairs of {reconnect threshold, ping limit}.
     */
    private int[][] recnSettings = {{2, 6}, {3, 7}, {4, 7}, {5, 8}, {6, 9}};


    /**
     * Event listeners
     */
    private Emitter.Listener onPongListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // A non-Long or missing argument throws here, is caught, and nothing is posted, so
                // the pong is ignored.
                Long ping = (Long) args[0];
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                pongReceived = true;
                                missedPings = -1;

                                logIfNotEmpty("response Ping getted. lat=" + ping.toString());
                            }
                        });
            } catch (Exception e) {}
        }
    };

    /**
     * OnConnect Listener - confirms connection and updates state.
     */
    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // run here you want to process on UI thread
                            setConnecting(false);
                            connected = true;
                            // A successful connect lifts a block set by disconnectAndBlock.
                            connectionBlocked = false;

                            // Event: "connect" (with no reason).
                            MainActivity.instance.dispatchEvent("connect", "");
                        }
                    });
        }
    };

    /**
     * OnDisconnect Listener - updates state.
     */
    private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // run here you want to process on UI thread
                            connected = false;

                            // Event: "disconnect" (with no parameters).
                            MainActivity.instance.dispatchEvent("disconnect", "");
                        }
                    });
        }
    };

    /**
     * Handling connection errors.
     */
    private Emitter.Listener onErrorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // run here you want to process on UI thread
                            // The attempt has ended, so odd ticks may reconnect again.
                            setConnecting(false);

                            // Event: "connect_error" (with no parameters).
                            MainActivity.instance.dispatchEvent("connect_error", "");
                        }
                    });
        }
    };

    /**
     * Receive messages from the inbound channel via EventListener.
     */
    private Emitter.Listener onMessageListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                String message = (String) args[0];

                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any inbound message counts as proof of life, like a pong.
                                    pongReceived = true;
                                    missedPings = -1;

                                    // Event: "mes" (with message text).
                                    MainActivity.instance.dispatchEvent("mes", message);

                                    // This restarts the cycle at 2, so busy traffic delays the
                                    // next ping until pingLimit - 2 quiet ticks pass.
                                    resetPingCounter();
                                    setConnecting(false);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            } catch (Exception e) {
                logIfNotEmpty("err onMes: " + e.toString());
            }
        }
    };

    /**
     * Loads the connection settings from MainActivity.
     **/
    public ConnectionManager() {
        // The field is always null on entry here, so every new instance loads the settings.
        if (connectionSettings == null) {
            connectionSettings = MainActivity.getConnManager();
        }
    }

    /**
     * Writes messages in debug mode.
     *
     * @param message
     */
    private void logMessage(String message) {
        // Nothing is logged until connection settings are loaded.
        if (message == null || message.length() == 0) return;
        if (connectionSettings == null) {
            return;
        }
        ServiceConnector.logDebug(message);
    }

    /**
     * Disconnection Handler.
     */
    private void disconnect() {
        if (socket != null) {
            socket.disconnect();
            connected = false;
            logMessage("disCon aws");
        }
        // Flag for the Ping.
        connected = false;
        // -1 stops the missed-ping counting in PingTask until the next ping sets it to 0.
        missedPings = -1;
        setConnecting(false);
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @return
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Increment the ping counter and maintain the cycle (resetting it after reaching the limit).
     */
    private void advancePingCounter() {
        synchronized (pingCounterLock) {
            // At the wrap, lastPingCounter keeps the limit value, so PingTask can recognise the
            // tick right after a ping.
            if (pingCounter >= pingLimit) {
                lastPingCounter = pingCounter;
                pingCounter = initialPingCount;
            } else {
                lastPingCounter = pingCounter;
                pingCounter++;
            }
        }
    }

    /**
     * Returns true if connection is in progress.
     * @return
     */
    private boolean isConnecting() {
        return connecting;
    }

    /**
     * Logs message if it is non-empty.
     * @param s String to log.
     */
    private void logIfNotEmpty(String s) {
        if (s != null && s.length() != 0) {
            logMessage(s);
        }
    }

    /**
     * The method of sending a ping.
     */
    private void sendPing() {
        try {
            // Check the connection state. If necessary, we reconnect.
            if (checkConnection() == 0) {
                // There is a connection.
                if (socket != null && socket.connected()) {
                    // Only here is pingSkipped cleared. Before the first real ping, missing pongs
                    // are not counted.
                    socket.emit("ping", new Object());
                    // Reset the flags.
                    pongReceived = false;
                    pingSkipped = false;
                }
                // Event: "ping_state" (with no parameters).
                MainActivity.instance.dispatchEvent("ping_state", "");
            }

        } catch (Exception e) {}
    }

    /**
     * Sets the connecting flag.
     * @param value true for connecting, false otherwise.
     */
    private void setConnecting(boolean value) {
        this.connecting = value;
    }


    /**
     * Pause
     * @param time Time in milliseconds
     */
    private void sleepQuietly(long time) {
        try {
            // reconnect blocks its calling thread for this time, whether that is the Timer thread
            // or a sendMessage caller.
            Thread.sleep(time);
        } catch (InterruptedException e) {}
    }


    /**
     * Reset ping counter.
     */
    private void resetPingCounter() {
        synchronized (pingCounterLock) {
            lastPingCounter = pingCounter;
            pingCounter = initialPingCount;
        }
    }

    /**
     * Checks actual connection state and decides whether reconnect is needed.
     * @return 0 if connection is good, -1 if connection problems
     */
    private int checkConnection() {
        // -1 is returned even after starting a reconnect, so the current ping or message is
        // dropped, not queued.
        if (!connected) {
            if (!connectionBlocked) {
                if (autoReconnect) {
                    // Reconnect only.
                    reconnect();
                } else {
                    disconnect();
                }
            } else {
                System.err.println("Connection don't set!  ");
            }

            return -1;
        }
        return 0;
    }

    /**
     * Establishes a connect of socket. Should be called only when there are no connection.
     */
    public void connect() {
        if (socket != null) {
            // connected becomes true only later, in onConnectListener. Until then, `connecting` marks
            // the attempt.
            setConnecting(true);
            socket.connect();
            logMessage("connect aws");
        }
    }

    /**
     * Disconnects and blocks further connection attempts.
     */
    public void disconnectAndBlock() {
        disconnect();
        connectionBlocked = true;
    }

    /**
     * Initializes the socket connection with parameters from JSON string.
     * @param connInfo JSON string with connection settings
     */
    public void connectWithOptions(String connInfo) {
        try {
            // Only the first call with a non-null string creates the socket. Later calls do
            // nothing until close sets socket back to null.
            if (socket == null && connInfo != null) {
                // Let's extract the URL and the options from the text.
                JSONObject connJSON = new JSONObject(connInfo);
                String socketUrl = "";
                if (connJSON.has("url")) {
                    // A non-string "url" throws here and is caught by the outer catch, so nothing
                    // is created.
                    socketUrl = (String) connJSON.get("url");
                }
                // Read the options.
                JSONObject options = null;
                if (connJSON.has("opt")) {
                    options = (JSONObject) connJSON.get("opt");
                }

                if (socketUrl != null && !socketUrl.isEmpty()) {
                    // All is right. Let's initialize the settings for the socket.
                    IO.Options opts = new IO.Options();

                    // Connection settings
                    opts.reconnection = false;
                    // Connection timeout is 45 seconds.
                    opts.timeout = 45000;

                    // Default path.
                    opts.path = "/driver.socket";

                    // We're trying to find out if we have options.
                    if (options != null) {
                        // Go through the values and replace them with the default one
                        if (options.has("timeout")) {
                            opts.timeout = options.getInt("timeout");
                        }
                        if (options.has("path")) {
                            String optPath = options.getString("path");
                            if (optPath != null && !optPath.isEmpty()) {
                                opts.path = optPath;
                            }
                        }
                        if (options.has("reconnection")) {
                            opts.reconnection = options.getBoolean("reconnection");
                        }
                        if (options.has("forceNew")) {
                            opts.forceNew = options.getBoolean("forceNew");
                        }
                        if (options.has("multiplex")) {
                            opts.multiplex = options.getBoolean("multiplex");
                        }

                        if (options.has("reconnectionAttempts")) {
                            opts.reconnectionAttempts = options.getInt("reconnectionAttempts");
                        }
                        if (options.has("reconnectionDelay")) {
                            opts.reconnectionDelay = options.getLong("reconnectionDelay");
                        }
                        if (options.has("reconnectionDelayMax")) {
                            opts.reconnectionDelayMax = options.getLong("reconnectionDelayMax");
                        }
                    }

                    // Initialize the socket with the connection settings.
                    try {
                        // If create throws, socket stays null. The following socket.on then throws
                        // into the outer catch, so no listeners are attached and no ping timer
                        // starts.
                        socket = IO.socket(socketUrl, opts);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        e.getMessage();
                    }

                    // ConnectionManager event listeners.
                    socket.on("connect", onConnectListener);
                    socket.on("disconnect", onDisconnectListener);

                    socket.on("connect_error", onErrorListener);
                    socket.on("connect_timeout", onErrorListener);

                    socket.on("pong", onPongListener);
                    socket.on("mes", onMessageListener);

                    // Initialize the Ping timer.
                    logMessage("init aws");
                    PingTask pingTask = new PingTask();
                    pingTimer = new Timer();
                    // The first tick comes after pingInterval (10 s), then every 10 s.
                    pingTimer.schedule(pingTask, pingInterval, pingInterval);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Send message to the server via the socket.
     * @param message Message to send
     */
    public void sendMessage(String message) {
        // Cancel if: the mode does not match, the connection was not initialized or the message is missing.
        if (ServiceConnector.mode != ServiceConnector.MODE_SERVICE_ALT || socket == null
                || message == null) {
            return;
        }
        // Check the connection state. If necessary, we reconnect.
        // The message is dropped when not connected, even if a reconnect was just started.
        if (checkConnection() == 0) {
            // There is a connection.
            JSONObject ParamsObject;
            try {
                ParamsObject = new JSONObject();
                ParamsObject.put("message", message);
            } catch (JSONException e) {
                logMessage("err sendAWS: " + e.toString());
                e.printStackTrace();
                return;
            }
            try {
                // The payload is {"message": <text>} on event "driver".
                socket.emit("driver", ParamsObject);
            } catch (Exception e) {
                if (autoReconnect) {
                    logIfNotEmpty("sendWs err: " + e.toString() + ", Reconn..");
                    reconnect();
                } else {
                    disconnect();
                }
            }
        }
    }

    /**
     * Reconnect.
     */
    public void reconnect() {
        if (!connectionBlocked) {
            // Nothing happens while blocked. Otherwise it disconnects, waits 2 s on the calling
            // thread, then connects.
            disconnect();
            sleepQuietly(2000);
            connect();
        }
    }

    /**
     * Close the connection and destroy the reference.
     */
    public void close() {
        try {
            if (pingTimer != null) {
                // After close, a new connectWithOptions call creates a fresh timer.
                pingTimer.cancel();
            }
            if (socket != null) {
                // We drop listeners.
                socket.off("connect", onConnectListener);
                socket.off("disconnect", onDisconnectListener);

                socket.off("connect_error", onErrorListener);
                socket.off("connect_timeout", onErrorListener);
                socket.off("pong", onPongListener);
                socket.off("mes", onMessageListener);

                // Listeners are removed before disconnect, and connected is cleared here directly.
                disconnect();
                connected = false;
                socket = null;
            }
        } catch (Exception e) {} // Exception silently suppressed
    }

    /**
     * PingTask: timer task that sends periodic ping and reconnects if necessary.
     */
    private class PingTask extends TimerTask {

        @Override
        public final void run() {
            try {
                // Reconnect threshold and ping limit come from the second settings pair.
                int pingLimitCanInvokeReconnect = 3;
                // Only row 1 of recnSettings is read (threshold 3, limit 7). pingLimit is
                // overwritten on every tick.
                if (1 < recnSettings.length) {
                    // Attempts = 3
                    pingLimitCanInvokeReconnect = recnSettings[1][0];
                    // Ping limit = 7
                    pingLimit = recnSettings[1][1];
                }
                logIfNotEmpty("Png=" + pingCounter + "(" + pingLimit + ") recn="
                        + missedPings + "(" + pingLimitCanInvokeReconnect + ")");

                // Reconnect on odd ticks while disconnected, unless an attempt is still going on.
                if ((pingCounter % 2) == 1 && !connected && autoReconnect) {
                    if (isConnecting()) {
                        logIfNotEmpty("autoRecon during in connecting");
                    } else {
                        reconnect();
                    }
                }

                // The ping limit is reached: send a ping if connected.
                if (pingCounter >= pingLimit) {
                    pongReceived = false;
                    if (connected) {
                        // missedPings = 0 starts counting the pongs still owed for this ping.
                        sendPing();
                        // Reset the recon delay counter.
                        missedPings = 0;
                    }
                    // We advance the counter by the cycle.
                    advancePingCounter();
                    // The return skips the advance at the end, so the counter moves only once on
                    // this tick.
                    return;
                } else {
                    if (!connectionBlocked) {

                        // On the tick after a ping: check whether its answer has come.
                        if ((pingCounter == initialPingCount && lastPingCounter >= pingLimit)
                                || (pingCounter == (lastPingCounter + 1))) {
                            // -1 means no ping is pending, after a pong, a message or a
                            // disconnect. So only values 0 to the threshold are checked.
                            if (missedPings >= 0 && missedPings < (pingLimitCanInvokeReconnect + 1)) {
                                // If the last ping is confirmed: pongReceived.
                                if (pongReceived) {
                                    logIfNotEmpty("Ping: COME");
                                } else {
                                    logIfNotEmpty("Ping: NO");
                                }
                                // Missed pings are counted.
                                if (!pongReceived && !pingSkipped) {
                                    // The reconnect threshold is reached.
                                    if (missedPings == pingLimitCanInvokeReconnect) {
                                        // Connection is disconnected
                                        logIfNotEmpty("conn is break.");
                                        // Reconnect if autoReconnect.
                                        if (autoReconnect) {
                                            logIfNotEmpty("Reconn.");
                                            reconnect();
                                        } else {
                                            disconnect();
                                        }
                                    } else {
                                        // Otherwise send another ping.
                                        sendPing();
                                    }
                                    // reconnect and disconnect set missedPings to -1, which stops
                                    // the counting until the next ping. Otherwise it rises 1, 2, 3.
                                    // At threshold 3, a ping with no answer triggers a reconnect
                                    // about four ticks (about 40 s) later.
                                    if (missedPings >= 0) missedPings++;
                                }
                            }
                        }
                    }
                }
                // Every tick that is not at the limit advances by one.
                advancePingCounter();
            }
            catch (Exception e) {}
        }
    }
}
