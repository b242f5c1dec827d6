package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet midlet.AppMid in MicroEmulator's Headless mode inside the test JVM (one
 * MIDlet per JVM; surefire forks one JVM per test class) and presses keys with the device's codes.
 */
public abstract class GameHarness {

     /** The right soft key "确定" (OK). */
     static final int OK = -22;
     /** The left soft key "返回" (back). */
     static final int BACK = -21;
     static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
     static final int NUM0 = '0', NUM1 = '1', NUM2 = '2', NUM3 = '3', NUM4 = '4', NUM5 = '5',
          NUM6 = '6', NUM7 = '7', NUM8 = '8', NUM9 = '9';

     static GameCanvas game;

     static synchronized GameCanvas startGame() {
          if (game == null) {
               Thread t = new Thread(() -> Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "memory",
                    "--appclassloader", "system", "midlet.AppMid" }));
               t.setDaemon(true);
               t.start();
               long end = System.currentTimeMillis() + 60000;
               while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
                    sleep(50);
               }
               game = GameCanvas.instance;
               if (game == null) {
                    throw new AssertionError("the MIDlet did not start");
               }
          }
          return game;
     }

     static void sleep(long ms) {
          try {
               Thread.sleep(ms);
          } catch (InterruptedException e) {
               throw new RuntimeException(e);
          }
     }

     /** Waits until the game loop has run n more frames. */
     static void frames(int n) {
          for (int i = 0; i < n; i++) {
               int f = GameCanvas.frameCount;
               long end = System.currentTimeMillis() + 5000;
               while (GameCanvas.frameCount == f && System.currentTimeMillis() < end) {
                    sleep(5);
               }
          }
     }

     /** Presses and releases a key, leaving the loop two frames to see it. */
     static void press(int keyCode) {
          game.keyPressed(keyCode);
          frames(2);
          game.keyReleased(keyCode);
          frames(1);
     }

     /** Holds a key down for n frames. */
     static void hold(int keyCode, int n) {
          for (int i = 0; i < n; i++) {
               game.keyPressed(keyCode);
               frames(1);
          }
          game.keyReleased(keyCode);
          frames(1);
     }

     /** Reads a field of the game's own, private ones included. */
     static Object field(Object owner, String name) {
          try {
               java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
               f.setAccessible(true);
               return f.get(owner);
          } catch (ReflectiveOperationException e) {
               throw new AssertionError(e);
          }
     }

     static MenuScreen menu() {
          return (MenuScreen) field(game, "mainMenu");
     }

     static int menuState() {
          return ((Number) field(menu(), "state")).intValue();
     }

     /** Starts the game, answers the music prompt with back and skips the prologue: the title menu. */
     static void toTitle() {
          startGame();
          for (int i = 0; i < 300 && GameCanvas.state != 1 && GameCanvas.state != 2; i++) {
               frames(1);
          }
          if (GameCanvas.state == 1) {
               press(BACK);
          }
          waitScene(2, 20);
          for (int i = 0; i < 100 && menuState() == 0; i++) {
               press(BACK);
          }
          if (menuState() != 1) {
               throw new AssertionError("title menu not reached: " + menuState());
          }
     }

     /** From the title menu, new game: the intro pages are paged through to play in the village. */
     static void newGame() {
          toTitle();
          while (((Number) field(menu(), "selected")).intValue() != 0) {
               press(UP);
          }
          press(OK);
          if (!waitScene(16, 200)) {
               throw new AssertionError("intro pages not reached: " + GameCanvas.state);
          }
          for (int i = 0; i < 20 && GameCanvas.state == 16; i++) {
               press(OK);
          }
          if (!waitScene(3, 50)) {
               throw new AssertionError("play not reached: " + GameCanvas.state);
          }
     }

     /** Waits until the canvas is in scene s, at most maxFrames frames. */
     static boolean waitScene(int s, int maxFrames) {
          for (int i = 0; i < maxFrames; i++) {
               if (GameCanvas.state == s) {
                    return true;
               }
               frames(1);
          }
          return GameCanvas.state == s;
     }

     /** Paints the current scene off screen, so a fault in paint shows in the test. */
     static void paintNow() {
          game.paint(Image.createImage(240, 320).getGraphics());
     }

     /** Walks the leader with the arrows to the map point (x, y), or until a map loads or a scene opens. */
     static void walkTo(int x, int y) {
          Hero h = game.map.heroes[0];
          int map = game.map.mapId;
          for (int i = 0; i < 100 && GameCanvas.state == 3 && game.map.mapId == map; i++) {
               int key;
               if (Math.abs(h.y - y) >= 8) {
                    key = h.y < y ? DOWN : UP;
               } else if (Math.abs(h.x - x) >= 8) {
                    key = h.x < x ? RIGHT : LEFT;
               } else {
                    break;
               }
               game.keyPressed(key);
               frames(1);
               game.keyReleased(key);
          }
          frames(2);
          loaded();
     }

     /** Waits until a map has loaded: the game takes no keys while the loading bar shows. */
     static void loaded() {
          for (int i = 0; i < 100 && LoadingScreen.getInstance().loading; i++) {
               frames(1);
          }
     }

     /** OK on a payment prompt; returns the scenes seen on the way to the result scene 23. */
     static java.util.List<Integer> pay() {
          java.util.List<Integer> seen = new java.util.ArrayList<Integer>();
          game.keyPressed(OK);
          for (int i = 0; i < 2000 && GameCanvas.state != 23; i++) {
               Integer state = (int) GameCanvas.state;
               if (!seen.contains(state)) {
                    seen.add(state);
               }
               sleep(1);
          }
          game.keyReleased(OK);
          frames(2);
          if (GameCanvas.state != 23) {
               throw new AssertionError("no payment result: " + GameCanvas.state);
          }
          return seen;
     }

     /** In play, OK opens the menu; left wraps to the system tab, whose fifth entry leaves to the title. */
     static void leaveToTitle() {
          press(OK);
          if (!waitScene(5, 20)) {
               throw new AssertionError("menu not opened: " + GameCanvas.state);
          }
          press(LEFT);
          for (int i = 0; i < 4; i++) {
               press(DOWN);
          }
          press(OK);
          if (!waitScene(2, 50)) {
               throw new AssertionError("title not reached: " + GameCanvas.state);
          }
          loaded();
     }
}
