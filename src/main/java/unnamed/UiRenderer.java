/*
 * Static drawing helpers for a 240x320 MIDP screen. They cut icon frames and digit glyphs out of
 * image strips through clip windows, split fixed-width text into rows, draw a scrollable text box,
 * nine-slice frames, soft-key buttons and dialog boxes, and provide a random range, a hit test and
 * an image loader. Shared state is the images loaded at class initialisation, plus scrollOffset,
 * which drawScrollableText carries from frame to frame. Animation timing and key flags come from
 * GameCanvas. Several methods reset the clip to the full 240x320 screen when they finish, so an
 * earlier clip does not survive them.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
   /**
    * Shared generator used only by randomInRange.
    */
   private static Random random = new Random();
   /**
    * Field initializers run in textual order before the static block at the bottom. This image is
    * loaded first, and loadImage leaves it null if the resource cannot be read.
    */
   public static Image yesNoImage = loadImage("/ui/yes_no.png");
   public static Image arrowImage;
   public static Image pressImage;
   /**
    * Scroll position in pixels used by drawScrollableText. It persists between calls and between
    * different texts. In this class only the auto-scroll wrap sets it back to 0.
    */
   public static int scrollOffset;

   private UiRenderer() {
   }

   /**
    * The icon jitters diagonally by frameCount % 3, so 0 to 2 pixels. For example, frame 7 draws
    * it at x+1, y+1.
    */
   public static final void drawPressIcon(Graphics g, int x, int y) {
      g.drawImage(pressImage, x + GameCanvas.frameCount % 3, y + GameCanvas.frameCount % 3, 20);
   }

   /**
    * The strip holds 14x12 frames side by side. The clip exposes one cell, and the image is
    * shifted left by frame*14, so frame 2 draws the strip at x-28. The clip is then reset to the
    * whole screen.
    */
   public static final void drawYesNoIcon(Graphics g, int x, int y, int frame) {
      g.setClip(x, y, 14, 12);
      g.drawImage(yesNoImage, x - frame * 14, y, 20);
      g.setClip(0, 0, 240, 320);
   }

   public static final void drawArrowIcon(Graphics g, int x, int y, int frame) {
      // The arrow strip is taken as four equal-width frames of full image height.
      int frameWidth = arrowImage.getWidth() / 4;
      g.setClip(x, y, frameWidth, arrowImage.getHeight());
      g.drawImage(arrowImage, x - frame * frameWidth, y, 20);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Splits text into rows of charsPerLine characters, with no word breaking. A charsPerLine of 0
    * throws ArithmeticException at the division below, so it must be positive. Text shorter than
    * one row is centred on its own width. Longer text is placed as a block centred on the width of
    * a full row.
    */
   public static final void drawWrappedText(Graphics g, String text, int charsPerLine, int y) {
      int length = text.length();
      int fullLines = text.length() / charsPerLine;
      // Subtraction binds tighter than >>, so this is (240 - rowWidth) / 2. For example, charWidth
      // 12 and 10 chars per row give (240-120)>>1 = 60.
      int lineX = 240 - GameData.charWidth * charsPerLine >> 1;
      int line;
      if (length == 0) {
         return;
      } else if (length < charsPerLine) {
         drawSubstringColored(g, text, 0, length, 240 - GameData.charWidth * length >> 1, y, 0);
         return;
      } else if (length % charsPerLine == 0) {
         for (line = 0; line < fullLines; ++line) {
            drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight, 0);
         }

      } else if (length % charsPerLine != 0) {
         for (line = 0; line < fullLines; ++line) {
            drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight, 0);
         }

         // After the loop, line equals fullLines, so the leftover characters go on the next row.
         // For example, length 10 and 4 per row give rows 0 and 1 full and 2 characters on row 2.
         drawSubstringColored(g, text, fullLines * charsPerLine, length - fullLines * charsPerLine, lineX, y + line * GameData.lineHeight, 0);
      }
   }

   // Text taller than visibleLines is clipped and either scrolls by itself (autoScroll) or follows the up/down keys.
   public static final void drawScrollableText(Graphics g, String text, int charsPerLine, int y, int visibleLines, boolean autoScroll) {
      int length;
      if ((length = text.length()) == 0) {
         return;
      } else {
         // Row count is rounded up. For example, 10 chars at 4 per row gives 2, then 3.
         int lineCount = length / charsPerLine;
         int lineX = 240 - GameData.charWidth * charsPerLine >> 1;
         int value;
         if (length % charsPerLine != 0) {
            ++lineCount;
         }

         // Only text with more rows than fit is clipped and scrolled. Text that fits falls through
         // to the plain layouts below.
         if (visibleLines < lineCount) {
            value = GameData.lineHeight * visibleLines;
            // The window starts 3 pixels below y and is exactly visibleLines rows tall.
            g.setClip(0, y + 3, 240, value);
            // In auto mode the text starts one full window lower, so it enters from the bottom and
            // scrolls up. Manual mode has no such shift.
            value = autoScroll ? value : 0;
            int line;
            if (length % charsPerLine == 0) {
               for (line = 0; line < lineCount; ++line) {
                  drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight - scrollOffset + value, 0);
               }
            } else if (length % charsPerLine != 0) {
               for (line = 0; line < lineCount - 1; ++line) {
                  drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight - scrollOffset + value, 0);
               }

               // After the loop, line is lineCount-1, the row index of the short last row.
               drawSubstringColored(g, text, (lineCount - 1) * charsPerLine, length - (lineCount - 1) * charsPerLine, lineX, y + line * GameData.lineHeight - scrollOffset + value, 0);
            }

            if (autoScroll) {
               // The offset wraps after twice the text height in pixels. For example, 6 lines at
               // 16 pixels wrap after 192 frames, or after 96 frames with keyHeld adding a
               // second step.
               if (scrollOffset < lineCount * GameData.lineHeight * 2) {
                  ++scrollOffset;
                  if (GameCanvas.keyHeld) {
                     ++scrollOffset;
                  }
               } else {
                  scrollOffset = 0;
               }
            } else {
               // Both arrows bob by frameCount % 5, 0 to 4 pixels. The down arrow sits just below
               // the window and the up arrow 11 pixels above y.
               int downArrowY = y + visibleLines * GameData.lineHeight + GameCanvas.frameCount % 5;
               int upArrowY = y - 11 - GameCanvas.frameCount % 5;
               // At the top only the down arrow (strip x 11) is shown, and only down can move.
               // Each call checks the key flags, so every frame a flag is set moves one row.
               if (scrollOffset == 0) {
                  if (GameCanvas.keyDown) {
                     scrollOffset += GameData.lineHeight;
                  }

                  drawClippedImage(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
               } else if (scrollOffset < (lineCount - visibleLines) * GameData.lineHeight) {
                  if (GameCanvas.keyDown) {
                     scrollOffset += GameData.lineHeight;
                  } else if (GameCanvas.keyUp) {
                     scrollOffset -= GameData.lineHeight;
                  }

                  drawClippedImage(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
                  drawClippedImage(g, arrowImage, 115, upArrowY, 0, 0, 11, 11);
               } else {
                  if (GameCanvas.keyUp) {
                     scrollOffset -= GameData.lineHeight;
                  }

                  drawClippedImage(g, arrowImage, 115, upArrowY, 0, 0, 11, 11);
               }
            }

            // drawClippedImage restores a clip anchored at 0,0, so the full screen is set here
            // explicitly.
            g.setClip(0, 0, 240, 320);
         } else if (length < charsPerLine) {
            drawSubstringColored(g, text, 0, length, 240 - GameData.charWidth * length >> 1, y, 0);
         } else if (length % charsPerLine == 0) {
            for (value = 0; value < lineCount; ++value) {
               drawSubstringColored(g, text, value * charsPerLine, charsPerLine, lineX, y + value * GameData.lineHeight, 0);
            }

         } else if (length % charsPerLine != 0) {
            for (value = 0; value < lineCount - 1; ++value) {
               drawSubstringColored(g, text, value * charsPerLine, charsPerLine, lineX, y + value * GameData.lineHeight, 0);
            }

            drawSubstringColored(g, text, (lineCount - 1) * charsPerLine, length - (lineCount - 1) * charsPerLine, lineX, y + value * GameData.lineHeight, 0);
         }
      }
   }

   /**
    * Same row splitting as drawWrappedText, except text shorter than one row starts at the block's
    * left edge instead of being centred on its own width.
    */
   public static final void drawCenteredText(Graphics g, String text, int charsPerLine, int y) {
      int length;
      if ((length = text.length()) == 0) {
         return;
      } else {
         int lineCount = length / charsPerLine;
         int lineX = 240 - GameData.charWidth * charsPerLine >> 1;
         int line;
         if (length % charsPerLine != 0) {
            ++lineCount;
         }

         if (length < charsPerLine) {
            drawSubstringColored(g, text, 0, length, lineX, y, 0);
         } else if (length % charsPerLine == 0) {
            for (line = 0; line < lineCount; ++line) {
               drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight, 0);
            }

         } else if (length % charsPerLine != 0) {
            for (line = 0; line < lineCount - 1; ++line) {
               drawSubstringColored(g, text, line * charsPerLine, charsPerLine, lineX, y + line * GameData.lineHeight, 0);
            }

            drawSubstringColored(g, text, (lineCount - 1) * charsPerLine, length - (lineCount - 1) * charsPerLine, lineX, y + line * GameData.lineHeight, 0);
         }
      }
   }

   /**
    * Text equal to this exact literal blinks, alternating every 3 frames: frames 0 to 2 use -1
    * (all low 24 bits set, white), frames 3 to 5 the normal colour. Any other text is always the
    * normal colour.
    */
   public static final void drawHighlightedString(Graphics g, String text, int x, int y, int anchor) {
      if (text.equals("0键换人")) {
         if (GameCanvas.frameCount / 3 % 2 == 0) {
            g.setColor(-1);
         } else {
            g.setColor(15119972);
         }
      } else {
         g.setColor(15119972);
      }

      g.drawString(text, x, y, anchor);
   }

   public static final void drawPlainString(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(2007100);
      g.drawString(text, x, y, anchor);
   }

   public static final void drawDarkString(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(3645159);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Every row of wrapped or scrolled text goes through here. Anchor 0 is treated by MIDP as
    * TOP|LEFT.
    */
   private static final void drawSubstringColored(Graphics g, String text, int offset, int count, int x, int y, int anchor) {
      g.setColor(2007100);
      g.drawSubstring(text, offset, count, x, y, anchor);
   }

   public static final void drawBodyString(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(2007100);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Returns a value in the inclusive range between the two bounds, in either order. For example,
    * (5, 2) becomes low 2 and high 5, and abs(nextInt) % 4 + 2 gives 2 to 5.
    */
   public static final int randomInRange(int from, int to) {
      int low = from;
      int high = to;
      int value;
      if (to == from) {
         return from;
      } else if (to < from) {
         high = from;
         low = to;
      }

      value = Math.abs(random.nextInt());
      return value % (high - low + 1) + low;
   }

   // Tiles: 0-2 top row, 3-5 middle row, 6-8 bottom row (left, center, right).
   public static final void drawNineSliceFrame(Graphics g, Image[] tiles, int x, int y, int width, int height) {
      // Sizes below 8 are raised to 8. Columns are width/8+2 and rows are height/8+1, so width 24
      // and height 16 give 5 columns and 3 rows. There are always at least 2 rows, so the top and
      // bottom rows never coincide.
      int clampedWidth = width < 8 ? 8 : width;
      int clampedHeight = height < 8 ? 8 : height;
      int columns = clampedWidth / 8 + 2;
      int rows = clampedHeight / 8 + 1;
      int offsetX = 0;
      int offsetY = 0;
      // Only x above 15 is moved 15 pixels left. x of 15 or less is used as given.
      if (x > 15) {
         x -= 15;
      }

      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < columns; ++col) {
            if (row == 0 && col == 0) {
               g.drawImage(tiles[0], x + offsetX, y + offsetY, 20);
               offsetX += tiles[0].getWidth();
            } else if (row == rows - 1 && col == 0) {
               g.drawImage(tiles[6], x + offsetX, y + offsetY, 20);
               offsetX += tiles[6].getWidth();
            } else if (row == 0 && col == columns - 1) {
               g.drawImage(tiles[2], x + offsetX, y + offsetY, 20);
            } else if (row == rows - 1 && col == columns - 1) {
               g.drawImage(tiles[8], x + offsetX, y + offsetY, 20);
            } else if (row == 0) {
               g.drawImage(tiles[1], x + offsetX, y + offsetY, 20);
               offsetX += tiles[1].getWidth();
            } else if (col == 0) {
               g.drawImage(tiles[3], x + offsetX, y + offsetY, 20);
               offsetX += tiles[3].getWidth();
            } else if (col == columns - 1) {
               g.drawImage(tiles[5], x + offsetX, y + offsetY, 20);
            } else if (row == rows - 1) {
               g.drawImage(tiles[7], x + offsetX, y + offsetY, 20);
               offsetX += tiles[7].getWidth();
            } else {
               g.drawImage(tiles[4], x + offsetX, y + offsetY, 20);
               offsetX += tiles[4].getWidth();
            }
         }

         // Row height comes from the top-left tile for the first row and from the middle-left tile
         // for all later rows.
         if (row == 0) {
            offsetY += tiles[0].getHeight();
         } else {
            offsetY += tiles[3].getHeight();
         }

         offsetX = 0;
      }
   }

   /**
    * Fills the box white and draws a black border inset by one pixel. Label 1 is anchored
    * bottom-left and label 0 bottom-right (anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT).
    */
   public static final void drawDialogBox(Graphics g, int x, int y, int width, int height, boolean showSoftKeys) {
      g.setColor(-1);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      if (showSoftKeys) {
         g.drawString(GameData.softKeyLabels[1], x + 2, y + height - 4, 36);
         g.drawString(GameData.softKeyLabels[0], x + width - 4, y + height - 4, 40);
      }

   }

   public static final void drawSoftKeys(Graphics g) {
      // Both frames are two characters wide. The right one, at x 194, is moved left to 179 by
      // drawNineSliceFrame's x > 15 rule.
      drawNineSliceFrame(g, GameCanvas.instance.choiceImages, 0, 283, 2 * GameData.charWidth, GameData.lineHeight);
      drawHighlightedString(g, "返回", 15, 313, 36);
      drawNineSliceFrame(g, GameCanvas.instance.choiceImages, 194, 283, 2 * GameData.charWidth, GameData.lineHeight);
      drawHighlightedString(g, "确定", 222, 313, 40);
   }

   public static final void drawBackButton(Graphics g) {
      drawNineSliceFrame(g, GameCanvas.instance.choiceImages, 0, 285, 2 * GameData.charWidth, GameData.lineHeight);
      drawHighlightedString(g, "返回", 10, 313, 36);
   }

   /**
    * Only the previous clip's width and height are kept. It is restored at origin 0,0, so a clip
    * with another origin comes back shifted.
    */
   public static final void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, clipWidth, clipHeight);
   }

   // Draws each digit of the string from a horizontal strip of digit glyphs.
   public static final void drawNumberString(Graphics g, Image digits, int x, int y, String number, int digitWidth, int digitHeight) {
      for(int index = 0; index < number.length(); ++index) {
         char digitChar = number.charAt(index);
         // Each character is parsed on its own. A non-digit character makes Integer.parseInt throw
         // NumberFormatException.
         int digit = Integer.parseInt(new StringBuffer().append(digitChar).toString());
         g.setClip(x + index * digitWidth, y, digitWidth, digitHeight);
         // The glyph strip is shifted so the chosen digit lands in this character's cell. For "37"
         // with width 10, the 7 at index 1 uses clip x+10 and draws the strip at x-70+10.
         g.drawImage(digits, x - digit * digitWidth + index * digitWidth, y, 20);
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Returns null if the resource cannot be read, after printing the path.
    */
   public static final Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         System.out.println(new StringBuffer("load image error!").append(path).toString());
      }

      return image;
   }

   public static final boolean isPointInRect(int px, int py, Hitbox box) {
      int left = box.x;
      int top = box.y;
      // Edges are inclusive, so a box at x 0 of width 10 accepts px 0 through 10.
      if (px >= left && py >= top && px <= left + box.width && py <= top + box.height) {
         return true;
      } else {
         return false;
      }
   }

   public static final void drawPulseRect(Graphics g, int x, int y, int width, int height) {
      int color = 0;
      // A 9-step cycle, each step held 2 frames (18 frames in all). The colours step out and then
      // back by the same values, with steps 0-1 and 4-6 held longer.
      switch(GameCanvas.frameCount / 2 % 9) {
      case 0:
      case 1:
         color = 8008192;
         break;
      case 2:
         color = 6498560;
         break;
      case 3:
         color = 5448704;
         break;
      case 4:
      case 5:
      case 6:
         color = 4595456;
         break;
      case 7:
         color = 5448704;
         break;
      case 8:
         color = 6498560;
         break;
      default:
         break;
      }

      g.setColor(color);
      g.fillRoundRect(x, y, width, height, 2, 2);
   }

   public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max) {
      // A max of 0 is raised to 1 to avoid dividing by zero.
      if (max == 0) {
         max = 1;
      }

      ++x;
      g.setClip(0, 0, 240, 320);
      g.setColor(15119972);
      // The marker travels height-10 pixels. For example, height 110, value 25 and max 100 put an
      // 8-pixel-tall marker 25 pixels below y.
      height -= 10;
      if (value == max) {
         y += height;
      } else {
         y += height * value / max;
      }

      g.fillRect(x, y, width, 8);
   }

   static {
      loadImage("/ui/talk.png");
      arrowImage = loadImage("/ui/arrow.png");
      pressImage = loadImage("/ui/press.png");
   }
}
