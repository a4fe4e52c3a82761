/**
 * Holds the app name and version numbers as mutable static fields; printBanner prints a title line
 * and a vMAJOR.MINOR.PATCH line.
 */
public class AppInfo
{
  public static String appName = "Engine Of RPG";
  public static int majorVersion = 3;
  public static int minorVersion = 0;
  public static int patchVersion = 0;

  public static final void printBanner()
  {
    System.out.println("<<< " + appName + " >>>");
    System.out.println("\tCurrent Version: v" + majorVersion + "." + minorVersion + "." + patchVersion);
  }
}
