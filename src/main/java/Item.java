/**
 * Item — a reference to an entry of the equipment, item or skill tables.
 *
 * Slot layout
 * ───────────
 *   slot[0] = type   (0 = equipment, 1 = item, 2 = skill)
 *   slot[1] = data id (row in the type's tables)
 *   slot[2] = progress counter
 *   slot[3] = packed composite  (see pack())
 *   slot[4] = argument for GameData.groupSize()
 */
public class Item {

    public int[] slots = new int[5];

    public String tag = "";

    // ── Slot accessors ───────────────────────────────────────────────────────

    /** Packed word stored in slot[3]. */
    public int getFlags()    { return slots[3]; }

    /** Category: 0=equipment, 1=item, 2=skill */
    public int getType()     { return slots[0]; }

    /** Index into the parallel data arrays (itemNames, itemStats …) */
    public int getDataId()   { return slots[1]; }

    /** Progress counter kept in slot[2]. */
    public int getProgress(){ return slots[2]; }

    // ── Delegated stat look‑ups ──────────────────────────────────────────────

    public String getName() {
        // The type in slots[0] picks which parallel table slots[1] indexes; a data id with no row
        // throws ArrayIndexOutOfBoundsException rather than falling to the default.
        switch (slots[0]) {
            // Column 0 of each names row is the name, column 1 the description and column 2 the
            // title, as getDesc() and getTitle() read them.
            case 0: return GameData.itemNames[slots[1]][0];
            case 1: return GameData.enemyNames[slots[1]][0];
            case 2: return GameData.skillNames[slots[1]][0];
            default: return "\u672a\u547d\u540d";
        }
    }

    public String getTitle() {
        switch (slots[0]) {
            case 0: return GameData.itemNames[slots[1]][2];
            case 1: return GameData.enemyNames[slots[1]][2];
            case 2: return GameData.skillNames[slots[1]][2];
            default: return "\u672a\u547d\u540d";
        }
    }

    public String getDesc() {
        switch (slots[0]) {
            case 0: return GameData.itemNames[slots[1]][1];
            case 1: return GameData.enemyNames[slots[1]][1];
            case 2: return GameData.skillNames[slots[1]][1];
            default: return "\u65e0\u63cf\u8ff0";
        }
    }

    /** Price column of the stat table (column 6 for skills). */
    public short getPrice() {
        switch (slots[0]) {
            // Equipment and items keep price in column 1, but skills keep it in column 6 and
            // weight in column 1, so one column index cannot serve all three types.
            case 0: return GameData.itemStats[slots[1]][1];
            case 1: return GameData.enemyStats[slots[1]][1];
            case 2: return GameData.skillStats[slots[1]][6];
            default: return -1;
        }
    }

    /** Weight in inventory. */
    public short getWeight() {
        switch (slots[0]) {
            case 0: return GameData.itemStats[slots[1]][3];
            case 1: return GameData.enemyStats[slots[1]][3];
            case 2: return GameData.skillStats[slots[1]][1];
            default: return -1;
        }
    }

    /** Column 0 of the stat table. */
    public short getRarity() {
        switch (slots[0]) {
            case 0: return GameData.itemStats[slots[1]][0];
            case 1: return GameData.enemyStats[slots[1]][0];
            case 2: return GameData.skillStats[slots[1]][0];
            default: return -1;
        }
    }

    // ── Mutators ─────────────────────────────────────────────────────────────

    public void addProgress(int n)  { slots[2] += n; }
    /**
     * Bits are only ever set here, never cleared, and the returned value is the whole updated
     * word, not just the mask.
     */
    public int  addFlags(int mask)  { return slots[3] |= mask; }

    // ── Compatibility queries ────────────────────────────────────────────────

    /**
     * Returns true if this is equipment (type 0) whose data id is listed
     * in GameData.stageStats[rank].
     */
    public boolean canEquip(int rank) {
        // Only equipment can pass, and a rank past the end of stageStats gives false instead of
        // throwing; a negative rank still throws.
        if (getType() != 0 || rank >= GameData.stageStats.length) return false;
        for (int i = 0; i < GameData.stageStats[rank].length; i++) {
            if (GameData.stageStats[rank][i] == getDataId()) return true;
        }
        return false;
    }

    /** Group value derived from slot[4]. */
    public int getGroup() { return GameData.groupSize(slots[4]); }

    /** Skill column 8: hero level at which the skill is learned, -1 for never. */
    public int getRequiredLevel() { return getStat(8); }

    // ── Equality / display ───────────────────────────────────────────────────

    public boolean equals(Object rhs) {
        // Two different Items with the same name are equal even when their type or data id
        // differs; hashCode is not overridden to match.
        if (!(rhs instanceof Item)) return false;
        if (this == rhs) return true; // identity shortcut
        // For an unknown type both names are the same fallback string, so any two such Items
        // compare equal.
        return getName().equals(((Item) rhs).getName());
    }

