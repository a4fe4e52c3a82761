import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** The battle the chaser of scene 0 starts: the turns, the commands, the enemies, the end. */
public class BattleTest extends InGameTest
{
  /**
   * Key codes handed to the canvas; HeadlessHost.press holds each one for 150 ms so that a game
   * tick sees it.
   */
  private static final int DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;
  // Where the hero meets the chaser.
  private static int x, y;

  private static int state()
  {
    return (Integer) HeadlessHost.get(Game.class, "state");
  }

  private static int battleState()
  {
    return (Byte) HeadlessHost.get(BattleScene.class, "state");
  }

  private static void press(int... keys) throws Exception
  {
    for (int key : keys)
      HeadlessHost.press(key);
  }

  /**
   * Puts the hero where the chaser is: it sees him, runs at him and touches him. Waits for the turns
   * to begin, with nobody dodging or striking a critical hit.
   */
  private static void fight() throws Exception
  {
    Actor chaser = Game.getActor(6);
    x = chaser.attributes[8];
    y = chaser.attributes[9];
    Game.hero.setPosition((short) x, (short) y);
    // Game state 7 with battle state 2 is where the turns begin. Meeting the chaser and the
    // opening of the battle may take up to 10 s.
    assertTrue(HeadlessHost.waitFor(() -> state() == 7 && battleState() == 2, 10000));
    // With stats 9 and 10 at zero, no hit is dodged or critical, so the HP figures the tests check
    // do not vary.
    for (Actor a : BattleScene.allActors)
      a.stats[9] = a.stats[10] = 0;
  }

  private static int screen()
  {
    return (Integer) HeadlessHost.get(AlchemyPanel.class, "curSel");
  }

  /** Waits for the turn of hero `h`, whose command menu then opens. */
  private static Hero turn(int h) throws Exception
  {
    Hero hero = (Hero) BattleScene.heroes[h];
    // One short of the 300 that makes the bandit act at once in theEnemiesActByTheirAi, so this
    // hero's turn comes next.
    hero.stats[20] = 299;
    assertTrue(HeadlessHost.waitFor(() -> hero.showSpeech, 5000));
    // Gives the menu a moment to open. Screen 120 is the command menu, 121 the skill list and 122
    // the item list.
    Thread.sleep(100);
    assertEquals(120, screen());
    return hero;
  }

  @Test
  public void theChaserTouchesTheHeroAndTheBattleOpens() throws Exception
  {
    fight();
    assertEquals(3, BattleScene.heroes.length);
    assertEquals(2, BattleScene.enemies.length);
    // the heroes stand in a column on the right, the slime and the bandit on the left
    for (int i = 0; i < 3; i++) {
      assertSame(Game.heroes[i], BattleScene.heroes[i]);
      assertEquals(170, BattleScene.heroes[i].attributes[8]);
      assertEquals(40 + 30 * i, BattleScene.heroes[i].attributes[9]);
    }
    for (int i = 0; i < 2; i++) {
      assertEquals(FightEnemy.class, BattleScene.enemies[i].getClass());
      assertEquals(i, BattleScene.enemies[i].attributes[14]);
      assertEquals(80, BattleScene.enemies[i].attributes[8]);
      assertEquals(40 + 30 * i, BattleScene.enemies[i].attributes[9]);
    }
    int[] rgb = HeadlessHost.snapshot();
    // Pixels are indexed row-major as y * 320 + x, and the mask drops the alpha. (170, 90) falls
    // on a hero and (80, 60) on an enemy.
    assertEquals(0x3060ff, rgb[90 * 320 + 170] & 0xffffff);
    assertEquals(0xe03030, rgb[60 * 320 + 80] & 0xffffff);
  }

  @Test
  public void theGaugesFillAndTheMenuOpensForTheHeroWhoseTurnItIs() throws Exception
  {
    fight();
    Actor[] h = BattleScene.heroes;
    assertTrue(HeadlessHost.waitFor(() -> screen() == 120, 5000));
    // all are as fast: the first in the party comes first, the others wait nearly full
    assertTrue(h[0].showSpeech);
    assertSame(h[0], HeadlessHost.get(AlchemyPanel.class, "player"));
    assertEquals(0, h[0].stats[20]);
    assertEquals(290, h[1].stats[20]);
    assertTrue(BattleScene.enemies[0].stats[20] > 0);
    assertEquals(5, battleState());
  }

