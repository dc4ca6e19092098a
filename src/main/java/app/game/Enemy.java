/*
 * Drives a patrolling enemy through numbered modes kept in the inherited `mode` field. tick
 * handles waiting, patrol, fast run, the spotting pause, the wind-up and the attack, and in mode 4
 * it handles falling and damage. takeHit sets mode 4 unless it ignores the hit, and onFinish
 * carries the death sequence from mode 5 to mode 6 and picks the next behavior after a recovery.
 * turnAround always drops the enemy back to mode 0 with timer 0. draw renders the health bar, the
 * blinking dying sprite and the hit marker.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;

/**
 * Enemy that patrols back and forth, attacks the player when they stand close
 * in front of it, can be pushed and lifted by hits, and blinks out once its
 * health is gone.
 */
public final class Enemy extends Sprite {
    /**
     * Used only by onFinish to choose between the fast run and the wind-up.
     */
    private Random random = new Random();
    private int effectIndex;
    /**
     * Set by takeHit when a hit lifts the enemy; on landing in mode 4 it sends the enemy to mode 5
     * and is cleared.
     */
    public boolean lifted;
    private boolean paused;
    /**
     * True only when the enemy moved down during the latest mode-4 tick; takeHit ignores hits on a
     * dead enemy while it is set.
     */
    private boolean falling;
    private boolean hit;
    /**
     * Set on the first sighting and never cleared in this class, so only the first sighting goes
     * through the 8-tick pause of mode 8.
     */
    private boolean spotted;

    public Enemy() {
        this.health = 300;
        this.maxHealth = 300;
    }

