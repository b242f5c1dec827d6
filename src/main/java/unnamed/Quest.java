/*
 * Tracks one quest built from row questId of four static tables: stepTypes gives each step's kind
 * (0 kill a monster, 1 hold an item), targetTable the monster or item id, requiredTable the count
 * needed, and rewardTable the experience, gold, item id and item count paid out. Kill steps rise
 * through onMonsterKilled, and item steps are set from the bag's Skill entries through
 * onItemAcquired. checkComplete turns the progress array into the completed flag. grantRewards
 * then takes the required items out of game.bag and pays experience, gold and the reward item,
 * while drawName and drawProgress render the quest text and per-step counts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * 任务类(Quest)
 */
public final class Quest {
    /**
     * 任务ID(对应 GameData.questTexts[questId][x])
     */
    public int              questId;
    /**
     * 任务所需的进度类别(0:杀怪，1:持有物品)
     */
    public int               []types;
    /**
      * 任务目标(杀怪：怪物id，物品：物品id)
      */
    public int               []targets;
    /**
      * 需要的进度(例如杀10个怪)
      */
    public int               []required;
    /**
      *当前的进度(现在是杀了8个怪)
      */
    public int               []progress;
    /**
      * 是否完成任务
      */
    public boolean          completed;
    /**
      * 游戏
      */
    public GameCanvas         game;
    /**
      * 任务面板(显示任务名称和进度)
      */
    public ScrollText       panel;
    /**
	 * 各任务的进度类别(0:杀怪，1:持有物品)
     */
    public static int[][]    stepTypes = {
        // 0
        { 0 },
        // 1
        { 1 },
        // 2
        { 1 },
        // 3
        { 0 },
        // 4
        { 1 },
        // 5
        { 1 },
        // 6
        { 0, 1 },
        // 7
        { 0 },
        // 8
        { 0 },
        // 9
        { 1 },
        // 10
        { 0 },
        // 11
        { 1 },
        // 12
        { 0, 1 },
        // 13
        { 1 },
        // 14
        { 1 },
        // 15
        { 0 },
        // 16
        { 0 },
        // 17
        { 0, 1 },
        // 18
        { 0 },
        // 19
        { 1 },
        // 20
        { 1, 1 },
        // 21
        { 1, 1 },
        // 22
        { 0 },
        // 23
        { 0 },
        // 24
        { 1, 1 },
        // 25
        { 1 },
        // 26
        { 1, 1, 1, 1 },
        // 27
        { 0 },
    };

    /**
      * 任务目标(怪物id、物品id)
     */
    public static int[][]    targetTable = {
        // 0
        { 0 },
        // 1
        { 46 },
        // 2
        { 47 },
        // 3
        { 2 },
        // 4
        { 48 },
        // 5
        { 49 },
        // 6
        { 4, 50 },
        // 7
        { 5 },
        // 8
        { 5 },
        // 9
        { 51 },
        // 10
        { 17 },
        // 11
        { 54 },
        // 12
        { 6, 52 },
        // 13
        { 53 },
        // 14
        { 58 },
        // 15
        { 18 },
        // 16
        { 19 },
        // 17
        { 9, 55 },
        // 18
        { 10 },
        // 19
        { 57 },
        // 20
        { 41, 42 },
        // 21
        { 41, 43 },
        // 22
        { 14 },
        // 23
        { 15 },
        // 24
        { 60, 61 },
        // 25
        { 59 },
        // 26
        { 46, 50, 58, 59 },
        // 27
        { 20 },
};
    /**
      * 所需数量
   */
    public static int[][]    requiredTable = {
        // 0
        { 6 },
        // 1
        { 5 },
        // 2
        { 3 },
        // 3
        { 10 },
        // 4
        { 5 },
        // 5
        { 1 },
        // 6
        { 5, 3 },
        // 7
        {5},
        // 8
           {10},
        // 9
        { 10 },
        // 10
        { 1 },
        // 11
        {10 },
        // 12
        {15, 10 },
        //13
        {1},
        //14
        {1},
        //15
        {1},
        //16
        {1},
        // 17
        {10, 10},
        // 18
        {20},
        //19
        {1},
        // 20
        {10, 1},
        // 21
        {10, 1},
        // 22
        {50},
        // 23
       {50},
       //24
       {20, 20},
       // 25
       {1},
       //26
       {1, 1, 1, 1},
       //27
       {1},
};

