package com.tallerix.eventlistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and passes the sender's number on to
 * PhoneEventListener as the app-only broadcast SMS_NEW_IN_ACTION.
 */
public class SmsReciver extends BroadcastReceiver {

	/**
	 * Becomes true once a real SMS broadcast has arrived; from then on PhoneEventListener no longer
	 * reads SMS apps' notifications as new SMS.
	 */
	public static boolean isSmsReciver = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered here is ignored.
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		// Set even when the intent carries no readable message.
		isSmsReciver = true;
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		String number = null;
		// The number can stay null, and then a null extra is sent.
		if (messages != null && messages.length > 0 && messages[0] != null) {
			number = messages[0].getOriginatingAddress();
		}
		Intent smsIntent = new Intent("SMS_NEW_IN_ACTION");
		smsIntent.putExtra("SMS_NEW_IN_ACTION", number);
		smsIntent.setPackage(context.getPackageName());
		context.sendBroadcast(smsIntent);
	}
}
