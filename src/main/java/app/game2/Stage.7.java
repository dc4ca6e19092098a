/*
 * Draws several screens and overlays on a fixed 240 by 320 canvas: a two-page player/pet stats
 * view, a skill list with slot assignment, a loading screen, a hint box, floating damage numbers,
 * sprite effects and a rising-label transition. Each draw method is meant to be called once per
 * frame, and it also advances its own animation counters (bounce, arrow frame, scroll offset,
 * damage timers), so calling one twice in a frame doubles its speed. Images are loaded lazily on
 * first draw and kept in fields. The portrait field is shared by three screens and cleared by
 * releaseLoading. Menu input arrives through selectPrevious, selectNext and confirmSelection,
 * which switch between choosing a skill and choosing a slot.
 */
package app.game2;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Game;
import gfx.Sprite;
import model.GameState;
import model.ItemData;
import util.StringSplitter;
import util.StringUtil;

public final class Stage {

    public int mode;

    public boolean showing;

    public boolean loaded;

    public boolean ready;

    public boolean locked;

    public boolean finished;

    public static int counter;

    public GameState player;

    /**
     * Holds twice slotCount entries.
     */
    public int[] slotValues = new int[slotCount << 1];

    public int[][] gridSizes = {{4, 4}, {5, 5}, {6, 6}};

    /**
     * Sized from the first gridSizes entry, so it starts as 4 by 4.
     */
    int[][] grid = new int[gridSizes[0][0]][gridSizes[0][1]];

    Image[] boxImages;

    int rowIndex;

    int step = 0;

    Sprite cursorSprite;

    public boolean hintPinned;

    Vector hintLines;

    int fontHeight = UiMetrics.font.getHeight();

    private int hintHeight;

    public String hintText;

    private int bounceDir;

    private int bounceOffset;

    public static Image[] icons;

    private Image[] buttonImages3;

    public Image[] labelImages;

    private Image[] bigNumberImages;

    Image[] itemImages;

    Image[] itemDetailImages;

    private Image[] skillIcons;

    public boolean tutorialShortcutShown;

    public int tutorialStep = 0;

    Image portrait;

    public Hashtable itemTable;

    private Image[] roleInfoImages;

    private int infoPage;

    private int menuStartIndex1;

    private int menuEndIndex1;

    int menuLevel;

    private Image[] skillNameImages;

    /**
     * One flag per skill in the five-entry list; 1 means unlocked. skillScroll also uses it as an
     * image offset, so values must stay 0 or 1.
     */
    int[] skillUnlocked = {1, 1, 0, 0, 0};

    /**
     * The three shortcut slots; -1 is empty, otherwise 10 plus the skill index, which is also the
     * skillIcons index.
     */
    int[] skillSlots = {-1, -1, -1};

    private int arrowFrame;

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

    public Sprite[] effectSprites;

    public boolean effectPlaying;

    public boolean playerEffectPlaying;

    /**
     * Ring of 10 floating numbers, each holding x, y, value, active flag and type/timer.
     */
    private int[][] damageNumbers = new int[10][5];

    private Image[] smallDigitImages;

    private Image[] largeDigitImages;

    private int damageIndex;

    public boolean hintVisible;

    private Sprite transitionSprite;

    // Entries are separated by '#', their fields by '|'.
    private void parseItemTable(String s) {
        StringSplitter entries = new StringSplitter(s, "#");
        Hashtable table = new Hashtable();
        String entry;
        // Parsing stops at the end of the string or at the first blank entry, so anything after an
        // empty "##" is ignored.
        while (entries.hasMoreTokens() && (entry = entries.nextToken()).trim().length() != 0) {
            ItemData item = new ItemData();
            StringSplitter fields = new StringSplitter(entry, "|");
            // A non-numeric id, type, price or value throws NumberFormatException out of the loop,
            // and itemTable keeps its old table because it is only assigned at the end.
            item.id = Integer.parseInt(fields.nextToken().trim());
            item.name = fields.nextToken().trim();
            item.description = fields.nextToken().trim();
            item.icon = fields.nextToken().trim();
            // this column is skipped
            fields.nextToken().trim();
            item.type = Integer.parseInt(fields.nextToken().trim());
            item.price = Integer.parseInt(fields.nextToken().trim());
            item.value = Integer.parseInt(fields.nextToken().trim());
            // A repeated id replaces the earlier item.
            table.put(new Integer(item.id), item);
        }
        this.itemTable = table;
    }

