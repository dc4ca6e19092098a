/*
 * Enters a level at a chosen story step, task and map, then fights one actor class there through
 * CombatDriver and checks the outcome: the exp gained, the actor's done flag, the story steps
 * play() records, and the scene the level hands over to. defeat() sets done on every other actor
 * and then loops walking, paging boxes and fighting until the target is done. Tests that need the
 * story to move on first call play() with a stop step, so that first() then finds the actor
 * present at that step.
 */
package app.game2;

import static app.game2.CombatDriver.*;
import static app.game2.MainController.gameIns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import J2ME.Harness;
import J2ME.Sprite;
import app.game.Boss;
import app.game.BossEnemy;
import app.game.Burst;
import app.game.Fighter;
import app.game.Grunt;
import app.game.Hopper;
import app.game.Minion;
import app.game.ShadowFighter;
import app.game.Shooter;
import app.game.Walker;

import org.junit.Test;

/**
 * Each actor class fought in the level its story puts it in (Enemy's fight is in GameScreenTest).
 */
public class GameScreenFightTest {

    /**
     * Fights the actor alone (test code takes the others away) until it is gone, and returns the
     * exp the hero gained.
     */
    private static int defeat(Sprite a) throws Exception {
        // actors() is read again on each pass, and every actor but the target gets done set to 1,
        // the value later asserted for the target itself.
        for (int i = 0; i < actors().size(); i++) {
            if (actors().elementAt(i) != a) {
                ((Sprite) actors().elementAt(i)).done = 1;
            }
        }
        // expToLevel is set far above any single reward before exp is read, so the difference
        // returned below is the fight's gain alone.
        hero().expToLevel = 1000000;
        int exp = hero().exp;
        // Stops 60 to the left of the target, so fight() covers the last 20 up to its 40 reach and
        // turns to face it.
        walkTo(a.posX - 60);
        // At most 60 rounds of ten fight turns plus five frames each; the loop also ends if the
        // scene stops being the level.
        for (int i = 0; i < 60 && a.done == 0 && inLevel(); i++) {
            if (gameIns.uiHelper.dialogActive) {
                talk();
            }
            fight(10);
            Harness.frames(5);
        }
        assertEquals(1, a.done);
        // Two more frames pass before exp is read, as in the plain enemy test.
        Harness.frames(2);
        return hero().exp - exp;
    }

    @Test
    public void walker() throws Exception {
        // Story step 96, no task (-1), kill goal 0, map 0.
        enter(96, -1, 0, 0);
        assertEquals(200, defeat(first(Walker.class)));
    }

    @Test
    public void hopper() throws Exception {
        enter(130, 2, 0, 1);
        assertEquals(300, defeat(first(Hopper.class)));
    }

    @Test
    public void bossEnemy() throws Exception {
        enter(170, 3, 0, 2);
        assertEquals(150, defeat(first(BossEnemy.class)));
    }

    @Test
    public void grunt() throws Exception {
        enter(210, 17, 0, 4);
        // Only the Grunt's done flag is checked; its exp is not asserted.
        defeat(first(Grunt.class));
    }

    @Test
    public void burstGoesOffUnderTheHero() throws Exception {
        enter(130, 2, 0, 1);
        // The bomb is looked up before the fight; afterwards cameraX plus screenX gives x() = posX
        // - 120 + 120, the bomb's own x.
        Burst bomb = (Burst) first(Burst.class);
        defeat(first(app.game.Enemy.class));
        hero().cameraX = bomb.posX - 120;
        hero().screenX = 120;
        Harness.frames(80);
        assertEquals(1, bomb.done);
        assertTrue(hero().health < hero().maxHealth);
    }

