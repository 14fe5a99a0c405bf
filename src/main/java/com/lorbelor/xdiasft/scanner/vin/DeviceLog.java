/*
 * Thin wrappers over android.util.Log. d and w always log, and MYLOG_SWITCH is a constant that
 * callers check themselves.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.util.Log;

/**
 * 调试日志，MYLOG_SWITCH打开时调用方才输出详细日志
 */
public final class DeviceLog {

	public static final boolean MYLOG_SWITCH = false;

	private DeviceLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
