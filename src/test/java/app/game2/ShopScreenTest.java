package app.game2;

import static app.game2.MainController.gameIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;
import app.game.GameState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The mall (scene 12) as the hub's left soft key and the combat scene open it, paying through the
 * SMS stand-in.
 */
public class ShopScreenTest {
    /** Opens the mall as the combat scene does for rows 0 to 2, or on the list for row 3. */
    private static ShopScreen open(int row, int from) throws Exception {
        Harness.loaded();
        gameIns.pendingAction = from;
        gameIns.showScreen(12);
        ShopScreen shop = (ShopScreen) Harness.scene();
        if (row < 3) {
            gameIns.helpScreen.selectedIndex = row;
            gameIns.helpScreen.confirmState = 1;
        }
        Harness.frame();
        return shop;
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int state(ShopScreen shop) throws Exception {
        return ((Byte) get(shop, "state")).intValue();
    }

    /** Moves the cursor down from the first reachable row to the given row. */
    private static void moveTo(int row) throws Exception {
        for (int i = 3; i < row; i++) {
            Harness.key(-2);
        }
    }

    /**
     * Waits until the payment thread that a key started has ended: it sets the answer's state
     * before it grants the row and clears the text, so a frame drawn between the two races it.
     */
    static void awaitPayment() throws Exception {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            if (threads[i] instanceof RunnerThread || threads[i] instanceof WorkerThread) {
                threads[i].join();
            }
        }
    }

    /** Presses OK and waits for the payment thread to answer. */
    private static void pay() throws Exception {
        Harness.key(-6);
        awaitPayment();
        Harness.frame();
    }

    private static String text(ShopScreen shop) throws Exception {
        Vector lines = (Vector) get(shop, "wrappedLines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i));
        }
        return b.toString();
    }

    private static boolean recordIsPlaceholder(int id) {
        return new String(gameIns.saveStore.readRecord(id)).equals("0");
    }

    @Test
    public void hubOpensTheMallPagesShowsTheFeeAndTheUnpaidAnswerChangesNothing() throws Exception {
        // The hub after the loading screen, the hero walked away from the stations.
        Harness.loaded();
        gameIns.uiHelper.currentStep = 100;
        gameIns.mainScene = null;
        gameIns.showScreen(7);
        Harness.frames(52);
        Harness.key(-5);
        Harness.frames(2);
        MainScene hub = gameIns.mainScene;
        for (int i = 0; i < 100 && ((Integer) get(hub, "hoverStation")).intValue() != -1; i++) {
            hub.onKey(-3);
            Harness.frame();
        }
        hub.onKey(1000);
        Harness.key(-6);
        ShopScreen shop = (ShopScreen) Harness.scene();
        assertEquals(1, gameIns.pendingAction);
        Harness.frame();
        // The list starts on row 3; up stops there, a page holds ten rows and down stops at 18.
        assertEquals(3, shop.selectedIndex);
        Harness.key(-1);
        assertEquals(3, shop.selectedIndex);
        moveTo(13);
        assertEquals(13, shop.selectedIndex);
        assertEquals(9, shop.cursorRow);
        assertEquals(4, ((Integer) get(shop, "pageStart")).intValue());
        moveTo(25);
        assertEquals(18, shop.selectedIndex);
        for (int i = 0; i < 15; i++) {
            Harness.key(-1);
        }
        assertEquals(3, shop.selectedIndex);
        assertEquals(0, shop.cursorRow);
        assertEquals(3, ((Integer) get(shop, "pageStart")).intValue());

        int money = gameIns.uiHelper.player.money;
        byte[] purchases = gameIns.saveStore.readRecord(3);
        Harness.key(-6);
        Harness.frame();
        assertEquals(1, shop.confirmState);
        String fee = text(shop);
        assertTrue(fee, fee.indexOf("购买5000金钱，信息费1元/条，共2条，合计2元") > 0);
        pay();
        assertEquals(27, state(shop)); // 支付失败
        assertEquals(money, gameIns.uiHelper.player.money);
        assertEquals(0, gameIns.uiHelper.itemCounts[3]);
        assertTrue(Arrays.equals(purchases, gameIns.saveStore.readRecord(3)));
        Harness.key(-7);
        assertEquals(1, state(shop));
        assertEquals(0, shop.confirmState);
        Harness.key(-7);
        assertTrue(Harness.scene() instanceof MainScene);
    }

    /** Presses OK on a row of a freshly opened list and returns the refusal shown, or null. */
    private static String refusal(int row) throws Exception {
        ShopScreen shop = open(3, 1);
        moveTo(row);
        Harness.key(-6);
        Harness.frames(2);
        Stage stage = gameIns.uiHelper;
        if (!stage.keepTip) {
            assertEquals(1, shop.confirmState);
            return null;
        }
        assertEquals(0, shop.confirmState);
        Harness.key(-6); // a shown refusal takes only fire or 5
        assertTrue(stage.keepTip);
        Harness.key(-5);
        assertFalse(stage.keepTip);
        return stage.message;
    }

