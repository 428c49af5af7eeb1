/*
 * Keeps one client socket connection to a fixed host and port open on its own thread. Every
 * message is framed as a packet: a start byte, a command byte, a two-byte length, a flags byte,
 * the fields, and an end byte. run() waits on connectLock until notifyConnect() wakes it, opens
 * the socket, and then reads and dispatches packets until the stream fails or closing is set. The
 * server's command 16 is answered with a login (17), and a successful login result triggers 22 and
 * possibly a push token (69). sendPacket() builds each outgoing packet in a memory buffer and
 * writes it in one go. A Timer-driven PingTask shares pingCounter, missedPings and pingAnswered
 * with the reader thread to decide when to ping, when to count a missed reply and when to
 * reconnect.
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
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import ru.peltevex.driver.MainActivity;

/**
 * Подключение к серверу через socket с обменом PAK-пакетами. Класс в своём потоке устанавливает соединение,
 * по таймеру проверяет его пингом и при необходимости переподключается (если это разрешено).
 */
public class PakConnection implements Runnable {

    // Начальный байт PAKа
    public static byte START_BYTE = (byte) 0xFF;
    // Конечный байт PAKа
    public static byte END_BYTE = (byte) 0xFE;
    // Конец поля
    public static byte FIELD_END_BYTE = (byte) 0xFD;

    /** Период таймера для определения соединения. */
    private static long pingPeriod = 10000L; // 1 раз в 10 сек.

    /**
     * Shared by all instances and used only by randomString, which builds the short log tags.
     */
    private static SecureRandom random = new SecureRandom();



    // Таймер для проверки состояния и переустановки соединения(если необходимо)
    private Timer pingTimer = null;
    // Задача таймера
    private PingTask pingTask = null;
    // Счётчик состояния Ping
    private int pingCounter = 0;

    // Откат пинга
    private static int PING_RESET = 2;
    // Лимит до которого происходит инкремент счётчика пинга
    int pingLimit = 7;
    // Бфер счётчика дл ясравнении со след. значением
    private int lastPingCounter = -1;
    // Флаг, показывающий, что соединение закрывается
    protected volatile boolean closing;

    // Флаг, запрещающий устанавливать соединение(даже если "возможно переподключение")
    private boolean connectionDisabled = false;
    // Объект для синхронизации состояния соединения
    private final Object connectLock = new Object();
    // Объект для синхронизации счётчика пинга
    private final Object counterLock = new Object();



    // Флаг завершения работы потока
    private boolean terminated = false;
    // Флаг запроса на подключение, пришедшего, пока поток не ждал; закрытие соединения его сбрасывает
    private boolean connectPending = false;

    // Включение возможного/выключение возможности переподключения
    private boolean autoReconnect = true;
    // Флаг, показывающий, что ответ на ping был получен
    private boolean pingAnswered = false;
    // Флаг, показывающий, что ping после подключения ещё не отправлялся
    private boolean firstPing = true;

    // Обект буфера входных пакетов
    private InputStream inputStream = null;
    /**
     * Wraps the socket input. Its readChar gives the unsigned 16-bit big-endian sizes used by
     * every parser here. closeStreams sets it to null, and the read loop checks for that.
     */
    private DataInputStream dataIn = null;

    // Обект буфера выходных пакетов
    private OutputStream outputStream = null;
    /**
     * A new socket is created on every pass of the run loop, so a reconnect always means a fresh
     * socket.
     */
    private Socket socket = null;
    /**
     * Writes into buffer, not into the socket. flushBuffer later copies the buffer to outputStream
     * in one write and clears it, so each packet leaves as a whole.
     */
    private DataOutputStream dataOut = null;
    private ByteArrayOutputStream buffer = null;

    // Параметры полученного пака
    private byte command = -1; // Код сообщения
    /**
     * Read from the incoming header as an unsigned char (0..65535). Parsers use it to skip the
     * rest of a packet or the fields they do not read.
     */
    private int payloadLength = 0; // Длина посылки
    /**
     * The byte that follows the length in every incoming header. For command 17 it picks the
     * result format: 1 means a single result byte follows, and 2 means a field-coded result that
     * readLoginResult parses.
     */
    private int flags = 0x00; // Флаги формата

    // Значение, отправляемое в пакете ping (команда 12)
    public int pingMode = 2;

