/*
 * Drives the running game through JUnit by stepping frames and pressing keys, to check random
 * encounters, a boss fight, the battle commands, poison, sleep and buffs, auto battle, fleeing,
 * winning and losing. The tests run in name order and share one game, so each begins with play(),
 * which wins a battle left open or starts a new game when the last test left play. Small helpers
 * build on one another: goTo and hop move the heroes between maps through exit tiles, fight walks
 * on map 1 until an encounter starts, command and key drive the battle menus, and played,
 * monstersPlayed and watch collect the damage numbers shown, so changes in hp can be checked
 * against them. Tests that change global flags or the SMS answer put them back, in a finally block
 * or in the @After method.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Encounters and boss fights, the battle commands and turns, and how a battle ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

     /**
      * Runs after every test. It restores answer 12, under which the revive payment in h_ fails,
      * so the 11 that i_ sets does not reach the next test.
      */
     @After
     public void unpaid() {
          SmsSender.answerForTests(12);
     }

     /** One frame; fails when the game loop has stopped. */
     static void step() {
          // frameCount is compared before and after one frame; if it did not move, every waiting
          // loop below would just spin, so this fails at once instead.
          int f = GameCanvas.frameCount;
          frames(1);
          if (GameCanvas.frameCount == f) {
               throw new AssertionError("the game loop stopped");
          }
     }

     /** In play with healed heroes; a new game when the last test left play. */
     static Hero[] play() {
          // A battle still in phase 1 is won first, so the heroes can go on from where the last
          // test stopped without a new game.
          if (GameCanvas.state == 11 && game.battleScreen.phase == 1) {
               win(game.battleScreen);
          }
          // Scene 3 with a loaded map is play; anything else, such as game over or the title,
          // needs a new game.
          if (GameCanvas.state != 3 || game.map == null) {
               newGame();
          }
          Hero[] h = game.map.heroes;
          // Heals both heroes and clears both buff slots, so poison, sleep or a buff from an
          // earlier test cannot change this one.
          for (int i = 0; i < 2; i++) {
               h[i].hp = h[i].maxHp;
               h[i].mp = h[i].maxMp;
               h[i].buffs[0] = h[i].buffs[1] = null;
          }
          return h;
     }

     /** Walks up and down x 160 between y 88 and 200 with the arrow keys, n steps at most, while in play. */
     static void walk(int n) {
          Hero h = game.map.heroes[0];
          // Moves the leader to x 160 with y clamped into 88..200; for example y 60 gives
          // walkTo(160, 88).
          walkTo(160, Math.max(88, Math.min(200, h.y)));
          int key = DOWN;
          // The loop stops as soon as the scene leaves 3, which is how a random battle ends the
          // walk early.
          for (int i = 0; i < n && GameCanvas.state == 3; i++) {
               // The key only turns at the ends: at y 200 or below it becomes UP, at 88 or above
               // DOWN; in between the last key is kept.
               if (h.y >= 200 || h.y <= 88) {
                    key = h.y >= 200 ? UP : DOWN;
               }
               // Press, one frame, release, so each pass moves the leader for exactly one held
               // frame.
               game.keyPressed(key);
               step();
               game.keyReleased(key);
          }
          frames(2);
     }

     /** Setup: puts the leader on the current map's exit to target, so the game loads that map. */
     static void hop(int target) {
          // Column 0 of an exit is the event value on the tile, column 1 the map it leads to; when
          // several exits lead to target, the last one wins.
          int tile = -1;
          int[][] exits = Hero.mapEvents[game.map.mapId];
          for (int i = 0; i < exits.length; i++) {
               if (exits[i][1] == target) {
                    tile = exits[i][0];
               }
          }
          // eventTiles is private, so it is read through the harness's field helper.
          byte[][] ev = (byte[][]) field(game.map, "eventTiles");
          for (int r = 0; r < ev.length; r++) {
               for (int c = 0; c < ev[r].length; c++) {
                    if (ev[r][c] == tile) {
                         Hero h = game.map.heroes[0];
                         // Puts the leader on the middle of the cell: column 3, for example, gives
                         // x 3 * 16 + 8 = 56.
                         h.x = c * 16 + 8;
                         h.y = r * 16 + 8;
                         // Allows up to 100 frames for the map change before waiting for loading
                         // to finish and checking the new map id.
                         for (int i = 0; i < 100 && game.map.mapId != target; i++) {
                              step();
                         }
                         loaded();
                         assertEquals(target, game.map.mapId);
                         return;
                    }
               }
          }
          throw new AssertionError("no exit to " + target);
     }

     /** Setup: hops along the shortest chain of exits to map target. */
     static void goTo(int target) {
          // A breadth-first search that starts at target and follows exits backwards, so from[n]
          // becomes the next map on n's shortest route to target. from[target] = target marks it
          // as visited. Example: if map 3 leads to 2 and map 2 leads to 1, a search for target 1
          // sets from[2] = 1 and from[3] = 2, so from map 3 the loop hops to 2, then to 1.
          while (game.map.mapId != target) {
               int[] from = new int[32];
               java.util.Arrays.fill(from, -1);
               java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
               queue.add(target);
               from[target] = target;
               while (!queue.isEmpty()) {
                    int m = queue.poll();
                    for (int n = 0; n < 32; n++) {
                         for (int[] exit : Hero.mapEvents[n]) {
                              if (exit[1] == m && from[n] < 0) {
                                   from[n] = m;
                                   queue.add(n);
                              }
                         }
                    }
               }
               // After each hop the search runs again from the new map until the current map is
               // target.
               hop(from[game.map.mapId]);
          }
     }

     /** Walks on the field map until a random battle starts; waits for the heroes' first turn. */
     static BattleScreen fight() {
          // Map 1 is used because the village, map 0, has no encounters (see c_).
          goTo(1);
          walk(60);
          assertEquals("a random battle", 11, GameCanvas.state);
          return heroTurn(game.battleScreen);
     }

     static BattleScreen heroTurn(BattleScreen b) {
          // Waits up to 400 frames for phase 1, the heroes' side, command state 0, no message on
          // screen and no victory yet; the assert afterwards checks only the first three.
          for (int i = 0; i < 400 && !(b.phase == 1 && !b.enemyTurn && b.turnState == 0 && b.messageTimer == 0
               && !b.isVictory()); i++) {
               step();
          }
          assertTrue("the heroes' turn", b.phase == 1 && !b.enemyTurn && b.turnState == 0);
          return b;
     }

     /** Presses a key once the battle shows no message. */
     static void key(BattleScreen b, int key) {
          // Waits at most 40 frames for the message to go, then presses anyway.
          for (int i = 0; i < 40 && b.messageTimer > 0; i++) {
               step();
          }
          press(key);
     }

     /** Lets the battle run until it leaves scene 11 or phase 1, at most n frames. */
     static void runBattle(BattleScreen b, int n) {
          // Phase 2 is the results screen (see win), so leaving phase 1 or scene 11 ends the wait.
          for (int i = 0; i < n && GameCanvas.state == 11 && b.phase == 1; i++) {
               step();
          }
     }

     /** Weakens the monsters, lets auto battle (key 0) win, and leaves the results with a key. */
     static void win(BattleScreen b) {
          // One hp each means any hit finishes a monster.
          for (int i = 0; i < b.monsters.length; i++) {
               b.monsters[i].hp = 1;
          }
          // Key 0 switches auto battle, so it is pressed only while auto battle is off; pressing
          // it while on would turn it off (see e_).
          if (!b.autoBattleOn) {
               key(heroTurn(b), NUM0);
          }
          runBattle(b, 1500);
          assertEquals(2, b.phase);
          // FIRE pages through the results until the game leaves scene 11; scene 19 is the
          // level-up prompt (see j_), which BACK closes.
          for (int i = 0; i < 200 && GameCanvas.state == 11; i++) {
               press(FIRE);
          }
          if (GameCanvas.state == 19) {
               press(BACK);
          }
     }

     /** Opens the active hero's command bar and picks c: 0 attack, 1 skill, 2 item, 3 flee. */
     static void command(BattleScreen b, int c) {
          // FIRE opens the command bar and RIGHT moves the cursor until it reaches c; in a_ a LEFT
          // press from attack lands on 3, so the bar wraps around.
          key(b, FIRE);
          while (b.menuCursor != c) {
               key(b, RIGHT);
          }
          key(b, FIRE);
          frames(2);
     }

     /** Waits until the heroes' action has played; returns the damage numbers it showed (-1 a miss). */
     static java.util.List<Integer> played(BattleScreen b) {
          return watch(b, false);
     }

     /** Waits for the monsters' turn and until it is over; returns the damage numbers shown. */
     static java.util.List<Integer> monstersPlayed(BattleScreen b) {
          for (int i = 0; i < 400 && !b.enemyTurn; i++) {
               step();
          }
          assertTrue("the monsters' turn", b.enemyTurn);
          return watch(b, true);
     }

     static java.util.List<Integer> watch(BattleScreen b, boolean enemy) {
          java.util.List<Object> seen = new java.util.ArrayList<Object>();
          java.util.List<Integer> values = new java.util.ArrayList<Integer>();
          // more counts down frames after the action is over, so the window closes only three
          // frames after the battle stops acting, which catches numbers that appear late.
          int more = 3;
          for (int i = 0; i < 400 && more > 0; i++) {
               // For the monsters the action lasts while enemyTurn is set; for the heroes, while
               // turnState is 4 or a message is on screen.
               boolean on = GameCanvas.state == 11 && (enemy ? b.enemyTurn : b.turnState == 4 || b.messageTimer > 0);
               more = on ? 3 : more - 1;
               // The effects list is copied each frame and each DamageNumber is recorded once,
               // however many frames it stays on screen.
               Object[] now = b.effects.toArray();
               for (int k = 0; k < now.length; k++) {
                    if (!seen.contains(now[k])) {
                         seen.add(now[k]);
                         values.add(((DamageNumber) now[k]).value);
                    }
               }
               step();
          }
          return values;
     }

     /**
      * Only positive numbers are added, so a miss (-1) counts for nothing: [12, -1, 7] gives 19.
      */
     static int hits(java.util.List<Integer> values) {
          int sum = 0;
          for (int v : values) {
               sum += v > 0 ? v : 0;
          }
          return sum;
     }

     static int monsterHp(BattleScreen b) {
          int sum = 0;
          for (int i = 0; i < b.monsters.length; i++) {
               sum += b.monsters[i].hp;
          }
          return sum;
     }

     @Test
     public void c_randomBattlesOnTheFieldNotInTheVillage() {
          Hero[] h = play();
          // Map 0 is the village; 40 steps there must leave the game in scene 3.
          goTo(0);
          walk(40);
          assertEquals("no battle in the village", 3, GameCanvas.state);
          walkTo(160, 176);
          // Walking to x 0 at y 176 takes the village exit.
          walkTo(0, 176);
          assertEquals("the village exit leads to map 1", 1, game.map.mapId);
          walk(60);
          assertEquals(11, GameCanvas.state);
          BattleScreen b = game.battleScreen;
          assertNotNull(b);
          // Track 2 plays in random battles; the boss fight in a_ expects track 3.
          assertEquals(2, MusicPlayer.getInstance().currentTrack);
          assertTrue(b.monsters.length >= 1 && b.monsters.length <= 3);
          for (int i = 0; i < b.monsters.length; i++) {
               assertTrue("map 1 has kinds 0 and 1", b.monsters[i].kind == 0 || b.monsters[i].kind == 1);
          }
          win(b);
          assertEquals(3, GameCanvas.state);
          assertTrue(h[0].exp > 0);
     }

     @Test
     public void b_noEncounterOnlyWhenBoughtAndOn() {
          play();
          // Both flags must be set for battles to stop; the finally block clears them so later
          // tests still meet battles.
          GameCanvas.noEncounterUnlocked = true;
          GameCanvas.noEncounterOn = true;
          try {
               goTo(1);
               walk(80);
               assertEquals("no battle while bought and on", 3, GameCanvas.state);
               GameCanvas.noEncounterOn = false;
               walk(60);
               assertEquals("battles again once turned off", 11, GameCanvas.state);
          } finally {
               GameCanvas.noEncounterUnlocked = false;
               GameCanvas.noEncounterOn = false;
          }
          // Wins the battle started by the second walk.
          win(game.battleScreen);
     }

     @Test
     public void a_bossFightOnTile15RefusesRetreat() {
          play();
          game.map.lives = 1;
          goTo(6);
          Hero h = game.map.heroes[0];
          // Starts below the boss tile, so walking up to y 120 crosses tile 15.
          h.x = 168;
          h.y = 168;
          frames(2);
          walkTo(168, 120);
          assertEquals("tile 15 starts the boss fight", 11, GameCanvas.state);
          BattleScreen b = game.battleScreen;
          assertEquals(1, b.monsters.length);
          assertEquals(17, b.monsters[0].kind);
          assertTrue(b.noRetreat);
          assertEquals(3, MusicPlayer.getInstance().currentTrack);
          // findMonsterKind gives -1 once the boss has been taken off the map.
          assertEquals("the boss left the map", -1, game.map.findMonsterKind());
          heroTurn(b);
          key(b, FIRE);
          // From attack, LEFT moves to flee, entry 3.
          key(b, LEFT);
          assertEquals(3, b.menuCursor);
          key(b, FIRE);
          // With noRetreat the flee command only shows this message, and the battle stays on the
          // command bar, state 1.
          assertEquals("此战不可退缩！", b.message);
          assertEquals(1, b.turnState);
          key(b, BACK);
          win(b);
          assertEquals(3, GameCanvas.state);
          // Crossing the tile again must leave the game in play.
          walkTo(168, 168);
          walkTo(168, 120);
          assertEquals("no second boss fight", 3, GameCanvas.state);
     }

     @Test
     public void d_attackSkillItemAndMonsterTurn() {
          Hero[] h = play();
          // Makes sure the bag holds item 24 with exactly two uses, so one use spent can be
          // checked.
          Skill potion = game.findItem(24);
          if (potion == null) {
               potion = new Skill(24, game.equipIcons);
               game.bag.addElement(potion);
          }
          potion.uses = 2;
          BattleScreen b = fight();
          for (int i = 0; i < b.monsters.length; i++) {
               // 900 hp keeps every monster alive through the test's own hits.
               b.monsters[i].hp = b.monsters[i].maxHp = 900;
          }
          assertEquals(0, b.activeHero);
          command(b, 0);
          assertEquals("attack asks for a target", 3, b.turnState);
          int hp = monsterHp(b);
          key(b, FIRE);
          java.util.List<Integer> shown = played(b);
          assertFalse("a damage number or a miss", shown.isEmpty());
          // The monsters lose exactly what the positive numbers show; a miss shows -1 and takes
          // nothing.
          assertEquals(hp - hits(shown), monsterHp(b));

          heroTurn(b);
          assertEquals(1, b.activeHero);
          // Leaves a gap of power + 5, so a potion healing power hp ends at maxHp - 5 with no cap
          // reached.
          h[0].hp = h[0].maxHp - potion.power - 5;
          command(b, 2);
          while (b.bagItems[b.selectedIndex] != potion) {
               key(b, DOWN);
          }
          key(b, FIRE);
          assertEquals(3, b.turnState);
          // The potion targets hero 0 first.
          assertEquals(0, b.selectedIndex);
          key(b, FIRE);
          played(b);
          assertEquals(h[0].maxHp - 5, h[0].hp);
          assertEquals("one use spent", 1, potion.uses);

          int heroHp = h[0].hp + h[1].hp;
          shown = monstersPlayed(b);
          assertFalse("the monsters acted", shown.isEmpty());
          assertEquals(heroHp - hits(shown), h[0].hp + h[1].hp);

          heroTurn(b);
          assertEquals(0, b.activeHero);
          command(b, 1);
          // The skill list opens on entry 1.
          assertEquals(1, b.selectedIndex);
          // 2 MP is below the 3 MP the skill costs, so the message appears and the list stays
          // open, state 2.
          h[0].mp = 2;
          key(b, FIRE);
          assertEquals("魔法值不足", b.message);
          assertEquals(2, b.turnState);
          h[0].mp = 11;
          key(b, FIRE);
          assertEquals(3, b.turnState);
          hp = monsterHp(b);
          key(b, FIRE);
          shown = played(b);
          // mpCost(2, 1) = 3 + 3 * 0 / 5 = 3, so 11 MP leaves 8.
          assertEquals("skill 2 costs 3 MP", 8, h[0].mp);
          assertEquals(hp - hits(shown), monsterHp(b));
          win(b);
     }

     /** With one monster: attack after a cancelled ally skill, an area skill at level 3, an ally skill on hero 1. */
     @Test
     public void g_skillsAimAtAlliesOrEveryMonsterInAOneMonsterBattle() {
          Hero[] h = play();
          h[0].skillLevels[2] = h[0].skillLevels[3] = 1;
          h[0].skillLevels[4] = 3;
          BattleScreen b = fight();
          // Cuts the battle down to its first monster to test aiming when only one is left.
          b.monsters = new Monster[] { b.monsters[0] };
          Monster m = b.monsters[0];
          m.hp = m.maxHp = 900;
          h[0].mp = 50;
          command(b, 1);
          key(b, DOWN);
          key(b, FIRE);
          assertEquals("skill 5 aims at an ally", 2, b.targetType);
          key(b, BACK);
          assertEquals(1, b.turnState);
          key(b, LEFT);
          key(b, FIRE);
          assertEquals("attack asks for a target", 3, b.turnState);
          key(b, RIGHT);
          step();
          // With one monster, RIGHT has nowhere to go and index 0 stays selected.
          assertEquals("the only monster stays the target", 0, b.selectedIndex);
          key(b, BACK);
          key(b, RIGHT);
          key(b, FIRE);
          key(b, DOWN);
          key(b, DOWN);
          key(b, DOWN);
          key(b, FIRE);
          // Skill 19 is type 4; targetCount gives 3 actors from level 3, one on each monster slot.
          assertEquals("skill 19 at level 3 reaches every monster", 4, b.targetType);
          key(b, FIRE);
          played(b);
          // Effect kind 1 is sleep, as Monster.startTurn handles it.
          assertEquals("and puts the one monster to sleep", 1, m.effects[1].kind);

          heroTurn(b);
          assertEquals(1, b.activeHero);
          command(b, 1);
          key(b, FIRE);
          // Skill 9 is type 3, aimed at allies; DOWN moves from hero 0 to hero 1.
          assertEquals("skill 9 aims at an ally", 3, b.targetType);
          key(b, DOWN);
          assertEquals(1, b.selectedIndex);
          paintNow();
          key(b, FIRE);
          played(b);
          win(b);
     }

     @Test
     public void e_autoBattleWithKey0ThenFlee() {
          Hero[] h = play();
          int exp = h[0].exp;
          BattleScreen b = fight();
          for (int i = 0; i < b.monsters.length; i++) {
               b.monsters[i].hp = b.monsters[i].maxHp = 900;
          }
          command(b, 1);
          key(b, FIRE);
          assertEquals("a skill asks for a target", 3, b.turnState);
          // Key 0 works during target selection too and starts auto battle.
          key(b, NUM0);
          assertTrue(b.autoBattleOn);
          for (int i = 0; i < 400 && !b.enemyTurn; i++) {
               step();
          }
          assertTrue("both heroes acted without keys", b.enemyTurn);
          assertEquals(0, h[0].actionCool);
          assertEquals(0, h[1].actionCool);
          // Key 0 pressed during the monsters' turn ends auto battle; it is retried while the turn
          // lasts.
          for (int i = 0; i < 40 && b.enemyTurn && b.autoBattleOn; i++) {
               key(b, NUM0);
          }
          assertFalse("0 in the monsters' turn ends auto battle", b.autoBattleOn);
          heroTurn(b);
          frames(20);
          assertEquals("the heroes wait for keys again", 0, b.turnState);
          // Fleeing can fail, so up to 20 turns are tried, each waiting for the heroes' turn and
          // choosing flee.
          for (int i = 0; i < 20 && GameCanvas.state == 11; i++) {
               heroTurn(b);
               command(b, 3);
               played(b);
          }
          assertEquals("fled", 3, GameCanvas.state);
          assertNull(game.battleScreen);
          assertEquals("no exp for fleeing", exp, h[0].exp);
     }

     @Test
     public void f_poisonSleepAndBuff() {
          Hero[] h = play();
          h[0].skillLevels[2] = 1;
          h[1].skillLevels[2] = 1;
          // Item 32 cures poison, as checked at the end.
          game.bag.addElement(new Skill(32, game.equipIcons));
          game.bag.addElement(new Skill(33, game.equipIcons));
          BattleScreen b = fight();
          for (int i = 0; i < b.monsters.length; i++) {
               b.monsters[i].hp = b.monsters[i].maxHp = 900;
               // Plain attacks only, so no monster skill replaces the heroes' poison and sleep.
               b.monsters[i].skillIds = new int[0];
          }
          // A monster's plain attack takes hero defense off the damage and never does less than 1,
          // so defense 300 keeps each hit at 1, which tells it apart from the poison's 7.
          for (int i = 0; i < 2; i++) {
               h[i].defense = 300;
          }
          // Built the way Monster.act builds its poison (7 hp a turn) and sleep; the turn count
          // falls by one each monster turn, as the later check of 2 shows.
          h[0].buffs[1] = new StatusEffect(3, 7, 0, 0);
          h[1].buffs[1] = new StatusEffect(3, 0, 1, 0);
          int attack = h[0].attack;
          command(b, 1);
          key(b, DOWN);
          // Entry 2 in the list is the buff, which puts kind 2 in slot 0.
          assertEquals(2, b.selectedIndex);
          key(b, FIRE);
          assertEquals("the buff asks for an ally", 3, b.turnState);
          key(b, FIRE);
          played(b);
          assertEquals(2, h[0].buffs[0].kind);

          heroTurn(b);
          command(b, 1);
          key(b, DOWN);
          key(b, FIRE);
          Monster m = b.monsters[b.selectedIndex];
          key(b, FIRE);
          played(b);
          assertEquals("skill 20 poisons", 0, m.effects[1].kind);
          java.util.List<Integer> shown = monstersPlayed(b);
          // The monster started at 900 hp.
          assertTrue("poison hurts the monster", m.hp <= 810);
          assertTrue("and the hero", shown.contains(7));
          assertEquals(2, h[0].buffs[1].turns);
          assertTrue("the buff raises attack", h[0].attack > attack);
          // A monster's hit wakes a sleeper; otherwise sleep costs hero 1 the turn.
          boolean asleep = h[1].buffs[1] != null;
          assertTrue("sleep costs hero 1 the turn", asleep ? h[1].actionCool < 1000 : h[1].actionCool == 1000);

          heroTurn(b);
          if (asleep) {
               // UP selects hero 1, who has already acted while asleep, so FIRE only shows the
               // message; DOWN goes back to hero 0.
               key(b, UP);
               assertEquals(1, b.activeHero);
               key(b, FIRE);
               assertEquals("已经完成行动~", b.message);
               key(b, DOWN);
          }
          assertEquals(0, b.activeHero);
          command(b, 2);
          while (b.bagItems[b.selectedIndex].type != 32) {
               key(b, DOWN);
          }
          key(b, FIRE);
          // Hero 1 is not poisoned, so the cure is refused; UP goes back to hero 0.
          key(b, DOWN);
          assertEquals(1, b.selectedIndex);
          key(b, FIRE);
          assertEquals("没有中毒！", b.message);
          key(b, UP);
          key(b, FIRE);
          played(b);
          assertNull("item 32 cures poison", h[0].buffs[1]);
          assertEquals(asleep, h[1].buffs[1] != null);
          win(b);
     }

     @Test
     public void j_winGivesDoubledExpDropsAndLevelUpPrompt() {
          Hero[] h = play();
          GameCanvas.doubleExpBought = true;
          try {
               // One exp short of the next level for hero 0; hero 1 is just short of three levels'
               // worth, to check that extra exp carries over.
               h[0].exp = h[0].necExp - 1;
               int level = h[0].level;
               h[1].exp = 3 * h[1].necExp - 1;
               int level1 = h[1].level;
               int gold = game.map.gold;
               BattleScreen b = fight();
               int exp = 0;
               for (int i = 0; i < b.monsters.length; i++) {
                    // Each monster's exp is taken with its own level as the reference level.
                    exp += b.monsters[i].expFor(h[0], b.monsters[i].level);
                    b.monsters[i].hp = 1;
               }
               key(b, NUM0);
               runBattle(b, 1500);
               assertEquals(2, b.phase);
               // The shown exp is double the sum, at most 99, within a margin of 2.
               assertEquals("double exp, capped at 99", Math.min(99, 2 * exp), b.leftExp, 2);
               int[] drops = b.dropItems.clone();
               // Records the uses each dropped item had, so the gain can be checked afterwards.
               int[] uses = new int[drops.length];
               for (int i = 0; i < drops.length; i++) {
                    Skill s = drops[i] < 0 ? null : game.findItem(drops[i]);
                    uses[i] = s == null ? 0 : s.uses;
               }
               for (int i = 0; i < 200 && GameCanvas.state == 11; i++) {
                    press(FIRE);
               }
               assertEquals("the level-up prompt", 19, GameCanvas.state);
               assertEquals(level + 1, h[0].level);
               assertEquals(h[0].maxHp, h[0].hp);
               assertTrue("exp past a level carries into the next ones", h[1].level >= level1 + 3);
               int goldDrops = 0;
               for (int i = 0; i < drops.length; i++) {
                    if (drops[i] >= 62) {
                         // Ids 62 to 65 are gold; this check counts them as 100, 200, 500 and
                         // 1000.
                         goldDrops += new int[] { 100, 200, 500, 1000 }[drops[i] - 62];
                    } else if (drops[i] >= 0) {
                         // Each copy of the same item in the drops adds one use.
                         int count = 0;
                         for (int k = 0; k < drops.length; k++) {
                              count += drops[k] == drops[i] ? 1 : 0;
                         }
                         assertEquals("drop " + drops[i] + " in the bag", uses[i] + count, game.findItem(drops[i]).uses);
                    }
               }
               assertEquals(gold + goldDrops, game.map.gold);
               // OK on the level-up prompt opens scene 5 on the skills tab.
               press(OK);
               assertEquals(5, GameCanvas.state);
               assertEquals("the skills tab", 2, game.subState);
               for (int i = 0; i < 5 && GameCanvas.state == 5; i++) {
                    press(BACK);
               }
               assertEquals(3, GameCanvas.state);
          } finally {
               GameCanvas.doubleExpBought = false;
          }
     }

     static String text(ScrollText t) {
          StringBuffer sb = new StringBuffer();
          // Null segments add nothing to the joined text.
          for (int i = 0; i < t.segments.length; i++) {
               sb.append(t.segments[i] == null ? "" : t.segments[i].text);
          }
          return sb.toString();
     }

     /** Lets the monsters beat heroes at 1 HP; ends on the revive prompt. */
     static BattleScreen lose() {
          Hero[] h = play();
          BattleScreen b = fight();
          for (int i = 0; i < b.monsters.length; i++) {
               b.monsters[i].hp = b.monsters[i].maxHp = 900;
          }
          // One hp each with 900-hp monsters and auto battle on means the heroes lose without
          // keys.
          h[0].hp = h[1].hp = 1;
          key(b, NUM0);
          for (int i = 0; i < 3000 && GameCanvas.state == 11; i++) {
               step();
          }
          assertEquals("我方全灭！", b.message);
          assertEquals("the revive prompt", 21, GameCanvas.state);
          // A loss leads to the revive prompt, scene 21, with payIndex 2.
          assertEquals(2, game.payIndex);
          return b;
     }

     @Test
     public void h_lossUnpaidReviveGoesToGameOverAndTitle() {
          lose();
          // 22 must be among the values pay() returns; with answer 12 the sending fails.
          assertTrue("正在发送...", pay().contains(22));
          assertEquals(23, GameCanvas.state);
          assertEquals("发送失败！", text(game.messageBox));
          press(OK);
          assertEquals("game over", 4, GameCanvas.state);
          // Key 5 from game over must reach scene 2, the title, within 50 waits.
          press(NUM5);
          assertTrue(waitScene(2, 50));
     }

     @Test
     public void i_paidReviveContinuesTheBattle() {
          BattleScreen b = lose();
          Hero[] h = game.map.heroes;
          // Answer 11 makes the payment succeed.
          SmsSender.answerForTests(11);
          pay();
          assertEquals(23, GameCanvas.state);
          press(OK);
          assertEquals("back in the battle", 11, GameCanvas.state);
          // The same BattleScreen goes on, with both heroes revived at full hp.
          assertEquals(b, game.battleScreen);
          for (int i = 0; i < 2; i++) {
               assertFalse(h[i].downed);
               assertEquals(h[i].maxHp, h[i].hp);
          }
          // Clears the auto battle flag left by lose, so win turns auto battle on with its own key
          // 0 press.
          b.autoBattleOn = false;
          win(b);
          assertEquals(3, GameCanvas.state);
     }
}
