/*
 * Checks what hiding the canvas does: hideCanvas shows another Form, waits for the pause scene 7,
 * then also calls pauseApp and shows the canvas again. Tests share one MIDlet and run in name
 * order: a_ starts the game and keeps the MIDlet, b_ and c_ each end back in play, and d_ ends the
 * MIDlet, so it has to run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import midlet.AppMid;

/** The canvas hidden pauses the game; resume, the exit confirm, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

     /**
      * Set in a_ and used by hideCanvas and d_.
      */
     static AppMid midlet;

     /** Another screen takes the display, as an incoming call would, and the platform pauses the MIDlet. */
     static boolean hideCanvas() {
          Display.getDisplay(midlet).setCurrent(new Form("call"));
          // Reports whether scene 7 came within 20 frames of the canvas being hidden; pauseApp
          // then pauses the game a second time, which a_ checks leaves prevState at 3.
          boolean paused = waitScene(7, 20);
          midlet.pauseApp();
          Display.getDisplay(midlet).setCurrent(game);
          frames(2);
          return paused;
     }

     static Object player() {
          // The music player's private player field, null once the music has been released.
          return field(MusicPlayer.getInstance(), "player");
     }

     @Test
     public void a_hiddenCanvasPausesAndOkResumesPlayWithMusic() {
          startGame();
          midlet = (AppMid) MIDletBridge.getCurrentMIDlet();
          assertTrue(waitScene(1, 300));
          // OK answers the music prompt, unlike the BACK in MenuTabsTest, so music plays and
          // player() is not null.
          press(OK);
          newGame();
          assertNotNull(player());
          assertTrue("the platform's hideNotify pauses", hideCanvas());
          assertEquals(7, GameCanvas.state);
          assertEquals("a second hide keeps the scene under the pause", 3, GameCanvas.prevState);
          assertNull("music released", player());
          paintNow();
          int x = game.heroes[0].x;
          // Three frames of RIGHT in the pause scene must not move the leader.
          hold(RIGHT, 3);
          assertEquals("nothing moves while paused", x, game.heroes[0].x);
          press(OK);
          assertTrue(waitScene(3, 20));
          frames(2);
          assertNotNull("music again", player());
     }

     @Test
     public void b_exitConfirmBackReturnsToPlay() {
          hideCanvas();
          // BACK in the pause scene opens the exit confirm 9; BACK there returns to play with the
          // map kept.
          press(BACK);
          assertEquals("exit confirm", 9, GameCanvas.state);
          paintNow();
          press(BACK);
          assertTrue(waitScene(3, 20));
          assertNotNull(game.map);
     }

     @Test
     public void c_hideDuringPaymentPromptKeepsIt() {
          GameCanvas.returnTownBought = false;
          // With the flag cleared, key 0 opens payment prompt 21, and hiding the canvas there
          // keeps the prompt instead of switching to scene 7.
          press(NUM0);
          assertEquals("instant return unbought: its payment prompt", 21, GameCanvas.state);
          hideCanvas();
          assertEquals(21, GameCanvas.state);
          press(BACK);
          assertTrue(waitScene(3, 20));
     }

     @Test
     public void d_okOnExitConfirmEndsTheMidlet() {
          hideCanvas();
          press(BACK);
          assertEquals(9, GameCanvas.state);
          game.keyPressed(OK);
          // Polls for up to five seconds until MIDletBridge no longer reports this MIDlet as
          // current.
          for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
               sleep(100);
          }
          assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() == midlet);
     }
}
