/*
 * Loads the line-based string table /cn.txt from the class path and draws outlined text.
 * readResource() pulls lines through readLine(), which decodes each line's bytes with decodeUtf(),
 * and loadStrings() trims each kept line to the text after "->".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility methods for loading string resources and text drawing helpers.
 */
public final class ResourceText {
    /**
     * Indices follow the non-empty lines of the file, since readResource() drops empty ones; a
     * line without "->" is kept whole, and "12->Start" becomes "Start".
     */
    public static String[] loadStrings() {
        String[] rows = readResource("/cn.txt");
        String[] temp = new String[rows.length];

        for (int j = 0; j < rows.length; j++) {
            if (rows[j] == null) {
                continue;
            }
            String line = rows[j];
            // 只保留"->"之后的部分
            int idx = line.indexOf("->");
            if (idx >= 0) {
                temp[j] = line.substring(idx + 2);

            } else {
                temp[j] = line;
            }
        }
        return temp;
    }

    private static String[] readResource(String textFile) {
        Vector strings = new Vector();
        // The loop ends at the first null from readLine(), which covers end of file, a read error
        // and a line that fails to decode; a missing resource gives a null stream, so readLine()
        // returns null and the table is empty.
        InputStream stream = "".getClass().getResourceAsStream(textFile);
        String text = null;
        do {
            try {
                text = readLine(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (text != null) {
                text.trim();
                if (text.length() > 0) {
                    strings.addElement(text);
                }
            }
        } while (text != null);

        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] result = new String[strings.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String)strings.elementAt(i);
        }
        return result;
    }

    /**
     * Reads bytes up to '\n', dropping every '\r'; returns "" for an empty line and null only when
     * end of file comes before any byte.
     */
    public static String readLine(InputStream stream) throws IOException {
        try {
            int value = 0;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while ((value = stream.read()) != -1) {
                if (value == '\n') {
                    break;
                }
                if (value != '\r') {
                    buf.write(value);
                }
            }
            buf.close();
            byte[] readBytes = buf.toByteArray();
            if (readBytes.length > 0) {
                return decodeUtf(readBytes);
            } else if (value != -1) {
                return "";
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeUtf(byte[] contents) {
        if (contents == null) {
            return null;
        }
        try {
            int length = contents.length;
            // Prefixes the byte count as a 2-byte big-endian length so DataInputStream.readUTF()
            // decodes the bytes as modified UTF-8; invalid bytes give null.
            byte[] package0 = new byte[length + 2];
            package0[0] = (byte)(length >>> 8);
            package0[1] = (byte)(length);
            System.arraycopy(contents, 0, package0, 2, length);
            ByteArrayInputStream bais = new ByteArrayInputStream(package0);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the text four times in borderColor at 1 px up, left, down and right, then once in
     * textColor on top, giving a 1 px outline.
     */
    public static final void drawOutlinedString(Graphics g, String message, Font font,
            int midX, int baseY, int anchor, int textColor, int borderColor) {
        g.setFont(font);
        g.setColor(borderColor);
        g.drawString(message, midX, baseY - 1, anchor);
        g.drawString(message, midX - 1, baseY, anchor);
        g.drawString(message, midX, baseY + 1, anchor);
        g.drawString(message, midX + 1, baseY, anchor);
        g.setColor(textColor);
        g.drawString(message, midX, baseY, anchor);
    }
}
