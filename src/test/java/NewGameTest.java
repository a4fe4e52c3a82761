import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** A new game's jobs: scene 0 of scene.bin, the hero's walk, the party and the scene's actors. */
public class NewGameTest extends InGameTest
{
  private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** Holds a key until `done` holds or `millis` pass, then lets it go. */
  private static void walk(int key, BooleanSupplier done, int millis) throws Exception
  {
    // keyPressed directly, not HeadlessHost.press, so the key stays held until keyReleased.
    CMIDlet.gameCanvas.keyPressed(key);
    HeadlessHost.waitFor(done, millis);
    CMIDlet.gameCanvas.keyReleased(key);
    // Lets the release take effect before the caller checks position or frame.
    Thread.sleep(150);
  }

  private static int pixel(int x, int y) throws Exception
  {
    // The snapshot is the 320-pixel-wide screen: a map point less the camera gives its pixel, and
    // the mask drops alpha.
    return HeadlessHost.snapshot()[(y - Game.cameraY) * 320 + x - Game.cameraX] & 0xffffff;
  }

  @Test
  public void newGameShowsTheFirstSceneWithTheHeroOnTheMap() throws Exception
  {
    assertEquals(0, Game.sceneIndex);
    assertEquals(3, Game.partySize);
    // The hero starts at (80, 160).
    assertEquals(80, Game.hero.attributes[8]);
    assertEquals(160, Game.hero.attributes[9]);
    // the hero is blue, the wall brown, the floor grey-green
    assertEquals(0x3060ff, pixel(80, 150));
    assertEquals(0x503020, pixel(4, 140));
    assertEquals(0x607050, pixel(150, 60));
    // Actors 3 to 9 belong to these classes in this order; 8 is the battle the chaser readies.
    Class<?>[] classes = { Stationary.class, PatrolEnemy.class, Follower.class, ChaseEnemy.class, BattleState.class, BattleScene.class, ItemState.class };
    for (int i = 0; i < classes.length; i++)
      assertEquals(classes[i], Game.getActor(3 + i).getClass());
  }

  @Test
  public void keysWalkTheHeroInFourDirectionsWithWalkFrames() throws Exception
  {
    Hero h = Game.hero;
    // key, dx, dy, walking action, standing action: right arrow, 8, 4, up arrow
    int[][] steps = { { RIGHT, 1, 0, 3, 0 }, { 56, 0, 1, 5, 2 }, { 52, -1, 0, 3, 0 }, { UP, 0, -1, 4, 1 } };
    for (int[] s : steps) {
      int x = h.attributes[8], y = h.attributes[9];
      CMIDlet.gameCanvas.keyPressed(s[0]);
      Thread.sleep(300);
      // attributes[7] is the action: the walking one while the key is held, the standing one after
      // release.
      assertEquals(s[3], h.attributes[7]);
      CMIDlet.gameCanvas.keyReleased(s[0]);
      Thread.sleep(150);
      assertEquals(s[1], Integer.signum(h.attributes[8] - x));
      assertEquals(s[2], Integer.signum(h.attributes[9] - y));
      assertEquals(s[4], h.attributes[7]);
    }
  }

  @Test
  public void wallsAndSolidActorsStopTheHero() throws Exception
  {
    Hero h = Game.hero;
    // the villager stands in the cell of (80, 96), the wall fills the cells x < 16
    walk(UP, () -> false, 1500);
    // The hero stops one 16-pixel cell below the villager at y 96: 96 + 16 = 112.
    assertEquals(112, h.attributes[9]);
    walk(LEFT, () -> false, 1500);
    // The hero stops at x 20, 4 past the wall's edge at 16.
    assertEquals(20, h.attributes[8]);
  }

  @Test
  public void theCameraFollowsTheHeroInsideTheMapEdges() throws Exception
  {
    Hero h = Game.hero;
    assertEquals(0, Game.cameraX);
    assertEquals(40, Game.cameraY);
    walk(RIGHT, () -> h.attributes[8] > 250, 10000);
    // The camera keeps the hero in the middle of the 320-pixel screen: x - 160.
    assertEquals(h.attributes[8] - 160, Game.cameraX);
    walk(RIGHT, () -> h.attributes[8] > 340, 10000);
    // At the map's right edge the camera stops at 480 - 320 = 160.
    assertEquals(480 - 320, Game.cameraX);
  }

  @Test
  public void partyMembersTrailTheLeader() throws Exception
  {
    Hero h = Game.hero;
    walk(RIGHT, () -> h.attributes[8] >= 200, 10000);
    // each keeps to where the one before him was five steps ago
    assertEquals(h.attributes[8] - 30, Game.heroes[1].attributes[8]);
    assertEquals(h.attributes[8] - 60, Game.heroes[2].attributes[8]);
    // Only x changed on this walk, so y stays at the start's 160.
    assertEquals(160, Game.heroes[2].attributes[9]);
  }

  @Test
  public void theVillagerStandsInHisPlace() throws Exception
  {
    short[] v = Game.getActor(3).attributes;
    // A second's wait to show the villager keeps his place.
    Thread.sleep(1000);
    assertEquals(80, v[8]);
    assertEquals(96, v[9]);
    assertEquals(0x30c040, pixel(80, 86));
  }

