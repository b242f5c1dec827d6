/*
 * Models one of the two playable party members (heroType 0 or 1), both walking on the field and
 * acting in turn-based battles. Base attributes, level and the two equipment slots feed
 * recalcStats, which derives the combat stats; levelUp, allocateStat, equipment swaps and buffs
 * all re-run it. On the field, type 0 moves by keys in updateAction and records its steps in the
 * static ring posList/pointer, which type 1 replays three steps behind; the same pass checks
 * exits, chests, interaction tiles and random encounters. In battle, fightEnemies hands off to a
 * per-type routine timed by battle.frameCount and animation frames, which calls rollHit,
 * damageEnemy, healAlly or useItemOnAlly. saveHero and loadHero keep one record per hero type in a
 * record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Position (x, y, savedX, savedY), animation, frameIndex, animFinished, visible, downed, sprite
 * and image are not declared here and come from Actor, as do setAnimation, savePosition,
 * restorePosition and drawAt.
 */
public final class Hero extends Actor
{
  /**
   * Pixels moved per updateAction call while a direction key is held, which is half of a 16-pixel
   * tile.
   */
  private byte moveStep = 8;
  /**
   * Field steps since the last random encounter; updateHistory compares it with trigger and sets
   * it back to 0 when a battle starts.
   */
  public byte stepCount;
  public int level;
  public int mp;
  public int maxMp;
  public int hp;
  public int maxHp;
  public int attack;
  public int defense;
  public int accuracy;
  public int evasion;
  /**
   * force, agility, dexterity and intelligence are base attributes: set by initStats, read from
   * the save and raised by allocateStat. The *Stat fields below hold their level-scaled values.
   * calcDefense and calcMaxHp read the base agility, while attack, evasion, accuracy and max MP
   * read the *Stat values.
   */
  public int force;
  public int agility;
  public int dexterity;
  public int intelligence;
  public int forceStat;
  public int agilityStat;
  public int dexterityStat;
  public int intelligenceStat;
  /**
   * 0 or 1. It picks the sprite files, starting equipment, growth rates, field role (0 is steered
   * by keys, 1 follows) and the battle routine.
   */
  public int heroType;
  /**
   * recalcStats sets this to 1000, each battle routine sets it to 0 when the hero's action ends,
   * and a kind-1 status in buffs[1] subtracts 1000 per turn.
   */
  public int actionCool;
  public int actionState;
  /**
   * The battle routines branch on actionType: 9 and 10 are escape outcomes, 11 uses an item, and 8
   * ends the action at once inside the skill animations. resetState clears it and actionState to
   * 0.
   */
  public int actionType;
  /**
   * Battle-screen position where draw places the hero and where damage numbers for this hero
   * appear; resetState restores a per-type home position.
   */
  public int targetX;
  public int targetY;
  /**
   * Slot 0 supplies power, accuracy and rank for attack, accuracy and max MP; slot 1 supplies
   * bonus, evasion and rank for defense, evasion and max HP. handleItemInput chooses the slot by
   * the item's category.
   */
  public Skill[] equips = new Skill[2];
  /**
   * Points spent five at a time in handleSkillInput to raise a skill level. levelUp adds one per
   * level, capped at 9999, and the value is saved.
   */
  private int sp = 5;
  /**
   * Experience needed for the next level, from calcExp; levelUp compares exp against it.
   */
  public int necExp;
  public int exp;
  /**
   * The skill being performed in battle, or null for a plain action. rollHit and damageEnemy add
   * its hitBonus, value and bonus when it is set.
   */
  public SkillEffect activeSkill;
  /**
   * recalcStats replaces this with the GameData table for the hero type. Entry i pairs with
   * skillLevels[i].
   */
  public byte[] skillIds = new byte[7];
  /**
   * A level of 0 means not learned. initSkills starts slots 0 and 1 at 1, grantLevelReward unlocks
   * slots 2 to 6 at levels 5, 10, 15, 20 and 25, and handleSkillInput raises levels up to 10.
   */
  public byte[] skillLevels = new byte[7];
  public StatusEffect[] buffs = new StatusEffect[2];
  /**
   * One 14 by 8 box reused for every collision test; getHitBox moves it onto the current position.
   */
  private Hitbox hitBox;
  private GameCanvas game;
  /**
   * Five-slot ring of leader positions shared by both heroes. pointer counts recorded steps, and
   * slot pointer % 5 holds the latest one. Every stage load resets both, and with pointer at 0 the
   * follower stops copying positions until pointer exceeds 3.
   */
  public static int[][] posList = new int[5][2];
  public static int pointer;
  /**
   * True when the leader moved during the last updateHistory; while it is false the follower drops
   * back to a standing animation.
   */
  public static boolean changed;
  /**
   * After the first battle, this is re-rolled from the current map's range in mapTrigerInfo each
   * time a random encounter starts.
   */
  public static int trigger = 10;//前10步不会触发遇敌
  /**
   * Indexed by mapId as {min, max} field steps before the next random encounter. An entry whose
   * first value is -1 turns random encounters off on that map, for example map 0. Map 1 draws its
   * next trigger from 15..25.
   */
  public static int[][] mapTrigerInfo = new int[][]{
    {-1, -1}, {15, 25}, {15, 25}, {15, 25}, {15, 25}, {15, 25},
    {-1, -1}, {15, 25}, {15, 25}, {15, 25}, {15, 25},
    {-1, -1}, {12, 22}, {12, 22}, {12, 22}, {12, 22},
    {-1, -1}, {12, 22}, {12, 22}, {12, 22}, {12, 22}, {12, 22},
    {-1, -1}, {10, 20}, {10, 20},
    {-1, -1}, {10, 18},
    {-1, -1}, {10, 18},
    {-1, -1}, {8, 16}, {-1, -1}
  };
  //每屏出口：{地块编号, 目标屏}
  public static int[][][] mapEvents = new int[][][]{
    //第0屏
    {{4, 1}},
    //第1屏
    {{2, 0}, {1, 2}, {11, 7}, {12, 23}},
    //第2屏
    {{1, 1}, {4, 3}, {14, 7}},
    //第3屏
    {{2, 2}, {1, 4}},
    //第4屏
    {{1, 3}, {14, 5}},
    //第5屏
    {{3, 4}, {1, 6}},
    //第6屏
    {{1, 5}, {11, 17}},
    //第7屏
    {{3, 2}, {4, 8}, {14, 1}},
    //第8屏
    {{1, 7}, {3, 9}},
    //第9屏
    {{1, 8}, {4, 10}},
    //第10屏
    {{1, 9}, {11, 11}},
    //第11屏
    {{1, 10}, {4, 12}},
    //第12屏
    {{4, 11}, {14, 13}},
    //第13屏
    {{1, 12}, {11, 14}},
    //第14屏
    {{1, 13}, {11, 15}},
    //第15屏
    {{1, 14}, {4, 16}},
    //第16屏
    {{1, 15}},
    //第17屏
    {{1, 18}, {4, 6}},
    //第18屏
    {{1, 17}, {3, 19}},
    //第19屏
    {{1, 20}, {14, 18}},
    //第20屏
    {{1, 19}, {2, 21}},
    //第21屏
    {{1, 22}, {4, 20}},
    //第22屏
    {{4, 21}},
    //第23屏
    {{13, 1}, {1, 24}},
    {{3, 23}, {1, 25}},
    {{3, 24}, {1, 26}},
    {{3, 25}, {1, 27}},
    {{3, 26}, {1, 28}},
    {{3, 27}, {1, 29}},
    {{3, 28}, {1, 30}},
    {{3, 29}, {1, 31}},
    {{3, 30}}
  };
  /**
   * Indexed by map.lives. An exit is taken only when this entry is at least the target screen
   * number. With map.lives 0 the limit is 1, so an exit toward screen 2 is refused; with map.lives
   * 2 the limit is 16, which allows it.
   */
  public static int[] levelIndexChecks = new int[]{1, 6, 16, 22, 41};
  /**
   * Toast shown, indexed by map.lives, when an exit is refused.
   */
  public static String[] texts = new String[]{"无法进入！", "无法进入！", "无法进入！", "无法进入！"};
  /**
   * Latch that keeps the refused-exit toast from repeating while the hero stays on the exit. It
   * clears when the hero stands on a tile that is neither an exit nor tile 15.
   */
  public static boolean showMessage;
  /**
   * Cursor shared by the item list (drawHeroStats, handleItemInput) and the skill list
   * (drawDetail, handleSkillInput). It is static, so both heroes and both lists use the same
   * value.
   */
  public static int listIndex;
  public static String[] heroNames = new String[]{"力士", "巫师"};

  /**
   * With GameCanvas.loadPending set, state comes from this hero type's saved record. Otherwise a
   * level-1 hero gets type-specific starting equipment, base attributes and full HP and MP. Either
   * way the sprite is loaded and the shared trail is cleared.
   */
  public Hero(int type, GameCanvas game)
  {
    this.game = game;
    heroType = type;
    if (GameCanvas.loadPending)
    {
      loadHero(GameCanvas.loadPending);
      // The save holds only base attributes, level, pools, experience, skills and equipment, so
      // attack, maxHp and the other derived values are rebuilt here. hp and mp keep their saved
      // values and are not refilled.
      recalcStats();
    }
    else
    {
      level = 1;
      if (heroType == 0)
      {
        // The numbers passed to Skill are item ids that choose each hero type's starting pieces.
        equips[0] = new Skill(0, game.equipIcons);
        equips[1] = new Skill(10, game.equipIcons);
      }
      else
      {
        equips[0] = new Skill(5, game.equipIcons);
        equips[1] = new Skill(17, game.equipIcons);
      }
      // initStats must run before these two lines, because maxHp and maxMp are only computed
      // inside it.
      initStats(type);
      hp = maxHp;
      mp = maxMp;
    }
    loadSprite();
    // The trail is static, so building either hero clears it for both.
    posList = new int[5][2];
    pointer = 0;
  }

