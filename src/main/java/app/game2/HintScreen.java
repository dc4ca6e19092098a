package app.game2;

import J2ME.Scene;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 1: the startup sound prompt.
 */
public final class HintScreen implements Scene {

    public final void update() {
    }

    public final void draw(Graphics graphics) {
    }

    public final void onKey(int key) {
    }

    public final void onHide() {
    }
}
