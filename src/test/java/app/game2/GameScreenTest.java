package app.game2;

import static app.game2.CombatDriver.*;
import static app.game2.MainController.gameIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;
import app.game.Caption;
import app.game.Enemy;
import app.game.Item;

import java.util.Arrays;

import org.junit.Test;

/**
 * The combat scene's jobs, entered as the program enters it: new game from the menu, a node of
 * the map, or MapScene's fields set just after showScreen(9).
 */
public class GameScreenTest {

    /** Opens the management menu and chooses an entry (left/right then up/down, as the keys go). */
    private static void menu(int entry) throws Exception {
        Harness.key(-7);
        Harness.frames(8);
        for (int i = 0; i < 8 && gameIns.uiHelper.quickMenuEntry != entry; i++) {
            Harness.key(gameIns.uiHelper.quickMenuEntry % 2 != entry % 2 ? -4 : -2);
            Harness.frames(8);
        }
        Harness.key(-5);
        Harness.frames(3);
    }

    private static void closeMenu() throws Exception {
        Harness.key(-7);
        Harness.frames(10);
        Harness.key(-7);
        Harness.frames(10);
    }

    private static void pay(int key) throws Exception {
        Harness.key(key);
        ShopScreenTest.awaitPayment();
        Harness.frame();
    }

    /** New game chosen from the main menu. */
    private static void newGame() throws Exception {
        gameIns.showScreen(3);
        Harness.frames(8);
        while (gameIns.menuScreen.selectedIndex != 0) {
            Harness.key(-2);
        }
        Harness.key(-5);
        Harness.frames(10);
    }

    @Test
    public void newGamePlaysThePrologueToTheHub() throws Exception {
        Harness.loaded();
        newGame();
        assertTrue(inLevel());
        // With rolls of 8 or 9 the combo kills the lesson's enemy and the weapon lesson goes
        // otherwise: the rolls are fixed so that every run takes the same path.
        fixRolls(3);
        Stage s = gameIns.uiHelper;
        assertEquals(0, s.currentStep);
        assertTrue(s.dialogActive);
        assertEquals(13, ((Caption) hero().activeTasks.elementAt(0)).id);
        assertEquals(1600, Stage.levelWidth);
        talk();
        talk();
        assertEquals(10, s.currentStep);
        // Row 10 stands at the switch; closing it starts the switch lesson, where 5 opens the door.
        walkTo(600);
        talk();
        assertEquals(3, scene().mode);
        walkTo(760);
        assertTrue(x() < 640);
        walkTo(560);
        Harness.key(-5);
        assertTrue(scene().targets[0].hit);
        walkTo(760);
        talk();
        assertEquals(18, s.currentStep);
        assertEquals(0, scene().mode);
        // The skill lesson: equip skill 0 in slot 7 from the menu, then use it.
        menu(4);
        talk();
        Harness.key(-5);
        Harness.key(-5);
        assertEquals(10, s.skillSlots[0]);
        closeMenu();
        talk();
        assertEquals(20, s.currentStep);
        assertTrue(scene().messages[scene().hint].indexOf("7") >= 0);
        int energy = hero().energy;
        Harness.key(55);
        assertEquals(energy - 20, hero().energy);
        talk();
        assertEquals(4, scene().mode);
        // The fight lesson stops at half health for the weapon, which the hero fires held still.
        fight(600);
        talk();
        assertEquals(5, scene().mode);
        assertFalse(scene().controllable);
        int ammo = hero().ammo;
        press(48);
        for (int i = 0; i < 200 && !s.dialogActive; i++) {
            Harness.frame();
        }
        press(1000);
        assertTrue(hero().ammo < ammo);
        talk();
        // The item lesson: equip a potion from the bag in a quick slot.
        menu(6);
        talk();
        Harness.key(-7);
        Harness.key(-5);
        Harness.key(-2);
        Harness.key(-5);
        Harness.key(-5);
        assertTrue(s.quickSlots[0] >= 0);
        closeMenu();
        talk();
        assertEquals(33, s.currentStep);
        fight(900);
        talk();
        assertEquals(44, s.currentStep);
        assertTrue(scene().stepDone && scene().frozen);
        assertEquals(58, scene().seconds);
        walkTo(1600);
        Harness.frames(25);
        assertTrue(Harness.scene() instanceof MainScene);
        assertEquals(0, hero().activeTasks.size());
    }

    @Test
    public void wallsStopTheHeroAndItFallsWhereThereIsNoFloor() throws Exception {
        enter(96, -1, 0, 0);
        // The crate at x 300 is 40 high: walking stops against it, a jump lands on it, and
        // walking off its edge falls back to the floor.
        press(-4);
        Harness.frames(30);
        assertEquals(290, x());
        press(1000);
        press(-1);
        Harness.frames(6);
        press(-4);
        Harness.frames(3);
        press(1000);
        Harness.frames(20);
        assertEquals(241, hero().sprite.getY());
        press(-4);
        Harness.frames(5);
        press(1000);
        Harness.frames(10);
        assertTrue(x() > 360);
        assertEquals(281, hero().sprite.getY());
    }

    @Test
    public void anAttackKillsAnEnemyAndItsExpArrives() throws Exception {
        enter(96, -1, 0, 0);
        Enemy enemy = (Enemy) first(Enemy.class);
        walkTo(760);
        for (int i = 0; i < 40 && enemy.done == 0; i++) {
            fight(10);
            Harness.frames(10);
        }
        assertEquals(1, enemy.done);
        Harness.frames(2);
        assertEquals(100, hero().exp);
        assertFalse(scene().rewardReady);
    }

