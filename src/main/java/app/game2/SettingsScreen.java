/*
 * Volume screen laid out with the same sliding panels as the other menu screens. KEY_NUM4 or key
 * -3 lowers the static MusicPlayer.volume by 20, and KEY_NUM6 or key -4 raises it by 20, within
 * 0..100. Dropping to 0 clears gameIns.soundOn and stops the music; rising from 0 to 20 sets
 * soundOn and restarts the last requested track. Once the panels are in place, draw shows bobbing
 * arrows and one bar per 20 of volume. After key -7 and the banner finishing, it routes by
 * gameIns.pendingAction and then clears that value.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsScreen implements Scene
{
    private Font font = Fonts.font;
    private boolean showing;
    private byte slideOffset;
    /**
     * 0 while arrowOffset grows toward 4, 1 while it shrinks back to 0.
     */
    private byte arrowDirection;
    private byte arrowOffset;
    private int[] barColors;
    private Image[] icons;
    private Image leftArrow;
    private Image rightArrow;
    private Image titleImage;

    public SettingsScreen()
    {
        this.font.getHeight();
        this.showing = true;
        this.slideOffset = 60;
        this.arrowDirection = 0;
        this.arrowOffset = 0;
        // One color per bar; five entries cover the at most 100/20 = 5 bars that draw shows.
        this.barColors = new int[]{0xF9374F, 0xFE9100, 0xFFB900, 0xFFE900, 0xB9FF00};
        gameIns.uiHelper.player.sprite.setAnimation(1);
        try
        {
            this.icons = new Image[7];
            this.icons[0] = Image.createImage("/menu/guanbi.png");
            this.icons[1] = Image.createImage("/menu/shengyin.png");
            this.icons[2] = Image.createImage("/menu/shengyin2.png");
            this.icons[3] = Image.createImage("/menu/zhendong.png");
            this.icons[4] = Image.createImage("/menu/zhendong2.png");
            this.icons[5] = Image.createImage("/menu/kai.png");
            this.icons[6] = Image.createImage("/menu/guan.png");
            this.leftArrow = Image.createImage("/app/daohang4.png");
            this.rightArrow = Image.createImage("/app/daohang6.png");
            this.titleImage = Image.createImage("/menu/wenzi2.png");
        }
        catch (Exception ignored) {}
    }

    @Override
    public final void onKey(final int keyCode)
    {
        switch(keyCode)
        {
            case -7:
            {
                this.showing = false;
                break;
            }
            case Canvas.KEY_NUM4:
            {
                // Volume starts at 60 and is only stepped by 20 or set to 0, so it stays on 0, 20,
                // ..., 100 and the test for exactly 0 is always reached.
                if(MusicPlayer.volume>0)
                {
                    MusicPlayer.volume -= 20;
                    gameIns.music.applyVolume();
                    if(MusicPlayer.volume==0)
                    {
                        gameIns.soundOn = false;
                        gameIns.music.stop();
                    }
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM6:
            {
                gameIns.music = MusicPlayer.getInstance();
                if(MusicPlayer.volume<100)
                {
                    MusicPlayer.volume += 20;
                    // A rise from 0 to 20 means the player was stopped, so play builds it again
                    // for requestedTrack. loadTrack applies the new level itself, so applyVolume
                    // is skipped on this path.
                    if(MusicPlayer.volume==20)
                    {
                        gameIns.soundOn = true;
                        gameIns.music.play(MusicPlayer.requestedTrack);
                        break;
                    }
                    // Otherwise the existing player only needs the new level.
                    gameIns.music.applyVolume();
                    break;
                }
                break;
            }
            case -3:
            {
                if(MusicPlayer.volume>0)
                {
                    MusicPlayer.volume -= 20;
                    gameIns.music.applyVolume();
                    if(MusicPlayer.volume==0)
                    {
                        gameIns.soundOn = false;
                        gameIns.music.stop();
                        break;
                    }
                    break;
                }
                break;
            }
            case -4:
            {
                gameIns.music = MusicPlayer.getInstance();
                if(MusicPlayer.volume<100)
                {
                    MusicPlayer.volume += 20;
                    if(MusicPlayer.volume==20)
                    {
                        gameIns.soundOn = true;
                        gameIns.music.play(MusicPlayer.requestedTrack);
                        break;
                    }
                    gameIns.music.applyVolume();
                    break;
                }
                break;
            }
            case -6:
            {
                // Key -6 mutes at once rather than stepping down.
                MusicPlayer.volume = 0;
                gameIns.soundOn = false;
                gameIns.music.stop();
                break;
            }
        }
    }

    @Override
    public final void update() {
        gameIns.uiHelper.player.sprite.update();
    }

    @Override
    public final void draw(final Graphics graphics)
    {
        gameIns.uiHelper.drawScrollingBackground(graphics);
        gameIns.uiHelper.player.sprite.setPosition(120, 320 - 4 * gameIns.uiHelper.player.maxSpeed + 30);
        gameIns.uiHelper.setEffectActive(false);
        gameIns.uiHelper.drawEffects(graphics);
        gameIns.uiHelper.player.onAction(3);
        gameIns.uiHelper.player.sprite.draw(graphics);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 51, 57, 1);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 66, 57, 1);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 51, 56, 2);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 66, 56, 2);
        graphics.drawImage(gameIns.uiHelper.buttonImages[10], 120, 45 - this.slideOffset, 17);
        graphics.drawImage(this.titleImage, 120, 52 - this.slideOffset, 17);
        // Arrows and bars appear only after slideOffset has reached 0, that is, once the panels
        // have fully slid in.
        if(this.slideOffset==0)
        {
            if(MusicPlayer.volume>0) {
                // Anchor 24 (TOP|RIGHT) puts the left arrow's right edge at 80 - arrowOffset, and
                // anchor 20 (TOP|LEFT) puts the right arrow's left edge at 160 + arrowOffset, so
                // the two arrows move apart as the offset grows. Each arrow is hidden at its own
                // end of the range.
                graphics.drawImage(this.leftArrow, 80 - this.arrowOffset, 120, 24);
            }
            if(MusicPlayer.volume<100) {
                graphics.drawImage(this.rightArrow, 160 + this.arrowOffset, 120, 20);
            }
            // arrows bob back and forth by up to 4 pixels
            if(this.arrowDirection==0)
            {
                if(this.arrowOffset<4) {
                    ++this.arrowOffset;
                }
                else {
                    this.arrowDirection = 1;
                }
            }
            else if(this.arrowDirection==1)
            {
                if(this.arrowOffset>0) {
                    --this.arrowOffset;
                }
                else {
                    this.arrowDirection = 0;
                }
            }
            if(MusicPlayer.volume==0) {
                graphics.drawImage(this.icons[0], 120, 120, 17);
            }
            else
            {
                // One bar per 20 of volume, each 10 px further right and 3 px taller, drawn as a
                // white frame with a colored fill inside. At volume 60, bar i = 2 has its frame at
                // x 117, y 125, 8x12 and its fill at x 118, y 126, 6x10.
                for(int i = 0; i<MusicPlayer.volume/20; ++i)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(97 + i * 10, 131 - i * 3, 8, 6 + i * 3);
                    graphics.setColor(this.barColors[i]);
                    graphics.fillRect(97 + i * 10 + 1, 132 - i * 3, 6, 4 + i * 3);
                }
            }
        }
        gameIns.uiHelper.drawBanner(graphics, this.showing, 2, 3, -1);
        if(this.showing) {
            if(this.slideOffset>0) {
                this.slideOffset-=10;
            }
        }
        else if(this.slideOffset<60) {
            this.slideOffset+=10;
        }
        if(Stage.bannerDone&&!this.showing)
        {
            // pendingAction 1 returns to the hub (scene 7), any other positive value goes to the
            // game (scene 9), and 0 or less goes to the menu. It is reset afterwards, so a later
            // visit goes to the menu unless something sets it again.
            if(gameIns.pendingAction>0)
            {
                if(gameIns.pendingAction==1) {
                    gameIns.showScreen(7);
                }
                else {
                    gameIns.showScreen(9);
                }
            }
            else {
                gameIns.showScreen(3);
            }
            gameIns.pendingAction = 0;
            this.showing = true;
        }
    }

    @Override
    public final void onHide() {}
}
