/*
 * Stand-in for the licensed OCR engine's service (no registry serves it, and it is not rebuilt).
 * Recognize is the engine's licence check: there is no engine and no key here, so every call is
 * refused with LICENCE_REFUSED and nothing is ever recognised.
 */
package com.kernal.smartvisionocr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RecogService extends Service {

	/** The developer code was not accepted. */
	private static final int LICENCE_REFUSED = -10601;

	private final MyBinder mBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {

		public void SetCurrentTemplate(String templateName) {
		}

		public void SetROI(int[] region, int width, int height) {
		}

		public void LoadStreamNV21(byte[] data, int width, int height, int rotation) {
		}

		public void LoadImageFile(String path) {
		}

		public int Recognize(String devcode, String templateName) {
			return LICENCE_REFUSED;
		}

		public String GetResults(int[] nCharCount) {
			nCharCount[0] = 0;
			return "";
		}

		/** Nothing was recognised, so there is no image to save. */
		public int svSaveImage(String path) {
			return LICENCE_REFUSED;
		}

		public int svSaveImageResLine(String path) {
			return LICENCE_REFUSED;
		}
	}
}