  /**
   * Sets the starting base attributes for heroType, derives stats, places the hero at (120, 200)
   * and gives the first two skills. Type 0 starts with more agility and type 1 with more
   * intelligence.
   */
  private void initStats(int type)
  {
    switch (heroType)
    {
      case 0:
        force = 11;
        agility = 17;
        dexterity = 7;
        intelligence = 5;
        break;
      case 1:
        force = 11;
        agility = 11;
        dexterity = 7;
        intelligence = 13;
        break;
      default:
        break;
    }
    // level is already 1 here, so every growth term in the calc methods is zero. For type 0 that
    // gives forceStat 11 and agilityStat 17.
    recalcStats();
    exp = 0;
    x = 120;
    y = 200;
    visible = true;
    initSkills();
  }

  /**
   * The four *Stat values are computed first because calcAttack, calcEvasion, calcAccuracy and
   * calcMaxMp read them; calcExp reads level. For example, a new type-0 hero with no weapon gets
   * attack 1 + 11/2 + (11/11)*5 = 11.
   */
  public final void recalcStats()
  {
    forceStat = calcForce();
    agilityStat = calcAgility();
    dexterityStat = calcDexterity();
    intelligenceStat = calcIntelligence();
    attack = calcAttack();
    defense = calcDefense();
    evasion = calcEvasion();
    accuracy = calcAccuracy();
    maxHp = calcMaxHp();
    maxMp = calcMaxMp();
    necExp = calcExp();
    new Hitbox(0, 0, width, height, -1);
    // 14 by 8 matches the 7 and 4 offsets that getHitBox subtracts to centre the box.
    hitBox = new Hitbox(0, 0, 14, 8, -1);
    if (heroType == 0)
    {
      // skillIds now refers to the GameData array itself, not a copy.
      skillIds = GameData.skillIds0;
    }
    else if (heroType == 1)
    {
      skillIds = GameData.skillIds1;
    }
    actionCool = 1000;
  }


  /**
   * Slots 0 and 1 start learned and the rest unlearned, so getLearnedSkillCount returns 1 for a
   * new hero.
   */
  public final void initSkills()
  {
    for (int i = 0; i < skillLevels.length; i++)
    {
      if ((i == 0) || (i == 1))
      {
        skillLevels[i] = 1;
      }
      else
      {
        skillLevels[i] = 0;
      }
    }
  }

  /**
   * Slot-1 bonus plus rank times upgradeLevel, plus 1 + agility / 2. For example, bonus 4, rank 2,
   * upgradeLevel 3 and agility 17 give 4 + 6 + 1 + 8 = 19.
   */
  public final int calcDefense()
  {
    int armour = 0;
    if (equips[1] != null)
    {
      armour = equips[1].bonus + equips[1].rank *
        equips[1].upgradeLevel;
    }
    return armour + 1 + agility / 2;
  }

  /**
   * Same as calcDefense but with upgradeLevel + 1, previewing one more upgrade. It differs from
   * calcDefense by exactly the slot-1 rank; the example there gives 21.
   */
  public final int calcDefenseNextLevel()
  {
    int armour = 0;
    if (equips[1] != null)
    {
      armour = equips[1].bonus + equips[1].rank *
        (equips[1].upgradeLevel + 1);
    }
    return armour + 1 + agility / 2;
  }

  /**
   * Slot-0 power plus rank times upgradeLevel, plus 1 + forceStat / 2 + (forceStat / 11) * 5. A
   * kind-2 buff in slot 0 then adds amount * 15 percent, and the result is capped at 999. For
   * example, forceStat 11 with no weapon gives 11; with a buff amount of 2 that becomes 11 + 330 /
   * 100 = 14.
   */
  public final int calcAttack()
  {
    int weapon = 0;
    if (equips[0] != null)
    {
      weapon = equips[0].power + equips[0].rank *
        equips[0].upgradeLevel;
    }
    int total = weapon + 1 + forceStat / 2 + (forceStat / 11) * 5;
    if ((buffs[0] != null) && (buffs[0].kind == 2))
    {
      total += total * buffs[0].amount * 15 / 100;
    }
    if (total > 999)
    {
      total = 999;
    }
    return total;
  }

  /**
   * Preview of calcAttack with upgradeLevel + 1. Before the buff and the cap it is exactly the
   * slot-0 rank above calcAttack.
   */
  public final int calcAttackNextLevel()
  {
    int weapon = 0;
    if (equips[0] != null)
    {
      weapon = equips[0].power + equips[0].rank *
        (equips[0].upgradeLevel + 1);
    }
    int total = weapon + 1 + forceStat / 2 + (forceStat / 11) * 5;
    if ((buffs[0] != null) && (buffs[0].kind == 2))
    {
      total += total * buffs[0].amount * 15 / 100;
    }
    if (total > 999)
    {
      total = 999;
    }
    return total;
  }

  /**
   * Slot-1 evasion plus 1 + dexterityStat / 2 + (dexterityStat / 4) * 2, capped at 127. For
   * example, dexterityStat 7 gives 1 + 3 + 2 = 6 before the armour.
   */
  public final int calcEvasion()
  {
    int armour = 0;
    if (equips[1] != null)
    {
      armour = equips[1].evasion;
    }
    int total = armour + 1 + dexterityStat / 2 + (dexterityStat / 4) * 2;
    if (total > 127)
    {
      total = 127;
    }
    return total;
  }

  /**
   * 80 + level / 2 + dexterityStat / 2 + (dexterityStat / 11) * 4 plus the slot-0 accuracy, capped
   * at 255. A level-1 hero with dexterityStat 7 and no weapon gets 83. rollHit clamps the final
   * chance to 5..95 anyway.
   */
  public final int calcAccuracy()
  {
    int weapon = 0;
    if (equips[0] != null)
    {
      weapon = equips[0].accuracy;
    }
    int total = weapon + 80 + level / 2 + dexterityStat / 2 + (dexterityStat / 11) * 4;
    if (total > 255)
    {
      total = 255;
    }
    return total;
  }

  /**
   * level + agility * 3 + (agility / 3) * 12 plus slot-1 rank times upgradeLevel, then 5 percent
   * less per buff amount under a kind-2 buff, capped at 999. For example, type 0 at level 1 with
   * agility 17 gets 1 + 51 + 60 = 112, and type 1 with agility 11 gets 1 + 33 + 36 = 70.
   */
  public final int calcMaxHp()
  {
    int armour = 0;
    if (equips[1] != null)
    {
      armour = equips[1].rank * equips[1].upgradeLevel;
    }
    int total = level + agility * 3 + (agility / 3) * 12 + armour;
    if ((buffs[0] != null) && (buffs[0].kind == 2))
    {
      total -= total * buffs[0].amount * 5 / 100;
    }
    if (total > 999)
    {
      total = 999;
    }
    return total;
  }

  /**
   * level + intelligenceStat * 2 + (intelligenceStat / 11) * 8 plus slot-0 rank times
   * upgradeLevel. A level-1 type-1 hero with intelligenceStat 13 gets 1 + 26 + 8 = 35; type 0 with
   * 5 gets 11.
   */
  public final int calcMaxMp()
  {
    int weapon = 0;
    if (equips[0] != null)
    {
      weapon = equips[0].rank * equips[0].upgradeLevel;
    }
    int total = level + intelligenceStat * 2 + (intelligenceStat / 11) * 8 + weapon;
    if (total > 999)
    {
      total = 999;
    }
    return total;
  }

  /**
   * 50 per level for levels 1 to 10, 100 for 11 to 20, and so on up to 500 at level 99. levelUp
   * stops at 99, so the 999 cap is never reached.
   */
  public final int calcExp()
  {
    int total = 50 * ((level - 1) / 10 + 1);
    if (total > 999)
    {
      total = 999;
    }
    return total;
  }

  /**
   * Force grows by 0.7 per level after the first, worked in tenths and truncated. For example,
   * force 11 at level 5 gives (110 + 28) / 10 = 13.
   */
  public final int calcForce()
  {
    int total = (force * 10 + 7 * (level - 1)) / 10;
    if (total > 255)
    {
      total = 255;
    }
    return total;
  }

  /**
   * Growth is 0.8 per level for type 0 and 0.4 for type 1. For example, type 0 with agility 17 at
   * level 11 gives (170 + 80) / 10 = 25.
   */
  public final int calcAgility()
  {
    int growth = 0;
    if (heroType == 0)
    {
      growth = 8;
    }
    else
    {
      growth = 4;
    }
    int total = (agility * 10 + growth * (level - 1)) / 10;
    if (total > 255)
    {
      total = 255;
    }
    return total;
  }

  /**
   * Dexterity grows by 0.5 per level for both types. For example, dexterity 7 at level 3 gives (70
   * + 10) / 10 = 8.
   */
  public final int calcDexterity()
  {
    int total = (dexterity * 10 + 5 * (level - 1)) / 10;
    if (total > 255)
    {
      total = 255;
    }
    return total;
  }

  /**
   * Growth is 0.4 per level for type 0 and 0.8 for type 1. For example, type 1 with intelligence
   * 13 at level 6 gives (130 + 40) / 10 = 17.
   */
  public final int calcIntelligence()
  {
    int growth = 0;
    if (heroType == 0)
    {
      growth = 4;
    }
    else
    {
      growth = 8;
    }
    int total = (intelligence * 10 + growth * (level - 1)) / 10;
    if (total > 255)
    {
      total = 255;
    }
    return total;
  }

