package com.dornevel.moneyrush.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class BitmapUtils {

	/**
	 * Scales the source to cover newWidth x newHeight, keeping its aspect ratio, and crops what
	 * overflows equally on both sides.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
		float scaledWidth = scale * source.getWidth();
		float scaledHeight = scale * source.getHeight();
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
		return result;
	}
}
