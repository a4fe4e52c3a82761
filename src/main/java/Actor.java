/*
 * Base class for game characters, keeping each actor's state in two short arrays: attributes
 * (class, id, low flag bits, state, animation, frame, position, facing) and stats (current and
 * capped values, score halves, high flag bits). setAttributes must run first: it registers the
 * actor with Game, copies the start position and calls the subclass initStats, and every later
 * method reads both arrays. Timed effects (activeEffects) and stat modifiers (modifiers) change
 * stats in place and record what they did, so revoking or removing them undoes the change exactly.
 * Per frame, callers use updateState to dispatch to state hooks, updateAnimation or moveToTarget
 * to move, playAnimation to advance the cursor, and paint to draw. Subclasses supply getFrames,
 * initStats, onStateChanged and applyLevel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor{
    public boolean visible = false;
    public int nextState;
    public int lastState;
    public short[] attributes;
    public short[] stats;
    public short posX;
    public short posY;
    /**
     * Five effect slots. addEffect fills the first empty one, and drawAllEffects empties a slot
     * when its animation's draw returns true.
     */
    public Animation[] effects = new Animation[5];
    public byte hitCount;
    public short mapX;
    public short mapY;
    public short prevState;
    public short stateTime;
    public short[] offset = new short[2];
    public short targetX;
    public short targetY;
    public short arriveState;
    public int stuckCount;
    /**
     * Shared count of actors walking a moveTo path with flag 64. moveTo(reset) raises it and
     * moveToTarget lowers it on arrival, so it is nonzero while any tracked walk is still running.
     */
    public static byte activeMoveCount = 0;
    public byte direction;
    public byte flag;
    public short[] boundingBox = new short[4];
    /**
     * Each entry is a String[]{text, rise}: rise is the current upward offset in pixels, kept as a
     * string and updated every frame by drawFloatingTexts.
     */
    public Vector floatingTexts = new Vector();
    public int selectedId = -1;
    public static final short[] defaultBounds = {-10, -10, 4, 4};
    public short[] collisionBox = new short[4];
    public boolean showSpeech;
    public byte[][] keyFrames;
    public byte[][] frameTable;
    public short weight;
    public short layer = 0;
    public byte[] data;
    public boolean dead;
    public boolean inRange;
    public Vector messageIds = new Vector();
    public static final byte[] actionIds = {2, 3, 4, 7, 8, 9, 15};
    /**
     * One row per GameData unit index, each of seven shorts: [0] active flag, [1] amount taken
     * from stats[0], [2] unit index, [3] remaining ticks, [4] effect type, [5] strength, [6]
     * animation drawn while active. It is allocated lazily by applyEffect.
     */
    private short[][] activeEffects;
    public boolean paused;
    /**
     * Each element is short[4]{type, subType, value actually applied, remaining ticks}. Type 0
     * targets stats and type 1 targets attributes, and each type/subType pair appears at most
     * once, because addModifier always returns when it finds an existing pair.
     */
    private Vector modifiers;
    public int scriptIndex;
    public int frameIndex = 0;
    public int facing = 0;
    public int speechOffsetX = 0;
    public short[] drawOffset = new short[2];
    /**
     * Eight headings spaced 32 apart on a 256-unit circle, matched against angles by
     * nearestDirection.
     */
    public static final short[] directionAngles = { 0, 32, 64, 96, 128, 160, 192, 224 };

    /**
     * Keeps the given array itself, so later writes to attributes are visible to whoever else
     * holds it. initStats runs last, after registration and after the position copy, so a subclass
     * can rely on both.
     */
    public void setAttributes(short[] attrs) {
        this.attributes = attrs;
        Game.registerActor(this);
        posX = this.attributes[8];
        posY = this.attributes[9];
        initStats();
    }

    public void clearSpeech() {
        inRange = false;
        messageIds.removeAllElements();
    }

    public abstract byte[][] getFrames();

    /**
     * Starts the timed effect stored at row index of GameData.unitStats. It refuses when any
     * active slot already has the same effect type, which also covers this same row being active,
     * and otherwise succeeds only when the row's slot is idle.
     */
    public boolean applyEffect(int index) {
        if (activeEffects == null) {
            activeEffects = new short[GameData.unitCount][7];
        }
        short type = GameData.unitStats[index][2];
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i][0] == 1 && type == activeEffects[i][4]) {
                return false;
            }
        }
        short[] slot = activeEffects[index];
        if (slot[0] == 0) {
            short[] src = GameData.unitStats[index];
            slot[2] = (short) index;
            slot[3] = src[3];
            slot[4] = src[2];
            slot[5] = src[1];
            slot[6] = src[0];
            slot[0] = 1;
            // Type 1 removes a percentage of stats[0] and type 2 removes all of it. Either way
            // slot[1] keeps the removed part so revokeEffect can give it back. Other types change
            // no stat here.
            switch (slot[4]) {
                case 1: {
                    if (slot[5] < 0) {
                        slot[5] = 0;
                    } else if (slot[5] > 100) {
                        slot[5] = 100;
                    }
                    // part is what remains after removing slot[5] percent: with stats[0]=50 and
                    // strength 40, part=30, slot[1]=20 and stats[0] becomes 30.
                    int part = (100 - slot[5]) * stats[0] / 100;
                    slot[1] = (short) (stats[0] - part);
                    stats[0] = (short) part;
                    break;
                }
                case 2:
                    slot[1] = stats[0];
                    stats[0] = 0;
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false only when no effect was ever applied. Otherwise it revokes each active slot
     * and returns true, even if none was active.
     */
    public boolean clearActiveEffects() {
        if (activeEffects == null) {
            return false;
        }
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i][0] == 1) {
                revokeEffect(i);
            }
        }
        return true;
    }

    /**
     * Type 1 adds the saved amount back on top of the current stats[0], so changes made in the
     * meantime survive. Type 2 overwrites stats[0] with the saved value. Returns false if the slot
     * was already idle.
     */
    public boolean revokeEffect(int index) {
        if (activeEffects == null) {
            return false;
        }
        short[] slot = activeEffects[index];
        if (slot[0] == 1) {
            slot[0] = 0;
            switch (slot[4]) {
                case 1:
                    stats[0] += slot[1];
                    break;
                case 2:
                    stats[0] = slot[1];
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Called once per tick. Each active slot counts down slot[3] and is revoked when it reaches 0.
     */
    public void tickEffects() {
        if (activeEffects == null) {
            return;
        }
        for (int i = 0; i < activeEffects.length; i++) {
            short[] slot = activeEffects[i];
            if (slot[0] == 1) {
                switch (slot[4]) {
                    case 0:
                        // Type 0 deals slot[5] damage whenever the remaining count is a multiple
                        // of 20. A 60-tick effect hits at 60, 40 and 20, which is three times,
                        // then expires at 0.
                        if (slot[3] % 20 == 0) {
                            changeHp(-slot[5]);
                            addFloatingText(-slot[5], null);
                            // Death here goes through setState(12), which revokes all effects
                            // including this slot. The later decrement and revokeEffect call then
                            // find the slot inactive and do nothing.
                            if (isDead()) {
                                setState((short) 12);
                            }
                        }
                        break;
                }
                slot[3]--;
                if (slot[3] <= 0) {
                    revokeEffect(i);
                }
            }
        }
    }

    /**
     * Draws the animation stored in slot[6] for every active slot, at the same anchor point.
     */
    public void drawActiveEffects(Graphics graphics, int x, int y) {
        if (activeEffects == null) {
            return;
        }
        for (int i = 0; i < activeEffects.length; i++) {
            short[] slot = activeEffects[i];
            if (slot[0] == 1) {
                Game.drawAnimation(graphics, (byte) 3, slot[6], x, y, null);
            }
        }
    }

    /**
     * With scale <= 0, the loop only has an effect for a Hero, adding values[11] to stats[24]; the
     * other indices do nothing. With a positive scale, each of stats 0 to 11 gets a type-0
     * modifier lasting scale ticks. addModifier silently skips zero values and subtypes 1 and 3.
     */
    public boolean applyStats(int scale, short[] values) {
        if (scale <= 0) {
            for (short stat = 0; stat <= 11; stat++) {
                if (stat == 11 && this instanceof Hero) {
                    stats[24] += values[stat];
                }
            }
        } else {
            for (short stat = 0; stat <= 11; stat++) {
                addModifier((short) 0, stat, values[stat], (short) scale, false);
            }
        }
        return true;
    }

    /**
     * Applies value to stats[subType] (type 0) or attributes[subType] (type 1) for duration ticks
     * and records what was applied so removeModifier can reverse it. Returns false when nothing
     * was recorded.
     */
    public boolean addModifier(short type, short subType, short value, short duration, boolean refresh) {
        if (duration <= 0 || value == 0) {
            return false;
        }
        // Subtypes 1 and 3 hold the current values that clampStats bounds by 2 and 4, so type-0
        // modifiers may not target them.
        if (type == 0 && (subType == 1 || subType == 3)) {
            return false;
        }
        // While a type-2 effect holds stats[0], revokeEffect will overwrite stats[0] with its
        // saved value. A stats[0] modifier added now would therefore be wiped on revoke, so it is
        // refused.
        if (type == 0 && subType == 0 && activeEffects != null) {
            for (int i = 0; i < activeEffects.length; i++) {
                short[] slot = activeEffects[i];
                if (slot[0] == 1 && slot[4] == 2) {
                    return false;
                }
            }
        }
        // For a Hero, a negative value means a percentage of the current stat and becomes a gain:
        // -20 on a stat of 150 gives +30. For a FightEnemy, every type-0 value becomes a loss: -20
        // on 150 gives -30, and +5 gives -5.
        if (this instanceof Hero && type == 0) {
            if (value < 0) {
                value = (short) (-value * stats[subType] / 100);
            }
        } else if (this instanceof FightEnemy && type == 0) {
            if (value < 0) {
                value = (short) (value * stats[subType] / 100);
            } else {
                value = (short) -value;
            }
        }
        if (modifiers == null) {
            modifiers = new Vector();
        }
        for (int i = 0; i < modifiers.size(); i++) {
            short[] mod = (short[]) modifiers.elementAt(i);
            // An existing entry for the same pair is either refreshed, combined with an
            // opposite-signed value, or left alone, in which case the call returns false.
            if (type == mod[0] && subType == mod[1]) {
                // Refresh only replaces the stored value and duration; the stat keeps whatever was
                // applied earlier.
                if (refresh) {
                    mod[2] = value;
                    mod[3] = duration;
                    return true;
                }
                // Opposite signs net out. With an old +10 on a base of 50 (stat 60) and a new -4,
                // the old +10 is taken off, leaving 50. Then +6 is applied, giving 56, and 6 is
                // stored.
                if (mod[2] * value < 0) {
                    switch (mod[0]) {
                        case 0:
                            stats[subType] -= mod[2];
                            value += mod[2];
                            // The floor at 0 changes value to the amount actually applied, so a
                            // later removal restores exactly that amount.
                            if (stats[subType] + value < 0) {
                                value = (short) -stats[subType];
                                stats[subType] = 0;
                            } else {
                                stats[subType] += value;
                            }
                            // Subtypes 2 and 4 are the caps of 1 and 3, so lowering a cap must
                            // pull the current value back under it.
                            if (subType == 2 || subType == 4) {
                                clampStats();
                            }
                            break;
                        // For attributes, only the new value is added; the stored total then
                        // becomes new plus old.
                        case 1:
                            attributes[mod[1]] += value;
                            value += mod[2];
                    }
                    mod[2] = value;
                    mod[3] = duration;
                    return true;
                }
                return false;
            }
        }
        switch (type) {
            case 0:
                // A loss that would go below zero is cut to the stat's current value: stat 5 with
                // value -8 stores -5 and leaves 0.
                if (stats[subType] + value < 0) {
                    value = (short) -stats[subType];
                    stats[subType] = 0;
                } else {
                    stats[subType] += value;
                }
                if (subType == 2 || subType == 4) {
                    clampStats();
                }
                break;
            case 1:
                attributes[subType] += value;
        }
        short[] mod = new short[4];
        mod[0] = type;
        mod[1] = subType;
        mod[2] = value;
        mod[3] = duration;
        modifiers.addElement(mod);
        return true;
    }

    /**
     * Despite the name, this undoes and discards every modifier. It walks backwards so that
     * removals do not shift entries not yet visited, and returns false only if the list was never
     * created.
     */
    public boolean reapplyModifiers() {
        if (modifiers != null) {
            for (int i = modifiers.size() - 1; i >= 0; i--) {
                short[] mod = (short[]) modifiers.elementAt(i);
                removeModifier(mod[0], mod[1]);
            }
            return true;
        }
        return false;
    }

    /**
     * Reverses the one entry for this pair and drops it. A stat that would go negative is floored
     * at 0, and caps are reclamped as in addModifier.
     */
    public boolean removeModifier(short type, short subType) {
        if (modifiers != null) {
            for (int i = modifiers.size() - 1; i >= 0; i--) {
                short[] mod = (short[]) modifiers.elementAt(i);
                if (mod[0] == type && mod[1] == subType) {
                    switch (mod[0]) {
                        case 0:
                            stats[mod[1]] -= mod[2];
                            if (stats[mod[1]] < 0) {
                                stats[mod[1]] = 0;
                            }
                            if (mod[1] == 2 || mod[1] == 4) {
                                clampStats();
                            }
                            break;
                        case 1:
                            attributes[mod[1]] -= mod[2];
                    }
                    modifiers.removeElementAt(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each call is one tick. An entry whose count reaches 0 is removed, and the backward walk
     * keeps the indices of unvisited entries valid.
     */
    public void tickModifiers() {
        if (modifiers != null) {
            for (int i = modifiers.size() - 1; i >= 0; i--) {
                short[] mod = (short[]) modifiers.elementAt(i);
                mod[3]--;
                if (mod[3] <= 0) {
                    removeModifier(mod[0], mod[1]);
                }
            }
        }
    }

    public void addScore(int amount) {
        setScore(getScore() + amount);
    }

    /**
     * The score is a 32-bit value: stats[15] holds the high half and stats[14] the low half, read
     * as unsigned. For example, stats[15]=1 and stats[14]=-1 give 65536+65535=131071.
     */
    public int getScore() {
        return stats[15] << 16 | (stats[14] < 0 ? 65536 + stats[14] : stats[14]);
    }

    /**
     * Negative scores are stored as 0. Otherwise the value is split into the two 16-bit halves
     * that getScore recombines.
     */
    public void setScore(int score) {
        if (score < 0) {
            score = 0;
        }
        stats[15] = (short) (score >> 16 & 0xffff);
        stats[14] = (short) (score & 0xffff);
    }

    public String getTitle() {
        return Game.titleOf(stats[21]);
    }

    /**
     * Actor flags form one 32-bit set: bits 0 to 15 live in attributes[2] and bits 16 to 31 in
     * stats[12], and the high half is written only when stats has an index 12. For example,
     * addFlags(0x10000) sets bit 0 of stats[12].
     */
    public final void addFlags(int flags) {
        attributes[2] |= flags & 0xffff;
        if (stats != null && 12 < stats.length) {
            stats[12] |= flags >> 16 & 0xffff;
        }
    }

    public final void removeFlags(int flags) {
        attributes[2] &= ~(flags & 0xffff);
        if (stats != null && 12 < stats.length) {
            stats[12] &= ~(flags >> 16 & 0xffff);
        }
    }

    /**
     * True when any requested bit is set, not all of them. hasFlags(64|128) holds if either bit is
     * on.
     */
    public final boolean hasFlags(int flags) {
        int bits = 0 | attributes[2] & 0xffff;
        if (stats != null && 12 < stats.length) {
            bits |= stats[12] << 16 & ~0xffff;
        }
        return (bits & flags) != 0;
    }

    /**
     * Looks up the per-class bit mask indexed by the class id in attributes[0].
     */
    public final boolean hasClassFlag(int flag) {
        return hasBit(Game.classFlags[attributes[0]], flag);
    }
    public static final boolean hasBit(int value, int bit) {
        return (value & bit) != 0;
    }

    /**
     * Resolves attributes[6] to a loaded TileMap. A negative id, a map that is not loaded, or any
     * exception during the lookup all give null, and the last two also print a diagnostic.
     */
    public final TileMap getAnimation() {
        TileMap tileMap = null;
        try {
            short id = attributes[6];
            if (id < 0) {
                return null;
            }
            tileMap = Game.tileMaps[id];
            if (tileMap != null) {
                return tileMap;
            }
            System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + attributes[1] + "\n\tclassID=" + attributes[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tileMap;
    }

    /**
     * Fills and returns the same shared array every call, so a caller that keeps it will see it
     * change on the next call.
     */
    public final short[] getBoundingBox() {
        boundingBox[0] = attributes[10];
        boundingBox[1] = attributes[11];
        boundingBox[2] = attributes[12];
        boundingBox[3] = attributes[13];
        return boundingBox;
    }

    /**
     * Moves all four box coordinates together. tryMoveAlongAxis uses it to test a step and, if the
     * step is blocked, to shift the box back.
     */
    public final void shiftCollision(int dx, int dy) {
        collisionBox[0] += dx;
        collisionBox[1] += dy;
        collisionBox[2] += dx;
        collisionBox[3] += dy;
    }

    /**
     * Does nothing while Game.activeActor is walking a tracked path, or when attributes[5] is
     * negative or the actor is dead. After Game.tryActorAction the queued states are cleared, and
     * the call returns true only if the action left this actor dead.
     */
    public final boolean tryAction(boolean forward) {
        if (Game.activeActor.isBusy()) {
            return false;
        }
        if (attributes[5] > -1 && !dead) {
            Game.tryActorAction(this, forward);
            clearQueuedState();
            if (dead) {
                return true;
            }
        }
        return false;
    }

    public boolean isBusy() {
        return isBusy(false);
    }

    // Busy while this actor walks a tracked moveTo path (flag 64).
    public boolean isBusy(boolean wait) {
        return hasFlags(64);
    }

    public void clearQueuedState() {
        nextState = -1;
        lastState = -1;
    }

    public void setSubState(short state) {
        attributes[4] = state;
    }

    /**
     * Dispatches on the state in attributes[3] to one of the thirteen hooks. Values outside 0 to
     * 12 do nothing, and the result is always 0.
     */
    public byte updateState() {
        switch (attributes[3]) {
            case 0:
                onIdle();
                break;
            case 1:
                onHurt();
                break;
            case 2:
                onWalk();
                break;
            case 3:
                onAttack();
                break;
            case 4:
                onDie();
                break;
            case 5:
                onCast();
                break;
            case 6:
                onRun();
                break;
            case 7:
                onJump();
                break;
            case 8:
                onStun();
                break;
            case 9:
                onGuard();
                break;
            case 10:
                onSkill();
                break;
            case 11:
                onBlock();
                break;
            case 12:
                onDefend();
        }
        return 0;
    }

    public void onIdle() {}
    public void onWalk() {}
    public void onAttack() {}
    public void onHurt() {}
    public void onDie() {}
    public void onCast() {}
    public void onRun() {}
    public void onJump() {}
    public void onStun() {}
    public void onGuard() {}
    public void onSkill() {}
    public void onBlock() {}
    public void onDefend() {}

    /**
     * Plays the scene script chosen by scriptIndex. The script is a run of 9-byte records: [0..1]
     * time, [2] animation frame, [3] signed id, [4..5] x, [6..7] y, [8] flags. scriptIndex must be
     * a valid index; flag 8 sets it to -1 and ends the script.
     */
    public void updateAnimation() {
        byte[] script = Game.scriptTable[Game.sceneIndex][scriptIndex];
        int count = script.length / 9;
        int idx;
        // Moves frameIndex until it reaches a record whose time equals Game.scriptTime, or until
        // the time falls after the last record or strictly between this record and the next.
        while (true) {
            idx = frameIndex * 9;
            byte frameFlags = script[idx + 8];
            if (Game.scriptTime == Game.readShort(script[idx + 0], script[idx + 0 + 1])) {
                // A matching record is applied only on every third tick, matching the three ticks
                // per script time unit used in the interpolation below.
                if (Game.tickCount % 3 == 0) {
                    // Flags 2 or 4 clear flags 16 and 8; otherwise flag 16 is set. Flag 1 selects
                    // facing 1, otherwise 3.
                    if ((frameFlags & 2) != 2 && (frameFlags & 4) != 4) {
                        addFlags(16);
                    } else {
                        removeFlags(16);
                        removeFlags(8);
                    }
                    if ((frameFlags & 1) == 1) {
                        setFacing((short) 1);
                    } else {
                        setFacing((short) 3);
                    }
                    if ((frameFlags & 8) == 8) {
                        scriptIndex = -1;
                        return;
                    }
                    int anim = script[idx + 2] & 0xff;
                    attributes[8] = Game.readShort(script[idx + 4], script[idx + 4 + 1]);
                    attributes[9] = Game.readShort(script[idx + 6], script[idx + 6 + 1]);
                    byte bossId = script[idx + 3];
                    // A negative id in byte 3 clears Game.selectedBoss, but only for actors whose
                    // class type is 101.
                    int flagSet = bossId >= 0 ? 1 : 0;
                    if (Game.classTypes[attributes[0]] == 101) {
                        if (flagSet != 0) {
                            Game.selectedBoss = bossId;
                        } else {
                            Game.selectedBoss = -1;
                        }
                    }
                    setAnimFrame((short) anim);
                }
                break;
            }
            // Short-circuiting matters here: the next record (idx + 9) is read only when the time
            // is past the current record's, which cannot happen on the last record without the
            // first test breaking first.
            if (Game.scriptTime > Game.readShort(script[script.length - 9 + 0], script[script.length - 9 + 0 + 1])
                    || Game.scriptTime > Game.readShort(script[idx + 0], script[idx + 0 + 1])
                    && Game.scriptTime < Game.readShort(script[idx + 9 + 0], script[idx + 9 + 0 + 1])) {
                break;
            }
            if (Game.scriptTime < Game.readShort(script[idx + 0], script[idx + 0 + 1])) {
                frameIndex--;
                // The time is before the first record, so flag 16 is cleared and the walk stops
                // with no position update.
                if (frameIndex < 0) {
                    removeFlags(16);
                    frameIndex = 0;
                    return;
                }
                continue;
            }
            if (Game.scriptTime >= Game.readShort(script[idx + 9 + 0], script[idx + 9 + 0 + 1])) {
                frameIndex++;
            }
        }
        // Between two records, the position is interpolated linearly in ticks. With times 10 and
        // 20 and x from 0 to 60, span is 30; at tickCount 45, elapsed is 15 and x becomes 30.
        if (frameIndex < count - 1) {
            short x0 = Game.readShort(script[idx + 4], script[idx + 4 + 1]);
            short y0 = Game.readShort(script[idx + 6], script[idx + 6 + 1]);
            short x1 = Game.readShort(script[idx + 4 + 9], script[idx + 4 + 9 + 1]);
            short y1 = Game.readShort(script[idx + 6 + 9], script[idx + 6 + 9 + 1]);
            int span = (Game.readShort(script[idx + 9 + 0], script[idx + 9 + 0 + 1]) - Game.readShort(script[idx + 0], script[idx + 0 + 1])) * 3;
            int elapsed = Game.tickCount - Game.readShort(script[idx + 0], script[idx + 0 + 1]) * 3;
            attributes[8] = (short) (x0 + (x1 - x0) * elapsed / span);
            attributes[9] = (short) (y0 + (y1 - y0) * elapsed / span);
        }
    }

    /**
     * Draws at screen point (x, y). Frame attributes[7] is drawn at the offset[0] cursor and
     * mirrored when facing (attributes[15]) is 1. When getAnimation fails, nothing at all is
     * drawn.
     */
    public void paint(Graphics graphics, int x, int y) {
        if (attributes[1] == 37) {
            int unused = 0;
        }
        TileMap tileMap = getAnimation();
        if (tileMap == null) {
            return;
        }
        tileMap.drawTilesDefault(graphics, attributes[7], offset[0], x, y, attributes[15] == 1);
        // Flags 512 and 256, the markers isDead also checks, hide floating texts, the HP bar and
        // effects while leaving selection, messages and speech visible.
        if (!hasFlags(512) && !hasFlags(256)) {
            drawFloatingTexts(graphics, x, y);
            if ((hasFlags(1024) || this instanceof FightEnemy) && attributes[3] != 9) {
                drawHpBar(graphics, x, y);
            }
            drawActiveEffects(graphics, x, y);
            drawAllEffects(graphics, x, y, attributes[4]);
        }
        drawSelection(graphics, x, y - 50);
        drawMessages(graphics, x, y - 55);
        // The speech bubble is placed from the first frame tile of the enemy's own animation, or
        // of the animation in stats[23] for a Hero. Enemies point it one way and heroes the other.
        if (showSpeech) {
            int speechY = 50 + y;
            if (this instanceof FightEnemy) {
                speechY = Game.tileMaps[attributes[6]].getFrameTiles((byte) 1, 0, 0)[1] + y - 20;
                facing = 0;
                speechOffsetX = 20;
            } else if (this instanceof Hero) {
                speechY = Game.tileMaps[stats[23]].getFrameTiles((byte) 1, 0, 0)[1] + y - 20;
                facing = 1;
                speechOffsetX = -20;
            }
            BattleScene.paintWobble(graphics, x + speechOffsetX, speechY, false, facing);
        }
        // Titles are drawn only for class types 21 and 30, 52 pixels above the anchor.
        if (Game.showTitles) {
            switch (Game.classTypes[attributes[0]]) {
                case 21:
                case 30:
                    TextDraw.drawText(graphics, getTitle(), x, y - 52, 17, 16777215, 0);
                    break;
            }
        }
    }

    /**
     * Up to three 20-pixel bars, each one pixel high and two pixels apart: HP (red), MP for a Hero
     * (blue), and stats[20] out of 300 (white). The +1 keeps a one-pixel fill at zero; hp 30 of 60
     * fills 11 pixels, full hp fills 21. stats[2] and, for a Hero, stats[4] must be nonzero.
     */
    public final void drawHpBar(Graphics graphics, int x, int y) {
        int baseY = 50 + y;
        if (this instanceof FightEnemy) {
            baseY = Game.tileMaps[attributes[6]].getFrameTiles((byte) 1, 0, 0)[1] + y - 7;
        } else if (this instanceof Hero) {
            baseY = Game.tileMaps[stats[23]].getFrameTiles((byte) 1, 0, 0)[1] + y - 7;
        }
        int width = 20;
        int height = 1;
        int left = x - 10;
        int top = baseY;
        int hpW = stats[1] * width / stats[2] + 1;
        graphics.setColor(16711680);
        graphics.fillRect(left, top, hpW, height);
        graphics.setColor(0);
        graphics.drawRect(left - 1, top - 1, width + 2, height + 1);
        if (this instanceof Hero) {
            top += 2;
            int mpW = stats[3] * width / stats[4] + 1;
            graphics.setColor(255);
            graphics.fillRect(left, top, mpW, height);
            graphics.setColor(0);
            graphics.drawRect(left - 1, top - 1, width + 2, height + 1);
        }
        top += 2;
        int extraW = stats[20] * width / 300 + 1;
        graphics.setColor(16777215);
        graphics.fillRect(left, top, extraW, height);
        graphics.setColor(0);
        graphics.drawRect(left - 1, top - 1, width + 2, height + 1);
    }

    /**
     * Switching to a different id rewinds drawOffset so the new selection animation starts from
     * its beginning; setting the same id leaves it playing.
     */
    public final void setSelectedId(int id) {
        if (selectedId != id) {
            drawOffset[0] = 0;
            drawOffset[1] = 0;
            selectedId = id;
        }
    }

    /**
     * The selection animation plays until Game.drawAnimation reports it finished, and is then
     * cleared.
     */
    public final void drawSelection(Graphics graphics, int x, int y) {
        if (selectedId > -1) {
            if (drawOffset == null) {
                drawOffset = new short[2];
            }
            if (Game.drawAnimation(graphics, (byte) 0, selectedId, x, y, drawOffset)) {
                setSelectedId(-1);
            }
        }
    }

    /**
     * Shown only when inRange is set and the Manhattan distance to Game.activeActor is under 104;
     * for example, dx 60 and dy 40 gives 100, which is inside.
     */
    public final void drawTarget(Graphics graphics, int x, int y) {
        if (inRange && Math.abs(Game.activeActor.attributes[8] - attributes[8]) + Math.abs(Game.activeActor.attributes[9] - attributes[9]) < 104) {
            Game.drawAnimation(graphics, (byte) 0, -1, x, y, null);
        }
    }

    public final void drawMessages(Graphics graphics, int x, int y) {
        int drawn = 0;
        // Message ids are strings that index Game.questProgress. Entries at level 100 are dropped
        // while scanning. The target marker is drawn only when no message remains.
        if (messageIds.size() > 0) {
            short maxLevel = -1;
            int size = messageIds.size();
            // The scan runs from the end, so removing entries does not skip any not yet visited.
            while (--size >= 0) {
                short level = Game.questProgress[Integer.parseInt((String) messageIds.elementAt(size))];
                if (level == 100) {
                    messageIds.removeElementAt(size);
                } else if (level > maxLevel) {
                    maxLevel = level;
                }
            }
            if (maxLevel != -1) {
                drawn = 1;
                if (maxLevel == 0) {
                    Game.drawAnimation(graphics, (byte) 0, -1, x, y, null);
                } else if (maxLevel >= 1 && maxLevel < 99) {
                    Game.drawAnimation(graphics, (byte) 0, -1, x, y, null);
                } else if (maxLevel == 99) {
                    Game.drawAnimation(graphics, (byte) 0, -1, x, y, null);
                }
            }
        }
        if (drawn == 0) {
            drawTarget(graphics, x, y + 5);
        }
    }

    /**
     * Advances and draws each floating text once per frame. Entries whose text starts with "-"
     * rise 2 pixels per frame and use the number font, about 4 pixels per character. Other entries
     * rise 1 pixel and are drawn only once their rise is above 0, so queued entries that start
     * negative appear one after another.
     */
    public final void drawFloatingTexts(Graphics graphics, int x, int y) {
        for (int i = 0; i < floatingTexts.size(); i++) {
            String[] entry = (String[]) floatingTexts.elementAt(i);
            int rise = Integer.parseInt(entry[1]);
            if (entry[0].startsWith("-")) {
                rise += 2;
                int w = String.valueOf(entry[0]).length() << 2;
                TextDraw.drawNumber(graphics, String.valueOf(entry[0]), new int[] {0, x - w, y - 50 - rise - 7, w << 1, 7}, false);
            } else if (++rise > 0) {
                TextDraw.drawText(graphics, entry[0], x, y - 20 - rise, 33, 15776265, 0);
            }
            // The entry is reinserted at the same index with its new rise. Once the rise reaches
            // 30 it is dropped, and i-- keeps the next entry from being skipped.
            floatingTexts.removeElementAt(i);
            if (rise < 30) {
                entry[1] = String.valueOf(rise);
                floatingTexts.insertElementAt(entry, i);
            } else {
                i--;
            }
        }
    }

    /**
     * Low means below 20 percent of the cap: with a cap of 50, hp 9 counts as low and hp 10 does
     * not.
     */
    public boolean isLowHp() {
        if (stats != null) {
            return stats[1] < stats[2] * 20 / 100;
        }
        return false;
    }

    public abstract void initStats();

    /**
     * Does nothing under flag 2048 or for power 0 or below. The power is scaled by (90 +
     * TextDraw.random(20)) percent; hp then loses 80 percent of (total minus defense), floored at
     * 0, plus 20 percent of total. For example, total 100 and defense 30 give 56 + 20 = 76.
     */
    public final int takeDamage(int power, int defense) {
        if (!hasFlags(2048)) {
            if (power <= 0) {
                return 0;
            }
            int total = power * (90 + TextDraw.random(20)) / 100;
            int hpPart = (total - defense) * 80 / 100;
            int mpPart = total * 20 / 100;
            if (hpPart < 0) {
                hpPart = 0;
            }
            if (mpPart < 0) {
                mpPart = 0;
            }
            int sum = hpPart + mpPart;
            changeHp(-sum);
            return sum;
        }
        return 0;
    }

    /**
     * Moves by one stats[13] step in direction 0 (left), 1 (right), 2 (up) or 3 (down), or by (dx,
     * dy) when dir is -1. Free moves are kept 8 pixels inside the map edges. Returns true only
     * when neither axis was blocked.
     */
    public final boolean moveBy(int dir, int dx, int dy) {
        short oldX = mapX = attributes[8];
        short oldY = mapY = attributes[9];
        // The actor's own marker in tile layer 2 is cleared for the duration of the test so it
        // cannot block itself, then written back at the old cell.
        int savedLayer = Game.tileLayer.getLayerAt((byte) 2, oldX, oldY);
        Game.tileLayer.setLayerAt((byte) 2, oldX, oldY, (byte) 0);
        if (dir != -1) {
            short step = stats[13];
            switch (dir) {
                case 0:
                    if (mapX > step) {
                        mapX -= step;
                    }
                    break;
                case 1:
                    if (mapX < Game.tileLayer.getPixelWidth() - step) {
                        mapX += step;
                    }
                    break;
                case 2:
                    if (mapY > step) {
                        mapY -= step;
                    }
                    break;
                case 3:
                    if (mapY < Game.tileLayer.getPixelHeight() - step) {
                        mapY += step;
                    }
            }
        } else {
            mapX += dx;
            mapY += dy;
            if (mapX <= 0) {
                mapX = 8;
            } else if (mapX >= Game.tileLayer.getPixelWidth()) {
                mapX = (short) (Game.tileLayer.getPixelWidth() - 8);
            }
            if (mapY <= 0) {
                mapY = 8;
            } else {
                if (mapY >= Game.tileLayer.getPixelHeight()) {
                    mapY = (short) (Game.tileLayer.getPixelHeight() - 8);
                }
            }
        }
        boolean blockX = false;
        boolean blockY = false;
        // Collision is skipped entirely when sub-state attributes[4] is 100. Each axis is tested
        // on its own, against tiles first and then against actors, so a blocked x step still lets
        // the y step through and the actor slides along walls.
        if (attributes[4] != 100) {
            if (oldX != mapX) {
                blockX = Game.tileLayer.isBlocked(mapX, oldY);
                if (!blockX) {
                    blockX = tryMoveAlongAxis(true, mapX - oldX);
                }
            }
            if (oldY != mapY) {
                blockY = Game.tileLayer.isBlocked(oldX, mapY);
                if (!blockY) {
                    blockY = tryMoveAlongAxis(false, mapY - oldY);
                }
            }
        }
        if (!blockX) {
            setPosition(mapX, attributes[9]);
        }
        if (!blockY) {
            setPosition(attributes[8], mapY);
        }
        Game.tileLayer.setLayerAt((byte) 2, oldX, oldY, (byte) savedLayer);
        return !blockX && !blockY;
    }

    /**
     * Only classes with class flag 64 collide with other actors. The collision box is shifted by
     * the step and compared with the active actor, then with Game.actors from the last index down
     * to 1; index 0 is never checked. On a hit the box is shifted back, otherwise it stays moved
     * to match the new position.
     */
    private boolean tryMoveAlongAxis(boolean horizontal, int delta) {
        if (hasClassFlag(64)) {
            int mode = 0;
            boolean hit = false;
            if (mode == 0) {
                shiftCollision(horizontal ? delta : 0, horizontal ? 0 : delta);
            }
            int found = 0;
            Actor other = Game.activeActor;
            if (other != null && other != this && other.hasFlags(16) && other.hasClassFlag(64)) {
                switch (mode) {
                    case 0:
                        if (TextDraw.intersects(collisionBox, other.collisionBox)) {
                            found = 1;
                        }
                        break;
                    case 1:
                        if (TextDraw.contains(attributes[8], attributes[9], other.collisionBox[0], other.collisionBox[1], other.collisionBox[2], other.collisionBox[3])) {
                            found = 1;
                        }
                }
            }
            if (found == 0) {
                int index = Game.actors.length;
                while (--index > 0) {
                    Actor candidate = Game.actors[index];
                    if (candidate != null && candidate != this && candidate.hasFlags(16) && candidate.hasClassFlag(64)) {
                        switch (mode) {
                            case 0:
                                if (TextDraw.intersects(collisionBox, candidate.collisionBox)) {
                                    found = 1;
                                }
                                break;
                            case 1:
                                if (TextDraw.contains(attributes[8], attributes[9], candidate.collisionBox[0], candidate.collisionBox[1], candidate.collisionBox[2], candidate.collisionBox[3])) {
                                    found = 1;
                                }
                        }
                        if (found != 0) {
                            break;
                        }
                    }
                }
            }
            if (found != 0) {
                hit = true;
                if (mode == 0) {
                    shiftCollision(horizontal ? -delta : 0, horizontal ? 0 : -delta);
                }
            }
            return hit;
        } else {
            return false;
        }
    }

    /**
     * With null text the amount is shown negated: addFloatingText(-5, null) shows "5". Each new
     * entry starts one small-font height below the last entry's current rise, so stacked texts
     * wait their turn before showing.
     */
    public final void addFloatingText(int amount, String text) {
        if (text == null) {
            text = String.valueOf(-amount);
        }
        int yOffset = 0;
        if (floatingTexts.size() > 0) {
            yOffset = Integer.parseInt(((String[]) floatingTexts.elementAt(floatingTexts.size() - 1))[1]);
            yOffset -= UiTheme.smallFontHeight;
        }
        floatingTexts.addElement(new String[] {text, String.valueOf(yOffset)});
    }

    /**
     * The current value is always clamped to the range [0, stats[2]].
     */
    public final void changeHp(int delta) {
        stats[1] += delta;
        clampStats();
    }

    public final void changeMp(int delta) {
        stats[3] += delta;
        clampStats();
    }

    /**
     * Keeps stats[1] in [0, stats[2]] and stats[3] in [0, stats[4]]; any code that changes a
     * current value or a cap relies on this.
     */
    public final void clampStats() {
        if (stats[1] < 0) {
            stats[1] = 0;
        } else if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
        if (stats[3] < 0) {
            stats[3] = 0;
        } else if (stats[3] > stats[4]) {
            stats[3] = stats[4];
        }
    }

    /**
     * Brings a dead actor back: flags 8 and 16 are set, the death markers and flag 128 are
     * cleared, hp and mp are set to 1, and effects, modifiers and texts are stripped before
     * entering state 6. resetBasic does the same without the state change.
     */
    public void reset() {
        addFlags(8);
        addFlags(16);
        removeFlags(512);
        removeFlags(256);
        removeFlags(128);
        stats[1] = 1;
        stats[3] = 1;
        clearActiveEffects();
        reapplyModifiers();
        floatingTexts.removeAllElements();
        setState((short) 6);
    }

    public void resetBasic() {
        addFlags(8);
        addFlags(16);
        removeFlags(512);
        removeFlags(256);
        removeFlags(128);
        stats[1] = 1;
        stats[3] = 1;
        clearActiveEffects();
        reapplyModifiers();
        floatingTexts.removeAllElements();
    }

    /**
     * values[1] drives hp and values[3] drives mp. A negative entry means a percentage of the cap:
     * -25 with a cap of 200 gives 50. The value 32767 means the whole cap and marks that part as
     * full, and a positive entry is a raw amount.
     */
    public void applyEffectValues(short[] values, boolean positive, boolean showText, boolean scaled) {
        int hpDelta = 0;
        int mpDelta = 0;
        int hpPct = 0;
        int mpPct = 0;
        if (values[1] < 0) {
            // For hp, the positive flag sets the sign only when scaled is true; an unscaled entry
            // keeps its own sign. For mp, positive always sets the sign.
            if (scaled) {
                hpDelta = -stats[2] * values[1] / 100;
            } else {
                hpDelta = values[1];
            }
        } else if (values[1] == 32767) {
            hpDelta = stats[2];
            hpPct = 1;
        } else if (values[1] > 0) {
            hpDelta = values[1];
        }
        if (scaled) {
            hpDelta = positive ? hpDelta : -hpDelta;
        }
        changeHp(hpDelta);
        if (values[3] < 0) {
            mpDelta = -stats[4] * values[3] / 100;
        } else if (values[3] == 32767) {
            mpDelta = stats[4];
            mpPct = 1;
        } else if (values[3] > 0) {
            mpDelta = values[3];
        }
        int signedMp = positive ? mpDelta : -mpDelta;
        changeMp(signedMp);
        // The message is built from fixed Chinese fragments. A single fixed phrase is used when
        // both parts are full; otherwise each part shows either the "full" fragment or its signed
        // delta.
        if (showText) {
            String message;
            if (hpPct != 0 && mpPct != 0) {
                message = new StringBuffer().append("血气").append(positive ? "补满" : "清空").toString();
            } else {
                String sign = "加";
                if (!positive) {
                    sign = "减";
                }
                String hpText;
                if (hpPct != 0) {
                    hpText = new StringBuffer().append("血").append(sign).append("满").toString();
                } else {
                    hpText = new StringBuffer().append("血").append(sign).append(hpDelta).toString();
                }
                if (mpPct != 0) {
                    message = new StringBuffer().append(hpText).append("气").append(sign).append("满").toString();
                } else {
                    message = new StringBuffer().append(hpText).append("气").append(sign).append(signedMp).toString();
                }
            }
            addFloatingText(0, message);
        }
    }

    /**
     * An actor counts as dead when hp is 0 or below, or when either death flag (512 or 256) is
     * set.
     */
    public boolean isDead() {
        return stats[1] <= 0 || hasFlags(512) || hasFlags(256);
    }

    /**
     * lastState and prevState both keep the state being left, and stateTime restarts. State 12 is
     * terminal: it sets flag 512 and strips every effect and modifier, so stats go back to their
     * unmodified values.
     */
    public void setState(short newState) {
        nextState = newState;
        lastState = attributes[3];
        prevState = attributes[3];
        attributes[3] = newState;
        stateTime = 0;
        onStateChanged();
        if (attributes[3] == 12) {
            addFlags(512);
            clearActiveEffects();
            reapplyModifiers();
        }
    }

    /**
     * onStateChanged fires only when the facing actually changes, so repeated calls with the same
     * value cost nothing.
     */
    public final void setFacing(short facing) {
        if (attributes[15] != facing) {
            attributes[15] = facing;
            onStateChanged();
        }
    }

    public abstract void onStateChanged();

    public abstract void applyLevel(int level, boolean first);

    /**
     * Clearing flag 128 lets playAnimation advance again, and the cursor restarts at the first
     * tile of the new frame.
     */
    public final void setAnimFrame(short frame) {
        if (hasFlags(128)) {
            removeFlags(128);
        }
        attributes[7] = frame;
        offset[1] = 0;
        offset[0] = 0;
    }

    public final boolean isIdle() {
        return offset[0] == 0 && offset[1] == 0;
    }

    public final void setPosition(short x, short y) {
        attributes[8] = x;
        attributes[9] = y;
    }

    /**
     * Jumps the cursor to the last tile and the last sub-step of that tile. With reverse set, flag
     * 128 then holds the cursor there, because playAnimation skips flagged actors.
     */
    public final void advanceFrame(boolean reverse) {
        TileMap tileMap = getAnimation();
        int count = tileMap.getTileCount(attributes[7]);
        setOffset((short) (count - 1), (short) (tileMap.getTileValue(attributes[7], count - 1) - 1));
        if (reverse) {
            addFlags(128);
        }
    }

    public final void setOffset(short x, short y) {
        offset[0] = x;
        offset[1] = y;
    }

    /**
     * Advances offset in place through the current frame, except for classes with class flag 16,
     * actors frozen by flag 128, negative ids or a missing map.
     */
    public final void playAnimation() {
        if (hasClassFlag(16)) {
            return;
        }
        if (hasFlags(128)) {
            return;
        }
        short animId = attributes[6];
        short frame = attributes[7];
        if (animId < 0 || frame < 0) {
            return;
        }
        TileMap tileMap = Game.tileMaps[animId];
        if (tileMap == null) {
            return;
        }
        tileMap.advanceCursor(frame, offset);
    }

    public final short getDirectionTo(Actor other) {
        return getAngle(other.attributes[8] - attributes[8], other.attributes[9] - attributes[9]);
    }

    public final byte getDirection() {
        return oppositeDirection(attributes[15]);
    }

    public static final short getAngle(int dx, int dy) {
        return toDirection(TextDraw.angleOf(dx, dy));
    }

    /**
     * Maps a 256-unit angle to a direction code: 32 to 96 gives 3, 97 to 160 gives 0, 161 to 223
     * gives 2, and everything else, including 224 to 31 across the wrap, gives 1.
     */
    private static final byte toDirection(int angle) {
        if (32 <= angle && angle <= 96) {
            return 3;
        }
        if (96 < angle && angle <= 160) {
            return 0;
        }
        if (160 < angle && angle < 224) {
            return 2;
        }
        return 1;
    }

    public static final byte oppositeDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default: {
               return -1;
            }
        }
    }

    /**
     * isInRange, hasTarget and isTarget all read the tile flags of the current frame at cursor
     * offset[0]. The hasTarget and isTarget checks require sub-step 0, so they hold for only one
     * step per tile.
     */
    public final boolean isInRange() {
        boolean inside = Game.tileMaps[attributes[6]].hasFlag(attributes[7], offset[0]);
        return offset[1] == 0 && inside;
    }

    public final int getRange() {
        return Game.tileMaps[attributes[6]].getFlagLow(attributes[7], offset[0]);
    }

    public final int getFrame() {
        return Game.tileMaps[attributes[6]].getFlagHigh(attributes[7], offset[0]);
    }

    public final boolean hasTarget() {
        int flag = Game.tileMaps[attributes[6]].getFlagTop(attributes[7], offset[0]);
        return offset[1] == 0 && flag != 0;
    }

    public final boolean isTarget(int value) {
        int flag = Game.tileMaps[attributes[6]].getFlagTop(attributes[7], offset[0]);
        return offset[1] == 0 && flag == value;
    }

    /**
     * Starts a walk to (x, y) and, on arrival, faces direction z. The walk runs in state 4 and is
     * driven by moveToTarget each tick. With reset set, the walk is tracked by flag 64 and
     * activeMoveCount until it ends.
     */
    public final void moveTo(int x, int y, int z, boolean reset) {
        targetX = (short) x;
        targetY = (short) y;
        arriveState = (short) z;
        stuckCount = 0;
        setState((short) 4);
        if (reset) {
            addFlags(64);
            activeMoveCount++;
        }
    }

    /**
     * Moves along x first and only then along y, one moveBy step at a time in the facing
     * direction.
     */
    public final void moveToTarget() {
        int dir = 1;
        if (attributes[8] < targetX) {
            dir = 1;
        } else if (attributes[8] > targetX) {
            dir = 0;
        } else if (attributes[9] < targetY) {
            dir = 3;
        } else if (attributes[9] > targetY) {
            dir = 2;
        }
        if (dir != attributes[15]) {
            setFacing((short) dir);
        }
        if (!moveBy(attributes[15], 0, 0)) {
            stuckCount++;
        }
        // mapX and mapY hold the step just tried, so overshooting snaps onto the target. For
        // example, from x 10 toward 12 with step 4, mapX becomes 14, which is past 12, so x is set
        // to 12.
        switch (attributes[15]) {
            case 0:
                if (mapX < targetX) {
                    attributes[8] = targetX;
                }
                break;
            case 1:
                if (mapX > targetX) {
                    attributes[8] = targetX;
                }
                break;
            case 2:
                if (mapY < targetY) {
                    attributes[9] = targetY;
                }
                break;
            case 3:
                if (mapY > targetY) {
                    attributes[9] = targetY;
                }
        }
        // Four failed steps end the walk as if it had arrived, so an actor blocked for good still
        // returns to state 0 and releases the shared counter.
        if (stuckCount >= 4 || attributes[8] == targetX && attributes[9] == targetY) {
            setState((short) 0);
            setFacing(arriveState);
            if (hasFlags(64)) {
                removeFlags(64);
                activeMoveCount--;
            }
        }
    }

    /**
     * Returns the new effect, or null when all five slots are already in use.
     */
    public Animation addEffect(short type, short subType, int value, int duration, int extra1, int extra2, boolean refresh, byte flag, int extra3) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new Animation(type, subType, value, duration, extra1, extra2, refresh, flag, extra3, this);
                return effects[i];
            }
        }
        return null;
    }

    public void clearEffects() {
        for (int i = effects.length - 1; i >= 0; i--) {
            removeEffect(i);
        }
    }

    public void removeEffect(int index) {
        effects[index] = null;
    }

    /**
     * Draws each effect with the extra argument and frees its slot as soon as its draw reports
     * completion.
     */
    public void drawAllEffects(Graphics graphics, int x, int y, int extra) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].draw(graphics, x, y, extra)) {
                removeEffect(i);
            }
        }
    }

    /**
     * Reads tile data of kind 2 for the given frame and index, then offsets it by (x, y) through
     * TextDraw.translate.
     */
    public static final short[] getFrameData(short animId, short frame, short index, int x, int y) {
        short[] data = Game.tileMaps[animId].getFrameTiles((byte) 2, frame, index);
        TextDraw.translate(data, x, y);
        return data;
    }

    // Index of the direction angle within 16 units of the given angle, or -1
    public static final short nearestDirection(int angle) {
        short dir = 8;
        // Scans from the highest index down, so when an angle sits 16 from two headings the higher
        // one wins: angle 16 returns 1, not 0. Differences wrap at 256, so 250 is 6 from heading 0
        // and returns 0.
        while (dir > 0) {
            dir--;
            int diff = Math.abs(directionAngles[dir] - angle);
            if (diff > 128) {
                diff = 256 - diff;
            }
            if (diff <= 16) {
                return dir;
            }
        }
        return -1;
    }
}
