/*
 * Passes each candidate point the ZXing reader reports on to the ViewfinderView, which stores it
 * and asks for a redraw. It runs on whichever thread runs the reader.
 */
package com.lorbelor.xdiasft.scanner.vin;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

final class ViewfinderResultPointCallback implements ResultPointCallback {

	private final ViewfinderView viewfinderView;

	ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		viewfinderView.addPossibleResultPoint(point);
	}
}
