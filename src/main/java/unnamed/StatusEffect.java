/*
 * Holds one status effect's turn count, strength, kind and duration, and draws its one-character
 * marker in a colour chosen by kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 中毒等状态效果
 */
public final class StatusEffect {
    /**
     * 效果持续时间
     */
    public int duration;
    /**
     * 效果剩余回合数
     */
    public int turns;
    /**
     * 效果强度
     */
    public int amount;
    /**
     * 状态种类(0：毒，1：眠，2：血)
     */
    public int kind;

    public StatusEffect(int turns, int amount, int kind, int duration) {
        // 保存效果持续时间
        this.duration = duration;
        // 保存该效果的剩余回合数
        this.turns = turns;
        // 此时种类字段尚未赋值，判断的是其初始值
        if (this.kind == 0) {
            // 强度为0时取1
            if (amount == 0) {
                // With kind still 0 here, every amount of 0 becomes 1 whatever kind is passed,
                // e.g. new StatusEffect(3, 0, 2, 5) stores amount 1 and kind 2.
                this.amount = 1;
            } else {
                this.amount = amount;
            }
        } else {
            this.amount = amount; 
        }
        // 状态的种类(0表示中毒，1表示睡眠，2表示出血)
        this.kind = kind;
    }

    /**
     * 绘制状态信息(毒、眠、血)
     */
    public final void drawStatus(Graphics graphics, int x, int y) {
        // 设置画笔颜色为白色
        graphics.setColor(0xFFFFFFFF);

        switch (kind) {
        case 0:
            // 用绿色绘制“毒”状态
            graphics.setColor(0xE300);
            // Anchor 33 is Graphics.BOTTOM | HCENTER, so the character is centred on x with its
            // bottom 3 pixels above y; kinds outside 0 to 2 draw nothing.
            graphics.drawString("\u6bd2", x, y - 3, 33);
            return;
        case 1:
            // 用蓝色绘制“眠”状态
            graphics.setColor(0x4FAEFF);
            graphics.drawString("\u7720", x, y - 3, 33);
            return;
        case 2:
            // 用红色绘制“血”状态
            graphics.setColor(0xFF0000);
            graphics.drawString("\u8840", x, y - 3, 33);
            return;
        default:
            return;
        }
    }
}
