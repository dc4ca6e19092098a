/*
 * Holds the state and assets of a game stage, such as flags, grid and piece tables, sprites,
 * images and hint text, and the methods that load, draw and drive them. Other classes in the
 * package read and write these fields directly, and nothing here fixes an order of use. Field
 * initializers run top to bottom when a Stage is built, and some of them read fields declared
 * above them.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Caption;
import app.game.GameState;
import app.game.Item;
import gfx.Animation;
import util.StringSplitter;
import util.StringUtil;

public final class Stage {//场景类
    // ── state flags ────────────────────────────────────────────────────
    public int mode;
    public boolean running;
    public boolean paused;
    public boolean started;
    public boolean finished;
    public boolean showHelp;
    public boolean showMenu;
    public boolean locked;
    public boolean redraw;
    public int cursor;
    public boolean visible;
    public int state;
    public boolean opened, closing, active, equipMode, hidden, ready;
    public boolean confirmed;
    public boolean open;
    public boolean xing;
    public boolean selected;
    public boolean dialogOpen2;
    public boolean showing;
    public boolean loaded;
    /**
     * Static, so one counter is shared by every Stage instance rather than kept per stage.
     */
    public static int frameCount;
    /**
     * Width in pixels of the current combat level.
     */
    public static int levelWidth;
    public GameState player;
    private Animation heroSprite;
    // banner frame pieces
    Image[] bannerImages;
    Image[] dialogFrames;
    private Animation[] effectSprites;
    /**
     * The slot table is sized from this count, so it must be set before slotPositions is
     * allocated, which field order guarantees.
     */
    private int slotCount = 19;
    /**
     * Two ints per slot, so the length is 19 << 1 = 38; slotCount must stay declared above this
     * line, or it would still be 0 here and the array would be empty. The first 19 entries hold
     * each slot's current value and the next 19 hold its default, so slot i pairs with entry
     * i + 19.
     */
    public int[] slotPositions = new int[slotCount << 1];
    private int effectTimer;
    private boolean effectActive;
    int subState = 0;
    /**
     * Starts at -1, which lies outside any array index.
     */
    int pendingMove = -1; // requested panel direction (or -1 for none)
    /**
     * Bag sizes for area levels 1 to 3, indexed by player.area - 1; each pair is read as rows then
     * columns, and all three are square, so code that mixes the two axes still agrees.
     */
    public int[][] gridSizes = {{4, 4}, {5, 5}, {6, 6}}; // grid dimensions per area
    /**
     * Sized from the first gridSizes entry, giving a 4 by 4 grid; the 5 by 5 and 6 by 6 entries
     * are not applied here. Each cell holds 0 when empty or an item's id + 1 as written by
     * placeItem. All grid code turns a linear cell index into row and column using
     * gridSizes[player.area - 1][0] as the column count.
     */
    int[][] grid = new int[gridSizes[0][0]][gridSizes[0][1]]; // cell occupancy grid
    /**
     * cellSize is the bag cell size in pixels and gridTop the grid's top edge before the slide
     * offset; the bag panel sets gridTop to 110 in mode 0 and 100 otherwise.
     */
    private int cellSize = 25, gridTop = 110;
    Image[] boxImages;   // box images: 0 backpack, 1 storage, 2..7 frames, 8..10 cell boxes
    /**
     * cursorIndex selects an entry in player.items; placeState becomes 1 when a new item is placed
     * from the storage list, not when an existing one is moved. bagShift is the x offset of the
     * grid from the panel left edge.
     */
    int cursorIndex, bagShift = 0, placeState = 0;
    /**
     * True while an item lifted by the move action is being placed again, which keeps placeItem
     * from setting placeState.
     */
    boolean moving;
    private Image[] menuImages;
    private int firstAction;
    /**
     * Storage list layout: 6 visible rows by 4 cells; viewSize[0] is the visible row count that
     * setCursor scrolls against.
     */
    int[] viewSize = {6, 4};
    /**
     * rowHeight is the pixel height of a storage row; slideOffset runs from 60 (hidden) to 0 (shown)
     * in steps of 20, so a panel takes three frames to slide fully in or out.
     */
    private int rowHeight = 24, slideOffset = 60;
    /**
     * scrollTop is the first visible storage row and storageCursor the selected entry in
     * player.storedItems.
     */
    int scrollTop, storageCursor;
    /**
     * True while the cursor moves an item footprint across the grid instead of selecting bag
     * items.
     */
    boolean placing;
    int storageShift = 0;
    Animation cursorSprite;
    Animation selectorSprite;
    private int animStep;
    /**
     * Bob offsets in pixels, stepped through by drawAnimatedSprite as animStep cycles 0 to 11.
     * Each value appears twice, so the 12 entries step 0 to 3 and back to 1.
     */
    private int[] animFrames = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
    public boolean canEquip, equipped;
    /**
     * currentCell is the placement cursor as row * columns + column; placeCount is the count confirm
     * passes when it places an item.
     */
    public int currentCell, placeCount = 1;
    boolean menuOpen;
    /**
     * Highlighted row of the action menu, from 0 up to 4 - firstAction; -1 until confirm first
     * opens the menu.
     */
    private int menuIndex = -1;
    /**
     * Each row holds two ints, across 44 rows.
     */
    private int[][] iconOffsets = {{7, 2}, {5, 5}, {7, 2}, {3, 5}, {6, 4}, {3, 2}, {5, 6}, {3, 2}, {3, 2}, {3, 2}, {1, 1},
            {1, 1}, {1, 1}, {1, 10}, {1, 1}, {1, 1}, {8, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {7, 1},
            {7, 1}, {7, 1}, {7, 1}, {6, 7}, {6, 7}, {12, 1}, {12, 1}, {1, 11}, {1, 11}, {3, 1}, {2, 1}, {2, 1}, {2, 1},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 6}, {6, 2}, {2, 6}};
    private int[] columnOffsets = {0, 13, 26}; // per-area X-offset table

    // ----- banner view -----
    private int bannerSlide; // horizontal banner slide phase 0..20
    private int bannerDrop; // vertical banner drop phase 0..36
    static boolean bannerDone; // set when the banner drop finishes opening or closing
    private Animation[] bannerSprites; // lamp sprites along the banner edges
    /**
     * Lamp positions along the banner edges: entries 0..3 run along the top and follow the drop,
     * 4..7 sit on the left and 8..11 on the right, and both side groups follow the slide.
     */
    private int[][] lampPositions = {{51, 9}, {99, 9}, {145, 9}, {193, 9}, {9, 22}, {9, 44}, {9, 159}, {9, 184}, {237, 22},
            {237, 44}, {237, 159}, {237, 184}};
    private int lastTextIndex = -1; // last banner text index
    private int bandX1; // x positions of the three foreground bands
    /**
     * Second foreground band's x. It starts 160 past bandX1
     * so the three bands tile across the screen.
     */
    private int bandX2 = 160;
    /**
     * Third foreground band's x, starting 320, which completes a 480-pixel cycle with the other
     * two bands.
     */
    private int bandX3 = 320;
    private int bgX1; // x positions of the two background copies
    /**
     * Second background copy starts one 240-pixel screen width to the right of bgX1.
     */
    private int bgX2 = 240;
    Image[] backgroundImages; // background and foreground scroll images
    /**
     * Setting keepTip together with message, or with a guide hint, is how this class shows the
     * player a message.
     */
    public boolean keepTip; // whether the text box is shown
    Vector textLines; // wrapped lines of the text box
    /**
     * Font height, read once at construction; the dialog box height is always
     * (lineHeight << 1) + 20.
     */
    int lineHeight = Fonts.lineHeight;
    private int boxHeight; // height of the text box
    public String message; // text shown in the text box
    private int arrowDir; // direction of the arrow bob
    private int arrowShift; // horizontal bob offset of the arrow, -2..2
    boolean quickMenuOpen = false; // whether the quick menu is open
    boolean confirmingExit;
    int quickMenuSlide = 60; // slide-out progress 0..60 (0 open)
    private int entryShift; // sideways offset of the selected entry, -10..10
    private int entryTextIndex = 14; // banner text index for the selected entry
    int quickMenuEntry; // selected menu entry, 0..7
    private int bobDir; // direction of the selector pulse
    private int bobOffset; // current selector pulse, 0..4
    private int detailSlide; // slide-in phase of the confirmation panel, 0..10
    /**
     * The static image arrays are shared by every Stage instance.
     */
    private static Image[] commandImages;   // side icons
    private static Image[] arrowImages;   // slide bar pieces
    public static Image[] icons;    // digits and shared icons
    private Image[] iconImages;
    private Image[] quickMenuImages; // quick menu images
    public Image[] buttonImages;
    private Image[] bigNumberImages;
    Image[] mcImages;
    Image[] itemIcons;
    Image[] nameImages;
    private Image[] slotIcons;
    Image cursorImage;
    private Animation[] buttonSprites;
    private Animation[] shortcutSprites;
    Image mallImage;
    private Animation[] tileSprites;

    public boolean dialogActive;
    public boolean dialogClosing;
    public int currentStep = 0;
    public int pageIndex;
    /**
     * Slide offset of the dialog box. It starts one line plus 4 pixels in, drawPanel lowers it by
     * 2 each frame to 0 (fully open), and closing raises it again until it reaches lineHeight + 3.
     */
    public int bottomY = Fonts.lineHeight + 4;
    public int blinkTimer;
    /**
     * Alternates between 0 and 2 to bob the continue cursor.
     */
    public int blinkOffset;
    public int holdTimeout = 50;
    public int cursor2;
    public Vector messageList;
    Image[] avatarImages;
    boolean keepPanel;
    public boolean eventTriggered;
    public boolean editing;
    public int lineHeight2 = 10;
    public int tabIndex = 0;
    /**
     * Portrait shared by the task panel, the stats, skill and loading screens; releaseLoading
     * clears it.
     */
    Image avatarImage;
    Caption currentEntry;
    private String[] entryFields;
    /**
     * Indexed by taskId in drawDialog, so task ids must be below 24; values 0 to 2 pick the reward
     * button animation.
     */
    public int[] taskStates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public Hashtable taskTable;
    public Hashtable itemTable;
    private Image[] roleInfoImages;
    private int infoPage;
    private int skillCursor;
    private int slotCursor;
    int menuLevel;
    private Image[] skillNameImages;
    /**
     * One flag per skill in the five-entry list; 1 means unlocked. drawSkillPanel also uses it as an
     * image offset, so values must stay 0 or 1.
     */
    int[] skillUnlocked = {1, 1, 0, 0, 0};
    /**
     * The three shortcut slots; -1 is empty, otherwise 10 plus the skill index, which is also the
     * slotIcons index. drawShelf draws slotIcons[value] behind the matching left icon.
     */
    int[] skillSlots = {-1, -1, -1};
    int[] skillCosts = {20, 25, 30, 35, 40};
    /**
     * The two quick slots: quickSlots holds an item id and quickKinds that item's id as
     * well, with -1 meaning empty.
     */
    public int[] quickKinds = {-1, -1};
    public int[] quickSlots = {-1, -1};
    /**
     * quickMode 1 shows the two-slot picker with quickCursor 0 or 1; arrowFrame indexes
     * arrowOffsets for the menu arrows.
     */
    private int quickCursor, quickMode, arrowFrame;
    /**
     * Eight-frame cycle that moves the selection arrows out by up to 2 pixels and back.
     */
    private int[] arrowOffsets = {0, 0, 1, 1, 2, 2, 1, 1};
    private int scrollOffset;
    private int scrollStart;
    /**
     * -1 is a sentinel telling drawScrollingText to measure the text and restart; set it back to
     * -1 before scrolling a different string.
     */
    int scrollTextWidth = -1;
    int scrollSpeed = 2;
    private Image[] loadingImages;
    private int loadingScroll;
    private Vector tipLines;
    private Random random;
    public Animation[] effects;
    public boolean effectPlaying;
    public boolean playerEffectPlaying;
    /**
     * Ring of 10 floating numbers, each holding x, y, value, active flag and type/timer.
     */
    private int[][] damageNumbers = new int[10][5];
    private Image[] damageDigits;
    private Image[] rewardDigits;
    private int damageIndex;
    public Animation targetSprite;
    public boolean keepTextLines; // keeps the wrapped lines when the text box closes
    private Animation transitionSprite;
    boolean pending = false;
    public boolean tutorialShortcutShown;
    int rowIndex;
    int step = 0;
    private int bounceDir;
    private int bounceOffset;

    /**
     * Kill counter of the current task and its goal.
     */
    public int taskProgress, taskGoal;
    public int returnStep;
    /**
     * Hub talk box: talking while it is shown, dialogId its hintMessages row, lineIndex the first
     * shown line, revealLine the line being revealed and revealWidth its clip width.
     */
    public boolean talking;
    public int dialogId, lineIndex, revealLine, revealWidth;
    public int storeTransition;
    public boolean showBars;
    public boolean autoHeal, expBoost;
    public boolean fullVersion, allLevelsOpen, revivePurchased, unlimitedSkills, otherPurchase1, otherPurchase2,
            otherPurchase3;
    /**
     * Mall rows: entry row counts the fee sent so far for that row, and entry 19 + row holds the
     * row's total fee.
     */
    public int[] itemCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    public int floorLevel;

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
    private String[] bannerTexts = {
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
    // Each entry: hint text and the portrait id of the character who says it.
    public String[][] hintMessages = {{"\u5965\u5361\u5e0c\u5c14\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "1"},
            {"\u73cd\u59ae\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "8"},
            {"\u6770\u62c9\u5fb7\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "5"},
            {"\u5965\u5361\u5e0c\u5c14\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "1"},
            {"\u73cd\u59ae\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "8"},
            {"\u827e\u7c73\u4e3d\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "2"}};

    /*
     * The game's scripted story dialogue as a fixed table of text rows, each tagged with a
     * speaker code. Callers pick a line by its row index in strDialog, then read column 0 for the
     * text to show and column 1 for who speaks it. The rows run in story order, so consecutive
     * indices form a scene. Inserting or removing a row moves every later index, which breaks any
     * code that refers to a row by number.
     */
    // Scripted dialogue lines, each paired with the code of the speaking character.
    /**
     * Each row is a two-element array: index 0 holds the displayed text and index 1 holds the
     * speaker code as a string, so a reader must parse it. For example, Integer.parseInt on row
     * 9's "-1" yields -1, and on row 0's "1" yields 1. The text embeds tags of the form
     * [Color:r,g,b] with three comma-separated values from 0 to 255, so a row's visible length is
     * shorter than its string length, and any reader must recognise these tags. Rows joined with +
     * are compile-time constants and each still forms a single row. The trailing numbers on some
     * rows match their array index, which can be checked by counting: row 36 is the first line of
     * the 59-second countdown, and row 65 begins the transition section. The field is public and
     * non-final and is created anew for every instance, so changes made through one Stage do not
     * affect another.
     */
    public String strDialog[][] = {
        //0克里斯，1奥卡希尔，2艾米丽，3拉鲁夫，4贝尔格雷夫，5杰拉德，6格拉蒂丝，
        //7迪夫
        //-1系统提示及其他角色

        //第一节:接到任务
        {"奥卡希尔：[Color:0,255,0]克里斯[Color:255,255,255]！目标！清除所有[Color:0,255,0]恐怖份子[Color:255,255,255]。", "1"},
        {"克里斯：放心吧！小事一桩。", "0"},
        {"奥卡希尔：这可不是演习，是你的第一次实战！不要大意。", "1"},
        {"奥卡希尔：你的一举一动总部会关注的，好好表现吧！", "1"},

        {"克里斯：了解！", "0"},
        {"奥卡希尔（无线电联络）：克里斯！不要一直站那，快点执行任务！", "1"},
        {"克里斯（无线电联络）：啊？你在哪？", "0"},
        {"奥卡希尔（无线电联络）：我会一直盯着你。不要偷懒，为了你的人身安全，总部已经对你的雇佣兵权限开放到了最大化，你可以尽情施展拳脚了！好好表现吧！", "1"},

        {"克里斯（无线电联络）：放心吧！看我的。", "0"},
        {"[Color:255,255,0]系统提示：全技能权限开放，角色属性大幅度提升！4，6键为左右移动，2键为跳跃。5键为攻击，连续按5键为连续攻击。", "-1"},
        {"[Color:255,255,0]系统提示：按5键可开动开关。", "-1"},
        {"恐怖份子：谁？", "-1"},
        {"克里斯：四等级雇佣兵，[Color:0,255,0]克里斯[Color:255,255,255]是也！", "0"},

        {"恐怖份子：原来是雇佣兵，还是个四级的。", "-1"},
        {"克里斯：……", "0"},
        {"恐怖份子：看老子宰了你！", "-1"},
        {"？？？（无线电联络）：[Color:0,255,0]克里斯[Color:255,255,255]！！！让我来指导你如何使用[Color:0,255,0]技能[Color:255,255,255]吧！！！", "-1"},
        {"？？？（无线电联络）：[Color:0,255,0]克里斯[Color:255,255,255]！[Color:0,255,0]技能装备[Color:255,255,255]首先需要按[Color:0,255,0]右软键[Color:255,255,255]打开[Color:0,255,0]管理菜单[Color:255,255,255]，之后选择[Color:0,255,0]技能装备[Color:255,255,255]菜单。", "-1"},

        {"？？？（无线电联络）：那么，现在请选择一种[Color:0,255,0]技能装备到[Color:0,255,0]快捷栏[Color:255,255,255]中吧！", "-1"},
        {"？？？（无线电联络）：很好，[Color:0,255,0]克里斯[Color:255,255,255]！现在[Color:0,255,0]技能[Color:255,255,255]已经装备上。按下[Color:0,255,0]对应按键[Color:255,255,255]之后可以释放出来，每个[Color:0,255,0]技能[Color:255,255,255]都会对应消耗一定的[Color:0,255,0]技能[Color:255,255,255]值哦！", "-1"},
        {"？？？（无线电联络）：看来敌人已经有些按耐不住了！击倒他吧！！！", "-1"},
        {"？？？（无线电联络）：按住0键可使用武器！！！", "-1"},

        {"克里斯：绝对胜利！！！！", "0"},
        {"克里斯：不知道[Color:0,255,0]奥卡希尔[Color:255,255,255]他们有没有看到如此完美的表现。", "0"},
        {"？？？（无线电联络）：[Color:0,255,0]克里斯[Color:255,255,255]！不要太骄傲哦！", "-1"},
        {"克里斯（无线电联络）：你是谁？", "0"},
        {"？？？（无线电联络）：先别管我是谁，现在我来指导你如何[Color:0,255,0]使用道具[Color:255,255,255]吧！", "-1"},
        {"克里斯（无线电联络）：好啊！", "0"},
        {"？？？（无线电联络）：想要使用道具，需要在管理菜单中打开[Color:0,255,0]背包[Color:255,255,255]哦！那么现在请去管理菜单中选择背包吧！", "-1"},
        {"？？？（无线电联络）：在背包中可以装备道具，想要装备它的话请选择道具进行装备。道具将会自动装备到快捷栏中。如果想直接使用道具，可以选择使用哦！那么现在请装备一个道具到快捷栏中吧！", "-1"},

        {"[Color:0,255,0]克里斯[Color:255,255,255]：（她到底是谁啊？不过声音到是很好听………）", "0"},
        {"奥卡希尔（无线电联络）：[Color:0,255,0]克里斯[Color:255,255,255]！快点完成任务！！！", "1"},
        {"克里斯（无线电联络）：啊```啊？是！", "0"},
        {"奥卡希尔（无线电联络）：很好，[Color:0,255,0]目标完成[Color:255,255,255]。", "1"},
        {"克里斯（无线电联络）：这种表现总部应该会提升我吧！", "0"},
        {"奥卡希尔（无线电联络）：……", "1"},
        {"奥卡希尔（无线电联络）：收尾工作正在进行，你只有[Color:0,255,0]59[Color:255,255,255]秒的时间，快点按指示回到指定地点。", "1"}, //36
        {"克里斯（无线电联络）：收尾工作？[Color:0,255,0]59[Color:255,255,255]秒？", "0"},
        {"奥卡希尔（无线电联络）：总部要将这里摧毁。还有[Color:0,255,0]59秒轰炸机就到了。", "1"},
        {"奥卡希尔（无线电联络）：哦不对，还有[Color:0,255,0]58[Color:255,255,255]秒````[Color:0,255,0]57[Color:255,255,255]```[Color:0,255,0]56[Color:255,255,255]````", "1"},
        {"克里斯（无线电联络）：啊！！！等等我！", "0"},
        {"[Color:255,255,0]系统提示：请在规定时间内按照指示到达指定地点。", "-1"},
        {"恐怖份子首领：哼！你小子，坏我大事，现在还想跑？", "-1"},
        {"克里斯：[Color:0,255,0]时间[Color:255,255,255]已经不多了！！！！！", "0"},
        {"克里斯：[Color:0,255,0]奥卡希尔[Color:255,255,255]，这次我的表现怎么样？总部是怎么和你说的，快告诉我！", "0"},
        {"奥卡希尔：你这次的任务表现总部表示满意，决定要授予你三等级雇佣兵。", "1"}, //45
        {"克里斯：真的吗？太好了！哈哈哈！你怎么不替我高兴啊，总是绷着个脸，哈哈", "0"},  //46
        {"奥卡希尔：先别高兴，虽然总部是这么决定的，但现在出了些意外。总部搁置了你的授衔安排，暂时不能执行。很抱歉````", "1"}, //47
        {"克里斯：………", "0"},                 //48
        {"奥卡希尔：任务已经完成，你的雇佣兵权限总部也要收回。好好从头干起吧！", "1"}, //49
        {"克里斯：太绝情了吧！！！！！", "0"},    //50
        {"克里斯：怎么会这样？出了什么事？", "0"},    //51
        {"奥卡希尔：[Color:0,255,0]贝尔格雷夫博士[Color:255,255,255]失踪了。", "1"}, //52
        {"克里斯：[Color:0,255,0]贝尔格雷夫博士[Color:255,255,255]？", "0"},         //53
        {"奥卡希尔：是的，[Color:0,255,0]贝尔格雷夫博士[Color:255,255,255]一直在替总部研究[Color:0,255,0]基因复制计划[Color:255,255,255]，到现在已经有8年了。", "1"}, //54
        {"克里斯：[Color:0,255,0]基因复制计划[Color:255,255,255]？这是什么东西？", "0"},      //55
        {"奥卡希尔：能够将1个[Color:0,255,0]克里斯[Color:255,255,255]复制为100个[Color:0,255,0]克里斯[Color:255,255,255]。减少每年在雇佣兵身上的开支。增强任务的执行力，更加确保城市的安全。", "1"},
        {"克里斯：哦？听起来还真有点吓人。", "0"},
        {"奥卡希尔：研究过半，[Color:0,255,0]贝尔格雷夫博士[Color:255,255,255]现在却神秘失踪，并且[Color:0,255,0]基因复制计划[Color:255,255,255]的资料，也一起消失。", "1"},
        {"克里斯：这还有什么说的，肯定是贝尔格雷夫博士拿走了！", "0"},
        {"奥卡希尔：现在还没有证据证明贝尔格雷夫博士带走了基因复制计划，还需要调查。", "1"},
        {"克里斯：难道还有其他可能么？", "0"},
        {"奥卡希尔：或许吧。", "1"},
        {"奥卡希尔：我需要再仔细的调查一下[Color:0,255,0]贝尔格雷夫博士[Color:255,255,255]失踪的事情。有什么事情你可以去找[Color:0,255,0]艾米丽[Color:255,255,255]谈谈。", "1"},
        {"克里斯：好的。", "0"},

        //第一节:接到任务 和 第一节的开始 的过渡NPC对话

        {"克里斯：你好！是[Color:0,255,0]艾米丽[Color:255,255,255]吧？",  "0"}, //65
        {"艾米丽：是呀，我是[Color:0,255,0]艾米丽[Color:255,255,255]，负责总部的后勤工作。",  "2"},   // 66

        {"克里斯：哦？这声音好熟悉`````",  "0"}, // 67
        {"克里斯：！！！",  "0"}, // 68
        {"克里斯：想起来了！当时是你在指导我吧！",  "0"}, // 69
        {"艾米丽：嘿嘿！是啊。",  "2"}, // 70
        {"克里斯：多谢你的指导，我才能出色的完成任务！",  "0"},
        {"艾米丽：你有什么想了解的吗？也许我可以帮你。",  "2"},
        {"克里斯：谢谢，有需要的话我会来找你的！",  "0"}, // 73
        {"艾米丽：不用客气啦！",  "2"},    // 74
        {"艾米丽：道具物品可以在我这里进行购买或者变卖，但交易的基础是你要有[Color:0,255,0]足够的金钱[Color:255,255,255]哦！" +
                   "想获得更多的金钱，就需要在[Color:0,255,0]奥卡希尔[Color:255,255,255]主管处[Color:0,255,0]做任务。", "2"}, // 75
        {"艾米丽：武器是雇佣兵的专配装备，但你现在不是三等级雇佣兵，总部是无法[Color:0,255,0]配给你武器[Color:255,255,255]的哦！想要提升自己的雇佣兵等级，就得多做总部任务，总部任务可在[Color:0,255,0]杰拉德[Color:255,255,255]主管那获得到。", "2"}, // 76
        {"艾米丽：[Color:0,255,0]道具的制造[Color:255,255,255]或者[Color:0,255,0]武器的改装[Color:255,255,255]，都在我这里进行。但[Color:0,255,0]制造[Color:255,255,255]或[Color:0,255,0]改装[Color:255,255,255]的必须条件是你要满足必须条件哦！", "2"}, // 77
        {"艾米丽：贝尔格雷夫博士啊，他一直在研究[Color:0,255,0]基因复制计划[Color:255,255,255]，很孤僻的一个人，很少和我们说话哦！不过最近听总部说他失踪了。" +
                   "但大家都在流传说好象是和其他博士有些权斗，被挤兑下来，所以才失踪的。", "2"}, // 78
        {"艾米丽：有不明白的地方，可以随时来问我哦！", "2"}, // 79
        {"克里斯：呵呵！好的。", "0"},  //80
        {"奥卡希尔：[Color:0,255,0]克里斯[Color:255,255,255]，杰拉德主管那边有任务。", "1"}, //81
        {"克里斯：好！我马上过来", "0"}, //82
        {"奥卡希尔：不要忘了，如果想要提高自身能力，以后可以在我这里领取一些简单的任务。", "1"}, //83
        {"克里斯：知道啦！", "0"}, //84
        {"克里斯：[Color:0,255,0]艾米丽[Color:255,255,255]，有任务，我得先走了。", "0"}, //85
        {"艾米丽：好的！加油哦！", "2"},  //86

        {"杰拉德：你就是克里斯？", "5"},           // 87
        {"克里斯：是的，杰拉德主管！", "0"},       // 88
        {"杰拉德：现在有一项任务需要拜托你去执行。", "5"},   // 89
        {"克里斯：杰拉德主管太客气了，是什么任务？", "0"},   // 90
        {"杰拉德：从雷达上的显示来看，正在运输燃料到总部的列车上，有[Color:0,255,0]恐怖份子[Color:255,255,255]控制了列车，并且安装了大量的[Color:0,255,0]炸弹[Color:255,255,255]。如果这躺列车返回总部，无疑会将总部炸的粉碎。你需要[Color:0,255,0]立刻夺回火车的控制权利[Color:255,255,255]，并且[Color:0,255,0]将炸弹排除，让[Color:0,255,0]列车安全回总部。", "5"}, // 91
        {"克里斯：怎么会发生这种事情？", "0"},     //92
        {"杰拉德：暂时还不清楚是什么人，准备一下，好了来我这里[Color:0,255,0]领取任务[Color:255,255,255]！", "5"},  // 93
        {"克里斯：放心吧，全交给我。", "0"},     // 94
        {"杰拉德：克里斯！从左边电梯处可以出去。尽快完成任务吧！", "5"},  // 95

        {"艾米丽：[Color:0,255,0]克里斯[Color:255,255,255]！有[Color:0,255,0]新任务[Color:255,255,255]了吗？", "2"},
        {"克里斯：是的！总部的列车上发现了可疑现象，我需要去看看究竟！", "0"},
        {"艾米丽：好的，想要去[Color:0,255,0]目的地[Color:255,255,255]，可以在雷达上左右选择位置哦！自己试试吧。", "2"},
        {"克里斯：好的！", "0"},
        {"[Color:255,255,0]系统提示：请选择带有目的地的标志地点进入。", "-1"},
        {"克里斯（无线电联络）：[Color:0,255,0]杰拉德[Color:255,255,255]主管！听的到么？", "0"},
        {"杰拉德（无线电联络）：什么事情？", "5"},
        {"克里斯（无线电联络）：我已经成功登陆列车。", "0"},
        {"杰拉德（无线电联络）：很好。那么，调查一下究竟吧！", "5"},
        {"克里斯（无线电联络）：好的。", "0"},
        {"克里斯：轻松取胜！", "0"},
        {"克里斯：继续向前调查吧，[Color:0,255,0]炸弹[Color:255,255,255]应该就在附近！", "0"},
        {"克里斯：哦？原来[Color:0,255,0]炸弹[Color:255,255,255]在这里，赶紧拆除它吧！", "0"},

        {"迪夫：哼！是雇佣兵吧！", "7"},
        {"克里斯：你是谁？", "0"},
        {"迪夫：你消息挺灵通，知道我们的计划？", "7"},
        {"克里斯：你们的阴谋休想得逞！", "0"},
        {"迪夫：好吧！那么看是你先死还是我先死。", "7"},
        {"迪夫：可恶！！！！！你已经激怒了我！！！", "7"},
        {"迪夫：我要杀了你！！！！", "7"},
        {"格拉蒂丝：[Color:0,255,0]迪夫[Color:255,255,255]！撤退！！！！", "6"},
        {"迪夫：…………", "7"},
        {"迪夫：我要先宰了这小子！！！", "7"},
        {"格拉蒂丝：这是命令！列车就要进入执政党，就让这家伙和执政党们成为碎片吧，我们走！", "6"},
        {"迪夫：可恶！！！！", "7"},
        {"迪夫：不能死在我的手下，真没有福气！！！！", "7"},
        //迪夫走后
        {"克里斯：…………", "0"},
        {"克里斯：时间已经不多了！需要赶紧拆除[Color:0,255,0]炸弹[Color:255,255,255]！！！", "0"},
        {"克里斯（无线电联络）：[Color:0,255,0]杰拉德[Color:255,255,255]！[Color:0,255,0]炸弹[Color:255,255,255]已经清除，列车安全！", "0"},
        {"杰拉德（无线电联络）：干的漂亮！立刻[Color:0,255,0]返回总部[Color:255,255,255]！", "5"},
        {"克里斯（无线电联络）：是！", "0"},
        {"杰拉德：这次的表现不错！总部已经安全了。", "5"},
        {"克里斯：还有？", "0"},
        {"杰拉德：呵呵！恭喜你，总部提升你为三等级雇佣兵！", "5"},
        {"克里斯：哈哈！终于成为三等级雇佣兵啦！", "0"},
        {"杰拉德：这是总部配给你的[Color:0,255,0]雇佣兵速射枪[Color:255,255,255]。", "5"},
        {"杰拉德：想要使用它，就在背包中选择速射枪[Color:0,255,0]装备[Color:255,255,255]它。[Color:0,255,0]子弹[Color:255,255,255]可以在[Color:0,255,0]珍妮[Color:255,255,255]那里进行配备。[Color:0,255,0]装备[Color:255,255,255]之后，可[Color:0,255,0]按0键[Color:255,255,255]进行[Color:0,255,0]武器[Color:255,255,255]的[Color:0,255,0]使用[Color:255,255,255]。", "5"},
        {"克里斯：十分感谢！！！！", "0"},

        {"杰拉德：现在已经掌握了大量的证据，经过分析，确认[Color:0,255,0]贝尔格雷夫[Color:255,255,255]私自携带基因复制计划逃走。" +
                   "现在需要把他找出来，拿回基因复制计划的机密文件。", "5"},
        {"克里斯：果然是他！！！", "0"},
        {"杰拉德：没错。目前我们所掌握的情况，发现在北面的秘密基地里，可能就是[Color:0,255,0]贝尔格雷夫[Color:255,255,255]的藏身之地，" +
                   "现在需要你前去调查一下。", "5"},
        {"杰拉德：快去准备准备，好了来这里找我。", "5"},
        {"克里斯：是！！！", "0"},
        {"杰拉德：因为目前旧工厂里的情况不是很清楚，所以这次行动你需要小心对待！", "5"},
        {"克里斯：放心吧！如果让我见到他，一定将他带回来。", "0"},
        {"克里斯：还有[Color:0,255,0]基因复制计划[Color:255,255,255]，也一起带回来。", "0"},
        {"杰拉德：呵呵！不愧是三等级雇佣兵啊，很自信嘛！", "5"},
        {"艾米丽：克里斯！需要[Color:0,255,0]制造物品[Color:255,255,255]或者[Color:0,255,0]改装武器[Color:255,255,255]，可以到我这里看看哦！", "2"},
        {"克里斯：好的！", "0"},
        {"克里斯：应该就是这里了！", "0"},
        {"克里斯：好吧！进去看看。", "0"},
        {"贝尔格雷夫：恩？雇佣兵？", "4"},
        {"克里斯：你是[Color:0,255,0]贝尔格雷夫[Color:255,255,255]？", "0"},
        {"贝尔格雷夫：看来你是执政党的走狗吧！想要来抓我？哈哈哈！！！", "4"},
        {"克里斯：你背弃总部，携带[Color:0,255,0]基因复制计划[Color:255,255,255]逃走。现在总部军队已经将这里包围，你跑不了的。快和我回去！", "0"},
        {"贝尔格雷夫：哦？军队？哈哈哈，恐怕就只是你一个人吧。", "4"},
        {"克里斯：………", "0"},
        {"贝尔格雷夫：哼！可恶的执政党，我花了多年的心血研究这个计划，最后却想将我抛弃出去。", "4"},
        {"贝尔格雷夫：既然执政党如此对我，那也就别怪我无情！我要建立起强大的军队，进行我的复仇计划！！！", "4"},
        {"克里斯：你这样做是在走向死亡，总部是绝对不会放过你的！", "0"},
        {"贝尔格雷夫：既然不会放过我，那么，就来吧！", "4"},
        {"克里斯：可恶！！！今天我一定要把你带回去！", "0"},
        {"贝尔格雷夫：你的梦做的还真不小。好吧，想要来抓我，就看看你有什么本事吧！", "4"},
        {"克里斯：啊？这是？", "0"},
        {"贝尔格雷夫：[Color:0,255,0]拉鲁夫[Color:255,255,255]，撕碎一切阻挡我复仇的人！", "4"},
        {"拉鲁夫：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]大人，您放心走吧，这里交给我了。", "3"},
        {"克里斯：啊？", "0"},
        {"贝尔格雷夫：[Color:0,255,0]拉鲁夫[Color:255,255,255]，好好享受吧！哈哈哈！", "4"},
        {"拉鲁夫：啊！！！！！[Color:0,255,0]贝尔格雷夫[Color:255,255,255]大人`````", "3"},
        {"克里斯：糟糕，让[Color:0,255,0]贝尔格雷夫[Color:255,255,255]跑了！！！", "0"},
        {"克里斯：算了，先回总部再说。", "0"},
        {"杰拉德：看来他已经决心要开战了！", "5"},
        {"奥卡希尔：[Color:0,255,0]杰拉德[Color:255,255,255]主管！不好了！", "1"},
        {"杰拉德：什么事？", "5"},
        {"奥卡希尔：北面区域出现了[Color:0,255,0]复制人[Color:255,255,255]，现在是一片慌乱！", "1"},
        {"杰拉德：什么？？？？？", "5"},
        {"克里斯：啊？[Color:0,255,0]贝尔格雷夫[Color:255,255,255]他````", "0"},
        {"杰拉德：看来这场不是战争的战争已经要开始了。", "5"},
        {"艾米丽：[Color:0,255,0]杰拉德[Color:255,255,255]主管，南面区域也发生了骚动，看来也有不少的[Color:0,255,0]复制人[Color:255,255,255]在那里作乱！", "2"},
        {"奥卡希尔：[Color:0,255,0]杰拉德[Color:255,255,255]主管，您看如何应对！", "1"},
        {"杰拉德：………", "5"},
        {"杰拉德：[Color:0,255,0]奥卡希尔[Color:255,255,255]，你去阻止北面区域的进攻，不要让事态恶化。", "5"},
        {"奥卡希尔：是！", "1"},
        {"杰拉德：[Color:0,255,0]克里斯[Color:255,255,255]，这次任务十分艰巨，需要你去南面区域阻止[Color:0,255,0]复制人[Color:255,255,255]进攻。不要让事态恶化。", "5"},
        {"克里斯：是！", "0"},
        {"杰拉德：准备一下，来这里找我。", "5"},
        {"克里斯：到处都是[Color:0,255,0]复制人[Color:255,255,255]！！！！", "0"},
        {"杰拉德（无线电联络）：[Color:0,255,0]克里斯[Color:255,255,255]！快点阻止[Color:0,255,0]复制人[Color:255,255,255]的大规模破坏！干掉[Color:0,255,0]20个复制人吧[Color:255,255,255]！" , "5"},
        {"克里斯（无线电联络）：是！交给我了！", "0"},
        {"克里斯（无线电联络）：报告总部！任务已完成。[Color:0,255,0]复制人[Color:255,255,255]已经全面撤退！", "0"},
        {"杰拉德（无线电联络）：很好，立刻回总部。", "5"},
        {"杰拉德：幸好有你在啊，[Color:0,255,0]克里斯[Color:255,255,255]。", "5"},
        {"艾米丽：报告杰拉德主管，目前发现一个可疑现象。", "2"},
        {"杰拉德：什么现象？", "5"},
        {"艾米丽：前次[Color:0,255,0]复制人[Color:255,255,255]的撤退，并不是我们所击退的。根据情况来看，撤退好象是他们接到的命令。目前大批的[Color:0,255,0]复制人[Color:255,255,255]都聚集在西边的[Color:0,255,0]仓库[Color:255,255,255]中，不知道这么一大批[Color:0,255,0]复制人[Color:255,255,255]聚集在那里想要做什么。", "2"},
        {"杰拉德：哦？竟然有这种事情？", "5"},
        {"克里斯：[Color:0,255,0]杰拉德[Color:255,255,255]主管，让我去查探一下吧。或许会有什么发现。", "0"},
        {"杰拉德：好吧，行动还需要小心一些。准备好了，就来找我。", "5"},
        {"克里斯：是！", "0"},
        //遇迪夫前的过渡
        {"克里斯：很安静啊！", "0"},
        {"克里斯：先看看周围情况吧！", "0"},
        {"克里斯：啊？", "0"},
        {"迪夫：哦？来看看啊，是谁来了。哈哈哈！", "7"},
        {"克里斯：又是你这家伙。", "0"},
        {"迪夫：我没去找你，你现在却送上门来！！！", "7"},
        {"克里斯：可恶！！你将[Color:0,255,0]复制人[Color:255,255,255]聚集在这里到底有什么目的？", "0"},
        {"迪夫：哼！这是[Color:0,255,0]贝尔格雷夫[Color:255,255,255]大人的周密计划。马上执政党将会看到我们的厉害！", "7"},
        {"克里斯：你们有什么阴谋！", "0"},
        {"迪夫：哼！上次算你走运，这次就让我送你一程吧！接招！！！", "7"},
        {"迪夫：啊``````[Color:0,255,0]贝尔```格雷```夫[Color:255,255,255]``大人````", "7"},
        {"克里斯：快说！！你们有什么阴谋！！！", "0"},
        {"迪夫：啊````啊```", "7"},
        {"克里斯：…………", "0"},
        {"克里斯：该死！还是快点回去报告[Color:0,255,0]杰拉德[Color:255,255,255]主管吧！", "0"},
        {"杰拉德：因为你的勇敢，现在总部正式提升你为[Color:0,255,0]二等级雇佣兵[Color:255,255,255]。", "5"},
        {"克里斯：恩，谢谢[Color:0,255,0]杰拉德[Color:255,255,255]主管。", "0"},
        {"杰拉德：到底是什么阴谋？", "5"},
        {"克里斯：…………", "0"},
        {"杰拉德：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]究竟想干什么！", "5"},
        {"艾米丽：不好了，[Color:0,255,0]杰拉德[Color:255,255,255]主管！！！！", "2"},
        {"杰拉德：什么事？", "5"},
        {"艾米丽：看来[Color:0,255,0]贝尔格雷夫[Color:255,255,255]的计划已经很明显的表现出来了。[Color:0,255,0]复制人[Color:255,255,255]被聚集在仓库中，原来是在进行[Color:0,255,0]转化[Color:255,255,255]。", "2"},
        {"克里斯：[Color:0,255,0]转化[Color:255,255,255]？", "0"},
        {"艾米丽：[Color:0,255,0]基因复制计划[Color:255,255,255]已经被[Color:0,255,0]贝尔格雷夫[Color:255,255,255]进行了升级，也就是[Color:0,255,0]基因突变计划[Color:255,255,255]。他将[Color:0,255,0]复制人[Color:255,255,255]全部[Color:0,255,0]转化[Color:255,255,255]为[Color:0,255,0]基因突变者[Color:255,255,255]，被[Color:0,255,0]转化[Color:255,255,255]的战士将会有很强的战斗力，十分可怕！这将对总部是一种威胁。", "2"},
        {"杰拉德：………", "5"},
        {"克里斯：[Color:0,255,0]基因突变计划[Color:255,255,255]````", "0"},
        {"艾米丽：现在需要尽快[Color:0,255,0]摧毁基因突变的主脑[Color:255,255,255]，这样以来，我们就可以摧毁所有的[Color:0,255,0]基因突变者[Color:255,255,255]，否则的话，损失将会是巨大的，威胁也是巨大的。赶紧下令吧！[Color:0,255,0]杰拉德[Color:255,255,255]主管。", "2"},
        {"杰拉德：[Color:0,255,0]研究所[Color:255,255,255]一定会有严密的把守````````", "5"},
        {"艾米丽：是的，守卫非常的严密，需要立刻动用军队，大规模进行战斗。", "2"},
        {"杰拉德：好吧！军队可从正面进行进攻。[Color:0,255,0]克里斯[Color:255,255,255]！你趁双方交战时，趁乱混到[Color:0,255,0]研究所[Color:255,255,255]去。找出[Color:0,255,0]基因突变[Color:255,255,255]的[Color:0,255,0]主脑系统[Color:255,255,255]，破坏掉它！", "5"},
        {"克里斯：是！交给我吧，一定完成任务。", "0"},
        {"杰拉德：这次的任务对我们来说非常的重要，就看你的了，[Color:0,255,0]克里斯[Color:255,255,255]！", "5"},
        {"克里斯：是！", "0"},
        {"杰拉德：准备一下，好了来这里找我吧！", "5"},

        {"克里斯（无线电联络）：报告总部！我已经潜入到[Color:0,255,0]研究所[Color:255,255,255]中。", "0"},
        {"杰拉德（无线电联络）：很好！听着，[Color:0,255,0]克里斯[Color:255,255,255]！你只有10分钟的时间，你需要在这10分钟内找到[Color:0,255,0]基因突变[Color:255,255,255]的[Color:0,255,0]主脑[Color:255,255,255]，并且[Color:0,255,0]摧毁[Color:255,255,255]掉它！10分钟后，" +
                   "[Color:0,255,0]研究所[Color:255,255,255]的大门将会关闭！！！快点行动吧！", "5"},
        {"克里斯（无线电联络）：是！一定完成任务。", "0"},

        {"克里斯：终于找到你了！！！！进行[Color:0,255,0]摧毁[Color:255,255,255]吧！", "0"},
        {"克里斯（无线电联络）：[Color:0,255,0]杰拉德[Color:255,255,255]主管！[Color:0,255,0]基因突变[Color:255,255,255]的[Color:0,255,0]主脑[Color:255,255,255]已经[Color:0,255,0]摧毁[Color:255,255,255]！", "0"},
        {"杰拉德（无线电联络）：太好了！！！！所有的[Color:0,255,0]基因突变者[Color:255,255,255]都已经停止了运作。[Color:0,255,0]克里斯[Color:255,255,255]！你的时间不多了，快点回来吧，大门马上要关了。", "5"},
        {"克里斯（无线电联络）：是！", "0"},
        {"杰拉德：[Color:0,255,0]克里斯[Color:255,255,255]，这次任务你完成的十分出色！", "5"},
        {"克里斯：这一次真是好险啊，再慢一点也许你就见不到我了！", "0"},
        {"杰拉德：现在[Color:0,255,0]贝尔格雷夫[Color:255,255,255]的计划已经被摧毁，目前正是彻底打击[Color:0,255,0]反叛军[Color:255,255,255]的时候了。", "5"},
        {"艾米丽：[Color:0,255,0]杰拉德[Color:255,255,255]主管！我已经追踪到[Color:0,255,0]贝尔格雷夫[Color:255,255,255]的位置！他们目前乘坐列车想要逃跑！！！", "2"},
        {"杰拉德：干的很好！知道了他的位置就好办了！[Color:0,255,0]克里斯[Color:255,255,255]，这次由你亲自把他带回来吧。", "5"},
        {"克里斯：是！请等我的好消息吧！", "0"},
        {"杰拉德：很好！准备好了就来我这里吧！", "5"},
        {"克里斯：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]，我来了！这次绝对不会让你跑掉！", "0"},
        {"克里斯：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]！", "0"},
        {"贝尔格雷夫：又是你？哼！讨人厌的雇佣兵。", "4"},
        {"克里斯：你的计划已经破灭，现在回头还来得及，跟我回去吧！", "0"},
        {"贝尔格雷夫：不，你错了。", "4"},
        {"贝尔格雷夫：真正的较量还并没有开始，我的复仇计划绝不会失败！！！！", "4"},
        {"格拉蒂丝：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]大人，让我来阻止他，您先走吧！", "6"},
        {"贝尔格雷夫：很好！[Color:0,255,0]格拉蒂丝[Color:255,255,255]，你代表着我[Color:0,255,0]贝尔格雷夫[Color:255,255,255]至高无上的荣誉，消灭他！", "4"},
        {"格拉蒂丝：雇佣兵，让你见识一下我的厉害！", "6"},
        {"克里斯：可恶！！！！看来想抓住[Color:0,255,0]贝尔格雷夫[Color:255,255,255]实在是不容易的事情！", "0"},
        {"格拉蒂丝：还等什么，让我看看你的实力！", "6"},
        {"克里斯：来吧！！！！", "0"},
        {"格拉蒂丝：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]大人`````", "6"},
        {"克里斯：糟糕！又让他跑掉了！！！！", "0"},
        {"克里斯：还是先回总部吧！", "0"},
        {"杰拉德：这次侥幸让他逃脱。", "5"},
        {"克里斯：………", "0"},
        {"克里斯：是我的失职````", "0"},
        {"杰拉德：不，[Color:0,255,0]克里斯[Color:255,255,255]，你已经完成了你该做的事情。总部现在提升你为一等级雇佣兵。", "5"},
        {"克里斯：这````", "0"},
        {"克里斯：感谢总部！我会继续努力的。", "0"},
        {"杰拉德：这次虽然让他跑了，不过我相信他暂时也不会对总部有很大的威胁。", "5"},
        {"奥卡希尔：[Color:0,255,0]杰拉德[Color:255,255,255]主管！", "1"},
        {"杰拉德：[Color:0,255,0]奥卡希尔[Color:255,255,255]！有什么事吗？", "5"},
        {"奥卡希尔：发现了[Color:0,255,0]贝尔格雷夫[Color:255,255,255]，在空间站那里。", "1"},
        {"克里斯：[Color:0,255,0]杰拉德[Color:255,255,255]主管！再让我去面对[Color:0,255,0]贝尔格雷夫[Color:255,255,255]一次吧！", "0"},
        {"克里斯：已经让他从我手中跑掉了两次，这次绝不会再让他跑掉了！请相信我！", "0"},
        {"杰拉德：………", "5"},
        {"奥卡希尔：[Color:0,255,0]杰拉德[Color:255,255,255]主管！", "1"},
        {"杰拉德：好吧！[Color:0,255,0]克里斯[Color:255,255,255]，这次见到他，不要再手软！让一切都快点结束吧！", "5"},
        {"克里斯：是！[Color:0,255,0]杰拉德[Color:255,255,255]主管！", "0"},
        {"杰拉德：最后的决战将要来临，做足充分的准备，来这里找我吧！", "5"},

        {"克里斯：[Color:0,255,0]贝尔格雷夫[Color:255,255,255]！你已经无路可逃，让一切事情在这里做个了断吧！", "0"},
        {"贝尔格雷夫：哼！可怜的雇佣兵，很快就让你看到世界上最强大的战士！！", "4"},
        {"克里斯：？！", "0"},
        {"克里斯：啊？怪物！！！！", "0"},
        {"贝尔格雷夫：咳````咳````", "4"},
        {"贝尔格雷夫：没想到G型突变实验如此的强大，让我浑身充满了愤怒与力量！！！", "4"},
        {"克里斯：………", "0"},
        {"贝尔格雷夫：雇佣兵！我就拿你来祭奠我这次复仇计划的开始吧！！！！", "4"},
        {"克里斯：来吧！！！！！！", "0"},
        {"贝尔格雷夫：怎````怎么可能！！！！我的实验！！我伟大的计划！！！！", "4"},
        {"克里斯：贝尔格雷夫！让这一切都结束掉吧！！！！", "0"},
        {"贝尔格雷夫：哇！！！！！", "4"},
    };

    /*
     * The constructor fills the slot defaults and then builds the sprites, and reset rebuilds the
     * same sprites and restores the array fields. The two effect sprites run on a short
     * countdown: setEffectActive arms it and drawEffects spends it one frame per call.
     */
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
     * message to report whether the item went into the bag or the warehouse.
     */
    public final void buyItem(int itemId, int count)//购买物品
    {
        // Item ids are keys built from their decimal text, so an id missing from itemTable gives
        // null and fails later at item.name.
        Item item = (Item) itemTable.get(Integer.valueOf("" + itemId));
        int addedSlot = player.addItem(item, count);//添加物品
        keepTip = true;
        setCursor(addedSlot);
        int slotIndex = 0;
        boolean entered = false;
        // Each grid index is tried from 0 upward. If the grid for area 1 were 3 by 4, indexes
        // 0..11 would be tried, and reaching 12 ends the loop with the warehouse message.
        while (!placeItem(slotIndex, count)) {
            slotIndex++;
            // The area is used 1-based here, so an area of 0 would index outside gridSizes.
            if (slotIndex < gridSizes[player.area - 1][0] * gridSizes[player.area - 1][1]) {
                continue;
            }
            entered = true;
            // Areas 1 and 2 tell the player to upgrade the bag, and higher areas tell them to
            // clear it.
            if (player.area < 3) {
                message = "购买<<" + item.name + ">>成功,背包已满，已放入仓库,请升级背包！";
            } else {
                message = "购买<<" + item.name + ">>成功,背包已满，已放入仓库,请清理背包！";
            }
            break;
        }
        // This is only reached when placeItem succeeded before the grid ran out.
        if (!entered) {
            message = "购买<<" + item.name + ">>成功,已放入背包！";
        }
    }

    /**
     * Replaces the player with a fresh GameState, so any state in the old player is dropped. The
     * hero sprite is placed at the new state's screenX and screenY values.
     */
    private void initSprites() {//初始化精灵
        player = new GameState();
        player.sprite = new Animation("/sprite/zhujiao.sprite", "/sprite/zhujiao.png");
        player.sprite.setActive(true);
        player.sprite.setPosition(player.screenX, player.screenY);
        heroSprite = new Animation("/sprite/jiaosexinxi.sprite", "/sprite/jiaosexinxi.png");
        heroSprite.setActive(true);
        effectSprites = new Animation[2];
        effectSprites[0] = new Animation("/sprite/chentu.sprite", "/sprite/chentu.png");
        effectSprites[0].setActive(true);
        // The second effect is built from the first and given transform 2, so the pair draws on
        // either side of the hero.
        effectSprites[1] = new Animation(effectSprites[0]);
        effectSprites[1].setFacing(2);
        effectSprites[1].setActive(true);
    }

    /**
     * Turning the effect on gives four drawn frames, starting both sprites from frame 0. Turning
     * it off leaves a single pass, during which only the player's facing decides what is drawn.
     */
    public final void setEffectActive(boolean active)//设置激活状态
    {
        effectTimer = 4;
        effectActive = active;
        if (active) {
            effectSprites[0].setFrame(0);
            effectSprites[1].setFrame(0);
            return;
        }
        effectTimer = 1;
    }

    public final void drawEffects(Graphics graphics)//绘制特效
    {
        // Nothing is drawn once the countdown reaches 0, whatever the player's facing.
        if (effectTimer > 0) {
            effectTimer--;
            if (player.facing == 2 || effectActive) {
                // Drawn 17 pixels to the right of the hero facing 2, or on both sides while the
                // effect is active.
                effectSprites[1].draw(graphics, player.sprite.getX() + 17, player.sprite.getY() - 2);
                effectSprites[1].update();
            }
            if (player.facing == 3 || effectActive) {
                effectSprites[0].draw(graphics, player.sprite.getX() - 17, player.sprite.getY() - 2);
                effectSprites[0].update();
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
        keepTextLines = false;
        quickMenuOpen = false;
        dialogActive = false;
        tabIndex = 0;
        currentStep = 0;
        textLines = null;
        messageList = null;
        initSprites();
        upgradeGrid(true);
        skillUnlocked = new int[]{1, 1, 0, 0, 0};
        skillSlots = new int[]{-1, -1, -1};
        skillCosts = new int[]{20, 25, 30, 35, 40};
        quickKinds = new int[]{-1, -1};
        quickSlots = new int[]{-1, -1};
    }

    public static void drawDialog(Graphics graphics, String text) {//绘制对话框
        graphics.setColor(0);
        // Uses a fixed 100 by 80 box at (70,120) that does not scale with the font: black fill,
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
     * Flips infoPage between 0 and 1, and any other value becomes 1.
     */
    public final void toggleTab(){
        if (infoPage == 1) {
            infoPage = 0;
        } else {
            infoPage = 1;
        }
    }

    /*
     * Runs the inventory screen: a bag grid that holds placed items, a storage list of entries waiting
     * to go into it, and the cursor logic for both. Bag items live in three parallel vectors on the
     * player state (items, counts, itemSlots), with itemSlots holding each item's top-left cell index
     * as a string, and grid marks the cells they occupy. The draw methods are called once per frame
     * and also advance the slide, arrow and bob animations. Input arrives through the move methods and
     * confirm, which switch between browsing items, an action menu, a quick-slot picker and placement
     * mode, and placeItem moves an entry from the storage list into the bag.
     */
    // ── bag upgrade ───────────────────────────────────────────────────
    public final void upgradeGrid(boolean reset) {
        // With reset true, builds an empty grid at the current area's size without changing the
        // level; otherwise raises player.area by one, up to 3, copies the old grid into the
        // top-left of the larger one and rewrites each stored slot index for the new row width. A
        // non-reset call at area 3 does nothing.
        if (reset) {
            grid = new int[gridSizes[player.area - 1][0]][gridSizes[player.area - 1][1]];
        } else if (player.area < 3) {
            // Keeps the previous row width, needed to decode the old slot indices after area has
            // been raised.
            int oldLevel = player.area;
            player.area++;
            int[][] prev = grid;
            grid = new int[gridSizes[player.area - 1][0]][gridSizes[player.area - 1][1]];
            // The old grid is smaller in both dimensions, so every old cell keeps its row and
            // column.
            for (int i = 0; i < prev.length; i++) {
                for (int j = 0; j < prev[0].length; j++) {
                    grid[i][j] = prev[i][j];
                }
            }
            // re-map stored cell indices to the wider grid
            for (int i = 0; i < player.itemSlots.size(); i++) {
                int cell = Integer.parseInt("" + player.itemSlots.elementAt(i));
                // Cells in row 0 keep their index; other rows are decoded with the old width and
                // encoded with the new one. Going from 4 to 5 columns, cell 6 is row 1, column 2
                // and becomes 1 * 5 + 2 = 7.
                if ((cell / gridSizes[oldLevel - 1][1]) > 0) {
                    player.itemSlots.setElementAt("" + ((cell / gridSizes[oldLevel - 1][1]) * gridSizes[player.area - 1][1] + (cell % gridSizes[oldLevel - 1][1])), i);
                }
            }
            keepTip = true;
            message = "背包等级提升！";
        }
    }

    // ── bag panel ─────────────────────────────────────────────────────
    public final void drawBagPanel(Graphics g, int mode, boolean show) {
        if (boxImages == null) {
            loadBoxImages();
        }
        drawBanner(g, show, 5, 3, -1);
        drawSlide(g, 18 - slideOffset, 51, 57, 1);
        drawSlide(g, 18 - slideOffset, 66, 57, 1);
        drawSlide(g, 222 + slideOffset, 51, 56, 2);
        drawSlide(g, 222 + slideOffset, 66, 56, 2);
        for (int i = 0; i < 2; i++) {
            // The lower side pieces get 13 pixels shorter per area level, leaving room for the
            // larger grid.
            drawSlide(g, 18 - slideOffset - bagShift, 121 + i * 60, 45 - 13 * (player.area - 1), 1);
            drawSlide(g, 18 - slideOffset - bagShift, 136 + i * 60, 45 - 13 * (player.area - 1), 1);
            drawSlide(g, 222 + slideOffset + bagShift, 121 + i * 60, 45 - 13 * (player.area - 1), 2);
            drawSlide(g, 222 + slideOffset + bagShift, 136 + i * 60, 45 - 13 * (player.area - 1), 2);
        }
        g.drawImage(boxImages[11], 120, 45 - slideOffset, 17);
        g.drawImage(boxImages[0], 120, 52 - slideOffset, 17);
        // firstAction set here is what confirm and the menu navigation add to menuIndex, so the
        // actions offered follow the mode of the last frame drawn.
        if (mode == 0) {
            gridTop = 110;
            firstAction = 0;
            g.drawImage(boxImages[12], 120 + animFrames[(animStep + 4) % animFrames.length], gridTop - 19, 17);
        } else {
            firstAction = 1;
            gridTop = 100;
        }
        drawAnimatedSprite(g, 120, 277);
        // Clips to the 190-pixel central band, so the grid and items are cut off at the side
        // pieces while they slide.
        g.setClip(25, 0, 190, 320);
        // The grid's y is gridTop minus three times slideOffset, so it travels 180 pixels while
        // the side pieces travel 60.
        drawGrid(g, 0, gridTop - slideOffset * 3, gridSizes[player.area - 1][0], gridSizes[player.area - 1][1], bagShift);
        g.setClip(25, 0, 190, 320);
        drawFrame(g, 0, gridTop - slideOffset * 3, gridSizes[player.area - 1][1] * cellSize, gridSizes[player.area - 1][0] * cellSize, bagShift);
        // The offset is stepped after the grid has been drawn, so the change shows on the next
        // frame.
        if (show) {
            if (slideOffset > 0) {
                slideOffset -= 20;
            }
        } else if (slideOffset < 60) {
            slideOffset += 20;
        }
        Graphics g2 = g;
        Stage shop = this;
        // Items are drawn in list order, the selected one's highlight from drawBlocks just before
        // its image. x = (240 - columns * 25) / 2 + 25 * (cell % columns) plus bagShift and the
        // item's iconOffsets entry: in a 4-wide bag cell 6 gives 70 + 50 = 120, and y adds 25 *
        // (cell / columns).
        for (int i = 0; i < shop.player.items.size(); i++) {
            if (shop.cursorIndex == i && !shop.placing) {
                shop.drawBlocks(shop.player.items, shop.player.itemSlots, g2, i);
            }
            g2.drawImage(shop.itemIcons[((Item) shop.player.items.elementAt(i)).icon], (240 - shop.gridSizes[shop.player.area - 1][0] * shop.cellSize) / 2 + shop.cellSize * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) % shop.gridSizes[shop.player.area - 1][0]) + shop.bagShift + shop.iconOffsets[((Item) shop.player.items.elementAt(i)).id][0], shop.gridTop - shop.slideOffset * 3 + shop.cellSize * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) / shop.gridSizes[shop.player.area - 1][0]) + shop.iconOffsets[((Item) shop.player.items.elementAt(i)).id][1], 20);
            // The count is drawn at the image's bottom-right corner, 10 pixels in from its width
            // and height.
            shop.drawCount(g2, Integer.parseInt("" + shop.player.counts.elementAt(i)), (240 - shop.gridSizes[shop.player.area - 1][0] * shop.cellSize) / 2 + shop.cellSize * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) % shop.gridSizes[shop.player.area - 1][0]) + shop.bagShift + shop.iconOffsets[((Item) shop.player.items.elementAt(i)).id][0] + shop.itemIcons[((Item) shop.player.items.elementAt(i)).icon].getWidth() - 10, shop.gridTop - shop.slideOffset * 3 + shop.cellSize * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) / shop.gridSizes[shop.player.area - 1][0]) + shop.iconOffsets[((Item) shop.player.items.elementAt(i)).id][1] + shop.itemIcons[((Item) shop.player.items.elementAt(i)).icon].getHeight() - 10);
        }
        // item being placed follows the target cell
        if (shop.placing) {
            // While placing, the footprint and image come from the storage entry at storageCursor and
            // follow currentCell instead of a stored slot.
            shop.drawBlocks(shop.player.storedItems, null, g2, shop.storageCursor);
            g2.drawImage(shop.itemIcons[((Item) shop.player.storedItems.elementAt(shop.storageCursor)).icon], (240 - shop.gridSizes[shop.player.area - 1][0] * shop.cellSize) / 2 + shop.cellSize * (shop.currentCell % shop.gridSizes[shop.player.area - 1][0]) + shop.bagShift + shop.iconOffsets[((Item) shop.player.storedItems.elementAt(shop.storageCursor)).id][0], shop.gridTop - shop.slideOffset * 3 + shop.cellSize * (shop.currentCell / shop.gridSizes[shop.player.area - 1][0]) + shop.iconOffsets[((Item) shop.player.storedItems.elementAt(shop.storageCursor)).id][1], 20);
        }
        if (menuOpen) {
            // Loaded once, on the first frame with the menu open; on failure the printed trace is
            // the only report and the array keeps null entries.
            if (menuImages == null) {
                try {
                    menuImages = new Image[5];
                    menuImages[0] = Image.createImage("/box/fangru.png");
                    menuImages[3] = Image.createImage("/box/yidong.png");
                    menuImages[2] = Image.createImage("/box/zhuangbei.png");
                    menuImages[1] = Image.createImage("/box/shiyong.png");
                    menuImages[4] = Image.createImage("/box/quxiao.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            g.setColor(31, 25, 42);
            // With firstAction 1 only four rows are drawn, using images 1 to 4, so row i always
            // shows the action confirm runs for menuIndex i.
            for (int i = 0; i < menuImages.length - firstAction; i++) {
                g.fillRect(85, 120 + i * 25, 75, 18);
                drawFrame(g, 0, 120 + i * 25, 70, 16, 0);
                // Only the highlighted row gets arrows, and arrowFrame only advances while they
                // are drawn, cycling 0 to 7 so the arrows pulse 0, 1 or 2 pixels outward.
                if (menuIndex == i) {
                    g.drawImage(icons[17], 90 - arrowOffsets[arrowFrame], 120 + i * 25 + 3, 17);
                    g.drawImage(icons[16], 150 + arrowOffsets[arrowFrame], 120 + i * 25 + 3, 17);
                    if (arrowFrame < arrowOffsets.length - 1) {
                        arrowFrame++;
                    } else {
                        arrowFrame = 0;
                    }
                }
                g.drawImage(menuImages[i + firstAction], 120, 120 + i * 25 + 3, 17);
            }
        }
        // The clip goes back to the full 240x320 screen, since the description and picker lie
        // outside the central band.
        g.setClip(0, 0, 240, 320);
        // Skips the description when the bag is empty or cursorIndex points past the last item.
        if (player.items.size() > 0 && cursorIndex < player.items.size()) {
            drawScrollingText(g, ((Item) player.items.elementAt(cursorIndex)).name + ":" + ((Item) player.items.elementAt(cursorIndex)).description, 58, 318, 116);
        }
        // quick slot picker
        if (quickMode == 1) {
            // Picker with two slot boxes at x 90 and 114; the selectorSprite animates
            // on the box under quickCursor, and each filled slot shows the slotIcons image picked
            // by its quickSlots value.
            g.drawImage(icons[13], 90, 90, 20);
            if (quickCursor == 0) {
                selectorSprite.draw(g, 102, 102);
                selectorSprite.update();
            }
            if (quickSlots[0] >= 0) {
                g.drawImage(slotIcons[quickSlots[0]], 94, 94, 20);
            }
            g.drawImage(icons[1], 105, 104, 20);
            g.drawImage(icons[13], 114, 90, 20);
            if (quickCursor == 1) {
                selectorSprite.draw(g, 126, 102);
                selectorSprite.update();
            }
            if (quickSlots[1] >= 0) {
                g.drawImage(slotIcons[quickSlots[1]], 118, 94, 20);
            }
            g.drawImage(icons[3], 129, 104, 20);
        }
    }

    // ── storage panel ─────────────────────────────────────────────────
    public final void drawStoragePanel(Graphics g, boolean show) {
        if (boxImages == null) {
            loadBoxImages();
        }
        drawBanner(g, show, 5, 3, -1);
        gridTop = 110;
        drawSlide(g, 18 - slideOffset, 51, 57, 1);
        drawSlide(g, 18 - slideOffset, 66, 57, 1);
        drawSlide(g, 222 + slideOffset, 51, 56, 2);
        drawSlide(g, 222 + slideOffset, 66, 56, 2);
        for (int i = 0; i < 2; i++) {
            drawSlide(g, 18 - slideOffset + storageShift, 121 + i * 100, 42, 1);
            drawSlide(g, 18 - slideOffset + storageShift, 136 + i * 100, 42, 1);
            drawSlide(g, 222 + slideOffset - storageShift, 121 + i * 100, 42, 2);
            drawSlide(g, 222 + slideOffset - storageShift, 136 + i * 100, 42, 2);
        }
        g.drawImage(buttonImages[10], 120, 45 - slideOffset, 17);
        g.drawImage(boxImages[1], 120, 52 - slideOffset, 17);
        g.drawImage(boxImages[12], 120 + animFrames[(animStep + 4) % animFrames.length], gridTop - 19, 17);
        drawAnimatedSprite(g, 120, 277);
        drawLeftNumber(g, 124, 72 - slideOffset, player.storedItems.size());
        drawRightNumber(g, 117, 72 - slideOffset, storageCursor + 1);
        g.drawImage(icons[10], 117, 72 - slideOffset, 20);
        g.setColor(0xffffff);
        g.setClip(25, 0, 190, 320);
        // Draws rows scrollTop to scrollTop + 5; rows past the end of storedItems still get empty
        // cells, so the box keeps its height.
        for (int i = scrollTop; i < scrollTop + viewSize[0]; i++) {
            for (int j = 0; j < viewSize[1]; j++) {
                g.drawImage(boxImages[8], (240 - viewSize[1] * rowHeight) / 2 + rowHeight * j + storageShift, gridTop - slideOffset * 3 + rowHeight * (i - scrollTop), 20);
                g.drawLine((240 - viewSize[1] * rowHeight) / 2 - 3 + rowHeight * j + storageShift, gridTop - slideOffset * 3 + rowHeight * (i - scrollTop), (240 - viewSize[1] * rowHeight) / 2 + rowHeight * j + rowHeight + storageShift + 6, gridTop - slideOffset * 3 + rowHeight * (i - scrollTop));
            }
            if (player.storedItems.size() > i) {
                g.drawImage(nameImages[((Item) player.storedItems.elementAt(i)).icon], 69 + storageShift, gridTop - slideOffset * 3 + rowHeight * (i - scrollTop) + 5, 20);
                // The remaining quantity comes from storedCounts at the same index and is drawn 1
                // pixel right of the icon.
                drawCount(g, Integer.parseInt(player.storedCounts.elementAt(i) + ""), 70 + storageShift + nameImages[((Item) player.storedItems.elementAt(i)).icon].getWidth(), gridTop - slideOffset * 3 + rowHeight * (i - scrollTop) + 7);
            }
        }
        drawFrame(g, 0, gridTop - slideOffset * 3, viewSize[1] * rowHeight + 6, viewSize[0] * rowHeight, storageShift);
        // The cursor sits 49 pixels into row storageCursor - scrollTop, so it only lands on the list
        // while storageCursor is among the six visible rows.
        cursorSprite.draw(g, (240 - viewSize[1] * rowHeight) / 2 + storageShift + 49, gridTop + 13 - slideOffset * 3 + rowHeight * (storageCursor - scrollTop));
        cursorSprite.update();
        if (show) {
            if (slideOffset > 0) {
                slideOffset -= 20;
            }
        } else if (slideOffset < 60) {
            slideOffset += 20;
        }
        g.setClip(0, 0, 240, 320);
        // storageCursor is read only when storedItems is not empty.
        if (player.storedItems.size() > 0) {
            drawScrollingText(g, ((Item) player.storedItems.elementAt(storageCursor)).name + ":" + ((Item) player.storedItems.elementAt(storageCursor)).description, 58, 318, 116);
        }
    }

    /**
     * Draws buttonImages[0] at x 120 plus the current bob offset, then advances animStep, wrapping
     * after 11; the panels read animStep + 4 for their marker, so it bobs out of phase with this
     * sprite.
     */
    public final void drawAnimatedSprite(Graphics g, int x, int y) {
        g.drawImage(buttonImages[0], 120 + animFrames[animStep], y, 17);
        animStep++;
        if (animStep > 11) {
            animStep = 0;
        }
    }

    /**
     * Draws a border around a w by h box centred on x 120 + x + offX with its top at y: both
     * vertical edges in 10-pixel tiles, then both horizontal edges, then the four corners. Each
     * edge pass clips to its own span, so the last tile does not overrun. For w 100 the left edge
     * sits at 65 and the right at 171. The clip is left at the full screen, so a caller that needs
     * a clip afterward has to set it again.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int offX) {
        if (boxImages == null) {
            loadBoxImages();
        }
        g.setClip((240 - w) / 2 - 5 + x + offX, y - 5, w + 10, h + 5);
        for (int i = 0; i < h; i += 10) {
            g.drawImage(boxImages[2], (240 - w) / 2 - 5 + offX + x, y + i, 20);
            g.drawImage(boxImages[2], (240 - w) / 2 + w + 1 + offX + x, y + i, 20);
        }
        g.setClip((240 - w) / 2 + x + offX, 0, w, 320);
        for (int i = 0; i < w; i += 10) {
            g.drawImage(boxImages[3], (240 - w) / 2 + i + offX + x, y - 5, 20);
            g.drawImage(boxImages[3], (240 - w) / 2 + i + offX + x, y + h + 1, 20);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(boxImages[7], (240 - w) / 2 - 5 + offX + x, y - 5, 20);
        g.drawImage(boxImages[6], (240 - w) / 2 + w + offX + x, y - 5, 20);
        g.drawImage(boxImages[4], (240 - w) / 2 - 5 + offX + x, y + h, 20);
        g.drawImage(boxImages[5], (240 - w) / 2 + w + offX + x, y + h, 20);
    }

    /**
     * Draws rows by cols cells of cellSize pixels, each a background image plus an outline, centred
     * by rows * cellSize; the bag passes square sizes, so this matches its width.
     */
    public final void drawGrid(Graphics g, int x, int y, int rows, int cols, int offX) {
        g.setColor(197, 192, 202);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                g.drawImage(boxImages[8], (240 - rows * cellSize) / 2 + cellSize * j + offX + x, y + cellSize * i, 20);
                g.drawRect((240 - rows * cellSize) / 2 + cellSize * j + offX + x, y + cellSize * i, cellSize, cellSize);
            }
        }
    }

    /**
     * In placement, moves currentCell up one row unless it is on the top row. In the menu, moves
     * the highlight up, wrapping to the last row (4 - firstAction). Otherwise moves the item
     * cursor back, wrapping to the last item, and clears scrollTextWidth; with an empty bag the wrap
     * sets cursorIndex to -1.
     */
    public final void moveUp() {
        if (placing) {
            if (currentCell >= gridSizes[player.area - 1][0]) {
                currentCell -= gridSizes[player.area - 1][0];
                return;
            }
        } else {
            if (menuOpen) {
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = 4 - firstAction;
                return;
            }
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = player.items.size() - 1;
            }
            scrollTextWidth = -1;
        }
    }

    /**
     * Mirrors moveUp with the same wrap rules, but in placement it also counts the item's height
     * from readCell field 0.
     */
    public final void moveDown() {
        if (placing) {
            // stop when the item's height would leave the grid
            if (currentCell / gridSizes[player.area - 1][0] + readCell(player.storedItems, storageCursor, 0) < gridSizes[player.area - 1][0]) {
                // With a 4-row bag and an item 2 high: at row 1, 1 + 2 < 4, so it moves to row 2;
                // at row 2, 2 + 2 is not below 4, so it stays and the footprint keeps rows 2 and
                // 3.
                currentCell += gridSizes[player.area - 1][0];
                return;
            }
        } else {
            if (menuOpen) {
                if (menuIndex < 4 - firstAction) {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;
            }
            if (cursorIndex < player.items.size() - 1) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
            scrollTextWidth = -1;
        }
    }

    /**
     * Ignored while the menu is open. In the quick picker it toggles quickCursor between 0 and 1,
     * in placement it moves one column left unless at column 0, and otherwise it steps the item
     * cursor back like moveUp.
     */
    public final void moveLeft() {
        if (menuOpen) {
            return;
        }
        if (quickMode == 1) {
            if (quickCursor > 0) {
                quickCursor--;
                return;
            }
            quickCursor = 1;
            return;
        }
        if (placing) {
            if (currentCell % gridSizes[player.area - 1][1] != 0) {
                currentCell--;
                return;
            }
        } else {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = player.items.size() - 1;
            }
            scrollTextWidth = -1;
        }
    }

    /**
     * Mirrors moveLeft: ignored with the menu open, toggles the picker, and steps the item cursor
     * forward with wrap to 0.
     */
    public final void moveRight() {
        if (menuOpen) {
            return;
        }
        if (quickMode == 1) {
            if (quickCursor <= 0) {
                quickCursor++;
                return;
            }
            quickCursor = 0;
            return;
        }
        if (placing) {
            // stop when the item's width would leave the grid
            if (currentCell % gridSizes[player.area - 1][1] + readCell(player.storedItems, storageCursor, 1) < gridSizes[player.area - 1][1]) {
                // Width comes from readCell field 1: a 2-wide item in a 4-column bag stops at
                // column 2, since 2 + 2 is not below 4.
                currentCell++;
                return;
            }
        } else {
            if (cursorIndex < player.items.size() - 1) {
                cursorIndex++;
            } else {
                cursorIndex = 0;
            }
            scrollTextWidth = -1;
        }
    }

    /**
     * Puts the storage entry at storageCursor into the bag with its top-left at cell. When fitsAt
     * rejects the cell it returns false with nothing changed but quickMode. On success it marks
     * the footprint in grid, appends item, count and cell to the player's parallel vectors, takes
     * count off the entry's remaining quantity and moves the storage cursor up one.
     */
    public final boolean placeItem(int cell, int count) {
        boolean result = false;
        quickMode = 0;
        if (fitsAt(player.storedItems, storageCursor, cell)) {
            placing = false;
            int start = cell;
            Stage shop = this;
            int width = readCell(shop.player.storedItems, shop.storageCursor, 1);
            int height = shop.readCell(shop.player.storedItems, shop.storageCursor, 0);
            int mark = ((Item) shop.player.storedItems.elementAt(shop.storageCursor)).id + 1;
            // Set to the list size before the append, so it ends up selecting the item being
            // added.
            shop.cursorIndex = shop.player.items.size();
            // Shape cells follow the height and width fields in row-major order, at index 2 + row
            // * width + col, and only nonzero ones are marked, so irregular shapes work. With
            // start 5 in a 4-wide bag (row 1, column 1), shape cell row 0, column 1 lands at
            // grid[1][2].
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    if (shop.readCell(shop.player.storedItems, shop.storageCursor, 2 + row * width + col) != 0) {
                        shop.grid[row + start / shop.gridSizes[shop.player.area - 1][0]][col + start % shop.gridSizes[shop.player.area - 1][0]] = mark;
                    }
                }
            }
            GameState shopState = player;
            int index = storageCursor;
            // With an empty storage list the item is taken from itemTable instead, keyed by
            // storageCursor as an Integer.
            if (player.storedItems.size() == 0) {
                Item entry = (Item) itemTable.get(Integer.valueOf("" + index));
                shopState.items.addElement(entry);
                shopState.counts.addElement("" + count);
                shopState.itemSlots.addElement("" + cell);
            } else {
                Item entry = (Item) shopState.storedItems.elementAt(index);
                shopState.items.addElement(entry);
                shopState.counts.addElement("" + count);
                shopState.itemSlots.addElement("" + cell);
                int left = Integer.parseInt("" + shopState.storedCounts.elementAt(index));
                // When count uses up the entry it is removed from both storedItems and storedCounts;
                // otherwise only the remainder is stored, so 5 left and count 2 leaves 3.
                if (left <= count) {
                    shopState.storedItems.removeElementAt(index);
                    shopState.storedCounts.removeElementAt(index);
                } else {
                    shopState.storedCounts.setElementAt("" + (left - count), index);
                }
            }
            // Relocations set moving, so only a fresh placement from the storage list sets
            // placeState.
            if (!moving) {
                placeState = 1;
            }
            result = true;
            moving = false;
            // Moving the cursor and scroll up keeps them in range after a removal shortens the
            // list; they also step up when the entry is kept.
            if (storageCursor > 0) {
                storageCursor--;
                if (scrollTop > 0) {
                    scrollTop--;
                }
            }
        }
        return result;
    }

    /**
     * Handles the select key, checked in order: the quick picker, then placement, then opening the
     * menu, then running the highlighted menu action. Each branch returns or ends by closing the
     * menu, so one press does one step.
     */
    public final void confirm() {
        if (quickMode == 1) {
            // An item already held in the other quick slot is refused with a tip; otherwise the
            // slot under quickCursor takes its id. The picker closes either way.
            int id = ((Item) player.items.elementAt(cursorIndex)).id;
            int found = 0;
            for (int i = 0; i < quickSlots.length; i++) {
                if (i != quickCursor && quickSlots[i] == id) {
                    found = 1;
                }
            }
            if (found != 0) {
                keepTip = true;
                message = "\u8be5\u9053\u5177\u5df2\u5728\u5feb\u6377\u680f\uff01";
            } else {
                quickSlots[quickCursor] = id;
                quickKinds[quickCursor] = ((Item) player.items.elementAt(cursorIndex)).id;
            }
            quickMode = 0;
            return;
        }
        if (placing) {
            // Uses placeCount as the count; if the cell does not fit, placing stays true and the cursor
            // can keep moving.
            placeItem(currentCell, placeCount);
            return;
        }
        // The menu opens only when the bag holds items, and always starts at row 0.
        if (!menuOpen && player.itemSlots.size() > 0) {
            menuOpen = true;
            menuIndex = 0;
            return;
        }
        if (menuOpen) {
            // The action is menuIndex + firstAction, so the rows shift when the bag panel hides
            // entry 0: 0 stores the item, 1 passes it to useItem, 2 equips it or opens the quick
            // picker, 3 lifts it for moving and 4 only closes the menu.
            switch (menuIndex + firstAction) {
                case 0:
                    if (currentStep == 30) {
                        keepTip = true;
                        gameIns.gameScreen.hint = 9;
                        break;
                    }
                    // clearCells runs first, while the item at cursorIndex is still in the list.
                    clearCells(cursorIndex);
                    player.removeItem(cursorIndex);
                    // Taking out the last entry moves the cursor onto the new last one.
                    if (cursorIndex == player.items.size()) {
                        cursorIndex--;
                    }
                    break;
                case 1:
                    {
                        if (currentStep == 30) {
                            keepTip = true;
                            gameIns.gameScreen.hint = 9;
                            break;
                        }
                        // Items with id 5 are used only while canEquip is set, which then
                        // also sets equipped and hides the guide; other items are used at once and
                        // the cursor returns to the first item.
                        if (((Item) player.items.elementAt(cursorIndex)).id == 5) {
                            if (canEquip) {
                                equipped = true;
                                pending = false;
                                gameIns.gameScreen.hintVisible = false;
                                player.useItem(((Item) player.items.elementAt(cursorIndex)).id, true);
                            }
                            break;
                        }
                        player.useItem(((Item) player.items.elementAt(cursorIndex)).id, true);
                        cursorIndex = 0;
                        break;
                    }
                case 2:
                    {
                        int type;
                        // The item's equipType: 0 cannot be equipped, 1 opens the
                        // quick-slot picker, and 2 or more selects weapon type - 2 and loads its
                        // base value from column 1 of weaponStats.
                        if ((type = ((Item) player.items.elementAt(cursorIndex)).equipType) > 0) {
                            if (type == 1) {
                                quickMode = 1;
                                break;
                            }
                            // Picking the weapon that is already selected only shows a tip and
                            // leaves the weapon values unchanged.
                            if (type == player.weapon + 2) {
                                keepTip = true;
                                if (currentStep < 33) {
                                    gameIns.gameScreen.hint = 13;
                                    break;
                                }
                                message = "\u8be5\u6b66\u5668\u5df2\u88c5\u5907\uff01";
                                break;
                            }
                            keepTip = true;
                            player.weapon = type - 2;
                            player.maxAmmo = player.weaponStats[player.weapon][1];
                            player.ammo = player.maxAmmo;
                            if (currentStep < 33) {
                                gameIns.gameScreen.hint = 13;
                                break;
                            }
                            message = "\u8be5\u6b66\u5668\u88c5\u5907\u6210\u529f";
                            break;
                        }
                        keepTip = true;
                        message = "\u8be5\u9053\u5177\u4e0d\u80fd\u88c5\u5907\u5728\u5feb\u6377\u680f\uff01";
                        break;
                    }
                case 3:
                    if (currentStep == 30) {
                        keepTip = true;
                        gameIns.gameScreen.hint = 9;
                        break;
                    }
                    // The item's stored cell becomes the placement cursor before it is removed, so
                    // placement starts where it was; moving keeps placeItem from setting
                    // placeState.
                    currentCell = Integer.parseInt("" + player.itemSlots.elementAt(cursorIndex));
                    clearCells(cursorIndex);
                    player.removeItem(cursorIndex);
                    moving = true;
                    placing = true;
                    break;
                case 4:
                    if (currentStep == 30) {
                        keepTip = true;
                        gameIns.gameScreen.hint = 9;
                    }
                    break;
                default:
                    break;
            }
            // Every action, the blocked tutorial ones included, closes the menu.
            menuOpen = false;
        }
    }

    /*
     * Renders the in-game interface each frame: a banner frame that slides in from the screen edges,
     * side and corner icons, a two-speed scrolling backdrop, digit readouts and HUD bars, the item
     * grid with its placement test, a wrapped text box and an eight-entry quick menu. Each draw method
     * moves its own animation counters one step per call, so each is meant to be called once per
     * frame, and motion speed follows the frame rate. Images load on first use from resource paths. A
     * load failure silently leaves later entries null. Item shapes are comma-separated strings in the
     * player's item list, decoded by readCell, while grid marks taken cells and is addressed
     * through the current area's column count.
     */
    // Draws the banner and side icons, the scrolling backgrounds, the number readouts and status
    // bars, the cell grid that items are placed on, the text box and the quick menu.

    // Whether the item's shape fits at the given grid position without touching occupied cells.
    // The shape string is "height,width,cell..." in row-major order.
    private boolean fitsAt(Vector cells, int index, int pos) {
        int width = readCell(cells, index, 1);
        int height = readCell(cells, index, 0);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Shape cells are stored row-major after the two size fields. In a 3-wide shape,
                // cell (x=1, y=1) is field 2 + 1*3 + 1 = 6.
                int cell = readCell(cells, index, 2 + y * width + x);
                try {
                    // An empty shape cell never blocks placement, and a filled one needs a free
                    // grid cell under it.
                    if (cell == 0 || grid[y + pos / gridSizes[player.area - 1][0]][x + pos % gridSizes[player.area - 1][0]] == 0) {
                        continue;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    // Frees the grid cells covered by the item at the given index.
    public final void clearCells(int index) {
        // Reads the same "height,width,cells" layout as fitsAt, taken from the player's item list.
        int width = readCell(player.items, index, 1);
        int height = readCell(player.items, index, 0);
        // The stored slot is turned into text and parsed back, so the itemSlots entry may be any
        // object whose string form is a number.
        int position = Integer.parseInt(new StringBuffer().append("").append(player.itemSlots
                .elementAt(index)).toString());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (readCell(player.items, index, 2 + y * width + x) != 0) {
                    try {
                        // Only filled shape cells are cleared. Cells off the grid are skipped by
                        // the empty catch below, so clearing never fails part way.
                        grid[y + position / gridSizes[player.area - 1][0]][x + position
                                % gridSizes[player.area - 1][0]] = 0;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private int readCell(Vector cells, int index, int pos) {
        // Splits the item's shape string on commas and parses field pos. Field 0 is height, field 1
        // is width and the rest are cells. A non-numeric field or a too-short string throws from
        // here, outside any catch in the callers.
        return Integer.parseInt(StringUtil.split(((Item) cells.elementAt(index)).shape, ",")[pos]);
    }

    // Draws the cells of an item's shape, at its stored position or at the current cell.
    private void drawBlocks(Vector cells, Vector positions, Graphics graphics, int index) {
        // With positions null the shape follows currentCell, which draws the item being moved.
        // Otherwise it is drawn at its stored slot.
        int width = readCell(cells, index, 1);
        int height = readCell(cells, index, 0);
        int pos = currentCell;
        if (positions != null) {
            pos = Integer.parseInt(new StringBuffer().append("").append(
                    positions.elementAt(index)).toString());
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (readCell(cells, index, 2 + y * width + x) != 0) {
                    // While the cursor is shown, a filled shape cell over an occupied grid cell
                    // uses box image 10 instead of 9. The occupancy test is always made relative
                    // to currentCell.
                    if (placing && grid[y + currentCell / gridSizes[player.area - 1][0]][x + currentCell % gridSizes[player.area - 1][0]] != 0) {
                        // x is the centred grid origin, (240 - 6*24)/2 = 48, minus the area's
                        // column offset, plus 25 per column shifted one cell right, less 2. For
                        // area 1, column 0 and x 0 this gives 48 + 25 - 2 = 71.
                        graphics.drawImage(boxImages[10], (240 - viewSize[0] * rowHeight) / 2 - columnOffsets[player.area - 1] + cellSize
                                * (pos % gridSizes[player.area - 1][0] + x + 1) - 2 + bagShift, gridTop - slideOffset * 3 + cellSize
                                * (pos / gridSizes[player.area - 1][0] + y), 20);
                    } else {
                        graphics.drawImage(boxImages[9], (240 - viewSize[0] * rowHeight) / 2 - columnOffsets[player.area - 1] + cellSize
                                * (pos % gridSizes[player.area - 1][0] + x + 1) - 2 + bagShift, gridTop - slideOffset * 3 + cellSize
                                * (pos / gridSizes[player.area - 1][0] + y), 20);
                    }
                }
            }
        }
    }

    // Slides the banner frame in or out, draws its lamps and side icons, and the banner text once fully open.
    public final void drawBanner(Graphics graphics, boolean open, int leftIcon, int rightIcon, int textIndex) {
        // A new banner text index resets scrollTextWidth.
        if (this.lastTextIndex != textIndex) {
            this.lastTextIndex = textIndex;
            scrollTextWidth = -1;
        }
        // bannerDone is cleared every call, so it is true only on the single frame on which the
        // drop reaches a limit.
        bannerDone = false;
        if (bannerImages == null) {
            loadBannerImages();
        }
        if (boxImages == null) {
            loadBoxImages();
        }
        if (open) {
            // The slide moves 4 per frame and settles at 20 after five frames.
            if (bannerSlide < 20) {
                bannerSlide += 4;
            } else {
                bannerSlide = 20;
            }
            // The drop moves 7 per frame (7, 14, 21, 28, 35, then clamped to 36), so opening
            // completes on the sixth frame and closing runs 36, 29, …, 1, then clamped to 0.
            if (bannerDrop < 36) {
                bannerDrop += 7;
                if (bannerDrop >= 36) {
                    bannerDrop = 36;
                    bannerDone = true;
                }
            }
        } else {
            if (bannerSlide > 0) {
                bannerSlide -= 4;
            } else {
                bannerSlide = 0;
            }
            if (bannerDrop > 0) {
                bannerDrop -= 7;
                if (bannerDrop <= 0) {
                    bannerDrop = 0;
                    bannerDone = true;
                }
            }
        }
        // The top piece moves from y -36 down to 0 and the bottom piece rises from 320 to 284,
        // both centred at x 120 (HCENTER|TOP and BOTTOM|HCENTER anchors).
        graphics.drawImage(bannerImages[0], 120, bannerDrop - 36, 17);
        graphics.drawImage(bannerImages[1], 120, 320 - bannerDrop, 17);
        // Side pieces move in from 20 pixels outside each edge. The bottom corner pieces move
        // three times as fast, covering 60 pixels over the same slide.
        graphics.drawImage(bannerImages[2], bannerSlide - 20, 26, 20);
        graphics.drawImage(bannerImages[3], 240 - bannerSlide + 20, 26, 24);
        graphics.drawImage(bannerImages[4], -59 + bannerSlide * 3, 320, 36);
        graphics.drawImage(bannerImages[5], 299 - bannerSlide * 3, 320, 40);
        // Side icons use the same slide phase, so they arrive together with the frame.
        drawSideIcons(graphics, leftIcon, rightIcon, bannerSlide);
        // Lamps are hidden while either motion is fully closed, and their animation only advances
        // while they are visible.
        if (bannerSlide != 0 && bannerDrop != 0) {
            for (int i = 0; i < 4; i++) {
                bannerSprites[0].setPosition(lampPositions[i][0], lampPositions[i][1] + bannerDrop - 36);
                bannerSprites[0].draw(graphics);
            }
            for (int i = 4; i < 8; i++) {
                bannerSprites[1].setPosition(lampPositions[i][0] + bannerSlide - 20, lampPositions[i][1]);
                bannerSprites[1].draw(graphics);
            }
            for (int i = 8; i < 12; i++) {
                bannerSprites[1].setPosition(lampPositions[i][0] - bannerSlide + 20, lampPositions[i][1]);
                bannerSprites[1].draw(graphics);
            }
            bannerSprites[0].update();
            bannerSprites[1].update();
        }
        // Text appears only once the slide is fully open, and a negative slot disables it.
        if (textIndex >= 0 && bannerSlide == 20) {
            drawScrollingText(graphics, bannerTexts[textIndex], 60, 318, 120);
        }
    }

    // Draws the corner icons, with an optional highlight behind each.
    public final void drawShelf(Graphics graphics) {
        graphics.drawImage(icons[18], 0, 320, 36);
        graphics.drawImage(icons[19], 240, 45, 24);
        shortcutSprites[0].draw(graphics);
        shortcutSprites[1].draw(graphics);
        shortcutSprites[0].update();
        shortcutSprites[1].update();
        // Each highlight is drawn centred (anchor 3) before its icon, so the icon sits on top. A
        // negative index skips the highlight.
        if (skillSlots[0] >= 0) {
            graphics.drawImage(slotIcons[skillSlots[0]], 12, 278, 3);
        }
        graphics.drawImage(icons[7], 16, 280, 20);
        if (skillSlots[1] >= 0) {
            graphics.drawImage(slotIcons[skillSlots[1]], 32, 293, 3);
        }
        graphics.drawImage(icons[14], 33, 295, 20);
        if (skillSlots[2] >= 0) {
            graphics.drawImage(slotIcons[skillSlots[2]], 52, 308, 3);
        }
        graphics.drawImage(icons[9], 56, 310, 20);
        if (quickSlots[1] >= 0) {
            graphics.drawImage(slotIcons[quickSlots[1]], 229, 72, 3);
        }
        graphics.drawImage(icons[3], 232, 74, 20);
        if (quickSlots[0] >= 0) {
            graphics.drawImage(slotIcons[quickSlots[0]], 208, 57, 3);
        }
        graphics.drawImage(icons[1], 211, 58, 20);
    }

    public final void loadBackground() {
        try {
            backgroundImages = new Image[2];
            backgroundImages[0] = Image.createImage("/guanka1/beijing.png");
            backgroundImages[1] = Image.createImage("/back/menu.png");
            return;
        } catch (IOException error) {
            return;
        }
    }

    // Scrolls two background copies and three foreground bands to the left, wrapping them around.
    public final void drawScrollingBackground(Graphics graphics) {
        if (backgroundImages == null) {
            loadBackground();
        }
        // Both copies wrap by 480, two screen widths, once fully off the left edge. The wrap test
        // comes before the move, so a copy can reach -240 before jumping to 240 and then drawing
        // at 236.
        if (bgX1 <= -240) {
            bgX1 += 480;
        }
        if (bgX2 <= -240) {
            bgX2 += 480;
        }
        // The background moves 4 pixels per frame and the foreground bands 8, which gives the
        // layers different speeds.
        bgX1 -= 4;
        bgX2 -= 4;
        // Bands wrap by 480 once they pass -160, three band widths, keeping the three copies in
        // sequence.
        if (bandX1 <= -160) {
            bandX1 += 480;
        }
        if (bandX2 <= -160) {
            bandX2 += 480;
        }
        if (bandX3 <= -160) {
            bandX3 += 480;
        }
        bandX1 -= 8;
        bandX2 -= 8;
        bandX3 -= 8;
        graphics.drawImage(backgroundImages[0], bgX1, 0, 20);
        graphics.drawImage(backgroundImages[0], bgX2, 0, 20);
        graphics.drawImage(backgroundImages[1], bandX1, 202, 20);
        graphics.drawImage(backgroundImages[1], bandX2, 202, 20);
        graphics.drawImage(backgroundImages[1], bandX3, 202, 20);
    }

    // Player HUD: portrait, three stat bars with value/maximum, task counter, level and rage bar.
    public final void drawStatusBars(Graphics graphics) {
        heroSprite.draw(graphics, 128, 23);
        heroSprite.update();
        graphics.setColor(0, 204, 255);
        // Bar widths scale to 36 pixels: 50 energy of 100 gives 18. Each maximum must be non-zero
        // for the division, and a value above its maximum draws a longer bar.
        graphics.fillRect(31, 17, 36 * player.energy / player.maxEnergy, 3);
        // The current value ends right-aligned at x 100 and the maximum starts at 107, with image
        // 10 drawn between them.
        drawLeftNumber(graphics, 107, 15, player.maxEnergy);
        drawRightNumber(graphics, 100, 15, player.energy);
        graphics.drawImage(icons[10], 100, 15, 20);
        graphics.setColor(255, 240, 0);
        graphics.fillRect(31, 27, 36 * player.exp / player.expToLevel, 3);
        drawLeftNumber(graphics, 107, 25, player.expToLevel);
        drawRightNumber(graphics, 100, 25, player.exp);
        graphics.drawImage(icons[10], 100, 25, 20);
        graphics.setColor(0, 255, 66);
        graphics.fillRect(31, 7, 36 * player.health / player.maxHealth, 3);
        drawLeftNumber(graphics, 107, 5, player.maxHealth);
        drawRightNumber(graphics, 100, 5, player.health);
        graphics.drawImage(icons[10], 100, 5, 20);
        if (player.weapon >= 0) {
            graphics.drawImage(itemIcons[35 + player.weapon], 192, 20, 3);
            drawRightNumber(graphics, 215, 31, player.ammo);
            graphics.drawImage(icons[10], 216, 31, 20);
            drawLeftNumber(graphics, 223, 31, player.maxAmmo);
        }
        drawLeftNumber(graphics, 13, 24, player.level);
        // The armor bar is 50 pixels at an armor of 200, so 100 draws 25. It moves from y 62 to 95
        // while editing is set.
        if (player.armor > 0) {
            if (editing) {
                graphics.drawImage(buttonImages[23], 0, 75, 20);
                graphics.setColor(0, 255, 66);
                // Returns so the non-editing copy of the bar below is not drawn as well.
                graphics.fillRect(25, 95, 50 * player.armor / 200, 3);
                return;
            }
            graphics.drawImage(buttonImages[23], 0, 42, 20);
            graphics.setColor(0, 255, 66);
            graphics.fillRect(25, 62, 50 * player.armor / 200, 3);
        }
    }

    // Bottom-left and bottom-right icons, sliding in with the banner offset.
    public static void drawSideIcons(Graphics graphics, int left, int right, int offset) {
        if (left >= 0) {
            // offset << 1 doubles the slide phase. At 20 the left icon sits at x 2 and the right
            // one at 238, and at 0 they are at -38 and 278, off screen.
            graphics.drawImage(commandImages[left], 2 + (offset << 1) - 40, 318, 36);
        }
        if (right >= 0) {
            graphics.drawImage(commandImages[right], 278 - (offset << 1), 318, 40);
        }
    }

    // Tiled horizontal bar with an end cap; mode 1 grows to the right, mode 2 to the left.
    public static void drawSlide(Graphics graphics, int x, int y, int width, int mode) {
        if (mode == 1) {
            graphics.setClip(x, 0, width, 320);
            // Uses 18-pixel tiles, with one extra tile to cover any remainder. Width 57 draws 4
            // tiles (72 pixels) and the clip trims them to 57.
            for (int i = 0; i < width / 18 + 1; i++) {
                graphics.drawImage(arrowImages[0], x + i * 18, y, 20);
            }
            // The clip is reset to the full 240x320 screen before the end cap, so the cap is not
            // trimmed and later drawing is not affected.
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(arrowImages[1], x + width, y - 3, 20);
            return;
        }
        if (mode == 2) {
            graphics.setClip(x - width, 0, x, 320);
            for (int i = 0; i < width / 18 + 1; i++) {
                graphics.drawImage(arrowImages[0], x - i * 18, y, 24);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(arrowImages[2], x - width, y - 3, 24);
        }
    }

    // Load all box sprites
    public final void loadBoxImages() {
        try {
            // The array is allocated before any image loads, so after a failure it is non-null and
            // drawBanner does not retry. The entries after the failing one stay null.
            boxImages = new Image[13];
            boxImages[0] = Image.createImage("/box/beibao.png");
            boxImages[1] = Image.createImage("/box/cangku.png");
            // Frame images 2..7 come from files numbered 1..6, and cell boxes 8..10 from files
            // numbered 1..3.
            for (int i = 2; i < 8; i++) {
                boxImages[i] = Image.createImage(new StringBuffer().append("/box/biankuang").append(i - 1).append(".png").toString());
            }
            for (int i = 8; i < 11; i++) {
                boxImages[i] = Image.createImage(new StringBuffer().append("/box/kuangzi").append(i - 7).append(".png").toString());
            }
            boxImages[11] = Image.createImage("/box/dakuangzi.png");
            boxImages[12] = Image.createImage("/box/qiehuan.png");
            cursorSprite = new Animation("/sprite/xuanze.sprite", "/sprite/xuanze.png");
            cursorSprite.setLoop(true);
            selectorSprite = new Animation("/sprite/xuanzekuang.sprite", "/sprite/xuanzekuang.png");
            selectorSprite.setLoop(true);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Load all banner-related resources
    public final void loadBannerImages() {
        try {
            bannerImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                bannerImages[i] = Image.createImage(new StringBuffer().append("/rect/jiemian").append(i).append(".png").toString());
            }
            bannerSprites = new Animation[2];
            bannerSprites[0] = new Animation("/sprite/shandeng.sprite", "/sprite/shandeng.png");
            bannerSprites[0].setLoop(true);
            bannerSprites[0].setAnimation(1);
            // The side lamp sprite is built from the top lamp sprite and then set to animation 0,
            // while the top one uses animation 1.
            bannerSprites[1] = new Animation(bannerSprites[0]);
            bannerSprites[1].setLoop(true);
            bannerSprites[1].setAnimation(0);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Draws a non-negative number right-aligned at x, one digit image per 5 pixels.
    public static void drawRightNumber(Graphics graphics, int x, int y, int value) {
        if (value < 0) {
            value = 0;
        }
        int place = 1;
        // Digits are taken from the lowest place upwards, moving 5 pixels left each time with a
        // TOP|RIGHT anchor. 123 draws 3 at x, 2 at x-5 and 1 at x-10. Zero still draws a single 0.
        for (int length = new StringBuffer().append(value).append("").toString().length(); length > 0; length--) {
            // icons 0..9 serve as digit images.
            graphics.drawImage(icons[value / place % 10], x, y, 24);
            place *= 10;
            x -= 5;
        }
    }

    // Draws a non-negative number left-aligned at x, one digit image per 5 pixels.
    public static void drawLeftNumber(Graphics graphics, int x, int y, int value) {
        if (value < 0) {
            value = 0;
        }
        String digits = new StringBuffer().append(value).append("").toString();
        // Each character is parsed to pick its digit image. 45 at x 107 draws 4 at 107 and 5 at
        // 112.
        for (int i = 0; i < digits.length(); i++) {
            graphics.drawImage(icons[Integer.parseInt(digits.substring(i, i + 1))], x, y, 20);
            x += 5;
        }
    }

    // Centered text box with a bobbing arrow; the text is wrapped on the first frame it is shown.
    public final void drawTextPanel(Graphics graphics) {
        if (keepTip) {
            // The first frame only wraps the text at 200 pixels (breaking also at "~") and sizes
            // the box, then returns without drawing. The box appears on the next call.
            if (textLines == null) {
                textLines = StringUtil.wrap(message, Fonts.font, 200, "~");
                // Box height is the line count times lineHeight plus 10 pixels of padding. Three
                // lines of height 16 give 58.
                boxHeight = textLines.size() * lineHeight + 10;
                return;
            }
            graphics.setColor(2892596);
            // Dark, light and dark fills nest to form a bordered box centred on y 160. Two narrow
            // dark strips then mark inner side rails.
            graphics.fillRect(15, 160 - boxHeight / 2, 210, boxHeight);
            graphics.setColor(15263214);
            graphics.fillRect(16, 160 - boxHeight / 2 + 1, 208, boxHeight - 2);
            graphics.setColor(2892596);
            graphics.fillRect(18, 160 - boxHeight / 2 + 3, 204, boxHeight - 6);
            graphics.fillRect(21, 160 - boxHeight / 2 + 1, 2, boxHeight - 2);
            graphics.fillRect(218, 160 - boxHeight / 2 + 1, 2, boxHeight - 2);
            graphics.setColor(16777215);
            // The arrow hangs below the box and swings between -2 and +2 pixels, reversing at each
            // end.
            graphics.drawImage(buttonImages[12], 120 + arrowShift, 160 + boxHeight / 2, 17);
            if (arrowDir == 0) {
                if (arrowShift < 2) {
                    arrowShift++;
                } else {
                    arrowDir = 1;
                }
            } else if (arrowDir == 1) {
                if (arrowShift > -2) {
                    arrowShift--;
                } else {
                    arrowDir = 0;
                }
            }
            // Lines start 5 pixels below the box top, one lineHeight apart.
            for (int i = 0; i < textLines.size(); i++) {
                graphics.drawString((String) textLines.elementAt(i), 20, 160 - boxHeight / 2 + i * lineHeight + 5, 20);
            }
            return;
        }
        // With keepTextLines set, the wrapped lines survive the box closing and are reused the next
        // time it opens. Otherwise they are dropped and message is wrapped again.
        if (!keepTextLines) {
            textLines = null;
        }
    }

    // Quick menu: eight entries in two columns, moved by pendingMove, with a pulsing selector.
    // Entry 7 with confirmingExit set shows a confirmation panel instead.
    public final void drawQuickMenu(Graphics graphics) {
        // Maps the selected entry to the banner text index shown in the banner below.
        switch (quickMenuEntry) {
            case 0:
                entryTextIndex = 14;
                break;
            case 1:
                entryTextIndex = 18;
                break;
            case 2:
                entryTextIndex = 15;
                break;
            case 3:
                entryTextIndex = 3;
                break;
            case 4:
                entryTextIndex = 16;
                break;
            case 5:
                entryTextIndex = 2;
                break;
            case 6:
                entryTextIndex = 17;
                break;
            case 7:
                entryTextIndex = 21;
                break;
            default:
                break;
        }
        // The frame that loads the menu images returns without drawing anything. If a load fails,
        // the array stays allocated with null entries and loading is not tried again.
        if (quickMenuImages == null) {
            quickMenuImages = new Image[10];
            try {
                quickMenuImages[0] = Image.createImage("/kuaijie/guanlicaidan_03.png");
                quickMenuImages[1] = Image.createImage("/kuaijie/guanlicaidan_07.png");
                quickMenuImages[2] = Image.createImage("/kuaijie/guanlicaidan_09.png");
                quickMenuImages[3] = Image.createImage("/kuaijie/guanlicaidan_14.png");
                quickMenuImages[4] = Image.createImage("/kuaijie/guanlicaidan_16.png");
                quickMenuImages[5] = Image.createImage("/kuaijie/guanlicaidan_20.png");
                quickMenuImages[6] = Image.createImage("/kuaijie/guanlicaidan_22.png");
                quickMenuImages[7] = Image.createImage("/kuaijie/guanlicaidan_26.png");
                quickMenuImages[8] = Image.createImage("/kuaijie/guanlicaidan_29.png");
                quickMenuImages[9] = Image.createImage("/kuaijie/dakuangzi.png");
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // The confirmation panel slides down 20 pixels per frame for ten frames, from y -75 to
        // 125, and replaces the menu while entry 7 is selected with confirmingExit set.
        if (quickMenuEntry == 7 && confirmingExit) {
            if (detailSlide < 10) {
                detailSlide++;
            }
            graphics.setColor(31, 25, 42);
            graphics.fillRect(50, -75 + detailSlide * 20, 144, 54);
            drawFrame(graphics, 0, -75 + detailSlide * 20, 140, 50, 0);
            graphics.drawImage(buttonImages[16], 120, -50 + detailSlide * 20, 3);
            drawBanner(graphics, quickMenuOpen, 0, 3, entryTextIndex);
            return;
        }
        detailSlide = 0;
        Stage self = this;
        // A move waits until the selected entry's sideways offset has stepped back to 0 by 2 per
        // frame. Only then does it change the selection.
        if (pendingMove >= 0) {
            if (self.entryShift != 0) {
                if (self.entryShift > 0) {
                    self.entryShift -= 2;
                } else {
                    self.entryShift += 2;
                }
            } else {
                // Entries sit in two columns and four rows (column i % 2, row i / 2), so ±2 moves
                // a row and ±1 moves a column, wrapping modulo 8. From entry 1, a move of 0 gives
                // (1 - 2 + 8) % 8 = 7.
                switch (self.pendingMove) {
                    case 0:
                        self.quickMenuEntry = (self.quickMenuEntry - 2 + 8) % 8;
                        break;
                    case 1:
                        self.quickMenuEntry = (self.quickMenuEntry + 2) % 8;
                        break;
                    case 2:
                        self.quickMenuEntry = (self.quickMenuEntry - 1 + 8) % 8;
                        break;
                    case 3:
                        self.quickMenuEntry = (self.quickMenuEntry + 1 + 8) % 8;
                        break;
                    default:
                        break;
                }
                // Clearing the request lets the idle drift below pull the newly selected entry
                // sideways again.
                self.pendingMove = -1;
            }
        }
        // Slide bars and the title follow quickMenuSlide, moving off screen by up to 60 pixels as the
        // menu closes.
        drawSlide(graphics, 18 - quickMenuSlide, 51, 57, 1);
        drawSlide(graphics, 18 - quickMenuSlide, 66, 57, 1);
        drawSlide(graphics, 222 + quickMenuSlide, 51, 56, 2);
        drawSlide(graphics, 222 + quickMenuSlide, 66, 56, 2);
        graphics.drawImage(quickMenuImages[9], 120, 45 - quickMenuSlide, 17);
        graphics.drawImage(quickMenuImages[0], 120, 52 - quickMenuSlide, 17);
        for (int i = 0; i < 8; i++) {
            if (quickMenuEntry != i) {
                // The parenthesised product is shifted, giving -2*quickMenuSlide for the left column and
                // +2*quickMenuSlide for the right. At quickMenuSlide 60 the entries sit 120 pixels outward.
                graphics.drawImage(quickMenuImages[9], 57 + i % 2 * 125 + (quickMenuSlide * ((i % 2 << 1) - 1) << 1), 93 + i / 2 * 44, 17);
                graphics.drawImage(quickMenuImages[i + 1], 57 + i % 2 * 125 + (quickMenuSlide * ((i % 2 << 1) - 1) << 1), 100 + i / 2 * 44, 17);
            } else {
                graphics.drawImage(quickMenuImages[9], 57 + entryShift + i % 2 * 125 + (quickMenuSlide * ((i % 2 << 1) - 1) << 1), 93 + i / 2 * 44, 17);
                graphics.drawImage(quickMenuImages[i + 1], 57 + entryShift + i % 2 * 125 + (quickMenuSlide * ((i % 2 << 1) - 1) << 1), 100 + i / 2 * 44, 17);
            }
        }
        drawBanner(graphics, quickMenuOpen, 0, 3, entryTextIndex);
        // The selector arrows appear only once the menu is fully open and pulse outward by
        // bobOffset.
        if (quickMenuSlide <= 0) {
            drawSelectorPart(graphics, 0, 67 + quickMenuEntry % 2 * 125 + entryShift - 10, 96 + quickMenuEntry / 2 * 44 - bobOffset);
            drawSelectorPart(graphics, 1, 67 + quickMenuEntry % 2 * 125 - 48 + entryShift - 10 - bobOffset, 115 + quickMenuEntry / 2 * 44);
            drawSelectorPart(graphics, 2, 67 + quickMenuEntry % 2 * 125 + 48 + bobOffset + entryShift - 10, 115 + quickMenuEntry / 2 * 44);
            drawSelectorPart(graphics, 3, 67 + quickMenuEntry % 2 * 125 + entryShift - 10, 118 + quickMenuEntry / 2 * 44 + bobOffset + 30);
        }
        // The pulse runs 0..4 and back, one pixel per frame.
        if (bobDir == 0) {
            if (bobOffset < 4) {
                bobOffset++;
            } else {
                bobDir = 1;
            }
        } else if (bobDir == 1) {
            if (bobOffset > 0) {
                bobOffset--;
            } else {
                bobDir = 0;
            }
        }
        // The menu opens or closes in six steps of 10, with quickMenuSlide kept between 0 and 60.
        if (quickMenuOpen) {
            if (quickMenuSlide > 0) {
                quickMenuSlide -= 10;
            }
        } else if (quickMenuSlide < 60) {
            quickMenuSlide += 10;
        }
        // While no move is pending, the selected entry drifts toward the screen centre:
        // left-column entries go up to +10 and right-column entries down to -10.
        if (pendingMove == -1) {
            if (quickMenuEntry % 2 == 0) {
                if (entryShift < 10) {
                    entryShift += 2;
                }
            } else if (entryShift > -10) {
                entryShift -= 2;
            }
        }
    }

    // Draws one of the four selector arrows (0 top, 1 left, 2 right, 3 bottom).
    public final void drawSelectorPart(Graphics graphics, int part, int x, int y) {
        // Selector arrows are buttonImages 6..9, drawn with a BOTTOM|HCENTER anchor (33).
        graphics.drawImage(buttonImages[part + 6], x, y, 33);
    }

    /*
     * The sliding story dialog box and the task reward screen, and the parsing of the item and
     * task tables from a map resource. loadCoreImages and loadTaskImages fill the image and sprite
     * arrays that drawPanel and drawDialog later index by fixed positions, so they must run before
     * any painting. drawPanel runs every frame: it slides the box in or out through bottomY and
     * paints the text of strDialog[currentStep] through ScrollText. onKeyPressed pages that text;
     * when a step's text is finished it fires that step's scripted scene effect and moves
     * currentStep on. loadMapData fills itemTable and passes the second braced block to
     * loadTaskTable, and drawDialog reads both tables to show a task's reward.
     */

    /**
     * Images and effects shared by every screen. commandImages, arrowImages and icons are
     * static, so a second call replaces them for all instances. Any failed load is printed and
     * skips the remaining loads, which leaves later slots null.
     */
    public final void loadCoreImages() {
        try {
            this.mallImage = Image.createImage("/app/shangcheng.png");
            commandImages = new Image[16];
            for (int i = 0; i < commandImages.length; i++) {
                commandImages[i] = Image.createImage(new StringBuffer().append("/app/command").append(i).append(".png").toString());
            }
            arrowImages = new Image[3];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = Image.createImage(new StringBuffer().append("/app/jietou").append(i).append(".png").toString());
            }
            icons = new Image[20];
            // Only slots 0 to 10 come from the numbered files; slots 11 to 19 are single images
            // loaded one by one below.
            for (int i = 0; i < 11; i++) {
                icons[i] = Image.createImage(new StringBuffer().append("/statu/shuzi").append(i).append(".png").toString());
            }
            icons[11] = Image.createImage("/statu/jinqiantubiao.png");
            icons[12] = Image.createImage("/statu/chenghao.png");
            icons[13] = Image.createImage("/statu/kuaijielan.png");

            icons[14] = Image.createImage("/statu/xinghao.png");
            icons[15] = Image.createImage("/statu/jinghao.png");
            icons[16] = Image.createImage("/statu/xiaojiantou.png");
            icons[17] = Image.createImage("/statu/xiaojiantou2.png");
            icons[18] = Image.createImage("/statu/kuaijiekuang1.png");
            icons[19] = Image.createImage("/statu/kuaijiekuang2.png");


            this.cursorImage = Image.createImage("/app/xyy.png");
            // Five looping effects; callers pick them by index 0 to 4.
            this.effects = new Animation[5];
            this.effects[1] = new Animation("/skill/jidaxiaoguo.sprite", "/skill/jidaxiaoguo.png");
            this.effects[1].setLoop(true);
            this.effects[0] = new Animation("/skill/beijizhongxiaoguo.sprite", "/skill/beijizhongxiaoguo.png");
            this.effects[0].setLoop(true);
            this.effects[2] = new Animation("/skill/baozha.sprite", "/skill/baozha.png");
            this.effects[2].setLoop(true);
            this.effects[3] = new Animation("/skill/xue.sprite", "/skill/xue.png");
            this.effects[3].setLoop(true);
            this.effects[4] = new Animation("/skill/chufajineng.sprite", "/skill/chufajineng.png");
            this.effects[4].setLoop(true);
            this.damageDigits = new Image[10];
            for (int i = 0; i < 10; i++) {
                this.damageDigits[i] = Image.createImage(new StringBuffer().append("/xScore/shuzi").append(i).append(".png").toString());
            }
            this.rewardDigits = new Image[10];
            for (int i = 0; i < 10; i++) {
                this.rewardDigits[i] = Image.createImage(new StringBuffer().append("/dScore/piaofen_").append(i).append(".png").toString());
            }
            // Created only once, even if this method runs again.
            if (this.transitionSprite == null) {
                this.transitionSprite = new Animation("/sprite/shengji.sprite", "/sprite/shengji.png");
                this.transitionSprite.setLoop(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Images for the task and dialog screens, indexed by fixed positions. drawDialog uses
     * buttonImages[index], [10] and [11], and drawRatingFrame uses [3], [4] and [5]. As in
     * loadCoreImages, the first failed load stops the rest.
     */
    public final void loadTaskImages() {
        try {
            this.dialogFrames = new Image[2];
            for (int i = 0; i < this.dialogFrames.length; i++) {
                this.dialogFrames[i] = Image.createImage(new StringBuffer().append("/app/duihuakuang").append(i).append(".png").toString());
            }
            this.buttonImages = new Image[26];
            this.buttonImages[0] = Image.createImage("/app/hundongwenzi.png");
            this.buttonImages[1] = Image.createImage("/app/juqingrenwu.png");
            this.buttonImages[2] = Image.createImage("/app/zhixianrenwu.png");
            this.buttonImages[3] = Image.createImage("/app/renwumingcheng.png");
            this.buttonImages[4] = Image.createImage("/app/renwujiangli.png");
            this.buttonImages[5] = Image.createImage("/app/xingxing.png");
            this.buttonImages[6] = Image.createImage("/app/daohang2.png");
            this.buttonImages[7] = Image.createImage("/app/daohang4.png");
            this.buttonImages[8] = Image.createImage("/app/daohang6.png");
            this.buttonImages[9] = Image.createImage("/app/daohang8.png");
            this.buttonImages[10] = Image.createImage("/menu/jiemian9.png");
            this.buttonImages[11] = Image.createImage("/app/wenzi45.png");
            this.buttonImages[12] = Image.createImage("/app/wenzi46.png");
            this.buttonImages[13] = Image.createImage("/app/xuetiao.png");
            this.buttonImages[14] = Image.createImage("/app/qiehuan.png");
            this.buttonImages[15] = Image.createImage("/app/shengji.png");
            this.buttonImages[16] = Image.createImage("/app/fanhuicaidan.png");
            this.buttonImages[17] = Image.createImage("/app/lei0.png");
            this.buttonImages[18] = Image.createImage("/app/xuetiao1.png");
            this.buttonImages[19] = Image.createImage("/app/xuetiao2.png");
            this.buttonImages[20] = Image.createImage("/app/lei1.png");
            this.buttonImages[21] = Image.createImage("/app/lei2.png");
            this.buttonImages[22] = Image.createImage("/app/duihao.png");
            this.buttonImages[23] = Image.createImage("/app/hujia.png");
            this.buttonImages[24] = Image.createImage("/app/kuangbao.png");
            this.buttonImages[25] = Image.createImage("/app/qianghua.png");

            this.itemIcons = new Image[44];
            // File numbers start at 1, so slot i holds file i + 1; item.icon and item.nameIndex
            // index these arrays.
            for (int i = 0; i < 44; i++) {
                this.itemIcons[i] = Image.createImage(new StringBuffer().append("/icon/icon").append(i + 1).append(".png").toString());
            }
            this.bigNumberImages = new Image[11];
            for (int i = 0; i < 11; i++) {
                this.bigNumberImages[i] = Image.createImage(new StringBuffer().append("/game3/dashuzi/dashuzi").append(i).append(".png").toString());
            }
            this.nameImages = new Image[44];
            for (int i = 0; i < 44; i++) {
                this.nameImages[i] = Image.createImage(new StringBuffer().append("/wenzi/wenzi").append(i + 1).append(".png").toString());
            }
            this.buttonSprites = new Animation[2];
            this.buttonSprites[0] = new Animation("/sprite/weilingqu.sprite", "/sprite/weilingqu.png");
            this.buttonSprites[0].setLoop(true);
            this.shortcutSprites = new Animation[2];
            this.shortcutSprites[0] = new Animation("/sprite/kuaijiekuang.sprite", "/sprite/kuaijiekuang.png");
            this.shortcutSprites[0].setLoop(true);
            this.shortcutSprites[0].setAnimation(0);
            this.shortcutSprites[0].setPosition(36, 292);
            // The second sprite is built from the first and then gets its own action and position,
            // so the two can animate independently.
            this.shortcutSprites[1] = new Animation(this.shortcutSprites[0]);
            this.shortcutSprites[1].setLoop(true);
            this.shortcutSprites[1].setAnimation(1);
            this.shortcutSprites[1].setPosition(211, 74);
            this.slotIcons = new Image[15];
            for (int i = 0; i < 15; i++) {
                this.slotIcons[i] = Image.createImage(new StringBuffer().append("/popIcon/pi").append(i + 1).append(".png").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-frame painter for the story dialog. While the box is inactive it drops messageList and
     * clears ScrollText.finished, unless keepPanel is set, so the next open rebuilds the text. While it
     * is active it opens the current step's text once, animates the slide, and paints the speaker
     * avatar, the frame and the text.
     */
    public final void drawPanel(Graphics gr) {
        if (!this.dialogActive) {
            if (!this.keepPanel) {
                this.messageList = null;
                ScrollText.finished = false;
            }
        } else {
            if (!ScrollText.finished) {
                ScrollText.finished = true;
                // ScrollText.finished makes this run once per step; onKeyPressed clears it after moving
                // to the next step, so the new step's text is opened on the next frame.
                ScrollText.layoutText(206, 320 - (this.lineHeight << 1) - 10, 2, 1, this.strDialog[this.currentStep][0]);
            }
            if (this.bottomY <= 0 && !this.dialogClosing) {
                // Column 1 of a line is the speaker index, and a negative value means no avatar.
                // The array is rebuilt with 9 slots and the image is loaded lazily. A load failure
                // is ignored, which leaves the slot null so the draw below is skipped.
                if (Integer.parseInt(this.strDialog[this.currentStep][1]) >= 0 && (this.avatarImages == null || this.avatarImages[Integer.parseInt(this.strDialog[this.currentStep][1])] == null)) {
                    this.avatarImages = new Image[9];
                    try {
                        this.avatarImages[Integer.parseInt(this.strDialog[this.currentStep][1])] = (Image.createImage(new StringBuffer().append("/touxiang/touxiang").append(Integer.parseInt(this.strDialog[this.currentStep][1])).append(".png").toString()));
                    } catch (Exception exception) {
                    }
                }
                if (Integer.parseInt(this.strDialog[this.currentStep][1]) >= 0 && this.avatarImages[Integer.parseInt(this.strDialog[this.currentStep][1])] != null) {
                    // Speaker 0 is anchored at the left edge and every other speaker at the right.
                    if (Integer.parseInt(this.strDialog[this.currentStep][1]) == 0) {
                        gr.drawImage(this.avatarImages[Integer.parseInt(this.strDialog[this.currentStep][1])], -20, (320 - (this.lineHeight << 1) - 20), Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        gr.drawImage(this.avatarImages[Integer.parseInt(this.strDialog[this.currentStep][1])], 260, (320 - (this.lineHeight << 1) - 20), Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
            gr.setColor(45, 35, 52);
            // Both edges move inward by bottomY. With lineHeight 16 the box spans y 268 to 320
            // when open; at bottomY 20 it spans 288 to 300.
            gr.fillRect(0, ((320 - (this.lineHeight << 1) - 20) + this.bottomY), 240, (((this.lineHeight << 1) + 20) - (this.bottomY << 1)));
            gr.drawImage(this.dialogFrames[0], 120, ((320 - (this.lineHeight << 1) - 20) + this.bottomY), Graphics.TOP | Graphics.HCENTER);
            gr.drawImage(this.dialogFrames[1], 120, (320 - this.bottomY), Graphics.BOTTOM | Graphics.HCENTER);
            // Wraps the frame counter well before the int range runs out.
            if (this.blinkTimer < 10000000) {
                this.blinkTimer++;
            } else {
                this.blinkTimer = 0;
            }
            if (this.bottomY > 1 && !this.dialogClosing) {
                this.bottomY -= 2;
                // An odd starting offset would step 19, 17, … 3, 1 and never hit 0, so 1 is
                // snapped to 0.
                if (this.bottomY == 1) {
                    this.bottomY = 0;
                }
            } else if (this.dialogClosing) {
                // Once closed, dialogActive turns false and the next frame takes the inactive
                // branch above.
                if (this.bottomY < (this.lineHeight + 3)) {
                    this.bottomY += 2;
                } else {
                    this.dialogActive = false;
                    this.dialogClosing = false;
                }
            }
            // Text and the continue cursor are painted only when the box is fully open.
            if (this.bottomY <= 0) {
                if (ScrollText.state == 2) {
                    gr.drawImage(this.cursorImage, 237, (310 - this.blinkOffset), Graphics.BOTTOM | Graphics.RIGHT);
                }
                // Every sixth frame the offset flips: at blinkTimer 6 it becomes 2, at 12 it returns
                // to 0.
                if (this.blinkTimer % 6 == 0 && this.blinkOffset == 0) {
                    this.blinkOffset = 2;
                } else if (this.blinkTimer % 6 == 0) {
                    this.blinkOffset = 0;
                }
                // Limits ScrollText.paint to the two text lines, then restores the full 240x320 clip.
                gr.setClip(0, (320 - (this.lineHeight << 1) - 10), 240, ((this.lineHeight << 1) + 2));
                ScrollText.paint(gr);
                gr.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Moves the selection and scrolls it to the last visible row. With viewSize[0] 6 and selection
     * 8, scrollTop becomes 3, so rows 3 to 8 show. A selection of 5 or less leaves scrollTop
     * unchanged.
     */
    public final void setCursor(int i) {
        this.storageCursor = i;
        if (this.storageCursor > this.viewSize[0] - 1) {
            this.scrollTop = this.storageCursor - (this.viewSize[0] - 1);
        }
    }

    /**
     * Handles the confirm keys, -5 and 53 (the MIDP code for the 5 key). It acts only while the
     * box is fully open and not closing.
     */
    public final void onKeyPressed(int keycode) {
        switch (keycode) {
        case -5:
        case Canvas.KEY_NUM5:
            if (this.bottomY == 0 && !this.dialogClosing) {
                ScrollText.scroll(1);
                // Ensures message is non-null before the step-131 check. That check fires once,
                // because afterward message already equals the text it sets.
                if (this.message == null) {
                    this.message = "1";
                }
                if (this.currentStep == 131 && this.message != null && !this.message.equals("速射枪已放入背包中！")) {
                    this.keepTip = true;
                    this.message = "速射枪已放入背包中！";
                }
                // Once the step's text is finished, the listed steps close the box and some also
                // change scene or player state. Any other step moves straight to the next text
                // with the box still open.
                if (ScrollText.atEnd) {
                    switch (this.currentStep) {
                    default:
                        break;
                    case 10:
                    case 20:
                    case 17:
                    case 28:
                    case 21:
                    case 32:
                    case 41:
                    case 64:
                    case 86:
                    case 94:
                    case 74:
                    case 108:
                    case 126:
                    case 163:
                    case 204:
                    case 209:
                    case 232:
                    case 236:
                    case 252:
                    case 255:
                    case 258:
                    case 278:
                    case 284:
                    case 4:
                    case 9:
                    case 18:
                    case 19:
                    case 29:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 95:
                    case 100:
                    case 105:
                    case 107:
                    case 113:
                    case 115:
                    case 122:
                    case 123:
                    case 138:
                    case 142:
                    case 144:
                    case 146:
                    case 158:
                    case 166:
                    case 181:
                    case 184:
                    case 186:
                    case 194:
                    case 196:
                    case 229:
                    case 233:
                    case 243:
                    case 244:
                    case 275:
                    case 287:
                        this.dialogClosing = true;
                        if (this.currentStep == 10) {
                            this.keepTextLines = true;
                            gameIns.gameScreen.mode = 3;
                        }
                        if (this.currentStep == 20) {
                            this.keepTextLines = true;
                            gameIns.gameScreen.mode = 4;
                        }
                        if (this.currentStep == 17 || this.currentStep == 28) {
                            this.keepTextLines = true;
                            gameIns.gameScreen.mode = 0;
                        }
                        if (this.currentStep == 21) {
                            this.player.attack = 10;
                            this.keepTextLines = true;
                            gameIns.gameScreen.controllable = false;
                            gameIns.gameScreen.mode = 5;
                        }
                        if (this.currentStep == 32) {
                            this.eventTriggered = true;
                        }
                        if (this.currentStep == 41) {
                            gameIns.gameScreen.frozen = true;
                            gameIns.gameScreen.stepDone = true;
                            // Jumps ahead so that the increment below lands on step 44, skipping
                            // steps 42 and 43.
                            this.currentStep = 43;
                        }
                        if (this.currentStep == 64) {
                            gameIns.mainScene.markStation(4);
                        }
                        if (this.currentStep == 86 || this.currentStep == 94) {
                            gameIns.mainScene.markStation(5);
                        }
                        if (this.currentStep == 74) {
                            gameIns.mainScene.inTaskMenu = true;
                        }
                        if (this.currentStep == 108) {
                            gameIns.gameScreen.openShop(5);
                        }
                        if (this.currentStep == 126) {
                            this.keepTip = true;
                            gameIns.gameScreen.scripted = true;
                            gameIns.gameScreen.mode = 15;
                        }
                        if (this.currentStep == 163) {
                            gameIns.gameScreen.boss.active = true;
                            gameIns.gameScreen.boss.phase = 2;
                            gameIns.gameScreen.boss.facing = 3;
                            gameIns.gameScreen.goalHintDue = true;
                        }
                        if (this.currentStep == 204) {
                            gameIns.gameScreen.targets[0].hit = true;
                        }
                        if (this.currentStep == 209) {
                            gameIns.gameScreen.scripted = true;
                            this.player.markTaskReady();
                            gameIns.gameScreen.stepDone = true;
                            // The target's state is set before targets is nulled; swapping these
                            // two lines would dereference null.
                            gameIns.gameScreen.targets[0].state = 1;
                            gameIns.gameScreen.targets = null;
                        }
                        if (this.currentStep == 232) {
                            gameIns.gameScreen.frozen = true;
                            gameIns.gameScreen.minutes = 10;
                            gameIns.gameScreen.seconds = 0;
                            gameIns.gameScreen.frame = 0;
                        }
                        if (this.currentStep == 236) {
                            gameIns.gameScreen.scripted = true;
                            this.player.markTaskReady();
                            gameIns.gameScreen.stepDone = true;
                        }
                        if (this.currentStep == 252) {
                            gameIns.gameScreen.boss.active = true;
                            gameIns.gameScreen.boss.phase = 2;
                            gameIns.gameScreen.boss.facing = 3;
                        }
                        if (this.currentStep == 255) {
                            gameIns.gameScreen.portal.enabled = true;
                            gameIns.gameScreen.portal.visible = true;
                        }
                        if (this.currentStep == 258) {
                            gameIns.gameScreen.scripted = true;
                            this.player.markTaskReady();
                            gameIns.gameScreen.stepDone = true;
                        }
                        if (this.currentStep == 278) {
                            gameIns.gameScreen.ended = true;
                        }
                        if (this.currentStep == 284) {
                            gameIns.gameScreen.boss.active = true;
                        }
                        break;
                    }
                    // At the last step currentStep stays put and ScrollText.finished stays true, so the
                    // finished text is not reopened.
                    if (this.currentStep < this.strDialog.length - 1) {
                        this.currentStep++;
                        ScrollText.finished = false;
                    }

                    // Per-step paging and hold state start over for the next text.
                    this.pageIndex = 0;
                    this.cursor2 = 0;
                    this.holdTimeout = 50;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the name and reward headers centred at x 97, with that many stars beside each header
     * spreading outward 10 pixels apart. Two stars sit at x 68 and 58 on the left and 126 and
     * 136 on the right. It is static, so it reads images through gameIns.uiHelper.
     */
    private static void drawRatingFrame(Graphics gr, int i, int y, int stars) {
        gr.drawImage(gameIns.uiHelper.buttonImages[3], 97, y, Graphics.TOP | Graphics.HCENTER);
        for (int j = 0; j < stars; j++) {
            gr.drawImage(gameIns.uiHelper.buttonImages[5], 68 - j * 10, y + 3, Graphics.TOP | Graphics.HCENTER);
            gr.drawImage(gameIns.uiHelper.buttonImages[5], 126 + j * 10, y + 3, Graphics.TOP | Graphics.HCENTER);
            gr.drawImage(gameIns.uiHelper.buttonImages[5], 68 - j * 10, y + 43 + 3, Graphics.TOP | Graphics.HCENTER);
            gr.drawImage(gameIns.uiHelper.buttonImages[5], 126 + j * 10, y + 43 + 3, Graphics.TOP | Graphics.HCENTER);
        }
        gr.drawImage(gameIns.uiHelper.buttonImages[4], 97, y + 43, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Task reward screen. y is a slide offset: side pieces move outward by y and the centre panels
     * move up by 3y. boxImages, mcImages and avatarImage are loaded lazily on first use.
     * currentEntry is looked up from taskTable by taskId only while it is null, so a changed
     * taskId keeps showing the cached entry until currentEntry is cleared.
     */
    public final void drawDialog(Graphics gr, int index, String avatarId, int y, boolean show, int avatarShift, int taskId, int taskCount, int leftIcon, int entryType) {
        final int upperY = 101;
        final int lowerY = 116;

        if (this.boxImages == null) {
            this.loadBoxImages();
        }

        if (this.mcImages == null) {
            try {
                this.mcImages = new Image[24];
                // Files mc1 to mc21 go into slots 0 to 20, which Caption.imageIndex indexes.
                for (int i = 1; i < 22; i++) {
                    this.mcImages[i - 1] = (Image.createImage(new StringBuffer().append("/app/mc").append(i).append(".png").toString()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (this.avatarImage == null) {
            try {
                // The avatar path is built from avatarId. A missing file is ignored, leaving avatarImage
                // null, so the load is retried on the next call.
                this.avatarImage = Image.createImage(new StringBuffer().append("/touxiang/touxiang").append(avatarId).append(".png").toString());
            } catch (IOException ioException) {
            }
        }
        drawSlide(gr, 18 - y, 51, 42, 1);
        drawSlide(gr, 18 - y, 66, 42, 1);
        drawSlide(gr, (222 + y), 51, 71, 2);
        drawSlide(gr, (222 + y), 66, 71, 2);
        for (int i = 0; i < 2; i++) {
            drawSlide(gr, 18 - y, upperY + i * 100, 3, 1);
            drawSlide(gr, 18 - y, lowerY + i * 100, 3, 1);
            drawSlide(gr, (222 + y), upperY + i * 100, 48, 2);
            drawSlide(gr, (222 + y), lowerY + i * 100, 48, 2);
        }
        if (index == 1) {
            gr.drawImage(this.boxImages[11], 105, 45 - y, 17);
        } else {
            gr.drawImage(this.buttonImages[10], 105, 45 - y, 17);
        }
        // Only on screen index 2 with tasks: taskId + 1 is drawn right-aligned before x 103,
        // taskCount after x 110, and icons[10] between them.
        if (taskCount > 0 && index == 2) {
            drawLeftNumber(gr, 110, 72 - y, taskCount);
            drawRightNumber(gr, 103, 72 - y, taskId + 1);
            gr.drawImage(icons[10], 103, 72 - y, Graphics.TOP | Graphics.LEFT);
        }
        gr.drawImage(this.buttonImages[index], 105, 52 - y, 17);
        gr.setClip(0, 0, 240, 320);
        gr.setColor(31, 25, 42);
        gr.fillRect(30, 95 - y * 3, 136, 67);
        gr.fillRect(30, 210 - y * 3, 136, 67);
        gr.setColor(197, 192, 202);
        gr.fillRect(30, 117 - y * 3, 136, 1);
        gr.fillRect(30, 137 - y * 3, 136, 1);
        gr.fillRect(30, 232 - y * 3, 136, 1);
        gr.fillRect(30, 252 - y * 3, 136, 1);
        gr.setColor(31, 25, 42);
        gr.fillRect(30, 160 - y * 3, 5, 64);
        gr.fillRect(162, 160 - y * 3, 5, 64);
        drawFrame(gr, -22, 95 - y * 3, 135, 180, 0);
        drawGrid(gr, -60, 160 - y * 3, 2, 5, 0);
        gr.drawImage(this.avatarImage, (240 + y + avatarShift), 305, Graphics.BOTTOM | Graphics.RIGHT);
        drawBanner(gr, show, leftIcon, 3, -1);
        if (taskCount > 0) {
            if (this.currentEntry == null) {
                this.currentEntry = (Caption) this.taskTable.get(Integer.valueOf(new StringBuffer().append("").append(taskId).toString()));
                // The reward string is comma separated, and field 0 selects the layout. With 0,
                // field 1 is an amount drawn beside icons[11]. With 1, field 1 is an item
                // id and field 2 a count; for example "1,7,3" shows item 7's icon and name with 3
                // drawn twice.
                this.entryFields = StringUtil.split(this.currentEntry.reward, ",");
                this.scrollTextWidth = -1;
            }
            gr.setColor(16777215);
            gr.drawImage(this.mcImages[this.currentEntry.imageIndex], 97, 120 - y * 3, Graphics.TOP | Graphics.HCENTER);
            switch (Integer.parseInt(this.entryFields[0])) {
            default:
                break;
            case -1:
                gr.drawImage(this.buttonImages[11], 90, 215 - y * 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0:
                gr.drawImage(icons[11], 90, 218 - y * 3, Graphics.TOP | Graphics.RIGHT);
                drawCount(gr, Integer.parseInt(this.entryFields[1]), 93, 214 - y * 3);
                break;
            case 1:
                Item item = (Item) this.itemTable.get(Integer.valueOf(this.entryFields[1]));
                gr.drawImage(this.itemIcons[item.icon], 38, 162 - y * 3, Graphics.TOP | Graphics.LEFT);
                gr.drawImage(this.nameImages[item.nameIndex], 85, 215 - y * 3, Graphics.TOP | Graphics.HCENTER);
                drawCount(gr, Integer.parseInt(this.entryFields[2]), 50, 172 - y * 3);
                drawCount(gr, Integer.parseInt(this.entryFields[2]), 120, 214 - y * 3);
                break;
            }
            // taskStates[taskId] values 0 to 2 choose the button action; any other value draws no
            // button. Because draw runs before setAnimation, an action change shows from the next
            // frame.
            switch (this.taskStates[taskId]) {
            default:
                break;
            case 0:
                this.buttonSprites[0].draw(gr, 92, 250 - y * 3);
                this.buttonSprites[0].setAnimation(0);
                this.buttonSprites[0].update();
                break;
            case 1:
                this.buttonSprites[0].draw(gr, 92, 250 - y * 3);
                this.buttonSprites[0].setAnimation(1);
                this.buttonSprites[0].update();
                break;
            case 2:
                this.buttonSprites[0].draw(gr, 92, 250 - y * 3);
                this.buttonSprites[0].setAnimation(2);
                this.buttonSprites[0].update();
                break;
            }
            // The description area is 113 wide normally and narrows to 98 when avatarShift is 65 or there
            // is a single task.
            if (avatarShift != 65 && taskCount != 1) {
                drawScrollingText(gr, this.currentEntry.description, 30, 278 - y * 3, 113);
            } else {
                drawScrollingText(gr, this.currentEntry.description, 30, 278 - y * 3, 98);
            }
            gr.setClip(0, 0, 240, 320);
            drawRatingFrame(gr, 97, 99 - y * 3, this.currentEntry.stars);
        }
        drawAnimatedSprite(gr, 120, 298);
    }

    /**
     * Reads /all.map and parses its first braced block as items. Records are split on '#' and
     * fields on '|'. Parsing stops at the first blank record. Entries are keyed by id, so a
     * repeated id keeps the later record. A missing brace makes indexOf return -1 and substring
     * throw.
     */
    public final void loadMapData() {
        String text = StringUtil.normalize(StringUtil.readText("/all.map"));
        int startIndex = text.indexOf("{");
        int endIndex = text.indexOf("}", startIndex);
        String itemData = text.substring(startIndex + 1, endIndex);
        StringSplitter lineSplitter = new StringSplitter(itemData, "#");
        Hashtable itemTable = new Hashtable();

        while (lineSplitter.hasMoreTokens()) {
            String line;
            if ((line = lineSplitter.nextToken()).trim().length() == 0) {
                break;
            }
            Item entry = new Item();
            StringSplitter fieldSplitter = new StringSplitter(line, "|");
            // Eleven fields in order. The record "3|5|2|n|0|i|100|0|e|20|1" gives id 3, icon 5,
            // nameIndex 2, price 100, value 20 and equipType 1.
            entry.id = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.icon = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.nameIndex = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.name = fieldSplitter.nextToken().trim();
            // Parsed and discarded, yet it must still be an integer or the whole load throws
            // NumberFormatException.
            Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.description = fieldSplitter.nextToken().trim();
            entry.price = Integer.parseInt(fieldSplitter.nextToken().trim());
            Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.shape = fieldSplitter.nextToken().trim();
            entry.value = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.equipType = Integer.parseInt(fieldSplitter.nextToken().trim());
            itemTable.put(new Integer(entry.id), entry);
        }
        // The field is replaced only after every record parsed, so an exception above leaves the
        // previous table in place.
        this.itemTable = itemTable;

        // The skill block is the next braced block after the item block's closing brace.
        startIndex = text.indexOf("{", endIndex + 1);
        endIndex = text.indexOf("}", startIndex + 1);
        String taskData = text.substring(startIndex + 1, endIndex);
        this.loadTaskTable(taskData);
    }

    /**
     * Parses the task block of /all.map into taskTable, as Caption records keyed by id. As in
     * the item block, records are split on '#' and fields on '|', each field trimmed, and parsing
     * stops at the first blank record. A record has seven fields in order:
     * id | name | description | imageIndex | stars | requiredMainTask | reward
     * where imageIndex picks the mcImages title, stars is the rating drawn by drawRatingFrame and
     * reward is "-1" (none), "0,amount" (money) or "1,itemId,count" (an item), so reward holds
     * commas but no '|'. The field is replaced only after every record parsed.
     */
    void loadTaskTable(String text) {
        StringSplitter lineSplitter = new StringSplitter(text, "#");
        Hashtable taskTable = new Hashtable();

        while (lineSplitter.hasMoreTokens()) {
            String line;
            if ((line = lineSplitter.nextToken()).trim().length() == 0) {
                break;
            }
            Caption entry = new Caption();
            StringSplitter fieldSplitter = new StringSplitter(line, "|");
            entry.id = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.name = fieldSplitter.nextToken().trim();
            entry.description = fieldSplitter.nextToken().trim();
            entry.imageIndex = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.stars = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.requiredMainTask = Integer.parseInt(fieldSplitter.nextToken().trim());
            entry.reward = fieldSplitter.nextToken().trim();
            taskTable.put(new Integer(entry.id), entry);
        }
        this.taskTable = taskTable;
    }

    /*
     * Draws several screens and overlays on a fixed 240 by 320 canvas: a two-page player/pet stats
     * view, a skill list with slot assignment, a loading screen, floating damage numbers, sprite
     * effects and a rising-label transition. Each draw method is meant to be called once per
     * frame, and it also advances its own animation counters (bounce, arrow frame, scroll offset,
     * damage timers), so calling one twice in a frame doubles its speed. Images are loaded lazily on
     * first draw and kept in fields. The avatarImage field is shared by three screens and cleared by
     * releaseLoading. Menu input arrives through selectPrevious, selectNext and confirmSelection,
     * which switch between choosing a skill and choosing a slot.
     */

    public final void drawRoleInfo(Graphics g, int diff, boolean show) {
        if (this.boxImages == null) {
            this.loadBoxImages();
        }
        if (this.roleInfoImages == null) {
            this.roleInfoImages = new Image[3];
            try {
                this.roleInfoImages[0] = Image.createImage("/ui/jiaosexinxi.png");
                this.roleInfoImages[1] = Image.createImage("/ui/jiaosexinxi2.png");
                this.roleInfoImages[2] = Image.createImage("/ui/jiaosexinxi3.png");
            } catch (IOException e) {
            }
        }
        if (this.avatarImage == null) {
            try {
                this.avatarImage = Image.createImage("/touxiang/touxiang0.png");
            } catch (IOException e) {
            }
        }
        // Left rows shift left by diff and right rows shift right by diff, so a growing diff
        // slides the frame apart.
        drawSlide(g, 18 - diff, 51, 42, 1);
        drawSlide(g, 18 - diff, 66, 42, 1);
        drawSlide(g, diff + 222, 51, 71, 2);
        drawSlide(g, diff + 222, 66, 71, 2);
        for (int i = 0; i < 2; i++) {
            drawSlide(g, 18 - diff, 101 + i * 100, 3, 1);
            drawSlide(g, 18 - diff, 116 + i * 100, 3, 1);
            drawSlide(g, diff + 222, 101 + i * 100, 88, 2);
            drawSlide(g, diff + 222, 116 + i * 100, 88, 2);
        }
        g.drawImage(this.buttonImages[10], 105, 45 - diff, 17);
        g.drawImage(this.quickMenuImages[3], 105, 52 - diff, 17);
        // The page arrows sit at x 57 and 153 and move outward by bounceOffset; the row rises by
        // twice diff while the panels below rise by three times diff, which staggers the slide.
        this.drawSelectorPart(g, 1, 57 - this.bounceOffset, 70 - (diff << 1));
        this.drawSelectorPart(g, 2, 153 + this.bounceOffset, 70 - (diff << 1));
        this.drawLeftNumber(g, 110, 72 - diff, 2);
        // Page indicator reads infoPage + 1 out of 2, drawn as two numbers around the icons[10]
        // separator.
        this.drawRightNumber(g, 103, 72 - diff, this.infoPage + 1);
        g.drawImage(this.icons[10], 103, 72 - diff, 20);
        // page arrows bounce back and forth by up to 4 pixels
        if (this.bounceDir == 0) {
            if (this.bounceOffset < 4) {
                this.bounceOffset++;
            } else {
                this.bounceDir = 1;
            }
        } else if (this.bounceDir == 1) {
            if (this.bounceOffset > 0) {
                this.bounceOffset--;
            } else {
                this.bounceDir = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(31, 25, 42);
        g.fillRect(30, 95 - diff * 3, 96, 90);
        g.fillRect(30, 185 - diff * 3, 96, 84);
        g.setColor(197, 192, 202);
        g.fillRect(30, 169 - diff * 3, 96, 1);
        this.drawFrame(g, -42, 95 - diff * 3, 95, 170, 0);
        g.setColor(31, 25, 42);
        g.fillRect(55, 275 - diff * 3, 68, 8);
        this.drawFrame(g, -40, 275 - diff * 3, 50, 6, 0);
        g.drawImage(this.icons[11], 60, 274 - diff * 3, 20);
        this.drawLeftNumber(g, 72, 275 - diff * 3, this.player.money);
        // Page 0 shows player stats and the equipped weapon; any other page shows the pet.
        if (this.infoPage == 0) {
            g.drawImage(this.roleInfoImages[0], 30, 96 - diff * 3, 20);
            g.drawImage(this.roleInfoImages[1], 30, 236 - diff * 3, 20);
            this.drawLeftNumber(g, 97, 101 - diff * 3, this.player.maxHealth);
            this.drawRightNumber(g, 90, 101 - diff * 3, this.player.health);
            g.drawImage(this.icons[10], 90, 101 - diff * 3, 20);
            this.drawLeftNumber(g, 97, 114 - diff * 3, this.player.maxEnergy);
            this.drawRightNumber(g, 90, 114 - diff * 3, this.player.energy);
            g.drawImage(this.icons[10], 90, 114 - diff * 3, 20);
            this.drawRightNumber(g, 100, 128 - diff * 3, this.player.attack);
            this.drawRightNumber(g, 100, 142 - diff * 3, this.player.defense);
            this.drawLeftNumber(g, 97, 157 - diff * 3, this.player.expToLevel);
            this.drawRightNumber(g, 90, 157 - diff * 3, this.player.exp);
            g.drawImage(this.icons[10], 90, 157 - diff * 3, 20);
            if (this.player.weapon >= 0) {
                // Weapon images start at itemIcons index 35, so weapon 2 uses image 37;
                // anchor 33 is bottom-centre.
                g.drawImage(this.itemIcons[this.player.weapon + 35], 82, 216 - diff * 3, 33);
                this.drawRightNumber(g, 95, 254 - diff * 3, this.player.weaponStats[this.player.weapon][1]);
                this.drawRightNumber(g, 95, 240 - diff * 3, this.player.weaponStats[this.player.weapon][0]);
            }
            g.drawImage(this.avatarImage, diff + 240 + 30, 305, 40);
        } else {
            g.drawImage(this.roleInfoImages[2], 30, 200 - diff * 3, 20);
            // With no pet (activeEffect below 0) only the static panel and portrait are drawn.
            if (this.player.activeEffect >= 0) {
                g.drawImage(this.itemIcons[this.player.activeEffect + 23], 58, 100 - diff * 3, 20);
                g.drawImage(this.nameImages[this.player.activeEffect + 23], 58, 150 - diff * 3, 20);
                this.drawLeftNumber(g, 97, 205 - diff * 3, 3);
                this.drawRightNumber(g, 90, 205 - diff * 3, this.player.effectLevel);
                g.drawImage(this.icons[10], 90, 205 - diff * 3, 20);
                // The pet page repeats the player's hp and maxHealth rather than pet-specific values.
                this.drawLeftNumber(g, 97, 219 - diff * 3, this.player.maxHealth);
                this.drawRightNumber(g, 90, 219 - diff * 3, this.player.health);
                g.drawImage(this.icons[10], 90, 219 - diff * 3, 20);
                this.drawLeftNumber(g, 97, 233 - diff * 3, this.player.effectLimit);
                this.drawRightNumber(g, 90, 233 - diff * 3, this.player.effectExp);
                g.drawImage(this.icons[10], 90, 233 - diff * 3, 20);
            }
            g.drawImage(this.avatarImage, diff + 240 + 30, 305, 40);
            if (this.player.activeEffect >= 0) {
                // The early return keeps the fallback banner below from being drawn over the pet
                // banner.
                this.drawBanner(g, show, -1, 3, this.player.activeEffect + 32);
                return;
            }
        }
        this.drawBanner(g, show, -1, 3, -1);
    }

    /**
     * At menu level 1 this moves through the three slots (0..2); otherwise through the five skills
     * (0..4). Both wrap, so pressing it on 0 jumps to the last entry.
     */
    public final void selectPrevious() {
        if (this.menuLevel != 1) {
            if (this.skillCursor > 0) {
                this.skillCursor--;
            } else {
                this.skillCursor = 4;
            }
        } else {
            if (this.slotCursor > 0) {
                this.slotCursor--;
            } else {
                this.slotCursor = 2;
            }
        }
    }

    /**
     * Mirror of selectPrevious: at the last entry it wraps to 0.
     */
    public final void selectNext() {
        if (this.menuLevel != 1) {
            if (this.skillCursor < 4) {
                this.skillCursor++;
            } else {
                this.skillCursor = 0;
            }
        } else {
            if (this.slotCursor < 2) {
                this.slotCursor++;
            } else {
                this.slotCursor = 0;
            }
        }
    }

    /**
     * Level 0 moves on to slot choice only if the highlighted skill is unlocked; a locked skill
     * leaves the menu unchanged. Level 1 writes the skill into the chosen slot and returns to
     * level 0; for example skill 2 into slot 1 sets skillSlots[1] to 12.
     */
    public final void confirmSelection() {
        if (this.menuLevel == 0 && this.skillUnlocked[this.skillCursor] == 1) {
            this.menuLevel = 1;
        } else if (this.menuLevel == 1) {
            this.skillSlots[this.slotCursor] = 10 + this.skillCursor;
            this.menuLevel = 0;
            // Only once, and only at tutorial step 19, the fifth tutorial message is replaced by a
            // prompt naming the key that matches the chosen slot.
            if (!this.tutorialShortcutShown && this.currentStep == 19) {
                if (this.slotCursor == 0) {
                    gameIns.gameScreen.messages[4] = "请按下已装备的技能快捷键“7”";
                } else if (this.slotCursor == 1) {
                    gameIns.gameScreen.messages[4] = "请按下已装备的技能快捷键“*”";
                } else if (this.slotCursor == 2) {
                    gameIns.gameScreen.messages[4] = "请按下已装备的技能快捷键“9”";
                }
                this.tutorialShortcutShown = true;
            }
        }
    }

    public final void drawSkillPanel(Graphics g, int diff, boolean show) {
        if (this.boxImages == null) {
            this.loadBoxImages();
        }
        // Ten name images, two per skill; a failed load leaves the remaining entries null because
        // the loop exits on the first exception.
        if (this.skillNameImages == null) {
            this.skillNameImages = new Image[10];
            try {
                for (int i = 0; i < this.skillNameImages.length; i++) {
                    this.skillNameImages[i] = Image.createImage(new StringBuffer().append("/skillName/jn").append(1 + i).append(".png").toString());
                }
            } catch (Exception e) {
            }
        }
        if (this.avatarImage == null) {
            try {
                this.avatarImage = Image.createImage("/touxiang/touxiang0.png");
            } catch (IOException e) {
            }
        }
        drawSlide(g, 18 - diff, 51, 42, 1);
        drawSlide(g, 18 - diff, 66, 42, 1);
        drawSlide(g, diff + 222, 51, 71, 2);
        drawSlide(g, diff + 222, 66, 71, 2);
        for (int i = 0; i < 2; i++) {
            drawSlide(g, 18 - diff, 131 + i * 85, 3, 1);
            drawSlide(g, 18 - diff, 146 + i * 85, 3, 1);
            drawSlide(g, diff + 222, 131 + i * 85, 88, 2);
            drawSlide(g, diff + 222, 146 + i * 85, 88, 2);
        }
        g.drawImage(this.boxImages[11], 105, 45 - diff, 17);
        g.drawImage(this.quickMenuImages[5], 105, 52 - diff, 17);
        g.setClip(0, 0, 240, 320);
        g.setColor(31, 25, 42);
        g.fillRect(30, 125 - diff * 3, 96, 115);
        g.setColor(197, 192, 202);
        for (int i = 0; i < 5; i++) {
            // Index 2*i plus the unlocked flag picks the locked or unlocked variant; for example
            // unlocked skill 3 uses image 7.
            g.drawImage(this.skillNameImages[2 * i + this.skillUnlocked[i]], 78, 129 + i * 22 - diff * 3, 17);
            if (this.skillCursor == i) {
                g.drawImage(this.icons[17], 45 - this.arrowOffsets[this.arrowFrame], 131 + i * 22 - diff * 3, 17);
                g.drawImage(this.icons[16], 111 + this.arrowOffsets[this.arrowFrame], 131 + i * 22 - diff * 3, 17);
            }
        }
        // arrowFrame advances once per draw and wraps after the eighth entry.
        if (this.arrowFrame < this.arrowOffsets.length - 1) {
            this.arrowFrame++;
        } else {
            this.arrowFrame = 0;
        }
        for (int i = 0; i < 4; i++) {
            g.fillRect(30, 147 + i * 22 - diff * 3, 96, 1);
        }
        this.drawFrame(g, -42, 125 - diff * 3, 95, 110, 0);
        g.drawImage(this.avatarImage, diff + 240 + 30, 305, 40);
        // Banner ids 22..26 describe unlocked skills and 27..31 locked ones, chosen by the
        // highlighted skill.
        if (this.skillUnlocked[this.skillCursor] != 0) {
            this.drawBanner(g, show, 5, 3, 22 + this.skillCursor);
        } else {
            this.drawBanner(g, show, 5, 3, 27 + this.skillCursor);
        }
        this.drawAnimatedSprite(g, 120, 277);
        // Slot choice draws three boxes 24 pixels apart at x 75, 99 and 123; the cursor sprite is
        // placed at a fixed y and does not follow diff like the boxes do.
        if (this.menuLevel == 1) {
            g.drawImage(this.icons[13], 75, 90 - diff * 3, 20);
            if (this.slotCursor == 0) {
                this.cursorSprite.draw(g, 87, 102);
                this.cursorSprite.update();
            }
            // Empty slots (-1) draw only the box and key icon.
            if (this.skillSlots[0] >= 0) {
                g.drawImage(this.slotIcons[this.skillSlots[0]], 79, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[7], 90, 104 - diff * 3, 20);
            g.drawImage(this.icons[13], 99, 90 - diff * 3, 20);
            if (this.slotCursor == 1) {
                this.cursorSprite.draw(g, 111, 102);
                this.cursorSprite.update();
            }
            if (this.skillSlots[1] >= 0) {
                g.drawImage(this.slotIcons[this.skillSlots[1]], 103, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[14], 114, 104 - diff * 3, 20);
            g.drawImage(this.icons[13], 123, 90 - diff * 3, 20);
            if (this.slotCursor == 2) {
                this.cursorSprite.draw(g, 135, 102);
                this.cursorSprite.update();
            }
            if (this.skillSlots[2] >= 0) {
                g.drawImage(this.slotIcons[this.skillSlots[2]], 127, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[9], 138, 104 - diff * 3, 20);
        }
    }

    public final void drawScrollingText(Graphics g, String text, int x, int y, int w) {
        // First call after a reset starts the text at x 120 and measures it once; later calls
        // reuse that width even if text changes.
        if (this.scrollTextWidth == -1) {
            this.scrollOffset = 0;
            this.scrollStart = 120;
            this.scrollTextWidth = Fonts.font.stringWidth(text);
        }
        g.setColor(0xffffff);
        g.setFont(Fonts.font);
        // Clip is a 40-pixel band ending 2 pixels below the baseline y; anchor 36 is bottom-left.
        g.setClip(x, y - 38, w, 40);
        g.drawString(text, this.scrollStart - this.scrollOffset, y, 36);
        // Text moves left by scrollSpeed each frame until its right edge passes x 0, then restarts
        // from x 240. For example a 100-pixel string restarting at 240 needs offset 340, which is
        // 170 frames at speed 2.
        if (this.scrollStart - this.scrollOffset > -this.scrollTextWidth) {
            this.scrollOffset += this.scrollSpeed;
        } else {
            this.scrollOffset = 0;
            this.scrollStart = 240;
        }
        g.setClip(0, 0, 240, 320);
    }

    // Draws the number right-aligned, one digit image per decimal place.
    public final void drawBigNumber(Graphics g, int x, int y, int number) {
        int place = 1;
        if (number < 0) {
            number = 0;
        }
        int length = new StringBuffer().append(number).append("").toString().length();
        for (int i = 0; i < length; i++) {
            // Anchor 24 is top-right, so digits go from least significant leftwards, 16 pixels
            // apart; 305 draws 5 at x, 0 at x-16 and 3 at x-32. Negative input is shown as 0.
            g.drawImage(this.bigNumberImages[number / place % 10], x, y, 24);
            place *= 10;
            x -= 16;
        }
    }

    public final void drawCount(Graphics g, int count, int x, int y) {
        // The × sign is drawn 6 pixels down and the number starts 5 pixels to its right.
        g.drawImage(this.icons[12], x, y + 6, 20);
        this.drawLeftNumber(g, x + 5, y + 4, count);
    }

    public final void drawLoading(Graphics g, int progress) {
        if (this.loadingImages == null) {
            try {
                this.loadingImages = new Image[3];
                this.loadingImages[0] = Image.createImage("/load/xiaotishi.png");
                this.loadingImages[1] = Image.createImage("/load/beijing.png");
                this.loadingImages[2] = Image.createImage("/load/renyijian.png");
            } catch (Exception e) {
            }
        }
        if (this.avatarImage == null) {
            try {
                // Loads a different portrait from the stats and skill screens; since they all
                // share the field, whichever screen draws first after a release decides which
                // image is kept.
                this.avatarImage = Image.createImage("/touxiang/touxiang2.png");
            } catch (IOException e) {
            }
        }
        // background tiles scroll down by one pixel per frame
        for (int i = 0; i < 10; i++) {
            // Ten 36-pixel tiles starting at -36 and shifted by 0..35 always cover the 320-pixel
            // height.
            g.drawImage(this.loadingImages[1], 0, -36 + i * 36 + this.loadingScroll, 20);
        }
        this.loadingScroll++;
        if (this.loadingScroll >= 36) {
            this.loadingScroll = 0;
        }
        g.drawImage(this.loadingImages[0], 120, 30, 17);
        // The tip is picked once per load cycle; abs of the remainder by hints.length picks a hint.
        if (this.tipLines == null) {
            this.random = new Random();
            this.tipLines = StringUtil.wrap(this.hints[Math.abs(this.random.nextInt() % this.hints.length)], Fonts.font, 190, "");
        }
        g.setFont(Fonts.font);
        g.setColor(16777215);
        for (int i = 0; i < this.tipLines.size(); i++) {
            g.drawString((String) this.tipLines.elementAt(i), 25, 65 + i * 18, 20);
        }
        g.drawImage(this.avatarImage, 230, 310, 40);
        this.drawBanner(g, true, -1, -1, -1);
        // Below 100 the progress is drawn right-aligned ending at x 125 followed by
        // bigNumberImages[10]; the return skips the completion prompt.
        if (progress < 100) {
            this.drawBigNumber(g, 125, 302, progress);
            g.drawImage(this.bigNumberImages[10], 140, 302, 17);
            return;
        }
        // blinking prompt once loading is complete
        if (this.loadingScroll % 18 < 9) {
            g.drawImage(this.loadingImages[2], 120, 302, 17);
        }
    }

    /**
     * Clearing these makes the next drawLoading reload its images and pick a new tip; clearing
     * avatarImage also makes the other screens reload theirs.
     */
    public final void releaseLoading() {
        this.tipLines = null;
        this.loadingImages = null;
        this.random = null;
        this.avatarImage = null;
    }

    /**
     * Nothing is drawn unless effectPlaying is set. The marker sprite sits 20 pixels left of x for
     * dir 1, with transform 2, or 20 pixels right otherwise. A negative index draws only the
     * marker and never clears the flag.
     */
    public final void drawEffect(Graphics g, int x, int y, int dir, int index, boolean showMarker) {
        if (this.effectPlaying) {
            if (showMarker) {
                if (dir == 1) {
                    this.effects[3].setFacing(2);
                    this.effects[3].draw(g, x - 20, y - 40);
                } else {
                    this.effects[3].setFacing(0);
                    this.effects[3].draw(g, x + 20, y - 40);
                }
                this.effects[3].update();
            }
            if (index >= 0) {
                this.effects[index].draw(g, x, y - 20);
                this.effects[index].update();
                // Playing stops once update reaches the last frame of the effect sprite.
                if (this.effects[index].getFrame() == this.effects[index].getFrameCount() - 1) {
                    this.effectPlaying = false;
                }
            }
        }
    }

    /**
     * Same drawing as drawEffect but gated by playerEffectPlaying and a living player, and the
     * marker is always drawn. Both methods advance the shared effects[3], so running both in
     * one frame moves the marker twice as fast.
     */
    public final void drawPlayerEffect(Graphics g, int x, int y, int dir, int index) {
        if (this.playerEffectPlaying && this.player.health > 0) {
            if (dir == 1) {
                this.effects[3].setFacing(2);
                this.effects[3].draw(g, x - 20, y - 40);
            } else {
                this.effects[3].setFacing(0);
                this.effects[3].draw(g, x + 20, y - 40);
            }
            this.effects[3].update();
            if (index >= 0) {
                this.effects[index].draw(g, x, y - 20);
                this.effects[index].update();
                if (this.effects[index].getFrame() == this.effects[index].getFrameCount() - 1) {
                    this.playerEffectPlaying = false;
                }
            }
        }
    }

    // Each entry: x, y, value, active flag, type (0 = small digits, otherwise a timer with large digits).
    public final void addDamageNumber(int x, int y, int value, int type) {
        // Consecutive entries are staggered by index mod 3, so overlapping hits fan out: index 4
        // gives 4 mod 3 = 1 and x - 10.
        if (this.damageIndex % 3 == 0) {
            this.damageNumbers[this.damageIndex][0] = x;
        } else if (this.damageIndex % 3 == 1) {
            this.damageNumbers[this.damageIndex][0] = x - 10;
        } else if (this.damageIndex % 3 == 2) {
            this.damageNumbers[this.damageIndex][0] = x + 10;
        }
        // Type 1 numbers start 20 pixels higher.
        if (type == 1) {
            this.damageNumbers[this.damageIndex][1] = y - 20;
        } else {
            this.damageNumbers[this.damageIndex][1] = y;
        }
        this.damageNumbers[this.damageIndex][2] = value;
        this.damageNumbers[this.damageIndex][3] = 1;
        this.damageNumbers[this.damageIndex][4] = type;
        // The index wraps after 10 entries, so an eleventh number overwrites the oldest even if it
        // is still active.
        this.damageIndex++;
        if (this.damageIndex > this.damageNumbers.length - 1) {
            this.damageIndex = 0;
        }
    }

    public final void drawDamageNumbers(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < this.damageNumbers.length; i++) {
            if (this.damageNumbers[i][3] == 1) {
                int x = this.damageNumbers[i][0] - offsetX;
                int y = this.damageNumbers[i][1] - offsetY;
                int value = this.damageNumbers[i][2];
                if (value < 0) {
                    value = 0;
                }
                int place = 1;
                // Digits are drawn right-aligned from the least significant: small ones 11 pixels
                // apart, large ones 31.
                for (int length = new StringBuffer().append(value).append("").toString().length(); length > 0; length--) {
                    if (this.damageNumbers[i][4] == 0) {
                        g.drawImage(this.damageDigits[value / place % 10], x, y, 24);
                        x -= 11;
                    } else {
                        g.drawImage(this.rewardDigits[value / place % 10], x, y, 24);
                        x -= 31;
                    }
                    place *= 10;
                }
                // While the number's screen y is above 130, type 0 rises one pixel per frame.
                // Other types keep y and count field 4 up as a timer, ending once it reaches 30;
                // starting from type 1 that is 29 frames. Once screen y is 130 or less the entry
                // is dropped at once.
                if (this.damageNumbers[i][1] - offsetY > 130) {
                    if (this.damageNumbers[i][4] == 0) {
                        this.damageNumbers[i][1]--;
                        continue;
                    }
                    this.damageNumbers[i][4]++;
                    if (this.damageNumbers[i][4] < 30) {
                        continue;
                    }
                }
                this.damageNumbers[i][3] = 0;
            }
        }
    }

    // Returns true once the rising label has finished.
    public final boolean drawTransition(Graphics g) {
        boolean done = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The screen is cleared to black, and the transition sprite follows the player sprite's
        // position.
        this.transitionSprite.draw(g, this.player.sprite.getX(), this.player.sprite.getY());
        this.transitionSprite.update();
        this.player.labelStep++;
        // The label rises 3 pixels per step from 70 above screenY; at step 14 it is 112 above.
        g.drawImage(this.buttonImages[this.player.labelImage], this.player.screenX, this.player.screenY - 20 - 50 - this.player.labelStep * 3, 17);
        // Starting from -1 the step runs 0..14, so done comes on the fifteenth call, and labelStep
        // is set back to -1 ready for the next transition.
        if (this.player.labelStep >= 14) {
            this.player.labelStep = -1;
            done = true;
        }
        return done;
    }

    /**
     * True while the fee sent for a mall row is still below the row's total fee.
     */
    public boolean isPurchased(int row) {
        return itemCounts[row] < itemCounts[itemCounts.length / 2 + row];
    }

    /**
     * Reads the mall purchases from record 3 in the order ShopScreen.sendPayment writes them: every
     * itemCounts entry, then the nine flags. The fresh store's "0" placeholder means nothing is
     * bought yet, so everything is left as it is.
     */
    public void loadPurchases() {
        byte[] record = gameIns.saveStore.readRecord(3);
        if (new String(record, 0, record.length).equals("0")) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readInt();
            }
            fullVersion = in.readBoolean();
            allLevelsOpen = in.readBoolean();
            otherPurchase1 = in.readBoolean();
            otherPurchase2 = in.readBoolean();
            otherPurchase3 = in.readBoolean();
            expBoost = in.readBoolean();
            revivePurchased = in.readBoolean();
            unlimitedSkills = in.readBoolean();
            autoHeal = in.readBoolean();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the game to record 2 as ints, the layout load reads back: the story step, the
     * fixed-length tables, the bag grid, taskGoal, each player vector as its size and then its
     * values (item and task records by id), then the player's numbers. Before the hub is reached
     * (story steps below 44) there is no hub game to write, so an earlier save stays as it was.
     */
    public void save() {
        if (currentStep < 44) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentStep);
            for (int i = 0; i < taskStates.length; i++) {
                out.writeInt(taskStates[i]);
            }
            for (int i = 0; i < skillUnlocked.length; i++) {
                out.writeInt(skillUnlocked[i]);
            }
            for (int i = 0; i < skillSlots.length; i++) {
                out.writeInt(skillSlots[i]);
            }
            for (int i = 0; i < quickKinds.length; i++) {
                out.writeInt(quickKinds[i]);
            }
            for (int i = 0; i < quickSlots.length; i++) {
                out.writeInt(quickSlots[i]);
            }
            // Map state is written with its row and column counts first. It assumes at least one row.
            int rows = grid.length;
            int columns = grid[0].length;
            out.writeInt(rows);
            out.writeInt(columns);
            for (int i = 0; i < rows; i++) {
                for (int n = 0; n < columns; n++) {
                    out.writeInt(grid[i][n]);
                }
            }
            out.writeInt(taskGoal);
            out.writeInt(player.items.size());
            for (int i = 0; i < player.items.size(); i++) {
                out.writeInt(((Item) player.items.elementAt(i)).id);
            }
            out.writeInt(player.counts.size());
            // Counts are kept as strings in the vectors and written as ints.
            for (int i = 0; i < player.counts.size(); i++) {
                out.writeInt(Integer.parseInt("" + player.counts.elementAt(i)));
            }
            out.writeInt(player.itemSlots.size());
            for (int i = 0; i < player.itemSlots.size(); i++) {
                out.writeInt(Integer.parseInt("" + player.itemSlots.elementAt(i)));
            }
            out.writeInt(player.storedItems.size());
            for (int i = 0; i < player.storedItems.size(); i++) {
                out.writeInt(((Item) player.storedItems.elementAt(i)).id);
            }
            out.writeInt(player.storedCounts.size());
            for (int i = 0; i < player.storedCounts.size(); i++) {
                out.writeInt(Integer.parseInt("" + player.storedCounts.elementAt(i)));
            }
            out.writeInt(player.activeTasks.size());
            for (int i = 0; i < player.activeTasks.size(); i++) {
                out.writeInt(((Caption) player.activeTasks.elementAt(i)).id);
            }
            out.writeInt(player.taskStatus.size());
            for (int i = 0; i < player.taskStatus.size(); i++) {
                out.writeInt(Integer.parseInt("" + player.taskStatus.elementAt(i)));
            }
            out.writeInt(player.chapter);
            out.writeInt(player.money);
            out.writeInt(player.health);
            out.writeInt(player.energy);
            out.writeInt(player.maxHealth);
            out.writeInt(player.maxEnergy);
            out.writeInt(player.exp);
            out.writeInt(player.level);
            out.writeInt(player.area);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            out.writeInt(player.expToLevel);
            out.writeInt(player.weapon);
            out.writeInt(player.ammo);
            out.writeInt(player.maxAmmo);
            out.writeInt(player.buffTimer);
            out.writeInt(player.rageTimer);
            out.writeInt(player.armor);
            out.writeInt(player.activeEffect);
            out.writeInt(player.effectLevel);
            out.writeInt(player.effectExp);
            out.writeInt(player.effectLimit);
            byte[] data = bytes.toByteArray();
            gameIns.saveStore.writeRecord(2, data, 0, data.length);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 2 back in the order save writes it, over a fresh game from reset, and returns
     * true. The fresh store's "0" placeholder means nothing was saved: the game is left as it is
     * and false is returned. Bag, storage and task records are looked up by id in itemTable and
     * taskTable, so loadMapData must have run.
     */
    public boolean load() {
        byte[] record = gameIns.saveStore.readRecord(2);
        if (new String(record, 0, record.length).equals("0")) {
            return false;
        }
        reset();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            currentStep = in.readInt();
            for (int i = 0; i < taskStates.length; i++) {
                taskStates[i] = in.readInt();
            }
            for (int i = 0; i < skillUnlocked.length; i++) {
                skillUnlocked[i] = in.readInt();
            }
            for (int i = 0; i < skillSlots.length; i++) {
                skillSlots[i] = in.readInt();
            }
            for (int i = 0; i < quickKinds.length; i++) {
                quickKinds[i] = in.readInt();
            }
            for (int i = 0; i < quickSlots.length; i++) {
                quickSlots[i] = in.readInt();
            }
            int rows = in.readInt();
            int columns = in.readInt();
            grid = new int[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int n = 0; n < columns; n++) {
                    grid[i][n] = in.readInt();
                }
            }
            taskGoal = in.readInt();
            // Each vector gets back the element type GameState keeps in it: Item and Caption
            // records, or counts and cells as decimal strings.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.items.addElement(itemTable.get(new Integer(in.readInt())));
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.counts.addElement("" + in.readInt());
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.itemSlots.addElement("" + in.readInt());
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.storedItems.addElement(itemTable.get(new Integer(in.readInt())));
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.storedCounts.addElement("" + in.readInt());
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.activeTasks.addElement(taskTable.get(new Integer(in.readInt())));
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                player.taskStatus.addElement("" + in.readInt());
            }
            player.chapter = in.readInt();
            player.money = in.readInt();
            player.health = in.readInt();
            player.energy = in.readInt();
            player.maxHealth = in.readInt();
            player.maxEnergy = in.readInt();
            player.exp = in.readInt();
            player.level = in.readInt();
            player.area = in.readInt();
            player.attack = in.readInt();
            player.defense = in.readInt();
            player.expToLevel = in.readInt();
            player.weapon = in.readInt();
            player.ammo = in.readInt();
            player.maxAmmo = in.readInt();
            player.buffTimer = in.readInt();
            player.rageTimer = in.readInt();
            player.armor = in.readInt();
            player.activeEffect = in.readInt();
            player.effectLevel = in.readInt();
            player.effectExp = in.readInt();
            player.effectLimit = in.readInt();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
