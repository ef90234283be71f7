/*
 * Stand-in for part of the printer SDK (com.gprinter.zb): passes the dithered rows on with every
 * bit flipped, so that 1 marks a printed (black) dot as the printer's graphics read them.
 */
package com.gprinter.zb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class NaughtyBitOutputStream extends FilterOutputStream {
    NaughtyBitOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(~b & 0xFF);
    }
}
