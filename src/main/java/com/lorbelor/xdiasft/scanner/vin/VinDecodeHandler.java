/*
 * Takes camera preview frames from handler messages and reads a vehicle identification number from
 * them, either with the OCR recognition service or with ZXing barcode decoding, as chosen by the
 * "preferences_ocr_mode" preference. handleMessage reads the current orientation into shared
 * state, then decode (OCR) or decodeBarcode (ZXing) builds a result and reports it through the
 * overridden send methods. Those overrides clear the busy flag and, on cameras needing UVC
 * support, set the success flag that makes later frames return early until a restart-preview
 * message clears it. On OCR success, images saved by the service are stored to disk and a cropped
 * bitmap goes to the superclass.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.kernal.smartvisionocr.RecogService;
import com.kernal.smartvisionocr.utils.Utils;
import com.lorbelor.xdiasft.scanner.vin.activity.CaptureActivity;
import com.lorbelor.xdiasft.scanner.vin.camera.CameraManager;
import com.lorbelor.xdiasft.scanner.vin.imageprocess.ImageProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * Relies on the superclass for activity, multiFormatReader, mContext and the message-sending
 * helpers it overrides.
 */
final class VinDecodeHandler extends DecodeHandler {

    private static final String TAG = VinDecodeHandler.class.getSimpleName();

    private String savePicPath;

    /**
     * Left, top, right and bottom of the framing rectangle, handed to the recognition service as
     * its region of interest.
     */
    private int[] regionPos = new int[4];

    /**
     * Filled by GetResults; decode accepts a result only when the first element is above zero.
     */
    private int[] nCharCount = new int[2];

    private boolean isTakePic = false;

    /**
     * True until the first decode that has a binder, so the template and region of interest are
     * set once and later framing changes are not reapplied.
     */
    private boolean isFirstProgram = true;

    private RecogService.MyBinder recogBinder = null;

    public long time = 0;

    /**
     * Preview orientation in degrees, refreshed from the camera manager on each vin_decode message
     * and used by both decoding paths and savePicture.
     */
    private int rotation = 0;

    /**
     * Camera resolution width, set only on the OCR branch of handleMessage; savePicture uses it
     * with preHeight as the JPEG crop rectangle.
     */
    private int preWidth = 0;

    private int preHeight = 0;

    private boolean isRecognitioning; // 正在识别中



    SharedPreferences prefs;

