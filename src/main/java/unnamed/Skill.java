/*
 * Derives an item's or skill's fixed attributes from its type number. The constructor runs each
 * compute method on the type and clamps the sprite index. applyTo spends one use to heal, restore
 * MP or raise a stat on a Hero, depending on the type. The draw methods render the sprite, plus
 * the name and description looked up in GameData.itemInfo by type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skill {
   /**
    * Starts at 1. applyTo subtracts one for each use that has an effect, and isExhausted reports
    * true at zero or below.
    */
   public int uses;
   public int type;
   public int rank;
   public int category;
   public int heroType;
   public int upgradeLevel;
   public int power;
   public int accuracy;
   public int evasion;
   public int bonus;
   public Image[] sprites;
   public int imageIndex;
   /**
    * The power and accuracy tables are indexed by types 0-9. The bonus and evasion tables are
    * indexed by type minus 10, for types 10-23.
    */
   public static int[] powerTable = {15, 30, 50, 70, 100, 10, 20, 40, 60, 80};
   public static int[] accuracyTable = {50, 60, 70, 80, 90, 60, 70, 80, 90, 100};
   public static int[] bonusTable = {10, 15, 21, 28, 36, 45, 60, 5, 10, 16, 23, 31, 40, 50};
   public static int[] evasionTable = {0, 5, 7, 9, 12, 16, 20, 5, 7, 10, 14, 18, 24, 30};

   public Skill(int n, Image[] sprites) {
      this.uses = 1;
      this.type = n;
      this.sprites = sprites;
      this.rank = this.computeRank(n);
      this.category = this.computeCategory(n);
      this.heroType = this.computeHeroType(n);
      this.power = this.computePower(n);
      this.accuracy = this.computeAccuracy(n);
      this.evasion = this.computeEvasion(n);
      this.bonus = this.computeBonus(n);
      // Every type above 46 shares sprite 46.
      this.imageIndex = n > 46 ? 46 : n;
   }

   /**
    * Type bands map as follows: below 10 gives 0, 10-23 gives 1, 24-26 gives 2, 27-29 gives 3,
    * 30-31 gives 4, 32-33 gives 5, 34-38 gives 6, 39-45 gives 7, and 46 and up gives 8.
    */
   public final int computeCategory(int n) {
      if (n < 10) {
         return 0;
      } else if (n < 24) {
         return 1;
      } else if (n < 27) {
         return 2;
      } else if (n < 30) {
         return 3;
      } else if (n < 32) {
         return 4;
      } else if (n < 34) {
         return 5;
      } else if (n < 39) {
         return 6;
      } else {
         return n < 46 ? 7 : 8;
      }
   }

   /**
    * Types below 5 and 10-16 give 0, types 5-9 and 17-23 give 1, and every type from 24 gives 2.
    */
   public final int computeHeroType(int n) {
      if (n < 5) {
         return 0;
      } else if (n < 10) {
         return 1;
      } else if (n < 17) {
         return 0;
      } else {
         return n < 24 ? 1 : 2;
      }
   }

   /**
    * Gives the position within the band, counted from 1: type 7 gives 7-5+1 = 3, and type 12 also
    * gives 3. Types from 24 up have rank 0.
    */
   public final int computeRank(int n) {
      if (n < 5) {
         return n + 1;
      } else if (n < 10) {
         return n - 5 + 1;
      } else if (n < 17) {
         return n - 10 + 1;
      } else {
         return n < 24 ? n - 17 + 1 : 0;
      }
   }

   /**
    * For example, type 7 reads powerTable[7] = 40, and type 25 gets a fixed 160. Any other type
    * outside 0-9 and 24-26 gets 0.
    */
   public final int computePower(int n) {
      if (n < 10 && n >= 0) {
         return powerTable[n];
      } else if (n == 24) {
         return 60;
      } else if (n == 25) {
         return 160;
      } else if (n == 26) {
         return 400;
      } else {
         return 0;
      }
   }

   public final int computeAccuracy(int n) {
      return n < 10 && n >= 0 ? accuracyTable[n] : 0;
   }

   /**
    * After the shift, type 12 reads bonusTable[2] = 21. Types 27, 28 and 29 (shifted to 17-19) get
    * fixed values of 20, 60 and 150.
    */
   public final int computeBonus(int n) {
      n -= 10;
      if (n < 14 && n >= 0) {
         return bonusTable[n];
      } else if (n == 17) {
         return 20;
      } else if (n == 18) {
         return 60;
      } else if (n == 19) {
         return 150;
      } else {
         return 0;
      }
   }

   public final int computeEvasion(int n) {
      // Uses the same shift as computeBonus: type 12 reads evasionTable[2] = 7, and any type
      // outside 10-23 gets 0.
      return (n -= 10) < 14 && n >= 0 ? evasionTable[n] : 0;
   }

   public final void addUses(int n) {
      this.uses += n;
   }

   public final void useUses(int n) {
      this.uses -= n;
   }

   public final void applyTo(Hero hero) {
      // Types not listed here have no effect and keep their uses.
      switch(this.type) {
      case 24:
      case 25:
      case 26:
      case 30:
         hero.healHp(this.power);
         this.useUses(1);
         break;
      case 27:
      case 28:
      case 29:
         hero.restoreMp(this.bonus);
         this.useUses(1);
         break;
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
         // The type itself is passed to choose which stat to raise.
         hero.allocateStat(this.type);
         this.useUses(1);
      }

   }

   public final boolean isExhausted() {
      return this.uses <= 0;
   }

   public final void drawIcon(Graphics graphics, int x, int y) {
      graphics.drawImage(this.sprites[this.imageIndex], x, y, 0);
   }

   public final void drawLabel(Graphics graphics, int x, int y) {
      graphics.setColor(15119972);
      if (this.upgradeLevel == 0) {
         // Anchor 33 is HCENTER|BOTTOM, so the name is centred on x and rests on y. A nonzero
         // upgradeLevel is appended as "+n".
         graphics.drawString(GameData.itemInfo[this.type][0], x, y, 33);
      } else {
         graphics.drawString(GameData.itemInfo[this.type][0] + "+" + this.upgradeLevel, x, y, 33);
      }

   }

   public final void drawDescription(Graphics graphics, int y) {
      // Column 1 of the type's itemInfo row holds the description, drawn starting at x = 6.
      UiRenderer.drawScrollableText(graphics, GameData.itemInfo[this.type][1], 6, y, 2, false);
   }
}
