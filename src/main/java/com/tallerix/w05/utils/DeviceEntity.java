package com.tallerix.w05.utils;

/**
 * A watch found by the scan: name, address and signal strength.
 */
public class DeviceEntity {

	private String name;
	private String address;
	private int rssi;

	/**
	 * All three values are stored as given; rssi is kept as the scan reported it, with no range
	 * check.
	 */
	public DeviceEntity(String name, String address, int rssi) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getRssi() {
		return rssi;
	}
}
