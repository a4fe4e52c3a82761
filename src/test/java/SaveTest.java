/*
 * Drives the emulator through HeadlessHost to test the record store. Before and after each test,
 * any running MIDlet is quit and RMS_GAME_DREAM is deleted, so no save carries over. A test writes
 * records with Game.saveRecord, clears the statics a load has to refill, restarts CMIDlet, picks a
 * title entry, then checks public statics and private fields read by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving, continuing and the settings record, through the title, the system menu and restarts. */
public class SaveTest
{
  /**
   * BACK shares -7 with the right soft key.
   */
  private static final int RIGHT = -4, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

  /**
   * Running at both ends means every test starts with no MIDlet and no record store, whatever the
   * previous test left.
   */
  @Before
  @After
  public void quitAndDeleteTheSave() throws Exception
  {
    quit();
    try {
      // deleteRecordStore throws when the store does not exist, as after a test that never saved;
      // the empty catch lets cleanup go on.
      RecordStore.deleteRecordStore("RMS_GAME_DREAM");
    } catch (Exception e) {
    }
  }

  /** Quits as the exit entries do: destroyApp writes the settings. */
  private static void quit() throws Exception
  {
    // A null canvas means no MIDlet is running, so there is nothing to quit.
    if (CMIDlet.gameCanvas != null) HeadlessHost.quit();
  }

  private static String dialog() throws Exception
  {
    // Read by reflection because the field is private.
    Field field = AlchemyPanel.class.getDeclaredField("dialogMessage");
    field.setAccessible(true);
    return (String) field.get(null);
  }

  /** From a fresh start, picks title entry 0 新游戏 or 1 继续游戏. */
  private static void choose(int entry) throws Exception
  {
    // startGame only starts CMIDlet when no canvas exists, so after a quit this begins at the
    // title.
    HeadlessHost.startGame();
    // menuFlags[0] holds the title cursor; the loop stops once it equals entry, pressing at most
    // six times.
    for (int i = 0; i < 6 && AlchemyPanel.menuFlags[0] != entry; i++)
      HeadlessHost.press(RIGHT);
    HeadlessHost.press(FIRE);
  }

  private static boolean heroWalks() throws Exception
  {
    // Polls every 20 ms for up to 3000 ms until a hero exists and is the active actor, then allows
    // 100 ms more before the final check.
    for (int t = 0; t < 3000 && (Game.hero == null || Game.activeActor != Game.hero); t += 20)
      Thread.sleep(20);
    Thread.sleep(100);
    return Game.hero != null && Game.activeActor == Game.hero;
  }

  private static void save()
  {
    // Both slots are written, and each call has to report success.
    assertTrue(Game.saveRecord("RMS_GAME_DREAM", 1));
    assertTrue(Game.saveRecord("RMS_GAME_DREAM", 2));
  }

  @Test
  public void continueRestoresTheSavedGame() throws Exception
  {
    HeadlessHost.newGame();
    Hero h = Game.hero;
    // Position, stats, score, a new item, an unequipped weapon, a seen id and quest progress all
    // differ from a new game, so the checks after continuing can tell a load from a fresh start.
    h.setPosition((short) 200, (short) 160);
    h.stats[16] = 7;
    h.stats[1] = 33;
    h.setScore(1234);
    Hero.addToInventory(Item.create(1, 0));
    int weapon = h.equipSlots[0];
    h.unequipSkill(weapon);
    Hero.recordSeen(1);
    Game.questProgress = new short[] { 0, 40 };
    Game.questHidden = new byte[2];
    save();
    // Cloned so the comparison uses the values as saved, not the old hero's array.
    short[] stats = h.stats.clone();
    int bag = Hero.totalStock();
    quit();
    // what the record must bring back
    Hero.inventory.clear();
    Hero.activeSkills.clear();
    Hero.seenIds.removeAllElements();
    Game.questProgress = null;
    Game.hero = null;
    choose(1);
    assertTrue(heroWalks());
    // A different Hero object shows the hero was rebuilt from the record.
    assertNotSame(h, Game.hero);
    assertEquals(0, Game.sceneIndex);
    assertEquals(200, Game.hero.attributes[8]);
    assertEquals(160, Game.hero.attributes[9]);
    assertArrayEquals(stats, Game.hero.stats);
    assertEquals(1234, Game.hero.getScore());
    assertEquals(bag, Hero.totalStock());
    assertEquals(-1, Game.hero.equipSlots[0]);
    // The removed weapon is still owned: activeSkills holds it under its index as a string key.
    assertNotNull(Hero.activeSkills.get(String.valueOf(weapon)));
    assertEquals("1", Hero.seenIds.elementAt(0));
    assertEquals(40, Game.questProgress[1]);
  }

