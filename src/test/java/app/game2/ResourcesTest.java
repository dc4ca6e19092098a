/*
 * Starts the program once for the whole class, then checks entries the shipped map data puts into
 * the item and task tables, and that each listed scene, once shown, stays the current scene for
 * thirty frames.
 */
package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import J2ME.Harness;
import app.game.Caption;
import app.game.Item;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        // Two seconds of logos, the sound prompt, then the start screen, which loads the menus and
        // /all.map on its second frame.
        Harness.frames(50);
        // The left soft key answers the sound prompt with sound on.
        Harness.key(-6);
        Harness.frames(11);
    }

    @Test
    public void allMapFillsTheItemAndTaskTables() {
        // Both tables are keyed by boxed Integer ids.
        Item item = (Item) MainController.gameIns.uiHelper.itemTable.get(new Integer(1));
        assertEquals(1, item.id);
        assertEquals("大血瓶", item.name);
        assertEquals(300, item.price);
        assertEquals("2,1,1,1", item.shape);
        Caption task = (Caption) MainController.gameIns.uiHelper.taskTable.get(new Integer(1));
        assertEquals("训练场特训", task.name);
        assertEquals(1, task.stars);
        assertEquals("1,33,3", task.reward);
    }

    @Test
    public void everySceneOpensAndDrawsWithTheShippedResources() throws Exception {
        int[] scenes = {0, 2, 5, 4, 6, 11, 8, 7, 12};
        for (int i = 0; i < scenes.length; i++) {
            MainController.gameIns.showScreen(scenes[i]);
            Object scene = Harness.scene();
            Harness.frames(30);
            // The message names the scene id, so a failure shows which scene was replaced while
            // drawing.
            assertSame("scene " + scenes[i], scene, Harness.scene());
        }
    }
}
