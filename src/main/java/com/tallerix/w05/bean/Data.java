/*
 * Keeps one process-wide float, read and written through static sport-ratio accessors.
 */
package com.tallerix.w05.bean;

public class Data {
    private static float value;

    public static float getSportRatio() {
        return value;
    }

    public static void setSportRatio(Float value) {
    	Data.value = value;
    }
}
