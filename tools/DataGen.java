import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the data files the startup reads into src/main/resources, in the layouts their readers
 * expect (GameData, FlyerData, AlchemyPanel, Game). Run from the repository root: java tools/DataGen.java
 */
public class DataGen
{
  static final String DIR = "src/main/resources/";
  /**
   * The one open output. open replaces it, so close each file before the next open.
   */
  static DataOutputStream o;
  // UI frames keyed by id (a<<16)|(b<<8)|k; each holds triples (itemTable index, x, y).
  static TreeMap<Integer, short[]> frames = new TreeMap<Integer, short[]>();

  public static void main(String[] args) throws IOException
  {
    new File(DIR).mkdirs();
    writeGameData();
    open("flyer.bin");
    s(0, 0, 0, 0, 0);
    o.close();
    // the battle backgrounds BFBack_0..2 and the damage digits (0..9, '-': 8x7 each)
    int[] back = { 0x304830, 0x483830, 0x303848 };
    for (int i = 0; i < 3; i++)
    {
      open("BFBack_" + i + ".png");
      o.write(png(320, 240, back[i]));
      o.close();
    }
    open("number.png");
    // 11 glyphs of 8 px side by side: 11 x 8 = 88.
    o.write(png(88, 7, 0xffffff));
    o.close();
    writeUi();
    writeAnim();
    writeMap();
    writeScenes();
    open("ui_Res.bin");
    byte[] png = png(320, 240, 0x203060), box = png(320, 64, 0x102040);
    s(2, 2, 0);
    // Each PNG follows its byte length as an int.
    o.writeInt(png.length);
    o.write(png);
    s(1);
    o.writeInt(box.length);
    o.write(box);
    o.close();
    // SoundPlayer.soundNames: a silent one-track MIDI file each (a tempo, then the end after one beat).
    for (int t = 0; t <= 10; t++)
    {
      open("m" + t + ".mid");
      o.writeBytes("MThd");
      i(6);
      // Format 0, one track, 96 ticks a beat. MTrk's length 12 counts exactly the bytes b writes
      // below.
      s(0, 1, 96);
      o.writeBytes("MTrk");
      i(12);
      // FF 51 03 sets 0x07A120 = 500000 µs a beat. The delta 0x83 0x60 is 3 * 128 + 96 = 480
      // ticks, after which FF 2F 00 ends the track.
      b(0, 0xFF, 0x51, 3, 7, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x2F, 0);
      o.close();
    }
  }

