/*
 * Publishes whether the device has a usable network as LiveData of Boolean. The constructor
 * builds, by API level, either a ConnectivityManager callback (API 23 and up) or a legacy
 * broadcast receiver, and onActive and onInactive register and unregister that object while the
 * LiveData has active observers. The callback posts values from a system thread with postValue,
 * and the legacy receiver sets them on the main thread with setValue.
 */
package ru.peltevex.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

public final class NetworkWatcher extends LiveData implements LifecycleObserver {

    private android.net.ConnectivityManager connectivityManager = null;
    private android.net.ConnectivityManager.NetworkCallback networkCallback;
    private android.net.NetworkRequest networkRequest;
    private NetworkWatcher.ConnectivityReceiver legacyReceiver;
    private Context context;
    public boolean connected = false;
    public boolean registered = false;

    @Override
    protected void onActive() {
        // Uses the same API-level split as the constructor, so the object registered here is the
        // one that was built there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // From API 24 it follows the default network; on API 23 it uses the networkRequest
                // built in the constructor.
                this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
            } else {
                this.connectivityManager.registerNetworkCallback(this.networkRequest, this.networkCallback);
            }
        } else {
            this.context.registerReceiver(this.legacyReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    @Override
    protected void onInactive() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
        } else {
            this.context.unregisterReceiver(this.legacyReceiver);
        }
    }

    public NetworkWatcher(Context context) {
        this.context = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.connectivityManager = context.getSystemService(android.net.ConnectivityManager.class);
            this.networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // Both capabilities are needed, so a network that offers internet but has not
                    // passed validation, such as a captive portal, gives false.
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        // postValue is used because this callback runs on a ConnectivityManager
                        // thread rather than the main thread.
                        NetworkWatcher.super.postValue(true);
                    } else {
                        NetworkWatcher.super.postValue(false);
                    }

                }

                @Override
                public void onLost(Network network) {
                    NetworkWatcher.super.postValue(Boolean.FALSE);
                }
            };

            // The transports are alternatives and the capabilities are all required; this request
            // is used only on API 23.
            this.networkRequest =
                    new android.net.NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            .build();
        } else {
            this.legacyReceiver = new NetworkWatcher.ConnectivityReceiver();
            // onReceive runs on the main thread, so setValue can be called directly.
            this.legacyReceiver.setListener(isConnected -> super.setValue(isConnected));
        }
    }

    static final class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityListener listener;
        /**
         * Reports true only when an active network exists and is connected; no active network
         * gives false.
         */
        private boolean isNetworkConnected(Context context) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        public void setListener(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (this.listener != null) {
                this.listener.onConnectivityChanged(this.isNetworkConnected(context));
            }
        }

         interface ConnectivityListener {
            void onConnectivityChanged(boolean connected);
        }
    }
}
