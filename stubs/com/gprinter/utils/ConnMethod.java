/*
 * Stand-in for the label printer maker's SDK (com.gprinter): how the printer is reached.
 */
package com.gprinter.utils;

public enum ConnMethod {
    BLUETOOTH
}
