/*
 * Defines fonts and their metrics, computed once when the class loads. The getFont arguments are
 * MIDP constants for system plain small, system bold medium and proportional bold large. Each
 * height is one less than the font's height, and each char width measures one wide CJK glyph.
 */
import javax.microedition.lcdui.Font;

public final class UiTheme
{
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final Font normalFont = Font.getFont(0, 1, 0);
  public static final Font largeFont = Font.getFont(64, 1, 16);

  public static final int[] screenSize = { 0, 0, 0, 320, 240 };

  public static final int smallFontHeight = smallFont.getHeight() - 1;
  public static final int smallFontCharWidth = smallFont.stringWidth("宽");
  private static final int smallFontBaseline = smallFont.getBaselinePosition();
  /**
   * For example, a baseline of 12 and a height of 15 give 12 - 7 = 5.
   */
  public static final int lineSpacing = smallFontBaseline - (smallFontHeight >> 1);

  public static final String[] menuItems = { "初入江湖", "再征沙场", "关于", "帮助", "卸甲归田" };

  public static final String[] helpLines = { "主菜单操作：", "方向键：移动选项", "左软键：确定", "右软键：返回", "游戏操作：", "2,4,6,8键及方向键：", "四方向移动", "5键：攻击和对话", "左软键：游戏菜单" };

  public static final int normalFontHeight = normalFont.getHeight() - 1;
  public static final int normalFontCharWidth = normalFont.stringWidth("宽");

  public static final int largeFontHeight = largeFont.getHeight() - 1;
  public static final int largeFontCharWidth = largeFont.stringWidth("宽");
}
