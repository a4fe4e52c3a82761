/*
 * Heroes are Actors that take their stats, starting skills, starting materials and skill slots
 * from per-class tables, move by keys or by following another hero, approach targets in battle,
 * and gain levels from accumulated points. Skills and materials live in the static Hashtables
 * activeSkills and inventory, so every Hero shares them. Each table is keyed by the string form of
 * an item's flags, and totalOwned caps their combined size. initStats has to run before the stat,
 * slot and equip methods, because it allocates stats and slots and clears equipSlots. A moving
 * hero records a trail in positionHistory that a follower copies, and state 9 can turn into
 * approach state 8, whose steps onStun applies frame by frame.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Hero extends Actor {

    /**
     * Each entry holds the activeSkills key of the skill in that slot, or -1 when the slot is
     * empty. The slot index always equals the skill's getWeight.
     */
    public int[] equipSlots = new int[5];
    public short[] extraStats = { 0, 0, 0, 0, 0, 0 };
    public short[] defenseStats = { 0, 0, 0, 0, 0, 0 };
    public boolean hasAttacked = false;
    public boolean frozen = false;
    public int lastSelected = -1;
    /**
     * buildLevelUpMessage reads these per-slot markers, acting on the values 10, 25, 45 and 70,
     * and then zeroes them all.
     */
    public short[] levelUpFlags = { 0, 0, 0, 0, 0, 0 };
    /**
     * Rows are indexed by state (attributes[3]). Within a row the index is (variant << 2) +
     * facing, so each variant takes four consecutive entries. For example, variant 1 with facing 2
     * reads index 6.
     */
    public static final short[][] spriteTable = {
        { 0, 0, 1, 2 },
        { 3, 3, 4, 5 },
        { 0, 0, 1, 2 },
        { 0, 0, 1, 2 },
        { 3, 3, 4, 5 }, { 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 },
        { 11, 11, 11, 11 },
        { 1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10 },
        { 2, 2, 2, 2 }, { 0, 0, 0, 0 }, { 4, 4, 4, 4 }, { 4, 4, 4, 4 }
    };

    /**
     * Ids are stored as strings, and the contains check keeps each id to a single entry.
     */
    public static final void recordSeen(int id) {
        if (!seenIds.contains(String.valueOf(id)))
            seenIds.addElement(String.valueOf(id));
    }

    /**
     * activeSkills is checked before inventory, so a key found in both resolves to the skill. When
     * neither table has the key, the result is null.
     */
    public static Item findSkill(String name) {
        Item item = (Item) activeSkills.get(name);
        if (item == null)
            item = (Item) inventory.get(name);
        return item;
    }

    /**
     * isSlotReady requires the entry for a slot to be zero before that slot can be used.
     */
    public int[] slotCooldowns = new int[10];
    /**
     * Values 0-3 are a direction to face or step in, 10 requests state 9, and 100 means nothing is
     * queued. handleKeys and follow mode set it, and onIdle, onHurt and applyQueuedMove consume
     * it.
     */
    private short queuedAction;
    public Hero followTarget;
    /**
     * Holds (x, y, facing) triples, at most six of them. historyCount counts the shorts in use, so
     * it stays a multiple of 3.
     */
    public short[] positionHistory = new short[18];
    public int historyCount = 0;
    /**
     * The point to go back to after an approach. setState sets it on entering state 9,
     * linkPartners sets it for the partner, and onGuard and restoreAlly read it.
     */
    public int returnX;
    public int returnY;
    /**
     * The target that onStun moves toward and clamps the position to.
     */
    public int approachX;
    public int approachY;
    /**
     * The per-frame offsets of an approach. stepCount is the number of frames left.
     */
    public int stepX;
    public int stepY;
    public int stepCount;
    /**
     * Its current value is passed through skill.addFlags in addActive, and the result becomes the
     * skill's key. The counter only ever increases here.
     */
    public static short skillCount;
    public static Hashtable activeSkills = new Hashtable();
    public static Hashtable inventory = new Hashtable();
    public Item[] slots;
    public static Vector seenIds = new Vector();
    /**
     * True makes a finished approach enter state 9. linkPartners sets it false on the partner,
     * which then enters state 6 once and sets it back to true.
     */
    private boolean returning = true;
    /**
     * A snapshot written by saveState and read back by restoreState.
     */
    private short savedState;
    private short savedDir;
    private short savedX;
    private short savedY;
    private short savedMode;

    /**
     * Counts each active skill once, plus the summed stack counts of inventory items, so one stack
     * of 10 materials adds 10 rather than 1.
     */
    public static int totalOwned() {
        return activeCount() + totalStock();
    }

    /**
     * Refuses once the combined total is above 500. On success the skill's progress rises by 1
     * before it is stored under the key derived from skillCount.
     */
    public static boolean addActive(Item skill) {
        if (totalOwned() > 500)
            return false;
        skill.addProgress(1);
        activeSkills.put(String.valueOf(skill.addFlags(skillCount)), skill);
        skillCount++;
        return true;
    }

    /**
     * Fails without side effects when the level in stats[16] is below the skill's getStat(2). If
     * the target slot is occupied, that skill is unequipped first so its bonuses are subtracted
     * before the new ones are added.
     */
    public boolean equipSkill(int key) {
        Item skill = (Item) activeSkills.get(String.valueOf(key));
        if (stats[16] < skill.getStat(2))
            return false;
        int slot = -1;
        switch (skill.getWeight()) {
            case 0:
                slot = 0;
                break;
            case 1:
                slot = 1;
                break;
            case 2:
                slot = 2;
                break;
            case 3:
                slot = 3;
                break;
            case 4:
                slot = 4;
                break;
        }
        if (equipSlots[slot] != -1)
            unequipSkill(equipSlots[slot]);
        equipSlots[slot] = key;
        // bonuses[i] is added to stats[i], so the array index lines up with the stats layout, and
        // zero entries are skipped.
        short[] bonuses = skill.getValues();
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i] != 0)
                stats[i] += bonuses[i];
        }
        clampStats();
        return true;
    }

    public boolean equip(Item skill) {
        return equipSkill(skill.getFlags());
    }

    /**
     * Mirrors equipSkill: it clears the slot chosen by weight and subtracts the same bonuses. It
     * does not check that the slot actually held this key.
     */
    public boolean unequipSkill(int key) {
        Item skill = (Item) activeSkills.get(String.valueOf(key));
        int slot = -1;
        switch (skill.getWeight()) {
            case 0:
                slot = 0;
                break;
            case 1:
                slot = 1;
                break;
            case 2:
                slot = 2;
                break;
            case 3:
                slot = 3;
                break;
            case 4:
                slot = 4;
                break;
        }
        equipSlots[slot] = -1;
        short[] bonuses = skill.getValues();
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i] != 0)
                stats[i] -= bonuses[i];
        }
        clampStats();
        return true;
    }

    public boolean unequip(Item skill) {
        return unequipSkill(skill.getFlags());
    }

    public static int activeCount() {
        return activeSkills.size();
    }

    /**
     * An item of weight 1 is never stored. Its name only bumps the use counter of any material
     * with that name, and the call still returns true.
     */
    public static boolean addToInventory(Item item) {
        if (item != null && item.getWeight() == 1) {
            useItemByName(item.getName());
            return true;
        }
        // Stacking happens by name through Item.sameName, so a second copy raises the stored
        // item's count in slots[2] instead of adding an entry. A new item gets its own count
        // raised and is stored under its flags.
        if (totalOwned() > 500)
            return false;
        Enumeration keys = inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) inventory.get(key);
            if (Item.sameName(existing, item)) {
                existing.slots[2]++;
                return true;
            }
        }
        item.slots[2]++;
        inventory.put(String.valueOf(item.getFlags()), item);
        return true;
    }

    /**
     * Does nothing and returns false unless the item's progress covers times. Otherwise it applies
     * the values, then walks the effects as (effect id, mode) pairs: mode 1 applies an effect and
     * the other modes revoke it. A floating label appears for an applied effect only when
     * TextDraw.chance(30) also holds, but a revoked effect always shows one.
     */
    public static boolean useItem(Actor actor, int itemId, int times, boolean visual) {
        Item item = (Item) inventory.get(String.valueOf(itemId));
        if (item.getProgress() >= times) {
            short[] values = item.getValues();
            actor.applyStats(item.getStat(6), values);
            short[] effects = item.getEffects();
            for (int i = 0; i < effects.length; i += 2) {
                if (effects[i + 1] == 1) {
                    if (actor.applyEffect(effects[i])) {
                        if (TextDraw.chance(30)) {
                            actor.addFloatingText(0, new StringBuffer().append("").append(GameData.unitNames[effects[i]]).toString());
                        }
                    }
                } else {
                    if (actor.revokeEffect(effects[i]))
                        actor.addFloatingText(0, new StringBuffer().append("\u51cf").append(GameData.unitNames[effects[i]]).toString());
                }
            }
            // getStat(2) values 5 and 6 reset the actor before applying the values with the first
            // flag set. Values 0, 1 and 4 take the other branch with its first flag true, and
            // every other value takes it with that flag false.
            if (item.getStat(2) == 5 || item.getStat(2) == 6) {
                actor.reset();
                actor.applyEffectValues(values, true, false, visual);
                actor.addFloatingText(0, "\u590d\u6d3b");
            } else {
                actor.applyEffectValues(values, item.getStat(2) == 0 || item.getStat(2) == 1 || item.getStat(2) == 4, true, visual);
            }
            // Consumption comes last, so the item's values are read before consumeItem may remove
            // it from its table.
            consumeItem(item, times);
            if (item.getDataId() == 0) {
            }
            return true;
        }
        return false;
    }

    /**
     * Only types 0 and 1 are removed when progress falls to zero or below, from activeSkills and
     * inventory respectively. Items of any other type stay where they are.
     */
    public static void consumeItem(Item skill, int amount) {
        skill.addProgress(-amount);
        if (skill.getProgress() <= 0) {
            if (skill.getType() == 0)
                activeSkills.remove(String.valueOf(skill.getFlags()));
            else if (skill.getType() == 1)
                inventory.remove(String.valueOf(skill.getFlags()));
        }
    }

    public boolean useItem(Item skill, int amount) {
        return useItem(this, skill.getFlags(), amount, true);
    }

    /**
     * For example, a count of 3 minus 2 leaves 1 in place, while minus 3 or more removes the
     * entry. The method returns true either way.
     */
    public static boolean reduceStock(int itemKey, int amount) {
        Item item = (Item) inventory.get(String.valueOf(itemKey));
        int remaining = item.slots[2] - amount;
        if (remaining > 0)
            item.slots[2] = (short)remaining;
        else
            inventory.remove(String.valueOf(itemKey));
        return true;
    }

    public static boolean reduceStock(Item item, int amount) {
        return reduceStock(item.getFlags(), amount);
    }

    /**
     * Items of weight 4 and negative counts are left out of the sum.
     */
    public static short totalStock() {
        short total = 0;
        Enumeration keys = inventory.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) inventory.get(key);
            if (item.getWeight() != 4) {
                int c = item.slots[2];
                if (c >= 0)
                    total += c;
            }
        }
        return total;
    }

    /**
     * Returns the new level, or -1 when the slot is empty or already at its getGroup cap. slots[4]
     * must hold the chain index that initStats puts there.
     */
    public int advanceSlot(int slotIndex) {
        Item pos = slots[slotIndex];
        if (pos == null)
            return -1;
        // Each call raises the level by one until getGroup, and copies the matching entry from the
        // group's chain into slots[1].
        if (pos.getProgress() < pos.getGroup()) {
            pos.slots[2]++;
            short[] arr = GameData.skillChains[pos.slots[4]];
            pos.slots[1] = arr[pos.slots[2] - 1];
            return pos.getProgress();
        }
        return -1;
    }

    /**
     * A non-negative getStat(9) is a flat cost compared with stats[3]. A negative one is a
     * percentage of stats[4]: for example, -20 with stats[4]=300 needs stats[3] of at least 60.
     */
    public boolean isSlotReady(int slotIndex) {
        Item pos = slots[slotIndex];
        if (pos != null && pos.getProgress() > 0 && slotCooldowns[slotIndex] == 0) {
            if (pos.getStat(9) >= 0) {
                if (stats[3] >= pos.getStat(9))
                    return true;
                return false;
            } else if (stats[3] >= -pos.getStat(9) * stats[4] / 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order matters here: stats is created fresh, level bonuses are applied, equipSlots is
     * cleared before any equip, and stats[1] and stats[3] are refilled only after the equip
     * bonuses are in.
     */
    public void initStats() {
        short classIndex = attributes[14];
        stats = new short[29];
        attributes[15] = attributes[15];
        // attributes[1] values 1 and 2 override the type taken from attributes[16] before
        // Game.applyHeroType sees it.
        stats[21] = attributes[16];
        if (attributes[1] == 1)
            stats[21] = 1;
        if (attributes[1] == 2)
            stats[21] = 2;
        Game.applyHeroType(stats[21]);
        stats[13] = 6;
        setScore(200);
        // Takes the first entry of the class's monsterLists row, or -1 when the row is empty.
        stats[17] = GameData.monsterLists[classIndex].length > 0 ? GameData.monsterLists[classIndex][0] : -1;
        stats[23] = attributes[17];
        stats[24] = 0;
        // Columns 0-2 become stats[25-27]. stats[26] is the starting level passed to applyLevel,
        // and stats[27] is the cap that accumulateTime stops at.
        stats[25] = GameData.monsterStats[classIndex][0];
        stats[26] = GameData.monsterStats[classIndex][1];
        stats[27] = GameData.monsterStats[classIndex][2];
        applyLevel(stats[26], true);
        // The array starts out all zeros, so without these resets equipSkill would treat key 0 as
        // already equipped and unequip it.
        equipSlots[0] = -1;
        equipSlots[1] = -1;
        equipSlots[2] = -1;
        equipSlots[3] = -1;
        equipSlots[4] = -1;
        // Item.create may return null, and such a slot is skipped. A skill whose level requirement
        // is not met is still added but stays unequipped, because equip returns false.
        Item firstEquip = Item.create(0, GameData.monsterParams[classIndex][0]);
        Item secondEquip = Item.create(0, GameData.monsterParams[classIndex][1]);
        Item thirdEquip = Item.create(0, GameData.monsterParams[classIndex][2]);
        Item fourthEquip = Item.create(0, GameData.monsterParams[classIndex][3]);
        Item fifthEquip = Item.create(0, GameData.monsterParams[classIndex][4]);
        if (firstEquip != null) {
            addActive(firstEquip);
            equip(firstEquip);
        }
        if (secondEquip != null) {
            addActive(secondEquip);
            equip(secondEquip);
        }
        if (thirdEquip != null) {
            addActive(thirdEquip);
            equip(thirdEquip);
        }
        if (fourthEquip != null) {
            addActive(fourthEquip);
            equip(fourthEquip);
        }
        if (fifthEquip != null) {
            addActive(fifthEquip);
            equip(fifthEquip);
        }
        // Drops come in (item id, count) pairs. The same Item object is added count times: the
        // first call stores it, later calls match it by name and raise its count, and a count of 0
        // adds nothing.
        int n = 0;
        for (; n < GameData.monsterDrops[classIndex].length; n += 2) {
            Item material = Item.create(1, GameData.monsterDrops[classIndex][n]);
            for (int m = 0; m < GameData.monsterDrops[classIndex][n + 1]; m++) {
                Hero.addToInventory(material);
            }
        }
        // k rises for every column pair, even an empty one, so pair columns 3, 5, ..., 13 map to
        // slots 0-5. Only group-root skills are created.
        slots = new Item[6];
        int k = 0;
        // skill ids and their starting levels are stored in pairs from column 3 on
        for (int col = 3; col <= 13; col += 2) {
            if (GameData.monsterStats[classIndex][col] != -1) {
                if (GameData.isGroupRoot(GameData.monsterStats[classIndex][col])) {
                    int group = GameData.findSkillGroup(GameData.monsterStats[classIndex][col]);
                    slots[k] = Item.create(2, GameData.monsterStats[classIndex][col]);
                    slots[k].slots[4] = group;
                    // The starting level is reached by repeated advanceSlot calls, so slots[1]
                    // ends on the matching chain entry, and the group cap still limits it.
                    for (int m = 0; m < GameData.monsterStats[classIndex][col + 1]; m++)
                        advanceSlot(k);
                }
            }
            k++;
        }
        // stats[1] and stats[3] are filled from stats[2] and stats[4], the same pairs that
        // applyLevel refills and isSlotReady reads.
        stats[1] = stats[2];
        stats[3] = stats[4];
        setState((short) 0);
    }

    public String getName() {
        short classIndex = attributes[14];
        return GameData.monsterNames[classIndex][0];
    }

    /**
     * Only state 9 is rewritten. It stores the return point and becomes approach state 8 in one of
     * three cases, checked in order: the tile flag at the facing's sprite entry is 1, giving a
     * horizontal approach; a spread attack with three heroes, which links with heroes[1]; or a
     * two-hero battle, giving a vertical approach.
     */
    public void setState(short state) {
        if (state == 9) {
            returnX = attributes[8];
            returnY = attributes[9];
            if (Game.tileMaps[stats[23]].getFlagMid(spriteTable[9][direction << 2], 0) == 1) {
                state = 8;
                // Steps are fixed at 15 pixels along one axis; stepCount is how many such steps
                // cover the distance and the other axis is divided evenly, e.g. dx=-60, dy=30
                // gives 4 steps of (-15, 7); a distance under 15 takes one step.
                stepCount = Math.max(1, Math.abs((approachX - attributes[8]) / -15));
                stepX = -15;
                stepY = (approachY - attributes[9]) / stepCount;
            } else if (BattleScene.spreadAttack && BattleScene.heroes.length == 3) {
                state = 8;
                // spreadAttack is cleared so that only the first hero entering state 9 links
                // partners.
                linkPartners(this, (Hero) BattleScene.heroes[1]);
                BattleScene.spreadAttack = false;
            } else if (BattleScene.heroes.length == 2) {
                state = 8;
                // This mirrors the horizontal case on the other axis: dy=-45 and dx=30 give 3
                // steps of (10, -15).
                stepCount = Math.max(1, Math.abs((approachY - attributes[9]) / -15));
                stepY = -15;
                stepX = (approachX - attributes[8]) / stepCount;
            }
        }
        super.setState(state);
    }

    /**
     * The variant picks a group of four frames. State 9 uses direction, state 6 uses 1 when
     * isLowHp holds, state 10 uses flag, and every other state uses 0. For example, state 6 at low
     * HP facing 3 reads spriteTable[6][7].
     */
    public void onStateChanged() {
        byte variant = 0;
        switch (attributes[3]) {
            case 9:
                variant = direction;
                break;
            case 6:
                if (isLowHp())
                    variant = 1;
                break;
            case 10:
                variant = flag;
                break;
        }
        super.setAnimFrame(spriteTable[attributes[3]][(variant << 2) + attributes[15]]);
    }

    /**
     * Flag 1024, which saveState sets, skips input and following. Otherwise flag 8192 reads keys,
     * flag 16384 follows followTarget, and anything else clears the queued action. State 13 then
     * moves by applyQueuedMove instead of the Actor update, and the return value is hitCount.
     */
    public byte updateState() {
        if (!hasFlags(1024)) {
            if (hasFlags(8192))
                handleKeys();
            else if (hasFlags(16384)) {
                queuedAction = 100;
                if (followTarget != null) {
                    short oldX = attributes[8];
                    short oldY = attributes[9];
                    // The follower takes the oldest triple in its target's trail, so it lags
                    // behind by up to six recorded moves. When the target has no trail yet, it
                    // takes the target's current position and facing.
                    if (followTarget.historyCount > 0) {
                        attributes[8] = followTarget.positionHistory[0];
                        attributes[9] = followTarget.positionHistory[1];
                        setFacing(followTarget.positionHistory[2]);
                    } else {
                        attributes[8] = followTarget.attributes[8];
                        attributes[9] = followTarget.attributes[9];
                        setFacing(followTarget.attributes[15]);
                    }
                    // A real move shows the row 1 frame and standing still shows the row 0 frame.
                    // The frame is only set when it differs, so an animation already running is
                    // not restarted.
                    if (recordPosition(oldX, oldY)) {
                        short frame = spriteTable[1][attributes[15]];
                        if (attributes[7] != frame)
                            setAnimFrame(frame);
                    } else {
                        short frame = spriteTable[0][attributes[15]];
                        if (attributes[7] != frame)
                            setAnimFrame(frame);
                    }
                }
            } else
                queuedAction = 100;
        }
        clearQueuedState();
        switch (attributes[3]) {
            case 13:
                applyQueuedMove();
                break;
            default:
                super.updateState();
                break;
        }
        return hitCount;
    }

    /**
     * Queued action 100 matches no case and leaves the state unchanged.
     */
    public void onIdle() {
        switch (queuedAction) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (attributes[15] != queuedAction)
                    setFacing(queuedAction);
                setState((short) 1);
                break;
            case 10:
                setState((short) 9);
                break;
        }
    }

    public void onWalk() {
        onIdle();
    }

    public void onAttack() {
    }

    /**
     * With nothing queued it drops back to state 0. A direction turns the hero if needed, steps
     * with moveBy and records the trail, and 10 requests state 9.
     */
    public void onHurt() {
        switch (queuedAction) {
            case 100:
                setState((short) 0);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                if (attributes[15] != queuedAction)
                    setFacing(queuedAction);
                short oldX = attributes[8];
                short oldY = attributes[9];
                moveBy(queuedAction, 0, 0);
                recordPosition(oldX, oldY);
                break;
            case 10:
                setState((short) 9);
                break;
        }
    }

    /**
     * Returns false, recording nothing, when the position did not change. When the buffer is full
     * the oldest triple is shifted out first: 18 shorts become 15 after the copy and 18 again
     * after the append.
     */
    public boolean recordPosition(int x, int y) {
        if (x == attributes[8] && y == attributes[9])
            return false;
        if (historyCount >= positionHistory.length) {
            System.arraycopy(positionHistory, 3, positionHistory, 0, positionHistory.length - 3);
            historyCount -= 3;
        }
        positionHistory[historyCount++] = attributes[8];
        positionHistory[historyCount++] = attributes[9];
        positionHistory[historyCount++] = attributes[15];
        return true;
    }

    /**
     * The position is taken before moveToTarget so recordPosition can tell whether the move
     * changed anything.
     */
    public void onDie() {
        short oldX = attributes[8];
        short oldY = attributes[9];
        moveToTarget();
        recordPosition(oldX, oldY);
    }

    /**
     * Used for state 13. It steps like onHurt's direction case but never changes state.
     */
    public void applyQueuedMove() {
        switch (queuedAction) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (attributes[15] != queuedAction)
                    setFacing(queuedAction);
                short oldX = attributes[8];
                short oldY = attributes[9];
                moveBy(queuedAction, 0, 0);
                recordPosition(oldX, oldY);
                break;
        }
    }

    public void onCast() {
        if (isIdle())
            setState((short) 6);
    }

    public void onJump() {
    }

    public void onLand() {
    }

    /**
     * Each frame adds the step and then clamps. x never goes below approachX, and y is stopped on
     * the side that stepY heads toward. For example, y=100, stepY=-15 and approachY=90 give 85,
     * which is clamped to 90.
     */
    public void onStun() {
        attributes[8] += stepX;
        attributes[9] += stepY;
        if (attributes[8] < approachX)
            attributes[8] = (short)approachX;
        if (stepY >= 0) {
            if (attributes[9] > approachY)
                attributes[9] = (short)approachY;
        } else if (attributes[9] < approachY)
            attributes[9] = (short)approachY;
        stepCount--;
        // The approach ends after stepCount frames or as soon as the target point is reached,
        // whichever comes first.
        if (stepCount <= 0 || (attributes[8] == approachX && attributes[9] == approachY)) {
            // super.setState is used so the end of the approach does not run Hero.setState's state
            // 9 branch and start a new approach.
            if (returning)
                super.setState((short) 9);
            else {
                super.setState((short) 6);
                returning = true;
            }
        }
    }

    /**
     * Only acts when idle. It puts the linked partner back, jumps to the stored return point, and
     * pauses before entering state 6.
     */
    public void onGuard() {
        if (isIdle()) {
            restoreAlly();
            attributes[8] = (short)returnX;
            attributes[9] = (short)returnY;
            paused = true;
            setState((short) 6);
        }
    }

    public void onSkill() {
        if (isIdle())
            setState((short) 6);
    }

    public void onBlock() {
    }

    /**
     * Only acts when idle: flags 8 and 512 are cleared and 256 is set before the frame advances.
     */
    public void onDefend() {
        if (isIdle()) {
            removeFlags(8);
            removeFlags(512);
            addFlags(256);
            advanceFrame(true);
        }
    }

    /**
     * Sets the level, then for stats 0-11 with non-zero coefficients adds either the full bonus
     * (first) or the gain over level-1. With coefficients (0, 0, 500, 1000), going from level 2 to
     * 3 adds 25 - 20 = 5.
     */
    public void applyLevel(int level, boolean first) {
        stats[16] = (short)level;
        for (int stat = 0; stat <= 11; stat++) {
            short[] coeffs = GameData.monsterSpawns[attributes[14]][stat];
            if (hasBonus(coeffs)) {
                stats[stat] += (short)(computeBonus(level, coeffs) - (first ? (short)0 : computeBonus(level - 1, coeffs)));
            }
        }
        stats[1] = stats[2];
        stats[3] = stats[4];
    }

    /**
     * Lets applyLevel skip a stat whose four coefficients are all zero.
     */
    private static final boolean hasBonus(short[] coeffs) {
        return coeffs[0] != 0 || coeffs[1] != 0 || coeffs[2] != 0 || coeffs[3] != 0;
    }

    // cubic polynomial in the level, scaled down by 100
    private static final short computeBonus(int level, short[] coeffs) {
        // Integer division truncates, so coefficients (1, 0, 0, 0) at level 10 give 1000/100 = 10,
        // and at level 4 give 64/100 = 0.
        return (short)((coeffs[0] * level * level * level + coeffs[1] * level * level + coeffs[2] * level + coeffs[3]) / 100);
    }

    /**
     * Directions are tested in a fixed order, keys 1, 2, 4 and 8 mapping to 2, 3, 0 and 1, so the
     * first held key wins. The mode toggle is checked only when no direction is held.
     */
    public final void handleKeys() {
        queuedAction = 100;
        if (KeyState.isHeld(1))
            queuedAction = 2;
        else if (KeyState.isHeld(2))
            queuedAction = 3;
        else if (KeyState.isHeld(4))
            queuedAction = 0;
        else if (KeyState.isHeld(8))
            queuedAction = 1;
        else if (KeyState.isPressedCode(16)) {
            // Toggles the special mode: entering it clears flag 16 on party members, leaving it
            // gathers the party, and leaving only happens on unblocked tiles.
            if (attributes[3] != 13) {
                // The loop starts at 1, so the hero at partyIds[0] keeps its flags. The sub-state
                // is set before setState runs.
                setSubState((short) 100);
                for (int i = 1; i < Game.partySize; i++)
                    Game.getActor(Game.partyIds[i]).removeFlags(16);
                setState((short) 13);
            } else if (!Game.tileLayer.isBlocked(attributes[8], attributes[9])) {
                setSubState((short) 50);
                Game.gatherParty();
                for (int i = 1; i < Game.partySize; i++)
                    Game.getActor(Game.partyIds[i]).addFlags(16);
                setState((short) 0);
            }
        } else if (KeyState.anyPressed()) {
        }
    }

    public byte[][] getFrames() {
        return null;
    }

    /**
     * Flag 1024 stops updateState from reading keys or following until restoreState clears it.
     */
    public void saveState() {
        savedState = attributes[3];
        savedMode = attributes[6];
        savedX = attributes[8];
        savedY = attributes[9];
        savedDir = attributes[15];
        addFlags(1024);
    }

    /**
     * The mode is restored before setState, and the position and facing after it, so the saved
     * coordinates are the ones that remain. Flag 1024 is cleared last.
     */
    public void restoreState() {
        attributes[6] = savedMode;
        setState(savedState);
        setPosition(savedX, savedY);
        setFacing(savedDir);
        removeFlags(1024);
    }

    /**
     * stats[24] holds the accumulated points, stats[11] the cost of a level, and stats[28] counts
     * the levels gained. stats[11] is among the stats applyLevel raises, so the threshold can grow
     * between passes.
     */
    public final int accumulateTime() {
        short prevLevel = -1;
        // Carries leftover points across levels: with stats[24]=250 and stats[11]=100 the loop
        // runs twice and leaves 50, each pass calling applyLevel.
        while (stats[24] >= stats[11]) {
            stats[24] -= stats[11];
            // Level stops rising at the cap in stats[27]; there the loop only drains points.
            if (stats[16] < stats[27]) {
                prevLevel = (short) (stats[16] + 1);
                stats[28]++;
                applyLevel(prevLevel, false);
            }
        }
        // Returns -1 when no level was gained, otherwise the last level passed to applyLevel.
        return prevLevel;
    }

    /**
     * handleKeys enters and leaves state 13 through key code 16.
     */
    public boolean isSpecialMode() {
        return attributes[3] == 13;
    }

    /**
     * handleKeys clears flag 16 on party members when entering mode 13 and sets it again when
     * leaving.
     */
    public boolean isHidden() {
        return !hasFlags(16);
    }

    /**
     * The position in this array is the material index used by useCounts, discovered, markUsed and
     * levelCaps.
     */
    public static final String[] materialNames = {
        "\u5996\u517d\u6bdb\u76ae", "\u94c1\u6b8b\u7247", "\u51d5\u6028\u82b1", "\u5e72\u6db8\u5c38\u9aa8", "\u5343\u5e74\u523a",
        "\u7eff\u620e\u6839", "\u96f7\u6676", "\u98ce\u6cea", "\u6d6e\u91d1", "\u51a5\u6c34",
        "\u7384\u706b", "\u79bb\u571f", "\u71c3\u6728", "\u6d4a\u6c14", "\u7075\u7b26",
        "\u4e94\u54c1\u9668\u94c1", "\u56db\u54c1\u9668\u94c1", "\u4e09\u54c1\u9668\u94c1", "\u4e8c\u54c1\u9668\u94c1", "\u4e00\u54c1\u9668\u94c1",
        "\u9cb2\u9cde", "\u5929\u9896\u77f3", "\u82b1\u8bed\u77f3", "\u8574\u6c34\u77f3", "\u5929\u5730\u795e\u77f3",
        "\u7d2b\u5e7d\u91d1", "\u5389\u9b42\u77f3", "\u7384\u94c1\u7802", "\u51dd\u51b0\u7802", "\u9b54\u85e4\u6839\u8840",
        "\u8d64\u706b\u7409\u7483", "\u8840\u7389\u9ad3", "\u5929\u5149\u77f3", "\u706b\u87fe\u77f3", "\u6728\u6750"
    };
    /**
     * One entry per materialNames index.
     */
    public static final int[] levelCaps = {
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        50, 50, 50, 50, 50, 50, 50, 50,
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100,
        20
    };
    /**
     * Each rule holds five arrays. Arrays 0 and 1 list the ids accepted for each ingredient, and
     * arrays 2-4 are result groups where -1 marks an empty group. findCombinations returns those
     * three groups unchanged.
     */
    public static final int[][][] combinationRules = {
        { { 3 }, { 7 }, { 20 }, { -1 }, { -1 } },
        { { 1 }, { 5 }, { 21 }, { -1 }, { -1 } },
        { { 3 }, { 5 }, { 22 }, { -1 }, { -1 } },
        { { 0 }, { 9 }, { 23 }, { -1 }, { -1 } },
        { { 1 }, { 3 }, { 25 }, { -1 }, { -1 } },
        { { 2 }, { 3 }, { 26 }, { -1 }, { -1 } },
        { { 11 }, { 1 }, { 27 }, { -1 }, { -1 } },
        { { 20 }, { 9 }, { 28 }, { -1 }, { -1 } },
        { { 20 }, { 13 }, { 29 }, { -1 }, { -1 } },
        { { 20 }, { 11 }, { 30 }, { -1 }, { -1 } },
        { { 10 }, { 11 }, { 31 }, { -1 }, { -1 } },
        { { 8 }, { 10 }, { 32 }, { -1 }, { -1 } },
        { { 31 }, { 32 }, { 33 }, { -1 }, { -1 } },
        { { 15 }, { 1 }, { -1 }, { 1 }, { -1 } },
        { { 16 }, { 4 }, { -1 }, { 2 }, { -1 } },
        { { 17 }, { 20 }, { -1 }, { 3 }, { -1 } },
        { { 18 }, { 22 }, { -1 }, { 4 }, { -1 } },
        { { 19 }, { 23 }, { -1 }, { 5 }, { -1 } },
        { { 24 }, { 33 }, { -1 }, { 6 }, { -1 } },
        { { 16 }, { 24 }, { -1 }, { 10 }, { -1 } },
        { { 18 }, { 26 }, { -1 }, { 11 }, { -1 } },
        { { 19 }, { 27 }, { -1 }, { 12 }, { -1 } },
        { { 24 }, { 31 }, { -1 }, { 13 }, { -1 } },
        { { 16 }, { 27 }, { -1 }, { 17 }, { -1 } },
        { { 18 }, { 29 }, { -1 }, { 18 }, { -1 } },
        { { 19 }, { 30 }, { -1 }, { 19 }, { -1 } },
        { { 24 }, { 32 }, { -1 }, { 20 }, { -1 } },
        { { 19 }, { 31 }, { -1 }, { 26 }, { -1 } },
        { { 19 }, { 32 }, { -1 }, { 50 }, { -1 } },
        { { 18 }, { 31 }, { -1 }, { 32 }, { -1 } },
        { { 18 }, { 32 }, { -1 }, { 56 }, { -1 } },
        { { 17 }, { 31 }, { -1 }, { 38 }, { -1 } },
        { { 17 }, { 32 }, { -1 }, { 62 }, { -1 } },
        { { 16 }, { 31 }, { -1 }, { 44 }, { -1 } },
        { { 16 }, { 32 }, { -1 }, { 68 }, { -1 } },
        { { 14 }, { 9 }, { -1 }, { -1 }, { 24 } },
        { { 14 }, { 6 }, { -1 }, { -1 }, { 25 } },
        { { 14 }, { 13 }, { -1 }, { -1 }, { 19 } },
        { { 14 }, { 7 }, { -1 }, { -1 }, { 23 } },
        { { 14 }, { 3 }, { -1 }, { -1 }, { 22 } },
        { { 14 }, { 11 }, { -1 }, { -1 }, { 28 } },
        { { 14 }, { 12 }, { -1 }, { -1 }, { 34 } },
        { { 14 }, { 8 }, { -1 }, { -1 }, { 30 } },
        { { 14 }, { 23 }, { -1 }, { -1 }, { 33 } },
        { { 14 }, { 26 }, { -1 }, { -1 }, { 31 } },
        { { 14 }, { 33 }, { -1 }, { -1 }, { 36 } },
        { { 14 }, { 22 }, { -1 }, { -1 }, { 37 } },
        { { 14 }, { 29 }, { -1 }, { -1 }, { 29 } },
        { { 14 }, { 32 }, { -1 }, { -1 }, { 38 } },
        { { 0 }, { 2, 3, 4 }, { -1 }, { -1 }, { 0 } },
        { { 0 }, { 5, 6, 9 }, { -1 }, { -1 }, { 54 } },
        { { 0 }, { 2, 5 }, { -1 }, { -1 }, { 55 } },
        { { 2 }, { 5 }, { -1 }, { -1 }, { 4 } },
        { { 2 }, { 4, 6 }, { -1 }, { -1 }, { 5 } },
        { { 2 }, { 22 }, { -1 }, { -1 }, { 6 } },
        { { 2 }, { 3 }, { -1 }, { -1 }, { 7 } },
        { { 10 }, { 0, 3 }, { -1 }, { -1 }, { 9 } },
        { { 4 }, { 0, 2, 3 }, { -1 }, { -1 }, { 8 } },
        { { 19 }, { 11, 12 }, { -1 }, { -1 }, { 20 } },
        { { 3 }, { 21, 22 }, { -1 }, { -1 }, { 11 } },
        { { 2 }, { 25, 26 }, { -1 }, { -1 }, { 12 } },
        { { 3 }, { 27, 28 }, { -1 }, { -1 }, { 2 } },
        { { 2 }, { 21, 23 }, { -1 }, { -1 }, { 21 } },
        { { 3 }, { 25, 26 }, { -1 }, { -1 }, { 13 } },
        { { 20 }, { 23, 30 }, { -1 }, { -1 }, { 27 } },
        { { 20 }, { 24, 25, 26 }, { -1 }, { -1 }, { 52 } },
        { { 22 }, { 27, 28, 29 }, { -1 }, { -1 }, { 51 } },
        { { 12 }, { 32, 33 }, { -1 }, { -1 }, { 70 } },
        { { 11 }, { 32, 33 }, { -1 }, { -1 }, { 69 } },
        { { 3 }, { 21, 23 }, { -1 }, { -1 }, { 26 } },
        { { 22 }, { 33 }, { -1 }, { -1 }, { 39 } }
    };
    /**
     * These are sized from materialNames so that every material index is valid in both.
     */
    public static short[] useCounts = new short[materialNames.length];
    public static byte[] discovered = new byte[materialNames.length];

    public static void useItemByName(String name) {
        for (int i = 0; i < materialNames.length; i++)
            if (name.equals(materialNames[i]))
                markUsed(i);
    }

    /**
     * discovered is only ever set here, so a material stays discovered after unmarkUsed lowers its
     * count.
     */
    public static void markUsed(int index) {
        useCounts[index]++;
        discovered[index] = 1;
    }

    /**
     * The count never goes below zero.
     */
    public static void unmarkUsed(int index) {
        if (useCounts[index] > 0)
            useCounts[index]--;
    }

    /**
     * Rules are tried in table order and the first match wins, and neither rule nor ingredient
     * order matters because of the swapped check. For example, (7, 3) fails the direct test on
     * rule 0 but matches when swapped, returning {{20}, {-1}, {-1}}. The result is null when no
     * rule matches.
     */
    public static int[][] findCombinations(int aid, int bid) {
        for (int r = 0; r < combinationRules.length; r++) {
            int aFound = 0;
            int bFound = 0;
            for (int i = 0; i < combinationRules[r][0].length; i++)
                if (aid == combinationRules[r][0][i]) {
                    aFound = 1;
                    break;
                }
            for (int i = 0; i < combinationRules[r][1].length; i++)
                if (bid == combinationRules[r][1][i]) {
                    bFound = 1;
                    break;
                }
            // try the two ingredients in swapped order
            if (aFound == 0 || bFound == 0) {
                aFound = 0;
                bFound = 0;
                for (int i = 0; i < combinationRules[r][0].length; i++)
                    if (bid == combinationRules[r][0][i]) {
                        bFound = 1;
                        break;
                    }
                for (int i = 0; i < combinationRules[r][1].length; i++)
                    if (aid == combinationRules[r][1][i]) {
                        aFound = 1;
                        break;
                    }
            }
            // Each group is copied through string Vectors and parsed back, so the result is always
            // three int arrays of the rule's lengths.
            if (aFound != 0 && bFound != 0) {
                Vector groups = new Vector();
                Vector v1 = new Vector();
                Vector v2 = new Vector();
                Vector v3 = new Vector();
                for (int i = 0; i < combinationRules[r][2].length; i++)
                    v1.addElement(String.valueOf(combinationRules[r][2][i]));
                groups.addElement(v1);
                for (int i = 0; i < combinationRules[r][3].length; i++)
                    v2.addElement(String.valueOf(combinationRules[r][3][i]));
                groups.addElement(v2);
                for (int i = 0; i < combinationRules[r][4].length; i++)
                    v3.addElement(String.valueOf(combinationRules[r][4][i]));
                groups.addElement(v3);
                int[][] result = new int[groups.size()][];
                for (int i = 0; i < result.length; i++) {
                    Vector t = (Vector) groups.elementAt(i);
                    result[i] = new int[t.size()];
                    for (int tc = 0; tc < result[i].length; tc++)
                        result[i][tc] = Integer.parseInt((String) t.elementAt(tc));
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Set by linkPartners and read by restoreAlly to send the partner back.
     */
    public Hero partnerRef = null;

    /**
     * Sets up a vertical approach between the two heroes: the partner aims at the leader's
     * position, and both step -15 in y. The partner stores its return point and has returning
     * cleared, so its approach ends in state 6, and it enters state 8 right away.
     */
    public void linkPartners(Hero leader, Hero partner) {
        if (leader != partner)
            BattleScene.redrawHeroes = true;
        partnerRef = partner;
        partnerRef.approachX = leader.attributes[8];
        partnerRef.approachY = leader.attributes[9];
        leader.stepCount = Math.max(1, Math.abs((partnerRef.attributes[9] - leader.attributes[9]) / -15));
        leader.stepY = -15;
        leader.stepX = (partnerRef.attributes[8] - leader.attributes[8]) / stepCount;
        partnerRef.stepCount = Math.max(1, Math.abs((leader.attributes[9] - partnerRef.attributes[9]) / -15));
        partnerRef.stepY = -15;
        partnerRef.stepX = (leader.attributes[8] - partnerRef.attributes[8]) / partnerRef.stepCount;
        partnerRef.returning = false;
        partnerRef.returnX = partnerRef.attributes[8];
        partnerRef.returnY = partnerRef.attributes[9];
        partnerRef.setState((short) 8);
    }

    /**
     * Acts only in three-hero battles after a partner has been linked.
     */
    public void restoreAlly() {
        if (BattleScene.heroes.length == 3 && partnerRef != null) {
            partnerRef.attributes[8] = (short)partnerRef.returnX;
            partnerRef.attributes[9] = (short)partnerRef.returnY;
        }
    }

    /**
     * The row comes from Game.heroClasses[attributes[0]]. Each slot marked 10, 25, 45 or 70
     * appends an "&"-terminated entry and swaps slots[i].slots[1] for Item.dataTable column 1, 2,
     * 3 or 4 respectively. The result is empty when nothing is marked.
     */
    public String buildLevelUpMessage() {
        String message = new String();
        short level = Game.heroClasses[attributes[0]];
        for (int i = 0; i < levelUpFlags.length; i++) {
            if (levelUpFlags[i] == 10) {
                if (i < slots.length) {
                    message = new StringBuffer().append(message).append("[").append(getName()).append("]：").append(slots[i].getName()).append(" 升至等级二").append("&").toString();
                    slots[i].slots[1] = Item.dataTable[level][i][1];
                }
            } else if (levelUpFlags[i] == 25) {
                if (i < slots.length) {
                    message = new StringBuffer().append(message).append("[").append(getName()).append("]：").append(slots[i].getName()).append(" 升至等级三").append("&").toString();
                    slots[i].slots[1] = Item.dataTable[level][i][2];
                }
            } else if (levelUpFlags[i] == 45) {
                if (i < slots.length) {
                    message = new StringBuffer().append(message).append("[").append(getName()).append("]：").append(slots[i].getName()).append(" 升至等级四").append("&").toString();
                    slots[i].slots[1] = Item.dataTable[level][i][3];
                }
            } else if (levelUpFlags[i] == 70) {
                if (i < slots.length) {
                    message = new StringBuffer().append(message).append("[").append(getName()).append("]：").append(slots[i].getName()).append(" 升至顶级").append("&").toString();
                    slots[i].slots[1] = Item.dataTable[level][i][4];
                }
            }
        }
        // Every marker is cleared, including those past slots.length, so each level-up is reported
        // only once.
        for (int i = 0; i < levelUpFlags.length; i++)
            levelUpFlags[i] = 0;
        return message;
    }
}
