package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Arrays;

public class DotCommandUtil {
	/**
	 * Shortcut that passes isReverse = true, so dark pixels become 1 bits.
	 */
	public static byte[] getDotBytes(Bitmap bitmap, boolean dithering) {
		return getDotBytes(bitmap, dithering, true);
	}

	/**
	 * Packs the bitmap into rows of ceil(width / 8) bytes, earlier pixels in higher bits, and
	 * dithering is handed on to getPixelArray. With isReverse true a pixel darker than grey 128
	 * becomes a 1 bit; with false the meaning flips. A width of 100 gives 13 bytes per row.
	 */
	public static byte[] getDotBytes(Bitmap bitmap, boolean dithering,
			boolean isReverse) {
		int bytePerLine = (int) Math.ceil(bitmap.getWidth() / 8.0);
		byte[] dots = new byte[bytePerLine * bitmap.getHeight()];
		int idot = 0, width, height;
		int r, g, b;

		height = bitmap.getHeight();
		width = bitmap.getWidth();
		int[] pixelArray = getPixelArray(bitmap, dithering);
		for (int i = 0; i < height; i++) {
			for (int k = 0; k < bytePerLine; k++) {
				for (int n = 0; n < 8; n++) {
					int j = k * 8 + n;
					// Columns past the width add a white bit, so a partial last byte keeps its
					// pixels in the high bits. With width 100 the 13th byte holds 4 pixels in bits 7..4.
					if (j < width) {
						int pixel = pixelArray[i * width + j];
						r = pixel >> 16 & 0xff;
						g = pixel >> 8 & 0xff;
						b = pixel & 0xff;
						// Uses the same luma weights and 128 threshold as getPixelArray. That
						// array is already pure black or white, so this test only tells those two
						// apart.
						int grey = (int) (0.3f * r + 0.59f * g + 0.11f * b);
						if (grey < 128) {
							if (isReverse) {
								dots[idot] = (byte) (dots[idot] << 1 | 1);
							} else {
								// The shift already leaves bit 0 at 0, so this appends a 0 bit.
								dots[idot] = (byte) (dots[idot] << 1 & 0xfffffffe);
							}
						} else {
							if (isReverse) {
								dots[idot] = (byte) (dots[idot] << 1 & 0xfffffffe);
							} else {
								dots[idot] = (byte) (dots[idot] << 1 | 1);
							}
						}
					} else {
						dots[idot] = (byte) (isReverse ? dots[idot] << 1 : dots[idot] << 1 | 1);
					}
				}
				// Advances once per byte, so dots is filled row by row with bytePerLine bytes per
				// row.
				idot++;
			}
		}

		return dots;

	}