    // Счётчик отправленных ping без ответа (-1 - ответ получен)
    private int missedPings = -1;

    /**
     * Set from the UTF string in a command 16 packet and then only logged.
     */
    public String crc32 = ""; // CRC32, полученный от сервера
    // Текст, отправляемый сообщением (команда 80)
    private String payload = "";
    public boolean login_ok = false;
    /**
     * Updated at each step of the read loop and included in the IOException log line, to show
     * where reading stopped.
     */
    private String stage = "m0";
    //объект листенера сервиса
    private ServiceConnector listener = null;

    // сравнительное время, для отладочного режима
    private long deadline = -1;
    /**
     * Replaced in the constructor by "T" plus two random characters. It prefixes every log line
     * and is also placed in field 6 of the login packet.
     */
    private String logTag = "T..";

    // Пары {порог пропущенных ping, лимит счётчика}
    private int[][] pingSchedule = new int[][]{
            {2, 6},
            {3, 7},
            {4, 7},
            {5, 8},
            {6, 9},
    };

    /**
     * host and port are fixed at construction, and every reconnect reuses them.
     */
    private String host;
    private int port;

    // Конструктор: листенер сервиса, хост и порт сервера
    public PakConnection(ServiceConnector listener, String host, int port) {
        // When listener is null the field stays null. Guarded callbacks such as updateProgress,
        // showMessage and logging are then skipped.
        if (listener != null)
            this.listener = listener;
        this.host = host;
        this.port = port;
        // Two characters drawn from 62 alphanumerics, giving a tag such as "T7k".
        logTag = "T" + randomString(2);
    }

    /**
     * Returns the same static flag that run() checks before setting deadline on each connect.
     */
    public static boolean isDebugBuild() {
        return ServiceConnector.debugMode;
    }

    /**
     * Steps the counter by one until it reaches pingLimit, then wraps it to PING_RESET, and stores
     * the old value in lastPingCounter each time. With a limit of 7 the sequence is
     * 2,3,4,5,6,7,2,… and the wrap leaves lastPingCounter at 7, which PingTask uses to tell a wrap
     * from a normal step.
     */
    private void advancePingCounter() {
        synchronized (counterLock) {
            if (pingCounter >= pingLimit) {
                lastPingCounter = pingCounter;
                pingCounter = PING_RESET;
            } else {
                lastPingCounter = pingCounter;
                pingCounter++;
            }
        }
    }

    /**
     * Gives the size writeUTF produces: the encoded bytes plus a two-byte length prefix. For
     * example, "abc" gives 5. The outgoing field sizes in sendPacket are built from this value.
     */
    private int utfFieldLength(String value) {
        try {
            return value.getBytes("UTF-8").length + 2;
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
    }

    /**
     * Parses the body of command 80; run has already consumed the header and the flags. It reads
     * one field header (a code byte and a two-byte size), reads the string if the code is 1 or
     * otherwise skips size bytes, then skips the remaining fields and checks the end byte. It
     * returns 0 or -1, and run ignores the result.
     */
    private int readMessagePacket() {
        try {
            char fieldSize = 0;
            String message = "";

            byte fieldCode = dataIn.readByte();
            fieldSize = dataIn.readChar();
            if (fieldCode == 1) {
                message = dataIn.readUTF();
            } else {
                dataIn.skipBytes(fieldSize);
            }
            // The first field took 3 header bytes plus its body. For example, payloadLength 20
            // with fieldSize 10 leaves skipFields(7).
            skipFields(payloadLength - (fieldSize + 3));

            // When the end byte is wrong the message is not shown, and the read loop then drops
            // bytes until it finds the next start byte.
            if (checkEndMarker() == false)
                return -1;
            // message starts as "" and readUTF never returns null. A packet whose first field code
            // is not 1 therefore still calls showMessage, with an empty string.
            if (message != null)
                if (listener != null)
                    listener.showMessage(message);
        } catch (IOException ex) {
            logIfNotEmpty("errParseJn: " + ex.toString());
            return -1;
        }
        return 0;
    }

    /**
     * Used when the command 17 flags equal 2. Field code 1 carries a result byte and then a UTF
     * string. Any other code leaves the result at 0, which run treats as a failed login. It
     * returns -1 on a read error or a missing end byte.
     */
    private int readLoginResult() {
        try {
            char fieldSize = 0;
            byte result = 0;
            String crc = "";
            byte fieldCode = dataIn.readByte();
            fieldSize = dataIn.readChar();
            if (fieldCode == 1) {
                result = dataIn.readByte();
                crc = dataIn.readUTF();
            } else {
                dataIn.skipBytes(fieldSize);
            }
            skipFields(payloadLength - (fieldSize + 3));
            if (checkEndMarker() == false)
                return -1;
            if (crc != null && !crc.equals("")) {
                // run checks pushTitle after login, and a push token is requested only when it is
                // non-empty.
                PushNotifier.pushTitle = crc;
            }
            return result;
        } catch (IOException ex) {
            logIfNotEmpty(ex.getMessage());
            return -1;
        }
    }

    /**
     * Drops the whole command 22 payload using payloadLength and then requires the end byte.
     */
    private int skipNatState() {
        try {
            logIfNotEmpty("skip nat state!");
            dataIn.skipBytes(payloadLength);
            if (checkEndMarker() == false) {
                return -1;
            }
        } catch (IOException ex) {
            logIfNotEmpty("err st:" + ex.toString());
            return -1;
        }
        return 0;
    }

    /**
     * Filters out null or empty text, which ex.getMessage() can return, before calling log.
     */
    private void logIfNotEmpty(String msg) {
        if (msg == null || msg.equals("")) return;
        log(msg);
    }

    //region Util
    private String randomString(int length) {
        // Picks length characters at random from 62 alphanumerics and returns "???" if anything
        // throws.
        try {
            char[] values = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                int index = random.nextInt(values.length);
                sb.append(values[index]);
            }
            return sb.toString();
        } catch (Exception ex) {
            return "???";
        }
    }
    //endregion

