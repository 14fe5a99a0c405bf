/*
 * Helpers for the one-shot picture decode. They rotate NV21 frames by 90, 180 or 270 degrees,
 * decode a rectangle of the rotated frame with ZXing, and put a JPEG thumbnail into the result
 * Bundle. decode rotates the frame, swaps width and height for quarter turns, crops to rect,
 * decodes with TRY_HARDER, and reports success only when the text is exactly 17 characters long.
 * DecodeHandler also uses putThumbnail and toJpeg for live results.
 */
package com.lorbelor.xdiasft.scanner.vin;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class DecodeUtils {

	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/examplevendor/vin/";

	/** 识别过程中保存图片的目录 */
	public static final String PLATEDETECT_PICTURE_PATH = ROOT_PATH + "picture/";

	/** 识别成功的样本图片目录 */
	public static final String PLATEDETECT_SAMPLE_PATH = ROOT_PATH + "sample/";

	/** VIN条码常用的格式 */
	static final Collection<BarcodeFormat> VIN_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE);

	private DecodeUtils() {
	}

	/**
	 * NV21顺时针旋转90度，结果为height x width
	 */
	public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
		// The output holds a w*h luma plane followed by w*h/2 bytes of interleaved chroma, so a
		// 4x2 frame takes 12 bytes.
		byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
		int i = 0;
		// Each output row is one source column read from bottom to top, which turns the image
		// clockwise, so each output row is imageHeight long.
		for (int x = 0; x < imageWidth; x++) {
			for (int y = imageHeight - 1; y >= 0; y--) {
				yuv[i++] = data[y * imageWidth + x];
			}
		}
		int uvStart = imageWidth * imageHeight;
		// Chroma turns the same way at half resolution. Each byte pair moves as a unit so its
		// order is kept, and x steps by 2 because one pair covers two columns, so both dimensions
		// are expected to be even.
		for (int x = 0; x < imageWidth; x += 2) {
			for (int y = imageHeight / 2 - 1; y >= 0; y--) {
				yuv[i++] = data[uvStart + y * imageWidth + x];
				yuv[i++] = data[uvStart + y * imageWidth + x + 1];
			}
		}
		return yuv;
	}

	/**
	 * NV21旋转180度，尺寸不变
	 */
	public static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
		byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
		int ySize = imageWidth * imageHeight;
		// Reading the luma plane backwards byte by byte turns the image by 180 degrees.
		for (int i = 0; i < ySize; i++) {
			yuv[i] = data[ySize - 1 - i];
		}
		// VU成对倒序，每对内的顺序不变
		for (int i = ySize; i < yuv.length; i += 2) {
			// With ySize 8 and length 12, output pair 8 reads source pair 10 and output pair 10
			// reads source pair 8.
			int src = yuv.length - 2 - (i - ySize);
			yuv[i] = data[src];
			yuv[i + 1] = data[src + 1];
		}
		return yuv;
	}

	/**
	 * NV21顺时针旋转270度，结果为height x width
	 */
	public static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {
		byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
		int i = 0;
		// Columns are read from right to left, each from top to bottom, which is a
		// counterclockwise quarter turn.
		for (int x = imageWidth - 1; x >= 0; x--) {
			for (int y = 0; y < imageHeight; y++) {
				yuv[i++] = data[y * imageWidth + x];
			}
		}
		int uvStart = imageWidth * imageHeight;
		// The loop starts at imageWidth - 2, the first byte of the last chroma pair in a row.
		for (int x = imageWidth - 2; x >= 0; x -= 2) {
			for (int y = 0; y < imageHeight / 2; y++) {
				yuv[i++] = data[uvStart + y * imageWidth + x];
				yuv[i++] = data[uvStart + y * imageWidth + x + 1];
			}
		}
		return yuv;
	}

	/**
	 * 拍照识别：把拍到的图片按orientation旋转后，在rect内用ZXing识别VIN条码，
	 * 结果（scan_mode 0成功 / 2失败）连同图片发送给handler
	 */
	public static void decode(byte[] data, int width, int height, int orientation, Handler handler, Rect rect) {
		// Any other orientation, including 0, leaves the frame as it is.
		if (orientation == 90) {
			data = rotateYUV420Degree90(data, width, height);
		} else if (orientation == 180) {
			data = rotateYUV420Degree180(data, width, height);
		} else if (orientation == 270) {
			data = rotateYUV420Degree270(data, width, height);
		}
		// A 640x480 frame turned by 90 degrees becomes 480 wide and 640 high, so rect must be
		// given in rotated coordinates.
		if (orientation == 90 || orientation == 270) {
			int temp = width;
			width = height;
			height = temp;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				rect.left, rect.top, rect.width(), rect.height(), false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, VIN_FORMATS);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		Result rawResult = null;
		try {
			// When nothing is found, the ReaderException leaves rawResult null, which takes the
			// failure branch below.
			rawResult = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (ReaderException re) {
			// continue
		}
		Bundle bundle = new Bundle();
		// The thumbnail is added on both success and failure, so the receiver always gets an image
		// of the framed area.
		putThumbnail(bundle, source);
		Message message;
		// A decode whose text is not exactly 17 characters long is still reported as a failure.
		if (rawResult != null && rawResult.getText().length() == 17) {
			bundle.putInt("scan_mode", 0);
			message = Message.obtain(handler, R.id.vin_decode_succeeded, rawResult);
		} else {
			bundle.putInt("scan_mode", 2);
			message = Message.obtain(handler, R.id.vin_decode_failed);
		}
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * 取景框内图像的缩略图（JPEG）及其缩放比例
	 */
	static void putThumbnail(Bundle bundle, PlanarYUVLuminanceSource source) {
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, width, width, height, Bitmap.Config.ARGB_8888);
		bundle.putByteArray("barcode_bitmap", toJpeg(bitmap));
		// A thumbnail 200 pixels wide taken from a crop 400 wide gives a factor of 0.5, so the
		// receiver can map crop coordinates onto the thumbnail.
		bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());
	}

	static byte[] toJpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 90 keeps the byte array small enough to travel in the Bundle.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
