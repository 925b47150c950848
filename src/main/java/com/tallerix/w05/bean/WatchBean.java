/*
 * A Serializable record of one watch reading: timestamp, step count, sleep data, sit, sleep and
 * step targets, and a data-type code. The full constructor sets every field. The short one sets
 * only time, steps and step target. toString formats the date with SimpleDateUtils and then lists
 * the numeric fields.
 */
package com.tallerix.w05.bean;

import com.tallerix.w05.utils.SimpleDateUtils;

import java.io.Serializable;
import java.util.Date;

public class WatchBean  implements Serializable{
	
	/**
	 * Fixed so that Java serialization checks streams against this value instead of one computed
	 * from the class shape. Changing it makes previously written objects fail to load.
	 */
	private static final long serialVersionUID = -3305487138443776706L;
	
	private Date dateTime;
	private int step;// 步数
	private int sleepData;
	private int sitTarget;
	private int sleepTarget;
	private int stepTarget;
	private int dataType;// 数据类型

	/**
	 * Private, so outside code must give at least a time, a step count and a step target.
	 */
	private WatchBean() {
		super();
	}

	public WatchBean(Date dateTime, int step, int sleepData, int sitTarget,
			int sleepTarget, int stepTarget, int dataType) {
		this.dateTime = dateTime;
		this.step = step;
		this.sleepData = sleepData;
		this.sitTarget = sitTarget;
		this.sleepTarget = sleepTarget;
		this.stepTarget = stepTarget;
		this.dataType = dataType;

	}

	/**
	 * sleepData, sitTarget, sleepTarget and dataType keep their default of 0 when this constructor
	 * is used.
	 */
	public WatchBean(Date dateTime, int step,  int stepTarget) {
		super();
		this.dateTime = dateTime;
		this.step = step;
		this.stepTarget = stepTarget;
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

	public int getSleepData() {
		return sleepData;
	}

	public void setSleepData(int sleepData) {
		this.sleepData = sleepData;
	}

	public int getSitTarget() {
		return sitTarget;
	}

	public void setSitTarget(int sitTarget) {
		this.sitTarget = sitTarget;
	}

	public int getSleepTarget() {
		return sleepTarget;
	}

	public void setSleepTarget(int sleepTarget) {
		this.sleepTarget = sleepTarget;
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
	
	public void setTimeCount(int timeCounter){
		
	}
	@Override
	public String toString() {
		return SimpleDateUtils.getDateTimeString(dateTime) + " step="
				+ step + " sleepdata=" + sleepData + " sitTarget="
				+ sitTarget + " stepTarget=" + stepTarget + " sleepTarget="
				+ sleepTarget + " dataType" + dataType;
	}

}
