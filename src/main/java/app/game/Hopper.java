/*
 * Enemy that patrols, winds up, dashes into the player and dies when its health runs out. update
 * runs one state-machine step per frame and then drains pending damage; takeHit, called from
 * outside, turns it toward the player and starts a fall. onFinish reacts when the death animation
 * ends, and draw paints the health bar, the sprite and the hit effect. The player and the level
 * cells are read through MainController.gameIns.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;

public final class Hopper extends Sprite {

    /**
     * Starts at full 300 health in state 0 with timer 30, so the first update passes straight to
     * state 1.
     */
    public Hopper() {
        new Random();
        enabled = true;
        health = 300;
        maxHealth = 300;
        timer = 30;
    }

    public final void update(int cameraX, boolean hold) {
        // States
        // 0 --- Walking
        // 1 --- Thinking about Attack
        // 2 --- Attacking
        // 3 --- Must Dash until collision
        // 4 --- Falling
        // 5 --- Dying

        if (!enabled) {
            return;
        }

        // hold is only read in state 4, where it freezes the fall.
        paused = hold;
        switch (state) {
            case 0: // Walking
                animation.setAnimation(0);
                timer++;
                // Case 0 falls through into case 2's counter, so timer rises by 2 per frame. From
                // 0 it reads 2, 4, 6, 8, 10, and on the sixth frame 11 switches to state 1,
                // leaving timer at 1.
                if (timer > 10) {
                    timer = 0;
                    state = 1;
                    mode = 1;
                }
            case 2: // case 0 falls through to here (no break)
                // State 2 winds up for 11 frames from the 0 set on entry, then dashes with
                // collided cleared.
                timer++;
                if (timer >= 11) {
                    timer = 0;
                    state = 3;
                    collided = false;
                    mode = 4;
                }
                break;
            case 1: // Thinking about the attack
                // Thinking lasts while timer is under 60. turnAround resets timer to 0, so every
                // turn restarts that window.
                if (timer < 60) {
                    timer++;
                    // More than 100 px left or 340 px right of the camera's x, it only counts
                    // time, neither attacking nor moving.
                    if (posX - cameraX < -100 || posX - cameraX > 340) {
                        break;
                    }

                    // Attack range checks
                    int playerX = MainController.gameIns.uiHelper.player.sprite.getX();
                    if (MainController.gameIns.uiHelper.player.sprite.getY() == animation.getY()) {
                        // Attacks only from 71 to 119 px away on either side, at the player's y.
                        // For example, a player at 500 allows x in 381..429 or 571..619.
                        if (((animation.getX() > playerX - 120 && animation.getX() < playerX - 70) || (animation.getX() > playerX + 70 && animation.getX() < playerX + 120))) {
                            // It also has to face the player: facing 3 with the player to the
                            // right, facing 2 with the player to the left.
                            if (((animation.getX() < playerX && facing == 3) || (animation.getX() > playerX && facing == 2))) {
                                state = 2;
                                mode = 2;
                                timer = 0;
                                break;
                            }
                        }
                    }

                    switch (facing) {
                        case 2: // Left
                            // Patrols 4 px per frame, stays 20 px inside the level, and probes the
                            // cell 10 px ahead; a solid side or missing ground ([2] == 0) makes it
                            // turn.
                            if (posX > 20) {
                                posX -= 4;

                                // Did it hit an obstacle?
                                if (MainController.gameIns.gameScreen.sampleCells(posX - 10, posY)[0] != 0) {
                                    turnAround();
                                } else {
                                    // Will it fall?

                                    if (MainController.gameIns.gameScreen.sampleCells(posX - 10, posY)[2] == 0) {
                                        turnAround();
                                    }
                                }
                            } else {
                                turnAround();
                            }
                            break;
                        case 3: // Right
                            if (posX < Stage.levelWidth - 20) {
                                posX += 4;

                                // Did it hit an obstacle?
                                if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[1] == 1) {
                                    turnAround();
                                } else {
                                    // Will it fall?

                                    if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[2] == 0) {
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
            case 3:
                timer++;
                // The dash advances 8 px per frame only while the side is open and ground is
                // found, so walls and ledges halt it while its timer still runs.
                if (facing == 2) {
                    if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0) {
                        // Ground is probed 10 px ahead in the dash's direction.
                        if (MainController.gameIns.gameScreen.sampleCells(posX - 10, posY)[2] != 0) {
                            posX -= 8;
                        }
                    }
                } else {
                    if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[1] == 0) {
                        if (MainController.gameIns.gameScreen.sampleCells(posX + 10, posY)[2] != 0) {
                            posX += 8;
                        }
                    }
                }
                GameScreen.heroHit = false;
                // collided limits each dash to one contact. The 10 damage is skipped while the
                // player's sprite is in state 10.
                if (collided == false && hitTest(animation.getX() - 30, animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() - 20, MainController.gameIns.uiHelper.player.sprite.getY() - 40, 40, 40)) {
                    collided = true;
                    GameScreen.heroHit = true;
                    GameScreen.hitEffect = 0;
                    MainController.gameIns.uiHelper.playerEffectPlaying = true;
                    if (MainController.gameIns.uiHelper.player.sprite.getState() != 10) {
                        MainController.gameIns.uiHelper.player.damage(10);

                    }
                }
                // The dash ends after 21 frames, counting from the 0 set on entry.
                if (timer > 20) {
                    state = 0;
                    GameScreen.heroHit = false;
                    timer = 0;
                    mode = 0;
                }
                break;
            case 4: // Fall
                if (!paused) {
                    // Fall if there is no ground below
                    if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
                        // Falling
                        for (int i = 0; i < 8; i++) {
                            if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[2] == 0) {
                                posY++;
                            }
                        }

                        // Sideways drift while falling
                        if (MainController.gameIns.gameScreen.sampleCells(posX, posY)[0] == 0 && MainController.gameIns.gameScreen.sampleCells(posX, posY)[1] == 0) {
                            // Drift runs opposite to facing: facing 2 adds 2 to x and facing 3
                            // subtracts 2, each kept 20 px inside the level.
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
                        // On landing, a dead Hopper enters dying state 5 with animation mode 6;
                        // otherwise it resumes walking.
                        if (health <= 0) {
                            state = 5;
                            mode = 6;
                            timer = 0;
                            break;
                        }
                        timer = 0;
                        state = 0;
                        mode = 0;
                        break;
                    }
                }
                break;
        }

        // Apply damage
        if (damage > 0) {
            // Health would reach 0: death
            if (health > 0 && health - damage <= 0) {
                damage = 0;
                health = 0;
                MainController.gameIns.uiHelper.player.pendingExp += 300;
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
                mode = 6;
            }
        }
    }

    // Taking a hit
    public final void takeHit(int knockX, int knockY, boolean struck, int effect) {
        // Hits during a dash or while dying are ignored entirely, effect included.
        if (state == 3) // Dash: the hit does not matter
        {
            return;
        }
        // Dead
        if (state == 5) {
            return;
        }
        if (struck) {
            hit = struck;
            MainController.gameIns.uiHelper.effectPlaying = true;
        }
        this.effectIndex = effect;

        // Turn to the player
        if (MainController.gameIns.uiHelper.player.facing == 3) {
            if (facing != 2) {
                turnAround();
            }
        } else {
            if (facing != 3) {
                turnAround();
            }
        }

        // Knockback of 3 px goes in the player's facing direction, only when the cell side on that
        // way is open and the Hopper is 20 px inside the level.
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
            posY -= 3;
        }

        // Every accepted hit starts the fall state with mode 5. The fall step returns it to
        // walking at once if ground is under it and hold is off.
        state = 4;
        mode = 5;
    }

    /**
     * Flips facing and gives every action the matching animation facing by selecting each action
     * in turn. The last action stays selected until mode is selected again, as drawAt does.
     * Resetting timer restarts the thinking window.
     */
    public final void turnAround() {
        if (facing == 2) {
            facing = 3;
            for (int i = 0; i < animation.getActionCount(); i++) {
                animation.setAnimation(i);
                animation.setFacing(0);
            }
        } else {
            facing = 2;
            for (int i = 0; i < animation.getActionCount(); i++) {
                animation.setAnimation(i);
                animation.setFacing(2);
            }
        }
        timer = 0;
    }

    /**
     * Called from drawAt when an animation ends; mode 6 is death. Setting done stops drawAt and
     * draw, so the 300 reward and the capped task step are granted once.
     */
    public final void onFinish() {
        switch (mode) {
            case 4:
                break;
            case 6:
                done = 1;
                MainController.gameIns.gameScreen.rewardReady = true;
                MainController.gameIns.gameScreen.rewardAmount = 300;
                if (MainController.gameIns.uiHelper.taskProgress < MainController.gameIns.uiHelper.taskGoal) {
                    MainController.gameIns.uiHelper.taskProgress++;
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        if (done != 0) {
            return;
        }
        if (health > 0) {
            // health bar
            g.drawImage(MainController.gameIns.uiHelper.buttonImages[13], animation.getX(), animation.getY() - 65, 0x20 | 0x1);
            g.setColor(255, 240, 0);
            // The bar is 49 px at full health and centred on x; health 150 of 300 gives 24 px.
            g.fillRect(animation.getX() - 24, animation.getY() - 65 - 7, health * 49 / maxHealth, 3);

            // Maximum health
            Stage.drawLeftNumber(g, animation.getX() + 7, animation.getY() - 65 - 19, maxHealth);
            // Current health
            Stage.drawRightNumber(g, animation.getX() - 2, animation.getY() - 65 - 19, health);
            g.drawImage(Stage.icons[10], animation.getX() - 1, animation.getY() - 65 - 19, 0x4 | 0x10);
        }
        // Character
        if (mode == 5) {
            if (((timer % 2) == 0 && health <= 0) || (health > 0 && mode == 5)) {
                animation.draw(g);
            }
        } else {
            animation.draw(g);
        }
        animation.update();

        // Hit effect
        if (hit) {
            if (animation.getX() < MainController.gameIns.uiHelper.player.screenX) {
                MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY() - 20, 1, effectIndex, false);
            } else {
                MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY() - 20, 0, effectIndex, false);
            }
        }
    }

    private int state;

    private boolean hit, collided, paused;

    private int effectIndex;
    private boolean enabled;
}