  @Test
  public void theWandererWandersOnItsOwn() throws Exception
  {
    short[] w = Game.getActor(4).attributes;
    // The wanderer starts at (240, 200); the long wait allows for its pauses.
    assertTrue(HeadlessHost.waitFor(() -> w[8] != 240 || w[9] != 200, 20000));
  }

  @Test
  public void theCritterFleesFromTheHero() throws Exception
  {
    Actor critter = Game.getActor(5);
    walk(DOWN, () -> critter.attributes[3] == 1, 5000);
    assertEquals(0, critter.attributes[15]);
    assertTrue(HeadlessHost.waitFor(() -> !critter.hasFlags(16), 5000));
  }

  @Test
  public void theChaserRunsAtTheHeroUntilItTouchesHim() throws Exception
  {
    Hero h = Game.hero;
    Actor chaser = Game.getActor(6);
    // Cleared so the check below sees only the battle this touch readies.
    BattleScene.currentScene = null;
    walk(RIGHT, () -> h.attributes[8] >= 236, 10000);
    walk(UP, () -> chaser.attributes[3] == 13, 10000);
    assertEquals(13, chaser.attributes[3]);
    // The chaser's turns are random: the hero meets it half way. The touch readies battle 8.
    for (int i = 0; i < 60 && BattleScene.currentScene == null; i++) {
      int dx = chaser.attributes[8] - h.attributes[8], dy = chaser.attributes[9] - h.attributes[9];
      // Steps the hero toward the chaser along the larger of the two gaps.
      HeadlessHost.press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
    }
    assertSame(Game.getActor(8), BattleScene.currentScene);
  }

  @Test
  public void theZoneTakesTheCameraRunsItsEventAndHandsTheLeaderBack() throws Exception
  {
    Actor zone = Game.getActor(7);
    Hero h = Game.hero;
    walk(DOWN, () -> Game.activeActor == zone, 10000);
    // its event's line waits while the camera is on the zone's point (400, 280), inside the map
    assertEquals(8, HeadlessHost.get(Game.class, "state"));
    // 400 - 160 = 240 would pass the map's right edge, so the camera stops at 160.
    assertEquals(160, Game.cameraX);
    assertEquals(80, Game.cameraY);
    assertTrue(h.isHidden());
    // fire ends the line; the leader walks back out of the box and takes the keys again
    HeadlessHost.press(-5);
    assertTrue(HeadlessHost.waitFor(() -> Game.activeActor == h, 5000));
    assertFalse(h.isHidden() || h.hasFlags(256));
    // The leader is handed back at y 240.
    assertEquals(240, h.attributes[9]);
    walk(UP, () -> h.attributes[9] < 230, 2000);
    assertTrue(h.attributes[9] < 230);
  }

  @Test
  public void zeroLiftsTheLeaderOverWallsAndZeroAgainGathersTheParty() throws Exception
  {
    Hero h = Game.hero;
    walk(RIGHT, () -> h.attributes[8] >= 200, 10000);
    HeadlessHost.press(48);
    assertTrue(HeadlessHost.waitFor(() -> h.attributes[3] == 13, 1000));
    assertTrue(Game.heroes[1].isHidden() && Game.heroes[2].isHidden());
    // the wall of the cells x < 16 stops him no longer
    walk(LEFT, () -> h.attributes[8] < 16, 10000);
    assertTrue(h.attributes[8] < 16);
    // he cannot come down onto the wall
    HeadlessHost.press(48);
    // Time for the refused press to show: he stays lifted at 13.
    Thread.sleep(200);
    assertEquals(13, h.attributes[3]);
    walk(RIGHT, () -> h.attributes[8] >= 60, 3000);
    HeadlessHost.press(48);
    assertTrue(HeadlessHost.waitFor(() -> h.attributes[3] == 0, 1000));
    for (int i = 1; i < 3; i++) {
      assertFalse(Game.heroes[i].isHidden());
      // Gathering puts both followers on the leader's point.
      assertEquals(h.attributes[8], Game.heroes[i].attributes[8]);
      assertEquals(h.attributes[9], Game.heroes[i].attributes[9]);
    }
    walk(DOWN, () -> h.attributes[9] >= 220, 5000);
    // From there they trail again, 30 pixels apart.
    assertEquals(h.attributes[9] - 30, Game.heroes[1].attributes[9]);
  }

  @Test
  public void cellsOffTheMapBlockAndFlagsPastTheGroupsAreFloor() throws Exception
  {
    // (500, 40) lies past the right edge, not in the floor cell (1, 3)
    assertTrue(Game.tileLayer.isBlocked(500, 40));
    // -125 names no occupancy group: the map still draws, and the hero walks over it and back
    Hero h = Game.hero;
    Game.tileLayer.setLayerAt((byte) 2, 112, 160, (byte) -125);
    // Drawing the map with the unknown value.
    HeadlessHost.snapshot();
    walk(RIGHT, () -> h.attributes[8] >= 116, 3000);
    walk(LEFT, () -> h.attributes[8] < 100, 3000);
    assertTrue(h.attributes[8] < 100);
  }
}
