/*
 * Holds one piece of text with its absolute position and color; draw sets that color and draws the
 * text top-left anchored (20 is TOP | LEFT), offset by dx and dy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Segment {

    public int x;

    public int y;

    public String text;

    public int color;

    public Segment(ScrollText owner, String text, int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.color = color;
    }

    public final void draw(Graphics graphics, int dx, int dy) {
        graphics.setColor(this.color);
        graphics.drawString(this.text, this.x + dx, this.y + dy, 20);
    }
}