    public VinDecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        super(activity, hints);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        isRecognitionSuccessForUVC = false;
        isRecognitioning = false;
    }
    /**
     * Latched after a successful read so repeated frames are skipped; only ever changed when the
     * camera manager reports UVC support.
     */
    private boolean isRecognitionSuccessForUVC; // 识别成功
    /**
     * On cameras without UVC support this does nothing, so the early-return guards in both decode
     * methods never fire there.
     */
    public void setRecognitionSuccess(boolean isRecognitionSuccess) {
        if (CameraManager.isNeedUVCSupport()) {
            isRecognitionSuccessForUVC = isRecognitionSuccess;
        }
    }
    /**
     * Synchronized so the busy flag written on this handler's thread is read consistently from
     * other threads.
     */
    public synchronized boolean isRecognitioning() {
        return isRecognitioning;
    }

    public synchronized void setRecognitioning(boolean recognitioning) {
        isRecognitioning = recognitioning;
    }

    /**
     * For frames rotated 90 or 270 degrees the source is built with width and height swapped, e.g.
     * a 1280x720 frame becomes 720 wide and 1280 high. Any other rotation value leaves the source
     * null, so nothing is decoded and a failure is sent.
     */
    private void decodeBarcode(byte[] data, int width, int height) {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "decodeBarcode  isRecognitionSuccessForUVC=" + isRecognitionSuccessForUVC);
        }
        if (CameraManager.isNeedUVCSupport()) {
            if (isRecognitionSuccessForUVC) {
                return;
            }
        }
        setRecognitioning(true);
        long start = System.currentTimeMillis();
        Result rawResult = null;

        PlanarYUVLuminanceSource source = null;
        try {
            if (rotation == 0) {
                source = activity.getCameraManager().buildLuminanceSource(data, width, height);
            } else if (rotation == 90) {
                byte[] degree90Data = DecodeUtils.rotateYUV420Degree90(data, width, height);
                source = activity.getCameraManager().buildLuminanceSource(degree90Data, height, width);
            } else if (rotation == 180) {
                byte[] degree180Data = DecodeUtils.rotateYUV420Degree180(data, width, height);
                source = activity.getCameraManager().buildLuminanceSource(degree180Data, width, height);
            } else if (rotation == 270) {
                byte[] degree270Data = DecodeUtils.rotateYUV420Degree270(data, width, height);
                source = activity.getCameraManager().buildLuminanceSource(degree270Data, height, width);
            }
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    rawResult = multiFormatReader.decodeWithState(bitmap);
                    if (DeviceLog.MYLOG_SWITCH && rawResult != null) {
                        DeviceLog.d(TAG, "rawResult:" + rawResult.toString());
                    }
                } catch (ReaderException re) {
                    // continue
                } finally {
                    // Resetting after every attempt keeps state from one frame from carrying into
                    // the next.
                    multiFormatReader.reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Even a decoded barcode is rejected unless its text is exactly 17 characters long.
        if (rawResult != null && isVinRule(rawResult.getText())) {
            if (DeviceLog.MYLOG_SWITCH) {
                long end = System.currentTimeMillis();
                DeviceLog.d(TAG, "Found barcode in " + (end - start) + " ms");
            }
            sendBarcodeSucceededMessage(source, rawResult);

        } else {
            sendBarcodeFailedMessage("");
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.vin_decode:
                // Mode 1, which is also the default when the key is absent, selects OCR; any other
                // stored value selects ZXing barcode decoding.
                int currentOcrMode = prefs.getInt("preferences_ocr_mode", 1);
                rotation = activity.getCameraManager().getResultOrientation();
                if (currentOcrMode == 1) {
                    
                    // Stored here so savePicture can crop the compressed JPEG to the camera
                    // resolution.
                    Point cameraResolution = activity.getCameraManager().getCameraConfigurationManager().getCameraResolution();
                    preWidth = cameraResolution.x;
                    preHeight = cameraResolution.y;
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else {
                    decodeBarcode((byte[]) message.obj, message.arg1, message.arg2);
                }
                break;
            case R.id.vin_decode_camera_ocr:
                // Stops the preview before handing the frame to the static decoder, which reports
                // back through the activity's handler with the framing rectangle computed for this
                // orientation.
                int resultOrientation = activity.getCameraManager().getResultOrientation();
                Rect previewRect = activity.getCameraManager().getFramingRectInPreview(resultOrientation);
                activity.getCameraManager().stopPreview();
                DecodeUtils.decode((byte[]) message.obj, message.arg1, message.arg2,
                        resultOrientation, activity.getHandler(), previewRect);
                break;
            case R.id.vin_quit:
                // Pending decode messages are dropped before the looper quits, so queued frames
                // are not processed.
                removeMessages(R.id.vin_decode);
                removeMessages(R.id.vin_decode_camera_ocr);
                Looper.myLooper().quit();
                break;
            case R.id.vin_restart_preview:
                // Clears both flags so frames are decoded again after a preview restart.
                setRecognitionSuccess(false);
                setRecognitioning(false);
                break;
        }
    }

    /**
     * Each send override updates the flags before forwarding, so the busy flag is cleared on every
     * outcome and the success flag tracks the latest result.
     */
    @Override
    protected void sendBarcodeSucceededMessage(String succeededMessage, String path, Bitmap source) {
        setRecognitionSuccess(true);
        setRecognitioning(false);
        super.sendBarcodeSucceededMessage(succeededMessage, path, source);
    }

    @Override
    protected void sendBarcodeSucceededMessage(PlanarYUVLuminanceSource source, Result rawResult) {
        setRecognitionSuccess(true);
        setRecognitioning(false);
        super.sendBarcodeSucceededMessage(source, rawResult);
    }

    @Override
    protected void sendBarcodeFailedMessage(String failedMessage) {
        setRecognitionSuccess(false);
        setRecognitioning(false);
        super.sendBarcodeFailedMessage(failedMessage);
    }

    /**
     * 解码VIN码
     *
     * @param data
     * @param width  data宽
     * @param height data高
     **/
    @Override
    public void decode(byte[] data, int width, int height) {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "decode  isRecognitionSuccessForUVC=" + isRecognitionSuccessForUVC);
        }
        if (CameraManager.isNeedUVCSupport()) {
            if (isRecognitionSuccessForUVC) {
                return;
            }
        }
        // The binder is fetched lazily from the activity and cached; if it is still unavailable
        // the frame is reported as failed without any recognition.
        if (recogBinder == null) {
            recogBinder = activity.getRecogBinder();
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "recogBinder:" + recogBinder);
            }
            if (recogBinder == null) {
                sendBarcodeFailedMessage("");
                return;
            }
        }
        setRecognitioning(true);
        if (DeviceLog.MYLOG_SWITCH) {
            time = System.currentTimeMillis();
        }

        if (isFirstProgram) {
            Rect previewRect = activity.getCameraManager().getFramingRectInPreview(rotation);
            regionPos[0] = previewRect.left;
            regionPos[1] = previewRect.top;
            regionPos[2] = previewRect.right;
            regionPos[3] = previewRect.bottom;
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, String.format("getFramingRectInPreview %d, %d, %d,  %d,width=%d, height=%d", regionPos[0], regionPos[1], regionPos[2], regionPos[3], width, height));
            }
            // Template and region of interest use the frame size of this first call, so they
            // assume later frames keep the same dimensions.
            recogBinder.SetCurrentTemplate("SV_ID_VIN_CARWINDOW");
            recogBinder.SetROI(regionPos, width, height);
            isFirstProgram = false;
        }
        if (isTakePic) {
            savePicPath = savePicture(data, width, height);
            if (savePicPath != null && !"".equals(savePicPath)) {
                recogBinder.LoadImageFile(savePicPath);
            }
        } else {
            // Maps the rotation in degrees to the service's orientation index: 0 to 0, 90 to 1,
            // 180 to 2, and 270 or any other value to 3.
            if (rotation == 0) {
                recogBinder.LoadStreamNV21(data, width, height, 0);
            } else if (rotation == 90) {
                recogBinder.LoadStreamNV21(data, width, height, 1);
            } else if (rotation == 180) {
                recogBinder.LoadStreamNV21(data, width, height, 2);
            } else {
                recogBinder.LoadStreamNV21(data, width, height, 3);
            }
        }

        // A return of 0 means recognition ran; any other value is turned into an error message by
        // feedbackWrongCode.
        int returnResult = recogBinder.Recognize(Devcode.DEVCODE, "SV_ID_VIN_CARWINDOW");
        if (returnResult == 0) {
            String recogResultString = recogBinder.GetResults(nCharCount);
            if (DeviceLog.MYLOG_SWITCH) {
                time = System.currentTimeMillis() - time;
                DeviceLog.d(TAG, "recognition time:" + time + "  ms");
                DeviceLog.d(TAG, "recogResultString =" + recogResultString);
            }

            // With isTakePic false this needs a non-empty string and a positive character count;
            // then the 17-character rule is applied on the next line.
            if ((recogResultString != null && !recogResultString.equals("") && nCharCount[0] > 0) || isTakePic) {
                if (((recogResultString != null && !recogResultString.equals("")) || !isTakePic) && isVinRule(recogResultString)) {
                    // Saves the full image, then moves it to a fixed name under the sample folder,
                    // creating that folder first if needed.
                    String srcFile = saveROIPicture(data, true);
                    File file = new File(DecodeUtils.PLATEDETECT_SAMPLE_PATH);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String destPath = DecodeUtils.PLATEDETECT_SAMPLE_PATH + "vin_recognize.jpg";
                    ImageProcess.moveAndRenameFile(srcFile, destPath);
                    
                    // The cropped image is saved only to be decoded into a bitmap; its temporary
                    // file is deleted after the success message is sent.
                    String vinBitmapPath = saveROIPicture(data, false);
                    Bitmap vinBitmap = BitmapFactory.decodeFile(vinBitmapPath);
                    sendBarcodeSucceededMessage(recogResultString, destPath, vinBitmap);
                    if (!vinBitmap.isRecycled()) {
                        vinBitmap.recycle();
                    }
                    File vinBitmapFile = new File(vinBitmapPath);
                    if (vinBitmapFile.exists()) {
                        vinBitmapFile.delete();
                    }
                } else {
                    sendBarcodeFailedMessage("");
                }
            } else {
                sendBarcodeFailedMessage("");
            }
        } else {
            sendBarcodeFailedMessage(feedbackWrongCode(returnResult));
        }

    }

    /**
     * Only the length is checked, with no test of which characters appear.
     */
    private boolean isVinRule(String vin) {
        return vin.length() == 17;
    }

    /**
     * VIN错误码解析
     *
     * @param nRet
     * @return
     */
    private String feedbackWrongCode(int nRet) {
        String nretString = "";
        String resultPrefixString = mContext.getString(R.string.vin_msg_recognize_result_title);
        switch (nRet) {
            case -10601:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10601));
                break;
            case -10602:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10602));
                break;
            case -10603:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10603));
                break;
            case -10604:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10604));
                break;
            case -10605:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10605));
                break;
            case -10606:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10606));
                break;
            case -10608:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_vin_msg_error_10608));
                break;
            default:
                nretString = String.format("%s:%d \n %s", resultPrefixString, nRet, mContext.getString(R.string.vin_wentong_failed_other_errors));
                break;
        }
        return nretString;
    }

    /**
     * When fullImage is true the image is saved with svSaveImage, otherwise with
     * svSaveImageResLine; the folder is created if missing and the file name comes from
     * Utils.pictureName.
     */
    public String saveROIPicture(byte[] data, boolean fullImage) {
        // The file name combines a fixed prefix with Utils.pictureName(), and the path is returned
        // whether or not the service wrote the file.
        String path = DecodeUtils.PLATEDETECT_PICTURE_PATH;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = Utils.pictureName();
        String picPath = path + "smartVisition" + name + ".jpg";

        if (fullImage) {
            recogBinder.svSaveImage(picPath);
        } else {
            recogBinder.svSaveImageResLine(picPath);
        }

        return picPath; // 将图片路径返回
    }

    /**
     * Compresses the NV21 frame to JPEG at quality 100, cropped to preWidth by preHeight, decodes
     * it, and rotates it by the current rotation. A rotation of 0, or any value other than 90, 180
     * or 270, leaves the matrix as identity.
     */
    public String savePicture(byte[] data, int width, int height) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, preWidth, preHeight), 100, baos);

        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), newOpts);
        
        Matrix matrix = new Matrix();
        matrix.reset();
        if (rotation == 90) {
            matrix.setRotate(90);
        } else if (rotation == 180) {
            matrix.setRotate(180);
        } else if (rotation == 270) {
            matrix.setRotate(270);
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The saved file path is returned, and the rotated bitmap is recycled once it has been
        // written.
        String bitmapPath = ImageProcess.saveRecognizeBitmap(bitmap);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return bitmapPath;

    }


    /**
     * Holds the code passed with the template name to Recognize.
     */
    private class Devcode {
        public static final String DEVCODE = "YOUR_DEVCODE";
    }

}
