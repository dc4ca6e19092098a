/*
 * Runs a boss that waits, rises until it is near the top of the view, patrols, drops to the
 * ground, turns toward the player and throws an object that later bursts and can hurt the player.
 * update runs a state machine in `state` (0, 5, 1, 6, 2, then back to 0, with 4 for death) and
 * drains queued damage on every call. draw renders the health bar and sprite, and it also moves
 * the thrown object, so both methods must run each frame. draw subtracts the camera position saved
 * by update to turn the thrown object's world position into a screen position. takeHit turns the
 * boss toward the attacker and can push or lift it.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import J2ME.Sprite;
import gfx.Animation;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;

public final class BossEnemy extends Sprite {
    /**
     * The same animation serves both the death burst and the thrown object's burst, and draw draws
     * and advances it in both cases.
     */
    public Animation explosion;
    /**
     * Set by takeHit when a hit lifts the boss; state 3 reads it and clears it on landing.
     */
    private boolean lifted;
    private boolean hit;
    private boolean paused;
    /**
     * Behavior phase advanced by update; it is separate from the inherited `mode`, which update
     * and takeHit set alongside it.
     */
    private int state;
    private int effectIndex;
    /**
     * Camera offset from the latest update call, which draw uses to place the thrown object on
     * screen.
     */
    private int cameraX;
    private int cameraY;
    /**
     * World position of the thrown object, set when the throw starts in state 2 and moved
     * afterwards in draw.
     */
    private int thrownX;
    private int thrownY;
    /**
     * Counts the bounce steps and then the frames until the burst; it stays 0 until the object
     * first lands.
     */
    private int throwTimer;
    /**
     * True from the throw until the burst animation reaches its last frame.
     */
    private boolean showing;
    private int drift;
    /**
     * Vertical steps for the landings with throwTimer 1 to 4 (up 8, up 4, none, up 4); index 0 is
     * never read because throwTimer is incremented before indexing.
     */
    private int[] bounceOffsets = {0, -8, -4, 0, -4};

    /**
     * timer starts at 30, so the first update in state 0 already meets the wait and goes straight
     * to state 5.
     */
    public BossEnemy() {
        this.health = 300;
        this.maxHealth = 300;
        this.timer = 30;
    }

    /**
     * Saves the camera position and the pause flag, runs one step of the current state, then
     * applies part of any queued damage.
     */
    public final void update(int cameraX, int cameraY, boolean paused) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.paused = paused;
        switch (this.state) {
            case 0:
                this.animation.setAnimation(0);
                if (this.timer < 30) {
                    this.timer++;
                } else {
                    this.timer = 0;
                    this.state = 5;
                    this.mode = 1;
                }
                break;
            case 1:
                // Patrol lasts 60 ticks, but turnAround zeroes timer, so every turn restarts the
                // count.
                if (this.timer < 60) {
                    this.timer++;
                    // The boss walks only while posX is between 20 pixels left of cameraX and 260
                    // pixels right of it; off screen the timer still runs.
                    if (this.posX - cameraX >= -20 && this.posX - cameraX <= 260) {
                        switch (this.facing) {
                            case 2:
                                // Keeps the boss more than 20 pixels inside each level edge;
                                // reaching an edge, or a side cell sample that blocks after the
                                // step, turns it around.
                                if (this.posX > 0 + 20) {
                                    if (this.mode == 1) {
                                        // Mode 1 walks at 2 pixels per tick, any other mode at 6.
                                        this.posX -= 2;
                                    } else {
                                        this.posX -= 6;
                                    }
                                    if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[0] != 0) {
                                        turnAround();
                                    }
                                } else {
                                    turnAround();
                                }
                                break;
                            case 3:
                                if (this.posX < Stage.levelWidth - 20) {
                                    if (this.mode == 1) {
                                        this.posX += 2;
                                    } else {
                                        this.posX += 6;
                                    }
                                    if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[1] == 1) {
                                        turnAround();
                                    }
                                } else {
                                    turnAround();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // After the patrol the boss turns back and begins to descend in state 6.
                    this.state = 6;
                    turnAround();
                    this.timer = 0;
                }
                break;
            case 2:
                // Entering with timer 0, the throw starts on the fifth tick and the state ends on
                // the sixth.
                this.timer++;
                if (this.timer == 5) {
                    this.showing = true;
                    this.throwTimer = 0;
                    this.thrownX = this.posX;
                    // The object starts 40 pixels above the boss.
                    this.thrownY = this.posY - 40;
                    // `drift` is 10 when facing 2 and 30 when facing 3. This selects the drift
                    // direction in draw.
                    this.drift = ((this.facing - 2) * 10) + 10;
                }
                if (this.timer > 5) {
                    this.state = 0;
                    this.timer = 0;
                    this.mode = 1;
                }
                break;
            case 3:
                // While not paused and with no ground below, the boss drops up to 8 pixels and
                // drifts 2 pixels away from its facing. Once it is grounded, a lift or death sets
                // mode 4 and anything else sets mode 0. Only `mode` changes here, not `state`.
                if (!this.paused) {
                    if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[2] == 0) {
                        int i = 0;
                        // Each step rechecks the ground, so the boss stops on the first position
                        // whose cell sample reports floor.
                        while (i < 8) {
                            if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[2] == 0) {
                                this.posY++;
                            }
                            i++;
                        }
                        if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[0] == 0 && MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[1] == 0) {
                            if (this.facing == 2) {
                                if (this.posX < Stage.levelWidth - 20) {
                                    this.posX += 2;
                                }
                            } else if (this.posX > 0 + 20) {
                                this.posX -= 2;
                            }
                        }
                    } else if (this.lifted || this.health <= 0) {
                        this.mode = 4;
                        this.timer = 0;
                        this.lifted = false;
                    } else {
                        this.mode = 0;
                    }
                }
                break;
            case 4:
                // The kill counter is bumped only on the first death tick and is capped at
                // `taskGoal`.
                if (this.timer == 0 && MainController.gameIns.uiHelper.taskProgress < MainController.gameIns.uiHelper.taskGoal) {
                    MainController.gameIns.uiHelper.taskProgress++;
                }
                // Entering with timer 0, done and the 150 reward are set on the 43rd tick, when
                // timer exceeds 42; once done is set, draw renders nothing.
                this.timer++;
                if (this.timer > 42) {
                    this.done = 1;
                    MainController.gameIns.gameScreen.rewardReady = true;
                    MainController.gameIns.gameScreen.rewardAmount = 150;
                }
                break;
            case 5:
                for (int i = 0; i < 4; i++) {
                    // The boss rises up to 4 pixels per tick until it is within 80 pixels below
                    // `cameraY`.
                    if (this.posY - cameraY > 80) {
                        this.posY--;
                    } else {
                        // Once the boss is in range, the remaining loop passes only set the same
                        // state again.
                        this.state = 1;
                        this.mode = 1;
                    }
                }
                break;
            case 6:
                // Descends up to 4 pixels per tick; on reaching ground it faces the player and
                // starts the throw in state 2.
                for (int i = 0; i < 4; i++) {
                    if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[2] == 0) {
                        this.posY++;
                    } else {
                        // A boss to the right of the player ends up facing 2, and one to the left
                        // ends up facing 3.
                        if (this.animation.getX() > MainController.gameIns.uiHelper.player.sprite.getX()) {
                            if (this.facing == 3) {
                                turnAround();
                            }
                        } else if (this.facing == 2) {
                            turnAround();
                        }
                        // turnAround also zeroes timer; this reset covers the case where no turn
                        // was needed.
                        this.state = 2;
                        this.mode = 2;
                        this.timer = 0;
                    }
                }
                break;
            default:
                break;
        }
        // Queued damage drains at most 20 per call: under 10 at once, over 20 in steps of 20, and
        // 10 to 20 in steps of 10. For example, 35 drains as 20, 10 and then 5 over three calls.
        if (this.damage > 0) {
            // A blow that would reach zero clears damage, sets health to exactly 0 and adds 150
            // pending experience once; the branch below then subtracts nothing.
            if (this.health > 0 && this.health - this.damage <= 0) {
                this.damage = 0;
                this.health = 0;
                MainController.gameIns.uiHelper.player.pendingExp += 150;
            }
            if (this.damage < 10) {
                this.health -= this.damage;
                this.damage = 0;
            } else if (this.damage > 20) {
                this.damage -= 20;
                this.health -= 20;
            } else {
                this.damage -= 10;
                this.health -= 10;
            }
            // Death starts on the first call that finds health at 0 or below while the boss is not
            // already in state 4.
            if (this.health > 0 || this.state == 4) {
                return;
            }
            this.timer = 0;
            this.state = 4;
        }
    }

    /**
     * Records the hit effect, turns the boss to face the attacker, may push it 3 pixels in the
     * player's facing direction or lift it 3 pixels, and sets mode 3 unless the boss is in state
     * 2.
     */
    public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
        if (struck) {
            this.hit = struck;
            MainController.gameIns.uiHelper.effectPlaying = true;
        }
        this.effectIndex = effect;
        // A player facing 3 puts the boss at facing 2, and any other player facing puts it at 3.
        if (MainController.gameIns.uiHelper.player.facing == 3) {
            if (this.facing != 2) {
                turnAround();
            }
        } else if (this.facing != 3) {
            turnAround();
        }
        if (knockX > 0) {
            if (MainController.gameIns.uiHelper.player.facing == 3) {
                // The push needs a clear cell on that side and keeps more than 20 pixels from the
                // level edges.
                if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[1] == 0 && this.posX < Stage.levelWidth - 20) {
                    this.posX += 3;
                }
            } else if (MainController.gameIns.gameScreen.sampleCells(this.posX, this.posY)[0] == 0 && this.posX > 0 + 20) {
                this.posX -= 3;
            }
        }
        if (knockY > 0) {
            this.lifted = true;
            this.posY -= 3;
        }
        if (this.state != 2) {
            this.mode = 3;
        }
    }

    /**
     * Flips facing between 2 and 3 and mirrors every animation action: new facing 3 uses animation
     * facing 2, and new facing 2 uses 0. The last action index is the last one passed to
     * setAnimation. Zeroing timer restarts the patrol and the other timed phases.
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
        this.timer = 0;
    }

    @Override
    public final void onFinish() {
    }

    /**
     * Draws the health bar and sprite, plays the death burst or the hit marker, and moves and
     * renders the thrown object; it draws nothing once done is set.
     */
    @Override
    public final void draw(Graphics graphics) {
        if (this.done == 0) {
            if (this.health > 0) {
                // The bar sits 65 pixels above the sprite anchor; in MIDP Graphics, anchor 33 is
                // HCENTER|BOTTOM and 20 is TOP|LEFT.
                graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[13], this.animation.getX(), this.animation.getY() - 65, 33);
                graphics.setColor(255, 240, 0);
                // Fill width is health*49/maxHealth, so 300 of 300 gives 49 pixels and 150 gives
                // 24.
                graphics.fillRect(this.animation.getX() - 24, (this.animation.getY() - 65) - 7, (this.health * 49) / this.maxHealth, 3);
                Stage.drawLeftNumber(graphics, this.animation.getX() + 7, (this.animation.getY() - 65) - 19, this.maxHealth);
                Stage.drawRightNumber(graphics, this.animation.getX() - 2, (this.animation.getY() - 65) - 19, this.health);
                graphics.drawImage(Stage.icons[10], this.animation.getX() - 1, (this.animation.getY() - 65) - 19, 20);
            }
            this.animation.draw(graphics);
            this.animation.update();
            // While dying, the boss sinks 3 pixels per frame. The burst is centered and 20 pixels
            // up for timer 0 to 14, 10 pixels right for 15 to 28, and 10 pixels left after 28.
            if (this.state == 4) {
                this.posY += 3;
                if (this.timer > 28) {
                    this.explosion.draw(graphics, this.animation.getX() - 10, this.animation.getY() - 15);
                } else if (this.timer > 14) {
                    this.explosion.draw(graphics, this.animation.getX() + 10, this.animation.getY() - 15);
                } else {
                    this.explosion.draw(graphics, this.animation.getX(), this.animation.getY() - 20);
                }
                this.explosion.update();
            } else if (this.hit) {
                // The side of the player's screenX that the boss is on picks the third drawEffect
                // argument: 1 when left of it, 0 otherwise.
                if (this.animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
                    MainController.gameIns.uiHelper.drawEffect(graphics, this.animation.getX(), this.animation.getY() - 20, 1, this.effectIndex, false);
                } else {
                    MainController.gameIns.uiHelper.drawEffect(graphics, this.animation.getX(), this.animation.getY() - 20, 0, this.effectIndex, false);
                }
            }
            // Object thrown in state 2: it falls and bounces, then after 30 ticks plays
            // its effect, which hurts the player when they are in range on frame 1.
            if (this.showing) {
                if (this.throwTimer > 30) {
                    this.explosion.draw(graphics, this.thrownX - this.cameraX, (this.thrownY - this.cameraY) + 20);
                    this.explosion.update();
                    // The last-frame check and the frame-1 damage check are independent, so the
                    // damage check still runs on the frame that ends the burst.
                    if (this.explosion.getFrame() >= this.explosion.getFrameCount() - 1) {
                        this.showing = false;
                    }
                    if (this.explosion.getFrame() == 1) {
                        // Compares a 60 by 30 area above the object with a 40 by 40 area above the
                        // player's sprite position. Damage 10 is skipped while the player sprite
                        // is in state 10, and every burst frame other than 1 clears heroHit.
                        if (hitTest(this.thrownX - this.cameraX - 30, this.thrownY - this.cameraY - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() + -20, MainController.gameIns.uiHelper.player.sprite.getY() + -40, 40, 40)) {
                            GameScreen.hitEffect = 1;
                            GameScreen.heroHit = true;
                            MainController.gameIns.uiHelper.playerEffectPlaying = true;
                            if (MainController.gameIns.uiHelper.player.sprite.getState() != 10) {
                                MainController.gameIns.uiHelper.player.damage(10);
                            }
                        } else {
                            GameScreen.heroHit = false;
                        }
                    } else {
                        GameScreen.heroHit = false;
                    }
                } else if (this.throwTimer < 4) {
                    // Image 17 shows until throwTimer reaches 4; after that, images 20 and 21
                    // alternate every 3 frames, with throwTimer % 6 below 3 picking 20.
                    graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[17], this.thrownX - this.cameraX, (this.thrownY - this.cameraY) + 20, 33);
                } else {
                    graphics.drawImage(MainController.gameIns.uiHelper.buttonImages[20 + (this.throwTimer % 6 < 3 ? 0 : 1)], this.thrownX - this.cameraX, (this.thrownY - this.cameraY) + 20, 33);
                }
                // From 30 the object drifts right 8 pixels per frame until `drift` reaches 11,
                // which then ends it. From 10 it drifts left 8 pixels per frame for 10 frames.
                if (this.drift > 0) {
                    if (this.drift < 11) {
                        this.thrownX -= 8;
                        this.drift--;
                        if (this.drift == 0) {
                            this.drift = 0;
                        }
                    } else {
                        this.thrownX += 8;
                        this.drift--;
                        if (this.drift == 11) {
                            this.drift = 0;
                        }
                    }
                }
                // The object falls 4 pixels per frame while its cell has no ground. On ground,
                // each frame with throwTimer below 4 advances it and applies the next bounce
                // offset, which can lift the object back into the air.
                if (MainController.gameIns.gameScreen.sampleCells(this.thrownX, this.thrownY)[2] == 0) {
                    this.thrownY += 4;
                } else if (this.throwTimer < 4) {
                    this.throwTimer++;
                    this.thrownY += this.bounceOffsets[this.throwTimer];
                }
                // Once the bounce finishes, `throwTimer` keeps counting, and the effect starts after
                // it passes 30.
                if (this.throwTimer > 3) {
                    this.throwTimer++;
                }
            }
        }
    }
}
