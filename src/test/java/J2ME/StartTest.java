/*
 * Starts the MIDlet through the harness, checks that the canvas is shown with the logo scene
 * current, then runs one frame.
 */
package J2ME;

import static org.junit.Assert.assertTrue;

import app.game2.LogoScreen;
import app.game2.MainController;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartShowsTheLogo() throws Exception {
        Harness.start();
        assertTrue(MainController.gameIns.canvas.isShown());
        assertTrue(Harness.scene() instanceof LogoScreen);
        Harness.frame();
    }
}
