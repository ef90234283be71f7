/*
 * Stand-in for part of the printer SDK (com.gprinter.zb): Floyd-Steinberg dithering to packed
 * 1-bit rows of ceil(width / 8) bytes, first pixel in the high bit, 1 for white and 0 for black.
 */
package com.gprinter.zb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class DitheredImageProvider {
    static void getDitheredImage(ZebraImageInternal image, OutputStream outputStream)
            throws IOException {
        int width = image.getWidth();
        int[] errors = new int[width + 2];
        int[] nextErrors = new int[width + 2];
        byte[] packed = new byte[(width + 7) / 8];
        for (int y = 0; y < image.getHeight(); y++) {
            int[] row = image.getRow(y);
            Arrays.fill(packed, (byte) 0);
            for (int x = 0; x < width; x++) {
                int grey = luma(row[x]) + errors[x + 1] / 16;
                int quantised = grey < 128 ? 0 : 255;
                if (quantised == 255) {
                    packed[x / 8] |= (byte) (0x80 >> (x % 8));
                }
                int error = grey - quantised;
                errors[x + 2] += error * 7;
                nextErrors[x] += error * 3;
                nextErrors[x + 1] += error * 5;
                nextErrors[x + 2] += error;
            }
            outputStream.write(packed);
            int[] swap = errors;
            errors = nextErrors;
            nextErrors = swap;
            Arrays.fill(nextErrors, 0);
        }
    }

    private static int luma(int argb) {
        return (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF))
                / 1000;
    }
}
