/*
 * Runs a large enemy only while visible, cycling through phases in update. Phase 0 is a short
 * idle, phase 7 climbs until 150 below offsetY, phase 1 patrols for 60 updates, and phase 8 drops,
 * turns toward the player and picks one of three attacks at random; each attack returns to phase
 * 0. Phase 2 can damage the player directly on each update, while phases 3 and 4 spawn a
 * projectile that draw moves, accelerates and tests. Projectile positions are kept in level
 * coordinates by adding the offsets saved by update and subtracting them again in draw. A lethal
 * total moves to phase 6, where draw sinks the body, then sets done and posts the reward.
 */
package app.game;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Shooter extends Sprite {
	private boolean hit;
	/**
	 * Last offsets passed to update; draw uses them to turn projectile positions back into screen
	 * positions.
	 */
	private int offsetX;
	private int offsetY;
	private int effectIndex;
	public int phase;
	public Animation explosion;
	public Animation twinShot;
	public Animation singleShot;
	/**
	 * Tracks how far the patrol has moved toward higher x, kept within 0 to 120, which bounds
	 * phase 1 to a 120-pixel band.
	 */
	private int patrolX = 0;
	private Random random = new Random();
	public boolean visible = false;
	private int projectileX;
	private int projectileY;
	private int direction;
	/**
	 * Counts draws since the shot spawned, up to 8; it sets both the shot's speed and the delay
	 * before hit tests.
	 */
	private int frameCounter;
	private int shotKind;
	private boolean shooting;
	
	public Shooter() {
		health = 2500;
		maxHealth = 2500;
		// Starting above 10 makes the first update in phase 0 skip the idle and go straight to the
		// climb in phase 7.
		timer = 30;
	}
	
	public final void update(int offsetX, int offsetY, boolean paused) {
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

				if (posX - offsetX >= -100 && posX - offsetX <= 340) {
					switch (facing) {
					case 2:
						// Facing 2 walks toward lower x until patrolX reaches 0 or the level edge;
						// facing 3 walks until patrolX reaches 120.
						if (posX > 20 && patrolX > 0) {
							posX -= 2;
							patrolX -= 2;

							if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] != 0) {
								toggleDirection();
							}
						} else {
							patrolX = 0;

							toggleDirection();
						}
						break;
					case 3:
						if (posX < Stage.levelWidth - 20 && patrolX < 120) {
							patrolX += 2;
							posX += 2;

							if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 1) {
								toggleDirection();
							}
						} else {
							patrolX = 120;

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
				// Deals 8 damage on each update of the phase while the shooter faces the player.
				// The side is judged against a point 100 pixels right of the player's sprite.
				if (posX - offsetX > MainController.gameIns.uiHelper.player.sprite.getX() + 100 && facing == 2
						|| posX - offsetX < MainController.gameIns.uiHelper.player.sprite.getX() + 100 && facing == 3) {
					GameScreen.heroHit = true;
					GameScreen.hitEffect = 1;

					MainController.gameIns.uiHelper.playerEffectPlaying = true;

					if (MainController.gameIns.uiHelper.player.sprite.getState() != 10)
						MainController.gameIns.uiHelper.player.damage(8);
				}
			}

			// The phase lasts 11 updates.
			if (timer > 10) {
				phase = 0;
				timer = 0;
				mode = 0;
			}
			break;
		case 3:
			timer++;
			
			// The shot spawns on the second update, 80 pixels ahead and 50 above, converted to
			// level coordinates. Spawning overwrites any shot still in flight, and the phase lasts
			// 41 updates.
			if (timer == 2) {
				if (facing == 2) {
					projectileX = animation.getX() + offsetX - 80;
				} else {
					projectileX = animation.getX() + offsetX + 80;
				}

				projectileY = animation.getY() + offsetY - 50;
				direction = facing - 2;

				frameCounter = 0;
				shooting = true;

				shotKind = 0;
			}

			if (timer > 40) {
				phase = 0;

				timer = 0;
				mode = 0;
			}
			break;
		case 4:
			timer++;

			// Single shot spawns 15 pixels ahead and 65 above; shotKind 1 selects singleShot in
			// draw.
			if (timer == 2) {
				if (facing == 2) {
					projectileX = animation.getX() + offsetX - 15;
				} else {
					projectileX = animation.getX() + offsetX + 15;
				}

				projectileY = animation.getY() + offsetY - 65;
				direction = facing - 2;

				frameCounter = 0;
				shooting = true;

				shotKind = 1;
			}

			if (timer > 40) {
				phase = 0;

				timer = 0;
				mode = 0;
			}
			break;
		case 7:
			for (int i = 0; i < 4; i++) {
				// Climbs up to 4 pixels per update; the phase ends once posY is 150 or less below
				// offsetY.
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
					// On landing, turns to face the player. The random pick sets both the attack
					// phase (2, 3 or 4) and mode 1 to 3.
					if (animation.getX() > MainController.gameIns.uiHelper.player.sprite.getX()) {
						if (facing == 3) {
							toggleDirection();
						}
					} else if (facing == 2) {
						toggleDirection();
					}

					int pick = Math.abs(random.nextInt()) % 3;
					mode = pick + 1;

					switch (pick) {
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
		
		// Drains queued damage as all of it below 10, 10 for 10 to 20, otherwise 20 per update;
		// damage 35 drains as 20, 10, then 5. A lethal total adds 1200 experience once and enters
		// phase 6.
		if (damage > 0) {
			if (health > 0) {
				if (health - damage <= 0) {
					damage = 0;
					health = 0;
					
					MainController.gameIns.uiHelper.player.pendingExp += 1200;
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
			
			if (health <= 0 && phase != 6) {
				phase = 6;
				timer = 0;
			}
		}
	}
	
	public final void takeHit(boolean struck, int effect) {
		if (struck) {
			hit = struck;
			MainController.gameIns.uiHelper.effectPlaying = true;
		}
		
		effectIndex = effect;
	}
	
	/**
	 * Mirrors every action and twinShot to the new facing and resets timer, which also restarts
	 * the patrol count; singleShot keeps its facing.
	 */
	public final void toggleDirection() {
		if (facing == 2) {
			facing = 3;
			for (int i = 0; i < animation.getActionCount(); i++) {
				animation.setAnimation(i);
				animation.setFacing(2);
			}
			
			twinShot.setFacing(2);
		} else {
			facing = 2;
			for (int i = 0; i < animation.getActionCount(); i++) {
				animation.setAnimation(i);
				animation.setFacing(0);
			}
			
			twinShot.setFacing(0);
		}
		
		timer = 0;
	}

	public final void onFinish() {
	}

	public final void draw(Graphics graphics) {
		if (done != 0) {
			return;
		}
		
		// Screen-fixed bar 166 pixels wide at full health, so 1250 of 2500 draws 83.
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
			if (shotKind == 0) {
				// The twin shot draws two copies, the second 25 pixels lower and 25 pixels behind
				// its direction of travel.
				twinShot.draw(graphics, projectileX - offsetX, projectileY - offsetY);

				if (direction == 0) {
					twinShot.draw(graphics, projectileX - offsetX + 25, projectileY - offsetY + 25);
				} else {
					twinShot.draw(graphics, projectileX - offsetX - 25, projectileY - offsetY + 25);
				}
				twinShot.update();
			} else {
				singleShot.draw(graphics, projectileX - offsetX, projectileY - offsetY);
				singleShot.update();
			}

			// For the first eight draws, frameCounter rises from 1 to 8 with no hit test. From the
			// ninth draw on, every draw that overlaps the player deals 20 damage.
			if (frameCounter < 8) {
				frameCounter++;
			} else {
				GameScreen.heroHit = false;

				if (hitTest(projectileX - offsetX - 20, projectileY - offsetY - 30, 60, 60,
						MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 40, 40, 40)) {
					GameScreen.heroHit = true;
					GameScreen.hitEffect = 1;

					MainController.gameIns.uiHelper.playerEffectPlaying = true;

					if (MainController.gameIns.uiHelper.player.sprite.getState() != 10)
						MainController.gameIns.uiHelper.player.damage(20);
				}
			}

			// Moves by frameCounter, so the shot speeds up from 1 to 8 pixels per draw, and it
			// ends once its screen x passes -30 or 270.
			if (direction == 0) {
				if (projectileX - offsetX > -30) {
					projectileX -= frameCounter;
				} else {
					shooting = false;
				}
			} else if (projectileX - offsetX < 270) {
				projectileX += frameCounter;
			} else {
				shooting = false;
			}
		}

		if (phase == 6) {
			explosion.draw(graphics, animation.getX(), animation.getY() - 25);
			explosion.update();
			
			// Sinks 1 pixel per draw until the body's y reaches 520, then sets done and posts the
			// 1200 reward.
			if (animation.getY() < 520) {
				posY++;
			} else {
				done = 1;
				
				MainController.gameIns.gameScreen.rewardReady = true;
				MainController.gameIns.gameScreen.rewardAmount = 1200;
			}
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
