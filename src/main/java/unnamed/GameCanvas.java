/*
 * Runs the whole game on one canvas. A thread started in the constructor ticks about every 90 ms:
 * it calls updateCurrentScene and then repaints synchronously, and both dispatch on the static
 * scene id held in state. Key events only raise static boolean flags, which the update methods
 * read and then wipe with clearKeys, so each press acts on one tick. Scene switches go through
 * changeScene, or changeState for the payment prompt; both record prevState for later return, and
 * changeScene does per-scene setup such as music and image loading. Toasts, popups and story
 * panels are static so that other classes can raise them, and paint draws them over the active
 * scene. Save slots "fs0" and "fs1" and the "sms" store of purchase flags are read and written
 * through RecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import midlet.AppMid;

/**
 * Scene ids kept in state, as dispatched by paint and updateCurrentScene: 0 splash, 1 music
 * prompt, 2 title menu, 3 map play, 4 game over, 5 status sub-screen, 6 idle, 7 pause, 9 exit
 * prompt, 10 item shop, 11 battle, 12 NPC menu, 13 mission list, 14 save slots, 15 return confirm,
 * 16 intro pages, 17 intro dialog, 18 ending, 19 level-up prompt, 20 options, 21 payment prompt,
 * 22 sending, 23 payment result.
 */
public final class GameCanvas extends Canvas implements Runnable {

     /**
      * Title menu object, drawn and updated only in scene 2; resetToTitle calls its enterMenu
      * before switching there.
      */
     private MenuScreen mainMenu;

     /**
      * Splash drawn and updated in scene 0. enterGame sets it to null, so scene 0 cannot be shown
      * again once a game has started.
      */
     private SplashScreen splashScreen;

     /**
      * True when the game is entered from a save slot. enterGame hands it to loadGame to refill
      * the bag and then clears it, and while it is set updateStory skips the intro pages.
      */
     public static boolean loadPending;

     /**
      * Current scene id; the list of ids is on the class. It is static, so code outside this class
      * can read which scene is active.
      */
     public static byte state;

     /**
      * Scene to go back to after pause, the exit prompt or payment. needsSaveState decides whether
      * a switch overwrites it; switches to 9, 21, 22 and 23 leave it alone.
      */
     public static byte prevState;

     public MusicPlayer musicPlayer;

     /**
      * Map of the current game. It is null on the title screens and after the ending starts, and
      * every scene that calls drawMapBackground needs it set.
      */
     public GameMap map;

     /**
      * Always two entries, read as heroes[0] and heroes[1] in save headers and by the sub-screen.
      * resetToTitle and the ending replace the array with two nulls.
      */
     public Hero[] heroes = new Hero[2];

     private ItemShop itemShop;

     /**
      * Items carried by the party, held as Skill objects. saveGame writes each one as type,
      * upgradeLevel and uses, and loadGame rebuilds them in the same order.
      */
     public Vector bag;

     /**
      * Active battle, painted and updated in scene 11; changeScene to scene 3 or 4 drops it.
      */
     public BattleScreen battleScreen;

     /**
      * 47 icons of 16 by 16 pixels, cut from one strip by loadIconImages. They are passed to every
      * ItemShop and to Skill when the bag is reloaded.
      */
     public Image[] equipIcons = new Image[47];

     /**
      * Nine frame pieces for UiRenderer.drawNineSliceFrame, in row-major order: corners, edges and
      * centre.
      */
     public Image[] choiceImages = new Image[9];

     public Image[] skillIcons = new Image[12];

     private Image bannerImage;

     /**
      * Background for the save-slot panel, centred on the screen by drawSaveSlots and
      * drawSaveDetail.
      */
     public static Image panelImage;

     public static Image xgImage;

     /**
      * 23 counters, zeroed by clearFlags each time enterGame runs.
      */
     private static short[] eventFlags;

     /**
      * Two counters, zeroed together with eventFlags by clearFlags.
      */
     private static short[] mapFlags;

     /**
      * Single line whose pixel width sets the popup frame width when drawPopup finds that the text
      * fits on one line.
      */
     private static StringBuffer popupLine;

     /**
      * Full popup text; drawPopup wraps it at GameData.lineChars - 5 characters per line.
      */
     private static StringBuffer popupText;

     /**
      * Ticks left for the float toast on screen. drawToastQueue takes the next queued text only
      * once this is zero or below.
      */
     public static int floatTimer;

     /**
      * Ticks left for the popup. drawPopup counts it down to 1 and then shrinks popupWidth until
      * the popup closes.
      */
     public static int popupTimer;

     /**
      * Assigned as the last step of the constructor. Static helpers such as showPanel and
      * drawToastQueue pass it to ScrollText.
      */
     public static GameCanvas instance;
     public SmsSender smsSender;
     /**
      * Outcome of the last payment send; updateItemPrompt reads it to choose where the result box
      * leads.
      */
     public boolean paySuccess;
     /**
      * Paid offer in progress. It indexes GameData.payTexts and GameData.payResults, and values 0
      * to 6 select the reward in updatePaymentResult.
      */
     public byte payIndex;
     /**
      * Text for the payment prompt (21) and the result box (23). It is rebuilt by changeState, by
      * changeScene(23) and after a failed send.
      */
     public ScrollText messageBox;
     /**
      * Row of labelTable chosen by setBottomLabels: the left, middle and right captions of the
      * bottom bar.
      */
     public String[] bottomLabels;

     /**
      * Each row holds the left, middle and right bottom-bar captions; setBottomLabels picks only
      * rows 3, 4 and 5.
      */
     public static String[][] labelTable = {

          {
               "菜单", "0键回城", "任务"
          },
          {
               "确定", "0键换人", "返回"
          },
          {
               "确定", "", "返回"
          },
          {
               "任务", "0键回城", "菜单"
          },
          {
               "返回", "0键换人", "确定"
          },
          {
               "返回", "", "确定"
          }
     };

     /**
      * Ending artwork, loaded when the final quest is handed in; drawEnding shows its middle
      * third.
      */
     public Image cgImage;

     /**
      * Text typed out over the ending artwork; drawEnding moves on once its charIndex reaches the
      * text length.
      */
     public ScrollText storyBox;

     /**
      * Current intro page in scene 16. updateStory replaces it on each key press, and paint sizes
      * the frame from its lineCount.
      */
     public ScrollText introBox;

     /**
      * Captions for NPC menu rows and the save screen. subMenuTable holds indices into this array;
      * index 6 replaces index 0 while a finished quest waits, and 7 and 5 label the save screen.
      */
     public String[] actionNames = { "接受任务", "接受治疗", "购买", "贩卖", "强化装备", "离开", "完成任务", "存储游戏" };

     /**
      * Indexed by menuMode; each entry lists actionNames indices. Mode 2 is empty: any key leaves
      * it and no cursor is drawn. menuMode also indexes GameData.npcNames for the speaker label.
      */
     public byte[][] subMenuTable = {

          { 0, 5 },

          { 1, 5 },

          {},

          { 2, 3, 5 }, { 2, 3, 5 }, { 2, 3, 5 }, { 4, 5 }, };

     /**
      * Which NPC menu scene 12 shows. Every action in updateMenuAction sets it back to 0 after
      * using it.
      */
     public static int menuMode = 3;

     /**
      * Shared row cursor for most scenes; changeScene to 3 or 4 resets it along with subCursor.
      */
     public int cursor;

     /**
      * Second cursor, with a different use per scene: first visible row in the mission list, save
      * slot in the sub-screen load panel, and target hero when an item is used.
      */
     public int subCursor;

     public static String toastLine1;

     public static String toastLine2;

     public static String toastLine3;

     /**
      * Paint ticks left for the toast box; drawToast counts it down and clears the three lines
      * when it reaches zero.
      */
     public static int toastTimer;

     /**
      * Background of the mission list, loaded when scene 13 opens.
      */
     public Image missionImage;

     /**
      * Shows a yes/no box over the current list: in scene 14 it asks to overwrite a used save
      * slot, in scene 13 to replace the active quest.
      */
     public boolean confirmOverwrite;

     /**
      * Second layer over the current list: the slot panel in scene 14, or the quest description in
      * scene 13.
      */
     public boolean detailOpen;

     /**
      * drawMission lists missionStages[map.lives] quests, so lives 0 to 4 show 1, 11, 16, 17 and
      * 28 quests. Quests 0, 10, 15, 16 and 27, one below each entry, are the ones that raise lives
      * or start the ending.
      */
     public static int[] missionStages = { 1, 11, 16, 17, 28 };

     /**
      * Prefixes for reward columns 0 to 2 of Quest.rewardTable: experience, money and item.
      */
     public static String[] statLabels = { "经验:", "金币：", "物品：" };

     /**
      * Box text for the quest description and for the replace-quest question in scene 13.
      */
     public ScrollText dialogBox;

     /**
      * Tab shown in scene 5, from 0 to 5 with wrap-around on left and right; loadSubImages picks
      * the images for it.
      */
     public int subState;

     /**
      * Level inside a tab: in tab 0 it switches between overview and attributes, in tab 5 between
      * the menu and the load-slot panel.
      */
     public int subAction;

     /**
      * Hero whose page the sub-screen shows. Key 0, and up/down on tab 0, move it with wrap-around
      * over heroes.
      */
     public int heroIndex;

     /**
      * Row in the array from getUsableItems, kept inside 0..length-1 by wrap-around.
      */
     public int itemIndex;

     /**
      * Images for the current sub-screen tab. They are reloaded on every tab change and set to
      * null when the sub-screen closes.
      */
     public Image[] subImages;

     /**
      * Item picked in tab 3. It is set when itemMode moves from 0 to 1, and the use and discard
      * steps act on it.
      */
     public Skill selectedItem;

     /**
      * Step in the item tab: 0 browses the list, 1 chooses use or discard with cursor, 2 chooses
      * the target hero with subCursor.
      */
     public byte itemMode;

     /**
      * Pause text, the two pause-screen soft key captions at 1 and 2, and the exit question at 3.
      */
     private String[] softLabels = { "暂停中", "继续", "退出", "确认退出？" };

     /**
      * Time the current tick started; run reads it to pad each tick to 90 ms.
      */
     private long frameStartMs;

     private long frameTimeMs;

     /**
      * Tick counter raised once per loop and set back to 0 after 10000. It drives small
      * animations, and some scenes reset it to time a wait.
      */
     public static int frameCount = 0;

     /**
      * Text shown by drawScrollPanel while scrolling is true; cleared once the last line has been
      * passed.
      */
     private String scrollText = null;

     /**
      * Number of fire presses that ends the scroll panel.
      */
     private static int scrollLimit;

     /**
      * Lines scrolled so far; the text is drawn this many line heights higher.
      */
     private static int scrollPos;

     /**
      * While true, the map scene draws the scroll panel and updatePlaying ignores the menu keys.
      */
     public static boolean scrolling;

     /**
      * Index into GameData.mapNames of the name toasted when the intro ends.
      */
     private static int lastMapIndex;

     /**
      * Pixels still left in the slide after a line advance; fire is ignored until it reaches 0.
      */
     private int scrollDelay;

     /**
      * Frame width of the float toast, at most 220 pixels.
      */
     private static int floatTextWidth;

     private static int floatTextX;

     /**
      * Text of the float toast, built by drawToastQueue.
      */
     public static ScrollText floatText;

     /**
      * Clip width of the popup; it shrinks by 60 a frame during the closing animation.
      */
     private static int popupWidth;

     /**
      * Texts waiting for the float toast, shown one at a time in the order they were added.
      */
     public static Vector toastQueue = new Vector();

     /**
      * Speaker name for the story panel and for scene 17.
      */
     public static String panelTitle;

     /**
      * Positive while the story panel covers the screen. paint then draws it last, and
      * updateCurrentScene runs only the pause and exit scenes. showPanel sets it to 50 and a fire
      * press sets it to -1.
      */
     public static int panelTimer;

     /**
      * Whether the press arrow is drawn beside the panel.
      */
     public static boolean panelShowArrow;

     public static ScrollText panelText;

     /**
      * Slot 0 or 1 that saveGame writes and loadGame reads; the store name is "fs" followed by
      * this number.
      */
     public byte saveSlot;

     /**
      * Map id for each slot, as read by loadSlot for the slot panel.
      */
     public int[] slotMapIds = new int[2];

     /**
      * Two hero levels per slot: slot 0 uses indices 0 and 1, slot 1 uses 2 and 3.
      */
     public int[] slotLevels = new int[4];

     /**
      * Whether each slot holds a record; refreshed by refreshSlots.
      */
     public boolean[] slotUsed = new boolean[2];

     /**
      * Save time text for slot 0; slotTimeB holds the one for slot 1.
      */
     public String slotTimeA;

     public String slotTimeB;

     /**
      * While true, updatePlaying skips the menu and key-0 checks but still calls map.update.
      */
     public static boolean paused;

     public static boolean splashFlag;

     /**
      * Each key flag below is raised by keyPressed and lowered by keyReleased or clearKeys.
      */
     public static boolean keyLeft; // 上下左右5个方向键

     public static boolean keyRight;

     public static boolean keyUp;

     public static boolean keyDown;

     public static boolean keyFire;

     /**
      * Cleared on release only when no direction or number key is still down. Soft keys and fire
      * are not counted.
      */
     public static boolean keyHeld; // 任一键是否按下

     public static boolean keySoftLeft; // 左右两个软键

     public static boolean keySoftRight;

     public static boolean key1; // 其他功能键，1、3、7、9、0

     public static boolean key3;

     public static boolean key7;

     public static boolean key9;

     public static boolean key0;

     /**
      * Purchase flags. saveSettings writes them to the "sms" store and loadSettings reads them
      * back at start-up.
      */
     public static boolean noEncounterUnlocked;

     public static boolean returnTownBought;

     public static boolean doubleExpBought;

     public static boolean noEncounterOn;

     /**
      * Count of successful buys at pay indices 0 and 1. Payment offers after the story panel stop
      * once it reaches 2.
      */
     public static byte savedCount;

