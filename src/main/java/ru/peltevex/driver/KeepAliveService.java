/*
 * Keeps one server connection alive in the background, using either a ServerConnection thread or a
 * ConnectionManager client depending on ServiceConnector.mode. Each start intent goes through
 * onStartCommand and onStart onto a private HandlerThread, and onHandleIntent handles it by its
 * action string. The two connection objects are static, so they outlive a service instance and are
 * shared by every method here. An action is acted on only after a start action has created a
 * connection, and stop closes and clears both.
 */
package ru.peltevex.driver;

import app.errors.ConnectionManager;
import app.errors.ServerConnection;
import app.errors.ServiceConnector;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class KeepAliveService extends android.app.Service {
    private ConnectivityManager connectivityManager;
    /**
     * Created only by startSocketThread and set back to null by stop, so a null value means no
     * thread is running.
     */
    protected static ServerConnection socketThread = null;
    public static ConnectionManager webSocketClient = null;
    /**
     * Passed with port to the ServerConnection constructor when the thread is created; changing it
     * later does not affect a thread that is already running.
     */
    public static String serverUrl = "";
    private int port = 5030;
    protected static SharedPreferences prefs = null;
    protected android.app.NotificationManager notificationManager;
    private volatile Looper mServiceLooper;
    private Handler mainHandler;
    private boolean running;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Taken from the "prmsWS" extra of a start intent, and used only when the ConnectionManager
     * client is first created.
     */
    private String prmsWs = null;

    // Handles queued intents on the service's worker thread.
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    /**
     * Only wakes or reconnects an existing connection; before a start action, or when the mode is
     * neither value, it does nothing.
     */
    private void connect() {
        if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE) {
            if (socketThread != null) {
                socketThread.wakeUp();
            }
        } else if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE_ALT) {
            if (webSocketClient != null)
                webSocketClient.connect();
        }

    }

    /**
     * Creates the client only once; if getInstance returns null the field stays null, and the next
     * start action tries again.
     */
    private void startWebSocket() {
        if (webSocketClient == null) {
            webSocketClient = ConnectionManager.getInstance();
            if (webSocketClient != null) {
                webSocketClient.connectWithOptions(prmsWs);
            }
        }
    }

    private void startSocketThread() {
        if (socketThread == null) {
            socketThread = new ServerConnection(serverUrl, port);
            socketThread.start();
        }

    }

    private void disconnect() {
        if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE) {
            if (socketThread != null) {
                socketThread.stopConnection();
            }
        } else if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE_ALT) {
            if (webSocketClient != null)
                webSocketClient.disconnectAndBlock();
        }
    }

    /**
     * Runs only when running is true; from onCreate of a new instance running is still false, so
     * the call there does nothing.
     */
    private void restart() {
        if (isRunning()) {
            stop();
            start();
        }
    }

    private boolean isRunning() {
        return this.running;
    }

    /**
     * Actions that do not match are ignored; the stop action also calls stopSelf, and onDestroy
     * then skips stop because running is already false.
     */
    private void onHandleIntent(Intent intent) {
        if ("ru.peltevex.driver.action.keep.alive.service.start".equals(intent.getAction())) {
            prmsWs = intent.getStringExtra("prmsWS");
            start();
        } else if ("ru.peltevex.driver.action.keep.alive.service.stop".equals(intent.getAction())) {
            stop();
            stopSelf();
        } else if ("ru.peltevex.driver.action.keep.alive.service.connect".equals(intent.getAction())) {
            connect();
        } else if ("ru.peltevex.driver.action.keep.alive.service.disconnect".equals(intent.getAction())) {
            disconnect();
        } else if ("ru.peltevex.driver.action.keep.alive.service.send".equals(intent.getAction())) {
            sendMessage(intent.getStringExtra("jmes"));
        }
    }

    /**
     * Null or empty text and any exception from sendText are dropped without notice.
     */
    private void sendToSocket(String msg) {
        try {
            if (socketThread != null) {
                if ((msg != null) && (!msg.isEmpty())) {
                    socketThread.sendText(msg);
                }
            }
        } catch (Exception e) {

        }
    }

    private void sendMessage(String msg){
        if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE) {
            sendToSocket(msg);
        } else if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE_ALT) {
            sendToWebSocket(msg);
        }
    }
    private void sendToWebSocket(String msg) {
        try {
            if (webSocketClient != null) {
                if ((msg != null) && (!msg.isEmpty())) {
                    webSocketClient.sendMessage(msg);
                }
            }

        } catch (Exception e) {
        }
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Synchronized with stop; a second start while running returns early, so no second receiver or
     * connection is created.
     */
    private synchronized void start() {
        if (this.running) {
            setRunning(true);
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED; older
                // versions do not accept the flag.
                registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        } catch (Exception e) {

        }
        if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE) {
            startSocketThread();
        } else if (ServiceConnector.mode == ServiceConnector.MODE_SERVICE_ALT) {
            startWebSocket();
        }
        setRunning(true);
    }

    /**
     * Closes both connection kinds whatever the mode, and nulls them so the next start builds
     * fresh ones.
     */
    private synchronized void stop() {
        if (socketThread != null) {
            socketThread.stopConnection();
            socketThread.shutdown();
            socketThread = null;
        }
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        setRunning(false);
        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration in start failed.
        try {
            this.unregisterReceiver(this.connectivityReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Its onReceive does nothing, so connectivity broadcasts do not change the connection.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("KeepAliveService", Context.MODE_PRIVATE);

        this.connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        this.notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.mainHandler = new Handler();
        // Intents are handled on this worker thread, one at a time and in arrival order, away from
        // the main thread.
        HandlerThread thread = new HandlerThread("IntentService[KeepAliveService]");
        thread.start();
        this.mServiceLooper = thread.getLooper();
        this.mServiceHandler = new ServiceHandler(mServiceLooper);
        restart();
    }

    @Override
    public void onDestroy() {
        if (this.running) {
            stop();
        }
        // Quitting the looper ends the worker thread and discards queued or delayed intents that
        // have not run yet.
        this.mServiceLooper.quit();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // The "timewait" extra delays handling by that many milliseconds, so 3000 runs the action
        // about three seconds later; 0 or less queues it at once.
        int delay = intent.getIntExtra("timewait", 0);
        Message msg = this.mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        if (delay > 0) {
            this.mServiceHandler.sendMessageDelayed(msg, delay);
        } else {
            this.mServiceHandler.sendMessage(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Not sticky, so the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public android.os.IBinder onBind(Intent intent) {
        return null;
    }
}
