package app.game2;

import static app.game2.MainController.gameIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;
import app.game.GameState;
import app.game.Item;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The hub (scenes 7 and 10) as a player uses it: walk to a station with left/right, open it with
 * fire, and work its panel with the keys, through MainScene.onKey/update/draw and the Stage and
 * GameState they join.
 */
public class MainSceneTest {
    private static final int STORAGE = 33, SAVE = 117, SHOP = 216, SIDE = 368, LIFT = 519, CRAFT = 684,
            MAIN = 879;

    /** A fresh game at the given story step, in the hub loaded by showScreen(scene). */
    private static void hub(int step, int scene) throws Exception {
        Harness.loaded();
        gameIns.uiHelper.reset();
        gameIns.uiHelper.currentStep = step;
        gameIns.mainScene = null;
        gameIns.showScreen(scene);
        Harness.frames(52);
        key(-5, 2);
        assertEquals(2, mode());
    }

    private static Stage view() {
        return gameIns.uiHelper;
    }

    private static GameState player() {
        return gameIns.uiHelper.player;
    }

    private static int mode() throws Exception {
        Field f = MainScene.class.getDeclaredField("mode");
        f.setAccessible(true);
        return f.getInt(gameIns.mainScene);
    }

    private static int x() {
        return player().cameraX + player().screenX;
    }

    private static void key(int code, int frames) throws Exception {
        Harness.key(code);
        Harness.frames(frames);
    }

    /** Holds left or right (the canvas sends 1000 on release) until the player stands at x. */
    private static void walkTo(int target) throws Exception {
        int k = target > x() ? -4 : -3;
        for (int i = 0; i < 150 && Math.abs(x() - target) > 5; i++) {
            gameIns.mainScene.onKey(k);
            Harness.frame();
        }
        gameIns.mainScene.onKey(1000);
        Harness.frames(2);
    }

    /** Fire held for a frame, as a device sends the release after the next tick. */
    private static void fire() throws Exception {
        gameIns.mainScene.onKey(-5);
        Harness.frame();
        gameIns.mainScene.onKey(1000);
        Harness.frames(2);
    }

    /** Fire through the story box until it reaches the step. */
    private static void talkTo(int step) throws Exception {
        for (int i = 0; i < 300 && view().currentStep < step; i++) {
            key(-5, 3);
        }
        assertEquals(step, view().currentStep);
        Harness.frames(20);
    }

    /** Walks to a station, presses fire and lets the badge and the panel slide run. */
    private static void open(int station, int panel) throws Exception {
        walkTo(station);
        key(-5, 40);
        assertEquals(panel, mode());
    }

    /** Puts an item into the bag the way a task reward does: storage entry, then the first free cell. */
    private static void give(int id, int count) {
        Stage v = view();
        v.setCursor(player().addItem((Item) v.itemTable.get(new Integer(id)), count));
        int cell = 0;
        while (!v.placeItem(cell, count)) {
            cell++;
        }
    }

    private static int bagCount(int id) {
        int n = 0;
        for (int i = 0; i < player().items.size(); i++) {
            if (((Item) player().items.elementAt(i)).id == id) {
                n += Integer.parseInt("" + player().counts.elementAt(i));
            }
        }
        return n;
    }

    private static void assertTip(String text) throws Exception {
        assertTrue(view().keepTip);
        assertEquals(text, view().message);
        key(-5, 2);
        assertFalse(view().keepTip);
    }

    @Test
    public void shopSellsItemsAndBuysThemBackAtHalfPrice() throws Exception {
        hub(100, 7);
        open(SHOP, 8);
        key(-5, 2);            // amount box for item 0 (100 each)
        key(-4, 2);            // amount 2
        key(-5, 2);
        assertEquals(49800, player().money);
        assertEquals(2, bagCount(0));
        assertTip("购买<<小血瓶>>成功,已放入背包！");
        key(-4, 8);            // next cell: item 1 (300)
        key(-5, 2);
        key(-5, 2);
        assertEquals(49500, player().money);
        assertEquals(1, bagCount(1));
        key(-5, 2);
        key(48, 30);           // '0': the bag on its sell tab
        assertEquals(6, mode());
        key(-4, 2);            // the cursor wraps to the first stack, item 0
        key(-5, 2);
        key(-5, 2);            // sell one of the two at half price
        assertEquals(49550, player().money);
        assertEquals(1, bagCount(0));
        key(-7, 30);
        assertEquals(8, mode());
        key(-7, 30);
        assertEquals(2, mode());
    }

