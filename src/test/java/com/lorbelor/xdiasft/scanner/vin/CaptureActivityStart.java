/*
 * Starts CaptureActivity through CaptureHost with one back-facing built-in camera and waits until
 * the camera manager has asked the camera for a frame. It then prints the camera kind, preview
 * resolution and capture handler state, and asserts that preview runs, the handler is in PREVIEW
 * and its decode thread is alive.
 */
package com.lorbelor.xdiasft.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric as the host launches CaptureActivity with a built-in camera and prints
 * what started.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityStart {

    @Test
    public void start() {
        CaptureHost host = new CaptureHost(true);
        CameraManager cameraManager = host.activity.getCameraManager();
        CaptureActivityHandler handler = (CaptureActivityHandler) host.activity.getHandler();
        // Waiting for the first frame request lets the main looper run the work posted during
        // start before any state is read or printed.
        host.waitFor(host::frameAsked);

        System.out.println("CaptureActivity started");
        System.out.println("camera: " + (CameraManager.isNeedUVCSupport() ? "USB (UVC)" : "built-in")
                + ", preview " + cameraManager.getCameraConfigurationManager().getCameraResolution()
                + ", previewing=" + cameraManager.isPreviewing());
        System.out.println("capture handler state: " + handler.getState()
                + ", decode thread alive: " + host.decodeThread().isAlive());

        assertTrue(host.camera().isPreviewing());
        assertEquals(CaptureActivityHandler.State.PREVIEW, handler.getState());
        assertTrue(host.decodeThread().isAlive());
        host.close();
    }
}
