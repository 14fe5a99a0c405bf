/*
 * Tests the plate keyboard that opens over the decoded result. Setup shows the VIN as a mode-2
 * result, clicks the result field and reads the keyboard helper and its view from private fields.
 * Keys are found by label and pressed by calling the view's action listener, as a tap would. The
 * tests cover typing and done, the drawn look of the done and delete keys, the layout when the
 * keyboard opens a second time, province key codes, and delete at the start of the text.
 */
package com.lorbelor.xdiasft.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lorbelor.xdiasft.scanner.vin.softkeyboard.PlateKeyboardUtil;
import com.lorbelor.xdiasft.scanner.vin.softkeyboard.PlateKeyboardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlateKeyboardTest {

    private CaptureHost host;
    private PlateKeyboardUtil keyboard;
    private PlateKeyboardView keyboardView;

    @Before
    public void showResultAndTapIt() throws Exception {
        host = new CaptureHost(false);
        Bundle bundle = new Bundle();
        bundle.putInt("scan_mode", 2);
        Message message = Message.obtain();
        message.obj = CaptureHost.VIN;
        message.setData(bundle);
        CaptureActivityHandler.decodeSucceededProcess(message, host.activity, false);
        // The click on the result field opens the keyboard, and idle runs whatever it posted to
        // the main looper before the private fields are read.
        host.activity.findViewById(R.id.tv_result_content).performClick();
        CaptureHost.idle();
        keyboard = ReflectionHelpers.getField(host.activity, "plateKeyboardUtil");
        keyboardView = ReflectionHelpers.getField(keyboard, "keyboardView");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Keyboard.Key key(String label) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                return key;
            }
        }
        // A missing label fails the test at once rather than returning null.
        throw new AssertionError("no key " + label);
    }

    private void press(int code) {
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboardView, "getOnKeyboardActionListener");
        // The code is passed both as the primary code and as the only entry in the codes array, as
        // for a key with a single code.
        listener.onKey(code, new int[] {code});
    }

    @Test
    public void plateKeyboardCorrectsTheResult() {
        assertTrue(keyboard.isShowing());
        // With the cursor before the final 7, these presses give ...8484京A1 and the delete removes
        // the 1, so the text ends in 京A7.
        press(key("京").codes[0]);
        press(key("A").codes[0]);
        press(key("1").codes[0]);
        press(Keyboard.KEYCODE_DELETE);

        // The done and delete keys are drawn over the default keys: their solid backgrounds and the icon.
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        keyboardView.layout(0, 0, keyboardView.getMeasuredWidth(), keyboardView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(keyboardView.getWidth(), keyboardView.getHeight(), Bitmap.Config.ARGB_8888);
        keyboardView.draw(new Canvas(bitmap));
        Keyboard.Key done = key("Done");
        // The delete key is taken to be the key listed just before Done.
        Keyboard.Key delete = keyboardView.getKeyboard().getKeys().get(keyboardView.getKeyboard().getKeys().indexOf(done) - 1);
        // Each key's background is sampled 2 pixels inside its top-left corner, and the delete
        // icon at that key's centre.
        assertEquals(0xFF1976D2, bitmap.getPixel(done.x + 2, done.y + 2));
        assertEquals(0xFFBDBDBD, bitmap.getPixel(delete.x + 2, delete.y + 2));
        assertEquals(0xFF212121, bitmap.getPixel(delete.x + delete.width / 2, delete.y + delete.height / 2));

        press(done.codes[0]);
        assertFalse(keyboard.isShowing());
        // The cursor was placed before the last character when the keyboard opened.
        assertEquals("LSVAM4187C218484京A7", ((EditText) host.activity.findViewById(R.id.tv_result_content)).getText().toString());
    }

    @Test
    public void keyboardShownAgainWhenTheResultFitsLeavesTheResultAboveIt() {
        // The first show did not fit beside the result: the popup filled the screen with its own field.
        View inputView = ReflectionHelpers.getField(keyboard, "inputView");
        assertEquals(View.VISIBLE, inputView.getVisibility());
        press(key("Done").codes[0]);
        // Hiding the sample image frees the room the result needs to fit above the keyboard.
        host.activity.findViewById(R.id.image_sample).setVisibility(View.GONE);
        host.activity.findViewById(R.id.tv_result_content).performClick();
        CaptureHost.idle();

        assertEquals(View.GONE, inputView.getVisibility());
        // On the second show the keyboard fills its own window, and result_view is sized to the
        // screen height left above it.
        assertEquals(keyboardView.getHeight(), keyboardView.getRootView().getHeight());
        int screenHeight = host.activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(screenHeight - keyboardView.getHeight(), host.activity.findViewById(R.id.result_view).getLayoutParams().height);
    }

    @Test
    public void provinceKeysAreTheirGb2312Characters() throws Exception {
        assertEquals("京", keyboard.codeToChinese("3009"));
        assertEquals("京", PlateKeyboardUtil.gb2312TOWord("BEA9"));
        Set<String> provinces = new HashSet<>();
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            // Keys with codes above 500 are the province keys. Each code must convert back to its
            // own label, and 31 distinct provinces are expected.
            if (key.codes[0] > 500) {
                assertEquals(String.valueOf(key.label), keyboard.codeToChinese(String.valueOf(key.codes[0])));
                provinces.add(String.valueOf(key.label));
            }
        }
        assertEquals(31, provinces.size());
    }

    @Test
    public void deleteAtTheStartKeepsTheText() {
        EditText result = host.activity.findViewById(R.id.tv_result_content);
        result.setSelection(0);
        // With the cursor at 0 there is nothing before it to delete, so the text stays the VIN.
        press(Keyboard.KEYCODE_DELETE);
        assertEquals(CaptureHost.VIN, result.getText().toString());
    }
}