    private boolean checkEndMarker() throws IOException {
        // Consumes exactly one byte whether or not it matches. On a mismatch the callers return or
        // continue, and the run loop resynchronises on the next start byte.
        byte actual = dataIn.readByte();
        if (actual != END_BYTE) {
            logIfNotEmpty("Err! Don't finded end f pak.");
            return false;
        }
        return true;
    }

    // Пропуск оставшихся полей пака до маркера конца поля
    private void skipFields(int len) throws IOException {
        // Each field is a tag byte, a two-byte size and a body, so size+3 is subtracted per field.
        // The loop stops when the budget reaches zero or below, or when the tag read is
        // FIELD_END_BYTE, which is consumed. A non-positive len reads nothing.
        int remaining = len;
        while (remaining > 0) {
            byte tag = dataIn.readByte();
            if (tag == FIELD_END_BYTE)
                break;
            char size = dataIn.readChar();
            dataIn.skipBytes(size);
            remaining -= (size + 3);
        }
    }

    /**
     * Called after every sent packet other than 12 and 22. Example: with the counter at 5 it sets
     * last=5 and counter=2. On the next tick neither 2==5+1 nor (2==PING_RESET and 5>=limit)
     * holds, so PingTask skips its missed-ping check once.
     */
    private void resetPing() {
        synchronized (counterLock) {
            lastPingCounter = pingCounter;
            pingCounter = PING_RESET;
        }
    }

    private final void writeEndMarker() throws IOException {
        dataOut.writeByte(END_BYTE);
    }

    private void writeStartMarker() throws IOException {
        dataOut.writeByte(START_BYTE);
    }