    @Test
    public void shopRefusesShortMoneyAndLowLevelBooksAndStoresWhatTheFullBagCannotTake() throws Exception {
        hub(100, 7);
        for (int i = 0; i < 16; i++) {
            give(0, 1);
        }
        open(SHOP, 8);
        key(-5, 2);
        key(-5, 2);
        assertEquals(49900, player().money);
        assertEquals(16, player().items.size());
        assertEquals(0, ((Item) player().storedItems.elementAt(0)).id);
        assertTip("购买<<小血瓶>>成功,背包已满，已放入仓库！");
        player().money = 99;
        key(-5, 2);
        key(-5, 2);
        assertEquals(99, player().money);
        assertTip("金钱不足！");
        player().money = 50000;
        for (int i = 0; i < 2; i++) {
            key(-4, 8);
        }
        for (int i = 0; i < 4; i++) {
            key(-2, 8);
        }
        key(-5, 2);            // cell 18: the book of skill 2, level 12, 6000
        key(-5, 2);
        assertEquals(0, view().skillUnlocked[2]);
        assertEquals(50000, player().money);
        assertTip("级别不够,需要升级到12级！");
        player().level = 12;
        key(-5, 2);
        key(-5, 2);
        assertEquals(1, view().skillUnlocked[2]);
        assertEquals(44000, player().money);
        key(-5, 2);
        key(-5, 2);
        assertEquals(44000, player().money);
        assertTip("技能已经学会！");
    }

    @Test
    public void storageMovesItemsIntoTheBagAndBack() throws Exception {
        hub(100, 7);
        give(13, 3);
        open(STORAGE, 7);
        key(48, 30);           // '0': over to the bag
        assertEquals(6, mode());
        key(-5, 2);
        key(-5, 30);           // menu entry 0: into storage
        assertEquals(0, player().items.size());
        assertEquals("3", player().storedCounts.elementAt(0));
        key(48, 30);           // back to storage
        assertEquals(7, mode());
        key(-5, 2);
        key(-4, 2);            // amount 2 of 3
        key(-5, 30);           // the bag opens with the item on the cursor
        assertEquals(6, mode());
        key(-5, 30);           // placed; the panel slides back to storage
        assertEquals(7, mode());
        assertEquals(2, bagCount(13));
        assertEquals("1", player().storedCounts.elementAt(0));
        key(-7, 30);
        assertEquals(2, mode());
    }

    @Test
    public void puttingAwayTheLastBagItemLeavesTheCursorOnTheOneBefore() throws Exception {
        hub(100, 7);
        give(16, 3);
        give(3, 1);
        open(STORAGE, 7);
        key(48, 30);           // over to the bag, on the item placed last
        assertEquals(1, view().cursorIndex);
        key(-5, 2);
        key(-5, 30);           // menu entry 0: into storage
        assertEquals(0, view().cursorIndex);
        key(-5, 2);
        key(-2, 2);
        key(-2, 2);
        key(-5, 2);            // menu entry 2: equip, on the item left
        assertTip("该道具不能装备在快捷栏！");
    }

    @Test
    public void craftingUsesTheIngredientsAndFailsOnlyInTheFirstTenRecipes() throws Exception {
        hub(100, 7);
        open(CRAFT, 11);
        for (int i = 0; i < 10; i++) {
            key(-4, 1);        // recipe 10: item 27 from 33 and 35
        }
        key(-6, 45);
        assertEquals(0, bagCount(27));
        key(-7, 30);
        give(33, 2);
        give(35, 2);
        open(CRAFT, 11);
        key(-6, 45);
        assertEquals(1, bagCount(27));
        assertEquals(1, bagCount(33));
        key(-7, 2);            // dismiss the result
        key(-7, 30);
        Field f = MainScene.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(gameIns.mainScene, new Random() {
            public int nextInt() {
                return 9;
            }
        });
        give(16, 1);
        give(1, 1);
        open(CRAFT, 11);
        for (int i = 0; i < 6; i++) {
            key(-4, 1);        // back round to recipe 0: item 17 from 16, 33 and 1
        }
        key(-6, 45);
        assertEquals(0, bagCount(17));
        assertEquals(0, bagCount(16) + bagCount(1));
        assertEquals(0, bagCount(33));
    }

    @Test
    public void tasksAreAcceptedAndHandedInOneAtATime() throws Exception {
        hub(100, 7);
        open(SIDE, 10);
        key(-6, 2);
        assertEquals(0, player().activeTasks.size());
        assertTip("必须完成初次实战主线任务，才可以领取该任务！");
        key(-7, 30);
        open(MAIN, 9);
        key(-6, 2);
        assertEquals(13, ((Item) player().activeTasks.elementAt(0)).id);
        key(-5, 2);
        key(-6, 2);            // the first main task is handed in at once
        assertEquals(1, player().chapter);
        assertEquals(50500, player().money);
        key(-5, 2);
        key(-7, 30);
        open(SIDE, 10);
        key(-6, 2);
        assertEquals(0, ((Item) player().activeTasks.elementAt(0)).id);
        assertEquals(20, view().taskGoal);
        key(-5, 2);
        key(-4, 2);
        key(-6, 2);
        assertTip("有任务在身，不能领取多个任务！");
        key(-3, 2);
        key(-6, 2);
        assertTip("任务未完成！");
        player().markTaskReady();
        key(-6, 2);
        assertEquals(0, player().activeTasks.size());
        assertEquals(51500, player().money);
    }

