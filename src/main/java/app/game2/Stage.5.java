/*
 * Renders the in-game interface each frame: a banner frame that slides in from the screen edges,
 * side and corner icons, a two-speed scrolling backdrop, digit readouts and HUD bars, the item
 * grid with its placement test, a wrapped text box and an eight-entry quick menu. Each draw method
 * moves its own animation counters one step per call, so each is meant to be called once per
 * frame, and motion speed follows the frame rate. Images load on first use from resource paths. A
 * load failure silently leaves later entries null. Item shapes are comma-separated strings in the
 * player's item list, decoded by readCell, while cellGrid marks taken cells and is addressed
 * through the current area's column count.
 */
package app.game2;

import java.io.IOException;
import java.util.Vector;

import app.game.Dialog;
import app.game.GameState;
import app.sprite.Sprite;
import app.util.StringUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the banner and side icons, the scrolling backgrounds, the number readouts and status
// bars, the cell grid that items are placed on, the text box and the quick menu.
public final class Stage {
    public int cursor;
    public boolean hidden;

    public boolean confirmed;

    public boolean open;
    public boolean xing;
    public static int variant;
    public GameState player;

    private Sprite heroSprite;

    // banner frame pieces
    private Image[] bannerImages;

    int pendingMove = -1; // requested panel direction (or -1 for none)
    public int[][] gridSizes = {{4, 4}, {5, 5}, {6, 6}}; // grid dimensions per area

    /**
     * Allocated with area 1's dimensions. All grid code turns a linear cell index into row and
     * column using gridSizes[player.area - 1][0] as the column count.
     */
    int[][] cellGrid = new int[gridSizes[0][0]][gridSizes[0][1]]; // cell occupancy grid

    private int cellSize = 25;          // pixel pitch of a cell
    private int panelY = 110;         // base y of the grid
    Image[] bgImages;   // box images: 0 backpack, 1 storage, 2..7 frames, 8..10 cell boxes

    int offsetX = 0; // x offset of the grid from the panel left edge
    int[] blockSize = {6, 4}; // visible grid size
    private int cellSize2 = 24;
    private int frameDelay = 60;
    boolean cursorVisible;
    private Sprite cursorSprite;
    Sprite bossSprite;
    public int currentCell; // currently-selected cell index
    private int[] columnOffsets = {0, 13, 26}; // per-area X-offset table

    // ----- banner view -----
    private int bannerSlide; // horizontal banner slide phase 0..20
    private int bannerDrop; // vertical banner drop phase 0..36
    static boolean bannerDone; // set when the banner drop finishes opening or closing
    private Sprite[] bannerSprites; // lamp sprites along the banner edges

