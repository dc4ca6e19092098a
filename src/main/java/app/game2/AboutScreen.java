/*
 * Shows a scrolling text page read from a bundled resource over the shared animated backdrop and
 * player sprite held by gameIns.uiHelper. The constructor reads and wraps the text once. onKey
 * moves a window of visibleLines rows over the wrapped lines, and draw renders that window with a
 * white outline. Side panels and a header slide in as slideOffset drops by 10 per frame while
 * showing is true, and slide back out after key -7 clears it. When Stage.bannerDone is set, the
 * screen hands control to scene 3.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.StringUtil;

public final class AboutScreen implements Scene
{
    private String aboutText;
    private Vector textLines;
    private Font font = Fonts.font;
    private int lineHeight = this.font.getHeight();
    private boolean showing = true;
    private int lineCount;
    private int scrollIndex;
    private int visibleLines;
    /**
     * Starts at 60 so the panels begin displaced. Steps of 10 keep it on multiples of 10 between 0
     * and 60, so each slide takes six frames.
     */
    private byte slideOffset = 60;

    public AboutScreen()
    {
        this.aboutText = readText("/about/about.txt");
        this.textLines = StringUtil.wrap(this.aboutText, this.font, 180, "~");
        this.lineCount = this.textLines.size();
        // Rows that fit in a 200-pixel band, minus one; a 16-pixel font gives 200/16 - 1 = 11
        // rows.
        this.visibleLines = 200 / this.lineHeight - 1;
    }

    // Reads a UTF-8 resource, skipping line breaks
    private String readText(final String path)
    {
        String text = "";
        final InputStream resourceAsStream;
        // A missing resource skips the read, and the method returns the initial value of text.
        if((resourceAsStream = this.getClass().getResourceAsStream(path))!=null)
        {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try
            {
                int read;
                while((read = resourceAsStream.read())!=-1) {
                    // Bytes 13 and 10 (CR and LF) are dropped before decoding, so the text reaches
                    // the wrapper as one run. UTF-8 multi-byte sequences never contain these byte
                    // values, so dropping them cannot split a character.
                    if(read!=13&&read!=10) {
                        byteArrayOutputStream.write(read);
                    }
                }
                text = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                resourceAsStream.close();
                byteArrayOutputStream.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return text;
    }

    @Override
    public final void onKey(final int keyCode)
    {
        switch(keyCode)
        {
            case -7:
                this.showing = false;
                return;
            case '2':
            case -1:
                if(this.scrollIndex>0){
                    --this.scrollIndex;
                    return;
                }
                break;
            case '8':
            case -2:
                // Scrolling down stops once the last line is inside the window, so scrollIndex
                // never passes lineCount - visibleLines; with 30 lines and 11 rows it tops out at
                // 19.
                if(this.scrollIndex+this.visibleLines<this.lineCount){
                    ++this.scrollIndex;
                    break;
                }
                break;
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
        gameIns.uiHelper.player.onAction(3);
        gameIns.uiHelper.player.sprite.draw(graphics);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 51, 57, 1);
        Stage.drawSlide(graphics, 18 - this.slideOffset, 66, 57, 1);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 51, 56, 2);
        Stage.drawSlide(graphics, 222 + this.slideOffset, 66, 56, 2);
        graphics.drawImage(gameIns.uiHelper.boxImages[11], 120, 45 - this.slideOffset, 17);
        // Header text depends on the menu's current selection, so menuScreen must exist while this
        // screen is shown.
        graphics.drawImage(gameIns.menuScreen.menuTextImages[gameIns.menuScreen.selectedIndex], 120, 52 - this.slideOffset, 17);
        // Visible row k = i - scrollIndex goes at y = 90 + k*(lineHeight + 1), which leaves one
        // spare pixel between rows. Indexes past the end of the text are skipped, so a short text
        // leaves empty rows. Anchor 20 is TOP|LEFT.
        for(int i = this.scrollIndex; i<this.visibleLines+this.scrollIndex; ++i) {
            if(i<this.lineCount)
            {
                // white outline, then the black text on top
                graphics.setColor(0xFFFFFF);
                graphics.drawString((String) this.textLines.elementAt(i), 29, 90 + (i - this.scrollIndex) * this.lineHeight + (i - this.scrollIndex), 20);
                graphics.drawString((String) this.textLines.elementAt(i), 31, 90 + (i - this.scrollIndex) * this.lineHeight + (i - this.scrollIndex), 20);
                graphics.drawString((String) this.textLines.elementAt(i), 30, 90 + (i - this.scrollIndex) * this.lineHeight + (i - this.scrollIndex) - 1, 20);
                graphics.drawString((String) this.textLines.elementAt(i), 30, 90 + (i - this.scrollIndex) * this.lineHeight + (i - this.scrollIndex) + 1, 20);
                graphics.setColor(0);
                graphics.drawString((String)this.textLines.elementAt(i), 30, 90 + (i - this.scrollIndex) * this.lineHeight + (i - this.scrollIndex), 20);
            }
        }
        gameIns.uiHelper.drawBanner(graphics, this.showing, -1, 3, -1);
        if(this.showing) {
            if(this.slideOffset>0) {
                this.slideOffset-=10;
            }
        }
        else if(this.slideOffset<60) {
            this.slideOffset+=10;
        }
        // Resetting showing lets the cached instance, which showScreen(5) reuses, slide in again
        // on its next visit.
        if(Stage.bannerDone&&!this.showing) {
            gameIns.showScreen(3);
            this.showing = true;
        }
    }

    @Override
    public final void onHide() {}
}
