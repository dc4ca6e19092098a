/*
 * Tests Animation on a small sprite and image pair: how frames advance and wrap, when the finished
 * flag is set, how changing action resets the frame, what copies share, how mirrored drawing
 * looks, and what happens when the files are missing. Each test loads its own instance, so no
 * state carries over between tests.
 */
package gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * test.sprite: action 0 has three 4x4 frames, action 1 one; each frame's top-left lies 2 px right
 * of the foot point and 4 px above it.
 */
public class AnimationTest {
    /**
     * Runs once before any test, ahead of every Animation and Image call below.
     */
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static Animation load() {
        return new Animation("/test.sprite", "/test.png");
    }

    @Test
    public void endOfActionWrapsAndSetsFinishedOnlyWithoutLoop() {
        Animation once = load();
        Animation looping = load();
        looping.setLoop(true);
        // Action 0 has three frames, so three updates go 0 to 1 to 2 and wrap back to 0.
        for (int i = 0; i < 3; i++) {
            once.update();
            looping.update();
        }
        assertEquals(0, once.getFrame());
        assertTrue(once.finished);
        assertEquals(0, looping.getFrame());
        assertFalse(looping.finished);
        // Setting a frame clears the finished flag again.
        once.setFrame(1);
        assertFalse(once.finished);
    }

    @Test
    public void reselectingKeepsTheFrameAndAChangeRestarts() {
        Animation a = load();
        a.update();
        // After one update the frame is 1; selecting the same action keeps it, while selecting
        // action 1 restarts at frame 0.
        a.setAnimation(0);
        assertEquals(1, a.getFrame());
        a.setAnimation(1);
        assertEquals(0, a.getFrame());
        assertEquals(1, a.getFrameCount());
        assertEquals(2, a.getActionCount());
    }

    @Test
    public void copiesShareDataButNotState() {
        Animation a = load();
        // The copy gets its own action, frame and position, but reports the same action count as
        // the source.
        Animation b = new Animation(a);
        b.setAnimation(1);
        b.setPosition(5, 6);
        a.update();
        assertEquals(0, a.getState());
        assertEquals(1, a.getFrame());
        assertEquals(1, b.getState());
        assertEquals(0, b.getFrame());
        assertEquals(0, a.getX());
        assertEquals(2, b.getActionCount());
    }

    @Test
    public void mirrorFlipsTheFrameAboutTheFootPoint() {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        Animation a = load();
        // With the foot point at 100,100 the unmirrored frame's top-left is 102,96, so it covers x
        // 102 to 105 and y 96 to 99; 102,97 lies inside and 96,97 outside.
        a.draw(g, 100, 100);
        assertTrue(red(img, 102, 97));
        assertFalse(red(img, 96, 97));
        Image img2 = Image.createImage(240, 320);
        a.setFacing(2);
        a.draw(img2.getGraphics(), 100, 100);
        assertTrue(red(img2, 96, 97));
        assertFalse(red(img2, 102, 97));
    }

    @Test
    public void missingFileDrawsNothingAndDoesNotThrow() {
        Animation a = new Animation("/none.sprite", "/none.png");
        // Action 3 does not exist here, and neither this call, the update nor the draw may throw.
        a.setAnimation(3);
        a.update();
        a.draw(Image.createImage(10, 10).getGraphics(), 5, 5);
        assertEquals(0, a.getActionCount());
    }

    private static boolean red(Image img, int x, int y) {
        int[] rgb = new int[1];
        // Reads one pixel; the mask drops alpha so only pure red matches.
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0xFF0000;
    }
}
