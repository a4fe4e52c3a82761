/*
 * Runs a turn-based battle as a static state machine: update() and paintBattle() switch on the
 * state byte, and changeState runs the old state's exit hook and then the new state's entry hook.
 * enter() starts state 0, which loads assets while the screen fades in. State 1 waits for every
 * actor to idle, and state 2 fills each actor's gauge until one reaches 300. A hero's turn then
 * goes through the menu (5), an optional banner (9) and its action (6); an enemy's turn goes
 * through its choice (3), the banner (9) and its action (4). Each action returns to state 2, and
 * state 7 shows rewards before state 8 leaves. Every method shares the static actor arrays, the
 * acting index, the action record and the target lists, plus a pool of 500 int records for flying
 * effects that is advanced in states 2 to 7.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends Actor {
    /**
     * Indexed as [side][group size - 1][x0, y0, x1, y1, ...]. Side 0 places heroes and side 1
     * places enemies. It has the same shape as the table buildSpriteTable returns.
     */
    public static short[][][] spawnPositions;
    /**
     * Holds the enemies first and then the heroes. collectSpawns rebuilds it for each battle.
     */
    public static Actor[] allActors;
    public static Actor[] enemies;
    public static Actor[] heroes;
    public static boolean redrawHeroes = false;
    /**
     * Holds 100 while undecided, 101 when no hero is eligible, 102 when no enemy is eligible, and
     * 103 after a successful escape.
     */
    private static int battleResult;
    /**
     * Index 0 counts frames since the last changeState. Index 1 is the post-action delay before
     * gauges fill again. Index 2 counts down the dialog paintBattle draws in state 2. Indices 3
     * and 4 are paintWobble's offset and direction.
     */
    private static int[] timers = new int[10];
    private static byte previousState;
    private static byte state;
    /**
     * Holds the incoming state while changeState runs the hooks. state is assigned from it only
     * after the entry hook, so an entry hook still sees the outgoing state.
     */
    private static byte enteringState;
    public static BattleScene currentScene;
    public static int selectedIndex;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Image numberImage;
    /**
     * Distinct ids gathered by collectSpawns, taken from heroes' attributes[17] and enemies'
     * attributes[6].
     */
    private static int[] spawnIds;
    /**
     * Index of the acting actor, in heroes during a hero turn and in enemies during an enemy turn.
     * It is not the index of the actor being targeted.
     */
    private static int targetIndex;
    /**
     * Index of the chosen single target within its own side's array, or -1 when none has been
     * chosen.
     */
    private static int targetId;
    /**
     * Position within targetCandidates of the single target the cursor is on.
     */
    private static int targetCursor;
    private static Actor targetActor;
    /**
     * Parallel to targetLabels: each candidate actor sits at the same position as its array index,
     * which is stored as a String.
     */
    private static Vector targetCandidates = new Vector();
    private static Vector targetLabels = new Vector();
    public static final int[] ACTION_ROW_A = { 0, -1, 2, -1, -1, 0 };
    public static final int[] ACTION_ROW_B = { 3, -1, -1, -1, -1, 0 };
    public static final int[] ACTION_ROW_C = { 4, -1, -1, -1, -1, 0 };
    /**
     * Animation on the caster, from makeEffect with a null target. applyHits and the hit checks
     * poll it for its trigger frame.
     */
    private static Animation pendingAttack;
    /**
     * Animation on a target, made when a hit lands. applyHits polls it as well.
     */
    private static Animation pendingEffect;
    /**
     * Targeting mode copied from actionData[2]. Modes 0, 2, 4 and 5 pick one target, and modes 1,
     * 3 and 6 hit every candidate. Relative to the actor, 0 and 1 pick its own side, 2 and 3 the
     * other side, 4 the actor itself, and 5 and 6 actors on its own side with flag 512 or 256.
     */
    private static int actionMode;
    /**
     * Action record. [0] is the kind: 0 basic hit, 1 skill, 2 item, 3 defend, 4 escape. [1] is the
     * skill or item id, [2] the targeting mode, [3] and [4] the caster and target animation ids,
     * and [5] a slot index that also sets the facing.
     */
    private static int[] actionData;
    /**
     * Once set, it freezes gauge filling in updateTurnLoop.
     */
    private static boolean outcomeDecided;
    /**
     * Music that was playing before the battle. updateLeave plays it again on most exits.
     */
    private static int savedMusic = -1;
    private static int ticks = 0;
    /**
     * Actors already seen idle in state 1. A Vector is used so that contains() keeps each actor
     * from being counted twice.
     */
    private static Vector finishedActors;
    /**
     * State that updateBanner switches to when the banner finishes. It is set only by showMessage.
     */
    private static byte stateAfterBanner;
    /**
     * Despite the names, paintIntro uses titleX as the title's x and titleY as the subtitle's x.
     * titleAlpha is never drawn and only gates when a banner phase ends.
     */
    private static int titleX;
    private static int titleY;
    private static int titleAlpha;
    /**
     * Banner phase: 0 slide in, 1 hold, 2 slide out, 3 hand over to stateAfterBanner.
     */
    private static int introPhase;
    private static int countdown;
    private static String titleText;
    private static String subtitleText;
    private static boolean introActive;
    private static int introTicks = 0;
    /**
     * 0 while the hero menu is open and 1 while a target is being picked. Only setSelectMode
     * writes it.
     */
    private static int actionResult;
    /**
     * When true, paintResult shows the frame saved by paintScreen instead of repainting the scene
     * under the menu.
     */
    public static boolean showFrame = false;
    private static boolean hasResult = false;
    public static boolean spreadAttack = false;
    private static int scratch = 0;
    /**
     * Vertical text offset for the current reward page. paintReward changes it while drawing.
     */
    private static int scrollOffset;
    private static int pageIndex;
    /**
     * Reward pages in display order. Each page is one string whose lines are joined with '&'.
     */
    private static Vector messagePages = new Vector();
    private static Vector rewardLines = new Vector();
    private static Vector levelUpLines = new Vector();
    private static Vector skillLines = new Vector();
    private static String lastMessage = new String();
    /**
     * Pool of effect records (int[30]) with their owners at the same index. A null entry is a free
     * slot.
     */
    private static int[][] effectSlots;
    private static Actor[] effectOwners;
    /**
     * Scratch array shared by animateEffect. Every call overwrites its contents.
     */
    private static short[] animFrameData = new short[4];
    private static short[] tempPos = new short[2];

    /**
     * Copies attributes[16..28] into stats[23..35]. The rest of the class reads the copies: 23
     * background, 24 battle type, 25 random-pick switch, 26..33 four enemy id/level pairs, 34
     * create-or-fetch switch, and 35 a variable index raised after a win.
     */
    public void initStats() {
        stats = new short[36];
        stats[23] = attributes[16];
        stats[24] = attributes[17];
        stats[25] = attributes[18];
        stats[26] = attributes[19];
        stats[27] = attributes[20];
        stats[28] = attributes[21];
        stats[29] = attributes[22];
        stats[30] = attributes[23];
        stats[31] = attributes[24];
        stats[32] = attributes[25];
        stats[33] = attributes[26];
        stats[34] = attributes[27];
        stats[35] = attributes[28];
    }

    /**
     * As an actor, the scene has no frames, state logic or drawing of its own; these overrides
     * return empty values.
     */
    public byte[][] getFrames() {
        return (byte[][]) null;
    }

    public void onStateChanged() {
    }

    public void applyLevel(int level, boolean first) {
    }

    public byte updateState() {
        return 0;
    }

    public void paint(Graphics graphics, int i, int j) {
    }

    /**
     * Makes this instance the currentScene that every static method reads, so it has to run before
     * enter() and loadBackground().
     */
    public void refresh() {
        setScene(this);
    }

    /**
     * Builds the enemy list from the id/level pairs in stats[26..33], skipping pairs whose id is
     * -1, and returns null when none remain. With stats[25] == 0, the count comes from
     * TextDraw.random(j) + 1 and each pick is a random index; otherwise every pair is taken in
     * order. Removing each picked pair means no pair is spawned twice. Example: pairs (5,3) and
     * (7,4) with stats[25] == 1 yield enemy 5 at level 3, then enemy 7 at level 4.
     */
    public Vector buildActorList() {
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        for (int i = 26; i <= 32; i += 2) {
            if (stats[i] != -1) {
                vector.addElement(String.valueOf(stats[i]));
                vector1.addElement(String.valueOf(stats[i + 1]));
            }
        }
        int j = vector.size();
        if (j == 0) {
            return null;
        }
        if (stats[25] == 0) {
            j = TextDraw.random(j) + 1;
        }
        Vector vector2 = new Vector();
        do {
            if (j-- <= 0)
                break;
            int k = 0;
            if (stats[25] == 0) {
                k = TextDraw.random(vector.size());
            }
            int l = Integer.parseInt((String) vector.elementAt(k));
            int i1 = Integer.parseInt((String) vector1.elementAt(k));
            vector.removeElementAt(k);
            vector1.removeElementAt(k);
            Actor enemy = null;
            // With stats[34] == 1 a new enemy is built from Game.enemyTypes; otherwise the
            // existing actor with that id is reused.
            if (stats[34] == 1) {
                enemy = Game.createEnemy(Game.enemyTypes[l], false);
            } else {
                enemy = Game.getActor(l);
            }
            if (enemy != null) {
                vector2.addElement(enemy);
                enemy.setFacing((short) 0);
                enemy.setState((short) 5);
                enemy.applyLevel(i1, false);
                // Sets the gauge to 0 and copies stats[2] into stats[1] and stats[4] into
                // stats[3], so each enemy enters with those pairs equal.
                enemy.stats[20] = 0;
                enemy.reset();
                enemy.stats[1] = enemy.stats[2];
                enemy.stats[3] = enemy.stats[4];
                // In battle type 3 enemies get flag 2048, which makes applySkill skip damage
                // against them.
                switch (BattleScene.currentScene.stats[24]) {
                case 3: // '\003'
                    enemy.addFlags(2048);
                    break;
                }
            }
        } while (true);
        return vector2;
    }

    /**
     * Fills [side][layout][x, y pairs] with the centres of the rectangles from consecutive
     * createRects ids. Side 0 reads ids 262144..262147 and side 1 reads 262148..262151. Each rect
     * row is [?, x, y, w, h], so a rect at x 10 with width 20 stores 20 as its x. Each 8-slot row
     * holds at most four centres.
     */
    public static short[][][] buildSpriteTable() {
        short[][][] table = new short[2][4][8];
        int i = 0;
        for (int j = 0; j < table[0].length; j++) {
            int rects[][] = AlchemyPanel.createRects(262144 + i);
            for (int l = 0; l < rects.length; l++) {
                table[0][j][l * 2] = (short) (rects[l][1] + rects[l][3] / 2);
                table[0][j][l * 2 + 1] = (short) (rects[l][2] + rects[l][4] / 2);
            }
            i++;
        }
        for (int k = 0; k < table[1].length; k++) {
            int rects[][] = AlchemyPanel.createRects(262144 + i);
            for (int l = 0; l < rects.length; l++) {
                table[1][k][l * 2] = (short) (rects[l][1] + rects[l][3] / 2);
                table[1][k][l * 2 + 1] = (short) (rects[l][2] + rects[l][4] / 2);
            }
            i++;
        }
        return table;
    }

    /**
     * Counts, per side, actors with neither flag 512 nor flag 256; only these counts decide the
     * result. If both sides reach zero, 101 wins because heroes are tested first. Returns true
     * whenever the result is not 100.
     */
    private static boolean checkBattleEnd() {
        int heroesAlive = 0;
        int enemiesAlive = 0;
        int heroesNotDead = 0;
        int enemiesNotDead = 0;
        for (int index = 0; index < heroes.length; index++) {
            Actor actor = heroes[index];
            if (!actor.hasFlags(512) && !actor.hasFlags(256)) {
                heroesAlive++;
            }
            if (!actor.hasFlags(256)) {
                heroesNotDead++;
            }
        }

        for (int index = 0; index < enemies.length; index++) {
            Actor actor = enemies[index];
            if (!actor.hasFlags(512) && !actor.hasFlags(256)) {
                enemiesAlive++;
            }
            if (!actor.hasFlags(256)) {
                enemiesNotDead++;
            }
        }

        // outcomeDecided is sticky: once set it is cleared only by enter(), and it stops further
        // gauge filling in updateTurnLoop even before state 7 takes over.
        if (heroesAlive == 0 || enemiesAlive == 0) {
            outcomeDecided = true;
        }
        if (heroesAlive == 0) {
            battleResult = 101;
        } else if (enemiesAlive == 0) {
            battleResult = 102;
        } else {
            battleResult = 100;
        }
        return battleResult != 100;
    }

    /**
     * Applies one action from caster to target and reports whether it took effect; callers then
     * make the target's hit animation only on true. s[0] picks a basic hit (0) or a skill (1). For
     * a skill, s[1] is the skill id and s[2], the targeting mode, picks the outcome. Any other
     * kind does nothing and returns true.
     */
    public static boolean applySkill(Actor caster, Actor target, int s[]) {
        boolean flag = true;
        int kind = s[0];
        int skillId = s[1];
        switch (kind) {
        case 0: // '\0'
            // A target with flag 2048 takes no basic hit, and a TextDraw.chance roll on its
            // stats[10] makes it evade with a floating label.
            if (target.hasFlags(2048)) {
                flag = false;
            } else if (TextDraw.chance(target.stats[10])) {
                target.addFloatingText(0, "\u95EA\u907F");
                flag = false;
            } else {
                short critRate = caster.stats[9];
                boolean isCrit = false;
                int power = caster.stats[5];
                short defense = target.stats[6];
                int damage;
                // A crit roll on the caster's stats[9] doubles the attack stats[5] before defence
                // stats[6] is applied, so an attack of 40 becomes 80.
                if (TextDraw.chance(critRate)) {
                    power += power;
                    isCrit = true;
                }
                damage = target.takeDamage(power, defense);
                if (damage != 0) {
                    if (isCrit) {
                        target.addFloatingText(0, new StringBuffer().append("\u66B4\u51FB")
                                .append(-damage).toString());
                    } else {
                        target.addFloatingText(-damage, null);
                    }
                }
                // State 12 follows a fatal hit and state 10 any other hit.
                if (target.isDead()) {
                    target.setState((short) 12);
                } else {
                    target.setState((short) 10);
                }
            }
            break;

        case 1: // '\001'
            short skillStats[] = GameData.skillStats[skillId];
            short skillEffects[] = GameData.skillEffects[skillId];
            int effectType = s[2];
            // Stats come first. Then each (id, sign) pair in skillNextList is handled: sign 1 adds
            // that effect after a chance roll on skillStats[10], and sign -1 removes it. Each
            // change that succeeds shows the effect's name.
            target.applyStats(skillStats[7], skillEffects);
            short nextSkills[] = GameData.skillNextList[skillId];
            for (int k = 0; k < nextSkills.length; k += 2) {
                if (nextSkills[k + 1] == 1) {
                    if (TextDraw.chance(skillStats[10]) && target.applyEffect(nextSkills[k])) {
                        target.addFloatingText(0,
                                new StringBuffer().append("").append(GameData.unitNames[nextSkills[k]]).toString());
                    }
                } else if (nextSkills[k + 1] == -1 && target.revokeEffect(nextSkills[k])) {
                    target.addFloatingText(0,
                            new StringBuffer().append("\u51CF").append(GameData.unitNames[nextSkills[k]]).toString());
                }
            }

            switch (effectType) {
            case 0: // '\0'
            case 1: // '\001'
            // Modes 0, 1 and 4 apply the effect values with no damage roll.
            case 4: // '\004'
                target.applyEffectValues(skillEffects, true, true, true);
                break;

            case 5: // '\005'
            // Modes 5 and 6 reset the target before applying the values, with the middle flag
            // false.
            case 6: // '\006'
                target.reset();
                target.applyEffectValues(skillEffects, true, false, true);
                target.addFloatingText(0, "\u590D\u6D3B");
                break;

            case 2: // '\002'
            case 3: // '\003'
            {
                // In modes 2 and 3 a target with flag 2048 is skipped and the method returns
                // false.
                if (target.hasFlags(2048)) {
                    return false;
                }
                boolean isCrit = false;
                int damage;
                // A negative skillEffects[1] goes straight to changeHp, and its negation becomes
                // the displayed amount.
                if (skillEffects[1] < 0) {
                    short healAmount = skillEffects[1];
                    if (healAmount == 0) {
                        healAmount = -1;
                    }
                    target.changeHp(healAmount);
                    damage = -healAmount;
                } else {
                    int power = 0;
                    short defense = 0;
                    // Otherwise a positive skillEffects[1] adds to the caster's stats[5] against
                    // defence stats[6], and a positive skillEffects[3] adds to stats[7] against
                    // stats[8]. With neither, both power and defence stay 0. Example: stats[7] =
                    // 30 with skillEffects[3] = 20 rolls a power of 50 before the crit check.
                    if (skillEffects[1] > 0) {
                        power = caster.stats[5] + skillEffects[1];
                        defense = target.stats[6];
                    } else if (skillEffects[3] > 0) {
                        power = caster.stats[7] + skillEffects[3];
                        defense = target.stats[8];
                    }
                    if (TextDraw.chance(caster.stats[9])) {
                        power += power;
                        isCrit = true;
                    }
                    damage = target.takeDamage(power, defense);
                }
                if (damage != 0) {
                    if (isCrit) {
                        target.addFloatingText(0, new StringBuffer().append("\u66B4\u51FB")
                                .append(-damage).toString());
                    } else {
                        target.addFloatingText(-damage, null);
                    }
                }
                if (target.isDead()) {
                    target.setState((short) 12);
                } else {
                    target.setState((short) 10);
                }
                break;
            }

            default:
                break;
            }
            break;
        }
        return flag;
    }

    /**
     * Modes 2 and 3 target the other side, so the item is used with friendly set to false. The hit
     * state is set whether or not Hero.useItem reports success.
     */
    public static boolean applyItem(Actor actor, int action[], int times) {
        int itemId = action[1];
        boolean friendly = true;
        if (action[2] == 2 || action[2] == 3) {
            friendly = false;
        }
        boolean used = Hero.useItem(actor, itemId, times, friendly);
        if (actor.isDead()) {
            actor.setState((short) 12);
        } else {
            actor.setState((short) 10);
        }
        return used;
    }

    /**
     * Returns null when Game.effectAnimId is -1 or the chosen animation id is -1. Without a
     * target, the caster animation skill[3] plays on the caster; with one, skill[4] plays on the
     * target. Either way it sits at the anchor's attributes[8] and [9], the position used across
     * this class.
     */
    private static Animation makeEffect(Actor caster, int[] skill, Actor target) {
        short effectAnimId = Game.effectAnimId;
        if (effectAnimId == -1)
            return null;
        int animId;
        Actor anchor;
        if (target == null) {
            animId = skill[3];
            anchor = caster;
        } else {
            animId = skill[4];
            anchor = target;
        }

        if (animId != -1)
            return anchor.addEffect(effectAnimId, (short) animId, anchor.attributes[8], anchor.attributes[9], 0, 0, false,
                    (byte) 1, anchor.attributes[4]);
        return null;
    }

    /**
     * timers[0] restarts at 0 on every switch, and update() raises it before dispatching, so each
     * state's update first sees 1. That is why updateStart and updateMove test for 1.
     */
    private static final void changeState(byte newState) {
        timers[0] = 0;
        previousState = state;
        switch (previousState) {
        case 0: // '\0'
            exitStart();
            break;

        case 6: // '\006'
            exitAction();
            break;

        case 5: // '\005'
            exitSkill();
            break;

        case 9: // '\t'
            exitBanner();
            break;

        case 1: // '\001'
            exitWait();
            break;

        case 7: // '\007'
            exitReward();
            break;

        case 4: // '\004'
            exitExecute();
            break;

        case 3: // '\003'
            exitEnemyChoice();
            break;

        case 8: // '\b'
            exitLeave();
            break;

        case 2: // '\002'
            exitTurnLoop();
            break;
        }
        BattleScene.enteringState = newState;
        switch (BattleScene.enteringState) {
        case 0: // '\0'
            enterStart();
            break;

        case 6: // '\006'
            enterAction();
            break;

        case 5: // '\005'
            enterHeroMenu();
            break;

        case 9: // '\t'
            enterBanner();
            break;

        case 1: // '\001'
            resetFinished();
            break;

        case 7: // '\007'
            finishBattle();
            break;

        case 4: // '\004'
            executeAction();
            break;

        case 8: // '\b'
            enterLeave();
            break;

        case 2: // '\002'
            enterTurnLoop();
            break;

        case 10: // '\n'
            enterEndDummy();
            break;

        case 3: // '\003'
            prepareMove();
            break;
        }
        state = BattleScene.enteringState;
    }

    private static final void setScene(BattleScene scene) {
        BattleScene.currentScene = scene;
    }

    /**
     * Sets which Game.variables slot updateLeave writes 1 (win) or 2 (loss) into. enter() clears
     * it to -1, so it has to be set after enter().
     */
    public static final void setBranch(int i) {
        selectedIndex = i;
    }

    /**
     * Gathers the party members that have flag 8, saves their state for updateLeave to restore,
     * and resets their facing, state and gauge. It then places both sides and rebuilds allActors
     * with the enemies first. Returns the distinct ids taken from heroes' attributes[17] and
     * enemies' attributes[6]; Vector.contains compares the Strings by equals.
     */
    private static int[] collectSpawns() {
        Vector vector = new Vector();
        int i = 0;
        Vector vector1 = new Vector();
        for (int j = 0; j < Game.partySize; j++) {
            Hero hero = (Hero) Game.getActor(Game.partyIds[j]);
            if (hero != null && hero.hasFlags(8)) {
                vector1.addElement(hero);
                hero.saveState();
                hero.setFacing((short) 0);
                hero.setState((short) 5);
                hero.stats[20] = 0;
                hero.attributes[6] = hero.stats[23];

                // In battle type 2 heroes get flag 2048, and updateLeave removes it.
                switch (BattleScene.currentScene.stats[24]) {
                case 2: // '\002'
                    hero.addFlags(2048);
                    break;
                }
            }
        }

        heroes = null;
        heroes = new Actor[vector1.size()];
        int k = 0;
        for (int l = 0; l < vector1.size(); l++) {
            Actor actor = (Actor) vector1.elementAt(l);
            // The two k++ are evaluated left to right, so each actor takes an x and then a y. With
            // three heroes, row [0][2] gives hero 0 slots 0 and 1 and hero 1 slots 2 and 3.
            actor.setPosition(BattleScene.spawnPositions[0][vector1.size() - 1][k++],
                    BattleScene.spawnPositions[0][vector1.size() - 1][k++]);
            heroes[i++] = actor;
        }

        for (int i1 = 0; i1 < heroes.length; i1++) {
            String s = String.valueOf(((Hero) heroes[i1]).attributes[17]);
            if (!vector.contains(s)) {
                vector.addElement(s);
            }
        }

        int j1 = 0;
        Vector vector2 = null;
        vector2 = BattleScene.currentScene.buildActorList();
        enemies = null;
        enemies = new Actor[vector2.size()];
        int k1 = 0;
        for (int l1 = 0; l1 < vector2.size(); l1++) {
            Actor actor1 = (Actor) vector2.elementAt(l1);
            actor1.setPosition(BattleScene.spawnPositions[1][vector2.size() - 1][k1++],
                    BattleScene.spawnPositions[1][vector2.size() - 1][k1++]);
            enemies[j1++] = actor1;
        }

        for (int i2 = 0; i2 < enemies.length; i2++) {
            String s1 = String.valueOf(enemies[i2].attributes[6]);
            if (!vector.contains(s1)) {
                vector.addElement(s1);
            }
        }

        int l2 = 0;
        allActors = null;
        allActors = new Actor[heroes.length + enemies.length];
        for (int j2 = 0; j2 < enemies.length; j2++) {
            allActors[l2++] = enemies[j2];
        }

        for (int k2 = 0; k2 < heroes.length; k2++) {
            allActors[l2++] = heroes[k2];
        }

        int ai[] = new int[vector.size()];
        for (int l3 = 0; l3 < vector.size(); l3++) {
            ai[l3] = Integer.parseInt((String) vector.elementAt(l3));
        }

        return ai;
    }

    /**
     * Advances animation and logic only for actors that have flag 8.
     */
    private static void updateActors() {
        for (int i = 0; i < allActors.length; i++) {
            Actor actor = allActors[i];
            if (actor.hasFlags(8)) {
                actor.playAnimation();
                actor.updateState();
            }
        }

    }

    /**
     * Game.shakeOffset moves the background and actors together. overlayOrder 1 draws the overlay
     * under the actors and 0 draws it on top.
     */
    private static void paintFrame(Graphics graphics, int i) {
        int j = Game.shakeOffset[0];
        int k = Game.shakeOffset[1];
        paintBackground(graphics, j, k);
        if (Game.overlayOrder == 1) {
            Game.paintOverlay(graphics);
        }
        paintActors(graphics, j, k);
        drawBullets(graphics);
        if (Game.overlayOrder == 0) {
            Game.paintOverlay(graphics);
        }
    }

    /**
     * When stats[23] is -1, the tile map is drawn with the scene position at the centre of the
     * 320x240 screen by subtracting 160 and 120. Otherwise the loaded image is drawn with anchor
     * 20, which is Graphics.TOP | Graphics.LEFT.
     */
    private static void paintBackground(Graphics graphics, int i, int j) {
        Game.fillScreen(graphics, 0);
        if (BattleScene.currentScene.stats[23] == -1) {
            int k = i + (BattleScene.currentScene.attributes[8] - 160);
            int l = j + (BattleScene.currentScene.attributes[9] - 120);
            Game.tileLayer.updateViewport(k, l, false);
            Game.tileLayer.render(graphics, k, l, false);
        } else {
            graphics.drawImage(BattleScene.backgroundImage, i, j, 20);
        }
    }

    /**
     * Only actors with flag 16 are drawn, each at its attributes[8] and [9] plus the shake offset.
     */
    private static void paintActors(Graphics graphics, int i, int j) {
        for (int k = 0; k < allActors.length; k++) {
            if (allActors[k].hasFlags(16)) {
                allActors[k].paint(graphics, allActors[k].attributes[8] + i, allActors[k].attributes[9] + j);
            }
        }
    }

    /**
     * Each call moves timers[3] one step in the direction set by timers[4], and the direction
     * flips once the offset passes ±3. From 0 it runs to -4, turns, climbs to 4 and turns again,
     * so frame 3072 + k bobs over a range of 8 pixels.
     */
    public static void paintWobble(Graphics graphics, int i, int j, boolean flag, int k) {
        timers[3] += timers[4] <= 0 ? -1 : 1;
        if (timers[3] > 3) {
            timers[4]--;
        } else if (timers[3] < -3) {
            timers[4]++;
        }
        AlchemyPanel.drawFrame(graphics, 3072 + k, i, j + timers[3]);
    }

    /**
     * Does nothing until refresh() has set currentScene. The previous state's exit hook still runs
     * inside changeState(0).
     */
    public static void enter() {
        if (BattleScene.currentScene == null) {
            return;
        }
        outcomeDecided = false;
        selectedIndex = -1;
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }

        ensureBuffers();
        changeState((byte) 0);
    }

    /**
     * A stats[23] of -2 picks one of three backgrounds at random. On the tile map path the buffer
     * is instead dimmed with an ARGB fill whose alpha is 0x50. The spawns are gathered last, so
     * currentScene and spawnPositions have to be ready by then.
     */
    public static void loadBackground() {
        if (BattleScene.currentScene.stats[23] != -1) {
            int i = BattleScene.currentScene.stats[23];
            if (i == -2) {
                i = TextDraw.random(3);
            }
            BattleScene.backgroundImage = TextDraw.loadImage(new StringBuffer().append("BFBack_").append(i).toString());
        } else {
            int dx = BattleScene.currentScene.attributes[8] - 160;
            int dy = BattleScene.currentScene.attributes[9] - 120;

            Game.tileLayer.updateViewport(dx, dy, true);
            TileLayer.bufferGraphics.setClip(0, 0, TileLayer.bufferWidth, TileLayer.bufferHeight);

            TextDraw.fillAlpha(TileLayer.bufferGraphics, 0, 0, TileLayer.bufferWidth, TileLayer.bufferHeight, 0x50050505);

        }
        BattleScene.numberImage = TextDraw.loadImage("number");
        BattleScene.spawnIds = collectSpawns();
    }

    /**
     * Clearing currentScene makes enter() return early until refresh() runs again. The effect pool
     * is dropped as well, so enter() allocates a new one.
     */
    public static void release() {
        allActors = null;
        enemies = null;
        heroes = null;
        BattleScene.currentScene = null;
        BattleScene.backgroundImage = null;
        BattleScene.overlayImage = null;
        BattleScene.numberImage = null;
        targetActor = null;
        targetCandidates.removeAllElements();
        targetLabels.removeAllElements();
        pendingAttack = null;
        pendingEffect = null;
        actionData = null;
        releaseBuffers();
    }

    /**
     * The state handlers run first. Effects and hits then advance only in states 2 to 7, and any
     * exception they throw is swallowed so that the frame still completes.
     */
    public static void update() {
        timers[0]++;
        switch (BattleScene.state) {
        case 0: // '\0'
            updateStart();
            break;

        case 6: // '\006'
            updateMove();
            break;

        case 5: // '\005'
            updateTarget();
            break;

        case 9: // '\t'
            updateBanner();
            break;

        case 1: // '\001'
            updateWaitFinish();
            break;

        case 7: // '\007'
            updateReward();
            break;

        case 4: // '\004'
            updateExecute();
            break;

        case 8: // '\b'
            updateLeave();
            break;

        case 2: // '\002'
            updateTurnLoop();
            break;

        case 3: // '\003'
            chooseTarget();
            break;

        case 10: // '\n'
            exitSkillDummy();
            break;
        }
        if (BattleScene.state == 2 || BattleScene.state == 3 || BattleScene.state == 4 || BattleScene.state == 5
                || BattleScene.state == 6 || BattleScene.state == 7) {
            try {
                updateEffects();
                applyHits();
            } catch (Exception exception) {
            }
        }
    }

    public static void paintBattle(Graphics graphics) {
        switch (BattleScene.state) {
        case 0: // '\0'
            paintStart(graphics);
            break;

        case 6: // '\006'
            paintMove(graphics);
            break;

        case 5: // '\005'
            paintResult(graphics);
            break;

        case 9: // '\t'
            paintIntro(graphics);
            break;

        case 1: // '\001'
            paintWait(graphics);
            break;

        case 7: // '\007'
            paintReward(graphics);
            break;

        case 4: // '\004'
            paintExecute(graphics);
            break;

        case 8: // '\b'
            paintLeave(graphics);
            break;

        case 2: // '\002'
            paintTurnLoop(graphics);
            break;

        case 3: // '\003'
            paintTarget(graphics);
            break;
        }

        // The dialog counts down once per paint call, not once per update.
        if (BattleScene.state == 2 && timers[2] > 0) {
            timers[2]--;
            graphics.setColor(0xffffff);
            AlchemyPanel.drawDialogText(graphics, "\u9003\u8dd1\u5931\u8d25", null, null);
        }
    }

    /**
     * Starts the fade-in, remembers the current music for updateLeave and stops it. Music 9 plays
     * only when Game.variables[24] is not negative.
     */
    private static void enterStart() {
        ticks = 0;
        Game.startFade(-1, 15);
        savedMusic = Game.currentMusic;
        SoundPlayer.halt(Game.currentMusic);
        if (Game.variables[24] >= 0) {
            Game.playMusic(9);
        }
    }

    private static void exitStart() {
    }

    private static void updateStart() {
        // Assets load on the first frame of state 0 and not inside enterStart. The fade
        // started there therefore runs while loading happens.
        if (timers[0] == 1)
            loadBackground();
        if (Game.isFadeDone()) {
            changeState((byte) 1);
        }
    }

    private static void paintStart(Graphics graphics) {
        paintBackground(graphics, 0, 0);
        AlchemyPanel.paintShopScreen(graphics);
        Game.paintOverlay(graphics);
    }

    /**
     * Entry hook for state 1. It reuses one Vector across battles and puts every actor into state
     * 5, which updateWaitFinish then waits to see finish.
     */
    private static void resetFinished() {
        if (finishedActors == null) {
            finishedActors = new Vector();
        }
        finishedActors.removeAllElements();

        for (int i = 0; i < allActors.length; i++) {
            allActors[i].setState((short) 5);
        }

    }

    private static void exitWait() {
    }

    /**
     * Only actors with flag 8 are animated and can be recorded, and the turn loop starts only when
     * the recorded count equals the whole allActors length.
     */
    private static void updateWaitFinish() {
        for (int i = 0; i < allActors.length; i++) {
            Actor actor = allActors[i];
            if (actor.hasFlags(8)) {
                actor.playAnimation();
                actor.updateState();
                if (actor.isIdle() && !finishedActors.contains(actor)) {
                    finishedActors.addElement(actor);
                }
            }
        }

        if (finishedActors.size() == allActors.length) {
            changeState((byte) 2);
        }
    }

    private static void paintWait(Graphics graphics) {
        AlchemyPanel.paintShopScreen(graphics);
    }

    private static void enterBanner() {
    }

    private static void exitBanner() {
    }

    /**
     * Phase 0 moves titleX from -20 to 135, titleY from 340 to 180 and titleAlpha from 365 to 60;
     * all three clamp on the sixth tick. Phase 1 holds for 10 ticks. In phase 2, titleX and titleY
     * need seven ticks to reach 340 and -20, and titleAlpha needs four to reach -45. enterBanner
     * resets nothing, so showMessage has to be called before changeState(9).
     */
    private static void updateBanner() {
        switch (introPhase) {
        case 0: // '\0'
            titleX += 30;
            if (titleX > 135) {
                titleX = 135;
            }

            titleY -= 30;
            if (titleY < 180) {
                titleY = 180;
            }

            titleAlpha -= 60;
            if (titleAlpha < 60) {
                titleAlpha = 60;
            }

            if (titleX == 135 && titleY == 180 && titleAlpha == 60) {
                countdown = 10;
                introPhase = 1;
            }
            break;

        case 1: // '\001'
            if (countdown > 0) {
                countdown--;
            }
            if (countdown == 0) {
                introPhase = 2;
            }
            break;

        case 2: // '\002'
            titleX += 30;
            if (titleX > 340) {
                titleX = 340;
            }

            titleY -= 30;
            if (titleY < -20) {
                titleY = -20;
            }

            titleAlpha -= 30;
            if (titleAlpha < -45) {
                titleAlpha = -45;
            }

            if (titleX == 340 && titleY == -20 && titleAlpha == -45) {
                introPhase = 3;
            }
            break;

        case 3: // '\003'
            changeState(stateAfterBanner);
            break;
        }
    }

    /**
     * Draws three nested bands around layout 131332: an outer frame, an inner fill and a black
     * strip 14 pixels taller than the layout. The title and subtitle are drawn over these in the
     * normal font, and the caller's font is restored afterwards.
     */
    private static void paintIntro(Graphics graphics) {
        paintFrame(graphics, 0);
        AlchemyPanel.paintShopScreen(graphics);
        int ai[][] = AlchemyPanel.createRects(131332);
        AlchemyPanel.fillRectColor(graphics, ai[0][1], ai[0][2] - 21, ai[0][3], ai[0][4] + 42, 0xb8cae2);
        AlchemyPanel.fillRectColor(graphics, ai[0][1] + 1, ai[0][2] - 20, ai[0][3] - 2, ai[0][4] + 40, 0x142945);
        AlchemyPanel.fillRectColor(graphics, ai[0][1] + 1, ai[0][2] - 7, ai[0][3] - 2, ai[0][4] + 14, 0);
        Font font = graphics.getFont();
        graphics.setFont(UiTheme.normalFont);
        TextDraw.drawOutlined(graphics, titleText, titleX, ai[0][2] + ai[0][4] / 2 - 7, 33, 0xffff00, 0);
        TextDraw.drawOutlined(graphics, subtitleText, titleY, ai[0][2] + ai[0][4] / 2 - 7, 17, 0xffffff, 0);
        graphics.setFont(font);
    }

    /**
     * The title starts off the left edge and the subtitle off the right, so they slide toward each
     * other. result is the state the banner hands over to.
     */
    public static final void showMessage(String title, String subtitle, byte result) {
        introActive = true;
        titleX = -20;
        titleY = 340;
        titleAlpha = 365;
        introPhase = 0;
        titleText = title;
        subtitleText = subtitle;
        stateAfterBanner = result;
    }

    private static void enterTurnLoop() {
    }

    private static void exitTurnLoop() {
    }

    /**
     * Nothing moves while the scene reports busy. Otherwise each eligible actor adds its stats[0]
     * to its gauge stats[20] and takes its turn at 300; with stats[0] = 25 that takes 12 ticks.
     * Heroes are scanned before enemies, so a hero wins a tie within one tick. A turn starting
     * returns at once, so the actors after it skip tickEffects for that frame.
     */
    private static void updateTurnLoop() {
        if (BattleScene.currentScene.isBusy(true)) {
            return;
        }
        // timers[1] is set to 5 after each action, so gauges stay still for five ticks while
        // effects and modifiers keep ticking.
        if (timers[1] > 0) {
            timers[1]--;
        }
        int i = 0;
        do {
            if (i >= heroes.length) {
                break;
            }
            Actor actor = heroes[i];

            if (actor.hasFlags(8)) {
                actor.playAnimation();
                actor.updateState();
                if (!actor.hasFlags(512) && !actor.hasFlags(256)) {

                    if (timers[1] == 0 && !BattleScene.outcomeDecided) {
                        actor.stats[20] += actor.stats[0];
                        if (actor.stats[20] >= 300) {
                            actor.stats[20] = 0;
                            targetIndex = i;
                            actor.setState((short) 6);
                            changeState((byte) 5);
                            return;
                        }
                    }
                    actor.tickEffects();
                    actor.tickModifiers();
                }
            }
            i++;
        } while (true);
        // The outcome is checked between the two scans as well as after them, so a side cleared
        // during the hero scan ends the battle before any enemy moves.
        if (checkBattleEnd()) {
            changeState((byte) 7);
            return;
        }
        for (int j = 0; j < enemies.length; j++) {
            Actor actor1 = enemies[j];
            if (actor1.hasFlags(8)) {
                actor1.playAnimation();
                actor1.updateState();
                if (!actor1.hasFlags(512) && !actor1.hasFlags(256)) {
                    if (timers[1] == 0 && !BattleScene.outcomeDecided) {
                        actor1.stats[20] += actor1.stats[0];
                        if (actor1.stats[20] >= 300) {
                            actor1.stats[20] = 0;
                            targetIndex = j;
                            actor1.setState((short) 6);
                            changeState((byte) 3);
                            return;
                        }
                    }
                    actor1.tickEffects();
                    actor1.tickModifiers();
                }
            }
        }

        if (checkBattleEnd())
            changeState((byte) 7);
    }

    private static void paintTurnLoop(Graphics graphics) {
        paintFrame(graphics, 0);
        AlchemyPanel.paintShopScreen(graphics);
    }

    /**
     * Entry hook for state 3. It clears the previous action and puts the acting enemy into state 6
     * before chooseTarget asks it for an action.
     */
    private static void prepareMove() {
        actionMode = -1;
        actionData = null;
        enemies[targetIndex].setState((short) 6);
    }

    private static void exitEnemyChoice() {
    }

    /**
     * Asks the acting FightEnemy for an action. On null the turn is lost, since the gauge was
     * already reset to 0. Candidates are built from the enemy's side of the field, mirroring
     * updateTarget. Single-target modes then pick a random candidate, and the multi-target modes
     * use the whole list.
     */
    private static void chooseTarget() {
        Actor actor = enemies[targetIndex];
        hasResult = false;
        actionData = ((FightEnemy) actor).chooseAction();
        if (actionData == null) {
            changeState((byte) 2);
            return;
        }
        switch (actionData[0]) {
        case 0: // '\0'
        case 1: // '\001'
            actionMode = actionData[2];
            targetCandidates.removeAllElements();
            targetLabels.removeAllElements();
            switch (actionMode) {
            case 0: // '\0'
            case 1: // '\001'
                for (int i = 0; i < enemies.length; i++) {
                    Actor actor3 = enemies[i];
                    if (!actor3.hasFlags(512) && !actor3.hasFlags(256) && actor3.hasFlags(8)) {
                        targetCandidates.addElement(actor3);
                        targetLabels.addElement(String.valueOf(i));
                    }
                }

                break;

            case 2: // '\002'
            case 3: // '\003'
                for (int i = 0; i < heroes.length; i++) {
                    Actor actor3 = heroes[i];
                    if (!actor3.hasFlags(512) && !actor3.hasFlags(256) && actor3.hasFlags(8)) {
                        targetCandidates.addElement(actor3);
                        targetLabels.addElement(String.valueOf(i));
                    }
                }

                break;

            case 4: // '\004'
                targetCandidates.addElement(actor);
                targetLabels.addElement(String.valueOf(targetIndex));
                break;

            case 5: // '\005'
            case 6: // '\006'
                for (int j = 0; j < enemies.length; j++) {
                    Actor actor1 = enemies[j];
                    if (actor1.hasFlags(512) || actor1.hasFlags(256)) {
                        targetCandidates.addElement(actor1);
                        targetLabels.addElement(String.valueOf(j));
                    }
                }

                // Modes 5 and 6 fall back to living, active enemies when no enemy has flag 512 or
                // 256.
                if (targetCandidates.size() == 0) {
                    for (int k = 0; k < enemies.length; k++) {
                        Actor actor2 = enemies[k];
                        if (!actor2.hasFlags(512) && !actor2.hasFlags(256) && actor2.hasFlags(8)) {
                            targetCandidates.addElement(actor2);
                            targetLabels.addElement(String.valueOf(k));
                        }
                    }

                }
                break;

            default:
                break;
            }
            targetCursor = 0;
            targetId = -1;
            targetActor = null;
            switch (actionMode) {
            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                targetCursor = TextDraw.random(targetCandidates.size());
                targetId = Integer.parseInt((String) targetLabels.elementAt(targetCursor));
                targetActor = (Actor) targetCandidates.elementAt(targetCursor);
                break;
            }
            switch (actionData[0]) {
            case 0: // '\0'
                changeState((byte) 4);
                break;

            case 1: // '\001'
                String s = GameData.skillNames[actionData[1]][0];
                if (actor instanceof FightEnemy) {
                    // The skill name banner runs in state 9, and updateBanner then jumps to state
                    // 4 (executeAction). Plain attacks skip the banner.
                    showMessage(((FightEnemy) actor).getName(), s, (byte) 4);
                }
                changeState((byte) 9);
                break;
            }
            break;

        case 3: // '\003'
            // Defending replaces any earlier defence bonus rather than stacking it. The bonus is
            // half of stats[6], so 40 defence adds 20. The banner then returns to the turn loop.
            actor.setState((short) 11);
            actor.removeModifier((short) 0, (short) 6);
            actor.addModifier((short) 0, (short) 6, (short) (actor.stats[6] * 50 / 100), (short) 100, false);
            showMessage(actor.getTitle(), "\u9632\u5FA1", (byte) 2);
            changeState((byte) 9);
            break;
        }
    }

    private static void paintTarget(Graphics graphics) {
        AlchemyPanel.paintShopScreen(graphics);
    }

    /**
     * Entry hook for state 4. It starts the caster animation and sets the facing from
     * actionData[5], plus 1 for a skill, before the actor enters state 9.
     */
    private static void executeAction() {
        pendingAttack = null;
        pendingEffect = null;
        Actor actor = enemies[targetIndex];
        pendingAttack = makeEffect(actor, actionData, null);
        switch (actionData[0]) {
        case 0: // '\0'
            actor.direction = (byte) actionData[5];
            actor.setState((short) 9);
            break;

        case 1: // '\001'
            actor.direction = (byte) (actionData[5] + 1);
            actor.setState((short) 9);
            break;
        }
    }

    private static void exitExecute() {
    }

    /**
     * A hit lands when the caster animation reaches a trigger frame or when the enemy is in range
     * and has a target. If actor.isTarget(2), the action is applied and the target animation is
     * made only when it succeeds. Otherwise only the target animation plays and the target goes to
     * state 10 with no stat change.
     */
    private static void updateExecute() {
        updateActors();
        Actor actor = enemies[targetIndex];
        boolean firstTest = pendingAttack != null && pendingAttack.canTrigger() && pendingAttack.hasFrame();
        boolean secondTest = actor.isInRange() && actor.hasTarget();
        if (firstTest || secondTest) {
            switch (actionMode) {
            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                if (actor.isTarget(2)) {
                    if (applySkill(actor, targetActor, actionData)) {
                        pendingEffect = makeEffect(actor, actionData, targetActor);
                    }
                } else {
                    pendingEffect = makeEffect(actor, actionData, targetActor);
                    if (targetActor instanceof Hero) {
                        targetActor.setState((short) 10);
                    } else if (targetActor instanceof FightEnemy) {
                        targetActor.setState((short) 10);
                    }
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 6: // '\006'
                if (actor.isTarget(2)) {
                    for (int i = 0; i < targetCandidates.size(); i++) {
                        Actor actor2 = (Actor) targetCandidates.elementAt(i);
                        if (applySkill(actor, actor2, actionData)) {
                            pendingEffect = makeEffect(actor, actionData, actor2);
                        }
                    }

                } else {
                    for (int j = 0; j < targetCandidates.size(); j++) {
                        Actor actor1 = (Actor) targetCandidates.elementAt(j);
                        pendingEffect = makeEffect(actor, actionData, actor1);
                        if (actor1 instanceof Hero) {
                            actor1.setState((short) 10);
                        } else if (actor1 instanceof FightEnemy) {
                            actor1.setState((short) 10);
                        }
                    }
                }
                break;
            }
        }
        boolean effectsDone = true;
        for (int k = 0; k < heroes.length; k++) {
            Actor hero = (Hero) heroes[k];
            if (hero != null && !hero.hasFlags(256) && !hero.hasFlags(512)) {
                for (int l = 0; l < hero.effects.length; l++) {
                    if (hero.effects[l] != null && !hero.effects[l].isAnimDone()) {
                        effectsDone = false;
                        break;
                    }
                }
            }
        }
        // An enemy's action ends only when no living hero has an unfinished effect and the enemy
        // is idle. Its skill's MP is charged here, once.
        if (effectsDone && actor.isIdle()) {
            timers[1] = 5;
            applyStatBonus(actor, actionData);
            changeState((byte) 2);
        }
    }

    /**
     * The acting enemy is not drawn in its slot. For a skill it is drawn 20 pixels to the right;
     * for a basic hit it is drawn over the target hero in mode 2, or over each living hero in mode
     * 3.
     */
    private static void paintExecute(Graphics graphics) {
        paintBackground(graphics, Game.shakeOffset[0], Game.shakeOffset[1]);
        if (Game.overlayOrder == 1) {
            Game.paintOverlay(graphics);
        }
        for (int i = 0; i < enemies.length; i++) {
            Actor actor = enemies[i];
            if (!actor.hasFlags(16))
                continue;
            if (targetIndex == i) {
                if (actionData[0] != 0 && actionData[0] == 1) {
                    actor.paint(graphics, actor.attributes[8] + 20, actor.attributes[9]);
                }
                continue;
            }
            actor.paint(graphics, actor.attributes[8], actor.attributes[9]);
        }

        for (int j = 0; j < heroes.length; j++) {
            Actor actor1 = heroes[j];
            if (actor1.hasFlags(16)) {
                actor1.paint(graphics, actor1.attributes[8], actor1.attributes[9]);
                if (actionData[0] == 0) {
                    switch (actionMode) {
                    case 2: // '\002'
                        if (targetId == j) {
                            enemies[targetIndex].paint(graphics, actor1.attributes[8], actor1.attributes[9]);
                        }
                        break;

                    case 3: // '\003'
                        if (!actor1.hasFlags(512) && !actor1.hasFlags(256) && actor1.hasFlags(8)) {
                            enemies[targetIndex].paint(graphics, actor1.attributes[8], actor1.attributes[9]);
                        }
                        break;
                    }
                }
            }
        }

        drawBullets(graphics);
        if (Game.overlayOrder == 0) {
            Game.paintOverlay(graphics);
        }
        AlchemyPanel.paintShopScreen(graphics);
    }

    /**
     * Mode 0 returns to the hero menu: it removes the target highlights, shows the acting hero's
     * speech marker and forgets the action. Mode 1 starts target picking: the single modes
     * highlight the first candidate and the multi modes highlight them all. clearTargets runs
     * before actionMode is reset because it reads the old mode to know which actors were
     * highlighted.
     */
    private static void setSelectMode(int i) {
        switch (i) {
        case 0: // '\0'
            clearTargets();
            heroes[targetIndex].showSpeech = true;
            targetId = -1;
            targetActor = null;
            actionData = null;
            actionMode = -1;
            break;

        case 1: // '\001'
            heroes[targetIndex].showSpeech = false;
            targetCursor = 0;
            switch (actionMode) {
            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                // Single-target modes begin the cursor on the first candidate. The skill and item
                // menus refuse the revive modes while nobody is down, so the list is never empty.
                targetId = Integer.parseInt((String) targetLabels.elementAt(targetCursor));
                targetActor = (Actor) targetCandidates.elementAt(targetCursor);
                targetActor.showSpeech = true;
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 6: // '\006'
                for (int j = 0; j < targetCandidates.size(); j++) {
                    ((Actor) targetCandidates.elementAt(j)).showSpeech = true;
                }

                break;

            default:
                break;
            }
            break;
        }
        BattleScene.actionResult = i;
    }

    /**
     * Removes the highlights set for the current actionMode, so it has to be called before
     * actionMode or the candidate list changes.
     */
    private static void clearTargets() {
        switch (actionMode) {
        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
            if (targetActor != null) {
                targetActor.showSpeech = false;
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 6: // '\006'
            for (int i = 0; i < targetCandidates.size(); i++) {
                ((Actor) targetCandidates.elementAt(i)).showSpeech = false;
            }

            break;
        }
    }

    private static void enterHeroMenu() {
        // The acting hero is highlighted and its menu opens. enterHeroMenu runs when entering state
        // 5, before updateTarget reads actionResult.
        setSelectMode(0);
        AlchemyPanel.setPlayer((Hero) heroes[targetIndex]);
        AlchemyPanel.select(120);
    }

    /**
     * Renders the live battle frame into Game.screenBuffer. paintResult shows that buffer while
     * showFrame is true.
     */
    public static void paintScreen() {
        Graphics graphics = Game.screenBuffer.getGraphics();
        paintFrame(graphics, 0);
        AlchemyPanel.paintShopScreen(graphics);
    }

    private static void exitSkill() {
    }

    /**
     * With actionResult 0, the menu is polled until AlchemyPanel.pendingAction appears. Kinds 0 to
     * 2 build candidates from the hero's side and move to target picking; kind 3 defends and kind
     * 4 tries to escape. With actionResult 1, the keys move the cursor, confirm or cancel.
     */
    private static void updateTarget() {
        updateActors();
        switch (actionResult) {
        case 0: // '\0'
            AlchemyPanel.redraw();
            if (AlchemyPanel.pendingAction != null) {
                actionData = AlchemyPanel.pendingAction;
                hasResult = true;
                switch (actionData[0]) {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    actionMode = actionData[2];
                    targetCandidates.removeAllElements();
                    targetLabels.removeAllElements();
                    switch (actionMode) {
                    case 0: // '\0'
                    case 1: // '\001'
                        for (int j = 0; j < heroes.length; j++) {
                            Actor actor2 = heroes[j];
                            if (!actor2.hasFlags(512) && !actor2.hasFlags(256) && actor2.hasFlags(8)) {
                                targetCandidates.addElement(actor2);
                                targetLabels.addElement(String.valueOf(j));
                            }
                        }

                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                        for (int i = 0; i < enemies.length; i++) {
                            Actor actor1 = enemies[i];
                            if (!actor1.hasFlags(512) && !actor1.hasFlags(256) && actor1.hasFlags(8)) {
                                targetCandidates.addElement(actor1);
                                targetLabels.addElement(String.valueOf(i));
                            }
                        }

                        break;

                    case 4: // '\004'
                        targetCandidates.addElement(heroes[targetIndex]);
                        targetLabels.addElement(String.valueOf(targetIndex));
                        break;

                    // Modes 5 and 6 list heroes that have flag 512 or 256. Unlike the enemy path,
                    // nothing is added when that list is empty.
                    case 5: // '\005'
                    case 6: // '\006'
                        for (int k = 0; k < heroes.length; k++) {
                            Actor actor = heroes[k];
                            if (actor.hasFlags(512) || actor.hasFlags(256)) {
                                targetCandidates.addElement(actor);
                                targetLabels.addElement(String.valueOf(k));
                            }
                        }

                        if (targetCandidates.size() == 0) {
                        }
                        break;

                    default:
                        break;
                    }
                    setSelectMode(1);
                    break;

                case 3: // '\003'
                    Actor actor3 = heroes[targetIndex];
                    actor3.removeModifier((short) 0, (short) 6);
                    actor3.addModifier((short) 0, (short) 6, (short) (actor3.stats[6] * 50 / 100), (short) 100,
                            false);
                    actor3.showSpeech = false;
                    showMessage(actor3.getTitle(), "\u9632\u5FA1", (byte) 2);
                    changeState((byte) 9);
                    break;

                case 4: // '\004'
                    // Escape is refused outright in battle types 1, 2 and 3. Otherwise a
                    // TextDraw.chance(30) roll sets result 103, and the banner leads to state 7.
                    if (BattleScene.currentScene.stats[24] != 2 && BattleScene.currentScene.stats[24] != 3
                            && (BattleScene.currentScene.stats[24] != 1) && TextDraw.chance(30)) {
                        battleResult = 103;
                        showMessage(heroes[targetIndex].getTitle(), "\u9003\u8DD1\u6210\u529F", (byte) 7);
                        changeState((byte) 9);
                    } else {
                        // This changeState(2) runs the exit and entry hooks for state 2 and is
                        // then at once replaced by state 9. After state 9's banner finishes,
                        // updateBanner switches to state 2, back to the turn loop.
                        changeState((byte) 2);
                        showMessage(heroes[targetIndex].getTitle(), "\u9003\u8DD1\u5931\u8D25", (byte) 2);
                        changeState((byte) 9);
                    }
                    heroes[targetIndex].showSpeech = false;
                    break;
                }
            }
            break;

        case 1: // '\001'
            switch (actionMode) {
            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                // Key codes 2 and 1 move the cursor forward and back with wrap-around, moving the
                // highlight with it. With three candidates, forward from index 2 returns to 0 and
                // back from 0 goes to 2.
                if (KeyState.isPressedCode(2)) {
                    ((Actor) targetCandidates.elementAt(targetCursor)).showSpeech = false;
                    targetCursor++;
                    if (targetCursor >= targetLabels.size()) {
                        targetCursor = 0;
                    }
                    targetId = Integer.parseInt((String) targetLabels.elementAt(targetCursor));
                    targetActor = (Actor) targetCandidates.elementAt(targetCursor);
                    targetActor.showSpeech = true;
                } else if (KeyState.isPressedCode(1)) {
                    ((Actor) targetCandidates.elementAt(targetCursor)).showSpeech = false;
                    targetCursor--;
                    if (targetCursor < 0) {
                        targetCursor = targetLabels.size() - 1;
                    }
                    targetId = Integer.parseInt((String) targetLabels.elementAt(targetCursor));
                    targetActor = (Actor) targetCandidates.elementAt(targetCursor);
                    targetActor.showSpeech = true;
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 6: // '\006'
                for (int i1 = 0; i1 < targetCandidates.size(); i1++) {
                    ((Actor) targetCandidates.elementAt(i1)).showSpeech = true;
                }

                break;

            default:
                break;
            }
            // Confirming a basic hit goes straight to state 6; skills and items first show their
            // name in a banner. For a skill, actionData[5] selects the hero's slot. The hero is
            // marked frozen, and finishBattle later reads that mark together with hasAttacked.
            if (KeyState.isPressedCode(262144)) {
                clearTargets();
                switch (actionData[0]) {
                case 0: // '\0'
                    changeState((byte) 6);
                    break;

                case 1: // '\001'
                    String s = ((Hero) heroes[targetIndex]).slots[actionData[5]].getName();
                    showMessage(heroes[targetIndex].getTitle(), s, (byte) 6);
                    ((Hero) heroes[targetIndex]).frozen = true;
                    if (((Hero) heroes[targetIndex]).lastSelected != -1) {
                        ((Hero) heroes[targetIndex]).extraStats[((Hero) heroes[targetIndex]).lastSelected]++;
                    }
                    changeState((byte) 9);
                    break;

                case 2: // '\002'
                    String s1 = Hero.findSkill(String.valueOf(actionData[1])).getName();
                    showMessage(heroes[targetIndex].getTitle(), s1, (byte) 6);
                    changeState((byte) 9);
                    break;
                }
            } else if (KeyState.isPressedCode(655360)) {
                setSelectMode(0);
                AlchemyPanel.reopenMenu();
            }
            break;
        }
    }

    /**
     * In target mode showFrame is cleared, so later frames are repainted live and show the
     * highlights.
     */
    private static void paintResult(Graphics graphics) {
        if (showFrame) {
            graphics.drawImage(Game.screenBuffer, 0, 0, 0);
        } else {
            paintFrame(graphics, 0);
            AlchemyPanel.paintShopScreen(graphics);
        }
        if (actionResult == 0) {
            AlchemyPanel.drawStack(graphics);
        } else if (actionResult == 1) {
            showFrame = false;
        }
    }

    /**
     * Entry hook for state 6. For a basic hit in mode 2 the hero heads to a point 15 pixels right
     * of its target. For a skill with three heroes, when the caster is not the middle hero and the
     * middle one lacks flag 256, it moves to the middle hero and spreadAttack is set. With two
     * heroes it moves to their midpoint, so heroes at x 100 and 140 meet at 120.
     */
    private static void enterAction() {
        pendingAttack = null;
        pendingEffect = null;
        Actor actor = heroes[targetIndex];
        pendingAttack = makeEffect(actor, actionData, null);
        switch (actionData[0]) {
        case 0: // '\0'
            if (actionMode == 2 && targetActor != null) {
                ((Hero) actor).approachX = targetActor.attributes[8] + 15;
                ((Hero) actor).approachY = targetActor.attributes[9];
            }
            actor.direction = (byte) actionData[5];
            actor.setState((short) 9);
            break;

        case 1: // '\001'
            if (heroes.length == 3 && (Hero) actor != heroes[1] && !heroes[1].hasFlags(256)) {
                spreadAttack = true;
                ((Hero) actor).approachX = heroes[1].attributes[8];
                ((Hero) actor).approachY = heroes[1].attributes[9];
            }
            if (heroes.length == 2) {
                BattleScene.spreadAttack = false;
                ((Hero) actor).approachX = (heroes[1].attributes[8] + heroes[0].attributes[8]) / 2;
                ((Hero) actor).approachY = (heroes[1].attributes[9] + heroes[0].attributes[9]) / 2;
            }
            // A hero's skill costs its MP once, as it is cast.
            applyStatBonus(actor, actionData);
            actor.direction = (byte) (actionData[5] + 1);
            actor.setState((short) 9);
            break;
        }
    }

    /**
     * Target labels are left as they are; every path that refills targetCandidates clears both
     * lists together.
     */
    private static void exitAction() {
        actionData = null;
        targetCursor = 0;
        targetActor = null;
        targetCandidates.removeAllElements();
    }

    /**
     * Basic hits and skills land under the same trigger test as updateExecute. Items are applied
     * only on the first frame of the state, where timers[0] is 1.
     */
    private static void updateMove() {
        updateActors();
        Actor actor = heroes[targetIndex];
        switch (actionData[0]) {
        case 0: // '\0'
        case 1: // '\001'
            if (timers[0] == 1) {
                switch (targetIndex) {
                default:
                    break;
                }
            }
            boolean flag = pendingAttack != null && pendingAttack.canTrigger() && pendingAttack.hasFrame();
            boolean flag1 = actor.isInRange() && actor.hasTarget();
            if (flag || flag1) {
                switch (actionMode) {
                case 0: // '\0'
                case 2: // '\002'
                case 4: // '\004'
                case 5: // '\005'
                    if (actor.isTarget(2)) {
                        if (applySkill(actor, targetActor, actionData)) {
                            pendingEffect = makeEffect(actor, actionData, targetActor);
                        }
                        break;
                    }
                    pendingEffect = makeEffect(actor, actionData, targetActor);
                    if (targetActor instanceof Hero) {
                        targetActor.setState((short) 10);
                    } else if (targetActor instanceof FightEnemy) {
                        targetActor.setState((short) 10);
                    }
                    break;

                case 1: // '\001'
                case 3: // '\003'
                case 6: // '\006'
                    if (actionMode == 3) {
                    }
                    if (actor.isTarget(2)) {
                        for (int j = 0; j < targetCandidates.size(); j++) {
                            Actor actor2 = (Actor) targetCandidates.elementAt(j);
                            if (applySkill(actor, actor2, actionData)) {
                                pendingEffect = makeEffect(actor, actionData, actor2);
                            }
                        }

                    } else {
                        for (int l = 0; l < targetCandidates.size(); l++) {
                            Actor actor1 = (Actor) targetCandidates.elementAt(l);
                            pendingEffect = makeEffect(actor, actionData, actor1);
                            if (actor1 instanceof Hero) {
                                actor1.setState((short) 10);
                            } else if (actor1 instanceof FightEnemy) {
                                actor1.setState((short) 10);
                            }
                        }
                    }
                    break;
                }
            }
            break;

        case 2: // '\002'
            if (timers[0] == 1) {
                switch (actionMode) {
                case 0: // '\0'
                case 2: // '\002'
                case 4: // '\004'
                case 5: // '\005'
                    if (applyItem(targetActor, actionData, 1)) {
                        pendingEffect = makeEffect(actor, actionData, targetActor);
                    }
                    break;

                case 1: // '\001'
                case 3: // '\003'
                case 6: // '\006'
                    for (int i = 0; i < targetCandidates.size(); i++) {
                        Actor actor3 = (Actor) targetCandidates.elementAt(i);
                        // Every candidate but the last is passed 0 for times and the last is
                        // passed 1, so three candidates get 0, 0 and 1.
                        if (applyItem(actor3, actionData, i == targetCandidates.size() - 1 ? 1 : 0)) {
                            pendingEffect = makeEffect(actor, actionData, actor3);
                        }
                    }
                    break;
                }
            }
            break;
        }
        // The turn ends when no enemy without flags 512 and 256 still has an unfinished effect.
        // Hits and skills also wait for the hero's paused flag, which is cleared here before the
        // five-tick delay starts.
        boolean flag2 = true;
        for (int i1 = 0; i1 < enemies.length; i1++) {
            FightEnemy fightEnemy = (FightEnemy) enemies[i1];
            if (fightEnemy != null && !fightEnemy.hasFlags(512) && !fightEnemy.hasFlags(256)) {
                for (int j1 = 0; j1 < fightEnemy.effects.length; j1++) {
                    if (fightEnemy.effects[j1] != null && !fightEnemy.effects[j1].isAnimDone()) {
                        flag2 = false;
                        break;
                    }
                }
            }
        }
        boolean flag4 = false;
        if (actionData[0] != 0 && actionData[0] != 1) {
            if (flag2) {
                flag4 = true;
            }
        } else if (flag2 && actor.paused) {
            flag4 = true;
        }
        if (flag4) {
            actor.paused = false;
            timers[1] = 5;
            changeState((byte) 2);
        }
    }

    /**
     * For a basic hit, the acting hero is drawn in the enemy loop: in mode 2 right after its
     * target, and in mode 3 at each living enemy's position. The hero loops skip it, so for other
     * modes it is not drawn during the hit.
     */
    private static void paintMove(Graphics graphics) {
        paintBackground(graphics, Game.shakeOffset[0], Game.shakeOffset[1]);
        if (Game.overlayOrder == 1) {
            Game.paintOverlay(graphics);
        }
        for (int i = 0; i < enemies.length; i++) {
            Actor actor = enemies[i];
            if (!actor.hasFlags(16))
                continue;
            actor.paint(graphics, actor.attributes[8], actor.attributes[9]);
            if (actionData[0] == 0) {
                switch (actionMode) {
                case 2: // '\002'
                    if (targetId == i)
                        heroes[targetIndex].paint(graphics, heroes[targetIndex].attributes[8],
                                heroes[targetIndex].attributes[9]);
                    break;

                case 3: // '\003'
                    if (!actor.hasFlags(512) && !actor.hasFlags(256) && actor.hasFlags(8)) {
                        heroes[targetIndex].paint(graphics, actor.attributes[8], actor.attributes[9]);
                    }
                    break;
                }

            }
        }

        // The three-hero order applies for one frame only, because redrawHeroes is cleared right
        // after.
        if (BattleScene.redrawHeroes && heroes.length == 3) {
            // middle hero first so the outer ones are drawn over it
            int ai[] = { 1, 0, 2 };
            for (int j = 0; j < ai.length; j++) {
                Actor actor2 = heroes[ai[j]];
                if (!actor2.hasFlags(16))
                    continue;
                if (targetIndex == ai[j]) {
                    if (actionData[0] == 0)
                        continue;
                    actor2.paint(graphics, actor2.attributes[8], actor2.attributes[9]);
                } else {
                    actor2.paint(graphics, actor2.attributes[8], actor2.attributes[9]);
                }
            }

            redrawHeroes = false;
        } else {
            for (int k = 0; k < heroes.length; k++) {
                Actor actor3 = heroes[k];
                if (!actor3.hasFlags(16))
                    continue;
                if (targetIndex == k) {
                    if (actionData[0] != 0) {
                        actor3.paint(graphics, actor3.attributes[8], actor3.attributes[9]);
                    }
                } else {
                    actor3.paint(graphics, actor3.attributes[8], actor3.attributes[9]);
                }
            }

        }
        drawBullets(graphics);
        if (Game.overlayOrder == 0) {
            Game.paintOverlay(graphics);
        }
        AlchemyPanel.paintShopScreen(graphics);
    }

    /**
     * Entry hook for state 7. It sets Game.variables[8] to 1 for a win and 2 otherwise. On a win
     * it collects loot and experience into message pages. The pages for heroes with both
     * hasAttacked and frozen are added first, followed by the loot, experience and learned-skill
     * pages.
     */
    private static void finishBattle() {
        if (battleResult == 102) {
            Game.variables[8] = 1;
        } else {
            Game.variables[8] = 2;
        }
        if (battleResult == 102) {
            messagePages.removeAllElements();
            rewardLines.removeAllElements();
            levelUpLines.removeAllElements();
            skillLines.removeAllElements();
            Vector vector = new Vector();
            Vector vector1 = new Vector();
            int exp = 0;
            int gold = 0;
            // Experience adds up over every enemy. Gold and drops need a chance roll on
            // mapStats[...][7] per enemy; the [8] drop always adds a new line, while [9] drops are
            // merged by name, so two identical [9] drops read "name X2".
            for (int i = 0; i < enemies.length; i++) {
                Actor actor = enemies[i];
                exp += actor.stats[11];
                if (TextDraw.chance(GameData.mapStats[actor.attributes[14]][7])) {
                    gold += actor.getScore();
                    short bigDrop = GameData.mapStats[actor.attributes[14]][8];
                    if (bigDrop != -1) {
                        Item item = Item.create(0, bigDrop);
                        Hero.addActive(item);
                        vector.addElement(item.getName());
                        vector1.addElement(String.valueOf(1));
                    }
                    short normalDrop = GameData.mapStats[actor.attributes[14]][9];
                    if (normalDrop != -1) {
                        Item item1 = Item.create(1, normalDrop);
                        Hero.addToInventory(item1);
                        if (!vector.contains(item1.getName())) {
                            vector.addElement(item1.getName());
                            vector1.addElement(String.valueOf(1));
                        } else {
                            int k1 = vector.indexOf(item1.getName());
                            int l1 = Integer.parseInt((String) vector1.elementAt(k1)) + 1;
                            vector1.removeElementAt(k1);
                            vector1.insertElementAt(String.valueOf(l1), k1);
                        }
                    }
                }
            }

            for (int j = 0; j < vector.size(); j++) {
                rewardLines.addElement(
                        new StringBuffer().append("").append(vector.elementAt(j)).append(" X")
                                .append(vector1.elementAt(j)).toString());
            }

            // The gold line is added on every win, so messagePages is never empty for result 102.
            // Each hero in the battle gets the full experience total rather than a share.
            Game.heroes[0].addScore(gold);
            rewardLines.addElement(new StringBuffer().append("\u5F97\u5230\u91D1\u94B1 ").append(gold).toString());
            for (int k = 0; k < heroes.length; k++) {
                Hero hero = (Hero) heroes[k];
                hero.stats[24] += exp;
                levelUpLines.addElement(new StringBuffer().append("[").append(hero.getName()).append("]\u5F97\u7ECF\u9A8C")
                        .append(exp).toString());
                int j1 = hero.accumulateTime();
                if (hero.hasAttacked && hero.frozen) {
                    lastMessage = hero.buildLevelUpMessage();
                    if (lastMessage != null) {
                        messagePages.addElement(lastMessage);
                    }
                    hero.hasAttacked = false;
                    hero.frozen = false;
                }
                if (j1 != -1) {
                    levelUpLines.addElement(
                            new StringBuffer().append("[").append(hero.getName()).append("]\u5347\u81F3").append(j1)
                                    .append("\u7EA7").toString());
                }
                // A slot is learned when its required level is not -1, its progress is 0 and the
                // hero's stats[16] has reached the required level; advanceSlot then moves it on.
                for (int i2 = 0; i2 < hero.slots.length; i2++) {
                    if (hero.slots[i2] != null && hero.slots[i2].getRequiredLevel() != -1
                            && hero.slots[i2].getProgress() == 0
                            && hero.slots[i2].getRequiredLevel() <= hero.stats[16]) {
                        skillLines.addElement(new StringBuffer().append("[").append(hero.getName())
                                .append("]\u4E60\u5F97\u201C").append(hero.slots[i2].getName()).append("\u201D").toString());
                        hero.advanceSlot(i2);
                    }
                }

            }

            pageIndex = 0;
            if (rewardLines.size() > 0) {
                String s = "";
                for (int l = 0; l < rewardLines.size(); l++) {
                    s = new StringBuffer().append(s).append((String) rewardLines.elementAt(l)).append("&").toString();
                }

                messagePages.addElement(s);
            }
            if (levelUpLines.size() > 0) {
                String s1 = "";
                for (int i1 = 0; i1 < levelUpLines.size(); i1++) {
                    s1 = new StringBuffer().append(s1).append((String) levelUpLines.elementAt(i1)).append("&").toString();
                }

                messagePages.addElement(s1);
            }
            if (skillLines.size() > 0) {
                String s2 = "";
                for (int j2 = 0; j2 < skillLines.size(); j2++) {
                    s2 = new StringBuffer().append(s2).append((String) skillLines.elementAt(j2)).append("&").toString();
                }

                messagePages.addElement(s2);
            }
        }
        // Clears keys so that a key held when the battle ended does not skip the first reward
        // page.
        KeyState.resetKeys();
    }

    private static void exitReward() {
    }

    /**
     * A win pages through messagePages on key 327680, and the last page leads to state 8 and
     * raises the variable named by stats[35]. Other results wait instead: timers[0]++ adds to
     * update's own increment, so the test passes on the eleventh frame.
     */
    private static void updateReward() {
        updateActors();
        if (battleResult == 102 && messagePages.size() > 0) {
            if (KeyState.isPressedCode(327680)) {
                KeyState.resetKeys();
                pageIndex++;
                scrollOffset = 0;
                if (pageIndex >= messagePages.size()) {
                    changeState((byte) 8);
                    if (BattleScene.currentScene.stats[35] != -1) {
                        Game.variables[BattleScene.currentScene.stats[35]]++;
                    }
                }
            }
        } else if (timers[0]++ > 20) {
            changeState((byte) 8);
        }
    }

    /**
     * The scene is dimmed with a half-transparent black fill over 320x240, then the actors are
     * drawn again above it. On a long page scrollOffset falls by 3 each frame. Once the text has
     * scrolled fully past, it jumps to the box height so the text re-enters from below.
     */
    private static void paintReward(Graphics graphics) {
        paintBackground(graphics, 0, 0);
        AlchemyPanel.paintShopScreen(graphics);
        TextDraw.fillAlpha(graphics, 0, 0, 320, 240, 0x80000000);
        paintActors(graphics, 0, 0);
        switch (battleResult) {
        case 101: // 'e'
            graphics.setColor(0xffffff);
            AlchemyPanel.drawDialogText(graphics, "\u6218\u6597\u5931\u8D25", null, null);
            break;

        case 102: // 'f'
            if (messagePages.size() > 0 && pageIndex < messagePages.size()) {
                String s = (String) messagePages.elementAt(pageIndex);
                int ai[] = AlchemyPanel.getLayout(196611)[0];
                AlchemyPanel.drawFrameFull(graphics, 196611);
                graphics.setColor(0xffffff);
                int i = AlchemyPanel.drawTextIn(graphics, s, scrollOffset + 3, ai, 17);
                if (i > ai[4]) {
                    scrollOffset -= 3;
                }
                if (-scrollOffset > i) {
                    scrollOffset = ai[4];
                }
            }
            break;

        case 103: // 'g'
            graphics.setColor(0xffffff);
            AlchemyPanel.drawDialogText(graphics, "\u9003\u8DD1\u6210\u529F", null, null);
            break;
        }
    }

    static void enterEndDummy() {
    }

    static void exitSkillDummy() {
    }

    /**
     * Entry hook for state 8. The fade-out starts here, and updateLeave waits for it to finish
     * before restoring anything.
     */
    private static void enterLeave() {
        Game.startFade(1, 15);
        Game.leaveBattle();
    }

    static void exitLeave() {
    }

    /**
     * After the fade, heroes get back the state saved in collectSpawns. Then the world scene and
     * camera are restored and the branch variable from setBranch is written. The battle type and
     * the result decide the Game state to return to. A loss goes to Game state 5 in types 0 and 1,
     * while types 2 and 3 always resume the script.
     */
    private static void updateLeave() {
        if (Game.isFadeDone()) {
            for (int i = 0; i < heroes.length; i++) {
                Hero hero = (Hero) heroes[i];
                hero.restoreState();
                hero.clearActiveEffects();
                hero.reapplyModifiers();
                hero.clearEffects();

                switch (BattleScene.currentScene.stats[24]) {
                case 2: // '\002'
                    hero.removeFlags(2048);
                    break;
                }
            }

            Game.restoreScene();

            Game.tileLayer.updateViewport(Game.cameraX, Game.cameraY, true);
            if (selectedIndex != -1) {
                switch (battleResult) {
                case 101: // 'e'
                    Game.variables[selectedIndex] = 2;
                    break;

                case 102: // 'f'
                    Game.variables[selectedIndex] = 1;
                    break;
                }
            }

            switch (battleResult) {
            case 102: // 'f'
                for (int j = 0; j < heroes.length; j++) {
                    Actor actor = (Hero) heroes[j];
                    if (actor.hasFlags(256)) {
                        actor.resetBasic();
                    }
                }

                break;

            // An escape also removes flags 8 and 16 from every enemy, as battle type 3 does below.
            case 103: // 'g'
                for (int k = 0; k < heroes.length; k++) {
                    Actor actor1 = (Hero) heroes[k];
                    if (actor1.hasFlags(256)) {
                        actor1.resetBasic();
                    }
                }

                for (int l = 0; l < enemies.length; l++) {
                    Actor actor2 = (FightEnemy) enemies[l];
                    actor2.removeFlags(8);
                    actor2.removeFlags(16);
                }

                break;
            }
            switch (BattleScene.currentScene.stats[24]) {
            case 0: // '\0'
                switch (battleResult) {
                case 100: // 'd'
                case 102: // 'f'
                case 103: // 'g'
                    Game.playMusic(savedMusic);
                    Game.setState(4);
                    break;

                case 101: // 'e'
                    Game.setState(5);
                    break;
                }
                break;

            case 1: // '\001'
                switch (battleResult) {
                case 100: // 'd'
                case 102: // 'f'
                case 103: // 'g'
                    Game.playMusic(savedMusic);
                    Game.resumeScript();
                    Game.setState(8);
                    break;

                case 101: // 'e'
                    Game.setState(5);
                    break;
                }
                break;

            case 2: // '\002'
                Game.playMusic(savedMusic);
                Game.resumeScript();
                Game.setState(8);
                break;

            case 3: // '\003'
                for (int i1 = 0; i1 < heroes.length; i1++) {
                    Hero hero1 = (Hero) heroes[i1];
                    hero1.resetBasic();
                }

                for (int j1 = 0; j1 < enemies.length; j1++) {
                    Actor actor3 = (FightEnemy) enemies[j1];
                    actor3.removeFlags(8);
                    actor3.removeFlags(16);
                }

                Game.playMusic(savedMusic);
                Game.resumeScript();
                Game.setState(8);
                break;
            }
        }
    }

    private static void paintLeave(Graphics graphics) {
        paintBackground(graphics, 0, 0);
        AlchemyPanel.paintShopScreen(graphics);
        if (BattleScene.currentScene.stats[24] == 0 && battleResult == 101) {
        }
        Game.paintOverlay(graphics);
    }

    /**
     * Fires the trigger code of the pending caster and target animations, then the range code of
     * each active actor that is in range, at that actor's position.
     */
    private static void applyHits() {
        if (pendingAttack != null && pendingAttack.canTrigger()) {
            triggerAction(pendingAttack.owner, pendingAttack.getFrameTime(), pendingAttack.worldX, pendingAttack.worldY,
                    pendingAttack.getFrameDuration() != 0);
        }
        if (pendingEffect != null && pendingEffect.canTrigger()) {
            triggerAction(pendingEffect.owner, pendingEffect.getFrameTime(), pendingEffect.worldX,
                    pendingEffect.worldY, pendingEffect.getFrameDuration() != 0);
        }
        if (allActors != null) {
            for (int i = 0; i < allActors.length; i++) {
                Actor actor = allActors[i];
                boolean flag1 = false;

                if (actor.hasFlags(8) && actor.isInRange()) {
                    if (actor.getFrame() != 0) {
                        flag1 = true;
                    }
                    triggerAction(actor, actor.getRange(), actor.attributes[8], actor.attributes[9], flag1);
                }
            }
        }
    }

    /**
     * Codes 0 and below do nothing. Codes 10 to 15 start screen effects, with 12 to 15 moving the
     * view by -1 or 1 and by 1 or 1000. Any other positive code spawns flyer code - 1, so code 4
     * spawns flyer 3 at (j, k).
     */
    private static void triggerAction(Actor actor, int i, int j, int k, boolean flag) {
        switch (i) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        default:
            if (i >= 1) {
                spawnEffect(i - 1, j, k, (Actor) null);
            }
            break;

        case 10: // '\n'
            Game.startEffect(3, 600);
            break;

        case 11: // '\013'
            Game.setEffectMode(0);
            Game.startFlash(5);
            break;

        case 12: // '\f'
            Game.setEffectMode(1);
            Game.variables[34] = 0;
            Game.moveView(-1, 1);
            break;

        case 13: // '\r'
            Game.setEffectMode(1);
            Game.variables[34] = 1;
            Game.moveView(1, 1);
            break;

        case 14: // '\016'
            Game.setEffectMode(1);
            Game.variables[34] = 0;
            Game.moveView(-1, 1000);
            break;

        case 15: // '\017'
            Game.setEffectMode(1);
            Game.variables[34] = 1;
            Game.moveView(1, 1000);
            break;
        }
    }

    /**
     * The pool is allocated once and kept until release(). At most 500 effect parts can be live at
     * once, and any extra parts are dropped.
     */
    private static void ensureBuffers() {
        if (effectSlots == null) {
            effectSlots = new int[500][];
            effectOwners = new Actor[500];
        }
    }

    private static void releaseBuffers() {
        effectSlots = (int[][]) null;
        effectOwners = null;
    }

    private static void spawnEffect(int i, int j, int k, Actor actor) {
        if (i >= FlyerData.flyerTiming.length || i < 0)
            return;
        createEffectSlots(j, k, i, 1, 0, actor);
    }

    /**
     * Builds one int[30] record per part of flyerTiming[i] and copies it into the first free pool
     * slots. Record layout: [0] motion type, [1] tile map, [2] action, [4]/[5] angle/speed, [6]
     * action for state 1, and [7]/[8] acceleration. Then [9]/[10] position, [11] flags, [12] life
     * counter, [13] frame mode, [14] follow marker, [17]/[18] velocity, [19]/[20] animation
     * cursor, [21] state, [22] frame, and [28]/[29] the raw offsets. Returns the local records,
     * not the pooled copies.
     */
    private static int[][] createEffectSlots(int x, int y, int i, int parent, int mode, Actor owner) {
        short array[][][] = FlyerData.flyerTiming;
        int slots[][] = new int[array[i].length][30];
        for (int i1 = 0; i1 < slots.length; i1++) {
            slots[i1][0] = array[i][i1][0];
            slots[i1][1] = array[i][i1][1];
            slots[i1][2] = array[i][i1][2];
            slots[i1][3] = array[i][i1][3];
            slots[i1][4] = array[i][i1][4];
            slots[i1][5] = array[i][i1][5];
            slots[i1][6] = array[i][i1][6];
            slots[i1][7] = array[i][i1][7];
            slots[i1][8] = array[i][i1][8];
            slots[i1][28] = array[i][i1][9];
            slots[i1][29] = array[i][i1][10];
            // An x of -1 means the right screen edge, -2 a random x across the 320-pixel view, and
            // anything else an offset from x. The same rules apply to y with 240.
            if (array[i][i1][9] == -1) {
                slots[i1][9] = Game.cameraX + 320;
            } else if (array[i][i1][9] == -2) {
                slots[i1][9] = Game.cameraX + TextDraw.random(320);
            } else {
                slots[i1][9] = x + array[i][i1][9];
            }
            if (array[i][i1][10] == -1) {
                slots[i1][10] = Game.cameraY + 240;
            } else if (array[i][i1][10] == -2) {
                slots[i1][10] = Game.cameraY + TextDraw.random(240);
            } else {
                slots[i1][10] = y + array[i][i1][10];
            }
            slots[i1][11] = array[i][i1][11];
            slots[i1][12] = array[i][i1][12];
            slots[i1][13] = array[i][i1][13];
            // An owner makes the part follow it each frame at the offset kept in [28] and [29].
            if (owner != null) {
                slots[i1][14] = 0;
            } else {
                slots[i1][14] = -1;
            }
            slots[i1][15] = parent;
            slots[i1][16] = -1;
            slots[i1][17] = 0;
            slots[i1][18] = 0;
            slots[i1][19] = 0;
            slots[i1][20] = 0;
            setEffectState(slots[i1], (short) 0);
            setEffectFrame(slots[i1], (short) -1);
            slots[i1][23] = 0;
            int ai[] = new int[2];

            // Motion type 0 starts with speed [5] split along angle [4], and faces the nearest
            // direction to that angle.
            switch (slots[i1][0]) {
            case 0: // '\0'
                ai = computeOffset(slots[i1][5], slots[i1][4]);
                setEffectFrame(slots[i1], Actor.nearestDirection(slots[i1][4]));
                slots[i1][17] = ai[0];
                slots[i1][18] = ai[1];
                break;

            default:
                break;
            }
        }

        int i2 = 0;
        for (int l1 = 0; l1 < effectSlots.length && i2 < slots.length; l1++) {
            if (effectSlots[l1] == null) {
                effectSlots[l1] = new int[slots[i2].length];
                effectOwners[l1] = owner;
                for (int j1 = 0; j1 < slots[i2].length; j1++) {
                    effectSlots[l1][j1] = slots[i2][j1];
                }

                i2++;
            }
        }

        return slots;
    }

    /**
     * Each live record advances its animation first, then may be freed: in state 1 with a zero
     * cursor, when [12] is 1, or with a zero cursor and no flag bit 16. [12] counts toward 0 when
     * negative, which hides and freezes the part, and down to 1 when above 1. A [12] of 5 is freed
     * on the fifth update and a 0 lives on.
     */
    private static void updateEffects() {
        if (effectSlots == null) {
            return;
        }
        for (int i = 0; i < effectSlots.length; i++) {

            if (effectSlots[i] != null) {
                int j = effectSlots[i][1];
                if (j != -1) {
                    TileMap flyer = Game.tileMaps[j];
                    if (flyer != null) {
                        animateEffect(flyer, (short) effectSlots[i][2], effectSlots[i]);
                    }
                }
                if (effectSlots[i][21] == 1 && effectSlots[i][19] == 0 && effectSlots[i][20] == 0) {
                    effectSlots[i] = null;
                } else if (effectSlots[i][12] == 1) {
                    effectSlots[i] = null;
                } else if (!hasFlag(effectSlots[i], (short) 16) && effectSlots[i][19] == 0
                        && effectSlots[i][20] == 0) {
                    effectSlots[i] = null;
                }
            }

            if (effectSlots[i] != null) {
                if (effectSlots[i][14] != -1 && effectOwners[i] != null) {
                    effectSlots[i][9] = effectOwners[i].attributes[8] + effectSlots[i][28];
                    effectSlots[i][10] = effectOwners[i].attributes[9] + effectSlots[i][29];
                }
                if (effectSlots[i][12] >= 0 && effectSlots[i][21] != 1) {
                    switch (effectSlots[i][0]) {
                    case 0: // '\0'
                        // Acceleration is added to the velocity before the velocity moves the
                        // part, so a velocity of 2 with acceleration 1 moves it by 3, then 4.
                        effectSlots[i][17] += effectSlots[i][7];
                        effectSlots[i][18] += effectSlots[i][8];
                        effectSlots[i][9] += effectSlots[i][17];
                        effectSlots[i][10] += effectSlots[i][18];
                        break;

                    default:
                        break;
                    }
                }
                if (effectSlots[i][12] < 0) {
                    effectSlots[i][12]++;
                }
                if (effectSlots[i][12] > 1) {
                    effectSlots[i][12]--;
                }
            }
        }

    }

    /**
     * Records with a negative [12] are still waiting and are not drawn. Each other record draws
     * its tile map with action [2] and cursor frame [19] at [9], [10].
     */
    public static void drawBullets(Graphics graphics) {
        if (effectSlots == null) {
            return;
        }
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] != null && effectSlots[i][12] >= 0) {
                int j = effectSlots[i][1];
                if (j < 0 || j > Game.tileMaps.length)
                    continue;
                TileMap v = Game.tileMaps[j];
                if (v != null) {
                    v.drawTilesDefault(graphics, effectSlots[i][2], effectSlots[i][19], effectSlots[i][9], effectSlots[i][10], false);
                } else {
                    System.out.println(
                            ">>drawBullet(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
                }
            }
        }

    }

    /**
     * The cursor goes through the shared tempPos, so the returned array is overwritten by the next
     * call.
     */
    private static final short[] animateEffect(TileMap flyer, short action, int ai[]) {
        tempPos[0] = (short) ai[19];
        tempPos[1] = (short) ai[20];
        flyer.advanceCursor(action, tempPos);
        ai[19] = tempPos[0];
        ai[20] = tempPos[1];
        return tempPos;
    }

    /**
     * A speed of 0 returns a zero offset without calling the velocity helpers. Otherwise the angle
     * splits the speed into x and y components.
     */
    public static int[] computeOffset(int speed, int angle) {
        int ai[] = new int[2];
        if (speed == 0) {
            ai[1] = 0;
            ai[0] = 0;
        } else {
            ai[0] = TextDraw.velocityX(speed, angle);
            ai[1] = TextDraw.velocityY(speed, angle);
        }
        return ai;
    }

    /**
     * Entering state 1 switches the action to [6] unless [6] is negative.
     */
    public static void setEffectState(int ai[], short effectState) {
        ai[21] = effectState;
        if (effectState == 1) {
            if (ai[6] >= 0) {
                ai[2] = ai[6];
            }
        }
    }

    public static boolean hasFlag(int slot[], short mask) {
        if ((slot[11] & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Negative frames are ignored. Frame mode 4 halves the frame into the action, so frame 7 gives
     * 3; modes 8 and 16 use it as is, and other modes leave [2] alone.
     */
    public static void setEffectFrame(int ai[], short frame) {
        if (frame < 0)
            return;
        ai[22] = frame;
        switch (ai[13]) {
        case 4: // '\004'
            ai[2] = (short) (frame / 2);
            break;

        case 8: // '\b'
            ai[2] = frame;
            break;

        case 16: // '\020'
            ai[2] = frame;
            break;
        }
    }

    /**
     * Charges only skills. A positive skillStats[9] is a flat cost; otherwise it is a percentage
     * of stats[4], so -10 with stats[4] = 200 changes MP by -20 and 0 changes nothing.
     */
    private static void applyStatBonus(Actor actor, int action[]) {
        switch (action[0]) {
        case 1: // '\001'
            short statModifiers[] = GameData.skillStats[action[1]];
            if (statModifiers[9] > 0) {
                actor.changeMp(-statModifiers[9]);
            } else {
                actor.changeMp(statModifiers[9] * actor.stats[4] / 100);
            }
            break;
        }
    }

}
