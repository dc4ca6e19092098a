/*
 * Shows a scrollable map of ten locations, lets the player step a selection left or right between
 * them, and opens the mission scene only for the location picked as the current target. The
 * constructor loads images and chooses targetNode from the first active task. onKey starts a move
 * or acts on the selection, and update turns a pending move into per-frame camera steps and
 * commits the selection once Stage.bannerDone is set. draw renders the map, the markers, a
 * crosshair and the panels that slide away during a move. A key press sets pendingMove and moving
 * and clears idle, and further presses are ignored until update and the banner have finished.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;
import app.game.Caption;
import gfx.Animation;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene implements Scene {
	// 地点坐标
	private int[][] nodePositions = { { 248, 248 }, { 296, 271 }, { 305, 236 }, { 314, 172 }, { 251, 172 },
			{ 161, 173 }, { 197, 271 }, { 179, 325 }, { 251, 343 }, { 287, 307 } };
	// 地图标记名称
	private String[] nodeNames = { "\u603b\u90e8", "\u5e9f\u589f\u5de5\u5382", "\u8fd0\u8f93\u5217\u8f66",
			"\u79d8\u5bc6\u57fa\u5730", "\u519b\u4e8b\u57fa\u5730", "\u4ed3\u5e93", "\u7814\u7a76\u6240",
			"\u6025\u901f\u5217\u8f66", "\u7a7a\u95f4\u7ad9", "\u8bad\u7ec3\u573a" };
	// 镜头显示定位点
	private int camX = 128, camY = 75;
	// 当前所在地点
	private int selectedNode;
	// 任务目标地点
	private int targetNode = 0;
	// 最大地点索引
	private int maxNode = nodePositions.length - 1;
	/**
	 * Index 0 draws the target node and index 1 every other node; index 2 is advanced in update
	 * but not drawn here.
	 */
	private Animation[] nodeSprites; // 地点标识精灵
	private Animation cursorSprite; // 光标标识精灵
	private Animation targetSprite; // 目的地标识精灵
	/**
	 * Raised after entering node 1's scene. While true, draw overlays a confirmation dialog and
	 * the banner gets a different hint; key -7 clears it.
	 */
	private boolean showConfirm;
	private Image avatarImage; // 头像/图片
	private int scrollOffsetX; //X坐标偏移
	private int scrollOffsetY; //Y坐标偏移
	private int bobPhase; //标记摆动方向
	private int bobOffset; //标记摆动偏移
	private int panelOffset = 60; //面板滑入偏移
	private int wobbleFrame; //地名晃动帧
	private int[] wobbleOffsets = { 0, 0, -1, -1, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1 }; //地名晃动x偏移
	private Image[] images; //地图图片图
	/**
	 * Destination of the move in progress. update copies it into selectedNode and then sets it to
	 * -1, so the commit happens once per move.
	 */
	private int nextNode;
	private Image frameImage;
	private boolean idle = true; //等待状态
	private boolean moving; //地图移动标记
	/**
	 * Pixels per step along the axis that fixes the step count. It becomes 5 for a move that runs
	 * along one axis only and is restored to 2 when the move ends.
	 */
	private int moveSpeed = 2;
	/**
	 * Full pixel distance from fromNode to toNode, kept so that the last step can add what integer
	 * division dropped.
	 */
	private int deltaX, deltaY;
	/**
	 * Per-frame camera shift; one axis gets plus or minus moveSpeed and the other its distance
	 * divided by the step count.
	 */
	private int stepX, stepY;
	private int stepsLeft;
	/**
	 * Start and end of the latest move. toNode also places the crosshair once moving is false, and
	 * it is 0 before any move.
	 */
	private int fromNode;
	private int toNode;
	/**
	 * Set by onKey so that the next update computes the step sizes once before the camera starts
	 * moving.
	 */
	private boolean pendingMove;
	private int totalSteps;

	public MapScene() {
		// 加载图片
		this.loadImages();
		// Default mission node; the checks below may replace it based on the first caption and the
		// first taskStatus entry.
		targetNode = 2;
		// With no active task, or when currentStep is 127 or the first status reads 2, the target
		// becomes node 0; otherwise it stays 2 unless the caption checks below replace it.
		if (gameIns.uiHelper.player.activeTasks.size() > 0){
			// The first taskStatus entry is turned into a string and parsed, so it must read as a decimal
			// integer or parseInt throws.
			if (gameIns.uiHelper.currentStep == 127 || Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 2)
				targetNode = 0;
		} else
			targetNode = 0;
		if (gameIns.uiHelper.player.activeTasks.size() > 0){
			// Worked cases: caption 6 with status 1 gives node 4, and caption 4, 7 or 9 with
			// status 1 gives node 9. Caption 12 matches no branch, so the node chosen above
			// remains.
			Caption caption = ((Caption) gameIns.uiHelper.player.activeTasks.elementAt(0));
			// Captions 2 and above, except 4, 7 and 9, map to a node only when the first taskStatus entry is 1;
			// if no branch matches, the earlier value stays.
			if (caption.id >= 2 && caption.id != 4 && caption.id != 7 && caption.id != 9){
				if ((caption.id == 15 || caption.id == 5 || caption.id == 3)
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 3;
				} else if ((caption.id == 16 || caption.id == 6)
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 4;
				} else if (caption.id == 17
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 5;
				} else if ((caption.id == 18 || caption.id == 8)
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 6;
				} else if ((caption.id == 19 || caption.id == 10)
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 7;
				} else if ((caption.id == 20 || caption.id == 11)
						&& Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
					targetNode = 8;
				}
			} else if (Integer.parseInt("" + gameIns.uiHelper.player.taskStatus.elementAt(0)) == 1){
				targetNode = 9;
			}
		}
		// Map music; each branch that launches another screen stops it first.
		gameIns.music.play(2);
	}

	/**
	 * While a dialog is open every key goes to uiHelper. Otherwise -7 dismisses the confirmation,
	 * -6, -5 and 5 act on selectedNode, and -3/4 or -4/6 start a move with wrap-around.
	 */
	public final void onKey(int keyCode) {
		if (gameIns.uiHelper.dialogActive) {// 菜单是否打开
			gameIns.uiHelper.onKeyPressed(keyCode);
			return;
		}
		switch (keyCode) {
		case -7:
			if (showConfirm)
				showConfirm = false;
			return;
		case -6:
		case -5:
		case Canvas.KEY_NUM5: // 确认选择
			// A visible tip absorbs the first confirm press, so the tip must be dismissed before
			// the selection can be acted on.
			if (gameIns.uiHelper.keepTip) {
				gameIns.uiHelper.keepTip = false;
				return;
			}
			// 获取选中目标值
			int node = selectedNode;
			switch (node) {
			// Node 0 opens screen 10 whatever the target is.
			case 0:
				// 总部
				gameIns.music.stop();
				gameIns.showScreen(10);
				return;
			case 1:
				// 废墟工厂
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					showConfirm = true;
					return;
				} else {
					// A node that is not the target only shows a tip built from
					// nodeNames[targetNode]; keepTip holds it until the next confirm press.
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 2:
				// 运输列车
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 1;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 3:
				// 秘密基地
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 2;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 4:
				// 军事基地
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 3;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 5:
				// 仓库
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 4;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 6:
				// 研究所
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 5;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 7:
				// 急速列车
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 6;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 8:
				// 空间站
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 7;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u573a\u666f\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			case 9:
				// 训练场
				if (targetNode == node) {
					gameIns.music.stop();
					gameIns.uiHelper.showBars = false;
					gameIns.showScreen(9);
					gameIns.gameScreen.mode = 2;
					gameIns.gameScreen.mapIndex = 12;
					gameIns.gameScreen.section = 0;
				} else {
					gameIns.uiHelper.message = "\u8bf7\u9009\u62e9" + nodeNames[targetNode] + "\u8fdb\u884c\u4efb\u52a1\uff01";
					gameIns.uiHelper.keepTip = true;
				}
				return;
			// Reached only when selectedNode lies outside 0 to 9.
			default:
				gameIns.uiHelper.keepTip = true;
				gameIns.uiHelper.message = "\u4efb\u52a1\u573a\u666f\u672a\u5f00\u653e\uff01";
				return;
			}
		case -3:// <-Key4 | 52
		case Canvas.KEY_NUM4: // 减
			// The key is ignored until the previous move has finished and been committed. From
			// node 0 the selection wraps to maxNode (9).
			if (!moving && idle && !pendingMove) {
				if (selectedNode <= 0)
					nextNode = maxNode;
				else
					nextNode = selectedNode - 1;

				fromNode = selectedNode;
				toNode = nextNode;

				// selectedNode is left unchanged here; update commits nextNode after the move.
				pendingMove = true;
				moving = true;
				idle = false;
			}
			return;
		case -4:
		case Canvas.KEY_NUM6: // 加
			if (!moving && idle && !pendingMove) {
				// From maxNode (9) the selection wraps to node 0.
				if (selectedNode >= maxNode)
					nextNode = 0;
				else
					nextNode = selectedNode + 1;

				fromNode = selectedNode;
				toNode = nextNode;

				pendingMove = true;
				moving = true;
				idle = false;
			}
			return;
		default:
			return;
		}
	}

	public final void update() {
		// Step 96 forces the dialog open, which routes keys to uiHelper and hides the avatar.
		if (!gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep == 96) {
			gameIns.uiHelper.dialogActive = true;
		}
		//移动结束后确定所选地点
		if (Stage.bannerDone && !idle && nextNode >= 0) {
			selectedNode = nextNode;
			// Setting nextNode to -1 keeps this block from running again until a key sets a new
			// destination.
			nextNode = -1;
			idle = true;
		}

		if (moving) {
			if (pendingMove) {
				pendingMove = false;
				deltaX = nodePositions[toNode][0] - nodePositions[fromNode][0];
				deltaY = nodePositions[toNode][1] - nodePositions[fromNode][1];
				//计算X、Y轴方向的起始移动速度
				if (Math.abs(deltaX) < Math.abs(deltaY)) {
					if (Math.abs(deltaX) < moveSpeed) {
						moveSpeed = 5;
						stepsLeft = Math.abs(deltaY / moveSpeed); // 剩余步
						stepY = deltaY < 0 ? -moveSpeed : moveSpeed; // 每步Y位移
						stepX = 0; //每步X位移
					} else {
						stepsLeft = Math.abs(deltaX / moveSpeed);
						stepY = deltaY / stepsLeft;
						stepX = deltaX < 0 ? -moveSpeed : moveSpeed;
					}
				} else if (Math.abs(deltaY) < moveSpeed) {
					moveSpeed = 5;
					stepsLeft = Math.abs(deltaX / moveSpeed);
					stepX = deltaX < 0 ? -moveSpeed : moveSpeed;
					stepY = 0;
				} else {
					stepsLeft = Math.abs(deltaY / moveSpeed);
					stepX = deltaX / stepsLeft;
					stepY = deltaY < 0 ? -moveSpeed : moveSpeed;
				}
				totalSteps = stepsLeft;
			}
			//计算移动的坐标
			if (stepsLeft > 0) {
				camX += stepX;
				camY += stepY;
				stepsLeft--;
				// scrollOffset grows with the camera, so the crosshair, drawn at fromNode minus
				// cam plus scrollOffset, stays fixed on screen while the map slides beneath it.
				scrollOffsetX += stepX;
				scrollOffsetY += stepY;

				// Integer division leaves a remainder, so the last step adds deltaX - totalSteps*stepX.
				// From node 0 to node 1 that is 48-44=4 on X and 23-22=1 on Y.
				if (stepsLeft == 0) {
					// The offsets are cleared because draw places the crosshair on toNode once
					// moving is false.
					scrollOffsetX = 0;
					scrollOffsetY = 0;
					camX += (deltaX - totalSteps * stepX); //补齐X方向的余数
					camY += (deltaY - totalSteps * stepY); //补齐Y方向的余数
					moving = false; //停止移动
					moveSpeed = 2; // 移动速度
				}
			}
		}
		//精灵状态刷新
		nodeSprites[0].update();
		nodeSprites[1].update();
		nodeSprites[2].update();
		cursorSprite.update();
		targetSprite.update();
	}

	/**
	 * A map point (x, y) lands on screen at (x - camX, y - camY). With the starting camera (128,
	 * 75), node 0 is drawn at (120, 173).
	 */
	public final void draw(Graphics g) {
		// 绘制地图
		g.drawImage(images[0], -camX, -camY, Graphics.TOP | Graphics.LEFT);
		// 绘制地点
		for (int i = 0; i <= maxNode; i++) {
			//判断目前地图的位置和精灵图片
			if (i == targetNode) {
				nodeSprites[0].setPosition(-camX + nodePositions[i][0], -camY + nodePositions[i][1]);
				nodeSprites[0].draw(g);
			} else { 
				nodeSprites[1].setPosition(-camX + nodePositions[i][0], -camY + nodePositions[i][1]);
				nodeSprites[1].draw(g);
			}
		}
		// 绘制十字线
		g.setColor(0xFFFF00);
		// While moving, the crosshair follows fromNode plus the scroll offsets; once stopped, it
		// sits on toNode.
		if (moving){
			//横线
			g.fillRect(0, -camY + nodePositions[fromNode][1] - 4 + scrollOffsetY, 240, 1);
			//竖线
			g.fillRect(-camX + nodePositions[fromNode][0] - 1 + scrollOffsetX, 0, 1, 320);
		} else {
			//横线
			g.fillRect(0, -camY + nodePositions[toNode][1] - 4, 240, 1);
			//竖线
			g.fillRect(-camX + nodePositions[toNode][0] - 1, 0, 1, 320);
		}
		//光标与目的地标记
		cursorSprite.setPosition(-camX + nodePositions[targetNode][0], -camY + nodePositions[targetNode][1] - 5);
		// Both markers sit 5 pixels above targetNode, not above the selection.
		targetSprite.setPosition(-camX + nodePositions[targetNode][0], -camY + nodePositions[targetNode][1] - 5);
		cursorSprite.draw(g);
		targetSprite.draw(g);
		
		// 绘制头像区域
		Stage.drawSlide(g, 18 - panelOffset, 51, 57, 1);
		Stage.drawSlide(g, 18 - panelOffset, 66, 57, 1);
		Stage.drawSlide(g, 222 + panelOffset, 51, 56, 2);
		Stage.drawSlide(g, 222 + panelOffset, 66, 56, 2);
		// 绘制关卡图
		g.drawImage(images[selectedNode + 1], 123, 70 - (panelOffset << 1), 17);
		//头像框
		g.drawImage(frameImage, 120, 45 - (panelOffset << 1), 17);
		//选中任务地点时地名左右晃动
		if (selectedNode == targetNode) { 
			// images[12..21] hold the place names, so the index is selectedNode+12. wobbleOffsets
			// produces a 16-frame wobble between -2 and +2.
			g.drawImage(images[selectedNode + 12], 120 + wobbleOffsets[wobbleFrame], 45 - (panelOffset << 1) + 8, 17);
			if (wobbleFrame < wobbleOffsets.length - 1)
				wobbleFrame++;
			else
				wobbleFrame = 0;
		} else {
			g.drawImage(images[selectedNode + 12], 120, 45 - (panelOffset << 1) + 8, 17);
		}
		//标题栏
		Stage.drawLeftNumber(g, 123, 72 - panelOffset, nodePositions.length); //标记所在地
		// Draws the 1-based selected index next to the node count, nodePositions.length.
		Stage.drawRightNumber(g, 116, 72 - panelOffset, selectedNode + 1); //设置数字
		g.drawImage(Stage.icons[10], 116, 72 - panelOffset, Graphics.TOP | Graphics.LEFT);
		// The selector arrows move outward by bobOffset.
		gameIns.uiHelper.drawSelectorPart(g, 1, 47 - bobOffset, 115 - (panelOffset << 1));
		gameIns.uiHelper.drawSelectorPart(g, 2, 193 + bobOffset, 115 - (panelOffset << 1));
		// 面板滑入滑出
		if (idle) {
			// panelOffset moves in steps of 10, so the panels take six frames to slide fully in
			// while idle or fully out during a move.
			if (panelOffset > 0)
				panelOffset -= 10;
		} else {
			if (panelOffset < 60)
				panelOffset += 10;
		}
		// 标记左右摆动
		if (bobPhase == 0) {
			// bobOffset climbs from 0 to 4, bobPhase flips, and it falls back to 0, which repeats
			// every 10 frames.
			if (bobOffset < 4)
				bobOffset += 1;
			else
				bobPhase = 1;
		} else if (bobPhase == 1) {
			if (bobOffset > 0)
				bobOffset -= 1;
			else
				bobPhase = 0;
		}
		// The avatar is hidden while a dialog is open.
		if (!gameIns.uiHelper.dialogActive)
			g.drawImage(avatarImage, 240, 310, Graphics.BOTTOM | Graphics.RIGHT);
		if (showConfirm)
			Stage.drawDialog(g, "\u662f\u5426\u8fdb\u5165\uff1f");
		// 绘制值
		gameIns.uiHelper.drawTextPanel(g);
		//按键提示
		if (!showConfirm){
			// The fourth banner argument switches between -1 and 3 depending on whether the
			// confirmation is shown.
			gameIns.uiHelper.drawBanner(g, idle, 5, -1, 11);
		}else{
			gameIns.uiHelper.drawBanner(g, idle, 5, 3, 11);
		}
		gameIns.uiHelper.drawPanel(g);
	}

	/**
	 * Nothing is released when the scene is hidden.
	 */
	public final void onHide() {
	}
	// 加载图片
	private void loadImages() {
		try {
			// Slot 11 is never filled; draw reads slots 1 to 10 for pictures and 12 to 21 for
			// names.
			images = new Image[22]; //画大地图
			images[0] = Image.createImage("/smallMap/ditu.png");
			images[1] = Image.createImage("/smallMap/zongbu.png");

			for (int i = 1; i < 10; i++) { //关卡图
				images[i + 1] = Image.createImage("/smallMap/guanka" + i + ".png");
			}

			for (int i = 1; i < 11; i++) { //地名
				images[i + 11] = Image.createImage("/smallMap/name" + i + ".png");
			}
			//绘制地点--精灵图
			nodeSprites = new Animation[3];
			nodeSprites[0] = new Animation("/sprite/didian.sprite", "/sprite/didian.png");
			nodeSprites[0].setActive(true);
			nodeSprites[0].setFrame(1);
			// Indexes 1 and 2 are built from nodeSprites[0] and then given their own frame and
			// speed.
			nodeSprites[1] = new Animation(nodeSprites[0]);
			nodeSprites[1].setActive(true);
			nodeSprites[1].setSpeed(2);
			nodeSprites[1].setFrame(0);
			nodeSprites[2] = new Animation(nodeSprites[0]);
			nodeSprites[2].setActive(true);
			nodeSprites[2].setFrame(2);
			nodeSprites[2].setSpeed(4);
			// 光标
			cursorSprite = new Animation("/sprite/guangbiao.sprite", "/sprite/guangbiao.png");
			cursorSprite.setActive(true);
			// 目的地
			targetSprite = new Animation("/sprite/mudidi.sprite", "/sprite/mudidi.png");
			targetSprite.setActive(true);
			// 头像
			avatarImage = Image.createImage("/touxiang/touxiang2.png"); 
			frameImage = Image.createImage("/menu/jiemian9.png");
		} catch (Exception e) {
		}
	}
}
