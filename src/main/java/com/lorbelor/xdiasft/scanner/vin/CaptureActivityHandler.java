/*
 * Runs on the main thread and drives VIN capture. It starts a DecodeThread, feeds it camera
 * frames, and turns its decode results into ScanResult objects for the activity. State moves to
 * PREVIEW while a frame is out for decoding, to SUCCESS once a result arrives, and to DONE on
 * quit. There are two frame paths. With the built-in camera, restartPreviewAndDecode requests one
 * preview frame at a time. With a UVC camera, a listener pushes preview buffers to the decode
 * handler whenever that handler is idle. Static helpers build a ScanResult for each scan_mode and
 * pass it to the activity.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.lorbelor.xdiasft.scanner.vin.activity.CaptureActivity;
import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class.getSimpleName();

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;
	private final CameraManager cameraManager;

	public enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
		Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet, new ViewfinderResultPointCallback(activity.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS lets the first restartPreviewAndDecode call pass its state check and
		// request a frame.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		this.cameraManager = cameraManager;
		DeviceLog.w(TAG, "CaptureActivityHandler created");

        // The built-in camera starts its preview and asks for one frame. A UVC camera moves to
        // PREVIEW and registers a listener that sends every usable buffer as a vin_decode message.
        if(!CameraManager.isNeedUVCSupport()){
            cameraManager.startPreview();
            restartPreviewAndDecode();
        } else{
            if (state == State.SUCCESS) {
                state = State.PREVIEW;
                cameraManager.setOnPreViewResultListenerForUVC(new MyUVCOnPreViewResultListener(R.id.vin_decode));
            }
        }

	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.vin_restart_preview) {
			// The restart request is forwarded to the decode thread's handler first, and then this
			// side asks for the next built-in camera frame.
			Message restartPreviewRequestMessage = Message.obtain(decodeThread.getHandler(), R.id.vin_restart_preview);
			restartPreviewRequestMessage.sendToTarget();
			restartPreviewAndDecode();
		}
		else if (message.what == R.id.vin_take_picture) {
			// This local boolean hides the state field. false makes the activity show its
			// framework error and exit; true hides the action view and shows the loading view. The
			// viewfinder is redrawn in both cases.
			boolean state = cameraManager.requestTakePicture(decodeThread.getHandler(), R.id.vin_decode_camera_ocr);
			if (!state) {
				activity.displayFrameworkBugMessageAndExit();
			} else {
				activity.showActionView(false);
				activity.showLoadingView(true);
			}
			activity.drawViewfinder();
		}
		else if (message.what == R.id.vin_decode_succeeded) {
			// Going back to SUCCESS lets a later restartPreviewAndDecode request another frame.
			state = State.SUCCESS;
			decodeSucceededProcess(message, activity, true);
		}
		else if (message.what == R.id.vin_decode_failed) {
			// We're decoding as fast as possible, so when one decode fails, start another.
			state = State.SUCCESS;
			String scanFailedMessage;
			Bundle failedBundle = message.getData();
			if (failedBundle != null) {
				// Mode 1 logs the failure text when logging is on and asks for the next frame.
				// Mode 2 reports an OCR failure to the activity. A missing scan_mode reads as 0,
				// which matches neither branch, so no new frame is requested.
				if (failedBundle.getInt("scan_mode") == 1) {
					if (DeviceLog.MYLOG_SWITCH) {
						scanFailedMessage = failedBundle.getString("scan_failed_message");
						DeviceLog.d(TAG, scanFailedMessage);
					}
					restartPreviewAndDecode();
				}
				else if (failedBundle.getInt("scan_mode") == 2) {
					decodeFailedProcessForOCR(message, activity, true);
				}
			}
		}
	}

	public void quitSynchronously() {
		DeviceLog.d(TAG, "CaptureActivityHandler quitSynchronously");
		// DONE is set before quitting, so restartPreviewAndDecode, which acts only from SUCCESS,
		// requests no more frames while the decode thread shuts down.
		state = State.DONE;
		Message quitMessage = Message.obtain(decodeThread.getHandler(), R.id.vin_quit);
		quitMessage.sendToTarget();
		try {
			// Wait at most 1 second for the thread to quit
			decodeThread.join(1000L);
		} catch (InterruptedException e) {
			// Continue
		}

		// Be absolutely sure it's gone.
		removeMessages(R.id.vin_decode_succeeded);
		removeMessages(R.id.vin_decode_failed);
	}

	/**
	 * Acts only for the built-in camera and only from SUCCESS. Switching to PREVIEW before the
	 * request keeps a single frame outstanding until a result message sets SUCCESS again.
	 */
	private void restartPreviewAndDecode() {
		DeviceLog.w(TAG, "restartPreviewAndDecode state=" + getState());
        if (!CameraManager.isNeedUVCSupport()){
            if (state == State.SUCCESS) {
                state = State.PREVIEW;
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.vin_decode);
            }
        }
	}

	/**
	 * scan_mode 1 is a live barcode scan and 0 is a barcode result that did not come from a live
	 * scan; for both, msg.obj is already a Result. scan_mode 2 is OCR text, where msg.obj is a
	 * String that is wrapped in a new Result. A null bundle or any other mode passes nothing to
	 * the activity.
	 */
	public static void decodeSucceededProcess(Message msg, CaptureActivity activity, boolean isTakePicture) {
		Bundle bundle = msg.getData();
		float scaleFactor;
		if (bundle != null) {
			CaptureActivity.ScanResult resultInfo;
			Bitmap barcode = null;
			byte[] compressedBitmap;
			if (bundle.getInt("scan_mode") == 1) {
				compressedBitmap = bundle.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
					// decodeByteArray normally returns an immutable bitmap. The copy gives a
					// mutable ARGB_8888 bitmap that can be drawn on; the OCR branch below keeps
					// the decoded bitmap as it is.
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
				scaleFactor = bundle.getFloat("barcode_scaled_factor");
				resultInfo = new CaptureActivity.ScanResult();
				resultInfo.rawResult = (Result) msg.obj;
				resultInfo.barcode = barcode;
				resultInfo.scaleFactor = scaleFactor;
				resultInfo.fromLiveScan = true;
				resultInfo.isBarcodeScan = true;
				resultInfo.isSuccessed = true;
				resultInfo.barcodeFilePath = bundle.getString("scan_bitmap_save_path");
				activity.handleDecode(resultInfo);
			}
			else if (bundle.getInt("scan_mode") == 0) {
				compressedBitmap = bundle.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
				scaleFactor = bundle.getFloat("barcode_scaled_factor");
				resultInfo = new CaptureActivity.ScanResult();
				resultInfo.rawResult = (Result) msg.obj;
				resultInfo.barcode = barcode;
				resultInfo.scaleFactor = scaleFactor;
				resultInfo.fromLiveScan = false;
				resultInfo.isBarcodeScan = false;
				resultInfo.isSuccessed = true;
				resultInfo.barcodeFilePath = bundle.getString("scan_bitmap_save_path");
				activity.handleDecode(resultInfo);
			}
			else if (bundle.getInt("scan_mode") == 2) {
				activity.showLoadingView(false);
				// The OCR text becomes a Result with no raw bytes, result points or format,
				// stamped with the current time in milliseconds.
				Result resultLiveScan = new Result((String) msg.obj, null, null, null, new Date().getTime());
				Bitmap barcodeTemp = null;
				compressedBitmap = bundle.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcodeTemp = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
				}
				scaleFactor = bundle.getFloat("barcode_scaled_factor");
				resultInfo = new CaptureActivity.ScanResult();
				resultInfo.rawResult = resultLiveScan;
				resultInfo.barcode = barcodeTemp;
				resultInfo.scaleFactor = scaleFactor;
				resultInfo.fromLiveScan = true;
				resultInfo.isBarcodeScan = false;
				resultInfo.isSuccessed = true;
				resultInfo.barcodeFilePath = bundle.getString("scan_bitmap_save_path");
				activity.handleDecode(resultInfo);
			}
		}
	}

	/**
	 * Builds a failed OCR ScanResult whose text is the activity's recognition-failed tip. It has
	 * isSuccessed false and no saved file path, and it carries the captured image if one was sent.
	 * getData on a Message creates an empty Bundle when none is set, so a message without image
	 * bytes yields a null bitmap and a scale factor of 0.
	 */
	public static void decodeFailedProcessForOCR(Message msg, CaptureActivity activity, boolean isTakePicture) {
		Bundle bundle = msg.getData();
		activity.showLoadingView(false);
		Bitmap barcodeTemp = null;
		byte[] compressedBitmap;
		compressedBitmap = bundle.getByteArray("barcode_bitmap");
		if (compressedBitmap != null) {
			barcodeTemp = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
		}
		float scaleFactor = bundle.getFloat("barcode_scaled_factor");
		Result resultLiveScan = new Result(activity.getResources().getString(R.string.vin_recognition_faild_tips), null, null, null, new Date().getTime());
		CaptureActivity.ScanResult resultInfo = new CaptureActivity.ScanResult();
		resultInfo.rawResult = resultLiveScan;
		resultInfo.barcode = barcodeTemp;
		resultInfo.scaleFactor = scaleFactor;
		resultInfo.fromLiveScan = true;
		resultInfo.isBarcodeScan = false;      	// 该ScanResult并不是有效的二维码扫描结果
		resultInfo.isSuccessed = false;        	// 该ScanResult并不是成功的扫描结果
		resultInfo.barcodeFilePath = null;
		activity.handleDecode(resultInfo);

		// After the failure is shown, the camera preview is started again when this is called for
		// a taken picture and the activity still has a camera manager.
		if (isTakePicture && activity.getCameraManager() != null) {
			activity.getCameraManager().startPreview();
		}
	}


	public State getState() {
		return state;
	}

	/**
	 * A buffer is forwarded only when the camera resolution is known, the decode handler exists,
	 * the camera is previewing and no recognition is running. Any other buffer is dropped, so the
	 * decoder never queues a backlog of frames.
	 */
	private class MyUVCOnPreViewResultListener implements AbstractUVCCameraHandler.OnPreViewResultListener {
		// 要发送的消息类型
		private int previewMessage;

		public MyUVCOnPreViewResultListener(int message) {
			this.previewMessage = message;
		}

		@Override
		public void onPreviewResult(byte[] buff) {
			// 预览图像尺寸
			Point size = cameraManager.getCameraConfigurationManager().getCameraResolution();
			VinDecodeHandler decodeHandler = decodeThread.getHandler();
			if (DeviceLog.MYLOG_SWITCH) { // debug
				DeviceLog.d(TAG,
                    String.format("myUVCOnPreViewResultListener isPreviewing=%b isRecognitioning=%b",
                        cameraManager.isPreviewing(), decodeHandler != null && decodeHandler.isRecognitioning()));
			}
			if (size != null && decodeHandler != null && cameraManager.isPreviewing() && !decodeHandler.isRecognitioning()) {
				try {
					// The width goes in arg1, the height in arg2 and the raw buffer in obj. For
					// example, a 1280x720 preview sends arg1 1280 and arg2 720.
					Message message = decodeHandler.obtainMessage(previewMessage, size.x, size.y, buff);
					message.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
