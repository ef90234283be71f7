/*
 * Stand-in for the label printer maker's SDK (com.gprinter): builds TSPL commands, as text, into
 * the bytes that getCommand returns.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.DotCommandUtil;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    /** The code page that the simplified-Chinese font reads. */
    private static final Charset TEXT_CHARSET = Charset.forName("GB18030");

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addUserCommand(String text) {
        add(text);
    }

    public void addSize(int widthMm, int heightMm) {
        add("SIZE " + widthMm + " mm," + heightMm + " mm\r\n");
    }

    public void addGap(int gapMm) {
        add("GAP " + gapMm + " mm,0 mm\r\n");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.value + "," + mirror.value + "\r\n");
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addDensity(DENSITY density) {
        add("DENSITY " + density.value + "\r\n");
    }

    public void addTear(RESPONSE_MODE mode) {
        add("SET TEAR " + mode.value + "\r\n");
    }

    public void addCls() {
        add("CLS\r\n");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMultiplier,
            FONTMUL yMultiplier, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + ","
                + xMultiplier.value + "," + yMultiplier.value + "," + quoted(text) + "\r\n");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        add("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value
                + "," + quoted(data) + "\r\n");
    }

    /** A BITMAP of the image scaled to width dots (height in proportion), 0 bits printed black. */
    public void drawJPGImage(int x, int y, int width, Bitmap bitmap) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        Bitmap scaled = DotCommandUtil.scaleBitmap(bitmap, width, height, true);
        byte[] dots = DotCommandUtil.getDotBytes(scaled, false, false);
        add("BITMAP " + x + "," + y + "," + (scaled.getWidth() + 7) / 8 + "," + scaled.getHeight()
                + ",0,");
        for (byte dot : dots) {
            command.add(dot);
        }
        add("\r\n");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval + "\r\n");
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        add("CASHDRAWER " + foot.value + "," + onTime + "," + offTime + "\r\n");
    }

    /** A TSPL string: a double quote inside it is written as \["]. */
    private static String quoted(String text) {
        return "\"" + text.replace("\"", "\\[\"]") + "\"";
    }

    private void add(String text) {
        for (byte b : text.getBytes(TEXT_CHARSET)) {
            command.add(b);
        }
    }

    /**
     * These enums hold one or two constants each. TSPL and the SDK's enums allow more: 180 and 270
     * degree rotation, densities 0 to 15, multipliers up to 10, and QR levels M, Q and H.
     */
    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90);

        private final int value;

        ROTATION(int value) {
            this.value = value;
        }
    }

    public enum DIRECTION {
        FORWARD(0);

        private final int value;

        DIRECTION(int value) {
            this.value = value;
        }
    }

    public enum MIRROR {
        NORMAL(0);

        private final int value;

        MIRROR(int value) {
            this.value = value;
        }
    }

    public enum DENSITY {
        DNESITY4(4);

        private final int value;

        DENSITY(int value) {
            this.value = value;
        }
    }

    public enum RESPONSE_MODE {
        ON("ON");

        private final String value;

        RESPONSE_MODE(String value) {
            this.value = value;
        }
    }

    public enum FONTTYPE {
        SIMPLIFIED_24_CHINESE("TSS24.BF2");

        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum FONTMUL {
        MUL_1(1);

        private final int value;

        FONTMUL(int value) {
            this.value = value;
        }
    }

    public enum EEC {
        LEVEL_L("L");

        private final String value;

        EEC(String value) {
            this.value = value;
        }
    }

    /** The cash drawer's connector pin: CASHDRAWER 1 drives pin 5. */
    public enum FOOT {
        F5(1);

        private final int value;

        FOOT(int value) {
            this.value = value;
        }
    }
}
