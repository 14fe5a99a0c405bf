/*
 * Stand-in for the USB (UVC) camera of the outside USB camera library, a device that is not
 * rebuilt here. It previews at a fixed size; whoever plays the device hands each NV21 frame in
 * through onFrame, and while previewing the frame goes to the listener.
 */
package com.serenegiant.usb.common;

public class AbstractUVCCameraHandler {

	public interface OnPreViewResultListener {
		void onPreviewResult(byte[] frame);
	}

	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	private volatile OnPreViewResultListener mListener;
	private volatile boolean mPreviewing;

	public int getPreviewWidth() {
		return PREVIEW_WIDTH;
	}

	public int getPreviewHeight() {
		return PREVIEW_HEIGHT;
	}

	public void setOnPreViewResultListener(OnPreViewResultListener listener) {
		mListener = listener;
	}

	public void startPreview() {
		mPreviewing = true;
	}

	public void stopPreview() {
		mPreviewing = false;
	}

	/**
	 * The device hands a frame of PREVIEW_WIDTH x PREVIEW_HEIGHT in NV21.
	 */
	public void onFrame(byte[] nv21) {
		OnPreViewResultListener listener = mListener;
		if (mPreviewing && listener != null) {
			listener.onPreviewResult(nv21);
		}
	}
}
