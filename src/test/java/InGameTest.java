import org.junit.After;
import org.junit.Before;

/** Each test starts a new game from the title and quits after it, so the next starts at the title. */
public abstract class InGameTest
{
  @Before
  public void newGame() throws Exception
  {
    // Runs before every subclass test, so each one begins on the map of a fresh game.
    HeadlessHost.newGame();
  }

  @After
  public void quit() throws Exception
  {
    HeadlessHost.quit();
  }
}