    /**
     * 任务奖励(经验，金钱，物品id，件数)
     */
    public static int[][]    rewardTable = {
        //0
        { 10, 50, 24, 2 },
        //1
        { 20, 0, 27, 2 },
        //2
        { 20, 50, 30, 1 },
        //3
        { 25, 50, 24, 5 },
        //4
        { 20, 50, 27, 5 },
         //5
        { 40, 0, 25, 2 },
        //6
        { 30, 50, 28, 2 },
        //7
        { 40, 100, 39, 1 },
        //8
        { 40, 150, 25, 5 },
        // 9
        { 50, 100, 28, 5 },
         //10
        { 50, 150, 40, 1 },
        //11
        { 80, 200, 26, 2 },
         //12
        { 120, 150, 29, 2 },
         //13
        { 100, 200, 41, 1 },
        //14
        { 500, 0, 41, 3 },
        //15
        { 150, 300, 42, 1 },
        //16
        { 150, 300, 43, 1 },
        //17
        { 200, 500, 26, 5 },
        //18
        { 200, 500, 29, 5 },
        //19
        { 300, 800, 31, 1 },
        //20
        { 100, 100, 44, 1 },
        //21
        { 100, 100, 45, 1 },
        //22
        { 300, 0, 36, 1 },
        //23
        { 300, 0, 37, 1 },
        //24
        { 100, 500, 35, 1 },
        //25
        { 200, 200, 34, 1 },
        //26
        { 1000, 0, 38, 1 },
        //27
        { 0, 0, 0, 0},
        //28
        { 0},
        //29
        { 0},
    };

    /**
      * @param id    任务ID
      * @param game           游戏对象
     */
    public Quest(final int id, final GameCanvas game) {
        // types, targets and required are the shared static rows, not copies, so writing them
        // would change every quest with this id; only progress is a new zeroed array of matching
        // length. Refreshing from the bag before checking lets a quest whose items are already
        // held be complete the moment it is accepted. For example, quest 5 needs one item 49, so
        // holding it gives progress 1/1 and completed true.
        GameCanvas.addToast("接受任务");
        // 任务ID(对应 GameData.questTexts[questId][x])
        this.questId = id;
        // 保存游戏对象
        this.game = game;
        // 任务所需的进度类别(0:杀怪，1:持有物品)
        this.types = stepTypes[id];
        // 任务目标(杀怪：怪物id,物品:物品id)
        this.targets = targetTable[id];
        // 初始化任务进度表
        required = requiredTable[id];
        // 初始化当前进度
        progress = new int[required.length];
        //任务面板(显示任务名称和进度)
        panel = new ScrollText(GameData.questTexts[id][1], 0, 0, 160, 0x1EA03C, game);
        // 更新任务进度
        refreshProgress();
        // 检查是否完成
        checkComplete();
    }

    /**
	 * 怪物被杀死,检查任务进度是否有改变
     */
    public final void onMonsterKilled(int monsterId) {
        // 遍历任务进度条
        for (int i = 0; i < required.length; ++i) {
            // 如果当前进度不是杀怪
            if (types[i] != 0) {
                // Item steps are skipped, so an item id equal to a monster id is never counted
                // here. Each matching kill adds one with no cap at required, e.g. quest 3 counts
                // monster 2 to 10 and beyond. completed stays unchanged until checkComplete is
                // called.
                continue;
            }
            // 怪物id一致
            if (targets[i] == monsterId) {
                // 进度++
                progress[i]++;
            }
        }
    }

    /**
	 * 更新进度
     */
    public final void refreshProgress() {
        // 遍历持有的物品
        for (int i = 0; i < game.bag.size(); ++i) {
            // Each element of game.bag is cast to Skill, and each one sets the matching item
            // step.
            onItemAcquired((Skill) game.bag.elementAt(i));
        }
    }

    /**
      * 获得物品时,检查任务进度是否有改变
     */
    public final void onItemAcquired(Skill item) {
        // 遍历任务进度条
        for (int i = 0; i < required.length; i++) {
            // 如果当前进度不是持有物品
            if (types[i] != 1) {
                continue;
            }
            // 物品id一致
            if (targets[i] == item.type) {
                // 进度改变为实际数量
                progress[i] = item.uses;
                // Progress is set to the item's current uses rather than added to, so calling this
                // again for the same item does not double count. For example, quest 1 with item 46
                // holding 3 uses shows 3/5. Returning after the first match means only the first
                // step naming that item id is updated.
                return;
            }
        }
    }

