package app.game2;

import J2ME.Scene;
import app.game.Boss;
import gfx.Animation;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 9: the side-scrolling combat level.
 */
public final class GameScreen implements Scene {
    public static boolean active;
    public static int fadeLevel;
    public static int counter;
    public static int animOffset;

    public boolean rewardReady;
    public int rewardAmount;
    public boolean stageCleared;
    public int clearCountdown;
    public boolean frozen;
    public Animation shakeRange;
    public int mode;
    public int mapIndex;
    public int subState;
    public boolean controllable;
    public boolean stepDone;
    public boolean scripted;
    public boolean ended;
    public int timer;
    public int ticks;
    public int frame;
    public Boss boss;
    public Target[] targets;
    public Portal portal;
    public int hint;
    public boolean hintVisible;
    public boolean hintShown;
    public String[] messages;

    public static final class Target {
        public boolean hit;
        public int state;
    }

    public static final class Portal {
        public boolean enabled;
        public boolean visible;
    }

    public int[] sampleCells(int x, int y) {
        return new int[3];
    }

    public void reset() {
    }

    public void setPosition(int x, int y) {
    }

    public void scroll(int dir, int dx, int dy) {
    }

    public void openShop(int row) {
    }

    public void update() {
    }

    public void draw(Graphics g) {
    }

    public void onKey(int key) {
    }

    public void onHide() {
    }
}
