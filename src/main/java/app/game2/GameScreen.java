package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.Scene;
import J2ME.Sprite;
import app.game.Boss;
import app.game.BossEnemy;
import app.game.Burst;
import app.game.Caption;
import app.game.Enemy;
import app.game.Fighter;
import app.game.GameState;
import app.game.Grunt;
import app.game.Hopper;
import app.game.Item;
import app.game.Minion;
import app.game.ShadowFighter;
import app.game.Shooter;
import app.game.Walker;
import gfx.Animation;
import util.StringUtil;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 9: the side-scrolling combat level. The level is read at the first update from mode,
 * mapIndex and section, which MapScene sets just after showScreen(9); new game leaves them 0 with
 * story step 0, which is the prologue. The file is /level/level[mapIndex]_[section].txt, plain
 * text, one directive per line, fields split by single spaces, '#' lines ignored:
 * <pre>
 * width W                 level width in pixels (Stage.levelWidth, the actors clamp to it)
 * background PATH         image tiled behind the level
 * music N                 track played in the level (boss fights play 5)
 * tier T                  1 puts the level behind mall row 1 (Stage.floorLevel)
 * exit X                  the designated point: reaching world x X ends a level whose story is over
 * end R                   the level's story ends once row R has closed (back to the hub)
 * next S                  ended goes on to section S of the same mapIndex
 * hint H                  messages[H] is shown when the story sets goalHintDue
 * block X Y W H           a solid box: its top is floor, its sides are walls (sampleCells)
 * target X Y SPRITE SHOW UNTIL BLOCK
 *                         a prop the story hits (targets[]); block BLOCK (-1 none) is shut while
 *                         the prop is there and not yet hit
 * portal X Y ON COUNT CLASS SPRITE [CLASS SPRITE ...]
 *                         a gate that, while enabled, releases the listed actors in turn; COUNT
 *                         of them, or with 0 as long as a kill-count task is running
 * actor CLASS X Y SHOW WAKE UNTIL SPRITE
 *                         an actor of that app.game class standing at X, Y (feet); it is there
 *                         while SHOW &lt;= story step &lt;= UNTIL and fights from step WAKE on
 * story ROW TRIGGER [ARG] opens story row ROW when the step is ROW and the trigger holds: start,
 *                         at X (the hero reaches x X), wait N (N frames after the last box),
 *                         clear (no enemy left), dead I or low I (actor I, counted from 0 in
 *                         file order, is gone after its death or down to half health), event (a point in the code)
 * </pre>
 * The hero is Stage.player; its world x is cameraX (the camera) plus screenX (its screen x).
 */
public final class GameScreen implements Scene {
    /**
     * Set by an actor while its hit on the hero lands; hitEffect picks the hit effect drawn on the
     * hero and hitSide the side the hit came from (1 right of the hero).
     */
    public static boolean heroHit;
    public static int hitEffect;
    public static int hitSide;
    /**
     * Added to the hero's idle action; the combat stance is action 11, the hub's is 0.
     */
    public static int animOffset;

    /**
     * A dead enemy asks for an exp pop-up of rewardAmount.
     */
    public boolean rewardReady;
    public int rewardAmount;
    /**
     * Set by Fighter's death: the level ends when clearCountdown runs out.
     */
    public boolean stageCleared;
    public int clearCountdown;
    /**
     * The level's countdown runs while this is set (minutes, seconds, and frame the frames
     * left in the second); at step 21 it also holds the enemies' animation.
     */
    public boolean frozen;
    /**
     * The shadow fighter's wave.
     */
    public Animation wave;
    /**
     * Play phase: 0 the prologue waits on a menu lesson, 2 play, 3 the switch lesson, 4 the fight
     * lesson, 5 the weapon lesson, 15 leaving. Enemies act only in 2, 4 and 5.
     */
    public int mode;
    public int mapIndex;
    public int section;
    /**
     * The hero may walk; the weapon lesson clears it.
     */
    public boolean controllable = true;
    /**
     * stepDone: the level's goal is met; scripted: the story sends the hero home; ended: this
     * section is over.
     */
    public boolean stepDone;
    public boolean scripted;
    public boolean ended;
    public int minutes;
    public int seconds;
    public int frame;
    public Boss boss;
    public Target[] targets;
    public Portal portal = new Portal();
    /**
     * Guide box of the lessons: messages[hint] is shown while hintVisible; goalHintDue asks for the
     * level's own hint.
     */
    public int hint;
    public boolean hintVisible;
    public boolean goalHintDue;
    public String[] messages = {
        "按右软键打开管理菜单，选择“技能装备”。",
        "按5键开动开关。",
        "选择一个技能，装备到快捷栏中。",
        "按右软键返回游戏。",
        "请按下已装备的技能快捷键。",
        "4，6键左右移动，2键跳跃，5键攻击，连续按5键为连续攻击。",
        "走到开关处。",
        "按住0键使用武器！",
        "按右软键打开管理菜单，选择“背包”。",
        "请选择道具，再选择“装备”。",
        "按1，3键使用快捷栏中的道具。",
        "击倒所有恐怖份子！",
        "请在规定时间内到达指定地点！",
        "武器已装备，按住0键可以使用武器。",
        "打开背包，使用拆弹工具拆除炸弹！",
        "击倒拉鲁夫！"
    };

    public static final class Target {
        public boolean hit;
        public int state;
        int x, y, show, until, block;
        Animation sprite;
    }

    public static final class Portal {
        public boolean enabled;
        public boolean visible;
    }

    private boolean loaded;
    private boolean prologue;
    private int[][] blocks;
    private boolean[] blockOpen;
    private int[] cells = new int[3];
    private Image background;
    private int music = 3, playing = -1, exitX, endRow = -1, nextSection = -1, goalHint = -1, tier;
    private Vector actors;
    private Vector actorSteps;
    private int[][] story;
    private int portalX, portalY, portalCount, portalSpawned, portalTimer, portalNext;
    private String[] portalClasses;
    private Animation portalSprite;
    private Animation explosion, shot, warning, skillEffect;
    private int warnX, warnY, shake;
    private Random random = new Random();

    private int heroY, vy, safeCamera, safeX;
    private boolean onGround = true;
    private int attackTimer, combo;
    private boolean comboQueued;
    private int skillTimer, skill;
    private boolean usedSkill;
    private boolean firing;
    private int fireTimer, shootTimer, hurtTimer, reviveTimer, lastHealth;
    private boolean dead;
    private int deathTimer;
    private boolean killGoal, killDone, leaving, wasDialog, goalShown;
    private int quiet, endScene = -1, endTimer, endAfterTip = -1;
    private Vector hintLines;
    private String hintText;