    public String toString() {
        String str = "Type=\"" + (getType() == 0 ? "\u88c5\u5907" :
                      getType() == 1 ? "\u7269\u54c1" :
                      getType() == 2 ? "\u6280\u80fd" : "\u672a\u77e5\u5927\u7c7b\u578b") + "\",";
        str += " dataID=\"" + getDataId() + "\",";
        str += " name=\"" + getName() + "\", desc=\"" + getDesc() + "\"";
        return str;
    }

    // ── Raw table access ─────────────────────────────────────────────────────

    public short getStat(int column) {
        switch (slots[0]) {
            case 0: return GameData.itemStats[slots[1]][column];
            case 1: return GameData.enemyStats[slots[1]][column];
            case 2: return GameData.skillStats[slots[1]][column];
            default: return -1;
        }
    }

    public short[] getValues() {
        switch (slots[0]) {
            case 0: return GameData.itemBonuses[slots[1]];
            // The values come from a different table per type: for items their row of values and
            // for skills their effects row.
            case 1: return GameData.enemyDrops[slots[1]];
            case 2: return GameData.skillEffects[slots[1]];
            default: return null;
        }
    }

    public short[] getEffects() {
        switch (slots[0]) {
            // Equipment has no effects; callers must handle null for type 0 and for unknown types.
            case 0: return null;
            case 1: return GameData.enemyExtra[slots[1]];
            case 2: return GameData.skillEffects[slots[1]];
            default: return null;
        }
    }

    // ── Factory methods ──────────────────────────────────────────────────────

    /**
     * Constructs an Item from category + dataId coordinates.
     * Returns null when dataId == -1 (the "nothing" sentinel).
     */
    public final static Item create(int type, int dataId) {
        // A dataId of -1 gives null, so listAll() can hold null entries when a list contains -1.
        if (dataId == -1) return null;
        Item item = new Item();
        item.slots[0] = type;
        item.slots[1] = dataId;
        // The pad bits start at zero; addFlags() can later OR more bits into the same word.
        item.slots[3] = pack(type, dataId, 0);
        return item;
    }

    /**
     * Packs category + dataId into a 32-bit field.
     * Layout: type shifted left by 28, dataId shifted left by 16, pad OR'd into the low bits.
     */
    public final static int pack(int type, int dataId, int pad) {
        // For type 2, dataId 5: (2 << 28) | (5 << 16) = 0x20050000. A dataId of 4096 or more
        // reaches bit 28 and mixes into the type bits, and a type of 8 or more overflows into the
        // sign bit.
        return (type << 28) | (dataId << 16) | pad;
    }

    /** Name-based equality shortcut between two Items. */
    public final static boolean sameName(Item lhs, Item rhs) {
        return lhs.getName().equals(rhs.getName());
    }

    /**
     * Returns the Items listed for the given id, merged across the three
     * category lists (equipment, then items, then skills).
     */
    public final static Item[] listAll(int id) {
        int equipmentCount = GameData.npcEquipment[id].length;
        int itemCount = GameData.npcItems[id].length;
        int skillCount = GameData.npcSkills[id].length;
        // The result is sized to the sum of the three lists so the three loops fill it exactly
        // with no gaps.
        Item[] result = new Item[equipmentCount + itemCount + skillCount];
        int out = 0;
        for (int i = 0; i < equipmentCount; i++) result[out++] = Item.create(0, GameData.npcEquipment[id][i]);
        for (int i = 0; i < itemCount; i++) result[out++] = Item.create(1, GameData.npcItems[id][i]);
        for (int i = 0; i < skillCount; i++) result[out++] = Item.create(2, GameData.npcSkills[id][i]);
        return result;
    }

    // ── Static data table ────────────────────────────────────────────────────

    public static short[][][] dataTable = {
        {
          { 0, 47, 48, 49, 50 },
          { 7, 51, 52, 53, 54 },
          {29, 55, 56, 57, 58 },
          {34, 59, 60, 61, 62 },
          { 1, 63, 64, 65, 66 },
          { 2, 67, 68, 69, 70 }
        },
        {
          { 5, 71, 72, 73, 74 },
          { 6, 75, 76, 77, 78 },
          {30, 79, 80, 81, 82 },
          {32, 83, 84, 85, 86 },
          { 8, 87, 88, 89, 90 },
          { 9, 91, 92, 93, 94 }
        },
        {
          {18, 95, 96, 97, 98 },
          { 4, 99, 100, 101, 102 },
          {22, 103, 104, 105, 106 },
          { 3, 107, 108, 109, 110 },
          {31, 111, 112, 113, 114 },
          {33, 115, 116, 117, 118 }
        }
    };
}
