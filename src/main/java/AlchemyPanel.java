import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class AlchemyPanel
{
   private static int menuState = 0;
   private static String[][] TABLE_NAMES;
   /**
    * This depends on UiTheme.smallFontCharWidth, so UiTheme must be initialized before this class.
    * Otherwise the value is fixed from whatever width is set at that moment.
    */
   private static final int SCROLL_AMPLITUDE = 3 * UiTheme.smallFontCharWidth;
   private static int[] titleRect = new int[5];
   private static int[] contentRect = new int[5];
   private static final int[] WORK_RECT = new int[5];
   private static int BORDER_COLOR = 0x00ffffff;
   private static int selectedColor = 0x00ff0000;
   public static Image[] iconImages;
   public static short[][] pageData;
   public static short[][][][] frameTable;
   private static Hashtable textCache;
   private static int[] panelRect = new int[5];
   /**
    * The size is fixed at 320 by 240 in the last two entries. The rects in this class use five
    * ints.
    */
   public static final int[] screenRect = {0, 0, 0, 320, 240};
   private static int scrollOffset;
   private static int scrollTarget;
   private static int scrollStep;
   private static int[] lineStarts = new int[15];
   private static int selectedPageFlag = -1;
   private static Hero player;
   private static int[][] exchangesStartsEndsRect;
   private static int[] currentRect = new int[5];
   private static final String[] COMMON_INFO_LINES;
   private static byte[] commonInfoPaging;
   private static final String[] MAIN_MENU_ENTRIES;
   public static byte[] mainPaging;
   public static boolean active;
   public static boolean settingsOpened;
   public static boolean paused;
   private static boolean debugMode;
   private static int savedCursor;
   private static int savedPage;
   public static boolean fullscreen;
   private static int frameCounter;
   public static int[] counts;
   private static int statusTab;
   public static byte[] statusTabPaging;
   public static final String[] STATUS_TABS;
   public static int tabColumns;
   private static boolean hasMessage;
   private static String messageTitle;
   private static String messageText;
   private static String hintText;
   private static int messageTimer;
   private static int messageX;
   private static int messageY;
   public static byte[] subPaging;
   private static String[] sharedTexts;
   public static byte[][] itemSlots;
   public static byte[][][] itemGroups;
   public static Vector[][] itemLists;
   private static int[] listOffsets;
   private static int[][] cellRects;
   private static short[] iconIds;
   private static Item focusItem;
   public static byte[] equipSlots;
   public static byte[] equipFlags;
   public static byte currentHero;
   public static byte heroCount;
   private static int listTop;
   private static int listBottom;
   private static int listHeight;
   private static boolean listChanged;
   private static boolean listLocked;
   public static byte[] itemPaging;
   public static boolean shopOpen;
   public static boolean storeOpen;
   public static boolean tradeMode;
   public static boolean sellMode;
   private static byte[] confirmPaging;
   private static String[] confirmLines;
   private static byte[] selectionFlags;
   private static byte[] choicePaging;
   private static String[] choiceLines;
   private static int[][] gridRects;
   private static int[] itemGrid;
   private static short[][] iconFrames;
   private static String[][] detailLines;
   private static Vector[] detailLists;
   private static int detailIndex;
   private static boolean detailShown;
   private static String detailTitle;
   private static String detailText;
   public static final String[] ITEM_CATEGORIES;
   public static byte[][] categoryItems;
   public static Vector[] categoryLists;
   public static byte[] categoryCounts;
   public static byte[] categoryPaging;
   public static String[][] descriptions;
   public static String[] entryNames;
   public static byte[] bookPaging;
   public static int selectedSlot;
   public static byte[] slotFlags;
   private static String[] recipeLines;
   private static String[][] recipeParts;
   public static String[][] recipes;
   public static String[] bookNames;
   public static boolean bookOpen;
   public static boolean recipeOpen;
   private static int recipeIndex;
   private static int recipeCount;
   private static boolean craftReady;
   private static boolean craftDone;
   private static boolean craftFailed;
   private static boolean showResult;
   private static boolean showHint;
   private static boolean showList;
   private static boolean showDetail;
   private static byte[] optionPaging;
   private static String[] optionLines;
   private static String[] optionHints;
   private static int[] optionValues;
   private static int optionIndex;
   private static int[] barValues;
   private static int[][] barRects;
   private static String[] barLabels;
   private static int barMax;
   private static int barCurrent;
   private static int scrollLine;
   private static int scrollLineCount;
   private static String[][] pageTexts;
   private static byte[] textPaging;
   private static String[] helpLines;
   private static String[] aboutLines;
   private static String[] storyLines;
   private static int[] smallGrid;
   private static final String[] PAUSE_MENU_ENTRIES;
   private static byte[] pausePaging;
   private static boolean saving;
   private static boolean loading;
   public static int[] statValues;
   private static final String[] attackBarText;
   private static byte[] attackBarData;
   public static int[] targetIndices;
   public static int targetCount;
   private static String[][] battleTexts;
   private static String[] battleLines;
   private static String[] skillLines;
   private static String[] itemLines;
   private static byte[] skillPaging;
   private static boolean choosingTarget;
   private static boolean choosingAlly;
   private static String[][] battleLogs;
   private static String[] logLines;
   private static String[] rewardLines;
   private static String[] dropLines;
   private static byte[] battleItemPaging;
   public static final int[] HIT_FRAMES;
   public static final int[] SKILL_FRAMES;
   public static final int[] WALK_FRAMES;
   public static int[][] heroRects;
   public static int[][] enemyRects;
   public static int[][] effectRects;
   private static boolean battleOver;
   private static boolean battleWon;
   private static int battleTimer;
   private static int battleStep;
   private static int damageValue;
   private static int expGained;
   private static boolean showDamage;
   private static String[][] resultTexts;
   private static byte[] resultPaging;
   private static Item[] enemies;
   private static Item currentTarget;
   private static boolean targetLocked;
   private static int turnIndex;
   private static boolean turnDone;
   private static final short[] shortPair;

   static
   {
      TABLE_NAMES = new String[][]{{"\u540d\u79f0", "\u4ef7\u683c", "\u6570\u91cf"},
            {"\u540d\u79f0", "\u719f\u7ec3\u5ea6", "\u6d88\u8017MP"}};
      // Each menu's string array is assigned before the initPaging call that reads its length.
      // Reordering these statements would pass a null array and throw.
      COMMON_INFO_LINES = new String[]{"xx", "yy"};
      commonInfoPaging = new byte[3];
      initPaging(commonInfoPaging, COMMON_INFO_LINES.length, 0);
      MAIN_MENU_ENTRIES = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9000\u51fa"};
      mainPaging = new byte[3];
      initPaging(mainPaging, MAIN_MENU_ENTRIES.length, 0);
      fullscreen = true;
      frameCounter = 0;
      // The first entry is -1, while the others are positive limits.
      counts = new int[]{-1, 20, 20, 280, 200};
      STATUS_TABS = new String[]{"\u5c5e   \u6027", "\u88c5   \u5907", "\u7269   \u54c1", "\u6280   \u80fd", "\u70bc   \u5316",
            "\u4efb   \u52a1", "\u4e66   \u7c4d"};
      statusTabPaging = new byte[3];
      initPaging(statusTabPaging, STATUS_TABS.length, 1);
      tabColumns = 3;
      subPaging = new byte[3];
      sharedTexts = GameText.labels;
      // This buffer starts empty (total 0) with 16 per page. initBufferWithCount then sets the
      // extra value to 4.
      itemPaging = new byte[9];
      // The total is 0 here, so the page count stays 0 until advanceBuffer is called with the real
      // item total.
      initBufferWithCount(itemPaging, 0, 16, (byte)-1, (byte)2, 4);
      confirmPaging = new byte[3];
      // The confirm and choice buffers start with zero entries and are resized once their lines
      // are known.
      initPaging(confirmPaging, 0, 1);
      choicePaging = new byte[3];
      initPaging(choicePaging, 0, 1);
      itemGrid = new int[8];
      // itemGrid and smallGrid hold 8 ints each for initGridLayout.
      initGridLayout(itemGrid, 120, 4, 4);
      ITEM_CATEGORIES = new String[]{"\u5168\u90e8", "\u6b66\u5668", "\u9632\u5177", "\u978b\u5b50", "\u5934\u51a0",
            "\u6212\u6307", "\u9053\u5177", "\u91cd\u8981\u7269\u54c1"};
      categoryPaging = new byte[9];
      // The category buffer starts with total 0 at 3 per page, even though ITEM_CATEGORIES is
      // filled above. Its page count is 0 until it is rebuilt.
      initBuffer(categoryPaging, 0, 3, (byte)-1, (byte)2);
      selectedSlot = 0;
      // There are 12 slot flags and 12 bookNames entries. All flags start at 0.
      slotFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // Each recipe string joins its parts with '+', '|' and a single '='. Any code that splits
      // them relies on that layout, so new entries must keep it. Some entries appear twice, in the
      // same group or in different groups.
      recipes = new String[][]{{"\u5996\u517d\u6bdb\u76ae+\u51d5\u6028\u82b1|\u5e72\u6db8\u5c38\u9aa8|\u5343\u5e74\u523a=\u56de\u547d\u8349",
            "\u5996\u517d\u6bdb\u76ae+\u7eff\u620e\u6839|\u96f7\u6676|\u51a5\u6c34=\u6d3b\u8840\u6563",
            "\u5996\u517d\u6bdb\u76ae+\u7eff\u620e\u6839|\u51d5\u6028\u82b1=\u91d1\u75ae\u836f",
            "\u51d5\u6028\u82b1+\u7eff\u620e\u6839=\u56de\u6c14\u4e39",
            "\u51d5\u6028\u82b1+\u96f7\u6676|\u5343\u5e74\u523a=\u884c\u6c14\u6563",
            "\u51d5\u6028\u82b1+\u5e72\u6db8\u5c38\u9aa8=\u89e3\u6bd2\u8349",
            "\u7384\u706b+\u5e72\u6db8\u5c38\u9aa8|\u7cbe\u7532\u6b8b\u7247=\u70bd\u7130\u4e39",
            "\u5343\u5e74\u523a+\u5996\u517d\u6bdb\u76ae|\u846c\u82b1\u9b42|\u5e72\u6db8\u5c38\u9aa8=\u5e7d\u8150\u6c34"},
            {"\u98ce\u6cea+\u90aa\u5ff5\u77f3|\u5584\u5ff5\u77f3=\u6e05\u5fc3\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u90aa\u5ff5\u77f3|\u5584\u5ff5\u77f3=\u91d1\u75ae\u836f",
            "\u98ce\u6cea+\u51dd\u51b0\u7802|\u9b54\u85e4\u6839\u8840=\u91d1\u7075\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u82b1\u8bed\u77f3=\u518d\u9020\u4e39",
            "\u51d5\u6028\u82b1+\u82b1\u8bed\u77f3=\u5c0f\u8fd8\u4e39",
            "\u51d5\u6028\u82b1+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u5927\u8fd8\u4e39",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u7eed\u547d\u4e39"},
            {"\u51d5\u6028\u82b1+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3=\u9f99\u6d8e\u9999",
            "\u5e72\u6db8\u5c38\u9aa8+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3=\u7075\u8840\u51dd\u96fe",
            "\u9cb2\u9cde+\u8574\u6c34\u77f3|\u8d64\u706b\u7409\u7483=\u4e5d\u82b1\u7389\u9732",
            "\u5389\u9b42\u77f3+\u9b54\u85e4\u6839\u8840=\u771f\u706b\u795e\u4e39",
            "\u9cb2\u9cde+\u7d2b\u5e7d\u91d1|\u5389\u9b42\u77f3|\u5929\u5730\u795e\u77f3=\u70c8\u9633\u4e39",
            "\u82b1\u8bed\u77f3+\u51dd\u51b0\u7802|\u9b54\u85e4\u6839\u8840|\u7384\u94c1\u7802=\u7384\u9634\u4e39",
            "\u5584\u5ff5\u77f3+\u706b\u87fe\u77f3=\u7075\u547d\u4ed9\u4e39",
            "\u82b1\u8bed\u77f3+\u706b\u87fe\u77f3=\u7384\u4ed9\u795e\u9732",
            "\u5e72\u6db8\u5c38\u9aa8+\u5929\u9896\u77f3|\u8574\u6c34\u77f3=\u7eed\u547d\u4e39",
            "\u82b1\u8bed\u77f3+\u706b\u87fe\u77f3=\u771f\u706b\u795e\u4e39"},
            {"\u4e94\u54c1\u9668\u94c1+\u94c1\u6b8b\u7247=\u8fc5\u98ce\u5200",
            "\u56db\u54c1\u9668\u94c1+\u5343\u5e74\u523a=\u90aa\u5149\u5200",
            "\u4e09\u54c1\u9668\u94c1+\u9cb2\u9cde=\u88c2\u7a7a\u5200",
            "\u56db\u54c1\u9668\u94c1+\u5929\u5730\u795e\u77f3=\u5e7d\u9b42\u523a",
            "\u56db\u54c1\u9668\u94c1+\u7384\u94c1\u7802=\u5e7b\u6708\u97ad"},
            {"\u4e8c\u54c1\u9668\u94c1+\u82b1\u8bed\u77f3=\u4fee\u7f57\u65a9",
            "\u4e8c\u54c1\u9668\u94c1+\u5389\u9b42\u77f3=\u7384\u7f57\u523a",
            "\u4e8c\u54c1\u9668\u94c1+\u9b54\u85e4\u6839\u8840=\u51e4\u7ffc\u97ad",
            "\u4e00\u54c1\u9668\u94c1+\u8574\u6c34\u77f3=\u8ba1\u90fd\u7f57\u777a",
            "\u4e00\u54c1\u9668\u94c1+\u7384\u94c1\u7802=\u5e7d\u9f99\u78a7\u543b",
            "\u4e00\u54c1\u9668\u94c1+\u8d64\u706b\u7409\u7483=\u6e21\u52ab\u5e7d\u83b2"},
            {"\u5929\u5730\u795e\u77f3+\u706b\u87fe\u77f3=\u5929\u65a9\u4e00\u65ad",
            "\u5929\u5730\u795e\u77f3+\u8840\u7389\u9ad3=\u65ad\u5149\u788e\u5f71",
            "\u5929\u5730\u795e\u77f3+\u5929\u5149\u77f3=\u516b\u8352\u5bc2\u706d",
            "\u56db\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u5c01\u9b54\u795e\u5370",
            "\u56db\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u5343\u9b42\u5239\u7389"},
            {"\u4e00\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u7834\u519b\u795e\u94e0",
            "\u4e00\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u4e5d\u7384\u7687\u8863",
            "\u4e8c\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u5929\u5c0a\u51a0",
            "\u4e8c\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u8574\u865a\u795e\u7c2a",
            "\u4e09\u54c1\u9668\u94c1+\u8840\u7389\u9ad3=\u96f7\u795e\u8fc5\u70c8",
            "\u4e09\u54c1\u9668\u94c1+\u5929\u5149\u77f3=\u7d2b\u8587\u6218\u9774"},
            {"\u51a5\u6c34+\u7075\u7b26=\u88c2\u51b0\u7b26", "\u96f7\u6676+\u7075\u7b26=\u77ac\u5149\u7b26",
            "\u6d4a\u6c14+\u7075\u7b26=\u6b7b\u79fd\u7b26", "\u98ce\u6cea+\u7075\u7b26=\u706d\u9b44\u7b26",
            "\u5e72\u6db8\u5c38\u9aa8+\u7075\u7b26=\u5316\u9b42\u7b26"},
            {"\u6d6e\u91d1+\u7075\u7b26=\u5343\u5149\u5e7b\u7b26",
            "\u8574\u6c34\u77f3+\u7075\u7b26=\u5e7d\u8840\u7b26",
            "\u5389\u9b42\u77f3+\u7075\u7b26=\u566c\u706d\u51b0\u7b26",
            "\u79bb\u571f+\u7075\u7b26=\u8d64\u70bc\u795e\u7b26", "\u71c3\u6728+\u7075\u7b26=\u6781\u4e50\u7b26"},
            {"\u706b\u87fe\u77f3+\u7075\u7b26=\u5929\u5578\u72c2\u96f7\u7b26",
            "\u82b1\u8bed\u77f3+\u7075\u7b26=\u98ce\u96ea\u5929\u4e0b\u7b26",
            "\u9b54\u85e4\u6839\u8840+\u7075\u7b26=\u51a5\u72f1\u4e71\u5996\u7b26",
            "\u5929\u5149\u77f3+\u7075\u7b26=\u4e09\u6627\u771f\u706b\u7b26"},
            {"\u5e72\u6db8\u5c38\u9aa8+\u98ce\u6cea=\u9cb2\u9cde",
            "\u94c1\u6b8b\u7247+\u7eff\u620e\u6839=\u5929\u9896\u77f3",
            "\u9cb2\u9cde+\u51dd\u9b42\u6676=\u82b1\u8bed\u77f3",
            "\u5996\u517d\u6bdb\u76ae+\u51a5\u6c34=\u8574\u6c34\u77f3",
            "\u94c1\u6b8b\u7247+\u5e72\u6db8\u5c38\u9aa8=\u7d2b\u5e7d\u91d1",
            "\u51d5\u6028\u82b1+\u5e72\u6db8\u5c38\u9aa8=\u5389\u9b42\u77f3",
            "\u79bb\u571f+\u94c1\u6b8b\u7247=\u7384\u94c1\u7802"},
            {"\u9cb2\u9cde+\u51a5\u6c34=\u51dd\u51b0\u7802", "\u9cb2\u9cde+\u6d4a\u6c14=\u9b54\u85e4\u6839\u8840",
            "\u9cb2\u9cde+\u79bb\u571f=\u8d64\u706b\u7409\u7483", "\u7384\u706b+\u79bb\u571f=\u8840\u7389\u9ad3",
            "\u6d6e\u91d1+\u7384\u706b=\u5929\u5149\u77f3",
            "\u8840\u7389\u9ad3+\u5929\u5149\u77f3=\u706b\u87fe\u77f3"}};
      bookNames = new String[]{"\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e0a\u3011",
            "\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e2d\u3011", "\u3010\u534e\u4f57\u624b\u8bb0\u00b7\u4e0b\u3011",
            "\u3010\u94f8\u7532\u5929\u4e66\u00b7\u4e0a\u3011", "\u3010\u94f8\u7532\u5929\u4e66\u00b7\u4e0b\u3011",
            "\u3010\u7384\u4e66\u00b7\u6b66\u5377\u3011", "\u3010\u7384\u4e66\u00b7\u62a4\u5377\u3011",
            "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e0a\u3011", "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e2d\u3011",
            "\u3010\u9053\u7b26\u6b8b\u5377\u00b7\u4e0b\u3011", "\u3010\u7075\u5e7b\u8c31\u00b7\u4e0a\u5377\u3011",
            "\u3010\u7075\u5e7b\u8c31\u00b7\u4e0b\u5377\u3011"};
      bookOpen = false;
      recipeOpen = false;
      // This buffer is 12 bytes long. initBuffer only uses the first 9.
      bookPaging = new byte[12];
      // The total starts at 0 with 5 per page.
      initBuffer(bookPaging, 0, 5, (byte)-1, (byte)2);
      optionPaging = new byte[9];
      // The option buffer passes 1 for [6], where the other initBuffer calls here pass 2.
      initBuffer(optionPaging, 0, 4, (byte)-1, (byte)1);
      scrollLine = 0;
      scrollLineCount = 0;
      textPaging = new byte[9];
      initBuffer(textPaging, 0, 6, (byte)-1, (byte)2);
      smallGrid = new int[8];
      initGridLayout(smallGrid, 60, 3, 3);
      PAUSE_MENU_ENTRIES = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
      pausePaging = new byte[3];
      initPaging(pausePaging, PAUSE_MENU_ENTRIES.length, 1);
      attackBarText = new String[]{"\u653b", "\u6280", "\u7269", "\u9632", "\u9003"};
      attackBarData = new byte[3];
      initPaging(attackBarData, attackBarText.length, 0);
      skillPaging = new byte[9];
      // The skill and battle item buffers share the same layout: 4 per page, with the extra value
      // set to 2.
      initBufferWithCount(skillPaging, 0, 4, (byte)-1, (byte)2, 2);
      battleItemPaging = new byte[9];
      initBufferWithCount(battleItemPaging, 0, 4, (byte)-1, (byte)2, 2);
      // HIT_FRAMES, SKILL_FRAMES and WALK_FRAMES are runs of four consecutive frame numbers: 6 to
      // 9, 10 to 13 and 2 to 5.
      HIT_FRAMES = new int[]{6, 7, 8, 9};
      SKILL_FRAMES = new int[]{10, 11, 12, 13};
      WALK_FRAMES = new int[]{2, 3, 4, 5};
      resultPaging = new byte[9];
      initBuffer(resultPaging, 0, 4, (byte)-1, (byte)2);
      // This is a reused two-element array.
      shortPair = new short[2];
   }

   /**
    * Same as initBuffer, but it overrides the extra value in [7].
    */
   private static void initBufferWithCount(final byte[] buffer, final int total, final int perPage, final byte authLevel, final byte maxEquip,
                                            final int initialSize)
   {
      initBuffer(buffer, total, perPage, authLevel, maxEquip);
      // This must come after initBuffer, which always sets [7] to 1 and would otherwise overwrite
      // it.
      buffer[7] = (byte)initialSize;
   }

   // Paging buffer layout: [0], [1], [8] cursor state, [2] page count, [3] items per page,
   // [4] items on the last page, [5] and [6] caller values, [7] extra value (1 by default)
   private static void initBuffer(final byte[] buffer, final int total, final int perPage, final byte authLevel, final byte maxEquipSlots)
   {
      int pageCount = 0;
      int remainder = 0;

      // The cursor fields are cleared first, so any rebuild always starts at the first item of the
      // first page.
      buffer[0] = 0;
      buffer[8] = 0;
      buffer[1] = 0;
      // Pages are a ceiling division of total by perPage. For example, total 16 with perPage 4
      // gives 4 pages, and total 7 with perPage 3 gives 3 pages. A perPage of 0 throws
      // ArithmeticException here, so callers must pass at least 1.
      pageCount = total / perPage;
      remainder = total % perPage;
      if(remainder != 0)
      {
         ++pageCount;
      }
      buffer[2] = (byte)pageCount;
      buffer[3] = (byte)perPage;
      // This is the count on the last page. An exact multiple would give 0 here, so the next check
      // corrects it. For example, 16/4 leaves 0 and is corrected to 4, while 7/3 stays at 1. With
      // total 0 the buffer has 0 pages and 0 on the last page.
      buffer[4] = (byte)(total % perPage);
      if(total != 0 && total % perPage == 0)
      {
         buffer[4] = buffer[3];
      }
      buffer[5] = authLevel;
      buffer[6] = maxEquipSlots;
      // Index 8 is written, so every buffer passed here must have at least 9 bytes. The length-3
      // buffers in this class go only through initPaging.
      buffer[7] = 1;
   }

   /**
    * This is the inverse of initBuffer's page math. For example, 3 pages of 3 with 1 on the last
    * page give (3-1)*3+1 = 7. A buffer with no pages reports 0 rather than a negative count.
    */
   private static int countItems(final byte[] buffer)
   {
      if(buffer[2] == 0)
      {
         return 0;
      }
      return (buffer[2] - 1) * buffer[3] + buffer[4];
   }

   /**
    * Rebuilds the paging for a new item total while keeping perPage and the values in [5] and [6].
    * It then walks the cursor back to its old absolute position.
    */
   private static void advanceBuffer(final byte[] buffer, final int targetIndex)
   {
      int savedSelected = 0;
      int savedTarget = 0;
      int savedSkill = 0;
      savedSelected = buffer[0];
      savedTarget = buffer[8];
      savedSkill = buffer[1];
      // The absolute index must be read before initBuffer runs, because the rebuild resets the
      // cursor to 0.
      final int absIndex = absoluteIndex(buffer);
      initBuffer(buffer, targetIndex, buffer[3], buffer[5], buffer[6]);
      // The cursor is replayed one step at a time, so the cursor fields stay consistent with the
      // new page layout. The walk stops at the last item. For example, an old index 9 with a new
      // total of 5 lands on index 4. With a new total of 0 or 1 no step is taken and the cursor
      // stays at 0.
      for(int i = 0; i < absIndex && i < countItems(buffer) - 1; ++i)
      {
         moveForward(buffer);
      }
   }

   // Returns -1 on confirm, -2 on cancel, 0 otherwise
   private static int processInput(final byte[] buffer)
   {
      int result = 0;
      if(KeyState.isPressedCode(2))
      {
         moveForward(buffer);
      }
      else if(KeyState.isPressedCode(1))
      {
         moveBack(buffer);
      }
      else if(KeyState.isPressedCode(327680))
      {
         result = -1;
      }
      else if(KeyState.isPressedCode(655360))
      {
         result = -2;
      }
      return result;
   }
}
