/*
 * Runs one battle between the map's heroes and one to three monsters, from a sliding intro through
 * alternating turns to a result panel that pays out experience and drops. A constructor loads
 * images and spawns monsters. paint draws each frame and advances frameCount and every animation,
 * and updateBattleState reads keys to drive the turn state machine; both read and write the same
 * public fields. Sides alternate by gauges: heroes act while a living hero has actionCool of 1000
 * or more, monsters while one has cooldown of 1000 or more. selectedIndex is shared by skill slot,
 * item row and target, so the order of its resets matters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics anchors used throughout are the MIDP constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 33
 * BOTTOM|HCENTER, 3 VCENTER|HCENTER and 24 TOP|RIGHT.
 */
public final class BattleScreen
{
    /**
     * Loaded by loadBackgroundImages from /fight/back_N.png, N being getBattleType(); drawn
     * top-left at (0, 68) in phases 1 and 2, and slid down toward that spot during the intro.
     */
    public Image backgroundImage;
    /**
     * Drawn bottom-centred at (cursorX, cursorY) only in phase 1, lifted by frameCount % 5 so it
     * bobs through 0 to 4 pixels.
     */
    public Image pointerImage;
    /**
     * Twelve images fight_0 to fight_11. By index as used below: 0 and 1 are stamped once per
     * pixel of the HP and MP bars, 2 sits behind each bar, 3 under the message, 6 while the
     * command menu is open, 7 along the bottom edge, 9 behind the skill, item and drop lists, 10
     * behind the experience panel and 11 at the top of every frame; heroType + 4 picks the image
     * at (0, 249).
     */
    public Image[] fightImages;
    /**
     * 0 is the intro drawn by drawIntro, 1 the fight, 2 the result panel; drawIntro moves 0 to 1
     * and onVictory moves 1 to 2.
     */
    public byte phase;
    /**
     * At 0, the value a new screen starts with, drawStaticBackground fills the whole 240x320
     * screen black each frame; other values skip the fill.
     */
    public byte backgroundStyle;
    /**
     * Intro step: 0 slides the background down, 1 brings in the heroes and then the monsters.
     */
    public byte subPhase;
    /**
     * Step within the current side's turn. Hero side: 0 choose a hero, 1 command menu, 2 submenu
     * or direct action, 3 choose a target, 4 action playing. Monster side: 0 pick a ready monster,
     * 1 pick its move, 2 action playing. Each turn switch resets it to 0.
     */
    public byte turnState;
    /**
     * Hero side: the hero taking orders. Monster side: the hero the monster's move is aimed at.
     * Since the HUD always shows activeHero, it shows the targeted hero during monster turns.
     */
    public byte activeHero;
    /**
     * Command chosen in state 1: 0 plain attack, 1 skill list, 2 item list, and 3 the command that
     * is refused when noRetreat is set.
     */
    public byte menuCursor;
    /**
     * Reused in turn: 1-based skill slot in the skill list, 0-based row in the item list, then
     * monster or hero index during targeting, and the acting monster's index on the monster side.
     * Code moving from one meaning to the next stores or resets it first, as hero.actionState does
     * for the skill slot.
     */
    public byte selectedIndex;
    /**
     * Result of SkillEffect.targetType for the chosen skill. As the turn code uses it: 0 and 4
     * target one monster, 1 needs no target choice, 2 and 3 target a hero, 5 needs
     * allPlayersReady. Reset to 0 at each turn switch and on cancel from the skill target step.
     */
    public byte targetType;
    /**
     * Besides choosing which update runs, paint draws heroes first and monsters over them while it
     * is set, and the reverse on the hero side.
     */
    public boolean enemyTurn;
    /**
     * Set only by the fixed-encounter constructor; makes command 3 show a message and keep the
     * menu open.
     */
    public boolean noRetreat;
    /**
     * Incremented once at the end of every paint and reset to 0 where a step needs a fresh count
     * (intro steps, start of an action, victory); the intro, the result panel and the defeat exit
     * all wait on it.
     */
    public int frameCount;
    /**
     * prepareNextRound shows a positive value as a damage total and a negative one as a healing
     * total, then clears it. The constructors hold it at -1 until setup is done and then set 0.
     */
    public int totalDamage;
    /**
     * Pointer position in screen pixels, set by the setCursorTo methods and parked at (-10, -10)
     * by hideCursor.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Experience still to pay to hero 0 and hero 1, worked out by calculateExp and capped at 99.
     * drawExpPanel drains 2 per frame, so an odd amount ends at -1 rather than 0, which the <= 0
     * checks allow for.
     */
    public int leftExp;
    public int rightExp;
    /**
     * Up to three dropped item ids filled from index 0 by rollDrops, -1 marking an empty slot;
     * drawDropList and grantDrops skip the -1 entries.
     */
    public int[] dropItems;
    /**
     * Item picked in the item list and kept while its target is chosen; cleared on cancel, when
     * auto battle is switched on and by prepareNextRound.
     */
    public Skill selectedItem;
    /**
     * Taken from game.getQuestItems() at construction and again by prepareNextRound; the item list
     * indexes it with selectedIndex.
     */
    public Skill[] bagItems;
    /**
     * Frames the current message stays up. showMessage sets 8, drawMessage takes 1 per paint, and
     * updateBattleState does nothing while it is above 0, so each message also pauses input and
     * turn logic for about eight frames.
     */
    public int messageTimer;
    /**
     * DamageNumber objects added by addDamageNumber and addFloatingText; drawEffects updates,
     * draws and removes each one once finished.
     */
    public Vector effects;
    public String message;
    /**
     * Points at stage.heroes itself, so HP, buffs, experience and level changes made during the
     * battle stay on the map's heroes. Code indexes heroes 0 and 1 directly and takes 1 -
     * activeHero as the other hero.
     */
    public Hero[] playerUnits;
    /**
     * One to three monsters in formation slot order; dead monsters stay in the array with dead
     * set, so loops test dead rather than null.
     */
    public Monster[] monsters;
    /**
     * Animation played on the target of an item, built from skill_9 when an item is used; null
     * until the first item use.
     */
    public Actor itemEffect;
    /**
     * Created in onVictory: entry 0 flashes when hero 0 levels up, entry 1 for hero 1, and entry 2
     * is shown from the start and never hidden.
     */
    public Actor[] levelUpEffects;
    public GameCanvas game;
    public GameMap stage;
    // 1-based monster ids that may appear, indexed by map id
    public static int[][] encounterTable = {
            new int[0], {1, 2}, {1, 2, 3}, {2, 3, 5}, {3, 4, 5}, {3, 4, 5, 6}, {4, 5, 6}, {1, 9},
            {1, 2, 9}, {1, 2, 7, 9}, {2, 7, 9}, new int[0], {7, 8, 9}, {7, 8, 9}, {7, 8, 9, 13}, {7, 8, 13}, new int[0],
            {5, 6, 10, 11, 12}, {5, 6, 10, 11, 12, 14}, {5, 6, 10, 11, 12, 14}, {5, 6, 10, 11, 12, 14},
            {5, 6, 10, 11, 12, 14}, new int[0], {10, 11, 12, 14, 15, 16}, {10, 11, 12, 14, 15, 16}, new int[0],
            {15, 16}, new int[0], {15, 16}, new int[0], {15, 16}, new int[0]};
    // monster positions for formation 0, 1 and 2
    public static int[][] tripleFormation = {{64, 158}, {48, 175}, {88, 169}};
    /**
     * Each row is the (x, y) of the monster in that slot. Group 0 from spawnMonsters spawns up to
     * three monsters and uses the triple table; group 1 spawns at most two and uses this one.
     */
    public static int[][] doubleFormation = {{82, 158}, {49, 177}};
    /**
     * spawnMonsters draws its group from helpers that return 0 or 1; this table is reached through
     * the fixed-encounter constructor when the monster's formation is 2.
     */
    public static int[][] singleFormation = {{80, 161}};
    /**
     * Which position table places the monsters, both at spawn and whenever prepareNextRound moves
     * them back.
     */
    public int formation;
    /**
     * Static, so it outlives the screen: drawExpPanel sets it on any level-up, and the exit in
     * updateBattleState uses it to choose scene 19 over scene 3 and then clears it.
     */
    public static boolean levelledUp;
    /**
     * While set, updatePlayerTurn hands every hero turn to advanceTurnState. Key 0 turns it on
     * during a hero turn outside an action and off during a monster turn.
     */
    public boolean autoBattleOn;
    /**
     * Created by onVictory at (162, 54) and (162, 73) and drawn by drawExpPanel; null until the
     * battle is won.
     */
    public DamageNumber leftExpDisplay;
    public DamageNumber rightExpDisplay;

    /**
     * Random encounter: plays track 2, readies the heroes, then setupBattle draws monsters for the
     * current map from encounterTable.
     */
    public BattleScreen(GameCanvas game)
    {
        // Three slots are enough because a battle holds at most three monsters and rollDrops gives
        // each at most one drop.
        this.dropItems = new int[]{-1, -1, -1};
        this.totalDamage = -1;
        this.game = game;
        this.stage = game.map;
        GameCanvas.clearToasts();
        this.game.musicPlayer.playTrack(2);
        this.playerUnits = this.stage.heroes;

        for (int i = 0; i < this.playerUnits.length; ++i)
        {
            // Heroes get their battle state and alternate sprite before setup reads activeHero's
            // targetX and targetY for the cursor; resetTurn switches back with loadSprite when the
            // battle ends.
            this.playerUnits[i].resetState();
            this.playerUnits[i].loadAltSprite();
        }

        this.setupBattle();
        this.bagItems = game.getQuestItems();
        this.totalDamage = 0;
    }

    /**
     * Fixed encounter against one monster of the given 0-based kind, with track 3 and optional no
     * retreat. It repeats setupBattle's steps except that the monster is not drawn from
     * encounterTable; the background still follows the current map.
     */
    public BattleScreen(GameCanvas game, int monsterKind, boolean noRetreat)
    {
        this.dropItems = new int[]{-1, -1, -1};
        this.totalDamage = -1;
        this.noRetreat = noRetreat;
        this.game = game;
        GameCanvas.clearToasts();
        this.game.musicPlayer.playTrack(3);
        this.stage = game.map;
        this.playerUnits = this.stage.heroes;

        for (int i = 0; i < this.playerUnits.length; ++i)
        {
            this.playerUnits[i].resetState();
            this.playerUnits[i].loadAltSprite();
        }

        this.loadBackgroundImages(this.getBattleType());
        this.effects = new Vector();
        this.cursorX = this.playerUnits[this.activeHero].targetX - 5;
        this.cursorY = this.playerUnits[this.activeHero].targetY - 30;
        this.monsters = new Monster[1];
        // The kind is passed unchanged, whereas spawnMonsters subtracts 1 from the 1-based table
        // ids.
        this.monsters[0] = new Monster(monsterKind, this.playerUnits, this.stage);
        this.formation = this.monsters[0].formation;
        // The lone monster takes slot 0 of the monster's own formation table, for example (82,
        // 158) for formation 1; any other formation value leaves the position Monster gave it.
        switch (this.formation)
        {
            case 0:
                this.monsters[0].setPosition(tripleFormation[0][0], tripleFormation[0][1]);
                break;
            case 1:
                this.monsters[0].setPosition(doubleFormation[0][0], doubleFormation[0][1]);
                break;
            case 2:
                this.monsters[0].setPosition(singleFormation[0][0], singleFormation[0][1]);
                break;
            default:
                break;
        }

        this.createMonsterSprites();
        this.bagItems = game.getQuestItems();
        this.totalDamage = 0;
    }

