package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A monster in battle. Kinds 0 to 15 meet the heroes at random, 16 to 20 are the bosses. Sprite
 * sequences: 0 idle, 1 attack, 2 cast, 3 hurt, 4 dying.
 */
public final class Monster extends Actor {

    public int kind;

    /**
     * 0, 1 or 2: the triple, double or single position table of a fixed battle.
     */
    public int formation;

    /**
     * 0, 1 or 2 lifts the target cursor 30, 40 or 50 px.
     */
    public int sizeClass;

    public int level;

    public int hp;

    public int maxHp;

    public int attack;

    public int defense;

    public int accuracy;

    /**
     * Taken off a hero's hit chance.
     */
    public int evasion;

    /**
     * Percent of the damage a hit does, 100 is normal.
     */
    public int damageTakenPercent;

    /**
     * Action gauge: 1000 means ready to act.
     */
    public int cooldown;

    /**
     * 0 idle, 1 acting this enemy turn, 2 targeted by the heroes, 3 heroes busy elsewhere.
     */
    public int behavior;

    /**
     * Set by BattleScreen once the dying animation has played. downed is set at 0 hp already.
     */
    public boolean dead;

    /**
     * Skill ids plus 1, so 12 is skill 11.
     */
    public int[] skillIds;

    public int[] skillLevels;

    public SkillEffect activeSkill;

    /**
     * Slot 1 holds poison or sleep.
     */
    public StatusEffect[] effects = new StatusEffect[2];

    /**
     * Item ids 0..65, with 62 to 65 gold; chances in percent, tried in order.
     */
    public int[] dropIds;

    public int[] dropChances;

    // by kind: level, maxHp, attack, defense, accuracy, evasion, damageTakenPercent, exp
    private static int[][] statTable = {
        {1, 40, 22, 3, 90, 30, 100, 5},
        {2, 50, 25, 5, 90, 35, 100, 6},
        {3, 65, 28, 8, 95, 40, 100, 7},
        {4, 75, 31, 10, 95, 45, 100, 8},
        {5, 90, 34, 12, 100, 45, 100, 9},
        {6, 105, 37, 14, 100, 50, 100, 10},
        {8, 130, 40, 18, 105, 55, 100, 12},
        {9, 140, 43, 20, 105, 55, 100, 13},
        {10, 150, 46, 22, 110, 60, 100, 14},
        {14, 200, 52, 28, 115, 65, 100, 18},
        {15, 220, 55, 30, 115, 70, 100, 19},
        {16, 240, 58, 32, 120, 70, 100, 20},
        {12, 170, 49, 25, 110, 60, 100, 16},
        {17, 260, 61, 34, 120, 75, 100, 21},
        {20, 320, 70, 40, 125, 80, 100, 24},
        {22, 350, 74, 43, 130, 85, 100, 26},
        {4, 250, 33, 10, 100, 40, 90, 30},
        {8, 350, 45, 16, 105, 50, 90, 45},
        {14, 700, 60, 26, 115, 60, 90, 60},
        {20, 1000, 75, 36, 125, 70, 90, 80},
        {30, 1600, 95, 48, 140, 90, 90, 99}
    };
    // by kind, skill ids plus 1
    private static int[][] skillTable = {
        {}, {12}, {15}, {14}, {12}, {13}, {15}, {14, 16}, {12}, {13, 16}, {14, 15},
        {14, 16}, {12}, {12, 16}, {15}, {15, 16}, {15, 17}, {13, 16}, {14, 17}, {13, 18}, {15, 17, 18}
    };
    // by kind; quest items 46..61 drop where their quest sends the heroes
    private static int[][] dropIdTable = {
        {46, 62}, {47, 24}, {48, 62}, {49, 27}, {50, 62}, {51, 24}, {52, 63}, {53, 25}, {54, 63},
        {55, 28}, {57, 63}, {59, 64}, {58, 25}, {56, 64}, {60, 26}, {61, 29},
        {64}, {64}, {65}, {65}, {65}
    };
    private static int[][] dropChanceTable = {
        {40, 20}, {35, 15}, {35, 20}, {15, 15}, {35, 20}, {40, 15}, {40, 20}, {15, 15}, {40, 20},
        {40, 15}, {10, 25}, {20, 15}, {15, 15}, {10, 20}, {45, 10}, {45, 10},
        {100}, {100}, {100}, {100}, {100}
    };

    public Monster(int kind, Hero[] heroes, GameMap map) {
        this.kind = kind;
        this.level = statTable[kind][0];
        this.maxHp = statTable[kind][1];
        this.hp = this.maxHp;
        this.attack = statTable[kind][2];
        this.defense = statTable[kind][3];
        this.accuracy = statTable[kind][4];
        this.evasion = statTable[kind][5];
        this.damageTakenPercent = statTable[kind][6];
        this.formation = kind < 14 ? 0 : (kind < 16 ? 1 : 2);
        this.sizeClass = kind < 14 ? 0 : (kind < 18 ? 1 : 2);
        this.skillIds = skillTable[kind];
        this.skillLevels = new int[this.skillIds.length];
        for (int i = 0; i < this.skillLevels.length; i++) {
            this.skillLevels[i] = 1 + kind / 7;
        }
        this.dropIds = dropIdTable[kind];
        this.dropChances = dropChanceTable[kind];
        this.visible = true;
    }

