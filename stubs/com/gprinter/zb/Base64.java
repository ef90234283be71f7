/*
 * Stand-in for part of the printer SDK (com.gprinter.zb): hands on to the platform's encoder.
 */
package com.gprinter.zb;

class Base64 {
    /** Base64 without line breaks, whatever the options. */
    static String encodeBytes(byte[] bytes, int options) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
