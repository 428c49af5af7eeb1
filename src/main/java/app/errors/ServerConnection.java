/*
 * Runs one socket session to a server on its own thread, framing each message as a start marker,
 * command byte, 2-byte length, a flags byte and tagged fields, closed by a field-end and an end
 * marker. After start(), run waits on lock until wakeUp or reconnect asks for a connection, opens
 * the socket, then reads frames and dispatches them by command until the socket fails, after which
 * it disconnects and waits again. A server 0x10 frame triggers the login frame, and a successful
 * login reply unlocks every other outgoing command in sendCommand. A timer task every 10 s counts
 * ticks in pingCounter, sends pings, counts unanswered ones in missedPings and reconnects when too
 * many are missed.
 */
package app.errors;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import ru.peltevex.driver.MainActivity;

public class ServerConnection extends Thread {
    /**
     * Frame delimiters, read and written as single bytes: -1 opens a frame, -2 closes it, -3 ends
     * its field list; incoming bytes are compared against these.
     */
    public byte startMarker;
    public byte endMarker;
    public byte fieldEndMarker;
    private ServiceConnector callback;
    private String host;
    private int port;
    private Socket socket;
    private boolean connected;
    private boolean connecting;
    public boolean loggedIn;
    private boolean stopped;
    private boolean stopRequested;
    private boolean autoReconnect;
    private InputStream rawIn;
    private DataInputStream dataIn;
    private OutputStream rawOut;
    private DataOutputStream out;
    private ByteArrayOutputStream buffer;

    /**
     * Header of the frame being read: command byte, declared 2-byte length and the flags byte
     * after it; set by run and used by the parsers.
     */
    private byte command;
    private int payloadLength;
    private int flags;
    private final Object lock;

    private int step;
    private long deadline;
    private long startTime;

    /**
     * Option byte sent with a 0x0C ping: the timer sends 2 for the full ping at the end of a cycle
     * and 1 for retries after a missed answer.
     */
    public int pingLevel;

    /**
     * Text for the next 0x50 frame; sendText sets it just before sendCommand(0x50) reads it, both
     * under this object's monitor.
     */
    private String payload;
    private int pingLimit;
    /**
     * Tick counter of the ping timer, cycling from 2 up to pingLimit and back to 2; changed under
     * pingLock in nextPing and resetPing.
     */
    private int pingCounter;
    private long pingPeriod;
    private Timer timer;
    private int lastPingCounter;
    /**
     * Retry pings sent since the last full ping; -1 means no full ping is outstanding, which turns
     * off miss counting until a full ping sets it to 0.
     */
    private int missedPings;
    private boolean pingAnswered;
    /**
     * True until the first 0x0C or 0x16 frame is sent, so the timer never counts misses before
     * anything was sent.
     */
    private boolean firstPing;
    /**
     * Remembers a wakeUp that came while run was not waiting, so the next connect attempt starts
     * without blocking on lock.
     */
    private boolean wakePending;
    /**
     * Pairs of missed-ping limit and cycle length; PingTask reads row 1, giving 3 allowed misses
     * and a cycle ending at tick 7.
     */
    private int[][] pingSchedule;
    private final Object pingLock;

    private final int retryLimit = 2;

    public ServerConnection(String host, int port) {
        callback = null;
        connected = false;
        connecting = false;
        stopped = false;
        autoReconnect = true;
        startMarker = -1;
        endMarker = -2;
        fieldEndMarker = -3;
        rawIn = null;
        dataIn = null;
        rawOut = null;
        out = null;
        buffer = null;
        stopRequested = false;
        command = -1;
        payloadLength = 0;
        flags = 0;
        lock = new Object();
        loggedIn = false;
        step = 0;
        deadline = -1;
        pingLevel = 2;
        payload = "";
        pingLimit = 7;
        pingPeriod = 10000;
        pingAnswered = false;
        firstPing = true;
        pingCounter = 0;
        pingLock = new Object();
        lastPingCounter = -1;
        missedPings = -1;
        pingSchedule = new int[][]{{2, 6}, {3, 7}, {4, 7}, {5, 8}, {6, 9}};

        this.host = host;
        this.port = port;
        // The callback comes from MainActivity when the object is built; shutdown later clears it,
        // which also silences log.
        callback = MainActivity.getConnManager();
        startTime = System.currentTimeMillis();
    }

