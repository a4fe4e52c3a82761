import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** The in-game menus from the map: the status menu's tabs, the system menu and the shop. */
public class MenuTest extends InGameTest
{
  /**
   * The phone's game keys, as they reach the key handlers.
   */
  private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
  // The right soft key opens the status menu on the map and is back in the menus.
  private static final int SOFT_RIGHT = -7, BACK = -7;

  private static int state() throws Exception
  {
    // State 4 is the map, 6 the menus and 2 the title, as the tests below check.
    return (Integer) HeadlessHost.get(Game.class, "state");
  }

  private static int music() throws Exception
  {
    // The current track stops while a menu is open and starts again back on the map.
    return ((Player[]) HeadlessHost.get(SoundPlayer.class, "players"))[Game.currentMusic].getState();
  }

  private static void press(int... keys) throws Exception
  {
    for (int key : keys)
      HeadlessHost.press(key);
  }

  /** Opens the status menu and its tab `tab` (0 hero info ... 6 recipe books). */
  private static void openTab(int tab, int screen) throws Exception
  {
    // Screen 101 is the status menu; its tabs open 102 hero info, 103 items, 104 equipment, 105
    // skills, 88 refining, 106 quests and 110 recipe books.
    assertEquals(101, HeadlessHost.screen());
    // The tab's index is the number of DOWN presses from the first entry.
    for (int i = 0; i < tab; i++)
      press(DOWN);
    press(FIRE);
    assertEquals(screen, HeadlessHost.screen());
  }

  /** Back from a tab to the status menu, then to the map. */
  private static void backToMap() throws Exception
  {
    press(BACK);
    assertEquals(101, HeadlessHost.screen());
    press(BACK);
    assertEquals(4, state());
  }

  private static int count(Hashtable bag, String name)
  {
    int n = 0;
    for (Enumeration e = bag.elements(); e.hasMoreElements();) {
      Item item = (Item) e.nextElement();
      // Adds getProgress over every entry of that name, so an item held under several keys is
      // counted in full.
      if (item.getName().equals(name)) n += item.getProgress();
    }
    return n;
  }

  private static boolean dialog() throws Exception
  {
    // True while a confirm or refusal dialog is up in the panel.
    return (Boolean) HeadlessHost.get(AlchemyPanel.class, "confirmOpen");
  }

  @Test
  public void heroInfoShowsEachHerosValuesAndTheMenuReturnsToTheMap() throws Exception
  {
    press(SOFT_RIGHT);
    assertEquals(101, HeadlessHost.screen());
    assertEquals(6, state());
    // Opening the status menu stops the map's music.
    assertNotEquals(Player.STARTED, music());
    openTab(0, 102);
    int[] shown = HeadlessHost.snapshot();
    // A change after the tab is open must alter the picture, so the tab draws from the hero's live
    // values.
    Game.hero.stats[1] -= 10;
    int[] hp = HeadlessHost.snapshot();
    assertFalse(Arrays.equals(shown, hp));
    Game.hero.addScore(5);
    assertFalse(Arrays.equals(hp, HeadlessHost.snapshot()));
    // key 0 goes on to the next hero
    press(48);
    assertSame(Game.heroes[1], HeadlessHost.get(AlchemyPanel.class, "player"));
    backToMap();
    // Screen -1 means no panel is open.
    assertEquals(-1, HeadlessHost.screen());
    assertEquals(Player.STARTED, music());
    // attributes[8] is the hero's x; it only grows on RIGHT if the keys went back to the hero.
    int x = Game.hero.attributes[8];
    press(RIGHT);
    assertTrue(Game.hero.attributes[8] > x);
  }

  /** Moves the item grid's cursor to the bag entry called `name`. */
  private static void pick(String name) throws Exception
  {
    // The open category's list holds ids, which Hero.findSkill turns into entries to compare by
    // name.
    Vector list = ((Vector[]) HeadlessHost.get(AlchemyPanel.class, "categories"))[(Integer) HeadlessHost.get(AlchemyPanel.class, "categoryIndex")];
    int[] cursor = (int[]) HeadlessHost.get(AlchemyPanel.class, "cursor");
    int to = -1;
    for (int i = 0; i < list.size(); i++)
      if (Hero.findSkill((String) list.elementAt(i)).getName().equals(name)) to = i;
    assertTrue(name, to >= 0);
    // Each press moves cursor[0] by one cell.
    while (cursor[0] != to)
      press(cursor[0] < to ? RIGHT : LEFT);
  }

