/*
 * Central controller, reached through the static gameIns, that owns the canvas, music player, save
 * store, shared Stage helper and the scene objects. The constructor starts the canvas loop and
 * shows the logo scene. It then opens the "WJSF" record store, or seeds a new one, before loading
 * purchases. showScreen maps scene numbers to scenes and clears references to the scenes a
 * destination no longer needs. saveSound and loadSound keep the sound flag in record 1.
 */
package app.game2;

import J2ME.GameCanvas;
import J2ME.MyMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainController
{
    /**
     * Assigned in the constructor only after the canvas thread has started and the logo scene is
     * set.
     */
    public static MainController gameIns;

    private LogoScreen logoScreen;
    private HintScreen hintScreen;
    private StartScreen startScreen;
    MenuScreen menuScreen;
    private SettingsScreen settingsScreen;
    HelpScreen helpViewer;
    AboutScreen aboutScreen;
    public MainScene mainScene;
    private MapScene mapScene;
    public GameScreen gameScreen;
    public ShopScreen helpScreen;
    private ExitScreen exitScreen;
    public GameCanvas canvas;
    private Display display;
    MyMIDlet midlet;
    public boolean soundOn;
    public MusicPlayer music;
    public SaveStore saveStore;
    public Stage uiHelper;
    public int pendingAction;

    public MainController(final MyMIDlet midlet)
    {
        this.midlet = midlet;
        this.music = MusicPlayer.getInstance();
        // On a new instance display and canvas are both null, so both branches run: the canvas
        // becomes the current displayable, and its run method starts on its own thread.
        if(this.display==null) {
            this.display = midlet.display;
        }
        if(this.canvas==null)
        {
            canvas = new GameCanvas();
            this.display.setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        uiHelper = new Stage();
        this.showScreen(0);
        gameIns = this;
        if(storeExists("WJSF")) {
            this.saveStore = new SaveStore("WJSF");
        } else {
            try
            {
                // A missing store makes deleteRecordStore throw a RecordStoreException, which is
                // ignored here.
                RecordStore.deleteRecordStore("WJSF");
            }
            catch (RecordStoreException ignored) {}
            // A newly created record store numbers records from 1, so the three "0" records get
            // IDs 1, 2 and 3, which readRecord and writeRecord later address directly.
            this.saveStore = new SaveStore("WJSF");
            this.saveStore.appendRecord("0".getBytes(), 0, "0".getBytes().length);
            this.saveStore.appendRecord("0".getBytes(), 0, "0".getBytes().length);
            this.saveStore.appendRecord("0".getBytes(), 0, "0".getBytes().length);
        }
        // The mall purchases of record 3 hold from the start.
        uiHelper.loadPurchases();
    }

    /**
     * Scene numbers: 0 logo, 1 hint, 2 start, 3 menu, 4 help, 5 about, 6 settings, 7 and 10 hub,
     * 8 map, 9 game, 11 exit, 12 shop. Other numbers do nothing.
     */
    public final void showScreen(final int screen)
    {
        // Numbers 0, 1, 2, 6, 8, 11 and 12 build a new scene on every call. Numbers 3, 4, 5, 7/10
        // and 9 reuse a kept instance when one exists.
        switch (screen)
        {
            case 0:
            {
                this.canvas.setScene(this.logoScreen = new LogoScreen());
                return;
            }
            case 1:
            {
                this.logoScreen = null;
                // Shared background and core images are loaded once the logo sequence hands over,
                // ahead of the hint scene.
                uiHelper.loadBackground();
                uiHelper.loadCoreImages();
                this.canvas.setScene(this.hintScreen = new HintScreen());
                return;
            }
            case 2:
            {
                this.logoScreen = null;
                this.hintScreen = null;
                this.canvas.setScene(this.startScreen = new StartScreen());
                return;
            }
            case 3:
            {
                this.startScreen = null;
                this.mainScene = null;
                this.settingsScreen = null;
                this.mainScene = null;
                this.mapScene = null;
                this.gameScreen = null;
                // Normally reuses the menu that StartScreen builds ahead of time. It is rebuilt
                // only after scene 7, 10 or 9 has cleared it.
                if(this.menuScreen==null) {
                    this.menuScreen = new MenuScreen();
                }
                this.canvas.setScene(this.menuScreen);
                return;
            }
            case 4:
            {
                if(this.helpViewer==null) {
                    this.helpViewer = new HelpScreen();
                }
                this.canvas.setScene(this.helpViewer);
                return;
            }
            case 5:
            {
                // Reuses the instance StartScreen preloads, unless scene 7, 8, 9 or 10 has cleared
                // it since.
                if(this.aboutScreen==null) {
                    this.aboutScreen = new AboutScreen();
                }
                this.canvas.setScene(this.aboutScreen);
                return;
            }
            case 6:
            {
                this.canvas.setScene(this.settingsScreen = new SettingsScreen());
                return;
            }
            case 7:
            case 10:
            {
                this.settingsScreen = null;
                this.helpViewer = null;
                this.aboutScreen = null;
                this.gameScreen = null;
                this.helpViewer = null;
                this.settingsScreen = null;
                this.menuScreen = null;
                // Entering the hub drops the menu scenes and the menu cache; returning to the
                // menu rebuilds them.
                gameIns.uiHelper.backgroundImages = null;
                // An existing hub scene is reused, so the true or false flag applies only when
                // none is kept.
                if(this.mainScene==null)
                {
                    if(screen==10) this.mainScene = new MainScene(true);
                    else this.mainScene = new MainScene(false);
                }
                this.canvas.setScene(this.mainScene);
                return;
            }
            case 8:
            {
                // The map scene clears the hub and game references but keeps menuScreen.
                this.settingsScreen = null;
                this.helpViewer = null;
                this.aboutScreen = null;
                this.mainScene = null;
                this.gameScreen = null;
                this.canvas.setScene(this.mapScene = new MapScene());
                return;
            }
            case 9:
            {
                this.settingsScreen = null;
                this.helpViewer = null;
                this.aboutScreen = null;
                this.mainScene = null;
                this.mapScene = null;
                this.helpViewer = null;
                this.settingsScreen = null;
                this.menuScreen = null;
                gameIns.uiHelper.backgroundImages = null;
                // A kept game scene is reused here. Scenes 3, 7, 8 and 10 clear it.
                if(this.gameScreen==null) {
                    this.gameScreen = new GameScreen();
                }
                this.canvas.setScene(this.gameScreen);
                return;
            }
            case 11:
            {
                this.canvas.setScene(this.exitScreen = new ExitScreen());
                return;
            }
            case 12:
            {
                // A new shop scene is built on every request and is handed the MIDlet.
                this.canvas.setScene(this.helpScreen = new ShopScreen(this.midlet));
                break;
            }
            default:
                break;
        }
    }

    // Only a missing store counts as absent; other errors are treated as existing
    private static boolean storeExists(final String name)
    {
        RecordStore store = null;
        boolean exists = true;
        try
        {
            store = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreNotFoundException ex)
        {
            exists = false;
        }
        catch (Exception ignored) {}
        try
        {
            // After a failed open store is still null, so nothing is closed.
            if(store!=null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ignored) {}
        return exists;
    }

    public final void saveSound() {
        // Writes "1" or "0" into record 1, the first of the records the constructor seeds in a new
        // store.
        final byte[] bytes = ((this.soundOn)
                ? "1"
                : "0").getBytes();
        this.saveStore.writeRecord(1, bytes, 0, bytes.length);
    }

    public final boolean loadSound() {
        // Reads record 1, where saveSound writes; anything but "0" counts as on.
        final byte[] record = this.saveStore.readRecord(1);
        // Decodes with the platform default encoding; a single ASCII digit reads the same in any
        // common encoding.
        return !new String(record, 0, record.length).equals("0");
    }
}
