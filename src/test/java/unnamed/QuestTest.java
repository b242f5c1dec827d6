/*
 * Plays one game through the village chief's quests in name order, so each test starts where the
 * last one left the game. First quest 0 is accepted after the story and finished by wins in map 1,
 * then handed in. Next an item quest replaces another and is completed by forced drops. Last, a
 * two-item quest is handed in at once. toField, winABattle and toChief make a round trip from the
 * chief to the field and back. accept drives the chief's menu by key presses, and the walking,
 * waiting and toast checks come from VillageTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.VillageTest.bumpNpcAbove;
import static unnamed.VillageTest.hero;
import static unnamed.VillageTest.loaded;
import static unnamed.VillageTest.text;
import static unnamed.VillageTest.toastShown;
import static unnamed.VillageTest.until;
import static unnamed.VillageTest.walk;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chief's quests, progress by kills and by items, hand-in and rewards. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends GameHarness {

     /**
      * Gives the uses of the bag entry for item id, or 0 when none is held, so hand-in checks can
      * compare counts even after a stack is gone.
      */
     static int uses(int id) {
          Skill item = game.findItem(id);
          return item == null ? 0 : item.uses;
     }

     /** From the chief (or anywhere in rows 5-11 of the village) to the field, map 1. */
     static void toField() {
          // Going down to y 168 first lines the hero up so that the left walk reaches the exit;
          // the left walk stops as soon as the map id leaves 0.
          walk(DOWN, () -> hero().y >= 168, 40);
          walk(LEFT, () -> game.map.mapId != 0, 40);
          loaded();
     }

     /**
      * Walks up and down in the field until a random battle starts, then wins it on auto battle
      * (the monsters are set to 1 HP to keep it short). drops, when given, replace the rolled ones.
      */
     static void winABattle(int... drops) {
          // Paces between y 40 and y 120 while the state stays 3, for at most 20 rounds; each walk
          // also stops the moment the state changes, so the hero does not keep walking once a
          // battle starts.
          for (int i = 0; i < 20 && GameCanvas.state == 3; i++) {
               walk(DOWN, () -> GameCanvas.state != 3 || hero().y >= 120, 20);
               walk(UP, () -> GameCanvas.state != 3 || hero().y <= 40, 20);
          }
          assertEquals("a random battle", 11, GameCanvas.state);
          BattleScreen battle = game.battleScreen;
          // With every monster at 1 hp, auto battle ends within a few frames.
          for (Monster m : battle.monsters) {
               m.hp = 1;
          }
          // NUM0 is pressed until autoBattleOn turns true, capped at 100 presses so a toggle that
          // never takes ends at the next assertion instead of looping.
          for (int i = 0; i < 100 && !battle.autoBattleOn; i++) {
               press(NUM0);
          }
          assertTrue("won", until(() -> battle.phase == 2, 600));
          // Writes over the first drops.length slots of dropItems after the win and before OK
          // closes the result, so winABattle(46, 46, -1) fixes the loot to two of item 46 and -1
          // in the third slot.
          for (int i = 0; i < drops.length; i++) {
               battle.dropItems[i] = drops[i];
          }
          for (int i = 0; i < 100 && GameCanvas.state == 11; i++) {
               press(OK);
          }
          // When the result leads on to state 19, one BACK leaves it before the check that play is
          // back in state 3.
          if (GameCanvas.state == 19) {
               press(BACK);
          }
          assertEquals(3, GameCanvas.state);
     }

     /** Back from the field's entry to the village, then to the chief; the quest menu opens. */
     static void toChief() {
          walk(UP, () -> game.map.mapId != 1, 20);
          loaded();
          // Column 3 is the chief's column, and the bump opens his menu.
          bumpNpcAbove(3);
          assertEquals(12, GameCanvas.state);
          assertEquals(0, GameCanvas.menuMode);
     }

     /** In the chief's menu: the quest list, the row reached with n presses of down, details, accept. */
     static void accept(int downs) {
          // downs both moves the cursor and indexes questTexts, so the check holds only while row
          // n of the list shows quest n.
          press(OK);
          assertEquals(13, GameCanvas.state);
          for (int i = 0; i < downs; i++) {
               press(DOWN);
          }
          press(OK);
          assertTrue(game.detailOpen);
          assertEquals(GameData.questTexts[downs][1], text(game.dialogBox));
          // The second OK accepts the quest shown in the details.
          press(OK);
     }

     @Test
     public void a_theChiefTellsTheStoryThenGivesTheFirstQuest() {
          // Starts a fresh game with the toast watcher, since every later test in this class reads
          // toasts from this run.
          VillageTest.newGameWatched();
          bumpNpcAbove(3);
          // Three OKs page through the chief's story to the quest menu.
          press(OK);
          press(OK);
          press(OK);
          assertEquals(12, GameCanvas.state);
          accept(0);
          assertEquals(0, game.map.quest.questId);
          assertTrue(toastShown("接受任务"));
          assertEquals("accepting quest 0 tells the next story part", GameData.storyLines[2], text(GameCanvas.panelText));
          assertEquals(3, game.map.stage);
          // OK closes the story panel and play resumes in state 3.
          press(OK);
          assertEquals(3, GameCanvas.state);
     }

     @Test
     public void b_killsCountAndHandingInPaysAndRaisesLives() {
          Quest quest = game.map.quest;
          // The kill count starts at 5, so only one more kill is needed for the six; up to eight
          // battles are fought, stopping once completed is set.
          quest.progress[0] = 5;
          toField();
          for (int i = 0; i < 8 && !quest.completed; i++) {
               winABattle();
          }
          assertTrue("six 野狼 killed", quest.completed);
          // Read before hand-in so each reward can be checked as a difference.
          int gold = game.map.gold, exp = hero().exp, level = hero().level, potions = uses(24);
          toChief();
          // OK on the chief's menu with a completed quest hands it in.
          press(OK);
          assertEquals("获得经验10", GameCanvas.toastLine1);
          assertEquals("获得银两50", GameCanvas.toastLine2);
          assertEquals("获得止血草X2", GameCanvas.toastLine3);
          assertNull(game.map.quest);
          assertTrue(game.map.flags[0]);
          assertEquals("map 2 opens", 1, game.map.lives);
          assertEquals(gold + 50, game.map.gold);
          assertEquals(potions + 2, uses(24));
          // The 10 exp may cause a level up, so either a higher level or exactly 10 more exp
          // passes.
          assertTrue(hero().level > level || hero().exp == exp + 10);
          assertEquals(3, GameCanvas.state);
     }

     @Test
     public void c_aReplacedItemQuestCompletesByDropsAndTakesItsCount() {
          // Makes sure item 46 is held and sets it to four, so the item quest accepted below
          // starts its progress from that bag count.
          Skill fangs = game.findItem(46);
          if (fangs == null) {
               fangs = new Skill(46, game.equipIcons);
               game.bag.addElement(fangs);
          }
          fangs.uses = 4;
          bumpNpcAbove(3);
          press(OK);
          // UP from the first row wraps to the last; cursor 10 shows that with lives 1 the list
          // runs from quest 0 to 10.
          press(UP);
          assertEquals("lives 1 opens quests 0-10", 10, game.cursor);
          press(BACK);
          bumpNpcAbove(3);
          // Quest 2 is accepted first so that accepting quest 1 becomes a replacement, which must
          // ask through confirmOverwrite.
          accept(2);
          assertEquals(2, game.map.quest.questId);
          bumpNpcAbove(3);
          accept(1);
          assertTrue("asks before replacing", game.confirmOverwrite);
          press(OK);
          Quest quest = game.map.quest;
          assertEquals(1, quest.questId);
          // An item quest's progress is taken from the held count, here 4.
          assertEquals(4, quest.progress[0]);
          assertFalse(quest.completed);

          toField();
          // Two forced drops of 46 lift the count from 4 to 6, past the five the quest needs.
          winABattle(46, 46, -1);
          assertEquals(6, fangs.uses);
          assertTrue("the fifth 狼牙 completes the quest", quest.completed);
          toChief();
          press(OK);
          // Hand-in takes only the five required: 6 − 5 = 1 left.
          assertEquals("five of six taken", 1, fangs.uses);
          assertEquals(2, uses(27));
          assertTrue(game.map.flags[1]);
     }

     @Test
     public void d_aQuestOfTwoItemsTakesFromBothWhenTheFirstIsUsedUp() {
          // Replaces any held 41 and 42 with new entries of 10 and 3 uses, so the counts are
          // exact.
          for (int id = 41; id <= 42; id++) {
               Skill held = game.findItem(id);
               if (held != null) {
                    game.bag.removeElement(held);
               }
               Skill item = new Skill(id, game.equipIcons);
               item.uses = id == 41 ? 10 : 3;
               game.bag.addElement(item);
          }
          // The bag already holds enough, so the new quest counts as completed at once, without
          // any battle.
          game.map.quest = new Quest(20, game);
          assertTrue("ten 寒铁 and one 玄铁 held", game.map.quest.completed);
          bumpNpcAbove(3);
          // Handing in takes all ten of item 41, then one of item 42 (3 − 1 = 2); uses(41) reads 0
          // whether the entry is gone or empty.
          press(OK);
          assertNull(game.map.quest);
          assertEquals("all ten 寒铁 taken", 0, uses(41));
          assertEquals("one of three 玄铁 taken", 2, uses(42));
     }
}
