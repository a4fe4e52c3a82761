/**
 * An actor whose initStats builds a 46-slot stats array from attributes 15 to 34. These fill slots
 * 23 to 44, with slots 27 and 36 zeroed, and flag 16 is then cleared. Its other hooks are empty,
 * and getFrames returns null.
 */
public class ItemState extends Actor
{
  public void initStats()
  {
    stats = new short[46];
    stats[23] = attributes[15];
    stats[24] = attributes[16];
    stats[25] = attributes[17];
    stats[26] = attributes[18];
    stats[27] = 0;
    stats[28] = attributes[19];
    // Scaled by 60000 / Game.tickMillis and narrowed to short; with tickMillis 100, a value of 2
    // becomes 1200.
    stats[29] = ((short)(int)(attributes[20] * 60000 / Game.tickMillis));
    stats[30] = attributes[21];
    stats[31] = attributes[22];
    stats[32] = attributes[23];
    stats[33] = attributes[24];
    stats[34] = attributes[25];
    stats[35] = attributes[26];
    stats[36] = 0;
    stats[37] = attributes[27];
    stats[38] = ((short)(int)(attributes[28] * 60000 / Game.tickMillis));
    stats[39] = attributes[29];
    stats[40] = attributes[30];
    stats[41] = attributes[31];
    stats[42] = attributes[32];
    stats[43] = attributes[33];
    stats[44] = attributes[34];
    removeFlags(16);
  }

  public void onStateChanged()
  {
  }

  public byte[][] getFrames()
  {
    return null;
  }

  public void applyLevel(int level, boolean first)
  {
  }

  public byte updateState()
  {
    return 0;
  }
}