     /**
      * Builds the shared resources and starts the game loop thread. instance is assigned last,
      * after the images, save headers and settings are loaded.
      */
     public GameCanvas() {
          setFullScreenMode(true);
          LoadingScreen.getInstance();

          // payIndex is still 0 here, so the prompt text starts as GameData.payTexts[0].
          messageBox = new ScrollText(GameData.payTexts[payIndex], 40, 40, 160, 0xE6B664, this);

          musicPlayer = MusicPlayer.getInstance();
          splashScreen = new SplashScreen(this);
          mainMenu = new MenuScreen(this);
          loadIconImages();

          bag = new Vector();
          popupLine = new StringBuffer();
          popupText = new StringBuffer();
          mapFlags = new short[2];
          eventFlags = new short[23];

          startThread();
          panelImage = UiRenderer.loadImage("/ui/ui5_3.png");
          xgImage = UiRenderer.loadImage("/ui/xg.png");
          // Reads both slot headers, so the slot panel shows map, levels and time before anything
          // is saved in this run.
          refreshSlots();
          // Restores the purchase flags and savedCount from the "sms" store.
          loadSettings();
          instance = this;
     }

     /**
      * Starts play, either new or from a slot. It clears per-game state, reloads the bag when
      * loadPending is set, switches to scene 3, builds the map from heroes and starts track 1.
      * Callers set saveSlot and loadPending before calling it.
      */
     public final void enterGame() {
          splashScreen = null;
          map = null;
          System.gc();
          clearFlags();
          // A new bag replaces the items from any earlier session; loadGame refills it only when a
          // slot is being loaded.
          bag = new Vector();
          loadGame(loadPending);
          // The scene switches before the map is built. changeScene(3) also drops any shop and
          // battle and resets the cursors.
          changeScene((byte) 3);

          map = new GameMap(this, heroes);
          // Cleared only after GameMap has been built.
          loadPending = false;

          // Track 1 starts after changeScene, which may already have restarted the current track.
          musicPlayer.playTrack(1);
     }

     /**
      * Zeroes both flag arrays in place; their sizes stay as set in the constructor.
      */
     private void clearFlags() {

          for (int i = 0; i < mapFlags.length; i++) {
               mapFlags[i] = 0;
          }

          for (int i = 0; i < eventFlags.length; i++) {
               eventFlags[i] = 0;
          }
     }

     /**
      * Linear scan of the bag that returns the first entry with the given type, or null when none
      * matches. Later duplicates are never returned.
      */
     public final Skill findItem(int type) {
          for (int i = 0; i < bag.size(); i++) {
               Skill item;
               if ((item = (Skill) bag.elementAt(i)).type == type) {
                    return item;
               }
          }
          return null;
     }

     /**
      * Cuts the equipment and skill strips into 16-pixel icons and the choice sheet into nine
      * frame pieces.
      */
     private void loadIconImages() {

          Image sheet; // equip

          sheet = UiRenderer.loadImage("/ui/equip.png");

          // Icon i comes from x = i * 16, so the equipment strip must be at least 47 * 16 = 752
          // pixels wide.
          for (int i = 0; i < equipIcons.length; i++) {
               equipIcons[i] = Image.createImage(sheet, i * 16, 0,

                    16, 16, Sprite.TRANS_NONE);
          }

          sheet = UiRenderer.loadImage("/skill/skill_icon.png");

          // Same layout for skills: 12 icons need a strip at least 192 pixels wide.
          for (int i = 0; i < skillIcons.length; i++) {
               skillIcons[i] = Image.createImage(sheet, i * 16, 0,

                    16, 16, Sprite.TRANS_NONE);
          }
          // choice
          sheet = UiRenderer.loadImage("/obj/choice.png");

          // The choice sheet is a 40 by 40 grid. Columns start at x 0, 16 and 24 and rows at y 0,
          // 16 and 24, sized 16, 8 and 16; index 4 is the 8 by 8 centre.
          choiceImages[0] = Image.createImage(sheet, 0, 0, 16, 16,

               Sprite.TRANS_NONE);
          choiceImages[1] = Image.createImage(sheet, 16, 0, 8, 16,

               Sprite.TRANS_NONE);
          choiceImages[2] = Image.createImage(sheet, 24, 0, 16, 16,

               Sprite.TRANS_NONE);
          choiceImages[3] = Image.createImage(sheet, 0, 16, 16, 8,

               Sprite.TRANS_NONE);
          choiceImages[4] = Image.createImage(sheet, 16, 16, 8, 8,

               Sprite.TRANS_NONE);
          choiceImages[5] = Image.createImage(sheet, 24, 16, 16, 8,

               Sprite.TRANS_NONE);
          choiceImages[6] = Image.createImage(sheet, 0, 24, 16, 16,

               Sprite.TRANS_NONE);
          choiceImages[7] = Image.createImage(sheet, 16, 24, 8, 16,

               Sprite.TRANS_NONE);
          choiceImages[8] = Image.createImage(sheet, 24, 24, 16, 16,

               Sprite.TRANS_NONE);

     }

     /**
      * The canvas itself is the Runnable, so run is the game loop.
      */
     private void startThread() {
          new Thread(this).start();
     }

     /**
      * Most update methods call this at their end, so one press triggers one action. Held keys do
      * not repeat, because only keyPressed raises the flags.
      */
     public static final void clearKeys() {
          key0 = key9 = key7 = key3 = key1 = keySoftLeft = keySoftRight =

               keyFire = keyDown = keyUp = keyLeft = keyRight = keyHeld = false;
     }

     /**
      * Number keys 1, 3, 7, 9 and 0 and the two soft key codes are matched first, and star and
      * pound do nothing. Every other code, including the other digits, goes through getGameAction.
      */
     public final void keyPressed(int keyCode) {
          keyHeld = true;

          switch (keyCode) {
               case KEY_NUM1:
                    key1 = true;
                    break;
               case KEY_NUM3:
                    key3 = true;
                    break;
               case KEY_NUM7:
                    key7 = true;
                    break;

               case KEY_NUM9:
                    key9 = true;
                    break;
               case KEY_STAR:

                    break;
               case KEY_NUM0:

                    key0 = true;
                    break;
               // Device codes -22 and -21 are the right and left soft keys. The right soft key (OK)
               // also sets keyFire, so it confirms wherever fire does.
               case -22: // 右软键

                    keySoftLeft = true;
                    keyFire = true;
                    break;

               case -21: // 左软键

                    // Code -21 raises keySoftRight, so the flag names are swapped against the
                    // device keys. Most handlers here treat keySoftRight as back or cancel; in map
                    // play it opens the options scene.
                    keySoftRight = true;
                    break;
               case KEY_POUND:
                    break;
               default:
                    int gameAction = getGameAction(keyCode);

                    switch (gameAction) {
                         case UP:
                              keyUp = true;
                              break;
                         case LEFT:
                              keyLeft = true;
                              break;

                         case RIGHT:
                              keyRight = true;
                              break;
                         case DOWN:
                              keyDown = true;
                              break;
                         case FIRE:
                              keyFire = true;

                              break;
                    }
          }
     }

     /**
      * Soft and number keys are matched by code. Direction and fire flags are then lowered through
      * getGameAction for every released code.
      */
     public final void keyReleased(int keyCode) {
          switch (keyCode) {

               case -21: // 左软键

                    keySoftRight = false;
                    break;

               case -22: // 右软键

                    keySoftLeft = false;
                    break;
               case KEY_NUM1:
                    key1 = false;
                    break;
               case KEY_NUM3:
                    key3 = false;
                    break;
               case KEY_NUM7:
                    key7 = false;
                    break;
               case KEY_NUM9:
                    key9 = false;
                    break;
               case KEY_NUM0:

                    key0 = false;
                    break;
          }

          switch (getGameAction(keyCode)) {

               case UP:
                    keyUp = false;
                    break;
               case LEFT:
                    keyLeft = false;
                    break;
               case RIGHT:
                    keyRight = false;
                    break;
               case DOWN:
                    keyDown = false;
                    break;
               case FIRE:
                    keyFire = false;
                    break;
          }

          // keyHeld survives until every direction and number key is up. Soft keys and fire are
          // not checked, so releasing only those never clears it.
          if (!keyUp && !keyDown && !keyLeft && !keyRight && !key1 && !key3

               && !key7 && !key9 && !key0) {
               keyHeld = false;
          }
     }

     /**
      * Clears the fixed 240 by 320 screen and draws the active scene. Then come the overlays
      * (toast box, float toast, popup and story panel), then the bottom bar for scenes that have
      * one.
      */
     public final void paint(Graphics g) {
          g.setFont(GameData.font);
          g.setColor(0x000000);
          g.fillRect(0, 0, 240, 320);
          g.setColor(0xffffff);
          // While loading, only the progress bar is drawn, and updateCurrentScene does nothing
          // either.
          if (LoadingScreen.getInstance().loading) {
               LoadingScreen.getInstance().drawProgress(g, 280);
               return;
          }
          switch (state) {
               case 0:
                    splashScreen.paint(g);
                    break;
               case 1:
                    musicPlayer.drawPrompt(g);
                    break;
               case 2:
                    mainMenu.render(g);
                    break;
               case 3:
                    drawMapBackground(g);
                    if (scrolling) {
                         drawScrollPanel(g);
                    }
                    break;
               case 4:
                    drawGameOver(g);
                    break;
               case 5:
                    drawSubScreen(g);
                    break;
               // Pause and exit prompts return early, so no overlay or bottom bar is drawn over
               // them.
               case 7:
                    drawPausePrompt(g);
                    return;
               case 9:
                    drawExitPrompt(g);
                    return;

               case 11:
                    battleScreen.paint(g);
                    break;
               case 13:
                    drawMission(g);
                    break;
               case 14:
                    drawRecords(g);
                    break;
               case 15:
                    drawReturnConfirm(g);
                    break;
               case 17:
                    drawDialogPanel(g);
                    break;
               case 20:
                    drawOptionsMenu(g);
                    break;
               case 21:
                    drawTextBox(g);
                    break;// 支付
               case 22:
                    drawSending(g);// 支付
                    break;
               case 23:
                    drawResultBox(g);

                    break;
               case 12:
                    drawMenuList(g);

                    break;
               case 10:
                    // The shop is drawn over the map.
                    drawMapBackground(g);
                    itemShop.render(g);

                    break;
               case 16:
                    drawMapBackground(g);
                    // Frame height follows the page's line count, so longer pages get taller
                    // frames.
                    UiRenderer.drawNineSliceFrame(g, choiceImages, 20, 55, 200, introBox.lineCount * GameData.lineHeight);

                    introBox.paint(g);

                    break;
               case 18:
                    drawEnding(g);
                    break;
               case 19:
                    drawLevelUpPrompt(g);
                    break;
               default:
                    break;
          }

          // drawToast counts the timer down itself, so the box lasts as many painted frames as the
          // timer held.
          if (toastTimer > 0) {
               drawToast(g);
          }

          // Called every frame, even with nothing on screen, because this is also where the next
          // queued text is taken.
          drawToastQueue(g);
          if (popupTimer > 0) {
               drawPopup(g);
          }

          // The panel is drawn after the other overlays and ends the frame, so no bottom bar
          // appears under it. drawPanelOverlay also reads fire to close it.
          if (panelTimer > 0) {
               drawPanelOverlay(g);
               return;
          }

          // Scene 3 uses row 3 of labelTable and draws the bar 30 pixels lower while
          // GameMap.paused is set. Scenes 13, 14 and 10 use row 5, and scene 5 uses row 4.
          if (state == 3) {
               setBottomLabels(0);
               if (GameMap.paused) {
                    drawBottomBar(g, 30);
                    return;
               } else {
                    drawBottomBar(g,

                         0);
               }
          } else if (state == 13 || state == 14 || state == 10) {
               setBottomLabels(2);
               drawBottomBar(g,

                    0);
          } else if(state == 5){
              setBottomLabels(1);
              drawBottomBar(g,
                      0);
          }

     }

     /**
      * Draws the options box, centred horizontally at y 110, with one row per menuOptions entry
      * and a pulsing highlight. Rows sit at (240 + 2 * i * itemHeight) >> 1, which equals 120 + i
      * * itemHeight; with lineHeight 16, row 2 is at y 160.
      */
     public final void drawOptionsMenu(Graphics g) {
          String onOffText = noEncounterOn ? "开" : "关";
          int itemHeight = GameData.lineHeight + 4;
          int menuTop = 110;
          UiRenderer.drawNineSliceFrame(g,

               choiceImages, (240 - GameData.charWidth * 5) >> 1, menuTop, GameData.charWidth * 5, 4 * itemHeight);
          UiRenderer.drawPulseRect(g, (240 - GameData.charWidth * 4 - 4) >> 1,

               240 + (cursor * itemHeight) * 2 >> 1, GameData.charWidth * 4 + 4, GameData.lineHeight);
          for (int i = 0; i < menuOptions.length; i++) {
               UiRenderer.drawHighlightedString(g, menuOptions[i],

                    240 - GameData.charWidth * 4 >> 1, 240 + (i * itemHeight) * 2 >> 1,
                    20);
          }
          // The on/off word is drawn at y 120, beside row 0, the no-encounter toggle.
          UiRenderer.drawPlainString(g, onOffText, 240 + GameData.charWidth * 3 >> 1, 120,

               17);
          UiRenderer.drawSoftKeys(g);
     }

     /**
      * Order matches the cursor cases in updateOptions.
      */
     public static String[] menuOptions = { "不遇敌", "购买银两", "双倍经验", "立刻回城" };