    /**
     * Lamp positions along the banner edges: entries 0..3 run along the top and follow the drop,
     * 4..7 sit on the left and 8..11 on the right, and both side groups follow the slide.
     */
    private int[][] buttonRects = {{51, 9}, {99, 9}, {145, 9}, {193, 9}, {9, 22}, {9, 44}, {9, 159}, {9, 184}, {237, 22}, {237, 44}, {237, 159}, {237, 184}};
    private int lastSlot = -1; // last banner text index
    private int messageIndex; // x positions of the three foreground bands
    /**
     * Despite its name, this holds the second foreground band's x. It starts 160 past messageIndex
     * so the three bands tile across the screen.
     */
    private int screenWidth = 160;
    /**
     * Third foreground band's x, starting 320, which completes a 480-pixel cycle with the other
     * two bands.
     */
    private int scrollX3 = 320;
    private int bgX1; // x positions of the two background copies
    /**
     * Second background copy starts one 240-pixel screen width to the right of bgX1.
     */
    private int bgX2 = 240;
    Image[] backgroundImages; // background and foreground scroll images
    public boolean keepTip; // whether the text box is shown
    Vector items; // wrapped lines of the text box
    int lineHeight = UiMetrics.Display.getHeight();
    private int boxHeight; // height of the text box
    public String currentText; // text shown in the text box
    private int panelDir; // direction of the arrow bob
    private int optionCount; // horizontal bob offset of the arrow, -2..2
    boolean menuOpen2 = false; // whether the quick menu is open
    boolean saving;
    int fadeTime = 60; // slide-out progress 0..60 (0 open)
    private int fadeTimer; // sideways offset of the selected entry, -10..10
    private int iconIndex2 = 14; // banner text index for the selected entry
    int comboCount; // selected menu entry, 0..7
    private int bobDir; // direction of the selector pulse
    private int bobOffset; // current selector pulse, 0..4
    private int detailSlide; // slide-in phase of the confirmation panel, 0..10
    private static Image[] commandImages;   // side icons
    private static Image[] arrowImages;   // slide bar pieces
    public static Image[] commonImages;    // digits and shared icons
    private Image[] buttonImages3; // quick menu images
    public Image[] buttonImages;
    Image[] badgeImages;
    private Image[] countImages;
    private Sprite[] bulletSprites;
    public boolean editing;
    /**
     * Each value is an index into countImages drawn behind the matching left icon, and -1 draws
     * nothing.
     */
    int[] equipSlots = {-1, -1, -1}; // highlight indices for the three left icons
    public int[] pairBadges = {-1, -1}; // highlight indices for the two right icons
    int lastBadge = -1;
    public boolean dialogOpen; // keeps the wrapped lines when the text box closes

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
                    if (cell == 0 || cellGrid[y + pos / gridSizes[player.area - 1][0]][x + pos % gridSizes[player.area - 1][0]] == 0) {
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
                        cellGrid[y + position / gridSizes[player.area - 1][0]][x + position
                                % gridSizes[player.area - 1][0]] = 0;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private int readCell(Vector cells, int index, int pos) {
        String text = ((Dialog) cells.elementAt(index)).text;
        String copy = text;
        int sub = pos;
        String separator = ",";
        String copy2 = text;
        String[] parts;
        // Splits the item's Dialog text on commas and parses field pos. Field 0 is height, field 1
        // is width and the rest are cells. A non-numeric field or a too-short string throws from
        // here, outside any catch in the callers.
        return Integer.parseInt((parts = StringUtil.split(text, separator))[sub]);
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
                    if (cursorVisible && cellGrid[y + currentCell / gridSizes[player.area - 1][0]][x + currentCell % gridSizes[player.area - 1][0]] != 0) {
                        // x is the centred grid origin, (240 - 6*24)/2 = 48, minus the area's
                        // column offset, plus 25 per column shifted one cell right, less 2. For
                        // area 1, column 0 and x 0 this gives 48 + 25 - 2 = 71.
                        graphics.drawImage(bgImages[10], (240 - blockSize[0] * cellSize2) / 2 - columnOffsets[player.area - 1] + cellSize
                                * (pos % gridSizes[player.area - 1][0] + x + 1) - 2 + offsetX, panelY - frameDelay * 3 + cellSize
                                * (pos / gridSizes[player.area - 1][0] + y), 20);
                    } else {
                        graphics.drawImage(bgImages[9], (240 - blockSize[0] * cellSize2) / 2 - columnOffsets[player.area - 1] + cellSize
                                * (pos % gridSizes[player.area - 1][0] + x + 1) - 2 + offsetX, panelY - frameDelay * 3 + cellSize
                                * (pos / gridSizes[player.area - 1][0] + y), 20);
                    }
                }
            }
        }
    }

    // Slides the banner frame in or out, draws its lamps and side icons, and the banner text once fully open.
    public final void drawBanner(Graphics graphics, boolean open, int x, int y, int slot) {
        // A new banner text index resets lastBadge.
        if (this.lastSlot != slot) {
            this.lastSlot = slot;
            lastBadge = -1;
        }
        // bannerDone is cleared every call, so it is true only on the single frame on which the
        // drop reaches a limit.
        bannerDone = false;
        if (bannerImages == null) {
            loadBannerImages();
        }
        if (bgImages == null) {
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
        drawSideIcons(graphics, x, y, bannerSlide);
        // Lamps are hidden while either motion is fully closed, and their animation only advances
        // while they are visible.
        if (bannerSlide != 0 && bannerDrop != 0) {
            for (int i = 0; i < 4; i++) {
                bannerSprites[0].setPosition(buttonRects[i][0], buttonRects[i][1] + bannerDrop - 36);
                bannerSprites[0].draw(graphics);
            }
            for (int i = 4; i < 8; i++) {
                bannerSprites[1].setPosition(buttonRects[i][0] + bannerSlide - 20, buttonRects[i][1]);
                bannerSprites[1].draw(graphics);
            }
            for (int i = 8; i < 12; i++) {
                bannerSprites[1].setPosition(buttonRects[i][0] - bannerSlide + 20, buttonRects[i][1]);
                bannerSprites[1].draw(graphics);
            }
            bannerSprites[0].nextFrame();
            bannerSprites[1].nextFrame();
        }
        // Text appears only once the slide is fully open, and a negative slot disables it.
        if (slot >= 0 && bannerSlide == 20) {
            drawScrollingText(graphics, storyTexts[slot], 60, 318, 120);
        }
    }

    // Draws the corner icons, with an optional highlight behind each.
    public final void drawShelf(Graphics graphics) {
        graphics.drawImage(commonImages[18], 0, 320, 36);
        graphics.drawImage(commonImages[19], 240, 45, 24);
        bulletSprites[0].draw(graphics);
        bulletSprites[1].draw(graphics);
        bulletSprites[0].nextFrame();
        bulletSprites[1].nextFrame();
        // Each highlight is drawn centred (anchor 3) before its icon, so the icon sits on top. A
        // negative index skips the highlight.
        if (equipSlots[0] >= 0) {
            graphics.drawImage(countImages[equipSlots[0]], 12, 278, 3);
        }
        graphics.drawImage(commonImages[7], 16, 280, 20);
        if (equipSlots[1] >= 0) {
            graphics.drawImage(countImages[equipSlots[1]], 32, 293, 3);
        }
        graphics.drawImage(commonImages[14], 33, 295, 20);
        if (equipSlots[2] >= 0) {
            graphics.drawImage(countImages[equipSlots[2]], 52, 308, 3);
        }
        graphics.drawImage(commonImages[9], 56, 310, 20);
        if (pairBadges[1] >= 0) {
            graphics.drawImage(countImages[pairBadges[1]], 229, 72, 3);
        }
        graphics.drawImage(commonImages[3], 232, 74, 20);
        if (pairBadges[0] >= 0) {
            graphics.drawImage(countImages[pairBadges[0]], 208, 57, 3);
        }
        graphics.drawImage(commonImages[1], 211, 58, 20);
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
        if (messageIndex <= -160) {
            messageIndex += 480;
        }
        if (screenWidth <= -160) {
            screenWidth += 480;
        }
        if (scrollX3 <= -160) {
            scrollX3 += 480;
        }
        messageIndex -= 8;
        screenWidth -= 8;
        scrollX3 -= 8;
        graphics.drawImage(backgroundImages[0], bgX1, 0, 20);
        graphics.drawImage(backgroundImages[0], bgX2, 0, 20);
        graphics.drawImage(backgroundImages[1], messageIndex, 202, 20);
        graphics.drawImage(backgroundImages[1], screenWidth, 202, 20);
        graphics.drawImage(backgroundImages[1], scrollX3, 202, 20);
    }

    // Player HUD: portrait, three stat bars with value/maximum, task counter, level and rage bar.
    public final void drawStatusBars(Graphics graphics) {
        heroSprite.drawAt(graphics, 128, 23);
        heroSprite.nextFrame();
        graphics.setColor(0, 204, 255);
        // Bar widths scale to 36 pixels: 50 energy of 100 gives 18. Each maximum must be non-zero
        // for the division, and a value above its maximum draws a longer bar.
        graphics.fillRect(31, 17, 36 * player.energy / player.maxEnergy, 3);
        // The current value ends right-aligned at x 100 and the maximum starts at 107, with image
        // 10 drawn between them.
        drawLeftNumber(graphics, 107, 15, player.maxEnergy);
        drawRightNumber(graphics, 100, 15, player.energy);
        graphics.drawImage(commonImages[10], 100, 15, 20);
        graphics.setColor(255, 240, 0);
        graphics.fillRect(31, 27, 36 * player.exp / player.expToLevel, 3);
        drawLeftNumber(graphics, 107, 25, player.expToLevel);
        drawRightNumber(graphics, 100, 25, player.exp);
        graphics.drawImage(commonImages[10], 100, 25, 20);
        graphics.setColor(0, 255, 66);
        graphics.fillRect(31, 7, 36 * player.health / player.maxHealth, 3);
        drawLeftNumber(graphics, 107, 5, player.maxHealth);
        drawRightNumber(graphics, 100, 5, player.health);
        graphics.drawImage(commonImages[10], 100, 5, 20);
        if (player.currentTaskType >= 0) {
            graphics.drawImage(badgeImages[35 + player.currentTaskType], 192, 20, 3);
            drawRightNumber(graphics, 215, 31, player.taskProgress);
            graphics.drawImage(commonImages[10], 216, 31, 20);
            drawLeftNumber(graphics, 223, 31, player.maxProgress);
        }
        drawLeftNumber(graphics, 13, 24, player.level);
        // The rage bar is 50 pixels at a timer of 200, so 100 draws 25. It moves from y 62 to 95
        // while editing is set.
        if (player.rageTimer > 0) {
            if (editing) {
                graphics.drawImage(buttonImages[23], 0, 75, 20);
                graphics.setColor(0, 255, 66);
                // Returns so the non-editing copy of the bar below is not drawn as well.
                graphics.fillRect(25, 95, 50 * player.rageTimer / 200, 3);
                return;
            }
            graphics.drawImage(buttonImages[23], 0, 42, 20);
            graphics.setColor(0, 255, 66);
            graphics.fillRect(25, 62, 50 * player.rageTimer / 200, 3);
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
            bgImages = new Image[13];
            bgImages[0] = Image.createImage("/box/beibao.png");
            bgImages[1] = Image.createImage("/box/cangku.png");
            // Frame images 2..7 come from files numbered 1..6, and cell boxes 8..10 from files
            // numbered 1..3.
            for (int i = 2; i < 8; i++) {
                bgImages[i] = Image.createImage(new StringBuffer().append("/box/biankuang").append(i - 1).append(".png").toString());
            }
            for (int i = 8; i < 11; i++) {
                bgImages[i] = Image.createImage(new StringBuffer().append("/box/kuangzi").append(i - 7).append(".png").toString());
            }
            bgImages[11] = Image.createImage("/box/dakuangzi.png");
            bgImages[12] = Image.createImage("/box/qiehuan.png");
            cursorSprite = new Sprite("/sprite/xuanze.sprite", "/sprite/xuanze.png");
            cursorSprite.setLooping(true);
            bossSprite = new Sprite("/sprite/xuanzekuang.sprite", "/sprite/xuanzekuang.png");
            bossSprite.setLooping(true);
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
            bannerSprites = new Sprite[2];
            bannerSprites[0] = new Sprite("/sprite/shandeng.sprite", "/sprite/shandeng.png");
            bannerSprites[0].setLooping(true);
            bannerSprites[0].setAnimation(1);
            // The side lamp sprite is built from the top lamp sprite and then set to animation 0,
            // while the top one uses animation 1.
            bannerSprites[1] = new Sprite(bannerSprites[0]);
            bannerSprites[1].setLooping(true);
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
        String digits;
        // Digits are taken from the lowest place upwards, moving 5 pixels left each time with a
        // TOP|RIGHT anchor. 123 draws 3 at x, 2 at x-5 and 1 at x-10. Zero still draws a single 0.
        for (int length = (digits = new StringBuffer().append(value).append("").toString()).length(); length > 0; length--) {
            // commonImages 0..9 serve as digit images.
            graphics.drawImage(commonImages[value / place % 10], x, y, 24);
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
            graphics.drawImage(commonImages[Integer.parseInt(digits.substring(i, i + 1))], x, y, 20);
            x += 5;
        }
    }

    // Centered text box with a bobbing arrow; the text is wrapped on the first frame it is shown.
    public final void drawTextPanel(Graphics graphics) {
        if (keepTip) {
            // The first frame only wraps the text at 200 pixels (breaking also at "~") and sizes
            // the box, then returns without drawing. The box appears on the next call.
            if (items == null) {
                items = StringUtil.wrapText(currentText, UiMetrics.Display, 200, "~");
                // Box height is the line count times lineHeight plus 10 pixels of padding. Three
                // lines of height 16 give 58.
                boxHeight = items.size() * lineHeight + 10;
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
            graphics.drawImage(buttonImages[12], 120 + optionCount, 160 + boxHeight / 2, 17);
            if (panelDir == 0) {
                if (optionCount < 2) {
                    optionCount++;
                } else {
                    panelDir = 1;
                }
            } else if (panelDir == 1) {
                if (optionCount > -2) {
                    optionCount--;
                } else {
                    panelDir = 0;
                }
            }
            // Lines start 5 pixels below the box top, one lineHeight apart.
            for (int i = 0; i < items.size(); i++) {
                graphics.drawString((String) items.elementAt(i), 20, 160 - boxHeight / 2 + i * lineHeight + 5, 20);
            }
            return;
        }
        // With dialogOpen set, the wrapped lines survive the box closing and are reused the next
        // time it opens. Otherwise they are dropped and currentText is wrapped again.
        if (!dialogOpen) {
            items = null;
        }
    }

    // Quick menu: eight entries in two columns, moved by pendingMove, with a pulsing selector.
    // Entry 7 with saving set shows a confirmation panel instead.
    public final void drawInventory(Graphics graphics) {
        // Maps the selected entry to the banner text index shown in the banner below.
        switch (comboCount) {
            case 0:
                iconIndex2 = 14;
                break;
            case 1:
                iconIndex2 = 18;
                break;
            case 2:
                iconIndex2 = 15;
                break;
            case 3:
                iconIndex2 = 3;
                break;
            case 4:
                iconIndex2 = 16;
                break;
            case 5:
                iconIndex2 = 2;
                break;
            case 6:
                iconIndex2 = 17;
                break;
            case 7:
                iconIndex2 = 21;
                break;
            default:
                break;
        }
        // The frame that loads the menu images returns without drawing anything. If a load fails,
        // the array stays allocated with null entries and loading is not tried again.
        if (buttonImages3 == null) {
            buttonImages3 = new Image[10];
            try {
                buttonImages3[0] = Image.createImage("/kuaijie/guanlicaidan_03.png");
                buttonImages3[1] = Image.createImage("/kuaijie/guanlicaidan_07.png");
                buttonImages3[2] = Image.createImage("/kuaijie/guanlicaidan_09.png");
                buttonImages3[3] = Image.createImage("/kuaijie/guanlicaidan_14.png");
                buttonImages3[4] = Image.createImage("/kuaijie/guanlicaidan_16.png");
                buttonImages3[5] = Image.createImage("/kuaijie/guanlicaidan_20.png");
                buttonImages3[6] = Image.createImage("/kuaijie/guanlicaidan_22.png");
                buttonImages3[7] = Image.createImage("/kuaijie/guanlicaidan_26.png");
                buttonImages3[8] = Image.createImage("/kuaijie/guanlicaidan_29.png");
                buttonImages3[9] = Image.createImage("/kuaijie/dakuangzi.png");
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // The confirmation panel slides down 20 pixels per frame for ten frames, from y -75 to
        // 125, and replaces the menu while entry 7 is selected with saving set.
        if (comboCount == 7 && saving) {
            if (detailSlide < 10) {
                detailSlide++;
            }
            graphics.setColor(31, 25, 42);
            graphics.fillRect(50, -75 + detailSlide * 20, 144, 54);
            drawFrame(graphics, 0, -75 + detailSlide * 20, 140, 50, 0);
            graphics.drawImage(buttonImages[16], 120, -50 + detailSlide * 20, 3);
            drawBanner(graphics, menuOpen2, 0, 3, iconIndex2);
            return;
        }
        detailSlide = 0;
        Stage self = this;
        // A move waits until the selected entry's sideways offset has stepped back to 0 by 2 per
        // frame. Only then does it change the selection.
        if (pendingMove >= 0) {
            if (self.fadeTimer != 0) {
                if (self.fadeTimer > 0) {
                    self.fadeTimer -= 2;
                } else {
                    self.fadeTimer += 2;
                }
            } else {
                // Entries sit in two columns and four rows (column i % 2, row i / 2), so ±2 moves
                // a row and ±1 moves a column, wrapping modulo 8. From entry 1, a move of 0 gives
                // (1 - 2 + 8) % 8 = 7.
                switch (self.pendingMove) {
                    case 0:
                        self.comboCount = (self.comboCount - 2 + 8) % 8;
                        break;
                    case 1:
                        self.comboCount = (self.comboCount + 2) % 8;
                        break;
                    case 2:
                        self.comboCount = (self.comboCount - 1 + 8) % 8;
                        break;
                    case 3:
                        self.comboCount = (self.comboCount + 1 + 8) % 8;
                        break;
                    default:
                        break;
                }
                // Clearing the request lets the idle drift below pull the newly selected entry
                // sideways again.
                self.pendingMove = -1;
            }
        }
        // Slide bars and the title follow fadeTime, moving off screen by up to 60 pixels as the
        // menu closes.
        drawSlide(graphics, 18 - fadeTime, 51, 57, 1);
        drawSlide(graphics, 18 - fadeTime, 66, 57, 1);
        drawSlide(graphics, 222 + fadeTime, 51, 56, 2);
        drawSlide(graphics, 222 + fadeTime, 66, 56, 2);
        graphics.drawImage(buttonImages3[9], 120, 45 - fadeTime, 17);
        graphics.drawImage(buttonImages3[0], 120, 52 - fadeTime, 17);
        for (int i = 0; i < 8; i++) {
            if (comboCount != i) {
                // The parenthesised product is shifted, giving -2*fadeTime for the left column and
                // +2*fadeTime for the right. At fadeTime 60 the entries sit 120 pixels outward.
                graphics.drawImage(buttonImages3[9], 57 + i % 2 * 125 + (fadeTime * ((i % 2 << 1) - 1) << 1), 93 + i / 2 * 44, 17);
                graphics.drawImage(buttonImages3[i + 1], 57 + i % 2 * 125 + (fadeTime * ((i % 2 << 1) - 1) << 1), 100 + i / 2 * 44, 17);
            } else {
                graphics.drawImage(buttonImages3[9], 57 + fadeTimer + i % 2 * 125 + (fadeTime * ((i % 2 << 1) - 1) << 1), 93 + i / 2 * 44, 17);
                graphics.drawImage(buttonImages3[i + 1], 57 + fadeTimer + i % 2 * 125 + (fadeTime * ((i % 2 << 1) - 1) << 1), 100 + i / 2 * 44, 17);
            }
        }
        drawBanner(graphics, menuOpen2, 0, 3, iconIndex2);
        // The selector arrows appear only once the menu is fully open and pulse outward by
        // bobOffset.
        if (fadeTime <= 0) {
            drawSelectorPart(graphics, 0, 67 + comboCount % 2 * 125 + fadeTimer - 10, 96 + comboCount / 2 * 44 - bobOffset);
            drawSelectorPart(graphics, 1, 67 + comboCount % 2 * 125 - 48 + fadeTimer - 10 - bobOffset, 115 + comboCount / 2 * 44);
            drawSelectorPart(graphics, 2, 67 + comboCount % 2 * 125 + 48 + bobOffset + fadeTimer - 10, 115 + comboCount / 2 * 44);
            drawSelectorPart(graphics, 3, 67 + comboCount % 2 * 125 + fadeTimer - 10, 118 + comboCount / 2 * 44 + bobOffset + 30);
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
        // The menu opens or closes in six steps of 10, with fadeTime kept between 0 and 60.
        if (menuOpen2) {
            if (fadeTime > 0) {
                fadeTime -= 10;
            }
        } else if (fadeTime < 60) {
            fadeTime += 10;
        }
        // While no move is pending, the selected entry drifts toward the screen centre:
        // left-column entries go up to +10 and right-column entries down to -10.
        if (pendingMove == -1) {
            if (comboCount % 2 == 0) {
                if (fadeTimer < 10) {
                    fadeTimer += 2;
                }
            } else if (fadeTimer > -10) {
                fadeTimer -= 2;
            }
        }
    }

    // Draws one of the four selector arrows (0 top, 1 left, 2 right, 3 bottom).
    public final void drawSelectorPart(Graphics graphics, int part, int x, int y) {
        // Selector arrows are buttonImages 6..9, drawn with a BOTTOM|HCENTER anchor (33).
        graphics.drawImage(buttonImages[part + 6], x, y, 33);
    }
}
