package com.tallerix.w05.bean;

/**
 * One row of a notification switch list: label, on/off state and icon.
 */
public class NotiflyBean {
	private String text;
	/**
	 * The on/off state, read by isType() and written by setType().
	 */
	private boolean type;
	private int imageID;
	/** The list position the row was last drawn at. */
	private int index;

	public String getText() {
		return text;
	}

	public boolean isType() {
		return type;
	}

	public void setType(boolean type) {
		this.type = type;
	}

	public int getImageID() {
		return imageID;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
