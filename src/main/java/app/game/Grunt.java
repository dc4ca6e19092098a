/*
 * Runs a small enemy that walks, drops onto the player and either explodes or climbs back up,
 * driven by a state field that update advances each frame. State 0 patrols for 31 updates, and
 * state 1 falls to the floor. On landing, state 3 arms an explosion if the player is in reach and
 * paused is false; otherwise state 2 rises until the grunt is 80 below offsetY and then patrols
 * again. State 4 falls and slides until grounded, then goes to 5 if dead or 2 otherwise; state 5
 * counts the kill and ends the grunt. draw plays the explosion armed by state 3, tests the player
 * on explosion frame 1 and grants the reward.
 */
package app.game;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;

import javax.microedition.lcdui.Graphics;

public final class Grunt extends Sprite {
	private boolean hit;
	private int state;
	private int effectIndex;
	/**
	 * Set by state 3; while true, draw shows the explosion instead of the body.
	 */
	private boolean exploding;
	public Animation explosion;
	
	public Grunt() {
		health = 300;
		maxHealth = 300;
	}
	
	/**
	 * offsetX and offsetY are the view scroll; paused picks rising (true) or exploding
	 * (false) when the player is in reach on landing.
	 */
	public final void update(int offsetX, int offsetY, boolean paused) {
		switch (state) {
		case 0:
			animation.setAnimation(0);
			timer++;

			// timer passes 30 on the 31st update; toggleDirection resets it, which restarts this
			// count.
			if (timer > 30) {
				state = 1;
				timer = 0;
			}
			
			// Only facing 2 moves: 2 pixels per update in mode 0, 6 otherwise, while within -20 to
			// 260 of offsetX.
			if (posX - offsetX >= -20 && posX - offsetX <= 260) {
				switch (facing) {
				case 2:
					if (posX > 20) {
						if (mode == 0) {
							posX -= 2;
						} else {
							posX -= 6;
						}
						
						if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] != 0) {
							toggleDirection();
						}
					} else {
						toggleDirection();
					}
				}
			}
			