    /**
     * Per-frame update. The "mode" switch drives the behavior state machine
     * (wait -> patrol -> attack, hit and falling). While patrolling in mode 3 it
     * checks whether the player stands on the same row within 80 pixels in
     * front of it, which starts an attack.
     */
    public final void tick(int scrollX, boolean paused) {
        this.paused = paused;
        switch (this.mode) {
            case 0:
                // Mode 0 counts timer up to 30 and switches to patrol mode 3 on the 31st call.
                if (this.timer < 30) {
                    this.timer++;
                    return;
                } else {
                    this.timer = 0;
                    this.mode = 3;
                    return;
                }
            case 1:
                // A 10-tick wind-up; while the player has no health left, the enemy stays here
                // with timer at 10.
                if (this.timer < 10) {
                    this.timer++;
                    return;
                } else if (MainController.gameIns.uiHelper.player.health > 0) {
                    this.timer = 0;
                    this.mode = 2;
                    return;
                } else {
                    return;
                }
            case 2:
                // A dead player ends the attack at once.
                if (MainController.gameIns.uiHelper.player.health <= 0) {
                    this.mode = 0;
                    this.timer = 0;
                    return;
                }
                // hitEffect is set and heroHit is cleared on every tick; heroHit is set again only
                // while the player is in reach and in front.
                GameScreen.hitEffect = 1;
                this.timer++;
                int elapsed = this.timer;
                GameScreen.heroHit = false;
                int playerX = MainController.gameIns.uiHelper.player.sprite.getX();
                // Reach is 80 pixels either side of the player sprite's x, and unlike the spotting
                // test in mode 3 there is no row check here.
                if (this.animation.getX() > playerX + -80 && this.animation.getX() < playerX + 80) {
                    if ((this.animation.getX() < playerX && this.facing == 3) || (this.animation.getX() > playerX && this.facing == 2)) {
                        // The attack lasts up to 40 ticks, and damage 2 lands on ticks 5, 10 and
                        // so on up to 40, so an unpaused attack deals at most 16. A player who
                        // gets behind the enemy ends it at once, while one who leaves reach only
                        // lets it run out.
                        if (elapsed > 40) {
                            this.timer = 0;
                            this.mode = 0;
                            return;
                        } else if (!paused) {
                            GameScreen.heroHit = true;
                            if (elapsed % 5 == 0) {
                                MainController.gameIns.uiHelper.playerEffectPlaying = true;
                                // Damage is skipped while the player sprite's state is 17 or
                                // higher.
                                if (MainController.gameIns.uiHelper.player.sprite.getState() < 17) {
                                    MainController.gameIns.uiHelper.player.damage(2);
                                }
                            }
                            // hitSide records which side the attack comes from: 1 when the
                            // enemy is to the right of the player, 0 when it is to the left.
                            if (this.animation.getX() > playerX) {
                                GameScreen.hitSide = 1;
                                return;
                            } else {
                                GameScreen.hitSide = 0;
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        this.timer = 0;
                        this.mode = 0;
                        return;
                    }
                } else if (elapsed > 40) {
                    this.timer = 0;
                    this.mode = 0;
                    return;
                } else {
                    return;
                }
            case 3:
            case 7:
                if (this.timer < 60) {
                    this.timer++;
                    // More than 40 pixels left of scrollX or 280 pixels right of it, the enemy
                    // neither moves nor looks, but timer still counts toward the 60-tick limit.
                    if (this.posX - scrollX < -40 || this.posX - scrollX > 280) {
                        return;
                    }
                    // Only the normal patrol in mode 3 can spot the player; the fast run in mode 7
                    // never does.
                    if (this.mode == 3) {
                        int playerX2 = MainController.gameIns.uiHelper.player.sprite.getX();
                        // Spotting needs exactly equal y, x within 80 pixels, and the enemy facing
                        // the player: facing 3 with a smaller x, or facing 2 with a larger x.
                        if (MainController.gameIns.uiHelper.player.sprite.getY() == this.animation.getY() && this.animation.getX() > playerX2 + -80 && this.animation.getX() < playerX2 + 80 && ((this.animation.getX() < playerX2 && this.facing == 3) || (this.animation.getX() > playerX2 && this.facing == 2))) {
                            if (!this.spotted) {
                                this.spotted = true;
                                this.mode = 8;
                            } else {
                                this.mode = 1;
                            }
                            this.timer = 0;
                            return;
                        }
                    }
                    // Modes 3 and 7 double as animation indices here.
                    this.animation.setAnimation(this.mode);
                    switch (this.facing) {
                        case 2:
                            // Moves 2 pixels per tick in mode 3 and 6 in mode 7. After the step it
                            // turns at a blocked cell 16 pixels ahead, at a missing floor there,
                            // or at the level bounds (40 pixels on the left, 20 on the right).
                            // Every turn goes through turnAround, so the patrol or run ends in
                            // mode 0.
                            if (this.posX > 40) {
                                if (this.mode == 3) {
                                    this.posX -= 2;
                                } else {
                                    this.posX -= 6;
                                }
                                if (MainController.gameIns.gameScreen.sampleCells(this.posX + -16, this.posY)[0] == 1) {
                                    turnAround();
                                    return;
                                } else if (MainController.gameIns.gameScreen.sampleCells(this.posX + -16, this.posY)[2] == 0) {
                                    turnAround();
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                turnAround();
                                return;
                            }
                        case 3:
                            if (this.posX < Stage.levelWidth - 20) {
                                if (this.mode == 3) {
                                    this.posX += 2;
                                } else {
                                    this.posX += 6;
                                }
                                if (MainController.gameIns.gameScreen.sampleCells(16 + this.posX, this.posY)[1] != 0) {
                                    turnAround();
                                    return;
                                } else if (MainController.gameIns.gameScreen.sampleCells(16 + this.posX, this.posY)[2] == 0) {
                                    turnAround();
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                turnAround();
                                return;
                            }
                        default:
                            return;
                    }
                } else {
                    // After 60 ticks without a turn, the patrol or run goes back to waiting.
                    this.mode = 0;
                    this.timer = 0;
                    return;
                }
            case 4:
                if (!this.paused) {
                    this.falling = false;
                    // With no floor underneath, the enemy falls up to 8 pixels per tick.
                    // `falling` marks that it fell this tick, which takeHit uses to ignore
                    // hits on a dead falling enemy.
                    if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[2] == 0) {
                        int i = 0;
                        while (i < 8) {
                            if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[2] == 0) {
                                this.posY++;
                                this.falling = true;
                            }
                            i++;
                        }
                        // Airborne knockback drift moves away from the facing, because takeHit
                        // turns the enemy to face the attacker.
                        if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[0] == 0 && MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[1] == 0) {
                            if (this.facing == 2) {
                                if (this.posX < Stage.levelWidth - 20) {
                                    this.posX += 2;
                                }
                            } else if (this.posX > 20) {
                                this.posX -= 2;
                            }
                        }
                    } else if (this.lifted || this.health <= 0) {
                        this.mode = 5;
                        this.timer = 0;
                        this.lifted = false;
                    } else if (MainController.gameIns.uiHelper.player.health > 0) {
                        this.timer = 0;
                        this.mode = 2;
                    }
                }
                // Queued damage drains only in mode 4, even while paused, at most 20 per tick:
                // under 10 at once, over 20 in steps of 20, and 10 to 20 in steps of 10. For
                // example, 25 drains as 20 then 5. A killing amount zeroes health and damage and
                // adds 100 pending experience once.
                if (this.damage > 0) {
                    if (this.health > 0 && this.health - this.damage <= 0) {
                        this.damage = 0;
                        this.health = 0;
                        MainController.gameIns.uiHelper.player.pendingExp += 100;
                    }
                    if (this.damage < 10) {
                        this.health -= this.damage;
                        this.damage = 0;
                        return;
                    } else if (this.damage > 20) {
                        this.damage -= 20;
                        this.health -= 20;
                        return;
                    } else {
                        this.damage -= 10;
                        this.health -= 10;
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                // An 8-tick pause after the first sighting, moving to the wind-up on the 9th call.
                if (this.timer < 8) {
                    this.timer++;
                    return;
                } else {
                    this.timer = 0;
                    this.mode = 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Applies a hit from the player: it records the effect and then ignores the rest for a dead
     * enemy that is falling or in mode 5 or 6. Otherwise it faces the attacker, applies a 3-pixel
     * push or lift, and sets mode 4.
     */
    public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
        if (struck) {
            this.hit = struck;
            MainController.gameIns.uiHelper.effectPlaying = true;
        }
        this.effectIndex = effect;
        // hit, effectPlaying and effectIndex are recorded before these checks, so they update even
        // for hits that are otherwise ignored.
        if (this.health <= 0) {
            if (this.falling) {
                return;
            }
            if (this.mode == 5) {
                return;
            }
            if (this.mode == 6) {
                return;
            }
        }
        // The player's facing 3 makes the enemy face left (facing 2), and anything else makes it
        // face right, so it always faces the attacker.
        if (MainController.gameIns.uiHelper.player.facing == 3) {
            if (this.facing != 2) {
                turnAround();
            }
        } else if (this.facing != 3) {
            turnAround();
        }
        if (knockX > 0) {
            if (MainController.gameIns.uiHelper.player.facing == 3) {
                // The push follows the player's facing, needs a clear side cell and keeps more
                // than 20 pixels from the level edges.
                if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[1] == 0) {
                    if (this.posX < Stage.levelWidth - 20) {
                        this.posX += 3;
                    }
                }
            } else if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[0] == 0) {
                if (this.posX > 20) {
                    this.posX -= 3;
                }
            }
        }
        if (knockY > 0) {
            this.lifted = true;
            this.posY -= 3;
        }
        // Overrides the mode 0 that turnAround may have set; a turn here also leaves timer at 0.
        this.mode = 4;
    }

    /**
     * Flips facing between 2 and 3 and sets every animation action to match: new facing 3 uses
     * animation facing 2, and new facing 2 uses 0. It also resets to mode 0 with timer 0, so a
     * caller ends up waiting unless it sets another mode afterwards.
     */
    private void turnAround() {
        if (this.facing == 2) {
            this.facing = 3;
            for (int i = 0; i < this.animation.getActionCount(); i++) {
                this.animation.setAnimation(i);
                this.animation.setFacing(2);
            }
        } else {
            this.facing = 2;
            for (int i = 0; i < this.animation.getActionCount(); i++) {
                this.animation.setAnimation(i);
                this.animation.setFacing(0);
            }
        }
        this.mode = 0;
        this.timer = 0;
    }

    /**
     * Leaves mode 4 alone, moves mode 5 to mode 6, and in mode 6 either counts toward removal or
     * picks the next behavior.
     */
    public final void onFinish() {
        switch (this.mode) {
            case 4:
                return;
            case 5:
                // Clearing hit stops draw from showing the hit marker.
                this.hit = false;
                this.mode = 6;
                this.timer = 0;
                return;
            case 6:
                if (this.health <= 0) {
                    // Starting from timer 0 set on entry to mode 6, the sixth call with no health
                    // makes timer exceed 5, removes the enemy and sets a reward of 100.
                    this.timer++;
                    if (this.timer > 5) {
                        this.done = 1;
                        // The counter is capped at `taskGoal`.
                        if (MainController.gameIns.uiHelper.taskProgress < MainController.gameIns.uiHelper.taskGoal) {
                            MainController.gameIns.uiHelper.taskProgress++;
                        }
                        MainController.gameIns.gameScreen.rewardReady = true;
                        MainController.gameIns.gameScreen.rewardAmount = 100;
                        return;
                    }
                    return;
                }
                // Before story step 22 the enemy always returns to idle. Later, it picks the fast
                // run about 30% of the time and the attack wind-up otherwise.
                if (MainController.gameIns.uiHelper.currentStep < 22) {
                    this.mode = 0;
                    this.animation.setAnimation(this.mode);
                    return;
                }
                if (Math.abs(this.random.nextInt()) % 10 < 3) {
                    this.mode = 7;
                    return;
                } else {
                    this.mode = 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws the health bar while the enemy is alive, then the sprite (blinking while dying) and
     * the hit marker; it draws nothing once done is set.
     */
    public final void draw(Graphics graphics) {
        if (this.done == 0) {
            if (this.health > 0) {
                // Same bar as the boss: 65 pixels above the sprite anchor, health*49/maxHealth
                // pixels wide, so full health gives 49.
                graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[13], this.animation.getX(), this.animation.getY() - 65, 33);
                graphics.setColor(255, 240, 0);
                graphics.fillRect(this.animation.getX() - 24, (this.animation.getY() - 65) - 7, (this.health * 49) / this.maxHealth, 3);
                Stage.drawLeftNumber(graphics, this.animation.getX() + 7, (this.animation.getY() - 65) - 19, this.maxHealth);
                Stage.drawRightNumber(graphics, this.animation.getX() - 2, (this.animation.getY() - 65) - 19, this.health);
                graphics.drawImage(Stage.icons[10], this.animation.getX() - 1, (this.animation.getY() - 65) - 19, 20);
            }
            // While dying (mode 6) the sprite is only drawn every other tick, so it blinks.
            if (this.mode != 6 || (this.timer % 2 == 0 && this.health <= 0) || (this.health > 0 && this.mode == 6)) {
                this.animation.draw(graphics);
                // Animation only freezes when the game is paused at story step 21.
                if (!MainController.gameIns.gameScreen.frozen || MainController.gameIns.uiHelper.currentStep != 21) {
                    this.animation.update();
                }
            }
            if (this.hit) {
                // The hit marker variant depends on which side of `screenX` the sprite stands.
                if (this.animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
                    MainController.gameIns.uiHelper.drawEffect(graphics, this.animation.getX(), this.animation.getY() - 20, 1, this.effectIndex, true);
                } else {
                    MainController.gameIns.uiHelper.drawEffect(graphics, this.animation.getX(), this.animation.getY() - 20, 0, this.effectIndex, true);
                }
            }
        }
    }
}