    /**
     * Acts only while connected, so repeated calls after the streams are closed do nothing and
     * progress 4 is reported once per session here.
     */
    private void disconnect() {
        try {
            if (connected) {
                System.err.println("Disconnecting");
                closeStreams();
                if (callback != null) {
                    callback.updateProgress(4);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Frames are assembled in buffer through out and sent here as one write to the socket, then
     * the buffer is emptied for the next frame; every send method ends with this call.
     */
    private void flushOut() throws IOException {
        if (rawOut == null)
            return;

        out.flush();
        rawOut.write(buffer.toByteArray());
        rawOut.flush();
        buffer.reset();
    }

    /**
     * Runs every pingPeriod (10 s) on the Timer thread, first 10 s after run starts; the catch
     * keeps any exception from ending the timer.
     */
    private class PingTask extends TimerTask {
        @Override
        public final void run() {
            try {
                int maxMissedPings = 3;
                // Limits are reloaded from row 1 of the schedule on every tick; the default of 3
                // applies only if the table had fewer than two rows.
                if (1 < pingSchedule.length) {
                    maxMissedPings = pingSchedule[1][0];
                    pingLimit = pingSchedule[1][1];
                }

                logIfNotEmpty("Pass 10 sec. timerPingTicket=" + pingCounter);

                // On odd ticks (3, 5, 7) a dropped connection is retried, so a disconnected
                // session sees a reconnect attempt about every 20 s.
                if (pingCounter % 2 == 1 && !connected) {
                    if (autoReconnect) {
                        if (isConnecting()) {
                            logIfNotEmpty("autoReconnect during in connecting");
                        }
                        reconnect();
                    }
                }

                // The last tick of a cycle sends the full ping at level 2, arms miss counting by
                // setting missedPings to 0, then wraps the counter to 2.
                if (pingCounter >= pingLimit) {
                    pingAnswered = false;
                    if (connected) {
                        pingLevel = 2;
                        sendCommand(12);
                        missedPings = 0;
                    }
                    nextPing();
                    return;
                }

                if (!stopped) {
                    // Checks run only when the counter moved by exactly one since the previous
                    // tick, or wrapped from the limit to 2. After resetPing from 5 the counter is
                    // 2 while lastPingCounter is 5: 2 is not 6 and 5 is below 7, so that tick is
                    // skipped.
                    if ((pingCounter == 2 && lastPingCounter >= pingLimit) || pingCounter == lastPingCounter + 1) {
                        // The range 0..maxMissedPings keeps counting after a full ping; at -1 or
                        // past the limit nothing happens until the next full ping.
                        if (missedPings >= 0 && missedPings < maxMissedPings + 1) {
                            if (pingAnswered) {
                                logIfNotEmpty("Ping was readed. COME");
                            } else {
                                logIfNotEmpty("Ping was readed. NO");
                            }

                            // Trace with limit 3 and no answers: ticks 2, 3 and 4 send level-1
                            // pings, raising missedPings to 3, and tick 5 reconnects or
                            // disconnects.
                            if (!(pingAnswered || firstPing)) {
                                if (missedPings == maxMissedPings) {
                                    logIfNotEmpty("connection is break.");
                                    if (autoReconnect) {
                                        logIfNotEmpty("Reconnecting.");
                                        reconnect();
                                    } else {
                                        disconnect();
                                    }
                                } else {
                                    pingLevel = 1;
                                    sendCommand(12);
                                }
                                missedPings++;
                            }
                        }
                    }
                }

                nextPing();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Advances the tick counter, wrapping to 2 after pingLimit (with limit 7: 2, 3, 4, 5, 6, 7,
     * 2), and keeps the old value for the consecutive-tick check.
     */
    private void nextPing() {
        synchronized (pingLock) {
            if (pingCounter >= pingLimit) {
                lastPingCounter = pingCounter;
                pingCounter = 2;
            } else {
                lastPingCounter = pingCounter;
                pingCounter++;
            }
        }
    }

    // Byte length of a string written with writeUTF, including its 2-byte length prefix
    private int utfFieldLength(String text) {
        int length;
        try {
            length = text.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        // Example: "ab" gives 2 + 2 = 4, and "é", two bytes in UTF-8, also gives 4.
        return length + 2;
    }

    private final void writeEndMarker() throws IOException {
        this.out.writeByte(endMarker);
    }

    /**
     * Parses a 0x50 body: if the first field is tagged 1 it holds the text shown through the
     * callback, otherwise that field is skipped by its size. Returns 0, or -1 when reading fails
     * or the end marker is missing, in which case nothing is shown.
     */
    private int readMessage() {
        boolean sucsess = true;
        String message = "";

        try {
            int fieldCode = dataIn.readByte();
            int fieldSize = dataIn.readChar();
            if (fieldCode == 1) {
                message = dataIn.readUTF();
            } else {
                dataIn.skipBytes(fieldSize);
            }

            // The remaining budget leaves out the first field's 3-byte header and its data; a
            // length of 20 with a 10-byte first field leaves 7 bytes of further fields.
            skipUntilEnd(payloadLength - fieldSize - 3);

            if (!checkEndMarker()) {
                sucsess = false;
            }
        } catch (IOException e) {
            sucsess = false;
            logIfNotEmpty("errParseJn: " + e.toString());
        }

        if (!sucsess) return -1;

        if (message != null && callback != null) {
            callback.showMessage(message);
        }

        return 0;
    }

    /**
     * Parses the long login reply (flags 2), whose field 1 carries a result byte and a version
     * string. Returns the result byte, 0 if the first field is not tagged 1, or -1 on a bad end
     * marker or a read error.
     */
    private int readLoginReply() {
        int result = 0;

        try {
            String newVersion = "";
            int fieldCode = dataIn.readByte();
            int fieldSize = dataIn.readChar();
            if (fieldCode == 1) {
                result = dataIn.readByte();
                newVersion = dataIn.readUTF();
            } else {
                dataIn.skipBytes(fieldSize);
            }

            skipUntilEnd(payloadLength - fieldSize - 3);

            if (!checkEndMarker()) {
                return -1;
            }

            // A non-empty string replaces PushNotifier.pushTitle, which run checks after a
            // successful login.
            if (newVersion != null && !newVersion.equals("")) {
                PushNotifier.pushTitle = newVersion;
            }
        } catch (IOException e) {
            result = -1;
            logIfNotEmpty(e.getMessage());
        }

        return result;
    }

    /**
     * Discards the declared payload and then requires the end marker; returns 0, or -1 on a
     * mismatch or read error.
     */
    private int skipPayload() {
        try {
            dataIn.skipBytes(payloadLength);
            if (!checkEndMarker()) {
                return -1;
            }
        } catch (IOException e) {
            logIfNotEmpty(e.getMessage());
            return -1;
        }

        return 0;
    }

    private void logIfNotEmpty(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        log(msg);
    }

    /**
     * Always consumes one byte; on a mismatch run later finds its place again by scanning for the
     * start marker.
     */
    private boolean checkEndMarker() throws IOException {
        byte actual = dataIn.readByte();
        return (actual == endMarker);
    }

    /**
     * Skips tagged fields, each a tag byte, 2-byte length and data costing 3 + length, until the
     * budget is used up or a field-end byte is read, which is consumed. A budget of 7 with one
     * 4-byte field reaches 0 after one pass.
     */
    private void skipUntilEnd(int remaining) throws IOException {
        while (remaining > 0) {
            byte tag = dataIn.readByte();
            if (tag == fieldEndMarker) return;

            int len = dataIn.readChar();
            dataIn.skipBytes(len);
            remaining -= (3 + len);
        }
    }

    private void pause(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Do nothing here
        }
    }

    /**
     * Sends one command frame and returns -1 when not connected (after starting a reconnect) or on
     * a write error, -2 when not logged in for anything but login 0x11, else 0. Being synchronized
     * on this object keeps frames from the timer, run and sendText from interleaving.
     */
    private synchronized int sendCommand(int req) {
        boolean success = true;

        if (ensureConnected() != 0)
            return -1;

        // Only the login frame may go out before the server confirms the login.
        if (!loggedIn && req != 0x11)
            return -2;

        try {
            switch (req) {
                case 0x50: {
                    byte[] messageBytes = payload.getBytes("UTF-8");
                    // For text "hi": 2 UTF-8 bytes give field length 4 with the writeUTF prefix,
                    // and frame length 8 counting flags, tag, 2-byte field length and field data
                    // but not the closing markers.
                    int totalLen = messageBytes.length + 2;

                    int header = totalLen + 4;
                    writeStartMarker();
                    out.writeByte(req);
                    out.writeChar(header);

                    out.writeByte(1);
                    out.writeByte(1);
                    out.writeChar(totalLen);
                    out.writeUTF(payload);
                    out.writeByte(fieldEndMarker);
                    writeEndMarker();
                    flushOut();
                    break;
                }
                case 0x45:
                    sendPacket(req, 1, 0, PushNotifier.pushToken);
                    PushNotifier.sentPushToken = PushNotifier.pushToken;
                    break;
                case 0x11:
                    String user = "";
                    String pass = "";
                    int clientOS = 1;

                    try {
                        user = callback.getDetails();
                        pass = callback.getUserId();

                        if (user == null) {
                            logIfNotEmpty("ERR! User string is BAD!");
                            disconnect();
                            logIfNotEmpty("Пустое поле ввода позывного");
                            // The early return bypasses the resetPing at the end of the method, so
                            // it is done here; req is always 0x11 at this point.
                            if (req != 0x0C && req != 0x16) {
                                resetPing();
                            }

                            return -1;
                        }

                        if (pass == null) {
                            logIfNotEmpty("ERR! Password string is BAD!");
                            disconnect();
                            logIfNotEmpty("Пустое поле ввода пароля");
                            if (req != 0x0C && req != 0x16) {
                                resetPing();
                            }

                            return -1;
                        }

                        // Field 1 holds two writeUTF strings; user "ab" and pass "cd" give
                        // packetSize 8 + 4 + 2 + 2 = 16 and a field length of 8.
                        int packetSize = 8 + (4 + user.getBytes("UTF-8").length) +
                                pass.getBytes("UTF-8").length;

                        String versionName = "";
                        if (callback != null) {
                            versionName = callback.getVersionName();
                        }

                        String deviceInfo = Build.DEVICE + "||" + Build.MODEL + "||" +
                                Build.USER + "||" +
                                Build.VERSION.RELEASE;

                        // The frame length counts from the flags byte through the last field's
                        // data: packetSize - 4 for flags and field 1, 5 for the OS field, 3 +
                        // version length, 4 for the one-byte field and 3 + device length, which
                        // adds up to this sum.
                        int fullSize = packetSize + (utfFieldLength(versionName) + 3) + 4 + (utfFieldLength(deviceInfo) + 3) + 1;
                        writeStartMarker();
                        out.writeByte(req);
                        out.writeChar(fullSize);

                        // This first byte fills the flags position of the frame header; fields
                        // follow as tag, 2-byte length, data.
                        out.writeByte(3);
                        out.writeByte(1);
                        out.writeChar(packetSize - 8);
                        out.writeUTF(user);
                        out.writeUTF(pass);

                        out.writeByte(2);
                        out.writeChar(2);
                        out.writeChar(clientOS);

                        out.writeByte(3);
                        out.writeChar(utfFieldLength(versionName));
                        out.writeUTF(versionName);

                        out.writeByte(4);
                        out.writeChar(1);
                        // The value gains 32 when deadline is set, which run does only in debug
                        // mode.
                        out.writeByte(0x40 + 15 + ((deadline > 0) ? 32 : 0));

                        out.writeByte(5);
                        out.writeChar(utfFieldLength(deviceInfo));
                        out.writeUTF(deviceInfo);

                        out.writeByte(fieldEndMarker);
                        writeEndMarker();
                        flushOut();
                    } catch (IOException e) {
                        System.err.println("Err transmit: " + e.getMessage());
                        if (autoReconnect) {
                            logIfNotEmpty("ioErr: " + e.getMessage() + ", Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }

                        success = false;
                    } catch (Exception e) {
                        System.err.println("Common err transmit: " + e.toString());
                        if (autoReconnect) {
                            logIfNotEmpty("Err: " + e.toString() + "Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }

                        success = false;
                    }
                    break;
                case 0x0C:
                    try {
                        sendSimple(req, pingLevel);
                        // Clearing pingAnswered lets the next timer tick judge whether this ping
                        // got its reply.
                        pingAnswered = false;
                        firstPing = false;
                        // The break inside try leaves the switch, so success stays true; only the
                        // catch paths fall through to success = false below, and 0x0F works the
                        // same way.
                        break;
                    } catch (IOException e) {
                        System.err.println("Err transmit: " + e.getMessage());
                        if (autoReconnect) {
                            logIfNotEmpty("ioErr: " + e.getMessage() + ", Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }
                    } catch (Exception e) {
                        System.err.println("Common err transmit: " + e.toString());
                        if (autoReconnect) {
                            logIfNotEmpty("Err: " + e.toString() + "Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }
                    }

                    success = false;
                    break;
                case 0x0F:
                    try {
                        sendSimple(req, 1);
                        break;
                    } catch (IOException e) {
                        System.err.println("Err transmit: " + e.getMessage());
                        if (autoReconnect) {
                            logIfNotEmpty("ioErr: " + e.getMessage() + ", Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }
                    } catch (Exception e) {
                        System.err.println("Common err transmit: " + e.toString());
                        if (autoReconnect) {
                            logIfNotEmpty("Err: " + e.toString() + "Reconnecting..");
                            reconnect();
                        } else {
                            disconnect();
                        }
                    }

                    success = false;
                    break;
                case 0x16:
                    sendSimple(req, 1);
                    firstPing = false;
                    break;
                default:
                    logIfNotEmpty("Uncknown command req: " + req);
                    break;
            }
        } catch (IOException e) {
            System.err.println("Err transmit: " + e.getMessage());
            if (autoReconnect) {
                logIfNotEmpty("ioErr: " + e.getMessage() + ", Reconnecting..");
                reconnect();
            } else {
                disconnect();
            }

            success = false;
        } catch (Exception e) {
            System.err.println("Common err transmit: " + e.toString());
            if (autoReconnect) {
                logIfNotEmpty("Err: " + e.toString() + "Reconnecting..");
                reconnect();
            } else {
                disconnect();
            }

            success = false;
        } catch (Throwable th) {
            if (req != 0x0C && req != 0x16) {
                resetPing();
            }

            throw th;
        }

        // Any command other than pings and 0x16 restarts the ping cycle at tick 2, so ongoing
        // traffic postpones the full ping.
        if (req != 0x0C && req != 0x16) {
            resetPing();
        }

        return (success) ? 0 : -1;
    }

    /**
     * Keeping the old counter in lastPingCounter makes the next tick fail the consecutive-tick
     * check.
     */
    private void resetPing() {
        synchronized (pingLock) {
            lastPingCounter = pingCounter;
            pingCounter = 2;
        }
    }

    private void writeStartMarker() throws IOException {
        this.out.writeByte(startMarker);
    }

    /**
     * Returns 0 when connected; otherwise, unless stopped, starts a reconnect (or disconnects when
     * autoReconnect is off) and returns -1. reconnect sleeps 2 s on the calling thread, so a send
     * while disconnected blocks that long.
     */
    private int ensureConnected() {
        if (!connected) {
            if (!stopped) {
                if (autoReconnect) {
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

    private void closeStreams() {
        synchronized (lock) {
            // A pending wake is dropped on close, so reconnect must call wakeUp after disconnect
            // for a new attempt to happen.
            wakePending = false;
        }
        try {
            dataIn.close();
        } catch (IOException ignored) {
        } finally {
            dataIn = null;
        }

        try {
            rawIn.close();
        } catch (Exception e) {
            // try to close not needed anymore
        } finally {
            rawIn = null;
        }

        try {
            out.close();
        } catch (IOException ignored) {
        } finally {
            out = null;
        }

        try {
            rawOut.close();
        } catch (Exception e) {
            // try to close not needed anymore
        } finally {
            rawOut = null;
        }

        try {
            socket.close();
        } catch (Exception e) {
            // try to close not needed anymore
        } finally {
            socket = null;
        }

        // Resetting missedPings to -1 stops miss counting until the next full ping of a later
        // session.
        connected = false;
        loggedIn = false;
        missedPings = -1;
        setConnecting(connected);

        Thread.yield();
    }

    /**
     * Header-only frame: the declared length is 0 and option sits where readers expect the flags
     * byte.
     */
    private void sendSimple(int req, int option) throws IOException {
        writeStartMarker();
        out.writeByte(req);
        out.writeChar(0);
        out.writeByte(option);
        writeEndMarker();
        flushOut();
    }

    /**
     * Frame with one field tagged 1 holding a 4-byte message id and a writeUTF string; for text
     * "abc" the field length is 9 and the frame length 13.
     */
    private void sendPacket(int req, int flags, int messageId, String text) throws IOException {
        int messLength = 0;
        String message = (text != null) ? text : "";

        messLength = message.getBytes("UTF-8").length;

        writeStartMarker();
        out.writeByte(req);
        out.writeChar(messLength + 10);

        out.writeByte(flags);
        out.writeByte(1);
        out.writeChar(messLength + 6);
        out.writeInt(messageId);
        out.writeUTF(message);
        out.writeByte(fieldEndMarker);
        writeEndMarker();
        flushOut();
    }

    /**
     * Logs through ServiceConnector only while a callback is set, so nothing is logged after
     * shutdown.
     */
    private void log(String message) {
        if (message == null || message.length() == 0) return;

        if (callback != null) {
            ServiceConnector.logDebug(message);
        }
    }

    /**
     * Marks the session stopped after disconnecting, so reconnect and the timer's retries do
     * nothing until a later successful connect clears stopped.
     */
    public void stopConnection() {
        disconnect();
        stopped = true;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Sends text as a 0x50 frame and returns whether it went out; null or empty text returns false
     * at once. Afterwards, whatever the text result, it sends the push token (0x45) when one
     * exists and differs from the last one sent.
     */
    public synchronized boolean sendText(String msg) {
        boolean sucsess = false;
        if (msg == null || msg.equals("")) return sucsess;

        payload = msg;
        sucsess = sendCommand(0x50) == 0;

        String token = PushNotifier.pushToken;
        String sentToken = PushNotifier.sentPushToken;

        if (token != null && !token.isEmpty()) {
            if (sentToken.isEmpty() ||
                    (!sentToken.isEmpty() && !token.equals(sentToken))) {
                sendCommand(0x45);
            }
        }

        return sucsess;
    }

    public void setConnecting(boolean value) {
        connecting = value;
    }

    /**
     * Each pass of the outer loop waits for a wake request, connects, reads frames until failure
     * or stop, then cleans up; the loop ends only once shutdown sets stopRequested.
     */
    @Override
    public void run() {
        startTime = System.currentTimeMillis();

        PingTask pingTask = new PingTask();
        timer = new Timer();
        // The ping timer starts with the thread, whether or not a connection exists, and keeps
        // ticking across reconnects.
        timer.schedule(pingTask, pingPeriod, pingPeriod);
        while (!stopRequested) {
            try {
                synchronized (lock) {
                    // Skipping the wait while wakePending is set keeps a wakeUp issued earlier
                    // from being lost; an interrupted wait still goes on to connect.
                    if (!isConnecting() && !wakePending) {
                        try {
                            logIfNotEmpty("wait con");
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    wakePending = false;
                }

                setConnecting(true);

                if (stopRequested)
                    break;

                // Progress 3 is reported before connecting, 2 once the streams are open and 4 when
                // the session ends.
                if (callback != null) {
                    callback.updateProgress(3);
                }

                logIfNotEmpty("Connect: " + host + ":" + port);
                if (ServiceConnector.debugMode) {
                    deadline = System.currentTimeMillis() + 1873927843L;
                }

                socket = new Socket(host, port);
                rawIn = socket.getInputStream();
                dataIn = new DataInputStream(rawIn);
                rawOut = socket.getOutputStream();

                buffer = new ByteArrayOutputStream();
                out = new DataOutputStream(buffer);
                connected = true;
                stopped = false;
                setConnecting(false);

                if (callback != null) {
                    callback.updateProgress(2);
                }

                step = 10;
                while (connected) {
                    step = 20;
                    if (dataIn == null || !connected)
                        break;

                    byte start = dataIn.readByte();
                    step = 30;
                    // Bytes outside a frame are skipped one at a time until a start marker
                    // appears.
                    if (start != startMarker) {
                        logIfNotEmpty("ERR! Don't finded start f pak. Scip");
                        continue;
                    }

                    command = dataIn.readByte();
                    payloadLength = dataIn.readChar();
                    flags = dataIn.readByte();
                    step = 40;

                    logIfNotEmpty("Pak command=" + command);
                    int result = 0;
                    String text = "";

                    switch (command) {
                        // 0x0A is header-only, so nothing beyond the flags byte is consumed.
                        case 0x0A:
                            // nothing more is read for this command
                            continue;
                        case 0x11:
                            // Flags 1 is the short reply with one result byte and flags 2 carries
                            // fields parsed by readLoginReply; any other flags leave result 0,
                            // which counts as a failed login.
                            if (flags == 1) {
                                result = dataIn.readByte();
                                if (!checkEndMarker()) continue;
                            } else if (flags == 2) {
                                result = readLoginReply();
                            }

                            if (result == 1) {
                                log("Login OK.");

                                this.loggedIn = true;
                                // Result 1 enables other commands, and the 0x16 frame sent first
                                // also clears firstPing so missed pings can count.
                                sendCommand(0x16);

                                // When no token has been sent and a title is set, a token is
                                // requested from the activity, and a token already present is sent
                                // at once.
                                if (PushNotifier.sentPushToken.isEmpty() && !PushNotifier.pushTitle.equals("")) {
                                    MainActivity mainAct = MainActivity.instance;
                                    if (mainAct != null) {
                                        mainAct.requestPushToken();
                                        PushNotifier.pushEnabled = false;

                                        String token = PushNotifier.pushToken;
                                        if (token != null && !token.isEmpty()) {
                                            sendCommand(0x45);
                                        }
                                    }
                                }
                            } else {
                                logIfNotEmpty("ERROR! Login BAD!");
                                // Any other result stops the session: stopped blocks timer
                                // reconnects, and the closed streams end this read loop.
                                stopConnection();
                            }

                            continue;
                        case 0x16:
                            pingAnswered = true;
                            skipPayload();
                            continue;
                        case 0x0C:
                            pingAnswered = true;
                            logIfNotEmpty("response Ping getted.");
                            // An answered ping sets missedPings to -1, pausing miss counting until
                            // the next full ping.
                            missedPings = -1;
                            if (!checkEndMarker()) continue;
                            continue;
                        case 0x10:
                            // The server's 0x10 carries a string logged as CRC32 and, after a
                            // valid end marker, triggers the login frame.
                            text = dataIn.readUTF();
                            logIfNotEmpty("CRC32: " + text);
                            if (!checkEndMarker()) continue;
                            log("log");
                            sendCommand(0x11);
                            log("send 17");
                            continue;
                        case 0x50:
                            readMessage();
                            continue;
                        default:
                            text = "uncknown format: cmd=" + command;
                            // Unknown commands are skipped by their declared length; the byte
                            // after them is then scanned past by the start-marker check.
                            dataIn.skipBytes(payloadLength);
                            logIfNotEmpty(text);
                            step = 50;
                    }
                }
            } catch (IOException e) {
                log("Unexpected I/O error. " + e.toString());
            } catch (Exception e) {
                log("Exception occurred. " + e.toString());
            } finally {
                // Every exit from a session, including a failed connect, closes the streams and
                // resets the connection flags before the outer loop waits again.
                disconnect();
                setConnecting(false);
                if (callback != null) {
                    callback.updateProgress(4);
                }
            }
        }
    }

    /**
     * Does nothing once stopped. Order matters: disconnect clears wakePending, so the wake is
     * raised only after it, and the 2 s pause spaces out attempts.
     */
    public void reconnect() {
        if (stopped)
            return;

        disconnect();
        pause(2000);
        wakeUp();
    }

    /**
     * Cancels the ping timer, sets stopRequested and wakes run so it can leave its wait;
     * disconnect then closes the socket, which ends a blocked read with an exception.
     */
    public void shutdown() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
            }
            stopRequested = true;
            lock.notify();
        }

        disconnect();
        callback = null;
    }

    /**
     * Setting wakePending before notify keeps the request even if run is not yet waiting; it is
     * discarded only if closeStreams runs after it.
     */
    public void wakeUp() {
        logIfNotEmpty("connTh: con");
        synchronized (lock) {
            wakePending = true;
            lock.notify();
        }
    }
}