  @Test
  public void itemsAreUsedSoldAndEquipped() throws Exception
  {
    // Item.create(0, 1) is the coat 布衣 equipped below.
    Hero.addActive(Item.create(0, 1));
    Hero second = Game.heroes[1];
    // Low HP so the heal shows: after the herb both stats[1] and stats[2] read 50.
    second.stats[1] = 10;
    press(SOFT_RIGHT);
    openTab(2, 103);
    // a battle item is refused here
    pick("烟雾弹");
    press(FIRE);
    assertTrue(dialog());
    press(FIRE);
    assertFalse(dialog());
    assertEquals(1, count(Hero.inventory, "烟雾弹"));
    // use: the herb heals the second hero
    pick("药草");
    press(FIRE, FIRE, DOWN, FIRE);
    assertEquals(50, second.stats[2]);
    assertEquals(50, second.stats[1]);
    // The bag starts with 3 herbs; one is used here and one sold below.
    assertEquals(2, count(Hero.inventory, "药草"));
    // sell: a quarter of the price
    int gold = Game.heroes[0].getScore();
    pick("药草");
    press(FIRE, DOWN, FIRE, FIRE);
    // A herb costs 10 in the shop, and a quarter of 10 comes to 2 gold.
    assertEquals(gold + 2, Game.heroes[0].getScore());
    assertEquals(1, count(Hero.inventory, "药草"));
    // equip: the coat goes on the leader
    int defence = Game.hero.stats[6];
    pick("布衣");
    press(FIRE, FIRE, FIRE);
    // The coat adds 3 to defence in stats[6].
    assertEquals(defence + 3, Game.hero.stats[6]);
    assertNotEquals(-1, Game.hero.equipSlots[1]);
    press(FIRE);
    backToMap();
  }

  /** Whether white text (smoothed, so near-white) shows in the 物品 name line (layout 66560 rect 2). */
  private static boolean nameShown() throws Exception
  {
    // r[1] and r[2] are the rect's left and top, r[3] and r[4] its width and height, on a
    // 320-pixel-wide screen.
    int[] r = AlchemyPanel.createRects(66560)[2], rgb = HeadlessHost.snapshot();
    // Pixel i is row i / r[3], column i % r[3] of the rect; the mask passes a pixel only if every
    // channel is at least 0xe0.
    for (int i = 0; i < r[3] * r[4]; i++)
      if ((rgb[(r[2] + i / r[3]) * 320 + r[1] + i % r[3]] & 0xe0e0e0) == 0xe0e0e0) return true;
    return false;
  }

  private static int offset()
  {
    return (Integer) HeadlessHost.get(AlchemyPanel.class, "scrollOffset");
  }

  @Test
  public void theItemNameShowsSoonAfterAMoveAndAgainAfterItHasScrolledThrough() throws Exception
  {
    press(SOFT_RIGHT);
    openTab(2, 103);
    press(RIGHT);
    assertTrue(nameShown());
    // once past the top the name starts over below the box, and is soon back in it
    assertTrue(HeadlessHost.waitFor(() -> offset() < 0, 5000));
    assertTrue(HeadlessHost.waitFor(() -> offset() > 0, 5000));
    // While it scrolls the name is only at times inside the rect, so several snapshots are tried.
    boolean shown = false;
    for (int i = 0; i < 10 && !shown; i++)
      shown = nameShown();
    assertTrue(shown);
    backToMap();
  }

  @Test
  public void equipmentIsTakenOffAndPutOn() throws Exception
  {
    Hero.addActive(Item.create(0, 2));
    Hero h = Game.hero;
    // Item.create(0, 2) is the iron sword; attack and the worn sword are kept to check they come
    // back.
    int attack = h.stats[5], sword = h.equipSlots[0];
    press(SOFT_RIGHT);
    openTab(1, 104);
    // no armour in the bag
    press(DOWN, FIRE);
    assertTrue(dialog());
    press(FIRE, UP, FIRE);
    // the worn sword heads the list: off, then the iron sword needs level 5, then on again
    press(FIRE);
    assertEquals(-1, h.equipSlots[0]);
    // The worn sword gives 5 attack.
    assertEquals(attack - 5, h.stats[5]);
    press(FIRE, RIGHT, FIRE);
    assertTrue(dialog());
    // The level-5 sword is refused and the slot stays empty.
    assertEquals(-1, h.equipSlots[0]);
    press(FIRE, LEFT, FIRE);
    assertEquals(sword, h.equipSlots[0]);
    assertEquals(attack, h.stats[5]);
    press(FIRE);
    backToMap();
  }

