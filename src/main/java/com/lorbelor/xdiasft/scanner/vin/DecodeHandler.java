/*
 * Base class for decode-thread handlers. Subclasses implement decode on raw frame data, and the
 * helpers here pack each result into a Bundle and post it to the handler the CaptureActivity
 * currently exposes. The scan_mode value tells the receiver what it holds: 1 for a live barcode
 * success or failure, and 2 for a text result with an optional saved image path. One
 * MultiFormatReader, set up once with the hints passed in, is reused for every frame.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.lorbelor.xdiasft.scanner.vin.activity.CaptureActivity;

import java.util.Map;

/**
 * 解码线程的Handler基类：解码结果发送到CaptureActivity的Handler
 */
abstract class DecodeHandler extends Handler {

	protected final CaptureActivity activity;
	protected final Context mContext;
	protected final MultiFormatReader multiFormatReader;

	DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		this.activity = activity;
		mContext = activity;
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
	}

	public abstract void decode(byte[] data, int width, int height);

	/**
	 * OCR识别成功：scan_mode 2，obj为识别的文字
	 */
	protected void sendBarcodeSucceededMessage(String succeededMessage, String path, Bitmap source) {
		Bundle bundle = new Bundle();
		bundle.putInt("scan_mode", 2);
		bundle.putString("scan_bitmap_save_path", path);
		if (source != null) {
			bundle.putByteArray("barcode_bitmap", DecodeUtils.toJpeg(source));
			// The whole bitmap is sent rather than a thumbnail, so the scale factor is 1.0.
			bundle.putFloat("barcode_scaled_factor", 1.0f);
		}
		send(R.id.vin_decode_succeeded, succeededMessage, bundle);
	}

	/**
	 * 实时条码识别成功：scan_mode 1，obj为Result，附带取景框内的缩略图
	 */
	protected void sendBarcodeSucceededMessage(PlanarYUVLuminanceSource source, Result rawResult) {
		Bundle bundle = new Bundle();
		bundle.putInt("scan_mode", 1);
		DecodeUtils.putThumbnail(bundle, source);
		send(R.id.vin_decode_succeeded, rawResult, bundle);
	}

	protected void sendBarcodeFailedMessage(String failedMessage) {
		Bundle bundle = new Bundle();
		bundle.putInt("scan_mode", 1);
		bundle.putString("scan_failed_message", failedMessage);
		send(R.id.vin_decode_failed, null, bundle);
	}

	private void send(int what, Object obj, Bundle bundle) {
		// The activity clears its handler in onPause, so a result that arrives afterwards is
		// dropped and never posted.
		Handler handler = activity.getHandler();
		if (handler != null) {
			Message message = Message.obtain(handler, what, obj);
			message.setData(bundle);
			message.sendToTarget();
		}
	}
}
