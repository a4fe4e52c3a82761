/*
 * JUnit tests that drive scene 0's villager and bandit events through the headless host. Key
 * presses go to the canvas, and waits poll Game's fields, read by reflection, until a condition
 * holds. Snapshots of the 320-pixel-wide screen are then checked pixel by pixel. Movement is done
 * by holding a key until the leader reaches a given coordinate. Event progress is followed through
 * Game's step counter, which counts five shorts per step.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Events: the villager's (event 0) and the bandit's (event 1) in scene 0 of scene.bin. */
public class EventTest extends InGameTest
{
  /**
   * SOFT_RIGHT and BACK share key code -7; the two names only say what each press is for.
   */
  private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, BACK = -7;

  private static int get(String name)
  {
    // Number covers whichever boxed integer type the named field has.
    return ((Number) HeadlessHost.get(Game.class, name)).intValue();
  }

  private static boolean shop()
  {
    try {
      // The checked exception is rethrown unchecked so the method can serve as a BooleanSupplier
      // (EventTest::shop); screen 107 is the one the event's last step opens.
      return HeadlessHost.screen() == 107;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Holds a key until `done` holds, then lets it go. */
  private static void walk(int key, BooleanSupplier done) throws Exception
  {
    CMIDlet.gameCanvas.keyPressed(key);
    // The result of the wait is ignored: the key is released even on timeout, and the caller's
    // next asserts catch the miss.
    HeadlessHost.waitFor(done, 5000);
    CMIDlet.gameCanvas.keyReleased(key);
    Thread.sleep(150);
  }

  /** Walks the leader up to the villager, who stops him, and talks to him. */
  private static void talkToVillager() throws Exception
  {
    // The exact value 112 is where the villager stops the leader; state 8 is the state the event
    // runs in.
    walk(UP, () -> Game.hero.attributes[9] == 112);
    HeadlessHost.press(FIRE);
    assertEquals(8, get("state"));
  }

  /** Waits until the event reaches step `n` (5 shorts each). */
  private static void waitStep(int n) throws Exception
  {
    // Step n sits at n*5 shorts, so step 2 is 10 and step 3 is 15.
    assertTrue(HeadlessHost.waitFor(() -> get("step") == n * 5, 5000));
  }

  private static int count(int[] rgb, int x0, int y0, int x1, int y1, int color)
  {
    int n = 0;
    // Far edges are excluded and alpha is masked off; the row stride is the 320-pixel screen
    // width.
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++)
        if ((rgb[y * 320 + x] & 0xffffff) == color) n++;
    return n;
  }

  /** The rows of the dialogue box. */
  private static int[] box(int[] rgb)
  {
    // The end index is exclusive, so this copies rows 176..239.
    return Arrays.copyOfRange(rgb, 176 * 320, 240 * 320);
  }

  @Test
  public void talkingToTheVillagerRunsHisEventToTheEndAndBackToTheMap() throws Exception
  {
    talkToVillager();
    // Actor 3 is the villager.
    assertEquals(3, Game.activeActorId);
    assertEquals(0, Game.activeEntry);
    HeadlessHost.press(FIRE);
    waitStep(2);
    HeadlessHost.press(FIRE);
    // the last step opens the shop, which goes back to the event
    assertTrue(HeadlessHost.waitFor(EventTest::shop, 2000));
    // A return state of 8 makes leaving the shop resume the event.
    assertEquals(8, Game.returnState);
    HeadlessHost.press(BACK);
    // State 4 is the map, so the event has ended.
    assertEquals(4, get("state"));
    // the map goes on: the leader walks again
    int x = Game.hero.attributes[8];
    HeadlessHost.press(RIGHT);
    assertTrue(Game.hero.attributes[8] > x);
  }

  @Test
  public void theDialogueBoxShowsTheSpeakerAndEachLineUntilFire() throws Exception
  {
    talkToVillager();
    int[] first = HeadlessHost.snapshot();
    assertEquals(0x102040, first[236 * 320 + 5] & 0xffffff);
    // the speaker's name in yellow, the line in white
    assertTrue(count(first, 10, 176, 130, 196, 0xffff00) > 0);
    assertTrue(count(first, 10, 198, 310, 238, 0xffffff) > 0);
    // Half a second with no input must leave the step and the box unchanged: a line waits for
    // fire, not for a timer.
    Thread.sleep(500);
    assertEquals(0, get("step"));
    assertArrayEquals(box(first), box(HeadlessHost.snapshot()));
    HeadlessHost.press(FIRE);
    // no box while the scout runs, then the second line
    assertNotEquals(0x102040, HeadlessHost.snapshot()[236 * 320 + 5] & 0xffffff);
    waitStep(2);
    int[] second = HeadlessHost.snapshot();
    assertEquals(0x102040, second[236 * 320 + 5] & 0xffffff);
    assertFalse(Arrays.equals(box(first), box(second)));
  }

  @Test
  public void theScoutRunsAlongItsKeyframesAndHides() throws Exception
  {
    Actor scout = Game.getActor(10);
    assertFalse(scout.hasFlags(16));
    talkToVillager();
    CMIDlet.gameCanvas.keyPressed(FIRE);
    List<Integer> xs = new ArrayList<Integer>();
    // Samples every 10 ms for up to 3 s, keeping x only while flag 16 shows the scout. The loop
    // cannot end before a first sample, so a scout whose script has not started yet does not stop
    // it early.
    for (int t = 0; t < 3000 && (scout.scriptIndex != -1 || xs.isEmpty()); t += 10) {
      if (scout.hasFlags(16)) xs.add((int) scout.attributes[8]);
      Thread.sleep(10);
    }
    CMIDlet.gameCanvas.keyReleased(FIRE);
    assertEquals(-1, scout.scriptIndex);
    assertFalse(scout.hasFlags(16));
    assertEquals(144, scout.attributes[9]);
    // from (300, 144) to (150, 144), on the way in between
    assertEquals(300, (int) xs.get(0));
    assertEquals(150, (int) xs.get(xs.size() - 1));
    // A sample between the two ends shows the scout moves through positions rather than jumping.
    assertTrue(xs.stream().anyMatch(x -> x > 160 && x < 250));
    waitStep(2);
  }

  @Test
  public void theQuestShowsOverTheVillagerAndInTheQuestList() throws Exception
  {
    Actor villager = Game.getActor(3);
    assertEquals(Arrays.asList("0"), villager.messageIds);
    // the quest marker, without the talk marker
    villager.inRange = false;
    talkToVillager();
    HeadlessHost.press(FIRE);
    waitStep(2);
    HeadlessHost.press(FIRE);
    HeadlessHost.waitFor(EventTest::shop, 2000);
    HeadlessHost.press(BACK);
    assertEquals(1, Game.questProgress[0]);
    // World point (80, 96-55), minus the camera, gives the screen pixel where the marker is drawn.
    assertEquals(0xfff0a0, HeadlessHost.snapshot()[(96 - 55 - Game.cameraY) * 320 + 80 - Game.cameraX] & 0xffffff);
    // The menu opens on soft right; five downs and fire pick the quest list, screen 106.
    HeadlessHost.press(SOFT_RIGHT);
    for (int i = 0; i < 5; i++)
      HeadlessHost.press(DOWN);
    HeadlessHost.press(FIRE);
    assertEquals(106, HeadlessHost.screen());
    assertArrayEquals(new String[] { "赶走山贼" }, AlchemyPanel.questTitles);
    assertEquals(" 村长托你去村东赶走山贼", AlchemyPanel.itemNames[0][1]);
    HeadlessHost.press(BACK);
    HeadlessHost.press(BACK);
    // a quest done drops its marker
    Game.questProgress[0] = 100;
    assertNotEquals(0xfff0a0, HeadlessHost.snapshot()[(96 - 55 - Game.cameraY) * 320 + 80 - Game.cameraX] & 0xffffff);
    assertTrue(villager.messageIds.isEmpty());
  }

  @Test
  public void theBanditsBattleGoesOnWithHisEventAfterIt() throws Exception
  {
    Actor bandit = Game.getActor(11);
    // The two walks bring the leader to the bandit, at x 400 or more and then y 128.
    walk(RIGHT, () -> Game.hero.attributes[8] >= 400);
    walk(UP, () -> Game.hero.attributes[9] == 128);
    HeadlessHost.press(FIRE);
    assertEquals(1, Game.activeEntry);
    // his line and the leader's, then battle 12
    HeadlessHost.press(FIRE);
    HeadlessHost.press(FIRE);
    // State 7 is battle; battle state 2 is the one the turns run in.
    assertTrue(HeadlessHost.waitFor(() -> get("state") == 7 && (Byte) HeadlessHost.get(BattleScene.class, "state") == 2, 5000));
    assertSame(Game.getActor(12), BattleScene.currentScene);
    // With the enemy at 1 HP and nobody dodging, a single attack wins the battle.
    BattleScene.enemies[0].stats[1] = 1;
    for (Actor a : BattleScene.allActors)
      a.stats[10] = 0; // nobody dodges
    // A gauge of 299 brings the first hero's turn, and so his command menu (curSel 120), almost at
    // once.
    Game.heroes[0].stats[20] = 299;
    assertTrue(HeadlessHost.waitFor(() -> (Integer) HeadlessHost.get(AlchemyPanel.class, "curSel") == 120, 5000));
    Thread.sleep(100);
    HeadlessHost.press(FIRE);
    HeadlessHost.press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> (Byte) HeadlessHost.get(BattleScene.class, "state") == 7, 5000));
    // Up to five fires page through the result messages until the game leaves state 7.
    for (int i = 0; i < 5 && get("state") == 7; i++)
      HeadlessHost.press(FIRE);
    // won: the event goes on at his last line
    assertTrue(HeadlessHost.waitFor(() -> get("state") == 8, 3000));
    assertEquals(1, Game.variables[10]);
    // 15 is step 3, the bandit's last line.
    assertEquals(15, get("step"));
    HeadlessHost.press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> get("state") == 4, 5000));
    assertFalse(bandit.hasFlags(16));
    // Afterward the leader stands at (400, 112).
    assertEquals(400, Game.hero.attributes[8]);
    assertEquals(112, Game.hero.attributes[9]);
    assertEquals(100, Game.questProgress[0]);
    assertEquals(1, AlchemyPanel.bookUnlocked[0]);
    assertEquals(1, Game.variables[11]);
  }
}
