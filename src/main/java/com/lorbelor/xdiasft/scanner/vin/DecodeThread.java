/*
 * Runs a Looper on its own thread and creates the VinDecodeHandler on that thread, so decode
 * messages sent to the handler run off the UI thread. The constructor merges the caller's hints
 * with the format list, an optional character set and a result-point callback. getHandler blocks
 * on a latch until run has created the handler, so a caller can start the thread and ask for the
 * handler straight away.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.lorbelor.xdiasft.scanner.vin.activity.CaptureActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：在自己的Looper上运行VinDecodeHandler
 */
final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private VinDecodeHandler handler;

	DecodeThread(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet, ResultPointCallback resultPointCallback) {
		this.activity = activity;
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		// 未指定格式时只识别VIN码常用的条码格式
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = DecodeUtils.VIN_FORMATS;
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// This hint carries the callback through which the reader reports candidate points while
		// it decodes.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/**
	 * Waits until the thread has created its handler.
	 */
	VinDecodeHandler getHandler() {
		try {
			// If the wait is interrupted, whatever the field holds is returned, which may still be
			// null.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new VinDecodeHandler(activity, hints);
		// The latch is counted down only after the field is set, so a waiter released by it sees
		// the new handler.
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
