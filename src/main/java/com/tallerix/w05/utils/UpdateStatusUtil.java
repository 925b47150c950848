/*
 * Holds process-wide static flags. isReady is true only when both connect and timeChange are true,
 * and clean resets just those two. updateCanReciver is kept separately, is left alone by clean,
 * and two getters return it.
 */
package com.tallerix.w05.utils;

/**
 * 更新数据的 时候判断 指定 监听
 */

public class UpdateStatusUtil {

    private static boolean connect = false;

    private static boolean timeChange = false;

    private static boolean updateCanReciver = false;

    public static boolean isConnect() {
        return connect;
    }

    public static void setConnect(boolean connect) {
        UpdateStatusUtil.connect = connect;
    }

    public static boolean isTimeChange() {
        return timeChange;
    }

    public static void setTimeChange(boolean timeChange) {
        UpdateStatusUtil.timeChange = timeChange;
    }

    public static void clean(){
        connect = false;

        timeChange = false;
    }

    /**
     * For example, connect true with timeChange false gives false; after clean() it is always
     * false until both setters are called with true.
     */
    public static boolean isReady(){
        return connect&&timeChange;
    }

    public static boolean isUpdateCanReciver() {
        return updateCanReciver;
    }

    public static void setUpdateCanReciver(boolean updateCanReciver) {
        UpdateStatusUtil.updateCanReciver = updateCanReciver;
    }

    public static boolean getUpdateCanReciver() {
        return updateCanReciver;
    }
}
