/*
 * Holds the state and assets of a game stage, such as flags, grid and piece tables, sprites,
 * images and hint text. It has no methods, so other classes in the package read and write these
 * fields directly, and nothing here fixes an order of use. Field initializers run top to bottom
 * when a Stage is built, and some of them read fields declared above them.
 */
package app.game2;

import app.game.GameState;
import app.gfx.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Stage {
    public int mode;
    public boolean running;
    public boolean paused;
    public boolean started;
    public boolean finished;
    public boolean showHelp;
    public boolean showMenu;
    public boolean locked;
    public boolean moving;
    public boolean redraw;
    /**
     * Static, so one counter is shared by every Stage instance rather than kept per stage.
     */
    public static int frameCount;
    public GameState gameState;
    private Sprite heroSprite;
    private Image[] dialogFrames;
    private Sprite[] tileSprites;
    private int slotCount = 19;
    /**
     * Two ints per slot, so the length is 19 << 1 = 38; slotCount must stay declared above this
     * line, or it would still be 0 here and the array would be empty.
     */
    public int[] slotPositions = new int[slotCount << 1];
    private int effectTimer;
    private boolean effectActive2;
    /**
     * Starts at -1, which lies outside any array index.
     */
    int pendingMove = -1;
    public int[][] gridSizes = {{4, 4}, {5, 5}, {6, 6}};
    /**
     * Sized from the first gridSizes entry, giving a 4 by 4 grid; the 5 by 5 and 6 by 6 entries
     * are not applied here.
     */
    int[][] grid = new int[gridSizes[0][0]][gridSizes[0][1]];
    private int gridX = 25;
    private int gridY = 110;
    Image[] tileImages;
    int tileCount;
    int tileX = 0;
    int tileY = 0;
    boolean tilesReady;
    private Image[] effectImages;
    private int tileFrame;
    int[] blockSize = {6, 4};
    private int blockX = 24;
    private int blockY = 60;
    int cursorX;
    int cursor3;
    boolean cursorVisible;
    int scrollX = 0;
    int scrollY = 0;
    private Sprite cursorSprite;
    Sprite bossSprite;
    private int animIndex;
    /**
     * Each value appears twice, so the 12 entries step 0 to 3 and back to 1.
     */
    private int[] animFrames = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1};
    public boolean fadeOut;
    public boolean gameOver;
    public int stageNo;
    public int difficulty = 1;
    boolean bossVisible;
    private int lastAction = -1;
    /**
     * Each row holds two ints, across 44 rows.
     */
    private int[][] pieceSizes = {{7, 2}, {5, 5}, {7, 2}, {3, 5}, {6, 4}, {3, 2}, {5, 6}, {3, 2}, {3, 2}, {3, 2}, {1, 1},
            {1, 1}, {1, 1}, {1, 10}, {1, 1}, {1, 1}, {8, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {7, 1},
            {7, 1}, {7, 1}, {7, 1}, {6, 7}, {6, 7}, {12, 1}, {12, 1}, {1, 11}, {1, 11}, {3, 1}, {2, 1}, {2, 1}, {2, 1},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 6}, {6, 2}, {2, 6}};
    private int[] pieceOffsets = {0, 13, 26};
    private int pieceIndex;
    private int pieceCount;
    static boolean soundOn;
    private Sprite[] iconSprites;
    /**
     * Twelve entries of two ints each.
     */
    private int[][] iconPositions = {{51, 9}, {99, 9}, {145, 9}, {193, 9}, {9, 22}, {9, 44}, {9, 159}, {9, 184}, {237, 22},
            {237, 44}, {237, 159}, {237, 184}};
    private int selectedIcon = -1;
    private int iconTimer;
    private int centerX = 160;
    private int screenWidth = 320;
    private int scrollPos;
    private int screenHeight = 240;
    Image[] countImages;
    public boolean dialogOpen;
    Vector messages;
    /**
     * Read from GameCanvas.instance during construction, so that instance must exist before any
     * Stage is created, or this initializer throws a NullPointerException.
     */
    int canvasHeight = GameCanvas.instance.getHeight();
    private int messageLine;
    public String message;
    private int messageX;
    private int messageY;
    boolean messageShown = false;
    boolean messageDone;
    int messageDelay = 60;
    private int messageTimer;
    private int lineHeight = 14;
    int textWidth;
    private int fadeTime;
    private int fadeTimer;
    private int energy;
    /**
     * The static image arrays are shared by every Stage instance.
     */
    private static Image[] bigNumberImages;
    private static Image[] commandImages;
    public static Image[] fieldImages;
    private Image[] iconImages;
    Image[] arrowImages;
    public Image[] buttonImages;
    private Image[] backgroundImages;
    private Image[] bgImages;
    Image[] bannerImages;
    Image[] mcImages;
    private Image[] numberImages;
    Image cursorImage;
    private Sprite[] bannerSprites;
    private Sprite[] buttonSprites;
    Image frameImage;
    // Each entry: hint text and the portrait id of the character who says it.
    public String[][] hintMessages = {{"\u5965\u5361\u5e0c\u5c14\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "1"},
            {"\u73cd\u59ae\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "8"},
            {"\u6770\u62c9\u5fb7\uff1a\u8bf7\u5148\u53bb\u627e\u827e\u7c73\u4e3d\uff01", "5"},
            {"\u5965\u5361\u5e0c\u5c14\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "1"},
            {"\u73cd\u59ae\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "8"},
            {"\u827e\u7c73\u4e3d\uff1a\u8bf7\u5148\u53bb\u627e\u6770\u62c9\u5fb7\uff01", "2"}};
}