    @Test
    public void skillsAreFreeOnlyWithTheMallsUnlimitedSkills() throws Exception {
        enter(96, -1, 0, 0);
        Stage s = gameIns.uiHelper;
        s.skillSlots[1] = 11;
        hero().energy = 24;
        Harness.key(42);
        assertTrue(s.keepTip);
        assertEquals(24, hero().energy);
        Harness.key(-5);
        s.unlimitedSkills = true;
        Harness.key(42);
        Harness.frames(2);
        assertEquals(24, hero().energy);
        assertEquals(18, hero().sprite.getState());
    }

    @Test
    public void aQuickSlotItemHeals() throws Exception {
        enter(96, -1, 0, 0);
        Stage s = gameIns.uiHelper;
        s.setCursor(hero().addItem((Item) s.itemTable.get(new Integer(0)), 1));
        s.placeItem(0, 1);
        s.quickSlots[0] = 0;
        hero().health = 10;
        Harness.key(49);
        Harness.frames(10);
        assertTrue(hero().health >= 10 + hero().maxHealth * 30 / 100);
        assertEquals(0, hero().items.size());
    }

    @Test
    public void aMapNodeEntersItsLevelAndAClearedLevelReturnsToTheMap() throws Exception {
        enter(300, 2, 0, 12);
        // Side task 2 is the train patrol: the map's node 2 enters the train, and reaching its
        // end marks the task ready and goes back to the map.
        gameIns.gameScreen = null;
        gameIns.showScreen(8);
        Harness.key(-4);
        Harness.frames(40);
        Harness.key(-4);
        Harness.frames(40);
        Harness.key(-5);
        Harness.frames(2);
        assertTrue(inLevel());
        assertEquals(1, scene().mapIndex);
        assertEquals(2400, Stage.levelWidth);
        play(3000, 9999);
        assertTrue(Harness.scene() instanceof MapScene);
        assertEquals("2", hero().taskStatus.elementAt(0));
        // A kill-count task counts each kill and ends with a message once its goal is met.
        enter(300, 0, 3, 12);
        play(3000, 9999);
        assertTrue(Harness.scene() instanceof MapScene);
        assertEquals(3, gameIns.uiHelper.taskProgress);
        assertEquals("2", hero().taskStatus.elementAt(0));
    }

    @Test
    public void deathOpensTheMallOnReviveAndOnlyAPaidReviveGoesOn() throws Exception {
        enter(130, 2, 0, 1);
        // The gap between the first two cars has no floor.
        press(-4);
        Harness.frames(130);
        assertEquals(0, hero().health);
        assertTrue(Harness.scene() instanceof ShopScreen);
        assertEquals(2, gameIns.helpScreen.selectedIndex);
        SmsSender.answer = 0;
        pay(-6);
        pay(-6);
        Harness.key(-7);
        Harness.frames(3);
        SmsSender.answer = 2;
        assertTrue(inLevel());
        assertEquals(hero().maxHealth, hero().health);
        assertEquals(281, hero().sprite.getY());
        // Unpaid, the mall saves and shows the menu.
        hero().health = 0;
        Harness.frames(52);
        pay(-6);
        Harness.key(-7);
        Harness.frames(2);
        assertTrue(Harness.scene() instanceof MenuScreen);
        assertFalse("0".equals(new String(gameIns.saveStore.readRecord(2))));
    }

    @Test
    public void deathInThePrologueKeepsTheLastSaveForContinue() throws Exception {
        Harness.loaded();
        Stage s = gameIns.uiHelper;
        s.reset();
        s.currentStep = 100;
        s.save();
        byte[] saved = gameIns.saveStore.readRecord(2);
        // The hero falls in the prologue and the mall is left unpaid.
        newGame();
        talk();
        hero().health = 0;
        Harness.frames(52);
        assertEquals(2, gameIns.helpScreen.selectedIndex);
        pay(-6);
        Harness.key(-7);
        Harness.frames(8);
        assertTrue(Harness.scene() instanceof MenuScreen);
        assertTrue(Arrays.equals(saved, gameIns.saveStore.readRecord(2)));
        // Continue opens the game saved at the hub.
        Harness.key(-2);
        Harness.key(-5);
        Harness.frames(8);
        assertTrue(Harness.scene() instanceof MainScene);
        assertEquals(100, s.currentStep);
    }

    @Test
    public void levelsAfterThePrologueWaitForTheMallsUnlockRows() throws Exception {
        enter(101, 14, 0, 1);
        Stage s = gameIns.uiHelper;
        s.fullVersion = false;
        s.allLevelsOpen = false;
        Harness.frame();
        assertTrue(Harness.scene() instanceof ShopScreen);
        assertEquals(0, gameIns.helpScreen.selectedIndex);
        pay(-6);
        Harness.key(-7);
        Harness.frames(2);
        assertTrue(Harness.scene() instanceof MenuScreen);
        assertFalse(s.fullVersion);
        // Paid (by test code), the level plays on from where it stopped.
        enter(101, 14, 0, 1);
        s.fullVersion = false;
        Harness.frame();
        SmsSender.answer = 0;
        pay(-6);
        pay(-6);
        Harness.key(-7);
        Harness.frames(2);
        SmsSender.answer = 2;
        assertTrue(s.fullVersion);
        assertTrue(inLevel());
        assertTrue(s.dialogActive);
        // A tier 1 level also needs row 1, which ShopScreen ties to floorLevel 1.
        enter(195, 17, 0, 4);
        s.allLevelsOpen = false;
        Harness.frame();
        assertEquals(1, s.floorLevel);
        assertEquals(1, gameIns.helpScreen.selectedIndex);
        pay(-6);
        Harness.key(-7);
        Harness.frames(2);
        assertTrue(Harness.scene() instanceof MenuScreen);
    }
}
