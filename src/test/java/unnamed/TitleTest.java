/*
 * Covers the music switch in three places and the title screens. The menu's private fields
 * selected, textBox and introStep are read through field, and the stored music choice is read from
 * the first byte of record 1 in the m2 store. Tests run in name order: a answers the music prompt
 * with BACK and skips the prologue, b visits about, help and exit, c toggles music in the title
 * options, d toggles it from the system tab in a new game, and z exits last because it destroys
 * the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The music choice (prompt, title options, system tab) and the title screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

     /**
      * Casting to Number reads the field whatever its boxed numeric type.
      */
     static int selected() {
          return ((Number) field(menu(), "selected")).intValue();
     }

     /**
      * The first byte of record 1: these tests expect 1 after music is turned on and 0 after it is
      * turned off.
      */
     static int storedMusic() throws Exception {
          RecordStore rs = RecordStore.openRecordStore("m2", false);
          int b = rs.getRecord(1)[0];
          rs.closeRecordStore();
          return b;
     }

     /**
      * Joins every segment of the menu's textBox, not only the first lineCount as VillageTest.text
      * does.
      */
     static String pageText() {
          StringBuffer b = new StringBuffer();
          Segment[] lines = ((ScrollText) field(menu(), "textBox")).segments;
          for (int i = 0; i < lines.length; i++) {
               b.append(lines[i].text);
          }
          return b.toString();
     }

     /**
      * Presses DOWN until the wanted entry is selected; the six entries wrap, so this ends for any
      * item from 0 to 5 but loops forever for any other.
      */
     static void choose(int item) {
          while (selected() != item) {
               press(DOWN);
          }
          press(OK);
     }

     @Test
     public void a_promptBackTurnsMusicOffThenPrologueSkipsToMenuOfSix() throws Exception {
          startGame();
          assertTrue(waitScene(1, 300));
          press(BACK);
          assertTrue(waitScene(2, 20));
          assertFalse(MusicPlayer.getInstance().enabled);
          assertEquals(0, storedMusic());
          assertEquals("prologue first", 0, menuState());
          // Waits up to 400 frames for introStep to leave 0, which happens when the typed text
          // ends.
          for (int i = 0; i < 400 && ((Number) field(menu(), "introStep")).intValue() == 0; i++) {
               frames(1);
          }
          assertEquals("the typed text ends and the second panel follows", 1,
               ((Number) field(menu(), "introStep")).intValue());
          paintNow();
          // BACK is pressed up to 100 times, until menuState leaves 0.
          for (int i = 0; i < 100 && menuState() == 0; i++) {
               press(BACK);
          }
          assertEquals("back skips the prologue", 1, menuState());
          assertEquals("no save: new game is highlighted", 0, selected());
          paintNow();
          // UP from entry 0 wraps to 5, and six DOWNs come back to 5, which shows the list has
          // exactly six entries.
          press(UP);
          assertEquals(5, selected());
          for (int i = 0; i < 6; i++) {
               press(DOWN);
          }
          assertEquals("six entries wrap", 5, selected());
     }

     @Test
     public void b_aboutHelpAndExitConfirmReturnToMenu() {
          toTitle();
          choose(3);
          assertEquals("about", 4, menuState());
          assertTrue(pageText().indexOf("客服") >= 0);
          // Built with R markers; the expected result has them removed and both words on segment
          // 0.
          ScrollText marked = new ScrollText("客服R电话R", 10, 30, 220, 0, game);
          assertEquals("a closing colour marker at the end keeps its line", "客服电话", marked.segments[0].text);
          paintNow();
          press(BACK);
          assertEquals(1, menuState());
          choose(4);
          assertEquals("help", 3, menuState());
          assertTrue(pageText().indexOf("【操作】") >= 0);
          paintNow();
          press(OK);
          assertEquals(1, menuState());
          choose(5);
          assertEquals("exit confirm", 5, menuState());
          paintNow();
          press(BACK);
          assertEquals("back keeps the game running", 1, menuState());
          assertEquals(2, GameCanvas.state);
     }

     @Test
     public void c_titleOptionsToggleMusicAndKeepIt() throws Exception {
          toTitle();
          MusicPlayer music = MusicPlayer.getInstance();
          choose(2);
          assertEquals(2, menuState());
          paintNow();
          // Each OK in the options flips music, and the m2 record follows at once.
          press(OK);
          assertTrue(music.enabled);
          assertEquals(1, storedMusic());
          assertEquals("title track", 0, music.currentTrack);
          press(OK);
          assertFalse(music.enabled);
          assertEquals(0, storedMusic());
          press(BACK);
          assertEquals(1, menuState());
     }

     @Test
     public void d_systemTabSoundToggleKeepsChoiceAndMapTrackPlays() throws Exception {
          newGame();
          MusicPlayer music = MusicPlayer.getInstance();
          // Music is still off from the last toggle in test c.
          assertFalse(music.enabled);
          press(OK);
          assertTrue(waitScene(5, 20));
          // From scene 5, LEFT and two DOWNs reach the sound entry of the system tab.
          press(LEFT);
          press(DOWN);
          press(DOWN);
          paintNow();
          press(OK);
          assertTrue(music.enabled);
          assertEquals(1, storedMusic());
          paintNow();
          press(BACK);
          assertTrue(waitScene(3, 20));
          assertEquals("map track", 1, music.currentTrack);
          // Track 99 makes the load fail, after which the player field must be null; track 1 is
          // played again afterwards.
          music.playTrack(99);
          assertNull("a track that fails to load leaves no player", field(music, "player"));
          music.playTrack(1);
     }

     @Test
     public void z_okOnExitConfirmReleasesMusicAndEndsTheMidlet() {
          // Runs last by name, because destroying the MIDlet leaves no game for later tests.
          leaveToTitle();
          Object midlet = MIDletBridge.getCurrentMIDlet();
          choose(5);
          assertEquals(5, menuState());
          game.keyPressed(OK);
          // Polls every 100 ms, at most 50 times, until MIDletBridge reports a different current
          // MIDlet.
          for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
               sleep(100);
          }
          assertNull(field(MusicPlayer.getInstance(), "player"));
          assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() == midlet);
     }
}
