/*
 * Floating combat number that loads a digit strip for its kind and splits it into equal glyph
 * cells: twelve for kind 2 and ten otherwise. reset places it and reloads the strip only when the
 * kind changes. update moves it each frame until it marks itself finished, and draw or drawResult
 * render the value through UiRenderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DamageNumber {
   public int value;
   public int kind;
   public int x;
   public int y;
   public int speedY;
   public int speedX;
   public int frameCount;
   public int charW;
   public int charH;
   public Image image;
   public boolean finished;

   /**
    * kind still holds its default zero here, so this loads the kind-0 strip.
    */
   public DamageNumber() {
      this.image = UiRenderer.loadImage("/fight/num" + this.kind + ".png");
      if (this.kind == 2) {
         this.charW = this.image.getWidth() / 12;
      } else {
         this.charW = this.image.getWidth() / 10;
      }

      this.charH = this.image.getHeight();
   }

   public DamageNumber(int kind, int value) {
      this.value = value;
      this.kind = kind;
      this.image = UiRenderer.loadImage("/fight/num" + this.kind + ".png");
      // A 120-pixel-wide strip gives 10-pixel glyphs for kind 2 and 12-pixel glyphs for any other
      // kind.
      if (this.kind == 2) {
         this.charW = this.image.getWidth() / 12;
      } else {
         this.charW = this.image.getWidth() / 10;
      }

      this.charH = this.image.getHeight();
   }

   public final void reset(int value, int x, int y, int kind) {
      this.value = value;
      this.x = x;
      this.y = y;
      // When the kind is unchanged, the loaded strip and glyph sizes are kept as they are.
      if (this.kind != kind) {
         this.kind = kind;
         this.image = UiRenderer.loadImage("/fight/num" + this.kind + ".png");
         if (this.kind == 2) {
            this.charW = this.image.getWidth() / 12;
         } else {
            this.charW = this.image.getWidth() / 10;
         }

         this.charH = this.image.getHeight();
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setVelocity(int speedX, int speedY) {
      this.speedX = speedX;
      this.speedY = speedY;
   }

   /**
    * frameCount starts at zero, so finished becomes true on the eleventh call.
    */
   public final void update() {
      this.x += this.speedX;
      this.y += this.speedY;
      ++this.frameCount;
      if (this.frameCount > 10) {
         this.finished = true;
      }

   }

   public final void draw(Graphics graphics) {
      // The clip is one glyph cell wide, and the strip is shifted left by ten glyph widths, so
      // only the glyph at index 10 shows at (x, y). Anchor 20 is TOP|LEFT.
      graphics.setClip(this.x, this.y, this.charW, this.charH);
      graphics.drawImage(this.image, this.x - 10 * this.charW, this.y, 20);
      UiRenderer.drawNumberString(graphics, this.image, this.x + 8, this.y, this.value + "", this.charW, this.charH);
   }

   public final void drawResult(Graphics graphics) {
      // Negative values draw a fixed text instead of digits, centred on x with its top at y
      // (anchor 17 is HCENTER|TOP).
      if (this.value >= 0) {
         UiRenderer.drawNumberString(graphics, this.image, this.x, this.y, this.value + "", this.charW, this.charH);
      } else {
         UiRenderer.drawHighlightedString(graphics, "\u672a\u547d\u4e2d", this.x, this.y, 17);
      }

   }
}
