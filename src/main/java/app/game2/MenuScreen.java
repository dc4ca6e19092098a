package app.game2;

import J2ME.Scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 3: the main menu.
 */
public final class MenuScreen implements Scene {
    Image[] menuTextImages;
    int selectedIndex;

    public final void update() {
    }

    public final void draw(Graphics graphics) {
    }

    public final void onKey(int key) {
    }

    public final void onHide() {
    }
}
