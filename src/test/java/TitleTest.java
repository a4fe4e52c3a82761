/*
 * Drives the title menu through HeadlessHost key presses and reads its state from
 * AlchemyPanel.menuFlags[0] (the selected entry), HeadlessHost.screen() and screen snapshots.
 * Every test starts on entry 0 of the six-entry wrapping menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The title screen's jobs, through CMIDlet and Game as the MIDlet starts them. */
public class TitleTest
{
  /**
   * These are the raw key codes that HeadlessHost.press sends to the canvas.
   */
  private static final int LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

  @Before
  public void toTitle() throws Exception
  {
    HeadlessHost.startGame();
    // Because the menu wraps, five LEFT presses at most bring any entry back to 0.
    for (int i = 0; i < 6 && AlchemyPanel.menuFlags[0] != 0; i++)
      HeadlessHost.press(LEFT);
  }

  private void choose(int entry) throws Exception
  {
    for (int i = 0; i < entry; i++)
      HeadlessHost.press(RIGHT);
    // This relies on toTitle having left the cursor on entry 0.
    assertEquals(entry, AlchemyPanel.menuFlags[0]);
    HeadlessHost.press(FIRE);
  }

  @Test
  public void arrowsStepThroughTheSixEntriesAndTheChosenOneIsShown() throws Exception
  {
    assertEquals(0, HeadlessHost.screen());
    int[] first = HeadlessHost.snapshot();
    HeadlessHost.press(RIGHT);
    assertEquals(1, AlchemyPanel.menuFlags[0]);
    assertFalse(Arrays.equals(first, HeadlessHost.snapshot()));
    HeadlessHost.press(LEFT);
    HeadlessHost.press(LEFT);
    // LEFT from 1 goes to 0, then wraps to 5.
    assertEquals(5, AlchemyPanel.menuFlags[0]);
    HeadlessHost.press(RIGHT);
    assertEquals(0, AlchemyPanel.menuFlags[0]);
  }

  private void opensAndBackReturns(int entry, int screen) throws Exception
  {
    choose(entry);
    assertEquals(screen, HeadlessHost.screen());
    HeadlessHost.press(BACK);
    assertEquals(0, HeadlessHost.screen());
  }

  @Test
  public void helpOpensAndBackReturns() throws Exception
  {
    opensAndBackReturns(3, 1);
  }

  @Test
  public void aboutOpensAndBackReturns() throws Exception
  {
    opensAndBackReturns(4, 3);
  }

  @Test
  public void moreGamesShowsThePageAndBackReturns() throws Exception
  {
    int[] title = HeadlessHost.snapshot();
    choose(2);
    assertFalse(Arrays.equals(title, HeadlessHost.snapshot()));
    HeadlessHost.press(BACK);
    // After BACK the title must take arrows again and keep entry 2, so RIGHT gives 3.
    HeadlessHost.press(RIGHT);
    assertEquals(3, AlchemyPanel.menuFlags[0]);
  }

  @Test
  public void exitAsksFirstAndConfirmEndsTheProgram() throws Exception
  {
    choose(5);
    // BACK on the confirmation must leave the game running. FIRE then reopens it, and only the
    // second FIRE confirms.
    HeadlessHost.press(BACK);
    assertNotNull(CMIDlet.gameCanvas);
    assertFalse(Game.exitRequested);
    HeadlessHost.press(FIRE);
    assertFalse(Game.exitRequested);
    HeadlessHost.press(FIRE);
    // The checks wait 200 ms, so the exit need not finish within the key press.
    Thread.sleep(200);
    assertTrue(Game.exitRequested);
    assertNull(CMIDlet.gameCanvas);
  }
}
