import javax.microedition.lcdui.Graphics;

// Stand-in for the vendor's "more games" page: a plain page, left with the back key.
public class OverlayScreen
{
  private static boolean visible;

  public static void setVisible(boolean v)
  {
    visible = v;
  }

  public static void paint(Graphics g, int w, int h, boolean a, boolean b)
  {
    if (!visible) return;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(0xffffff);
    g.drawString("更多游戏", w / 2, h / 2, 65);
    g.drawString("返回", w, h, 40);
  }
}