  @Test
  public void theOnlyCoatOnTheLeaderLeavesTheNextHeroNone() throws Exception
  {
    Hero.addActive(Item.create(0, 1));
    press(SOFT_RIGHT);
    openTab(1, 104);
    press(DOWN, FIRE, FIRE, FIRE);
    assertNotEquals(-1, Game.hero.equipSlots[1]);
    // Key 0 moves to the next hero, and with the only coat on the leader a dialog is shown.
    press(48, FIRE);
    assertTrue(dialog());
    press(FIRE);
    backToMap();
  }

  @Test
  public void theEquipmentGridCursorStopsAtItsLastCell() throws Exception
  {
    // 25 coats make a grid of 30 cells, 4 a row, 16 in view
    for (int i = 0; i < 25; i++)
      Hero.addActive(Item.create(0, 1));
    press(SOFT_RIGHT);
    openTab(1, 104);
    press(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT);
    // 7 DOWN presses reach row 7 at cell 28; the first RIGHT gives 29, the last cell, and the
    // second leaves it there.
    assertEquals(29, ((int[]) HeadlessHost.get(AlchemyPanel.class, "barValues"))[0]);
    press(BACK);
    backToMap();
  }

  @Test
  public void skillsShowEachHerosSkills() throws Exception
  {
    // a second skill for the leader, and the cursor on it before the next hero is shown
    Game.heroes[0].slots[1] = Game.heroes[1].slots[4];
    press(SOFT_RIGHT);
    openTab(3, 105);
    assertEquals("火球", Game.heroes[0].slots[0].getName());
    // The slot lists hold slot indices as strings.
    assertEquals(Arrays.asList("0", "1"), AlchemyPanel.heroSlotLists[0]);
    press(RIGHT);
    int[] first = HeadlessHost.snapshot();
    press(48);
    assertEquals(1, AlchemyPanel.equipState[0]);
    // After the switch the cursor is back on 0; the leader's cursor on his second skill does not
    // carry over.
    assertEquals(0, AlchemyPanel.heroSelector[0]);
    assertEquals("治疗", Game.heroes[1].slots[4].getName());
    assertEquals(Arrays.asList("4"), AlchemyPanel.heroSlotLists[1]);
    assertFalse(Arrays.equals(first, HeadlessHost.snapshot()));
    backToMap();
  }

  @Test
  public void refiningCombinesTwoMaterials() throws Exception
  {
    // Both materials start with a stock of 2.
    assertEquals(2, Hero.useCounts[3]);
    assertEquals(2, Hero.useCounts[7]);
    press(SOFT_RIGHT);
    openTab(4, 88);
    // material 3 into the first slot, material 7 (the list's second entry) into the second
    press(FIRE, FIRE, DOWN, FIRE, DOWN, FIRE);
    assertArrayEquals(new int[] { 3, 7 }, (int[]) HeadlessHost.get(AlchemyPanel.class, "ints"));
    // Placing a material takes it from the stock at once; refining below does not take it a second
    // time.
    assertEquals(1, Hero.useCounts[3]);
    // 40 gold is needed
    Game.heroes[0].setScore(30);
    press(RIGHT, FIRE);
    // canTrade is set although gold is short; the refusal shows only on the screen, with no dialog
    // and no gold taken.
    assertTrue((Boolean) HeadlessHost.get(AlchemyPanel.class, "canTrade"));
    int[] refused = HeadlessHost.snapshot();
    press(FIRE);
    assertFalse(Arrays.equals(refused, HeadlessHost.snapshot()));
    assertFalse(dialog());
    assertEquals(30, Game.heroes[0].getScore());
    Game.heroes[0].setScore(200);
    press(RIGHT, FIRE);
    // Refining finishes over time, hence the wait for product 20.
    assertTrue(HeadlessHost.waitFor(() -> Hero.useCounts[20] == 1, 5000));
    // 200 - 40 = 160.
    assertEquals(160, Game.heroes[0].getScore());
    assertEquals(1, Hero.useCounts[3]);
    assertEquals(1, Hero.useCounts[7]);
    press(FIRE, FIRE);
    backToMap();
  }