    /**
     * Setup for the random encounter: the battle type picks the background, the pointer starts 5
     * left of and 30 above the active hero's target point, and spawnMonsters fills monsters and
     * loads their sprites.
     */
    public final void setupBattle()
    {
        this.loadBackgroundImages(this.getBattleType());
        this.effects = new Vector();
        this.cursorX = this.playerUnits[this.activeHero].targetX - 5;
        this.cursorY = this.playerUnits[this.activeHero].targetY - 30;
        this.spawnMonsters();
    }

    /**
     * Maps stage.mapId to a background index by range. Map 1 gives 0, maps 2 to 6 and 17 to 22
     * give 1, maps 7 to 16 give 2, and all others, such as 0 or 23 and above, give 3; map 18, for
     * example, loads /fight/back_1.png.
     */
    public final int getBattleType()
    {
        int battleType;
        if (this.stage.mapId == 1) {
            battleType = 0;
        } else if (this.stage.mapId > 1 && this.stage.mapId < 7
                || this.stage.mapId > 16 && this.stage.mapId < 23) {
            battleType = 1;
        } else if (this.stage.mapId > 6 && this.stage.mapId < 17) {
            battleType = 2;
        } else {
            battleType = 3;
        }
        return battleType;
    }

    /**
     * Picks a group, a monster count and the monsters at random from the current map's row of
     * encounterTable, places them by formation and loads sprites. Group 0 draws one to three
     * monsters from ids 1 to 14; group 1 draws one or two from ids 15 and up. The calls here treat
     * randomInRange's bounds as inclusive, as the index pick from 0 to length - 1 shows.
     */
    public final void spawnMonsters()
    {
        int spawnGroup = this.getSpawnGroup();
        int preferredGroup = this.getPreferredGroup();
        // For map 23, row {10, 11, 12, 14, 15, 16}, getSpawnGroup returns 1 and getPreferredGroup
        // 0, so the group is 0 or 1 at random. A row holding only ids up to 14 gives
        // randomInRange(0, 0), group 0; a row of only ids 15 and up gives (1, 1), group 1.
        int group = UiRenderer.randomInRange(preferredGroup, spawnGroup);
        int[] candidates;
        int count;
        if (group == 0)
        {
            candidates = this.getFrontMonsterIds();
            count = UiRenderer.randomInRange(1, 3);
        }
        else
        {
            candidates = this.getBackMonsterIds();
            count = UiRenderer.randomInRange(1, 2);
        }

        this.formation = group;
        this.monsters = new Monster[count];

        for (int i = 0; i < this.monsters.length; ++i)
        {
            // Each monster is drawn independently, so repeats are allowed; group 0 on map 23 picks
            // from {10, 11, 12, 14}.
            int kind = candidates[UiRenderer.randomInRange(0, candidates.length - 1)];
            // Table ids are 1-based; Monster and the sprite path lookups take the 0-based kind.
            this.monsters[i] = new Monster(kind - 1, this.playerUnits, this.stage);
            switch (this.formation)
            {
                case 0:
                    this.monsters[i].setPosition(tripleFormation[i][0], tripleFormation[i][1]);
                    break;
                case 1:
                    this.monsters[i].setPosition(doubleFormation[i][0], doubleFormation[i][1]);
                    break;
                case 2:
                    this.monsters[i].setPosition(singleFormation[i][0], singleFormation[i][1]);
                    break;
                default:
                    break;
            }
        }

        this.createMonsterSprites();
    }

