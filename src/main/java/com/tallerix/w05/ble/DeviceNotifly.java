/*
 * Hands its SanType and device list to observers; set the public fields, then call toNotiFly.
 */
package com.tallerix.w05.ble;

import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceNotifly extends Observable {


    public enum   SanType{
        SANING,
        SAN_END
    }

    public SanType  sanType = null;
    public CopyOnWriteArrayList<BleDevice> deviceList  = null;

    public void toNotiFly(){
        // Without setChanged, notifyObservers sends nothing.
        setChanged();
        notifyObservers(this);
    }
}
