/*
 * Runs one boss enemy as a phase machine. update is called each frame: it walks the boss along the
 * floor, pauses to fire a single projectile and drains queued damage. draw renders the
 * screen-fixed health bar, the body, that projectile and the death explosion. The two methods
 * share phase, timer, mode and the projectile fields: update launches the shot, and draw moves it
 * and tests it against the player. turnAround and takeHit can redirect the phase from outside
 * update. A lethal hit moves the boss to phase 5, whose countdown sets done; after that, draw
 * returns at once.
 */
package app.game;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;

import javax.microedition.lcdui.Graphics;

public final class Boss extends Sprite {
	/**
	 * When true, the health bar is drawn even while the boss is off screen or inactive.
	 */
	public boolean visible;
	/**
	 * Nothing in update runs until this is true.
	 */
	public boolean active;
	public int phase;
	
	/**
	 * Only -1 or 0, so at most one projectile is in flight, because phase 4 fires only while this
	 * is -1.
	 */
	private int projectileState;
	/**
	 * Set to facing minus 2: 0 flies toward lower x, and 1 toward higher x.
	 */
	private int attackDirection;
	/**
	 * Taken from animation.getX() and tested against the same -40 to 280 range that draw uses for
	 * the body.
	 */
	private int projectileX;
	private int projectileY;
	private boolean projectileHit;
	
	/**
	 * Set by takeHit when struck. Nothing in this class resets it, so draw keeps drawing the hit
	 * effect from then on.
	 */
	private boolean hit;
	private int effectIndex;
	
	public Animation shot;
	public Animation explosion;
	
	public Boss() {
		visible = false;
		active = false;
		
		// -1 means no projectile in flight; draw moves it while projectileState is 0 or more.
		projectileState = -1;
		
		health = 5000;
		maxHealth = 5000;
	}
	
	public final void update(int cameraX, boolean paused) {
		if (!active) {
			return;
		}
		
		switch (phase) {
		// Falls up to 8 pixels per update while sampleCells reports index 2 as 0 under the boss,
		// and resets timer on each step.
		case 0:
			animation.setAnimation(0);
			
			for (int i = 0; i < 8; i++) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
					posY++;
					timer = 0;
				}
			}
			