    /**
     * Returns 1 when the map's row holds any id of 15 or more (kind above 13), else 0; used as the
     * upper bound of the group roll.
     */
    public final int getSpawnGroup()
    {
        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 > 13) return 1;
        }
        return 0;
    }

    /**
     * Returns 0 when the map's row holds any id of 14 or less, else 1; used as the lower bound of
     * the group roll. An empty row gives 1 here and 0 from getSpawnGroup.
     */
    public final int getPreferredGroup()
    {
        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 < 14) return 0;
        }

        return 1;
    }

    /**
     * Collects the row's ids of 14 or less in table order, counting first so the array has the
     * exact length; returns null when none match.
     */
    public final int[] getFrontMonsterIds()
    {
        int count = 0;

        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 < 14) {
                ++count;
            }
        }

        if (count == 0) return null;
        int[] ids = new int[count];
        int next = 0;

        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 < 14) {
                ids[next] = encounterTable[this.stage.mapId][i];
                ++next;
            }
        }

        return ids;
    }

    /**
     * Same two-pass collection for ids of 15 and up; null when none match.
     */
    public final int[] getBackMonsterIds()
    {
        int count = 0;

        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 > 13) {
                ++count;
            }
        }

        if (count == 0) return null;
        int[] ids = new int[count];
        int next = 0;

        for (int i = 0; i < encounterTable[this.stage.mapId].length; ++i) {
            if (encounterTable[this.stage.mapId][i] - 1 > 13) {
                ids[next] = encounterTable[this.stage.mapId][i];
                ++next;
            }
        }

        return ids;
    }

    /**
     * Gives each monster a SpriteSet and Image. The first monster always loads its own; a later
     * one reuses the pair of the earliest monster of the same kind, so repeated kinds share one
     * loaded image. Different kinds that share a .sprite file, such as 4 and 8, still load
     * separately.
     */
    public final void createMonsterSprites()
    {
        for (int i = 0; i < this.monsters.length; ++i)
        {
            Monster monster = this.monsters[i];
            if (i == 0)
            {
                String spritePath = getSpriteDefPath(monster.kind);
                Image image = UiRenderer.loadImage(getSpritePngPath(monster.kind));
                monster.setSprite(new SpriteSet(spritePath), image);
            }
            else if (this.findSameKindIndex(monster, i) != -1)
            {
                // findSameKindIndex is evaluated three times with the same result; it searches
                // only slots before i, which already have sprites.
                monster.setSprite(this.monsters[this.findSameKindIndex(monster, i)].sprite, this.monsters[this.findSameKindIndex(monster, i)].image);
            }
            else
            {
                String spritePath = getSpriteDefPath(monster.kind);
                Image image = UiRenderer.loadImage(getSpritePngPath(monster.kind));
                monster.setSprite(new SpriteSet(spritePath), image);
            }
        }
    }

    /**
     * Linear search of monsters[0..count-1] for the same kind, count excluding the monster itself;
     * returns -1 when none match, as for slot 0.
     */
    public final int findSameKindIndex(Monster monster, int count)
    {
        for (int i = 0; i < count; ++i) {
            if (monster.kind == this.monsters[i].kind) return i;
        }

        return -1;
    }

    /**
     * Loads the battle-type background, the pointer and the twelve fight_N images; each
     * constructor calls it before anything is drawn.
     */
    public final void loadBackgroundImages(int battleType)
    {
        this.backgroundImage = UiRenderer.loadImage("/fight/back_" + battleType + ".png");
        this.pointerImage = UiRenderer.loadImage("/fight/pointer.png");
        this.fightImages = new Image[12];

        for (int i = 0; i < this.fightImages.length; ++i) {
            this.fightImages[i] = UiRenderer.loadImage("/fight/fight_" + i + ".png");
        }
    }

    /**
     * Draws one frame in a fixed order: static background, phase content, the auto-battle label or
     * target info on top, then the message, and finally advances frameCount, which intro, result
     * panel and defeat exit count against. The draw helpers also advance hero, monster and effect
     * animations, so paint sets animation speed as well as display.
     */
    public final void paint(Graphics graphics)
    {
        this.drawStaticBackground(graphics);
        switch (this.phase)
        {
            case 0:
                this.drawIntro(graphics);
                break;
            case 1:
                // With anchor TOP|LEFT the background's top edge sits at y 68, below the top
                // strip.
                graphics.drawImage(this.backgroundImage, 0, 68, 20);
                // During the monster turn heroes go first so attacking monsters appear over them;
                // on the hero side the order flips.
                if (this.enemyTurn) {
                    this.drawPlayerUnits(graphics);
                    this.drawMonsters(graphics);
                }
                else
                {
                    this.drawMonsters(graphics);
                    this.drawPlayerUnits(graphics);
                }

                this.drawEffects(graphics);
                this.drawPlayerHud(graphics);
                // One overlay at most: the skill or item list while choosing in state 2, target
                // info while choosing a target of types 0, 3 or 4, else a hint about key 0
                // matching where each side reads it.
                if (this.turnState == 2 && this.menuCursor == 1)
                {
                    this.drawSkillMenu(graphics);
                }
                else if (this.turnState == 2 && this.menuCursor == 2)
                {
                    this.drawItemMenu(graphics);
                }
                else if (this.turnState == 3 && (this.targetType == 0 || this.targetType == 3 || this.targetType == 4))
                {
                    this.drawTargetInfo(graphics);
                }
                else if (this.autoBattleOn)
                {
                    UiRenderer.drawHighlightedString(graphics, "敌方行动时0键关闭自动战斗", 120, 65, 33);
                }
                else
                {
                    UiRenderer.drawHighlightedString(graphics, "己方行动时0键开启自动战斗", 120, 65, 33);
                }
                break;
            case 2:
                graphics.drawImage(this.backgroundImage, 0, 68, 20);
                if (this.enemyTurn) {
                    this.drawPlayerUnits(graphics);
                    this.drawMonsters(graphics);
                }
                else
                {
                    this.drawMonsters(graphics);
                    this.drawPlayerUnits(graphics);
                }

                this.drawEffects(graphics);
                this.drawPlayerHud(graphics);
                // onVictory reset frameCount, so the result overlay waits a few frames;
                // drawResultPanel itself waits until frame 10.
                if (this.frameCount > 4)
                {
                    this.drawResultPanel(graphics);
                }
                break;
            default:
                break;
        }

        // The auto-battle label takes the top of the screen in place of target info while auto
        // battle runs.
        if (this.autoBattleOn) {
            graphics.setColor(15119972);
            graphics.setFont(GameData.titleFont);
            graphics.drawString("自动战斗中", 120, 5, 17);
        } else if (this.turnState == 3 && (this.targetType == 0 || this.targetType == 3 || this.targetType == 4)) {
            this.drawTargetInfo(graphics);
        }

        // The message is drawn last so it sits over every overlay; drawing it also counts
        // messageTimer down.
        this.drawMessage(graphics);
        // The increment comes after all drawing, so every helper in this frame sees the same
        // frameCount.
        ++this.frameCount;
    }

    /**
     * Under the item command, or for a skill aimed at an ally (target type 2 or 3), selectedIndex
     * points at a hero. Otherwise it points at a monster.
     */
    public final void drawTargetInfo(Graphics graphics)
    {
        String text;
        // Both branches print a name and the current HP, the second line GameData.lineHeight below
        // the first.
        if (this.menuCursor == 2 || this.targetType == 2 || this.targetType == 3)
        {
            text = Hero.heroNames[this.playerUnits[this.selectedIndex].heroType];
            UiRenderer.drawHighlightedString(graphics, text, 120, 5, 17);
            text = "生命：" + this.playerUnits[this.selectedIndex].hp;
            UiRenderer.drawPlainString(graphics, text, 120, 5 + GameData.lineHeight, 17);
            return;
        }
        text = GameData.monsterNames[this.monsters[this.selectedIndex].kind];
        UiRenderer.drawHighlightedString(graphics, text, 120, 5, 17);
        text = "生命：" + this.monsters[this.selectedIndex].hp;
        UiRenderer.drawPlainString(graphics, text, 120, 5 + GameData.lineHeight, 17);
    }

    /**
     * Clears to black when backgroundStyle is 0 and always draws fightImages[11] centred at the
     * top, under everything else in the frame.
     */
    public final void drawStaticBackground(Graphics graphics)
    {
        switch (this.backgroundStyle)
        {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            default:
                break;
        }
        graphics.drawImage(this.fightImages[11], 120, 0, 17);
    }

    /**
     * Rolls one number from 0 to 99 per monster and records at most one drop each into dropItems,
     * in monster order. With one drop, chance c drops on rolls below c, so c = 30 means 30 rolls
     * of 100. With two, chances stack: c0 = 20 and c1 = 10 drop the first on 0 to 19, the second
     * on 20 to 29, nothing above. Monsters with more than two drop ids drop nothing.
     */
    public final void rollDrops()
    {
        int dropCount = 0;

        for (int i = 0; i < this.monsters.length; ++i)
        {
            Monster monster = this.monsters[i];
            if (monster.dropIds != null)
            {
                int roll = UiRenderer.randomInRange(0, 99);
                if (monster.dropIds.length == 1)
                {
                    if (monster.dropChances[0] > roll)
                    {
                        this.dropItems[dropCount] = monster.dropIds[0];
                        ++dropCount;
                    }
                }
                else if (monster.dropIds.length == 2)
                {
                    if (monster.dropChances[0] > roll)
                    {
                        this.dropItems[dropCount] = monster.dropIds[0];
                        ++dropCount;
                    }
                    else if (monster.dropChances[0] + monster.dropChances[1] > roll)
                    {
                        this.dropItems[dropCount] = monster.dropIds[1];
                        ++dropCount;
                    }
                }
            }
        }
    }

    /**
     * Pays out dropItems once the result panel is closed. Ids 62 to 65 become 100, 200, 500 and
     * 1000 gold. Any other id goes to the bag: an item already held gains one use, a new one is
     * created with the equipment icons, and when the bag holds more than 99 entries a toast is
     * shown and that drop is lost.
     */
    public final void grantDrops()
    {
        Skill item;
        for (int i = 0; i < this.dropItems.length; ++i) {
            if (this.dropItems[i] != -1) {
                if (this.dropItems[i] == 62) {
                    this.stage.gold += 100;
                } else if (this.dropItems[i] == 63) {
                    this.stage.gold += 200;
                } else if (this.dropItems[i] == 64) {
                    this.stage.gold += 500;
                } else if (this.dropItems[i] == 65) {
                    this.stage.gold += 1000;
                } else if (this.game.bag.size() > 99) {
                    GameCanvas.addToast("背包已经上限");
                } else if (this.game.findItem(this.dropItems[i]) == null) {
                    item = new Skill(this.dropItems[i], this.game.equipIcons);
                    this.game.bag.addElement(item);
                } else {
                    item = this.game.findItem(this.dropItems[i]);
                    item.addUses(1);
                }
            }
        }
    }

    /**
     * Adds expFor for each monster, at the monster's level, into leftExp for hero 0 and rightExp
     * for hero 1, doubles both when GameCanvas.doubleExpBought is set, then caps each at 99: 30 +
     * 25 = 55 doubles to 110 and is capped to 99. The sums build on the fields' current values, 0
     * on a new screen, and onVictory calls this once.
     */
    public final void calculateExp()
    {
        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i] != null) {
                this.leftExp += this.monsters[i].expFor(this.playerUnits[0], this.monsters[i].level);
            }
        }

        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i] != null) {
                this.rightExp += this.monsters[i].expFor(this.playerUnits[1], this.monsters[i].level);
            }
        }

        if (GameCanvas.doubleExpBought)
        {
            this.leftExp += this.leftExp;
            this.rightExp += this.rightExp;
        }

        if (this.leftExp > 99) {
            this.leftExp = 99;
        }

        if (this.rightExp > 99) {
            this.rightExp = 99;
        }
    }

    /**
     * Plays the two-step intro. subPhase 0 slides the background down 30 pixels per frame and
     * switches on frame 3, restarting frameCount. subPhase 1 draws heroes at once and monsters
     * from frame 5, posts the encounter message on frame 8 and, once that message has run out,
     * sets phase 1 with a prompt message.
     */
    public final void drawIntro(Graphics graphics)
    {
        switch (this.subPhase)
        {
            case 0:
                if (this.frameCount >= 1) {
                    // With a background height H the top edge is at 68 - H on frame 1 and 98 - H
                    // on frame 2; frame 0 draws nothing.
                    graphics.drawImage(this.backgroundImage, 0, -this.backgroundImage.getHeight() + (this.frameCount - 1) * 30 + 68, 20);
                }

                // Heroes enter subPhase 1 on idle animation 0.
                if (this.frameCount >= 3)
                {
                    this.subPhase = 1;
                    this.frameCount = 0;

                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        this.playerUnits[i].setAnimation(0);
                    }

                    // This leaves drawIntro only; paint still draws the message and raises
                    // frameCount from 0 to 1.
                    return;
                }
                break;
            case 1:
                graphics.drawImage(this.backgroundImage, 0, 68, 20);

                for (int i = 0; i < this.playerUnits.length; ++i)
                {
                    this.playerUnits[i].advanceFrame();
                    this.playerUnits[i].draw(graphics);
                }

                // Monsters appear from frame 5, a few frames after the heroes.
                if (this.frameCount > 4)
                {
                    for (int i = 0; i < this.monsters.length; ++i)
                    {
                        this.monsters[i].advanceFrame();
                        this.monsters[i].draw(graphics);
                    }
                }

                if (this.frameCount == 8) {
                    this.showMessage("敌人出现了！");
                }

                // The message posted on frame 8 has a timer of 8 and loses 1 per paint, reaching 0
                // at the end of frame 15, so the switch to phase 1 happens on frame 16; the new
                // prompt then pauses input for eight more frames.
                if (this.frameCount > 8 && this.messageTimer == 0)
                {
                    this.phase = 1;
                    this.showMessage("选择对象");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Waits until frame 10 of the result phase, then draws the experience panel and the drop list
     * at their base positions (offset 0).
     */
    public final void drawResultPanel(Graphics graphics)
    {
        if (this.frameCount < 10) {
            return;
        }
        this.drawExpPanel(graphics, 0);
        this.drawDropList(graphics, 0);
    }

    /**
     * Draws the drop panel and one row per filled slot, shifted down by offsetY; nothing is drawn
     * when all three slots are -1. The full-screen clip undoes any clip left by earlier drawing.
     */
    public final void drawDropList(Graphics graphics, int offsetY)
    {
        graphics.setClip(0, 0, 240, 320);
        if (this.dropItems[0] == -1 && this.dropItems[1] == -1 && this.dropItems[2] == -1)
        {
            return;
        }
        // Shift binds after addition, so y is (280 + 2 * offsetY) >> 1, which is 140 + offsetY;
        // anchor 3 centres the panel on that point.
        graphics.drawImage(this.fightImages[9], 120, 280 + 2 * offsetY >> 1, 3);

        for (int i = 0; i < this.dropItems.length; ++i) {
            if (this.dropItems[i] != -1) {
                // Ids above 46 share icon 46, so gold drops 62 to 65 all show that icon; the name
                // still comes from itemInfo by the real id.
                int icon = this.dropItems[i] > 46 ? 46 : this.dropItems[i];
                // Rows are 24 pixels apart by slot index; rollDrops fills slots from 0, so rows
                // have no gaps.
                graphics.drawImage(this.game.equipIcons[icon], 65, 108 + 24 * i + offsetY, 20);
                UiRenderer.drawHighlightedString(graphics, GameData.itemInfo[this.dropItems[i]][0], 128, 124 + 24 * i + offsetY, 33);
            }
        }
    }

    /**
     * Draws the experience panel and pays out experience on each call. Entries run from 2 down to
     * 0: entry 2 animates the whole time, while for entries 0 and 1 an invisible effect lets that
     * hero's payout continue and a visible one plays a level-up flash and holds the payout until
     * the animation ends.
     */
    public final void drawExpPanel(Graphics graphics, int offsetY)
    {
        graphics.drawImage(this.fightImages[10], 120, 30, 3);
        for (int i = this.levelUpEffects.length - 1; i > -1; --i)
        {
            if (!this.levelUpEffects[i].visible)
            {
                if (i == 0)
                {
                    if (this.leftExp > 0)
                    {
                        // Experience drains 2 at a time even from a downed hero, who simply
                        // receives none; leftExp 5 goes 3, 1, -1 and stops.
                        this.leftExp -= 2;
                        if (!this.playerUnits[0].downed)
                        {
                            this.playerUnits[0].exp += 2;
                            // At most one level-up per flash: further payout to this hero waits
                            // until the effect is invisible again.
                            if (this.playerUnits[0].exp >= this.playerUnits[0].necExp)
                            {
                                this.playerUnits[0].levelUp();
                                this.levelUpEffects[i].visible = true;
                                levelledUp = true;
                            }
                        }
                    }
                }
                else if (i == 1 && this.rightExp > 0)
                {
                    this.rightExp -= 2;
                    if (!this.playerUnits[1].downed)
                    {
                        this.playerUnits[1].exp += 2;
                        if (this.playerUnits[1].exp >= this.playerUnits[1].necExp)
                        {
                            this.playerUnits[1].levelUp();
                            this.levelUpEffects[i].visible = true;
                            levelledUp = true;
                        }
                    }
                }
            }
            else
            {
                this.levelUpEffects[i].drawWithOffset(graphics, offsetY);
                this.levelUpEffects[i].advanceFrame();
                // Only entries 0 and 1 hide when their animation ends; entry 2 stays visible for
                // the whole result phase.
                if (i != 2 && this.levelUpEffects[i].animFinished) this.levelUpEffects[i].visible = false;
            }
        }

        graphics.setColor(5316098);
        // Fills the part of each 50-pixel bar beyond the earned fraction, starting at 106 + 50 *
        // exp / necExp; exp 30 with necExp 100 gives x 121 and width 35. Multiplying before the
        // integer division keeps the result in whole pixels of the full 50. Hero 0's bar is at y
        // 59, hero 1's at 77.
        graphics.fillRect(106 + 50 * this.playerUnits[0].exp / this.playerUnits[0].necExp, 59 + offsetY, 50 - 50 * this.playerUnits[0].exp / this.playerUnits[0].necExp, 2);
        graphics.fillRect(106 + 50 * this.playerUnits[1].exp / this.playerUnits[1].necExp, 77 + offsetY, 50 - 50 * this.playerUnits[1].exp / this.playerUnits[1].necExp, 2);
        this.leftExpDisplay.draw(graphics);
        this.rightExpDisplay.draw(graphics);
        // The continue icon appears once both payouts are done and frame 20 has passed;
        // updateBattleState accepts the key only after frame 30.
        if (this.frameCount > 20 && this.leftExp <= 0 && this.rightExp <= 0)
        {
            UiRenderer.drawPressIcon(graphics, 200, 260);
        }
    }

    /**
     * Draws the bottom HUD for activeHero: panel images, HP and MP bars 80 pixels wide, the
     * numbers and, in phase 1, the pointer.
     */
    public final void drawPlayerHud(Graphics graphics)
    {
        // fightImages[6] shows only while the command menu (state 1) is open on the hero side.
        if (this.turnState == 1 && !this.enemyTurn) {
            graphics.drawImage(this.fightImages[6], 60, 263, 20);
        }

        graphics.drawImage(this.fightImages[7], 0, 320 - this.fightImages[7].getHeight(), 20);
        graphics.drawImage(this.fightImages[this.playerUnits[this.activeHero].heroType + 4], 0, 249, 20);
        graphics.drawImage(this.fightImages[2], 71, 293, 20);
        graphics.drawImage(this.fightImages[2], 71, 306, 20);
        graphics.drawImage(this.fightImages[8], 56, 288, 20);
        // Bar length in pixels, one fightImages[0] column each; HP 150 of 200 gives 150 * 80 / 200
        // = 60. maxHp and maxMp must be above 0 for these divisions.
        int hpWidth = this.playerUnits[this.activeHero].hp * 80 / this.playerUnits[this.activeHero].maxHp;

        for (int i = 0; i < hpWidth; ++i) {
            graphics.drawImage(this.fightImages[0], 71 + i, 293, 20);
        }

        int mpWidth = this.playerUnits[this.activeHero].mp * 80 / this.playerUnits[this.activeHero].maxMp;

        for (int i = 0; i < mpWidth; ++i) {
            graphics.drawImage(this.fightImages[1], 71 + i, 306, 20);
        }

        graphics.setColor(15119972);
        graphics.setFont(GameData.numberFont);
        graphics.drawString(this.playerUnits[this.activeHero].hp + "/" + this.playerUnits[this.activeHero].maxHp, 182, 287, 17);
        graphics.drawString(this.playerUnits[this.activeHero].mp + "/" + this.playerUnits[this.activeHero].maxMp, 182, 300, 17);
        if (this.phase == 1) {
            // Anchor 33 puts the pointer's bottom centre on the cursor, raised 0 to 4 pixels as
            // frameCount advances.
            graphics.drawImage(this.pointerImage, this.cursorX, this.cursorY - this.frameCount % 5, 33);
        }
    }

    /**
     * Draws each hero, then advances its animation, then draws any skill effect it owns on top;
     * the item effect follows while visible, so it appears over both heroes.
     */
    public final void drawPlayerUnits(Graphics graphics)
    {
        for (int i = 0; i < this.playerUnits.length; ++i)
        {
            this.playerUnits[i].draw(graphics);
            this.playerUnits[i].advanceFrame();
            if (this.playerUnits[i].activeSkill != null) {
                this.playerUnits[i].activeSkill.draw(graphics);
            }
        }

        // itemEffect stays null until an item is first used.
        if (this.itemEffect == null) return;
        if (this.itemEffect.visible)
        {
            this.itemEffect.draw(graphics);
            this.itemEffect.advanceFrame();
        }
    }

    /**
     * Hero skill effects' drawUnder layer goes first so it lies beneath the monsters; each living
     * monster is then drawn, animated and given its own skill effect on top.
     */
    public final void drawMonsters(Graphics graphics)
    {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i].activeSkill != null) {
                this.playerUnits[i].activeSkill.drawUnder(graphics);
            }
        }

        for (int i = 0; i < this.monsters.length; ++i)
        {
            if (!this.monsters[i].dead)
            {
                // A monster whose animation 4 has finished is flagged dead here but still drawn
                // this frame; from the next frame it is skipped, and victory and targeting treat
                // it as dead.
                if (this.monsters[i].animation == 4 && this.monsters[i].animFinished) {
                    this.monsters[i].dead = true;
                }

                this.monsters[i].draw(graphics);
                this.monsters[i].advanceFrame();
                if (this.monsters[i].activeSkill != null) {
                    this.monsters[i].activeSkill.draw(graphics);
                }
            }
        }
    }

    /**
     * Updates and draws each number once per frame, removing finished ones.
     */
    public final void drawEffects(Graphics graphics)
    {
        for (int i = 0; i < this.effects.size(); ++i)
        {
            DamageNumber number = (DamageNumber) this.effects.elementAt(i);
            number.update();
            number.drawResult(graphics);
            if (number.finished) {
                // i-- after removal makes the loop revisit the index that now holds the next
                // element, so none is skipped.
                this.effects.removeElementAt(i--);
            }
        }
    }

    /**
     * Draws the active hero's learned skills from slot 1 up with name, icon and MP cost, about
     * three rows visible at a time, plus the selected skill's description at the top. Slot 0 is
     * not listed.
     */
    public final void drawSkillMenu(Graphics graphics)
    {
        int x = (240 - this.fightImages[9].getWidth()) / 2;
        int y = 320 - this.fightImages[9].getHeight() - 50;
        graphics.drawImage(this.fightImages[9], x, y, 20);
        x += 39;
        y += 15;
        int scroll = 0;
        // Up to slot 3 the highlight moves down the rows; beyond it the list scrolls so the
        // selected slot stays on the third row. Slot 5 gives scroll 2, the highlight at y + 48,
        // and slot 5 drawn on row 5 - 2 - 1 = 2.
        if (this.selectedIndex > 3) {
            scroll = this.selectedIndex - 3;
            UiRenderer.drawPulseRect(graphics, x, y + 48, 90, 20);
        } else {
            UiRenderer.drawPulseRect(graphics, x, y + (this.selectedIndex - 1) * 24, 90, 20);
        }

        // The clip hides scrolled rows outside the panel and is reset before the description is
        // drawn, which lies outside it.
        graphics.setClip(x - 40, y, 130, 66);
        x += 11;
        y += 2;

        for (int slot = 1; slot <= this.playerUnits[this.activeHero].getLearnedSkillCount(); ++slot)
        {
            UiRenderer.drawHighlightedString(graphics, GameData.skillNames[this.playerUnits[this.activeHero].skillIds[slot]], x, y + (slot - scroll - 1) * 24, 20);
            // Six icons per hero in game.skillIcons, so hero 1's slot 2 uses icon 1 * 6 + 1 = 7;
            // icons use fixed screen coordinates while names use the panel-relative x and y.
            graphics.drawImage(this.game.skillIcons[this.activeHero * 6 + slot - 1], 66, 192 + (slot - scroll - 1) * 24, 20);
            String cost = "" + SkillEffect.mpCost(this.playerUnits[this.activeHero].skillIds[slot], this.playerUnits[this.activeHero].skillLevels[slot]);
            UiRenderer.drawDarkString(graphics, cost, x + 60, y + (slot - scroll - 1) * 24, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        // The description index uses the same six-per-hero layout with the 1-based slot.
        UiRenderer.drawHighlightedString(graphics, GameData.skillInfo[this.activeHero * 6 + this.selectedIndex - 1], 5, 5, 20);
    }

    /**
     * Draws a three-row window over bagItems with icon, label and use count, plus the selected
     * item's description. Rows first to last - 1 are shown, and the window starts moving once
     * selectedIndex passes 2.
     */
    public final void drawItemMenu(Graphics graphics)
    {
        int x = (240 - this.fightImages[9].getWidth()) / 2;
        int y = 320 - this.fightImages[9].getHeight() - 50;
        graphics.drawImage(this.fightImages[9], x, y, 20);
        int first = 0;
        int last = 0;
        // With five items and selectedIndex 4, first is 2 and last is 5, so rows 2 to 4 show and
        // the highlight sits on row 4 - 2 = 2. With fewer than four items all of them show.
        if (this.selectedIndex > 2) {
            first = this.selectedIndex - 2;
        }

        if (this.bagItems.length < 4) {
            last = this.bagItems.length;
        } else if (this.selectedIndex > 2) {
            last = this.selectedIndex + 1;
        } else {
            last = 3;
        }

        // The highlight is drawn before the empty check, so an empty bag still shows it on the
        // first row.
        UiRenderer.drawPulseRect(graphics, 87, 189 + (this.selectedIndex - first) * 24, 90, 20);
        if (this.bagItems.length == 0) return;

        for (int row = first; row < last; ++row)
        {
            Skill item = this.bagItems[row];
            item.drawLabel(graphics, 110, 208 + (row - first) * 24);
            // Anchor 24 is TOP|RIGHT, right-aligning the use count at x 165.
            graphics.drawString(item.uses + "", 165, 191 + (row - first) * 24, 24);
            item.drawIcon(graphics, 65, 190 + (row - first) * 24);
        }

        UiRenderer.drawHighlightedString(graphics, GameData.itemInfo[this.bagItems[this.selectedIndex].type][1], 5, 5, 20);
    }

    /**
     * Advances the battle logic by one step. Nothing happens while a message is up; phase 1 checks
     * victory, then defeat, then runs the active side's turn, and phase 2 waits for a key to
     * leave. Key flags are cleared at the end, so a press is handled once, except on the defeat
     * path, which returns first.
     */
    public final void updateBattleState()
    {
        // Returning here also skips clearKeys.
        if (this.messageTimer > 0) {
            return;
        }

        switch (this.phase) {
            case 1:
                // Victory is checked first, so a round where the last monster and the last hero
                // fall together counts as won.
                if (this.isVictory()) {
                    this.onVictory();
                    break;
                }
                // finishBattle waits until frame 40 before leaving. isDefeat reposts its message
                // on each true check, so the wait runs in 8-frame message steps.
                if (this.isDefeat()) {
                    this.finishBattle();
                    return;
                }
                if (this.enemyTurn) {
                    this.updateMonsterTurn();
                    break;
                }
                this.updatePlayerTurn();
                break;
            case 2:
                // Leaving needs a held key, more than 30 frames of the result phase and both
                // payouts finished.
                if (GameCanvas.keyHeld && this.frameCount > 30 && this.leftExp <= 0 && this.rightExp <= 0) {
                    this.game.musicPlayer.playTrack(1);
                    this.grantDrops();
                    this.logBattleResult();
                    this.resetTurn();
                    // A level-up sends the game to scene 19 instead of scene 3; the static flag is
                    // cleared on both paths so the next battle starts with it unset.
                    if (levelledUp) {
                        this.game.changeScene((byte) 19);
                        levelledUp = false;
                        break;
                    }
                    this.game.changeScene((byte) 3);
                    levelledUp = false;
                }
                break;
            default:
                break;
        }

        GameCanvas.clearKeys();
    }

    /**
     * Ends the battle for the heroes: restores their map sprites, sets actionCool to 1000, revives
     * downed heroes at 1 HP, clears both buff slots, detaches this screen from the game and
     * restarts track 1.
     */
    public final void resetTurn()
    {
        for (int i = 0; i < this.playerUnits.length; ++i)
        {
            this.playerUnits[i].loadSprite();
            this.playerUnits[i].actionCool = 1000;
            if (this.playerUnits[i].downed)
            {
                this.playerUnits[i].hp = 1;
                this.playerUnits[i].downed = false;
            }

            this.playerUnits[i].buffs[0] = null;
            this.playerUnits[i].buffs[1] = null;
        }

        this.game.battleScreen = null;
        this.game.musicPlayer.playTrack(1);
    }

    /**
     * True when no living monster has a full gauge (cooldown 1000 or more); null slots are
     * skipped.
     */
    public final boolean noMonsterReady()
    {
        for (int i = 0; i < this.monsters.length; ++i) {
            Monster monster = this.monsters[i];
            if (monster != null && !monster.dead && monster.cooldown >= 1000) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the idle stance of each living hero except heroIndex: animation 2 below a third of max
     * HP, else 0. maxHp / 3 is integer division, so with maxHp 100 a hero at 32 HP gets 2 and one
     * at 33 gets 0. Passing -1 covers every hero.
     */
    public final void setDefendStance(int heroIndex)
    {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (!this.playerUnits[i].downed && i != heroIndex) {
                if (this.playerUnits[i].hp < this.playerUnits[i].maxHp / 3) {
                    this.playerUnits[i].setAnimation(2);
                } else {
                    this.playerUnits[i].setAnimation(0);
                }
            }
        }
    }

    /**
     * Puts a living hero into animation 1; a downed hero keeps its current animation.
     */
    public final void setAttackStance(int heroIndex)
    {
        if (this.playerUnits[heroIndex].downed) return;
        this.playerUnits[heroIndex].setAnimation(1);
    }

    /**
     * Runs one step of the monster side. When no living monster is ready the turn returns to the
     * heroes; otherwise state 0 picks a monster, state 1 picks its move and target, and state 2
     * lets heroes and monsters play the move out.
     */
    public final void updateMonsterTurn()
    {
        // Key 0 only switches auto battle off here; switching it on happens on the hero side.
        if (this.autoBattleOn && GameCanvas.key0) {
            this.autoBattleOn = false;
            GameCanvas.clearKeys();
        }

        if (this.noMonsterReady()) {
            this.enemyTurn = false;
            this.turnState = 0;
            this.activeHero = 0;
            this.menuCursor = 0;
            this.selectedIndex = 0;
            this.targetType = 0;

            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (this.playerUnits[i] != null && !this.playerUnits[i].downed) {
                    // Each living hero gets a full gauge and one buff update per hero turn; downed
                    // heroes get neither.
                    this.playerUnits[i].actionCool = 1000;
                    this.playerUnits[i].updateBuffs(this);
                }
            }

            this.setDefendStance(-1);
        } else {
            switch (this.turnState) {
                case 0:
                    // noMonsterReady returned false, so a ready living monster exists; the first
                    // one in slot order 0, 1, 2 is taken.
                    if (this.monsters[0].cooldown >= 1000 && !this.monsters[0].dead) {
                        this.selectedIndex = 0;
                    } else if (this.monsters[1].cooldown >= 1000 && !this.monsters[1].dead) {
                        this.selectedIndex = 1;
                    } else if (this.monsters[2].cooldown >= 1000 && !this.monsters[2].dead) {
                        this.selectedIndex = 2;
                    }

                    ++this.turnState;
                    break;
                case 1:
                {
                    Monster monster = this.monsters[this.selectedIndex];
                    // Draws an index from 0 to skillIds.length inclusive: with two skills, 0 and 1
                    // pick a skill and 2 the plain attack.
                    int choice = UiRenderer.randomInRange(0, monster.skillIds.length);
                    // the extra choice past the skill list is a plain attack
                    if (choice == monster.skillIds.length) {
                        this.activeHero = (byte) UiRenderer.randomInRange(0, this.playerUnits.length - 1);
                        // If the drawn hero is downed the other one is taken: Math.abs(0 - 1) = 1
                        // and Math.abs(1 - 1) = 0. In this state isDefeat has already checked that
                        // not all heroes are downed.
                        if (this.playerUnits[this.activeHero].downed) {
                            this.activeHero = (byte) Math.abs(this.activeHero - 1);
                        }

                        this.playerUnits[this.activeHero].actionType = 2;
                        monster.behavior = 1;
                    } else {
                        // Monster skill ids are 1-based, so SkillEffect receives id - 1, as does
                        // createSkillOnHeroes below.
                        this.targetType = (byte) SkillEffect.targetType(monster.skillIds[choice] - 1);
                        switch (this.targetType)
                        {
                            case 0:
                            case 4:
                                this.activeHero = (byte) UiRenderer.randomInRange(0, this.playerUnits.length - 1);
                                if (this.playerUnits[this.activeHero].downed) {
                                    this.activeHero = (byte) Math.abs(this.activeHero - 1);
                                }

                                this.playerUnits[this.activeHero].actionType = 2;
                                monster.behavior = 1;
                                break;
                            case 1:
                                // A move aimed at all heroes sets actionType 2 on both, the value
                                // a single-target move sets on its one hero.
                                for (int i = 0; i < this.playerUnits.length; ++i) {
                                    this.playerUnits[i].actionType = 2;
                                }

                                monster.behavior = 1;
                                break;
                            default:
                                break;
                        }

                        // createSkillOnHeroes builds effects aimed at the heroes, so monster skills
                        // go through it. During the monster turn activeHero is the targeted hero,
                        // not the one acting.
                        monster.activeSkill = this.createSkillOnHeroes(monster.skillIds[choice] - 1, monster.skillLevels[choice], this.playerUnits);
                    }

                    // frameCount restarts at the start of each monster action.
                    ++this.turnState;
                    this.frameCount = 0;
                    this.setDefendStance(this.activeHero);
                    this.setAttackStance(this.activeHero);
                    break;
                }
                // State 2 hands each frame to Hero.fightEnemies and Monster.act with this screen;
                // this method does not leave state 2 itself.
                case 2:
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (!this.playerUnits[i].downed) {
                            this.playerUnits[i].fightEnemies(this.monsters, this);
                        }
                    }

                    for (int i = 0; i < this.monsters.length; ++i) {
                        if (!this.monsters[i].dead) {
                            this.monsters[i].act(this.playerUnits, this);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        this.hideCursor();
    }

    /**
     * True when no living hero has actionCool of 1000 or more, which ends the hero turn.
     */
    public final boolean noHeroReady()
    {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            Hero hero = this.playerUnits[i];
            if (hero != null && !hero.downed && hero.actionCool >= 1000) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the SkillEffect for a skill, choosing how many actors to make and where from the
     * skill's target type. Slots not filled below stay null in both arrays. The sprite data and
     * image are loaded on every call and shared by all actors of this effect.
     */
    public final SkillEffect createSkillOnMonsters(int skillId, int skillLevel, Monster[] targets)
    {
        Actor[] frontActors = null;
        Actor[] backActors = null;
        // count comes from SkillEffect.targetCount for this skill and level and sizes the arrays
        // below.
        int count = SkillEffect.targetCount(skillId, skillLevel);
        int kind = SkillEffect.targetType(skillId);
        String spritePath = "/skill/skill_" + skillId + ".sprite";
        Image image = UiRenderer.loadImage("/skill/skill_" + skillId + ".png");
        SpriteSet spriteSet = new SpriteSet(spritePath);
        Actor actor;
        switch (kind)
        {
            case 0:
                frontActors = new Actor[count];
                backActors = new Actor[count];

                for (int i = 0; i < frontActors.length; ++i)
                {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(targets[this.selectedIndex].x, targets[this.selectedIndex].y);
                    switch (skillId)
                    {
                        case 2:
                        case 4:
                        case 6:
                            // Skills 2, 4 and 6 cycle three animations by level: level 1 gives 0,
                            // 2 gives 1, 3 gives 2 and level 4 wraps back to 0.
                            switch ((skillLevel - 1) % 3)
                            {
                                case 0:
                                    actor.setAnimation(0);
                                    break;
                                case 1:
                                    actor.setAnimation(1);
                                    break;
                                default:
                                    actor.setAnimation(2);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    frontActors[i] = actor;
                }

                // Skill 6 adds a back actor with animation 3 on the same monster for each front
                // actor; other kind 0 skills leave backActors full of nulls.
                if (skillId == 6) {
                    for (int i = 0; i < backActors.length; ++i)
                    {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setAnimation(3);
                        actor.setPosition(targets[this.selectedIndex].x, targets[this.selectedIndex].y);
                        backActors[i] = actor;
                    }
                }
                break;
            case 1:
                frontActors = new Actor[1];
                backActors = new Actor[1];

                for (int i = 0; i < frontActors.length; ++i)
                {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    // Kind 1 and kind 5 effects sit at a fixed spot 20 left of and 5 above the
                    // third triple-formation slot, (68, 164), whatever the monster layout.
                    actor.setPosition(tripleFormation[2][0] - 20, tripleFormation[2][1] - 5);
                    frontActors[i] = actor;
                }
                break;
            case 2:
            case 3:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                // A count below 2 places one actor on the hero at selectedIndex; otherwise one
                // goes on each hero, which needs count to be at least the number of heroes.
                if (count < 2) {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.playerUnits[this.selectedIndex].targetX, this.playerUnits[this.selectedIndex].targetY);
                    frontActors[0] = actor;
                    break;
                }
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.playerUnits[i].targetX, this.playerUnits[i].targetY);
                    frontActors[i] = actor;
                }
                break;
            case 4:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                // From count 2 the array is filled once per monster, so count must be at least
                // the number of monsters.
                if (count >= 2) {
                    for (int i = 0; i < this.monsters.length; ++i) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.monsters[i].x, this.monsters[i].y);
                        frontActors[i] = actor;
                    }
                } else {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.monsters[this.selectedIndex].x, this.monsters[this.selectedIndex].y);
                    frontActors[0] = actor;
                }

                // Skill 19 adds back actors with animation 1 over the same monsters as the front
                // ones.
                if (skillId == 19) {
                    if (count < 2) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.monsters[this.selectedIndex].x, this.monsters[this.selectedIndex].y);
                        actor.setAnimation(1);
                        backActors[0] = actor;
                        break;
                    }
                    for (int i = 0; i < this.monsters.length; ++i) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.monsters[i].x, this.monsters[i].y);
                        actor.setAnimation(1);
                        backActors[i] = actor;
                    }
                }
                break;
            case 5:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                actor = new Actor();
                actor.setSprite(spriteSet, image);
                actor.setPosition(tripleFormation[2][0] - 20, tripleFormation[2][1] - 5);
                frontActors[0] = actor;
                break;
            default:
                break;
        }

        return new SkillEffect(skillId, skillLevel, frontActors, backActors);
    }

    /**
     * Builds the effect of a skill aimed at the heroes, used for monster skills. It mirrors
     * createSkillOnMonsters but places kind 0, 1 and 4 actors on heroes.
     */
    public final SkillEffect createSkillOnHeroes(int skillId, int skillLevel, Hero[] targets)
    {
        Actor[] frontActors = null;
        Actor[] backActors = null;
        int count = SkillEffect.targetCount(skillId, skillLevel);
        int kind = SkillEffect.targetType(skillId);
        String spritePath = "/skill/skill_" + skillId + ".sprite";
        Image image = UiRenderer.loadImage("/skill/skill_" + skillId + ".png");
        SpriteSet spriteSet = new SpriteSet(spritePath);
        Actor actor;
        switch (kind)
        {
            case 0:
                frontActors = new Actor[count];
                backActors = new Actor[count];

                for (int i = 0; i < frontActors.length; ++i)
                {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    // Kind 0 effects land on the hero at activeHero, which the monster turn set to
                    // the drawn target.
                    actor.setPosition(targets[this.activeHero].targetX, targets[this.activeHero].targetY);
                    frontActors[i] = actor;
                }
                break;
            case 1:
                frontActors = new Actor[1];
                backActors = new Actor[1];

                for (int i = 0; i < frontActors.length; ++i)
                {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    // Kind 1 is anchored 5 pixels above hero 0's target point rather than at a
                    // fixed screen spot.
                    actor.setPosition(targets[0].targetX, targets[0].targetY - 5);
                    frontActors[i] = actor;
                }
                break;
            case 2:
            case 3:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                if (count < 2) {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.playerUnits[this.selectedIndex].targetX, this.playerUnits[this.selectedIndex].targetY);
                    frontActors[0] = actor;
                    break;
                }
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.playerUnits[i].targetX, this.playerUnits[i].targetY);
                    frontActors[i] = actor;
                }
                break;
            case 4:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                // From count 2 one actor goes on each hero, so count must be at least the number
                // of heroes; below that the targeted activeHero gets the single actor.
                if (count >= 2) {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.playerUnits[i].targetX, this.playerUnits[i].targetY);
                        frontActors[i] = actor;
                    }
                } else {
                    actor = new Actor();
                    actor.setSprite(spriteSet, image);
                    actor.setPosition(this.playerUnits[this.activeHero].targetX, this.playerUnits[this.activeHero].targetY);
                    frontActors[0] = actor;
                }

                if (skillId == 19) {
                    if (count < 2) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.monsters[this.selectedIndex].x, this.monsters[this.selectedIndex].y);
                        actor.setAnimation(1);
                        backActors[0] = actor;
                        break;
                    }
                    for (int i = 0; i < this.monsters.length; ++i) {
                        actor = new Actor();
                        actor.setSprite(spriteSet, image);
                        actor.setPosition(this.monsters[i].x, this.monsters[i].y);
                        actor.setAnimation(1);
                        backActors[i] = actor;
                    }
                }
                break;
            case 5:
                frontActors = new Actor[count];
                backActors = new Actor[count];
                actor = new Actor();
                actor.setSprite(spriteSet, image);
                actor.setPosition(tripleFormation[2][0] - 20, tripleFormation[2][1] - 5);
                frontActors[0] = actor;
                break;
            default:
                break;
        }

        return new SkillEffect(skillId, skillLevel, frontActors, backActors);
    }

    /**
     * Runs one step of the hero side. When no living hero has a full gauge the turn passes to the
     * monsters. With auto battle on, advanceTurnState plays the turn; otherwise input walks states
     * 0 to 3 (hero, command, submenu, target) and state 4 plays the chosen action. The right soft
     * key steps back toward the command menu.
     */
    public final void updatePlayerTurn()
    {
        if (this.noHeroReady()) {
            this.enemyTurn = true;
            this.turnState = 0;
            this.activeHero = 0;
            this.menuCursor = 0;
            this.selectedIndex = 0;
            this.targetType = 0;

            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] != null && !this.monsters[i].dead) {
                    // Each living monster gets a full gauge and one startTurn call per monster
                    // turn.
                    this.monsters[i].cooldown = 1000;
                    this.monsters[i].startTurn(this);
                }
            }

            this.setDefendStance(-1);
            return;
        }
        if (this.autoBattleOn) {
            this.advanceTurnState();
            return;
        }
        switch (this.turnState) {
            case 0:
                // Up or down flips between the two heroes; if the new one is downed it flips back,
                // so the cursor stays on the only living hero.
                if (!GameCanvas.keyUp && !GameCanvas.keyDown) {
                    if (GameCanvas.keyFire) {
                        if (this.playerUnits[this.activeHero].actionCool >= 1000) { // 行动条满了
                            this.turnState = 1;
                            this.setCursorToMenu();
                            this.menuCursor = 0;
                        } else {
                            this.showMessage("已经完成行动~");
                        }
                    }
                } else {
                    this.activeHero = (byte) (this.activeHero == 0 ? 1 : 0);
                    if (this.playerUnits[this.activeHero].downed) {
                        this.activeHero = (byte) (this.activeHero == 0 ? 1 : 0);
                    }

                    this.setCursorToActive();
                }

                // Stances and the pointer are refreshed every frame in this state, not only when
                // the hero changes.
                this.setDefendStance(this.activeHero);
                this.setAttackStance(this.activeHero);
                this.setCursorToActive();
                break;
            case 1:
                if (GameCanvas.keyLeft) {
                    // The post-decrement compares the old value: from 2 the result is 1, while
                    // from 0 the test fails and the cursor wraps to 3.
                    this.menuCursor = this.menuCursor-- > 0 ? this.menuCursor : (byte) 3;
                } else if (GameCanvas.keyRight) {
                    // Mirror of the left key: from 3 it wraps to 0, otherwise the incremented
                    // value is kept.
                    this.menuCursor = this.menuCursor++ < 3 ? this.menuCursor : (byte) 0;
                } else if (!GameCanvas.keyFire && !GameCanvas.keySoftLeft) {
                    if (GameCanvas.keySoftRight) {
                        this.setCursorToActive();
                        this.turnState = 0;
                        this.menuCursor = 0;
                        return;
                    }
                } else {
                    if (this.menuCursor == 3 && this.noRetreat) {
                        this.showMessage("此战不可退缩！");
                        GameCanvas.clearKeys();
                        return;
                    }

                    this.turnState = 2;
                    // The skill list is 1-based, so it opens on slot 1.
                    if (this.menuCursor == 1) {
                        this.selectedIndex = 1;
                    }
                }

                this.setDefendStance(this.activeHero);
                this.setAttackStance(this.activeHero);
                this.setCursorToMenu();
                break;
            case 2:
                switch (this.menuCursor)
                {
                    // A plain attack needs no input in state 2 and goes straight to targeting.
                    // selectNextMonster advances before checking, so with selectedIndex at 0 and
                    // three living monsters the cursor opens on monster 1.
                    case 0:
                        this.turnState = 3;
                        this.selectNextMonster();
                        this.setCursorToMonster();
                        break;
                    case 1:
                        if (GameCanvas.keyUp) {
                            // Up wraps from slot 1 to the last learned slot and down from the last
                            // slot back to 1, with the same post-decrement and post-increment
                            // tests as the command menu.
                            this.selectedIndex = (byte) (this.selectedIndex-- > 1 ? this.selectedIndex : this.playerUnits[this.activeHero].getLearnedSkillCount());
                        } else if (GameCanvas.keyDown) {
                            this.selectedIndex = this.selectedIndex++ < this.playerUnits[this.activeHero].getLearnedSkillCount() ? this.selectedIndex : (byte) 1;
                        } else if (GameCanvas.keyFire) {
                            Hero hero = this.playerUnits[this.activeHero];
                            // MP is compared with the cost here but not deducted in this method.
                            if (hero.mp >= SkillEffect.mpCost(hero.skillIds[this.selectedIndex], hero.skillLevels[this.selectedIndex])) {
                                this.targetType = (byte) SkillEffect.targetType(hero.skillIds[this.selectedIndex]);
                                if (this.targetType == 0 || this.targetType == 4) {
                                    this.turnState = 3;
                                    // actionState keeps the skill slot, because from here on
                                    // selectedIndex is reused as the target index.
                                    hero.actionState = this.selectedIndex;
                                    this.selectedIndex = 0;
                                    this.selectNextMonster();
                                    this.setCursorToMonster();
                                } else if (this.targetType == 1) {
                                    this.turnState = 4;
                                    this.frameCount = 0;
                                    hero.actionType = 1;
                                    hero.actionState = this.selectedIndex;

                                    for (int i = 0; i < this.monsters.length; ++i) {
                                        if (!this.monsters[i].dead) {
                                            this.monsters[i].behavior = 2;
                                        }
                                    }

                                    // Hero skills aimed at monsters go through createSkillOnMonsters.
                                    // At this point selectedIndex still holds the skill slot, but
                                    // a kind 1 effect is placed at a fixed spot and does not read
                                    // it.
                                    hero.activeSkill = this.createSkillOnMonsters(hero.skillIds[hero.actionState], hero.skillLevels[hero.actionState], this.monsters);
                                    this.hideCursor();
                                } else if (this.targetType == 2 || this.targetType == 3) {
                                    this.turnState = 3;
                                    hero.actionState = this.selectedIndex;
                                    this.selectedIndex = 0;
                                    this.setCursorToTarget();
                                } else if (this.targetType == 5) {
                                    // Type 5 needs both heroes alive with full gauges; both then
                                    // act together, the caster with action 7 and the partner with
                                    // 8, without a target step.
                                    if (this.allPlayersReady()) {
                                        this.turnState = 4;
                                        this.frameCount = 0;
                                        hero.actionType = 7;
                                        this.playerUnits[1 - this.activeHero].actionType = 8;
                                        hero.actionState = this.selectedIndex;

                                        for (int i = 0; i < this.monsters.length; ++i) {
                                            if (!this.monsters[i].dead) {
                                                this.monsters[i].behavior = 2;
                                            }
                                        }

                                        hero.activeSkill = this.createSkillOnMonsters(hero.skillIds[hero.actionState], hero.skillLevels[hero.actionState], this.monsters);
                                    } else {
                                        this.showMessage("条件不足~");
                                    }
                                }
                            } else {
                                this.showMessage("魔法值不足");
                            }
                        } else if (GameCanvas.keySoftRight) {
                            this.playerUnits[this.activeHero].actionState = 0;
                            this.turnState = 1;
                            this.selectedIndex = 0;
                            this.setCursorToMenu();
                        }
                        break;
                    case 2:
                        if (this.bagItems.length > 0) {
                            if (GameCanvas.keyUp) {
                                // Up and down wrap over rows 0 to bagItems.length - 1 with the
                                // same post-decrement and post-increment tests.
                                this.selectedIndex = (byte) (this.selectedIndex-- > 0 ? this.selectedIndex : this.bagItems.length - 1);
                            } else if (GameCanvas.keyDown) {
                                this.selectedIndex = this.selectedIndex++ < this.bagItems.length - 1 ? this.selectedIndex : (byte) 0;
                            } else if (GameCanvas.keyFire) {
                                // Target choice starts on hero 0, or on the first downed hero for
                                // category 4 items.
                                this.selectedItem = this.bagItems[this.selectedIndex];
                                this.turnState = 3;
                                this.selectedIndex = 0;
                                // revive items start on a fallen hero
                                if (this.selectedItem.category == 4) {
                                    for (int i = 0; i < this.playerUnits.length; ++i) {
                                        if (this.playerUnits[i].downed) {
                                            this.selectedIndex = (byte) i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Checked outside the bag test, so the item list can be left even when the
                        // bag is empty.
                        if (GameCanvas.keySoftRight) {
                            this.selectedItem = null;
                            this.turnState = 1;
                            this.selectedIndex = 0;
                            this.setCursorToMenu();
                        }
                        break;
                    case 3:
                        // Command 3 plays out at once with no target: the active hero gets action
                        // 9 or 10 at random, the partner action 3 and every monster behaviour 3.
                        if (UiRenderer.randomInRange(0, 1) == 1) {
                            this.playerUnits[this.activeHero].actionType = 9;
                        } else {
                            this.playerUnits[this.activeHero].actionType = 10;
                        }

                        this.playerUnits[1 - this.activeHero].actionType = 3;
                        for (int i = 0; i < this.monsters.length; ++i) {
                            this.monsters[i].behavior = 3;
                        }

                        this.turnState = 4;
                        this.frameCount = 0;
                        break;
                    default:
                        break;
                }

                this.setDefendStance(this.activeHero);
                this.setAttackStance(this.activeHero);
                break;
            case 3:
                switch (this.menuCursor)
                {
                    case 0:
                        // Up or right steps to the previous target, down or left to the next. For
                        // monsters the helpers pass over dead ones; for heroes the index wraps
                        // over both heroes without checking downed.
                        if (!GameCanvas.keyUp && !GameCanvas.keyRight) {
                            if (!GameCanvas.keyDown && !GameCanvas.keyLeft) {
                                if (GameCanvas.keyFire) {
                                    // Both branches start the same attack. Hero 1 also gets a
                                    // skill effect built from slot 0, since actionState is set to
                                    // 0 just before; hero 0 attacks with no effect object.
                                    if (this.activeHero == 0) {
                                        this.turnState = 4;
                                        this.frameCount = 0;
                                        this.playerUnits[this.activeHero].actionState = 0;
                                        this.playerUnits[this.activeHero].actionType = 1;
                                        this.monsters[this.selectedIndex].behavior = 2;
                                        this.hideCursor();
                                    } else {
                                        this.turnState = 4;
                                        this.frameCount = 0;
                                        this.playerUnits[this.activeHero].actionState = 0;
                                        this.playerUnits[this.activeHero].actionType = 1;
                                        this.monsters[this.selectedIndex].behavior = 2;
                                        this.playerUnits[this.activeHero].activeSkill = this.createSkillOnMonsters(this.playerUnits[this.activeHero].skillIds[this.playerUnits[this.activeHero].actionState], this.playerUnits[this.activeHero].skillLevels[this.playerUnits[this.activeHero].actionState], this.monsters);
                                        this.hideCursor();
                                    }
                                } else if (GameCanvas.keySoftRight) {
                                    this.turnState = 1;
                                    this.playerUnits[this.activeHero].actionState = 0;
                                    this.setCursorToMenu();
                                }
                            } else {
                                switch (this.targetType)
                                {
                                    case 0:
                                    case 4:
                                        this.selectNextMonster();
                                        break;
                                    case 2:
                                    case 3:
                                        this.selectedIndex = this.selectedIndex++ < this.playerUnits.length - 1 ? this.selectedIndex : (byte) 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            switch (this.targetType)
                            {
                                case 0:
                                case 4:
                                    this.selectPrevMonster();
                                    break;
                                case 2:
                                case 3:
                                    this.selectedIndex = (byte) (this.selectedIndex-- > 0 ? this.selectedIndex : this.playerUnits.length - 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        this.setCursorToMonster();
                        break;
                    case 1:
                        if (!GameCanvas.keyUp && !GameCanvas.keyRight) {
                            if (!GameCanvas.keyDown && !GameCanvas.keyLeft) {
                                if (GameCanvas.keyFire) {
                                    this.turnState = 4;
                                    this.frameCount = 0;
                                    // The effect is built from the slot stored in actionState when
                                    // the skill was picked, because selectedIndex now holds the
                                    // target.
                                    this.playerUnits[this.activeHero].activeSkill = this.createSkillOnMonsters(this.playerUnits[this.activeHero].skillIds[this.playerUnits[this.activeHero].actionState], this.playerUnits[this.activeHero].skillLevels[this.playerUnits[this.activeHero].actionState], this.monsters);
                                    switch (this.targetType)
                                    {
                                        case 0:
                                        case 4:
                                            this.playerUnits[this.activeHero].actionType = 1;
                                            this.monsters[this.selectedIndex].behavior = 2;
                                            break;
                                        case 2:
                                        case 3:
                                            // Casting on oneself gives the caster action 6 and the
                                            // partner 3; casting on the partner gives 4 and 5.
                                            // Every living monster gets behaviour 3 either way.
                                            if (this.activeHero == this.selectedIndex) {
                                                this.playerUnits[this.activeHero].actionType = 6;
                                                this.playerUnits[1 - this.activeHero].actionType = 3;
                                            } else {
                                                this.playerUnits[this.activeHero].actionType = 4;
                                                this.playerUnits[1 - this.activeHero].actionType = 5;
                                            }

                                            for (int i = 0; i < this.monsters.length; ++i) {
                                                Monster monster = this.monsters[i];
                                                if (monster != null && !monster.dead) {
                                                    monster.behavior = 3;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    this.hideCursor();
                                } else if (GameCanvas.keySoftRight) {
                                    this.turnState = 1;
                                    this.targetType = 0;
                                    this.playerUnits[this.activeHero].actionState = 0;
                                    this.selectedItem = null;
                                    this.setCursorToMenu();
                                }
                            } else {
                                switch (this.targetType)
                                {
                                    case 0:
                                    case 4:
                                        this.selectNextMonster();
                                        break;
                                    case 2:
                                    case 3:
                                        this.selectedIndex = this.selectedIndex++ < this.playerUnits.length - 1 ? this.selectedIndex : (byte) 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            switch (this.targetType)
                            {
                                case 0:
                                case 4:
                                    this.selectPrevMonster();
                                    break;
                                case 2:
                                case 3:
                                    this.selectedIndex = (byte) (this.selectedIndex-- > 0 ? this.selectedIndex : this.playerUnits.length - 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The pointer follows monsters for types 0 and 4 and heroes for types 2
                        // and 3.
                        if (this.targetType == 0 || this.targetType == 4) {
                            this.setCursorToMonster();
                        } else if (this.targetType == 2 || this.targetType == 3) {
                            this.setCursorToTarget();
                        }
                        break;
                    case 2:
                        // Up and down both move to the previous hero, which with two heroes still
                        // reaches either one.
                        if (!GameCanvas.keyUp && !GameCanvas.keyDown) {
                            if (GameCanvas.keyFire) {
                                // Type 32 and 33 items are refused with a message unless the
                                // target's buffs[1] has kind 0 or kind 1 respectively; the early
                                // return keeps the target step open.
                                if (this.selectedItem.type == 32) {
                                    if (this.playerUnits[this.selectedIndex].buffs[1] == null || this.playerUnits[this.selectedIndex].buffs[1].kind != 0) {
                                        this.showMessage("没有中毒！");
                                        return;
                                    }
                                } else if (this.selectedItem.type == 33) {
                                    if (this.playerUnits[this.selectedIndex].buffs[1] == null || this.playerUnits[this.selectedIndex].buffs[1].kind != 1) {
                                        this.showMessage("没有沉睡！");
                                        return;
                                    }
                                }

                                this.itemEffect = new Actor();
                                SpriteSet spriteSet = new SpriteSet("/skill/skill_9.sprite");
                                Image image = UiRenderer.loadImage("/skill/skill_9.png");
                                this.itemEffect.setSprite(spriteSet, image);
                                this.itemEffect.setPosition(this.playerUnits[this.selectedIndex].targetX, this.playerUnits[this.selectedIndex].targetY);

                                for (int i = 0; i < this.monsters.length; ++i) {
                                    this.monsters[i].behavior = 3;
                                }

                                // Target first, user second: a hero using an item on itself ends
                                // up with action 11.
                                this.playerUnits[this.selectedIndex].actionType = 12;
                                this.playerUnits[this.activeHero].actionType = 11;
                                this.turnState = 4;
                                this.frameCount = 0;
                            } else if (GameCanvas.keySoftRight) {
                                this.turnState = 1;
                                this.selectedIndex = 0;
                                this.selectedItem = null;
                                this.setCursorToMenu();
                            }
                        } else {
                            this.selectedIndex = (byte) (this.selectedIndex-- > 0 ? this.selectedIndex : this.playerUnits.length - 1);
                        }

                        this.setCursorToTarget();
                        break;
                    default:
                        break;
                }

                this.setDefendStance(this.activeHero);
                this.setAttackStance(this.activeHero);
                break;
            // Same play-out as the monster side's state 2; this method does not leave state 4
            // itself.
            case 4:
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    if (!this.playerUnits[i].downed) {
                        this.playerUnits[i].fightEnemies(this.monsters, this);
                    }
                }

                for (int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].dead) {
                        this.monsters[i].act(this.playerUnits, this);
                    }
                }

                this.hideCursor();
                break;
            default:
                break;
        }

        // Auto battle can only be switched on while no action is playing. The first hero with a
        // full gauge is chosen, preferring hero 0. A skill slot picked before the key is dropped,
        // so the auto attack is a plain one.
        if (!this.autoBattleOn && this.turnState != 4 && GameCanvas.key0) {
            this.autoBattleOn = true;
            this.playerUnits[this.activeHero].actionState = 0;
            this.activeHero = (byte) (this.playerUnits[0].actionCool < 1000 ? 1 : 0);
            this.selectedIndex = 0;
            this.menuCursor = 0;
            this.turnState = 0;
            this.selectedItem = null;
            GameCanvas.clearKeys();
        }
    }

    /**
     * Auto battle's version of states 0 to 3: state 0 picks the first hero with a full gauge,
     * state 1 attacks the first living monster just as a manual plain attack does, and state 4
     * plays the action out. States 2 and 3 are not entered here.
     */
    public final void advanceTurnState()
    {
        if (this.turnState == 0) {
            // pick the first hero that can still act
            this.activeHero = (byte) (this.playerUnits[0].actionCool < 1000 ? 1 : 0);
            this.turnState = 1;
        }
        else if (this.turnState == 1) {
            // attack the first living monster
            for (int i = 0; i < this.monsters.length; ++i) {
                if (!this.monsters[i].dead) {
                    this.selectedIndex = (byte) i;
                    break;
                }
            }

            // As in the manual attack, hero 1's attack carries a skill effect built from the slot
            // in actionState while hero 0's has none.
            if (this.activeHero == 0) {
                this.turnState = 4;
                this.frameCount = 0;
                this.playerUnits[this.activeHero].actionType = 1;
                this.monsters[this.selectedIndex].behavior = 2;
                this.hideCursor();
            } else {
                this.turnState = 4;
                this.frameCount = 0;
                this.playerUnits[this.activeHero].actionType = 1;
                this.monsters[this.selectedIndex].behavior = 2;
                this.playerUnits[this.activeHero].activeSkill = this.createSkillOnMonsters(this.playerUnits[this.activeHero].skillIds[this.playerUnits[this.activeHero].actionState], this.playerUnits[this.activeHero].skillLevels[this.playerUnits[this.activeHero].actionState], this.monsters);
            }
        } else if (this.turnState == 4) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (!this.playerUnits[i].downed) {
                    this.playerUnits[i].fightEnemies(this.monsters, this);
                }
            }

            for (int i = 0; i < this.monsters.length; ++i) {
                if (!this.monsters[i].dead) {
                    this.monsters[i].act(this.playerUnits, this);
                }
            }
        }

        this.hideCursor();
    }

    /**
     * True only when every hero is alive and has actionCool of 1000 or more; target type 5
     * requires it.
     */
    public final boolean allPlayersReady()
    {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i].downed) return false;
            if (this.playerUnits[i].actionCool < 1000) return false;
        }
        return true;
    }

    /**
     * True when every monster is dead and no hero action is playing (state 4), so the last blow
     * plays out before the result phase.
     */
    public final boolean isVictory()
    {
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead) return false;
        }

        return this.turnState == 4 ? false : true;
    }

    /**
     * Switches to the result phase: prepareNextRound resets the units and posts the damage total,
     * drops and experience are rolled, the experience counters and level-up actors are built, and
     * the victory message replaces the total, since showMessage keeps only the latest text.
     */
    public final void onVictory()
    {
        this.prepareNextRound();
        this.phase = 2;
        this.frameCount = 0;
        this.rollDrops();
        this.calculateExp();
        this.leftExpDisplay = new DamageNumber(2, this.leftExp);
        this.leftExpDisplay.setPosition(162, 54);
        this.rightExpDisplay = new DamageNumber(2, this.rightExp);
        this.rightExpDisplay.setPosition(162, 73);
        this.showMessage("战斗胜利！！");
        SpriteSet spriteSet = new SpriteSet("/fight/levelup.sprite");
        this.levelUpEffects = new Actor[3];

        for (int i = 0; i < this.levelUpEffects.length; ++i) {
            this.levelUpEffects[i] = new Actor();
            // All three actors share one SpriteSet, but the image is loaded once per actor.
            this.levelUpEffects[i].setSprite(spriteSet, UiRenderer.loadImage("/fight/levelup.png"));
            this.levelUpEffects[i].setAnimation(i);
            this.levelUpEffects[i].setPosition(120, 90);
            if (i == 2) {
                this.levelUpEffects[i].visible = true;
            }
        }
    }

    /**
     * True when every hero is downed, but never while an action plays (hero state 4 or monster
     * state 2). A true result also posts the defeat message.
     */
    public final boolean isDefeat()
    {
        if (this.turnState == 4 && !this.enemyTurn) {
            return false;
        } else if (this.turnState == 2 && this.enemyTurn) {
            return false;
        } else {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (!this.playerUnits[i].downed) {
                    return false;
                }
            }

            this.showMessage("我方全灭！");
            return true;
        }
    }

    /**
     * Leaves for game state 2 once frameCount reaches 40; until then it only keeps the pointer
     * hidden.
     */
    public final void finishBattle()
    {
        this.hideCursor();
        if (this.frameCount < 40) {
            return;
        }

        this.game.changeState((byte) 2);
    }

    /**
     * Moves selectedIndex back with wrap-around until it lands on a living monster, so at least
     * one must be alive. With three monsters, index 0 and monster 2 dead: 0 wraps to 2, which is
     * dead, then goes to 1.
     */
    public final void selectPrevMonster()
    {
        do {
            this.selectedIndex = (byte) (this.selectedIndex-- > 0 ? this.selectedIndex : this.monsters.length - 1);
        } while (this.monsters[this.selectedIndex].dead);
    }

    /**
     * Forward counterpart: from the last index it wraps to 0, passing over dead monsters the same
     * way.
     */
    public final void selectNextMonster()
    {
        do {
            this.selectedIndex = this.selectedIndex++ < this.monsters.length - 1 ? this.selectedIndex : (byte) 0;
        } while (this.monsters[this.selectedIndex].dead);
    }

    /**
     * If the map has an unfinished quest, reports every monster's kind in the array to it, then
     * refreshes its progress and checks completion.
     */
    public final void logBattleResult()
    {
        if (this.stage.quest != null && !this.stage.quest.completed) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i] != null) {
                    this.stage.quest.onMonsterKilled(this.monsters[i].kind);
                }
            }

            this.stage.quest.refreshProgress();
            this.stage.quest.checkComplete();
        }
    }

    /**
     * Brings units back to the start of a round: heroes reset, a damage or healing total posted,
     * dying monsters marked dead and the rest set idle, every monster made visible and moved back
     * to its formation slot, and all selection state cleared.
     */
    public final void prepareNextRound()
    {
        this.playerUnits[0].resetState();
        this.playerUnits[1].resetState();
        // A total of zero posts nothing.
        if (this.totalDamage > 0) {
            this.showMessage("总伤害" + this.totalDamage);
        } else if (this.totalDamage < 0) {
            this.showMessage("总治疗" + Math.abs(this.totalDamage));
        }

        this.totalDamage = 0;

        for (int i = 0; i < this.monsters.length; ++i)
        {
            // Animation 4 is the one drawMonsters treats as dying, so such monsters are marked
            // dead here even if the animation has not finished.
            if (this.monsters[i].animation == 4) {
                this.monsters[i].dead = true;
            } else {
                this.monsters[i].setAnimation(0);
            }

            this.monsters[i].behavior = 0;
            this.monsters[i].visible = true;
            switch (this.formation)
            {
                case 0:
                    this.monsters[i].setPosition(tripleFormation[i][0], tripleFormation[i][1]);
                    break;
                case 1:
                    this.monsters[i].setPosition(doubleFormation[i][0], doubleFormation[i][1]);
                    break;
                case 2:
                    this.monsters[i].setPosition(singleFormation[i][0], singleFormation[i][1]);
                    break;
                default:
                    break;
            }
        }

        this.menuCursor = 0;
        this.selectedIndex = 0;
        this.targetType = 0;
        // activeHero becomes 1 when hero 0's gauge is not full, else 0.
        this.activeHero = (byte) (this.playerUnits[0].actionCool < 1000 ? 1 : 0);
        this.turnState = 0;
        this.selectedItem = null;
        // The item list is re-read so it reflects the game's current items.
        this.bagItems = this.game.getQuestItems();
        this.setCursorToActive();
    }

    /**
     * Puts the pointer 5 left of the selected monster and 30, 40 or 50 above it for sizeClass 0, 1
     * or 2; any other sizeClass leaves the pointer where it was.
     */
    public final void setCursorToMonster()
    {
        if (this.monsters[this.selectedIndex].sizeClass == 0)
        {
            this.cursorX = this.monsters[this.selectedIndex].x - 5;
            this.cursorY = this.monsters[this.selectedIndex].y - 30;
        }

        if (this.monsters[this.selectedIndex].sizeClass == 1)
        {
            this.cursorX = this.monsters[this.selectedIndex].x - 5;
            this.cursorY = this.monsters[this.selectedIndex].y - 40;
        }

        if (this.monsters[this.selectedIndex].sizeClass == 2)
        {
            this.cursorX = this.monsters[this.selectedIndex].x - 5;
            this.cursorY = this.monsters[this.selectedIndex].y - 50;
        }
    }

    public final void setCursorToActive()
    {
        this.cursorX = this.playerUnits[this.activeHero].targetX - 5;
        this.cursorY = this.playerUnits[this.activeHero].targetY - 30;
    }

    public final void setCursorToTarget()
    {
        this.cursorX = this.playerUnits[this.selectedIndex].targetX - 5;
        this.cursorY = this.playerUnits[this.selectedIndex].targetY - 30;
    }

    /**
     * Command slots are 41 pixels apart: cursor 0 at x 80, cursor 3 at x 203.
     */
    public final void setCursorToMenu()
    {
        this.cursorX = 80 + this.menuCursor * 41;
        this.cursorY = 260;
    }

    /**
     * (-10, -10) is off screen, which hides the pointer without a separate flag.
     */
    public final void hideCursor()
    {
        this.cursorX = -10;
        this.cursorY = -10;
    }

    /**
     * Replaces any message in progress and restarts the 8-frame timer, which also keeps
     * updateBattleState idle until it runs out.
     */
    public final void showMessage(String message)
    {
        this.message = message;
        this.messageTimer = 8;
    }

    /**
     * Draws the message box and text at the top centre and counts the timer down once per call;
     * paint calls it once per frame.
     */
    public final void drawMessage(Graphics graphics)
    {
        if (this.messageTimer <= 0) return;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.fightImages[3], 120, 45, 17);
        graphics.setColor(15119972);
        graphics.setFont(GameData.titleFont);
        graphics.drawString(this.message, 120, 50, 17);
        --this.messageTimer;
    }

    /**
     * Queues a number of the given style at (x, y) with an upward velocity; drawEffects updates it
     * and removes it once finished.
     */
    public final void addDamageNumber(int style, int value, int x, int y)
    {
        DamageNumber number = new DamageNumber(style, value);
        number.setVelocity(0, -10);
        number.setPosition(x, y);
        this.effects.addElement(number);
    }

    /**
     * Queues a DamageNumber made with the no-argument constructor and reset(-1, x, y, 0), moving
     * upward like those from addDamageNumber.
     */
    public final void addFloatingText(int x, int y)
    {
        DamageNumber number = new DamageNumber();
        number.setVelocity(0, -10);
        number.setPosition(x, y);
        number.reset(-1, x, y, 0);
        this.effects.addElement(number);
    }

    /**
     * Image file for a 0-based monster kind; the name pairs the .sprite number from
     * getSpriteDefPath with a variant, so kind 5 gives spr_1_1.png beside spr_1.sprite. Kinds
     * outside 0 to 20 give null.
     */
    public static final String getSpritePngPath(int kind)
    {
        switch (kind)
        {
            case 0:
                return "/spx/spr_0_0.png";
            case 1:
                return "/spx/spr_1_0.png";
            case 2:
                return "/spx/spr_2_0.png";
            case 3:
                return "/spx/spr_3_0.png";
            case 4:
                return "/spx/spr_0_1.png";
            case 5:
                return "/spx/spr_1_1.png";
            case 6:
                return "/spx/spr_2_1.png";
            case 7:
                return "/spx/spr_3_1.png";
            case 8:
                return "/spx/spr_0_2.png";
            case 9:
                return "/spx/spr_1_2.png";
            case 10:
                return "/spx/spr_2_2.png";
            case 11:
                return "/spx/spr_3_2.png";
            case 12:
                return "/spx/spr_0_3.png";
            case 13:
                return "/spx/spr_0_4.png";
            case 14:
                return "/spx/spr_5_0.png";
            case 15:
                return "/spx/spr_4_0.png";
            case 16:
                return "/spx/spr_5_1.png";
            case 17:
                return "/spx/spr_4_1.png";
            case 18:
                return "/spx/spr_6_0.png";
            case 19:
                return "/spx/spr_7_0.png";
            case 20:
                return "/spx/spr_8_0.png";
            default:
                return null;
        }
    }

    /**
     * Sprite definition shared by kinds that differ only in image: kinds 1, 5 and 9 all use
     * spr_1.sprite, with images spr_1_0, spr_1_1 and spr_1_2. Kinds outside 0 to 20 give null.
     */
    public static final String getSpriteDefPath(int kind)
    {
        switch (kind)
        {
            case 0:
            case 4:
            case 8:
            case 12:
            case 13:
                return "/spx/spr_0.sprite";
            case 1:
            case 5:
            case 9:
                return "/spx/spr_1.sprite";
            case 2:
            case 6:
            case 10:
                return "/spx/spr_2.sprite";
            case 3:
            case 7:
            case 11:
                return "/spx/spr_3.sprite";
            case 14:
            case 16:
                return "/spx/spr_5.sprite";
            case 15:
            case 17:
                return "/spx/spr_4.sprite";
            case 18:
                return "/spx/spr_6.sprite";
            case 19:
                return "/spx/spr_7.sprite";
            case 20:
                return "/spx/spr_8.sprite";
            default:
                return null;
        }
    }
}
