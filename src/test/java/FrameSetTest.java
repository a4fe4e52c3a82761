import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameSetTest
{
  private static DataInputStream in;
  private static byte[] record;

  // A 4x4 green sheet; frame 1 is the blue 2x3 rect at (1,1) with a red top-left pixel.
  @BeforeClass
  public static void setUp() throws Exception
  {
    HeadlessHost.ensure();
    BufferedImage sheet = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 4; y++)
      for (int x = 0; x < 4; x++)
        sheet.setRGB(x, y, x >= 1 && x <= 2 && y >= 1 ? 0xFF0000FF : 0xFF00FF00);
    sheet.setRGB(1, 1, 0xFFFF0000);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(sheet, "png", png);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Frame count 2, then x, y, width and height for each frame: frame 0 is the whole sheet and
    // frame 1 is (1, 1, 2, 3).
    short[] rects = { 2, 0, 0, 4, 4, 1, 1, 2, 3 };
    for (int i = 0; i < rects.length; i++)
      out.writeShort(rects[i]);
    // The PNG is length-prefixed.
    out.writeInt(png.size());
    png.writeTo(out);
    // A marker after the record. Reading it back shows that read consumed exactly one record.
    out.writeInt(0x7E57);
    record = bytes.toByteArray();
    in = new DataInputStream(new ByteArrayInputStream(record));
  }

  @Test
  public void readsOneRecordAndDrawsEachTransform() throws Exception
  {
    FrameSet set = FrameSet.read(in);
    assertEquals(0x7E57, in.readInt());
    assertEquals(2, set.frameWidth(1));
    assertEquals(3, set.frameHeight(1));
    // Red pixel after transforms 0..7; 1, 3, 6 and 7 are turned (3 wide, 2 high), and 4..7 mirror 0..3.
    int[][] red = { { 0, 0 }, { 2, 0 }, { 1, 2 }, { 0, 1 }, { 1, 0 }, { 0, 2 }, { 0, 0 }, { 2, 1 } };
    for (int t = 0; t < 8; t++) {
      Image image = Image.createImage(4, 4);
      // Anchor 20 is MIDP's TOP | LEFT.
      set.drawFrame(image.getGraphics(), 1, 0, 0, 20, t);
      int[] px = new int[16];
      image.getRGB(px, 0, 4, 0, 0, 4, 4);
      boolean turned = t == 1 || t == 3 || t >= 6;
      assertEquals("red " + t, 0xFFFF0000, px[red[t][1] * 4 + red[t][0]]);
      // Mutable images start white. (2, 0) is coloured only when the frame is 3 wide, and (0, 2)
      // only when it is 3 high.
      assertEquals("width " + t, turned, px[2] != 0xFFFFFFFF);
      assertEquals("height " + t, !turned, px[8] != 0xFFFFFFFF);
    }
  }

  // A TileMap on set 0 whose clip 0 is frame 1; cell c draws it at (0, 0) with transform 6 + c,
  // action c shows cell c. The stream hands over one byte a call, as a device's stream may.
  @Test
  public void aTileMapReadInSmallPiecesDrawsTurnedCellsMirrored() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // layer count, base tile (set 0), variant count, then a byte: no alternates
    short[] layer = { 1, 0, 0 };
    // clip 0 is set 0's frame 1; two cells of one part (clip 0 at (0, 0), transforms 6 and 7); two
    // actions of one frame, cells 0 and 1; no points or effects
    short[] rest = { 1, 0, 1, 2, 0, 0, 0x0101, 0, 1, 2, 2, 0x6000, 0, 0x7000, 0, 2, 0, 0x0101, 0, 2, 4, 2, 0, 0, 1, 0, 0, 0, 0 };
    for (int i = 0; i < layer.length; i++)
      out.writeShort(layer[i]);
    out.writeByte(0);
    for (int i = 0; i < rest.length; i++)
      out.writeShort(rest[i]);
    // At most one byte per read call, so load must keep reading until each value is whole.
    DataInputStream pieces = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
      public int read(byte[] b, int off, int len) throws IOException
      {
        return super.read(b, off, Math.min(len, 1));
      }
    });
    TileMap map = TileMap.load(pieces);
    // End of stream: load took every byte and no more.
    assertEquals(-1, pieces.read());
    TileMap.setFrameSets(new FrameSet[] { FrameSet.read(new DataInputStream(new ByteArrayInputStream(record))) });
    // Mirrored about x = 4, 6 becomes 1 and 7 becomes 3, 3 wide: red at (3, 0) and (1, 1).
    int[][] red = { { 3, 0 }, { 1, 1 } };
    for (int a = 0; a < 2; a++) {
      Image image = Image.createImage(8, 4);
      // Drawn mirrored at x = 4 on an 8-wide image.
      map.drawCells(image.getGraphics(), a, 0, 4, 0, true);
      int[] px = new int[32];
      image.getRGB(px, 0, 8, 0, 0, 8, 4);
      assertEquals("red " + a, 0xFFFF0000, px[red[a][1] * 8 + red[a][0]]);
    }
  }
}
