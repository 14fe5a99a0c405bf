/*
 * Controls the camera. It opens built-in camera 0, or a USB camera handler when the device reports
 * no cameras, and tracks whether preview is running. A single frame is requested by registering a
 * handler and message id on the shared FrameCallback, which posts the next frame once and then
 * forgets the handler. The manager also works out the on-screen framing rectangle and its place in
 * the preview frame, which decoding uses to crop. Public methods are synchronized because the UI
 * thread and frame callbacks use the same fields.
 */
package com.lorbelor.xdiasft.scanner.vin.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;

import java.io.IOException;

/**
 * 摄像头管理：内置摄像头（android.hardware.Camera），设备没有内置摄像头时使用USB(UVC)摄像头
 */
public final class CameraManager {

	private static final int CAMERA_ID = 0;

	private final CameraConfigurationManager configManager;
	private final FrameCallback frameCallback = new FrameCallback();
	private Camera camera;
	private AbstractUVCCameraHandler uvcCamera;
	private AbstractUVCCameraHandler.OnPreViewResultListener uvcListener;
	/**
	 * previewing becomes true only when a camera actually started its preview.
	 */
	private boolean previewing;
	/**
	 * Computed on first use and cached until closeDriver resets it.
	 */
	private Rect framingRect;

	public CameraManager(Context context) {
		configManager = new CameraConfigurationManager(context);
	}

	/**
	 * 设备没有内置摄像头时需要USB摄像头
	 */
	public static boolean isNeedUVCSupport() {
		return Camera.getNumberOfCameras() == 0;
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// A USB camera starts its preview inside openDriver, while the built-in camera waits for
		// startPreview.
		if (isNeedUVCSupport()) {
			if (uvcCamera == null) {
				uvcCamera = new AbstractUVCCameraHandler();
				uvcCamera.setOnPreViewResultListener(frameCallback);
				configManager.initFromUVC(uvcCamera.getPreviewWidth(), uvcCamera.getPreviewHeight());
				// USB摄像头打开即预览，CaptureActivityHandler只监听它的帧
				startPreview();
			}
		} else if (camera == null) {
			Camera theCamera = Camera.open(CAMERA_ID);
			if (theCamera == null) {
				throw new IOException("Camera " + CAMERA_ID + " could not be opened");
			}
			theCamera.setPreviewDisplay(holder);
			configManager.initFromCameraParameters(theCamera, CAMERA_ID);
			configManager.setDesiredCameraParameters(theCamera);
			// The field is set only after configuration succeeds, so a failure leaves isOpen
			// false.
			camera = theCamera;
		}
	}

	public synchronized boolean isOpen() {
		return camera != null || uvcCamera != null;
	}

	public synchronized void closeDriver() {
		stopPreview();
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (uvcCamera != null) {
			uvcCamera.setOnPreViewResultListener(null);
			uvcCamera = null;
		}
		// Resetting the rectangle makes it be worked out again from the screen size after the next
		// open.
		framingRect = null;
	}

	public synchronized void startPreview() {
		if (!previewing) {
			if (camera != null) {
				camera.startPreview();
				previewing = true;
			} else if (uvcCamera != null) {
				uvcCamera.startPreview();
				previewing = true;
			}
		}
	}

