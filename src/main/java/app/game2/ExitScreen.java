/*
 * Confirmation screen for leaving the application, laid out with the same sliding panels as the
 * other menu screens. Key -6 stops the music and ends the MIDlet. Key -7 clears showing, so the
 * panels slide back out, and once Stage.bannerDone is set scene 3 is shown again. MainController
 * builds a fresh instance each time scene 11 is requested.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitScreen implements Scene
{
    private Font font = Fonts.font;
    private boolean showing;
    private byte slideOffset;
    private Image exitImage;
    private Image titleImage;

    public ExitScreen()
    {
        this.font.getHeight();
        this.showing = true;
        // 60 is the panels' farthest displacement; draw lowers it by 10 per frame until it reaches
        // 0.
        this.slideOffset = 60;
        try
        {
            this.exitImage = Image.createImage("/menu/tuichu.png");
            this.titleImage = Image.createImage("/menu/wenzi5.png");
        }
        catch (Exception ignored) {}
    }

    public final void onKey(final int keyCode)
    {
        switch (keyCode)
        {
            case -7:{
                this.showing = false;
                return;
            }
            case -6:{
                // The player is stopped and closed while the MIDlet is still running, before
                // notifyDestroyed ends it.
                gameIns.music.stop();
                gameIns.midlet.notifyDestroyed();
                return;
            }
        }
    }

    public final void update() {
        gameIns.uiHelper.player.sprite.update();
    }

    public final void draw(final Graphics graphics)
    {
        gameIns.uiHelper.drawScrollingBackground(graphics);
        gameIns.uiHelper.player.sprite.setPosition(120, 320 - 4 * gameIns.uiHelper.player.maxSpeed + 30);
        gameIns.uiHelper.player.onAction(3);
        gameIns.uiHelper.setEffectActive(false);
        gameIns.uiHelper.drawEffects(graphics);
        gameIns.uiHelper.player.sprite.draw(graphics);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 51, 57, 1);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 66, 57, 1);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 51, 56, 2);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 66, 56, 2);
        graphics.drawImage(gameIns.uiHelper.boxImages[11], 120, 45 - this.slideOffset, 17);
        graphics.drawImage(this.titleImage, 120, 52 - this.slideOffset, 17);
        gameIns.uiHelper.drawBanner(graphics, this.showing, 0, 3, -1);
        if(this.showing) {
            if(this.slideOffset>0) {
                this.slideOffset-=10;
            }
        }
        else if(this.slideOffset<60) {
            this.slideOffset+=10;
        }
        if(Stage.bannerDone&&!this.showing) {
            gameIns.showScreen(3);
            this.showing = true;
        }
        // The exit image moves three times as fast as the panels. Its top goes from 110 - 60*3 =
        // -70 at the start to 110 once slideOffset reaches 0.
        graphics.drawImage(this.exitImage, 120, 110 - this.slideOffset * 3, 17);
    }

    public final void onHide() {}
}
