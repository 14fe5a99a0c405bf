/*
 * Runs the VIN scanner screen. It binds the recognition service, creates a CameraManager on each
 * resume, opens the camera once the preview surface exists, and starts a CaptureActivityHandler
 * that drives decoding. Clicks become messages to that handler, such as take picture and restart
 * preview. Results come back through handleDecode, which swaps the action view for the result
 * view. handler is volatile because the decode thread reads it through getHandler, and onPause
 * stops the handler and closes the camera so the whole cycle runs again on the next resume.
 */
package com.lorbelor.xdiasft.scanner.vin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.kernal.smartvisionocr.RecogService;
import com.lorbelor.xdiasft.scanner.vin.CaptureActivityHandler;
import com.lorbelor.xdiasft.scanner.vin.DeviceLog;
import com.lorbelor.xdiasft.scanner.vin.R;
import com.lorbelor.xdiasft.scanner.vin.ViewfinderView;
import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;
import com.lorbelor.xdiasft.scanner.vin.softkeyboard.PlateKeyboardUtil;

import java.io.IOException;

/**
 * VIN扫描界面：打开摄像头，实时识别VIN（OCR或条码）或拍照识别，显示结果
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	/** preferences_ocr_mode: 1 识别VIN文字（OCR），2 识别VIN条码 */
	private static final int OCR_MODE_TEXT = 1;
	/**
	 * Any stored value other than OCR_MODE_TEXT shows the switch as checked.
	 */
	private static final int OCR_MODE_BARCODE = 2;

	/**
	 * 一次识别的结果
	 */
	public static class ScanResult {
		public Result rawResult;
		public Bitmap barcode;
		public float scaleFactor;
		public boolean fromLiveScan;
		public boolean isBarcodeScan;
		public boolean isSuccessed;
		public String barcodeFilePath;
	}

	private CameraManager cameraManager;
	private volatile CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private SurfaceView surfaceView;
	private View actionView;
	private View loadingView;
	private View resultView;
	private ImageView imageSample;
	private EditText resultContent;
	private PlateKeyboardUtil plateKeyboardUtil;
	/**
	 * hasSurface records whether the preview surface exists, so onResume either opens the camera
	 * at once or waits for surfaceCreated.
	 */
	private boolean hasSurface;
	private volatile RecogService.MyBinder recogBinder;

	/**
	 * recogBinder is null until the service connects and again after it disconnects, so
	 * getRecogBinder callers must allow for null.
	 */
	private final ServiceConnection recogConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			recogBinder = (RecogService.MyBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			recogBinder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vin_capture);
		surfaceView = findViewById(R.id.preview_view);
		viewfinderView = findViewById(R.id.viewfinder_view);
		actionView = findViewById(R.id.action_view);
		loadingView = findViewById(R.id.loading_view);
		resultView = findViewById(R.id.result_view);
		imageSample = findViewById(R.id.image_sample);
		resultContent = findViewById(R.id.tv_result_content);
		findViewById(R.id.btn_take_picture).setOnClickListener(this);
		findViewById(R.id.btn_scan_again).setOnClickListener(this);
		// 点击结果打开车牌键盘，而不是系统输入法
		plateKeyboardUtil = new PlateKeyboardUtil(this);
		resultContent.setShowSoftInputOnFocus(false);
		resultContent.setOnClickListener(this);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CompoundButton scanMode = findViewById(R.id.switch_scan_mode);
		scanMode.setChecked(prefs.getInt("preferences_ocr_mode", OCR_MODE_TEXT) != OCR_MODE_TEXT);
		scanMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putInt("preferences_ocr_mode", isChecked ? OCR_MODE_BARCODE : OCR_MODE_TEXT).apply();
			}
		});

		// Bound here and unbound in onDestroy, so the binding lasts for the whole activity, not
		// only while it is resumed.
		bindService(new Intent(this, RecogService.class), recogConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is made on every resume because onPause closes the old one, and the
		// viewfinder is given the new one so it draws the current framing rectangle.
		cameraManager = new CameraManager(getApplication());
		viewfinderView.setCameraManager(cameraManager);
		resultView.setVisibility(View.GONE);
		showActionView(true);
		showLoadingView(false);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// The surface does not exist yet, so surfaceCreated will call initCamera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		plateKeyboardUtil.hideKeyboard();
		if (handler != null) {
			handler.quitSynchronously();
			// Clearing the field makes initCamera build a fresh handler on the next resume.
			handler = null;
		}
		cameraManager.closeDriver();
		if (!hasSurface) {
			// Removing the callback stops a late surfaceCreated from opening the camera while
			// paused. When the surface exists, the callback stays so that surfaceDestroyed can
			// reset hasSurface.
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(recogConnection);
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Both onResume and surfaceCreated can reach this, and the isOpen check stops a second
		// call from reopening the camera.
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
			}
		} catch (IOException | RuntimeException e) {
			DeviceLog.w(TAG, "Camera could not be opened: " + e);
			// Any failure to open the camera shows the dialog, which finishes the activity.
			displayFrameworkBugMessageAndExit();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Ignores a repeated surfaceCreated so the camera is opened only once per surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here; onPause does that.
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_take_picture) {
			// handler is null while paused or before the camera opens, and then the click is
			// ignored.
			if (handler != null) {
				handler.sendEmptyMessage(R.id.vin_take_picture);
			}
		} else if (id == R.id.btn_scan_again) {
			resultView.setVisibility(View.GONE);
			showActionView(true);
			// The preview is restarted here and the handler is also told; startPreview does
			// nothing when the preview is already running.
			cameraManager.startPreview();
			if (handler != null) {
				handler.sendEmptyMessage(R.id.vin_restart_preview);
			}
		} else if (id == R.id.tv_result_content) {
			plateKeyboardUtil.showKeyboard();
		}
	}

	/**
	 * 显示识别结果
	 */
	public void handleDecode(ScanResult scanResult) {
		showLoadingView(false);
		showActionView(false);
		// scanResult.rawResult must not be null, since its text is read here.
		resultContent.setText(scanResult.rawResult.getText());
		imageSample.setImageBitmap(scanResult.barcode);
		resultView.setVisibility(View.VISIBLE);
	}

	public void showActionView(boolean show) {
		actionView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showLoadingView(boolean show) {
		loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void displayFrameworkBugMessageAndExit() {
		// Both the OK button and cancelling the dialog finish the activity, so the screen never
		// stays open without a camera.
		new AlertDialog.Builder(this)
				.setTitle(R.string.vin_app_name)
				.setMessage(R.string.vin_msg_camera_framework_bug)
				.setPositiveButton(R.string.vin_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * Returns null while paused or before the camera opens, and DecodeHandler checks for that
	 * before posting.
	 */
	public Handler getHandler() {
		return handler;
	}

	public RecogService.MyBinder getRecogBinder() {
		return recogBinder;
	}
}