     /**
      * Up and down wrap the cursor over 0..3. Every changeState call here takes a pay index, not a
      * scene. On fire, row 0 toggles no-encounter when unlocked and otherwise offers pay index 6;
      * row 1 offers 3; rows 2 and 3 offer 4 and 5 unless already bought. keySoftRight goes back to
      * play.
      */
     public final void updateOptions() {
          if (keyUp) {
               cursor--;
               cursor = cursor >= 0 ? cursor : 3;
          } else if (keyDown) {
               cursor++;
               cursor = cursor < 4 ? cursor : 0;
          } else if (keyFire) {
               switch (cursor) {
                    case 0:
                         if (noEncounterUnlocked) {
                              noEncounterOn = !noEncounterOn;
                              // The toggle is written to the "sms" store at once, and the lead
                              // hero's stepCount restarts from 0.
                              saveSettings();
                              heroes[0].stepCount = 0;
                              break;
                         } else {
                              changeState((byte) 6);
                         }
                         break;

                    case 1:
                         changeState((byte) 3);
                         break;
                    case 2:
                         if (doubleExpBought) {
                              addToast("已经开启双倍经验");

                         } else {
                              changeState((byte) 4);
                         }

                         break;

                    case 3:
                         if (returnTownBought) {
                              addToast("已经立刻回城");
                         } else {
                              changeState((byte) 5);
                         }

                         break;
               }
          } else if (keySoftRight) { // 左软键返回
               changeScene((byte) 3);
          }
          clearKeys();
     }

     /**
      * Frame height follows the message's line count.
      */
     public final void drawTextBox(Graphics g) {

          UiRenderer.drawNineSliceFrame(g, choiceImages, 30, 30, 180, messageBox.lineCount * GameData.lineHeight);

          messageBox.paint(g);
          UiRenderer.drawSoftKeys(g);
     }

     /**
      * keySoftLeft, the OK key, sends the request and waits in scene 22. keySoftRight declines:
      * pay index 2 goes to game over, 0 and 1 return to the title, and any other index returns to
      * the scene under the prompt.
      */
     public final void updatePayment() {
          if (keySoftLeft) {
               changeScene((byte) 22);
               // 计费代码末尾为两位的计费点序号
               smsSender = new SmsSender("YOUR_SMS_NUMBER",
                    "YOUR_SMS_CODE" + ((payIndex + 9) > 9 ? (payIndex + 9) + "" : "0" + (payIndex + 9)));
               // The code suffix above is payIndex + 9 written as two digits, so pay index 0 gives
               // "09" and 3 gives "12". start2 begins the send, and updatePaymentResult checks it
               // on every tick of scene 22.
               smsSender.start2();

          } else if (keySoftRight) {
               if (payIndex == 2) {
                    changeScene((byte) 4);
               } else if (payIndex == 0 || payIndex == 1) {
                    
                    resetToTitle();
               } else {
                    changeScene(prevState);
               }
          }
          clearKeys();
     }

     public final void drawSending(Graphics g) {
          UiRenderer.drawHighlightedString(g, "正在发送...", 240 >> 1, 320 >> 1, 17);
     }

     /**
      * Result 0 means still waiting, 11 success and 12 failure; any other value keeps waiting. On
      * success the result box opens, the reward for payIndex is applied and the purchase flags are
      * saved.
      */
     public final void updatePaymentResult() {

          int result = smsSender.getResult();
          switch (result) {
               case 0:
                    return;
               case 11:
                    paySuccess = true;
                    // changeScene(23) builds the box text from GameData.payResults before the
                    // reward switch, which may replace the scene again.
                    changeScene((byte) 23);

                    switch (payIndex) {
                         case 0:
                         case 1:
                              // When this raises savedCount from 0 to 1, changeState(1) at once
                              // shows the prompt for pay index 1 in place of the result box. At 2
                              // the box stays up.
                              savedCount++;
                              map.addScore(25000);
                              if (savedCount < 2) {

                                   changeState((byte) 1);
                              }
                              break;

                         case 2: {
                              int i = 0;
                              while (i < heroes.length) {
                                   // Both heroes get endBattle before the result box leads back to
                                   // the battle scene.
                                   heroes[i].endBattle();
                                   i++;
                              }
                              map.addScore(20000);
                              break;
                         }
                         case 3:
                              map.addScore(50000);

                              break;

                         case 4:
                              doubleExpBought = true;
                              map.addScore(20000);
                              break;

                         case 5:
                              returnTownBought = true;
                              break;

                         case 6:

                              noEncounterUnlocked = true;

                              noEncounterOn = true;
                              break;
                    }
                    saveSettings();
                    break;

               case 12:
                    paySuccess = false;
                    changeScene((byte) 23);
                    // On failure the box text is replaced after changeScene has built it from
                    // payResults.
                    messageBox = new ScrollText("发送失败！", 40, 32, 160, 0xE6B664, this);
                    return;

          }

     }

     public final void drawResultBox(Graphics g) {

          UiRenderer.drawNineSliceFrame(g, choiceImages, 30, 30, 180, messageBox.lineCount * GameData.lineHeight);

          messageBox.paint(g);
          UiRenderer.drawSoftKeys(g);
     }

     /**
      * Either soft key closes the result box. Pay indices 0 and 1 continue play on success or go
      * to the title on failure; index 2 goes to the battle on success or to game over on failure.
      * Indices 3 to 6 return to prevState, which still holds the scene from before the prompt,
      * because scenes 21 to 23 never overwrite it.
      */
     public final void updateItemPrompt() {
          if (keySoftLeft || keySoftRight) {
               switch (payIndex) {

                    case 0:
                    case 1:
                         if (paySuccess) {
                              changeScene((byte) 3);

                         } else {
                              resetToTitle();

                         }
                         break;

                    case 2:
                         if (paySuccess) {

                              changeScene((byte) 11);

                         } else {
                              changeScene((byte) 4);

                         }
                         break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                         changeScene(prevState);
                         break;
               }
          }

          clearKeys();
     }

     /**
      * The argument is a pay index into GameData.payTexts, not a scene id; the scene always becomes the
      * payment prompt 21. The check runs on the pay index, and indices 0..6 are never 9 or 21..23,
      * so prevState takes the current scene.
      */
     public final void changeState(byte state) {
          try {
               if (needsSaveState(state)) {
                    prevState = this.state;
               }
               this.state = 21;

               // Assigned after the scene id, so messageBox is built from the new index.
               payIndex = state;
               messageBox = new ScrollText(GameData.payTexts[payIndex], 40, 40, 160, 0xE6B664, this);
          } catch (Exception e) {
               e.printStackTrace();
          }
     }

     /**
      * True unless the next scene is the exit prompt 9 or one of the payment scenes 21, 22 and 23.
      * Example: pausing play records 3; the exit prompt leaves prevState at 3, so cancelling it
      * returns to play.
      */
     public final boolean needsSaveState(byte next) {
          if (next != 21 && next != 22

                    && next != 23) {

               if (next == 9) {
                    return false;
               }

          } else {
               return false;
          }

          return true;
     }

     /**
      * Draws the level-up question over the map; the frame leaves one extra line below panelText.
      */
     public final void drawLevelUpPrompt(Graphics g) {
          drawMapBackground(g);

          UiRenderer.drawNineSliceFrame(g, choiceImages, 40, 120, 160, (panelText.lineCount + 1) * GameData.lineHeight);

          panelText.paint(g);
          UiRenderer.drawSoftKeys(g);

     }

     /**
      * keySoftLeft opens the sub-screen on tab 2. subState is set first, so changeScene(5) loads
      * that tab's images. keySoftRight returns to play.
      */
     public final void updateLevelUpPrompt() {

          if (keySoftLeft) {
               subState = 2;

               changeScene((byte) 5);

               loadSubImages();

          } else if (keySoftRight) {

               changeScene((byte) 3);
          }

          clearKeys();
     }

     /**
      * Three framed captions at y 283 + yOffset (left, centre and right), each anchored by its
      * bottom edge at y 313 + yOffset.
      */
     public final void drawBottomBar(Graphics g, int yOffset) {
          UiRenderer.drawNineSliceFrame(

               g, choiceImages, 0, 283 + yOffset, 2 * GameData.charWidth, GameData.lineHeight);

          // A caption equal to "任务" is drawn as "商城". With row 3 in play, the left caption belongs
          // to device key -21, which raises keySoftRight and opens the options scene.
          if (bottomLabels[0].equals("任务")) {

               UiRenderer.drawHighlightedString(g, "商城", 10,

                    313 + yOffset, 36);

          } else {
               UiRenderer.drawHighlightedString(g, this.bottomLabels[0], 10,

                    313 + yOffset, 36);
          }

          // The centre frame width comes from a fixed four-character string, so it does not change
          // with the caption.
          int middleWidth = GameData.font.stringWidth("键回键回");

          UiRenderer.drawNineSliceFrame(

               g, choiceImages, (240 - middleWidth) >> 1, 283 + yOffset,

               middleWidth, GameData.lineHeight);

          UiRenderer.drawHighlightedString(g, bottomLabels[1],

               240 >> 1, 313 + yOffset, 33);

          UiRenderer.drawNineSliceFrame(

               g, choiceImages, 194, 283 + yOffset, 2 * GameData.charWidth, GameData.lineHeight);

          if (bottomLabels[2].equals("任务")) {
               UiRenderer.drawHighlightedString(g, "商城",

                    225, 313 + yOffset, 40);

          } else {
               UiRenderer.drawHighlightedString(g, bottomLabels[2],

                    225, 313 + yOffset, 40);

          }

     }

     /**
      * 0 picks row 3, 1 picks row 4, and any other value picks row 5.
      */
     public final void setBottomLabels(int mode) {
          if (mode == 0) {
               this.bottomLabels = labelTable[3];

          } else if (mode == 1) {
               this.bottomLabels = labelTable[4];

          } else {
               this.bottomLabels = labelTable[5];
          }
     }

     /**
      * With cursor 0 it types storyBox over the artwork; with cursor 1 it shows the closing lines,
      * and updateEnding lets any key leave.
      */
     public final void drawEnding(Graphics g) {
          switch (cursor) {
               case 0:
                    System.out.println("1111111111");
                    // The clip keeps a window one third of the image wide in the screen centre,
                    // and the image is drawn one third further left, so its middle third shows.
                    // Example: a 360-pixel image gives w 120, a window over x 60..180 and the
                    // image drawn at x -60.
                    int w = cgImage.getWidth() / 3;
                    g.setClip((240 - w) >> 1, 0, w, cgImage.getHeight());
                    g.drawImage(cgImage, ((240 - w) >> 1) - w, 0, 0);
                    storyBox.drawTyping(g);
                    // frameCount restarts while the last character is pending, so the switch to
                    // cursor 1 comes 20 ticks after the last restart.
                    if (storyBox.charIndex == storyBox.text.length() - 1) {
                         frameCount = 0;

                    }
                    if (storyBox.charIndex == storyBox.text.length() && frameCount == 20) {
                         cursor = 1;
                    }
                    break;

               case 1:
                    UiRenderer.drawHighlightedString(g, "\u6e38\u620f\u7ed3\u675f", 240 >> 1, 320 >> 1, 17);
                    UiRenderer.drawHighlightedString(g, "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6807\u9898", 240 >> 1, 320, 33);

                    break;
          }

     }

     /**
      * Once the closing lines are up, any key returns to the title.
      */
     public final void updateEnding() {
          if (cursor == 1) {
               if (keyHeld) {
                    resetToTitle(); 
               }
          }
          clearKeys();
     }

     /**
      * Scene 17 draws the speaker panel over the map. The press arrow shifts by frameCount % 3,
      * from 0 to 2 pixels on each axis.
      */
     public final void drawDialogPanel(Graphics g) {
          drawMapBackground(g);
          drawMessagePanel(g, panelTitle, panelText);

          if (panelShowArrow)
               g.drawImage(UiRenderer.pressImage, 220 + (frameCount % 3), 300 + (frameCount % 3),

                    20);

     }

     /**
      * Steps the opening talk on fire according to map.stage. Stages 0 and 1 each show a line and
      * move on; stage 2 opens the NPC menu in mode 0.
      */
     public final void updateIntroChoice() {
          if (keyFire) {
               switch (map.stage) {
                    case 0:
                         showNarration("\u529b\u58eb",
                              "\u8001\u4eba\u5bb6\u60a8\u770b\u6211\u624b\u4e2d\u7684\u6b66\u5668\uff0c\u6211\u5c31\u662f\u4e3a\u4e86\u6253\u8d25\u86a9\u5c24\u6765\u7684\uff01");
                         // showNarration has already cleared the keys, so the next line needs a
                         // new press.
                         map.stage++;
                         return;

                    case 1:
                         showNarration("\u6751\u957f", GameData.storyLines[1]);
                         map.stage++;
                         return;

                    case 2:
                         changeScene((byte) 12);
                         menuMode = 0;
                         clearKeys();

                         break;
               }
          }

     }

     /**
      * Like showPanel, but panelTimer is left unchanged, so scene 17 shows the text and scene
      * logic keeps running. The text area is clipped to two lines.
      */
     public static final void showNarration(String title, String body) {

          panelTitle = title;
          panelText = new ScrollText(body, 20, 275, 200, 0x1EA03C, instance);
          panelText.setClipSize(panelText.clipWidth, 2 * GameData.lineHeight);
          panelText.mode = 1;
          clearKeys();
     }

     public final void updateStory() {
          // map.introPage counts intro pages here. Pages 0..4 advance on any key and index 5
          // waits for one more press. After that the current map name is toasted and play starts.
          // A loaded game skips straight to that last step.
          if (map.introPage < 5 && !loadPending) {
               if (keyHeld) {
                    // A press builds the page at the current index and then advances, so pages 0
                    // to 4 appear on the first five presses.
                    introBox = new ScrollText(GameData.introPages[map.introPage], 20, 60, 200, 0x1EA03C, this);
                    map.introPage++;
                    // Restarts the tick counter for the new page.
                    frameCount = 0;
               }
               clearKeys();
               return;
          }
          if (map.introPage == 5) {
               if (keyHeld) {
                    map.introPage++;
               }
               // The last press is consumed, so a key still down does not also act in play.
               clearKeys();
          } else {

               // Reached after the last press, or at once when a save is being loaded.
               addToast(GameData.mapNames[lastMapIndex]);
               changeScene((byte) 3);
          }

     }

