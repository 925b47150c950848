/*
 * Sets the clock-face background image on mSmartView for the device model that Devices reports,
 * and returns a style number for the caller. The checks run in order, so the first model that
 * matches wins. mAnalogClock and mWorldTime are accepted but not read.
 */
package com.tallerix.w05.utils;

import com.tallerix.w05.view.SmartClockView;
import com.prireto.p0063.R;

import java.util.Date;

public class SetTimeUnti {



    public static int setTimeInit(SmartClockView mSmartView, SmartClockView mAnalogClock, Date mWorldTime) {

        // Stays 0 for H001 and for any unmatched device; F003 gives 2, C006 gives 1, C007 gives 3.
        int style = 0;

        if (Devices.isH001()) {
            mSmartView.setBgBitmapResId(R.drawable.img_h001_clock);
        } else if (Devices.isF003()) {
            mSmartView.setBgBitmapResId(R.drawable.img_f003_clock);
            style = 2;
        } else if (Devices.isC006()) {
            mSmartView.setBgBitmapResId(R.drawable.img_c006_clock);
            style = 1;
        } else if (Devices.isC007()) {
            mSmartView.setBgBitmapResId(R.drawable.img_c007_clock);
            style = 3;
        } else {
            mSmartView.setBgBitmapResId(R.drawable.img_clock);
        }
        return style;

    }

}
