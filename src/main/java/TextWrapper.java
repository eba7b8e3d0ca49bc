import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static word wrap helper that breaks text to fit a maximum pixel width.
 */
public final class TextWrapper {
    private static final char[] PUNCTUATION = new char[] { ',', '.', '?', '!', ' ', ';',
            0xff0c, 0x3002, 0xff1f, 0xff01, 0xff1b, 0x3001 };

    /**
     * Breaks text into lines no wider than maxPixels; '|' and newline force a break and '\r' is
     * dropped.
     */
    public static final String[] wrap(String text, Font font, int maxPixels) {
        return wrapText(text, font, maxPixels);
    }

    private static final String[] wrapText(String text, Font font, int maxPixels) {
		Vector lines = new Vector();
		StringBuffer currentWord = new StringBuffer();
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '\r') {
				continue;
			}

			int charWidth =  font.charWidth(ch);
			// Markup characters take no width, so they never cause a break.
			if (ch == '[' || ch == ']' || ch == '~' || ch == '|' || ch == '\n') {	// 特殊控制符设定为0
				charWidth = 0;
			}

			if (ch == '|' || ch == '\n') {
				lines.addElement(currentWord.toString());
				currentWord = new StringBuffer();
				length = 0;

			} else {
				length += charWidth;

				// Lines never break before punctuation, so a line can run past maxPixels by those
				// characters.
				if (length > maxPixels && !isPunctuation(ch)) {
					lines.addElement(currentWord.toString());
					currentWord = new StringBuffer();
					// The character that overflowed begins the new line, so its width starts the
					// count.
					length = charWidth;
				}
				currentWord.append(ch);
			}
		}

		if (currentWord.length() > 0) {
			lines.addElement(currentWord.toString());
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
