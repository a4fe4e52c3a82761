/*
 * Loads a sprite animation description from a stream and draws its frames using shared static
 * FrameSet arrays. An action's frames sit in animData starting at frameOffsets[action], two shorts
 * each. The first short names a cell, each cell lists packed parts in spriteData, and each part
 * names a clip in pathData that gives a frame-set id and a frame index. Per-layer tile selections
 * swap a base frame set for an alternate before drawing, and frameSetFor applies that choice to
 * every part. setFrameSets or setFrameSetsAlt must be called before drawing, and clearData must
 * come after the last draw or frame query.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
  /**
   * Shared by every map: getFrameTiles returns one of these buffers and overwrites it on the next
   * call of the same kind.
   */
  private static short[] reachBuffer = new short[4];
  private static short[] pointBuffer = new short[4];
  /**
   * Frame-set id chosen for each layer by the last drawTiles; frameSetFor reads it.
   */
  private short[] currentTiles;
  /**
   * All zeros after load, which selects each layer's base set with variant 0.
   */
  private short[] defaultTiles;
  public static FrameSet[] frameSets;
  public static FrameSet[] frameSetsAlt;
  public boolean flipped = false;
  public short layerCount;
  private short[] baseTiles;
  private short[][] tileVariants;
  private short[][] tileAlternates;
  private short pathCount;
  private int[] pathData;
  private short cellCount;
  private byte[] cellTileData;
  private byte[] cellSizes;
  private short[] cellOffsets;
  private short spriteCount;
  private int[] spriteData;
  public short frameCount;
  private byte[] frameSizeData;
  /**
   * Indexed by action: the number of frames in that action.
   */
  public byte[] frameFlags;
  /**
   * Start of each action's frames in animData, with one more entry than frameCount.
   */
  public short[] frameOffsets;
  private short animCount;
  /**
   * Two shorts per frame. In the first, bits 0-9 are the cell and bits 10-14 the duration in
   * cursor steps; the second holds four flag nibbles.
   */
  public short[] animData;
  private short pointCount;
  private short reachBoxCount;
  private short[] pointData;
  private short[] reachBoxes;
  private short effectCount;
  private byte[] effectData;

  public static void setFrameSets(FrameSet[] sets)
  {
    frameSets = sets;
  }

  public static void setFrameSetsAlt(FrameSet[] sets)
  {
    frameSetsAlt = sets;
  }

  public static FrameSet[] getFrameSets()
  {
    return frameSets;
  }

  public void drawLayered(Graphics graphics, int action, short[] cursor, int x, int y, boolean mirror, short[] tiles)
  {
    // Draws the cursor's frame without advancing it.
    drawTiles(graphics, action, cursor[0], x, y, mirror, tiles);
  }

  public void drawWithDefaults(Graphics graphics, int action, short[] cursor, int x, int y, boolean mirror)
  {
    drawTiles(graphics, action, cursor[0], x, y, mirror, this.defaultTiles);
    // Advances only after drawing, so each call shows the frame the cursor pointed to on entry.
    advanceCursor((short)action, cursor);
  }

  // Each tile entry: high byte picks an alternate frame set (0 = base), low byte is passed on as the variant.
  public void drawTiles(Graphics graphics, int action, int frame, int x, int y, boolean mirror, short[] tiles)
  {
    // The selection must hold at least layerCount entries. For example, entry 0x0203 picks
    // tileAlternates[i][1] and passes variant 3.
    short[] selection = tiles == null ? this.defaultTiles : tiles;
    for (int i = 0; i < this.layerCount; i++)
    {
      int j = selection[i] >> 8 & 0xFF;
      int k = selection[i] & 0xFF;
      this.currentTiles[i] = (j == 0 ? this.baseTiles[i] : this.tileAlternates[i][(j - 1)]);
      if (this.flipped)
        frameSetsAlt[this.currentTiles[i]].applyVariant(frameSetsAlt[this.baseTiles[i]], k);
      else
        frameSets[this.currentTiles[i]].applyVariant(frameSets[this.baseTiles[i]], k);
    }
    drawCells(graphics, action, frame, x, y, mirror);
  }

  public void drawTilesDefault(Graphics graphics, int action, int frame, int x, int y, boolean mirror)
  {
    drawTiles(graphics, action, frame, x, y, mirror, this.defaultTiles);
  }

  public void drawCells(Graphics graphics, int action, int frame, int x, int y, boolean mirror)
  {
    // The cell is the low 10 bits of the frame's first short.
    int cell = this.animData[(this.frameOffsets[action] + (frame << 1))] >> 0 & 0x3FF;
    for (int j = 0; j < this.cellSizes[cell]; j++) {
      int k = this.cellOffsets[cell] + j;
      // packed part: bits 28-30 transform, 18-27 clip index, 9-17 signed x offset, 0-8 signed y offset
      int clip = this.spriteData[k] >> 18 & 0x3FF;
      int dx = this.spriteData[k] >> 9 & 0x1FF;
      int dy = this.spriteData[k] & 0x1FF;
      int transform = this.spriteData[k] >> 28 & 0x7;
      // Sign-extends the 9-bit offsets: 0x1FD becomes -3, while 0x0FD stays 253.
      if ((dx & 0x100) != 0) dx |= 0xFFFFFE00;
      if ((dy & 0x100) != 0) dy |= 0xFFFFFE00;
      int setId = this.pathData[clip] >> 16 & 0xFFFF;
      int frameIndex = this.pathData[clip] & 0xFFFF;
      FrameSet frameSet = frameSetFor(setId);
      if (mirror) {
        // The pairs (0,4), (2,5), (1,6) and (3,7) swap, so mirroring twice restores the original
        // transform.
        transform = transform == 0 ? 4 : transform == 4 ? 0 : transform == 2 ? 5 : transform == 5 ? 2 : transform == 1 ? 6 : transform == 6 ? 1 : transform == 3 ? 7 : transform == 7 ? 3 : transform;
        // Transforms 1, 3, 6 and 7 are rotated, so the drawn width is the frame's height; the
        // offset is reflected about x, so dx 3 on a 10-wide frame becomes -13.
        if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7)) dx = -dx - frameSet.frameHeight(frameIndex);
        else
          dx = -dx - frameSet.frameWidth(frameIndex);
      }
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x + dx, y + dy) is the part's top-left
      // corner.
      frameSet.drawFrame(graphics, frameIndex, x + dx, y + dy, 20, transform);
    }
  }

  private FrameSet frameSetFor(int tileId)
  {
    // tileId must equal one of baseTiles. The layer's current choice is returned, so an alternate
    // replaces every part drawn from that base set.
    int i = 0;
    while (i < this.layerCount)
      if (this.baseTiles[i] == tileId)
        break;
      else
        i++;
    if (this.flipped) return frameSetsAlt[this.currentTiles[i]];
    return frameSets[this.currentTiles[i]];
  }

  public short[] copyDefaultTiles()
  {
    // Allocated on first use as zeros. The caller gets a fresh copy it can edit and pass to
    // drawTiles without altering the defaults.
    if (this.defaultTiles == null) this.defaultTiles = new short[this.layerCount];
    short[] copy = new short[this.layerCount];
    System.arraycopy(this.defaultTiles, 0, copy, 0, this.layerCount);
    return copy;
  }

  public short[] getFrameTiles(byte kind, int action, int frame)
  {
    int cell = this.animData[(this.frameOffsets[action] + (frame << 1))] >> 0 & 0x3FF;
    int offset = 0;
    // Kind 1 copies a point entry and kind 2 a reach box. The cell's unsigned byte index is scaled
    // by 4, so index 3 copies entries 12 to 15; any other kind returns null.
    switch (kind)
    {
    case 1:
      offset = (this.cellTileData[(cell << 1) + 0] & 0xFF) << 2;
      System.arraycopy(this.pointData, offset, pointBuffer, 0, 4);
      return pointBuffer;
    case 2:
      offset = (this.cellTileData[(cell << 1) + 1] & 0xFF) << 2;
      System.arraycopy(this.reachBoxes, offset, reachBuffer, 0, 4);
      return reachBuffer;
    }
    return null;
  }

  public boolean hasFlag(int action, int frame)
  {
    // True when any bit of the frame's second short is set. The getters below split that short
    // into nibbles, so 0x1234 gives low 4, high 3, mid 2 and top 1.
    return this.animData[(this.frameOffsets[action] + ((frame << 1) + 1))] != 0;
  }

  public int getFlagLow(int action, int frame)
  {
    return this.animData[(this.frameOffsets[action] + ((frame << 1) + 1))] & 0xF;
  }

  public int getFlagHigh(int action, int frame)
  {
    return (this.animData[(this.frameOffsets[action] + ((frame << 1) + 1))] & 0xF0) >> 4;
  }

  public int getFlagMid(int action, int frame)
  {
    return (this.animData[(this.frameOffsets[action] + ((frame << 1) + 1))] & 0xF00) >> 8;
  }

  public int getFlagTop(int action, int frame)
  {
    return (this.animData[(this.frameOffsets[action] + ((frame << 1) + 1))] & 0xF000) >> 12;
  }

  public int countTiles(int action)
  {
    int i = 0;
    // Total duration of the action: the sum of its frames' bits 10-14.
    for (int j = 0; j < this.frameFlags[action]; j++) {
      i += (this.animData[(this.frameOffsets[action] + (j << 1))] >> 10 & 0x1F);
    }
    return i;
  }

  public int countTilesUpTo(int action, short[] cursor)
  {
    int i = 0;
    // Steps elapsed before the cursor's frame, plus the position within that frame.
    for (int j = 0; j < cursor[0]; j++) {
      i += (this.animData[(this.frameOffsets[action] + (j << 1))] >> 10 & 0x1F);
    }
    return i + cursor[1];
  }

  public boolean isLastTile(int action, short[] cursor)
  {
    // With durations 2 and 3, the total is 5, and cursor {1, 2} gives 2 + 2 = 4, the final step.
    int i = countTiles(action);
    return countTilesUpTo(action, cursor) == i - 1;
  }

  public int getTileCount(int action)
  {
    return this.frameFlags[action];
  }

  public int getTileValue(int action, int frame)
  {
    return this.animData[(this.frameOffsets[action] + (frame << 1))] >> 10 & 0x1F;
  }

  // cursor[0] is the frame, cursor[1] the tick within it; wraps to the first frame at the end
  public void advanceCursor(short action, short[] cursor)
  {
    // Durations 2 and 3 step through {0,0}, {0,1}, {1,0}, {1,1}, {1,2} and then back to {0,0}. A
    // duration of 0 still lasts one step.
    cursor[1] = (short)(cursor[1] + 1);
    if (cursor[1] < (this.animData[(this.frameOffsets[action] + (cursor[0] << 1))] >> 10 & 0x1F)) return;
    cursor[1] = 0;
    cursor[0] = (short)(cursor[0] + 1);
    if (cursor[0] < this.frameFlags[action]) return;
    cursor[0] = 0;
  }

  public static TileMap load(DataInputStream in)
    throws Exception
  {
    // Sections are read in this order to match the stream's layout, and each begins with its
    // count.
    TileMap map = new TileMap();
    map.layerCount = in.readShort();
    map.baseTiles = new short[map.layerCount];
    map.currentTiles = new short[map.layerCount];
    map.tileVariants = new short[map.layerCount][];
    map.tileAlternates = new short[map.layerCount][];
    int i;
    for (i = 0; i < map.layerCount; i++) {
      map.baseTiles[i] = in.readShort();
      map.currentTiles[i] = map.baseTiles[i];
    }
    short j;
    for (i = 0; i < map.layerCount; i++) {
      j = in.readShort();
      map.tileVariants[i] = new short[j];
      for (int k = 0; k < j; k++)
        map.tileVariants[i][k] = in.readShort();
    }
    for (i = 0; i < map.layerCount; i++) {
      // The alternates count is a single signed byte, unlike the short variant count.
      j = in.readByte();
      map.tileAlternates[i] = new short[j];
      for (int m = 0; m < j; m++)
        map.tileAlternates[i][m] = in.readShort();
    }
    map.pathCount = in.readShort();
    map.pathData = new int[map.pathCount];
    for (i = 0; i < map.pathCount; i++)
      map.pathData[i] = in.readInt();
    map.cellCount = in.readShort();
    map.cellTileData = new byte[map.cellCount << 1];
    in.readFully(map.cellTileData);
    map.cellSizes = new byte[map.cellCount];
    in.readFully(map.cellSizes);
    map.cellOffsets = new short[map.cellCount + 1];
    for (i = 0; i < map.cellOffsets.length; i++)
      map.cellOffsets[i] = in.readShort();
    map.spriteCount = in.readShort();
    map.spriteData = new int[map.spriteCount];
    for (i = 0; i < map.spriteCount; i++)
      map.spriteData[i] = in.readInt();
    map.frameCount = in.readShort();
    map.frameSizeData = new byte[map.frameCount];
    in.readFully(map.frameSizeData);
    map.frameFlags = new byte[map.frameCount];
    in.readFully(map.frameFlags);
    map.frameOffsets = new short[map.frameCount + 1];
    for (i = 0; i < map.frameOffsets.length; i++)
      map.frameOffsets[i] = in.readShort();
    map.animCount = in.readShort();
    map.animData = new short[map.animCount << 1];
    for (i = 0; i < map.animData.length; i++)
      map.animData[i] = in.readShort();
    map.pointCount = in.readShort();
    map.reachBoxCount = in.readShort();
    map.pointData = new short[map.pointCount << 2];
    map.reachBoxes = new short[map.reachBoxCount << 2];
    for (i = 0; i < map.pointData.length; i++)
      map.pointData[i] = in.readShort();
    for (i = 0; i < map.reachBoxes.length; i++)
      map.reachBoxes[i] = in.readShort();
    map.effectCount = in.readShort();
    map.effectData = new byte[map.effectCount * 5];
    in.readFully(map.effectData);
    // Creates the all-zero defaultTiles.
    map.copyDefaultTiles();

    return map;
  }

  public void markUsedTiles(long[] usedBits)
  {
    for (int i = 0; i < this.baseTiles.length; i++) {
      // Sets one bit per frame-set id, so id 70 sets bit 6 of word 1; usedBits needs at least
      // maxId / 64 + 1 words.
      usedBits[(this.baseTiles[i] / 64)] |= 1L << this.baseTiles[i] % 64;
      for (int j = 0; j < this.tileAlternates[i].length; j++)
        usedBits[(this.tileAlternates[i][j] / 64)] |= 1L << this.tileAlternates[i][j] % 64;
    }
  }

  public void clearData()
  {
    // The layer tables and offset arrays survive, so markUsedTiles and copyDefaultTiles still
    // work, but every draw and frame query reads a dropped array.
    this.pathData = null;
    this.cellTileData = null;
    this.cellSizes = null;
    this.spriteData = null;
    this.frameSizeData = null;
    this.frameFlags = null;
    this.animData = null;
    this.pointData = null;
    this.reachBoxes = null;
    this.effectData = null;
  }
}
