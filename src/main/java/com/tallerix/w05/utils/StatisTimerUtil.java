/*
 * Runs two independent one-shot countdowns of 20 minutes, each on its own static Timer.
 * sceduleOneKey and sceduleSetTime cancel any pending timer of their kind, create a new one and
 * schedule a task on it. When a task fires, it sets the stored set-time value to 0, cancels its
 * own timer and broadcasts the SEND_TIME_TO_BEGIN action through MainActivity.mContxt. The destroy
 * methods stop a pending countdown at any time.
 */
package com.tallerix.w05.utils;

import android.content.Intent;

import com.tallerix.zs.MainActivity;
import com.prireto.w07.p0063.db.UserDefaults;

import java.util.Timer;
import java.util.TimerTask;

public class StatisTimerUtil {


    private static Timer mOneKeyTimer;
    private static Timer mSetTimeTimer;



    /**
     * Cancels the old timer before creating a new one, so a pending task of the same kind cannot
     * fire later.
     */
    private static Timer initOneKeyTimer() {
        destroyOneKey();
        mOneKeyTimer = new Timer();
        return mOneKeyTimer;
    }

    private static Timer initSetTimeTimer() {
        destroySetTime();
        mSetTimeTimer = new Timer();
        return mSetTimeTimer;
    }

    /**
     * Single-shot delay: 1000 × 60 × 20 = 1,200,000 ms, which is 20 minutes; the task does not
     * repeat.
     */
    public static void scedule(Timer timer, TimerTask task) {
        timer.schedule(task, 1000 * 60 * 20);
    }


    /**
     * Calling again cancels the old Timer before replacing the field, so only the newest task
     * can fire.
     */
    public static void sceduleOneKey() {
        initOneKeyTimer();
        scedule(mOneKeyTimer, new OnKeyTask());
    }

    public static void sceduleSetTime() {
        initSetTimeTimer();
        scedule(mSetTimeTimer, new SetTimerTask());
    }

    /**
     * Synchronized on the class, so a cancel from a firing task and a cancel from a caller do not
     * interleave on the field.
     */
    public static synchronized void destroyOneKey() {
        if (mOneKeyTimer != null) {
            mOneKeyTimer.cancel();
        }
        mOneKeyTimer = null;
    }



    public static synchronized void destroySetTime() {
        if (mSetTimeTimer != null) {
            mSetTimeTimer.cancel();
        }
        mSetTimeTimer = null;
    }


    public static class OnKeyTask extends TimerTask {
        @Override
        public void run() {
            // Calling cancel from inside the running task lets this run finish, so the broadcast
            // below is still sent.
            UserDefaults.getUserDefault().setSetTime(0);
            // destroyOneKey reads the field under its lock, so one already nulled there is skipped.
            destroyOneKey();
            Intent intent = new Intent();
            intent.setAction("SEND_TIME_TO_BEGIN");
            MainActivity.mContxt.sendBroadcast(intent);
        }
    }

    public static class SetTimerTask extends TimerTask {
        @Override
        public void run() {
            UserDefaults.getUserDefault().setSetTime(0);
            // The same as in OnKeyTask, this time through destroySetTime.
            destroySetTime();
            Intent intent = new Intent();
            intent.setAction("SEND_TIME_TO_BEGIN");
            MainActivity.mContxt.sendBroadcast(intent);
        }
    }


}
