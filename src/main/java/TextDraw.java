/*
 * Static helpers shared by the game, all working on one shared Random and plain arrays. Boxes are
 * short or int arrays of inclusive corners. Directions use a 256-step circle: a quarter-wave sine
 * table turns a vector into an angle and turns a speed and angle into per-axis velocities. Text is
 * drawn with a one-pixel outline, centred in a rect or wrapped. The clip is saved and restored
 * through static fields, so setClipStart must come before setClipEnd, and only one clip can be
 * held at a time.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDraw
{
  /**
   * Every random helper below draws from this one generator, so setting its seed makes the whole
   * sequence repeatable.
   */
  private static final Random rng = new Random();
  // Sine of 0..64 on the 256-step circle (a quarter turn), scaled by 1024.
  private static final short[] SIN = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024 };
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;

  public static int random(int n)
  {
    // Result is 0..n-1; Random.nextInt throws IllegalArgumentException when n is zero or negative.
    return rng.nextInt(n);
  }

  public static int randomInt(int n)
  {
    return random(n);
  }

  public static boolean chance(int pct)
  {
    // random(100) gives 0..99, so pct 30 succeeds on 30 of the 100 values; pct 0 or less never
    // succeeds, and 100 or more always does.
    return random(100) < pct;
  }

  public static boolean randomChance(int pct)
  {
    return chance(pct);
  }

  // Boxes are corners (x1, y1, x2, y2), both edges inside.
  public static boolean contains(int px, int py, int x1, int y1, int x2, int y2)
  {
    return x1 <= px && px <= x2 && y1 <= py && py <= y2;
  }

  public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2)
  {
    return contains(px, py, x1, y1, x2, y2);
  }

  public static boolean intersects(short[] a, short[] b)
  {
    // Both edges count, so boxes that only share an edge intersect: {0,0,5,5} and {5,0,9,5} give
    // true because 5 <= 5.
    return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  public static void translate(short[] box, int dx, int dy)
  {
    // Both corners move together, so the size is kept; the compound += narrows to short, so
    // results outside the short range wrap.
    box[0] += dx;
    box[1] += dy;
    box[2] += dx;
    box[3] += dy;
  }

  public static int[] offsetRect(int[] rect, int[] base)
  {
    // Only x and y (slots 1 and 2) take base's offset; the id, w and h are copied, and rect itself
    // is left unchanged: {7,10,20,30,40} with base {0,100,50} gives {7,110,70,30,40}.
    return new int[] { rect[0], rect[1] + base[1], rect[2] + base[2], rect[3], rect[4] };
  }

  // 256 steps make a full turn: 0 = +x, 64 = +y (down), 128 = -x, 192 = -y.
  public static int angleOf(int dx, int dy)
  {
    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    int a = 0;
    // SIN[64 - a] is cos(a), so the loop steps a up while tan(a) < ay/ax within the first
    // quadrant; (1,1) stops at 32, where 724 is not less than 724; (0, dy>0) runs to 64; (0,0)
    // stays at 0.
    while (a < 64 && ax * SIN[a] < ay * SIN[64 - a])
      a++;
    // Mirrors into the left half: 32 becomes 96.
    if (dx < 0) a = 128 - a;
    // Mirrors into the upper half, and the mask turns 256 into 0: (-1,-1) goes 32, 96, 160.
    if (dy < 0) a = 256 - a & 0xFF;
    return a;
  }

  private static int sin(int angle)
  {
    // The low 7 bits pick a point within a half turn; 65..127 read the table mirrored, and bit
    // 0x80 negates the value. Angle 200 gives index 128-72=56, so -1004. The masks also wrap
    // negative or overflowing angles, such as angle + 64.
    int a = angle & 0x7F;
    int s = SIN[a <= 64 ? a : 128 - a];
    return (angle & 0x80) == 0 ? s : -s;
  }

  public static int velocityX(int speed, int angle)
  {
    // Adding a quarter turn gives the cosine; the division truncates toward zero, so speed 10 at
    // angle 32 gives 10*724/1024 = 7.
    return speed * sin(angle + 64) / 1024;
  }

  public static int velocityY(int speed, int angle)
  {
    return speed * sin(angle) / 1024;
  }

  public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline)
  {
    // The four orthogonal copies are drawn first so the fill drawn last covers their middle;
    // diagonals are not drawn, and g is left set to color.
    g.setColor(outline);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color, int outline)
  {
    drawText(g, s, x, y, anchor, color, outline);
  }

  public static void drawColored(Graphics g, String s, int x, int y, int anchor, int color, int outline)
  {
    drawText(g, s, x, y, anchor, color, outline);
  }

  public static void drawAligned(Graphics g, String s, int x, int y, int anchor, int color, int outline)
  {
    drawText(g, s, x, y, anchor, color, outline);
  }

  // Numbers such as "12/30", "*3" or "-56", centred in rect {id, x, y, w, h}; the flag does not
  // change the drawing.
  public static void drawInRect(Graphics g, String s, int[] rect, boolean b)
  {
    // Anchor 17 is HCENTER|TOP: x is the rect's centre and the top is moved down by half the spare
    // height. Rect {0,10,20,60,30} with a 16-pixel font gives (40, 27).
    drawText(g, s, rect[1] + rect[3] / 2, rect[2] + (rect[4] - g.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
  }

  public static void drawText(Graphics g, String s, int[] rect, boolean b)
  {
    drawInRect(g, s, rect, b);
  }

  public static void drawTextInRect(Graphics g, String s, int[] rect, boolean b)
  {
    drawInRect(g, s, rect, b);
  }

  public static void drawNumber(Graphics g, String s, int[] rect, boolean b)
  {
    drawInRect(g, s, rect, b);
  }

  // Breaks lines at '&' and where the next character would pass width.
  public static void drawWrapped(Graphics g, String s, int x, int y, int width, int lineH)
  {
    Font font = g.getFont();
    int start = 0;
    // The width test takes start..end inclusive, so a line breaks before the character that would
    // overflow it; the end == length check comes first and keeps that range inside s. An '&' is
    // left out of the line it ends. An empty s draws nothing, and a single character wider than
    // width still gets a line of its own.
    for (int end = 1; end <= s.length(); end++) {
      boolean mark = s.charAt(end - 1) == '&';
      if (mark || end == s.length() || font.substringWidth(s, start, end + 1 - start) > width) {
        g.drawString(s.substring(start, mark ? end - 1 : end), x, y, 20);
        y += lineH;
        start = end;
      }
    }
  }

  public static String[] split(String s, char c)
  {
    Vector parts = new Vector();
    int start = 0;
    // Every separator ends a part, and the tail is always added, so empty parts are kept: "a,,b"
    // gives {"a","","b"} and "" gives {""}.
    for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1)
      parts.addElement(s.substring(start, i));
    parts.addElement(s.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static void setClipStart(Graphics g)
  {
    // A second call before setClipEnd overwrites the first saved clip; calling setClipEnd with
    // nothing saved applies the zero defaults, a 0x0 clip.
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();
  }

  public static void setClipEnd(Graphics g)
  {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb)
  {
    // A single row built with processAlpha true lets the alpha byte of argb blend, and it is
    // stamped h times one pixel apart. h of 0 or less draws nothing; w of 0 fails in
    // createRGBImage, and a negative w fails at the array allocation.
    int[] row = new int[w];
    for (int i = 0; i < w; i++)
      row[i] = argb;
    Image line = Image.createRGBImage(row, w, 1, true);
    for (int j = 0; j < h; j++)
      g.drawImage(line, x, y + j, 20);
  }

  public static Image loadImage(String name)
  {
    try {
      // Resources resolve from the root of the jar, and name is given without its extension.
      return Image.createImage("/" + name + ".png");
    } catch (IOException e) {
      // Callers draw the result as it is, so a missing resource gives a blank screen-sized image.
      return Image.createImage(320, 240);
    }
  }
}
