/*
 * Starts the game by putting one GameCanvas on the MIDlet's Display and relays pause to that
 * canvas. Other code ends the application through the static instance set on the first start.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class AppMid extends MIDlet {
    /**
     * 应用程序单例
     */
    private static AppMid instance = null;
    /**
     * 显示(用于显示图像等)
     */
    private Display          display = null;
    /**
     * 主画布(用于响应键盘等)
     */
    public GameCanvas        gameCanvas;

    /**
     * 启动应用
     */
    public final void startApp() {
        // Only the first start builds the canvas, so a restart after pauseApp keeps the existing
        // canvas and its state.
        if (instance == null) {
            // 应用程序单例
            instance = this;

            // 显示
            display = Display.getDisplay(this);

            //  主画布(用于响应键盘等)
            gameCanvas = new GameCanvas();

            // 主显示
            display.setCurrent(gameCanvas);
        }
    }

    /**
     * 暂停应用
     */
    public final void pauseApp() {
        // 暂停游戏
        gameCanvas.hideNotify();
    }

    /**
     * 销毁应用
     */
    public final void destroyApp(boolean unconditional) {
        // The unconditional flag is ignored; exit() depends on startApp having set instance.
        notifyDestroyed();
    }

    /**
     * 退出应用程序
     */
    public final static void exit() {
        // 退出程序
        instance.destroyApp(true);
    }
}
