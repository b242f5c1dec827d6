/*
 * Runs the title flow as a byte-coded state machine: the host calls update for input and render
 * for drawing, and both dispatch on state. A three-part intro alternates black column wipes with
 * typed story text over panels of one CG image, then hands over to the main menu, whose six items
 * lead to a new game, the save slots, options, about, help and exit confirmation. While idle is
 * set a wipe is overlaid and update returns at once, so input waits until the wipe ends. Menu
 * artwork is loaded on entry and released before a new game starts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AppMid;

// 菜单界面类
public final class MenuScreen
{
    //开场剧情的当前步骤
    private static byte introStep;

    /**
     * Drives both switches: 0 intro, 1 main menu, 2 options, 3 and 6 help page, 4 about page, 5
     * exit confirm, 7, 9 and 10 save slots.
     */
    private byte state; //菜单状态控制量
    private MusicPlayer settings = null; //音乐设定引用
    private GameCanvas host; //游戏画布类
    private byte selected; //选定选项
    private Vector effects = new Vector(); //特效粒子向量
    /**
     * 0 is the opening wipe, which ends by starting the next story text; 1 is the closing wipe,
     * which ends by advancing introStep.
     */
    private int transitionType = 0;
    /**
     * Frames drawn in the current wipe; reset by startTransition and advanced at the end of every
     * renderTransition call.
     */
    private int transitionFrame = 0;
    /**
     * True while a wipe plays: render overlays it and update returns at once. It starts true, so
     * the first frame opens with a type 0 wipe.
     */
    private boolean idle = true;
    /**
     * Set when a story text is started and cleared when its display time runs out, so renderIntro
     * draws the text box only in between.
     */
    private boolean textShowing = false;
    private ScrollText textBox = new ScrollText(this.host);

    //开场剧情文本
    public String[] storyTexts =
    {
        "商朝末年，纣王暴虐无道。周武王奉天伐纣，建立了大周朝，但邪仙恶道横行，百姓仍然生活在水深火热之中。",
        "周太师姜子牙凭手中的封神榜，以无上法力将邪仙封在了封神台之上。不料姜子牙的师弟申公豹负隅顽抗之下，解开了上古魔神蚩尤的封印。",
        "为了重新封住蚩尤，拯救华夏大陆，无数勇士前往封印蚩尤的所在地黄帝冢，试图挑战蚩尤，然而，他们都失败了……"
    };
    //主菜单帧计数
    private int frame;
    //选项文本
    private String musicOnLabel = "音乐：开";
    private String musicOffLabel = "音乐：关";
    private String changeLabel = "更改";
    private String exitLabel = "确认退出？";
    /**
     * Slot cursor in state 10, wrapping between 0 and 1.
     */
    private byte subSelected; //子界面选定选项
    /**
     * True while a slot that holds data waits for a second confirming press.
     */
    private boolean subActive;
    //加载的图像
    private Image bgImage;
    private Image blinkImageA;
    private Image blinkImageB;
    private Image menuLetterImage;
    /**
     * Intro artwork with three panels side by side; each intro step shows one third of its width.
     */
    private Image cgImage;
    //特效图像资源
    private Image[] arImages;
    /**
     * Region that ends a chasing MenuParticle when its position falls inside.
     */
    public static Hitbox touchArea = new Hitbox(100, 140, 40, 40, -1);
    //构造函数
    public MenuScreen(GameCanvas host)
    {
        this.host = host;
        //调用MusicPlayer的单例实例以管理游戏内的音乐
        this.settings = MusicPlayer.getInstance();
        //加载主菜单资源，随后从开场剧情开始
        enterMenu();
        // Must follow enterMenu, which sets state 1; overriding it to 0 starts the intro with the
        // menu images already loaded.
        this.state = 0;
        // introStep is static, so each new MenuScreen restarts the story from its first part.
        introStep = 0;
        this.cgImage = UiRenderer.loadImage("/menu/cg.png");
    }

    //进入主菜单
    public final void enterMenu()
    {
        //初始化变量
        if (this.host.hasSaveData())
        {
            // The first highlighted item depends on the saves: 1 (continue) when a slot holds a
            // save, otherwise 0.
            this.selected = 1;
        }
        else
        {
            this.selected = 0;
        }
        //加载图像资源
        loadImages();
        //切换到主菜单状态
        this.state = 1;
    }

    //渲染逻辑
    public final void render(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                renderIntro(g);
                break;
            case 1:
                renderMainMenu(g);
                break;
            case 2:
                renderOptions(g);
                break;
            case 3:
            case 6:
                renderHelp(g);
                break;
            case 4:
                renderAbout(g);
                break;
            case 5:
                renderExitConfirm(g);
                break;
            // States 7, 9 and 10 all show the save slots behind the menu's soft keys.
            case 10:
            case 7:
            case 9:
                renderSaveSlots(g);
        }
        // Drawn after the state's own content, so the black columns cover it.
        if(this.idle)
        {
            renderTransition(g);
        }
    }

    //状态更新逻辑
    public final void update()
    {
        // No state handles input while a wipe plays.
        if(this.idle)
        {
            return;
        }
        switch (this.state)
        {
            case 0:
                updateIntro();
                break;
            case 1:
                updateMainMenu();
                break;
            case 2:
                updateOptions();
                break;
            case 4:
            case 3:
                updateTextPage();
                break;
            case 6:
                leaveToScene();
                break;
            case 5:
                updateExitConfirm();
                break;
            case 7:
            case 9:
                updateLoadSlots();
                break;
            case 10:
                updateSaveSlots();
        }
    }

    //转场动画逻辑
    public final void renderTransition(Graphics g)
    {
        if(this.transitionType == 0)
        {
            // Column i starts 20 + i pixels wide and shrinks one pixel per frame, so the columns
            // clear from the right edge; the last, i = 11, reaches zero width at frame 31, the
            // frame on which the check below ends the wipe.
            for(int i = 0; i < 12; i++)
            {
                g.setColor(0);
                g.fillRect(240 - i * 20, 10, 20 - this.transitionFrame + i, 160);
            }
            if(this.transitionFrame > 30)
            {
                // Clearing idle also stops render calling this method, so the text set-up below
                // runs once per wipe.
                this.idle = false;
                if(introStep == 0)
                {
                        this.textBox.setup(this.storyTexts[0], 230, 185, 5, -1);
                    this.textShowing = true;
                } else if(introStep == 1) {
                    this.textBox.setup(this.storyTexts[1], 230, 185, 5, -1);
                    this.textShowing = true;
                } else if(introStep == 2) {
                        this.textBox.setup(this.storyTexts[2], 230, 185, 5, -1);
                    this.textShowing = true;
                }
            }
        } else if(this.transitionType == 1) {
            // Each column grows two pixels per frame, i pixels behind its neighbour, and its x
            // steps back by up to 18 pixels in a ten-frame cycle; at frame 21, when the check
            // below ends the wipe, every column is at least 31 pixels wide.
            for(int i = 0; i < 12; i++)
            {
                g.setColor(0);
                g.fillRect(i * 20 - (this.transitionFrame % 10) * 2, 10, this.transitionFrame * 2 - i, 160);
            }
            if(this.transitionFrame > 20)
            {
                this.idle = false;
                // Parts 0 and 1 chain straight into the opening wipe of the next part; after part
                // 2 the intro ends in the main menu and the artwork is dropped.
                if(introStep == 0)
                {
                    startTransition(0);
                    introStep = 1;
                } else if(introStep == 1) {
                    startTransition(0);
                    introStep = 2;
                } else if(introStep == 2) {
                    this.state = 1;
                    this.cgImage = null;
                    GameCanvas.clearKeys();
                }
            }
        }
        // Runs after any startTransition above, so a wipe chained here draws its first frame with
        // the counter at 1, not 0.
        this.transitionFrame++;
    }

    /**
     * Resets the counter and sets idle, which makes render overlay the wipe and update skip input
     * until it ends.
     */
    public final void startTransition(int type)
    {
        this.transitionType = type;
        this.transitionFrame = 0;
        this.idle = true;
    }

    private void spawnParticle()
    {
        // One particle every third menu frame: frames 1, 4, 7 and so on.
        if((this.frame % 3) == 1)
        {
            MenuParticle particle = new MenuParticle(this.arImages);
            this.effects.addElement(particle);
        }
    }

    //触发场景切换
    private void leaveToScene()
    {
        // State 6 is the help page entered through setState; leaving it switches the host to scene
        // 5 instead of returning to the menu.
        if (GameCanvas.keySoftRight)
        {
            GameCanvas.keySoftRight = false;
            this.host.changeScene((byte) 5);
        }
    }
    //剧情动画
    private void renderIntro(Graphics g)
    {
        switch (introStep)
        {
            case 0:
                //CG图像渲染
                g.setClip(240 - (this.cgImage.getWidth() / 3) >> 1, 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                g.drawImage(this.cgImage, (240 - (this.cgImage.getWidth() / 3) >> 1) - (this.cgImage.getWidth() / 3) * 2, 0, 0);
                g.setClip(0, 0, 240, 320);
                if (this.textShowing)
                {
                    this.textBox.drawTyping(g);
                    // A part stays up until the typing tick passes twice the text length plus 20,
                    // so tick 121 for a 50-character text; then the closing wipe starts.
                    if(this.textBox.tick > (this.textBox.text.length() * 2 + 20))
                    {
                        startTransition(1);
                        this.idle = true;
                        this.textShowing = false;
                    }
                }
                break;
            case 1:
                g.setClip(240 - (this.cgImage.getWidth() / 3) >> 1, 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                // Shifted one panel width, so the middle panel shows.
                g.drawImage(this.cgImage, (240 - (this.cgImage.getWidth() / 3) >> 1) - (this.cgImage.getWidth() / 3), 0, 0);
                g.setClip(0, 0, 240, 320);
                if (this.textShowing)
                {
                    this.textBox.drawTyping(g);
                    if(this.textBox.tick > (this.textBox.text.length() * 2 + 20))
                    {
                        startTransition(1);
                        this.idle = true;
                        this.textShowing = false;
                    }
                }
                break;
            case 2:
                g.setClip(240 - (this.cgImage.getWidth() / 3) >> 1, 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                // Unshifted, so the first panel shows.
                g. drawImage(this.cgImage, 240 - (this.cgImage.getWidth() / 3) >> 1, 0, 0);
                g.setClip(0, 0, 240, 320);
                if (this.textShowing)
                {
                    this.textBox.drawTyping(g);
                    if(this.textBox.tick > (this.textBox.text.length() * 2 + 20))
                    {
                        startTransition(1);
                        this.idle = true;
                        this.textShowing = false;
                    }
                }
                break;
            case 3:
                // The x centres five characters of GameData.charWidth each.
                if(GameCanvas.frameCount < 4) UiRenderer.drawPlainString(g, "任意键继续", (240 - (GameData.charWidth * 5)) >> 1, 295, 0);
                break;
        }
        // The skip hint shows only between wipes, the only time updateIntro runs.
        if(!this.idle)
        {
            UiRenderer.drawPlainString(g, "按左软键跳过", 0, 320, 36);
        }
    }

    private void updateIntro()
    {
        // Skipping goes straight to the main menu from whichever part is showing and leaves
        // introStep as it was.
        if (GameCanvas.keySoftRight)
        {
            this.state = 1;
            this.cgImage = null;
            this.idle = false;
            GameCanvas.clearKeys();
        }
    }

    //主菜单UI渲染逻辑
    private void renderMainMenu(Graphics g)
    {
        //主界面渲染
        g.drawImage(this.bgImage, (0), (0), 0);
        //添加闪烁元素
        if (this.frame % 12 >= 3)
        {
            // A 12-frame blink cycle: no overlay on frames 0 to 2, image A on 3 to 5, image B on 6
            // to 8 and A again on 9 to 11.
            if (this.frame % 12 < 6)
            {
                g.drawImage(this.blinkImageA, (100), (28), 0);
            }
            else if (this.frame % 12 < 9)
            {
                g.drawImage(this.blinkImageB, (100), (28), 0);
            }
            else if (this.frame % 12 < 12)
            {
                g.drawImage(this.blinkImageA, (100), (28), 0);
            }
        }
        MenuParticle particle = null;
        spawnParticle();
        for(int z = 0; z < this.effects.size(); z++)
        {
            particle = (MenuParticle) this.effects.elementAt(z);
            particle.draw(g);
            if(particle.finished)
            {
                // z-- makes the loop revisit the index that the next particle shifts into after
                // the removal.
                this.effects.removeElementAt(z--);
            }
        }
        //菜单文字渲染，按选中项裁剪对应的一行
        int letterW  = this.menuLetterImage.getWidth();
        // The image stacks six rows, one per menu item; the clip shows one row and the image is
        // raised by selected rows. With a 180-pixel image each row is 30 high, the clip sits at y
        // 278, and item 2 draws the image at 218, so rows 60 to 89 show.
        int letterH  = (this.menuLetterImage.getHeight() / 6);
        int letterX  = ((240 - letterW) >> 1);
        int letterY  = (280 + 28) - letterH;
        g.setClip(letterX, letterY, letterW, letterH);
        g.drawImage(this.menuLetterImage, letterX, letterY - (selected * letterH), 0);
        // Drives both the blink cycle and particle spawning.
        this.frame++;
    }

    //主菜单逻辑更新
    private void updateMainMenu()
    {
        if (GameCanvas.keyUp)
        {
            GameCanvas.keyUp = false;
            // selected wraps over 0 to 5, the six rows of the menu image; being a byte, it goes to
            // -1 before the check.
            this.selected--;
            if (this.selected < 0)
            {
                this.selected = 5;
            }
        }
        else if (GameCanvas.keyDown)
        {
            GameCanvas.keyDown = false;
            this.selected++;
            if (this.selected > 5)
            {
                this.selected = 0;
            }
        }
        else if (GameCanvas.keySoftLeft || GameCanvas.keyFire)
        {
            GameCanvas.keyFire = false;
            GameCanvas.keySoftLeft = false;
			//选中项逻辑
            switch (this.selected)
            {
                case 0:
					// A new game first clears GameCanvas.loadPending and drops the menu artwork.
					GameCanvas.loadPending = false;
					releaseImages();
                    this.host.enterGame();
                    break;
                case 1:
                    // Item 1 opens the slots in load mode, state 7, after the host refreshes them.
                    this.host.refreshSlots();
                    this.state = 7;
                    break;
                case 2:
                    this.state = 2;
                    break;
                case 3:
                    // Item 3 opens the about text in state 4 and item 4 the help text in state 3,
                    // each in a fresh ScrollText.
                    this.textBox = new ScrollText("示例工作室荣誉出品,\n客服电话000-00000000 ", 10, 30, 220, 0xE6B664, this.host);
                    this.state = 4;
                    break;

                case 4:
                    this.textBox = new ScrollText("【描述】\n上古魔神蚩尤再次出现，操纵两名勇士去打败蚩尤吧！\n【操作】\n平时：\n2468控制主角横竖移动；\n1379控制主角斜向移动；\n右软键进入功能菜单；\n战斗中：\n左右键选择指令，5键/中键确认；\n【0键回城】\n游戏中按0键可以立刻返回村庄；\n【自动战斗】\n战斗中按0键可以进行自动战斗；\n【装备升级】\n游戏中可以购买素材来强化主角的装备，装备升级需要在强化工匠处进行；" , 10, 30, 220, 0xE6B664, this.host);
                    this.state = 3;
                    break;
                case 5:
                    this.state = 5;
                    break;
            }
        }
    }

    //选项界面UI渲染
    private void renderOptions(Graphics g)
    {
        //选项框渲染
        UiRenderer.drawNineSliceFrame(g, GameCanvas.instance.choiceImages, ((240 - (GameData.charWidth << 2)) >> 1), 150, GameData.charWidth << 2, GameData.charHeight << 0);
        //选中项渲染
        if(this.settings.enabled)
        {
            // The x matches the frame's, centring the four-character label on the 240-pixel width.
            UiRenderer.drawHighlightedString(g, this.musicOnLabel, (240 - (GameData.charWidth << 2)) >> 1, 160, 0);
        } else {
            UiRenderer.drawHighlightedString(g, this.musicOffLabel, (240 - (GameData.charWidth << 2)) >> 1, 160, 0);
        }
        //更改
        UiRenderer.drawNineSliceFrame(g, GameCanvas.instance.choiceImages, 197, 285, GameData.charWidth << 1, GameData.charHeight << 0);
        UiRenderer.drawHighlightedString(g, this.changeLabel, 230, 313, 40);
        UiRenderer.drawBackButton(g);
    }

    //选项界面逻辑更新
    private void updateOptions()
    {
        if (GameCanvas.keySoftLeft)
        {
            GameCanvas.keySoftLeft = false;
            // Soft-left toggles music: turning it on starts track 0, turning it off releases the
            // player.
            this.settings.setEnabled(!this.settings.enabled);
            if(this.settings.enabled)
            {
                this.settings.playTrack(0);
            } else {
                this.settings.release();
            }
        }
        else if (GameCanvas.keySoftRight)
        {
            GameCanvas.keySoftRight = false;
            this.state = 1;
        }
        // Runs on every update, so keys other than the two soft keys are dropped here.
        GameCanvas.clearKeys();
    }

    private void renderHelp(Graphics g)
    {
        //渲染文本内容
        this.textBox.paint(g);
        UiRenderer.drawSoftKeys(g);
    }

    //渲染关于界面
    private void renderAbout(Graphics g)
    {
        this.textBox.paint(g);
        UiRenderer.drawSoftKeys(g);
    }

    private void updateTextPage()
    {
        // Either soft key leaves the about or help page for the main menu.
        if (GameCanvas.keySoftRight || GameCanvas.keySoftLeft)
        {
            GameCanvas.keySoftRight = false;
            this.state = 1;
        }
        GameCanvas.clearKeys();
    }

    //渲染退出界面
    private void renderExitConfirm(Graphics g)
    {
        UiRenderer.drawWrappedText(g, this.exitLabel, 5, 160);
        UiRenderer.drawSoftKeys(g);
    }

    //退出确认逻辑更新
    private void updateExitConfirm()
    {
        // keySoftLeft is not cleared because the application exits here.
        if (GameCanvas.keySoftLeft)
        {
            //释放音乐资源
            this.settings.release();
            AppMid.exit();
            return;
        }
        else if (GameCanvas.keySoftRight)
        {
            GameCanvas.keySoftRight = false;
            this.state = 1;
        }
    }

    private void renderSaveSlots(Graphics g)
    {
        this.host.drawSaveDetail(g);
        UiRenderer.drawSoftKeys(g);
    }

    //读档槽位逻辑更新
    private void updateLoadSlots()
    {
        // The host moves the slot cursor; this method only handles leaving.
        this.host.updateSlotSelect();
        if (GameCanvas.keySoftRight)
        {
            GameCanvas.keySoftRight = false;
            // State 9 backs out to the exit confirmation, state 7 to the main menu.
            if(this.state == 9)
            {
                setState(5);
            } else {
                this.state = 1;
            }
        }
        GameCanvas.clearKeys();
    }

    //存档槽位逻辑更新
    private void updateSaveSlots()
    {
        // Save mode takes two presses for a slot that holds data: the first sets subActive, the
        // second goes to selectSaveSlot, and soft-right cancels. An empty slot is used on the
        // first press.
        if(this.subActive)
        {
            if (GameCanvas.keySoftLeft || GameCanvas.keyFire)
            {
                GameCanvas.keyFire = false;
                GameCanvas.keySoftLeft = false;
                this.subActive = false;
                this.host.selectSaveSlot(this.subSelected);
            } else if(GameCanvas.keySoftRight) {
                GameCanvas.keySoftRight = false;
                this.subActive = false;
            }
        } else {
            // Left and right wrap the cursor between slots 0 and 1.
            if (GameCanvas.keyLeft)
            {
                GameCanvas.keyLeft = false;
                this.subSelected--;
                if(this.subSelected < 0)
                {
                    this.subSelected = 1;
                }
            }
            else if (GameCanvas.keyRight)
            {
                GameCanvas.keyRight = false;
                this.subSelected++;
                if (this.subSelected > 1)
                {
                    this.subSelected = 0;
                }
            }
            else if (GameCanvas.keySoftLeft || GameCanvas.keyFire)
            {
                GameCanvas.keyFire = false;
                GameCanvas.keySoftLeft = false;
                //检查是否有数据
                if(this.host.hasSaveSlot(this.subSelected))
                {
                    this.subActive = true;
                } else {
                    this.host.selectSaveSlot(this.subSelected);
                }
            }
            else if (GameCanvas.keySoftRight)
            {
                GameCanvas.keySoftRight = false;
                // Leaving save mode goes to the exit confirmation rather than the main menu.
                setState(5);
            }
        }
    }

    //加载图像
    private void loadImages()
    {
        // Loads only while bgImage is null, so repeated enterMenu calls reuse the images;
        // releaseImages nulls it, so the next entry reloads the whole set, including arImages,
        // which release leaves in place.
        if (this.bgImage == null)
        {
            //加载主界面图像
            this.bgImage = UiRenderer.loadImage("/menu/main0.png");
            this.blinkImageA = UiRenderer.loadImage("/menu/main1.png");
            this.blinkImageB = UiRenderer.loadImage("/menu/main2.png");
            this.menuLetterImage = UiRenderer.loadImage("/menu/menu_letter.png");
            //加载特效图像
            this.arImages = new Image[3];
            for (int i = 0; i < this.arImages.length; i++)
            {
                this.arImages[i] = UiRenderer.loadImage("/menu/ar" + i + ".png");
            }
        }
    }

    private void releaseImages()
    {
        this.bgImage = null;
        this.menuLetterImage = null;
        this.blinkImageA = null;
        this.blinkImageB = null;
        this.cgImage = null;
        System.gc();
    }

    /**
     * Lets other code set the state directly; entering 3 or 6 builds the help ScrollText that
     * renderHelp paints, while other states keep the current textBox.
     */
    public final void setState(int t)
    {
        this.state = (byte)t;
        if(this.state == 3 || this.state == 6)
        {
            this.textBox = new ScrollText("【描述】\n上古魔神蚩尤再次出现，操纵两名勇士去打败蚩尤吧！\n【操作】\n平时：\n2468控制主角横竖移动；\n1379控制主角斜向移动；\n右软键进入功能菜单；\n战斗中：\n左右键选择指令，5键/中键确认；\n【0键回城】\n游戏中按0键可以立刻返回村庄；\n【自动战斗】\n战斗中按0键可以进行自动战斗；\n【装备升级】\n游戏中可以购买素材来强化主角的装备，装备升级需要在强化工匠处进行；" , 10, 30, 220, 0xE6B664, this.host);
        }
    }
}
