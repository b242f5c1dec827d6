/*
 * Draws text in one of two ways. The first way wraps text into line Segments plus coloured overlay
 * Segments, then paint draws them through a clip rectangle and advances scrolling once per call.
 * The second way is setup followed by drawTyping: it reveals one character every other tick,
 * spread round-robin across a fixed number of lines. wrapText reuses charIndex as a fill cursor
 * and sets text to null, so text must be set again, through setup, before drawTyping or another
 * wrap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    /**
     * Red, green and blue in 0xRRGGBB form, chosen by the R, G and B markers in that order.
     */
    public static final int[] colors = new int[] { 16711680, 65280, 255 };

    public String text;

    public String[] lines;

    public Segment[] segments;

    public int x;

    public int y;

    public int charIndex;

    public int tick;

    public int scrollX;

    public int scrollY;

    public int offsetX;

    public int offsetY;

    public int width;

    public int contentHeight;

    public int clipWidth;

    public int clipHeight;

    public int lineCount;

    public int color;

    /**
     * 0 scrolls automatically in a loop; 1 scrolls only while the up or down key is held.
     */
    public int mode = 0;

    public Font font = GameData.font;

    /**
     * Leaves text and lines unset, so setup must run before drawTyping.
     */
    public ScrollText(GameCanvas canvas) {
    }

    public ScrollText(String text, int x, int y, int width, int color, GameCanvas canvas) {
        this.color = color;
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.clipWidth = width;
        wrapText();
    }

    public final void setup(String text, int x, int y, int lineTotal, int color) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.scrollX = 0;
        this.charIndex = 0;
        this.tick = 0;
        this.lines = new String[lineTotal];
        for (int index = 0; index < this.lines.length; index++) {
            this.lines[index] = "";
        }
        this.clipHeight = lineTotal * this.font.getHeight();
        // Estimates the width as the character count times the width of one wide CJK glyph, split
        // over the lines. For example, 30 characters with a 12-pixel glyph over 3 lines gives 120.
        this.clipWidth = text.length() * this.font.stringWidth("熊") / lineTotal;
        this.color = color;
    }

    // Splits the text into lines; text between a pair of 'R', 'G' or 'B' markers is drawn again on top in that color.
    public final void wrapText() {
        Vector lineSegments = new Vector();
        Vector colorSegments = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer colored = new StringBuffer();
        boolean inColor = false;
        int baseLine = 0;
        int colorIndex = 0;
        int colorX = 0;

        // charIndex acts as the read cursor here and is reset to 0 afterwards to fill the segments
        // array.
        while (this.charIndex != this.text.length()) {
            char ch = this.text.charAt(this.charIndex);
            this.charIndex++;
            if (ch == 'R' || ch == 'G' || ch == 'B') {
                if (inColor) {
                    // A closing marker with nothing coloured yet is ignored, and colour mode stays
                    // on.
                    if (colored.length() == 0) {
                        continue;
                    }

                    String coloredText = colored.toString();
                    // lineSegments.size() is the index of the line still being built, and each
                    // line is font height + 1 pixels tall.
                    colorSegments.addElement(new Segment(this, coloredText, this.x + colorX, this.y + (1 + this.font.getHeight()) * (lineSegments.size() - baseLine), colors[colorIndex]));
                    colored = new StringBuffer();
                    inColor = false;
                    colorX = 0;
                    continue;
                }

                inColor = true;
                // The overlay starts at the pixel width of the text already on the line, so it
                // lands exactly over those characters.
                colorX = this.font.stringWidth(line.toString());
                if (ch == 'R') {
                    colorIndex = 0;
                } else if (ch == 'G') {
                    colorIndex = 1;
                } else if (ch == 'B') {
                    colorIndex = 2;
                }
                continue;
            }

            if (ch != '\n') {
                line.append(ch);
            }

            if (inColor && ch != '\n') {
                colored.append(ch);
            }

            // A line breaks when one more wide reference glyph would exceed width, at the end of
            // the text, or at a newline. Requiring a non-empty line means consecutive newlines
            // produce no blank line.
            if (line.length() != 0 && (this.font.stringWidth(line.toString() + "你") > this.width || this.charIndex == this.text.length() || ch == '\n')) {
                String lineText = line.toString();
                lineSegments.addElement(new Segment(this, lineText, this.x, this.y + (1 + this.font.getHeight()) * (lineSegments.size() - baseLine), this.color));
                line = new StringBuffer();
                // Colour that spans a line break is flushed here with colorX back at 0, while
                // inColor stays on. The rest of the coloured run therefore starts at the left edge
                // of the next line.
                if (colored.length() != 0) {
                    String coloredText = colored.toString();
                    // The - 1 is needed because the finished line has just been added, so its
                    // index is one less than the size.
                    colorSegments.addElement(new Segment(this, coloredText, this.x + colorX, this.y + (1 + this.font.getHeight()) * (lineSegments.size() - 1 - baseLine), colors[colorIndex]));
                    colored = new StringBuffer();
                    colorX = 0;
                }
            }
        }
        // A marker as the last character skips the break above, so the rest of the line is
        // emitted here.
        if (line.length() != 0) {
            lineSegments.addElement(new Segment(this, line.toString(), this.x, this.y + (1 + this.font.getHeight()) * (lineSegments.size() - baseLine), this.color));
        }

        this.lineCount = lineSegments.size();
        // Base lines come first and overlays last, so the coloured text is painted on top of the
        // same characters in the base color.
        this.segments = new Segment[lineSegments.size() + colorSegments.size()];
        this.charIndex = 0;

        for (int index = 0; index < lineSegments.size(); index++) {
            Segment segment = (Segment) lineSegments.elementAt(index);
            this.segments[this.charIndex] = segment;
            this.charIndex++;
        }

        this.contentHeight = lineSegments.size() * (1 + this.font.getHeight());

        for (int index = 0; index < colorSegments.size(); index++) {
            Segment segment = (Segment) colorSegments.elementAt(index);
            this.segments[this.charIndex] = segment;
            this.charIndex++;
        }

        this.clipWidth = this.width + 2;
        this.clipHeight = this.contentHeight;
        // The clip height is capped so the box ends 4 pixels above the bottom of the 320-pixel
        // screen.
        if (this.clipHeight > 320 - this.y - 4) {
            this.clipHeight = 320 - this.y - 4;
        }

        this.text = null;
    }

    public final void setClipSize(int clipWidth, int clipHeight) {
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void scroll() {
        switch(this.mode) {
            case 0:
                // Auto-scroll runs only when the content is taller than the clip. It moves up 2
                // pixels per call, and once the content has fully left the top it re-enters from
                // the bottom. For example, with contentHeight 100 and clipHeight 60, scrollY goes
                // 0, -2, ..., -98, -100 and then 60.
                if (this.clipHeight >= this.contentHeight) {
                    return;
                }

                this.scrollY -= 2;
                this.scrollY = this.scrollY > -this.contentHeight ? this.scrollY : this.clipHeight;
                return;
            case 1:
                // Up takes priority over down. With contentHeight 100 and clipHeight 60, scrollY
                // stays within -40 to 0.
                int maxScroll = this.contentHeight - this.clipHeight;
                if (GameCanvas.keyUp) {
                    this.scrollY += 4;
                    this.scrollY = this.scrollY > 0 ? 0 : this.scrollY;
                } else {
                    if (!GameCanvas.keyDown) {
                        return;
                    }

                    this.scrollY -= 4;
                    this.scrollY = this.scrollY < -maxScroll ? -maxScroll : this.scrollY;
                }
            // Case 1 falls through to here, which does nothing.
            default:
        }
    }

    public final void paint(Graphics graphics) {
        // Both the clip and the segments are shifted by the offset, so the offset moves the box
        // and its text together, while scrolling moves only the text.
        graphics.setClip(this.x + this.offsetX, this.y + this.offsetY, this.clipWidth, this.clipHeight);

        for (int index = 0; index < this.segments.length; index++) {
            this.segments[index].draw(graphics, this.scrollX + this.offsetX, this.scrollY + this.offsetY);
        }
        graphics.setClip(0, 0, 240, 320);
        // Scrolling after drawing makes each paint call advance the animation by one step.
        this.scroll();
    }

    public final void drawTyping(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.tick % 2 == 0 && this.charIndex < this.text.length()) {
           char ch = this.text.charAt(this.charIndex);
           
            this.lines[this.charIndex % this.lines.length] = ch + " " + this.lines[this.charIndex % this.lines.length];
            this.charIndex++;
        }

        graphics.setColor(15119972);

        for (int index = 0; index < this.lines.length; index++) {
            // Anchor 24 is RIGHT | TOP, so each line grows leftward from a fixed right edge at x +
            // scrollX.
            graphics.drawString(this.lines[index], this.x + this.scrollX, this.y + index * this.font.getHeight(), 24);
        }
        this.tick++;
        if (this.font.stringWidth(this.lines[0]) - this.scrollX > 220) {
            this.scrollX += 4;
        }
    }
}
