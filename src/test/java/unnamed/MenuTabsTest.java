/*
 * Walks the six tabs of the play menu (scene 5) with real keys and checks the rules each tab
 * keeps: equipping, skill points, item boxes and the system entries. Tests run in name order on
 * one game: a_ starts it, and the others reach a tab through openTab, which presses OK only from
 * play and then RIGHT until subState equals the tab. Bag items are Skill objects added straight to
 * game.bag, and skill points are written through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu opened with OK in play, its six tabs, and the rules behind them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTabsTest extends GameHarness {

     /**
      * Compares only the first segment of the floating text; a null floatText or an empty segment
      * array counts as no toast.
      */
     static boolean toasted(String text) {
          if (GameCanvas.toastQueue.contains(text)) {
               return true;
          }
          Segment[] s = GameCanvas.floatText == null ? null : GameCanvas.floatText.segments;
          return GameCanvas.floatTimer > 0 && s != null && s.length > 0 && text.equals(s[0].text);
     }

     /** From play or the menu: the menu on tab tab. */
     static void openTab(int tab) {
          if (GameCanvas.state == 3) {
               press(OK);
          }
          assertTrue(waitScene(5, 20));
          while (game.subState != tab) {
               press(RIGHT);
          }
          // Painting right away makes a fault in the tab's paint code fail the test at this point.
          paintNow();
     }

     static int sp(Hero hero) {
          return ((Number) field(hero, "sp")).intValue();
     }

     /**
      * Writes the private sp field through reflection, the same field sp() reads.
      */
     static void setSp(Hero hero, int sp) throws Exception {
          java.lang.reflect.Field f = Hero.class.getDeclaredField("sp");
          f.setAccessible(true);
          f.setInt(hero, sp);
     }

     /**
      * Gives the item its uses count and appends it to the end of game.bag, where the tab under
      * test finds it.
      */
     static Skill give(int type, int uses) {
          Skill s = new Skill(type, game.equipIcons);
          s.uses = uses;
          game.bag.addElement(s);
          return s;
     }

     @Test
     public void a_okOpensMenuAndEachOfSixTabsWorks() throws Exception {
          startGame();
          // Scene 1 is the music prompt; BACK answers it before newGame walks through the title.
          assertTrue(waitScene(1, 300));
          press(BACK);
          newGame();
          Hero[] heroes = game.heroes;
          press(OK);
          assertTrue(waitScene(5, 20));
          assertEquals("team tab", 0, game.subState);
          paintNow();
          // DOWN on the team tab moves heroIndex to 1; OK opens that hero's detail and a second OK
          // closes it.
          press(DOWN);
          assertEquals(1, game.heroIndex);
          press(OK);
          assertEquals("hero detail", 1, game.subAction);
          paintNow();
          press(OK);
          assertEquals(0, game.subAction);

          Skill sword = give(1, 1);
          int attack = heroes[0].attack;
          press(RIGHT);
          assertEquals("equipment tab", 1, game.subState);
          paintNow();
          // OK swaps the type 1 item into hero 0's first slot; the old weapon, type 0, becomes the
          // bag's first element and attack rises.
          press(OK);
          assertEquals(sword, heroes[0].equips[0]);
          assertFalse(game.bag.contains(sword));
          assertEquals("the old weapon goes to the bag", 0, ((Skill) game.bag.elementAt(0)).type);
          assertTrue(heroes[0].attack > attack);
          paintNow();

          setSp(heroes[0], 5);
          press(RIGHT);
          assertEquals("skills tab", 2, game.subState);
          paintNow();
          // Five points buy one level: skillLevels[1] goes to 2 and sp drops to 0.
          press(OK);
          assertEquals(2, heroes[0].skillLevels[1]);
          assertEquals(0, sp(heroes[0]));

          give(24, 2);
          heroes[1].hp = 10;
          press(RIGHT);
          assertEquals("items tab", 3, game.subState);
          paintNow();
          // The two OKs and a DOWN leave itemMode at 2; the last OK uses item 24 on hero 1, whose
          // hp goes from 10 to 70 while the stack drops from 2 uses to 1.
          press(OK);
          press(OK);
          press(DOWN);
          assertEquals(2, game.itemMode);
          paintNow();
          press(OK);
          assertEquals("used on hero 1", 70, heroes[1].hp);
          assertEquals(1, game.findItem(24).uses);

          press(RIGHT);
          assertEquals("quest tab", 4, game.subState);
          paintNow();
          // The quest tab is painted both without a quest and with quest 0.
          game.map.quest = new Quest(0, game);
          paintNow();

          press(RIGHT);
          assertEquals("system tab", 5, game.subState);
          paintNow();
          // OK on the first system entry resumes play.
          press(OK);
          assertTrue("resume", waitScene(3, 20));
     }

     @Test
     public void b_skillUpgradeNeedsFivePointsAndStopsAtTen() throws Exception {
          openTab(2);
          Hero hero = game.heroes[0];
          hero.skillLevels[1] = 1;
          setSp(hero, 4);
          // Four points are one short: level and points stay the same and a toast shows.
          press(OK);
          assertEquals(1, hero.skillLevels[1]);
          assertEquals(4, sp(hero));
          assertTrue(toasted("点数不足"));
          press(DOWN);
          // DOWN moves Hero.listIndex only over learned skills: with skill 1 alone it stays 0;
          // once skill 2 is learned it reaches 1.
          assertEquals("only learned skills are listed", 0, Hero.listIndex);
          hero.skillLevels[2] = 1;
          hero.skillLevels[1] = 10;
          setSp(hero, 10);
          // Level 10 is the cap: even with 10 points nothing is spent, while the upgrade on skill
          // 2 below costs five of them.
          press(OK);
          assertEquals(10, hero.skillLevels[1]);
          assertEquals(10, sp(hero));
          press(DOWN);
          assertEquals(1, Hero.listIndex);
          paintNow();
          press(OK);
          assertEquals(2, hero.skillLevels[2]);
          assertEquals(5, sp(hero));
     }

     @Test
     public void c_itemBoxesRefuseUnusableItemsDiscardWholeStackAndBackOutFirst() {
          openTab(3);
          Skill quest = give(46, 3);
          while (game.getUsableItems()[game.itemIndex] != quest) {
               press(DOWN);
          }
          // Opening the box and taking its first action refuses this item with a toast, closes the
          // box (itemMode 0) and keeps the item in the bag.
          press(OK);
          press(OK);
          assertTrue(toasted("现在不可以使用！"));
          assertEquals(0, game.itemMode);
          assertTrue(game.bag.contains(quest));
          press(OK);
          assertEquals(1, game.itemMode);
          // With the box open, BACK closes only the box and stays in scene 5.
          press(BACK);
          assertEquals("back closes the box first", 0, game.itemMode);
          assertEquals(5, GameCanvas.state);
          press(OK);
          press(DOWN);
          paintNow();
          // The second action in the box discards the item, and all three uses go at once.
          press(OK);
          assertFalse("discard drops all three", game.bag.contains(quest));
          paintNow();
     }

     @Test
     public void d_systemTabHelpReturnsLoadOfEmptySlotRefusedLeaveGoesToTitle() {
          openTab(5);
          // The fourth system entry opens help, which lives in the title scene 2 with menu state
          // 6; BACK returns to the menu on the same tab.
          press(DOWN);
          press(DOWN);
          press(DOWN);
          press(OK);
          assertEquals("help page", 2, GameCanvas.state);
          assertEquals(6, menuState());
          paintNow();
          press(BACK);
          assertTrue(waitScene(5, 20));
          assertEquals(5, game.subState);
          paintNow();
          press(RIGHT);
          press(LEFT);
          assertEquals("a tab switch resets the cursor", 0, game.cursor);
          // The second entry opens the slot view; OK on an empty slot only toasts, and five frames
          // later the queue is empty, so the press queued a single toast.
          press(DOWN);
          press(OK);
          assertEquals("slot view", 1, game.subAction);
          paintNow();
          press(OK);
          assertTrue(toasted("无存档"));
          frames(5);
          assertTrue("one press, one toast", GameCanvas.toastQueue.isEmpty());
          assertEquals(5, GameCanvas.state);
          press(BACK);
          assertTrue(waitScene(3, 20));
          openTab(5);
          // The fifth entry leaves the game: title menu state 1, map cleared.
          for (int i = 0; i < 4; i++) {
               press(DOWN);
          }
          press(OK);
          assertTrue(waitScene(2, 50));
          assertEquals("leave: the title menu", 1, menuState());
          assertNull(game.map);
     }
}
