/*
 * Draws the scan overlay: it dims everything outside the framing rectangle, outlines the
 * rectangle, and plots the candidate points reported since the last draw. Points arrive from other
 * threads through addPossibleResultPoint into a locked list, and onDraw draws and then clears
 * them, so each point is drawn once. Nothing is drawn until setCameraManager has been called and
 * the camera manager returns both rectangles.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 取景框：框外区域变暗，框内显示可能的条码结果点
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xff00c853;
	private static final int POINT_COLOR = 0xc0ffbd21;
	/**
	 * At most 20 points wait between draws, and later ones are dropped until onDraw clears the
	 * list.
	 */
	private static final int MAX_RESULT_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private CameraManager cameraManager;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview(cameraManager.getResultOrientation());
		if (frame == null || previewFrame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// These four rectangles cover the areas above, left of, right of and below the frame
		// without overlapping it, so the inside of the frame stays undimmed.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);

		// 结果点的坐标在预览图取景框内，按比例换算到屏幕
		float scaleX = frame.width() / (float) previewFrame.width();
		// A frame 945 wide over a preview rectangle 420 wide gives scaleX 2.25, so a point at x
		// 100 is drawn at frame.left + 225.
		float scaleY = frame.height() / (float) previewFrame.height();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(POINT_COLOR);
		synchronized (possibleResultPoints) {
			for (ResultPoint point : possibleResultPoints) {
				canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY, 6.0f, paint);
			}
			// Clearing here means points disappear on the next redraw unless new ones arrive.
			possibleResultPoints.clear();
		}
	}

	public void drawViewfinder() {
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (possibleResultPoints) {
			if (possibleResultPoints.size() < MAX_RESULT_POINTS) {
				possibleResultPoints.add(point);
			}
		}
		// postInvalidate can be called from any thread, which matters because points come from the
		// decoding side.
		postInvalidate();
	}
}
