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
    private static long pingPeriod = (long) 10000L; // 1 раз в 10 сек.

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
    private boolean pingTimerRecieved = false;
    // Флаг, показывающий, что ping после подключения ещё не отправлялся
    private boolean firstPing = true;

    // Обект буфера входных пакетов
    private InputStream inputStream = null;
    private DataInputStream dataIn = null;

    // Обект буфера выходных пакетов
    private OutputStream outputStream = null;
    private Socket socket = null;
    private DataOutputStream dataOut = null;
    private ByteArrayOutputStream buffer = null;

    // Параметры полученного пака
    private byte command = -1; // Код сообщения
    private int payloadLength = 0; // Длина посылки
    private int flags = 0x00; // Флаги формата

    // Значение, отправляемое в пакете ping (команда 12)
    public int pingMode = 2;

    // Счётчик отправленных ping без ответа (-1 - ответ получен)
    private int missedPings = -1;

    public String crc32 = ""; // CRC32, полученный от сервера
    // Имя для регистрации в сети (команда 80)
    private String regName = "";
    public boolean login_ok = false;
    private String stage = "m0";
    //объект листенера сервиса
    private ServiceConnector listener = null;

    // сравнительное время, для отладочного режима
    private long work_d = -1;
    private String logTag = "T..";

    // Пары {порог пропущенных ping, лимит счётчика}
    private int[][] ticCount = new int[][]{
            {2, 6},
            {3, 7},
            {4, 7},
            {5, 8},
            {6, 9},
    };

    private String host;
    private int port;

    // Конструктор: листенер сервиса, хост и порт сервера
    public PakConnection(ServiceConnector _la, String _h, int _p) {
        if (_la != null)
            listener = _la;
        host = _h;
        port = _p;
        logTag = "T" + randomString(2);
    }

    public static boolean isDebugBuild() {
        return ServiceConnector.initialized;
    }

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

    private int utf8Length(String value) {
        String res = value;
        try {
            return res.getBytes("UTF-8").length + 2;
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
    }

    private int readMessagePacket() {
        try {
            char textLen = 0;
            String message = "";

            byte careg = dataIn.readByte();
            textLen = dataIn.readChar();
            if (careg == 1) {
                message = dataIn.readUTF();
            } else {
                dataIn.skipBytes((int) (textLen));
            }
            int sFldCode = textLen + 3;
            int dLength = payloadLength - sFldCode;
            skipFields(dLength);

            if (checkEndMarker() == false)
                return -1;
            if (message != null)
                if (listener != null)
                    listener.showMessage(message);
        } catch (IOException ex) {
            logIfNotEmpty("errParseJn: " + ex.toString());
            return -1;
        }
        return 0;
    }

    private int readLoginResult() {
        try {
            char textLen = 0;
            byte result = 0;
            String crc = "";
            byte careg = dataIn.readByte();
            textLen = dataIn.readChar();
            if (careg == 1) {
                result = dataIn.readByte();
                crc = dataIn.readUTF();
            } else {
                dataIn.skipBytes((int) (textLen));
            }
            int sFldCode = textLen + 3;
            int dLength = payloadLength - sFldCode;
            skipFields(dLength);
            if (checkEndMarker() == false)
                return -1;
            if (crc != null && !crc.equals("")) {
                PushNotifier.pushTitle = crc;
            }
            return (int) result;
        } catch (IOException ex) {
            logIfNotEmpty(ex.getMessage());
            return -1;
        }
    }

    private int skipNatState() {
        try {
            logIfNotEmpty("skip nat state!");
            dataIn.skipBytes((int) (payloadLength));
            if (checkEndMarker() == false) {
                return -1;
            }
        } catch (IOException ex) {
            logIfNotEmpty("err st:" + ex.toString());
            return -1;
        }
        return 0;
    }

    private void logIfNotEmpty(String msg) {
        if (msg == null || msg.equals("")) return;
        log(msg);
    }

    //region Util
    private String randomString(int length) {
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
        byte readed = dataIn.readByte();
        if (readed != END_BYTE) {
            logIfNotEmpty("Err! Don't finded end f pak.");
            return false;
        }
        return true;
    }

    // Пропуск оставшихся полей пака до маркера конца поля
    private void skipFields(int len) throws IOException {
        int readed = len;
        while (readed > 0) {
            byte cd = dataIn.readByte();
            if (cd == FIELD_END_BYTE)
                break;
            char sz = dataIn.readChar();
            dataIn.skipBytes((int) sz);
            readed -= (sz + 3);
        }
    }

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

    private void sendCommand(int code, int value) throws IOException {
        writeStartMarker();
        dataOut.writeByte(code);
        dataOut.writeChar((char) (0));
        dataOut.writeByte(value);
        writeEndMarker();
        flushBuffer();
    }

    private void sendMessage(int code, int fType, int messageId, String recipientMessage) throws IOException {
        if (recipientMessage == null) {
            recipientMessage = "";
        }
        int sLen = recipientMessage.getBytes("UTF-8").length;
        writeStartMarker();
        dataOut.writeByte(code);
        dataOut.writeChar((char) (10 + sLen));

        dataOut.writeByte(fType);
        dataOut.writeByte(1);
        dataOut.writeChar((char) (6 + sLen));
        dataOut.writeInt(messageId);
        dataOut.writeUTF(recipientMessage);
        dataOut.writeByte(FIELD_END_BYTE);
        writeEndMarker();
        flushBuffer();
    }

    private void log(String s) {
        if (s != null && !s.equals(""))
            if (listener != null)
                ServiceConnector.logDebug(logTag + ": " + s);
    }

    private void flushBuffer() throws IOException {
        if (outputStream == null)
            return;
        dataOut.flush();
        byte[] bytes = buffer.toByteArray();
        outputStream.write(bytes);
        outputStream.flush();
        buffer.reset();
    }


    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    private boolean connecting = false;

    public boolean isConnecting() {
        return connecting;
    }

    /// Регистрация в сети
    public synchronized boolean login(String crc) {
        boolean registeredOk = false;
        if (crc == null || crc.equals(""))
            return false;
        regName = crc;
        // send login command
        if (sendPacket(80) == 0) {
            registeredOk = true;
        }
        //запрос пуш-сообщения, если оно еще не запрашивалось или последнее сообщение изменилось
        String lastPopMsg = PushNotifier.pushMessage;
        String lastPrmMsg = PushNotifier.pushParam;
        if (lastPopMsg != null && !lastPopMsg.isEmpty()
                && (lastPrmMsg.isEmpty() || (!lastPrmMsg.isEmpty() && !lastPopMsg.equals(lastPrmMsg))))
            sendPacket(69);
        return registeredOk;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean registered = false;


    public synchronized int sendPacket(int command) {
        int ctm = ensureConnected();
        if (ctm != 0) {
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
                    String pass = listener.getStatus();

                    boolean ded = (work_d > 0 ? true : false);

                    if (user == null) {
                        logIfNotEmpty("ERR! User string is BAD!");
                        disconnect();
                        logIfNotEmpty("Пустое поле ввода позывного");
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

                    int user_size = user.getBytes("UTF-8").length;
                    int pass_size = pass.getBytes("UTF-8").length;
                    int psize = user_size + pass_size + 4;

                    String serviceVersion = "|" + logTag + "|" + ServerConfig.serverPort;

                    String desc = "";
                    if (listener != null)
                        desc = listener.getHost();

                    String devName = Build.DEVICE + "||" + Build.MODEL + "||" + Build.USER + "||" + Build.VERSION.RELEASE;

                    writeStartMarker();
                    dataOut.writeByte(command);
                    dataOut.writeChar((char) (psize + 8 + (utf8Length(desc) + 3) + 4 + (utf8Length(devName) + 3) + (utf8Length(serviceVersion) + 3) + 1));

                    // Поле 1: логин и пароль
                    dataOut.writeByte(3);
                    dataOut.writeByte(1);
                    dataOut.writeChar((char) (psize));

                    dataOut.writeUTF(user);
                    dataOut.writeUTF(pass);

                    // Поле 2: версия
                    dataOut.writeByte(2);
                    dataOut.writeChar((char) 2);
                    dataOut.writeChar((char) (1));

                    // Поле 3: строка от листенера
                    dataOut.writeByte(3);
                    dataOut.writeChar((char) (utf8Length(desc)));

                    dataOut.writeUTF(desc);

                    // Поле 4: признак отладочного режима
                    dataOut.writeByte(4);
                    dataOut.writeChar((char) 1);

                    byte lap = (byte) (ded ? 0x2F : 0x0F);
                    dataOut.writeByte(lap);

                    // Поле 5: данные устройства
                    dataOut.writeByte(5);
                    dataOut.writeChar((char) (utf8Length(devName)));
                    dataOut.writeUTF(devName);

                    // Поле 6: тег соединения и порт
                    dataOut.writeByte(6);
                    dataOut.writeChar((char) (utf8Length(serviceVersion)));
                    dataOut.writeUTF(serviceVersion);

                    // Record end
                    dataOut.writeByte(FIELD_END_BYTE);

                    writeEndMarker();

                    flushBuffer();
                    break;
                case 80: // Register on network (reg.)
                    int nsize = regName.getBytes("UTF-8").length;
                    writeStartMarker();
                    dataOut.writeByte(command);
                    dataOut.writeChar((char) (nsize + 6));

                    dataOut.writeByte(1);
                    dataOut.writeByte(1); // NAME
                    dataOut.writeChar((char) (nsize + 2));

                    dataOut.writeUTF(regName);

                    dataOut.writeByte(FIELD_END_BYTE);
                    writeEndMarker();

                    flushBuffer();
                    break;
                case 22:
                    sendCommand(command, 1);
                    firstPing = false;
                    break;
                case 12: // ping
                    sendCommand(command, pingMode);
                    pingTimerRecieved = false;
                    firstPing = false;
                    break;
                case 15:
                    sendCommand(command, 1);
                    break;
                case 69: // push
                    String msgLastPush = PushNotifier.pushMessage;
                    sendMessage(command, 1, 0, msgLastPush);
                    PushNotifier.pushParam = PushNotifier.pushMessage;
                    break;
                default:
                    logIfNotEmpty("Uncknown command req: " + command);
                    break;
            }
        } catch (IOException e) {
            final String err = e.getMessage();
            System.err.println("Err transmit: " + err);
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
            final String err = e.toString();
            System.err.println("Common err transmit: " + err);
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
        if (command != 12 && command != 22)
            resetPing();
        return 0;
    }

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
        if (pingTask == null)
            pingTask = new PingTask();
        if (pingTimer == null) {
            pingTimer = new Timer();
            pingTimer.schedule(pingTask, pingPeriod, pingPeriod);
        }
        while (!terminated) {
            try {
                synchronized (connectLock) {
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
                if (terminated) {
                    break;
                }

                if (listener != null)
                    listener.updateProgress(3);

                logIfNotEmpty("Connect: " + host + ":" + port);

                boolean isDebug = ServiceConnector.initialized;
                if (isDebug) {
                    work_d = System.currentTimeMillis() + 1873927843L;
                }

                socket = new Socket(host, port);

                inputStream = socket.getInputStream();
                dataIn = new DataInputStream(inputStream);

                outputStream = socket.getOutputStream();
                buffer = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(buffer);

                closing = false;

                connectionDisabled = false;

                this.connected = true;

                setConnecting(false);

                if (listener != null)
                    listener.updateProgress(2);

                stage = "m10";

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
                    payloadLength = (int) dataIn.readChar();
                    flags = dataIn.readByte();
                    stage = "m40";
                    logIfNotEmpty("Pak command=" + command);
                    switch (command) {
                        case 10:
                            break;
                        case 12: // ответ на ping
                            pingTimerRecieved = true;
                            logIfNotEmpty("response Ping getted.");
                            missedPings = -1;
                            if (checkEndMarker() == false) {
                                continue;
                            }
                            break;
                        case 22:
                            pingTimerRecieved = true;
                            skipNatState();
                            break;
                        case 80:
                            readMessagePacket();
                            break;
                        case 16:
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
                                sendPacket(22);

                                //запрос пуш-сообщения, если оно еще не запрашивалось
                                String n = PushNotifier.pushParam;
                                String n2 = PushNotifier.pushTitle;

                                if (n.isEmpty() && !n2.equals("")) {
                                    MainActivity activity = MainActivity.instance;
                                    if (activity != null) {
                                        activity.requestPushToken();
                                        PushNotifier.pushEnabled = false;
                                        String pushMsg = PushNotifier.pushMessage;
                                        if (pushMsg != null && !pushMsg.isEmpty()) {
                                            sendPacket(69);
                                        }
                                    }
                                }

                            } else {
                                logIfNotEmpty("ERROR! Login BAD!");
                                disconnect();
                                disableConnection();
                            }
                            break;
                        default:
                            String err = "uncknown format: cmd=" + command;
                            dataIn.skipBytes(payloadLength);
                            logIfNotEmpty(err);
                            stage = "m50";
                            break;
                    }
                }
            } catch (NullPointerException e) {
                if (!closing) {
                    setConnecting(false);
                    logIfNotEmpty("Соединение не установлено!; pk=" + command);
                }
                closing = false;
            } catch (IOException e) {
                if (!closing) {
                    String err = e.toString();
                    logIfNotEmpty("Err: " + err + ", cmd=" + command + ", m:" + stage);
                    e.getMessage();
                }
            } catch (IllegalArgumentException g) {
                setConnecting(false);
                logIfNotEmpty("err: " + g.getMessage());
                g.getMessage();
            } catch (Exception e) {
                setConnecting(false);
                logIfNotEmpty("Error 2: " + e.getMessage());
                e.toString();
            } finally {
                disconnect();
                setConnecting(false);
                if (listener != null)
                    listener.updateProgress(4);
            }
        }
    }

    public void closeStreams() {
        closing = true;
        synchronized (connectLock) {
            connectPending = false;
        }
        try {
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
        this.connected = false;
        registered = false;
        missedPings = -1;
        setConnecting(false);
        Thread.yield();
    }

    public void notifyConnect() {
        logIfNotEmpty("comCon: con");
        synchronized (connectLock) {
            connectPending = true;
            connectLock.notify();
        }
    }

//region Controls

    public void disconnect() {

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
        connectionDisabled = true;
    }

    // TIMER PART
    private class PingTask extends TimerTask {

        private String logTag = "t" + randomString(2);
        @Override
        public final void run() {
            try {
                int pingCon = 3;
                if (1 < ticCount.length) {
                    pingCon = ticCount[1][0];
                    pingLimit = ticCount[1][1];
                }
                logIfNotEmpty(logTag + " Pass 10 sec. timerPingTicket=" + pingCounter);
                // на нечётных тиках переподключение, если соединения нет
                if (pingCounter % 2 == 1) {
                    boolean conn = isConnected();
                    if (!conn && autoReconnect) {
                        if (isConnecting()) {
                            logIfNotEmpty("autoReconnect during in connecting");
                        }
                        reconnect();
                    }
                }
                if (pingCounter >= pingLimit) {
                    pingTimerRecieved = false;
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
                if ((pingCounter == PING_RESET && lastPingCounter >= pingLimit) ||
                        pingCounter == (lastPingCounter + 1)) {
                    boolean st = (missedPings >= 0);
                    if (st && missedPings < (pingCon + 1)) {
                        if (pingTimerRecieved) {
                            logIfNotEmpty(logTag + " Ping was readed. COME");
                        } else {
                            logIfNotEmpty(logTag + " Ping was readed. NO");
                        }
                        if (!pingTimerRecieved) {
                            if (!firstPing) {
                                if (missedPings == pingCon) {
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
                advancePingCounter();
            } catch (Exception e) {
                // Игнорируем...
            }
        }
    }
}
