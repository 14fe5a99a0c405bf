/*
 * Tests the decoding rules apart from live scanning: rotating NV21 frames, turning engine error
 * codes into messages, showing a result for each scan mode, and the dialog shown when take-picture
 * finds no preview. The capture tests build a CaptureHost without a camera and call the handler's
 * methods directly, feeding them Messages built by decoded.
 */
package com.lorbelor.xdiasft.scanner.vin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.EnumMap;

@RunWith(RobolectricTestRunner.class)
public class DecodeRulesTest {

    // A 4x2 NV21 frame: luminance 0..7 row by row, then one chroma row of two VU pairs.
    private static final byte[] FRAME = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};

    @Test
    public void nv21FramesRotateWithBothPlanes() {
        // Rotating by 90 turns the 4x2 luma into 2x4 read from the bottom row up, so the first
        // output row is 4, 0. The single chroma row of two pairs becomes two rows of one pair, in
        // the same order.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13},
                DecodeUtils.rotateYUV420Degree90(FRAME, 4, 2));
        // At 180 the luma reverses, and the two VU pairs swap places while each keeps its V-then-U
        // order.
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11},
                DecodeUtils.rotateYUV420Degree180(FRAME, 4, 2));
        // At 270 the first output row is the last column read top to bottom, 3, 7, and the chroma
        // pairs swap as they do at 180.
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11},
                DecodeUtils.rotateYUV420Degree270(FRAME, 4, 2));
    }

    @Test
    public void engineCodesBecomeTheirMessages() {
        CaptureHost host = new CaptureHost(false);
        VinDecodeHandler handler = new VinDecodeHandler(host.activity, new EnumMap<DecodeHintType, Object>(DecodeHintType.class));
        // -1 has no message of its own and gets the general failure text.
        int[] codes = {-10601, -10602, -10603, -10604, -10605, -10606, -10608, -1};
        int[] messages = {R.string.vin_vin_msg_error_10601, R.string.vin_vin_msg_error_10602,
                R.string.vin_vin_msg_error_10603, R.string.vin_vin_msg_error_10604, R.string.vin_vin_msg_error_10605,
                R.string.vin_vin_msg_error_10606, R.string.vin_vin_msg_error_10608, R.string.vin_wentong_failed_other_errors};
        for (int i = 0; i < codes.length; i++) {
            // feedbackWrongCode is private, so it is called by reflection with an int argument.
            String text = ReflectionHelpers.callInstanceMethod(handler, "feedbackWrongCode",
                    ClassParameter.from(int.class, codes[i]));
            // The expected form is the title, a colon, the code, then space, newline, space and
            // the message, for example title:-10601 \n message.
            assertEquals(host.activity.getString(R.string.vin_msg_recognize_result_title) + ":" + codes[i]
                    + " \n " + host.activity.getString(messages[i]), text);
        }
        host.close();
    }

    private static Message decoded(int scanMode, Object obj) {
        Bundle bundle = new Bundle();
        bundle.putInt("scan_mode", scanMode);
        bundle.putByteArray("barcode_bitmap", DecodeUtils.toJpeg(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)));
        Message message = Message.obtain();
        message.obj = obj;
        message.setData(bundle);
        return message;
    }

    @Test
    public void eachScanModeShowsItsResult() {
        CaptureHost host = new CaptureHost(false);
        View resultView = host.activity.findViewById(R.id.result_view);
        ImageView image = host.activity.findViewById(R.id.image_sample);
        // Modes 0 and 1 carry a zxing Result and mode 2 a plain String, and each expects its text
        // in the result field.
        Object[][] cases = {
                {0, new Result("PICTUREVIN0000000", null, null, BarcodeFormat.CODE_39), "PICTUREVIN0000000"},
                {1, new Result("LIVEBARCODE000000", null, null, BarcodeFormat.CODE_39), "LIVEBARCODE000000"},
                {2, "OCRTEXT0000000000", "OCRTEXT0000000000"}};
        for (Object[] c : cases) {
            // The view state is reset before each case, so the asserts prove that this call showed
            // the result, filled the image and hid the loading view.
            resultView.setVisibility(View.GONE);
            image.setImageDrawable(null);
            host.activity.showLoadingView(true);
            CaptureActivityHandler.decodeSucceededProcess(decoded((Integer) c[0], c[1]), host.activity, true);
            assertTrue(host.resultShown());
            assertEquals(c[2], host.resultText());
            assertNotNull(image.getDrawable());
            assertEquals(View.GONE, host.activity.findViewById(R.id.loading_view).getVisibility());
        }

        resultView.setVisibility(View.GONE);
        // Scan mode 3 matches none of the cases above and leaves the result hidden.
        CaptureActivityHandler.decodeSucceededProcess(decoded(3, "UNKNOWNMODE000000"), host.activity, true);
        assertFalse(host.resultShown());
        host.close();
    }

    @Test
    public void takePictureWithoutPreviewExitsThroughTheDialog() {
        CaptureHost host = new CaptureHost(true);
        // Stopping preview before the click makes take-picture show the camera framework dialog,
        // and its positive button finishes the activity.
        host.activity.getCameraManager().stopPreview();
        host.activity.findViewById(R.id.btn_take_picture).performClick();
        CaptureHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.vin_msg_camera_framework_bug),
                shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CaptureHost.idle();
        assertTrue(host.activity.isFinishing());
        host.close();
    }
}
