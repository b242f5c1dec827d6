/*
 * Holds an on-screen object's position, a saved copy of that position, and its playback state
 * within a SpriteSet animation. Each animation is a row of sprite.sequences: four header entries
 * followed by frame ids. advanceFrame steps through that row and wraps around. Every draw method
 * passes the current frame id and an Image to SpriteSet.drawAnimation; only drawRelativeToCamera
 * converts world coordinates to screen coordinates and honours visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

    public Image image;

    public SpriteSet sprite;

    public int animation;

    public int frameIndex;

    public int x;

    public int y;

    public int savedX;

    public int savedY;

    public int width;

    public int height;

    public int delay;

    public boolean visible;

    public boolean downed;

    public boolean animFinished;

    public boolean frozen;

    public Actor() {
    }

    public final void setSprite(SpriteSet sprite, Image image) {
        this.sprite = sprite;
        this.image = image;
    }

    /**
     * The frame resets only when the animation actually changes, so calling this every tick with
     * the same value keeps playback running; animFinished is cleared either way.
     */
    public final void setAnimation(int animation) {
        if (this.animation != animation) {
            this.frameIndex = 0;
        }

        this.animation = animation;
        this.animFinished = false;
    }

    /**
     * While frozen, neither frameIndex nor animFinished changes.
     */
    public final void advanceFrame() {
        if (this.frozen) {
            return;
        }

        this.frameIndex++;
        this.animFinished = false;
        // animFinished stays true only until the next call. For example, with last frame 2 the
        // indices run 0, 1, 2, then 0 with animFinished set, then 1 with it cleared.
        if (this.frameIndex > this.getLastFrame()) {
            this.frameIndex = 0;
            this.animFinished = true;
        }
    }

    // The first four entries of a sequence are a header; frames follow.
    public final int getLastFrame() {
        // For example, a 7-entry sequence holds frames at entries 4 to 6, so the last frame index
        // is 7 - 4 - 1 = 2.
        return this.sprite.sequences[this.animation].length - 4 - 1;
    }

    public final int getCurrentFrame() {
        // Returns the frame id stored in the sequence rather than the index, so frameIndex must
        // not exceed getLastFrame.
        return this.sprite.sequences[this.animation][4 + this.frameIndex];
    }

    public final void drawRelativeToCamera(Graphics graphics, GameMap map) {
        if (!this.visible) {
            return;
        }

        int cameraX = map.cameraX;
        int cameraY = map.cameraY;
        // The world position minus the map camera gives the screen position; an actor at x 100
        // with cameraX 40 draws at 60.
        this.drawAt(graphics, this.x - cameraX, this.y - cameraY);
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        this.sprite.drawAnimation(graphics, this.image, x, y, this.getCurrentFrame());
    }

    public void draw(Graphics graphics) {
        this.sprite.drawAnimation(graphics, this.image, this.x, this.y, this.getCurrentFrame());
    }

    public final void drawWithOffset(Graphics graphics, int offsetY) {
        this.sprite.drawAnimation(graphics, this.image, this.x, this.y + offsetY, this.getCurrentFrame());
    }

    /**
     * Pairs with restorePosition, which puts x and y back to these values, for example after a
     * move that must be undone.
     */
    public final void savePosition() {
        this.savedX = this.x;
        this.savedY = this.y;
    }

    public final void restorePosition() {
        this.x = this.savedX;
        this.y = this.savedY;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
