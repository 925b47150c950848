/*
 * A plain mutable record of a step reading. It holds a timestamp, a step count, a step target, a
 * data-type code and an int named bluetoothAddress. The constructor sets every field but
 * bluetoothAddress, which stays 0 until setBluetoothAddress is called. toString prints all five
 * fields.
 */
package com.tallerix.w05.bean;

import java.util.Date;

public class SportsBean {
	private Date dateTime;
	private int step;
	private int stepTarget;
	private int dataType;
	private int bluetoothAddress;

	/**
	 * dateTime is kept by reference, so later changes the caller makes to that Date object show up
	 * here.
	 */
	public SportsBean(Date dateTime, int step, int stepTarget, int dataType) {
		super();
		this.dateTime = dateTime;
		this.step = step;
		this.stepTarget = stepTarget;
		this.dataType = dataType;
	}

	
	@Override
	public String toString() {
		return "SportsBean [dateTime=" + dateTime + ", step=" + step
				+ ", stepTarget=" + stepTarget + ", dataType=" + dataType
				+ ", bluetoothAddress=" + bluetoothAddress + "]";
	}


	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getStepTarget() {
		return stepTarget;
	}

	public void setStepTarget(int stepTarget) {
		this.stepTarget = stepTarget;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}


	public int getBluetoothAddress() {
		return bluetoothAddress;
	}


	public void setBluetoothAddress(int bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}
}
