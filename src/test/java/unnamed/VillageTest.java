/*
 * Plays a new game in the village in name order, and holds the helpers that the other test classes
 * import. The helpers work in frames: until advances one frame at a time until a condition holds,
 * and walk holds a key through until. toastShown waits on a list that a daemon thread fills by
 * polling GameCanvas.floatText. The tests go from the intro pages to walking, the NPCs, the exits
 * to maps 1 and 2, and a chest in map 1, each starting where the last one stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, walking and exits, the village NPCs, a chest. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest extends GameHarness {

     /** Every toast the canvas has shown, in order (recorded by a watcher thread). */
     static final List<String> toasts = Collections.synchronizedList(new ArrayList<String>());

     static Hero hero() {
          return game.heroes[0];
     }

     /**
      * Joins segments 0 to lineCount − 1 into one string for comparison with the game's text
      * arrays.
      */
     static String text(ScrollText t) {
          StringBuilder b = new StringBuilder();
          for (int i = 0; i < t.lineCount; i++) {
               b.append(t.segments[i].text);
          }
          return b.toString();
     }

     static void watchToasts() {
          // Polls every 5 ms and records a toast whenever floatText holds a different object from
          // the last one seen, so the same object shown twice is listed once.
          Thread t = new Thread(() -> {
               ScrollText last = null;
               while (true) {
                    ScrollText f = GameCanvas.floatText;
                    if (f != null && f != last) {
                         last = f;
                         toasts.add(text(f));
                    }
                    sleep(5);
               }
          });
          // A daemon, so its endless loop does not keep the JVM running; each call starts another
          // watcher on the same list, so a toast may be listed twice, and contains still finds it.
          t.setDaemon(true);
          t.start();
     }

     static boolean until(BooleanSupplier done, int maxFrames) {
          // Checks before each frame and once more after the loop, so it returns true at once when
          // done already holds and false only if maxFrames pass without it.
          for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) {
               frames(1);
          }
          return done.getAsBoolean();
     }

     /** Holds a key until done holds (or maxFrames pass), then lets it go. */
     static void walk(int key, BooleanSupplier done, int maxFrames) {
          game.keyPressed(key);
          until(done, maxFrames);
          // Releasing and running one more frame means the next key starts from a released state.
          game.keyReleased(key);
          frames(1);
     }

     /** Waits out the loading screen that follows a map change. */
     static void loaded() {
          // Waits at most 200 frames and returns without failing if loading never ends.
          until(() -> !LoadingScreen.getInstance().loading, 200);
     }

     static boolean toastShown(String s) {
          // Waits up to 40 frames; any earlier matching toast in the list also counts, which is
          // why test e clears the list first.
          return until(() -> toasts.contains(s), 40);
     }

     /** The harness's new game, with the toast watcher running. */
     static void newGameWatched() {
          newGame();
          watchToasts();
     }

     /** From the open rows 5-11 of the village, walks under the NPC in column col and bumps into it. */
     static void bumpNpcAbove(int col) {
          // Lines up within 8 px of the column centre col × 16 + 8, then walks up until the state
          // leaves 3 or panelTimer turns positive, the two ways a bumped NPC answers.
          walk(hero().x > col * 16 + 8 ? LEFT : RIGHT, () -> Math.abs(hero().x - (col * 16 + 8)) <= 8, 40);
          walk(UP, () -> GameCanvas.state != 3 || GameCanvas.panelTimer > 0, 40);
     }

     @Test
     public void a_newGameShowsTheIntroPagesThenPlaysInTheVillage() {
          toTitle();
          watchToasts();
          // Moves to entry 0, new game, before OK.
          while (((Number) field(menu(), "selected")).intValue() != 0) {
               press(UP);
          }
          press(OK);
          assertTrue(waitScene(16, 200));
          while (LoadingScreen.getInstance().loading) {
               frames(1);
          }
          List<String> pages = new ArrayList<String>();
          // Reads the page before each OK, which is held for 4 frames; the loop ends when the
          // state leaves 16 or after 20 pages.
          for (int i = 0; i < 20 && GameCanvas.state == 16; i++) {
               pages.add(text(game.introBox));
               game.keyPressed(OK);
               frames(4);
               game.keyReleased(OK);
          }
          assertEquals(java.util.Arrays.asList(GameData.introPages), pages);
          assertTrue(waitScene(3, 20));
          // 40 more frames pass, so a menu opened by the last OK would show in the state.
          frames(40);
          assertEquals("the last held press does not also open the menu", 3, GameCanvas.state);
          assertEquals(0, game.map.mapId);
          assertEquals(160, hero().x);
          assertEquals(128, hero().y);
          assertEquals(500, game.map.gold);
          assertEquals(0, game.map.lives);
          assertEquals(0, game.bag.size());
          assertTrue(toastShown(GameData.mapNames[0]));
     }

     @Test
     public void b_walkWithArrowsAndDiagonalsUntilAWall() {
          int[][] keys = { { UP, 0, -1 }, { DOWN, 0, 1 }, { LEFT, -1, 0 }, { RIGHT, 1, 0 },
               { NUM1, -1, -1 }, { NUM3, 1, -1 }, { NUM7, -1, 1 }, { NUM9, 1, 1 } };
          for (int[] k : keys) {
               int x = hero().x, y = hero().y;
               // Each press is held for 2 frames; the hero moves in steps of 8 px, so the larger
               // distance / 8 gives the steps, and each axis must move its sign times steps × 8.
               hold(k[0], 2);
               int dx = hero().x - x, dy = hero().y - y;
               int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8;
               assertTrue("key " + k[0] + " moved " + dx + "," + dy, steps > 0);
               assertEquals("key " + k[0], k[1] * steps * 8, dx);
               assertEquals("key " + k[0], k[2] * steps * 8, dy);
          }
          walk(DOWN, () -> hero().y >= 112, 10);
          walk(UP, () -> hero().y <= 136, 10);
          // the wall column 0 stops the hero's 14 px box at x 24
          hold(LEFT, 25);
          assertEquals(24, hero().x);
          // The camera stays at 0 this close to the left edge.
          assertEquals(0, game.map.cameraX);
     }

     @Test
     public void c_numberKeys2468WalkLikeTheArrows() {
          int[][] keys = { { NUM6, 1, 0 }, { NUM4, -1, 0 }, { NUM2, 0, -1 }, { NUM8, 0, 1 } };
          for (int[] k : keys) {
               int x = hero().x, y = hero().y;
               hold(k[0], 2);
               // Only the direction is checked, through signum, not the distance.
               assertTrue("key " + (char) k[0], Integer.signum(hero().x - x) == k[1] && Integer.signum(hero().y - y) == k[2]);
          }
     }

     @Test
     public void d_chiefHealerAndVillagerAnswerWhenBumped() {
          bumpNpcAbove(3);
          // 88 = 5 × 16 + 8, so the hero stops in row 5, just under the chief.
          assertEquals("the chief's tile blocks", 88, hero().y);
          assertEquals(17, GameCanvas.state);
          assertEquals(GameData.storyLines[0], text(GameCanvas.panelText));
          // Two OKs move from the first story line to the second, and one more opens the quest
          // menu; DOWN then OK leaves it without accepting.
          press(OK);
          press(OK);
          assertEquals(GameData.storyLines[1], text(GameCanvas.panelText));
          press(OK);
          assertEquals("quest menu", 12, GameCanvas.state);
          assertEquals(0, GameCanvas.menuMode);
          press(DOWN);
          press(OK);
          assertEquals(3, GameCanvas.state);

          Hero wizard = game.heroes[1];
          // hp and mp are lowered so the healer's effect shows as a return to the maxima.
          hero().hp = 1;
          wizard.mp = 0;
          bumpNpcAbove(7);
          assertEquals(12, GameCanvas.state);
          assertEquals(1, GameCanvas.menuMode);
          press(OK);
          assertEquals(hero().maxHp, hero().hp);
          assertEquals(wizard.maxMp, wizard.mp);
          assertTrue(GameCanvas.panelTimer > 0);
          assertEquals(GameData.npcNames[1], GameCanvas.panelTitle);
          press(OK);
          assertEquals("OK closes the healer's words and play goes on", 3, GameCanvas.state);

          bumpNpcAbove(11);
          assertTrue(GameCanvas.panelTimer > 0);
          assertEquals(GameData.npcNames[2], GameCanvas.panelTitle);
          // The villager's words come from randomTexts, so only membership is checked.
          assertTrue(java.util.Arrays.asList(GameData.randomTexts).contains(text(GameCanvas.panelText)));
          press(OK);
          assertEquals(3, GameCanvas.state);
          assertTrue(GameCanvas.panelTimer <= 0);
     }

     @Test
     public void e_exitsLeadToOtherMapsOnlyWhenProgressAllows() {
          GameCanvas.noEncounterUnlocked = GameCanvas.noEncounterOn = true;
          walk(LEFT, () -> hero().x <= 120, 40);
          walk(DOWN, () -> hero().y >= 168, 40);
          walk(LEFT, () -> game.map.mapId != 0, 40);
          loaded();
          assertEquals(1, game.map.mapId);
          // Tile (5,1) gives 5 × 16 + 8 = 88 and 1 × 16 + 8 = 24.
          assertEquals("entry 9 at tile (5,1)", 88, hero().x);
          assertEquals(24, hero().y);
          assertTrue(toastShown(GameData.mapNames[1]));

          walk(RIGHT, () -> hero().x >= 152, 40);
          // Away from the edges, cameraX trails the hero by 120 and cameraY by 160.
          assertEquals("camera follows x", hero().x - 120, game.map.cameraX);
          walk(DOWN, () -> hero().y >= 200, 40);
          assertEquals("camera follows y", hero().y - 160, game.map.cameraY);
          walk(DOWN, () -> hero().y >= 232, 40);

          // Cleared so toastShown finds only the refusal raised by this walk.
          toasts.clear();
          walk(LEFT, () -> hero().x <= 96, 40);
          walk(DOWN, () -> hero().y >= 368, 40);
          assertTrue(toastShown("无法进入！"));
          assertEquals("map 2 needs map.lives 1", 1, game.map.mapId);

          game.map.lives = 1;
          // Steps back up and then down again, so the exit is entered afresh now that lives is 1.
          walk(UP, () -> hero().y <= 352, 10);
          walk(DOWN, () -> game.map.mapId != 1, 20);
          loaded();
          assertEquals(2, game.map.mapId);
          assertTrue(toastShown(GameData.mapNames[2]));
          walk(DOWN, () -> game.map.mapId != 2, 20);
          loaded();
          assertEquals(1, game.map.mapId);
          assertEquals("entry 6 at tile (5,22)", 88, hero().x);
          // Tile (5,22) gives 22 × 16 + 8 = 360.
          assertEquals(360, hero().y);
     }

     @Test
     public void f_aChestGivesItsLootOnce() {
          int gold = game.map.gold, items = 0;
          // Walking up into the chest opens it; the chest stops the hero at y 220 or below.
          walk(UP, () -> hero().y < 200, 30);
          for (Object o : game.bag) {
               items += ((Skill) o).uses;
          }
          assertTrue("the chest blocks", hero().y >= 220);
          assertTrue(game.map.visited[1][0]);
          // Loot is counted as total item uses plus gold gained in hundreds, so one item or 100
          // gold both give 1.
          assertEquals("one item or the gold", 1, items + (game.map.gold - gold) / 100);
          // Stepping away and bumping the chest again must leave both item uses and gold
          // unchanged.
          walk(DOWN, () -> hero().y >= 256, 10);
          walk(UP, () -> hero().y < 200, 30);
          int again = 0;
          for (Object o : game.bag) {
               again += ((Skill) o).uses;
          }
          assertEquals(items, again);
          assertTrue(game.map.gold - gold == 0 || game.map.gold - gold == 100);
     }
}
