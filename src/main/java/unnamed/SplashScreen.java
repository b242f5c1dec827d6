/*
 * Shows two logos in turn on a white screen, each for a little over duration frames, then changes
 * the game scene. When musicPlayer.loadEnabledFlag() is true, it also starts track 0. update only
 * advances while paint is being called, since paint alone increments frameCounter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 开机画面
 */

public final class SplashScreen {
    /**
     * 开机画面当前动画状态
     */
    private byte state;
    /**
     * logo图片
     */
    private Image logo = null;
    /**
     * 音乐播放
     */
    private MusicPlayer musicPlayer = null;
    /**
     * 帧计数器
     */
    private byte frameCounter;
    /**
     * 每个logo持续时间
     */
    private byte duration = 40;
    /**
    * 游戏类
    */
    private GameCanvas game;

    public SplashScreen(GameCanvas game) {
        musicPlayer = MusicPlayer.getInstance();

        // 读入
        logo = UiRenderer.loadImage("/logo/logo0.png");

        // 保存游戏类指针
        this.game = game;
        state  = 0;
    }

    /**
     * OnPaint绘制logo
     */
    public final void paint(Graphics g) {
        ++frameCounter;
        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 0, 240, 320);
        // Anchor 3 is Graphics.HCENTER | VCENTER, so the logo is centred on 120,160, the middle of
        // the 240 by 320 area just filled.
        g.drawImage(logo,
                        120,
                        160,
                        3);
    }

    /**
     * 更新逻辑(从logo到下一个状态)
     */
    public final void update() {
        // States 0 and 1 each wait until frameCounter exceeds 40, i.e. 41 painted frames. State 0
        // also swaps in the second logo, and resetting the counter starts the next wait.
        switch (state) {
        case 0:
        case 1:
            // 等待帧计数器
            if (frameCounter > duration) {
                GameCanvas.splashFlag = false;
                if (state == 0) {
                    logo = UiRenderer.loadImage("/logo/logo1.png");
                }
                ++state;
                frameCounter = 0;
            }
            return;
        case 2:
            // 结束切换logo,转到下一个界面
            game.changeScene((byte) 2);
            if (musicPlayer.loadEnabledFlag()) {
                musicPlayer.playTrack(0);
                game.changeScene((byte) 2);
            } else {
                game.changeScene((byte) 1);
            }
            GameCanvas.clearKeys();
            return;
        default:
            return;
        }
    }
}
