/*
 * Draws a stationary enemy that has no update of its own; all per-frame work happens in draw. draw
 * shows an overhead bar 105 pixels above the body, advances the animation and plays the hit
 * effect. Once health reaches zero, draw plays the explosion and counts timer up from 0. On the
 * 60th such draw it sets done and posts a 1500 reward plus 1500 experience, after which draw
 * returns at once.
 */
package app.game;

import J2ME.Sprite;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;

import javax.microedition.lcdui.Graphics;

public final class Minion extends Sprite {
	private boolean hit;
	private int effectIndex;
	public Animation explosion;
	
	public Minion() {
		health = 300;
		maxHealth = 300;
		timer = 0;
	}
	
	/**
	 * Takes no knockback or turn: it only records effect and, when struck, marks the hit effect
	 * for draw.
	 */
	public final void takeHit(boolean struck, int effect) {
		if (struck) {
			hit = struck;
			MainController.gameIns.uiHelper.effectPlaying = true;
		}

		effectIndex = effect;
	}
	
	public final void onFinish() {
	}
	
	public final void draw(Graphics graphics) {
		if (done != 0) {
			return;
		}
		
		if (health > 0) {
			if (animation.getX() > -40 && animation.getX() < 280) {
				graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[13], animation.getX(), animation.getY() - 105, 33);
				
				graphics.setColor(0xFF, 0xF0, 0);
				// Bar is 49 pixels wide at full health: 150 of 300 draws 24.
				graphics.fillRect(animation.getX() - 24, animation.getY() - 105 - 7, health * 49 / maxHealth, 3);
				
				Stage.drawLeftNumber(graphics, animation.getX() + 7, animation.getY() - 105 - 19, maxHealth);
				Stage.drawRightNumber(graphics, animation.getX() - 2, animation.getY() - 105 - 19, health);
				
				graphics.drawImage(Stage.icons[10], animation.getX() - 1, animation.getY() - 105 - 19, 20);
			}
		}

		animation.draw(graphics);
		
		if (health <= 0) {
			explosion.draw(graphics, animation.getX(), animation.getY());
			explosion.update();
			
			if (++timer >= 60) {
				done = 1;

				MainController.gameIns.gameScreen.rewardReady = true;
				MainController.gameIns.gameScreen.rewardAmount = 1500;

				MainController.gameIns.uiHelper.player.pendingExp += 1500;
			}
		}

		// At story step 21 while the screen is frozen the body animation holds its frame.
		if (!MainController.gameIns.gameScreen.frozen || MainController.gameIns.uiHelper.currentStep != 21) {
			animation.update();
		}
		
		if (hit) {
			if (animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
				MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 1, effectIndex, false);
			} else {
				MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 0, effectIndex, false);
			}
		}
	}
}
