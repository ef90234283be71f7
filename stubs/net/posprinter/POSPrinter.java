/*
 * Stand-in for the receipt printer maker's SDK (net.posprinter): writes ESC/POS commands to a
 * connection.
 */
package net.posprinter;

import java.nio.charset.Charset;

public class POSPrinter {
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    /** A code page that carries the Chinese names the products may hold, as Chinese printers read it. */
    private static final Charset TEXT_CHARSET = Charset.forName("GB18030");

    private final IDeviceConnection connection;

    public POSPrinter(IDeviceConnection connection) {
        this.connection = connection;
        send(new byte[] {ESC, '@'});
    }

    /**
     * alignment 0 left, 1 centre, 2 right; attribute the ESC ! mode bits (8 bold, 128 underline);
     * textSize the GS ! size byte (0 normal, 17 double, 51 triple).
     */
    public POSPrinter printText(String text, int alignment, int attribute, int textSize) {
        send(new byte[] {ESC, 'a', (byte) alignment, ESC, '!', (byte) attribute,
                GS, '!', (byte) textSize});
        send(text.getBytes(TEXT_CHARSET));
        return this;
    }

    /** Feeds the given lines, then makes a partial cut (GS V 66 n). */
    public POSPrinter cutHalfAndFeed(int lines) {
        send(new byte[] {GS, 'V', 66, (byte) lines});
        return this;
    }

    /** Pulses the cash drawer on pin 0 (connector pin 2) or 1 (pin 5): ESC p m 50 ms 500 ms. */
    public POSPrinter openCashBox(int pin) {
        send(new byte[] {ESC, 'p', (byte) pin, 25, (byte) 250});
        return this;
    }

    private void send(byte[] data) {
        if (connection != null) {
            connection.sendData(data);
        }
    }
}