    @Test
    public void shooterLaluf() throws Exception {
        enter(145, 15, 0, 2);
        // play() stops at the first step of 160 or more with no box open; the string lists each
        // step seen, in order.
        assertEquals("145 147 159 164", play(3000, 160));
        Shooter laluf = (Shooter) first(Shooter.class);
        Boss belgrave = (Boss) first(Boss.class);
        talk();
        // Row 163 sends 贝尔格雷夫 away and shows the level's hint; then the boss music plays.
        assertEquals(2, belgrave.phase);
        assertTrue(scene().goalHintDue && scene().hintVisible);
        Harness.frames(10);
        assertEquals(1, belgrave.done);
        assertEquals(5, MusicPlayer.requestedTrack);
        // Laluf is fought only after the boss is done; play(2000, 9999) then runs until the scene
        // changes.
        assertEquals(1200, defeat(laluf));
        play(2000, 9999);
        assertTrue(Harness.scene() instanceof MainScene);
    }

    @Test
    public void shadowFighterOnTheTrain() throws Exception {
        enter(106, 14, 0, 1);
        assertEquals("106 108 109 114", play(4000, 114));
        ShadowFighter difu = (ShadowFighter) first(ShadowFighter.class);
        // Down once, it rises enraged at row 114 with full health, then leaves at row 122.
        assertEquals("114 116", play(4000, 116));
        assertTrue(difu.health > difu.maxHealth / 2);
        assertEquals("116 123 124", play(4000, 124));
        assertEquals(1, difu.done);
        assertTrue(gameIns.uiHelper.canEquip);
        // The bomb is defused with the tool from the bag.
        Harness.key(-7);
        Harness.frames(8);
        // Walks the quick menu to entry 6: from an odd entry the key is -4, from an even one -2,
        // at most eight moves.
        for (int i = 0; i < 8 && gameIns.uiHelper.quickMenuEntry != 6; i++) {
            Harness.key(gameIns.uiHelper.quickMenuEntry % 2 != 0 ? -4 : -2);
            Harness.frames(8);
        }
        Harness.key(-5);
        Harness.frames(8);
        Harness.key(-5);
        Harness.key(-5);
        Harness.key(-7);
        Harness.frames(10);
        Harness.key(-7);
        Harness.frames(10);
        assertTrue(gameIns.uiHelper.equipped);
        assertEquals("124 127", play(2000, 9999));
        assertTrue(Harness.scene() instanceof MainScene);
        assertEquals("2", hero().taskStatus.elementAt(0));
        // A scripted walk to where it already stands is over at once.
        assertFalse(difu.moveTo(difu.posX, 3));
    }

    @Test
    public void fighterInTheWarehouse() throws Exception {
        enter(195, 17, 0, 4);
        assertEquals("195 197 205", play(4000, 205));
        Fighter difu = (Fighter) first(Fighter.class);
        assertTrue(scene().targets[0].hit);
        assertTrue(difu.active);
        defeat(difu);
        assertTrue(scene().stageCleared);
        play(2000, 9999);
        assertTrue(Harness.scene() instanceof MainScene);
    }

    @Test
    public void minionIsTheBrainToDestroyInTenMinutes() throws Exception {
        enter(230, 18, 0, 5);
        talk();
        assertTrue(scene().frozen);
        // After the opening box the level is frozen and its minute count reads 9.
        assertEquals(9, scene().minutes);
        Minion brain = (Minion) first(Minion.class);
        assertEquals("233 234", play(4000, 234));
        assertEquals(1500, defeat(brain));
        assertEquals("234 237", play(2000, 9999));
        assertTrue(Harness.scene() instanceof MainScene);
        // Out of time, the hero falls.
        enter(233, 18, 0, 5);
        // With frozen set and frame forced to 2, three frames take the hero's health to 0.
        scene().frozen = true;
        scene().frame = 2;
        Harness.frames(3);
        assertEquals(0, hero().health);
    }

    @Test
    public void bossAtTheSpaceStation() throws Exception {
        enter(276, 20, 0, 7);
        // Row 278 ends the first section; the core is section 1.
        assertEquals("276 279 285", play(4000, 279));
        // Section 1 is 480 wide, against 1600 for the prologue level.
        assertEquals(1, scene().section);
        assertEquals(480, Stage.levelWidth);
        talk();
        Boss mutant = (Boss) first(Boss.class);
        assertTrue(mutant.active);
        assertFalse(mutant.phase == 0);
        assertEquals(1500, defeat(mutant));
        assertEquals("285 287", play(2000, 9999));
        assertTrue(Harness.scene() instanceof MainScene);
    }
}
