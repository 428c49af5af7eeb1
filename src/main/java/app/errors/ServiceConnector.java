/*
 * Routes connection commands either to a PakConnection worker running on its own thread or to
 * KeepAliveService as intents with distinct action strings, chosen by the static mode. The mode,
 * activity and worker thread are static and shared by every instance, while the worker and the
 * connect flag belong to one instance. The expected order is open to create the worker or start
 * the service, then applyState to connect or disconnect, then send, and finally close to tear
 * down.
 */
package app.errors;

import android.content.Intent;

import ru.peltevex.driver.KeepAliveService;
import ru.peltevex.driver.MainActivity;

/**
 *
 * Класс для управления соединением: через отдельный поток (PakConnection)
 * или через службу KeepAliveService, в зависимости от заданного режима работы
 *
 */

public class ServiceConnector {
    /**
     * Each method branches only on these three values, so any other mode makes connect,
     * disconnect, send and close do nothing.
     */
    static public int MODE_SOCKET = 1;//отдельным потоком
    static public int MODE_SERVICE = 2;//через основной класс KeepAliveService
    static public int MODE_SERVICE_ALT = 3;//тоже через KeepAliveService, без передачи хоста
    static public int mode = MODE_SOCKET;//текущий режим работы
    static public int defaultMode = MODE_SOCKET;//режим, с которым открывается connectJ
    public static boolean debugMode = false;

    /**
     * Static, so it is shared across instances and is used for logging, host lookup and forwarding
     * messages.
     */
    public static MainActivity activity;
    /**
     * Holds the last thread started by open; close drops the reference without joining the thread.
     */
    private static Thread workerThread;
    private PakConnection socketWorker = null;
    /**
     * Set only by applyState with fConn true and never reset here; it gates updateProgress.
     */
    private boolean connectRequested = false;


    public ServiceConnector(MainActivity activity) {
        // A null argument keeps the previously stored activity, so a later ServiceConnector(null)
        // reuses it.
        if (activity != null) ServiceConnector.activity = activity;
    }

    /**
     * Инициализация соединения
     * с задержкой
     */
    private void connectWithTimeout(int timeWait) {
        // In socket mode timeWait is ignored; only the service receives it, as the "timewait"
        // extra.
        if (mode == MODE_SOCKET) {
            if (socketWorker != null) {
                socketWorker.notifyConnect();
            }
        } else if (mode == MODE_SERVICE || mode == MODE_SERVICE_ALT) {
            try {
                // Intents are built from MainActivity.instance, not the stored activity, so a null
                // instance throws and is logged by the catch.
                Intent intent = new Intent(MainActivity.instance, KeepAliveService.class); //service
                intent.setPackage(MainActivity.instance.getPackageName());
                intent.setAction("ru.peltevex.driver.action.keep.alive.service.connect");
                intent.putExtra("timewait", timeWait);
                MainActivity.instance.startService(intent);
            } catch (Exception e) {
                logDebug("err conM! " + e.toString());
            }
        }
    }

    /**
     * Отладочное сообщение
     *
     * @param message строка
     */
    public static void logDebug(String message) {
        // Null or empty messages are skipped; the activity log is written only when an activity is
        // stored.
        if (message != null && !message.equals("")) {
            String mes = "dbgA: " + message;
            System.out.println(mes);
            if (activity != null) activity.debugLog(mes);
        }
    }

    /**
     * Остановка соединения
     */
    private void disconnect() {
        if (mode == MODE_SOCKET) {
            if (socketWorker != null) {
                // The worker object is kept after disconnecting, so a later connect can call
                // notifyConnect on it again.
                socketWorker.disconnect();
                socketWorker.disableConnection();
            }
        } else if (mode == MODE_SERVICE || mode == MODE_SERVICE_ALT) {
            try {
                Intent intent = new Intent(MainActivity.instance, KeepAliveService.class); //service
                intent.setPackage(MainActivity.instance.getPackageName());
                intent.setAction("ru.peltevex.driver.action.keep.alive.service.disconnect");
                MainActivity.instance.startService(intent);
            } catch (Exception e) {
                logDebug("err disConM! " + e.toString());
            }
        }
    }

