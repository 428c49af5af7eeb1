/*
 * Receives Firebase push messages and token updates and hands them to PushNotifier and
 * MainActivity. A new token is stored in PushNotifier's static fields and passed to the open
 * activity, and message data goes to the push manager that MainActivity provides. registerForPush
 * asks Firebase for the current token, and logToActivity reports progress to the activity's debug
 * log.
 */
package ru.peltevex.driver;

import app.errors.PushNotifier;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyPushMessagingService extends FirebaseMessagingService {

    /**
     * Does nothing when no activity exists or the text is empty, and swallows any exception from
     * debugLog.
     */
    public static void logToActivity(String text) {
        try {
            if (MainActivity.instance != null) {
                if (!TextUtils.isEmpty(text)) {
                    MainActivity.instance.debugLog(text);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSendError(@NonNull String msgId, @NonNull Exception exception) {
        exception.toString();
    }

    /**
     * pushType 2 attaches a listener with no activity, and that listener only reads the token. Any
     * other value ties the listener to MainActivity.instance and passes the token to setPushToken
     * if the activity still exists.
     */
    public static void registerForPush(int pushType) {

        try {

            if (pushType == 2) {
                Task<InstanceIdResult> instanceId = FirebaseInstanceId.getInstance().getInstanceId();
                instanceId.addOnSuccessListener((Activity) null, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        try {
                            instanceIdResult.getToken();
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // Play services removes an activity-scoped listener when that activity stops, so a
                // token that arrives after that is not passed on here.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(MainActivity.instance, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                try {
                                    String newToken = instanceIdResult.getToken();
                                    MainActivity activity = MainActivity.instance;
                                    if (activity != null) {
                                        activity.setPushToken(newToken);
                                    }
                                } catch (Exception e) {
                                }
                            }

                        });
            }
            // Logs the token already stored in PushNotifier; the listeners above run later, so
            // this may be an older token or none.
            logToActivity("inGetGTock: " + PushNotifier.pushToken);

        } catch (Exception e) {
            logToActivity("err register Gpush: " + e.toString());
        }
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String wfrom = message.getFrom();
        Map<String, String> data = message.getData();

        wfrom.startsWith("/topics/");
        this.getApplicationContext();
        // When MainActivity has no push manager the message data is dropped.
        PushNotifier pman = MainActivity.getPushManager();
        if (pman != null) {
            pman.handlePush(data);
        }

    }

    @Override
    public void onNewToken(@NonNull String newToken) {

        // Stored even when no activity is open, so the token can be read later. sentPushToken is reset
        // to empty for the new token.
        PushNotifier.pushToken = newToken;
        PushNotifier.sentPushToken = "";
        // MainActivity.instance is null when no activity is open; the token is then only kept in
        // PushNotifier.
        MainActivity activity = MainActivity.instance;
        if (activity != null) {
            activity.setPushToken(newToken);
        }
    }
}
