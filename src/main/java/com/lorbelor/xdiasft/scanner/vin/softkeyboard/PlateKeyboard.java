/*
 * Keyboard subclass that passes the layout resource, mode, width and height on to Keyboard, so the
 * keys are laid out to the given size.
 */
package com.lorbelor.xdiasft.scanner.vin.softkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * 车牌键盘：按给定的宽高布局xml中的按键
 */
public class PlateKeyboard extends Keyboard {

	public PlateKeyboard(Context context, int xmlLayoutResId, int modeId, int width, int height) {
		super(context, xmlLayoutResId, modeId, width, height);
	}
}