  private void refresh()
  {
    recalcStats();
  }

  /**
   * The box is centred horizontally on x and vertically on y.
   */
  public final Hitbox getHitBox()
  {
    // The same Hitbox object comes back on every call, so a box a caller holds moves when
    // getHitBox is called again.
    hitBox.x = x - 7;
    hitBox.y = y - 4;
    return hitBox;
  }

  /**
   * Each non-null area whose hotspot overlaps the hero's box calls restorePosition, which pairs
   * with the savePosition call at the top of updateAction.
   */
  public final void collideWithAreas(MapArea[] areas)
  {
    for (int i = 0; i < areas.length; i++)
    {
      if (areas[i] == null)
      {
        continue;
      }

      // 获取区域热点单元
      Hitbox hotspot = areas[i].getHotspot();
      if (hotspot == null)
      {
        continue;
      }
      if (getHitBox().overlaps(areas[i].getHotspot()))
      {
        restorePosition();//调整位置
      }
    }
  }

  /**
   * Only npc types 10 and 13 are checked. Overlapping either one ends in restorePosition, so the
   * hero cannot walk through it; a type-13 npc also switches to scene 14.
   */
  public final void handleTileEvents(Npc[] npcs, GameMap map)
  {
    for (int i = 0; i < npcs.length; i++)
    {
      if (npcs[i] == null)
      {
        continue;
      }
      //宝箱
      if ((npcs[i].npcType != 10) && (npcs[i].npcType != 13))
      {
        continue;
      }
      Npc npc = npcs[i];
      if (npc.hitbox == null)
      {
        continue;
      }
      if (getHitBox().overlaps(npc.hitbox))
      {
        if (npcs[i].npcType == 10)
        {
          // State 0 is an unopened chest. It is marked in map.visited and switched to its opened
          // animation, so the loot is given only once.
          if (npc.animation == 0)
          {
            // Marking the spawn in map.visited is what records the chest as opened on this screen.
            map.visited[map.mapId][npc.spawnIndex] = true;
            npc.setAnimation(1);

            // The loot row is mapId / 10, so screens 0-9 share row 0 and screen 12 uses row 1; a
            // random entry of that row is picked. Values under 100 are item ids, and larger values
            // are gold amounts.
            int loot = GameData.dropTable[map.mapId / 10][UiRenderer.randomInRange(0, GameData.dropTable[map.mapId / 10].length - 1)];
            String lootName = null;
            if (loot < 100)
            {
              // An item already in the bag gains one use; otherwise a new Skill is added to the
              // bag.
              Skill skill = game.findItem(loot);
              if (skill == null)
              {
                skill = new Skill(loot, game.equipIcons);
                game.bag.addElement(skill);
              }
              else
              {
                skill.addUses(1);
              }
              lootName = GameData.itemInfo[loot][0];
            }
            else
            {
              // The loot value itself is the gold amount added to map.gold.
              lootName = new StringBuffer().append(loot).append("金币").toString();
              map.gold += loot;
            }
            GameCanvas.addToast(new StringBuffer("获得").append(lootName).toString());
          }
        }
        else if (npcs[i].npcType == 13)
        {
          game.changeScene((byte) 14);
          GameCanvas.clearKeys();
        }
        restorePosition();//调整位置
      }
    }
  }

  /**
   * Acts on the collision code under the hero's box. Code 5 only blocks movement. 20 opens panel
   * 0, or the narration scene while map.stage is 0. Codes 21 to 26 become panel 1 to 6, except
   * that 2 shows a random line of text. 33 sets the canvas state directly. For example, code 23
   * opens panel 3.
   */
  private void handleInteraction(GameMap map, TileMap tiles)
  {
    int code = 0;
    switch (code = getHitBox().getTileCollision(tiles))
    {
      default:
        break;
      case 5:
        restorePosition();//调整位置
        break;
      case 20:
        if (map.stage == 0)
        {
          game.changeScene((byte) 17);
          GameCanvas.showNarration(GameData.npcNames[0], GameData.storyLines[0]);
        }
        else
        {
          openPanel(0);
        }
        restorePosition();//调整位置
        GameCanvas.clearKeys();
        break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        // Subtracting 20 turns the tile code into the npc index used by openPanel and
        // GameData.npcNames, so 21 maps to 1.
        code -= 20;
        if (code == 2)
        {
          GameCanvas.showPanel(GameData.npcNames[code], GameData.randomTexts[UiRenderer.randomInRange(0, GameData.randomTexts.length - 1)], true);
          GameCanvas.clearKeys();
        }
        else
        {
          openPanel(code);
        }
        restorePosition();//调整位置
        GameCanvas.clearKeys();
        break;
      case 33:
        GameCanvas.state = 14;
        restorePosition();//调整位置
        GameCanvas.clearKeys();
        break;
    }
  }

  /**
   * Switches to scene 12, stores the panel index in menuMode and builds the greeting text for that
   * index. The clip height is cut to two text lines plus 5 pixels.
   */
  public final void openPanel(int panel)
  {
    game.changeScene((byte) 12);
    GameCanvas.menuMode = panel;
    GameCanvas.panelText = new ScrollText(GameData.npcGreetings[panel], 20, 275, 200, 2007100, game);
    GameCanvas.panelText.setClipSize(GameCanvas.panelText.clipWidth, 2 * GameData.charHeight + 5);
    GameCanvas.panelText.mode = 0;
  }