     /**
      * Yes/no box over the map asking whether to return to the village.
      */
     public final void drawReturnConfirm(Graphics g) {
          drawMapBackground(g);
          UiRenderer.drawNineSliceFrame(g, choiceImages, 40, 120, 160, 4 * GameData.lineHeight);
          UiRenderer.drawHighlightedString(g, "是否要返回村庄？", 240 >> 1, 130, 17);
          UiRenderer.drawSoftKeys(g);

     }

     /**
      * OK hands over to heroes[0].returnToTown with the map, and the scene is not changed here.
      * keySoftRight goes back to play.
      */
     public final void updateReturnConfirm() {
          if (keySoftLeft) {
               heroes[0].returnToTown(map);

          } else if (keySoftRight) {
               changeScene((byte) 3);
          }
          clearKeys();
     }

     public final void drawRecords(Graphics g) {
          drawMapBackground(g);

          drawSaveSlots(g);

     }

     /**
      * Two layouts. With detailOpen false it draws a small save/leave menu with an arrow on the
      * cursor row; otherwise it draws the two-slot panel with a pulsing box on the cursor slot.
      * The overwrite question is drawn last, over either layout.
      */
     public final void drawSaveSlots(Graphics g) {
          if (detailOpen) {

               g.drawImage(panelImage, (240) >> 1, (320) >> 1, 3);
               // Slot boxes are 78 pixels apart, slot 0 at y 94 and slot 1 at 172, matching the
               // text rows at 100 and 176.
               UiRenderer.drawPulseRect(g, 47, 94 + cursor * 78,

                    146, 64);
               if (slotUsed[0]) {
                    g.setColor(0xE6B664);
                    g.drawString("\u5730\u70b9\uff1a" + GameData.mapNames[slotMapIds[0]], 51, 100,

                         20);
                    // Slot 0's levels are slotLevels 0 and 1; slot 1 uses 2 and 3.
                    g.drawString("\u529b\u58eb:" + slotLevels[0] + " \u5deb\u5e08:"

                         + slotLevels[1], 51, 120, 20);
                    g.drawString("\u65f6\u95f4\uff1a" + slotTimeA, 54, 140,

                         20);

               } else {
                    g.setColor(0xE6B664);
                    g.drawString("\u65e0\u5b58\u6863", 54, 100, 20);

               }

               if (slotUsed[1]) {
                    g.setColor(0xE6B664);
                    g.drawString("\u5730\u70b9\uff1a" + GameData.mapNames[slotMapIds[1]], 51, 176,

                         20);
                    g.drawString("\u529b\u58eb:" + slotLevels[2] + " \u5deb\u5e08:"

                         + slotLevels[3], 51, 196, 20);
                    g.drawString("\u65f6\u95f4\uff1a" + slotTimeB, 51, 216,

                         20);

               } else {
                    g.setColor(0xE6B664);
                    g.drawString("\u65e0\u5b58\u6863", 54, 176, 20);

               }

          } else {

               UiRenderer.drawNineSliceFrame(g, choiceImages, 70, 70, 100, 2 * GameData.lineHeight);
               g.setColor(0xE6B664);
               g.drawString(actionNames[7], 240 >> 1, 80,

                    17);

               g.drawString(actionNames[5], 240 >> 1, 95,

                    17);
               // The arrow y is (170 + cursor * 30) >> 1, so 85 or 100, following the rows at 80
               // and 95. Its x sits left of the centred save caption.
               UiRenderer.drawArrowIcon(g, (240 - GameData.font.stringWidth(actionNames[7]) - 20) >> 1,

                    (170 + cursor * 30) >> 1, 3);

          }
          if (confirmOverwrite) {
               UiRenderer.drawNineSliceFrame(g, choiceImages, 40, 120, 160, 56);

               UiRenderer.drawHighlightedString(g, "是否要覆盖记录？", 240 >> 1, 130, 17);

          }

     }

     /**
      * The overwrite question is answered first and consumes the keys. Otherwise up and down
      * toggle the cursor between two rows. In the menu, fire on row 0 opens the slots and row 1
      * leaves; in the slot panel, fire saves into an empty slot at once and asks first for a used
      * one.
      */
     public final void updateSaveDialog() {
          if (confirmOverwrite) {
               if (keySoftLeft) {
                    // The cursor, not the old saveSlot, picks the slot being written.
                    selectSaveSlot((byte) cursor);
                    addToast("存储游戏");
                    confirmOverwrite = false;
               } else if (keySoftRight) {
                    confirmOverwrite = false;
               }

               clearKeys();
               return;
          }
          if (!detailOpen) {
               if (keyUp || keyDown) {
                    cursor = (cursor == 0) ? 1 : 0;

               } else if (keyFire) {
                    if (cursor == 0) {
                         // The panel opens only from row 0, so its cursor starts on slot 0.
                         detailOpen = true;
                    } else {
                         changeScene((byte) 3);
                         confirmOverwrite = false;

                         detailOpen = false;
                         this.cursor = 0;
                    }
               }
          } else {
               if (keyUp || keyDown) {
                    cursor = (cursor == 0) ? 1 : 0;
               } else if (keyFire) {
                    if (slotUsed[cursor]) {
                         confirmOverwrite = true;
                    } else {
                         selectSaveSlot((byte) cursor);
                         addToast("存储游戏");
                    }
               } else if (keySoftRight) {
                    // Leaving resets both flags and the cursor, so the next visit starts on the
                    // menu.
                    changeScene((byte) 3);
                    confirmOverwrite = false;
                    detailOpen = false;
                    this.cursor = 0;
               }
          }
          clearKeys();
     }

     /**
      * Same slot panel as drawSaveSlots, but the highlight follows subCursor. Tab 5 of the
      * sub-screen draws it when subAction is 1, to pick a slot to load.
      */
     public final void drawSaveDetail(Graphics g) {

          g.drawImage(panelImage, (240) >> 1, (320) >> 1, 3);
          UiRenderer.drawPulseRect(g, 47, 94 + subCursor * 78,

               146, 64);
          if (slotUsed[0]) {
               g.setColor(0xE6B664);
               g.drawString("\u5730\u70b9\uff1a" + GameData.mapNames[slotMapIds[0]], 51, 100,

                    20);
               g.drawString("\u529b\u58eb:" + slotLevels[0] + " \u5deb\u5e08:" + slotLevels[1],

                    51, 120, 20);
               g.drawString("\u65f6\u95f4\uff1a" + slotTimeA, 51, 140,

                    20);

          } else {
               g.setColor(0xE6B664);
               g.drawString("\u65e0\u5b58\u6863", 54, 100, 20);

          }

          if (slotUsed[1]) {
               g.setColor(0xE6B664);
               g.drawString("\u5730\u70b9\uff1a" + GameData.mapNames[slotMapIds[1]], 51, 176,

                    20);
               g.drawString("\u529b\u58eb:" + slotLevels[2] + " \u5deb\u5e08:" + slotLevels[3],

                    51, 196, 20);
               g.drawString("\u65f6\u95f4\uff1a" + slotTimeB, 51, 216,

                    20);

          } else {
               UiRenderer.drawHighlightedString(g, "\u65e0\u5b58\u6863", 54, 176, 20);

          }

     }

     /**
      * Toggles subCursor between the two slots. Fire on an empty slot only shows a toast; on a
      * used slot it loads that slot through enterGame with loadPending set.
      */
     public final void updateSlotSelect() {
          if (keyUp || keyDown) {
               subCursor = (subCursor == 0) ? 1 : 0;
          } else if (keyFire) {
               if (!slotUsed[subCursor]) {
                    addToast("\u65e0\u5b58\u6863");
                    return;
               } else {
                    subState = 0;
                    subAction = 0;
                    loadPending = true;
                    saveSlot = (byte) subCursor;
                    enterGame();
               }
          }

     }

     /**
      * Lists the entries of subMenuTable[menuMode] over the map, with an arrow at the cursor row
      * and, below, the NPC's name and panelText. Rows sit at (160 + 2 * i * itemHeight) >> 1,
      * which equals 80 + i * itemHeight.
      */
     public final void drawMenuList(Graphics g) {
          drawMapBackground(g);
          int menuCount = subMenuTable[menuMode].length;
          byte itemHeight = GameData.lineHeight;
          if (menuCount > 0) {
               UiRenderer.drawNineSliceFrame(g, choiceImages, 70, 75, 100, menuCount * itemHeight);
               g.setColor(0xE6B664);

               for (int i = 0; i < menuCount; i++) {
                    // 完成任务的特殊处理
                    if (menuMode == 0) {
                         // In mode 0, a finished quest turns row 0 into the hand-in caption,
                         // actionNames[6]; the row still maps to cursor 0 in updateMenuAction.
                         if (map.quest != null && map.quest.completed) {
                              if (i == 0) {
                                   g.drawString(actionNames[6], 240 >> 1, 160 + (i * itemHeight) * 2 >> 1,

                                        17);

                              } else {
                                   g.drawString(actionNames[subMenuTable[menuMode][i]], 240 >> 1, 160 + (i * itemHeight) * 2 >> 1,

                                        17);
                              }
                         } else {

                              g.drawString(actionNames[subMenuTable[menuMode][i]], 240 >> 1, 160 + (i * itemHeight) * 2 >> 1,

                                   17);
                         }
                    } else {
                         g.drawString(actionNames[subMenuTable[menuMode][i]], 240 >> 1, 160 + (i * itemHeight) * 2 >> 1,

                              17);
                    }
               }
          }
          // The name is GameData.npcNames[menuMode], so that array's order must match
          // subMenuTable.
          drawMessagePanel(g, GameData.npcNames[menuMode], panelText);

          // Mode 2 has no entries, so there is no row to point at.
          if (menuMode != 2) {
               // 绘制光标
               UiRenderer.drawArrowIcon(g, (240 - GameData.font.stringWidth(actionNames[subMenuTable[menuMode][cursor]]) - 24) >> 1,

                    (170 + (cursor * itemHeight) * 2) >> 1, 3);
          }
     }

     /**
      * Handles the cursor and fire for each NPC menu, then clears the keys. Each branch that
      * leaves the menu sets menuMode and the cursor back to 0.
      */
     public final void updateMenuAction() {
          switch (menuMode) {
               case 0:
                    if (keyUp || keyDown) {
                         cursor = (cursor == 0) ? 1 : 0;
                    } else if (keyFire) {
                         if (cursor == 0) {
                              System.out.println("222");
                              // Hand-in path. Reward texts come from the quest's Quest.rewardTable
                              // row: column 0 is experience, 1 money, 2 item id and 3 item count.
                              // A line is built only for a positive value; otherwise it stays null
                              // and drawToast skips it.
                              if (map.quest != null && map.quest.completed) {
                                   String experience = null;
                                   if (Quest.rewardTable[map.quest.questId][0] > 0) {
                                        experience = "\u83b7\u5f97\u7ecf\u9a8c" + Quest.rewardTable[map.quest.questId][0];
                                   }

                                   String money;
                                   if (Quest.rewardTable[map.quest.questId][1] > 0) {
                                        money = "\u83b7\u5f97\u94f6\u4e24" + Quest.rewardTable[map.quest.questId][1];
                                   } else {
                                        money = null;
                                   }

                                   String item = null;
                                   if ((Quest.rewardTable[map.quest.questId][3]) > 0) {

                                        item = "\u83b7\u5f97" + GameData.itemInfo[Quest.rewardTable[map.quest.questId][2]][0]
                                                  + "X" + Quest.rewardTable[map.quest.questId][3];
                                   }

                                   // Rewards are granted after the texts are built from the table.
                                   map.quest.grantRewards();

                                   int qID = map.quest.questId;
                                   if (qID != 27) {
                                        // Quest 27 shows no toast because it leads to the ending.
                                        setToast(experience, money, item, 20);
                                   }
                                   // map.flags indexed by quest id marks the quest done;
                                   // drawMission reads it for the done icon.
                                   map.flags[qID] = true;
                                   // map.lives only rises: quests 0, 10, 15 and 16 lift it to at
                                   // least 1, 2, 3 and 4. That widens the mission list to 11, 16,
                                   // 17 and 28 entries, and at 2 a closed story panel also offers
                                   // pay indices 0 and 1.
                                   if (qID == 0) {
                                        if (map.lives == 0) {

                                             map.lives = 1;
                                        }

                                   } else if (qID == 10) {
                                        if (map.lives < 2) {

                                             map.lives = 2;
                                        }
                                   } else if (qID == 15) {
                                        if (map.lives < 3) {

                                             map.lives = 3;
                                        }

                                   } else if (qID == 16) {
                                        if (map.lives < 4) {

                                             map.lives = 4;
                                        }

                                   } else if (qID >= 27) {
                                        // 最终任务完成，进入结局
                                        try {
                                             // Final quest: the ending scene starts, heroes and
                                             // map are dropped, and the artwork and text are
                                             // prepared. The method returns before the map would
                                             // be used again.
                                             changeScene((byte) 18);

                                             heroes = new Hero[2];
                                             map.quest = null;
                                             map = null;
                                             cgImage = UiRenderer.loadImage("/menu/cg.png");
                                             storyBox = new ScrollText(this);
                                             storyBox.setup("\u5728\u4e24\u4f4d\u52c7\u58eb\u7684\u52aa\u529b\u4e4b\u4e0b\uff0c\u86a9\u5c24\u88ab\u518d\u6b21\u5c01\u5370\uff0c\u534e\u590f\u5927\u5730\u4e5f\u7ec8\u4e8e\u8fce\u6765\u4e86\u4e45\u8fdd\u7684\u548c\u5e73\u3002",
                                                  230, 185, 5, -1);
                                             this.menuMode = 0;
                                             this.cursor = 0;
                                             return;

                                        } catch (Exception e) {
                                        }
                                   }

                                   // Story stages 4, 5 and 6 advance only when the finished quest
                                   // is 10, 15 and 16 respectively. map.quest is still set at
                                   // this point and is cleared just after.
                                   if (map.stage == 4 && map.quest.questId == 10) {
                                        // showPanel freezes scene logic until fire closes it, so
                                        // the story line is read before play resumes.
                                        showPanel(GameData.npcNames[0], GameData.storyLines[4], true);

                                        map.stage++;
                                   } else if (map.stage == 5 && map.quest.questId == 15) {
                                        showPanel(GameData.npcNames[0], GameData.storyLines[5], true);

                                        map.stage++;
                                   } else if (map.stage == 6 && map.quest.questId == 16) {
                                        showPanel(GameData.npcNames[0], GameData.storyLines[6], true);

                                        map.stage++;

                                   }
                                   // The quest is cleared only after the stage checks above have
                                   // read its id.
                                   map.quest = null;
                                   changeScene((byte) 3);
                                   this.menuMode = 0;
                                   this.cursor = 0;
                              } else {
                                   // No finished quest, so this opens the mission list to pick
                                   // one.
                                   changeScene((byte) 13);
                                   missionImage = UiRenderer.loadImage("/obj/mission.png");
                                   UiRenderer.loadImage("/obj/mission1.png");

                                   this.menuMode = 0;
                                   this.cursor = 0;
                                   subCursor = 0;
                              }
                         } else {
                              changeScene((byte) 3);
                              this.menuMode = 0;
                              this.cursor = 0;
                              subCursor = 0;

                         }
                    }

                    break;
               case 1:
                    if (keyUp || keyDown) {
                         cursor = (cursor == 0) ? 1 : 0;
                    } else if (keyFire) {
                         if (cursor == 0) {
                              // Healing sets hp and mp of both heroes to their maxima.
                              int i = 0;
                              while (i < heroes.length) {
                                   heroes[i].hp = heroes[i].maxHp;

                                   heroes[i].mp = heroes[i].maxMp;

                                   i++;
                              }

                              changeScene((byte) 3);
                              // The panel is raised after changeScene and before menuMode is
                              // reset, so the name shown is npcNames[1].
                              showPanel(GameData.npcNames[menuMode], "伤势都治好了，要小心。", true);

                              this.menuMode = 0;
                              this.cursor = 0;

                         } else {
                              changeScene((byte) 3);
                              this.menuMode = 0;
                              this.cursor = 0;

                         }

                    }
                    break;

               case 2:
                    // Mode 2 has nothing to pick, so any key leaves.
                    if (keyHeld) {
                         changeScene((byte) 3);

                         this.menuMode = 0;
                         this.cursor = 0;
                    }
                    break;
               case 3:
               case 4:
               case 5:
                    // Three rows, wrapping over 0..2.
                    if (keyUp) {
                         cursor--;

                         cursor = (cursor < 0) ? 2 : cursor;
                    } else if (keyDown) {
                         cursor++;

                         cursor = (cursor > 2) ? 0 : cursor;
                    } else if (keyFire) {
                         switch (cursor) {
                              case 0:
                                   // The shop kind is menuMode - 3, from 0 to 2, read before
                                   // menuMode is reset.
                                   this.itemShop = new ItemShop(menuMode - 3, this, equipIcons);
                                   changeScene((byte) 10);

                                   this.menuMode = 0;
                                   this.cursor = 0;
                                   break;
                              case 1:
                                   // Row 1 needs a non-empty bag; with an empty bag the method
                                   // returns right after the toast.
                                   if (bag.size() == 0) {
                                        addToast("没有任何道具！");
                                        return;
                                   } else {
                                        // Kind 3 serves row 1, captioned actionNames[3].
                                        this.itemShop = new ItemShop(3, this, equipIcons);
                                        changeScene((byte) 10);
                                   }
                                   this.menuMode = 0;
                                   this.cursor = 0;

                                   break;
                              default:
                                   changeScene((byte) 3);
                                   this.menuMode = 0;

                                   this.cursor = 0;
                                   break;
                         }

                    }
                    break;
               case 6:
                    if (keyUp || keyDown) {
                         cursor = (cursor == 0) ? 1 : 0;

                    } else if (keyFire) {
                         if (cursor == 0) {
                              // Mode 6 opens kind 4 for row 0, captioned actionNames[4].
                              itemShop = new ItemShop(4, this, equipIcons);
                              changeScene((byte) 10);
                              this.menuMode = 0;
                              this.cursor = 0;
                         } else if (cursor == 1) {
                              changeScene((byte) 3);

                              this.menuMode = 0;
                              this.cursor = 0;
                         }
                    }
                    break;
          }
          clearKeys();
     }