  @Test
  public void questsAndRecipeBooksListTheirEntries() throws Exception
  {
    Game.questTexts = new String[] { "寻找药草", "#1.去村外找药草#100.药草已找到", "击败山贼", "#1.击败山贼" };
    Game.questHidden = new byte[2];
    // Quest 0's progress 100 reaches its "#100" entry, so it is finished and listed last.
    Game.questProgress = new short[] { 100, 1 };
    Hero.recordSeen(0);
    Hero.recordSeen(1);
    AlchemyPanel.unlockRecipe(0);
    // Two unlocked recipes make the two entries in spellNames.
    AlchemyPanel.unlockRecipe(10);
    press(SOFT_RIGHT);
    openTab(5, 106);
    // a finished quest goes last
    assertArrayEquals(new String[] { "击败山贼", "寻找药草" }, AlchemyPanel.questTitles);
    assertEquals("完成", AlchemyPanel.itemNames[1][2]);
    press(BACK);
    openTab(6, 110);
    assertEquals(2, ((String[]) HeadlessHost.get(AlchemyPanel.class, "spellNames")).length);
    int[] list = HeadlessHost.snapshot();
    press(DOWN);
    // keyMap[0] is the recipe list's cursor.
    assertEquals(1, AlchemyPanel.keyMap[0]);
    press(FIRE);
    assertTrue(AlchemyPanel.recipeDetailOpen);
    assertFalse(Arrays.equals(list, HeadlessHost.snapshot()));
    press(BACK);
    assertFalse(AlchemyPanel.recipeDetailOpen);
    assertEquals(110, HeadlessHost.screen());
    backToMap();
  }

  @Test
  public void theSystemMenuContinuesShowsHelpAndGoesBackToTheTitle() throws Exception
  {
    // The left soft key opens the system menu, screen 108.
    press(SOFT_LEFT);
    assertEquals(108, HeadlessHost.screen());
    assertNotEquals(Player.STARTED, music());
    // help stays until back
    press(DOWN, DOWN, FIRE, FIRE);
    // dirty stays true while help is shown.
    assertTrue((Boolean) HeadlessHost.get(AlchemyPanel.class, "dirty"));
    press(BACK);
    assertFalse((Boolean) HeadlessHost.get(AlchemyPanel.class, "dirty"));
    // The first entry continues: state 4 and the music again.
    press(UP, UP, FIRE);
    assertEquals(4, state());
    assertEquals(Player.STARTED, music());
    // back to the title asks first
    press(SOFT_LEFT, UP, FIRE, BACK);
    assertEquals(108, HeadlessHost.screen());
    // Confirming twice leaves for the title: state 2, screen 0.
    press(FIRE, FIRE);
    assertEquals(2, state());
    assertEquals(0, HeadlessHost.screen());
  }

  @Test
  public void theShopSellsWithTheQuantityDialog() throws Exception
  {
    // Key # (35) opens the shop, screen 107; returnState 4 sends it back to the map on leaving.
    press(35);
    assertEquals(107, HeadlessHost.screen());
    assertEquals(6, state());
    assertEquals(4, Game.returnState);
    // two coats for 20 each
    press(FIRE, UP, UP, FIRE);
    // Gold starts at 200: 200 - 2 × 20 = 160.
    assertEquals(160, Game.heroes[0].getScore());
    assertEquals(2, count(Hero.activeSkills, "布衣"));
    // the iron sword costs 300
    press(RIGHT, FIRE, UP, FIRE);
    assertTrue((Boolean) HeadlessHost.get(AlchemyPanel.class, "confirmingPurchase"));
    press(FIRE, BACK);
    // 300 is more than the 160 held, so the purchase is refused and nothing changes.
    assertEquals(160, Game.heroes[0].getScore());
    assertEquals(0, count(Hero.activeSkills, "铁剑"));
    press(RIGHT, FIRE, UP, FIRE);
    assertEquals(150, Game.heroes[0].getScore());
    // One herb for 10 gold: 160 - 10 = 150, and the bag's 3 herbs become 4.
    assertEquals(4, count(Hero.inventory, "药草"));
    press(BACK);
    assertEquals(4, state());
    assertEquals(-1, HeadlessHost.screen());
  }
}