  @Test
  public void continueWithoutASaveSaysThereIsNone() throws Exception
  {
    choose(1);
    assertTrue(AlchemyPanel.saveMissing);
    assertEquals("没有有效的存档", dialog());
    HeadlessHost.press(BACK);
    assertFalse(AlchemyPanel.saveMissing);
    assertEquals(0, HeadlessHost.screen());
  }

  @Test
  public void aDamagedSaveIsReportedInvalidAndNotLoaded() throws Exception
  {
    HeadlessHost.newGame();
    save();
    quit();
    RecordStore rs = RecordStore.openRecordStore("RMS_GAME_DREAM", false);
    byte[] data = rs.getRecord(1);
    // Keeps only the first half of the bytes, for example 100 become 50, so the record cannot be
    // read whole.
    rs.setRecord(1, data, 0, data.length / 2);
    rs.closeRecordStore();
    assertTrue(Game.getSaveFlags()[1]);
    assertTrue(Game.saveInvalid);
    Game.hero = null;
    choose(1);
    assertEquals("没有有效的存档", dialog());
    // Still null after choosing to continue, so nothing from the damaged record was loaded.
    assertNull(Game.hero);
    HeadlessHost.press(BACK);
  }

  @Test
  public void newGameOverASaveAsksFirstAndStartsAFreshGame() throws Exception
  {
    HeadlessHost.newGame();
    Game.hero.setPosition((short) 200, (short) 160);
    save();
    quit();
    choose(0);
    assertTrue(AlchemyPanel.dialogShown);
    assertEquals("是否删除存档", dialog());
    // BACK cancels the question and leaves the save; FIRE on the entry asks again and the second
    // FIRE confirms.
    HeadlessHost.press(BACK);
    assertFalse(AlchemyPanel.dialogShown);
    assertTrue(Game.getSaveFlags()[1]);
    Game.hero = null;
    HeadlessHost.press(FIRE);
    assertTrue(AlchemyPanel.dialogShown);
    HeadlessHost.press(FIRE);
    assertTrue(heroWalks());
    // 80 is a new game's start x, not the saved 200, and the save's flag is now clear.
    assertEquals(80, Game.hero.attributes[8]);
    assertFalse(Game.getSaveFlags()[1]);
  }

  @Test
  public void theSoundSettingWrittenOnExitIsReadAtTheNextStart() throws Exception
  {
    HeadlessHost.startGame();
    // Only the static changes; the quit writes it. Before each restart the statics are set to the
    // opposite value, so a passing check can only come from the stored setting.
    Game.soundOn = false;
    quit();
    Game.soundOn = SoundPlayer.enabled = true;
    HeadlessHost.startGame();
    assertFalse(Game.soundOn);
    assertFalse(SoundPlayer.enabled);
    Game.soundOn = true;
    quit();
    Game.soundOn = false;
    HeadlessHost.startGame();
    assertTrue(Game.soundOn);
  }

  @Test
  public void saveInTheSystemMenuSaysSaved() throws Exception
  {
    HeadlessHost.newGame();
    HeadlessHost.press(SOFT_LEFT);
    assertEquals(108, HeadlessHost.screen());
    // One step down from the first system menu entry is the entry that saves.
    HeadlessHost.press(DOWN);
    HeadlessHost.press(FIRE);
    assertEquals("保存成功", dialog());
    assertTrue(Game.getSaveFlags()[1]);
    assertFalse(Game.saveInvalid);
    // closes the dialog, then the menu
    HeadlessHost.press(FIRE);
    HeadlessHost.press(BACK);
    // -1 is what screen reports once the map is back.
    assertEquals(-1, HeadlessHost.screen());
  }
}