			break;
		case 1:
			for (int i = 0; i < 8; i++) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
					posY++;
					timer = 0;
				}
			}
			
			// Walks only while posX is within -40 to 280 of cameraX.
			if (posX - cameraX >= -40 && posX - cameraX <= 280) {
				switch (facing) {
				case 2:
					if (posX > 20) {
						if (phase == 1) {
							posX -= 2;
						} else {
							posX -= 10;
						}
						
						// Turns back when the body is under x 20, when index 0 ten pixels ahead is
						// 1, when there is no floor (index 2 is 0) ten pixels ahead, or when it is
						// more than 120 left of the player's sprite.
						if (animation.getX() < 20) {
							turnAround(facing);
						} else if (MainController.gameIns.gameScreen.sampleCells(posX - 10, posY)[0] == 1) {
							turnAround(facing);
						} else if (MainController.gameIns.gameScreen.sampleCells(posX - 10, posY)[2] == 0) {
							turnAround(facing);
						} else if (animation.getX() < MainController.gameIns.uiHelper.player.sprite.getX() - 120) {
							turnAround(facing);
						}
					} else {
						turnAround(facing);
					}
					break;
				case 3:
					if (posX < Stage.levelWidth - 20) {
						if (phase == 1) {
							posX += 2;
						} else {
							posX += 10;
						}
						
						// Mirror of the left-hand checks, using index 1 and a limit of 120 to the
						// player's right.
						if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[1] == 1) {
							turnAround(facing);
						} else if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[2] == 0) {
							turnAround(facing);
						} else if (animation.getX() > MainController.gameIns.uiHelper.player.sprite.getX() + 120) {
							turnAround(facing);
						}
					} else {
						turnAround(facing);
					}
					break;
				}
			}
			break;
		case 2:
			// Selects animation mode 1 only once so it is not restarted each update; done is set
			// when that animation finishes.
			if (mode != 1) {
				mode = 1;
				animation.setAnimation(mode);
			}

			if (animation.finished) {
				done = 1;
			}
			break;
		case 3:
			// Pre-shot pause: timer reaches 6 on the sixth update, and phase 4 then fires.
			if (++timer > 5) {
				phase = 4;
				mode = 4;

				timer = 0;
			}
			
			break;
		case 4:
			timer++;

			// Fires on the first update of phase 4 only if the previous shot has left; otherwise
			// this cycle fires nothing. The shot spawns 45 pixels to the side the boss faces and
			// 50 above the body.
			if (timer == 1 && projectileState == -1) {
				projectileState = 0;

				projectileHit = false;
				attackDirection = facing - 2;
				
				if (attackDirection == 0) {
					shot.setFacing(2);
					projectileX = animation.getX() - 45;
				} else {
					shot.setFacing(0);
					projectileX = animation.getX() + 45;
				}
				
				projectileY = animation.getY() - 50;
			}
			
			// After six updates, returns to walking in phase 1 with mode 2.
			if (timer > 5) {
				phase = 1;
				mode = 2;

				timer = 0;
			}
			
			break;
		case 5:
			// Death countdown: on the 81st update, done is set and a 1500 reward is posted to the
			// screen.
			if (++timer > 80) {
				done = 1;
				
				MainController.gameIns.gameScreen.rewardReady = true;
				MainController.gameIns.gameScreen.rewardAmount = 1500;
			}
			
			break;
		}
		
		// Queued damage drains in chunks: all of it below 20, 20 for 20 to 40, otherwise 40. For
		// example, damage 50 on health 5000 gives 4960, then 4950. The full queued amount is
		// checked first, so any chunk that would empty health is preceded by the switch to phase
		// 5. The 1500 experience is added once, because health is then 0.
		if (damage > 0) {
			if (health > 0) {
				if (health - damage <= 0) {
					damage = 0;
					health = 0;
					phase = 5;
					mode = 4;

					timer = 0;
					
					MainController.gameIns.uiHelper.player.pendingExp += 1500;
				}
			}
			if (damage < 20) {
				health -= damage;
				
				damage = 0;
			} else if (damage > 40) {
				health -= 40;
				
				damage -= 40;
			} else {
				health -= 20;
				
				damage -= 20;
			}
		}
	}
	
	/**
	 * struck and effect are recorded even for a dead boss in mode 2, before the early return skips
	 * knockback and turning.
	 */
	public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
		if (struck) {
			hit = struck;
			MainController.gameIns.uiHelper.effectPlaying = true;
		}

		effectIndex = effect;
		
		if (health <= 0 && mode == 2) {
			return;
		}
		
		// Knockback follows the player's facing. Facing 3 pushes toward higher x when index 1 is
		// 0; otherwise the push is toward lower x when index 0 is 0. Both directions stop at the
		// level limits.
		if (MainController.gameIns.uiHelper.player.facing == 3) {
			if (knockX > 0) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0)
					if (posX < Stage.levelWidth - 20)
						posX += knockX;
			}
		} else {
			if (knockX > 0) {
				if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0) {
					// Story steps 109 to 122 use a left limit of 1856 instead of 20.
					if (MainController.gameIns.uiHelper.currentStep >= 109 && MainController.gameIns.uiHelper.currentStep <= 122) {
						if (posX > 1856)
							posX -= knockX;
					} else {
						if (posX > 20)
							posX -= knockX;
					}
				}
			}
		}
		
		if (knockY > 0)
			posY -= knockY;
		
		// Turns to face 2 when the player faces 3, and to 3 otherwise. turnAround also moves a
		// walking or firing boss into phase 3, so a hit that turns it leads to a shot.
		if (MainController.gameIns.uiHelper.player.facing == 3) {
			if (facing != 2) {
				turnAround(facing);
			}
		} else {
			if (facing != 3) {
				turnAround(facing);
			}
		}
	}
	
	/**
	 * Flips facing and applies the mirrored facing to every action by selecting each one in turn,
	 * which leaves the last action selected. Phases 1, 3 and 4 go to the pre-shot pause in phase
	 * 3; any other phase drops to phase 0. timer restarts either way.
	 */
	public final void turnAround(int current) {
		if (current == 2) {
			facing = 3;
			for (int j = 0; j < animation.getActionCount(); j++) {
				animation.setAnimation(j);
				animation.setFacing(2);
			}
		} else {
			facing = 2;
			for (int j = 0; j < animation.getActionCount(); j++) {
				animation.setAnimation(j);
				animation.setFacing(0);
			}
		}
		
		if (phase == 1 || phase == 3 || phase == 4) {
			phase = 3;
			mode = 3;
		} else {
			phase = 0;
			mode = 0;
		}
		
		timer = 0;
	}
	
	public final void onFinish() {
	}
	
	/**
	 * Bar width scales health to 166 pixels: 2500 of 5000 draws 83.
	 */
	public final void draw(Graphics graphics) {
		if (done != 0) {
			return;
		}
		
		if (health > 0) {
			if ((animation.getX() > -40 && animation.getX() < 280 && active)
					|| visible) {
				graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[18], 120, 55, 33);
				graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[19], 120, 85, 33);
				
				graphics.setColor(0xFF, 0xF0, 0);
				graphics.fillRect(37, 69, health * 166 / maxHealth, 9);

				Stage.drawLeftNumber(graphics, 127, 56, maxHealth);
				Stage.drawRightNumber(graphics, 118, 56, health);
				
				graphics.drawImage(Stage.icons[10], 119, 56, 20);
			}
		}

		animation.draw(graphics);

		// The body animation holds its frame at story step 21 while the screen is frozen.
		if (!MainController.gameIns.gameScreen.frozen || MainController.gameIns.uiHelper.currentStep != 21) {
			animation.update();
		}
		
		// The shot moves and hits in draw, so its speed is 10 pixels per draw call. heroHit is
		// cleared on every draw where the shot scores no new hit.
		if (projectileState >= 0) {
			shot.draw(graphics, projectileX, projectileY);
			shot.update();

			// projectileHit limits each shot to one hit.
			if (!projectileHit && hitTest(projectileX - 30, projectileY - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 100, 40, 40)) {
				GameScreen.heroHit = true;
				projectileHit = true;
				
				MainController.gameIns.uiHelper.playerEffectPlaying = true;

				if (MainController.gameIns.uiHelper.player.sprite.getState() != 10)
					MainController.gameIns.uiHelper.player.damage(20);
			} else {
				GameScreen.heroHit = false;
			}
			
			// The slot frees once the shot passes x -40 or 280.
			if (attackDirection == 0) {
				if (projectileX >= -40) {
					projectileX -= 10;
				} else {
					projectileState = -1;
				}
			} else {
				if (projectileX < 280) {
					projectileX += 10;
				} else {
					projectileState = -1;
				}
			}
		}
		
		// Sinks 2 pixels per draw while dying, with the explosion shifted once timer reaches 15
		// and again at 29.
		if (phase == 5) {
			posY += 2;
			
			if (timer > 28) {
				explosion.draw(graphics, animation.getX() - 10, animation.getY() - 15);
			} else if (timer > 14) {
				explosion.draw(graphics, animation.getX() + 10, animation.getY() - 15);
			} else {
				explosion.draw(graphics, animation.getX(), animation.getY() - 20);
			}
			explosion.update();
		} else {
			if (hit) {
				if (animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 1, effectIndex, true);
				} else {
					MainController.gameIns.uiHelper.drawEffect(graphics, animation.getX(), animation.getY() - 20, 0, effectIndex, true);
				}
			}
		}
	}
}
