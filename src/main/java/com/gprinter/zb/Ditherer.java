/*
 * Loads an image through the reflected factory, writes a four-byte big-endian header of padded
 * width and height, then streams the dithered raster through a NaughtyBitOutputStream wrapper.
 */
package com.gprinter.zb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Ditherer {
	public static void writeDitheredContents(InputStream inStream,
			OutputStream outStream) throws IOException {
		ZebraImageInternal image = (ZebraImageInternal) ReflectionUtil
				.invokeZebraImageFactory_getImage(inStream);
		int width = image.getWidth();
		int height = image.getHeight();
		for (int b : getZebraSpecificPngHeader(width, height)) {
			outStream.write(b);
		}
		DitheredImageProvider.getDitheredImage(image,
				new NaughtyBitOutputStream(outStream));
	}

	public static int[] getZebraSpecificPngHeader(int width, int height) {
		int[] header = new int[4];
		int pixelWidth = getPixelWidthFromWidth(width);
		header[0] = ((pixelWidth >> 8) & 0xFF);
		header[1] = (pixelWidth & 0xFF);
		header[2] = ((height >> 8) & 0xFF);
		header[3] = (height & 0xFF);
		return header;
	}

	public static int getPixelWidthFromWidth(int width) {
		// Rounds the width up to whole bytes: width 100 gives 13 bytes, so 104 pixels.
		int bytes = (7 + width) / 8;
		return bytes * 8;
	}
}
