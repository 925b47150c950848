package com.tallerix.w05.data;

/**
 * A paired watch as stored in the UUID table. The "uuid" is the watch's Bluetooth MAC address
 * (BleService.getDevice_UUID()).
 */
public class UUIDBean {
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	/**
	 * Stored as given; the address format is not checked.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
