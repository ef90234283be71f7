/*
 * Wraps an Android Bitmap, built from a bitmap, a file path or a stream, as a ZebraImageInternal
 * that serves rows, size and scaling. For export, DitheredImageProvider writes a one-bit raster,
 * which is unpacked pixel by pixel into a new RGB_565 bitmap, compressed as PNG and optionally
 * Base64-encoded.
 */
package com.gprinter.zb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZebraImageAndroid implements ZebraImageInternal {

	public ZebraImageAndroid(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalArgumentException("bitmap arg cannot be null");
		}
		this.bitmap = bitmap;
	}

	public ZebraImageAndroid(String pFilePath) throws IOException {
		if (pFilePath == null) {
			throw new IllegalArgumentException(
					"image path arg cannot be null");
		}
		this.bitmap = BitmapFactory.decodeFile(pFilePath);
		if (this.bitmap == null) {
			throw new IOException("unknown image type");
		}
	}

	public ZebraImageAndroid(InputStream inputStream) throws IOException {
		this.bitmap = BitmapFactory.decodeStream(inputStream);
		if (this.bitmap == null) {
			throw new IOException("unknown image type");
		}
	}

	public int[] getRow(int row) {
		// A row at or past the height returns null.
		if (row >= this.bitmap.getHeight()) {
			return null;
		}
		int width = this.bitmap.getWidth();
		int[] pixels = new int[width];
		this.bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
		return pixels;
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public boolean scaleImage(int width, int height) {
		if ((width > 0) && (height > 0)) {
			// Replaces the held bitmap, so later getRow, getWidth and getHeight see the new size;
			// a size that is not positive leaves it unchanged and returns false.
			this.bitmap = Bitmap
					.createScaledBitmap(this.bitmap, width, height, true);
			return true;
		}
		return false;
	}

	public byte[] getDitheredB64EncodedPng() throws IOException {
		ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
		writeDitheredPng(pngOutputStream);
		return Base64.encodeBytes(pngOutputStream.toByteArray(), 8)
				.getBytes();
	}

	public void writeDitheredPng(OutputStream outStream) throws IOException {
		ByteArrayOutputStream workingByteArrayOutputStream = new ByteArrayOutputStream();
		DitheredImageProvider.getDitheredImage(this,
				workingByteArrayOutputStream);
		// Each raster row is padded to whole bytes: width 10 gives 2 bytes per row.
		int bytesPerRow = getWidth() / 8
				+ (getWidth() % 8 == 0 ? 0 : 1);
		Bitmap unpaddedBitmap = Bitmap.createBitmap(getWidth(),
				getHeight(), Bitmap.Config.RGB_565);
		removePixelPaddingFromRaster(getWidth(), getHeight(),
				workingByteArrayOutputStream, unpaddedBitmap, bytesPerRow);
		unpaddedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	}

	private void removePixelPaddingFromRaster(int width, int height,
			ByteArrayOutputStream paddedRaster,
			Bitmap unpaddedBitmap, int bytesPerRow) {
		byte[] paddedBytes = paddedRaster.toByteArray();
		for (int row = 0; row < height; row++) {
			for (int pixel = 0; pixel < width; pixel++) {
				// Pixel p of a row is bit 7 - p % 8 of byte p / 8, high bit first; pixel 10 is bit
				// 5 of the row's second byte.
				byte b = (byte) (0x1 & paddedBytes[row * bytesPerRow + pixel / 8] >> 7 - pixel
						% 8);
				// A 0 bit becomes black and a 1 bit becomes white.
				unpaddedBitmap.setPixel(pixel, row, b == 0 ? Color.BLACK
						: Color.WHITE);
			}
		}
	}
	
	private Bitmap bitmap;
}
