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
    writeUi();
    writeAnim();
    open("ui_Res.bin");
    byte[] png = png(320, 240, 0x203060);
    s(1, 1, 0);
    o.writeInt(png.length);
    o.write(png);
    o.close();
  }

  static void writeGameData() throws IOException
  {
    open("gameData.bin");
    b(0);
    o.writeInt(0);
    // flags, growth-stat labels (stats 0..11), categories, tags, then one status effect
    b(0, 12);
    u("速度,生命,生命上限,法力,法力上限,攻击,防御,法攻,法防,暴击,闪避,升级经验".split(","));
    b(0, 1);
    u("勇者");
    b(1);
    u("中毒");
    s(0, 5, 0, 100);
    // skill: damages one enemy by 20, costs 5 MP
    b(1);
    u("火球", "向敌人发射火球", "技能");
    s(0, 0, -1, 2, -1, -1, 0, 0, 0, 5, 0, 0);
    b(0, 12);
    s(0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    b(0);
    // equipment: a weapon for slot 0, attack +5
    b(1);
    u("木剑", "普通的木剑", "武器");
    s(0, 10, 1, 0, 0, 0, 0, 0, 0);
    b(0, 6);
    s(0, 0, 0, 0, 0, 5);
    // consumable: restores 50 HP
    b(1);
    u("药草", "恢复50点生命", "物品");
    s(0, 10, 0, 0, -1, -1, 0, 0);
    b(12);
    s(0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    b(0);
    // equip rank 0 may wear equipment 0
    b(1);
    u("新手");
    s(1, 0, 0);
    // hero class: rank 0, levels 1..20, skill 0 learnt, growth (c*L + d)/100 per stat, weapon 0, 3 herbs
    b(1);
    u("勇者", "主角");
    s(0, 1, 20, 0, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0);
    s(12);
    int[] c = { 0, 0, 1000, 0, 500, 200, 100, 200, 100, 0, 0, 2000 };
    int[] d = { 1000, 0, 4000, 0, 1000, 800, 300, 500, 300, 500, 500, 0 };
    for (int i = 0; i < 12; i++)
    {
      s(0, 0, c[i], d[i]);
    }
    s(0, -1, -1, -1, -1, 1, 0, 3);
    b(0);
    // shop: equipment 0 and consumable 0
    b(1);
    u("商店", "");
    s(0, 0, 0, 1, 0, 1, 0);
    // battle enemy: base stats speed 8, HP 40, attack 12
    b(1);
    u("史莱姆", "");
    s(0, 0, 20, 0, 0, 0, 0, 100, -1, 0, -1, 0, -1, 0, -1, 0);
    b(0, 12);
    s(8, 40, 40, 0, 0, 12, 3, 0, 0, 5, 5, 30);
    o.close();
  }

  static void writeUi() throws IOException
  {
    // layout ids and their rect counts; a row is 120x16, more than 14 rows wrap to a second column
    int[] layouts = { 65536, 6, 65792, 11, 66048, 18, 66304, 14, 66305, 17, 66560, 24, 66561, 2,
      66564, 4, 66566, 8, 66567, 16, 66568, 24, 66816, 14, 67072, 6, 67328, 13, 67329, 3, 67584, 7,
      67585, 2, 67840, 13, 68096, 12, 68352, 16, 131328, 2, 131329, 12, 131330, 7, 131331, 9,
      131332, 1, 196608, 4, 196609, 4 };
    for (int i = 0; i < layouts.length; i += 2)
    {
      rows(layouts[i], layouts[i + 1], layouts[i + 1] > 14 ? -80 : 0, -104, 16);
    }
    // battle positions for 1..4 heroes (right) and 1..4 enemies (left)
    for (int i = 0; i < 8; i++)
    {
      rows(262144 + i, i % 4 + 1, i < 4 ? 80 : -80, -60, 40);
    }
    frames.put(196610, new short[] { 1, 0, 0 });
    frames.put(196611, new short[] { 1, 0, 0 });
    frames.put(524288, new short[] { 2, 0, 0, 0, 0, 80 });
    // highest draw-only id of each group; every missing frame below it gets a layout triple too
    int[] drawn = { 15, 271, 519, 2056, 2570, 3073, 65538, 65794, 66307, 66565, 66817, 67073, 67331,
      67586, 67843, 68098, 68356 };
    for (int i = 0; i < drawn.length; i++)
    {
      rows(drawn[i], 1, 0, 0, 0);
    }
    open("uidata_n73.bin");
    // items: 0 row layout, 1 dialog box layout, 2 image 0 of ui_Res.bin (title background)
    s(3, 6, -1, 0, 0, 0, 120, 16, 6, -1, 0, 0, 0, 240, 64, 5, 0, 0, 0, 320, 240);
    int na = count(0, 0, 16);
    s(na);
    for (int a = 0; a < na; a++)
    {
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
   * anim.bin as Game.loadAnimations reads it: one frame set (squares of 4, 8, 12 and 16 px) and one
   * TileMap, the title effect, whose action a grows a sparkle through frames 0..a.
   */
  static void writeAnim() throws IOException
  {
    open("anim.bin");
    s(1, 1, 0, 4);
    for (int f = 1; f <= 4; f++)
    {
      s(0, 0, 4 * f, 4 * f);
    }
    byte[] png = png(16, 16, 0xfff0a0);
    o.writeInt(png.length);
    o.write(png);
    // one TileMap: one layer on set 0; clip, cell and part f = frame f of the set, centred
    s(1, 1, 0, 0);
    b(0);
    s(4);
    i(0, 1, 2, 3);
    s(4);
    b(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1);
    s(0, 1, 2, 3, 4, 4);
    for (int f = 0; f < 4; f++)
    {
      int d = -2 * f - 2 & 0x1ff;
      i(f << 18 | d << 9 | d);
    }
    // actions: frame counts 1..4, offsets in shorts, then frames of 2 ticks each
    s(4);
    b(0, 0, 0, 0, 1, 2, 3, 4);
    s(0, 2, 6, 12, 20, 10);
    for (int a = 0; a < 4; a++)
    {
      for (int f = 0; f <= a; f++)
      {
        s(2 << 10 | f, 0);
      }
    }
    // one box of each kind, no effects; effectAnimId 0
    s(1, 1, -8, -8, 8, 8, -8, -8, 8, 8, 0, 0);
    o.close();
  }

  static void rows(int id, int n, int x, int y, int dy)
  {
    short[] f = new short[n * 3];
    for (int r = 0; r < n; r++)
    {
      f[r * 3 + 1] = (short)(x + 160 * (r / 14));
      f[r * 3 + 2] = (short)(y + dy * (r % 14));
    }
    frames.put(id, f);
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