    /**
     * Пауза в потоке
     *
     * @param pauseMS мс
     */
    private static void pause(long pauseMS) {
        try {
            Thread.sleep(pauseMS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * закрыть соединение
     */
    public void close() {
        try {
            // Streams are closed before shutdown, and the worker is then set to null, so the next
            // open in socket mode builds a new one.
            if (mode == MODE_SOCKET) {
                if (socketWorker != null) {
                    socketWorker.closeStreams();
                    socketWorker.shutdown();
                    socketWorker = null;
                }
                workerThread = null;
            } else if (mode == MODE_SERVICE || mode == MODE_SERVICE_ALT) {
                Intent intent = new Intent(MainActivity.instance, KeepAliveService.class); //service
                intent.setPackage(MainActivity.instance.getPackageName());
                intent.setAction("ru.peltevex.driver.action.keep.alive.service.stop");
                MainActivity.instance.startService(intent);
            }
        } catch (Exception e) {
            activity.debugLog("err close sock" + mode + "! " + e.toString());
        }
    }

    /**
     * Установить режим работы и подключить или отключить соединение
     *
     * @param newMode режим работы
     * @param fConn   T - подключить, F - отключить
     * @param timeOut задержка перед подключением
     */
    public void applyState(int newMode, boolean fConn, int timeOut) {
        try {
            // Unlike open, this switches mode without calling close, so the previous transport is
            // not torn down.
            if (mode != newMode) {
                mode = newMode;
            }
            if (fConn) {
                // Set before connecting so that progress reported during the connect reaches the
                // activity.
                connectRequested = true;
                connectWithTimeout(timeOut);
            } else {
                disconnect();
            }
        } catch (Exception e) {
            logDebug("err in conJ! fC=" + fConn + ", " + e.toString());
        }
    }

    /**
     * идентификатор пользователя из активности
     *
     * @return String или пустая строка, если активности нет
     */
    public String getUserId() {
        // Returns the static MainActivity.userId; only the stored activity is checked for null.
        return activity != null ? MainActivity.userId : "";
    }

    /**
     * @return всегда пустая строка
     */
    public String getDetails() {
        return "";
    }


    /**
     * @return String из активности или пустая строка, если активности нет
     */
    public String getVersionName() {
        return activity != null ? activity.versionName : "";
    }


    /**
     * Открыть соединение
     *
     * @param newMode  режим работы
     * @param userData параметры, передаваемые службе
     */
    public void open(int newMode, String userData) {
        if (newMode == MODE_SOCKET) {
            // close runs under the old mode, so it stops the previous transport. For example, with
            // mode 2, open(1, …) sends the stop intent and then builds a worker.
            if (mode != newMode) close();
            mode = MODE_SOCKET;
            String host = activity.host;
            // A worker is created only for a non-empty host when none exists, so repeating open in
            // socket mode does nothing. Port 5030 is fixed.
            if (host != null && !host.equals("") && socketWorker == null) {
                socketWorker = new PakConnection(this, host, 5030);
                if (workerThread == null) {
                    activity.debugLog("threadCom: is null");
                } else {
                    // Logs the state of the previous thread before its reference is replaced.
                    activity.debugLog("threadCom: st=" + workerThread.getState().toString() + ", fDmn=" + workerThread.isDaemon() + ", fAl=" + workerThread.isAlive());
                }
                workerThread = new Thread(socketWorker);
                workerThread.start();
                // Blocks the calling thread for 300 ms after starting the worker.
                pause(300);
                activity.debugLog("init ComCon");
            }
        } else if (newMode == MODE_SERVICE || newMode == MODE_SERVICE_ALT) {
            if (mode != newMode) close();
            mode = newMode;
            // Only MODE_SERVICE needs a host, which is written to KeepAliveService.serverUrl. With
            // an empty host it returns before the start intent, although mode has already been
            // switched.
            if (newMode == MODE_SERVICE) {
                String host = activity.host;
                if (host == null || host.equals("")) return;
                KeepAliveService.serverUrl = host;
            }
            try {
                Intent intent = new Intent(MainActivity.instance, KeepAliveService.class);
                intent.setPackage(MainActivity.instance.getPackageName());
                intent.setAction("ru.peltevex.driver.action.keep.alive.service.start");
                // userData is attached as "prmsWS" only when it is non-null.
                if (userData != null) intent.putExtra("prmsWS", userData);
                MainActivity.instance.startService(intent);
            } catch (Exception e) {
                activity.debugLog("err init sock" + newMode + "! " + e.toString());
            }
            activity.debugLog("init sock" + newMode);
        }
    }


    /**
     * Отправить сообщение
     *
     * @param message строка отправляемого сообщения
     *
     */
    public boolean send(String message) {
        // Returns the worker's sendText result, or false when no worker exists.
        if (mode == MODE_SOCKET) {
            if (socketWorker != null) {
                return socketWorker.sendText(message);
            }
        } else if (mode == MODE_SERVICE || mode == MODE_SERVICE_ALT) {
            try {
                Intent intent = new Intent(MainActivity.instance, KeepAliveService.class);
                intent.setPackage(MainActivity.instance.getPackageName());
                intent.setAction("ru.peltevex.driver.action.keep.alive.service.send");
                intent.putExtra("jmes", message);
                MainActivity.instance.startService(intent);
            } catch (Exception e) {
                logDebug("err sndJ! " + e.toString());
            }
        }
        // Service mode also ends here and returns false even after the send intent is dispatched.
        return false;
    }

    /**
     * передать сообщение в активность
     *
     * @param message строка сообщения
     */
    public void showMessage(String message) {
        // Null messages and a missing activity are silently ignored.
        if (activity != null && message != null) {
            activity.sendToJs(message);
        }
    }

    // передается в активность только после запроса на подключение
    public void updateProgress(int progress) {
        // Progress values reported before any connect request are dropped.
        if (activity != null && connectRequested) {
            activity.setConnectMode(progress);
        }
    }

}
