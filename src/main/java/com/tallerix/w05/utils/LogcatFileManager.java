package com.tallerix.w05.utils;

/**
 * Meant to save logcat output to a file while debugging OTA. Its only user (OTAUpdateActivity2)
 * declares a field of this type and never uses it, so it has no members.
 */
public class LogcatFileManager {
}
