package com.qm.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.InputStream;

/**
 * 图片解码、缩放和截图
 */
public class ImageUtils {

	/**
	 * 解码图片; 流为空、解码失败或内存不足时返回 null. 不关闭流
	 */
	public static Bitmap decodeBitmapSafely(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(inputStream);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 把 View 当前的显示画成一半大小的缩略图, View 还没有尺寸时返回 null
	 */
	public static Bitmap captureViewThumbnail(View view) {
		int width = view.getWidth() / 2;
		int height = view.getHeight() / 2;
		if (width <= 0 || height <= 0) {
			return null;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.scale(0.5f, 0.5f);
			canvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
