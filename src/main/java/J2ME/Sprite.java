/*
 * Base for animated game actors, holding position, facing, health, pending damage and a done flag.
 * drawAt places the animation relative to a camera and calls the subclass's onFinish.
 */
package J2ME;

import gfx.Animation;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public void draw(Graphics g) {
    }

    public final void drawAt(int camX, int camY) {
        if (done == 0) {
            animation.setAnimation(mode);
            animation.setPosition(posX - camX + offset, posY - camY);
            // onFinish runs on each call made while the last frame shows, so subclasses count or
            // guard repeated calls.
            if (animation.finished || animation.getFrame() == animation.getFrameCount() - 1) {
                onFinish();
            }
        }
    }

    // Collision detection
    public static boolean hitTest(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
        // Box a is treated as 60 px wide and b as 40 by 40 px from their top-left corners; of the
        // size arguments only aH is read.
        if (bY + 40 >= aY && bY <= aY + aH && bX + 40 >= aX && bX <= aX + 60) {
            return true;
        }
        return false;
    }

    public abstract void onFinish();

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public int posX;

    public int posY;

    public Animation animation;

    public int facing = 2;

    public int timer;

    public int mode;
    public int health;

    public int maxHealth;

    public int offset;

    public int damage;

    public int done;
}
