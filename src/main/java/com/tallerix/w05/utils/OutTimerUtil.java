/*
 * Runs one 35-second timeout through a shared static Timer. Starting it again cancels the previous
 * timer first. On expiry the timer thread sets SportActivity.canUpdateLoad, clears
 * BleService.updateDataType and calls UpdateStatusUtil.clean().
 */
package com.tallerix.w05.utils;

import com.tallerix.zs.BleService;
import com.tallerix.zs.SportActivity;

import java.util.Timer;
import java.util.TimerTask;

public class OutTimerUtil {

    private static Timer mOutTimer;

    public static void startOutTimer() {
        if (mOutTimer != null) {
            mOutTimer.cancel();
        }
        mOutTimer = new Timer();

        mOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SportActivity.canUpdateLoad = true;
                BleService.updateDataType = false;
                UpdateStatusUtil.clean();
            }
        }, 35000);
    }

    /**
     * Cancels without clearing the reference; a later start cancels it again, which has no further
     * effect.
     */
    public static void stopOutTimer() {
        if (mOutTimer != null) {
            mOutTimer.cancel();
        }
    }
}
