/*
 * Full-screen MIDP canvas that runs a fixed-rate game loop and passes painting, key events and
 * visibility changes to whichever Scene is set. run is meant to execute on its own thread. Each
 * frame calls scene.update, then repaint and serviceRepaints, so paint and therefore scene.draw
 * finish before the frame's sleep. hideNotify and showNotify flip the paused flag that the loop
 * reads, and showNotify also restarts the requested music track.
 */
package J2ME;

import app.game2.Fonts;
import app.game2.MainController;
import app.game2.MusicPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean running = true;
    private boolean paused = false;


    /**
     * At 40 ms per frame the loop aims for about 25 frames per second.
     */
    private static long frameDelay = 40; // frame time (ms)
    private static long frameStart, elapsed;
    private Scene scene;
    /**
     * setScene(null) clears this flag but keeps the old reference in scene.
     */
    private boolean hasScene;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final synchronized void setScene(Scene s) {
        if (s != null) {
            scene = s;
            hasScene = true;
        } else {
            hasScene = false;
        }
    }

    protected final void paint(Graphics g) {
        if (!hasScene) {
            return;
        }
        g.setFont(Fonts.font);
        scene.draw(g);
    }

    protected final void keyPressed(int keyCode) {
        if (hasScene) {
            scene.onKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (hasScene) {
            // Special code that tells the scene a physical key was released
            scene.onKey(1000);
        }
    }

    // Main loop
    public final void run() {
        while (running) {
            // While paused, the loop goes straight back to the check without sleeping.
            if (paused) {
                continue;
            }
            frameStart = System.currentTimeMillis();

            if (isShown()) {
                if (hasScene) {
                    scene.update();
                }
                repaint();
                serviceRepaints();
            }

            try {
                elapsed = System.currentTimeMillis() - frameStart;
                // Example: a frame that took 15 ms sleeps 25 ms; an overrun, or a negative elapsed
                // from a clock change, skips the sleep.
                if (elapsed >= 0 && elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Foreground/background state
    protected final void hideNotify() {
        this.paused = true;
        if (hasScene) {
            scene.onHide();
        }
    }

    protected final void showNotify() {
        this.paused = false;
        if (hasScene && MusicPlayer.volume > 0) {
            MainController.gameIns.music.play(MusicPlayer.requestedTrack);
        }
    }
}
