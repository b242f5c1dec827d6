/*
 * A menu-screen particle that enters from a random edge of a 240 by 320 area, drifts for its first
 * five drawn frames, then homes in on the point (120,160) with two trail images behind it. draw is
 * the per-frame entry point: it paints the head and trail, lets wander or chaseTarget adjust the
 * velocity, then advances the position and records it in a five-slot ring. The owner drops the
 * particle once finished is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuParticle {
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int frame;
    /**
     * Ring buffer of the last five positions, written at slot frame % 5 after each move; draw
     * reads older slots to place the two trail images.
     */
    public int[][] trail = new int[5][2];
    /**
     * Length of the current wander phase in 100 ms units; it starts at 0, so the first new
     * acceleration is picked once a full 100 ms has passed.
     */
    private int nextChangeTicks;
    private long lastChangeTime;
    /**
     * Set by hitTest when the position lies inside MenuScreen.touchArea; MenuScreen removes the
     * particle from its list when it sees this flag.
     */
    public boolean finished;
    public Image[] frames;

    public MenuParticle(Image[] frames)
    {
        this.frames = frames;
        int side = UiRenderer.randomInRange(0, 3); // 生成随机的方位
        this.lastChangeTime = System.currentTimeMillis();
        // Side 0 starts near the top moving down, 1 near the bottom moving up, 2 near the left
        // moving right and 3 near the right moving left, each at speed 5.
        switch(side)
        {
            case 0:
                this.posX = UiRenderer.randomInRange(30, 210);
                this.posY = UiRenderer.randomInRange(0, 30);
                this.velX = 0;
                this.velY = 5;
                break;
            case 1:
                this.posX = UiRenderer.randomInRange(30, 210);
                this.posY = 320 - UiRenderer.randomInRange(0, 30);
                this.velX = 0;
                this.velY = -5;
                break;
            case 2:
                this.posY = UiRenderer.randomInRange(30, 290);
                this.posX = UiRenderer.randomInRange(0, 30);
                this.velX = 5;
                this.velY = 0;
                break;
            case 3:
                this.posY = UiRenderer.randomInRange(30, 290);
                this.posX = 240 - UiRenderer.randomInRange(0, 30);
                this.velX = -5;
                this.velY = 0;
                break;
        }
        UiRenderer.randomInRange(0, 2);
    }

    public final void wander()
    {
        // Time is counted in whole tenths of a second; once it passes nextChangeTicks, a new
        // random acceleration and a new phase of 5 to 15 ticks are chosen.
        long elapsed = (System.currentTimeMillis() - this.lastChangeTime) / 100;
        if(elapsed > this.nextChangeTicks)
        {
            this.lastChangeTime = System.currentTimeMillis();
            this.nextChangeTicks = UiRenderer.randomInRange(5, 15);
            this.accelX = UiRenderer.randomInRange(-2, 2);
            this.accelY = UiRenderer.randomInRange(-1, 1);
        }
        // Only the velocity changes here; draw adds it to the position afterwards.
        move();
    }

    public final void move()
    {
        //加速度过程
        this.velX += this.accelX;
        this.velY += this.accelY;
        //速度范围在-5 到 5的区间
        if(this.velX > 5)
        {
            this.velX = 5;
        } else if(this.velX < -5) {
            this.velX = -5;
        }
        if(this.velY > 5)
        {
            this.velY = 5;
        } else if(this.velY < -5) {
            this.velY = -5;
        }
    }
    //追踪目标点
    public final void chaseTarget(int x, int y)
    {
        int dx = x - this.posX;
        int dy = y - this.posY;
        // Tested before this frame's move, so finished reflects the position reached on the
        // previous frame; wander does no test, so wandering particles are not removed.
        hitTest(MenuScreen.touchArea);
        // dx is the divisor in the vertical speed below, so a zero gap is replaced by 1.
        if(Math.abs(dx) < 1) dx = 1;
        // On each axis a particle moving away from the target is braked by 1 per frame; otherwise
        // the speed is set outright, 10 horizontally.
        if(x < this.posX)
        {
            if(this.velX > 0)
            {
                this.accelX = -1;
            } else {
                this.velX = -10;
                this.accelX = 0;
            }
        } else {
            if(this.velX < 0)
            {
                this.accelX = 1;
            } else {
                this.velX = 10;
                this.accelX = 0;
            }
        }
        if(y < this.posY)
        {
            if(this.velY > 0)
            {
                this.accelY = -1;
            } else {
                this.velY = -Math.abs((dy * this.velX) / dx);
                this.accelY = 0;
            }
        } else {
            if(this.velY < 0)
            {
                this.accelY = 1;
            } else {
                // Scaling by dy/dx aims the velocity along the line to the target. Example: at
                // (200,60) chasing (120,160) with velY not negative, dx is -80 and dy 100, velX
                // becomes -10 and velY is |100*-10/-80| = 12, which clampSpeed cuts to 10.
                this.velY = Math.abs((dy * this.velX) / dx);
                this.accelY = 0;
            }
        }
        clampSpeed();
    }

    /**
     * Applies the acceleration once more and caps each axis at 10, the wider limit used while
     * chasing, against 5 in move.
     */
    public final void clampSpeed()
    {
        //加速度过程
         this.velX += this.accelX;
         this.velY += this.accelY;
         //速度范围在-10 到 10的区间
         if(this.velX > 10)
         {
             this.velX = 10;
         } else if(this.velX < -10) {
             this.velX = -10;
         }
         if(this.velY > 10)
         {
             this.velY = 10;
         } else if(this.velY < -10) {
             this.velY = -10;
         }
    }

    public final void hitTest(Hitbox targetArea)
    {
        this.finished = UiRenderer.isPointInRect(this.posX, this.posY, targetArea);
    }

    public final void draw(Graphics g)
    {
        g.setColor(-1);
        // Anchor 3 is HCENTER | VCENTER, so posX and posY mark the image centre.
        g.drawImage(this.frames[0], this.posX, this.posY, 3);
        // frame > 2 keeps (frame - 3) % 5 from going negative, which Java's % would otherwise
        // give; frames[1] lands two moves behind the head and frames[2] three.
        if(this.frame > 2)
        {
            g.drawImage(this.frames[1], this.trail[(this.frame - 3) % 5][0], this.trail[(this.frame - 3) % 5][1], 3);
        }
        if(this.frame > 3)
        {
            g.drawImage(this.frames[2], this.trail[(this.frame - 4) % 5][0], this.trail[(this.frame - 4) % 5][1], 3);
        }
        // The first five calls wander along the spawn direction; from the sixth call on, the
        // particle chases (120,160).
        if(this.frame < 5)
        {
            wander();
        } else {
            chaseTarget(120, 160);
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // Stores the new position for the trail images drawn on later calls.
        this.trail[(this.frame) % 5][0] = this.posX;
        this.trail[(this.frame) % 5][1] = this.posY;
        this.frame++;
    }
}