    /**
      * @param item 持有的物品
      */
    public final void consumeItem(Skill item) {
        // 遍历任务进度条
        for (int i = 0; i < required.length; i++) {
            // 如果当前进度不是持有物品
            if (types[i] != 1) {
                continue;
            }
            // 物品id一致
            if (targets[i] != item.type) {
                continue;
            }
            // 扣除任务所需的数量
            item.useUses(required[i]);
            // 判断物品是否已用完
            if (item.isExhausted()) {
                // 从物品集合中删除
                game.bag.removeElement(item);
            }
            // Only the first step naming this item is charged, and it removes exactly required[i]
            // uses even if more are held. An item left exhausted is taken out of game.bag.
            break;
        }
    }

    /**
      * 检查任务进度是否到达目标值
     */
    public final void checkComplete() {
        // 遍历任务进度条
        for (int i = 0; i < required.length; ++i) {
            // 任务进度小于目标值
            if (progress[i] < required[i]) {
                // 设置任务完成为否
                completed = false;
                // A single step below its requirement leaves the quest open; the flag is reset to
                // false, so it reflects the latest progress on each call.
                return;
            }
        }
        // Reached only when every step meets its count; the toast repeats on each such call.
        GameCanvas.addToast("任务完成！");
        // 任务全部完成后,设置任务完成
        completed = true;
    }

    /**
      * 任务完成后,奖励物品,经验和钱
     */
    public final void grantRewards() {
        // 扣除任务所需的物品
        for (int i = game.bag.size() - 1; i >= 0; --i) {
            // Walking from the last index down keeps the unvisited indexes valid when consumeItem
            // removes the current element from the bag.
            consumeItem((Skill) game.bag.elementAt(i));
        }

        // 奖励经验值
        for (int i = 0; i < game.heroes.length; ++i) {
            // 增加经验
            game.heroes[i].exp = game.heroes[i].exp +
                              rewardTable[questId][0];
            // 如果升级了
            if (game.heroes[i].exp >= game.heroes[i].necExp) {
                // Each hero gets the full experience reward, e.g. quest 0 adds 10 to every hero.
                // levelUp runs at most once per hero here, however far exp passes necExp; heroType
                // 0 and other types differ only in the toast text.
                if(game.heroes[i].heroType == 0)
                 {
                   //力士升级
                   GameCanvas.addToast("力士升级！");
                   game.heroes[i].levelUp();
                 } else {
                   //巫师升级
                   GameCanvas.addToast("巫师升级！");
                   game.heroes[i].levelUp();
                 }

            }

        }
        // 金币
        game.map.gold +=
            rewardTable[questId][1];

        // 奖励物品
        Skill item = game.findItem(rewardTable[questId][2]);
        // 有没有得到过物品
        if (item == null) {
            // 新建物品
            item =
                new Skill(rewardTable[questId][2], game.equipIcons);
            // A newly made reward item gets the count minus one added, an existing one gets the
            // full count. For example, quest 0 pays item 24 with count 2, adding 1 to a new item
            // or 2 to a held one.
            item.addUses(rewardTable[questId][3] - 1);
            game.bag.addElement(item);
        } else {
            item.addUses(rewardTable[questId][3]);
        }
    }

    /**
      * 绘制任务名称
      */
    public final void drawName(Graphics g, int x, int y) {
        // Draws the name, column 0 of this quest's text row; the panel shows column 1.
        UiRenderer.drawWrappedText(g, GameData.questTexts[questId][0], x, y);
    }

    /**
      * 显示任务进度
      */
    public final void drawProgress(Graphics g, int x, int y) {
        String  name;

        // 面板偏移量
        panel.setOffset(x, y);
        // 画任务名字以及描述
        panel.paint(g);

        // 画任务进度
        for (int i = 0; i < required.length; ++i) {
            // Step lines start one blank line below the panel's text. With panel.lineCount 3, step
            // 0 is drawn at y + 4 * lineHeight and step 1 at y + 5 * lineHeight, each as
            // name:progress/required, such as 8/10. Kill steps look their target up in
            // monsterNames, item steps in column 0 of itemInfo.
            if (types[i] == 0) {
                // 杀死怪物的进度
                name =
                    GameData.monsterNames[targets[i]];
            } else {
                // 持有物品进度
                name =
                    GameData.itemInfo[targets[i]][0];
            }

            // 进度
            UiRenderer.drawPlainString(g,
                                 name + ":" + progress[i] + "/" +
                                 required[i],
                                 x, y + (panel.lineCount + 1 + i) * GameData.lineHeight,
                                 20);
        }
    }
}
