/*
 * Runs the inventory screen: a bag grid that holds placed items, a trade list of entries waiting
 * to go into it, and the cursor logic for both. Bag items live in three parallel vectors on the
 * player state (items, counts, itemSlots), with itemSlots holding each item's top-left cell index
 * as a string, and grid marks the cells they occupy. The draw methods are called once per frame
 * and also advance the slide, arrow and bob animations. Input arrives through the move methods and
 * confirm, which switch between browsing items, an action menu, a quick-slot picker and placement
 * mode, and placeItem moves an entry from the trade list into the bag.
 */
package app.game2;

import java.util.Hashtable;

import app.core.Game;
import app.game.Dialog;
import app.game.GameState;
import app.game.Item;
import app.sprite.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    // ── state flags ────────────────────────────────────────────────────
    public int state;
    public boolean opened, closing, active, equipMode, finished, paused, hidden, ready;
    public static int stageIndex;
    public GameState player;
    public int[] slotPositions = new int[slotCount << 1];
    /**
     * Bag sizes for area levels 1 to 3, indexed by player.area - 1; each pair is read as rows then
     * columns, and all three are square, so code that mixes the two axes still agrees.
     */
    public int[][] boxSizes = {
        { 4, 4 }, { 5, 5 }, { 6, 6 }
    };
    /**
     * Starts at the level-1 size; each cell holds 0 when empty or an item's spriteIndex + 1 as
     * written by placeItem.
     */
    int[][] grid = new int[boxSizes[0][0]][boxSizes[0][1]];

    /**
     * offset2 is the bag cell size in pixels and offset3 the grid's top edge before the slide
     * offset; the bag panel sets offset3 to 110 in mode 0 and 100 otherwise.
     */
    private int offset2 = 25, offset3 = 110;
    Image[] bgImages;                        // decoration sprites
    /**
     * cursorIndex selects an entry in player.items; placeState becomes 1 when a new item is placed
     * from the trade list, not when an existing one is moved.
     */
    int cursorIndex, shopTimer = 0, placeState = 0;
    /**
     * True while an item lifted by the move action is being placed again, which keeps placeItem
     * from setting placeState.
     */
    boolean moving;
    private Image[] menuImages;
    private int selectIndex;
    /**
     * Trade list layout: 6 visible rows by 4 cells.
     */
    int[] uiImages = { 6, 4 };
    /**
     * rowHeight is the pixel height of a trade row; slideOffset runs from 60 (hidden) to 0 (shown)
     * in steps of 20, so a panel takes three frames to slide fully in or out.
     */
    private int rowHeight = 24, slideOffset = 60;
    /**
     * scrollTop is the first visible trade row and tradeCursor the selected entry in
     * player.entries.
     */
    int scrollTop, tradeCursor;
    /**
     * True while the cursor moves an item footprint across the grid instead of selecting bag
     * items.
     */
    boolean placing;
    int tradeShift = 0;
    private Sprite shopSprite;
    Sprite bossSprite;
    private int stageNo;
    /**
     * Bob offsets in pixels, stepped through by drawAnimatedSprite as stageNo cycles 0 to 11.
     */
    private int[] animFrames = {
        0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1
    };
    public boolean canEquip, equipped;
    /**
     * currentCell is the placement cursor as row * columns + column; level is the count confirm
     * passes when it places an item.
     */
    public int currentCell, level = 1;
    boolean menuOpen;
    /**
     * Highlighted row of the action menu, from 0 up to 4 - selectIndex; -1 until confirm first
     * opens the menu.
     */
    private int menuIndex = -1;
    /**
     * Setting keepTip together with currentText, or with a guide hint, is how this class shows the
     * player a message.
     */
    public boolean keepTip;
    public String currentText;
    boolean pending = false;
    public static Image[] sharedImages;
    public Image[] buttonImages;
    Image[] itemImages;
    Image[] entryImages;
    private Image[] slotIcons;
    /**
     * Tutorial progress: at step 30 the drop, use, move and cancel actions only raise guide hint
     * 9, and below 33 the weapon messages use hint 13 instead of text.
     */
    public int guideStep = 0;
    public Hashtable itemTable;
    /**
     * The two quick slots: quickSlots holds an item id and quickKinds that item's spriteIndex,
     * with -1 meaning empty.
     */
    public int[] quickKinds = { -1, -1 };
    public int[] quickSlots = { -1, -1 };
    /**
     * quickMode 1 shows the two-slot picker with quickCursor 0 or 1; arrowFrame indexes
     * arrowOffsets for the menu arrows.
     */
    private int quickCursor, quickMode, arrowFrame;
    private int[] arrowOffsets = { 0, 0, 1, 1, 2, 2, 1, 1 };
    /**
     * Reset to -1 whenever the item cursor moves.
     */
    int hoverIndex = -1;

    // ── bag upgrade ───────────────────────────────────────────────────
    public final void upgradeGrid(boolean reset) {
        // With reset true, builds an empty grid at the current area's size without changing the
        // level; otherwise raises player.area by one, up to 3, copies the old grid into the
        // top-left of the larger one and rewrites each stored slot index for the new row width. A
        // non-reset call at area 3 does nothing.
        if (reset) {
            grid = new int[boxSizes[player.area - 1][0]][boxSizes[player.area - 1][1]];
        } else if (player.area < 3) {
            // Keeps the previous row width, needed to decode the old slot indices after area has
            // been raised.
            int oldLevel = player.area;
            player.area++;
            int[][] prev = grid;
            grid = new int[boxSizes[player.area - 1][0]][boxSizes[player.area - 1][1]];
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
                if ((cell / boxSizes[oldLevel - 1][1]) > 0) {
                    player.itemSlots.setElementAt("" + ((cell / boxSizes[oldLevel - 1][1]) * boxSizes[player.area - 1][1] + (cell % boxSizes[oldLevel - 1][1])), i);
                }
            }
            // Writes to Game.stage rather than this, so the tip appears on the shared stage
            // instance.
            Game.stage.keepTip = true;
            Game.stage.currentText = "背包等级提升！";
        }
    }

    // ── bag panel ─────────────────────────────────────────────────────
    public final void drawBagPanel(Graphics g, int mode, boolean show) {
        if (bgImages == null) {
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
            drawSlide(g, 18 - slideOffset - shopTimer, 121 + i * 60, 45 - 13 * (player.area - 1), 1);
            drawSlide(g, 18 - slideOffset - shopTimer, 136 + i * 60, 45 - 13 * (player.area - 1), 1);
            drawSlide(g, 222 + slideOffset + shopTimer, 121 + i * 60, 45 - 13 * (player.area - 1), 2);
            drawSlide(g, 222 + slideOffset + shopTimer, 136 + i * 60, 45 - 13 * (player.area - 1), 2);
        }
        g.drawImage(bgImages[11], 120, 45 - slideOffset, 17);
        g.drawImage(bgImages[0], 120, 52 - slideOffset, 17);
        // selectIndex set here is what confirm and the menu navigation add to menuIndex, so the
        // actions offered follow the mode of the last frame drawn.
        if (mode == 0) {
            offset3 = 110;
            selectIndex = 0;
            g.drawImage(bgImages[12], 120 + animFrames[(stageNo + 4) % animFrames.length], offset3 - 19, 17);
        } else {
            selectIndex = 1;
            offset3 = 100;
        }
        drawAnimatedSprite(g, 120, 277);
        // Clips to the 190-pixel central band, so the grid and items are cut off at the side
        // pieces while they slide.
        g.setClip(25, 0, 190, 320);
        // The grid's y is offset3 minus three times slideOffset, so it travels 180 pixels while
        // the side pieces travel 60.
        drawGrid(g, 0, offset3 - slideOffset * 3, boxSizes[player.area - 1][0], boxSizes[player.area - 1][1], shopTimer);
        g.setClip(25, 0, 190, 320);
        drawFrame(g, 0, offset3 - slideOffset * 3, boxSizes[player.area - 1][1] * offset2, boxSizes[player.area - 1][0] * offset2, shopTimer);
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
        // its image. x = (240 - columns * 25) / 2 + 25 * (cell % columns) plus shopTimer and the
        // sprite's spriteRects offset: in a 4-wide bag cell 6 gives 70 + 50 = 120, and y adds 25 *
        // (cell / columns).
        for (int i = 0; i < shop.player.items.size(); i++) {
            if (shop.cursorIndex == i && !shop.placing) {
                shop.drawBlocks(shop.player.items, shop.player.itemSlots, g2, i);
            }
            g2.drawImage(shop.itemImages[((Dialog) shop.player.items.elementAt(i)).imageIndex], (240 - shop.boxSizes[shop.player.area - 1][0] * shop.offset2) / 2 + shop.offset2 * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) % shop.boxSizes[shop.player.area - 1][0]) + shop.shopTimer + shop.spriteRects[((Dialog) shop.player.items.elementAt(i)).spriteIndex][0], shop.offset3 - shop.slideOffset * 3 + shop.offset2 * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) / shop.boxSizes[shop.player.area - 1][0]) + shop.spriteRects[((Dialog) shop.player.items.elementAt(i)).spriteIndex][1], 20);
            // The count is drawn at the image's bottom-right corner, 10 pixels in from its width
            // and height.
            shop.drawLevel(g2, Integer.parseInt("" + shop.player.counts.elementAt(i)), (240 - shop.boxSizes[shop.player.area - 1][0] * shop.offset2) / 2 + shop.offset2 * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) % shop.boxSizes[shop.player.area - 1][0]) + shop.shopTimer + shop.spriteRects[((Dialog) shop.player.items.elementAt(i)).spriteIndex][0] + shop.itemImages[((Dialog) shop.player.items.elementAt(i)).imageIndex].getWidth() - 10, shop.offset3 - shop.slideOffset * 3 + shop.offset2 * (Integer.parseInt("" + shop.player.itemSlots.elementAt(i)) / shop.boxSizes[shop.player.area - 1][0]) + shop.spriteRects[((Dialog) shop.player.items.elementAt(i)).spriteIndex][1] + shop.itemImages[((Dialog) shop.player.items.elementAt(i)).imageIndex].getHeight() - 10);
        }
        // item being placed follows the target cell
        if (shop.placing) {
            // While placing, the footprint and image come from the trade entry at tradeCursor and
            // follow currentCell instead of a stored slot.
            shop.drawBlocks(shop.player.entries, null, g2, shop.tradeCursor);
            g2.drawImage(shop.itemImages[((Dialog) shop.player.entries.elementAt(shop.tradeCursor)).imageIndex], (240 - shop.boxSizes[shop.player.area - 1][0] * shop.offset2) / 2 + shop.offset2 * (shop.currentCell % shop.boxSizes[shop.player.area - 1][0]) + shop.shopTimer + shop.shopTimer + shop.spriteRects[((Dialog) shop.player.entries.elementAt(shop.tradeCursor)).spriteIndex][0], shop.offset3 - shop.slideOffset * 3 + shop.offset2 * (shop.currentCell / shop.boxSizes[shop.player.area - 1][0]) + shop.spriteRects[((Dialog) shop.player.entries.elementAt(shop.tradeCursor)).spriteIndex][1], 20);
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
            // With selectIndex 1 only four rows are drawn, using images 1 to 4, so row i always
            // shows the action confirm runs for menuIndex i.
            for (int i = 0; i < menuImages.length - selectIndex; i++) {
                g.fillRect(85, 120 + i * 25, 75, 18);
                drawFrame(g, 0, 120 + i * 25, 70, 16, 0);
                // Only the highlighted row gets arrows, and arrowFrame only advances while they
                // are drawn, cycling 0 to 7 so the arrows pulse 0, 1 or 2 pixels outward.
                if (menuIndex == i) {
                    g.drawImage(sharedImages[17], 90 - arrowOffsets[arrowFrame], 120 + i * 25 + 3, 17);
                    g.drawImage(sharedImages[16], 150 + arrowOffsets[arrowFrame], 120 + i * 25 + 3, 17);
                    if (arrowFrame < arrowOffsets.length - 1) {
                        arrowFrame++;
                    } else {
                        arrowFrame = 0;
                    }
                }
                g.drawImage(menuImages[i + selectIndex], 120, 120 + i * 25 + 3, 17);
            }
        }
        // The clip goes back to the full 240x320 screen, since the description and picker lie
        // outside the central band.
        g.setClip(0, 0, 240, 320);
        // Skips the description when the bag is empty or cursorIndex points past the last item.
        if (player.items.size() > 0 && cursorIndex < player.items.size()) {
            drawScrollingText(g, ((Dialog) player.items.elementAt(cursorIndex)).title + ":" + ((Dialog) player.items.elementAt(cursorIndex)).detail, 58, 318, 116);
        }
        // quick slot picker
        if (quickMode == 1) {
            // Picker with two slot boxes at x 90 and 114; the shared stage's bossSprite animates
            // on the box under quickCursor, and each filled slot shows the slotIcons image picked
            // by its quickSlots value.
            g.drawImage(sharedImages[13], 90, 90, 20);
            if (quickCursor == 0) {
                Game.stage.bossSprite.drawAnimated(g, 102, 102);
                Game.stage.bossSprite.nextFrame();
            }
            if (quickSlots[0] >= 0) {
                g.drawImage(slotIcons[quickSlots[0]], 94, 94, 20);
            }
            g.drawImage(sharedImages[1], 105, 104, 20);
            g.drawImage(sharedImages[13], 114, 90, 20);
            if (quickCursor == 1) {
                Game.stage.bossSprite.drawAnimated(g, 126, 102);
                Game.stage.bossSprite.nextFrame();
            }
            if (quickSlots[1] >= 0) {
                g.drawImage(slotIcons[quickSlots[1]], 118, 94, 20);
            }
            g.drawImage(sharedImages[3], 129, 104, 20);
        }
    }

    // ── trade panel ───────────────────────────────────────────────────
    public final void drawTradePanel(Graphics g, boolean show) {
        if (bgImages == null) {
            loadBoxImages();
        }
        drawBanner(g, show, 5, 3, -1);
        offset3 = 110;
        drawSlide(g, 18 - slideOffset, 51, 57, 1);
        drawSlide(g, 18 - slideOffset, 66, 57, 1);
        drawSlide(g, 222 + slideOffset, 51, 56, 2);
        drawSlide(g, 222 + slideOffset, 66, 56, 2);
        for (int i = 0; i < 2; i++) {
            drawSlide(g, 18 - slideOffset + tradeShift, 121 + i * 100, 42, 1);
            drawSlide(g, 18 - slideOffset + tradeShift, 136 + i * 100, 42, 1);
            drawSlide(g, 222 + slideOffset - tradeShift, 121 + i * 100, 42, 2);
            drawSlide(g, 222 + slideOffset - tradeShift, 136 + i * 100, 42, 2);
        }
        g.drawImage(buttonImages[10], 120, 45 - slideOffset, 17);
        g.drawImage(bgImages[1], 120, 52 - slideOffset, 17);
        g.drawImage(bgImages[12], 120 + animFrames[(stageNo + 4) % animFrames.length], offset3 - 19, 17);
        drawAnimatedSprite(g, 120, 277);
        drawLeftNumber(g, 124, 72 - slideOffset, player.entries.size());
        drawRightNumber(g, 117, 72 - slideOffset, tradeCursor + 1);
        g.drawImage(sharedImages[10], 117, 72 - slideOffset, 20);
        g.setColor(0xffffff);
        g.setClip(25, 0, 190, 320);
        // Draws rows scrollTop to scrollTop + 5; rows past the end of entries still get empty
        // cells, so the box keeps its height.
        for (int i = scrollTop; i < scrollTop + uiImages[0]; i++) {
            for (int j = 0; j < uiImages[1]; j++) {
                g.drawImage(bgImages[8], (240 - uiImages[1] * rowHeight) / 2 + rowHeight * j + tradeShift, offset3 - slideOffset * 3 + rowHeight * (i - scrollTop), 20);
                g.drawLine((240 - uiImages[1] * rowHeight) / 2 - 3 + rowHeight * j + tradeShift, offset3 - slideOffset * 3 + rowHeight * (i - scrollTop), (240 - uiImages[1] * rowHeight) / 2 + rowHeight * j + rowHeight + tradeShift + 6, offset3 - slideOffset * 3 + rowHeight * (i - scrollTop));
            }
            if (player.entries.size() > i) {
                g.drawImage(entryImages[((Dialog) player.entries.elementAt(i)).imageIndex], 69 + tradeShift, offset3 - slideOffset * 3 + rowHeight * (i - scrollTop) + 5, 20);
                // The remaining quantity comes from countStrings at the same index and is drawn 1
                // pixel right of the icon.
                drawLevel(g, Integer.parseInt(player.countStrings.elementAt(i) + ""), 70 + tradeShift + entryImages[((Dialog) player.entries.elementAt(i)).imageIndex].getWidth(), offset3 - slideOffset * 3 + rowHeight * (i - scrollTop) + 7);
            }
        }
        drawFrame(g, 0, offset3 - slideOffset * 3, uiImages[1] * rowHeight + 6, uiImages[0] * rowHeight, tradeShift);
        // The cursor sits 49 pixels into row tradeCursor - scrollTop, so it only lands on the list
        // while tradeCursor is among the six visible rows.
        shopSprite.drawAnimated(g, (240 - uiImages[1] * rowHeight) / 2 + tradeShift + 49, offset3 + 13 - slideOffset * 3 + rowHeight * (tradeCursor - scrollTop));
        shopSprite.nextFrame();
        if (show) {
            if (slideOffset > 0) {
                slideOffset -= 20;
            }
        } else if (slideOffset < 60) {
            slideOffset += 20;
        }
        g.setClip(0, 0, 240, 320);
        // tradeCursor is read only when entries is not empty.
        if (player.entries.size() > 0) {
            drawScrollingText(g, ((Dialog) player.entries.elementAt(tradeCursor)).title + ":" + ((Dialog) player.entries.elementAt(tradeCursor)).detail, 58, 318, 116);
        }
    }

    /**
     * Draws buttonImages[0] at x 120 plus the current bob offset, then advances stageNo, wrapping
     * after 11; the panels read stageNo + 4 for their marker, so it bobs out of phase with this
     * sprite.
     */
    public final void drawAnimatedSprite(Graphics g, int x, int y) {
        g.drawImage(buttonImages[0], 120 + animFrames[stageNo], y, 17);
        stageNo++;
        if (stageNo > 11) {
            stageNo = 0;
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
        if (bgImages == null) {
            loadBoxImages();
        }
        g.setClip((240 - w) / 2 - 5 + x + offX, y - 5, w + 10, h + 5);
        for (int i = 0; i < h; i += 10) {
            g.drawImage(bgImages[2], (240 - w) / 2 - 5 + offX + x, y + i, 20);
            g.drawImage(bgImages[2], (240 - w) / 2 + w + 1 + offX + x, y + i, 20);
        }
        g.setClip((240 - w) / 2 + x + offX, 0, w, 320);
        for (int i = 0; i < w; i += 10) {
            g.drawImage(bgImages[3], (240 - w) / 2 + i + offX + x, y - 5, 20);
            g.drawImage(bgImages[3], (240 - w) / 2 + i + offX + x, y + h + 1, 20);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(bgImages[7], (240 - w) / 2 - 5 + offX + x, y - 5, 20);
        g.drawImage(bgImages[6], (240 - w) / 2 + w + offX + x, y - 5, 20);
        g.drawImage(bgImages[4], (240 - w) / 2 - 5 + offX + x, y + h, 20);
        g.drawImage(bgImages[5], (240 - w) / 2 + w + offX + x, y + h, 20);
    }

    /**
     * Draws rows by cols cells of offset2 pixels, each a background image plus an outline, centred
     * by rows * offset2; the bag passes square sizes, so this matches its width.
     */
    public final void drawGrid(Graphics g, int x, int y, int rows, int cols, int offX) {
        g.setColor(197, 192, 202);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                g.drawImage(bgImages[8], (240 - rows * offset2) / 2 + offset2 * j + offX + x, y + offset2 * i, 20);
                g.drawRect((240 - rows * offset2) / 2 + offset2 * j + offX + x, y + offset2 * i, offset2, offset2);
            }
        }
    }

    /**
     * In placement, moves currentCell up one row unless it is on the top row. In the menu, moves
     * the highlight up, wrapping to the last row (4 - selectIndex). Otherwise moves the item
     * cursor back, wrapping to the last item, and clears hoverIndex; with an empty bag the wrap
     * sets cursorIndex to -1.
     */
    public final void moveUp() {
        if (placing) {
            if (currentCell >= boxSizes[player.area - 1][0]) {
                currentCell -= boxSizes[player.area - 1][0];
                return;
            }
        } else {
            if (menuOpen) {
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = 4 - selectIndex;
                return;
            }
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = player.items.size() - 1;
            }
            hoverIndex = -1;
        }
    }

    /**
     * Mirrors moveUp with the same wrap rules, but in placement it also counts the item's height
     * from readCell field 0.
     */
    public final void moveDown() {
        if (placing) {
            // stop when the item's height would leave the grid
            if (currentCell / boxSizes[player.area - 1][0] + readCell(player.entries, tradeCursor, 0) < boxSizes[player.area - 1][0]) {
                // With a 4-row bag and an item 2 high: at row 1, 1 + 2 < 4, so it moves to row 2;
                // at row 2, 2 + 2 is not below 4, so it stays and the footprint keeps rows 2 and
                // 3.
                currentCell += boxSizes[player.area - 1][0];
                return;
            }
        } else {
            if (menuOpen) {
                if (menuIndex < 4 - selectIndex) {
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
            hoverIndex = -1;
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
            if (currentCell % boxSizes[player.area - 1][1] != 0) {
                currentCell--;
                return;
            }
        } else {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                cursorIndex = player.items.size() - 1;
            }
            hoverIndex = -1;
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
            if (currentCell % boxSizes[player.area - 1][1] + readCell(player.entries, tradeCursor, 1) < boxSizes[player.area - 1][1]) {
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
            hoverIndex = -1;
        }
    }

    /**
     * Puts the trade entry at tradeCursor into the bag with its top-left at cell. When readFits
     * rejects the cell it returns false with nothing changed but quickMode. On success it marks
     * the footprint in grid, appends item, count and cell to the player's parallel vectors, takes
     * count off the entry's remaining quantity and moves the trade cursor up one.
     */
    public final boolean placeItem(int cell, int count) {
        boolean result = false;
        quickMode = 0;
        if (readFits(player.entries, tradeCursor, cell)) {
            placing = false;
            int start = cell;
            Stage shop = this;
            int width = readCell(shop.player.entries, shop.tradeCursor, 1);
            int height = shop.readCell(shop.player.entries, shop.tradeCursor, 0);
            int spriteIdx = ((Dialog) shop.player.entries.elementAt(shop.tradeCursor)).spriteIndex + 1;
            // Set to the list size before the append, so it ends up selecting the item being
            // added.
            shop.cursorIndex = shop.player.items.size();
            // Shape cells follow the height and width fields in row-major order, at index 2 + row
            // * width + col, and only nonzero ones are marked, so irregular shapes work. With
            // start 5 in a 4-wide bag (row 1, column 1), shape cell row 0, column 1 lands at
            // grid[1][2].
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < height; row++) {
                    if (shop.readCell(shop.player.entries, shop.tradeCursor, 2 + row * width + col) != 0) {
                        shop.grid[row + start / shop.boxSizes[shop.player.area - 1][0]][col + start % shop.boxSizes[shop.player.area - 1][0]] = spriteIdx;
                    }
                }
            }
            GameState shopState = player;
            int index = tradeCursor;
            // With an empty trade list the item is taken from itemTable instead, keyed by
            // tradeCursor as an Integer.
            if (player.entries.size() == 0) {
                Item entry = (Item) Game.stage.itemTable.get(Integer.valueOf("" + index));
                shopState.items.addElement(entry);
                shopState.counts.addElement("" + count);
                shopState.itemSlots.addElement("" + cell);
            } else {
                Item entry = (Item) shopState.entries.elementAt(index);
                shopState.items.addElement(entry);
                shopState.counts.addElement("" + count);
                shopState.itemSlots.addElement("" + cell);
                int left = Integer.parseInt("" + shopState.countStrings.elementAt(index));
                // When count uses up the entry it is removed from both entries and countStrings;
                // otherwise only the remainder is stored, so 5 left and count 2 leaves 3.
                if (left <= count) {
                    shopState.entries.removeElementAt(index);
                    shopState.countStrings.removeElementAt(index);
                } else {
                    shopState.countStrings.setElementAt("" + (left - count), index);
                }
            }
            // Relocations set moving, so only a fresh placement from the trade list sets
            // placeState.
            if (!moving) {
                placeState = 1;
            }
            result = true;
            moving = false;
            // Moving the cursor and scroll up keeps them in range after a removal shortens the
            // list; they also step up when the entry is kept.
            if (tradeCursor > 0) {
                tradeCursor--;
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
            // slot under quickCursor takes its id and spriteIndex. The picker closes either way.
            int id = ((Dialog) player.items.elementAt(cursorIndex)).id;
            int found = 0;
            for (int i = 0; i < quickSlots.length; i++) {
                if (i != quickCursor && quickSlots[i] == id) {
                    found = 1;
                }
            }
            if (found != 0) {
                keepTip = true;
                currentText = "\u8be5\u9053\u5177\u5df2\u5728\u5feb\u6377\u680f\uff01";
            } else {
                quickSlots[quickCursor] = id;
                quickKinds[quickCursor] = ((Dialog) player.items.elementAt(cursorIndex)).spriteIndex;
            }
            quickMode = 0;
            return;
        }
        if (placing) {
            // Uses level as the count; if the cell does not fit, placing stays true and the cursor
            // can keep moving.
            placeItem(currentCell, level);
            return;
        }
        // The menu opens only when the bag holds items, and always starts at row 0.
        if (!menuOpen && player.itemSlots.size() > 0) {
            menuOpen = true;
            menuIndex = 0;
            return;
        }
        if (menuOpen) {
            // The action is menuIndex + selectIndex, so the rows shift when the bag panel hides
            // entry 0: 0 drops the item, 1 passes it to useItem, 2 equips it or opens the quick
            // picker, 3 lifts it for moving and 4 only closes the menu.
            switch (menuIndex + selectIndex) {
                case 0:
                    if (guideStep == 30) {
                        keepTip = true;
                        Game.guide.hint = 9;
                        break;
                    }
                    // clearCells runs first, while the item at cursorIndex is still in the list.
                    clearCells(cursorIndex);
                    player.removeItem(cursorIndex);
                    break;
                case 1:
                    {
                        if (guideStep == 30) {
                            keepTip = true;
                            Game.guide.hint = 9;
                            break;
                        }
                        // Items with spriteIndex 5 are used only while canEquip is set, which then
                        // also sets equipped and hides the guide; other items are used at once and
                        // the cursor returns to the first item.
                        if (((Dialog) player.items.elementAt(cursorIndex)).spriteIndex == 5) {
                            if (canEquip) {
                                equipped = true;
                                pending = false;
                                Game.guide.visible = false;
                                player.useItem(((Dialog) player.items.elementAt(cursorIndex)).spriteIndex, true);
                            }
                            break;
                        }
                        player.useItem(((Dialog) player.items.elementAt(cursorIndex)).spriteIndex, true);
                        cursorIndex = 0;
                        break;
                    }
                case 2:
                    {
                        int type;
                        // equipType 0 cannot be equipped, 1 opens the quick-slot picker, and 2 or
                        // more selects weapon type - 2 and loads its base value from column 1 of
                        // weaponData.
                        if ((type = ((Dialog) player.items.elementAt(cursorIndex)).equipType) > 0) {
                            if (type == 1) {
                                quickMode = 1;
                                break;
                            }
                            // Picking the weapon that is already selected only shows a tip and
                            // leaves the weapon values unchanged.
                            if (type == player.weaponIndex + 2) {
                                keepTip = true;
                                if (guideStep < 33) {
                                    Game.guide.hint = 13;
                                    break;
                                }
                                currentText = "\u8be5\u6b66\u5668\u5df2\u88c5\u5907\uff01";
                                break;
                            }
                            keepTip = true;
                            player.weaponIndex = type - 2;
                            player.weaponBase = player.weaponData[player.weaponIndex][1];
                            player.weaponCurrent = player.weaponBase;
                            if (guideStep < 33) {
                                Game.guide.hint = 13;
                                break;
                            }
                            currentText = "\u8be5\u6b66\u5668\u88c5\u5907\u6210\u529f";
                            break;
                        }
                        keepTip = true;
                        currentText = "\u8be5\u9053\u5177\u4e0d\u80fd\u88c5\u5907\u5728\u5feb\u6377\u680f\uff01";
                        break;
                    }
                case 3:
                    if (guideStep == 30) {
                        keepTip = true;
                        Game.guide.hint = 9;
                        break;
                    }
                    // The item's stored cell becomes the placement cursor before it is removed, so
                    // placement starts where it was; moving keeps placeItem from setting
                    // placeState.
                    currentCell = Integer.parseInt("" + player.itemSlots.elementAt(Game.stage.cursorIndex));
                    clearCells(cursorIndex);
                    player.removeItem(cursorIndex);
                    moving = true;
                    placing = true;
                    break;
                case 4:
                    if (guideStep == 30) {
                        keepTip = true;
                        Game.guide.hint = 9;
                    }
                    break;
                default:
                    break;
            }
            // Every action, the blocked tutorial ones included, closes the menu.
            menuOpen = false;
        }
    }

}
