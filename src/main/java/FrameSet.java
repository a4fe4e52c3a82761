import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames. Record, big-endian: short n; n x {short x, short y, short w, short h}
 * (frame rects in the image); int len; len bytes of PNG (the image).
 */
public class FrameSet
{
  // Engine transform 0..7 to Sprite.TRANS_*: NONE, ROT90, ROT180, ROT270, MIRROR, MIRROR_ROT180,
  // MIRROR_ROT270, MIRROR_ROT90, so that 4..7 are 0..3 mirrored on screen (TileMap.drawCells).
  private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 1, 4, 7 };
  /**
   * Four shorts per frame: x, y, w, h. Frame 3 reads rects[12..15].
   */
  private short[] rects;
  private Image image;

  public static FrameSet read(DataInputStream in) throws IOException
  {
    FrameSet set = new FrameSet();
    // The count is of frames, so 5 frames need 20 shorts.
    set.rects = new short[in.readShort() << 2];
    for (int i = 0; i < set.rects.length; i++)
      set.rects[i] = in.readShort();
    byte[] png = new byte[in.readInt()];
    in.readFully(png);
    // The whole record is one image; every frame is cut from it when drawn.
    set.image = Image.createImage(png, 0, png.length);
    return set;
  }

  public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
  {
    int i = frame << 2;
    // transform must be 0..7 and frame below the count read; other values index past the arrays.
    g.drawRegion(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], TRANSFORMS[transform], x, y, anchor);
  }

  public int frameWidth(int frame)
  {
    // Offset 2 is the width, 3 the height.
    return rects[(frame << 2) + 2];
  }

  public int frameHeight(int frame)
  {
    return rects[(frame << 2) + 3];
  }

  // A record holds one image, so there is no variant to select.
  public void applyVariant(FrameSet base, int variant)
  {
  }
}