     /**
      * Replaces all three lines at once; pass null to leave a line out.
      */
     public static final void setToast(String l1, String l2, String l3, int duration) {
          toastLine1 = l1;
          toastLine2 = l2;
          toastLine3 = l3;
          toastTimer = duration;
     }

     /**
      * Draws up to three lines in a fixed 160 by 160 box, each lineHeight + 2 below the previous
      * printed line, then counts the timer down.
      */
     public final void drawToast(Graphics g) {
          if (toastTimer <= 0) {
               return;
          }

          UiRenderer.drawNineSliceFrame(g, choiceImages, 40, 80, 160, 160);
          g.setColor(0xE6B664);
          int lineCount = 0;
          if (toastLine1 != null) {
               g.drawString(toastLine1, 45, 90 + lineCount * (GameData.lineHeight + 2)

                    , 20);
               lineCount++;
          }
          if (toastLine2 != null) {

               g.drawString(toastLine2, 45, 90 + (lineCount * (GameData.lineHeight + 2)),

                    20);

               lineCount++;
          }

          if (toastLine3 != null) {
               g.drawString(toastLine3, 45, 90 + (lineCount * (GameData.lineHeight + 2)),

                    20);
          }

          if (toastTimer > 0) {
               toastTimer--;

               if (toastTimer == 0) {
                    toastLine1 = toastLine2 = toastLine3 = null;
                    toastTimer = 0;
               }
          }
     }

     /**
      * True when stage is one of the values in missionStages.
      */
     public final boolean isKeyStage(int stage) {

          for (int i = 0; i < missionStages.length; i++) {
               if (stage == missionStages[i]) {

                    return true;
               }
          }

          return false;
     }

     /**
      * Lists quests from subCursor, three at a time once more than three are unlocked, with done
      * and key-quest icons. It also shows the rewards of the quest under the cursor and a scroll
      * bar. Key quests are those whose index + 1 is in missionStages: 0, 10, 15, 16 and 27.
      */
     public final void drawMission(Graphics g) {
          drawMapBackground(g);
          g.drawImage(missionImage, 240 >> 1, 320 >> 1, 3);

          int limit = missionStages[map.lives];
          // With limit 1 (lives 0) only row 0 is drawn. From 11 upward, the rows drawn are
          // subCursor to subCursor + 2.
          int endIndex = limit > 3 ? subCursor + 3 : limit;

          // The highlight sits on the cursor's row inside the window, 24 pixels per row.
          UiRenderer.drawPulseRect(g, 47, 81 + (cursor - (subCursor)) * 24,

               134, 20);

          for (int i = subCursor; i < endIndex; i++) {
               UiRenderer.drawHighlightedString(g, GameData.questTexts[i][0], 53, 100

                    + 24 * (i - (subCursor)), 36);
               if (map.flags[i]) {

                    UiRenderer.drawYesNoIcon(g, 160, 85 + (24 * (i - subCursor)),

                         0);
               } else {
                    if (isKeyStage(i + 1)) {
                         UiRenderer.drawYesNoIcon(g, 160, 85 + (24 * (i - subCursor)),

                              1);

                    }
               }

          }
          int row = 0;

          // Reward rows are packed upward: a zero column is skipped, and row advances only when a
          // line is printed. Column 2 prints the item name from GameData.itemInfo with the count
          // from column 3.
          for (int i = 0; i < 3; i++) {

               // Quest 27 prints a fixed text instead of reading its rewards.
               if (cursor != 27) {
                    if (Quest.rewardTable[cursor][i] != 0) {
                         if (i != 2) {
                              UiRenderer.drawBodyString(g, statLabels[i] + Quest.rewardTable[cursor][i],

                                   53, 194 + (24 * (row++)), 36);
                         } else {
                              UiRenderer.drawBodyString(g,

                                   statLabels[i] + GameData.itemInfo[Quest.rewardTable[cursor][i]][0]

                                        + "*" + Quest.rewardTable[cursor][i + 1],

                                   53, 194 + (24 * (row++)), 36);
                         }
                    }
               } else {
                    UiRenderer.drawBodyString(g, "无", 53, 196

                         + (24 * i), 36);

               }
          }
          // The bar shows cursor out of limit - 1.
          UiRenderer.drawProgressBar(g, 186, 86, 5, 60, cursor, limit - 1);

          // The replace question and the description both draw dialogBox.
          if (confirmOverwrite) {
               UiRenderer.drawNineSliceFrame(g, choiceImages,

                    40, 120, 160, (dialogBox.lineCount + 1) * GameData.lineHeight);
               dialogBox.paint(g);
          }

          if (detailOpen) {
               UiRenderer.drawNineSliceFrame(g, choiceImages,

                    40, 120, 160, (dialogBox.lineCount + 1) * GameData.lineHeight);

               dialogBox.paint(g);

          }

     }

     /**
      * Three layers are answered from the top down: the description (detailOpen), the replace
      * question (confirmOverwrite), then the list itself. Picking a quest creates map.quest for
      * the cursor, and can advance the story at stage 2 with quest 0 or at stage 3 with quest 10.
      */
     public final void updateMissionList() {
          if (detailOpen) {
               if (keySoftLeft) {

                    // A quest is already active, so the description gives way to the replace
                    // question; detailOpen is cleared below either way.
                    if (map.quest != null) {

                         confirmOverwrite = true;

                         dialogBox = new ScrollText("\u5f53\u524d\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210\uff0c\u662f\u5426\u8981\u53d8\u66f4\u4efb\u52a1\uff1f", 70,

                              130, 100, 0xE6B664, this);
                    } else {
                         // New quest. The story moves on from stage 2 only with quest 0, and from
                         // stage 3 only with quest 10.
                         map.quest = new Quest(cursor, this);
                         if (map.stage == 2 && cursor == 0) {
                              showPanel(GameData.npcNames[0], GameData.storyLines[2], true);

                              map.stage++;
                         } else if (map.stage == 3 && cursor == 10) {
                              showPanel(GameData.npcNames[0], GameData.storyLines[3], true);

                              map.stage++;
                         }
                         cursor = 0;
                         subCursor = 0;

                         changeScene((byte) 3);
                    }
                    detailOpen = false;
               } else if (keySoftRight) {
                    detailOpen = false;

               }

               clearKeys();
               return;
          }

          if (confirmOverwrite) {
               if (keySoftLeft) {

                    // The old quest is dropped and replaced without being finished.
                    map.quest = null;
                    map.quest = new Quest(cursor, this);
                    if (map.stage == 2 && cursor == 0) {
                         showPanel(GameData.npcNames[0], GameData.storyLines[2], true);

                         map.stage++;
                    } else if (map.stage == 3 && cursor == 10) {
                         showPanel(GameData.npcNames[0], GameData.storyLines[3], true);

                         map.stage++;
                    }
                    changeScene((byte) 3);
                    cursor = 0;

                    subCursor = 0;
                    confirmOverwrite = false;

               } else if (keySoftRight) {
                    confirmOverwrite = false;

               }

               clearKeys();
               return;
          }
          // Last selectable index, one below missionStages[map.lives].
          int maxIndex = missionStages[map.lives] - 1;

          if (keyUp) {

               cursor--;

               // Going up from row 0 wraps to the last row and places it at the bottom of the
               // window.
               cursor = cursor < 0 ? maxIndex : cursor;

               // Once the list scrolls, the cursor stays on the bottom of the three rows. Down
               // sets subCursor to cursor - 2 past row 2, and up lowers subCursor by one while the
               // cursor is above 1. Example: cursor 7 with subCursor 5 becomes 6 and 4 on up, so
               // the highlight stays on row 2.
               if (cursor == maxIndex && maxIndex > 1) {
                    subCursor = maxIndex - 2;
               } else if (cursor > 1) {
                    subCursor -= 1;
               }
          } else if (keyDown) {
               cursor++;
               cursor = cursor > maxIndex ? 0 : cursor;

               if (cursor > 2) {
                    subCursor = cursor - 2;
               } else {
                    subCursor = 0;
               }
          } else if (keyFire) {

               // Opens the description of the quest under the cursor.
               detailOpen = true;
               dialogBox = new ScrollText(GameData.questTexts[cursor][1], 70,

                    130, 100, 0xE6B664, this);
          }

          else if (keySoftRight) {
               changeScene((byte) 3);
               cursor = 0;

               subCursor = 0;
          }
          clearKeys();
     }

     /**
      * Draws a name tab and a text box at the bottom of the screen. The clip is reset to full
      * screen first, so an earlier clip cannot cut the label.
      */
     public final void drawMessagePanel(Graphics g, String label, ScrollText message) {

          UiRenderer.drawNineSliceFrame(g, choiceImages,

               16, 240, 60, 0);

          UiRenderer.drawNineSliceFrame(g, choiceImages,

               16, 268, 210, 32);

          g.setClip(0, 0, 240, 320);
          g.setColor(0xE6B664);

          // The label is centred on x 46 with its bottom at y 265, inside the tab frame.
          g.drawString(label, 46, 265, 33);

          message.paint(g);
     }

