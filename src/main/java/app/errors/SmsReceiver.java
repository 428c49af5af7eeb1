/*
 * Turns an incoming SMS broadcast into one text and forwards it. For the retriever action it takes
 * the message extra only when the status extra reports success. For the system SMS action it joins
 * the bodies of all message parts. Any other action leaves the text null, so nothing is forwarded.
 */
package app.errors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives both a plain SMS broadcast and an SMS retriever result, and hands the text to
 * SmsCodeHandler.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String text = null;
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // A missing extras bundle or status leaves text null, so a broken retriever broadcast
            // is dropped.
            Status status = extras != null ? (Status) extras.get(SmsRetriever.EXTRA_STATUS) : null;
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                text = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            }
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            StringBuilder body = new StringBuilder();
            // A long SMS arrives as several parts, and appending them in order rebuilds the full
            // body.
            for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                body.append(sms.getMessageBody());
            }
            text = body.toString();
        }
        if (text != null) {
            SmsCodeHandler.handleSmsMessage(context, text);
        }
    }
}
