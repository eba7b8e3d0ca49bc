/*
 * Draws text in a MIDP system font, one line per '\n'-separated segment, placed by anchor bits and
 * clipped to the current clip. The private constructor picks the font, the colours and whether
 * lines go through ResourceText's outlined drawing. initMetrics caches the line metrics that
 * drawString, measureLine and textHeight use. wrap turns a string into newline-terminated lines
 * for a width and caches the result. setText and drawScrolling slide text wider than its box back
 * and forth, pausing at each end through tickScroll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer implements Component {

    private Font font;
    private int color;

    private int outlineColor;

    /**
     * 1 sends every line through the outlined path; otherwise lines are drawn plainly in
     * outlineColor.
     */
    private byte styleFlag = 0;

    AnimatedSprite sprite;
    /**
     * Half the width the font reports for the sample glyph in initMetrics. Measuring code uses it
     * as the width of a space.
     */
    int halfSpace;

    int lineHeight;

    /**
     * One line height plus a one-pixel gap, the step between lines in both drawing and measuring.
     */
    int lineSpacing;

    int baseline;

    String lastText;

    char[] wrappedChars;

    int wrapWidth;

    boolean scrolling;

    /**
     * true moves scrollOffset toward the minimum offset, false toward the maximum.
     */
    boolean scrollBack;

    int scrollOffset;

    int scrollRange;

    /**
     * -1 means no end pause is running. Otherwise it holds the time on GameScreen's clock when the
     * pause ends.
     */
    long scrollTimer;

    String scrollText;

    int scrollWidth;

    TextRenderer(int imageId, int frameSet, String text, int width) {
        this(imageId);
        this.sprite = new AnimatedSprite(imageId, frameSet);
        this.initMetrics(text, width);
    }

    TextRenderer(AnimatedSprite sprite, String text, int width, int fontType) {
        this(fontType);
        this.sprite = sprite.copy();
        this.initMetrics(text, width);
    }

    private TextRenderer(int fontType) {
        // Types 49 and Integer.MIN_VALUE give a bold large font drawn outlined. The rest give a
        // plain small font whose fill and outline colours match, so each draws in one colour.
        // Unlisted types fall back to white and print an error.
        if (fontType == 49) {
            this.font = Font.getFont(0, 1, 16);
            this.color = 0xFFFFFF;
            this.outlineColor = 0x196892;
            this.styleFlag = 1;
        } else if (fontType == Integer.MIN_VALUE) {
            this.font = Font.getFont(0, 1, 16);
            this.color = 0xFFFFFF;
            this.outlineColor = 0xFFFF00;
            this.styleFlag = 1;
        } else if (fontType == -111) {
            this.font = Font.getFont(0, 0, 8);
            this.color = 0xFF0000;
            this.outlineColor = 0xFF0000;
        } else if (fontType == 95) {
            this.font = Font.getFont(0, 0, 8);
            this.color = 0xFFFFFF;
            this.outlineColor = 0xFFFFFF;
        } else if (fontType == 999) {
            this.font = Font.getFont(0, 0, 8);
            this.color = 0;
            this.outlineColor = 0;
        } else {
            this.font = Font.getFont(0, 0, 8);
            this.color = 0xFFFFFF;
            this.outlineColor = 0xFFFFFF;
            System.out.println("Error ---------> FONT TYPE ERROR!!!!!!!");
        }
    }

    private void initMetrics(String text, int width) {
        this.lineHeight = this.font.getHeight();
        this.halfSpace = this.font.stringWidth("\u56fd");
        this.lineSpacing = this.lineHeight + 1;
        this.baseline = this.font.getBaselinePosition();
        this.halfSpace >>= 1;
    }

    final void drawString(Graphics graphics, String text, int x, int y, int align) {
        int length = text.length();
        int penX = x;
        int penY = y;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        // Bit 2 centres the whole block on y, 0x20 puts its bottom at y, and 0x40 shifts the
        // bottom-aligned block down by the space under the baseline. With lineSpacing 13 and one
        // newline the block is 26 high, so bit 2 moves it up 13.
        if ((align & 2) != 0) {
            penY -= this.textHeight(text.toCharArray()) >> 1;
        } else if ((align & 0x20) != 0) {
            penY -= this.textHeight(text.toCharArray());
        } else if ((align & 0x40) != 0) {
            penY = penY
                    - this.textHeight(text.toCharArray())
                    + (this.lineHeight - this.baseline);
        }
        int first;
        // Lines ending above the clip top are skipped by counting their newlines without drawing.
        // first ends at the start of the first visible line.
        for (first = 0; penY + this.lineHeight < clipY && first < length; first++) {
            if (text.charAt(first) == '\n') {
                penY += this.lineSpacing;
            }
        }
        // Each line is offset by its own measureLine width, so lines of different lengths centre
        // or right-align independently.
        if ((align & 1) != 0) {
            penX -= this.measureLine(text.toCharArray(), first) >> 1;
        } else if ((align & 8) != 0) {
            penX -= this.measureLine(text.toCharArray(), first);
        }
        int lineStart = first;
        int lineX = penX;
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        // penX only tracks width for the clip test. Each line is drawn as one substring at lineX
        // when its newline or the end of text is reached.
        for (int idx = first; idx < length; idx++) {
            char ch = text.charAt(idx);
            int charWidth = this.font.charWidth(ch);
            if (ch != '\n') {
                // Characters past the right clip edge are skipped up to the next newline, or up to
                // the text's last character, which draws the last line.
                if (penX < clipRight || idx == length - 1) {
                    penX += charWidth;
                    if (idx == length - 1) {
                        String segment;
                        if ((segment = text.substring(lineStart, length)) != null
                                && segment.length() > 0) {
                            if (this.styleFlag == 1) {
                                ResourceText.drawOutlinedString(graphics, segment,
                                        this.font, lineX, penY, 0, this.color,
                                        this.outlineColor);
                            } else {
                                graphics.setColor(this.outlineColor);
                                graphics.drawString(segment, lineX, penY, 0);
                            }
                        }
                    }
                } else {
                    // Stops one character early, so the outer increment lands on the newline or
                    // the last character, and either one still draws the line.
                    for (; idx + 2 < length
                            && text.charAt(idx + 1) != '\n'; idx++) {}
                }
            } else {
                String segment;
                if ((segment = text.substring(lineStart, idx)) != null && segment.length() > 0) {
                    if (this.styleFlag == 1) {
                        ResourceText.drawOutlinedString(graphics, segment, this.font,
                                lineX, penY, 0, this.color, this.outlineColor);
                    } else {
                        graphics.setColor(this.outlineColor);
                        graphics.drawString(segment, lineX, penY, 0);
                    }
                }
                lineStart = idx + 1;
                penX = x;
                // Drawing stops once the next line would start below the clip bottom.
                if ((penY += this.lineSpacing) > clipBottom) {
                    break;
                }
                if ((align & 1) != 0) {
                    penX -= this.measureLine(text.toCharArray(), idx + 1) >> 1;
                } else if ((align & 8) != 0) {
                    penX -= this.measureLine(text.toCharArray(), idx + 1);
                }
                lineX = penX;
            }
        }
        // Leaves the clip as it was read on entry.
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final void drawChars(Graphics graphics, char[] cs, int x, int y, int align) {
        this.drawString(graphics, new String(cs), x, y, align);
    }

    final void drawScrolling(Graphics graphics, String text, int x, int y, int align) {
        if (this.scrolling) {
            int maxOffset = 0;
            // Left alignment slides between -scrollRange and 0. Bit 1 splits the range evenly
            // around 0, rounding up, and bit 8 slides between 0 and scrollRange. With scrollRange
            // 7 and bit 1, the offset runs from -4 to 4.
            int minOffset = -this.scrollRange;
            if ((align & 1) != 0) {
                int odd = (this.scrollRange & 1) != 0 ? 1 : 0;
                maxOffset = (this.scrollRange >> 1) + odd;
                minOffset = -((this.scrollRange >> 1) + odd);
            }
            if ((align & 8) != 0) {
                maxOffset = this.scrollRange;
                minOffset = 0;
            }
            // The offset moves one pixel per call, so scroll speed follows the draw rate. At an
            // end, tickScroll holds it there.
            if (!this.scrollBack) {
                if (this.scrollOffset < maxOffset) {
                    this.scrollOffset++;
                } else {
                    this.tickScroll();
                }
            } else if (this.scrollOffset > minOffset) {
                this.scrollOffset--;
            } else {
                this.tickScroll();
            }
        }
        this.drawString(graphics, text, x + this.scrollOffset, y, align);
    }

    private void tickScroll() {
        // The first call at an end arms a 600-unit pause. A later call after it expires reverses
        // direction and disarms the timer for the next end.
        if (this.scrollTimer == -1L) {
            this.scrollTimer = GameScreen.elapsedNow() + 600L;
            return;
        }
        if (this.scrollTimer < GameScreen.elapsedNow()) {
            this.scrollBack = !this.scrollBack;
            this.scrollTimer = -1L;
        }
    }

    final char[] wrap(String text, int width) {
        // A cache hit returns the same array instance as before, so callers must not modify it.
        if (text.equals(this.lastText) && this.wrapWidth == width) {
            return this.wrappedChars;
        }
        String[] lines = TextWrapper.wrap(text, this.font, width);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Every line, the last included, gets a trailing newline, which textHeight counts as
            // one more line.
            buffer.append(lines[i] + '\n');
        }
        char[] chars = buffer.toString().toCharArray();
        this.lastText = text;
        this.wrappedChars = chars;
        this.wrapWidth = width;
        return chars;
    }

    /**
     * Returns the widest line from start onward, each newline closing a line. Spaces count as
     * halfSpace rather than the font's own space width.
     */
    final int measureWidth(char[] cs, int start) {
        int lineW = 0;
        int maxW = 0;
        while (start < cs.length) {
            char ch;
            int cw;
            if ((ch = cs[start++]) == ' ') {
                cw = this.halfSpace;
            } else {
                if (ch == '\n') {
                    maxW = Math.max(maxW, lineW);
                    lineW = 0;
                    continue;
                }
                cw = this.font.charWidth(ch);
            }
            if (start >= cs.length) {
                lineW += cw;
                continue;
            }
            lineW += cw;
        }
        return Math.max(maxW, lineW);
    }

    /**
     * Width of the one line beginning at start, up to the next newline or the end, with spaces at
     * halfSpace.
     */
    final int measureLine(char[] cs, int start) {
        int lineW = 0;
        while (start < cs.length) {
            char ch;
            int cw;
            if ((ch = cs[start++]) == ' ') {
                cw = this.halfSpace;
            } else {
                if (ch == '\n') {
                    return lineW;
                }
                cw = this.font.charWidth(ch);
            }
            lineW += cw;
        }
        return lineW;
    }

    final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    final int textHeight(char[] cs) {
        int length = cs.length;
        // Starts at one line and adds one per newline, so "a\nb\n" gives three lineSpacings.
        int height = this.lineSpacing;
        for (int i = 0; i < length; i++) {
            if (cs[i] == '\n') {
                height += this.lineSpacing;
            }
        }
        return height;
    }

    final void setText(String text, int width) {
        // Calling this every frame with unchanged text and width keeps the scroll position. Any
        // change restarts at offset 0 with scrollBack set.
        if (text.equals(this.scrollText) && width == this.scrollWidth) {
            return;
        }
        this.scrollTimer = -1L;
        this.scrolling = false;
        this.scrollRange = 0;
        this.scrollBack = true;
        this.scrollOffset = 0;
        int textWidth;
        // Only text wider than the box scrolls: 130 pixels of text in a width of 100 gives
        // scrollRange 30.
        if ((textWidth = this.stringWidth(text)) > width) {
            this.scrolling = true;
            this.scrollRange = textWidth - width;
        }
        this.scrollWidth = width;
        this.scrollText = text;
    }
}
