/*
 * Splits text into lines no wider than maxPixels using the font's character widths, with forced
 * breaks and punctuation that may overhang the limit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static word wrap helper that breaks text to fit a maximum pixel width.
 */
public final class TextWrapper {
    /**
     * The listed ASCII marks and space plus six further code points; these may exceed the width
     * limit instead of starting a new line.
     */
    private static final char[] PUNCTUATION = new char[] { ',', '.', '?', '!', ' ', ';',
            0xff0c, 0x3002, 0xff1f, 0xff01, 0xff1b, 0x3001 };

    public static final String[] wrap(String text, Font font, int maxPixels) {
        return wrapText(text, font, maxPixels);
    }

    private static final String[] wrapText(String text, Font font, int maxPixels) {
		Vector lines = new Vector();
		StringBuffer currentLine = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '\r') {
				continue;
			}

			int charWidth =  font.charWidth(ch);
			if (ch == '[' || ch == ']' || ch == '~' || ch == '|' || ch == '\n') {	// 特殊控制符设定为0
				charWidth = 0;
			}

			// '|' and '\n' force a break; a character that pushes the width past the limit starts
			// the next line, so with 12 px glyphs and a limit of 100 the ninth character (108 px)
			// begins line two.
			if (ch == '|' || ch == '\n') {
				lines.addElement(currentLine.toString());
				currentLine = new StringBuffer();
				lineWidth = 0;

			} else {
				lineWidth += charWidth;

				if (lineWidth > maxPixels && !isPunctuation(ch)) {
					lines.addElement(currentLine.toString());
					currentLine = new StringBuffer();
					lineWidth = charWidth;
				}
				currentLine.append(ch);
			}
		}

		// A trailing empty line is dropped, but forced breaks can still produce empty strings.
		if (currentLine.length() > 0) {
			lines.addElement(currentLine.toString());
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)lines.elementAt(i);
		}
		return result;
	}

    private static final boolean isPunctuation(char ch) {
		// 如果是符号识别
		for (int i = PUNCTUATION.length - 1; i >= 0; i--) {
			if (ch == PUNCTUATION[i]) {
				return true;
			}
		}
		return false;
	}
}