    public final void drawRoleInfo(Graphics g, int diff, boolean isHorizontal) {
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
        if (this.portrait == null) {
            try {
                this.portrait = Image.createImage("/touxiang/touxiang0.png");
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
        g.drawImage(this.labelImages[10], 105, 45 - diff, 17);
        g.drawImage(this.buttonImages3[3], 105, 52 - diff, 17);
        // The page arrows sit at x 57 and 153 and move outward by bounceOffset; the row rises by
        // twice diff while the panels below rise by three times diff, which staggers the slide.
        this.drawArrow(g, 1, 57 - this.bounceOffset, 70 - (diff << 1));
        this.drawArrow(g, 2, 153 + this.bounceOffset, 70 - (diff << 1));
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
        this.drawFrame(g, -42, 95, 95 - diff * 3, 170, 0);
        g.setColor(31, 25, 42);
        g.fillRect(55, 275 - diff * 3, 68, 8);
        this.drawFrame(g, -40, 275 - diff * 3, 50, 6, 0);
        g.drawImage(this.icons[11], 60, 274 - diff * 3, 20);
        this.drawLeftNumber(g, 72, 275 - diff * 3, this.player.coins);
        // Page 0 shows player stats and the equipped weapon; any other page shows the pet.
        if (this.infoPage == 0) {
            g.drawImage(this.roleInfoImages[0], 30, 96 - diff * 3, 20);
            g.drawImage(this.roleInfoImages[1], 30, 236 - diff * 3, 20);
            this.drawLeftNumber(g, 97, 101 - diff * 3, this.player.maxHp);
            this.drawRightNumber(g, 90, 101 - diff * 3, this.player.hp);
            g.drawImage(this.icons[10], 90, 101 - diff * 3, 20);
            this.drawLeftNumber(g, 97, 114 - diff * 3, this.player.maxMp);
            this.drawRightNumber(g, 90, 114 - diff * 3, this.player.mp);
            g.drawImage(this.icons[10], 90, 114 - diff * 3, 20);
            this.drawRightNumber(g, 100, 128 - diff * 3, this.player.attack);
            this.drawRightNumber(g, 100, 142 - diff * 3, this.player.defense);
            this.drawLeftNumber(g, 97, 157 - diff * 3, this.player.maxExp);
            this.drawRightNumber(g, 90, 157 - diff * 3, this.player.exp);
            g.drawImage(this.icons[10], 90, 157 - diff * 3, 20);
            if (this.player.weaponIndex >= 0) {
                // Weapon images start at itemImages index 35, so weaponIndex 2 uses image 37;
                // anchor 33 is bottom-centre.
                g.drawImage(this.itemImages[this.player.weaponIndex + 35], 82, 216 - diff * 3, 33);
                this.drawRightNumber(g, 95, 254 - diff * 3, this.player.weaponStats[this.player.weaponIndex][1]);
                this.drawRightNumber(g, 95, 240 - diff * 3, this.player.weaponStats[this.player.weaponIndex][0]);
            }
            g.drawImage(this.portrait, diff + 240 + 30, 305, 40);
        } else {
            g.drawImage(this.roleInfoImages[2], 30, 200 - diff * 3, 20);
            // With no pet (petIndex below 0) only the static panel and portrait are drawn.
            if (this.player.petIndex >= 0) {
                g.drawImage(this.itemImages[this.player.petIndex + 23], 58, 100 - diff * 3, 20);
                g.drawImage(this.itemDetailImages[this.player.petIndex + 23], 58, 150 - diff * 3, 20);
                this.drawLeftNumber(g, 97, 205 - diff * 3, 3);
                this.drawRightNumber(g, 90, 205 - diff * 3, this.player.petStars);
                g.drawImage(this.icons[10], 90, 205 - diff * 3, 20);
                // The pet page repeats the player's hp and maxHp rather than pet-specific values.
                this.drawLeftNumber(g, 97, 219 - diff * 3, this.player.maxHp);
                this.drawRightNumber(g, 90, 219 - diff * 3, this.player.hp);
                g.drawImage(this.icons[10], 90, 219 - diff * 3, 20);
                this.drawLeftNumber(g, 97, 233 - diff * 3, this.player.petMaxEnergy);
                this.drawRightNumber(g, 90, 233 - diff * 3, this.player.petEnergy);
                g.drawImage(this.icons[10], 90, 233 - diff * 3, 20);
            }
            g.drawImage(this.portrait, diff + 240 + 30, 305, 40);
            if (this.player.petIndex >= 0) {
                // The early return keeps the fallback banner below from being drawn over the pet
                // banner.
                Game.stage.drawBanner(g, isHorizontal, -1, 3, this.player.petIndex + 32);
                return;
            }
        }
        Game.stage.drawBanner(g, isHorizontal, -1, 3, -1);
    }

    /**
     * At menu level 1 this moves through the three slots (0..2); otherwise through the five skills
     * (0..4). Both wrap, so pressing it on 0 jumps to the last entry.
     */
    public final void selectPrevious() {
        if (this.menuLevel != 1) {
            if (this.menuStartIndex1 > 0) {
                this.menuStartIndex1--;
            } else {
                this.menuStartIndex1 = 4;
            }
        } else {
            if (this.menuEndIndex1 > 0) {
                this.menuEndIndex1--;
            } else {
                this.menuEndIndex1 = 2;
            }
        }
    }

    /**
     * Mirror of selectPrevious: at the last entry it wraps to 0.
     */
    public final void selectNext() {
        if (this.menuLevel != 1) {
            if (this.menuStartIndex1 < 4) {
                this.menuStartIndex1++;
            } else {
                this.menuStartIndex1 = 0;
            }
        } else {
            if (this.menuEndIndex1 < 2) {
                this.menuEndIndex1++;
            } else {
                this.menuEndIndex1 = 0;
            }
        }
    }

    /**
     * Level 0 moves on to slot choice only if the highlighted skill is unlocked; a locked skill
     * leaves the menu unchanged. Level 1 writes the skill into the chosen slot and returns to
     * level 0; for example skill 2 into slot 1 sets skillSlots[1] to 12.
     */
    public final void confirmSelection() {
        if (this.menuLevel == 0 && this.skillUnlocked[this.menuStartIndex1] == 1) {
            this.menuLevel = 1;
        } else if (this.menuLevel == 1) {
            this.skillSlots[this.menuEndIndex1] = 10 + this.menuStartIndex1;
            this.menuLevel = 0;
            // Only once, and only at tutorial step 19, the fifth tutorial message is replaced by a
            // prompt naming the key that matches the chosen slot.
            if (!this.tutorialShortcutShown && this.tutorialStep == 19) {
                if (this.menuEndIndex1 == 0) {
                    Game.tutorial.messages[4] = "请按下已装备的技能快捷键“7”";
                } else if (this.menuEndIndex1 == 1) {
                    Game.tutorial.messages[4] = "请按下已装备的技能快捷键“*”";
                } else if (this.menuEndIndex1 == 2) {
                    Game.tutorial.messages[4] = "请按下已装备的技能快捷键“9”";
                }
                this.tutorialShortcutShown = true;
            }
        }
    }

    public final void skillScroll(Graphics g, int diff, boolean isHorizontal) {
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
        if (this.portrait == null) {
            try {
                this.portrait = Image.createImage("/touxiang/touxiang0.png");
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
        g.drawImage(this.buttonImages3[5], 105, 52 - diff, 17);
        g.setClip(0, 0, 240, 320);
        g.setColor(31, 25, 42);
        g.fillRect(30, 125 - diff * 3, 96, 115);
        g.setColor(197, 192, 202);
        for (int i = 0; i < 5; i++) {
            // Index 2*i plus the unlocked flag picks the locked or unlocked variant; for example
            // unlocked skill 3 uses image 7.
            g.drawImage(this.skillNameImages[2 * i + this.skillUnlocked[i]], 78, 129 + i * 22 - diff * 3, 17);
            if (this.menuStartIndex1 == i) {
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
        g.drawImage(this.portrait, diff + 240 + 30, 305, 40);
        // Banner ids 22..26 describe unlocked skills and 27..31 locked ones, chosen by the
        // highlighted skill.
        if (this.skillUnlocked[this.menuStartIndex1] != 0) {
            this.drawBanner(g, isHorizontal, 5, 3, 22 + this.menuStartIndex1);
        } else {
            this.drawBanner(g, isHorizontal, 5, 3, 27 + this.menuStartIndex1);
        }
        this.drawAnimatedSprite(g, 120, 277);
        // Slot choice draws three boxes 24 pixels apart at x 75, 99 and 123; the cursor sprite is
        // placed at a fixed y and does not follow diff like the boxes do.
        if (this.menuLevel == 1) {
            g.drawImage(this.icons[13], 75, 90 - diff * 3, 20);
            if (this.menuEndIndex1 == 0) {
                Game.stage.cursorSprite.paint(g, 87, 102);
                Game.stage.cursorSprite.nextFrame();
            }
            // Empty slots (-1) draw only the box and key icon.
            if (this.skillSlots[0] >= 0) {
                g.drawImage(this.skillIcons[this.skillSlots[0]], 79, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[7], 90, 104 - diff * 3, 20);
            g.drawImage(this.icons[13], 99, 90 - diff * 3, 20);
            if (this.menuEndIndex1 == 1) {
                Game.stage.cursorSprite.paint(g, 111, 102);
                Game.stage.cursorSprite.nextFrame();
            }
            if (this.skillSlots[1] >= 0) {
                g.drawImage(this.skillIcons[this.skillSlots[1]], 103, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[14], 114, 104 - diff * 3, 20);
            g.drawImage(this.icons[13], 123, 90 - diff * 3, 20);
            if (this.menuEndIndex1 == 2) {
                Game.stage.cursorSprite.paint(g, 135, 102);
                Game.stage.cursorSprite.nextFrame();
            }
            if (this.skillSlots[2] >= 0) {
                g.drawImage(this.skillIcons[this.skillSlots[2]], 127, 94 - diff * 3, 20);
            }
            g.drawImage(this.icons[9], 138, 104 - diff * 3, 20);
        }
    }

    public final void drawScrollingText(Graphics g, String slid, int x, int y, int w) {
        // First call after a reset starts the text at x 120 and measures it once; later calls
        // reuse that width even if slid changes.
        if (this.scrollTextWidth == -1) {
            this.scrollOffset = 0;
            this.scrollStart = 120;
            this.scrollTextWidth = UiMetrics.font.stringWidth(slid);
        }
        g.setColor(0xffffff);
        g.setFont(UiMetrics.font);
        // Clip is a 40-pixel band ending 2 pixels below the baseline y; anchor 36 is bottom-left.
        g.setClip(x, y - 38, w, 40);
        g.drawString(slid, this.scrollStart - this.scrollOffset, y, 36);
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
        int n;
        n = 1;
        if (number < 0) {
            number = 0;
        }
        String s = new StringBuffer().append(number).append("").toString();
        int bit = s.length();
        for (int i = 0; i < bit; i++) {
            // Anchor 24 is top-right, so digits go from least significant leftwards, 16 pixels
            // apart; 305 draws 5 at x, 0 at x-16 and 3 at x-32. Negative input is shown as 0.
            g.drawImage(this.bigNumberImages[number / n % 10], x, y, 24);
            n *= 10;
            x -= 16;
        }
    }

    public final void drawLevel(Graphics g, int level, int x, int y) {
        // The level icon is drawn 6 pixels down and the number starts 5 pixels to its right.
        g.drawImage(this.icons[12], x, y + 6, 20);
        this.drawLeftNumber(g, x + 5, y + 4, level);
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
        if (this.portrait == null) {
            try {
                // Loads a different portrait from the stats and skill screens; since they all
                // share the field, whichever screen draws first after a release decides which
                // image is kept.
                this.portrait = Image.createImage("/touxiang/touxiang2.png");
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
        // The tip is picked once per load cycle; abs of the remainder by 10 gives an index 0..9.
        if (this.tipLines == null) {
            this.random = new Random();
            this.tipLines = StringUtil.wrapText(this.loadingTips[Math.abs(this.random.nextInt() % 10)], UiMetrics.font, 190, "");
        }
        g.setFont(UiMetrics.font);
        g.setColor(16777215);
        for (int i = 0; i < this.tipLines.size(); i++) {
            g.drawString((String) this.tipLines.elementAt(i), 25, 65 + i * 18, 20);
        }
        g.drawImage(this.portrait, 230, 310, 40);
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
     * portrait also makes the other screens reload theirs.
     */
    public final void releaseLoading() {
        this.tipLines = null;
        this.loadingImages = null;
        this.random = null;
        this.portrait = null;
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
                    this.effectSprites[3].setTransform(2);
                    this.effectSprites[3].paint(g, x - 20, y - 40);
                } else {
                    this.effectSprites[3].setTransform(0);
                    this.effectSprites[3].paint(g, x + 20, y - 40);
                }
                this.effectSprites[3].nextFrame();
            }
            if (index >= 0) {
                this.effectSprites[index].paint(g, x, y - 20);
                this.effectSprites[index].nextFrame();
                // Playing stops once nextFrame reaches the last frame of the effect sprite.
                if (this.effectSprites[index].getFrame() == this.effectSprites[index].getFrameCount() - 1) {
                    this.effectPlaying = false;
                }
            }
        }
    }

    /**
     * Same drawing as drawEffect but gated by playerEffectPlaying and a living player, and the
     * marker is always drawn. Both methods advance the shared effectSprites[3], so running both in
     * one frame moves the marker twice as fast.
     */
    public final void drawPlayerEffect(Graphics g, int x, int y, int dir, int index) {
        if (this.playerEffectPlaying && this.player.hp > 0) {
            if (dir == 1) {
                this.effectSprites[3].setTransform(2);
                this.effectSprites[3].paint(g, x - 20, y - 40);
            } else {
                this.effectSprites[3].setTransform(0);
                this.effectSprites[3].paint(g, x + 20, y - 40);
            }
            this.effectSprites[3].nextFrame();
            if (index >= 0) {
                this.effectSprites[index].paint(g, x, y - 20);
                this.effectSprites[index].nextFrame();
                if (this.effectSprites[index].getFrame() == this.effectSprites[index].getFrameCount() - 1) {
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
                int n = 1;
                // Digits are drawn right-aligned from the least significant: small ones 11 pixels
                // apart, large ones 31.
                for (int length = new StringBuffer().append(value).append("").toString().length(); length > 0; length--) {
                    if (this.damageNumbers[i][4] == 0) {
                        g.drawImage(this.smallDigitImages[value / n % 10], x, y, 24);
                        x -= 11;
                    } else {
                        g.drawImage(this.largeDigitImages[value / n % 10], x, y, 24);
                        x -= 31;
                    }
                    n *= 10;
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

    public final void drawHint(Graphics g) {
        if (this.hintVisible) {
            // The first visible frame only wraps the text at 200 pixels and computes the box
            // height (lines times font height plus 10); drawing starts on the next frame.
            if (this.hintLines == null) {
                this.hintLines = StringUtil.wrapText(this.hintText, UiMetrics.font, 200, "~");
                this.hintHeight = this.hintLines.size() * this.fontHeight + 10;
            } else {
                g.setColor(2892596);
                // Box is centred vertically on y 160: an outer frame, a light inner border, a dark
                // fill, and two vertical bars near the sides.
                g.fillRect(15, 160 - this.hintHeight / 2, 210, this.hintHeight);
                g.setColor(15263214);
                g.fillRect(16, 160 - this.hintHeight / 2 + 1, 208, this.hintHeight - 2);
                g.setColor(2892596);
                g.fillRect(18, 160 - this.hintHeight / 2 + 3, 204, this.hintHeight - 6);
                g.fillRect(21, 160 - this.hintHeight / 2 + 1, 2, this.hintHeight - 2);
                g.fillRect(218, 160 - this.hintHeight / 2 + 1, 2, this.hintHeight - 2);
                g.setColor(0xffffff);
                for (int i = 0; i < this.hintLines.size(); i++) {
                    g.drawString((String) this.hintLines.elementAt(i), 20, (160 - this.hintHeight / 2) + i * this.fontHeight + 5, 20);
                }
            }
        } else {
            // When hidden, the wrapped lines are dropped so a new hintText is re-wrapped next
            // time, unless hintPinned keeps them.
            if (!this.hintPinned) this.hintLines = null;
        }
    }

    // Returns true once the rising label has finished.
    public final boolean drawTransition(Graphics g) {
        boolean done = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The screen is cleared to black, and the transition sprite follows the player sprite's
        // position.
        this.transitionSprite.paint(g, this.player.sprite.getX(), this.player.sprite.getY());
        this.transitionSprite.nextFrame();
        this.player.riseStep++;
        // The label rises 3 pixels per step from 70 above posY; at step 14 it is 112 above.
        g.drawImage(Game.stage.labelImages[this.player.labelIndex], this.player.posX, this.player.posY - 20 - 50 - this.player.riseStep * 3, 17);
        // Starting from -1 the step runs 0..14, so done comes on the fifteenth call, and riseStep
        // is set back to -1 ready for the next transition.
        if (this.player.riseStep >= 14) {
            this.player.riseStep = -1;
            done = true;
        }
        return done;
    }
}
