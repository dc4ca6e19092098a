package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Harness;
import J2ME.Sprite;
import app.game.Burst;
import app.game.GameState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

/**
 * Plays the combat scene as a user would: keys through the scene, a walk that jumps walls and
 * gaps, a fight that walks up to the nearest enemy and swings, and the story boxes paged with 5.
 */
final class CombatDriver {
    static GameScreen scene() {
        return gameIns.gameScreen;
    }

    static GameState hero() {
        return gameIns.uiHelper.player;
    }

    static int x() {
        return hero().cameraX + hero().screenX;
    }

    /**
     * Enters a level as the map does after the hub gave the task (kill goals as the hub sets
     * them), with the mall's two unlock rows bought.
     */
    static void enter(int step, int task, int goal, int mapIndex) throws Exception {
        Harness.loaded();
        Stage s = gameIns.uiHelper;
        s.reset();
        s.fullVersion = true;
        s.allLevelsOpen = true;
        s.currentStep = step;
        if (task >= 0) {
            hero().acceptTask(task);
        }
        s.taskProgress = 0;
        s.taskGoal = goal;
        gameIns.showScreen(8);
        gameIns.showScreen(9);
        scene().mode = 2;
        scene().mapIndex = mapIndex;
        scene().section = 0;
        Harness.frames(2);
    }

    static void press(int key) throws Exception {
        Harness.scene().onKey(key);
    }

    static boolean inLevel() throws Exception {
        return Harness.scene() instanceof GameScreen;
    }

    /** Pages every story box that opens within 40 frames. */
    static void talk() throws Exception {
        for (int i = 0; i < 40 && !gameIns.uiHelper.dialogActive; i++) {
            Harness.frame();
        }
        for (int i = 0; i < 400 && gameIns.uiHelper.dialogActive; i++) {
            Harness.frames(3);
            Harness.key(-5);
        }
        Harness.frames(12);
    }

    /** Jumps when stuck at a wall or at the edge of a gap. */
    private static void hop(int dir, int last) throws Exception {
        if (x() == last || (hero().sprite.getY() == 281 && scene().sampleCells(x() + 40 * dir, 281)[2] == 0)) {
            press(-1);
        }
    }

    static void walkTo(int to) throws Exception {
        int dir = x() < to ? 1 : -1;
        press(dir > 0 ? -4 : -3);
        int last = -1;
        for (int i = 0; i < 400 && (x() - to) * dir < 0 && !gameIns.uiHelper.dialogActive && inLevel(); i++) {
            hop(dir, last);
            last = x();
            press(dir > 0 ? -4 : -3);
            Harness.frame();
        }
        Harness.key(1000);
    }

    static Vector actors() throws Exception {
        Field f = GameScreen.class.getDeclaredField("actors");
        f.setAccessible(true);
        return (Vector) f.get(scene());
    }

    /**
     * Gives the scene and each actor of the level that rolls one Random that always rolls the
     * same, so that a fight (damage, the enemies' moves) takes the same path on every run.
     */
    static void fixRolls(final int roll) throws Exception {
        Random fixed = new Random() {
            public int nextInt() {
                return roll;
            }
        };
        Vector rollers = (Vector) actors().clone();
        rollers.addElement(scene());
        for (int i = 0; i < rollers.size(); i++) {
            Object o = rollers.elementAt(i);
            try {
                Field f = o.getClass().getDeclaredField("random");
                f.setAccessible(true);
                f.set(o, fixed);
            } catch (NoSuchFieldException e) {
                // this actor rolls nothing
            }
        }
    }

    static boolean present(int i) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("present", new Class[] {int.class});
        m.setAccessible(true);
        return ((Boolean) m.invoke(scene(), new Object[] {new Integer(i)})).booleanValue();
    }

    /** The first actor of a class that is in the level at this story step, else the first. */
    static Sprite first(Class type) throws Exception {
        Vector v = actors();
        Sprite any = null;
        for (int i = v.size() - 1; i >= 0; i--) {
            if (type.isInstance(v.elementAt(i))) {
                any = (Sprite) v.elementAt(i);
            }
        }
        for (int i = 0; i < v.size(); i++) {
            if (type.isInstance(v.elementAt(i)) && present(i)) {
                return (Sprite) v.elementAt(i);
            }
        }
        return any;
    }

    /**
     * Walks up to the nearest standing enemy and swings, for n turns or until a story box opens;
     * the hero is healed by test code so that a long fight ends.
     */
    static void fight(int n) throws Exception {
        int last = -1;
        for (int i = 0; i < n && !gameIns.uiHelper.dialogActive && inLevel(); i++) {
            int best = 99999;
            Vector v = actors();
            for (int k = 0; k < v.size(); k++) {
                Sprite a = (Sprite) v.elementAt(k);
                if (present(k) && a.health > 0 && !(a instanceof Burst) && Math.abs(a.posX - x()) < Math.abs(best - x())) {
                    best = a.posX;
                }
            }
            if (best == 99999) {
                Harness.frame();
            } else if (Math.abs(best - x()) > 40) {
                int dir = best > x() ? 1 : -1;
                press(dir > 0 ? -4 : -3);
                hop(dir, last);
                last = x();
                Harness.frames(2);
                press(1000);
            } else {
                if ((best > x()) != (hero().facing == 3)) {
                    press(best > x() ? -4 : -3);
                    press(1000);
                }
                Harness.key(-5);
                Harness.frames(3);
            }
            if (hero().health < hero().maxHealth / 2) {
                hero().health = hero().maxHealth;
            }
        }
    }

    /**
     * Plays on, paging story boxes and messages, fighting what is near and walking right
     * otherwise, until the scene changes, the story reaches step until with no box open, or max
     * turns pass. Returns the story steps seen.
     */
    static String play(int max, int until) throws Exception {
        StringBuffer seen = new StringBuffer();
        int step = -1;
        for (int i = 0; i < max && (inLevel() || Harness.scene() instanceof ShopScreen); i++) {
            Stage s = gameIns.uiHelper;
            if (s.currentStep != step) {
                step = s.currentStep;
                seen.append(step).append(' ');
            }
            if (s.currentStep >= until && !s.dialogActive) {
                break;
            }
            if (!inLevel()) {
                // An offer the story opens (row 5 at the bomb): back twice returns here.
                Harness.key(-7);
                Harness.key(-7);
                Harness.frame();
            } else if (s.keepTip) {
                Harness.key(-5);
                Harness.frame();
            } else if (s.dialogActive) {
                talk();
            } else {
                boolean near = false;
                Vector v = actors();
                for (int k = 0; k < v.size(); k++) {
                    Sprite a = (Sprite) v.elementAt(k);
                    near |= present(k) && a.health > 0 && !(a instanceof Burst) && Math.abs(a.posX - x()) < 600;
                }
                if (near) {
                    fight(30);
                } else {
                    walkTo(x() + 60);
                }
            }
        }
        return seen.toString().trim();
    }
}
