/*
 * Handles the EVENT_NOTIFLY_ACTION alarm broadcast and ignores other actions. It plays the default
 * alarm sound and stops it five seconds later. It posts a notification built from the first stored
 * event plan, then asks EventPlan to schedule the next alarm.
 */
package com.tallerix.zs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.EventPlan;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPlanReceiver extends BroadcastReceiver { 
    /**
     * Set inside onReceive on the receiver's thread and used only to stop the ringtone later.
     */
    private Handler handler;
    @Override 
    public void onReceive(Context context, Intent intent) { 
         String action=intent.getAction();
         if(action.equals("EVENT_NOTIFLY_ACTION")) {//响铃的时间到了
             NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
             // The notification's content intent wraps this empty intent with request code 0.
             Intent notifyIntent=new Intent();
             // Flags 0 gives a mutable PendingIntent. Android 12 and later require FLAG_IMMUTABLE
             // or FLAG_MUTABLE only from apps that target Android 12 or later, not this one.
             PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                     notifyIntent, 0);
             
             // getRingtone returns null when no ringtone can be resolved, hence the null checks
             // before play and stop.
             Uri alarmSound=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
             final Ringtone ringTone=RingtoneManager.getRingtone(context, alarmSound);
             if(ringTone!=null)
                 ringTone.play();
             
             handler=new Handler();
             // Stops the sound after 5000 ms.
             handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ringTone!=null)
                        ringTone.stop();
                }
            }, 5000);
             
             // getFirstPlan returning null means no plan, so only the sound plays and no
             // notification is posted.
             EventPlan plan=new EventPlan(context);
             JSONObject object= plan.getFirstPlan();
             if(object!=null) {
                 try {
                    String title=object.getString("TITLE");
                    String content = object.getString("CONTENT");
                   
                    
                    // Title and text come from the TITLE and CONTENT keys; if either is missing,
                    // getString throws, and no notification is posted.
                    Notification notification = new Notification.Builder(context)
                    .setShowWhen(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),  
                                R.drawable.logo))
                    .setTicker(content)
                    .setContentIntent(contentIntent)
                    .build();
                    
                    // A fixed id of 999 makes each new alarm notification replace the previous one
                    // instead of adding another.
                    nm.notify(999, notification);
                    
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
             }
              
             // Runs whether or not a plan was found or parsed, so the next alarm is scheduled each
             // time this action arrives.
             plan.setNextAlarm();
        }
    } 
}
