/*
 * Stand-in for the receipt printer maker's SDK (net.posprinter), which no registry serves: only the
 * members that utils/PrinterUtils calls, written from those calls.
 */
package net.posprinter;

import android.content.Context;

public final class POSConnect {
    public static final int DEVICE_TYPE_BLUETOOTH = 2;
    public static final int DEVICE_TYPE_ETHERNET = 3;

    /** Reported to the connect listener on success; any other code is a failure. */
    public static final int CONNECT_SUCCESS = 1;
    public static final int CONNECT_FAIL = 2;

    private POSConnect() {
    }

    /** Nothing to set up: each device opens its own socket. */
    public static void init(Context context) {
    }

    public static IDeviceConnection createDevice(int deviceType) {
        return new StreamConnection(deviceType);
    }
}
