/*
 * Holds the game's shared scene state: the player, a slot table, inventory lookups, menu flags and
 * the help texts. The constructor fills the slot defaults and then builds the sprites, and reset
 * rebuilds the same sprites and restores the array fields. Buying goes through the scene reached
 * as Game.stage, not through this instance's own fields. The two effect sprites run on a short
 * countdown: setEffectActive arms it and drawEffects spends it one frame per call.
 */
package app.game2;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.BaseItem;
import app.game.Caption;
import app.game.GameState;
import app.game.Item;
import core.Game;
import sprite.Sprite;
import ui.UiMetrics;

public final class Stage//场景类
{
    public int cursor;
    public boolean visible;
    public static int dialogIndex;
    public GameState player;
    private Sprite heroSprite;
    private Sprite[] effectSprites;
    /**
     * The slot table is sized from this count, so it must be set before slotPositions is
     * allocated, which field order guarantees.
     */
    private int slotCount = 19;
    /**
     * The first 19 entries hold each slot's current value and the next 19 hold its default, so
     * slot i pairs with entry i + 19.
     */
    public int[] slotPositions = new int[slotCount << 1];
    private int effectTimer;
    private boolean effectActive2;
    int subState = 0;
    Vector items;
    boolean menuOpen2 = false;
    public boolean busy;
    public boolean confirming;
    public int currentStep = 0;
    public int pageIndex;
    public int bottomY = UiMetrics.getHeight() + 4;
    public int scrollY;
    public int blinkOffset;
    public int holdTimeout = 50;
    public int cursor2;
    public Vector messageList;
    Image[] avatarImages;
    boolean keepPanel;
    byte mode;
    public boolean editing;
    public int lineHeight2 = 10;
    public boolean keepTip;
    public int tabIndex = 0;
    Image avatarImage;
    Caption currentEntry;
    private String[] entryFields;
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public Hashtable skillTable;
    public Hashtable itemTable;
    private Image[] relationIcons;
    private int tabIndex2;
    private int pageStart;
    private int pageEnd;
    int editState;
    private Image[] buttonImages2;
    int[] skillTypeFlags = {1, 1, 0, 0, 0};
    int[] equipSlots = {-1, -1, -1};
    int[] expThresholds = {20, 25, 30, 35, 40};
    public int[] hotkeySlots = {-1, -1};
    public int[] pairBadges = {-1, -1};
    private int shortcutIndex;
    private int shortcutMode;
    private int blinkIndex;
    private int[] arrowOffsets = {0, 0, 1, 1, 2, 2, 1, 1};
    private int marqueeOffset;
    private int bagPage;
    int lastBadge = -1;
    int marqueeSpeed = 2;
    private Image[] loadImages;
    private int frameCount;
    private String[] hints = {
        "适度的游戏可开发您的智力，请勿长时间游戏，请保护您的视力！",
        "游戏中有很多很有趣的东西，而这些东西是留给那些愿意探索的人。",
        "在合成稀有物品与武器时，需要有合成物品的素材，这些素材可以通过完成任务获得到。",
        "在总部中会有很多任务可以选择，做任务不仅能够提升角色等级，还可以获得很多好东西哦！",
        "如果您想保存游戏，可在总部中记录板处进行选择。记得在退出游戏前要记录一下哦！",
        "在快捷菜单中选择技能装备，可将技能同时装备在7，*，9，三个快捷栏中对应使用。获得技能和等级相关。",
        "在快捷菜单中选择背包，可将部分道具装备在1，3，两个快捷栏中对应使用。",
        "在快捷菜单中选择背包，选择武器进行装备，装备后按0键可使用武器，但需要有对应的子弹数。",
        "游戏中一些特殊物品只要放在背包中，即可起到作用。例如雇佣兵背心，子弹，结晶等等。",
        "领取任务后，可在总部中间的升降梯处移动到小地图。"
    };
    private Vector loadTextLines;
    private Random random;
    public Sprite[] effects;
    public boolean effectPlaying;
    public boolean effectActive;
    private int[][] floatTexts = new int[10][5];
    private Image[] damageDigits;
    private Image[] healDigits;
    private int cacheIndex;
    public Sprite targetSprite;
    public boolean dialogOpen;
    private Sprite avatarEffect;
    private String[] storyTexts = {
        "开始一段新的故事，您将扮演一名执政党雇佣兵克里斯，一次次击败对手，最终成为特种兵的艰难旅程。",
        "进行上次的游戏进度，继续打击反叛军势力。",
        "对声音进行调整，可以将声音调整为开启与关闭状态，也可以对声音进行大小的调整。",
        "新手上路必读手册，可以帮助新手快速学习游戏基本功能。",
        "查看游戏开发商与客服详细信息！",
        "游戏时间不要太长哦！现在该休息啦！",
        "通过总部电梯，可以移动到大地图中，在大地图中可以选择想去的地点。",
        "在奥卡希尔教官处可以领取简单的支线任务，通过完成支线任务可以获得相应的奖励哦！",
        "在珍妮处可以进行道具的交易！交易的基本就是要有足够的金钱哦！",
        "可以随时来记忆游戏，以便日后继续体验。",
        "在这里可以存放您暂时不需要的物品，以及取出您需要的物品。",
        "左右移动可以选择想要去的地方，按5键可进入场景，如果您的身上有任务，在地图中将会有“目的地”的提示哦！",
        "在艾米丽处可以进行稀有道具的合成与武器的改造哦！进行合成时需要必须的素材哦！",
        "在杰拉德处可以进行剧情任务的领取，领取剧情任务可以推动整个游戏向下发展。也会获得相应的特殊奖励哦！",
        "直接返回到游戏状态。",
        "可以查看到角色当前的状态。",
        "可装备目前所拥有的所有技能，最大可同时装备三种技能，对应7，*，9键使用技能。",
        "可查看各种道具，或者移动道具，或者装备道具，道具装备上之后可使用快皆栏1，3键对应使用。",
        "可查看到当前领取的剧情任务或是支线任务。里面记载着详细的任务信息。",
        "新手上路必读手册，可以帮助新手快速学习游戏基本功能。",
        "对声音进行调整，可以将声音调整为开启与关闭状态，也可以对声音进行大小的调整。",
        "直接返回到主菜单界面。",
        "初级技能，5级可以学习。使用一套华丽的连续技击打单体敌人。",
        "初级技能，8级可以学习。打出一道杀气，让面前的所有敌人全部倒下。",
        "中级技能，12级可以学习。急速向前突击，瞬间疯狂击打对手，可造成严重伤害。",
        "高级技能，17级可以学习。蓄力释放出强大的电光波，打中一个敌人之后将会",
        "终级技能，22级可以学习。蕴涵宇宙之力，强力一击，让所有敌人瞬间飞灰湮灭。",
        "未学习！",
        "未学习！",
        "未学习！",
        "未学习！",
        "未学习！",
        "增加角色10%体力值。",
        "增加角色10%攻击力。",
        "增加角色5%暴击率。",
        "获得额外10%经验值。",
        "访问更多精彩游戏！"
    };

