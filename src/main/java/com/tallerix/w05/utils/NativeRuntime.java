package com.tallerix.w05.utils;

/**
 * Was the native keep-alive daemon that restarts BleService. Its only caller,
 * MainActivity.initJin(), is never called, so this loads no native library and runs nothing.
 */
public class NativeRuntime {

	private static final NativeRuntime INSTANCE = new NativeRuntime();

	public static NativeRuntime getInstance() {
		return INSTANCE;
	}

	/**
	 * Takes the arguments and does nothing; no process is started.
	 */
	public void RunExecutable(String packageName, String executable, String aliasFile, String args) {
	}

	/**
	 * Does nothing as well; no service is started.
	 */
	public void startService(String serviceName, String rootPath) {
	}
}
