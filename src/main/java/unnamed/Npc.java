/*
 * Map character built from a placement type and a tile cell. The constructor subtracts 20 from the
 * type to get npcType, centres the character in its 16-pixel cell, and loads its sprite through
 * Actor.setSprite. It then picks a hitbox size by npcType. It loads an extra body image for
 * npcType below 7 and a shadow strip for npcType 0. The static spawnCount is shared by every
 * instance and numbers the type-10 characters in the order they are created.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Actor {

    public int npcType;

    public Hitbox hitbox;

    public Image bodyImage;

    public Image shadowImage;

    public int spawnIndex;

    public static int spawnCount = 0;

    /**
     * Indexed by npcType. Only entries 7, 8, 9, 11 and 12 are non-zero, and loadSprite reads this
     * table for exactly those five types.
     */
    public static int[] monsterKinds = new int[] { 0, 0, 0, 0, 0, 0, 0, 16, 17, 18, 0, 19, 20 };

    public Npc(int type, int tileX, int tileY) {
        // npcType is type minus 20; the checks below use it.
        this.npcType = type - 20;
        // Places the character at the centre of its tile; for example, tile 3 gives pixel 56.
        this.x = tileX * 16 + 8;
        this.y = tileY * 16 + 8;
        this.loadSprite();
        if (this.npcType == 10) {
            // The first type-10 character created gets spawnIndex 0, the next 1, and so on,
            // because the counter is static.
            this.spawnIndex = spawnCount;
            spawnCount++;
            // This 32x32 box is not centred: it spans x + 8 to x + 40 and y - 16 to y + 16. With x
            // 56, for example, it covers 64 to 96 horizontally.
            this.hitbox = new Hitbox(this.x + 8, this.y - 16, 32, 32, 0);
        } else if (this.npcType == 13) {
            // A 24x24 box centred on the character.
            this.hitbox = new Hitbox(this.x - 12, this.y - 8, 24, 24, 0);
        } else {
            // A 16x16 box centred on the character, matching its tile.
            this.hitbox = new Hitbox(this.x - 8, this.y - 8, 16, 16, 0);
        }

        this.visible = true;
        if (this.npcType < 7) {
            this.bodyImage = UiRenderer.loadImage(new StringBuffer("/npc/npc_").append(this.npcType).append("_0.png").toString());
        }

        if (this.npcType == 0) {
            this.shadowImage = UiRenderer.loadImage("/npc/ts.png");
        }
    }

    public final void loadSprite() {
        // Types 7, 8, 9, 11 and 12 take battle sprites through monsterKinds; the others load
        // /npc/npc_N.sprite and .png.
        if (this.npcType != 7 && this.npcType != 8 && this.npcType != 9 && this.npcType != 11 && this.npcType != 12) {
            String basePath = new StringBuffer("/npc/npc_").append(this.npcType).toString();
            this.setSprite(new SpriteSet(new StringBuffer(basePath).append(".sprite").toString()), UiRenderer.loadImage(new StringBuffer(basePath).append(".png").toString()));
        } else {
            String spritePath = BattleScreen.getSpriteDefPath(monsterKinds[this.npcType]);
            this.setSprite(new SpriteSet(spritePath), UiRenderer.loadImage(BattleScreen.getSpritePngPath(monsterKinds[this.npcType])));
        }
    }

    public final void drawBody(Graphics graphics, GameMap map) {
        if (this.bodyImage == null) {
            return;
        }

        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image's bottom centre sits 34
        // pixels above the character's position.
        graphics.drawImage(this.bodyImage, this.x - map.cameraX, this.y - 34 - map.cameraY, 33);
    }

    public final void drawShadow(Graphics graphics, GameMap map) {
        if (this.shadowImage == null) {
            return;
        }

        // The shadow image is a strip of three equal frames. The clip shows one frame, and the
        // image is shifted left to pick it: frame 0 with no quest, 1 when completed, 2
        // otherwise. A 72-wide strip gives 24-wide frames.
        int frameWidth = this.shadowImage.getWidth() / 3;
        int frameHeight = this.shadowImage.getHeight();
        graphics.setClip(this.x - frameWidth / 2 - map.cameraX, this.y - 50 - map.cameraY - frameHeight, frameWidth, frameHeight);
        // Anchor 20 is TOP | LEFT. Clipping before drawing means only the selected frame of the
        // strip shows through.
        if (map.quest == null) {
            graphics.drawImage(this.shadowImage, this.x - frameWidth / 2 - map.cameraX, this.y - 50 - map.cameraY - frameHeight, 20);
        } else if (map.quest.completed) {
            graphics.drawImage(this.shadowImage, this.x - frameWidth / 2 - map.cameraX - frameWidth, this.y - 50 - map.cameraY - frameHeight, 20);
        } else {
            graphics.drawImage(this.shadowImage, this.x - frameWidth / 2 - map.cameraX - frameWidth * 2, this.y - 50 - map.cameraY - frameHeight, 20);
        }
        // Restores the full 240x320 clip so that later drawing is not confined to the shadow
        // frame.
        graphics.setClip(0, 0, 240, 320);
    }
}