    public Stage()//初始化场景
    {
        //后半段存放每个槽位的默认值：指定槽位为4，其余为2
        for (int index = 0; index < slotCount; index++) {
            // For example, slot 9 gets default 4 at entry 28, and slot 3 gets default 2 at entry
            // 22.
            if (index == 0 || index == 1 || index == 9 || index == 18 || index == 10 || index == 17 || index == 16) {
                slotPositions[index + slotCount] = 4;
            } else {
                slotPositions[index + slotCount] = 2;
            }
        }
        initSprites();
    }

    /**
     * Returns true when a slot's current value differs from its stored default. Index must be
     * 0..18, or the default lookup reads the wrong half or runs out of bounds.
     */
    public final boolean isSlotChanged(int index)//是否改变槽位
    {
        if (slotPositions[index] == slotPositions[slotCount + index]) {
            return false;
        }
        return true;
    }

    /**
     * Adds the item to the player, moves the cursor to the slot the add returned, then sets
     * currentText to report whether the item went into the bag or the warehouse.
     */
    public final void buyItem(int itemId, int count)//购买物品
    {
        // Item ids are keys built from their decimal text, so an id missing from itemTable gives
        // null and fails later at item.name.
        BaseItem item = (Item) Game.stage.itemTable.get(Integer.valueOf("" + itemId));
        int addedSlot = player.addItem(item, count);//添加物品
        Game.stage.keepTip = true;
        Game.stage.setCursor(addedSlot);
        int slotIndex = 0;
        boolean entered = false;
        // Each grid index is tried from 0 upward. If the grid for area 1 were 3 by 4, indexes
        // 0..11 would be tried, and reaching 12 ends the loop with the warehouse message.
        while (!Game.stage.placeItem(slotIndex, count)) {
            slotIndex++;
            // The area is used 1-based here, so an area of 0 would index outside gridSizes.
            if (slotIndex < Game.stage.gridSizes[player.area - 1][0] * Game.stage.gridSizes[player.area - 1][1]) {
                continue;
            }
            entered = true;
            // Areas 1 and 2 tell the player to upgrade the bag, and higher areas tell them to
            // clear it.
            if (player.area < 3) {
                Game.stage.currentText = "购买<<" + item.name + ">>成功,背包已满，已放入仓库,请升级背包！";
            } else {
                Game.stage.currentText = "购买<<" + item.name + ">>成功,背包已满，已放入仓库,请清理背包！";
            }
            break;
        }
        // This is only reached when placeItem succeeded before the grid ran out.
        if (!entered) {
            Game.stage.currentText = "购买<<" + item.name + ">>成功,已放入背包！";
        }
    }

