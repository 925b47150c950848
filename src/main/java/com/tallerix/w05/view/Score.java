/*
 * Holds one mutable integer score.
 */
package com.tallerix.w05.view;

public class Score {
	public int score;
}
