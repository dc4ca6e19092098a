package app.game2;

import static app.game2.MainController.gameIns;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;
import app.game.Caption;
import app.game.GameState;

import org.junit.Test;

/**
 * The sound prompt, the main menu's entries, and continue reading back the hub's save.
 */
public class MenuScreenTest {

    // The first call runs the program's own path: logo, sound prompt, start screen, menu, until
    // its entries have slid in.
    private static void menu() throws Exception {
        if (gameIns == null) {
            Harness.start();
            Harness.frames(50);
            assertTrue(Harness.scene() instanceof HintScreen);
            Harness.key(-6);
            Harness.frames(8);
            assertTrue(Harness.scene() instanceof StartScreen);
            Harness.frames(2);
            Harness.key(-5);
            Harness.frames(28);
        } else {
            gameIns.showScreen(3);
            Harness.frames(8);
        }
        assertTrue(Harness.scene() instanceof MenuScreen);
    }

    // Moves to the entry with the down key and chooses it; the scene changes once the banner closes.
    private static void choose(int entry) throws Exception {
        while (gameIns.menuScreen.selectedIndex != entry) {
            Harness.key(-2);
        }
        Harness.key(-5);
        Harness.frames(8);
    }

    @Test
    public void soundChoiceIsSavedInRecordOne() throws Exception {
        menu();
        gameIns.showScreen(1);
        Harness.key(-7);
        Harness.frames(8);
        assertTrue(Harness.scene() instanceof StartScreen);
        assertFalse(gameIns.soundOn);
        assertEquals(0, MusicPlayer.volume);
        // A new prompt, as after a restart, starts from the saved choice.
        gameIns.soundOn = true;
        gameIns.showScreen(1);
        assertFalse(gameIns.soundOn);
        Harness.key(-6);
        Harness.frames(8);
        assertTrue(gameIns.soundOn);
        assertTrue(MusicPlayer.volume > 0);
        assertTrue(gameIns.loadSound());
    }

    @Test
    public void raisingTheVolumePlaysTheTrackAskedForWhileMuted() throws Exception {
        menu();
        MusicPlayer.volume = 60;
        gameIns.music.play(0);
        // Off at the prompt leaves track 0 loaded; the map then asks for its track.
        gameIns.showScreen(1);
        Harness.key(-7);
        Harness.frames(8);
        gameIns.music.play(2);
        gameIns.showScreen(6);
        Harness.key(-4);
        assertEquals(20, MusicPlayer.volume);
        assertEquals(2, MusicPlayer.currentTrack);
    }

    @Test
    public void eachEntryOpensItsSceneAndComesBack() throws Exception {
        Class[] scenes = {null, null, SettingsScreen.class, HelpScreen.class, AboutScreen.class, ExitScreen.class};
        // As the mall returns from the hub: no menu kept and pendingAction still 1, which the menu
        // clears so that sound and help come back to it.
        menu();
        gameIns.menuScreen = null;
        gameIns.pendingAction = 1;
        menu();
        for (int entry = 2; entry < 6; entry++) {
            choose(entry);
            assertSame(scenes[entry], Harness.scene().getClass());
            Harness.key(-7);
            Harness.frames(8);
            assertTrue(Harness.scene() instanceof MenuScreen);
        }
        menu();
        gameIns.uiHelper.currentStep = 100;
        gameIns.uiHelper.player.money = 1;
        choose(0);
        assertTrue(Harness.scene() instanceof GameScreen);
        assertEquals(0, gameIns.uiHelper.currentStep);
        assertEquals(50000, gameIns.uiHelper.player.money);
    }

    @Test
    public void aChoiceBeforeTheEntriesSlideInIsIgnoredAndTheNextOneOpens() throws Exception {
        menu();
        choose(2);
        Harness.key(-7);
        for (int i = 0; i < 30 && !(Harness.scene() instanceof MenuScreen); i++) {
            Harness.frame();
        }
        // 8 and 5 at once, before the menu's first frame.
        Harness.key(-2);
        Harness.key(-5);
        Harness.frames(8);
        assertTrue(Harness.scene() instanceof MenuScreen);
        Harness.key(-5);
        Harness.frames(8);
        assertTrue(Harness.scene() instanceof HelpScreen);
    }

    @Test
    public void continueWithoutSaveStaysWithItsMessage() throws Exception {
        menu();
        gameIns.saveStore.writeRecord(2, "0".getBytes(), 0, 1);
        gameIns.uiHelper.currentStep = 100;
        choose(1);
        assertTrue(Harness.scene() instanceof MenuScreen);
        assertTrue(gameIns.uiHelper.keepTip);
        assertEquals("没有游戏存档！", gameIns.uiHelper.message);
        assertEquals(100, gameIns.uiHelper.currentStep);
        Harness.key(-5);
        Harness.frames(8);
        assertFalse(gameIns.uiHelper.keepTip);
        assertTrue(Harness.scene() instanceof MenuScreen);
    }

    @Test
    public void gameSavedAtTheHubContinues() throws Exception {
        menu();
        Stage stage = gameIns.uiHelper;
        stage.reset();
        stage.currentStep = 100;
        GameState player = stage.player;
        player.money = 1234;
        player.level = 7;
        stage.buyItem(1, 2);
        player.addItem((app.game.Item) stage.itemTable.get(new Integer(3)), 5);
        player.acceptTask(0);
        stage.skillUnlocked[2] = 1;
        stage.skillSlots[0] = 12;
        stage.quickSlots[1] = 1;
        stage.quickKinds[1] = 1;
        gameIns.showScreen(7);
        Harness.frames(52);
        Harness.key(-5);
        Harness.frames(2);
        // The pause menu opens on entry 0, which saves through MainScene.saveGame.
        Harness.key(-7);
        Harness.frames(10);
        Harness.key(-6);
        Harness.frames(2);
        byte[] saved = gameIns.saveStore.readRecord(2);
        assertEquals("保存成功！", stage.message);
        // As the pause menu's exit does.
        stage.reset();
        menu();
        choose(1);
        assertTrue(Harness.scene() instanceof MainScene);
        stage = gameIns.uiHelper;
        player = stage.player;
        assertEquals(100, stage.currentStep);
        assertEquals(1234, player.money);
        assertEquals(7, player.level);
        assertSame(stage.itemTable.get(new Integer(1)), player.items.elementAt(0));
        assertEquals("2", player.counts.elementAt(0));
        assertEquals("0", player.itemSlots.elementAt(0));
        assertSame(stage.itemTable.get(new Integer(3)), player.storedItems.elementAt(0));
        assertEquals("5", player.storedCounts.elementAt(0));
        assertTrue(player.activeTasks.elementAt(0) instanceof Caption);
        assertEquals(0, ((Caption) player.activeTasks.elementAt(0)).id);
        assertEquals("1", player.taskStatus.elementAt(0));
        assertArrayEquals(new int[]{1, 1, 1, 0, 0}, stage.skillUnlocked);
        assertArrayEquals(new int[]{12, -1, -1}, stage.skillSlots);
        assertArrayEquals(new int[]{-1, 1}, stage.quickSlots);
        assertArrayEquals(new int[]{-1, 1}, stage.quickKinds);
        // Saved again, the game gives the same record.
        stage.save();
        assertArrayEquals(saved, gameIns.saveStore.readRecord(2));
    }
}