  public final void updateAction(GameMap map, TileMap tiles)
  {
    if (this.heroType == 0)
    {
      // The pre-move position saved here is what restorePosition returns to and what updateHistory
      // compares against to detect a step.
      savePosition();// 保存初始位置
      if (!GameCanvas.keyHeld)
      {
        // With no key held, walking animations 4 to 7 drop to the matching standing animations 0
        // to 3.
        switch (this.animation)
        {
          case 4:
            setAnimation(0);
            break;
          case 5:
            setAnimation(1);
            break;
          case 6:
            setAnimation(2);
            break;
          case 7:
            setAnimation(3);
        }
      }
      int next;
      switch (this.animation)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // Each branch picks one walking animation and moves on one axis; the numeric keys 3, 1,
          // 9 and 7 also move on a second axis for diagonals. For example, key 3 moves right and
          // up. Each coordinate is clamped to 0..pixelWidth or 0..pixelHeight, so x 4 moving left
          // becomes 0.
          if ((GameCanvas.key3) || (GameCanvas.keyUp))
          {
            setAnimation(4);
            if (GameCanvas.key3)
            {
              if (this.x + this.moveStep > map.pixelWidth)
              {
                next = map.pixelWidth;
              }
              else
              {
                next = this.x + this.moveStep;
              }
              this.x = next;
            }
            if (this.y - this.moveStep < 0)
            {
              next = 0;
            }
            else
            {
              next = this.y - this.moveStep;
            }
            this.y = next;
          }
          else if ((GameCanvas.key1) || (GameCanvas.keyLeft))
          {
            setAnimation(5);
            if (GameCanvas.key1)
            {
              if (this.y - this.moveStep < 0)
              {
                next = 0;
              }
              else
              {
                next = this.y - this.moveStep;
              }
              this.y = next;
            }
            if (this.x - this.moveStep < 0)
            {
              next = 0;
            }
            else
            {
              next = this.x - this.moveStep;
            }
            this.x = next;
          }
          else if ((GameCanvas.key9) || (GameCanvas.keyRight))
          {
            setAnimation(6);
            if (GameCanvas.key9)
            {
              if (this.y + this.moveStep > map.pixelHeight)
              {
                next = map.pixelHeight;
              }
              else
              {
                next = this.y + this.moveStep;
              }
              this.y = next;
            }
            if (this.x + this.moveStep > map.pixelWidth)
            {
              next = map.pixelWidth;
            }
            else
            {
              next = this.x + this.moveStep;
            }
            this.x = next;
          }
          else if ((GameCanvas.key7) || (GameCanvas.keyDown))
          {
            setAnimation(7);
            if (GameCanvas.key7)
            {
              if (this.x - this.moveStep < 0)
              {
                next = 0;
              }
              else
              {
                next = this.x - this.moveStep;
              }
              this.x = next;
            }
            if (this.y + this.moveStep > map.pixelHeight)
            {
              next = map.pixelHeight;
            }
            else
            {
              next = this.y + this.moveStep;
            }
            this.y = next;
          }
          break;
      }
      // The camera follows only while the hero is more than 120 pixels from both side edges,
      // keeping the hero 120 pixels from its left side; near an edge it stays where it was. For
      // example, x 300 on a 480-wide map sets camera x to 180.
      if ((this.x > 120) && (this.x < map.pixelWidth - 120))
      {
        map.setCameraX(this.x - 120);
      }
      // Same rule vertically with a 160-pixel margin.
      if ((this.y > 160) && (this.y < map.pixelHeight - 160))
      {
        map.setCameraY(this.y - 160);
      }
      // Exits are checked first, because they may load a new screen; then nothing else runs this
      // frame. Chests, interaction tiles, solid sprites and finally the trail record follow.
      int id = map.mapId;
      checkTileEvent(map, tiles);
      if (map.mapId != id)
      {
        return;
      }
      handleTileEvents(map.npcs, map);
      handleInteraction(map, tiles);
      collideWithAreas(map.sprites);
      updateHistory();
      // Pause is raised when the hero is more than 285 pixels below the camera's top edge and
      // cleared otherwise.
      if (this.y - map.cameraY > 285)
      {
        GameMap.paused = true;
      }
      else
      {
        GameMap.paused = false;
      }
    }
    else
    {
      // 跟随队长之前走过的位置
      int current = pointer - 3;
      // current must be positive, so the follower stays put until the leader has recorded four
      // steps since the last reset.
      if (current > 0)
      {
        this.x = posList[(current % 5)][0];
        this.y = posList[(current % 5)][1];
      }
      int previous;
      switch (this.animation)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // Facing comes from the older entry (current - 1) toward the current one. For example, if
          // x is unchanged and y grew, the follower faces walking state 7. Before any history
          // exists, previous is negative and the facing update is skipped.
          previous = current - 1;
          if (previous < 0)
          {
            return;
          }
          if ((this.x <= posList[(previous % 5)][0]) && (this.y > posList[(previous % 5)][1]))
          {
            setAnimation(7);
          }
          else if ((this.x < posList[(previous % 5)][0]) && (this.y <= posList[(previous % 5)][1]))
          {
            setAnimation(5);
          }
          else if ((this.x > posList[(previous % 5)][0]) && (this.y >= posList[(previous % 5)][1]))
          {
            setAnimation(6);
          }
          else if ((this.x >= posList[(previous % 5)][0]) && (this.y < posList[(previous % 5)][1]))
          {
            setAnimation(4);
          }
      }
      // When the leader did not move this frame, the follower's walking animation also drops to
      // standing.
      if (!changed)
      {
        switch (this.animation)
        {
          case 4:
            setAnimation(0);
            break;
          case 5:
            setAnimation(1);
            break;
          case 6:
            setAnimation(2);
            break;
          case 7:
            setAnimation(3);
        }
      }
    }
  }


  /**
   * Slot 0 holds the type-2 buff that alters attack and max HP. Slot 1 holds a per-turn status:
   * type 0 loses its amount in HP each turn, and type 1 pushes actionCool back by 1000. Each buff
   * is dropped when its turns reach 0.
   */
  public final void updateBuffs(BattleScreen battle)
  {
    if (this.buffs[0] != null)
    {
      switch (this.buffs[0].kind)
      {
        case 2:
          // While the kind-2 buff lasts, attack and maxHp are recomputed every turn so they
          // include it.
          this.attack = calcAttack();
          this.maxHp = calcMaxHp();
          this.buffs[0].turns -= 1;
          break;
        default:
          break;
      }
      // A slot-0 buff of any other kind is never decremented here, so it stays until it is
      // replaced.
      if (this.buffs[0].turns == 0)
      {
        this.buffs[0] = null;
        // Clearing the buff before refresh drops its effect from attack and maxHp.
        refresh();
      }
    }
    if (this.buffs[1] != null)
    {
      switch (this.buffs[1].kind)
      {
        case 0:
          // The HP loss can reach 0, which downs the hero with animation 3; the amount is shown at
          // the hero's battle position.
          this.hp -= this.buffs[1].amount;
          this.buffs[1].turns -= 1;
          if (this.hp <= 0)
          {
            this.hp = 0;
            setAnimation(3);
            this.downed = true;
          }
          battle.addDamageNumber(0, this.buffs[1].amount, this.targetX, this.targetY);
          break;
        case 1:
          this.actionCool -= 1000;
          this.buffs[1].turns -= 1;
          break;
        default:
          break;
      }
      if (this.buffs[1].turns == 0)
      {
        this.buffs[1] = null;
      }
    }
  }

  /**
   * A hero at 0 HP or less is marked downed, which the healing and item code skip.
   */
  public final void fightEnemies(Monster[] monsters, BattleScreen battle)
  {
    // Each hero type has its own turn routine; the HP check afterwards downs the hero whichever
    // one ran.
    if (this.heroType == 0)
    {
      battleTurnZero(monsters, battle);
    }
    else if (this.heroType == 1)
    {
      battleTurnOne(monsters, battle);
    }
    if (this.hp <= 0)
    {
      setAnimation(3);
      this.downed = true;
    }
  }

  /**
   * Drives the type-0 hero through one battle action. Frames 13 to 15 set the target position,
   * frame 4 shows the action's caption, frame 16 picks the action animation and frame 24 finishes
   * an escape. Then the current animation's frame decides when hits land and when prepareNextRound
   * ends the turn.
   */
  public final void battleTurnZero(Monster[] monsters, BattleScreen battle)
  {
    if ((battle.frameCount > 12) && (battle.frameCount < 16))
    {
      switch (this.actionType)
      {
        case 1:
          switch (this.actionState)
          {
            case 0:
              // A plain attack (actionState 0) moves the hero to 60 pixels right of the selected
              // monster; other states stand at (180, 158).
              this.targetX = (monsters[battle.selectedIndex].x + 60);
              this.targetY = monsters[battle.selectedIndex].y;
              break;
            default:
              this.targetX = 180;
              this.targetY = 158;
          }
          break;
        case 7:
        case 8:
          this.targetX = 180;
          this.targetY = 158;
          break;
        case 9:
          // Over frames 13 to 15, a successful escape moves 60 pixels and a failed one 15, which
          // frame 16 takes back, leaving a failed escape where it started.
          this.targetX += 20;
          break;
        case 10:
          this.targetX += 5;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
      }
    }
    else
    {
      if (battle.frameCount == 4)
      {
        // The caption is the active skill's name, or a fixed attack or escape caption when no
        // skill is set.
        if ((this.actionType == 1) || (this.actionType == 4) || (this.actionType == 7) || (this.actionType == 6) || (this.actionType == 9) || (this.actionType == 10))
        {
          if (this.activeSkill == null)
          {
            if ((this.actionType == 9) || (this.actionType == 10))
            {
              battle.showMessage("力士的逃跑");
            }
            else
            {
              battle.showMessage("力士的攻击");
            }
          }
          else
          {
            battle.showMessage(new StringBuffer().append(GameData.skillNames[this.activeSkill.id]).toString());
          }
        }
      }
      else if (battle.frameCount == 16)
      {
        if ((this.actionType == 1) || (this.actionType == 6) || (this.actionType == 4) || (this.actionType == 7))
        {
          // actionState 0 starts attack animation 4 at the selected monster's x. actionState 3
          // stands at (120, 158) and picks animation 7, 8 or 9 by the skill's level 0, 1 or
          // higher. Any other state uses animation 6.
          if (this.actionState == 0)
          {
            setAnimation(4);
            this.targetX = battle.monsters[battle.selectedIndex].x;
          }
          else if (this.actionState == 3)
          {
            this.targetX = 120;
            this.targetY = 158;
            switch (this.activeSkill.level)
            {
              case 0:
                setAnimation(7);
                break;
              case 1:
                setAnimation(8);
                break;
              default:
                setAnimation(9);
            }
          }
          else
          {
            setAnimation(6);
          }
        }
        else if ((this.actionType == 8) || (this.actionType == 11))
        {
          setAnimation(6);
        }
        else if (this.actionType == 9)
        {
          battle.showMessage("逃跑成功");
        }
        else if (this.actionType == 10)
        {
          battle.showMessage("逃跑失败");
          this.targetX -= 15;
        }
      }
      else if (battle.frameCount == 24)
      {
        // Frame 24 closes an escape: success resets the turn and switches to scene 3, and failure
        // simply passes the turn on.
        if (this.actionType == 9)
        {
          this.actionCool = 0;
          battle.resetTurn();
          game.changeScene((byte) 3);
        }
        else if (this.actionType == 10)
        {
          this.actionCool = 0;
          battle.prepareNextRound();
        }
      }
    }
    switch (this.animation)
    {
      case 4:
        // At frame 11 of the attack, every monster that is not downed and has behavior 2 gets its
        // own hit roll, not just the selected one.
        if (this.frameIndex == 11)
        {
          for (int j = 0; j < monsters.length; j++)
          {
            Monster monster = monsters[j];
            if ((monster.downed) || (monster.behavior != 2))
            {
              continue;
            }
            if (!rollHit(monster, battle))
            {
              continue;
            }

            damageEnemy(monster, battle);
          }
        }
        // The attack turn ends only when the animation finishes, which also returns the hero to
        // standing.
        if (this.animFinished)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
        }
        break;
      case 5:
        if (this.animFinished)
        {
          setAnimation(0);
        }
        break;
      case 7:
        // Frames 13 and 14 loop by jumping from 15 back to 13 while the skill effect plays.
        if (this.frameIndex == 15)
        {
          this.frameIndex = 13;
        }
        if (this.actionType == 8)
        {
          this.actionCool = 0;
          return;
        }
        // Frame 5 starts the skill's effect actors and deducts its MP cost.
        if (this.frameIndex == 5)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        // While the first effect actor is visible, applyStageEffect runs every update; the
        // effect's isTriggered decides the moment damage or healing applies.
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].visible))
        {
          applyStageEffect(this.activeSkill, battle, monsters);
        }
        // Once the effect has no actors left, the skill is dropped and the turn ends.
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
        }
        break;
      case 6:
        if (this.frameIndex == 12)
        {
          this.frameIndex = 10;
        }
        // Item use: the item effect appears at hero frame 11, and at the effect's frame 3 the item
        // is applied to the selected ally and one use is spent. The bag loses the item at 0 uses,
        // and the turn ends when the effect finishes. Returning skips the skill code below.
        if (this.actionType == 11)
        {//用道具
          if (this.frameIndex == 11)
          {
            battle.itemEffect.visible = true;
          }
          if (battle.itemEffect.frameIndex == 3)
          {
            useItemOnAlly(battle.playerUnits[battle.selectedIndex], battle);
            battle.selectedItem.useUses(1);
            if (battle.selectedItem.uses <= 0)
            {
              battle.game.bag.removeElement(battle.selectedItem);
            }
          }
          if (battle.itemEffect.animFinished)
          {
            battle.itemEffect = null;
            this.actionCool = 0;
            battle.prepareNextRound();
          }
          return;
        }
        // actionType 8 only zeroes actionCool and returns, without calling prepareNextRound here.
        if (this.actionType == 8)
        {
          this.actionCool = 0;
          return;
        }
        if (this.frameIndex == 9)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].visible))
        {
          applyStageEffect(this.activeSkill, battle, monsters);
        }
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
        }
        break;
      case 8:
        if (this.actionType == 8)
        {
          this.actionCool = 0;
          return;
        }
        // Animations 8 and 9 start the skill at frame 3 instead of 5 or 9.
        if (this.frameIndex == 3)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].visible))
        {
          applyStageEffect(this.activeSkill, battle, monsters);
        }
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
        }
        break;
      case 9:
        if (this.actionType == 8)
        {
          this.actionCool = 0;
          return;
        }
        if (this.frameIndex == 3)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].visible))
        {
          applyStageEffect(this.activeSkill, battle, monsters);
        }
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
          return;
        }
        break;
    }
  }

  /**
   * Same frame schedule as battleTurnZero for the type-1 hero. It stands at (200, 183) instead of
   * moving toward the target, picks its skill animation from the skill level, and its attack
   * animation damages only the selected monster.
   */
  public final void battleTurnOne(Monster[] monsters, BattleScreen battle)
  {
    if ((battle.frameCount > 12) && (battle.frameCount < 16))
    {
      switch (this.actionType)
      {
        case 1:
          switch (this.actionState)
          {
            case 0:
              break;
            default:
              this.targetX = 200;
              this.targetY = 183;
              break;
          }
          break;
        case 7:
        case 8:
          this.targetX = 200;
          this.targetY = 183;
          break;
        case 9:
          this.targetX += 20;
          break;
        case 10:
          this.targetX += 5;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
      }
    }
    else
    {
      if (battle.frameCount == 4)
      {
        if ((this.actionType == 1) || (this.actionType == 4) || (this.actionType == 7) || (this.actionType == 6) || (this.actionType == 9) || (this.actionType == 10))
        {
          if (this.activeSkill == null)
          {
            if ((this.actionType == 9) || (this.actionType == 10))
            {
              battle.showMessage("巫师逃跑");
            }
            else
            {
              battle.showMessage("");
            }
          }
          else
          {
            battle.showMessage(new StringBuffer().append(GameData.skillNames[this.activeSkill.id]).toString());
          }
        }
      }
      else if (battle.frameCount == 16)
      {
        if ((this.actionType == 1) || (this.actionType == 6) || (this.actionType == 4) || (this.actionType == 7))
        {
          // A learned skill below level 3 uses animation 6 and level 3 or higher uses 7. For
          // example, skillLevels[2] of 2 gives 6.
          if (this.actionState == 0)
          {
            setAnimation(4);
          }
          else if (this.skillLevels[this.actionState] < 3)
          {
            setAnimation(6);
          }
          else
          {
            setAnimation(7);
          }
        }
        else if ((this.actionType == 8) || (this.actionType == 11))
        {
          setAnimation(6);
        }
        else if (this.actionType == 9)
        {
          battle.showMessage("逃跑成功");
        }
        else if (this.actionType == 10)
        {
          battle.showMessage("逃跑失败");
          this.targetX -= 15;
        }
      }
      else if (battle.frameCount == 24)
      {
        if (this.actionType == 9)
        {
          this.actionCool = 0;
          battle.resetTurn();
          game.changeScene((byte) 3);
        }
        else if (this.actionType == 10)
        {
          this.actionCool = 0;
          battle.prepareNextRound();
        }
      }
    }
    switch (this.animation)
    {
      case 4:
        // At frame 10 the skill starts and its cost is paid. When the first effect actor reaches
        // frame 8, the selected monster gets a single hit roll.
        if (this.frameIndex == 10)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].frameIndex == 8))
        {
          Monster monster = monsters[battle.selectedIndex];
          if (rollHit(monster, battle))
          {
            damageEnemy(monster, battle);
          }
        }
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
          return;
        }
        break;
      case 5:
        if (this.animFinished)
        {
          setAnimation(0);
        }
        break;
      case 6:
      case 7:
        // Animations 6 and 7 share this path: they loop on frames 13 and 14, and the skill starts
        // at frame 11.
        if (this.frameIndex == 15)
        {
          this.frameIndex = 13;
        }
        if (this.actionType == 11)
        {//用道具
          if (this.frameIndex == 11)
          {
            battle.itemEffect.visible = true;
          }
          if (battle.itemEffect.frameIndex == 3)
          {
            useItemOnAlly(battle.playerUnits[battle.selectedIndex], battle);
            battle.selectedItem.useUses(1);
            if (battle.selectedItem.uses <= 0)
            {
              battle.game.bag.removeElement(battle.selectedItem);
            }
          }
          if (battle.itemEffect.animFinished)
          {
            battle.itemEffect = null;
            this.actionCool = 0;
            battle.prepareNextRound();
          }
          return;
        }
        if (this.actionType == 8)
        {
          this.actionCool = 0;
          return;
        }
        if (this.frameIndex == 11)
        {
          if (this.activeSkill != null)
          {
            this.activeSkill.activateAll();
            this.mp -= this.activeSkill.cost;
          }
        }
        if ((this.activeSkill.actors != null) && (this.activeSkill.actors[0] != null) && (this.activeSkill.actors[0].visible))
        {
          applyStageEffect(this.activeSkill, battle, monsters);
        }
        if (this.activeSkill.actors == null)
        {
          this.activeSkill = null;
        }
        if (this.activeSkill == null)
        {
          setAnimation(0);
          this.actionCool = 0;
          battle.prepareNextRound();
        }
    }
  }


  /**
   * Applies a triggered effect by effect.type. Type 1 and type 5 roll against every monster. Types
   * 0 and 4 target the selected monster, but ids 19 and 20 put a status in its slot 1 instead of
   * dealing damage. Types 2 and 3 support the selected player unit: id 9 heals and id 5 sets a
   * slot-0 buff, and at skill level 2 or higher either one covers every ally that is not downed.
   */
  public final void applyStageEffect(SkillEffect effect, BattleScreen battle, Monster[] monsters)
  {
    Monster monster = null;
    switch (effect.type)
    {
      default:
        break;
      case 1:
        if (effect.isTriggered())
        {
          int i = 0;
          while (i < monsters.length)
          {
            monster = monsters[i];
            if (rollHit(monster, battle))
            {
              damageEnemy(monster, battle);
            }
            i++;
          }
        }
        break;
      case 0:
      case 4:
        if (effect.id == 4)
        {
          if (effect.isTriggered())
          {
            monster = monsters[battle.selectedIndex];
            if (rollHit(monster, battle))
            {
              damageEnemy(monster, battle);
            }
          }
        }
        else if (effect.isTriggered())
        {
          monster = monsters[battle.selectedIndex];
          if (effect.id == 19)
          {
            monster.setAnimation(3);
            monster.effects[1] = new StatusEffect(3, 0, 1, 0);
            System.out.println(new StringBuffer("---->").append(monster.effects[1].kind).toString());
          }
          else if (effect.id == 20)
          {
            monster.setAnimation(3);
            // This status is built from one tenth of the monster's max HP, so a monster with 230
            // max HP gets 23.
            monster.effects[1] = new StatusEffect(3, monster.maxHp / 10, 0, 0);
          }
          else if (rollHit(monster, battle))
          {
            damageEnemy(monster, battle);
          }
        }
        break;
      case 3:
      case 2:
        if (effect.isTriggered())
        {
          Hero hero = battle.playerUnits[battle.selectedIndex];
          int i;
          if (effect.id == 9)
          {
            if (effect.level < 2)
            {
              healAlly(hero, battle);
            }
            else
            {
              i = 0;
              while (i < battle.playerUnits.length)
              {
                if (!battle.playerUnits[i].downed)
                {
                  healAlly(battle.playerUnits[i], battle);
                }
                i++;
              }
            }
          }
          else if (effect.id == 5)
          {
            if (effect.level < 2)
            {
              // The buff placed here matches the kind-2 slot-0 buff that calcAttack and calcMaxHp
              // read.
              hero.buffs[0] = new StatusEffect(3, 0, 2, 0);
            }
            else
            {
              i = 0;
              while (i < battle.playerUnits.length)
              {
                if (!battle.playerUnits[i].downed)
                {
                  battle.playerUnits[i].buffs[0] = new StatusEffect(3, 0, 2, 0);
                }
                i++;
              }
            }
          }
        }
        break;
      case 5:
        if (effect.id == 18)
        {
          if (effect.isTriggered())
          {
            int i = 0;
            while (i < monsters.length)
            {
              monster = monsters[i];
              if (rollHit(monster, battle))
              {
                damageEnemy(monster, battle);
              }
              i++;
            }
          }
        }
        else if (effect.isTriggered())
        {
          int i = 0;
          while (i < monsters.length)
          {
            monster = monsters[i];
            if (rollHit(monster, battle))
            {
              damageEnemy(monster, battle);
            }
            i++;
          }
        }
        break;
    }
  }


  /**
   * A move is any change from the position saved at the start of updateAction. Each move counts a
   * step and writes the next ring slot; for example, pointer 4 becomes 5 and fills slot 0.
   */
  public final void updateHistory()
  {
    if ((this.x == savedX) && (this.y == savedY))
    {
      changed = false;
    }
    else
    {
      this.stepCount += 1;
      pointer += 1;
      posList[(pointer % 5)][0] = this.x;
      posList[(pointer % 5)][1] = this.y;
      changed = true;
    }
    // Returning here skips only the encounter roll while the no-encounter option is on. The step
    // is still counted and the trail still recorded.
    if ((GameCanvas.noEncounterUnlocked) && (GameCanvas.noEncounterOn))
    {
      return;
    }
    // An encounter starts once stepCount reaches trigger on a map that has a range. A new trigger
    // is drawn and the count restarts before the battle scene and BattleScreen are set up. It
    // reads game.map, not a map passed in.
    if ((this.stepCount >= trigger) && (mapTrigerInfo[this.game.map.mapId][0] != -1))
    {
      trigger = UiRenderer.randomInRange(mapTrigerInfo[this.game.map.mapId][0], mapTrigerInfo[this.game.map.mapId][1]);
      this.stepCount = 0;
      this.game.changeScene((byte) 11);// 战斗状态
      this.game.battleScreen = new BattleScreen(this.game);
    }
  }

  /**
   * Reads the tile under the hero's foot point. Tiles are 16 pixels square, so (x >> 4, y >> 4)
   * is the tile index. For example, (120, 200) gives tile (7, 12).
   */
  public final boolean checkTileEvent(GameMap map, TileMap tiles)
  {
    byte tile = tiles.getTile(this.x >> 4, this.y >> 4);
    // Tiles 1-4 and 11-14 are exits, matched against the current screen's mapEvents entries. For
    // example, tile 11 on screen 1 leads to screen 7, allowed when levelIndexChecks[map.lives] is
    // at least 7. Any exit tile returns true, matched or not. updateAction ignores the result and
    // compares mapId instead.
    if (((tile > 0) && (tile < 5)) || ((tile > 10) && (tile < 15)))
    {
      int i = 0;
      while (i < mapEvents[map.mapId].length)
      {
        if (mapEvents[map.mapId][i][0] == tile)
        {
          if (levelIndexChecks[map.lives] >= mapEvents[map.mapId][i][1])
          {
            // sceneFlag keeps the exit tile used, and the trail is cleared before loadStage. mapId
            // is read after the load for the toast.
            map.sceneFlag = tile;
            posList = new int[5][2];
            pointer = 0;
            map.loadStage(mapEvents[map.mapId][i][1]);
            GameCanvas.addToast(GameData.mapNames[map.mapId]);
          }
          else if (!showMessage)
          {
            showMessage = true;
            GameCanvas.addToast(texts[map.lives]);
          }
          return true;
        }
        i++;
      }
      return true;
    }
    int monsterKind;

    // Tile 15 starts a fixed battle when findMonsterKind returns a kind. A result of -1 means
    // nothing is there, and the hero just walks over it.
    if (tile == 15)
    {
      monsterKind = map.findMonsterKind();
      if (monsterKind == -1)
      {
        return false;
      }
      else
      {
        game.battleScreen = new BattleScreen(this.game, monsterKind, true);
        game.changeScene((byte) 11);
        // refreshActorSlots runs after the battle is set up and the scene has changed.
        map.refreshActorSlots();
      }
    }
    else
    {
      showMessage = false;
    }
    return false;
  }


  /**
   * Loads stage 0, places both map.actors[1] and this hero at (160, 128), centres the camera there
   * and switches to scene 3. The trail is cleared first.
   */
  public final void returnToTown(GameMap map)
  {
    posList = new int[5][2];
    pointer = 0;
    map.loadStage(0);
    map.actors[1].x = 160;
    this.x = 160;
    map.actors[1].y = 128;
    this.y = 128;
    map.centerCamera(this.x, this.y);
    this.game.changeScene((byte) 3);
  }


  /**
   * Prepares the hero for a new battle round. A downed hero keeps animation 3, and the others
   * stand with animation 0. Action fields are cleared and the per-type home position is restored.
   */
  public final void resetState()
  {
    if (this.animation != 3)
    {
      setAnimation(0);
    }
    this.frameIndex = 0;
    this.actionType = 0;
    this.actionState = 0;
    switch (this.heroType)
    {
      case 0:
        this.targetX = 192;
        this.targetY = 159;
        break;
      case 1:
        this.targetX = 215;
        this.targetY = 182;
    }
    this.visible = true;
  }


  /**
   * Loads the sprite files numbered heroType + 2, so type 0 uses hero_2, with no exception
   * handling here.
   */
  public final void loadAltSprite()
  {
    this.sprite = null;
    Image heroImage = UiRenderer.loadImage(new StringBuffer("/hero/hero_").append(this.heroType + 2).append(".png").toString());
    String spritePath = new StringBuffer("/hero/hero_").append(this.heroType + 2).append(".sprite").toString();
    this.sprite = new SpriteSet(spritePath);
    this.image = heroImage;
  }


  /**
   * The sprite is cleared before loading. If loading throws, the exception is dropped and the
   * sprite may stay null while the old image is kept.
   */
  public final void loadSprite()
  {
    try
    {
      this.sprite = null;
      Image heroImage = UiRenderer.loadImage(new StringBuffer("/hero/hero_").append(this.heroType).append(".png").toString());
      String spritePath = new StringBuffer("/hero/hero_").append(this.heroType).append(".sprite").toString();
      this.sprite = new SpriteSet(spritePath);
      this.image = heroImage;
    }
    catch (Exception e)
    {
    }
  }


  /**
   * Hit chance in percent is accuracy plus the skill's hitBonus minus the monster's evasion, clamped to
   * 5..95. For example, accuracy 90 against evasion 10 gives 80, and the attack hits when the 0..99
   * roll is below 80. A downed monster is never hit.
   */
  public final boolean rollHit(Monster monster, BattleScreen battle)
  {
    if (monster.downed)
    {
      return false;
    }
    boolean hit = false;
    int chance = 0;
    if (activeSkill != null)
    {
      chance = accuracy + activeSkill.hitBonus - monster.evasion;
    }
    else
    {
      chance = accuracy - monster.evasion;
    }
    if (chance < 5)
    {
      chance = 5;
    }
    else if (chance > 95)
    {
      chance = 95;
    }
    int roll = UiRenderer.randomInRange(0, 99);
    if (roll < chance)
    {
      hit = true;
    }
    if (!hit)
    {
      // A miss shows floating text at the monster; a hit shows nothing here, and damageEnemy shows
      // the number.
      battle.addFloatingText(monster.x, monster.y);
    }
    return hit;
  }


  /**
   * Damage is (attack * value / 100 + bonus - defense) * damageTakenPercent / 100, minus a random
   * 0..level/10. For example, attack 40, value 150, bonus 5, defense 20 and damageTakenPercent 100 give
   * 45 before the random cut.
   */
  public final void damageEnemy(Monster monster, BattleScreen battle)
  {
    monster.setAnimation(3);
    int cut = UiRenderer.randomInRange(0, level / 10);
    int damage = 0;
    if (activeSkill != null)
    {
      damage = (attack * activeSkill.value / 100 + activeSkill.bonus - monster.defense) * monster.damageTakenPercent / 100 - cut;
    }
    else
    {
      damage = (attack - monster.defense) * monster.damageTakenPercent / 100 - cut;
    }
    // Damage never goes below 1, and the monster's HP is not clamped at zero here. totalDamage
    // adds up every hit of the battle.
    if (damage <= 0)
    {
      damage = 1;
    }
    battle.addDamageNumber(0, damage, monster.x, monster.y - 20);
    monster.hp -= damage;
    battle.totalDamage += damage;
    // damage is at least 1 by this point, so any landed hit clears a kind-1 status from the
    // monster's slot 1.
    if ((damage > 0) && (monster.effects[1] != null) && (monster.effects[1].kind == 1))
    {
      monster.effects[1] = null;
    }
  }


  /**
   * Healing uses the same attack scaling as damage but ignores defense, with a minimum of 1. It
   * lowers totalDamage by the amount healed, and HP is capped at the target's maximum.
   */
  public final void healAlly(Hero hero, BattleScreen battle)
  {
    int cut = UiRenderer.randomInRange(0, level / 10);
    int amount = 0;
    if (activeSkill != null)
    {
      // With attack 40, value 150 and bonus 5 this gives 65 before the random cut.
      amount = attack * activeSkill.value / 100 + activeSkill.bonus - cut;
    }
    else
    {
      amount = attack - cut;
    }
    if (amount <= 0)
    {
      amount = 1;
    }
    battle.addDamageNumber(0, amount, hero.targetX, hero.targetY - 20);
    battle.totalDamage -= amount;
    hero.hp += amount;
    if (hero.hp > hero.maxHp)
    {
      hero.hp = hero.maxHp;
    }
  }


  /**
   * Item types 24-26 restore HP by power, and 27-29 restore MP by bonus. Both skip downed
   * allies. Type 30 revives with 50 HP, type 31 revives with full HP and MP, and 32-33 clear
   * status slot 1.
   */
  public final void useItemOnAlly(Hero ally, BattleScreen battle)
  {
    switch (battle.selectedItem.type)
    {
      case 24:
      case 25:
      case 26:
        if (ally.downed)
        {
          return;
        }
        ally.healHp(battle.selectedItem.power);
        battle.addDamageNumber(0, battle.selectedItem.power, ally.targetX, ally.targetY);
        // totalDamage drops by the item's full power even when healHp caps the HP.
        battle.totalDamage -= battle.selectedItem.power;
        return;
      case 27:
      case 28:
      case 29:
        if (ally.downed)
        {
          return;
        }
        ally.restoreMp(battle.selectedItem.bonus);
        battle.addDamageNumber(1, battle.selectedItem.bonus, ally.targetX, ally.targetY);
        return;
      case 30:
        ally.downed = false;
        ally.healHp(50);
        battle.addDamageNumber(0, 50, ally.targetX, ally.targetY);
        return;
      case 31:
        ally.downed = false;
        // The number shown is the HP missing before the refill; for a downed hero at 0 HP it
        // equals maxHp.
        battle.addDamageNumber(0, ally.maxHp - ally.hp, ally.targetX, ally.targetY);
        ally.healHp(ally.maxHp);
        ally.restoreMp(ally.maxMp);
        return;
      case 32:
      case 33:
        ally.buffs[1] = null;
        break;
    }
  }


  /**
   * Adds to HP and caps it at maxHp.
   */
  public final void healHp(int amount)
  {
    this.hp += amount;
    if (this.hp > this.maxHp)
    {
      this.hp = this.maxHp;
    }
  }


  /**
   * Adds to MP and caps it at maxMp.
   */
  public final void restoreMp(int amount)
  {
    this.mp += amount;
    if (this.mp > this.maxMp)
    {
      this.mp = this.maxMp;
    }
  }


  /**
   * Draws the attribute page: the background centred at (120, 160), the four attribute stats, exp
   * and necExp with a separator, level and both equipment slots.
   */
  public final void drawAttributes(Graphics g, Image[] pageImages, DamageNumber damageNum)
  {
    g.drawImage(pageImages[0], 120, 160, 3);
    if (this.heroType == 1)
    {
      g.drawImage(pageImages[1], 39, 85, 20);
      g.drawImage(pageImages[2], 153, 94, 20);
    }
    damageNum.reset(forceStat, 90, 164, 0);
    damageNum.draw(g);
    damageNum.reset(agilityStat, 174, 164, 0);
    damageNum.draw(g);
    damageNum.reset(intelligenceStat, 90, 177, 0);
    damageNum.draw(g);
    damageNum.reset(dexterityStat, 174, 177, 0);
    damageNum.draw(g);
    damageNum.reset(exp, 145, 128, 0);
    damageNum.draw(g);
    String expText = new StringBuffer().append(exp).toString();
    // Digits are 8 pixels wide, so the separator and necExp follow the exp digits. For example,
    // exp 120 puts the separator at x 169 and necExp at 177.
    g.drawImage(GameCanvas.xgImage, 145 + expText.length() * 8, 128, 20);
    damageNum.reset(necExp, 145 + (expText.length() + 1) * 8, 128, 0);
    damageNum.draw(g);
    damageNum.reset(level, 150, 113, 0);
    damageNum.draw(g);
    if (equips[0] != null)
    {
      equips[0].drawIcon(g, 69, 201);
      equips[0].drawLabel(g, 120, 220);
    }
    if (equips[1] != null)
    {
      equips[1].drawIcon(g, 69, 225);
      equips[1].drawLabel(g, 120, 244);
    }
  }

  /**
   * Draws the combat stats and equipment, then a two-row window of this hero's own items with a
   * pulsing highlight and a scroll bar.
   */
  public final void drawHeroStats(Graphics g, Image[] pageImages, DamageNumber damageNum)
  {
    g.drawImage(pageImages[0], 120, 160, 3);
    g.drawImage(pageImages[6 + heroType], 47, 94, 20);
    damageNum.value = this.attack;
    damageNum.setPosition(124, 90);
    damageNum.draw(g);
    damageNum.value = this.defense;
    damageNum.setPosition(124, 104);
    damageNum.draw(g);
    damageNum.value = this.accuracy;
    damageNum.setPosition(124, 116);
    damageNum.draw(g);
    damageNum.value = this.evasion;
    damageNum.setPosition(124, 130);
    damageNum.draw(g);
    if (this.equips[0] != null)
    {
      this.equips[0].drawIcon(g, 51, 146);
      this.equips[0].drawLabel(g, 110, 163);
    }
    if (this.equips[1] != null)
    {
      this.equips[1].drawIcon(g, 51, 170);
      this.equips[1].drawLabel(g, 110, 187);
    }
    Skill[] ownedItems = getOwnedItems();
    if (ownedItems == null)
    {
      return;
    }
    // The window starts one row above the cursor once listIndex reaches 2. For example, five items
    // with listIndex 3 show items 2 and 3, with the highlight on the second row.
    int first = 0;
    if (listIndex >= 2)
    {
      first = listIndex - 1;
    }
    int last = 0;
    if (ownedItems.length <= 2)
    {
      last = ownedItems.length - 1;
    }
    else
    {
      last = first + 1;
    }
    UiRenderer.drawPulseRect(g, 74, 196 + 24 * (listIndex - first), 110, 20);
    for (int m = first; m <= last; m++)
    {
      Skill s = ownedItems[m];
      s.drawIcon(g, 52, 198 + 24 * (m - first));
      s.drawLabel(g, 109, 215 + 24 * (m - first));
    }
    UiRenderer.drawProgressBar(g, 188, 201, 5, 35, listIndex, ownedItems.length - 1);
  }


  /**
   * Up and down move the cursor within the owned list, stopping at 0 and at the last item. Fire
   * puts the selected item into the equipment slot given by its category, moves the old piece into
   * the bag, removes the new one and recomputes stats.
   */
  public final void handleItemInput()
  {
    Skill[] ownedItems = getOwnedItems();
    if (null == ownedItems)
    {
      return;
    }

    if (GameCanvas.keyUp)
    {
      // Pre-decrement then clamp: from 0 or 1, pressing up gives 0.
      listIndex = (--listIndex > 0 ? listIndex : 0);
      return;
    }
    else if (GameCanvas.keyDown)
    {
      listIndex = (++listIndex < ownedItems.length ? listIndex : ownedItems.length - 1);
      return;
    }

    if (GameCanvas.keyFire)
    {
      Skill item = ownedItems[listIndex];
      this.game.bag.addElement(this.equips[item.category]);
      this.equips[item.category] = item;
      this.game.bag.removeElement(item);
      recalcStats();
    }
  }


  /**
   * Collects bag items with type under 24 that belong to this hero type, in bag order. It returns
   * null when there are none and pulls listIndex back onto the last one if it has run past.
   */
  public final Skill[] getOwnedItems()
  {
    Skill[] owned = null;
    int count = 0;
    for (int j = 0; j < this.game.bag.size(); j++)
    {
      Skill item = (Skill) this.game.bag.elementAt(j);
      if ((item.type < 24) && (item.heroType == this.heroType))// 个人物品
      {
        count++;
      }
    }
    if (count == 0)
    {
      return null;
    }
    if (listIndex >= count)
    {
      listIndex = count - 1;
    }
    owned = new Skill[count];
    for (int j = 0; j < this.game.bag.size(); j++)
    {
      Skill item = (Skill) this.game.bag.elementAt(j);
      if ((item.type < 24) && (item.heroType == this.heroType))
      {
        // Each matching item fills the first empty slot, which keeps the bag's order.
        for (int k = 0; k < owned.length; k++)
        {
          if (owned[k] == null)
          {
            owned[k] = item;
            break;
          }
        }
      }
    }
    return owned;
  }


  /**
   * Shows a three-row window of the learned skills. List row n maps to skillLevels[n + 1] and
   * skillIds[n + 1], because slot 0 is never listed.
   */
  public final void drawDetail(Graphics g, Image[] pageImages, Image[] skillIcons, DamageNumber damageNum)
  {
    g.drawImage(pageImages[0], 120, 160, 3);
    int first = 0;
    // Past index 2 the window scrolls so the cursor stays on the bottom of three rows. For
    // example, listIndex 4 shows list rows 2 to 4 and highlights the third row.
    if (listIndex > 2)
    {
      first = listIndex - 2;
    }
    int highlightRow = 0;
    if (listIndex > 2)
    {
      highlightRow = listIndex - first;
    }
    else
    {
      highlightRow = listIndex;
    }
    int end = 0;
    // With fewer than three learned skills the window shows only those.
    if (getLearnedSkillCount() < 3)
    {
      end = getLearnedSkillCount();
    }
    else
    {
      end = first + 3;
    }
    g.setFont(GameData.font);
    UiRenderer.drawPulseRect(g, 73, 93 + highlightRow * 23, 70, 20);// 脉动矩形
    for (int n = first; n < end; n++)
    {
      g.drawString(GameData.skillNames[skillIds[(n + 1)]], 108, 112 + (n - first) * 24, 33);
      UiRenderer.drawHighlightedString(g, GameData.skillNames[skillIds[(n + 1)]], 108, 112 + (n - first) * 24, 33);
      g.drawImage(skillIcons[(heroType * 6 + n)], 51, 95 + (n - first) * 24, 20);
      // Level 10 is the limit handleSkillInput enforces, and it is drawn as a fixed text instead
      // of the number.
      if (this.skillLevels[(n + 1)] >= 10)
      {
        UiRenderer.drawHighlightedString(g, "满级", 166, 112 + (n - first) * 23, 33);
      }
      else
      {
        UiRenderer.drawHighlightedString(g, new StringBuffer().append(this.skillLevels[(n + 1)]).toString(), 166, 112 + (n - first) * 23, 33);
      }
    }
    UiRenderer.drawProgressBar(g, 188, 98, 5, 61, listIndex, getLearnedSkillCount() - 1);
    g.drawImage(pageImages[(1 + heroType)], 60, 168, 20);
    // The fixed 5 is the point cost handleSkillInput charges per level, and sp is drawn below it.
    damageNum.reset(5, 180, 172, 0);
    damageNum.draw(g);
    damageNum.reset(this.sp, 180, 196, 0);
    damageNum.draw(g);
    UiRenderer.drawHighlightedString(g, GameData.skillInfo[(heroType * 6 + listIndex)], 45, 217, 20);
  }

  /**
   * Fire spends 5 points to raise the listed skill at slot listIndex + 1 by one, if it is learned
   * and below 10. For example, sp 7 and level 3 become sp 2 and level 4. Otherwise a toast
   * explains the refusal.
   */
  public final void handleSkillInput()
  {
    if (GameCanvas.keyUp)
    {
      listIndex = (--listIndex > 0 ? listIndex : 0);
      return;
    }
    else if (GameCanvas.keyDown)
    {
      listIndex = (++listIndex < getLearnedSkillCount() ? listIndex : getLearnedSkillCount() - 1);
      return;
    }

    if (GameCanvas.keyFire)
    {
      if (this.sp >= 5)
      {
        if ((this.skillLevels[(listIndex + 1)] < 10) && (this.skillLevels[(listIndex + 1)] > 0))
        {
          this.skillLevels[(listIndex + 1)] += 1;
          this.sp -= 5;
          GameCanvas.addToast("技能升级");
        }
        else if (this.skillLevels[(listIndex + 1)] <= 0)
        {
          GameCanvas.addToast("技能没有领悟");
        }
        else
        {
          GameCanvas.addToast("技能已满");
        }
      }
      else
      {
        GameCanvas.addToast("点数不足");
      }
    }
  }


  /**
   * Returns the index of the first unlearned slot minus one, which is the count of learned skills
   * after slot 0. For example, levels {1, 1, 1, 0, ...} give 2, and all seven learned gives 6.
   * Skills unlock in slot order, so the learned slots are contiguous.
   */
  public final int getLearnedSkillCount()
  {
    for (int i = 0; i < this.skillLevels.length; i++)
    {
      if (this.skillLevels[i] == 0)
      {
        return i - 1;
      }
    }
    return this.skillLevels.length - 1;
  }

  /**
   * Raises at most one level per call and only below 99. HP and MP are refilled and a new skill
   * may be granted.
   */
  public final void levelUp()
  {
    if (this.exp < this.necExp)
    {
      return;
    }
    if (level < 99)
    {
      this.level += 1;
      this.sp += 1;
      if (this.sp > 9999)
      {
        this.sp = 9999;
      }
      this.forceStat = calcForce();
      this.agilityStat = calcAgility();
      this.dexterityStat = calcDexterity();
      this.intelligenceStat = calcIntelligence();
      // Keeps the leftover experience. For example, exp 70 with necExp 50 leaves 20 toward the
      // next level, and exp 120 leaves 70, enough for the next call to level again.
      this.exp -= necExp;
      refresh();
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.necExp = calcExp();
      // level has already been raised, so the check matches the new level.
      grantLevelReward();
    }
  }


  /**
   * Levels 5, 10, 15, 20 and 25 each unlock the next skill slot, 2 through 6, and announce it with
   * the hero's name.
   */
  public final void grantLevelReward()
  {
    switch (level)
    {
      case 5:
        this.skillLevels[2] = 1;
        GameCanvas.addToast(new StringBuffer(heroNames[heroType]).append("领悟:").append(GameData.skillNames[skillIds[2]]).toString());
        break;
      case 10:
        this.skillLevels[3] = 1;
        GameCanvas.addToast(new StringBuffer(heroNames[heroType]).append("领悟:").append(GameData.skillNames[skillIds[3]]).toString());
        break;
      case 15:
        this.skillLevels[4] = 1;
        GameCanvas.addToast(new StringBuffer(heroNames[heroType]).append("领悟:").append(GameData.skillNames[skillIds[4]]).toString());
        break;
      case 20:
        this.skillLevels[5] = 1;
        GameCanvas.addToast(new StringBuffer(heroNames[heroType]).append("领悟:").append(GameData.skillNames[skillIds[5]]).toString());
        break;
      case 25:
        this.skillLevels[6] = 1;
        GameCanvas.addToast(new StringBuffer(heroNames[heroType]).append("领悟:").append(GameData.skillNames[skillIds[6]]).toString());
        break;
    }
  }


  /**
   * Refills HP and MP, clears downed and returns the hero to standing.
   */
  public final void endBattle()
  {
    this.hp = this.maxHp;
    this.mp = this.maxMp;
    this.downed = false;
    setAnimation(0);
  }


  /**
   * Draws at the battle position, with each active status icon 30 pixels above it.
   */
  public final void draw(Graphics graphics)
  {
    if (!this.visible)
    {
      return;
    }
    drawAt(graphics, this.targetX, this.targetY);
    int i = 0;
    while (i < this.buffs.length)
    {
      if (this.buffs[i] != null)
      {
        this.buffs[i].drawStatus(graphics, this.targetX, this.targetY - 30);
      }
      i++;
    }
  }


  /**
   * The record holds twelve ints (attributes, position, animation, level, HP, MP, exp, sp), seven
   * skill-level bytes, then for each equipment slot a presence flag followed by its type and
   * upgradeLevel bytes. loadHero reads the same order, so any change must be made in both.
   */
  public final void saveHero()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(new StringBuffer("fs").append(game.saveSlot).toString(), true);// 保存游戏数据
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(force);
      out.writeInt(agility);
      out.writeInt(dexterity);
      out.writeInt(intelligence);
      out.writeInt(x);
      out.writeInt(y);
      out.writeInt(animation);
      out.writeInt(level);
      out.writeInt(hp);
      out.writeInt(mp);
      out.writeInt(exp);
      out.writeInt(sp);
      for (int i = 0; i < skillLevels.length; i++)
      {
        out.writeByte(skillLevels[i]);
      }
      if (equips[0] == null)
      {
        out.writeBoolean(false);
      }
      else
      {
        out.writeBoolean(true);
        out.writeByte(equips[0].type);
        out.writeByte(equips[0].upgradeLevel);
      }
      if (equips[1] == null)
      {
        out.writeBoolean(false);
      }
      else
      {
        out.writeBoolean(true);
        out.writeByte(equips[1].type);
        out.writeByte(equips[1].upgradeLevel);
      }
      byte[] record = bytes.toByteArray();
      // The record id is 3 + heroType, so 3 or 4. Record ids start at 1, and addRecord appends the
      // next id, so this lands on 3 + heroType only when the records below it already exist.
      if (store.getNumRecords() < 3 + this.heroType)
      {
        store.addRecord(record, 0, record.length);
      }
      else
      {
        store.setRecord(3 + this.heroType, record, 0, record.length);
      }
      bytes.close();
      out.close();
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      System.out.println("save hero rms error");
    }
  }

  /**
   * Reads the record for this hero type in the order saveHero writes it. An empty store returns
   * early and leaves the fields as they were, and any failure is printed and ignored.
   */
  private void loadHero(boolean pending)
  {
    if (!pending)
    {
      return;
    }
    try
    {
      RecordStore store = RecordStore.openRecordStore(new StringBuffer("fs").append(this.game.saveSlot).toString(), true);
      if (store.getNumRecords() == 0)
      {
        store.closeRecordStore();
        return;
      }
      byte[] record = store.getRecord(3 + this.heroType);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      this.force = in.readInt();
      this.agility = in.readInt();
      this.dexterity = in.readInt();
      this.intelligence = in.readInt();
      // savedX and savedY are set to the loaded position as well.
      this.x = (this.savedX = in.readInt());
      this.y = (this.savedY = in.readInt());
      this.animation = in.readInt();
      this.level = in.readInt();
      this.hp = in.readInt();
      this.mp = in.readInt();
      this.exp = in.readInt();
      this.sp = in.readInt();
      for (int i = 0; i < this.skillLevels.length; i++)
      {
        this.skillLevels[i] = in.readByte();
      }
      if (in.readBoolean())
      {
        // Only the item type and upgradeLevel are stored, so every other equipment value comes
        // from building a new Skill of that type.
        this.equips[0] = new Skill(in.readByte(), this.game.equipIcons);
        this.equips[0].upgradeLevel = in.readByte();
      }
      if (in.readBoolean())
      {
        this.equips[1] = new Skill(in.readByte(), this.game.equipIcons);
        this.equips[1].upgradeLevel = in.readByte();
      }
      this.visible = true;
      bytes.close();
      in.close();
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println("load hero rms error");
    }
  }


  public final void allocateStat(int itemType)
  {
    // Item types 34 to 37 add one to force, dexterity, agility or intelligence, and 38 adds one to
    // all four. Each attribute is capped at 255, and the derived stats are then recomputed.
    switch (itemType - 33)
    {
      case 1:
        this.force += 1;
        break;
      case 2:
        this.dexterity += 1;
        break;
      case 3:
        this.agility += 1;
        break;
      case 4:
        this.intelligence += 1;
        break;
      case 5:
        this.force += 1;
        this.agility += 1;
        this.dexterity += 1;
        this.intelligence += 1;
        break;
    }
    if (this.force > 255)
    {
      this.force = 255;
    }
    if (this.agility > 255)
    {
      this.agility = 255;
    }
    if (this.dexterity > 255)
    {
      this.dexterity = 255;
    }
    if (this.intelligence > 255)
    {
      this.intelligence = 255;
    }
    refresh();
  }
}
