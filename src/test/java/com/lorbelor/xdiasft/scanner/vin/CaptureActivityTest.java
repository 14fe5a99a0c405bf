/*
 * Drives CaptureActivity end to end on CaptureHost. NV21 frames go in through the built-in
 * camera's preview callback or the USB camera's onFrame, and results are read back from the result
 * view. Text mode hands frames to the OCR binder, barcode mode decodes Code 39 frames, and
 * take-picture reads a single frame. Each test stores its host in the field so that tearDown can
 * close it.
 */
package com.lorbelor.xdiasft.scanner.vin;

import static com.lorbelor.xdiasft.scanner.vin.CaptureHost.VIN;
import static com.lorbelor.xdiasft.scanner.vin.CaptureHost.frame;
import static com.lorbelor.xdiasft.scanner.vin.CaptureHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.kernal.smartvisionocr.RecogService;
import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private CaptureHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Without this click the activity scans in text mode, as the first test shows by reaching
     * Recognize.
     */
    private void switchToBarcodeMode() {
        host.activity.findViewById(R.id.switch_scan_mode).performClick();
    }

    @Test
    public void liveTextScanIsRefusedByTheEngineAndAsksForTheNextFrame() {
        final List<String> recognized = new CopyOnWriteArrayList<>();
        // Returns the binder's own answer, always -10601, but records each template and code so
        // the test can see that both frames reached the engine.
        RecogService.MyBinder binder = new RecogService().new MyBinder() {
            @Override
            public int Recognize(String devcode, String templateName) {
                int refused = super.Recognize(devcode, templateName);
                recognized.add(templateName + " " + refused);
                return refused;
            }
        };
        host = new CaptureHost(true, binder);
        host.feedCamera(frame(VIN));
        host.feedCamera(frame(VIN));
        // Two refusals followed by a new frame request show that each refused frame ends in asking
        // for another, and no result is shown.
        waitFor(() -> recognized.size() == 2 && host.frameAsked());
        assertEquals("SV_ID_VIN_CARWINDOW -10601", recognized.get(0));
        assertFalse(host.resultShown());
    }

    @Test
    public void liveBarcodeScanShowsAVinAndSkipsOtherFrames() {
        host = new CaptureHost(true);
        switchToBarcodeMode();
        host.feedCamera(frame(null));
        // A 10-character barcode gives no result. Because feedCamera waits for each frame request,
        // both earlier frames were taken and passed over before the VIN is fed.
        host.feedCamera(frame("1234567890"));
        assertFalse(host.resultShown());
        host.feedCamera(frame(VIN));
        waitFor(host::resultShown);
        assertEquals(VIN, host.resultText());
        assertNotNull(((ImageView) host.activity.findViewById(R.id.image_sample)).getDrawable());
    }

    @Test
    public void takePictureReadsAVinOrShowsTheFailureTip() {
        host = new CaptureHost(true);
        host.activity.findViewById(R.id.btn_take_picture).performClick();
        host.feedCamera(frame(null));
        waitFor(host::resultShown);
        // A blank picture puts the failure tip in the result field and leaves preview running,
        // while the second, successful picture stops preview.
        assertEquals(host.activity.getString(R.string.vin_recognition_faild_tips), host.resultText());
        assertTrue(host.camera().isPreviewing());

        host.activity.findViewById(R.id.btn_scan_again).performClick();
        host.activity.findViewById(R.id.btn_take_picture).performClick();
        host.feedCamera(frame(VIN));
        waitFor(host::resultShown);
        assertEquals(VIN, host.resultText());
        assertFalse(host.camera().isPreviewing());
    }

    @Test
    public void usbCameraFramesReachTheDecoder() {
        // No camera info is registered, so CameraManager takes the USB path.
        host = new CaptureHost(false);
        assertTrue(CameraManager.isNeedUVCSupport());
        switchToBarcodeMode();
        AbstractUVCCameraHandler usbCamera = (AbstractUVCCameraHandler) host.cameraManagerField("uvcCamera");
        byte[] vinFrame = frame(VIN);
        // onFrame forwards a frame only while the USB camera previews and has a listener, so the
        // frame is sent again on every poll until a result shows.
        waitFor(() -> {
            usbCamera.onFrame(vinFrame);
            return host.resultShown();
        });
        assertEquals(VIN, host.resultText());
    }

    @Test
    public void scanAgainRestartsDecodingAndPauseStopsIt() {
        host = new CaptureHost(true);
        switchToBarcodeMode();
        host.feedCamera(frame(VIN));
        waitFor(host::resultShown);

        host.activity.findViewById(R.id.btn_scan_again).performClick();
        assertFalse(host.resultShown());
        host.feedCamera(frame(VIN));
        waitFor(host::resultShown);

        // Read before pause, so the asserts below look at the thread and camera that were actually
        // running.
        Thread decodeThread = host.decodeThread();
        ShadowCamera camera = host.camera();
        host.controller.pause();
        assertFalse(decodeThread.isAlive());
        assertTrue(camera.isReleased());
        // The activity is destroyed here, so the close in tearDown finds it destroyed and does
        // nothing.
        host.controller.stop().destroy();
    }
}
