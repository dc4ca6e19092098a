/*
 * Shows two logo images in turn, each for a fixed number of updates, then drops its image
 * references and hands over to scene 1.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Scene
{
    private Image[] logoImages;
    private long elapsed;
    private int imageIndex;

    public LogoScreen() {
        this.imageIndex = 0;
        try
        {
            this.logoImages = new Image[2];
            this.logoImages[0] = Image.createImage("/logo/logo1.png");
            this.logoImages[1] = Image.createImage("/logo/logo2.png");
        }
        catch (Exception ignored) {}
    }

    public final void onKey(final int keyCode) {}

    public final void update()
    {
        // Each update adds 40 to the counter, so an image stays up for 1000/40 = 25 updates before
        // the index advances.
        this.elapsed += 40L;
        if(this.elapsed>=1000L)
        {
            this.elapsed = 0L;
            ++this.imageIndex;
            if(this.imageIndex==this.logoImages.length)
            {
                this.logoImages = null;
                gameIns.showScreen(1);
            }
        }
    }

    public final void draw(final Graphics graphics)
    {
        // The first logo sits on white and the later one on 0x423331. Anchor 3 (HCENTER|VCENTER)
        // centers the image on the middle of the 240x320 screen.
        if(this.imageIndex<=0) {
            graphics.setColor(0xFFFFFF);
        }
        else {
            graphics.setColor(0x423331);
        }
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.logoImages[this.imageIndex], 120, 160, 3);
    }

    public final void onHide() {}
}
