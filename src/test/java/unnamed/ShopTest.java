/*
 * Plays one game in name order through the village shops. The new game's 500 gold buys item 39,
 * item 24 and two of item 0. Then the bag is sold from, purchases beyond the gold are refused or
 * capped, and the blacksmith enhances both of hero 0's equips with item 39. Each gold check builds
 * on the balance left by the test before, so the order matters. toShop bumps a shop tile from
 * above, which opens the canvas menu in state 12 with a menuMode per shop; OK then opens the
 * ItemShop list in state 10, and buy drives its row and quantity keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.VillageTest.toastShown;
import static unnamed.VillageTest.until;
import static unnamed.VillageTest.walk;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Buying in the three village shops, selling, and enhancing at the blacksmith. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {

     /** From the open rows 9-11 of the village, bumps the shop at (col, 12) from above. */
     static void toShop(int col) {
          // 152 is the centre of row 9 (9 × 16 + 8); a hero above it walks down first, and one
          // already lower stays where it is.
          if (hero().y < 152) {
               walk(DOWN, () -> hero().y >= 152, 40);
          }
          // Tile centres are col × 16 + 8, so column 11 is x 184; within 8 px counts as lined up.
          int x = col * 16 + 8;
          walk(hero().x > x ? LEFT : RIGHT, () -> Math.abs(hero().x - x) <= 8, 40);
          // Walking down until the state leaves 3 bumps the shop tile below.
          walk(DOWN, () -> GameCanvas.state != 3, 40);
     }

     static ItemShop shop() {
          // The shop is a field of the game read by reflection through field.
          return (ItemShop) field(game, "itemShop");
     }

     static Skill held(int id) {
          return game.findItem(id);
     }

     /** In an open shop list: down to the row, OK, up to the quantity, OK. */
     static void buy(int row, int count) {
          for (int i = 0; i < row; i++) {
               press(DOWN);
          }
          press(OK);
          // The quantity starts at 1 and each UP adds one, so count − 1 presses are needed.
          for (int i = 1; i < count; i++) {
               press(UP);
          }
          press(OK);
     }

     @Test
     public void a_buyInTheThreeShops() {
          VillageTest.newGameWatched();
          toShop(11);
          assertEquals(12, GameCanvas.state);
          assertEquals(5, GameCanvas.menuMode);
          // DOWN then OK picks sell; with an empty bag this only shows a toast. UP then OK picks
          // buy.
          press(DOWN);
          press(OK);
          assertTrue(toastShown("没有任何道具！"));
          assertEquals("nothing to sell: the menu stays", 12, GameCanvas.state);
          press(UP);
          press(OK);
          assertEquals(10, GameCanvas.state);
          assertEquals(2, shop().mode);
          buy(0, 2);
          assertEquals("铁砂 stacks", 2, held(39).uses);
          // 500 less 2 × 50 leaves 400, the balance the next shop starts from.
          assertEquals(500 - 2 * 50, game.map.gold);
          assertTrue(toastShown("获得铁砂X2"));
          press(BACK);
          assertEquals(3, GameCanvas.state);

          toShop(7);
          assertEquals(4, GameCanvas.menuMode);
          press(OK);
          assertEquals(1, shop().mode);
          buy(0, 3);
          assertEquals(3, held(24).uses);
          // 400 − 3 × 20 = 340.
          assertEquals(400 - 3 * 20, game.map.gold);
          press(BACK);

          toShop(3);
          assertEquals(3, GameCanvas.menuMode);
          press(OK);
          assertEquals(0, shop().mode);
          buy(0, 2);
          // 340 − 2 × 100 = 140.
          assertEquals(340 - 2 * 100, game.map.gold);
          // The bag holds the 39 stack, the 24 stack and two separate entries of item 0: four in
          // all.
          assertEquals("equipment is one entry per unit", 4, game.bag.size());
          assertEquals(1, held(0).uses);
          press(BACK);
          assertEquals(3, GameCanvas.state);
     }

     @Test
     public void b_sellFromTheBag() {
          game.bag.addElement(new Skill(47, game.equipIcons));
          // Moves up to y 176 or above, so toShop's downward walk starts above the shop row.
          walk(UP, () -> hero().y <= 176, 5);
          toShop(3);
          press(DOWN);
          press(OK);
          assertEquals(10, GameCanvas.state);
          assertEquals(3, shop().mode);
          int gold = game.map.gold;
          // Row 1 of the sell list is the 止血草 stack; all 3 sell at a quarter of the price 20, so 3
          // × 20 / 4 = 15 gold with integer division.
          buy(1, 3);
          assertNull("the whole 止血草 stack is sold", held(24));
          assertEquals(gold + 3 * 20 / 4, game.map.gold);
          // UP then OK picks item 47, and the OK after the paint completes its sale.
          press(UP);
          press(OK);
          paintNow();
          press(OK);
          assertNull("the quest item 47 sells too", held(47));
          press(BACK);
          assertEquals(3, GameCanvas.state);
     }

     @Test
     public void c_moneyIsChecked() {
          // With 50 gold, the 100 axe in the first row cannot be bought.
          game.map.gold = 50;
          walk(UP, () -> hero().y <= 176, 5);
          toShop(3);
          press(OK);
          press(OK);
          assertEquals("100 for 铁斧 is refused: back to play", 3, GameCanvas.state);
          assertEquals(50, game.map.gold);
          // Four entries from the first test, plus 47, less the sold 24 stack and 47, leave three.
          assertEquals(3, game.bag.size());

          toShop(7);
          press(OK);
          press(OK);
          // DOWN from quantity 1 gives 2, the most that 50 gold buys at 20 each (50 / 20 = 2),
          // which leaves 10.
          press(DOWN);
          press(OK);
          assertEquals("the quantity stops at what 50 buys", 2, held(24).uses);
          assertEquals(10, game.map.gold);
          press(OK);
          assertEquals(3, GameCanvas.state);
          assertEquals(2, held(24).uses);
     }

     @Test
     public void d_enhanceWithMaterialsAtTheBlacksmith() {
          // Goes to x 32, then down to y 256, then right into the blacksmith, whose menu uses
          // menuMode 6.
          walk(LEFT, () -> hero().x <= 32, 40);
          walk(DOWN, () -> hero().y >= 256, 40);
          walk(RIGHT, () -> GameCanvas.state != 3, 20);
          assertEquals(6, GameCanvas.menuMode);
          press(OK);
          assertEquals(4, shop().mode);
          // Equips and stats are captured first, since upgradeLevel and attack change only once
          // the enhancement bar finishes.
          Skill axe = hero().equips[0], cloth = hero().equips[1];
          int attack = hero().attack, defense = hero().defense;
          press(OK);
          press(OK);
          // Each enhancement takes one item 39; two were bought, so one is left after the axe and
          // none after the cloth.
          assertEquals("one 铁砂 taken", 1, held(39).uses);
          assertTrue(until(() -> axe.upgradeLevel == 1, 60));
          assertTrue(toastShown("强化成功！"));
          assertTrue(hero().attack > attack);

          press(DOWN);
          press(OK);
          press(OK);
          // BACK while the bar runs leaves the shop open in state 10.
          press(BACK);
          assertEquals("back is ignored while the bar runs", 10, GameCanvas.state);
          assertTrue(until(() -> cloth.upgradeLevel == 1, 60));
          assertNull(held(39));
          assertTrue(hero().defense > defense);

          // The third try, on the axe, has no item 39 left, so the toast shows and after 40 frames
          // its level is still 1.
          press(UP);
          press(OK);
          press(OK);
          assertTrue(toastShown("材料不足"));
          frames(40);
          assertEquals(1, axe.upgradeLevel);
          press(BACK);
          // Hero 1's equips are copied and cleared for the NUM0 presses, then put back before
          // leaving, so the game keeps its gear.
          Skill[] gear = game.heroes[1].equips.clone();
          game.heroes[1].equips[0] = game.heroes[1].equips[1] = null;
          press(NUM0);
          press(NUM0);
          press(OK);
          paintNow();
          assertEquals("back on a hero with both slots: the first is chosen", 0, field(shop(), "selected"));
          press(BACK);
          game.heroes[1].equips[0] = gear[0];
          game.heroes[1].equips[1] = gear[1];
          press(BACK);
          assertEquals(3, GameCanvas.state);
     }

     /**
      * Delegates to VillageTest, so every test class works on the same game.heroes[0].
      */
     static Hero hero() {
          return VillageTest.hero();
     }
}