	public synchronized void stopPreview() {
		if (previewing) {
			if (camera != null) {
				camera.stopPreview();
			} else if (uvcCamera != null) {
				uvcCamera.stopPreview();
			}
			// Clearing the handler drops any pending frame request, so a frame that arrives after
			// the stop is not posted.
			frameCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	public synchronized boolean isPreviewing() {
		return previewing;
	}

	/**
	 * 请求内置摄像头的下一帧，以message.what=message, arg1=宽, arg2=高, obj=数据发给handler
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		// Only the built-in camera needs a one-shot callback, because USB frames reach
		// FrameCallback on their own through its listener.
		if (camera != null && previewing) {
			frameCallback.setHandler(handler, message);
			camera.setOneShotPreviewCallback(frameCallback);
		}
	}

	/**
	 * 拍照：下一帧以同样的方式发给handler；没有摄像头在预览时返回false
	 */
	public synchronized boolean requestTakePicture(Handler handler, int message) {
		if (!previewing) {
			return false;
		}
		// For USB the next frame from the listener goes to this handler, and for the built-in
		// camera a one-shot callback is armed.
		frameCallback.setHandler(handler, message);
		if (camera != null) {
			camera.setOneShotPreviewCallback(frameCallback);
		}
		return true;
	}

	public synchronized void setOnPreViewResultListenerForUVC(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
		uvcListener = listener;
	}

	public CameraConfigurationManager getCameraConfigurationManager() {
		return configManager;
	}

	/**
	 * 使画面正立需要的旋转角度（0, 90, 180, 270）
	 */
	public synchronized int getResultOrientation() {
		// Gives 0 when no camera is open, so cropping and drawing treat frames as unrotated.
		return isOpen() ? configManager.getResultOrientation() : 0;
	}

	/**
	 * 屏幕上的取景框：居中，宽为屏幕的7/8，高为宽的1/3（VIN码是一行17个字符）
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			Point screen = configManager.getScreenResolution();
			if (!isOpen() || screen == null) {
				return null;
			}
			// A 1080x1920 screen gives width 945, height 315, left 67 and top 802.
			int width = screen.x * 7 / 8;
			int height = width / 3;
			int left = (screen.x - width) / 2;
			int top = (screen.y - height) / 2;
			framingRect = new Rect(left, top, left + width, top + height);
		}
		return framingRect;
	}

	/**
	 * 取景框在旋转了rotation度的预览帧中的位置
	 */
	public synchronized Rect getFramingRectInPreview(int rotation) {
		Rect frame = getFramingRect();
		if (frame == null) {
			return null;
		}
		Point cameraResolution = configManager.getCameraResolution();
		Point screen = configManager.getScreenResolution();
		// Quarter turns swap the preview size: a 1920x1080 camera turned by 90 degrees is 1080
		// wide and 1920 high. On a 1080x1920 screen the frame then maps one to one, with left
		// staying at 67. Integer division rounds the edges down.
		boolean swap = rotation == 90 || rotation == 270;
		int previewWidth = swap ? cameraResolution.y : cameraResolution.x;
		int previewHeight = swap ? cameraResolution.x : cameraResolution.y;
		return new Rect(frame.left * previewWidth / screen.x, frame.top * previewHeight / screen.y,
				frame.right * previewWidth / screen.x, frame.bottom * previewHeight / screen.y);
	}

	/**
	 * 预览帧（已按getResultOrientation旋转）中取景框内的部分
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// width and height must be those of the rotated frame, because the rectangle is in rotated
		// coordinates.
		Rect rect = getFramingRectInPreview(getResultOrientation());
		if (rect == null) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}

	/**
	 * 摄像头的帧：请求了帧的handler收到下一帧；USB摄像头的其余帧交给UVC监听
	 */
	private final class FrameCallback implements Camera.PreviewCallback, AbstractUVCCameraHandler.OnPreViewResultListener {
		private Handler frameHandler;
		private int frameMessage;

		synchronized void setHandler(Handler handler, int message) {
			frameHandler = handler;
			frameMessage = message;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Built-in frames come only from one-shot requests, so each one goes to the handler
			// that asked for it.
			deliver(data);
		}

		@Override
		public void onPreviewResult(byte[] frame) {
			// A USB frame that no one requested goes to uvcListener. The listener is read under
			// the manager lock because setOnPreViewResultListenerForUVC writes it under the same
			// lock.
			if (!deliver(frame)) {
				AbstractUVCCameraHandler.OnPreViewResultListener listener;
				synchronized (CameraManager.this) {
					listener = uvcListener;
				}
				if (listener != null) {
					listener.onPreviewResult(frame);
				}
			}
		}

		private synchronized boolean deliver(byte[] data) {
			Point size = configManager.getCameraResolution();
			// With no pending request, or before the resolution is known, this returns false so
			// the frame goes to the USB listener.
			if (frameHandler == null || size == null) {
				return false;
			}
			frameHandler.obtainMessage(frameMessage, size.x, size.y, data).sendToTarget();
			// The handler is cleared after posting, so one request gives exactly one frame.
			frameHandler = null;
			return true;
		}
	}
}
