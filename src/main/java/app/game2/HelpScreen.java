/*
 * Shows a help scene that pages through illustrated entries, one per help text, over the scrolling
 * background and the player sprite. onKey moves selectedIndex, toggles the shared keepTip flag or
 * starts closing. draw reads that state each frame to animate the frame in or out, and it draws
 * the page and its text. Once the banner reports done while closing, draw switches to another
 * screen chosen by gameIns.pendingAction.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen implements Scene {
	private Image titleImage;
	private Image rightArrow;
	private Image leftArrow;
	/**
	 * Distance the side frames and title sit off screen; draw moves it 10 per frame, so sliding
	 * fully in or out takes six frames.
	 */
	private byte slideOffset = 60;
	private int selectedIndex;
	private Image pageImages[];
	private boolean open = true;
	/**
	 * Extra pixels that push the arrows outward, swinging between 0 and 4 while the page is shown.
	 */
	private byte swayOffset;
	/**
	 * 0 while swayOffset grows and 1 while it shrinks.
	 */
	private byte swayDirection;
	private String helpTexts[] = { "通过使用2，4，6，8键进行上左右下的对应操作，左软键为确认，右软键为返回。",
			"在执行任务中，4与6键为左右移动，2键为跳跃，5键为攻击，连续按5键为连续攻击。1和3键为使用对应道具，7，*，9键为使用对应技能。",
			"在游戏中可以通过特殊素材进行稀有道具与武器改造的合成，而合成可在总部的艾米丽处进行。合成稀有道具与武器改造时需要有相关的素材才可以完成。",
			"角色升级需要指定的经验数量，获得经验可领取任务，在完成任务的过程中，击倒对手获得。经验值为满后角色自动进行升级。",
			"在快捷菜单中选择背包，选择武器进行装备，装备后按0键可使用武器，但需要有对应的子弹数。武器没有子弹后将会自动进行补充。",
			"在快捷菜单中选择技能装备，可将技能同时装备在7，*，9，三个快捷栏中对应使用。使用技能会消耗一定的技能值。技能值不足时，将无法释放。",
			"在游戏中，角色可以通过战斗获得经验进行角色升级，而每个技能需要有对应的角色等级才可以进行学习。到达指定等级后，可在总部中珍妮处购买技能书进行技能学习。",
			"在游戏中按右软件打开快捷菜单，在快捷菜单中选择背包，找到一个想要装备的道具并且按下确认键，此时可将道具装载到两个道具快捷栏中任意一个位置，按1和3键可对应使用，有些非使用道具不可装备。",
			"游戏中，玩家使用背包需要注意每个物品所占的空间量，当物品在背包中出现了红色格子，将不能放进背包，全绿格子状态才可以放进背包。",
			"仓库空间无限制。可以放无限个物品。放入到仓库时，将会将此物品全部放入。但取出物品时，将会进行物品的数量调整。按0键可以切换背包与仓库哦！",
			"在游戏中可以通过完成任务获得更多的稀有道具与提升自己的能力。而任务的领取与交付是在总部中的奥卡希尔处进行。领取了支线任务后，不可领取剧情任务。支线任务每次可选择一个进行。",
			"在游戏中剧情任务是推动游戏剧情发展的一个关键要素，领取剧情任务后将不可再领取支线任务。领取剧情任务可在总部中的杰拉德处获得。剧情任务不可选择，固定发放一个剧情任务。" };

	public HelpScreen() {
		// Sets the sprite's animation before the images load, so it is ready for the first update
		// and draw.
		gameIns.uiHelper.player.sprite.setAnimation(1);
		loadImages();
	}

	public final void onKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
		case -4:
		case -2:
			if (!gameIns.uiHelper.keepTip) {
				// Paging wraps, so stepping forward from the last page returns to the first.
				if (selectedIndex < pageImages.length - 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			}
			break;
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
		case -3:
		case -1:
			if (!gameIns.uiHelper.keepTip) {
				// Stepping back from the first page goes to the last one.
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = pageImages.length - 1;
				}
			}
			break;
		// These keys only toggle the keepTip flag (the page text), and paging is ignored while it is
		// set.
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			gameIns.uiHelper.keepTip = !gameIns.uiHelper.keepTip;
			break;
		case -7:
			// The first press of this key hides the page text, and a later press starts closing the
			// screen.
			if (gameIns.uiHelper.keepTip) {
				gameIns.uiHelper.keepTip = false;
			} else {
				open = false;
			}
			break;
		}
	}

	public final void update() {
		gameIns.uiHelper.player.sprite.update();
	}

	public final void draw(Graphics g) {
		g.setFont(Fonts.font);
		gameIns.uiHelper.drawScrollingBackground(g);
		// The sprite's y depends on the player's maxSpeed; for example, a maxSpeed of 5 gives 320
		// - 20 + 30 = 330.
		gameIns.uiHelper.player.sprite.setPosition(120,
				320 - 4 * gameIns.uiHelper.player.maxSpeed + 30);
		gameIns.uiHelper.setEffectActive(false);
		gameIns.uiHelper.drawEffects(g);
		gameIns.uiHelper.player.onAction(3);
		gameIns.uiHelper.player.sprite.draw(g);
		Stage.drawSlide(g, 18 - slideOffset, 51, 57, 1);
		Stage.drawSlide(g, 18 - slideOffset, 66, 57, 1);
		Stage.drawSlide(g, 222 + slideOffset, 51, 56, 2);
		Stage.drawSlide(g, 222 + slideOffset, 66, 56, 2);
		g.drawImage(gameIns.uiHelper.buttonImages[10], 120, 45 - slideOffset, 17);
		g.drawImage(titleImage, 120, 52 - slideOffset, 17);
		// The page box, counter and arrows appear only when the frame has fully slid in.
		if (slideOffset == 0) {
			g.setColor(2892596);
			g.fillRect(70, 260, 100, 23);
			g.setColor(15263214);
			g.fillRect(71, 261, 98, 21);
			g.setColor(2892596);
			g.fillRect(73, 263, 94, 17);
			g.fillRect(75, 261, 2, 21);
			g.fillRect(163, 261, 2, 21);
			g.setColor(8946318);
			g.fillRect(77, 280, 86, 2);
			g.drawImage(pageImages[selectedIndex], 120, 265, 17);
			// Draws the total page count and the current page (selectedIndex + 1) on either side
			// of the icon at x 117.
			Stage.drawLeftNumber(g, 124, 72, pageImages.length);
			Stage.drawRightNumber(g, 117, 72, selectedIndex + 1);
			g.drawImage(Stage.icons[10], 117, 72, 20);
			g.drawImage(leftArrow, 72 - swayOffset, 262, 24);
			g.drawImage(rightArrow, 168 + swayOffset, 262, 20);
			// Moves the arrows out one pixel per frame up to 4, then back to 0, and repeats.
			if (swayDirection == 0) {
				if (swayOffset < 4) {
					swayOffset++;
				} else {
					swayDirection = 1;
				}
			} else if (swayDirection == 1) {
				if (swayOffset > 0) {
					swayOffset--;
				} else {
					swayDirection = 0;
				}
			}
		}
		gameIns.uiHelper.drawBanner(g, open, 8, 3, -1);
		// Slides the frame in while the screen is open and back out after closing starts.
		if (open) {
			if (slideOffset > 0) {
				slideOffset = (byte) (slideOffset - 10);
			}
		} else if (slideOffset < 60) {
			slideOffset = (byte) (slideOffset + 10);
		}
		// A pendingAction of 1 leads to screen 7, any other positive value to screen 9, and
		// otherwise to screen 3. Resetting pendingAction and open afterwards lets the next showing
		// start fresh.
		if (Stage.bannerDone && !open) {
			if (gameIns.pendingAction > 0) {
				if (gameIns.pendingAction == 1) {
					gameIns.showScreen(7);
				} else {
					gameIns.showScreen(9);
				}
			} else {
				gameIns.showScreen(3);
			}
			gameIns.pendingAction = 0;
			open = true;
		}
		if (slideOffset == 0) {
			// Set every frame, so the panel text follows paging at once.
			gameIns.uiHelper.message = helpTexts[selectedIndex];
			gameIns.uiHelper.drawTextPanel(g);
		}
	}

	public final void onHide() {
	}

	private void loadImages() {
		// Any failure while loading images is silently ignored.
		try {
			// One page image per help text, since both are indexed by selectedIndex.
			pageImages = new Image[helpTexts.length];
			for (int i = 0; i < pageImages.length; i++) {
				pageImages[i] = Image.createImage(new StringBuffer().append("/menu/bangzhu").append(i).append(".png")
						.toString());
			}
			leftArrow = Image.createImage("/app/daohang4.png");
			rightArrow = Image.createImage("/app/daohang6.png");
			titleImage = Image.createImage("/menu/wenzi3.png");
		} catch (Exception e) {
		}
	}
}