     /**
      * Runs one tick of logic for the active scene.
      */
     private void updateCurrentScene() {

          if (LoadingScreen.getInstance().loading)
               return;

          // 剧情对话框显示时只处理暂停与退出确认
          if (panelTimer > 0) {
               // The panel is closed in drawPanelOverlay during paint, so scene logic stays frozen
               // until fire is pressed there.
               if ((state != 7 && state != 9)) {
                    return;
               }
          }

          switch (state) {
               case 0:
                    splashScreen.update();
                    break;
               case 1:
                    musicPlayer.handleMusicPrompt();
                    break;
               case 2:
                    mainMenu.update();
                    break;
               case 3:
                    updatePlaying();
                    break;
               case 4:
                    updateGameOverPrompt();
                    break;
               case 5:
                    updateSubScreen();
                    break;
               case 6:
                    // Scene 6 has no logic here.
                    return;
               case 7:
                    updatePausePrompt();

                    break;
               case 9:
                    updateExitPrompt();

                    break;
               case 10:
                    // The shop's own update runs before the exit check, so both see keySoftRight
                    // on the same tick.
                    this.itemShop.update();
                    // Leaving drops the shop object; changeScene(3) would also clear it.
                    if (keySoftRight) {
                         this.itemShop = null;
                         changeScene((byte) 3);
                    }

                    clearKeys();
                    break;

               case 11:
                    battleScreen.updateBattleState();
                    break;

               case 12:
                    updateMenuAction();
                    break;
               case 13:
                    updateMissionList();
                    break;
               case 14:
                    updateSaveDialog();
                    break;

               case 15:
                    updateReturnConfirm();
                    break;

               case 16:
                    updateStory();
                    break;

               case 17:
                    updateIntroChoice();

                    break;

               case 18:
                    updateEnding();
                    break;
               case 19:
                    updateLevelUpPrompt();
                    break;
               case 20:
                    updateOptions();
                    break;
               case 21:
                    updatePayment();
                    break;
               case 22:
                    updatePaymentResult(); // 正在发送状态
                    break;
               case 23:
                    updateItemPrompt();
                    break;
          }
     }

     /**
      * Called when the canvas is hidden. Outside the payment scenes it switches to pause 7, which
      * releases the music and records prevState so the left soft key can resume. During payment
      * the scene is kept, so the pending send keeps being polled. Already in pause 7 or exit
      * prompt 9, a second call is ignored, so prevState keeps the scene under the pause.
      */
     public final void hideNotify() {
          if (state != 21 && state != 22 && state != 23 && state != 7 && state != 9) {
               changeScene((byte) 7);

          }
     }

     /**
      * Draws the tab chosen by subState. The tab 0 attributes page and tabs 1 and 2 are drawn by
      * the selected hero; tab 3 is the item list, tab 4 the active quest and tab 5 the settings
      * menu.
      */
     private void drawSubScreen(Graphics g) {
          Hero heroToDraw = heroes[heroIndex];
          // One number object is moved and redrawn for every value on the page.
          DamageNumber number = new DamageNumber(0, 0);

          switch (subState) {
               case 0:
                    switch (subAction) {
                         case 0:
                              g.drawImage(subImages[0], 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
                              g.setColor(0xFFFFFF);
                              for (int i = 0; i < heroes.length; i++) {
                                   Hero h = heroes[i];
                                   number.value = h.hp;
                                   // Each hero block is 54 pixels tall. hp, attack and accuracy go
                                   // down the column at x 112, and mp, defense and evasion down
                                   // the column at x 175, 14 pixels apart.
                                   number.setPosition(112, 97 + i * 54);
                                   number.drawResult(g);
                                   number.value = h.attack;
                                   number.setPosition(112, 97 + i * 54 + 14);
                                   number.drawResult(g);
                                   number.value = h.accuracy;
                                   number.setPosition(112, 97 + i * 54 + 28);
                                   number.drawResult(g);

                                   number.value = h.mp;
                                   number.setPosition(175, 97 + i * 54);
                                   number.drawResult(g);
                                   number.value = h.defense;
                                   number.setPosition(175, 97 + i * 54 + 14);
                                   number.drawResult(g);
                                   number.value = h.evasion;
                                   number.setPosition(175, 97 + i * 54 + 28);
                                   number.drawResult(g);

                              }
                              g.setColor(0xE6B664);
                              // Outline around the block of the hero at heroIndex.
                              g.drawRect(72, 89 + heroIndex * 54, 128, 47);
                              number.value = map.gold;
                              number.reset(map.gold, 100, 232, 3);

                              number.setPosition(100, 232);
                              number.drawResult(g);
                              break;
                         case 1:
                              heroToDraw.drawAttributes(g, subImages, number);
                              break;
                    }
                    break;

               case 1:
                    heroToDraw.drawHeroStats(g, subImages, number);
                    break;

               case 2:
                    heroToDraw.drawDetail(g, subImages, skillIcons, number);
                    break;

               case 3:
                    drawItemList(g);
                    break;
               case 4: {
                    g.drawImage(subImages[0], 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    if (map.quest == null) {

                         UiRenderer.drawHighlightedString(g, "\u6ca1\u6709\u63a5\u53d7\u4efb\u52a1\uff01", 240 >> 1, 320 >> 1, 17);
                         return;
                    }

                    map.quest.drawName(g, 120, 88);
                    map.quest.drawProgress(g, 40, 110);

                    break;
               }

               case 5: {
                    g.drawImage(subImages[0], 120, 160, 3);

                    // subImages[1] holds four highlighted captions stacked one rowHeight apart,
                    // and menu rows are spaced rowHeight + 5 apart from y 101. Row 2, the sound
                    // switch, always shows row 0 or 1 of subImages[2] according to the sound
                    // state.
                    int w = subImages[1].getWidth();
                    int rowHeight = subImages[1].getHeight() / 4;

                    // 第三项为音效开关，按状态选图
                    if (musicPlayer.enabled) {

                         UiRenderer.drawClippedImage(g, subImages[2], 79,

                              101 + 2 * (rowHeight + 5), 0, 0, w, rowHeight);

                    } else {
                         UiRenderer.drawClippedImage(g, subImages[2], 79,

                              101 + 2 * (rowHeight + 5), 0, rowHeight, w, rowHeight);
                    }

                    // The highlight overlays the cursor row. Rows 0 and 1 use captions 0 and 1,
                    // rows 3 and 4 use captions 2 and 3, and row 2 uses row 2 or 3 of subImages[2]
                    // according to the sound state.
                    if (cursor < 2) {
                         UiRenderer.drawClippedImage(g, subImages[1], 79,

                              101 + cursor * (rowHeight + 5), 0, cursor * rowHeight, w, rowHeight);

                    } else if (cursor > 2) {
                         UiRenderer.drawClippedImage(g, subImages[1], 79,

                              101 + cursor * (rowHeight + 5), 0, (cursor - 1) * rowHeight, w, rowHeight);

                    } else {
                         if (musicPlayer.enabled) {

                              UiRenderer.drawClippedImage(g, subImages[2], 79,

                                   101 + 2 * (rowHeight + 5), 0, (2 * rowHeight), w, rowHeight);

                         } else {
                              UiRenderer.drawClippedImage(g, subImages[2], 79,

                                   101 + 2 * (rowHeight + 5), 0, (3 * rowHeight), w, rowHeight);
                         }

                    }

                    // The load panel is drawn over the menu while a slot is being chosen.
                    if (subAction == 1) {

                         drawSaveDetail(g);
                    }
                    break;
               }

          }

     }

     /**
      * Left and right change tab, reset every per-tab cursor and the item selection, and reload
      * images. Up, down and fire act on the current tab, and key 0 cycles the hero. keySoftRight
      * backs out of an item step or closes the sub-screen.
      */
     private void updateSubScreen() {

          if (keyLeft) {
               subState--;
               subState = subState < 0 ? 5 : subState;
               heroIndex = 0;
               selectedItem = null;

               Hero.listIndex = 0;
               itemMode = 0;
               cursor = 0;
               itemIndex = 0;
               subAction = 0;

               // The new tab's images are loaded before the next paint, which indexes subImages by
               // tab.
               loadSubImages();
          } else if (keyRight) {
               subState++;
               subState = subState > 5 ? 0 : subState;
               heroIndex = 0;
               selectedItem = null;
               Hero.listIndex = 0;

               itemMode = 0;
               cursor = 0;
               subAction = 0;

               loadSubImages();

               itemIndex = 0;
          } else if (keyUp) {

               switch (subState) {
                    case 0:
                    case 6:
                         heroIndex--;

                         heroIndex = heroIndex < 0 ? heroes.length - 1 : heroIndex;

                         break;
                    case 1:
                         // Tabs 1 and 2 hand every direction and fire press to the hero's own
                         // input handler.
                         heroes[heroIndex].handleItemInput();

                         break;

                    case 2:
                         heroes[heroIndex].handleSkillInput();

                         break;

                    case 3:
                         Skill[] usableItems;
                         // No usable items means there is no list to move in.
                         if ((usableItems = getUsableItems()) == null) {
                              break;
                         }

                         if (itemMode == 0) {
                              itemIndex--;
                              itemIndex = (itemIndex < 0) ? (usableItems.length - 1) : itemIndex;
                         } else if (itemMode == 1) {
                              // In step 1, up and down swap between use and discard; in step 2
                              // they swap the target hero.
                              cursor = (cursor == 0) ? 1 : 0;
                         } else if (itemMode == 2) {
                              subCursor = (subCursor == 0) ? 1 : 0;
                         }

                         break;

                    case 5:
                         switch (subAction) {
                              case 0:
                                   cursor--;
                                   // Tab 5 rows wrap over 0..4.
                                   cursor = (cursor >= 0) ? cursor : 4;
                                   break;

                              case 1:
                                   subCursor = (subCursor == 0) ? 1 : 0;
                                   break;
                         }
                         break;
               }
          } else if (keyDown) {

               switch (subState) {
                    case 0:
                    case 6:
                         heroIndex++;

                         heroIndex = heroIndex > heroes.length - 1 ? 0 : heroIndex;

                         break;

                    case 1:
                         heroes[heroIndex].handleItemInput();

                         break;

                    case 2:
                         heroes[heroIndex].handleSkillInput();

                         break;

                    case 3:
                         Skill[] usableItems;
                         if ((usableItems = getUsableItems()) == null) {
                              break;
                         }

                         if (itemMode == 0) {
                              itemIndex++;

                              itemIndex = (itemIndex > usableItems.length - 1) ? 0 : itemIndex;

                         } else if (itemMode == 1) {
                              cursor = (cursor == 0) ? 1 : 0;

                         } else if (itemMode == 2) {
                              subCursor = (subCursor == 0) ? 1 : 0;

                         }

                         break;

                    case 5:

                         switch (subAction) {
                              case 0:
                                   cursor++;

                                   cursor = (cursor > 4) ? 0 : cursor;

                                   break;

                              case 1:
                                   subCursor = (subCursor == 0) ? 1 : 0;
                                   break;
                         }

                         break;
               }
          } else if (keyFire) {

               switch (subState) {
                    case 0:
                         // Tab 0 flips between the overview and the attributes page, which need
                         // different images.
                         subAction = subAction == 0 ? 1 : 0;

                         loadSubImages();

                         break;
                    case 1:
                         heroes[heroIndex].handleItemInput();

                         break;

                    case 2:
                         heroes[heroIndex].handleSkillInput();

                         break;

                    case 3: /* 道具 */
                         Skill[] usableItems;
                         if ((usableItems = getUsableItems()) == null) {
                              break;
                         }

                         if (itemMode == 0) {
                              // The item is taken at itemIndex from the same filtered list the
                              // page draws.
                              selectedItem = usableItems[itemIndex];
                              itemMode = 1;
                              break;
                         }

                         if (itemMode == 1) { // 使用/丢弃
                              if (cursor == 0) {
                                   // Only types 24..31 and 34..39 can be used here. Any other item
                                   // gives a toast and returns to browsing.
                                   if ((selectedItem.type > 23 && selectedItem.type < 32) || (selectedItem.type >= 34 && selectedItem.type <= 39)) {
                                        itemMode = 2;
                                        break;
                                   }
                                   addToast("现在不可以使用！");

                                   itemMode = 0;

                                   cursor = 0;
                                   break;

                              }
                              // Cursor 1 means discard: the item leaves the bag and the list
                              // restarts at 0.
                              bag.removeElement(selectedItem);

                              itemMode = 0;

                              cursor = 0;
                              itemIndex = 0;

                              break;
                         }
                         if (itemMode == 2) { // 选择使用对象
                              // The effect goes to heroes[subCursor]; the item leaves the bag only
                              // when isExhausted says so.
                              selectedItem.applyTo(heroes[subCursor]);

                              if (selectedItem.isExhausted()) {
                                   bag.removeElement(selectedItem);
                              }

                              itemMode = 0;
                              cursor = 0;
                              subCursor = 0;
                              itemIndex = 0;
                         }
                         break;

                    case 5:
                         switch (cursor) {
                              case 0:
                                   // Resume play: the images are dropped and track 1 restarts.
                                   subImages = null;
                                   changeScene((byte) 3);
                                   cursor = 0;

                                   subCursor = 0;
                                   subState = 0;
                                   musicPlayer.playTrack(1);

                                   break;

                              case 1:
                                   switch (subAction) {
                                        case 0:
                                             // The first fire on row 1 opens the slot panel; the
                                             // next loads the slot under subCursor.
                                             subAction = 1;
                                             break;
                                        case 1:
                                             if (!slotUsed[subCursor]) {
                                                  addToast("\u65e0\u5b58\u6863");
                                                  break;
                                             } else {
                                                  subState = 0;
                                                  subAction = 0;
                                                  loadPending = true;
                                                  saveSlot = (byte) subCursor;
                                                  enterGame();
                                             }
                                             break;
                                   }
                                   break;

                              case 2:
                                   musicPlayer.setEnabled(!musicPlayer.enabled);
                                   break;

                              case 3:
                                   // Row 3 goes to the title menu and sets it to its state 6.
                                   changeScene((byte) 2);

                                   mainMenu.setState(6);
                                   break;

                              case 4: // 离开游戏
                                   resetToTitle();
                                   break;
                         }

                         break;
               }
          } else if (key0) { // 切换人物
               heroIndex--;

               heroIndex = heroIndex < 0 ? heroes.length - 1 : heroIndex;

          } else if (keySoftRight) {
               // In the item tab, a back press first undoes one step instead of closing.
               if (subState == 3 && itemMode != 0) {
                    itemMode = 0;

                    cursor = 0;
                    subCursor = 0;
                    selectedItem = null;
                    clearKeys();

                    return;
               }

               subState = 0;
               subAction = 0;
               cursor = 0;
               subCursor = 0;
               // Closing sets state directly instead of calling changeScene, so prevState is
               // untouched and the cursor and image resets are done here.
               state = 3;
               subImages = null;

               musicPlayer.playTrack(1);
          }

          clearKeys();
     }

     /**
      * Draws up to three rows from the usable list, each with icon, label and uses, plus the
      * description of the selected entry and a scroll bar. In steps 1 and 2 it adds the
      * use/discard and target panels.
      */
     public final void drawItemList(Graphics g) {

          g.drawImage(subImages[0], 120, 160, 3);
          Skill[] list;
          if ((list = getUsableItems()) == null) {
               return;
          }
          // 列表最多显示三项
          int begin = itemIndex > 2 ? itemIndex - 2 : 0;
          // Once itemIndex passes row 2, the window keeps it on the bottom row: itemIndex 5 shows
          // rows 3 to 5. With three or more entries begin is at most length - 3, so begin + 3
          // never passes the end.
          int end = list.length < 3 ? list.length : begin + 3;

          UiRenderer.drawPulseRect(g, 73, 93 + (itemIndex - begin) * 24,

               70, 20);

          for (int i = begin; i < end; i++) {
               Skill item = list[i];
               item.drawLabel(g, 108, 112 + (i - begin) * 24);

               item.drawIcon(g, 51, 94 + (i - begin) * 24);

               g.setColor(0xE6B664);
               g.drawString(new StringBuffer().append(item.uses).toString(), 162,

                    112 + (i - begin) * 24, 33);
          }

          list[itemIndex].drawDescription(g, 192);

          UiRenderer.drawProgressBar(g, 188, 97, 5, 62, itemIndex, list.length - 1);

          if (itemMode >= 1) {
               // The use/discard panel sits directly left of the target panel, which is 5 pixels
               // from the right edge.
               g.drawImage(subImages[1], 240 - subImages[1].getWidth() - subImages[4].getWidth() - 5,

                    186, 20);
               // Images 2 and 3 highlight use and discard; 5 and 6 highlight the two heroes.
               if (cursor == 0) {
                    g.drawImage(subImages[2], 118, 201,

                         20);

               } else {
                    g.drawImage(subImages[3], 119, 222,

                         20);

               }

               if (itemMode == 2) {
                    g.drawImage(subImages[4], 240 - subImages[4].getWidth() - 5,

                         186, 20);

                    if (subCursor == 0) {
                         g.drawImage(subImages[5], 186, 201,

                              20);

                    } else {
                         g.drawImage(subImages[6], 187, 222,

                              20);

                    }
               }
          }
     }

     /**
      * Makes two passes over the bag: it counts entries with type above 23, then fills an array of
      * that size in bag order. It returns null when there are none, so callers check before
      * indexing.
      */
     public final Skill[] getUsableItems() {
          int count = 0;
          for (int i = 0; i < bag.size(); i++) {
               Skill item;
               if ((item = (Skill) bag.elementAt(i)).type > 23) {
                    count++;

               }
          }

          if (count == 0) {
               return null;
          }

          Skill[] list = new Skill[count];
          for (int i = 0; i < bag.size(); i++) {
               Skill item;
               if ((item = (Skill) bag.elementAt(i)).type > 23) {

                    // Each match goes into the first empty slot, which keeps bag order.
                    for (int j = 0; j < list.length; j++) {

                         if (list[j] == null) {

                              list[j] = item;

                              break;
                         }
                    }
               }
          }
          return list;
     }

     /**
      * Same two-pass filter for types 24 to 33, but an empty result is a zero-length array, not
      * null.
      */
     public final Skill[] getQuestItems() {
          int count = 0;

          for (int i = 0; i < bag.size(); i++) {
               Skill item;
               if ((item = (Skill) bag.elementAt(i)).type >= 24 && item.type < 34) {
                    count++;
               }
          }

          Skill[] list = new Skill[count];
          for (int i = 0; i < bag.size(); i++) {
               Skill item;
               if ((item = (Skill) bag.elementAt(i)).type >= 24 && item.type < 34) {
                    for (int j = 0; j < list.length; j++) {
                         if (list[j] == null) {

                              list[j] = item;

                              break;
                         }
                    }
               }
          }
          return list;
     }

     /**
      * Loads the images for the current tab and subAction from "/ui/ui<tab>_<i>.png", or
      * "/ui/ui0_1_<i>.png" for the attributes page. Tab 2 borrows ui1_6 and ui1_7 from tab 1.
      * Array sizes must match the indices the draw code uses.
      */
     private void loadSubImages() {

          switch (subState) {
               case 0:
                    switch (subAction) {
                         case 0:
                              subImages = new Image[1];
                              for (int i = 0; i < subImages.length; i++) {
                                   subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + i + ".png");
                              }
                              break;
                         case 1:
                              subImages = new Image[3];
                              for (int i = 0; i < subImages.length; i++) {
                                   subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + subAction + "_" + i + ".png");
                              }
                              break;
                    }
                    break;
               case 1:
                    subImages = new Image[8];
                    for (int i = 0; i < subImages.length; i++) {
                         subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + i + ".png");
                    }
                    break;
               case 2:
                    subImages = new Image[3];
                    subImages[0] = UiRenderer.loadImage("/ui/ui" + subState + "_" + 0 + ".png");
                    subImages[1] = UiRenderer.loadImage("/ui/ui1_6.png");
                    subImages[2] = UiRenderer.loadImage("/ui/ui1_7.png");
                    break;
               case 3:
                    subImages = new Image[7];
                    for (int i = 0; i < subImages.length; i++) {
                         subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + i + ".png");
                    }
                    break;

