package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 3: the main menu. Six entries, which the banner describes with bannerTexts[0..5]: new game,
 * continue, sound, help, about and exit. Up/down or 2/8 move, 5/fire or the left soft key choose,
 * and the chosen scene opens once the banner has closed. The controller keeps this screen while
 * the menu scenes are shown, and About draws menuTextImages[selectedIndex] as its title.
 */
public final class MenuScreen implements Scene
{
    Image[] menuTextImages;
    int selectedIndex;
    private boolean showing;
    // false until the first update after the menu is shown
    private boolean entered;
    private byte slideOffset;
    private byte arrowDirection;
    private byte arrowOffset;

    public MenuScreen()
    {
        this.showing = true;
        this.slideOffset = 60;
        this.menuTextImages = new Image[6];
        try
        {
            for(int i = 0; i<this.menuTextImages.length; ++i) {
                this.menuTextImages[i] = Image.createImage("/menu/wenzi" + i + ".png");
            }
        }
        catch (Exception ignored) {}
    }

    public final void onKey(final int keyCode)
    {
        // Keys wait while the banner closes.
        if(!this.showing) {
            return;
        }
        // While the message is shown, a confirm key only closes it.
        if(gameIns.uiHelper.keepTip)
        {
            if(keyCode==-6||keyCode==-5||keyCode==Canvas.KEY_NUM5) {
                gameIns.uiHelper.keepTip = false;
            }
            return;
        }
        switch(keyCode)
        {
            case '2':
            case -1:
                this.selectedIndex = (this.selectedIndex + 5) % 6;
                return;
            case '8':
            case -2:
                this.selectedIndex = (this.selectedIndex + 1) % 6;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // A choice is taken only once the entries have slid in, so that the banner has
                // opened and its close reports bannerDone.
                if(this.slideOffset!=0) {
                    return;
                }
                // Continue reads the saved game now; without one the menu shows a message and
                // stays.
                if(this.selectedIndex==1&&!gameIns.uiHelper.load())
                {
                    gameIns.uiHelper.keepTip = true;
                    gameIns.uiHelper.message = "没有游戏存档！";
                    return;
                }
                this.showing = false;
                return;
        }
    }

    public final void update() {
        if(!this.entered)
        {
            this.entered = true;
            // Help and settings opened from the menu return to it.
            gameIns.pendingAction = 0;
            gameIns.music.play(0);
        }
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
        // Entries slide in from alternate sides, 36 pixels apart; the selected one sits on the
        // header box.
        for(int i = 0; i<this.menuTextImages.length; ++i)
        {
            int x = 120 + (this.slideOffset * ((i % 2 << 1) - 1) << 1);
            if(i==this.selectedIndex) {
                graphics.drawImage(gameIns.uiHelper.boxImages[11], x, 43 + i * 36, 17);
            }
            graphics.drawImage(this.menuTextImages[i], x, 50 + i * 36, 17);
        }
        if(this.slideOffset==0)
        {
            gameIns.uiHelper.drawSelectorPart(graphics, 1, 60 - this.arrowOffset, 66 + this.selectedIndex * 36);
            gameIns.uiHelper.drawSelectorPart(graphics, 2, 180 + this.arrowOffset, 66 + this.selectedIndex * 36);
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
            else if(this.arrowOffset>0) {
                --this.arrowOffset;
            }
            else {
                this.arrowDirection = 0;
            }
        }
        gameIns.uiHelper.drawBanner(graphics, this.showing, 0, -1, this.selectedIndex);
        gameIns.uiHelper.drawTextPanel(graphics);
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
            // Reset first, since the controller may keep this screen for the next visit.
            this.showing = true;
            this.entered = false;
            switch(this.selectedIndex)
            {
                case 0:
                    // A fresh game at story step 0 starts with the combat prologue.
                    gameIns.uiHelper.reset();
                    gameIns.showScreen(9);
                    return;
                case 1:
                    gameIns.showScreen(7);
                    return;
                case 2:
                    gameIns.showScreen(6);
                    return;
                case 3:
                    gameIns.showScreen(4);
                    return;
                case 4:
                    gameIns.showScreen(5);
                    return;
                case 5:
                    gameIns.showScreen(11);
                    return;
            }
        }
    }

    public final void onHide() {}
}