  @Test
  public void anAttackRunsAtTheChosenEnemyAndHitsIt() throws Exception
  {
    fight();
    Hero hero = turn(0);
    Actor slime = BattleScene.enemies[0], bandit = BattleScene.enemies[1];
    // attack; the cursor goes from the slime to the bandit, and fire sends the hero
    press(FIRE, DOWN);
    assertTrue(bandit.showSpeech);
    // The key is held while the hero runs. An x below 110 means he has left his column at 170.
    CMIDlet.gameCanvas.keyPressed(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> hero.attributes[8] < 110, 2000));
    CMIDlet.gameCanvas.keyReleased(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> bandit.stats[1] < bandit.stats[2], 2000));
    String[] text = (String[]) bandit.floatingTexts.elementAt(0);
    // The floating text shows the damage dealt, which is max HP (stats[2]) minus HP (stats[1]).
    assertEquals(String.valueOf(bandit.stats[2] - bandit.stats[1]), text[0]);
    assertEquals(slime.stats[2], slime.stats[1]);
    // back in his place
    assertTrue(HeadlessHost.waitFor(() -> hero.attributes[8] == 170, 2000));
  }

  @Test
  public void aSkillSpendsMpAndTooLittleMpIsRefused() throws Exception
  {
    fight();
    Hero hero = turn(0);
    Actor slime = BattleScene.enemies[0];
    // 火球 costs 5
    hero.stats[3] = 4;
    press(RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 121, 2000));
    Thread.sleep(400);
    press(FIRE);
    // A refused skill leaves the list open and queues nothing.
    assertEquals(121, screen());
    assertNull(AlchemyPanel.pendingAction);
    // fire closes 法力不足！; with MP enough the skill goes at the first enemy
    press(FIRE);
    hero.stats[3] = 15;
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> slime.stats[1] < slime.stats[2], 5000));
    // 15 - 5 = 10.
    assertEquals(10, hero.stats[3]);
  }

  @Test
  public void aHerosOwnSkillRunsWithItsOwnNumbers() throws Exception
  {
    fight();
    turn(0);
    // Hero 0 attacks so that the turn passes to hero 1.
    press(FIRE, FIRE);
    Hero healer = turn(1);
    Actor ally = BattleScene.heroes[0];
    ally.stats[1] = 10;
    int mp = healer.stats[3];
    // his only skill, 治疗 (slot 4), on the first ally: 30 HP for 4 MP
    press(RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 121, 2000));
    Thread.sleep(400);
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> ally.stats[1] > 10, 5000));
    // 10 + 30 = 40.
    assertEquals(40, ally.stats[1]);
    assertEquals(mp - 4, healer.stats[3]);
  }

  @Test
  public void theTenthUseOfASkillRaisesItToItsSecondTier() throws Exception
  {
    fight();
    // At 1 HP each, the two attacks that follow end the battle.
    for (Actor e : BattleScene.enemies)
      e.stats[1] = 1;
    Hero hero = turn(0);
    // The use count stands at 9, so this cast is the tenth use.
    hero.extraStats[0] = 9;
    press(RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 121, 2000));
    Thread.sleep(400);
    press(FIRE, FIRE);
    // 火球's slot takes its tier-2 skill, which the battle names and runs on
    assertEquals(47, hero.slots[0].getDataId());
    turn(1);
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> battleState() == 7, 3000));
    assertTrue(HeadlessHost.get(BattleScene.class, "messagePages").toString().contains("[勇者]：火球 升至等级二"));
    // At most five presses to page through the result messages. State 4 is the map again.
    for (int i = 0; i < 5 && state() == 7; i++)
      press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> state() == 4, 3000));
  }

  @Test
  public void runUpsShorterThanOneStepStillLand() throws Exception
  {
    fight();
    Actor slime = BattleScene.enemies[0], middle = BattleScene.heroes[1];
    // the slime stands so near that the attack's run-up is 10 pixels
    slime.attributes[8] = 145;
    turn(0);
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> slime.stats[1] < slime.stats[2], 3000));
    int hp = slime.stats[1];
    turn(1);
    // The fourth command, defend, uses up hero 1's turn.
    press(RIGHT, RIGHT, RIGHT, FIRE);
    // 火球 from the third hero runs him to the middle hero, who stands 10 pixels above him
    Hero caster = turn(2);
    // Puts the middle hero 10 pixels above the caster, on his path.
    middle.attributes[9] = (short) (caster.attributes[9] - 10);
    press(RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 121, 2000));
    Thread.sleep(400);
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> slime.stats[1] < hp, 5000));
  }

  @Test
  public void anItemRaisesHpAndItsCountFalls() throws Exception
  {
    fight();
    // the bag holds only the 3 herbs (+50 HP)
    Item found = null;
    // The keys are copied first, so removing entries does not disturb the loop.
    for (Object key : Hero.inventory.keySet().toArray()) {
      Item item = (Item) Hero.inventory.get(key);
      if (item.getName().equals("药草")) found = item;
      else Hero.inventory.remove(key);
    }
    Item herb = found;
    Hero hero = turn(0);
    hero.stats[1] = 10;
    press(RIGHT, RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 122, 2000));
    Thread.sleep(400);
    // backing out of the item list leaves the battle picture live, not the list's still frame
    press(BACK);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 120, 2000));
    assertFalse(BattleScene.showFrame);
    press(RIGHT, RIGHT, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> screen() == 122, 2000));
    Thread.sleep(400);
    // the herb, on the first ally: the hero himself
    press(FIRE, FIRE);
    // the count falls just after the HP rises, on the game's thread
    assertTrue(HeadlessHost.waitFor(() -> herb.getProgress() < 3, 5000));
    assertEquals(hero.stats[2], hero.stats[1]);
    // The herbs go from 3 to 2.
    assertEquals(2, herb.getProgress());
  }

  @Test
  public void defendingRaisesTheDefenceByHalf() throws Exception
  {
    fight();
    Hero hero = turn(0);
    int def = hero.stats[6];
    press(RIGHT, RIGHT, RIGHT, FIRE);
    // The bonus is integer half, e.g. a defence of 7 becomes 7 + 3 = 10.
    assertTrue(HeadlessHost.waitFor(() -> hero.stats[6] == def + def / 2, 3000));
  }

  @Test
  public void fleeingReturnsToTheMapWithoutTheChaser() throws Exception
  {
    Actor chaser = Game.getActor(6);
    fight();
    Hero hero = turn(0);
    // Four steps right reach the flee command.
    press(RIGHT, RIGHT, RIGHT, RIGHT);
    // a flight works in 30% of tries: the next try draws a number under 30
    long seed = 0;
    while (new Random(seed).nextInt(100) >= 30)
      seed++;
    ((Random) HeadlessHost.get(TextDraw.class, "rng")).setSeed(seed);
    press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> state() == 4, 8000));
    // Fleeing puts the hero back on the spot where he met the chaser.
    assertEquals(x, hero.attributes[8]);
    assertEquals(y, hero.attributes[9]);
    assertFalse(hero.hasFlags(1024));
    assertFalse(chaser.hasFlags(16));
    assertFalse(chaser.hasFlags(8));
  }

  @Test
  public void theEnemiesActByTheirAi() throws Exception
  {
    fight();
    // only the bandit acts; at a fifth of his HP his AI casts 火球 at a hero, once
    Actor bandit = BattleScene.enemies[1];
    // Speed 0 for everyone, and the bandit's full gauge at 300, leave him the only one to act.
    for (Actor a : BattleScene.allActors)
      a.stats[0] = 0;
    bandit.stats[1] = 12;
    // 20 MP, so the single 5-MP cast leaves 15.
    bandit.stats[3] = bandit.stats[4] = 20;
    bandit.stats[20] = 300;
    Field canAttack = FightEnemy.class.getDeclaredField("canAttack");
    canAttack.setAccessible(true);
    assertTrue(HeadlessHost.waitFor(() -> {
      for (Actor h : BattleScene.heroes)
        if (h.stats[1] < h.stats[2]) return true;
      return false;
    }, 5000));
    // After the one cast the bandit's AI no longer attacks.
    assertFalse(canAttack.getBoolean(bandit));
    // 火球 costs him its 5 MP once
    assertTrue(HeadlessHost.waitFor(() -> battleState() == 2, 3000));
    assertEquals(15, bandit.stats[3]);
  }

  @Test
  public void fightersAtNoHpFall() throws Exception
  {
    fight();
    Actor slime = BattleScene.enemies[0];
    slime.stats[1] = 1;
    turn(0);
    // the heroes, at 1 HP each, get no more turns
    for (Actor h : BattleScene.heroes) {
      // Speed 0 keeps the heroes' gauges from filling.
      h.stats[0] = 0;
      h.stats[1] = 1;
    }
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> slime.hasFlags(256), 3000));
    // Flag 256 marks the fallen. Flag 8 stays clear for them.
    assertFalse(slime.hasFlags(8));
    // the bandit strikes a hero down
    BattleScene.enemies[1].stats[20] = 299;
    assertTrue(HeadlessHost.waitFor(() -> {
      for (Actor h : BattleScene.heroes)
        if (h.hasFlags(256)) return true;
      return false;
    }, 5000));
    for (Actor h : BattleScene.heroes)
      assertEquals(h.stats[1] == 0, h.hasFlags(256) && !h.hasFlags(8));
  }

  @Test
  public void winningShowsTheRewardsAndKeepsThem() throws Exception
  {
    Actor chaser = Game.getActor(6);
    fight();
    int gold = Game.heroes[0].getScore();
    // the third hero is at his level cap
    Hero capped = Game.heroes[2];
    // Setting the level cap (stats[27]) to the current level (stats[16]) stops any level-up.
    capped.stats[27] = capped.stats[16];
    int maxHp = capped.stats[2];
    for (Actor e : BattleScene.enemies)
      e.stats[1] = 1;
    turn(0);
    press(FIRE, FIRE);
    turn(1);
    press(FIRE, FIRE);
    assertTrue(HeadlessHost.waitFor(() -> battleState() == 7, 3000));
    // the slime drops a herb, the bandit the iron sword; 80 experience take the heroes to level 3
    String pages = HeadlessHost.get(BattleScene.class, "messagePages").toString();
    for (String s : new String[] { "药草 X1", "铁剑 X1", "得到金钱 70", "[勇者]得经验80", "[勇者]升至3级" })
      assertTrue(s, pages.contains(s));
    assertFalse(pages.contains("[" + capped.getName() + "]升至"));
    for (int i = 0; i < 5 && state() == 7; i++)
      press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> state() == 4, 3000));
    assertEquals(gold + 70, Game.heroes[0].getScore());
    assertEquals(3, Game.hero.stats[16]);
    assertEquals(20, Game.hero.stats[24]);
    // Having no level-up, the capped hero keeps his max HP.
    assertEquals(maxHp, capped.stats[2]);
    assertFalse(chaser.hasFlags(16));
  }

  @Test
  public void losingLeadsToTheGameOverAndTheTitle() throws Exception
  {
    fight();
    for (Actor h : BattleScene.heroes) {
      h.stats[0] = 0;
      h.stats[1] = 1;
    }
    for (Actor e : BattleScene.enemies)
      e.stats[0] = 100;
    // State 5 is the game over screen. FIRE then leads to state 2, the title, on screen 0.
    assertTrue(HeadlessHost.waitFor(() -> state() == 5, 10000));
    for (Actor h : Game.heroes)
      assertTrue(h.hasFlags(256));
    press(FIRE);
    assertTrue(HeadlessHost.waitFor(() -> state() == 2, 3000));
    assertEquals(0, screen());
  }
}