    /**
     * Replaces the player with a fresh GameState, so any state in the old player is dropped. The
     * hero sprite is placed at the new state's bonusRate and limit values.
     */
    private void initSprites() {//初始化精灵
        player = new GameState();
        player.menu = new Sprite("/sprite/zhujiao.sprite", "/sprite/zhujiao.png");
        player.menu.setActive(true);
        player.menu.setPosition(player.bonusRate, player.limit);
        heroSprite = new Sprite("/sprite/jiaosexinxi.sprite", "/sprite/jiaosexinxi.png");
        heroSprite.setActive(true);
        effectSprites = new Sprite[2];
        effectSprites[0] = new Sprite("/sprite/chentu.sprite", "/sprite/chentu.png");
        effectSprites[0].setActive(true);
        // The second effect is built from the first and given transform 2, so the pair draws on
        // either side of the hero.
        effectSprites[1] = new Sprite(effectSprites[0]);
        effectSprites[1].setTransform(2);
        effectSprites[1].setActive(true);
    }

    /**
     * Turning the effect on gives four drawn frames, starting both sprites from frame 0. Turning
     * it off leaves a single pass, during which only the player's mode decides what is drawn.
     */
    public final void setEffectActive(boolean active)//设置激活状态
    {
        effectTimer = 4;
        effectActive2 = active;
        if (active) {
            effectSprites[0].setFrame(0);
            effectSprites[1].setFrame(0);
            return;
        }
        effectTimer = 1;
    }

    public final void drawEffects(Graphics graphics)//绘制特效
    {
        // Nothing is drawn once the countdown reaches 0, whatever the player's mode.
        if (effectTimer > 0) {
            effectTimer--;
            if (player.mode == 2 || effectActive2) {
                // Drawn 17 pixels to the right of the hero in mode 2, or on both sides while the
                // effect is active.
                effectSprites[1].paint(graphics, player.menu.getX() + 17, player.menu.getY() - 2);
                effectSprites[1].nextFrame();
            }
            if (player.mode == 3 || effectActive2) {
                effectSprites[0].paint(graphics, player.menu.getX() - 17, player.menu.getY() - 2);
                effectSprites[0].nextFrame();
            }
        }
    }

    /**
     * Clears the menu and dialog flags, rebuilds the player and sprites, and upgrades the grid
     * with true. The arrays are rebuilt as new instances matching their field initial values, so
     * any outside reference to the old arrays stops tracking this scene.
     */
    public final void reset()//重置
    {
        keepTip = false;
        dialogOpen = false;
        menuOpen2 = false;
        busy = false;
        tabIndex = 0;
        currentStep = 0;
        items = null;
        messageList = null;
        initSprites();
        upgradeGrid(true);
        skillTypeFlags = new int[]{1, 1, 0, 0, 0};
        equipSlots = new int[]{-1, -1, -1};
        expThresholds = new int[]{20, 25, 30, 35, 40};
        hotkeySlots = new int[]{-1, -1};
        pairBadges = new int[]{-1, -1};
    }

    public static void drawDialog(Graphics graphics, String text) {//绘制对话框
        graphics.setColor(0);
        // Uses a fixed 100 by 80 box at (70,120) that does not scale with UiMetrics: black fill,
        // white border, centred white text and red soft-key labels.
        graphics.fillRect(70, 120, 100, 80);
        graphics.setColor(16777215);
        graphics.drawRect(70, 120, 100, 80);
        graphics.drawString(text, 120, 125, 17);
        graphics.setColor(16711680);
        // The labels are anchored to the box's bottom corners, left-aligned on the left and
        // right-aligned on the right.
        graphics.drawString("确定", 71, 199, 36);
        graphics.drawString("返回", 169, 199, 40);
    }

    /**
     * Flips tabIndex2 between 0 and 1, and any other value becomes 1.
     */
    public final void toggleTab(){
        if (tabIndex2 == 1) {
            tabIndex2 = 0;
        } else {
            tabIndex2 = 1;
        }
    }

    public final void toggleMode(){
        if (tabIndex2 == 1) {
            tabIndex2 = 0;
        } else {
            tabIndex2 = 1;
        }
    }
}