			break;
		case 1:
			for (int i = 0; i < 4; i++) {
				// Falls up to 4 pixels per update. Once on the floor, the player test picks the
				// next state, and timer resets only when the player is in reach.
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
					posY++;
				} else {
					if (hitTest(animation.getX() - 30, animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 40, 40, 40)) {
						if (!paused) {
							state = 3;
							mode = 1;
						} else {
							state = 2;
							mode = 0;
						}
						
						timer = 0;
					} else {
						state = 2;
						mode = 0;
					}
				}
			}
			
			break;
		case 2:
			for (int i = 0; i < 4; i++) {
				// Climbs up to 4 pixels per update until posY is no more than 80 below offsetY.
				if (posY - offsetY > 80) {
					posY--;
				} else {
					state = 0;
				}
			}
			
			break;
		case 3:
			timer++;
			
			// Sets exploding once at frame 20; draw then plays the explosion and ends the grunt.
			if (timer == 20) {
				exploding = true;
			}
			
			break;
		case 4:
			// While airborne, drops up to 8 pixels per update. It also slides 2 pixels when
			// indexes 0 and 1 are both 0; facing 2 slides toward higher x here.
			if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] != 0) {
				if (health <= 0) {
					state = 5;
					timer = 0;
				} else {
					state = 2;
				}
			} else {
				for (int i = 0; i < 8; i++) {
					if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
						posY++;
					}
				}
				
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0
						&& MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0) {
					if (facing == 2) {
						if (posX < Stage.levelWidth - 20) {
							posX += 2;
						}
					} else if (posX > 20) {
						posX -= 2;
					}
				}
			}
			
			break;
		case 5:
			// Counts one kill per death, but only while taskProgress is below taskGoal.
			if (timer == 0 && MainController.gameIns.uiHelper.taskProgress < MainController.gameIns.uiHelper.taskGoal) {
				MainController.gameIns.uiHelper.taskProgress++;
			}

			timer++;
			
			if (timer > 14) {
				done = 1;
			}

			break;
		}
		
		// Drains queued damage 10 or 20 at a time, or all of it when under 10: health 300 with
		// damage 25 goes to 280, then 275. A lethal total zeroes both values first, and the check
		// below then enters state 5.
		if (damage > 0) {
			if (health > 0) {
				if (health - damage <= 0) {
					damage = 0;
					health = 0;
				}
			}
			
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
			
			if (health <= 0 && state != 5) {
				state = 5;
				timer = 0;
			}
		}
	}
	
	/**
	 * struck sets hit, which marks the grunt for drawEffect, and sets effectPlaying on the screen;
	 * hit is never cleared here.
	 */
	public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
		if (struck) {
			hit = struck;
			MainController.gameIns.uiHelper.effectPlaying = true;
		}

		effectIndex = effect;
		
		// Faces 2 when the player's facing is 3, else 3; toggleDirection is the only way facing
		// changes.
		if (MainController.gameIns.uiHelper.player.facing == 3) {
			if (facing != 2) {
				toggleDirection();
			}
		} else if (facing != 3) {
			toggleDirection();
		}
		
		// Horizontal knockback is always 3 pixels for any knockX above 0, and its direction
		// follows the player's facing.
		if (knockX > 0) {
			if (MainController.gameIns.uiHelper.player.facing == 3) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0) {
					if (posX < Stage.levelWidth - 20)
						posX += 3;
				}
			} else if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0) {
				if (posX > 20)
					posX -= 3;
			}
		}

		// Vertical knockback is likewise a fixed 3 pixels, whatever knockY is.
		if (knockY > 0)
			posY -= 3;
	}
	
	/**
	 * Flips between facings 2 and 3 and resets timer, which also restarts state 0's patrol count.
	 */
	private void toggleDirection() {
		if (facing == 2) {
			facing = 3;
		} else {
			facing = 2;
		}
		
		timer = 0;
	}
	
	public final void onFinish() {
	}

	public final void draw(Graphics graphics) {
		if (done != 0) {
			return;
		}
		
		// Overhead bar is 49 pixels wide at full health: 150 of 300 draws 24.
		if (health > 0) {
			graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[13], animation.getX(), animation.getY() - 45, 33);
			
			graphics.setColor(0xFF, 0xF0, 0);
			graphics.fillRect(animation.getX() - 24, animation.getY() - 45 - 7, health * 49 / maxHealth, 3);
			
			Stage.drawLeftNumber(graphics, animation.getX() + 7, animation.getY() - 45 - 19, maxHealth);
			Stage.drawRightNumber(graphics, animation.getX() - 2, animation.getY() - 45 - 19, health);
			
			graphics.drawImage(Stage.icons[10], animation.getX() - 1, animation.getY() - 45 - 19, 20);
		}

		// animation.update still runs below while exploding, even though the body is hidden.
		if (exploding) {
			explosion.draw(graphics, animation.getX(), animation.getY());
			explosion.update();
			
			// Reward of 120 is granted once when the explosion reaches its last frame.
			if (explosion.getFrame() >= explosion.getFrameCount() - 1) {
				exploding = false;
				done = 1;
				
				MainController.gameIns.uiHelper.player.pendingExp += 120;
				
				MainController.gameIns.gameScreen.rewardReady = true;
				MainController.gameIns.gameScreen.rewardAmount = 120;
			}
			
			// The player test runs on each draw that shows explosion frame 1; every other frame
			// clears heroHit.
			if (explosion.getFrame() == 1) {
				if (hitTest(animation.getX() - 30, animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 40, 40, 40)) {
					GameScreen.heroHit = true;
					GameScreen.hitEffect = 1;
					
					MainController.gameIns.uiHelper.playerEffectPlaying = true;
					
					// State 10 of the player's sprite takes no damage.
					if (MainController.gameIns.uiHelper.player.sprite.getState() != 10)
						MainController.gameIns.uiHelper.player.damage(10);
				}
			} else {
				GameScreen.heroHit = false;
			}
		} else {
			animation.draw(graphics);
		}
		animation.update();
		
		// State 5 reuses the same explosion animation, drawn 45 pixels above the body.
		if (state == 5) {
			explosion.draw(graphics, animation.getX(), animation.getY() - 45);
			explosion.update();
		} else {
			if (hit) {
				if (animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 1, effectIndex, false);
				} else {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 0, effectIndex, false);
				}
			}
		}
	}
}