    /**
     * Exp for one hero: less when the hero is above the given level, at least 1.
     */
    public final int expFor(Hero hero, int level) {
        int exp = statTable[this.kind][7] + level - hero.level;
        return exp < 1 ? 1 : exp;
    }

    /**
     * Runs at the start of each enemy turn. Poison takes its amount of hp, sleep costs the turn;
     * either ends when its turns reach 0.
     */
    public final void startTurn(BattleScreen battle) {
        if (this.effects[1] == null) {
            return;
        }
        switch (this.effects[1].kind) {
        case 0:
            this.hp -= this.effects[1].amount;
            this.effects[1].turns -= 1;
            battle.addDamageNumber(0, this.effects[1].amount, this.x, this.y - 20);
            if (this.hp <= 0) {
                setAnimation(4);
                this.downed = true;
                this.cooldown = 0;
            }
            break;
        case 1:
            this.cooldown -= 1000;
            this.effects[1].turns -= 1;
            break;
        default:
            break;
        }
        if (this.effects[1].turns <= 0) {
            this.effects[1] = null;
        }
    }

    /**
     * Called on every update while an action plays. A monster at 0 hp starts dying in the update
     * of the hit. The acting monster (behavior 1) names its action on frame 4 and moves on frame
     * 16: a plain attack hits on frame 5 of sequence 1; a skill starts on frame 3 of sequence 2
     * and hits when the effect triggers. Only heroes with actionType 2 are hit.
     */
    public final void act(Hero[] heroes, BattleScreen battle) {
        if (this.hp <= 0) {
            if (this.animation != 4) {
                setAnimation(4);
                this.downed = true;
                this.cooldown = 0;
            }
            return;
        }
        if (this.animation == 3 && this.animFinished) {
            setAnimation(0);
        }
        if (this.behavior != 1) {
            return;
        }
        if (battle.frameCount == 4) {
            if (this.activeSkill == null) {
                battle.showMessage(GameData.monsterNames[this.kind] + "的攻击");
            } else {
                battle.showMessage(GameData.skillNames[this.activeSkill.id]);
            }
        } else if (battle.frameCount == 16) {
            setAnimation(this.activeSkill == null ? 1 : 2);
        }
        boolean strike = false;
        if (this.activeSkill == null) {
            if (this.animation != 1) {
                return;
            }
            strike = this.frameIndex == 5;
        } else {
            if (this.animation == 2 && this.frameIndex == 3) {
                this.activeSkill.activateAll();
            }
            if (this.activeSkill.actors != null && this.activeSkill.actors[0] != null) {
                strike = this.activeSkill.isTriggered();
            }
        }
        if (strike) {
            for (int i = 0; i < heroes.length; i++) {
                Hero hero = heroes[i];
                if (hero.actionType != 2 || hero.downed) {
                    continue;
                }
                int chance = this.accuracy - hero.evasion;
                if (this.activeSkill != null) {
                    chance += this.activeSkill.hitBonus;
                }
                if (chance < 5) {
                    chance = 5;
                } else if (chance > 95) {
                    chance = 95;
                }
                if (UiRenderer.randomInRange(0, 99) >= chance) {
                    battle.addFloatingText(hero.targetX, hero.targetY);
                    continue;
                }
                hero.setAnimation(5);
                // skill 12 poisons for a tenth of max hp a turn, skill 13 puts to sleep
                if (this.activeSkill != null && this.activeSkill.id == 12) {
                    hero.buffs[1] = new StatusEffect(3, hero.maxHp / 10, 0, 0);
                    continue;
                }
                if (this.activeSkill != null && this.activeSkill.id == 13) {
                    hero.buffs[1] = new StatusEffect(3, 0, 1, 0);
                    continue;
                }
                int damage;
                if (this.activeSkill != null) {
                    damage = this.attack * this.activeSkill.value / 100 + this.activeSkill.bonus;
                } else {
                    damage = this.attack;
                }
                damage -= hero.defense + UiRenderer.randomInRange(0, this.level / 10);
                if (damage <= 0) {
                    damage = 1;
                }
                battle.addDamageNumber(0, damage, hero.targetX, hero.targetY - 20);
                hero.hp -= damage;
                if (hero.hp < 0) {
                    hero.hp = 0;
                }
                // a hit wakes a sleeping hero
                if (hero.buffs[1] != null && hero.buffs[1].kind == 1) {
                    hero.buffs[1] = null;
                }
            }
        }
        if (this.activeSkill == null ? this.animFinished : this.activeSkill.actors == null) {
            this.activeSkill = null;
            setAnimation(0);
            this.cooldown = 0;
            battle.prepareNextRound();
        }
    }

    /**
     * Draws the sprite, then poison or sleep above it.
     */
    public final void draw(Graphics graphics) {
        super.draw(graphics);
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null) {
                this.effects[i].drawStatus(graphics, this.x, this.y - 30 - 10 * this.sizeClass);
            }
        }
    }
}
