package com.tallerix.w05.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with its latest signal strength. The scan thread updates the
 * RSSI while the UI thread reads the list, hence volatile.
 */
public class BleDevice {
	/**
	 * Final, so the entry keeps one BluetoothDevice and only the RSSI changes.
	 */
	private final BluetoothDevice device;
	private volatile int rssi;

	public BleDevice(BluetoothDevice device, int rssi) {
		this.device = device;
		this.rssi = rssi;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Called from the scan thread; volatile makes the new value visible to UI readers without
	 * locking.
	 */
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