    // management menu: 0 playing, 3 the menu, 6 bag, 13 status, 14 task, 15 skills
    private int menuMode;
    private boolean panelOpen;
    private int pendingPanel = -1;
    private int panelSlide;

    /**
     * Reads the level named by mapIndex and section and puts the hero at its start.
     */
    private void load() {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        prologue = mapIndex == 0 && s.currentStep < 44;
        // Node 1 of the map sets no mode, so the factory is played as a plain level.
        if (mapIndex == 0 && !prologue && mode == 0) {
            mode = 2;
        }
        Vector blockList = new Vector();
        Vector targetList = new Vector();
        Vector storyList = new Vector();
        actors = new Vector();
        actorSteps = new Vector();
        boss = null;
        endRow = -1;
        nextSection = -1;
        goalHint = -1;
        portalClasses = null;
        portal = new Portal();
        String[] lines = StringUtil.split(StringUtil.readText("/level/level" + mapIndex + "_" + section + ".txt"), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = StringUtil.split(line, " ");
            String key = f[0];
            if (key.equals("width")) {
                Stage.levelWidth = Integer.parseInt(f[1]);
            } else if (key.equals("background")) {
                try {
                    background = Image.createImage(f[1]);
                } catch (Exception e) {
                    background = null;
                }
            } else if (key.equals("music")) {
                music = Integer.parseInt(f[1]);
            } else if (key.equals("tier")) {
                tier = Integer.parseInt(f[1]);
            } else if (key.equals("exit")) {
                exitX = Integer.parseInt(f[1]);
            } else if (key.equals("end")) {
                endRow = Integer.parseInt(f[1]);
            } else if (key.equals("next")) {
                nextSection = Integer.parseInt(f[1]);
            } else if (key.equals("hint")) {
                goalHint = Integer.parseInt(f[1]);
            } else if (key.equals("block")) {
                blockList.addElement(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])});
            } else if (key.equals("target")) {
                Target t = new Target();
                t.x = Integer.parseInt(f[1]);
                t.y = Integer.parseInt(f[2]);
                t.sprite = new Animation(f[3] + ".sprite", f[3] + ".png");
                t.sprite.setLoop(true);
                t.show = Integer.parseInt(f[4]);
                t.until = Integer.parseInt(f[5]);
                t.block = Integer.parseInt(f[6]);
                targetList.addElement(t);
            } else if (key.equals("portal")) {
                portalX = Integer.parseInt(f[1]);
                portalY = Integer.parseInt(f[2]);
                portal.enabled = f[3].equals("1");
                portal.visible = portal.enabled;
                portalCount = Integer.parseInt(f[4]);
                portalClasses = new String[f.length - 5];
                for (int j = 5; j < f.length; j++) {
                    portalClasses[j - 5] = f[j];
                }
                portalSprite = new Animation("/sprite/chuansongmen.sprite", "/sprite/chuansongmen.png");
                portalSprite.setLoop(true);
            } else if (key.equals("actor")) {
                addActor(f[1], f[7], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]));
            } else if (key.equals("story")) {
                String[] kinds = {"start", "at", "wait", "clear", "dead", "low", "event"};
                int kind = 0;
                for (int j = 0; j < kinds.length; j++) {
                    if (kinds[j].equals(f[2])) {
                        kind = j;
                    }
                }
                storyList.addElement(new int[]{Integer.parseInt(f[1]), kind, f.length > 3 ? Integer.parseInt(f[3]) : 0});
            }
        }
        blocks = new int[blockList.size()][];
        blockList.copyInto(blocks);
        blockOpen = new boolean[blocks.length];
        story = new int[storyList.size()][];
        storyList.copyInto(story);
        targets = new Target[targetList.size()];
        targetList.copyInto(targets);
        portalSpawned = 0;
        portalTimer = 0;
        s.floorLevel = tier;
        s.showBars = true;

        // The hero starts on the left, facing right, in the combat stance.
        animOffset = 11;
        hitSide = 0;
        p.cameraX = 0;
        p.cameraY = 0;
        p.screenX = 60;
        p.screenY = 281;
        heroY = 281;
        vy = 0;
        onGround = true;
        safeCamera = 0;
        safeX = 60;
        p.onAction(3);
        p.onAction(5);
        p.sprite.setPosition(p.screenX, heroY);
        lastHealth = p.health;
        if (prologue && s.currentStep == 0) {
            // The prologue is the first task, and its lessons need two potions in the bag.
            if (p.activeTasks.size() == 0) {
                p.acceptTask(13);
            }
            s.buyItem(0, 3);
            s.buyItem(2, 2);
            s.keepTip = false;
        }
        // A kill-count task is running when its counter is still short of the goal.
        killGoal = p.activeTasks.size() > 0 && s.taskProgress < s.taskGoal;
        killDone = false;
        loaded = true;
        doors();
        position();
        for (int i = 0; i < actors.size(); i++) {
            actor(i).drawAt(0, 0);
        }
    }

    /**
     * Builds one actor with the effect animations its class draws and keeps its story steps.
     */
    private Sprite addActor(String type, String sprite, int x, int y, int show, int wake, int until) {
        if (explosion == null) {
            explosion = new Animation("/sprite/baozha2.sprite", "/sprite/baozha2.png");
            shot = new Animation("/sprite/zidan.sprite", "/sprite/zidan.png");
        }
        Sprite a;
        if (type.equals("Enemy")) {
            a = new Enemy();
        } else if (type.equals("Walker")) {
            a = new Walker();
        } else if (type.equals("Hopper")) {
            a = new Hopper();
        } else if (type.equals("Grunt")) {
            Grunt grunt = new Grunt();
            grunt.explosion = new Animation(explosion);
            a = grunt;
        } else if (type.equals("Shooter")) {
            Shooter shooter = new Shooter();
            shooter.explosion = new Animation(explosion);
            shooter.twinShot = new Animation(shot);
            shooter.singleShot = new Animation(shot);
            a = shooter;
        } else if (type.equals("Boss")) {
            Boss b = new Boss();
            b.shot = new Animation(shot);
            b.explosion = new Animation(explosion);
            if (boss == null) {
                boss = b;
            }
            a = b;
        } else if (type.equals("BossEnemy")) {
            BossEnemy thrower = new BossEnemy();
            thrower.explosion = new Animation(explosion);
            a = thrower;
        } else if (type.equals("Burst")) {
            Burst bomb = new Burst();
            bomb.explosion = new Animation(explosion);
            a = bomb;
        } else if (type.equals("Minion")) {
            Minion brain = new Minion();
            brain.explosion = new Animation(explosion);
            a = brain;
        } else if (type.equals("Fighter")) {
            Fighter fighter = new Fighter();
            fighter.effect = new Animation(shot);
            a = fighter;
        } else {
            a = new ShadowFighter();
            if (wave == null) {
                wave = new Animation(shot);
            }
        }
        a.animation = new Animation(sprite + ".sprite", sprite + ".png");
        a.posX = x;
        a.posY = y;
        actors.addElement(a);
        actorSteps.addElement(new int[]{show, wake, until});
        return a;
    }

    private Sprite actor(int i) {
        return (Sprite) actors.elementAt(i);
    }

    private boolean present(int i) {
        int[] st = (int[]) actorSteps.elementAt(i);
        int step = gameIns.uiHelper.currentStep;
        return actor(i).done == 0 && step >= st[0] && step <= st[2];
    }

    private boolean awake(int i) {
        return present(i) && (mode == 2 || mode == 4 || mode == 5) && gameIns.uiHelper.currentStep >= ((int[]) actorSteps.elementAt(i))[1];
    }

    private boolean hittable(int i) {
        Sprite a = actor(i);
        if (!awake(i) || a instanceof Burst) {
            return false;
        }
        // These four decide themselves whether a hit on them while dying counts; one left at 0
        // health outside its knock-down only falls once it is hit again.
        if (a.health <= 0 && !(a instanceof Enemy || a instanceof Walker || a instanceof Hopper || a instanceof ShadowFighter)) {
            return false;
        }
        if (a instanceof Boss) {
            return ((Boss) a).active && ((Boss) a).phase != 2;
        }
        if (a instanceof ShadowFighter) {
            return ((ShadowFighter) a).enabled;
        }
        return true;
    }

    /**
     * No enemy is left standing and the portal has nothing more to release.
     */
    private boolean cleared() {
        for (int i = 0; i < actors.size(); i++) {
            Sprite a = actor(i);
            if (present(i) && a.health > 0 && !(a instanceof Burst) && !(a instanceof Boss && !((Boss) a).active)) {
                return false;
            }
        }
        return !(portal.enabled && portalCount > 0 && portalSpawned < portalCount);
    }

    private ShadowFighter shadow() {
        for (int i = 0; i < actors.size(); i++) {
            if (actor(i) instanceof ShadowFighter) {
                return (ShadowFighter) actor(i);
            }
        }
        return null;
    }

    private boolean holds(int id) {
        Vector items = gameIns.uiHelper.player.items;
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the running task ready, once.
     */
    private void markReady() {
        GameState p = gameIns.uiHelper.player;
        if (p.activeTasks.size() > 0 && Integer.parseInt("" + p.taskStatus.elementAt(0)) == 1) {
            p.markTaskReady();
        }
    }

    /**
     * Cell flags at a world point: [0] and [1] a wall against moving left and right (a block
     * rising above the point's feet), [2] nonzero where the point stands on or in a block.
     */
    public int[] sampleCells(int x, int y) {
        cells[0] = 0;
        cells[1] = 0;
        cells[2] = 0;
        if (x < 0 || x >= Stage.levelWidth) {
            cells[0] = 1;
            cells[1] = 1;
        }
        if (blocks == null) {
            return cells;
        }
        for (int i = 0; i < blocks.length; i++) {
            int[] b = blocks[i];
            if (!blockOpen[i] && x >= b[0] && x < b[0] + b[2]) {
                if (y >= b[1] && y < b[1] + b[3]) {
                    cells[2] = 1;
                }
                if (y > b[1] && y - 50 < b[1] + b[3]) {
                    cells[0] = 1;
                    cells[1] = 1;
                }
            }
        }
        return cells;
    }

    /**
     * Called while the shadow fighter drops in: the screen keeps shaking until it lands.
     */
    public void shakeScreen() {
        shake = 8;
    }

    /**
     * Flashes the warning effect at a screen point, where a wave or dash starts.
     */
    public void showWarning(int x, int y) {
        if (warning == null) {
            warning = new Animation(gameIns.uiHelper.effects[4]);
        }
        warning.setFrame(0);
        warnX = x;
        warnY = y;
    }

    /**
     * A grab carries the hero dx pixels toward dir (2 left, 3 right) and lifts it by dy; the
     * view follows.
     */
    public void carryHero(int dir, int dx, int dy) {
        moveHero(dir == 2 ? -dx : dx);
        if (dy > 0) {
            heroY -= dy;
            onGround = false;
            if (vy < 0) {
                vy = 0;
            }
        }
        position();
    }

    /**
     * Opens the mall on a row; it comes back here (pendingAction 2).
     */
    public void openShop(int row) {
        gameIns.pendingAction = 2;
        gameIns.showScreen(12);
        gameIns.helpScreen.selectedIndex = row;
        gameIns.helpScreen.confirmState = 1;
        if (row >= 3) {
            gameIns.helpScreen.cursorRow = row - 3;
        }
    }

    /**
     * The trial limit: every level after the prologue needs mall row 0, and one of tier 1 also
     * row 1. Unpaid, the mall saves and goes to the menu; paid, play goes on here.
     */
    private boolean gate() {
        Stage s = gameIns.uiHelper;
        if (prologue) {
            return false;
        }
        if (!s.fullVersion) {
            openShop(0);
            return true;
        }
        s.floorLevel = tier;
        if (tier == 1 && !s.allLevelsOpen) {
            openShop(1);
            return true;
        }
        return false;
    }

    private void end(int scene) {
        if (endScene < 0) {
            endScene = scene;
            endTimer = 20;
        }
    }

    public void update() {
        if (!loaded) {
            load();
        }
        if (gate()) {
            return;
        }
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        int track = music;
        for (int i = 0; i < actors.size(); i++) {
            Sprite a = actor(i);
            if (present(i) && a.health > 0 && ((a instanceof Shooter && ((Shooter) a).visible) || (a instanceof Boss && ((Boss) a).active && ((Boss) a).phase != 2)
                    || (a instanceof Fighter && ((Fighter) a).active) || (a instanceof ShadowFighter && awake(i)))) {
                track = 5;
            }
        }
        if (track != playing) {
            playing = track;
            gameIns.music.play(track);
        }
        if (endScene >= 0) {
            p.velocity = 0;
            if (!s.keepTip && --endTimer <= 0) {
                leave();
            }
            return;
        }
        if (s.dialogActive) {
            wasDialog = true;
            quiet = 0;
            return;
        }
        if (wasDialog) {
            wasDialog = false;
            closed(s.currentStep);
        }
        if (menuMode != 0 || s.keepTip) {
            return;
        }
        if (endAfterTip >= 0) {
            end(endAfterTip);
            return;
        }
        quiet++;
        if (scripted || mode == 15) {
            markReady();
            end(10);
            return;
        }
        if (ended) {
            ended = false;
            if (nextSection >= 0) {
                section = nextSection;
                loaded = false;
            } else {
                markReady();
                end(10);
            }
            return;
        }
        p.update();
        countdown();
        if (shake > 0) {
            shake--;
        }
        if (p.health < lastHealth) {
            hurtTimer = 6;
        }
        lastHealth = p.health;
        if (p.health <= 0) {
            dying();
            return;
        }
        if (dead) {
            // Back from the mall with the revive bought: the hero stands up where it fell.
            dead = false;
            reviveTimer = 40;
            if (heroY > 281) {
                p.cameraX = safeCamera;
                p.screenX = safeX;
                heroY = 281;
                vy = 0;
                onGround = true;
            }
            if (frozen && minutes == 0 && seconds == 0 && frame == 0) {
                seconds = 59;
            }
        }
        hero();
        fighting();
        if (rewardReady) {
            rewardReady = false;
            s.addDamageNumber(p.cameraX + p.screenX, heroY - 60, rewardAmount, 1);
        }
        if (killGoal && !killDone && s.taskProgress >= s.taskGoal) {
            killDone = true;
            markReady();
            if (!hasStory(s.currentStep)) {
                s.keepTip = true;
                s.message = "任务完成！";
                endAfterTip = 8;
            }
        }
        if (stageCleared && --clearCountdown <= 0) {
            stageCleared = false;
            markReady();
            end(endRow >= 0 ? 10 : 8);
        }
        triggers();
        // The designated point: the prologue's escape ends in the hub, a level whose story is
        // over goes back to the map.
        int x = p.cameraX + p.screenX;
        if (x >= exitX && !s.dialogActive) {
            if (prologue && stepDone) {
                end(10);
            } else if (!prologue && s.currentStep > endRow && !killGoal) {
                markReady();
                end(8);
            }
        }
    }

    private boolean hasStory(int row) {
        for (int i = 0; i < story.length; i++) {
            if (story[i][0] == row) {
                return true;
            }
        }
        return false;
    }

    private void leave() {
        Stage s = gameIns.uiHelper;
        s.unlimitedSkills = false;
        s.player.velocity = 0;
        s.player.onAction(5);
        heroHit = false;
        gameIns.music.stop();
        gameIns.showScreen(endScene);
    }

    /**
     * Counts the level's clock down; at 0:00 the hero has run out of time and falls.
     */
    private void countdown() {
        if (frozen && (minutes != 0 || seconds != 0 || frame != 0)) {
            if (--frame < 0) {
                frame = 24;
                if (--seconds < 0) {
                    seconds = 59;
                    minutes--;
                }
            }
            if (minutes == 0 && seconds == 0 && frame == 0) {
                gameIns.uiHelper.player.health = 0;
            }
        }
    }

    private void dying() {
        GameState p = gameIns.uiHelper.player;
        if (!dead) {
            dead = true;
            deathTimer = 0;
            p.velocity = 0;
            firing = false;
            attackTimer = 0;
            skillTimer = 0;
        }
        p.sprite.setAnimation(8);
        position();
        // The mall opens on row 2, revive.
        if (++deathTimer >= 50) {
            deathTimer = 0;
            openShop(2);
        }
    }

    /**
     * Reactions to a story box that has just closed, by the step it left.
     */
    private void closed(int step) {
        Stage s = gameIns.uiHelper;
        switch (step) {
        case 10:
            showHint(5);
            break;
        case 11:
            showHint(1);
            break;
        case 18:
            showHint(0);
            break;
        case 19:
            showHint(2);
            break;
        case 20:
            showHint(4);
            break;
        case 21:
            showHint(11);
            break;
        case 22:
            frozen = false;
            showHint(7);
            break;
        case 29:
            showHint(8);
            break;
        case 30:
            showHint(9);
            break;
        case 33:
            mode = 2;
            showHint(11);
            break;
        case 44:
            if (prologue && stepDone) {
                minutes = 0;
                seconds = 59;
                frame = 0;
                showHint(12);
            }
            break;
        case 116: {
            ShadowFighter sf = shadow();
            sf.health = sf.maxHealth;
            sf.mode = 0;
            sf.timer = 0;
            break;
        }
        case 123:
            leaving = true;
            hintVisible = false;
            break;
        case 124:
            s.equipped = false;
            s.canEquip = true;
            s.pending = true;
            if (!holds(5)) {
                s.buyItem(5, 1);
                s.keepTip = false;
            }
            showHint(14);
            break;
        case 285:
            boss.phase = 1;
            boss.mode = 2;
            break;
        default:
            break;
        }
        if (goalHintDue && !goalShown && goalHint >= 0) {
            goalShown = true;
            showHint(goalHint);
        }
        // The last row of all stays the current step when it closes.
        if (!prologue && endRow >= 0 && (step > endRow || step == s.strDialog.length - 1) && !ended && !scripted) {
            markReady();
            end(10);
        }
    }

    private void showHint(int h) {
        hint = h;
        hintVisible = true;
    }

    /**
     * Opens the story rows whose point has come.
     */
    private void triggers() {
        Stage s = gameIns.uiHelper;
        int step = s.currentStep;
        for (int i = 0; i < story.length; i++) {
            int[] e = story[i];
            if (e[0] != step) {
                continue;
            }
            boolean go = false;
            switch (e[1]) {
            case 0:
                go = true;
                break;
            case 1:
                go = s.player.cameraX + s.player.screenX >= e[2];
                break;
            case 2:
                go = quiet >= e[2];
                break;
            case 3:
                go = cleared();
                break;
            case 4:
                go = actor(e[2]).done != 0;
                break;
            case 5:
                go = actor(e[2]).health <= actor(e[2]).maxHealth / 2;
                break;
            default:
                go = event(step);
                break;
            }
            if (go) {
                openStory(step);
                return;
            }
        }
    }

    private boolean event(int step) {
        Stage s = gameIns.uiHelper;
        switch (step) {
        case 19:
            return s.skillSlots[0] >= 0 || s.skillSlots[1] >= 0 || s.skillSlots[2] >= 0;
        case 20:
            return usedSkill;
        case 30:
            return s.quickSlots[0] >= 0 || s.quickSlots[1] >= 0;
        case 114: {
            // The first fall: back on its feet (mode 1 after the death at step 114) it rages.
            ShadowFighter sf = shadow();
            return sf.health <= 0 && sf.mode == 1;
        }
        case 123:
            return shadow().done != 0;
        case 124:
            return s.equipped;
        case 185:
            return killDone;
        default:
            return false;
        }
    }

    private void openStory(int step) {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        switch (step) {
        case 21:
            frozen = true;
            break;
        case 22:
            controllable = true;
            hintVisible = false;
            break;
        case 30:
            showHint(10);
            break;
        case 33:
            markReady();
            hintVisible = false;
            break;
        case 124:
            if (targets.length > 0) {
                targets[0].hit = true;
                targets[0].state = 1;
            }
            s.canEquip = false;
            hintVisible = false;
            markReady();
            s.message = "炸弹已拆除！";
            break;
        default:
            break;
        }
        p.velocity = 0;
        p.onAction(5);
        firing = false;
        s.dialogActive = true;
    }

    /**
     * The hero's frame: walking with the camera, jumping and falling, the attacks, the skill,
     * the weapon and the pose.
     */
    private void hero() {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        if (reviveTimer > 0) {
            reviveTimer--;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (p.buffTimer > 0) {
            p.buffTimer--;
        }
        // The rage's attack gain ends with it.
        if (p.rageTimer > 0 && --p.rageTimer == 0) {
            p.attack = p.attack * 100 / 120;
        }
        if (p.velocity != 0 && controllable && attackTimer == 0 && skillTimer == 0) {
            moveHero(p.velocity);
        }
        int x = p.cameraX + p.screenX;
        if (onGround && sampleCells(x, heroY)[2] == 0) {
            onGround = false;
            vy = 0;
        }
        if (!onGround) {
            vy += 2;
            if (vy > 12) {
                vy = 12;
            }
            if (vy < 0) {
                heroY += vy;
            } else {
                for (int i = 0; i < vy; i++) {
                    if (sampleCells(x, heroY)[2] != 0) {
                        onGround = true;
                        vy = 0;
                        break;
                    }
                    heroY++;
                }
            }
            // Fallen where there is no floor.
            if (heroY > 360) {
                p.health = 0;
            }
        } else {
            safeCamera = p.cameraX;
            safeX = p.screenX;
        }
        if (attackTimer > 0) {
            attackTimer--;
            if (attackTimer == 4) {
                strike();
            }
            if (attackTimer == 0 && comboQueued) {
                comboQueued = false;
                combo++;
                attackTimer = 8;
            }
        }
        if (skillTimer > 0) {
            skillTimer--;
            if (skill == 2) {
                moveHero(p.facing == 2 ? -6 : 6);
            }
            if (skillTimer % 5 == 0) {
                skillStrike();
            }
        }
        if (firing) {
            fire();
        }
        if (shootTimer > 0) {
            shootTimer--;
        }
        int pose;
        if (skillTimer > 0) {
            pose = 17 + skill;
        } else if (attackTimer > 0) {
            pose = 3 + combo;
        } else if (hurtTimer > 0) {
            pose = 7;
        } else if (reviveTimer > 0) {
            pose = 10;
        } else if (!onGround) {
            pose = vy < 0 ? 2 : 3;
        } else if (shootTimer > 0) {
            pose = 9;
        } else if (p.velocity != 0 && controllable) {
            pose = 1;
        } else {
            pose = 0 + animOffset;
        }
        p.sprite.setAnimation(pose);
        position();
    }

    /**
     * Moves the hero by v pixels: its screen x up to 120, then the camera, then the screen x near
     * the level's end; a wall stops it.
     */
    private void moveHero(int v) {
        GameState p = gameIns.uiHelper.player;
        for (int steps = Math.abs(v); steps > 0; steps--) {
            int x = p.cameraX + p.screenX;
            if (v > 0) {
                if (sampleCells(x + 10, heroY)[1] != 0) {
                    break;
                }
                if (p.screenX < 120) {
                    p.screenX++;
                } else if (p.cameraX < Stage.levelWidth - 240) {
                    p.cameraX++;
                } else if (p.screenX < 220) {
                    p.screenX++;
                } else {
                    break;
                }
            } else {
                if (sampleCells(x - 10, heroY)[0] != 0) {
                    break;
                }
                if (p.screenX > 120) {
                    p.screenX--;
                } else if (p.cameraX > 0) {
                    p.cameraX--;
                } else if (p.screenX > 20) {
                    p.screenX--;
                } else {
                    break;
                }
            }
        }
    }

    private void position() {
        GameState p = gameIns.uiHelper.player;
        p.screenY = heroY;
        p.sprite.setPosition(p.screenX, heroY);
    }

    /**
     * Whether actor i stands within range in front of the hero (behind it for range < 0 is never
     * used) and at a height the hero can reach.
     */
    private boolean inFront(int i, int range) {
        GameState p = gameIns.uiHelper.player;
        Sprite a = actor(i);
        int dx = a.posX - (p.cameraX + p.screenX);
        if (p.facing == 2) {
            dx = -dx;
        }
        return dx >= -10 && dx <= range && a.posY > heroY - 80 && a.posY < heroY + 30;
    }

    /**
     * The swing of the current combo step; the third throws the enemy up.
     */
    private void strike() {
        GameState p = gameIns.uiHelper.player;
        for (int i = 0; i < actors.size(); i++) {
            if (hittable(i) && inFront(i, 60)) {
                int dmg = p.attack * 10 + Math.abs(random.nextInt() % 10);
                if (p.buffTimer > 0) {
                    dmg += dmg / 2;
                }
                if (combo == 3) {
                    hit(actor(i), dmg * 3 / 2, 1, 1, 1);
                } else {
                    hit(actor(i), dmg, 1, 0, 0);
                }
            }
        }
    }

    /**
     * Skills 0 to 4: a combo on the nearest enemy, a blow on all in front, a dash, a wave, and a
     * blow on every enemy on screen.
     */
    private void skillStrike() {
        GameState p = gameIns.uiHelper.player;
        int[] ranges = {70, 200, 80, 240, 0};
        for (int i = 0; i < actors.size(); i++) {
            if (!hittable(i)) {
                continue;
            }
            int sx = actor(i).posX - p.cameraX;
            if (skill == 4 ? sx > -20 && sx < 260 : inFront(i, ranges[skill])) {
                hit(actor(i), p.attack * (8 + 4 * skill) + Math.abs(random.nextInt() % 10), 1, skill > 0 ? 1 : 0, skill < 2 ? 1 : 2);
                if (skill == 0) {
                    break;
                }
            }
        }
    }

    /**
     * One shot of the equipped weapon every fourth frame while 0 is held, at the nearest enemy in
     * front; its power is column 0 of weaponStats.
     */
    private void fire() {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        if (p.weapon < 0 || p.ammo <= 0) {
            firing = false;
            s.keepTip = true;
            s.message = p.weapon < 0 ? "请先装备武器！" : "子弹不足！";
            return;
        }
        if (--fireTimer > 0) {
            return;
        }
        fireTimer = 4;
        shootTimer = 4;
        p.ammo--;
        int best = -1;
        int bestDx = 241;
        for (int i = 0; i < actors.size(); i++) {
            if (hittable(i) && inFront(i, 240)) {
                int dx = Math.abs(actor(i).posX - (p.cameraX + p.screenX));
                if (dx < bestDx) {
                    bestDx = dx;
                    best = i;
                }
            }
        }
        if (best >= 0) {
            hit(actor(best), p.weaponStats[p.weapon][0] * 10 + Math.abs(random.nextInt() % 10), 1, 0, 0);
        }
    }

    /**
     * A blow on an actor through its own hit method; the damage is queued in its damage field
     * and drained by its update, except for Minion, which has no update and loses it at once.
     */
    private void hit(Sprite a, int dmg, int kx, int ky, int fx) {
        if (a.health > 0) {
            gameIns.uiHelper.addDamageNumber(a.posX, a.posY - 70, dmg, 0);
        }
        if (a instanceof Minion) {
            a.health -= dmg;
            if (a.health < 0) {
                a.health = 0;
            }
            ((Minion) a).takeHit(true, fx);
            return;
        }
        a.damage += dmg;
        if (a instanceof Enemy) {
            ((Enemy) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof Walker) {
            ((Walker) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof Hopper) {
            ((Hopper) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof Grunt) {
            ((Grunt) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof BossEnemy) {
            ((BossEnemy) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof Shooter) {
            ((Shooter) a).takeHit(true, fx);
        } else if (a instanceof Boss) {
            ((Boss) a).takeHit(kx * 3, ky * 3, true, fx);
        } else if (a instanceof ShadowFighter) {
            ((ShadowFighter) a).takeHit(kx, ky, true, fx);
        } else if (a instanceof Fighter) {
            // Fighter has no hit method: state 2 is its knock-back, which drains the damage.
            Fighter f = (Fighter) a;
            f.state = 2;
            f.mode = 7;
            f.timer = 0;
            f.posY -= 3;
        }
    }

    /**
     * Ticks every actor that is awake through its own method, with the camera and the hold flag
     * (set while the hero's swing, shot or skill holds the enemies it hits), and lets the portal
     * release its next actor.
     */
    private void fighting() {
        int camX = gameIns.uiHelper.player.cameraX;
        boolean hold = attackTimer > 0 || skillTimer > 0 || shootTimer > 0;
        for (int i = 0; i < actors.size(); i++) {
            if (!present(i)) {
                continue;
            }
            Sprite a = actor(i);
            if (awake(i)) {
                if (a instanceof Enemy) {
                    ((Enemy) a).tick(camX, hold);
                } else if (a instanceof Walker) {
                    ((Walker) a).update(camX, hold);
                } else if (a instanceof Hopper) {
                    ((Hopper) a).update(camX, hold);
                } else if (a instanceof Grunt) {
                    ((Grunt) a).update(camX, 0, hold);
                } else if (a instanceof Shooter) {
                    ((Shooter) a).visible = true;
                    ((Shooter) a).update(camX, 0, hold);
                } else if (a instanceof Boss) {
                    ((Boss) a).update(camX, hold);
                } else if (a instanceof BossEnemy) {
                    ((BossEnemy) a).update(camX, 0, hold);
                } else if (a instanceof Burst) {
                    ((Burst) a).update();
                } else if (a instanceof Fighter) {
                    ((Fighter) a).visible = true;
                    ((Fighter) a).active = true;
                    ((Fighter) a).think(camX, hold);
                } else if (a instanceof ShadowFighter) {
                    ShadowFighter sf = (ShadowFighter) a;
                    // After row 122 迪夫 walks off to the right and is gone.
                    if (leaving) {
                        if (!sf.moveTo(Stage.levelWidth + 40, 3)) {
                            sf.done = 1;
                            leaving = false;
                        }
                    } else {
                        sf.think(camX, 0, hold);
                    }
                }
            }
            a.drawAt(camX, 0);
            // Fallen off the level.
            if (a.posY > 600) {
                a.done = 1;
            }
        }
        if (portal.enabled && portalClasses != null) {
            int alive = 0;
            for (int i = 0; i < actors.size(); i++) {
                if (present(i) && actor(i).health > 0 && !(actor(i) instanceof Burst)) {
                    alive++;
                }
            }
            boolean release = portalCount > 0 ? portalSpawned < portalCount : killGoal && !killDone && alive < 3;
            if (release && --portalTimer <= 0) {
                portalTimer = 50;
                int k = portalNext % (portalClasses.length / 2);
                addActor(portalClasses[2 * k], portalClasses[2 * k + 1], portalX, portalY, 0, 0, 9999);
                portalNext++;
                portalSpawned++;
            }
        }
        doors();
    }

    /**
     * A target's block stays shut while the target is there and not yet hit.
     */
    private void doors() {
        int step = gameIns.uiHelper.currentStep;
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                Target t = targets[i];
                if (t.block >= 0) {
                    blockOpen[t.block] = t.hit || step < t.show || step > t.until;
                }
            }
        }
    }

    public void draw(Graphics g) {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        int camX = p.cameraX;
        g.setClip(0, 0, 240, 320);
        if (background != null) {
            int bx = -(camX / 2) % 240;
            g.drawImage(background, bx, 0, 20);
            g.drawImage(background, bx + 240, 0, 20);
        } else {
            g.setColor(40, 40, 60);
            g.fillRect(0, 0, 240, 320);
        }
        int dy = shake > 0 ? (shake % 2) * 4 - 2 : 0;
        g.translate(0, dy);
        for (int i = 0; i < blocks.length; i++) {
            if (!blockOpen[i]) {
                int[] b = blocks[i];
                g.setColor(70, 64, 60);
                g.fillRect(b[0] - camX, b[1], b[2], b[3]);
                g.setColor(150, 140, 120);
                g.fillRect(b[0] - camX, b[1], b[2], 2);
            }
        }
        if (portal.visible && portalSprite != null) {
            portalSprite.draw(g, portalX - camX, portalY);
            portalSprite.update();
        }
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                Target t = targets[i];
                if (s.currentStep >= t.show && s.currentStep <= t.until) {
                    t.sprite.setAnimation(t.hit ? 1 : 0);
                    t.sprite.draw(g, t.x - camX, t.y);
                    t.sprite.update();
                }
            }
        }
        // The designated point, once the story leaves the way open.
        if ((prologue && stepDone) || (!prologue && s.currentStep > endRow && !killGoal)) {
            g.drawImage(s.buttonImages[8], exitX - camX, heroY - 70, 20);
        }
        for (int i = 0; i < actors.size(); i++) {
            if (present(i)) {
                actor(i).draw(g);
            }
        }
        p.sprite.draw(g);
        if (!s.dialogActive && menuMode == 0) {
            p.sprite.update();
        }
        p.drawEffect(g, p.screenX, heroY);
        if (skillTimer > 0) {
            if (skillEffect == null) {
                skillEffect = new Animation(s.effects[4]);
            }
            skillEffect.draw(g, p.screenX, heroY - 20);
            skillEffect.update();
        }
        if (warning != null && !warning.finished) {
            warning.draw(g, warnX, warnY);
            warning.update();
        }
        s.drawPlayerEffect(g, p.screenX, heroY, hitSide, hitEffect);
        s.drawDamageNumbers(g, camX, 0);
        g.translate(0, -dy);
        if (p.labelStep >= 0) {
            s.drawTransition(g);
        }
        s.drawStatusBars(g);
        s.drawShelf(g);
        g.drawImage(s.mallImage, 240, 320, 40);
        g.setColor(255, 255, 255);
        if (frozen && (minutes != 0 || seconds != 0 || frame != 0)) {
            g.drawString(minutes + ":" + (seconds < 10 ? "0" : "") + seconds, 120, 40, 17);
        }
        if (killGoal) {
            Stage.drawRightNumber(g, 115, 100, s.taskProgress);
            g.drawImage(Stage.icons[10], 116, 100, 20);
            Stage.drawLeftNumber(g, 123, 100, s.taskGoal);
        }
        if (hintVisible && !s.dialogActive && menuMode == 0 && hint >= 0 && hint < messages.length) {
            drawHint(g);
        }
        drawMenu(g);
        s.drawPanel(g);
        s.drawTextPanel(g);
    }

    private void drawHint(Graphics g) {
        if (hintLines == null || !messages[hint].equals(hintText)) {
            hintText = messages[hint];
            hintLines = StringUtil.wrap(hintText, Fonts.font, 200, "~");
        }
        int h = hintLines.size() * Fonts.lineHeight + 6;
        g.setColor(30, 30, 50);
        g.fillRect(12, 104, 216, h);
        g.setColor(255, 255, 0);
        g.drawRect(12, 104, 215, h - 1);
        for (int i = 0; i < hintLines.size(); i++) {
            g.drawString((String) hintLines.elementAt(i), 20, 107 + i * Fonts.lineHeight, 20);
        }
    }

    /**
     * Stage's management menu and its panels, which slide like the hub's.
     */
    private void drawMenu(Graphics g) {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        switch (menuMode) {
        case 3:
            s.drawQuickMenu(g);
            if (Stage.bannerDone && !s.quickMenuOpen) {
                s.quickMenuOpen = true;
                menuMode = 0;
            }
            return;
        case 6:
            s.drawBagPanel(g, 1, panelOpen);
            break;
        case 13:
            s.drawRoleInfo(g, panelSlide, panelOpen);
            break;
        case 14:
            if (p.activeTasks.size() == 0) {
                s.drawDialog(g, 1, "0", panelSlide, panelOpen, 40, 0, 0, -1, 3);
            } else {
                s.drawDialog(g, 1, "0", panelSlide, panelOpen, 40, ((Caption) p.activeTasks.elementAt(0)).id, p.activeTasks.size(), -1, 3);
            }
            break;
        case 15:
            s.drawSkillPanel(g, panelSlide, panelOpen);
            break;
        default:
            return;
        }
        if (panelOpen) {
            if (panelSlide < 60) {
                panelSlide += 20;
            }
        } else if (panelSlide > 0) {
            panelSlide -= 20;
        }
        if (Stage.bannerDone && !panelOpen && pendingPanel >= 0) {
            menuMode = pendingPanel;
            pendingPanel = -1;
            panelOpen = true;
            s.avatarImage = null;
        }
    }

    private void openPanel(int panel) {
        gameIns.uiHelper.quickMenuSlide = 60;
        panelOpen = true;
        pendingPanel = -1;
        menuMode = panel;
    }

    public void onKey(int key) {
        if (!loaded || endScene >= 0) {
            return;
        }
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        if (s.dialogActive) {
            s.onKeyPressed(key);
            return;
        }
        if (s.keepTip) {
            if (key == -5 || key == Canvas.KEY_NUM5) {
                s.keepTip = false;
                s.textLines = null;
            }
            return;
        }
        if (menuMode != 0) {
            menuKey(key);
            return;
        }
        if (dead) {
            return;
        }
        switch (key) {
        case -7:
            p.onAction(5);
            firing = false;
            s.quickMenuOpen = true;
            menuMode = 3;
            return;
        case -6:
            p.onAction(5);
            firing = false;
            gameIns.pendingAction = 2;
            gameIns.showScreen(12);
            return;
        case -3:
        case Canvas.KEY_NUM4:
            if (controllable) {
                p.onAction(2);
            }
            return;
        case -4:
        case Canvas.KEY_NUM6:
            if (controllable) {
                p.onAction(3);
            }
            return;
        case -1:
        case Canvas.KEY_NUM2:
            if (controllable && onGround && attackTimer == 0 && skillTimer == 0) {
                onGround = false;
                vy = -16;
            }
            return;
        case -5:
        case Canvas.KEY_NUM5:
            // In the switch lesson 5 works the switch the hero stands at.
            if (mode == 3 && targets != null) {
                for (int i = 0; i < targets.length; i++) {
                    Target t = targets[i];
                    if (!t.hit && Math.abs(p.cameraX + p.screenX - t.x) < 40) {
                        t.hit = true;
                        t.state = 1;
                        hintVisible = false;
                        return;
                    }
                }
            }
            if (skillTimer > 0) {
                return;
            }
            if (attackTimer == 0) {
                combo = 1;
                attackTimer = 8;
            } else if (attackTimer <= 5 && combo < 3) {
                comboQueued = true;
            }
            return;
        case Canvas.KEY_NUM7:
            useSkill(0);
            return;
        case Canvas.KEY_STAR:
            useSkill(1);
            return;
        case Canvas.KEY_NUM9:
            useSkill(2);
            return;
        case Canvas.KEY_NUM1:
            if (s.quickSlots[0] >= 0) {
                p.useItem(s.quickSlots[0], true);
            }
            return;
        case Canvas.KEY_NUM3:
            if (s.quickSlots[1] >= 0) {
                p.useItem(s.quickSlots[1], true);
            }
            return;
        case Canvas.KEY_NUM0:
            firing = true;
            fireTimer = 0;
            return;
        case 1000:
            p.onAction(5);
            firing = false;
            return;
        default:
            return;
        }
    }

    /**
     * The skill in a shortcut slot (keys 7, * and 9), paid for with its energy cost unless the
     * mall's unlimited skills are bought.
     */
    private void useSkill(int slot) {
        Stage s = gameIns.uiHelper;
        GameState p = s.player;
        int k = s.skillSlots[slot] - 10;
        if (k < 0 || skillTimer > 0 || attackTimer > 0 || s.skillUnlocked[k] == 0) {
            return;
        }
        if (!s.unlimitedSkills) {
            if (p.energy < s.skillCosts[k]) {
                s.keepTip = true;
                s.message = "技能值不足！";
                return;
            }
            p.energy -= s.skillCosts[k];
        }
        skill = k;
        skillTimer = 20;
        p.velocity = 0;
        if (skillEffect != null) {
            skillEffect.setFrame(0);
        }
        if (s.currentStep == 20) {
            usedSkill = true;
        }
    }

    private void menuKey(int key) {
        Stage s = gameIns.uiHelper;
        switch (menuMode) {
        case 3:
            switch (key) {
            case -7:
                if (s.confirmingExit) {
                    s.confirmingExit = false;
                } else {
                    s.quickMenuOpen = false;
                }
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (s.quickMenuEntry) {
                case 0:
                    s.quickMenuOpen = false;
                    return;
                case 1:
                    openPanel(14);
                    s.currentEntry = null;
                    return;
                case 2:
                    openPanel(13);
                    return;
                case 3:
                    gameIns.pendingAction = 2;
                    gameIns.showScreen(4);
                    return;
                case 4:
                    openPanel(15);
                    s.menuLevel = 0;
                    if (s.currentStep == 18) {
                        openStory(18);
                    }
                    return;
                case 5:
                    gameIns.pendingAction = 2;
                    gameIns.showScreen(6);
                    return;
                case 6:
                    openPanel(6);
                    s.placing = false;
                    s.menuOpen = false;
                    if (s.currentStep == 29) {
                        openStory(29);
                    }
                    return;
                default:
                    // The main menu needs a second press.
                    if (s.confirmingExit) {
                        s.confirmingExit = false;
                        gameIns.music.stop();
                        s.reset();
                        gameIns.showScreen(3);
                    } else {
                        s.confirmingExit = true;
                    }
                    return;
                }
            case -4:
            case Canvas.KEY_NUM6:
                if (!s.confirmingExit) {
                    s.pendingMove = 3;
                }
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (!s.confirmingExit) {
                    s.pendingMove = 2;
                }
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (!s.confirmingExit) {
                    s.pendingMove = 1;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (!s.confirmingExit) {
                    s.pendingMove = 0;
                }
                return;
            default:
                return;
            }
        case 6:
            if (s.bagShift != 0) {
                return;
            }
            switch (key) {
            case -7:
                if (!s.moving) {
                    if (s.menuOpen) {
                        s.menuOpen = false;
                    } else {
                        back();
                    }
                }
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // A lesson refusal sets a guide hint with keepTip: the text box shows its text.
                int before = hint;
                hint = -1;
                s.confirm();
                if (hint >= 0 && s.keepTip) {
                    s.message = messages[hint];
                    s.textLines = null;
                    showHint(hint);
                } else {
                    hint = before;
                }
                return;
            }
            case -4:
            case Canvas.KEY_NUM6:
                s.moveRight();
                return;
            case -3:
            case Canvas.KEY_NUM4:
                s.moveLeft();
                return;
            case -2:
            case Canvas.KEY_NUM8:
                s.moveDown();
                return;
            case -1:
            case Canvas.KEY_NUM2:
                s.moveUp();
                return;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                s.scrollSpeed = 5;
                return;
            case 1000:
                s.scrollSpeed = 2;
                return;
            default:
                return;
            }
        case 13:
            if (key == -7) {
                back();
            } else if (key == -4 || key == Canvas.KEY_NUM6 || key == -3 || key == Canvas.KEY_NUM4) {
                s.toggleTab();
            }
            return;
        case 15:
            switch (key) {
            case -7:
                back();
                return;
            case -5:
            case Canvas.KEY_NUM5:
                s.confirmSelection();
                return;
            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                s.selectNext();
                return;
            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                s.selectPrevious();
                return;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                s.scrollSpeed = 5;
                return;
            case 1000:
                s.scrollSpeed = 2;
                return;
            default:
                return;
            }
        default:
            if (key == -7) {
                back();
            }
            return;
        }
    }

    private void back() {
        panelOpen = false;
        pendingPanel = 3;
    }

    public void onHide() {
        gameIns.music.stop();
        playing = -1;
    }
}
