/*
 * Stand-in for part of the printer SDK (com.gprinter.zb) that the first commit does not hold: an
 * image that the SDK can print.
 */
package com.gprinter.zb;

public interface ZebraImageI {
    int getWidth();

    int getHeight();
}
