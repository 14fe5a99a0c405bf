/*
 * Keyboard view that lets the base class draw every key, then repaints the done and delete keys on
 * top with their own state-list backgrounds. Delete gets its key icon centred and done gets a
 * white 16sp label, with text size converted from sp using the scaled density captured at
 * construction.
 */
package com.lorbelor.xdiasft.scanner.vin.softkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.lorbelor.xdiasft.scanner.vin.R;

import java.util.List;

public class PlateKeyboardView extends KeyboardView {
	static final int KEYCODE_OPTIONS = -100;

	/**
	 * Shared paint for the done label; its colour, size and typeface are set on each draw.
	 */
	private Paint mPaint = new Paint();

	/**
	 * Pixels per sp from the display metrics, read once so later font-size changes are not picked
	 * up.
	 */
	private final float fontScale;
	
	public PlateKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAlpha(255);
		
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		fontScale = dm.scaledDensity;
	}

	public PlateKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAlpha(255);
		
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		fontScale = dm.scaledDensity;
	}

	/**
	 * Linear search of a key's code array; a null array returns false.
	 */
	private boolean findCode(int[] codes, int code) {
		if (codes != null) {
			for (int x = 0; x < codes.length; x++) {
				if (codes[x] == code) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drawn after super so the custom backgrounds cover the default ones for the done and delete
	 * keys.
	 */
	@Override
	public void onDraw(Canvas canvas) { // 重写onDraw方法
		
		super.onDraw(canvas);

		// Both special keys are found by code, so a key listing both codes is drawn only as the
		// done key.
		List<Keyboard.Key> keyList = getKeyboard().getKeys();
		for (Keyboard.Key key : keyList) {
			
			if (findCode(key.codes, Keyboard.KEYCODE_CANCEL)) { // 完成键
				resetOKBtn(key, canvas, Keyboard.KEYCODE_CANCEL);
			} else if (findCode(key.codes, Keyboard.KEYCODE_DELETE)) {// 删除键
				resetOKBtn(key, canvas, Keyboard.KEYCODE_DELETE);
			}

		}
	}

	/**
	 * 设置OK删除按钮背景
	 * 
	 * @param key
	 * @param canvas
	 */
	private void resetOKBtn(Keyboard.Key key, Canvas canvas, int keyCode) {
		// Using the key's current drawable state keeps the custom background's pressed look in
		// step with touches.
		int[] drawableState = key.getCurrentDrawableState();
		if (keyCode == Keyboard.KEYCODE_DELETE) {
			StateListDrawable backgroundDelete = (StateListDrawable) getResources().getDrawable(R.drawable.select_keybord_delete);
			backgroundDelete.setBounds(0, 0, key.width, key.height);

			// Canvas不变,key.x,key.y的新的原点,再进行背景,icon绘制;
			canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
			backgroundDelete.setState(drawableState);
			backgroundDelete.draw(canvas);

			// Centres the icon, e.g. key width 120 and icon width 48 give an offset of 36.
			int icoX = (key.width - key.icon.getIntrinsicWidth()) / 2;
			int icoY = (key.height - key.icon.getIntrinsicHeight()) / 2;
			canvas.translate(icoX, icoY);
			key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight()); // setBound一定放在translate后面
			key.icon.draw(canvas);
			canvas.translate(-icoX, -icoY);

			// 将canvas原点移动到整个键盘View布局的坐标（0,0）点;不过它必须原路返回,且最后返回值不能动;
			canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));
		} else if (keyCode == Keyboard.KEYCODE_CANCEL) {
			StateListDrawable backgroundFinish = (StateListDrawable) getResources().getDrawable(R.drawable.select_keybord_finish);
			backgroundFinish.setBounds(0, 0, key.width, key.height);

			canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
			backgroundFinish.setState(drawableState);
			backgroundFinish.draw(canvas);

			mPaint.setColor(Color.WHITE);
			// Both branches use 16sp; only the typeface differs, bold for a multi-character label
			// on a single-code key.
			if (key.label.length() > 1 && key.codes.length < 2) {
				mPaint.setTextSize(sp2px(fontScale, 16));
				mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				mPaint.setTextSize(sp2px(fontScale, 16));
				mPaint.setTypeface(Typeface.DEFAULT);
			}
			// 文字在按键区域内垂直居中绘制
			canvas.drawText(key.label.toString(), key.width / 2, (key.height / 2 + ((mPaint.getTextSize() - mPaint.descent()) / 2)), mPaint);

			canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));
		}
	}
	
	/**
	 * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
	 * @param fontScale 
	 */
	private int sp2px(float fontScale, float spValue) {
		// Rounds to the nearest pixel, e.g. 16sp at scaled density 3.0 gives 48.5, truncated to
		// 48.
		return (int) (spValue * fontScale + 0.5f);
	}
}
