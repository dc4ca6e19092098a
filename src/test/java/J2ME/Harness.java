package J2ME;

import app.game2.MainController;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet headless in MicroEmulator, in this JVM, then stops the canvas's frame
 * thread so that tests run the frames themselves: frame() does what one turn of GameCanvas.run does
 * (the current scene's update, then the canvas paint), and key() sends a press and its release
 * through the canvas as the device would.
 */
public final class Harness {
    private static Image screen;

    public static synchronized void start() throws Exception {
        if (MainController.gameIns != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "J2ME.MyMIDlet", "--propertiesjad", "game.jad"});
        for (int i = 0; i < 200 && MainController.gameIns == null; i++) {
            Thread.sleep(20);
        }
        field("running").setBoolean(MainController.gameIns.canvas, false);
        Thread.sleep(200);
        screen = Image.createImage(240, 320);
    }

    /**
     * start(), then, once, the sound prompt's and the start screen's loaders (images, /all.map).
     */
    public static void loaded() throws Exception {
        start();
        if (MainController.gameIns.uiHelper.itemTable == null) {
            MainController.gameIns.showScreen(1);
            frames(2);
            MainController.gameIns.showScreen(2);
            frames(3);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Scene scene() throws Exception {
        return (Scene) field("scene").get(MainController.gameIns.canvas);
    }

    public static Graphics graphics() {
        return screen.getGraphics();
    }

    public static void frame() throws Exception {
        scene().update();
        MainController.gameIns.canvas.paint(graphics());
    }

    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public static void key(int code) throws Exception {
        MainController.gameIns.canvas.keyPressed(code);
        MainController.gameIns.canvas.keyReleased(code);
    }
}
