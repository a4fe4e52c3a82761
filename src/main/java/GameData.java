/*
 * Loads every static table from the resource gameData.bin in one sequential pass: an offset table,
 * then header, skills, items, enemies, stages, monsters, NPCs and maps. Each section reader
 * continues where the previous one stopped, so this order and the file layout must match field for
 * field. Every reader sizes its arrays from a count read just before them. readSkills also groups
 * skills into chains through column 2 of skillStats, which findSkillGroup, isGroupRoot and
 * groupSize then search.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameData {

    public static int tagCount, nameCount, unitCount, flagCount;

    public static String[] labels, categories, tags;
    public static String[] unitNames;
    public static short[][] unitStats;

    public static String[][] skillNames;
    public static short[][] skillStats;
    public static short[][] skillCostList, skillNextList, skillEffects, skillChains;

    public static String[][] itemNames;
    public static short[][] itemStats, itemLists, itemBonuses;

    public static String[][] enemyNames;
    public static short[][] enemyStats, enemyDrops, enemyExtra;

    public static String[][] stageNames;
    public static short[][] stageStats, stageExtra;

    public static String[][] monsterNames;
    public static short[][] monsterStats;
    public static short[][][] monsterSpawns;
    public static short[][] monsterParams, monsterDrops, monsterLists;

    public static String[][] npcNames;
    public static short[][] npcStats, npcSkills, npcEquipment, npcItems;

    public static String[][] mapNames;
    public static short[][] mapStats, mapSkills, mapBaseStats;

    public static void loadGameData() {
        // Free-memory difference before and after loading, reported below in kilobytes. A garbage
        // collection in between makes it approximate.
        long memBefore = Runtime.getRuntime().freeMemory();
        DataInputStream is = null;
        try {
            is = Game.openStream("gameData.bin");

            // The offset table is one count byte plus count + 1 ints, so a byte of 7 reads 8 ints.
            // It must be consumed before readHeader.
            int[] blockOffsets = new int[is.readByte() + 1];
            for (int i = 0; i < blockOffsets.length; ++i) {
                blockOffsets[i] = is.readInt();
            }

            // Order matters here: readHeader sets nameCount, which readMonsters uses to size
            // monsterSpawns.
            readHeader(is);
            readSkills(is);
            readItems(is);
            readEnemies(is);
            readStages(is);
            readMonsters(is);
            readNpcs(is);
            readMaps(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed read skips the close above.
            try {
                // If openStream itself failed, is is still null, and the empty catch swallows the
                // resulting exception.
                is.close();
            } catch (Exception e) {
            }
            is = null;
        }
        System.out.println("GameData Mem :" + (memBefore - Runtime.getRuntime().freeMemory()) / 1024 + "k");
    }

    /**
     * Reads a one-byte count, then that many shorts. readByte is signed, so counts above 127 come
     * out negative and the allocation throws; each such list holds at most 127 entries.
     */
    private static short[] readShortArrayByte(DataInputStream is) throws IOException {
        short[] data = new short[is.readByte()];
        for (int i = 0; i < data.length; i++) {
            data[i] = is.readShort();
        }
        return data;
    }

    /**
     * The count byte gives pairs here: a byte of 3 reads 6 shorts.
     */
    private static short[] readShortArrayDouble(DataInputStream is) throws IOException {
        short[] data = new short[is.readByte() * 2];
        for (int k = 0; k < data.length; k++) {
            data[k] = is.readShort();
        }
        return data;
    }

    /**
     * Same layout as readShortArrayByte: a count byte, then that many shorts.
     */
    private static short[] readShortArray(DataInputStream is) throws IOException {
        short[] data = new short[is.readByte()];
        for (int i = 0; i < data.length; i++) {
            data[i] = is.readShort();
        }
        return data;
    }

    /**
     * Each string list is a count byte followed by that many readUTF strings. Units add four
     * shorts after each name.
     */
    private static void readHeader(DataInputStream is) throws IOException {
        int i;
        flagCount = is.readByte();

        nameCount = is.readByte();
        labels = new String[nameCount];
        for (i = 0; i < nameCount; i++) {
            labels[i] = is.readUTF();
        }

        int categoryNum = is.readByte();
        categories = new String[categoryNum];
        for (i = 0; i < categoryNum; i++) {
            categories[i] = is.readUTF();
        }

        tagCount = is.readByte();
        tags = new String[tagCount];
        for (i = 0; i < tagCount; ++i) {
            tags[i] = is.readUTF();
        }

        unitCount = is.readByte();
        unitNames = new String[unitCount];
        unitStats = new short[unitCount][4];
        for (i = 0; i < unitCount; ++i) {
            unitNames[i] = is.readUTF();
            unitStats[i][0] = is.readShort();
            unitStats[i][1] = is.readShort();
            unitStats[i][2] = is.readShort();
            unitStats[i][3] = is.readShort();
        }
    }

    /**
     * Per skill: three strings and twelve shorts, then a byte-counted cost list, a byte-counted
     * effect list and a pair list, in that order.
     */
    private static void readSkills(DataInputStream is) throws IOException {
        int i, j;
        int skillNum = is.readByte();
        skillNames = new String[skillNum][3];
        skillStats = new short[skillNum][12];
        skillCostList = new short[skillNum][];
        skillNextList = new short[skillNum][];
        skillEffects = new short[skillNum][];

        Vector indexes = new Vector();
        for (i = 0; i < skillNum; i++) {
            indexes.addElement(String.valueOf(i));
            skillNames[i][0] = is.readUTF();
            skillNames[i][1] = is.readUTF();
            skillNames[i][2] = is.readUTF();
            skillStats[i][0] = is.readShort();
            skillStats[i][1] = is.readShort();
            skillStats[i][2] = is.readShort();
            skillStats[i][3] = is.readShort();
            skillStats[i][4] = is.readShort();
            skillStats[i][5] = is.readShort();
            skillStats[i][6] = is.readShort();
            skillStats[i][7] = is.readShort();
            skillStats[i][8] = is.readShort();
            skillStats[i][9] = is.readShort();
            skillStats[i][10] = is.readShort();
            skillStats[i][11] = is.readShort();
            skillCostList[i] = readShortArray(is);
            skillEffects[i] = readShortArrayByte(is);
            skillNextList[i] = readShortArrayDouble(is);
        }

        // Column 2 links a skill to the next one in its chain, with -1 ending it. A skill that
        // another skill links to is not a root, so the root count is skillNum minus the number of
        // links. That count holds only while each skill is the target of at most one link.
        int skillsTypeNum = skillNum;
        boolean[] isRootNode = new boolean[skillNum];
        for (i = 0; i < skillNum; i++) {
            isRootNode[i] = true;
        }
        for (i = 0; i < skillNum; i++) {
            short parent = skillStats[i][2];
            if (parent != -1) {
                --skillsTypeNum;
                isRootNode[parent] = false;
            }
        }

        skillChains = new short[skillsTypeNum][];
        int skillsTypeIndex = 0;
        // Example: with four skills where 0 links to 2, 2 links to 3, and 1 and 3 hold -1, there
        // are two links and so two chains, {0, 2, 3} and {1}.
        for (i = 0; i < skillNum; i++) {
            if (isRootNode[i]) {
                Vector v = new Vector();
                v.addElement(String.valueOf(i));
                short skillVal = skillStats[i][2];
                while (skillVal != -1) {
                    String id = String.valueOf(skillVal);
                    // A repeated id means the links loop. The message is printed and the chain is
                    // kept up to the repeat.
                    if (v.contains(id)) {
                        System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                        break;
                    }
                    v.addElement(id);
                    skillVal = skillStats[skillVal][2];
                }
                skillChains[skillsTypeIndex] = new short[v.size()];
                for (j = 0; j < v.size(); j++) {
                    skillChains[skillsTypeIndex][j] = Short.parseShort((String) v.elementAt(j));
                }
                ++skillsTypeIndex;
            }
        }
        int index;
        // Later members of a chain take strings 0 and 1 from the chain head. In the {0, 2, 3}
        // chain, skills 2 and 3 show skill 0's first two strings, while string 2 stays each
        // skill's own.
        for (i = 0; i < skillChains.length; i++)
            for (j = 1; j < skillChains[i].length; j++) {
                index = skillChains[i][0];
                skillNames[skillChains[i][j]][0] = skillNames[index][0];
                skillNames[skillChains[i][j]][1] = skillNames[index][1];
            }

    }

    /**
     * Linear search over all chains. Returns the index of the chain containing skillId, or -1 when
     * none does.
     */
    public static int findSkillGroup(int skillId) {
        for (int i = 0; i < skillChains.length; i++) {
            for (int j = 0; j < skillChains[i].length; j++) {
                if (skillChains[i][j] == skillId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True only for the first entry of a chain, which is a skill no other skill links to.
     */
    public static boolean isGroupRoot(int id) {
        for (int i = 0; i < skillChains.length; i++) {
            int root = skillChains[i][0];
            if (root == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * No range check: group must be a valid chain index, such as a non-negative findSkillGroup
     * result.
     */
    public static int groupSize(int group) {
        return skillChains[group].length;
    }

    /**
     * Per item: three strings and nine shorts, then a byte-counted list and a byte-counted bonus
     * list.
     */
    private static void readItems(DataInputStream is) throws IOException {
        int itemNum = is.readByte();
        itemNames = new String[itemNum][3];
        itemStats = new short[itemNum][9];
        itemLists = new short[itemNum][];
        itemBonuses = new short[itemNum][];
        for (int i = 0; i < itemNum; i++) {
            itemNames[i][0] = is.readUTF();
            itemNames[i][1] = is.readUTF();
            itemNames[i][2] = is.readUTF();
            itemStats[i][0] = is.readShort();
            itemStats[i][1] = is.readShort();
            itemStats[i][2] = is.readShort();
            itemStats[i][3] = is.readShort();
            itemStats[i][4] = is.readShort();
            itemStats[i][5] = is.readShort();
            itemStats[i][6] = is.readShort();
            itemStats[i][7] = is.readShort();
            itemStats[i][8] = is.readShort();
            itemLists[i] = readShortArray(is);
            itemBonuses[i] = readShortArrayByte(is);
        }
    }

    /**
     * Per enemy: three strings and eight shorts, then a byte-counted drop list and a pair list.
     */
    private static void readEnemies(DataInputStream is) throws IOException {
        int enemyNum = is.readByte();
        enemyNames = new String[enemyNum][3];
        enemyStats = new short[enemyNum][8];
        enemyDrops = new short[enemyNum][];
        enemyExtra = new short[enemyNum][];
        for (int i = 0; i < enemyNum; i++) {
            enemyNames[i][0] = is.readUTF();
            enemyNames[i][1] = is.readUTF();
            enemyNames[i][2] = is.readUTF();
            enemyStats[i][0] = is.readShort();
            enemyStats[i][1] = is.readShort();
            enemyStats[i][2] = is.readShort();
            enemyStats[i][3] = is.readShort();
            enemyStats[i][4] = is.readShort();
            enemyStats[i][5] = is.readShort();
            enemyStats[i][6] = is.readShort();
            enemyStats[i][7] = is.readShort();
            enemyDrops[i] = readShortArrayByte(is);
            enemyExtra[i] = readShortArrayDouble(is);
        }
    }

    private static void readStages(DataInputStream is) throws IOException {
        int stageNum = is.readByte();
        // Only string 0 is read below, so stageNames[i][1] stays null.
        stageNames = new String[stageNum][2];
        stageStats = new short[stageNum][8];
        stageExtra = new short[stageNum][];
        for (int i = 0; i < stageNum; i++) {
            stageNames[i][0] = is.readUTF();
            // The short count replaces the eight-entry row allocated above, so stage rows may have
            // any length.
            short len = is.readShort();
            stageStats[i] = new short[len];
            for (int j = 0; j < len; j++) {
                stageStats[i][j] = is.readShort();
            }
            // The count is in pairs and is doubled before reading: 4 reads 8 shorts.
            int extraLen = is.readShort();
            extraLen <<= 1;
            stageExtra[i] = new short[extraLen];
            for (int k = 0; k < extraLen; k++) {
                stageExtra[i][k] = is.readShort();
            }
        }
    }

    private static void readMonsters(DataInputStream is) throws IOException {
        int monsterNum = is.readByte();
        monsterNames = new String[monsterNum][2];
        monsterStats = new short[monsterNum][15];
        // Spawn rows are sized by nameCount from the header, so readHeader must run first.
        monsterSpawns = new short[monsterNum][nameCount][4];
        monsterParams = new short[monsterNum][5];
        monsterDrops = new short[monsterNum][];
        monsterLists = new short[monsterNum][];
        for (int i = 0; i < monsterNum; i++) {
            monsterNames[i][0] = is.readUTF();
            monsterNames[i][1] = is.readUTF();
            monsterStats[i][0] = is.readShort();
            monsterStats[i][1] = is.readShort();
            monsterStats[i][2] = is.readShort();
            monsterStats[i][3] = is.readShort();
            monsterStats[i][4] = is.readShort();
            monsterStats[i][5] = is.readShort();
            monsterStats[i][6] = is.readShort();
            monsterStats[i][7] = is.readShort();
            monsterStats[i][8] = is.readShort();
            monsterStats[i][9] = is.readShort();
            monsterStats[i][10] = is.readShort();
            monsterStats[i][11] = is.readShort();
            monsterStats[i][12] = is.readShort();
            monsterStats[i][13] = is.readShort();
            monsterStats[i][14] = is.readShort();
            // spawnSize must not exceed nameCount. Rows beyond spawnSize stay all zero.
            short spawnSize = is.readShort();
            for (int j = 0; j < spawnSize; j++) {
                monsterSpawns[i][j][0] = is.readShort();
                monsterSpawns[i][j][1] = is.readShort();
                monsterSpawns[i][j][2] = is.readShort();
                monsterSpawns[i][j][3] = is.readShort();
            }
            monsterParams[i][0] = is.readShort();
            monsterParams[i][1] = is.readShort();
            monsterParams[i][2] = is.readShort();
            monsterParams[i][3] = is.readShort();
            monsterParams[i][4] = is.readShort();
            // The drop count is in pairs and is doubled before reading.
            int dropNum = is.readShort();
            dropNum <<= 1;
            monsterDrops[i] = new short[dropNum];
            for (int k = 0; k < dropNum; k++) {
                monsterDrops[i][k] = is.readShort();
            }
            monsterLists[i] = readShortArray(is);
        }
    }

    /**
     * Per NPC: two strings and two shorts, then three lists, each preceded by a short count rather
     * than a byte.
     */
    private static void readNpcs(DataInputStream is) throws IOException {
        int npcNum = is.readByte();
        npcNames = new String[npcNum][2];
        npcStats = new short[npcNum][2];
        npcSkills = new short[npcNum][];
        npcEquipment = new short[npcNum][];
        npcItems = new short[npcNum][];
        for (int i = 0; i < npcNum; i++) {
            npcNames[i][0] = is.readUTF();
            npcNames[i][1] = is.readUTF();
            npcStats[i][0] = is.readShort();
            npcStats[i][1] = is.readShort();
            short len = is.readShort();
            npcSkills[i] = new short[len];
            for (int j = 0; j < len; j++) {
                npcSkills[i][j] = is.readShort();
            }
            short len2 = is.readShort();
            npcEquipment[i] = new short[len2];
            for (int k = 0; k < len2; k++) {
                npcEquipment[i][k] = is.readShort();
            }
            short len3 = is.readShort();
            npcItems[i] = new short[len3];
            for (int m = 0; m < len3; m++) {
                npcItems[i][m] = is.readShort();
            }
        }
    }

    private static void readMaps(DataInputStream is) throws IOException {
        int mapNum = is.readByte();
        mapNames = new String[mapNum][2];
        mapStats = new short[mapNum][16];
        mapSkills = new short[mapNum][];
        mapBaseStats = new short[mapNum][];
        for (int i = 0; i < mapNum; i++) {
            mapNames[i][0] = is.readUTF();
            mapNames[i][1] = is.readUTF();
            mapStats[i][0] = is.readShort();
            mapStats[i][1] = is.readShort();
            mapStats[i][2] = is.readShort();
            mapStats[i][3] = is.readShort();
            mapStats[i][4] = is.readShort();
            mapStats[i][5] = is.readShort();
            mapStats[i][6] = is.readShort();
            mapStats[i][7] = is.readShort();
            mapStats[i][8] = is.readShort();
            mapStats[i][9] = is.readShort();
            mapStats[i][10] = is.readShort();
            mapStats[i][11] = is.readShort();
            mapStats[i][12] = is.readShort();
            mapStats[i][13] = is.readShort();
            mapStats[i][14] = is.readShort();
            mapStats[i][15] = is.readShort();
            // FightEnemy reads mapBaseStats and mapStats[1], [2], [10..15] as base stats, attack
            // type, score and skill and chance pairs.
            mapSkills[i] = readShortArray(is);
            // FightEnemy.initStats copies entries 0 to 11 of this list, so any map row used there
            // needs at least twelve.
            mapBaseStats[i] = readShortArrayByte(is);
        }
    }
}
