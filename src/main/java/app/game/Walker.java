/*
 * Melee enemy that walks, patrols, strikes the player at close range, gets knocked down or lifted
 * by hits, and dies when its health runs out. update runs one state-machine step per frame and
 * then drains pending damage; takeHit, called from outside, turns it toward the player and starts
 * a fall. Landing either returns it to walking or starts a knockdown. onFinish drives the
 * knockdown through the fall (mode 4) and lying (mode 5) animations until the Walker gets up or is
 * removed with a reward.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;

public final class Walker extends Sprite {

    /**
     * Starts in state 0 with timer 30, so the first update switches to state 1.
     */
    public Walker() {
        new Random();
        active = true;
        health = 300;
        maxHealth = 300;
        timer = 30;
    }

    public final void update(int cameraX, boolean hold) {
        // States
        // 0 --- Walking
        // 1 --- Thinking about Attack
        // 2 --- Attacking
        // 4 --- Falling
        // 5 --- Dying


        if (!active) {
            return;
        }

        // hold is kept in paused so the fall state can hold still while it is true.
        paused = hold;
        switch (state) {
            case 0: // Walking
                // State 0 moves nothing; from a reset timer it counts 31 frames before thinking
                // again.
                mode = 0;
                timer++;
                if (timer > 30) {
                    timer = 0;
                    state = 1;
                    mode = 1;
                }
                break;
            case 1: // Thinking
                if (timer < 60) {
                    timer++;
                    // More than 100 px left or 340 px right of the camera's x, it only counts
                    // time.
                    if (posX - cameraX < -100 || posX - cameraX > 340) {
                        break;
                    }

                    // Attack range checks
                    int playerX = MainController.gameIns.uiHelper.player.sprite.getX();
                    if (MainController.gameIns.uiHelper.player.sprite.getY() == animation.getY()) {
                        // Attacks only within 29 px on either side at the player's y, and only
                        // when facing them; a player at 500 allows x from 471 to 529.
                        if (animation.getX() > playerX - 30 && animation.getX() < playerX + 30) {
                            // Last check: facing right or left?
                            if ((animation.getX() < playerX && facing == 3) || (animation.getX() > playerX && facing == 2)) {
                                state = 2;
                                mode = 2;
                                timer = 0;
                                break;
                            }
                        }
                    }

                    switch (facing) {
                        case 2: // left; physics check, turn 20 px before the wall
                            // Patrols 2 px per frame, stays 20 px inside the level and probes 16
                            // px ahead. turnAround also resets timer, restarting the 60-frame
                            // thinking window.
                            if (posX > 20) {
                                posX -= 2;

                                // Did it hit an obstacle?
                                if (MainController.gameIns.gameScreen.sampleCells(posX - 16, posY)[0] != 0) {
                                    turnAround();
                                } else {
                                    // About to fall off an edge?
                                    if (MainController.gameIns.gameScreen.sampleCells(posX - 16, posY)[2] == 0) {
                                        turnAround();
                                    }
                                }
                            } else {
                                turnAround();
                            }
                            break;
                        case 3: // right
                            if (posX < Stage.levelWidth - 20) {
                                posX += 2;

                                // Did it hit an obstacle?
                                if (MainController.gameIns.gameScreen.sampleCells(posX + 16, posY)[1] == 1) {
                                    turnAround();
                                } else {
                                    // Has it walked off an edge?
                                    if (MainController.gameIns.gameScreen.sampleCells(posX + 16, posY)[2] == 0) {
                                        turnAround();
                                    }
                                }
                            } else {
                                turnAround();
                            }
                            break;
                    }
                } else {
                    state = 0;
                    timer = 0;
                }
                break;
            case 2:
                timer++;
                GameScreen.heroHit = false;
                // The strike hurts only on updates where the animation shows frame 3 and the boxes
                // overlap. With no per-attack flag, each such update deals 10 unless the player
                // sprite is in state 10.
                if (animation.getFrame() == 3 && hitTest(animation.getX() - 30, animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 40, 40, 40)) {
                    GameScreen.heroHit = true;
                    GameScreen.hitEffect = 0;
                    MainController.gameIns.uiHelper.playerEffectPlaying = true;
                    if (MainController.gameIns.uiHelper.player.sprite.getState() != 10) {
                        MainController.gameIns.uiHelper.player.damage(10);

                    }
                }
                // The attack state lasts 4 updates from the 0 set on entry.
                if (timer > 3) {
                    state = 0;
                    GameScreen.heroHit = false;
                    timer = 0;
                    mode = 0;
                }
                break;
            case 4: // Fall
                // While paused, the faller holds position.
                if (!paused) {
                    // falling is true only on updates where the Walker actually moved down, which
                    // takeHit reads.
                    falling = false;

                    // Ground check
                    if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
                        // Check whether it has reached the ground
                        for (int i = 0; i < 8; i++) {
                            if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
                                posY++;
                                falling = true;
                            }
                        }
                        // Drift runs opposite to facing: facing 2 adds 2 to x and facing 3
                        // subtracts 2, within 20 px of the level edges.
                        if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0 && MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0) {
                            if (facing == 2) {
                                if (posX < Stage.levelWidth - 20) {
                                    posX += 2;
                                }
                            } else {
                                if (posX > 20) {
                                    posX -= 2;
                                }
                            }
                        }
                    } else {
                        // A plain landing with health left returns to walking. A lifted or dead
                        // Walker enters state 5 with the fall animation (mode 4), which onFinish
                        // carries on.
                        if (!lifted) {
                            if (health > 0) {
                                timer = 0;
                                state = 0;
                                mode = 0;
                                break;
                            }
                        }
                        state = 5;
                        mode = 4;
                        timer = 0;
                        lifted = false;
                    }
                }
                break;
        }

        // Apply damage
        if (damage > 0) {
            // Death from this hit
            if (health > 0 && health - damage <= 0) {
                damage = 0;
                health = 0;
                MainController.gameIns.uiHelper.player.pendingExp += 200;
            }
            if (damage < 10) {
                health -= damage;
                damage = 0;
            } else if (damage > 20) {
                damage -= 20;
                health -= 20;
            } else {
                damage -= 10;
                health -= 10;
            }

            // Died
            if (health <= 0 && state != 5) {
                timer = 0;
                state = 5;
                mode = 4;
            }
        }
    }

    // Taking a hit
    public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
        if (struck) {
            hit = struck;
            MainController.gameIns.uiHelper.effectPlaying = true;
        }
        this.effectIndex = effect;
        // The effect and the hit flag are stored even when already dying, so the effect still shows.
        if (state == 5) {
            return;
        }
        // Fallen and dead
        if (health <= 0) {
            // A dead one still falling or in a fall or death animation ignores further hits.
            if (falling || mode > 3) {
                return;
            }
        }

        // Turn to the player
        if (MainController.gameIns.uiHelper.player.facing == 3) {
            // Takes the facing opposite to the player's: a player facing 3 gives 2, and anything
            // else gives 3.
            if (facing != 2) {
                turnAround();
            }
        } else {
            if (facing != 3) {
                turnAround();
            }
        }

        // Knockback of 3 px goes in the player's facing direction when the side cell that way is
        // open and the Walker is 20 px inside the level.
        if (knockX > 0) {
            if (MainController.gameIns.uiHelper.player.facing == 3) {
                if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0) {
                    if (posX < Stage.levelWidth - 20) {
                        posX += 3;
                    }
                }
            } else {
                if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0) {
                    if (posX > 20) {
                        posX -= 3;
                    }
                }
            }
        }

        if (knockY > 0) {
            // An upward hit marks lifted, so landing leads to the dying state even with health
            // left.
            lifted = true;
            posY -= 3;
        }

        if (state != 2) { // Do not change state during an attack
            // A hit during an attack still turns the Walker, moves it and may mark lifted, but
            // only other states enter the fall with mode 3.
            state = 4;
            mode = 3;
        }
    }

    /**
     * Flips facing and sets the matching animation facing on every action, leaving the last action
     * selected. Resetting timer restarts the thinking window.
     */
    private void turnAround() {
        if (facing == 2) {
            facing = 3;
            for (int i = 0; i < animation.getActionCount(); i++) {
                animation.setAnimation(i);
                animation.setFacing(2);
            }
        } else {
            facing = 2;
            for (int i = 0; i < animation.getActionCount(); i++) {
                animation.setAnimation(i);
                animation.setFacing(0);
            }
        }
        timer = 0;
    }

    /**
     * Called from drawAt while an animation sits on its last frame, so timer here counts those
     * calls.
     */
    public final void onFinish() {
        switch (mode) {
            // Fall animation finished
            case 4:
                // Clears the hit effect and switches to lying mode 5 with a fresh count.
                hit = false;
                mode = 5;
                timer = 0;
                break;
            // Lying-down animation finished: removed if dead, otherwise it gets up
            case 5:
                if (health <= 0) {
                    // A dead Walker is removed after 6 such calls. done then stops drawAt and
                    // draw, so the 200 reward and the capped task step are granted once.
                    timer++;
                    if (timer > 5) {
                        done = 1;
                        // taskProgress is capped at taskGoal.
                        if (MainController.gameIns.uiHelper.taskProgress < MainController.gameIns.uiHelper.taskGoal) {
                            MainController.gameIns.uiHelper.taskProgress++;
                        }
                        MainController.gameIns.gameScreen.rewardReady = true;
                        MainController.gameIns.gameScreen.rewardAmount = 200;
                    }
                } else {
                    // A living Walker gets up after 4 calls and returns to walking.
                    timer++;
                    if (timer >= 4) {
                        timer = 0;
                        mode = 0;
                        state = 0;
                    }
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        if (done != 0) {
            return;
        }
        // Draw the health bar
        if (health > 0) {
            // Anchors 0x20|0x1 are Graphics.BOTTOM|HCENTER, and 0x4|0x10 below are LEFT|TOP.
            g.drawImage(MainController.gameIns.uiHelper.buttonImages[13], animation.getX(), animation.getY() - 65, 0x20 | 0x1);
            g.setColor(255, 240, 0);
            // Bar width is health*49/maxHealth, 49 px when full and centred on x; 100 of 300 gives
            // 16 px.
            g.fillRect(animation.getX() - 24, animation.getY() - 65 - 7, health * 49 / maxHealth, 3);

            // Maximum health
            Stage.drawLeftNumber(g, animation.getX() + 7, animation.getY() - 65 - 19, maxHealth);
            // Current health
            Stage.drawRightNumber(g, animation.getX() - 2, animation.getY() - 65 - 19, health);
            g.drawImage(Stage.icons[10], animation.getX() - 1, animation.getY() - 65 - 19, 0x4 | 0x10);
        }
        // Draw the character
        animation.draw(g);
        // The animation advances once per draw.
        animation.update();
        if (hit) {
            // The hit effect side depends on comparing x with the player's screenX value.
            if (animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
                MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY() - 20, 1, effectIndex, true);
            } else {
                MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY() - 20, 0, effectIndex, true);
            }
        }
    }

    private int state;

    private boolean active, hit;

    private boolean falling;

    private int effectIndex;

    private boolean paused, lifted;
}
