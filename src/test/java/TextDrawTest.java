/*
 * Checks TextDraw's static helpers one at a time: box overlap and point containment, the 256-step
 * angle circle against four actor directions, velocity components, token splitting, translucent
 * fills and image loading. HeadlessHost is set up once before any test, so that Image and Graphics
 * work with no device display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextDrawTest
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    HeadlessHost.ensure();
  }

  @Test
  public void boxesSharingAnEdgeOverlap()
  {
    short[] a = { 0, 0, 10, 10 };
    // Boxes read as corners {x1, y1, x2, y2}. Touching only at (10, 10) still counts as overlap,
    // while a one-unit gap on the x or y side does not.
    assertTrue(TextDraw.intersects(a, new short[] { 10, 10, 20, 20 }));
    assertFalse(TextDraw.intersects(a, new short[] { 11, 0, 20, 10 }));
    assertFalse(TextDraw.intersects(a, new short[] { 0, -5, 10, -1 }));
  }

  @Test
  public void containsIncludesBothEdges()
  {
    // Points on either edge count as inside, so containment is inclusive on both ends.
    assertTrue(TextDraw.contains(0, 10, 0, 0, 10, 10));
    assertTrue(TextDraw.contains(10, 0, 0, 0, 10, 10));
    assertFalse(TextDraw.contains(11, 5, 0, 0, 10, 10));
    assertFalse(TextDraw.contains(5, -1, 0, 0, 10, 10));
  }

  // Actor.toDirection: 0 = -x, 1 = +x, 2 = -y, 3 = +y.
  private static int toDirection(int angle)
  {
    // The circle has 256 steps, so 64 is +y and 128 is -x. Each direction covers a quarter centred
    // on its axis, for example 32..96 for +y, and angles from 224 through 31 fall to +x.
    return 32 <= angle && angle <= 96 ? 3 : 96 < angle && angle <= 160 ? 0 : 160 < angle && angle < 224 ? 2 : 1;
  }

  @Test
  public void anglesFallInActorDirections()
  {
    // Each row is {dx, dy, expected direction}. The last four rows are off-axis, for example (10,
    // -3) still lies nearest +x.
    int[][] cases = { { 5, 0, 1 }, { 0, 5, 3 }, { -5, 0, 0 }, { 0, -5, 2 }, { 10, -3, 1 }, { -10, 3, 0 }, { 3, -10, 2 }, { -3, 10, 3 } };
    for (int i = 0; i < cases.length; i++)
      assertEquals("case " + i, cases[i][2], toDirection(TextDraw.angleOf(cases[i][0], cases[i][1])));
  }

  @Test
  public void velocityFollowsTheAngleCircle()
  {
    // A speed of 8 at angles 0, 64, 128 and 192 must give pure +x, +y, -x and -y motion.
    assertArrayEquals(new int[] { 8, 0, 0, 8, -8, 0, 0, -8 }, new int[] { TextDraw.velocityX(8, 0), TextDraw.velocityY(8, 0),
        TextDraw.velocityX(8, 64), TextDraw.velocityY(8, 64), TextDraw.velocityX(8, 128), TextDraw.velocityY(8, 128),
        TextDraw.velocityX(8, 192), TextDraw.velocityY(8, 192) });
  }

  @Test
  public void splitKeepsEmptyTokens()
  {
    // The leading separator yields an empty first token rather than being dropped.
    assertArrayEquals(new String[] { "", "1.a", "5.b" }, TextDraw.split("#1.a#5.b", '#'));
  }

  @Test
  public void fillAlphaBlendsWithWhatIsBelow()
  {
    Image image = Image.createImage(2, 1);
    Graphics g = image.getGraphics();
    g.setColor(0xFF0000);
    g.fillRect(0, 0, 2, 1);
    // This blends half-alpha black over the left pixel only. Red should fall to about 0xFF *
    // 127/255 ≈ 0x7F, within 0x10, and the right pixel stays opaque red.
    TextDraw.fillAlpha(g, 0, 0, 1, 1, 0x80000000);
    int[] px = new int[2];
    image.getRGB(px, 0, 2, 0, 0, 2, 1);
    assertEquals(0x7F, px[0] >> 16 & 0xFF, 0x10);
    assertEquals(0xFFFF0000, px[1]);
  }

  @Test
  public void missingImageIsNotNull()
  {
    assertNotNull(TextDraw.loadImage("BFBack_0"));
  }
}
