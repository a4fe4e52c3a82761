/*
 * Checks which of SoundPlayer's players is started as play moves from the title to a scene and
 * into a battle. Each test goes through restartWithSound, a full stop and start of CMIDlet, so the
 * sound setting in force is the one read back at startup. The asserts treat track 8 as the
 * title's, 0 as scene 0's and 9 as the battle's.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music, read from SoundPlayer's players as the game drives them. */
public class SoundTest
{
  private static Player player(int track) throws Exception
  {
    Field field = SoundPlayer.class.getDeclaredField("players");
    field.setAccessible(true);
    // The array is private, so it is read by reflection.
    return ((Player[]) field.get(null))[track];
  }

  private static void restartWithSound(boolean on) throws Exception
  {
    HeadlessHost.startGame();
    Game.soundOn = on;
    // Quitting writes the setting; the next start reads it back.
    CMIDlet.instance.destroyApp(true);
    CMIDlet.instance.notifyDestroyed();
    HeadlessHost.startGame();
  }

  @Test
  public void theTitleStartsItsTrack() throws Exception
  {
    restartWithSound(true);
    assertEquals(Player.STARTED, player(8).getState());
  }

  @Test
  public void withSoundOffNothingPlays() throws Exception
  {
    restartWithSound(false);
    assertFalse(Game.soundOn);
    assertNotEquals(Player.STARTED, player(8).getState());
    restartWithSound(true);
    assertEquals(Player.STARTED, player(8).getState());
  }

  @Test
  public void aSceneStartsItsOwnTrack() throws Exception
  {
    restartWithSound(true);
    Player title = player(8);
    HeadlessHost.newGame();
    assertEquals(0, Game.currentMusic);
    assertEquals(Player.STARTED, player(0).getState());
    assertNotEquals(Player.STARTED, title.getState());
    // Quits through the flag and waits with no time limit until the canvas is gone.
    Game.exitRequested = true;
    while (CMIDlet.gameCanvas != null)
      Thread.sleep(20);
  }

  @Test
  public void aBattlePlaysTrack9AndTheScenesTrackResumesAfterIt() throws Exception
  {
    restartWithSound(true);
    HeadlessHost.newGame();
    // the chaser touches the hero; its enemies fall at once, so the battle is won
    Actor chaser = Game.getActor(6);
    // Places the hero 12 pixels below the chaser so that they touch and a battle begins.
    Game.hero.setPosition(chaser.attributes[8], (short) (chaser.attributes[9] + 12));
    assertTrue(HeadlessHost.waitFor(() -> BattleScene.enemies != null, 5000));
    for (Actor e : BattleScene.enemies)
      e.addFlags(256);
    assertEquals(9, Game.currentMusic);
    assertEquals(Player.STARTED, player(9).getState());
    assertNotEquals(Player.STARTED, player(0).getState());
    // fire turns the pages of the rewards
    for (int i = 0; i < 10 && Game.currentMusic == 9; i++)
      HeadlessHost.press(-5);
    // Once the reward pages are past, the scene's track 0 plays again and track 9 has stopped.
    assertEquals(0, Game.currentMusic);
    assertEquals(Player.STARTED, player(0).getState());
    assertNotEquals(Player.STARTED, player(9).getState());
    HeadlessHost.quit();
  }
}
