/*
 * File helpers for recognition images. One moves a file into place, replacing any file already
 * there. The other writes a bitmap as a quality-100 JPEG under PLATEDETECT_PICTURE_PATH, named by
 * Utils.pictureName, and returns the path.
 */
package com.lorbelor.xdiasft.scanner.vin.imageprocess;

import android.graphics.Bitmap;

import com.kernal.smartvisionocr.utils.Utils;
import com.lorbelor.xdiasft.scanner.vin.DecodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageProcess {

	private ImageProcess() {
	}

	/**
	 * 移动并重命名文件，目标文件已存在时覆盖
	 */
	public static boolean moveAndRenameFile(String srcPath, String destPath) {
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			return false;
		}
		File destFile = new File(destPath);
		if (destFile.exists()) {
			// The existing target is deleted first so that renameTo can put the source in its
			// place.
			destFile.delete();
		}
		return srcFile.renameTo(destFile);
	}

	/**
	 * 把识别用的图片以JPEG保存到PLATEDETECT_PICTURE_PATH
	 * @return 保存的路径，失败时为null
	 */
	public static String saveRecognizeBitmap(Bitmap bitmap) {
		File dir = new File(DecodeUtils.PLATEDETECT_PICTURE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = DecodeUtils.PLATEDETECT_PICTURE_PATH + Utils.pictureName() + ".jpg";
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			// A write error gives null, so callers must check for it before using the path.
			return null;
		}
		return path;
	}
}
