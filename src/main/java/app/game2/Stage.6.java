/*
 * Holds the state and images for a sliding story dialog box and a task reward screen, and parses
 * the item and skill tables from a map resource. loadCoreImages and loadTaskImages fill the image
 * and sprite arrays that drawPanel and drawDialog later index by fixed positions, so they must run
 * before any painting. drawPanel runs every frame: it slides the box in or out through bottomY and
 * paints the text of lines[currentStep] through Dialog. onKeyPressed pages that text; when a
 * step's text is finished it fires that step's scripted scene effect and moves currentStep on.
 * loadMapData fills itemTable and passes the second braced block to loadSkillTable, and drawDialog
 * reads both tables to show a task's reward.
 */
package app.game2;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.game.Caption;
import model.GameState;
import app.game.Item;
import model.ItemBase;
import sprite.Sprite;
import util.StringSplitter;
import util.StringUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

	public int cursor;
	public boolean visible;
	public boolean closing;
	public boolean active;
	public boolean selected;
	public boolean dialogOpen2;
	public boolean paused;
	public static int dialogIndex;
	public GameState player;
	/**
	 * Two ints per slot, so slotCount 4 gives 8 entries.
	 */
	public int[] slots = new int[slotCount << 1];
	/**
	 * Both grid dimensions come from the first row of gridSizes.
	 */
	int[][] grid = new int[gridSizes[0][0]][gridSizes[0][1]];
	Image[] boxImages;
	/**
	 * viewSize[0] is the visible row count that setCursor scrolls against.
	 */
	int[] viewSize = {6, 4};
	int entryIndex;
	int selection;
	public boolean showNotice;
	/**
	 * Read once at construction; the dialog box height below is always (lineHeight << 1) + 20.
	 */
	int lineHeight = UiMetrics.font.getHeight();
	public String notice;

	private static Image[] commandImages;
	private static Image[] arrowImages;
	public static Image[] statusImages;

	Image[] dialogFrames;
	public Image[] buttonImages;
	private Image[] bigNumberImages;
	private Image[] mcImages;
	Image[] badgeImages;
	Image[] backgroundImages2;
	private Image[] countImages;
	Image cursorImage;

	private Sprite[] buttonSprites;

	private Sprite[] bulletSprites;

	Image gameOverImage;

	public boolean dialogActive;
	public boolean dialogClosing;
	public int currentStep = 0;
	public int pageIndex;
	/**
	 * Slide offset of the dialog box. It starts one line plus 4 pixels in, drawPanel lowers it by
	 * 2 each frame to 0 (fully open), and closing raises it again until it reaches lineHeight + 3.
	 */
	public int bottomY = UiMetrics.font.getHeight() + 4;
	public int scrollY;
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
	Image avatarImage;
	Caption currentEntry;
	private String[] entryFields;

	/**
	 * Indexed by taskId in drawDialog, so task ids must be below 24; values 0 to 2 pick the reward
	 * button animation.
	 */
	public int[] counters = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public Hashtable skillTable;
	public Hashtable itemTable;
	/**
	 * Reset to -1 whenever drawDialog loads a new currentEntry.
	 */
	int lastBadge = -1;
	public Sprite[] effects;
	private Image[] damageDigits;
	private Image[] healDigits;
	public boolean dialogOpen;
	private Sprite avatarEffect;

	/**
	 * Images and effects shared by every screen. commandImages, arrowImages and statusImages are
	 * static, so a second call replaces them for all instances. Any failed load is printed and
	 * skips the remaining loads, which leaves later slots null.
	 */
	public final void loadCoreImages() {
        try {
            this.gameOverImage = Image.createImage("/app/shangcheng.png");
            commandImages = new Image[16];
            for (int i = 0; i < commandImages.length; i++) {
                commandImages[i] = Image.createImage(new StringBuffer().append("/app/command").append(i).append(".png").toString());
            }
            arrowImages = new Image[3];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = Image.createImage(new StringBuffer().append("/app/jietou").append(i).append(".png").toString());
            }
            statusImages = new Image[20];
            // Only slots 0 to 10 come from the numbered files; slots 11 to 19 are single images
            // loaded one by one below.
            for (int i = 0; i < 11; i++) {
            	statusImages[i] = Image.createImage(new StringBuffer().append("/statu/shuzi").append(i).append(".png").toString());
            }
            statusImages[11] = Image.createImage("/statu/jinqiantubiao.png");
            statusImages[12] = Image.createImage("/statu/chenghao.png");
            statusImages[13] = Image.createImage("/statu/kuaijielan.png");
           
            statusImages[14] = Image.createImage("/statu/xinghao.png");
            statusImages[15] = Image.createImage("/statu/jinghao.png");
            statusImages[16] = Image.createImage("/statu/xiaojiantou.png");
            statusImages[17] = Image.createImage("/statu/xiaojiantou2.png");
            statusImages[18] = Image.createImage("/statu/kuaijiekuang1.png");
            statusImages[19] = Image.createImage("/statu/kuaijiekuang2.png");

            
            this.cursorImage = Image.createImage("/app/xyy.png");
            // Five looping effects; callers pick them by index 0 to 4.
            this.effects = new Sprite[5];
            this.effects[1] = new Sprite("/skill/jidaxiaoguo.sprite", "/skill/jidaxiaoguo.png");
            this.effects[1].setLoop(true);
            this.effects[0] = new Sprite("/skill/beijizhongxiaoguo.sprite", "/skill/beijizhongxiaoguo.png");
            this.effects[0].setLoop(true);
            this.effects[2] = new Sprite("/skill/baozha.sprite", "/skill/baozha.png");
            this.effects[2].setLoop(true);
            this.effects[3] = new Sprite("/skill/xue.sprite", "/skill/xue.png");
            this.effects[3].setLoop(true);
            this.effects[4] = new Sprite("/skill/chufajineng.sprite", "/skill/chufajineng.png");
            this.effects[4].setLoop(true);
            this.damageDigits = new Image[10];
            for (int i = 0; i < 10; i++) {
            	this.damageDigits[i] = Image.createImage(new StringBuffer().append("/xScore/shuzi").append(i).append(".png").toString());
            }
            this.healDigits = new Image[10];
            for (int i = 0; i < 10; i++) {
            	this.healDigits[i] = Image.createImage(new StringBuffer().append("/dScore/piaofen_").append(i).append(".png").toString());
            }
            // Created only once, even if this method runs again.
            if (this.avatarEffect == null) {
                this.avatarEffect = new Sprite("/sprite/shengji.sprite", "/sprite/shengji.png");
                this.avatarEffect.setLoop(true);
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

            this.badgeImages = new Image[44];
            // File numbers start at 1, so slot i holds file i + 1; item.icon and item.nameIndex
            // index these arrays.
            for (int i = 0; i < 44; i++) {
                this.badgeImages[i] = Image.createImage(new StringBuffer().append("/icon/icon").append(i + 1).append(".png").toString());
            }
            this.bigNumberImages = new Image[11];
            for (int i = 0; i < 11; i++) {
                this.bigNumberImages[i] = Image.createImage(new StringBuffer().append("/game3/dashuzi/dashuzi").append(i).append(".png").toString());
            }
            this.backgroundImages2 = new Image[44];
            for (int i = 0; i < 44; i++) {
                this.backgroundImages2[i] = Image.createImage(new StringBuffer().append("/wenzi/wenzi").append(i + 1).append(".png").toString());
            }
            this.buttonSprites = new Sprite[2];
            this.buttonSprites[0] = new Sprite("/sprite/weilingqu.sprite", "/sprite/weilingqu.png");
            this.buttonSprites[0].setLoop(true);
            this.bulletSprites = new Sprite[2];
            this.bulletSprites[0] = new Sprite("/sprite/kuaijiekuang.sprite", "/sprite/kuaijiekuang.png");
            this.bulletSprites[0].setLoop(true);
            this.bulletSprites[0].setAction(0);
            this.bulletSprites[0].setPosition(36, 292);
            // The second sprite is built from the first and then gets its own action and position,
            // so the two can animate independently.
            this.bulletSprites[1] = new Sprite(this.bulletSprites[0]);
            this.bulletSprites[1].setLoop(true);
            this.bulletSprites[1].setAction(1);
            this.bulletSprites[1].setPosition(211, 74);
            this.countImages = new Image[15];
            for (int i = 0; i < 15; i++) {
            	this.countImages[i] = Image.createImage(new StringBuffer().append("/popIcon/pi").append(i + 1).append(".png").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Per-frame painter for the story dialog. While the box is inactive it drops messageList and
	 * clears Dialog.loaded, unless keepPanel is set, so the next open rebuilds the text. While it
	 * is active it opens the current step's text once, animates the slide, and paints the speaker
	 * avatar, the frame and the text.
	 */
	public final void drawPanel(Graphics gr) {
		if (!this.dialogActive) {
			if (!this.keepPanel) {
				this.messageList = null;
				Dialog.loaded = false;
			}
		} else {
			if (!Dialog.loaded) {
				Dialog.loaded = true;
				// Dialog.loaded makes this run once per step; onKeyPressed clears it after moving
				// to the next step, so the new step's text is opened on the next frame.
				Dialog.open(206, 320 - (this.lineHeight << 1) - 10, 2, 1, this.lines[this.currentStep][0]);
			}
			if (this.bottomY <= 0 && !this.dialogClosing) {
				// Column 1 of a line is the speaker index, and a negative value means no avatar.
				// The array is rebuilt with 9 slots and the image is loaded lazily. A load failure
				// is ignored, which leaves the slot null so the draw below is skipped.
				if (Integer.parseInt(this.lines[this.currentStep][1]) >= 0 && (this.avatarImages == null || this.avatarImages[Integer.parseInt(this.lines[this.currentStep][1])] == null)) {
					this.avatarImages = new Image[9];
					try {
						this.avatarImages[Integer.parseInt(this.lines[this.currentStep][1])] = (Image.createImage(new StringBuffer().append("/touxiang/touxiang").append(Integer.parseInt(this.lines[this.currentStep][1])).append(".png").toString()));
					} catch (Exception exception) {
					}
				}
				if (Integer.parseInt(this.lines[this.currentStep][1]) >= 0 && this.avatarImages[Integer.parseInt(this.lines[this.currentStep][1])] != null) {
					// Speaker 0 is anchored at the left edge and every other speaker at the right.
					if (Integer.parseInt(this.lines[this.currentStep][1]) == 0) {
						gr.drawImage(this.avatarImages[Integer.parseInt(this.lines[this.currentStep][1])], -20, (320 - (this.lineHeight << 1) - 20), Graphics.BOTTOM | Graphics.LEFT);
					} else {
						gr.drawImage(this.avatarImages[Integer.parseInt(this.lines[this.currentStep][1])], 260, (320 - (this.lineHeight << 1) - 20), Graphics.BOTTOM | Graphics.RIGHT);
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
			if (this.scrollY < 10000000) {
				this.scrollY++;
			} else {
				this.scrollY = 0;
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
				if (Dialog.state == 2) {
					gr.drawImage(this.cursorImage, 237, (310 - this.blinkOffset), Graphics.BOTTOM | Graphics.RIGHT);
				}
				// Every sixth frame the offset flips: at scrollY 6 it becomes 2, at 12 it returns
				// to 0.
				if (this.scrollY % 6 == 0 && this.blinkOffset == 0) {
					this.blinkOffset = 2;
				} else if (this.scrollY % 6 == 0) {
					this.blinkOffset = 0;
				}
				// Limits Dialog.paint to the two text lines, then restores the full 240x320 clip.
				gr.setClip(0, (320 - (this.lineHeight << 1) - 10), 240, ((this.lineHeight << 1) + 2));
				Dialog.paint(gr);
				gr.setClip(0, 0, 240, 320);
			}
		}
	}
	
	/**
	 * Moves the selection and scrolls it to the last visible row. With viewSize[0] 6 and selection
	 * 8, entryIndex becomes 3, so rows 3 to 8 show. A selection of 5 or less leaves entryIndex
	 * unchanged.
	 */
	public final void setCursor(int i) {
		this.selection = i;
		if (this.selection > this.viewSize[0] - 1) {
			this.entryIndex = this.selection - (this.viewSize[0] - 1);
		}
	}
	
	/**
	 * Handles the confirm keys, -5 and 53 (the MIDP code for the 5 key). It acts only while the
	 * box is fully open and not closing.
	 */
	public final void onKeyPressed(int keycode) {
		switch (keycode) {
		case -5:
		case 53:
			if (this.bottomY == 0 && !this.dialogClosing) {
				Dialog.advance(1);
				// Ensures notice is non-null before the step-131 check. That check fires once,
				// because afterward notice already equals the message.
				if (this.notice == null) {
					this.notice = "1";
				}
				if (this.currentStep == 131 && this.notice != null && !this.notice.equals("速射枪已放入背包中！")) {
					this.showNotice = true;
					this.notice = "速射枪已放入背包中！";
				}
				// Once the step's text is finished, the listed steps close the box and some also
				// change scene or player state. Any other step moves straight to the next text
				// with the box still open.
				if (Dialog.finished) {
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
							this.dialogOpen = true;
							Game.instance.scene.mode = 3;
						}
						if (this.currentStep == 20) {
							this.dialogOpen = true;
							Game.instance.scene.mode = 4;
						}
						if (this.currentStep == 17 || this.currentStep == 28) {
							this.dialogOpen = true;
							Game.instance.scene.mode = 0;
						}
						if (this.currentStep == 21) {
							this.player.attack = 10;
							this.dialogOpen = true;
							Game.instance.scene.controllable = false;
							Game.instance.scene.mode = 5;
						}
						if (this.currentStep == 32) {
							this.eventTriggered = true;
						}
						if (this.currentStep == 41) {
							Game.instance.scene.frozen = true;
							Game.instance.scene.stepDone = true;
							// Jumps ahead so that the increment below lands on step 44, skipping
							// steps 42 and 43.
							this.currentStep = 43;
						}
						if (this.currentStep == 64) {
							Game.instance.tutorial.show(4);
						}
						if (this.currentStep == 86 || this.currentStep == 94) {
							Game.instance.tutorial.show(5);
						}
						if (this.currentStep == 74) {
							Game.instance.tutorial.done = true;
						}
						if (this.currentStep == 108) {
							Game.instance.shop.open(5);
						}
						if (this.currentStep == 126) {
							this.showNotice = true;
							Game.instance.scene.scripted = true;
							Game.instance.scene.mode = 15;
						}
						if (this.currentStep == 163) {
							Game.instance.scene.boss.active = true;
							Game.instance.scene.boss.phase = 2;
							Game.instance.scene.boss.direction = 1;
							Game.instance.scene.guide.shown = true;
						}
						if (this.currentStep == 204) {
							Game.instance.scene.targets[0].hit = true;
						}
						if (this.currentStep == 209) {
							Game.instance.scene.scripted = true;
							this.player.markTaskReady();
							Game.instance.scene.stepDone = true;
							// The target's state is set before targets is nulled; swapping these
							// two lines would dereference null.
							Game.instance.scene.targets[0].state = 1;
							Game.instance.scene.targets = null;
						}
						if (this.currentStep == 232) {
							Game.instance.scene.frozen = true;
							Game.instance.scene.timer = 10;
							Game.instance.scene.ticks = 0;
							Game.instance.scene.frame = 0;
						}
						if (this.currentStep == 236) {
							Game.instance.scene.scripted = true;
							this.player.markTaskReady();
							Game.instance.scene.stepDone = true;
						}
						if (this.currentStep == 252) {
							Game.instance.scene.boss.active = true;
							Game.instance.scene.boss.phase = 2;
							Game.instance.scene.boss.direction = 1;
						}
						if (this.currentStep == 255) {
							Game.instance.scene.portal.enabled = true;
							Game.instance.scene.portal.visible = true;
						}
						if (this.currentStep == 258) {
							Game.instance.scene.scripted = true;
							this.player.markTaskReady();
							Game.instance.scene.stepDone = true;
						}
						if (this.currentStep == 278) {
							Game.instance.scene.ended = true;
						}
						if (this.currentStep == 284) {
							Game.instance.scene.boss.active = true;
						}
						break;
					}
					// At the last step currentStep stays put and Dialog.loaded stays true, so the
					// finished text is not reopened.
					if (this.currentStep < this.lines.length - 1) {
						this.currentStep++;
						Dialog.loaded = false;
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
	 * Draws the name and reward headers centred at x 97, with level stars beside each header
	 * spreading outward 10 pixels apart. Level 2 puts stars at x 68 and 58 on the left and 126 and
	 * 136 on the right. It is static, so it reads images through Game.instance.stage.
	 */
	private static void drawRatingFrame(Graphics gr, int i, int y, int level) {
		gr.drawImage(Game.instance.stage.buttonImages[3], 97, y, Graphics.TOP | Graphics.HCENTER);
		for (int j = 0; j < level; j++) {
			gr.drawImage(Game.instance.stage.buttonImages[5], 68 - j * 10, y + 3, Graphics.TOP | Graphics.HCENTER);
			gr.drawImage(Game.instance.stage.buttonImages[5], 126 + j * 10, y + 3, Graphics.TOP | Graphics.HCENTER);
			gr.drawImage(Game.instance.stage.buttonImages[5], 68 - j * 10, y + 43 + 3, Graphics.TOP | Graphics.HCENTER);
			gr.drawImage(Game.instance.stage.buttonImages[5], 126 + j * 10, y + 43 + 3, Graphics.TOP | Graphics.HCENTER);
		}
		gr.drawImage(Game.instance.stage.buttonImages[4], 97, y + 43, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Task reward screen. y is a slide offset: side pieces move outward by y and the centre panels
	 * move up by 3y. boxImages, mcImages and avatarImage are loaded lazily on first use.
	 * currentEntry is looked up from skillTable by taskId only while it is null, so a changed
	 * taskId keeps showing the cached entry until currentEntry is cleared.
	 */
	public final void drawDialog(Graphics gr, int index, String s, int y, boolean flag, int x2, int taskId, int taskCount, int level, int entryType) {
		final int n5 = 101;
		final int n6 = 116;
		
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
				// The avatar path is built from s. A missing file is ignored, leaving avatarImage
				// null, so the load is retried on the next call.
				this.avatarImage = Image.createImage(new StringBuffer().append("/touxiang/touxiang").append(s).append(".png").toString());
			} catch (IOException ioException) {
			}
		}
		drawSlide(gr, 18 - y, 51, 42, 1);
		drawSlide(gr, 18 - y, 66, 42, 1);
		drawSlide(gr, (222 + y), 51, 71, 2);
		drawSlide(gr, (222 + y), 66, 71, 2);
		for (int i = 0; i < 2; i++) {
			drawSlide(gr, 18 - y, n5 + i * 100, 3, 1);
			drawSlide(gr, 18 - y, n6 + i * 100, 3, 1);
			drawSlide(gr, (222 + y), n5 + i * 100, 48, 2);
			drawSlide(gr, (222 + y), n6 + i * 100, 48, 2);
		}
		if (index == 1) {
			gr.drawImage(this.boxImages[11], 105, 45 - y, 17);
		} else {
			gr.drawImage(this.buttonImages[10], 105, 45 - y, 17);
		}
		// Only on screen index 2 with tasks: taskId + 1 is drawn right-aligned before x 103,
		// taskCount after x 110, and statusImages[10] between them.
		if (taskCount > 0 && index == 2) {
			drawLeftNumber(gr, 110, 72 - y, taskCount);
			drawRightNumber(gr, 103, 72 - y, taskId + 1);
			gr.drawImage(statusImages[10], 103, 72 - y, Graphics.TOP | Graphics.LEFT);
		}
		gr.drawImage(Game.instance.stage.buttonImages[index], 105, 52 - y, 17);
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
		gr.drawImage(this.avatarImage, (240 + y + x2), 305, Graphics.BOTTOM | Graphics.RIGHT);
		Game.instance.stage.drawStatusBar(gr, flag, level, 3, -1);
		if (taskCount > 0) {
			if (this.currentEntry == null) {
				this.currentEntry = (Caption) this.skillTable.get(Integer.valueOf(new StringBuffer().append("").append(taskId).toString()));
				// The reward string is comma separated, and field 0 selects the layout. With 0,
				// field 1 is an amount drawn beside statusImages[11]. With 1, field 1 is an item
				// id and field 2 a level; for example "1,7,3" shows item 7's icon and name with 3
				// drawn twice.
				this.entryFields = StringUtil.split(this.currentEntry.reward, ",");
				this.lastBadge = -1;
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
				gr.drawImage(statusImages[11], 90, 218 - y * 3, Graphics.TOP | Graphics.RIGHT);
				drawLevel(gr, Integer.parseInt(this.entryFields[1]), 93, 214 - y * 3);
				break;
			case 1:
				ItemBase item = (Item) this.itemTable.get(Integer.valueOf(this.entryFields[1]));
				gr.drawImage(this.badgeImages[item.icon], 38, 162 - y * 3, Graphics.TOP | Graphics.LEFT);
				gr.drawImage(this.backgroundImages2[item.nameIndex], 85, 215 - y * 3, Graphics.TOP | Graphics.HCENTER);
				drawLevel(gr, Integer.parseInt(this.entryFields[2]), 50, 172 - y * 3);
				drawLevel(gr, Integer.parseInt(this.entryFields[2]), 120, 214 - y * 3);
				break;
			}
			// counters[taskId] values 0 to 2 choose the button action; any other value draws no
			// button. Because paint runs before setAction, an action change shows from the next
			// frame.
			switch (this.counters[taskId]) {
			default:
				break;
			case 0:
				this.buttonSprites[0].paint(gr, 92, 250 - y * 3);
				this.buttonSprites[0].setAction(0);
				this.buttonSprites[0].nextFrame();
				break;
			case 1:
				this.buttonSprites[0].paint(gr, 92, 250 - y * 3);
				this.buttonSprites[0].setAction(1);
				this.buttonSprites[0].nextFrame();
				break;
			case 2:
				this.buttonSprites[0].paint(gr, 92, 250 - y * 3);
				this.buttonSprites[0].setAction(2);
				this.buttonSprites[0].nextFrame();
				break;
			}
			// The description area is 113 wide normally and narrows to 98 when x2 is 65 or there
			// is a single task.
			if (x2 != 65 && taskCount != 1) {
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
			// nameIndex 2, price 100, value 20 and level 1.
			entry.id = Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.icon = Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.nameIndex = Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.name = fieldSplitter.nextToken().trim();
			// Parsed and discarded, yet it must still be an integer or the whole load throws
			// NumberFormatException.
			Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.info = fieldSplitter.nextToken().trim();
			entry.price = Integer.parseInt(fieldSplitter.nextToken().trim());
			Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.effect = fieldSplitter.nextToken().trim();
			entry.value = Integer.parseInt(fieldSplitter.nextToken().trim());
			entry.level = Integer.parseInt(fieldSplitter.nextToken().trim());
			itemTable.put(new Integer(entry.id), entry);
		}
		// The field is replaced only after every record parsed, so an exception above leaves the
		// previous table in place.
		this.itemTable = itemTable;
		
		// The skill block is the next braced block after the item block's closing brace.
		startIndex = text.indexOf("{", endIndex + 1);
		endIndex = text.indexOf("}", startIndex + 1);
		String skillData = text.substring(startIndex + 1, endIndex);
		this.loadSkillTable(skillData);
	}

}