    /**
     * Returns 0 only while connected. Otherwise it starts a reconnect (which sleeps 2 s on the
     * calling thread) or a disconnect, unless the connection is disabled, and returns -1 so
     * sendPacket drops the packet.
     */
    private int ensureConnected() {
        if (!connected) {
            if (!connectionDisabled) {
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

    /**
     * The length field is written as 0, yet one value byte follows it. Example: a ping with
     * pingMode 2 goes out as FF 0C 00 00 02 FE.
     */
    private void sendCommand(int code, int value) throws IOException {
        writeStartMarker();
        dataOut.writeByte(code);
        dataOut.writeChar(0);
        dataOut.writeByte(value);
        writeEndMarker();
        flushBuffer();
    }

    /**
     * The outer length counts everything after the flags byte: tag 1 + size 2 + int 4 + UTF prefix
     * 2 + sLen + field end 1 = 10+sLen. The inner field size is 6+sLen. For a token "abc" that
     * gives 13 and 9. A null text is sent as an empty string.
     */
    private void sendMessage(int code, int flags, int messageId, String recipientMessage) throws IOException {
        if (recipientMessage == null) {
            recipientMessage = "";
        }
        int sLen = recipientMessage.getBytes("UTF-8").length;
        writeStartMarker();
        dataOut.writeByte(code);
        dataOut.writeChar(10 + sLen);

        dataOut.writeByte(flags);
        dataOut.writeByte(1);
        dataOut.writeChar(6 + sLen);
        dataOut.writeInt(messageId);
        dataOut.writeUTF(recipientMessage);
        dataOut.writeByte(FIELD_END_BYTE);
        writeEndMarker();
        flushBuffer();
    }

    /**
     * Forwards only when a listener is set, so logging stops once shutdown clears the listener.
     */
    private void log(String s) {
        if (s != null && !s.equals(""))
            if (listener != null)
                ServiceConnector.logDebug(logTag + ": " + s);
    }

    /**
     * When there is no output stream (before the first connect or after closeStreams), nothing is
     * written and the built bytes stay in the buffer.
     */
    private void flushBuffer() throws IOException {
        if (outputStream == null)
            return;
        dataOut.flush();
        outputStream.write(buffer.toByteArray());
        outputStream.flush();
        buffer.reset();
    }


    /**
     * Set true by run after the streams open and false by closeStreams. The timer thread and the
     * senders read it as well as the reader thread.
     */
    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    /**
     * True from the moment run leaves its wait until the streams are open. While it is true, run
     * skips the wait.
     */
    private boolean connecting = false;

    public boolean isConnecting() {
        return connecting;
    }

    /// Отправка сообщения
    public synchronized boolean sendText(String text) {
        // sendPacket(80) reads its text from the payload field, so the text is stored there first.
        // The return value reflects only the 80 packet. A failed or skipped 69 push does not
        // change it.
        boolean sent = false;
        if (text == null || text.equals(""))
            return false;
        payload = text;
        if (sendPacket(80) == 0) {
            sent = true;
        }
        //запрос пуш-сообщения, если оно еще не запрашивалось или последнее сообщение изменилось
        String token = PushNotifier.pushToken;
        String sentToken = PushNotifier.sentPushToken;
        if (token != null && !token.isEmpty()
                && (sentToken.isEmpty() || (!sentToken.isEmpty() && !token.equals(sentToken))))
            sendPacket(69);
        return sent;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Set true only by a login result of 1 and cleared by closeStreams. While it is false,
     * sendPacket rejects every command except 17 with -2.
     */
    public boolean registered = false;


    /**
     * Synchronized together with sendText so that packets from the app, the reader thread (17, 22,
     * 69) and the timer (12) never interleave in the shared buffer. It returns 0 when the packet
     * is written, -1 when not connected or on an error, and -2 before login. Every command except
     * 12 and 22 ends with resetPing, whether it succeeds or fails.
     */
    public synchronized int sendPacket(int command) {
        if (ensureConnected() != 0) {
            return -1;
        }
        if (!registered && command != 17) {
            // до успешного логина разрешена только авторизация
            return -2;
        }
        try {
            switch (command) {
                case 17: // авторизация
                    String user = listener.getDetails();
                    String pass = listener.getUserId();

                    // deadline is positive only if run set it on a connect while
                    // ServiceConnector.debugMode was on.
                    boolean debugMode = deadline > 0;

                    if (user == null) {
                        logIfNotEmpty("ERR! User string is BAD!");
                        disconnect();
                        logIfNotEmpty("Пустое поле ввода позывного");
                        // command is always 17 in this branch, so resetPing always runs before -1
                        // is returned.
                        if (command != 12 && command != 22)
                            resetPing();
                        return -1;
                    }

                    if (pass == null) {
                        logIfNotEmpty("ERR! Password string is BAD!");
                        disconnect();
                        logIfNotEmpty("Пустое поле ввода пароля");
                        if (command != 12 && command != 22)
                            resetPing();
                        return -1;
                    }

                    // The field 1 body holds two writeUTF strings, each with a 2-byte prefix,
                    // hence +4. For example, user "ab" and pass "xyz" give psize 9.
                    int user_size = user.getBytes("UTF-8").length;
                    int pass_size = pass.getBytes("UTF-8").length;
                    int psize = user_size + pass_size + 4;

                    // Joins the connection tag and ServerConfig.serverPort, for example "|T7k|"
                    // followed by the port number.
                    String serviceVersion = "|" + logTag + "|" + ServerConfig.serverPort;

                    String versionName = "";
                    if (listener != null)
                        versionName = listener.getVersionName();

                    // Joins four Build properties, separated by "||".
                    String devName = Build.DEVICE + "||" + Build.MODEL + "||" + Build.USER + "||" + Build.VERSION.RELEASE;

                    writeStartMarker();
                    dataOut.writeByte(command);
                    // The length excludes the flags byte written next, as in sendMessage. It adds
                    // field 1 (3+psize), field 2 (5), field 3 (3+utf), field 4 (4), field 5
                    // (3+utf), field 6 (3+utf) and the final field end byte (1). That is why
                    // psize+8 covers fields 1 and 2.
                    dataOut.writeChar(psize + 8 + (utfFieldLength(versionName) + 3) + 4 + (utfFieldLength(devName) + 3) + (utfFieldLength(serviceVersion) + 3) + 1);

                    // Поле 1: логин и пароль
                    dataOut.writeByte(3);
                    // The byte 3 just written is the flags byte. This byte is the code for field
                    // 1.
                    dataOut.writeByte(1);
                    dataOut.writeChar(psize);

                    dataOut.writeUTF(user);
                    dataOut.writeUTF(pass);

                    // Поле 2: версия
                    dataOut.writeByte(2);
                    // Field 2 has a size of 2 and carries the char value 1.
                    dataOut.writeChar(2);
                    dataOut.writeChar(1);

                    // Поле 3: строка от листенера
                    dataOut.writeByte(3);
                    dataOut.writeChar(utfFieldLength(versionName));

                    dataOut.writeUTF(versionName);

                    // Поле 4: признак отладочного режима
                    dataOut.writeByte(4);
                    dataOut.writeChar(1);

                    // One of two fixed bytes, selected by debugMode.
                    dataOut.writeByte(debugMode ? 0x2F : 0x0F);

                    // Поле 5: данные устройства
                    dataOut.writeByte(5);
                    dataOut.writeChar(utfFieldLength(devName));
                    dataOut.writeUTF(devName);

                    // Поле 6: тег соединения и порт
                    dataOut.writeByte(6);
                    dataOut.writeChar(utfFieldLength(serviceVersion));
                    dataOut.writeUTF(serviceVersion);

                    // Record end
                    dataOut.writeByte(FIELD_END_BYTE);

                    writeEndMarker();

                    flushBuffer();
                    break;
                case 80: // message
                    // The outer length nsize+6 is tag 1 + size 2 + UTF prefix 2 + nsize + field
                    // end 1. The byte 1 written first is the flags byte. Example: "hi" gives an
                    // outer length of 8 and a field size of 4.
                    int nsize = payload.getBytes("UTF-8").length;
                    writeStartMarker();
                    dataOut.writeByte(command);
                    dataOut.writeChar(nsize + 6);

                    dataOut.writeByte(1);
                    dataOut.writeByte(1);
                    dataOut.writeChar(nsize + 2);

                    dataOut.writeUTF(payload);

                    dataOut.writeByte(FIELD_END_BYTE);
                    writeEndMarker();

                    flushBuffer();
                    break;
                // Like a ping, this clears firstPing, so PingTask starts counting missed replies
                // after a login.
                case 22:
                    sendCommand(command, 1);
                    firstPing = false;
                    break;
                case 12: // ping
                    // Clearing pingAnswered means the timer sees this ping as unanswered until the
                    // reader thread receives a reply with command 12 or 22.
                    sendCommand(command, pingMode);
                    pingAnswered = false;
                    firstPing = false;
                    break;
                case 15:
                    sendCommand(command, 1);
                    break;
                case 69: // push
                    // The token goes out with messageId 0. sentPushToken is updated only when the
                    // write succeeds, because an IOException jumps to the catch first.
                    sendMessage(command, 1, 0, PushNotifier.pushToken);
                    PushNotifier.sentPushToken = PushNotifier.pushToken;
                    break;
                default:
                    // Nothing is sent, yet the method still returns 0 and resets the ping counter.
                    logIfNotEmpty("Uncknown command req: " + command);
                    break;
            }
        } catch (IOException e) {
            // On a write failure the link is rebuilt, or simply closed when autoReconnect is off,
            // and the caller receives -1.
            System.err.println("Err transmit: " + e.getMessage());
            if (autoReconnect) {
                logIfNotEmpty("Reconnecting..");
                reconnect();
            } else {
                disconnect();
            }
            if (command != 12 && command != 22)
                resetPing();
            return -1;
        } catch (Exception e) {
            System.err.println("Common err transmit: " + e.toString());
            if (autoReconnect) {
                logIfNotEmpty("Reconnecting..");
                reconnect();
            } else {
                disconnect();
            }
            if (command != 12 && command != 22)
                resetPing();
            return -1;
        }
        // Any packet other than 12 or 22 moves the counter back to PING_RESET.
        if (command != 12 && command != 22)
            resetPing();
        return 0;
    }

    /**
     * Does nothing while the connection is disabled. Otherwise it closes the link, sleeps 2 s on
     * the caller's thread (the timer, a sender or an error handler) and then wakes run for a new
     * attempt.
     */
    public void reconnect() {
        if (!connectionDisabled) {
            disconnect();
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // Ignore
            }

            notifyConnect();
        }
    }

    /**
     * Cancels the timer and sets terminated under the lock, then notifies, so a waiting run wakes
     * and exits. The disconnect that follows closes the socket, which makes a blocked read fail.
     * The listener is cleared last, which also silences logging.
     */
    public void shutdown() {
        synchronized (connectLock) {
            try {
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
                if (pingTask != null) {
                    pingTask.cancel();
                    pingTask = null;
                }
            } catch (Exception e) {
            }
            terminated = true;
            connectLock.notify();
        }
        disconnect();
        listener = null;
    }

    @Override
    public void run() {
        // The timer is created once per instance even though the loop below repeats. Its first
        // tick comes after one period.
        if (pingTask == null)
            pingTask = new PingTask();
        if (pingTimer == null) {
            pingTimer = new Timer();
            pingTimer.schedule(pingTask, pingPeriod, pingPeriod);
        }
        // Each pass is one connection: wait, connect, read until failure or close, then disconnect
        // in finally.
        while (!terminated) {
            try {
                synchronized (connectLock) {
                    // It waits only when no attempt is already flagged as connecting and no
                    // notifyConnect arrived while it was busy. Clearing connectPending afterwards
                    // means one request leads to one attempt. An interrupt also lets it proceed.
                    if (!isConnecting() && !connectPending) {
                        try {
                            logIfNotEmpty("wait con");
                            connectLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    connectPending = false;
                }

                setConnecting(true);
                // Checked after waking, so the notify from shutdown ends the loop without
                // connecting.
                if (terminated) {
                    break;
                }

                if (listener != null)
                    listener.updateProgress(3);

                logIfNotEmpty("Connect: " + host + ":" + port);

                if (ServiceConnector.debugMode) {
                    // Makes deadline positive, which the login packet uses only as a true/false
                    // test.
                    deadline = System.currentTimeMillis() + 1873927843L;
                }

                // Blocks until connected or failed. A failure goes to the IOException catch and
                // the finally disconnect, and the loop then waits again.
                socket = new Socket(host, port);

                inputStream = socket.getInputStream();
                dataIn = new DataInputStream(inputStream);

                outputStream = socket.getOutputStream();
                buffer = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(buffer);

                // Resetting closing lets the read loop run. A successful open also clears
                // connectionDisabled, which a failed login had set.
                closing = false;

                connectionDisabled = false;

                this.connected = true;

                setConnecting(false);

                if (listener != null)
                    listener.updateProgress(2);

                stage = "m10";

                // Every byte that is not START_BYTE is dropped one at a time, which resynchronises
                // after a bad packet. Each case must consume its own body and end byte.
                while (!closing) {
                    stage = "m20";
                    if (dataIn == null || closing) {
                        break;
                    }
                    byte b = dataIn.readByte();
                    stage = "m30";
                    if (b != START_BYTE) {
                        logIfNotEmpty("ERR! Don't finded start f pak. Scip");
                        continue;
                    }
                    command = dataIn.readByte();
                    payloadLength = dataIn.readChar();
                    flags = dataIn.readByte();
                    stage = "m40";
                    logIfNotEmpty("Pak command=" + command);
                    switch (command) {
                        // Nothing more is read here. The remaining bytes of this packet are
                        // dropped by the start-byte scan.
                        case 10:
                            break;
                        case 12: // ответ на ping
                            pingAnswered = true;
                            logIfNotEmpty("response Ping getted.");
                            // Setting -1 stops PingTask's missed-ping checks until the next ping
                            // at the counter limit sets it back to 0.
                            missedPings = -1;
                            if (checkEndMarker() == false) {
                                continue;
                            }
                            break;
                        case 22:
                            pingAnswered = true;
                            skipNatState();
                            break;
                        case 80:
                            readMessagePacket();
                            break;
                        case 16:
                            // The body is read as one UTF string with no field header. The login
                            // is then sent from this reader thread.
                            crc32 = dataIn.readUTF();
                            logIfNotEmpty("CRC32: " + crc32);
                            if (checkEndMarker() == false) {
                                continue;
                            }
                            log("log");
                            sendPacket(17);
                            log("send 17");
                            break;
                        case 17: // результат авторизации

                            // flags chooses how the result is encoded. A result of 1 means
                            // success, and any other value, including -1 from a parse error,
                            // counts as failure.
                            int dtype = flags;
                            if (dtype == 1) {
                                dtype = dataIn.readByte();
                                if (checkEndMarker() == false) {
                                    continue;
                                }
                            } else if (dtype == 2) {
                                dtype = readLoginResult();
                            }
                            if (dtype == 1) {
                                log("Login OK.");
                                registered = true;
                                // Sending 22 right away marks the link as active. It does not
                                // reset the ping counter.
                                sendPacket(22);

                                //запрос пуш-сообщения, если оно еще не запрашивалось
                                if (PushNotifier.sentPushToken.isEmpty() && !PushNotifier.pushTitle.equals("")) {
                                    MainActivity activity = MainActivity.instance;
                                    if (activity != null) {
                                        activity.requestPushToken();
                                        PushNotifier.pushEnabled = false;
                                        String token = PushNotifier.pushToken;
                                        if (token != null && !token.isEmpty()) {
                                            sendPacket(69);
                                        }
                                    }
                                }

                            } else {
                                // Disabling blocks reconnect and ensureConnected. Only a direct
                                // notifyConnect followed by a successful socket open clears the
                                // flag again.
                                logIfNotEmpty("ERROR! Login BAD!");
                                disconnect();
                                disableConnection();
                            }
                            break;
                        default:
                            String err = "uncknown format: cmd=" + command;
                            // The body is skipped by its length. The end byte that remains is then
                            // dropped by the start-byte scan.
                            dataIn.skipBytes(payloadLength);
                            logIfNotEmpty(err);
                            stage = "m50";
                            break;
                    }
                }
            } catch (NullPointerException e) {
                // When another thread set closing, the failure is expected and is not logged.
                // closing is reset either way.
                if (!closing) {
                    setConnecting(false);
                    logIfNotEmpty("Соединение не установлено!; pk=" + command);
                }
                closing = false;
            } catch (IOException e) {
                if (!closing) {
                    logIfNotEmpty("Err: " + e.toString() + ", cmd=" + command + ", m:" + stage);
                    e.getMessage();
                }
            } catch (IllegalArgumentException e) {
                setConnecting(false);
                logIfNotEmpty("err: " + e.getMessage());
                e.getMessage();
            } catch (Exception e) {
                setConnecting(false);
                logIfNotEmpty("Error 2: " + e.getMessage());
                e.toString();
            } finally {
                // Every exit from a connection passes through here, so the link is closed and
                // progress 4 is reported before the loop waits again.
                disconnect();
                setConnecting(false);
                if (listener != null)
                    listener.updateProgress(4);
            }
        }
    }

    public void closeStreams() {
        // Set before closing the socket, so the reader thread's failing read is treated as a
        // deliberate close. It also clears any pending connect request.
        closing = true;
        synchronized (connectLock) {
            connectPending = false;
        }
        try {
            // Each close sits in its own try, so a failure on one stream does not leave the rest
            // open, and every field is set to null.
            dataIn.close();
        } catch (IOException e) {
            // Ignore
        } finally {
            dataIn = null;
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            // Ignore
        } finally {
            inputStream = null;
        }
        try {
            dataOut.close();
        } catch (IOException e) {
            // Ignore
        } finally {
            dataOut = null;
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            // Ignore
        } finally {
            outputStream = null;
        }
        try {
            socket.close();
        } catch (Exception e) {
            // Ignore
        } finally {
            socket = null;
        }
        // Also clears registered and missedPings, so a new connection must log in again and starts
        // with no missed-ping count.
        this.connected = false;
        registered = false;
        missedPings = -1;
        setConnecting(false);
        Thread.yield();
    }

    /**
     * connectPending keeps a request that arrives while run is busy from being lost. notify wakes
     * the single thread waiting in run.
     */
    public void notifyConnect() {
        logIfNotEmpty("comCon: con");
        synchronized (connectLock) {
            connectPending = true;
            connectLock.notify();
        }
    }

//region Controls

    public void disconnect() {

        // Acts only while connected, so repeated calls do nothing. run's finally also reports
        // progress 4 after each connection.
        try {
            if (connected) {
                System.err.println("Disconnecting");
                closeStreams();
                if (listener != null)
                    listener.updateProgress(4);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    //endregion

    public void disableConnection() {
        // Blocks reconnect and reconnects from ensureConnected, and limits PingTask to advancing
        // the counter between limit pings.
        connectionDisabled = true;
    }

    // TIMER PART
    private class PingTask extends TimerTask {

        /**
         * Has its own "t" tag, separate from the connection tag, for the timer's log lines.
         */
        private String logTag = "t" + randomString(2);
        @Override
        public final void run() {
            try {
                // Row 1 of pingSchedule is applied on every tick, which gives 3 allowed misses and
                // a counter limit of 7.
                int maxMissedPings = 3;
                if (1 < pingSchedule.length) {
                    maxMissedPings = pingSchedule[1][0];
                    pingLimit = pingSchedule[1][1];
                }
                logIfNotEmpty(logTag + " Pass 10 sec. timerPingTicket=" + pingCounter);
                // на нечётных тиках переподключение, если соединения нет
                if (pingCounter % 2 == 1) {
                    if (!isConnected() && autoReconnect) {
                        if (isConnecting()) {
                            logIfNotEmpty("autoReconnect during in connecting");
                        }
                        reconnect();
                    }
                }
                // At the limit a mode 2 ping is sent and missedPings starts at 0. The counter then
                // wraps to 2 with last=7, so the next tick runs the check.
                if (pingCounter >= pingLimit) {
                    pingAnswered = false;
                    if (isConnected()) {
                        pingMode = 2;
                        sendPacket(12);
                        missedPings = 0;
                    }
                    advancePingCounter();
                    return;
                }
                if (connectionDisabled) {
                    advancePingCounter();
                    return;
                }
                // True after a normal step or a wrap, and false once after resetPing (see
                // resetPing).
                if ((pingCounter == PING_RESET && lastPingCounter >= pingLimit) ||
                        pingCounter == (lastPingCounter + 1)) {
                    // -1 means a reply arrived or no counting has started. With a maximum of 3,
                    // only the values 0 to 3 are checked.
                    if (missedPings >= 0 && missedPings < (maxMissedPings + 1)) {
                        if (pingAnswered) {
                            logIfNotEmpty(logTag + " Ping was readed. COME");
                        } else {
                            logIfNotEmpty(logTag + " Ping was readed. NO");
                        }
                        // Trace with no replies: limit ping (missed 0), then mode 1 pings at
                        // counters 2, 3 and 4 (missed 1, 2, 3). At counter 5 missed equals 3, so
                        // the link is dropped or rebuilt.
                        if (!pingAnswered) {
                            if (!firstPing) {
                                if (missedPings == maxMissedPings) {
                                    logIfNotEmpty(logTag + "connection is break.");
                                    if (autoReconnect) {
                                        logIfNotEmpty(logTag + "Reconnecting.");
                                        reconnect();
                                    } else {
                                        disconnect();
                                    }
                                } else {
                                    pingMode = 1;
                                    sendPacket(12);
                                }
                                missedPings++;
                            }
                        }
                    }
                }
                // The counter advances on every tick that does not return earlier, so the sequence
                // keeps moving even while disconnected.
                advancePingCounter();
            } catch (Exception e) {
                // Игнорируем...
            }
        }
    }
}
