package com.tallerix.w05.bean;

/**
 * One entry of a PickerScrollView: the text shown and an id for it.
 */
public class Pickers {
	private String showConetnt;
	private String showId;

	/**
	 * Both strings are stored as given, without null checks.
	 */
	public Pickers(String showConetnt, String showId) {
		this.showConetnt = showConetnt;
		this.showId = showId;
	}

	public String getShowConetnt() {
		return showConetnt;
	}
}
