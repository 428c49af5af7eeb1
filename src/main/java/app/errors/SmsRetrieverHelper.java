/*
 * Starts listening for SMS through the application context. It begins an SMS Retriever session,
 * shows a toast once that succeeds, and registers one receiver for both the plain SMS-received
 * broadcast and the retriever broadcast, with the retriever broadcast limited to senders holding
 * its permission.
 */
package app.errors;

import android.content.IntentFilter;
import android.provider.Telephony;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import ru.peltevex.driver.GlobalApplication;

public class SmsRetrieverHelper {
    SmsReceiver smsReceiver = null ;
    IntentFilter smsFilter ;

    public void startSmsListener () {
        try {
        // The receiver is created on the first call only and reused after that.
        if (smsReceiver == null) smsReceiver = new SmsReceiver();
 		Task<Void> task = SmsRetriever.getClient(GlobalApplication.getAppContext()).startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
		   	 @Override
		   	 public void onSuccess(Void result) {
		             Toast.makeText(GlobalApplication.getAppContext(), "Ждем SMS с настройками...", Toast.LENGTH_LONG).show();
		   	 }
		});
		// Registration below does not wait for the task, so it happens whether or not the
		// retriever starts.
		task.addOnFailureListener(new OnFailureListener() {
		   	 public void onFailure(Exception e)  {
		   	 }
		});
		smsFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		GlobalApplication.getAppContext().registerReceiver(smsReceiver, smsFilter);
		IntentFilter retrieverFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
		GlobalApplication.getAppContext().registerReceiver(smsReceiver, retrieverFilter,
		        SmsRetriever.SEND_PERMISSION, null);
        } catch (Exception e) {};

    }

}
