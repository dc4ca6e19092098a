package app.game;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Boss-style enemy: phase 0 idle, 7 rise, 1 patrol, 8 fall then random attack, 2 beam, 3 and 4
 * shots, 6 dying.
 */
public final class Shooter extends Sprite {
	private boolean enraged;
	private int offsetX;
	private int offsetY;
	private int offset4;
	public int phase;
	public Animation walkAnimation;
	public Animation idleAnimation;
	public Animation deathAnimation;
	/**
	 * Tracks patrol distance from 0 to 120, turning at either limit.
	 */
	private int ammo = 0;
	private Random random = new Random();
	public boolean visible = false;
	private int targetX;
	private int targetY;
	private int direction;
	private int frameCounter;
	private int aimMode;
	private boolean shooting;
	
	public Shooter() {
		health = 2500;
		maxHealth = 2500;
		// Starting timer at 30 skips phase 0's wait on the first frame.
		timer = 30;
	}
	
	public final void update(int offsetX, int offsetY, boolean conditionMet) {
		if (!visible) {
			return;
		}
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		switch (phase) {
		case 0:
			animation.setAnimation(0);
			if (timer < 10) {
				timer++;
			} else {
				timer = 0;
				phase = 7;
				mode = 0;
			}
			break;
		case 1:
			if (timer < 60) {
				timer++;

				// Patrol runs only between -100 and 340 relative to the view and for 60 frames.
				if (posX - offsetX >= -100 && posX - offsetX <= 340) {
					switch (facing) {
					case 2:
						if (posX > 20 && ammo > 0) {
							posX -= 2;
							ammo -= 2;

							if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] != 0) {
								toggleDirection();
							}
						} else {
							ammo = 0;

							toggleDirection();
						}
						break;
					case 3:
						if (posX < Stage.width - 20 && ammo < 120) {
							ammo += 2;
							posX += 2;

							if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 1) {
								toggleDirection();
							}
						} else {
							ammo = 120;

							toggleDirection();
						}
						break;
					}
				}
			} else {
				phase = 8;
				timer = 0;
			}
			break;
		case 2:
			timer++;
			GameScreen.heroHit = false;

			if (posX - offsetX > -80 && posX - offsetX < 320) {
				// Hits when the shooter faces the player, measured from 100 pixels right of the
				// player.
				if (posX - offsetX > MainController.gameIns.uiHelper.player.menu.getX() + 100 && facing == 2
						|| posX - offsetX < MainController.gameIns.uiHelper.player.menu.getX() + 100 && facing == 3) {
					GameScreen.heroHit = true;
					GameScreen.hitEffect = 1;

					MainController.gameIns.uiHelper.playerEffectPlaying = true;

					// The beam deals 8 every frame it lasts, up to 11 frames.
					if (MainController.gameIns.uiHelper.player.menu.getState() != 10)
						MainController.gameIns.uiHelper.player.damage(8);
				}
			}

			if (timer > 10) {
				phase = 0;
				timer = 0;
				mode = 0;
			}
			break;
		case 3:
			timer++;
			
			if (timer == 2) {
				if (facing == 2) {
					// Shot starts 80 pixels ahead and 50 up, in world coordinates so it scrolls
					// with the view.
					targetX = animation.getX() + offsetX - 80;
				} else {
					targetX = animation.getX() + offsetX + 80;
				}

				targetY = animation.getY() + offsetY - 50;
				direction = facing - 2;

				frameCounter = 0;
				shooting = true;

				aimMode = 0;
			}

			if (timer > 40) {
				phase = 0;

				timer = 0;
				mode = 0;
			}
			break;
		case 4:
			timer++;

			if (timer == 2) {
				if (facing == 2) {
					targetX = animation.getX() + offsetX - 15;
				} else {
					targetX = animation.getX() + offsetX + 15;
				}

				targetY = animation.getY() + offsetY - 65;
				direction = facing - 2;

				frameCounter = 0;
				shooting = true;

				aimMode = 1;
			}

			if (timer > 40) {
				phase = 0;

				timer = 0;
				mode = 0;
			}
			break;
		case 7:
			for (int i = 0; i < 4; i++) {
				if (posY - offsetY > 150) {
					posY--;
				} else {
					phase = 1;
					mode = 0;
				}
			}
			break;
		case 8:
			for (int i = 0; i < 4; i++) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
					posY++;
				} else {
					if (animation.getX() > MainController.gameIns.uiHelper.player.menu.getX()) {
						if (facing == 3) {
							toggleDirection();
						}
					} else if (facing == 2) {
						toggleDirection();
					}

					// Math.abs keeps the pick in 0 to 2 except for Integer.MIN_VALUE, whose
					// remainder is -2 and leaves the phase unchanged.
					int j = Math.abs(random.nextInt()) % 3;
					mode = j + 1;

					switch (j) {
					case 0:
						phase = 2;
						break;
					case 1:
						phase = 3;
						break;
					case 2:
						phase = 4;
						break;
					}
					
					timer = 0;
				}
			}
			break;
		}
		
		if (damage > 0) {
			if (health > 0) {
				// 1200 experience is given once, on the hit that empties health.
				if (health - damage <= 0) {
					damage = 0;
					health = 0;
					
					MainController.gameIns.uiHelper.player.pendingExp += 1200;
				}
			}
			// Damage drains by 10 or 20 per frame as in Grunt.
			if (damage < 10) {
				health -= damage;

				damage = 0;
			} else if (damage > 20) {
				health -= 20;

				damage -= 20;
			} else {
				health -= 10;

				damage -= 10;
			}
			
			if (health <= 0 && phase != 6) {
				phase = 6;
				timer = 0;
			}
		}
	}
	
	public final void configure(boolean conditionMet, int i) {
		if (conditionMet) {
			enraged = conditionMet;
			MainController.gameIns.uiHelper.effectPlaying = true;
		}
		
		offset4 = i;
	}
	
	public final void toggleDirection() {
		if (facing == 2) {
			facing = 3;
			for (int i = 0; i < animation.getCount(); i++) {
				animation.setAnimation(i);
				animation.setFacing(2);
			}
			
			idleAnimation.setFacing(2);
		} else {
			facing = 2;
			for (int i = 0; i < animation.getCount(); i++) {
				animation.setAnimation(i);
				animation.setFacing(0);
			}
			
			idleAnimation.setFacing(0);
		}
		
		timer = 0;
	}

	public final void onFinish() {
	}

	public final void draw(Graphics graphics) {
		if (done != 0) {
			return;
		}
		
		if (health > 0 && visible) {
			graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[18], 120, 55, 33);
			graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[19], 120, 85, 33);
			
			graphics.setColor(0xFF, 0xF0, 0);
			graphics.fillRect(37, 69, health * 166 / maxHealth, 9);

			Stage.drawLeftNumber(graphics, 127, 56, maxHealth);
			Stage.drawRightNumber(graphics, 118, 56, health);
			
			graphics.drawImage(Stage.icons[10], 119, 56, 20);
		}

		animation.draw(graphics);
		animation.update();

		if (shooting) {
			if (aimMode == 0) {
				idleAnimation.draw(graphics, targetX - offsetX, targetY - offsetY);

				if (direction == 0) {
					idleAnimation.draw(graphics, targetX - offsetX + 25, targetY - offsetY + 25);
				} else {
					idleAnimation.draw(graphics, targetX - offsetX - 25, targetY - offsetY + 25);
				}
				idleAnimation.update();
			} else {
				deathAnimation.draw(graphics, targetX - offsetX, targetY - offsetY);
				deathAnimation.update();
			}

			// The shot deals no damage for its first 8 frames; after that it hits every frame it
			// overlaps.
			if (frameCounter < 8) {
				frameCounter++;
			} else {
				GameScreen.heroHit = false;

				if (hitTest(targetX - offsetX - 20, targetY - offsetY - 30, 60, 60,
						MainController.gameIns.uiHelper.player.menu.getX() - 20, MainController.gameIns.uiHelper.player.menu.getY() - 40, 40, 40)) {
					GameScreen.heroHit = true;
					GameScreen.hitEffect = 1;

					MainController.gameIns.uiHelper.playerEffectPlaying = true;

					if (MainController.gameIns.uiHelper.player.menu.getState() != 10)
						MainController.gameIns.uiHelper.player.damage(20);
				}
			}

			if (direction == 0) {
				// The shot accelerates by frameCounter, up to 8 pixels a frame, and ends past -30
				// or 270 on screen.
				if (targetX - offsetX > -30) {
					targetX -= frameCounter;
				} else {
					shooting = false;
				}
			} else if (targetX - offsetX < 270) {
				targetX += frameCounter;
			} else {
				shooting = false;
			}
		}

		if (phase == 6) {
			walkAnimation.draw(graphics, animation.getX(), animation.getY() - 25);
			walkAnimation.update();
			
			// The dying shooter sinks until its screen Y reaches 520, then pays 1200.
			if (animation.getY() < 520) {
				posY++;
			} else {
				done = 1;
				
				MainController.gameIns.gameScreen.rewardReady = true;
				MainController.gameIns.gameScreen.rewardAmount = 1200;
			}
		} else {
			if (enraged) {
				if (animation.getX() < MainController.gameIns.uiHelper.player.bonusRate) {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 1, offset4, false);
				} else {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 0, offset4, false);
				}
			}
		}
	}
}
