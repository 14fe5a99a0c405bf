/*
 * Works out the preview size and rotation, through initFromCameraParameters for the built-in
 * camera or initFromUVC for a USB camera. setDesiredCameraParameters then applies them to a
 * built-in camera. Both init methods also read the screen size, and the getters return null until
 * one of them has run. CameraManager uses these values to map the on-screen frame into preview
 * coordinates.
 */
package com.lorbelor.xdiasft.scanner.vin.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * 读取屏幕与摄像头参数，选定预览尺寸
 */
public final class CameraConfigurationManager {

	/** 预览尺寸的上限，过大的帧会拖慢识别 */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;
	private int resultOrientation;

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * 内置摄像头：选最大的不超过上限的预览尺寸，并求出使画面正立所需的旋转角度
	 */
	void initFromCameraParameters(Camera camera, int cameraId) {
		readScreenResolution();
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size best = null;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		for (Camera.Size size : sizes) {
			int pixels = size.width * size.height;
			// This keeps the largest size at or under the cap, and the first one on a tie. For
			// example 1920x1080 (2073600 pixels) can be chosen, while 2560x1440 is skipped.
			if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
				best = size;
			}
		}
		if (best == null) {
			// When every supported size is over the cap, the current preview size is kept.
			best = parameters.getPreviewSize();
		}
		cameraResolution = new Point(best.width, best.height);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// A sensor orientation of 90 gives 90 with display rotation 0 and (90 - 270 + 360) % 360 =
		// 180 with rotation 270. Adding 360 keeps the result from going negative.
		resultOrientation = (info.orientation - getDisplayRotation() + 360) % 360;
	}

	/**
	 * USB摄像头：固定的预览尺寸，画面不需旋转
	 */
	void initFromUVC(int previewWidth, int previewHeight) {
		readScreenResolution();
		cameraResolution = new Point(previewWidth, previewHeight);
		// Zero means USB frames are used as they arrive, without rotation.
		resultOrientation = 0;
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
		// The preview on screen is turned by the same angle that decoding assumes, so the frame on
		// screen and the crop line up.
		camera.setDisplayOrientation(resultOrientation);
	}

	private Display getDisplay() {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	private void readScreenResolution() {
		screenResolution = new Point();
		getDisplay().getSize(screenResolution);
	}

	private int getDisplayRotation() {
		switch (getDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	public Point getScreenResolution() {
		return screenResolution;
	}

	public Point getCameraResolution() {
		return cameraResolution;
	}

	int getResultOrientation() {
		return resultOrientation;
	}
}
