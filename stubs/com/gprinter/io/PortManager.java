/*
 * Stand-in for the label printer maker's SDK (com.gprinter): an open link to a label printer.
 */
package com.gprinter.io;

import com.gprinter.utils.Command;

import java.io.IOException;
import java.util.Vector;

public abstract class PortManager {
    public abstract boolean openPort() throws IOException;

    public abstract boolean closePort();

    public abstract boolean writeDataImmediately(byte[] data) throws IOException;

    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return writeDataImmediately(bytes);
    }

    /** The printer's status byte, or -1 when it does not answer. */
    public abstract int getPrinterStatus(Command command) throws IOException;

    /** The printer's battery level, or -1 when it does not answer. */
    public abstract int getPower() throws IOException;

    public abstract Command getCommand();

    public abstract void setCommand(Command command);

    public abstract boolean getConnectStatus();
}
