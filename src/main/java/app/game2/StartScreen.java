/*
 * Title screen that draws the start image and uses its second frame to build the menu scenes and
 * load shared Stage data. It then blinks a prompt until a key is pressed. After the key, a flash
 * sequence runs for 20 frames before scene 3 takes over, reusing the MenuScreen built here.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartScreen implements Scene
{
    private Image backgroundImage;
    private Image promptImage;
    private int frameCount;
    // -2 while loading, -1 while waiting for a key, 0 and up while flashing out
    private int state;

    public StartScreen()
    {
        this.state = -2;
        try
        {
            this.backgroundImage = Image.createImage("/start.png");
            this.promptImage = Image.createImage("/app/renyijian.png");
        }
        catch (Exception ignored) {}
    }

    public final void onKey(final int keyCode)
    {
        // Keys count only while waiting: key code 1000 is ignored, and presses during loading or
        // during the flash do nothing.
        if(keyCode!=1000 && this.state==-1) {
            this.state = 0;
        }
    }

    public final void update() {}

    public final void draw(final Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        // load the menu screens once the start image has been drawn
        if(this.frameCount==1)
        {
            gameIns.menuScreen = new MenuScreen();
            gameIns.aboutScreen = new AboutScreen();
            gameIns.helpViewer = new HelpScreen();
            gameIns.uiHelper.loadTaskImages();
            gameIns.uiHelper.loadMapData();
            gameIns.uiHelper.loadBannerImages();
            gameIns.uiHelper.loadBoxImages();
            this.state = -1;
        }
        ++this.frameCount;
        // Nothing beyond the start image is drawn until loading has finished.
        if(this.state<-1) return;
        if(this.state<0)
        {
            // The prompt is shown for 5 of every 10 frames.
            if(this.frameCount%10<5) {
                graphics.drawImage(this.promptImage, 120, 303, 17);
            }
        }
        else if(this.state%2==0)
        {
            // State counts up once per frame. On even states the prompt is drawn, so it flickers
            // every other frame, and only state 0 paints a full white fill first.
            if(this.state<2)
            {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
            }
            graphics.drawImage(this.promptImage, 120, 303, 17);
            // State 20 comes on the 21st frame after the key press, counting the frame that draws
            // state 0.
            if(this.state>=20) {
                gameIns.showScreen(3);
            }
        }
        if(this.state>=0) {
            ++this.state;
        }
    }

    public final void onHide() {}
}
