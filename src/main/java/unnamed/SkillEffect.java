package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cast of a battle skill, ids 0 to 20 as in GameData.skillNames: its numbers and its animation
 * actors. Ids 11 to 17 are the monsters' skills, aimed at the heroes.
 */
public final class SkillEffect {

    public int id;

    public int level;

    /**
     * 0 and 4 the selected enemy, 1 all enemies, 2 and 3 allies, 5 the joint skill.
     */
    public int type;

    /**
     * The front actors. Set to null once they have played, which ends the skill.
     */
    public Actor[] actors;

    public Actor[] underActors;

    /**
     * MP the caster pays.
     */
    public int cost;

    /**
     * Added to the caster's hit chance.
     */
    public int hitBonus;

    /**
     * Percent of the caster's attack.
     */
    public int value;

    /**
     * Flat amount added to the damage or healing.
     */
    public int bonus;

    // by skill id 0..20
    private static int[] typeTable = {0, 0, 0, 1, 0, 2, 0, 0, 1, 3, 1, 0, 0, 4, 0, 1, 1, 1, 5, 4, 0};
    private static int[] mpTable = {0, 0, 3, 12, 8, 6, 12, 14, 20, 5, 28, 0, 0, 0, 0, 0, 0, 0, 30, 10, 8};
    private static int[] valueTable = {100, 100, 140, 90, 180, 0, 220, 200, 130, 60, 170, 120, 0, 0, 140, 100, 110, 120, 300, 0, 0};
    private static int[] bonusTable = {0, 0, 5, 8, 10, 0, 15, 12, 12, 10, 15, 2, 0, 0, 4, 3, 4, 5, 20, 0, 0};
    private static int[] hitBonusTable = {0, 0, 10, 5, 10, 0, 15, 15, 10, 0, 15, 0, 10, 10, 5, 5, 5, 10, 20, 10, 10};

    public SkillEffect(int id, int level, Actor[] front, Actor[] back) {
        this.id = id;
        this.level = level;
        this.actors = front;
        this.underActors = back;
        this.type = targetType(id);
        this.cost = mpCost(id, level);
        this.hitBonus = hitBonusTable[id];
        this.value = valueTable[id] + (level - 1) * 10;
        this.bonus = bonusTable[id] * level;
    }

    /**
     * Ids 0 and 1 are the plain attacks and cost nothing. A cost doubles by level 6.
     */
    public static int mpCost(int id, int level) {
        return mpTable[id] + mpTable[id] * (level - 1) / 5;
    }

    public static int targetType(int id) {
        return typeTable[id];
    }

    /**
     * The number of actors. Ally skills reach both heroes from level 2, and type 4 shows on every
     * monster slot from level 3. Both counts cover the arrays BattleScreen fills.
     */
    public static int targetCount(int id, int level) {
        switch (targetType(id)) {
        case 2:
        case 3:
            return level < 2 ? 1 : 2;
        case 4:
            return level < 3 ? 1 : 3;
        default:
            return 1;
        }
    }

    /**
     * Shows the actors of both layers; they play from then on. Calling it again changes nothing.
     */
    public final void activateAll() {
        show(this.actors);
        show(this.underActors);
    }

    private static void show(Actor[] layer) {
        if (layer != null) {
            for (int i = 0; i < layer.length; i++) {
                if (layer[i] != null) {
                    layer[i].visible = true;
                }
            }
        }
    }

    /**
     * The skill lands on frame 6 of the first actor. Update and paint alternate, so this is true
     * on one update.
     */
    public final boolean isTriggered() {
        return this.actors[0].frameIndex == 6;
    }

    public final void draw(Graphics graphics) {
        drawLayer(graphics, this.actors);
        if (this.actors != null && this.actors[0] != null && this.actors[0].animFinished) {
            this.actors = null;
            this.underActors = null;
        }
    }

    public final void drawUnder(Graphics graphics) {
        drawLayer(graphics, this.underActors);
    }

    private static void drawLayer(Graphics graphics, Actor[] layer) {
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] != null && layer[i].visible) {
                layer[i].draw(graphics);
                layer[i].advanceFrame();
            }
        }
    }
}
