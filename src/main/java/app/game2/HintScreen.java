package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scene 1: the startup sound prompt. The left soft key (or 5/fire) turns sound on, the right one
 * turns it off; the choice is saved in record 1 and the start screen follows once the banner has
 * closed.
 */
public final class HintScreen implements Scene {
    private boolean showing;

    public HintScreen() {
        this.showing = true;
        // The prompt shows the saved setting until a key chooses.
        gameIns.soundOn = gameIns.loadSound();
    }

    public final void update() {
    }

    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Stage.drawDialog(graphics, "开启声音？");
        graphics.setColor(0xFFFFFF);
        graphics.drawString(gameIns.soundOn ? "(当前：开)" : "(当前：关)", 120, 129 + Fonts.lineHeight, 17);
        gameIns.uiHelper.drawBanner(graphics, this.showing, 0, 3, -1);
        if (Stage.bannerDone && !this.showing) {
            gameIns.showScreen(2);
        }
    }

    public final void onKey(int key) {
        // Only the first choice counts; later keys come while the banner closes.
        if (!this.showing) {
            return;
        }
        switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                gameIns.soundOn = true;
                // 60 is the player's default level.
                MusicPlayer.volume = 60;
                break;
            case -7:
                gameIns.soundOn = false;
                MusicPlayer.volume = 0;
                break;
            default:
                return;
        }
        gameIns.saveSound();
        this.showing = false;
    }

    public final void onHide() {
    }
}