    @Test
    public void boardHoldsNoMainTaskAfterTheLast() throws Exception {
        hub(300, 7);
        player().acceptTask(20);
        player().markTaskReady();
        open(MAIN, 9);
        key(-6, 2);            // task 20, the last main task, is handed in
        assertEquals(8, player().chapter);
        key(-5, 10);
        key(-6, 10);           // the board offers nothing and draws its list empty
        assertEquals(0, player().activeTasks.size());
        assertEquals(9, mode());
    }

    @Test
    public void savePointWritesRecordTwo() throws Exception {
        hub(100, 7);
        byte[] before = gameIns.saveStore.readRecord(2);
        player().money = 1234;
        open(SAVE, 12);
        key(-6, 2);            // yes
        key(-7, 2);            // back is ignored while saving
        assertEquals(12, mode());
        Harness.frames(45);
        assertFalse(Arrays.equals(before, gameIns.saveStore.readRecord(2)));
        key(-6, 30);
        assertEquals(2, mode());
    }

    @Test
    public void liftRidesToTheMapOnceTheStoryAllowsAndBackDown() throws Exception {
        hub(65, 7);
        walkTo(LIFT);
        fire();
        assertTip("请先去找艾米丽！");
        view().currentStep = 100;
        fire();
        for (int i = 0; i < 200 && Harness.scene() instanceof MainScene; i++) {
            Harness.frame();
        }
        assertTrue(Harness.scene() instanceof MapScene);
        assertEquals(100, view().returnStep);
        gameIns.showScreen(10);
        Harness.frames(52);
        key(-5, 100);
        assertEquals(LIFT, x());
        walkTo(CRAFT);
        assertEquals(CRAFT - 5, x());
    }

    @Test
    public void leftSoftKeyAwayFromStationsOpensTheMallAndComesBack() throws Exception {
        hub(100, 7);
        MainScene hub = gameIns.mainScene;
        walkTo(70);
        key(-6, 5);
        assertTrue(Harness.scene() instanceof ShopScreen);
        key(-7, 40);
        assertSame(hub, Harness.scene());
        assertEquals(70, x());
    }

    @Test
    public void pauseMenuEntriesOpenTheirScreensAndReturn() throws Exception {
        hub(100, 7);
        walkTo(70);
        int[] panels = {-1, 14, 13, -4, 15, -6, 6};
        for (int entry = 0; entry < panels.length; entry++) {
            key(-7, 12);
            for (int i = 0; i < entry; i++) {
                key(-4, 12);
            }
            assertEquals(3, mode());
            key(-5, 20);
            if (panels[entry] == -1) {
                assertTip("保存成功！");
            } else if (panels[entry] < 0) {
                assertTrue(Harness.scene() instanceof HelpScreen || Harness.scene() instanceof SettingsScreen);
                key(-7, 30);
                assertSame(gameIns.mainScene, Harness.scene());
            } else {
                assertEquals(panels[entry], mode());
                key(-7, 20);
            }
            assertEquals(3, mode());
            key(-7, 20);
            assertEquals(2, mode());
        }
        key(-7, 12);
        for (int i = 0; i < 7; i++) {
            key(-4, 12);
        }
        key(-5, 5);
        assertEquals(3, mode());
        key(-5, 5);
        assertTrue(Harness.scene() instanceof MenuScreen);
    }

    @Test
    public void storyLeadsFromTheLiftToEachStationInTurn() throws Exception {
        hub(44, 10);
        Harness.frames(120);   // the lift lands and the player walks to Okashir
        assertEquals(SIDE + 11, x());
        assertTrue(view().dialogActive);
        talkTo(65);
        assertFalse(view().dialogActive);
        walkTo(SHOP);
        gameIns.mainScene.onKey(-5);
        assertTrue(view().talking);
        assertEquals(1, view().dialogId);
        for (int i = 0; i < 10 && view().talking; i++) {
            key(-5, 15);
        }
        assertFalse(view().talking);
        walkTo(SAVE);
        key(-5, 2);
        assertTip("请先去找艾米丽！");
        walkTo(CRAFT);
        key(-5, 2);
        talkTo(75);
        assertTrue(gameIns.mainScene.inTaskMenu);
        for (int i = 0; i < 4; i++) {
            key(-2, 2);        // Emily's last question ends the talk
        }
        key(-5, 2);
        assertFalse(gameIns.mainScene.inTaskMenu);
        talkTo(87);
        walkTo(MAIN);
        key(-5, 2);
        talkTo(95);
        key(-5, 40);
        key(-6, 2);            // the main task; the story closes the panel
        key(-5, 30);
        talkTo(96);
        assertEquals(2, mode());
    }

    @Test
    public void walkingOffAStationWhileItsBadgePlaysOpensNothing() throws Exception {
        hub(100, 7);
        walkTo(SHOP);
        Harness.key(-5);
        for (int i = 0; i < 8; i++) {
            gameIns.mainScene.onKey(-4);
            Harness.frame();
        }
        gameIns.mainScene.onKey(1000);
        Harness.frames(30);
        assertEquals(2, mode());
    }
}