  static void writeGameData() throws IOException
  {
    open("gameData.bin");
    b(0);
    o.writeInt(0);
    // flags, growth-stat labels (stats 0..11), categories (the quest texts: Game.questTexts), tags
    // (titles: the heroes 0..2, then scene 0's villager, wanderer, critter and chaser; then the
    // lines of scene 0's events), then one status effect
    b(0, 12);
    u("速度,生命,生命上限,法力,法力上限,攻击,防御,法攻,法防,暴击,闪避,升级经验".split(","));
    b(2);
    // The text starts with '#', so split on '#' its first token is empty.
    u("赶走山贼", "#1.村长托你去村东赶走山贼#100.山贼已被赶走");
    b(13);
    u("勇者", "剑客", "术士", "村长", "游侠", "野兔", "山贼", "勇者，你来得正好！", "那是山贼的探子！山贼就在村东，买些药草再去吧。",
      "站住！此路是我开！", "来吧！", "可恶……我还会回来的！", "那边阴森森的，还是先回去吧。");
    b(1);
    u("中毒");
    s(0, 5, 0, 100);
    // skills: 0 damages one enemy by 20 for 5 MP, 1 heals an ally by 30 for 4 MP; each plays an
    // action of the effect animation on its target. Item.dataTable names the skill a hero class runs
    // by slot and tier (ids up to 118; tier t of class c, slot s is 47 + 24c + 4s + t - 1): every id
    // gets a row, those of 治疗's chain (class 0, slot 4) 治疗's and all others 火球's, tier t with
    // t + 1 times the base amount.
    b(119);
    for (int id = 0; id < 119; id++)
    {
      // For example, id 65 is tier (65 - 47) % 4 + 1 = 3 and heals 30 * 4 = 120; ids below 47 are
      // tier 0.
      int tier = id < 47 ? 0 : (id - 47) % 4 + 1;
      // Ids 63..66 are 47 + 16 + t - 1 for class 0, slot 4, tiers 1..4.
      boolean heal = id == 1 || id >= 63 && id <= 66;
      if (heal)
      {
        u("治疗", "恢复同伴" + 30 * (tier + 1) + "点生命", "技能");
        s(1, 0, -1, 0, -1, 2, 0, 0, 0, 4, 0, 0);
      }
      else
      {
        u("火球", "向敌人发射火球", "技能");
        s(0, 0, -1, 2, -1, 3, 0, 0, 0, 5, 0, 0);
      }
      b(0, 12);
      s(0, (heal ? 30 : 20) * (tier + 1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      b(0);
    }
    // equipment {icon, price, level, slot}, then the bonus by stat: a wooden sword (attack +5),
    // a cloth coat (defence +3) and an iron sword (attack +12, from level 5)
    b(3);
    u("木剑", "普通的木剑", "武器");
    s(0, 10, 1, 0, 0, 0, 0, 0, 0);
    b(0, 6);
    s(0, 0, 0, 0, 0, 5);
    u("布衣", "普通的布衣", "防具");
    s(1, 20, 1, 1, 0, 0, 0, 0, 0);
    b(0, 7);
    s(0, 0, 0, 0, 0, 0, 3);
    u("铁剑", "锋利的铁剑", "武器");
    s(2, 300, 5, 0, 0, 0, 0, 0, 0);
    b(0, 6);
    s(0, 0, 0, 0, 0, 12);
    // consumables {icon, price, kind, category}: a herb (+50 HP), a smoke bomb for battle only (HP
    // -30 on an enemy: an offensive item's value keeps its sign), then the materials
    // Hero.materialNames 3 and 7, which refine into 20
    b(4);
    u("药草", "恢复50点生命", "物品");
    s(0, 10, 0, 0, -1, -1, 0, 0);
    b(12);
    s(0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    b(0);
    u("烟雾弹", "战斗中伤敌30点", "物品");
    s(1, 15, 2, 2, -1, -1, 0, 0);
    b(12);
    s(0, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    b(0);
    u("干涸尸骨", "炼化材料", "材料");
    s(2, 5, 0, 1, -1, -1, 0, 0);
    b(0, 0);
    u("风泪", "炼化材料", "材料");
    s(3, 5, 0, 1, -1, -1, 0, 0);
    b(0, 0);
    // equip rank 0 may wear all three
    b(1);
    u("新手");
    s(3, 0, 1, 2, 0);
    // hero classes 0..2: rank 0, levels 1..20, a skill learnt in the slot where Item.dataTable's
    // hero class 0 (every hero's, scene.bin) names it (火球 in slot 0, for 剑客 治疗 in slot 4),
    // growth (c*L + d)/100 per stat; the leader's class brings the wooden sword, 3 herbs, a smoke
    // bomb, 2 of each material
    b(3);
    // For example, max HP (stat 2) at level 5 is (1000 * 5 + 0) / 100 = 50.
    int[] c = { 0, 0, 1000, 0, 500, 200, 100, 200, 100, 0, 0, 2000 };
    int[] d = { 1000, 0, 4000, 0, 1000, 800, 300, 500, 300, 500, 500, 0 };
    String[] names = { "勇者", "剑客", "术士" };
    for (int k = 0; k < 3; k++)
    {
      u(names[k], "主角");
      s(0, 1, 20, k == 1 ? -1 : 0, 1, -1, 0, -1, 0, -1, 0, k == 1 ? 1 : -1, 1, -1, 0);
      s(12);
      for (int i = 0; i < 12; i++)
      {
        s(0, 0, c[i], d[i]);
      }
      s(k == 0 ? 0 : -1, -1, -1, -1, -1);
      // The leader gets 4 (consumable, count) pairs: herb 3, smoke bomb 1, materials 2 and 3 two
      // each. The others get an empty list.
      s(k == 0 ? new int[] { 4, 0, 3, 1, 1, 2, 2, 3, 2 } : new int[] { 0 });
      b(0);
    }
    // shop: equipment 1 and 2, consumables 0 and 1
    b(1);
    u("商店", "");
    // Two lists, each a count then ids: equipment 1 and 2, consumables 0 and 1.
    s(0, 0, 0, 2, 1, 2, 2, 0, 1);
    // battle enemies {armour, AI, gold, 0 x4, drop %, equipment, consumable, (skill, %) x3}, then
    // their stats 0..11: a slime that only attacks and drops a herb, and a bandit (AI 3: 火球 once
    // at a fifth of his HP, else in a quarter of his turns) that drops the iron sword
    b(2);
    u("史莱姆", "");
    s(0, 0, 20, 0, 0, 0, 0, 100, -1, 0, -1, 0, -1, 0, -1, 0);
    b(0, 12);
    s(8, 40, 40, 0, 0, 12, 3, 0, 0, 5, 5, 30);
    u("山贼", "");
    s(0, 3, 50, 0, 0, 0, 0, 100, 2, -1, 0, 25, -1, 0, 0, 0);
    b(0, 12);
    s(6, 60, 60, 0, 0, 14, 4, 5, 2, 5, 5, 50);
    o.close();
  }

  static void writeUi() throws IOException
  {
    // layout ids and their rect counts; a row is 120x16, more than 14 rows wrap to a second column
    int[] layouts = { 65536, 6, 65792, 11, 66048, 18, 66304, 14, 66305, 17, 66560, 24, 66561, 2,
      66564, 4, 66566, 8, 66567, 16, 66568, 24, 66816, 14, 67072, 6, 67328, 13, 67329, 3, 67584, 7,
      67585, 2, 67840, 13, 68096, 12, 68352, 16, 131328, 2, 131329, 12, 131330, 7, 131331, 9,
      131332, 1 };
    for (int i = 0; i < layouts.length; i += 2)
    {
      // With x = -80 the two columns sit at -80 and 80, because rows adds 160 per column.
      rows(layouts[i], layouts[i + 1], layouts[i + 1] > 14 ? -80 : 0, -104, 16);
    }
    // the grid slots (24x24) set out as the cursors step through them: 物品 and 装备 4 a row, the
    // shop 3; the boxes of scrolling text, which a move starts 60 px down: 物品, shop and quest
    // 120x64, 装备's 96x96 right of its column (its text scrolls only when taller than the box);
    // the battle's action banner low enough for its frame, which reaches 21 px above its rect
    grid(131332, 0, 1, 1, 0, 0, -80, 0, 0);
    // Rect 9 (r = 5) lands at x = -125 + 30 = -95, y = 32.
    grid(66560, 4, 16, 4, 5, -125, 0, 30, 32);
    grid(66560, 2, 1, 1, 6, -80, -48, 0, 0);
    grid(67840, 2, 9, 3, 5, -40, -16, 40, 32);
    grid(67840, 1, 1, 1, 6, 0, -64, 0, 0);
    grid(67072, 5, 1, 1, 6, 0, 0, 0, 0);
    grid(66305, 0, 16, 4, 5, -144, -100, 24, 24);
    grid(66304, 11, 1, 1, 7, 110, -8, 0, 0);
    // battle positions for 1..4 heroes (right, clear of the status panel at x >= 200, y >= 80)
    // and 1..4 enemies (left)
    for (int i = 0; i < 8; i++)
    {
      // Ids are 4 << 16 | i. For i 0..3 these hold 1..4 hero rects at x 10, and for i 4..7 1..4
      // enemy rects at x -80, 30 apart from y -80.
      rows(262144 + i, i % 4 + 1, i < 4 ? 10 : -80, -80, 30);
    }
    // the dialogue boxes (portrait left, right): the box image, then the text, name, blink and
    // portrait rects
    frames.put(196608, new short[] { 3, 0, 88, 4, 0, 98, 0, -90, 66, 0, 140, 108, 0, -130, 36 });
    frames.put(196609, new short[] { 3, 0, 88, 4, 0, 98, 0, -90, 66, 0, 140, 108, 0, 130, 36 });
    // the centred dialog (also the refining result): the box image under its text rect
    frames.put(196610, new short[] { 3, 0, 0, 1, 0, 0 });
    frames.put(196611, new short[] { 1, 0, 0 });
    frames.put(524288, new short[] { 2, 0, 0, 0, 0, 80 });
    // highest draw-only id of each group; every missing frame below it gets a layout triple too
    int[] drawn = { 15, 271, 519, 2056, 2570, 3073, 65538, 65794, 66307, 66565, 66817, 67073, 67331,
      67586, 67843, 68098, 68356 };
    for (int i = 0; i < drawn.length; i++)
    {
      // A single zero triple is enough for count() to size its group up to this id.
      rows(drawn[i], 1, 0, 0, 0);
    }
    open("uidata_n73.bin");
    // items: 0 row layout, 1 dialog box layout, 2 image 0 of ui_Res.bin (title background), 3 image
    // 1 (dialogue box), 4 dialogue text layout, 5 grid slot, 6 scrolling text box, 7 装备 info box
    s(8, 6, -1, 0, 0, 0, 120, 16, 6, -1, 0, 0, 0, 240, 64, 5, 0, 0, 0, 320, 240, 5, 1, 0, 0, 320, 64, 6, -1, 0, 0, 0, 300, 40);
    s(6, -1, 0, 0, 0, 24, 24, 6, -1, 0, 0, 0, 120, 64, 6, -1, 0, 0, 0, 96, 96);
    int na = count(0, 0, 16);
    s(na);
    for (int a = 0; a < na; a++)
    {
      // nb counts only ids with the same a, and nk only those with the same a and b; b and k must
      // stay below 256.
      int nb = count(0xff0000, a << 16, 8);
      s(nb);
      for (int b = 0; b < nb; b++)
      {
        int nk = count(0xffff00, a << 16 | b << 8, 0);
        s(nk);
        for (int k = 0; k < nk; k++)
        {
          short[] f = frames.get(a << 16 | b << 8 | k);
          if (f == null)
          {
            f = new short[3];
          }
          s(f.length);
          for (int i = 0; i < f.length; i++)
          {
            s(f[i]);
          }
        }
      }
    }
    o.close();
  }

  /**
   * anim.bin as Game.loadAnimations reads it: frame sets 0 (squares of 4, 8, 12 and 16 px), 1 hero,
   * 2 enemy and 3 NPC of 6 (4 and 5 are map.bin's tiles); TileMaps 0..3, the UI sets, and 4, the
   * title effect and the skills' effect, whose action a grows a square through frames 0..a; 5 the
   * hero (12 actions), 6 the enemy (8) and 7 the NPCs (6), standing in actions 0..2 and stepping in
   * the others. In battle the hero hits in actions 1 (his attack, for which he runs up) and 5..10
   * (skills), the enemy in 1 and 5..7.
   */
  static void writeAnim() throws IOException
  {
    open("anim.bin");
    // Each frame set follows its index: 0 here, 1..3 in the loop. Sets 4 and 5 are map.bin's.
    s(6, 4, 0);
    o.write(set(16, 16, 0xfff0a0, 0, 0, 4, 4, 0, 0, 8, 8, 0, 0, 12, 12, 0, 0, 16, 16));
    int[] w = { 16, 20, 16 }, h = { 24, 20, 20 }, rgb = { 0x3060ff, 0xe03030, 0x30c040 }, n = { 12, 8, 6 };
    // 0x7e2 sets bits 1 and 5..10, and 0xe2 sets bits 1 and 5..7.
    int[] hits = { 0x7e2, 0xe2, 0 };
    for (int k = 0; k < 3; k++)
    {
      s(k + 1);
      o.write(set(w[k], h[k], rgb[k], 0, 0, w[k], h[k], 1, 2, w[k] - 2, h[k] - 2));
    }
    // Eight TileMaps: five from the first loop and three from the second.
    s(8);
    for (int k = 0; k < 5; k++)
    {
      // Cell c is frame c, a square of 4(c + 1) px placed at -2(c + 1), so it is centred on the
      // origin.
      tileMap(0, 0, 0, new int[] { -2, -2, -4, -4, -6, -6, -8, -8 }, new int[][] { { 0 }, { 0, 1 }, { 0, 1, 2 }, { 0, 1, 2, 3 } }, -8, -8, 8, 8);
    }
    for (int k = 0; k < 3; k++)
    {
      int[][] acts = new int[n[k]][];
      for (int a = 0; a < n[k]; a++)
      {
        acts[a] = new int[] { 0, a < 3 ? 0 : 1 };
      }
      // Cell 0 stands on the origin by its bottom centre. Cell 1's offset (1, 2) matches frame 1's
      // inset rect.
      tileMap(k + 1, hits[k], k == 0 ? 2 : 0, new int[] { -w[k] / 2, -h[k], 1 - w[k] / 2, 2 - h[k] }, acts, -24, -24, 24, 24);
    }
    s(4);
    o.close();
  }

  /**
   * One TileMap on frame set `set`: cell c draws frame c at (xy[2c], xy[2c+1]); action a shows the
   * cells acts[a] for 2 ticks each; in the actions of bit mask `hits` every frame after the first is
   * flagged 0x2000 (it hits), in those of `melee` the first 0x100 (the attacker runs up); both
   * boxes are `box`.
   */
  static void tileMap(int set, int hits, int melee, int[] xy, int[][] acts, int... box) throws IOException
  {
    int n = xy.length / 2, f = 0;
    s(1, set, 0);
    b(0);
    s(n);
    for (int c = 0; c < n; c++)
    {
      i(set << 16 | c);
    }
    s(n);
    o.write(new byte[2 * n]);
    for (int c = 0; c < n; c++)
    {
      b(1);
    }
    // n + 1 running starts; with one part per cell (b(1) above), cell c owns part c alone.
    for (int c = 0; c <= n; c++)
    {
      s(c);
    }
    s(n);
    for (int c = 0; c < n; c++)
    {
      // x and y keep 9 bits each, so they must lie in -256..255; -8 packs as 0x1f8.
      i(c << 18 | (xy[2 * c] & 0x1ff) << 9 | xy[2 * c + 1] & 0x1ff);
    }
    s(acts.length);
    o.write(new byte[acts.length]);
    for (int[] a : acts)
    {
      b(a.length);
    }
    for (int[] a : acts)
    {
      // Each action's start is in shorts, 2 per frame. Actions of 1..4 cells start at 0, 2, 6 and
      // 12, and f ends at 20, which is 10 frames.
      s(f);
      f += 2 * a.length;
    }
    s(f, f / 2);
    for (int j = 0; j < acts.length; j++)
    {
      int[] a = acts[j];
      for (int k = 0; k < a.length; k++)
      {
        // The cell sits in the low 10 bits with 2 above them. A frame after the first is flagged
        // 0x2000 in hits actions; the first frame is flagged 0x100 in melee actions.
        s(2 << 10 | a[k], k > 0 ? (hits >> j & 1) << 13 : (melee >> j & 1) << 8);
      }
    }
    s(1, 1);
    s(box);
    s(box);
    s(0);
  }

  /**
   * map.bin as TileLayer.loadMap reads it: one 30x20 map of 16 px tiles, walls (tile 1, flag 1) round
   * a floor (tile 0); its attr (tiles 0 and 1: frame 0 of sets 4 and 5); an empty obj; then the 6
   * frame-set offsets with only sets 4 (floor) and 5 (wall) present.
   */
  static void writeMap() throws IOException
  {
    int w = 30, h = 20;
    byte[] base = new byte[w * h], obj = new byte[w * h];
    for (int k = 0; k < w * h; k++)
    {
      base[k] = (byte)(k % w == 0 || k / w == 0 || k % w == w - 1 || k / w == h - 1 ? 1 : 0);
      obj[k] = -1;
    }
    byte[] floor = set(16, 16, 0x607050, 0, 0, 16, 16), wall = set(16, 16, 0x503020, 0, 0, 16, 16);
    open("map.bin");
    b(0);
    i(0);
    b(1);
    // The block is 1806 bytes: the 6 header bytes below plus three 30 x 20 layers.
    i(0, 6 + 3 * w * h);
    b(w, h, 16, 16, 0, 0);
    o.write(base);
    o.write(obj);
    o.write(base);
    b(1);
    // 19 bytes: the count byte, four shorts and the ten bytes that follow.
    i(0, 19);
    b(2);
    s(4, 5, 0, 0);
    b(2, 4, 0, 5, 0, 2, 0, 0, 1, 0);
    b(1);
    i(0, 3);
    b(0, 0, 0);
    // Seven ints: set k runs from offset k to offset k + 1. So sets 0..3 are empty, 4 is the floor
    // and 5 the wall.
    i(0, 0, 0, 0, 0, floor.length, floor.length + wall.length);
    o.write(floor);
    o.write(wall);
    o.close();
  }

  /**
   * scene.bin as Game.readBlock reads it. Class ids 0 hero, 1 villager (21: a named standing NPC),
   * 2 wanderer (PatrolEnemy with walk frames), 3 critter (Follower 0), 4 chaser (ChaseEnemy), 5 trigger
   * zone (BattleState), 6 item state, 7 battle, 8 battle enemy (FightEnemy); then Game.enemyTypes,
   * each a battle sprite << 8 | a gameData enemy row: the slime and the bandit. The party: heroes
   * 0..2 of hero classes 0..2, flags 8|16, draw pass 50, animation 5 on the map and in battle.
   * Scene 0: map 0, music 0, the party at (80, 160), shop 0, 10 actor rows, 2 keyframe scripts, the
   * villager (3) marked with quest 0; then the actors, the script and the events (steps as
   * Game.updateScript reads them).
   */
  static void writeScenes() throws IOException
  {
    open("scene.bin");
    // Each entry is 6 << 8 | row: battle sprite 6 with gameData enemy row 0 (slime) or 1 (bandit).
    block(new int[] { 0, 21, 6, 3, 1, 9, 10, 11, 12 }, new int[9], new int[9], new int[9], new int[] { 6 << 8, 6 << 8 | 1 });
    int[][] party = new int[3][];
    for (int k = 0; k < 3; k++)
    {
      party[k] = new int[] { 0, k, 24, 0, 50, -1, 5, 0, 0, 0, 0, 0, 0, 0, k, 3, 0, 5 };
    }
    block(party);
    int[] item = new int[35];
    item[0] = 6;
    item[1] = 9;
    item[5] = item[6] = -1;
    block(new int[] { 0, 0, 80, 160, 0, 10, 2, 3, 0 },
      // villager (event 0), wanderer, critter, chaser (touching the hero readies battle 8), zone
      // (event 2; its box is below the start, its point (400, 280)), item state, battle 8 (enemy
      // types 0 and 1, on a random background)
      new int[] { 1, 3, 24, 0, 50, 0, 7, 0, 80, 96, 0, 0, 0, 0, 0, 3, 3 },
      new int[] { 2, 4, 24, 0, 50, -1, 7, 0, 240, 200, 0, 0, 0, 0, 0, 3, 4 },
      new int[] { 3, 5, 24, 0, 50, -1, 7, 0, 40, 230, 20, 200, 120, 250, 0, 3, 0, 5 },
      new int[] { 4, 6, 24, 0, 50, -1, 6, 0, 240, 60, 180, 24, 300, 100, 0, 3, 6, 8, 6, 0, 0 },
      new int[] { 5, 7, 8, 0, 0, 2, -1, 0, 400, 280, 60, 260, 100, 300, 0, 0 },
      item,
      new int[] { 7, 8, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 1, 0, 1, 1, 1, -1, 0, -1, 0, 1, -1 },
      // the bandit's scout (hidden until script 0), the bandit (event 1), the bandit's battle 12
      // (scripted: a win goes on with the event; the bandit, enemy type 1)
      new int[] { 1, 10, 0, 0, 50, -1, 7, 0, 300, 144, 0, 0, 0, 0, 0, 3, 6 },
      new int[] { 1, 11, 24, 0, 50, 1, 7, 0, 400, 112, 0, 0, 0, 0, 0, 3, 6 },
      new int[] { 7, 12, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, -1, 0, -1, 0, -1, 0, 1, -1 },
      // script 0: the scout runs from (300, 144) to (150, 144) and is gone at time 10; script 1: the
      // bandit runs off east
      keys(0, 3, 300, 144, 0, 8, 3, 150, 144, 0, 10, 0, 150, 144, 2 | 8),
      keys(0, 3, 400, 112, 1, 6, 3, 448, 112, 1, 8, 0, 448, 112, 2 | 8),
      // event 0, the villager: two lines round the scout's run, quest 0 given, the shop
      new int[] { 2, 3, 7, 1, 0, 0, 10, 0, 0, 0, 2, 3, 8, 1, 0, 3, 0, 1, 0, 0, 6, 0, 0, 0, 0 },
      // event 1, the bandit: his line and the leader's, battle 12 into variable 10, his last line,
      // he runs off, the leader walks to his place; quest 0 done, recipe book 0, variable 11 set
      new int[] { 2, 11, 9, 2, 0, 2, 0, 10, 0, 1, 7, 12, 10, 0, 0, 2, 11, 11, 2, 0, 0, 11, 1, 0, 0,
        1, 0, 400, 112, 1, 3, 0, 100, 0, 0, 4, 0, 0, 0, 0, 5, 11, 1, 0, 0 },
      // event 2, the zone: the leader's line while the camera looks at the zone, then he walks
      // back out of its box
      new int[] { 2, 0, 12, 0, 1, 1, 0, 80, 240, 2 });
    o.close();
  }

  /** Keyframes {time, action, x, y, flags}*n as Actor.updateAnimation reads them, 9 bytes each. */
  static int[] keys(int... k)
  {
    int[] r = new int[k.length / 5 * 9];
    // k.length must be a multiple of 5; a partial keyframe reads past k and throws.
    for (int i = 0; i < k.length; i += 5)
    {
      // For example, x = 300 is written as 300 >> 8 = 1, then 300.
      int[] f = { k[i] >> 8, k[i], k[i + 1], -1, k[i + 2] >> 8, k[i + 2], k[i + 3] >> 8, k[i + 3], k[i + 4] };
      System.arraycopy(f, 0, r, i / 5 * 9, 9);
    }
    return r;
  }

  /** A block of scene.bin: a short count, then each row as a short length and its shorts. */
  static void block(int[]... rows) throws IOException
  {
    s(rows.length);
    for (int[] r : rows)
    {
      s(r.length);
      s(r);
    }
  }

  /** A FrameSet record: the frame rects {x, y, w, h}, then a w x h PNG of one colour. */
  static byte[] set(int w, int h, int rgb, int... rects) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeShort(rects.length / 4);
    for (int r : rects)
    {
      d.writeShort(r);
    }
    byte[] png = png(w, h, rgb);
    d.writeInt(png.length);
    d.write(png);
    return bytes.toByteArray();
  }

  static void rows(int id, int n, int x, int y, int dy)
  {
    short[] f = new short[n * 3];
    for (int r = 0; r < n; r++)
    {
      // Every 14 rows start a new column 160 to the right: row 15 is at x + 160, y + dy.
      f[r * 3 + 1] = (short)(x + 160 * (r / 14));
      f[r * 3 + 2] = (short)(y + dy * (r % 14));
    }
    frames.put(id, f);
  }

  /** Sets rects from..from+n-1 of layout id to item `item`, cols a row, centred from (x, y) dx, dy apart. */
  static void grid(int id, int from, int n, int cols, int item, int x, int y, int dx, int dy)
  {
    short[] f = frames.get(id);
    for (int r = 0; r < n; r++)
    {
      f[(from + r) * 3] = (short)item;
      f[(from + r) * 3 + 1] = (short)(x + dx * (r % cols));
      f[(from + r) * 3 + 2] = (short)(y + dy * (r / cols));
    }
  }

  /** One more than the largest field (id >> shift) & 255 among ids with (id & mask) == prefix. */
  static int count(int mask, int prefix, int shift)
  {
    int n = 0;
    for (int id : frames.keySet())
    {
      if ((id & mask) == prefix)
      {
        n = Math.max(n, (id >> shift & 255) + 1);
      }
    }
    return n;
  }

  static byte[] png(int w, int h, int rgb) throws IOException
  {
    byte[][] c = new byte[3][1];
    for (int i = 0; i < 3; i++)
    {
      // Shifts of 16, 8 and 0 take R, G and B into a one-entry palette. Every pixel of the 1-bit
      // image is index 0, so the image is one colour.
      c[i][0] = (byte)(rgb >> (16 - 8 * i));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, c[0], c[1], c[2])), "png", out);
    return out.toByteArray();
  }

  static void open(String name) throws IOException
  {
    o = new DataOutputStream(new FileOutputStream(DIR + name));
  }

  static void b(int... v) throws IOException
  {
    for (int x : v)
    {
      // writeByte keeps the low 8 bits, so -1 and 0xFF write the same byte.
      o.writeByte(x);
    }
  }

  static void s(int... v) throws IOException
  {
    for (int x : v)
    {
      o.writeShort(x);
    }
  }

  static void i(int... v) throws IOException
  {
    for (int x : v)
    {
      o.writeInt(x);
    }
  }

  static void u(String... v) throws IOException
  {
    for (String x : v)
    {
      o.writeUTF(x);
    }
  }
}
