/*
 * Runs an object with two states: update waits until the player's box overlaps its trigger area
 * and then counts 40 ticks, while draw swaps the idle sprite for the burst animation, checks for
 * damage on burst frame 1 and sets done after the last frame.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import J2ME.Sprite;
import gfx.Animation;
import app.game2.GameScreen;
import app.game2.MainController;

/**
 * Object that activates when the player comes within range and, 40 ticks
 * later, plays an effect that damages the player if they are still in range.
 */
public final class Burst extends Sprite {
    /**
     * Replaces the idle sprite once it is showing; its frame decides when damage applies and when
     * the object is removed.
     */
    public Animation explosion;
    private boolean showing;
    private int state;

    public final void update() {
        switch (this.state) {
            case 0:
                this.animation.setAnimation(0);
                // Uses the same boxes as the damage check in draw: a 60 by 30 area above the
                // object against a 40 by 40 area above the player sprite.
                if (hitTest(this.animation.getX() - 30, this.animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() + -20, MainController.gameIns.uiHelper.player.sprite.getY() + -40, 40, 40)) {
                    this.state = 1;
                    this.mode = 1;
                    return;
                }
                return;
            case 1:
                this.timer++;
                // showing is set only when timer equals 40; timer keeps counting afterwards with
                // no further effect.
                if (this.timer == 40) {
                    this.showing = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onFinish() {
    }

    /**
     * animation.update runs in both branches, so the idle animation keeps advancing while the
     * burst plays.
     */
    @Override
    public final void draw(Graphics graphics) {
        if (this.done == 0) {
            if (this.showing) {
                this.explosion.draw(graphics, this.animation.getX(), this.animation.getY());
                this.explosion.update();
                if (this.explosion.getFrame() >= this.explosion.getFrameCount() - 1) {
                    this.showing = false;
                    this.done = 1;
                }
                // Damage 10 is skipped when the player sprite is in state 10; on frame 1 a miss
                // leaves heroHit as it was, and every other frame clears it.
                if (this.explosion.getFrame() == 1) {
                    if (hitTest(this.animation.getX() - 30, this.animation.getY() - 30, 60, 30, MainController.gameIns.uiHelper.player.sprite.getX() + -20, MainController.gameIns.uiHelper.player.sprite.getY() + -40, 40, 40)) {
                        GameScreen.heroHit = true;
                        GameScreen.hitEffect = 1;
                        MainController.gameIns.uiHelper.playerEffectPlaying = true;
                        if (MainController.gameIns.uiHelper.player.sprite.getState() != 10) {
                            MainController.gameIns.uiHelper.player.damage(10);
                        }
                    }
                } else {
                    GameScreen.heroHit = false;
                }
            } else {
                this.animation.draw(graphics);
            }
            this.animation.update();
        }
    }
}
