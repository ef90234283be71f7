/*
 * Stand-in for part of the printer SDK (com.gprinter.zb): an image read row by row for dithering.
 */
package com.gprinter.zb;

public interface ZebraImageInternal extends ZebraImageI {
    /** One row of ARGB pixels, or null past the last row. */
    int[] getRow(int row);
}
