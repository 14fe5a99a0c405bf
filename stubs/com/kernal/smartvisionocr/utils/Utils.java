/*
 * Stand-in for the OCR engine's Utils: only the picture name that the app asks for.
 */
package com.kernal.smartvisionocr.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * A new file name, without folder or ending, from the current time.
	 */
	public static String pictureName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}
}