               case 4:
                    subImages = new Image[1];

                    for (int i = 0; i < subImages.length; i++) {
                         subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + i + ".png");
                    }
                    break;

               case 5:
                    subImages = new Image[3];
                    for (int i = 0; i < subImages.length; i++) {
                         subImages[i] = UiRenderer.loadImage("/ui/ui" + subState + "_" + i + ".png");
                    }
                    break;
          }
     }

     /**
      * Right-anchored caption 1 belongs to the key that resumes; left caption 2 belongs to the key
      * that opens the exit prompt.
      */
     private void drawPausePrompt(Graphics g) {
          UiRenderer.drawWrappedText(g, softLabels[0], 3, 160);

          UiRenderer.drawHighlightedString(g, softLabels[2],

               0, 320, 36);
          UiRenderer.drawHighlightedString(g, softLabels[1],

               240, 320, 40);
     }

     /**
      * OK returns to the scene under the pause. Back moves to the exit prompt, which keeps
      * prevState.
      */
     private void updatePausePrompt() {
          if (keySoftLeft) {
               changeScene(prevState);
          } else if (keySoftRight) {
               changeScene((byte) 9);
          }

          clearKeys();
     }

     /**
      * OK ends the application through AppMid.exit. Back returns to the scene under the pause, not
      * to the pause itself.
      */
     private void updateExitPrompt() {
          if (keySoftLeft) {
               AppMid.exit();
          } else if (keySoftRight) {
               changeScene(prevState);
          }
          clearKeys();
     }

     private void drawExitPrompt(Graphics g) {
          UiRenderer.drawWrappedText(g, softLabels[3], 5, 160);
          UiRenderer.drawSoftKeys(g);
     }

     /**
      * Every scene drawn over the map needs map to be set.
      */
     private void drawMapBackground(Graphics g) {
          map.paintMap(g);

     }

     /**
      * Outside pause and scroll, keySoftRight opens the options scene and keySoftLeft the
      * sub-screen. Key 0 opens the return question, or pay index 5 when that has not been bought.
      * map.update runs unless a soft key switched scenes on this tick.
      */
     private void updatePlaying() {
          if (!paused && !scrolling) {
               if (keySoftRight) {
                    // Music is released and the float toast cut before play is left.
                    musicPlayer.release();
                    clearFloatText();

                    keySoftLeft = false;
                    keyFire = false;

                    changeScene((byte) 20);

                    clearKeys();

                    return;
               } else if (keySoftLeft) {
                    musicPlayer.release();
                    clearFloatText();
                    keySoftLeft = false;
                    keyFire = false;
                    changeScene((byte) 5);
                    loadSubImages();

                    clearKeys();

                    return;
               } else {

                    if (key0) {
                         if (returnTownBought) {
                              changeScene((byte) 15);
                         } else {
                              changeState((byte) 5);
                         }

                    }
               }
          }

          map.update();
     }

     /**
      * Fills the screen black and draws two text lines; updateGameOverPrompt returns to the title
      * on any key.
      */
     private void drawGameOver(Graphics g) {
          g.setColor(0x000000);
          g.fillRect(0, 0, 240, 320);

          UiRenderer.drawScrollableText(g,

               "\u6e38\u620f\u7ed3\u675f\uff01", GameData.lineChars,

               5, (320 / GameData.lineHeight) - 1, true);

          UiRenderer.drawScrollableText(g,

               "按任意键返回主菜单", 10,

               300, 1, false);
     }

     private void updateGameOverPrompt() {
          if (keyHeld) {
               resetToTitle();
               clearKeys();

          }
     }

     /**
      * Endless loop: one tick of logic, then repaint with serviceRepaints so paint finishes inside
      * the tick, then yielding until 90 ms have passed, about 11 ticks a second. A tick that runs
      * longer is not shortened; the next one starts at once.
      */
     public final void run() {
          while (true) {
               frameCount++;
               // frameCount wraps from past 10000 back to 0, so code comparing it must allow for
               // the jump.
               frameCount = frameCount > 10000 ? 0 : frameCount;
               frameStartMs = System.currentTimeMillis();
               updateCurrentScene();
               repaint();
               serviceRepaints();

               frameTimeMs = System.currentTimeMillis() - frameStartMs;
               while (frameTimeMs < 90L) {
                    frameTimeMs = System.currentTimeMillis() - frameStartMs;
                    Thread.yield();
               }
          }
     }

     /**
      * Draws a two-line box at the bottom of the screen and scrolls scrollText one line per fire
      * press, sliding each new line in. When scrollPos reaches scrollLimit the panel closes.
      */
     public final void drawScrollPanel(Graphics g) {

          int boxY = 310 - (GameData.lineHeight << 1);

          UiRenderer.drawDialogBox(g, 0, boxY, 240, 10 + (GameData.lineHeight << 1), false);

          if (keyFire && scrollDelay == 0) {
               keyFire = false;
               scrollPos++;

               if (scrollPos >= scrollLimit) {
                    scrolling = false;
                    scrollPos = 0;
                    scrollText = null;
                    return;
               }

               // Example with lineHeight 16: after a press, the text is drawn 14, 12 and so on
               // down to 0 pixels below its place over the next frames, because the delay drops by
               // 2 before use. Fire waits until it is 0.
               scrollDelay = GameData.lineHeight;
          }

          g.setClip(0, boxY + 5, 240, GameData.lineHeight << 1);

          UiRenderer.drawCenteredText(g, scrollText,

               GameData.lineChars, (boxY + 5) - scrollPos * GameData.lineHeight + (scrollDelay = (scrollDelay - 2) < 0 ? 0 : scrollDelay - 2));

          g.setClip(0, 0, 240, 320);

          // The banner is anchored bottom-right and rises half a pixel per tick with frameCount.
          g.drawImage(bannerImage, 240, 320 - (frameCount >> 1), 40);
     }

     /**
      * When no float toast is showing, takes the oldest queued text, sizes and centres it and sets
      * its timer to twice its length; nothing is drawn that frame. Otherwise it counts down and
      * draws the framed text near y 43.
      */
     private final void drawToastQueue(Graphics g) {
          if (floatTimer <= 0) {

               if (toastQueue.size() > 0) {
                    String text = (String) toastQueue.elementAt(0);

                    toastQueue.removeElementAt(0);

                    // Width is the text plus one character. Above 220 the frame is capped at 220;
                    // otherwise it uses the bare text width. Example: a text of 5 characters is
                    // shown for 10 ticks.
                    int pw, w = GameData.font.stringWidth(text) + GameData.font.stringWidth("你");
                    if (w > 220) {
                         pw = 220;
                    } else {
                         pw = GameData.font.stringWidth(text);
                    }

                    floatTextWidth = pw;
                    floatTextX = (240 - floatTextWidth) >> 1;
                    floatText = new ScrollText(text, floatTextX,

                         50, w, 0x1EA03C, instance);

                    floatTimer = text.length() << 1;
               }
               return;
          }

          g.setClip(0, 0, 240, 320);

          if (floatTimer > 0) {
               floatTimer--;
          }

          UiRenderer.drawNineSliceFrame(g, choiceImages,

               (240 - floatTextWidth) >> 1, 43, floatTextWidth,

               floatText.lineCount * GameData.lineHeight);

          floatText.paint(g);
          g.setClip(0, 0, 240, 320);
     }

     /**
      * Draws the popup text wrapped at lineChars - 5 characters. The line count is the length
      * divided by that limit, rounded up: with a limit of 10, 23 characters make 3 lines. Once the
      * timer reaches 1, the clip narrows by 60 pixels a frame, and the popup ends when the width
      * would fall below 0.
      */
     private final void drawPopup(Graphics g) {
          g.setClip(0, 0, 240, 320);

          int limit = GameData.lineChars - 5;
          int lineCount = popupText.length() % limit != 0

               ? popupText.length() / limit + 1

               : popupText.length() / limit;
          int height = lineCount * GameData.lineHeight;
          // Text top and frame top differ by 5 pixels: (320 - height + 120) >> 2 against (320 -
          // height + 100) >> 2.
          int top = (320 - height + 120) >> 2;

          if (popupTimer > 1) {
               popupTimer--;
          } else {
               popupWidth -= 60;
               if (popupWidth < 0) {
                    popupWidth = 0;
                    popupTimer = 0;
               }

          }

          int w;
          if (lineCount == 1) {
               w = GameData.font.stringWidth(popupLine.toString());
          } else {
               w = GameData.charWidth * limit;
          }

          UiRenderer.drawNineSliceFrame(g, choiceImages,

               (240 - w) >> 1, (320 - height + 100) >> 2, w,

               lineCount * GameData.lineHeight);
          g.setClip((240 - popupWidth) >> 1, top - 5, popupWidth,

               height + 8);

          UiRenderer.drawWrappedText(g,

               popupText.toString(), limit,

               top);

          g.setClip(0, 0, 240, 320);
     }

     /**
      * Only queues the text; drawToastQueue shows it after any earlier entries.
      */
     public static final void addToast(String text) {
          toastQueue.addElement(text);
     }

     /**
      * Drops every waiting entry and ends the one on screen.
      */
     public static final void clearToasts() {
          toastQueue.removeAllElements();
          floatTimer = 0;
     }

     /**
      * Draws the story panel; fire closes it and clears the keys. If it closes with map.lives at 2
      * and fewer than two buys, a payment prompt follows: pay index 0 when none has been bought,
      * else 1.
      */
     public final void drawPanelOverlay(Graphics g) {
          drawMessagePanel(g, panelTitle, panelText);
          if (panelShowArrow) {
               g.drawImage(UiRenderer.pressImage, 220 + (frameCount % 3), 300 + (frameCount % 3), 20);
          }
          if (keyFire) {
               panelTimer = -1;
               // The press is consumed, so OK (which also sets keySoftLeft) does not open the menu.
               clearKeys();
               if (map.lives == 2 && savedCount < 2) {
                    if (savedCount == 0) {
                         changeState((byte) 0);
                         return;
                    }
                    changeState((byte) 1);
               }
          }
     }

     /**
      * Raises the story panel. panelTimer 50 makes paint draw it over everything and stops scene
      * logic until fire. The text is clipped to two lines.
      */
     public static final void showPanel(String title, String body, boolean showArrow) {

          panelTitle = title;
          panelTimer = 50;
          panelShowArrow = showArrow;

          panelText = new ScrollText(body, 20, 275,

               200, 0x1EA03C, instance);

          panelText.setClipSize(panelText.clipWidth, 2 * GameData.lineHeight);
          panelText.mode = 1;
          clearKeys();
     }

     /**
      * Returns to the title: shows loading and drops heroes, map, bag contents and sub-screen
      * images. It resets the cursors and the float toast, then enters the menu in scene 2 with
      * track 0.
      */
     private final void resetToTitle() {
          repaint();
          LoadingScreen.getInstance().setLoading(true);

          heroes = new Hero[2];
          map = null;
          slotUsed = new boolean[2];
          cursor = 0;
          subCursor = 0;
          bag.removeAllElements();

          subImages = null;
          System.gc();
          clearFloatText();
          mainMenu.enterMenu();

          changeScene((byte) 2);

          musicPlayer.playTrack(0);

     }

     /**
      * Ends only the toast on screen; queued texts remain.
      */
     public static final void clearFloatText() {
          floatTimer = 0;
     }

     /**
      * Sets the slot before saveGame reads it, asks the map to save, then rereads both headers so
      * the panel shows the new save.
      */
     public final void selectSaveSlot(byte slot) {
          saveSlot = slot;
          saveGame();
          map.saveGame();
          refreshSlots();

     }

     /**
      * True if store "fs0" or "fs1" holds any record. Stores are opened with create set to true,
      * so a missing store is created empty; any exception gives false.
      */
     public final boolean hasSaveData() {
          RecordStore rs;
          try {
               rs = RecordStore.openRecordStore("fs" + 0, true);
               int saveCount = rs.getNumRecords();

               rs.closeRecordStore();
               if (saveCount > 0) {
                    return true;
               }

               rs = RecordStore.openRecordStore("fs" + 1, true);
               saveCount = rs.getNumRecords();

               rs.closeRecordStore();

               if (saveCount > 0) {
                    return true;
               }
          } catch (Exception ex) {
               System.out.println(ex);
          }
          return false;
     }

     /**
      * Checks one slot, 0 or 1. Any other value, an empty store or an exception gives false.
      */
     public final boolean hasSaveSlot(byte slot) {
          RecordStore rs;

          try {
               switch (slot) {

                    case 0:
                         rs = RecordStore.openRecordStore("fs" + 0, true);
                         int saveCount = rs.getNumRecords();

                         rs.closeRecordStore();

                         if (saveCount > 0) {
                              return true;
                         }

                         break;
                    case 1:
                         rs = RecordStore.openRecordStore("fs" + 1, true);
                         saveCount = rs.getNumRecords();

                         rs.closeRecordStore();
                         if (saveCount > 0) {
                              return true;
                         }
                         break;
               }
          } catch (Exception ex) {
               System.out.println(ex);

          }
          return false;

     }

     /**
      * Formats the current time in the given zone as month/day hour:minute. The minute is padded
      * to two digits and the hour is not, for example "3/7 9:05".
      */
     private String formatTime(TimeZone timezone) {
          Calendar calendar = Calendar.getInstance(); // 日历类
          calendar.setTimeZone(timezone);

          int month = calendar.get(Calendar.MONTH) + 1;
          int day = calendar.get(Calendar.DAY_OF_MONTH);
          int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
          int minute = calendar.get(Calendar.MINUTE);
          if (minute < 10) {
               return new StringBuffer(

                    String.valueOf(month)).append("/").append(day).append(" ").append(hourOfDay).append(":0").append(minute).toString();
          } else {

               return new StringBuffer(

                    String.valueOf(month)).append("/").append(day).append(" ").append(hourOfDay).append(":").append(minute).toString();
          }
     }

     /**
      * Writes one record to store "fs" + saveSlot: map id, the two hero levels, the save time, the
      * bag size, then three bytes per item (type, upgradeLevel, uses). Each number is one byte, so
      * values outside -128..127 do not round-trip. Errors are printed and the save is skipped.
      */
     private void saveGame() {
          RecordStore rs;
          Skill tempItem;
          DataOutputStream dataOutputStream;
          ByteArrayOutputStream outputStream;
          byte[] data;

          TimeZone.getTimeZone("GMT+8");

          // The time text is first stored in the slot's field so the panel can show it, then
          // written into the record.
          if (saveSlot == 0) {
               slotTimeA = formatTime(TimeZone.getTimeZone("GMT+8"));
          } else {
               slotTimeB = formatTime(TimeZone.getTimeZone("GMT+8"));
          }

          try {

               rs = RecordStore.openRecordStore("fs" + saveSlot, true);
               outputStream = new ByteArrayOutputStream();
               dataOutputStream = new DataOutputStream(outputStream);
               dataOutputStream.writeByte(map.mapId);
               dataOutputStream.writeByte(heroes[0].level);
               dataOutputStream.writeByte(heroes[1].level);

               if (saveSlot == 0) {
                    dataOutputStream.writeUTF(slotTimeA);
               } else {
                    dataOutputStream.writeUTF(slotTimeB);
               }

               int bagSize = bag.size();
               dataOutputStream.writeByte(bagSize);
               for (int i = 0; i < bagSize; i++) {
                    tempItem = (Skill) bag.elementAt(i);
                    dataOutputStream.writeByte(tempItem.type);
                    dataOutputStream.writeByte(tempItem.upgradeLevel);
                    dataOutputStream.writeByte(tempItem.uses);

               }

               data = outputStream.toByteArray();

               // The store holds a single record: it is added as id 1 the first time and
               // overwritten afterwards.
               if (rs.getNumRecords() == 0) {// first record
                    rs.addRecord(data, 0, data.length);
               } else {

                    rs.setRecord(1, data, 0, data.length);
               }
               outputStream.close();
               dataOutputStream.close();
               rs.closeRecordStore();
          } catch (Exception e) {

               System.out.println("save main rms error");
          }

     }

     /**
      * Runs only when a slot is being loaded. It skips the header fields written by saveGame and
      * rebuilds items from the remaining bytes, appending them to the bag that enterGame has just
      * emptied.
      */
     private void loadGame(boolean isLoadGame) {

          if (!isLoadGame) {
               return;
          }

          RecordStore rs;
          byte[] data;
          ByteArrayInputStream inputStream;
          DataInputStream dataInputStream;
          Skill tempItem;
          int bagSize;
          byte id;

          try {
               rs = RecordStore.openRecordStore("fs" + saveSlot, true);

               // An empty store leaves the bag empty.
               if (rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    return;
               }

               data = rs.getRecord(1);

               inputStream = new ByteArrayInputStream(data);

               dataInputStream = new DataInputStream(inputStream);
               // Map id, the two levels and the time are read only to skip past them.
               dataInputStream.readByte();

               dataInputStream.readByte();
               dataInputStream.readByte();

               dataInputStream.readUTF();

               bagSize = dataInputStream.readByte();
               for (int i = 0; i < bagSize; i++) {
                    id = dataInputStream.readByte();
                    // Each item is rebuilt from its type with the equipment icons, then gets its
                    // saved level and uses.
                    tempItem = new Skill(id, equipIcons);
                    tempItem.upgradeLevel = dataInputStream.readByte();

                    tempItem.uses = dataInputStream.readByte();

                    bag.addElement(tempItem);

               }

               inputStream.close();
               dataInputStream.close();
               rs.closeRecordStore();

          } catch (Exception e) {

               // On error, the items read so far stay in the bag.
               System.out.println("load main rms error!");
          }

     }

     /**
      * Writes savedCount and the four purchase flags to store "sms" as one record, in the order
      * loadSettings reads them.
      */
     private void saveSettings() {
          RecordStore rs;
          DataOutputStream dataOutputStream;
          ByteArrayOutputStream outputStream;
          byte[] data;

          try {
               rs = RecordStore.openRecordStore("sms", true);
               outputStream = new ByteArrayOutputStream();
               dataOutputStream = new DataOutputStream(outputStream);
               dataOutputStream.writeByte(savedCount);
               dataOutputStream.writeBoolean(doubleExpBought);
               dataOutputStream.writeBoolean(returnTownBought);
               dataOutputStream.writeBoolean(noEncounterUnlocked);
               dataOutputStream.writeBoolean(noEncounterOn);

               data = outputStream.toByteArray();

               if (rs.getNumRecords() == 0) {// first record
                    rs.addRecord(data, 0, data.length);
               } else {

                    rs.setRecord(1, data, 0, data.length);
               }
               outputStream.close();
               dataOutputStream.close();
               rs.closeRecordStore();

          } catch (Exception e) {

               System.out.println("save main rms error");
          }

     }

     /**
      * Reads the purchase record back in the same order; with no record, the static defaults stay.
      */
     private void loadSettings() {
          RecordStore rs;
          byte[] data;
          ByteArrayInputStream inputStream;
          DataInputStream dataInputStream;

          try {
               rs = RecordStore.openRecordStore("sms", true);
               if (rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    return;
               }

               data = rs.getRecord(1);

               inputStream = new ByteArrayInputStream(data);

               dataInputStream = new DataInputStream(inputStream);

               savedCount = dataInputStream.readByte();
               doubleExpBought = dataInputStream.readBoolean();
               returnTownBought = dataInputStream.readBoolean();
               noEncounterUnlocked = dataInputStream.readBoolean();
               noEncounterOn = dataInputStream.readBoolean();

               inputStream.close();
               dataInputStream.close();
               rs.closeRecordStore();

          } catch (Exception e) {

               System.out.println("load main rms error!");
          }

     }

     /**
      * Reads only the header of one slot into the panel fields. Returns false when the store holds
      * no record.
      */
     public final boolean loadSlot(int slot) {
          RecordStore rs;
          byte[] data;
          ByteArrayInputStream inputStream;
          DataInputStream dataInputStream;

          try {
               rs = RecordStore.openRecordStore("fs" + slot, true);
               if (rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    return false;
               }

               data = rs.getRecord(1);

               inputStream = new ByteArrayInputStream(data);

               dataInputStream = new DataInputStream(inputStream);

               // Reads only the header for the slot screen: slotMapIds[slot] is the map id, and
               // slotLevels[2*slot] and [2*slot+1] are the two heroes' levels, so slot 1 uses
               // indices 2 and 3.
               slotMapIds[slot] = dataInputStream.readByte();
               slotLevels[slot * 2] = dataInputStream.readByte();
               slotLevels[(slot * 2) + 1] = dataInputStream.readByte();

              
               if (slot == 0) {
                    slotTimeA = dataInputStream.readUTF();
               } else {
                    slotTimeB = dataInputStream.readUTF();
               }

               inputStream.close();
               dataInputStream.close();
               rs.closeRecordStore();
          } catch (Exception e) {

               System.out.println("load main rms error!");
          }
          return true;
     }

     /**
      * Refreshes slotUsed and the header fields for both slots.
      */
     public final void refreshSlots() {
          int i = 0;

          while (i < 2) {
               slotUsed[i] = loadSlot(i);

               i++;
          }

     }

     /**
      * Records prevState unless needsSaveState says otherwise, sets the scene, then does the setup
      * the new scene needs. That means images for 5, prompt text for 19 and result text for 23,
      * plus cleanup and music for 3 and 4. Scene 7 releases the music, and the other listed scenes
      * restart the current track.
      */
     public final void changeScene(byte state) {
          if (needsSaveState(state)) {
               prevState = this.state;
          }
          this.state = state;

          if (state == 5) {
               loadSubImages();
          } else if (state == 19) {
               panelText = new ScrollText("人物升级，是否现在升级技能？", 45,

                    125, 150, 0xE6B664, this);
          } else if (state == 23) {
               messageBox = new ScrollText(GameData.payResults[payIndex], 40, 40, 160, 0xE6B664, this);

          } else if (state == 3 || state == 4) {

               itemShop = null;
               battleScreen = null;
               // Play and game over always start with both cursors at 0.
               cursor = subCursor = 0;
               // prevState now holds the scene just left. Coming back from the NPC menu, the shop
               // or the mission list keeps the music running instead of restarting it.
               if (prevState == 12 || prevState == 10

                    || prevState == 13) {
               } else {
                    musicPlayer.playTrack(musicPlayer.currentTrack);
               }

          } else if (state == 7) {
               // Pausing releases the music player.
               musicPlayer.release();
          } else if (state == 10 || state == 11 || state == 2

               || state == 13 || state == 12 || state == 14

               || state == 18) {

               musicPlayer.playTrack(musicPlayer.currentTrack);
          }

     }
}
