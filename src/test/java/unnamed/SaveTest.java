/*
 * Checks saving at the village save point by opening the RecordStore for each slot, named fs plus
 * the slot number, and reading the raw records back. The stored gold, level and header bytes are
 * compared with what was set in the game. The tests run in name order on one game: a saves slot 0
 * twice and slot 1 once, b goes back to the title and continues from slot 1, and c loads slot 0
 * from the system tab. Record 1 is read as the header, record 2 as map data, and records 3 and 4
 * as the two heroes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save at the village save point, continue from the title, load from the system tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {

     /** Walks from the start tile (10,8) down column 10, then right into the save point at (11,16). */
     static void walkToSavePoint() {
          // Holds DOWN one frame at a time until y 264, then RIGHT until state 14; each loop is
          // capped, so a blocked walk ends at the assertion.
          for (int i = 0; i < 40 && game.heroes[0].y < 264; i++) {
               game.keyPressed(DOWN);
               frames(1);
          }
          game.keyReleased(DOWN);
          for (int i = 0; i < 10 && GameCanvas.state != 14; i++) {
               game.keyPressed(RIGHT);
               frames(1);
          }
          game.keyReleased(RIGHT);
          frames(2);
          assertEquals("the save point opens the save screen", 14, GameCanvas.state);
     }

     static DataInputStream record(int slot, int id) throws Exception {
          // Opened with create false, so the slot must already have been saved; the bytes are read
          // before the store is closed.
          RecordStore rs = RecordStore.openRecordStore("fs" + slot, false);
          byte[] b = rs.getRecord(id);
          rs.closeRecordStore();
          return new DataInputStream(new ByteArrayInputStream(b));
     }

     static int savedGold(int slot) throws Exception {
          DataInputStream in = record(slot, 2);
          // Skips the map record's first byte; gold is the int right after it.
          in.readByte();
          return in.readInt();
     }

     static int savedLevel(int slot, int hero) throws Exception {
          DataInputStream in = record(slot, 3 + hero);
          // Skips seven ints (7 × 4 = 28 bytes) of the hero record and reads the eighth as the
          // level.
          in.skipBytes(7 * 4);
          return in.readInt();
     }

     @Test
     public void a_saveInTwoSlotsAskingBeforeOverwrite() throws Exception {
          startGame();
          assertTrue(waitScene(1, 300));
          press(BACK);
          newGame();
          walkToSavePoint();
          paintNow();
          // Set after reaching the save point and before OK, so the save writes these values
          // rather than a new game's defaults.
          game.map.gold = 777;
          game.map.lives = 1;
          game.map.quest = new Quest(0, game);
          game.map.quest.progress[0] = 4;
          game.heroes[0].level = 7;
          Skill potion = new Skill(24, game.equipIcons);
          potion.uses = 3;
          game.bag.addElement(potion);
          // The OKs on the empty slot 0 write it; the store then holds four records.
          press(OK);
          paintNow();
          press(OK);
          RecordStore rs = RecordStore.openRecordStore("fs0", false);
          assertEquals("header, map, two heroes", 4, rs.getNumRecords());
          rs.closeRecordStore();
          assertEquals(777, savedGold(0));
          assertEquals(7, savedLevel(0, 0));
          DataInputStream head = record(0, 1);
          assertEquals("map id", 0, head.readByte());
          // The second header byte matches the level 7 set on hero 0.
          assertEquals(7, head.readByte());

          game.map.gold = 888;
          press(OK);
          // On a used slot OK only raises confirmOverwrite. BACK clears it and writes nothing, so
          // gold stays 777; OK then OK writes 888.
          assertTrue("a used slot asks first", (Boolean) field(game, "confirmOverwrite"));
          paintNow();
          press(BACK);
          assertFalse((Boolean) field(game, "confirmOverwrite"));
          assertEquals("back keeps the old save", 777, savedGold(0));
          press(OK);
          press(OK);
          assertEquals(888, savedGold(0));

          game.map.gold = 999;
          // DOWN moves to slot 1, which is empty, so one OK writes 999 there without asking, and
          // slot 0 keeps 888.
          press(DOWN);
          press(OK);
          assertEquals(999, savedGold(1));
          assertEquals(888, savedGold(0));
          press(BACK);
          assertTrue(waitScene(3, 20));
          // A one-frame RIGHT steps back onto the save point, which reopens state 14.
          game.keyPressed(RIGHT);
          frames(1);
          game.keyReleased(RIGHT);
          assertTrue(waitScene(14, 5));
          press(DOWN);
          press(OK);
          assertTrue("leave", waitScene(3, 20));
     }

     @Test
     public void b_continueFromTitleReadsTheSaveBack() {
          // Gold and bag are changed before leaving, so the later checks pass only if the save is
          // read back.
          game.map.gold = 5;
          game.bag.removeAllElements();
          leaveToTitle();
          assertNull(game.map);
          assertEquals("continue is highlighted", 1, ((Number) field(menu(), "selected")).intValue());
          press(OK);
          assertEquals("slot list", 7, menuState());
          assertTrue("headers read back from the stores", game.slotUsed[0] && game.slotUsed[1]);
          assertEquals(7, game.slotLevels[2]);
          paintNow();
          // DOWN then OK picks slot 1, the save holding 999 gold.
          press(DOWN);
          press(OK);
          assertTrue(waitScene(3, 50));
          loaded();
          assertEquals(999, game.map.gold);
          assertEquals(1, game.map.lives);
          assertEquals("quest and its kills", 0, game.map.quest.questId);
          assertEquals(4, game.map.quest.progress[0]);
          assertEquals(0, game.map.mapId);
          assertEquals(7, game.heroes[0].level);
          assertTrue("back at the save point", game.heroes[0].y > 240);
          Skill potion = game.findItem(24);
          assertNotNull(potion);
          assertEquals(3, potion.uses);
     }

     @Test
     public void c_loadFromSystemTab() {
          // With gold at 1, the 888 read after loading can only come from slot 0.
          game.map.gold = 1;
          press(OK);
          assertTrue(waitScene(5, 20));
          // In scene 5, LEFT and one DOWN reach the load entry; TitleTest reaches the sound toggle
          // with two DOWNs from the same place.
          press(LEFT);
          press(DOWN);
          press(OK);
          paintNow();
          press(OK);
          assertTrue(waitScene(3, 50));
          loaded();
          assertEquals("slot 0", 888, game.map.gold);
          assertEquals(7, game.heroes[0].level);
     }
}