    @Test
    public void rowsThatCannotBeBoughtAreRefused() throws Exception {
        Harness.loaded();
        Stage stage = gameIns.uiHelper;
        GameState hero = stage.player;
        stage.autoHeal = true;
        assertEquals("已开启", refusal(10));
        stage.autoHeal = false;
        assertEquals(null, refusal(10));

        hero.level = hero.maxLevel;
        assertEquals("等级已提升至最高", refusal(4));
        hero.level = 1;
        assertEquals(null, refusal(4));

        for (int i = 0; i < stage.skillUnlocked.length; i++) {
            stage.skillUnlocked[i] = 1;
        }
        assertEquals("技能已全部学会", refusal(5));
        stage.skillUnlocked[2] = 0;
        assertEquals(null, refusal(5));

        // The bags go 1 -> 2 -> 3, one step at a time.
        hero.area = 1;
        assertEquals("请先升级为大背包", refusal(16));
        assertEquals(null, refusal(15));
        hero.area = 2;
        assertEquals("已为大背包", refusal(15));
        assertEquals(null, refusal(16));
        hero.area = 3;
        assertEquals("已为超级背包", refusal(15));
        assertEquals("已为超级背包", refusal(16));
        hero.area = 1;
    }

    @Test
    public void backFromAGatedRowSavesAndShowsTheMenu() throws Exception {
        // The combat scene opens the mall on "激活游戏" while the game is not activated, on a
        // level after the prologue.
        Harness.loaded();
        gameIns.uiHelper.currentStep = 101;
        gameIns.saveStore.writeRecord(2, "0".getBytes(), 0, 1);
        ShopScreen shop = open(0, 2);
        assertFalse(gameIns.uiHelper.fullVersion);
        Harness.frame();
        assertTrue(text(shop).indexOf("激活正版游戏") > 0);
        pay();
        assertEquals(27, state(shop));
        assertFalse(gameIns.uiHelper.fullVersion);
        assertTrue(recordIsPlaceholder(2));
        Harness.key(-7);
        assertTrue(Harness.scene() instanceof MenuScreen);
        assertFalse(recordIsPlaceholder(2));

        // Not gated: the revive row with the hero alive goes back to the combat scene.
        gameIns.uiHelper.player.health = 1;
        open(2, 2);
        Harness.key(-7);
        Harness.key(-7);
        assertTrue(Harness.scene() instanceof GameScreen);
    }

    /**
     * Buys a row with the stand-in answering paid, two messages at 1 yuan each, and returns the
     * message the grant shows, if any.
     */
    private static String buy(int row) throws Exception {
        ShopScreen shop = open(row, 1);
        if (row >= 3) {
            moveTo(row);
            Harness.key(-6);
        }
        pay();
        assertEquals(30, state(shop));
        assertTrue(gameIns.uiHelper.isPurchased(row));
        assertEquals(1, gameIns.uiHelper.itemCounts[row]);
        pay();
        assertEquals(30, state(shop));
        assertFalse(gameIns.uiHelper.isPurchased(row));
        assertTrue(text(shop).indexOf("购买成功") > 0);
        String shown = gameIns.uiHelper.keepTip ? gameIns.uiHelper.message : null;
        Harness.key(-5);
        Harness.key(-7);
        assertTrue(Harness.scene() instanceof MainScene);
        assertEquals(0, gameIns.uiHelper.itemCounts[row]);
        return shown;
    }

    @Test
    public void paidRowsGrantAndRecordThreeIsReadBackAtStart() throws Exception {
        Harness.loaded();
        Stage stage = gameIns.uiHelper;
        GameState hero = stage.player;
        SmsSender.answer = 0;
        try {
            hero.health = 0;
            buy(2);
            assertTrue(stage.revivePurchased);
            assertEquals(hero.maxHealth, hero.health);
            buy(10);
            assertTrue(stage.autoHeal);
            int money = hero.money;
            buy(3);
            assertEquals(money + 5000, hero.money);
            int level = hero.level;
            buy(4);
            assertEquals(level + 2, hero.level);
            for (int i = 0; i < stage.skillUnlocked.length; i++) {
                stage.skillUnlocked[i] = i < 2 ? 1 : 0;
            }
            buy(5);
            assertEquals(1, stage.skillUnlocked[2]);
            assertEquals(0, stage.skillUnlocked[3]);
            buy(6);
            assertEquals(1, ((app.game.Item) hero.storedItems.lastElement()).id);
            assertEquals("10", hero.storedCounts.lastElement());
            assertTrue(buy(12).startsWith("购买<<"));
            hero.area = 1;
            assertEquals("背包等级提升！", buy(15));
            assertEquals(2, hero.area);
        } finally {
            SmsSender.answer = 2;
        }
        // Record 3: the 38 counts, then the nine flags in sendPayment's order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(gameIns.saveStore.readRecord(3)));
        in.skip(38 * 4);
        boolean[] flags = new boolean[9];
        for (int i = 0; i < 9; i++) {
            flags[i] = in.readBoolean();
        }
        assertEquals(-1, in.read());
        assertTrue(flags[6] && flags[8]);
        // What the start reads back.
        stage.revivePurchased = false;
        stage.autoHeal = false;
        stage.itemCounts[15] = 0;
        stage.loadPurchases();
        assertTrue(stage.revivePurchased);
        assertTrue(stage.autoHeal);
        assertFalse(stage.fullVersion || stage.expBoost);
        assertEquals(2, stage.itemCounts[15]);
        assertEquals(2, stage.itemCounts[19 + 15]);
    }
}
