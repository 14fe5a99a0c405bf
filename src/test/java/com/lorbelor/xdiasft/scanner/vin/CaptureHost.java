/*
 * Builds the Android host that CaptureActivity needs under Robolectric and gives tests ways to
 * feed it and read it. The constructor registers the camera and the OCR binder, runs the activity
 * through setup, fires surfaceCreated on the preview holder and idles the main looper. After that,
 * feedCamera, waitFor and the readers work on the activity's camera manager and capture handler by
 * reading their private fields. frame builds the NV21 images, and close ends each test.
 */
package com.lorbelor.xdiasft.scanner.vin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.kernal.smartvisionocr.RecogService;
import com.lorbelor.xdiasft.scanner.vin.activity.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for CaptureActivity: a built-in camera (or none), the preview surface,
 * RecogService's binder, and camera frames of 640x480 in NV21.
 */
final class CaptureHost {

    static final String VIN = "LSVAM4187C2184847";
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    final ActivityController<CaptureActivity> controller;
    final CaptureActivity activity;

    CaptureHost(boolean builtInCamera, IBinder recogBinder) {
        // Camera info is static Robolectric state, so clearing it keeps a camera from an earlier
        // test from appearing when builtInCamera is false.
        ShadowCamera.clearCameraInfo();
        if (builtInCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }
        // Both registrations come before setup(), which runs create, start and resume, so a bind
        // to RecogService during start receives this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecogService.class), recogBinder);
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The fake holder never calls its callbacks by itself. The list is copied so that a
        // callback which adds or removes callbacks during surfaceCreated does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    CaptureHost(boolean builtInCamera) {
        // When no binder is given, the RecogService's own onBind result is used.
        this(builtInCamera, Robolectric.buildService(RecogService.class).create().get().onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The sleep gives the decode thread time to work between idles. An interrupt is kept on
        // the thread and polling goes on until the deadline, when the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** A frame of blank paper, with a Code 39 barcode across the middle when contents is given. */
    static byte[] frame(String contents) {
        // A 640x480 NV21 frame takes 460800 bytes: 307200 luminance bytes, then 153600 bytes of
        // interleaved chroma for the 320x240 half-size planes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        // Chroma 0x80 is neutral, so with white luminance the frame is plain white.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
        if (contents != null) {
            BitMatrix matrix = new Code39Writer().encode(contents, BarcodeFormat.CODE_39, 532, 60);
            // Centres the barcode: a 532x60 matrix starts at column 54 and row 210.
            int left = (WIDTH - matrix.getWidth()) / 2;
            int top = (HEIGHT - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Only the luminance plane is written, with black (0) bars on white.
                    nv21[(top + y) * WIDTH + left + x] = matrix.get(x, y) ? 0 : (byte) 0xff;
                }
            }
        }
        return nv21;
    }

    Object cameraManagerField(String name) {
        return ReflectionHelpers.getField(activity.getCameraManager(), name);
    }

    /** The built-in camera asks for a frame (one-shot) through the camera manager. */
    boolean frameAsked() {
        // True while the frame callback holds a handler to deliver to, which is the sign that a
        // frame was asked for.
        return ReflectionHelpers.getField(cameraManagerField("frameCallback"), "frameHandler") != null;
    }

    /** Waits until the decoder asks for a frame, then the built-in camera hands this one. */
    void feedCamera(byte[] frame) {
        waitFor(this::frameAsked);
        // Hands the frame to the shadow camera's current preview callback.
        camera().invokePreviewCallback(frame);
    }

    ShadowCamera camera() {
        return shadowOf((Camera) cameraManagerField("camera"));
    }

    boolean resultShown() {
        return activity.findViewById(R.id.result_view).getVisibility() == View.VISIBLE;
    }

    String resultText() {
        return ((EditText) activity.findViewById(R.id.tv_result_content)).getText().toString();
    }

    Thread decodeThread() {
        return ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
    }

    void close() {
        // Skips a second teardown for tests that already destroyed the activity through the
        // controller.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
