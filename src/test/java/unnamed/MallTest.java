/*
 * Drives the mall and its payment prompts with real key presses on one running game, in name
 * order, so each test starts wherever the one before left the canvas. play() brings the canvas
 * back to play (scene 3), or starts a new game. mall() opens scene 20 and picks an entry, and
 * pay() presses OK on a prompt and waits for the result scene 23. Purchases are faked by setting
 * the static flags on GameCanvas, and finally blocks put them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mall and its payment prompts, return to town, the gate and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest extends GameHarness {

     /**
      * Runs after each test, so a test that set another answer (d_ sets 11 to let one purchase
      * through) does not leave it for the next one; under 12 the prompts in these tests end in
      * 发送失败！.
      */
     @After
     public void unpaid() {
          SmsSender.answerForTests(12);
     }

     /**
      * Scenes from 20 up are the mall and payment flow here, and up to four backs unwind them; if
      * the canvas is still not in play, or no map is loaded, a fresh game is started.
      */
     static void play() {
          for (int i = 0; i < 4 && GameCanvas.state >= 20; i++) {
               press(BACK);
          }
          if (GameCanvas.state != 3 || game.map == null) {
               newGame();
          }
     }

     /** Back key in play opens the mall; the cursor goes to entry e and OK picks it. */
     static void mall(int e) {
          // Only play needs the back key; a caller already in the mall keeps its place, which lets
          // the loops in a_ and b_ call mall again after a prompt returns to scene 20.
          if (GameCanvas.state == 3) {
               press(BACK);
          }
          assertEquals("the mall", 20, GameCanvas.state);
          // Only DOWN is pressed, until the cursor equals e; for an e above the current entry this
          // ends only if the cursor wraps.
          while (game.cursor != e) {
               press(DOWN);
          }
          press(OK);
     }

     static String text(ScrollText t) {
          StringBuffer sb = new StringBuffer();
          // A null segment counts as empty, so the whole message can be compared as one string.
          for (int i = 0; i < t.segments.length; i++) {
               sb.append(t.segments[i] == null ? "" : t.segments[i].text);
          }
          return sb.toString();
     }

     /** The purchase record: savedCount, then four flags; null before the first save. */
     static byte[] sms() throws Exception {
          // listRecordStores gives null when no store exists, and openRecordStore with false
          // throws for a missing store, so both cases return null before it is called.
          String[] stores = RecordStore.listRecordStores();
          if (stores == null || !java.util.Arrays.asList(stores).contains("sms")) {
               return null;
          }
          RecordStore rs = RecordStore.openRecordStore("sms", false);
          // Record 1 is the first id a store hands out; index 4 is the no-encounter toggle read in
          // a_.
          byte[] data = rs.getRecord(1);
          rs.closeRecordStore();
          return data;
     }

     /** The toast is queued or showing. */
     static boolean toasted(String s) {
          // && binds tighter than ||: true if the text waits in the queue, or if floating text is
          // on screen (floatTimer above zero) and reads exactly s.
          return GameCanvas.toastQueue.contains(s) || GameCanvas.floatTimer > 0 && s.equals(text(GameCanvas.floatText));
     }

     @Test
     public void b_eachUnboughtEntryOpensItsPromptWhichFails() throws Exception {
          play();
          byte[] stored = sms();
          int gold = game.map.gold;
          // Entry e opens the prompt payIndex[e]: entry 0 is index 6, entry 3 is index 5, the same
          // prompt key 0 opens in c_.
          int[] payIndex = { 6, 3, 4, 5 };
          for (int e = 0; e < 4; e++) {
               mall(e);
               assertEquals("the payment prompt", 21, GameCanvas.state);
               assertEquals(payIndex[e], game.payIndex);
               assertEquals(GameData.payTexts[payIndex[e]], text(game.messageBox));
               // pay() records each scene it passes, so this shows the send went through the
               // sending scene 22 before the result.
               assertTrue("正在发送...", pay().contains(22));
               assertEquals("发送失败！", text(game.messageBox));
               press(OK);
               assertEquals("back in the mall", 20, GameCanvas.state);
          }
          // Entry 1 again, this time backing out of the prompt instead of paying.
          mall(1);
          press(BACK);
          assertEquals("back cancels the prompt", 20, GameCanvas.state);
          assertFalse(GameCanvas.noEncounterUnlocked || GameCanvas.doubleExpBought || GameCanvas.returnTownBought);
          assertEquals(gold, game.map.gold);
          // Arrays.equals treats two nulls as equal, so this also holds when no store existed
          // before or after.
          assertTrue("nothing stored", java.util.Arrays.equals(stored, sms()));
          press(BACK);
          assertEquals(3, GameCanvas.state);
     }

     /**
      * Runs first by name. With all three purchases flagged, entries no longer prompt: entry 0
      * toggles the no-encounter setting and writes it to the record, while entries 2 and 3 only
      * toast and stay in the mall.
      */
     @Test
     public void a_boughtEntriesToggleOrSayBought() throws Exception {
          play();
          GameCanvas.noEncounterUnlocked = GameCanvas.doubleExpBought = GameCanvas.returnTownBought = true;
          try {
               mall(0);
               assertEquals(20, GameCanvas.state);
               assertTrue("不遇敌 turned on", GameCanvas.noEncounterOn);
               assertEquals("stored on", 1, sms()[4]);
               // The cursor is still on entry 0, so a second OK turns the setting back off.
               press(OK);
               assertFalse("and off", GameCanvas.noEncounterOn);
               // Two downs from entry 0 reach the double-experience entry 2; one more reaches
               // entry 3.
               press(DOWN);
               press(DOWN);
               press(OK);
               assertEquals(20, GameCanvas.state);
               assertTrue(toasted("已经开启双倍经验"));
               press(DOWN);
               press(OK);
               assertEquals(20, GameCanvas.state);
               assertTrue(toasted("已经立刻回城"));
               press(BACK);
               assertEquals(3, GameCanvas.state);
          } finally {
               GameCanvas.noEncounterUnlocked = GameCanvas.doubleExpBought = GameCanvas.returnTownBought = false;
               GameCanvas.noEncounterOn = false;
          }
     }

     /**
      * Without returnTownBought, key 0 in play opens prompt index 5; after the failed send, OK
      * goes back to play, not to the mall.
      */
     @Test
     public void c_key0WithoutThePurchaseOpensItsPrompt() {
          play();
          press(NUM0);
          assertEquals(21, GameCanvas.state);
          assertEquals(5, game.payIndex);
          pay();
          assertEquals("发送失败！", text(game.messageBox));
          press(OK);
          assertEquals("back in play", 3, GameCanvas.state);
          assertFalse(GameCanvas.returnTownBought);
     }

     @Test
     public void d_paidReturnThenKey0GoesBackToTheVillage() {
          play();
          // 11 lets the next send succeed; 12 goes back right after pay(), so only this purchase
          // goes through.
          SmsSender.answerForTests(11);
          try {
               mall(3);
               pay();
               SmsSender.answerForTests(12);
               press(OK);
               assertTrue(GameCanvas.returnTownBought);
               assertEquals(20, GameCanvas.state);
               press(BACK);
               Hero h = game.map.heroes[0];
               // Lines up on row 176 at the current column, then walks left to x 0, which loads
               // map 1; walkTo stops as soon as the map id changes.
               walkTo(h.x, 176);
               walkTo(0, 176);
               assertEquals(1, game.map.mapId);
               // With the purchase made, key 0 opens the confirm scene 15 instead of a prompt;
               // back declines and the map stays 1, while OK below puts the leader on map 0 at
               // (160, 128).
               press(NUM0);
               assertEquals("是否要返回村庄？", 15, GameCanvas.state);
               press(BACK);
               assertEquals(3, GameCanvas.state);
               assertEquals(1, game.map.mapId);
               press(NUM0);
               press(OK);
               assertEquals(3, GameCanvas.state);
               assertEquals(0, game.map.mapId);
               assertEquals(160, h.x);
               assertEquals(128, h.y);
          } finally {
               GameCanvas.returnTownBought = false;
          }
     }

     /** Setup: hands a finished quest to the chief through the keys. */
     static void handIn() {
          // Up to row 104, left to column 56, then up to row 60, where the chief's scene 12 opens
          // with menu mode 0 and cursor 0; OK picks that first entry.
          walkTo(game.map.heroes[0].x, 104);
          walkTo(56, 104);
          walkTo(56, 60);
          assertEquals("the chief's menu", 12, GameCanvas.state);
          assertEquals(0, GameCanvas.menuMode);
          assertEquals(0, game.cursor);
          press(OK);
     }

     /**
      * Quest 10 completed at stage 4 with one life: the hand-in raises lives to 2 and shows a
      * story panel, whose OK opens gate prompt 0. A failed payment there returns to the title and
      * clears the map.
      */
     @Test
     public void f_gateAfterQuest10FailsToTheTitle() {
          play();
          game.map.stage = 4;
          game.map.lives = 1;
          game.map.quest = new Quest(10, game);
          game.map.quest.completed = true;
          handIn();
          assertEquals(2, game.map.lives);
          assertTrue("the story panel", GameCanvas.panelTimer > 0);
          press(OK);
          assertEquals("the gate", 21, GameCanvas.state);
          assertEquals(0, game.payIndex);
          pay();
          assertEquals("发送失败！", text(game.messageBox));
          press(OK);
          assertTrue("the title", waitScene(2, 50));
          assertNull(game.map);
     }

     @Test
     public void g_gateIndex1CancelledToTheTitle() {
          play();
          game.map.lives = 2;
          GameCanvas.savedCount = 1;
          try {
               // Lines up on row 72 at column 160 first, so the walk right to 190 stays on that
               // row.
               walkTo(160, 72);
               walkTo(190, 72);
               assertTrue("the villager's panel", GameCanvas.panelTimer > 0);
               press(OK);
               assertEquals(21, GameCanvas.state);
               assertEquals(1, game.payIndex);
               // Backing out of this gate prompt goes to the title, not back to play; the finally
               // puts savedCount back to 0.
               press(BACK);
               assertTrue("the title", waitScene(2, 50));
          } finally {
               GameCanvas.savedCount = 0;
          }
     }

     /**
      * Quest 27 at stage 7 with four lives leads to the ending scene 18 and clears the map. While
      * the text is still typing, key 5 does nothing; once the cursor turns 1, within 600 frames,
      * key 5 returns to the title.
      */
     @Test
     public void e_endingAfterQuest27() {
          play();
          game.map.lives = 4;
          game.map.stage = 7;
          game.map.quest = new Quest(27, game);
          game.map.quest.completed = true;
          handIn();
          assertEquals("the ending", 18, GameCanvas.state);
          assertNull(game.map);
          press(NUM5);
          assertEquals("still typing", 18, GameCanvas.state);
          for (int i = 0; i < 600 && game.cursor != 1; i++) {
               frames(1);
          }
          assertEquals("游戏结束", 1, game.cursor);
          press(NUM5);
          assertTrue("the title", waitScene(2, 50));
     }
}