	/**
	 * 缩放图片
	 * 
	 * @param bitmap
	 *            原图片
	 * @param outWidth
	 *            缩放到输出宽度
	 * @param outHeight
	 *            缩放到输出高度
	 * @param scale
	 *            为 true 时按比例缩放原图片；为 false 时把原图片不缩放地画到白底的新图片上
	 * @return 新图片
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int outWidth, int outHeight,
			boolean scale) {
		if (bitmap == null)
			return null;

		// When the size already matches, this returns the same instance, not a copy, and it does
		// so before the size check below runs.
		if (bitmap.getWidth() == outWidth && bitmap.getHeight() == outHeight)
			return bitmap;

		if (outWidth < 1 || outHeight < 1)
			throw new IllegalArgumentException(
					"Bitmap output width and height must greater than 1");

		Bitmap newBitmap;
		// Each axis is scaled by its own factor, so the aspect ratio changes unless the target
		// keeps it. For example, 200x100 to 100x100 uses factors 0.5 and 1.0.
		if (scale) {

			float bm_width = bitmap.getWidth();
			float bm_height = bitmap.getHeight();
			float scaleWidth = (float) outWidth / bm_width;
			float scaleHeight = (float) outHeight / bm_height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} else {
			// 创建空白图片，把原图片画到新图片上

			newBitmap = Bitmap.createBitmap(outWidth, outHeight,
					bitmap.getConfig());

			// The source is drawn unscaled at the top-left on white. A larger source is cropped; a
			// smaller one leaves white margins on the right and bottom.
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		return newBitmap;
	}

	/**
	 * 图片二值化,获得黑白图 Gets the array of the color of image pixel，and binarization
	 * 
	 * @param bitmap
	 *            原图片
	 * @param dithering
	 *            是否jitter算法
	 * @return 出像素颜色集合
	 */
	public static int[] getPixelArray(Bitmap bitmap, boolean dithering) {
		// convert the image to greyscale first
		Bitmap gray = toGrayscale(bitmap);

		// read in the pixels
		int w = gray.getWidth();
		int h = gray.getHeight();
		int[] pixelData = new int[w * h];
		gray.getPixels(pixelData, 0, w, 0, 0, w, h);

		// first create an array (the same size as pixelData), and put each
		// pixel's greyscale value in the array
		if (dithering) {
			// The error has to build up in grey values of pixels not yet visited, while pixelData
			// is overwritten with final black or white as the scan moves on. That is why the grey
			// values live in a separate copy.
			int[] greys = Arrays.copyOf(pixelData, pixelData.length);

			for (int i = 0; i < greys.length; i++) {
				// use the value of one of the colours, doesn't matter which
				// one because they're all the same in greyscale
				greys[i] = (greys[i] >> 16) & 0xFF;
			}

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = y * w + x;
					// Not masked: spread error may take a grey past 255 or below 0, and it must not wrap.
					int oldGrey = greys[i];
					int quantGrey = 0;

					if (oldGrey < 128) {
						// black
						quantGrey = 0;
						pixelData[i] = 0xFF000000;
					} else {
						// white
						quantGrey = 255;
						pixelData[i] = 0xFFFFFFFF;
					}

					// This error is spread to unvisited neighbours in parts of 7/16, 5/16, 3/16
					// and 1/16. Integer division truncates toward zero, so an error of -10 sends
					// -4 right, -3 down, -1 down-left and 0 down-right.
					int error = oldGrey - quantGrey;

					// apply dithering
					if (x < w - 1 && y < h - 1) {
						greys[i + 1] += (error * 7 / 16);
						greys[i + w] += (error * 5 / 16);
						greys[i + w + 1] += (error / 16);
						// The first column has no down-left neighbour.
						if (x > 0) {
							greys[i + w - 1] += (error * 3 / 16);
						}
					} else if (x == w - 1 && y < h - 1) {
						// at the far right of the image the error only goes
						// downwards...
						greys[i + w] += (error * 5 / 16);
					} else if (x < w - 1 && y == h - 1) {
						// ...and at the bottom only to the right
						greys[i + 1] += (error * 7 / 16);
					}
				}
			}
		} else {
			// Without dithering, each pixel is thresholded on its luma at 128 to opaque white or
			// black.
			for (int i = 0; i < pixelData.length; i++) {
				int r = ((pixelData[i] >> 16) & 0xFF);
				int g = ((pixelData[i] >> 8) & 0xFF);
				int b = (pixelData[i] & 0xFF);
				int grey = (int) (0.3f * r + 0.59f * g + 0.11f * b);
				pixelData[i] = (grey >= 128) ? 0xFFFFFFFF : 0xFF000000;
			}
		}

		return pixelData;
	}

	/**
	 * 生成灰色图片
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// RGB_565 has no alpha, and filling white first makes transparent areas of the source come
		// out white.
		Bitmap grayBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(grayBitmap);
		canvas.drawColor(Color.WHITE);

		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 makes R, G and B nearly equal; RGB_565 keeps 5 bits for red and 6 for
		// green. The dithering path relies on this when it reads only the red channel.
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(filter);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return grayBitmap;
	}
}
