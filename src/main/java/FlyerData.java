/*
 * Reads flyer.bin into five static tables in a fixed order that must match the file: frames,
 * timing, sprites, index, then links. Each section starts with a short group count. Each group
 * then gives a short entry count followed by fixed-width short records of 4, 14, 5 and 3 shorts,
 * while the index section holds byte values instead. A read error is printed and leaves any table
 * not yet read unchanged. The stream is closed in finally, and failures there are ignored.
 */
import java.io.DataInputStream;

public class FlyerData
{
  public static short[][][] flyerFrames;
  public static short[][][] flyerTiming;
  public static short[][][] flyerSprites;
  public static short[][] flyerIndex;
  public static short[][][] flyerLinks;

  public static void load()
  {
    DataInputStream stream = null;
    try {
      stream = Game.openStream("flyer.bin");
      flyerFrames = readFrames(stream);
      flyerTiming = readTiming(stream);
      flyerSprites = readSprites(stream);
      flyerIndex = readIndex(stream);
      flyerLinks = readLinks(stream);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  private static short[][][] readFrames(DataInputStream stream)
    throws Exception
  {
    short i = stream.readShort();
    // A group count of 0 yields an empty outer array, and the same holds for every reader below.
    short[][][] result = new short[i][][];
    for (int j = 0; j < i; j++) {
      short k = stream.readShort();
      short[][] group = new short[k][];
      for (int m = 0; m < k; m++) {
        // Four shorts per frame entry, kept in file order.
        short[] entry = new short[4];
        entry[0] = stream.readShort();
        entry[1] = stream.readShort();
        entry[2] = stream.readShort();
        entry[3] = stream.readShort();
        group[m] = entry;
      }
      result[j] = group;
    }
    return result;
  }

  private static short[][][] readTiming(DataInputStream stream)
    throws Exception
  {
    short i = stream.readShort();
    short[][][] result = new short[i][][];
    for (int j = 0; j < i; j++) {
      short k = stream.readShort();
      short[][] group = new short[k][];
      for (int m = 0; m < k; m++) {
        // Fourteen shorts per entry; only index 4 is transformed as it is read.
        short[] entry = new short[14];
        entry[0] = stream.readShort();
        entry[1] = stream.readShort();
        entry[2] = stream.readShort();
        entry[3] = stream.readShort();
        entry[4] = stream.readShort();
        // angle in degrees converted to a 256-step circle
        if (entry[4] < 0) entry[4] = (short)(entry[4] + 360);
        entry[4] = ((short)(256 - entry[4] * 256 / 360));
        entry[5] = stream.readShort();
        entry[6] = stream.readShort();
        entry[7] = stream.readShort();
        entry[8] = stream.readShort();
        entry[9] = stream.readShort();
        entry[10] = stream.readShort();
        entry[11] = stream.readShort();
        entry[12] = stream.readShort();
        entry[13] = stream.readShort();
        group[m] = entry;
      }
      result[j] = group;
    }
    return result;
  }

  private static short[][][] readSprites(DataInputStream stream)
    throws Exception
  {
    short i = stream.readShort();
    short[][][] result = new short[i][][];
    for (int j = 0; j < i; j++) {
      short k = stream.readShort();
      short[][] group = new short[k][];
      for (int m = 0; m < k; m++) {
        // Five shorts per sprite entry.
        short[] entry = new short[5];
        entry[0] = stream.readShort();
        entry[1] = stream.readShort();
        entry[2] = stream.readShort();
        entry[3] = stream.readShort();
        entry[4] = stream.readShort();
        group[m] = entry;
      }
      result[j] = group;
    }
    return result;
  }

  private static short[][] readIndex(DataInputStream stream)
    throws Exception
  {
    short i = stream.readShort();
    short[][] result = new short[i][];
    for (int j = 0; j < i; j++) {
      // The stored count is doubled, so a count of 3 reads 6 bytes. Each byte is sign-extended
      // into a short.
      int k = stream.readShort() << 1;
      short[] group = new short[k];
      for (int m = 0; m < k; m++) {
        group[m] = stream.readByte();
        result[j] = group;
      }
    }
    return result;
  }

  private static short[][][] readLinks(DataInputStream stream)
    throws Exception
  {
    short i = stream.readShort();
    short[][][] result = new short[i][][];
    for (int j = 0; j < i; j++) {
      short k = stream.readShort();
      short[][] group = new short[k][];
      for (int m = 0; m < k; m++) {
        // Three shorts per link entry.
        short[] entry = new short[3];
        entry[0] = stream.readShort();
        entry[1] = stream.readShort();
        entry[2] = stream.readShort();
        group[m] = entry;
      }
      result[j] = group;
    }
    return result;
  }
}
