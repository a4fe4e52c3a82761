import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The 320x240 game canvas and its loop. States: 0 new game, 2 title, 4 map, 5 game over, 6 in-game
 * menu, 7 battle, 8 script, 9 the more-games page. Everything the other classes use is static.
 */
public class Game extends Canvas implements Runnable
{
  /**
   * The target length of one loop pass in ms. run sleeps the remainder, and tick lowers shakeTime
   * by it.
   */
  public static long tickMillis = 50;
  private static int state;
  private static boolean running;
  public static boolean exitRequested;
  public static int returnState;
  public static boolean resumed;
  public static Image screenBuffer;
  private static int[] view = { 0, 0, 320, 240 };
  private static Vector effects = new Vector();

  // Screen effects: fade, flash, shake.
  private static int fadeDir;
  private static int fadeLen;
  private static int fadeTime;
  private static int flashTime;
  private static int shakeAmount;
  private static long shakeTime;
  public static int[] shakeOffset = new int[2];
  public static int overlayOrder;
  // The view effect of battle frame codes 12..15: stripes run by in direction viewDir.
  private static int viewDir;
  private static int viewTime;
  private static int viewX;
  // Ticks on the game-over screen.
  private static int overTicks;
  // The map actor that touched the hero and readied the battle.
  private static Actor chaser;

  // World.
  public static int frameSetCount;
  public static TileMap[] tileMaps;
  public static short effectAnimId = -1;
  public static TileLayer tileLayer;
  public static int cameraX;
  public static int cameraY;
  public static int sceneIndex;
  // The scene a loaded save enters; -1 once entered.
  public static int savedScene = -1;
  /**
   * Indexed by slot, while actorSlots is indexed by actor id, so ids must be below 120. Occupancy
   * lists heroes as 120 + party slot, above any id.
   */
  public static Actor[] actors = new Actor[120];
  public static short[] actorSlots = new short[120];
  private static int actorCount;
  private static int groupCount;
  public static Hero[] heroes = new Hero[3];
  public static Hero hero;
  public static Actor activeActor;
  public static int activeActorId;
  public static int activeEntry;
  public static short[] partyIds = new short[3];
  public static int partySize;
  public static short[] followerIds;
  public static short[] classTypes;
  public static short[] classFlags;
  public static short[] heroClasses;
  public static short[] portraitFrames;
  public static short[] enemyTypes;
  public static boolean showTitles = true;
  public static int shopList;

  // Events and quests.
  public static byte[][][] scriptTable;
  public static int scriptTime;
  public static int tickCount;
  public static byte selectedBoss;
  public static short[] variables;
  public static short[] questProgress;
  public static String[] questTexts;
  public static byte[] questHidden;
  // The scene's events, the step of activeEntry that runs, and whether that step has begun.
  private static short[][] events;
  private static int step;
  private static boolean waiting;

  // Settings and saves.
  public static boolean soundOn = true;
  public static int currentMusic = -1;
  private static int loadedMusic = -1;
  public static boolean saveInvalid;
  public static boolean unsavedChanges;

  public Game()
  {
    setFullScreenMode(true);
    GameData.loadGameData();
    FlyerData.load();
    loadAnimations();
    // readBlock(0) is read after the game data and animations, and setState(2) runs before the
    // loop thread starts, so the first pass shows the title.
    short[][] classes = readBlock(0);
    classTypes = classes[0];
    classFlags = classes[1];
    heroClasses = classes[2];
    portraitFrames = classes[3];
    enemyTypes = classes[4];
    questTexts = GameData.categories;
    AlchemyPanel.init();
    AlchemyPanel.loadPics();
    BattleScene.spawnPositions = BattleScene.buildSpriteTable();
    AlchemyPanel.initScrollBars(5);
    screenBuffer = Image.createImage(320, 240);
    loadRecord("RMS_CONFIG_DREAM", 1);
    SoundPlayer.enabled = soundOn;
    setState(2);
    running = true;
    new Thread(this).start();
  }

  /**
   * anim.bin: s16 frameSetCount; s16 n, {s16 id, FrameSet}*n (the sprite frame sets); s16 m,
   * TileMap*m; s16 effectAnimId (the skill and title effects). Animations 0..3 are the UI sets
   * drawAnimation draws.
   */
  private static void loadAnimations()
  {
    try {
      DataInputStream in = openStream("anim.bin");
      frameSetCount = in.readShort();
      TileLayer.tiles = new FrameSet[frameSetCount];
      TileMap.setFrameSets(TileLayer.tiles);
      TileMap.setFrameSetsAlt(TileLayer.tiles);
      for (int i = in.readShort(); i > 0; i--)
        TileLayer.tiles[in.readShort()] = FrameSet.read(in);
      tileMaps = new TileMap[in.readShort()];
      for (int i = 0; i < tileMaps.length; i++)
        tileMaps[i] = TileMap.load(in);
      effectAnimId = in.readShort();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void run()
  {
    while (running) {
      long start = System.currentTimeMillis();
      KeyState.poll();
      // The title menu ticks the game itself, so that its dialogs can stop the tick; their keys
      // are taken here.
      if (state != 2) tick();
      else if (AlchemyPanel.dialogShown || AlchemyPanel.saveMissing) closeTitleDialog();
      switch (state) {
      case 0:
        newGame();
        break;
      case 2:
      case 6:
        AlchemyPanel.redraw();
        break;
      case 4:
        updateMap();
        break;
      case 5:
        if (++overTicks > 60 || KeyState.isPressedCode(327680)) setState(2);
        break;
      case 8:
        updateScript();
        break;
      case 7:
        BattleScene.update();
        // Released on the same pass the battle changes state, before the next paint.
        if (state != 7) BattleScene.release();
        break;
      case 9:
        if (KeyState.isPressedCode(655360)) {
          OverlayScreen.setVisible(false);
          state = 2;
        }
        break;
      }
      repaint();
      serviceRepaints();
      // Checked after the repaint, so the last frame is drawn before the MIDlet is destroyed.
      if (exitRequested) {
        CMIDlet.instance.destroyApp(true);
        CMIDlet.instance.notifyDestroyed();
      }
      // With 50 ms per tick and 12 ms of work, it sleeps 38 ms. A pass longer than tickMillis does
      // not sleep and is not made up.
      long rest = tickMillis - (System.currentTimeMillis() - start);
      if (rest > 0) {
        try {
          Thread.sleep(rest);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  protected void paint(Graphics g)
  {
    g.setClip(view[0], view[1], view[2], view[3]);
    switch (state) {
    case 2:
      AlchemyPanel.drawStack(g);
      break;
    case 4:
    case 6:
    case 8:
      tileLayer.render(g, cameraX, cameraY, true);
      paintOverlay(g);
      if (state == 6) AlchemyPanel.drawStack(g);
      if (state == 8) paintLine(g);
      break;
    case 7:
      BattleScene.paintBattle(g);
      break;
    case 9:
      OverlayScreen.paint(g, 320, 240, false, false);
      break;
    case 5:
      fillScreen(g, 0);
      TextDraw.drawText(g, "游戏结束", 160, 112, 17, 0xFFFFFF, 0);
      paintOverlay(g);
      break;
    default:
      fillScreen(g, 0);
    }
  }

  protected void keyPressed(int keyCode)
  {
    // Phone game keys arrive as -1..-7; keyCodeToMask takes them as 1..7.
    KeyState.keyBits |= KeyState.keyCodeToMask(Math.abs(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    KeyState.keyBits &= ~KeyState.keyCodeToMask(Math.abs(keyCode));
  }

  /** Back closes either title dialog; confirming 是否删除存档 deletes the save and starts a new game. */
  private static void closeTitleDialog()
  {
    if (KeyState.isPressedCode(655360)) {
      AlchemyPanel.dialogShown = AlchemyPanel.saveMissing = false;
    } else if (AlchemyPanel.dialogShown && KeyState.isPressedCode(327680)) {
      AlchemyPanel.dialogShown = false;
      try {
        // A failed delete is ignored, and the new game starts anyway.
        RecordStore.deleteRecordStore("RMS_GAME_DREAM");
      } catch (Exception e) {
      }
      AlchemyPanel.popSelection();
      setState(0);
    }
  }

  public static void setState(int s)
  {
    state = s;
    // The game-over screen counts its ticks from 0 on every state change.
    overTicks = 0;
    if (s == 2) {
      AlchemyPanel.select(0);
      playMusic(8);
    }
  }

  public static void openOverlay()
  {
    state = 9;
  }

  public static void enterPause()
  {
    SoundPlayer.halt(currentMusic);
    state = 6;
  }

  public static void releaseResources()
  {
    SoundPlayer.stop(currentMusic);
    effects.removeAllElements();
    BattleScene.release();
    tileMaps = null;
    tileLayer = null;
    screenBuffer = null;
  }

  public static void shutdown()
  {
    running = false;
  }

  public static DataInputStream openStream(String name)
  {
    // The leading slash reads the resource from the root of the jar.
    return new DataInputStream(Game.class.getResourceAsStream("/" + name));
  }

  public static short readShort(byte hi, byte lo)
  {
    // lo is masked so its sign does not spread into the high byte. With hi 0x01 and lo (byte) 0xF0
    // this gives 496; without the mask it would give -16.
    return (short) ((hi << 8) | (lo & 0xFF));
  }

  public static void tick()
  {
    // fadeTime stops at fadeLen, which is how isFadeDone sees the end.
    if (fadeTime < fadeLen) fadeTime++;
    if (flashTime > 0) flashTime--;
    if (viewTime > 0) {
      viewTime--;
      // Each tick moves the stripes 16 px in viewDir.
      viewX += viewDir * 16;
    }
    // Offsets are rerolled every tick while shakeTime is positive, centered on zero, and are 0
    // once it runs out.
    shakeTime -= tickMillis;
    shakeOffset[0] = shakeTime > 0 ? TextDraw.random(shakeAmount * 2 + 1) - shakeAmount : 0;
    shakeOffset[1] = shakeTime > 0 ? TextDraw.random(shakeAmount * 2 + 1) - shakeAmount : 0;
  }

  // ---- drawing ----

  public static void setScreenRect(int x, int y, int w, int h)
  {
    view[0] = x;
    view[1] = y;
    view[2] = w;
    view[3] = h;
  }

  public static void fillScreen(Graphics g, int rgb)
  {
    // The clip is reset to the whole screen, ignoring the rect set by setScreenRect.
    g.setClip(0, 0, 320, 240);
    g.setColor(rgb);
    g.fillRect(0, 0, 320, 240);
  }

  public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform)
  {
    if (img != null) g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
  }

  public static boolean effectsEnabled()
  {
    return effectAnimId != -1;
  }

  /** Adds a title effect: action `anim` of the effect animation, `loops` times, `margin` inside `rect`. */
  public static void spawnEffect(int anim, int loops, int margin, int[] rect)
  {
    // rect[1..4] are x, y, w, h. With x 10, w 100 and margin 8, x is 18 + random(84).
    int x = rect[1] + margin + TextDraw.random(rect[3] - 2 * margin);
    int y = rect[2] + margin + TextDraw.random(rect[4] - 2 * margin);
    effects.addElement(new Animation(effectAnimId, (short) anim, 0, 0, x, y, false, loops, 0, null));
  }

  public static void paintTitle(Graphics g)
  {
    // The list is walked backwards so removing a finished effect does not skip the next one.
    for (int i = effects.size() - 1; i >= 0; i--) {
      if (((Animation) effects.elementAt(i)).draw(g, 0, 0, 0)) effects.removeElementAt(i);
    }
  }

  /**
   * Draws action `index` (0 for -1) of UI animation set `set` (animation `set`: 0 markers, 1
   * portraits, 2 item icons, 3 status icons) at x,y. A cursor is advanced, and true tells that it
   * has played the action through.
   */
  public static boolean drawAnimation(Graphics g, byte set, int index, int x, int y, short[] cursor)
  {
    int action = Math.max(index, 0);
    tileMaps[set].drawCells(g, action, cursor == null ? 0 : cursor[0], x, y, false);
    if (cursor == null) return false;
    tileMaps[set].advanceCursor((short) action, cursor);
    // The action has played through when the cursor is back at 0, 0.
    return cursor[0] == 0 && cursor[1] == 0;
  }

  public static void startFade(int dir, int ticks)
  {
    fadeDir = dir;
    fadeLen = ticks;
    fadeTime = 0;
  }

  public static boolean isFadeDone()
  {
    return fadeTime >= fadeLen;
  }

  public static void startFlash(int ticks)
  {
    flashTime = ticks;
  }

  public static void startEffect(int amount, int millis)
  {
    shakeAmount = amount;
    shakeTime = millis;
  }

  public static void setEffectMode(int m)
  {
    overlayOrder = m;
  }

  /** Light stripes run by to the left (dir -1) or right (1) for `ticks` ticks. */
  public static void moveView(int dir, int ticks)
  {
    viewDir = dir;
    viewTime = ticks;
  }

  public static void paintOverlay(Graphics g)
  {
    // 16 px stripes every 64 px. The start at viewX % 64 - 64 lets the first stripe enter from the
    // left edge.
    for (int x = viewX % 64 - 64; viewTime > 0 && x < 320; x += 64)
      TextDraw.fillAlpha(g, x, 0, 16, 240, 0x40FFFFFF);
    // A fade out (dir 1) darkens to black and stays, a fade in (dir -1) clears from black.
    if (fadeDir > 0 || fadeTime < fadeLen) TextDraw.fillAlpha(g, 0, 0, 320, 240, ((fadeDir > 0 ? fadeTime : fadeLen - fadeTime) * 255 / fadeLen) << 24);
    if (flashTime > 0) TextDraw.fillAlpha(g, 0, 0, 320, 240, 0xC0FFFFFF);
  }

  // ---- scenes, actors, party ----

  /**
   * scene.bin: blocks, each a s16 count of rows {s16 n, s16*n}. Block 0: the class tables by class
   * id (classTypes, classFlags, heroClasses, portraitFrames), then enemyTypes; block 1: the new
   * game's party as attribute rows; block 2 + k: scene k, {map, music, x, y (the party's start),
   * shop, actor rows n, scripts m, then pairs (actor id, quest id) for the quest markers}, then its
   * n actors' attribute rows, its m keyframe scripts (Actor.updateAnimation's bytes, one a short)
   * and its events (see updateScript).
   */
  private static short[][] readBlock(int block)
  {
    short[][] rows = null;
    try {
      DataInputStream in = openStream("scene.bin");
      // Every call reads scene.bin from the start, through all blocks up to the one asked for;
      // rows holds the last block read.
      for (int b = 0; b <= block; b++) {
        rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
          rows[i] = new short[in.readShort()];
          for (int j = 0; j < rows[i].length; j++)
            rows[i][j] = in.readShort();
        }
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rows;
  }

  /** State 0: clears the game's data, builds the party (Hero.initStats joins each hero), scene 0. */
  private static void newGame()
  {
    Hero.activeSkills.clear();
    Hero.inventory.clear();
    Hero.seenIds.removeAllElements();
    Hero.skillCount = 0;
    // New arrays keep their lengths and start zeroed.
    Hero.useCounts = new short[Hero.useCounts.length];
    Hero.discovered = new byte[Hero.discovered.length];
    AlchemyPanel.bookUnlocked = new byte[AlchemyPanel.bookUnlocked.length];
    // BattleScene's variables 8, 24 and 34, the events' from 10 on
    variables = new short[64];
    // questTexts holds two entries per quest.
    questProgress = new short[questTexts.length / 2];
    questHidden = new byte[questProgress.length];
    createParty(readBlock(1));
    enterScene(0);
  }

  /** Creates the party from its attribute rows (Hero.initStats joins each hero). */
  private static void createParty(short[][] rows)
  {
    // The party takes actor slots from 0. applyHeroType fills partyIds and partySize as each hero
    // joins.
    actorCount = partySize = 0;
    for (int i = 0; i < rows.length; i++)
      createActor(rows[i]);
    // An escort (a mode-1 ChaseEnemy) drags the party along.
    followerIds = new short[partySize];
    // A copy of the party ids at creation time; later changes to partyIds do not reach it.
    System.arraycopy(partyIds, 0, followerIds, 0, partySize);
  }

  public static void enterScene(int id)
  {
    short[][] rows = readBlock(id + 2);
    // A loaded save keeps the party's place and its music, and has nothing unsaved yet.
    boolean loaded = id == savedScene;
    savedScene = -1;
    unsavedChanges = !loaded;
    sceneIndex = id;
    shopList = rows[0][4];
    tileLayer = TileLayer.loadMap(rows[0][0]);
    // Heroes are registered first, so they hold slots 0..partySize-1. placeActors relies on that
    // when it tells heroes by i < partySize.
    groupCount = actorCount = 0;
    actors = new Actor[120];
    for (int i = 0; i < partySize; i++)
      registerActor(heroes[i]);
    if (!loaded) hero.setPosition(rows[0][2], rows[0][3]);
    gatherParty();
    // Rows 1..n of the block are the scene's actors.
    for (int i = 1; i <= rows[0][5]; i++)
      createActor(rows[i]);
    // Then its keyframe scripts, a row of byte values each (only this scene's are kept), then its
    // events; the pairs at the end of its first row mark actors with quests.
    int base = rows[0][5] + 1, n = rows[0][6];
    // Rows below id are allocated with n entries each, but only row id is filled; the others stay
    // null.
    scriptTable = new byte[id + 1][n][];
    for (int j = 0; j < n; j++) {
      // Each short is narrowed to a byte, so values outside -128..127 wrap.
      scriptTable[id][j] = new byte[rows[base + j].length];
      for (int k = 0; k < rows[base + j].length; k++)
        scriptTable[id][j][k] = (byte) rows[base + j][k];
    }
    // Every row after the scripts is one event, indexed by activeEntry.
    events = new short[rows.length - base - n][];
    System.arraycopy(rows, base + n, events, 0, events.length);
    // Quest ids are kept as strings in the actor's messageIds.
    for (int k = 7; k < rows[0].length; k += 2)
      getActor(rows[0][k]).messageIds.addElement(String.valueOf(rows[0][k + 1]));
    activeActor = hero;
    placeActors();
    playMusic(loaded ? currentMusic : rows[0][1]);
    state = 4;
  }

  /** The actor factory: classTypes[row[0]] picks the class (21: a named standing NPC). */
  private static void createActor(short[] row)
  {
    Actor a;
    switch (classTypes[row[0]]) {
    case 0: a = new Hero(); break;
    case 1: a = new ChaseEnemy(); break;
    case 2: a = new ChaseEnemy(1); break;
    case 3: a = new Follower(0); break;
    case 4: a = new Follower(1); break;
    case 5: a = new PatrolEnemy(); break;
    case 6: a = new PatrolEnemy(1); break;
    case 7: a = new SimpleEnemy(); break;
    case 8: a = new Sprite(); break;
    case 9: a = new BattleState(); break;
    case 10: a = new ItemState(); break;
    case 11: a = new BattleScene(); break;
    case 12: a = new FightEnemy(); break;
    default: a = new Stationary();
    }
    a.scriptIndex = -1;
    // A row[5] of -1 leaves inRange false.
    a.inRange = row[5] > -1;
    a.setAttributes(row);
  }

  /** State 4: every active actor animates and acts, then the view and the occupancy follow. */
  private static void updateMap()
  {
    // The right soft key opens the status menu, the left one the system menu, '#' the scene's
    // shop, each on the leader; the map stands still under them.
    if (KeyState.isPressedCode(229376)) AlchemyPanel.setHandler(hero);
    if (KeyState.isPressedCode(131072)) AlchemyPanel.select(101);
    else if (KeyState.isPressedCode(65536)) AlchemyPanel.select(108);
    else if (KeyState.isPressedCode(32768)) openShop();
    // A key above may have opened a menu or the shop. The map then skips its update this tick.
    if (state != 4) return;
    for (int i = 0; i < actorCount; i++) {
      // Only actors with flag 8 animate and act.
      if (actors[i].hasFlags(8)) {
        actors[i].playAnimation();
        // A chaser that touches the hero answers 1: it has readied its battle.
        if (actors[i].updateState() == 1) chaser = actors[i];
      }
    }
    placeActors();
    // A readied battle wins over a zone event on the same tick.
    if (BattleScene.currentScene != null) startBattle();
    // A zone that took over from the leader runs its event, as talking to an actor does.
    else if (activeActor != hero) startEvent();
  }

  /** Opens the battle BattleScene.refresh() readied; its first update loads what its paint needs. */
  private static void startBattle()
  {
    BattleScene.enter();
    BattleScene.update();
    state = 7;
  }

  /**
   * Moves the camera to activeActor inside the map, then rebuilds the occupancy TileLayer draws and
   * blocks through: each shown actor (flag 16) is listed in the group of its cell, whose flag
   * becomes -(group + 1); a hero is listed as 120 + his party slot.
   */
  private static void placeActors()
  {
    // The camera centers the actor and is clamped to the map. On a 640 px wide map, an actor at x
    // 600 gives min(440, 320), so cameraX is 320.
    cameraX = Math.max(0, Math.min(activeActor.attributes[8] - 160, tileLayer.getPixelWidth() - 320));
    cameraY = Math.max(0, Math.min(activeActor.attributes[9] - 120, tileLayer.getPixelHeight() - 240));
    tileLayer.updateViewport(cameraX, cameraY, false);
    // Each cell grouped last pass gets back the value setLayerAt returned, saved in tileSizes.
    while (groupCount > 0)
      tileLayer.setLayerByIndex((byte) 2, TileLayer.tileSizes[--groupCount], (byte) 0);
    for (int i = 0; i < actorCount; i++) {
      short[] at = actors[i].attributes;
      actors[i].visible = TextDraw.contains(at[8], at[9], cameraX, cameraY, cameraX + 320, cameraY + 240);
      int g = tileLayer.getLayerAt((byte) 2, at[8], at[9]);
      // Hidden actors are skipped, and so are cells holding a positive value or one below -123;
      // only 0 or an existing group mark is used.
      if (!actors[i].hasFlags(16) || g > 0 || g < -123) continue;
      if (g == 0) {
        // The first actor in a free cell opens group groupCount and marks the cell -(groupCount +
        // 1). For the first group the mark is -1, which maps back to index 0.
        TileLayer.tileSizes[groupCount] = tileLayer.setLayerAt((byte) 2, at[8], at[9], (byte) -(groupCount + 1));
        TileLayer.tileCounts[groupCount] = 0;
        g = -++groupCount;
      }
      g = -g - 1;
      // A group lists at most 5 actors at tileObjects[g * 5 ..]; more in one cell are left out.
      if (TileLayer.tileCounts[g] < 5)
        TileLayer.tileObjects[g * 5 + TileLayer.tileCounts[g]++] = i < partySize ? (short) (120 + i) : at[1];
    }
  }

  public static void registerActor(Actor a)
  {
    // Later registrations overwrite the slot for a repeated id.
    actorSlots[a.attributes[1]] = (short) actorCount;
    actors[actorCount++] = a;
  }

  public static Actor getActor(int id)
  {
    for (int i = 0; i < actorCount; i++) {
      // Linear search by id, answering null when no actor has it.
      if (actors[i].attributes[1] == id) return actors[i];
    }
    return null;
  }

  /**
   * A battle enemy of enemyTypes value `type` (its battle sprite << 8 | its gameData enemy row), of
   * the class of type 12, with id 119, which no scene uses. Unregistered, it leaves the scene's
   * actors again at once.
   */
  public static Actor createEnemy(int type, boolean register)
  {
    int slot = actorCount, classId = 0;
    // Requires some class id of type 12; without one the loop runs past classTypes.
    while (classTypes[classId] != 12)
      classId++;
    // row[5] is -1, so the enemy has no event and inRange is false.
    createActor(new short[] { (short) classId, 119, 24, 5, 0, -1, (short) (type >> 8), 0, 0, 0, 0, 0, 0, 0,
      (short) (type & 255), 0 });
    // Resetting actorCount drops the enemy from the list, and the next actor created reuses its
    // slot.
    if (!register) actorCount = slot;
    return actors[slot];
  }

  /**
   * Hero.initStats calls this for the hero it sets up, the last registered actor: type is his party
   * slot. The leader (slot 0) takes the keys; each other member trails the one before him.
   */
  public static void applyHeroType(int type)
  {
    // The last registered actor must be a Hero, or the cast fails.
    Hero h = heroes[type] = (Hero) actors[actorCount - 1];
    partyIds[type] = h.attributes[1];
    // Using max means joining in any order still counts the highest slot.
    partySize = Math.max(partySize, type + 1);
    if (type == 0) {
      hero = h;
      h.addFlags(8192);
    } else {
      h.addFlags(16384);
      // Each member trails the one before, forming a chain behind the leader.
      h.followTarget = heroes[type - 1];
    }
  }

  public static void gatherParty()
  {
    for (int i = 1; i < partySize; i++) {
      Hero a = heroes[i];
      // Members are stacked on the leader with empty trails, so they spread out again from one
      // point.
      a.attributes[8] = hero.attributes[8];
      a.attributes[9] = hero.attributes[9];
      a.historyCount = 0;
    }
    hero.historyCount = 0;
  }

  public static String titleOf(int id)
  {
    return GameData.tags[id];
  }

  /** The battle's end fades out, and its music stops. */
  public static void leaveBattle()
  {
    SoundPlayer.stop(currentMusic);
  }

  /**
   * After a battle the chaser that touched the hero and the battle's enemies leave the map, which
   * fades in round the party, without the battle's view effect.
   */
  public static void restoreScene()
  {
    viewTime = 0;
    if (chaser != null) {
      // 24 is flags 8 and 16, so the chaser stops acting and stops being placed in the occupancy.
      chaser.removeFlags(24);
      chaser.hitCount = 0;
      chaser = null;
    }
    for (int i = 0; i < BattleScene.enemies.length; i++)
      BattleScene.enemies[i].removeFlags(24);
    placeActors();
    startFade(-1, 15);
  }

  /** The leader, next to the actor and facing it, talks to it with fire: its event runs. */
  public static void tryActorAction(Actor a, boolean forward)
  {
    // Needs fire, the leader facing the actor, and a Manhattan distance below 32: dx 20 with dy 10
    // gives 30 and passes.
    if (state == 4 && KeyState.isPressedCode(262144) && hero.getDirectionTo(a) == hero.attributes[15]
        && Math.abs(hero.attributes[8] - a.attributes[8]) + Math.abs(hero.attributes[9] - a.attributes[9]) < 32) {
      activeEntry = entryFor(a.attributes[1]);
      activeActorId = a.attributes[1];
      startEvent();
    }
  }

  private static void startEvent()
  {
    step = 0;
    waiting = false;
    state = 8;
  }

  /** The event of actor `actorId` in this scene. */
  public static int entryFor(int actorId)
  {
    return getActor(actorId).attributes[5];
  }

  /** A battle of the event has ended: the event goes on after it. */
  public static void resumeScript()
  {
    // Skips the battle step, which updateScript left in place when it returned.
    step += 5;
  }

  private static void openShop()
  {
    // returnState remembers where to go back when the shop closes.
    returnState = state;
    state = 6;
    AlchemyPanel.select(107);
  }

  /**
   * State 8: the actors play their keyframe scripts and walks, then event activeEntry runs on. Its
   * steps are 5 shorts {kind, a, b, c, d}: 0 actor a plays script b, 1 actor a walks to (b, c) and
   * faces d, 2 actor a says line b (a title) with portrait c in box 196608 + d until fire, 3 quest a
   * is seen and reaches level b, 4 recipe book a is unlocked, 5 variable a is set to b, 6 the shop
   * opens, 7 battle actor a starts with its result in variable b. Each waits while its work lasts;
   * after the last the map goes on, with the leader in control again after a zone's event.
   */
  private static void updateScript()
  {
    for (int i = 0; i < actorCount; i++) {
      Actor a = actors[i];
      if (a.scriptIndex >= 0) a.updateAnimation();
      if (a.scriptIndex >= 0 || a.hasFlags(8)) a.playAnimation();
      // Walkers walk; party members trail a walking leader.
      if (a.attributes[3] == 4 || a.hasFlags(16384)) a.updateState();
    }
    // 3 ticks make a script time unit.
    scriptTime = ++tickCount / 3;
    placeActors();
    // step survives between ticks, so the loop resumes at the waiting step. waiting true means
    // that step has already begun.
    for (short[] s = events[activeEntry]; step < s.length; step += 5) {
      Actor a = getActor(s[step + 1]);
      switch (s[step]) {
      case 0:
        if (!waiting) {
          a.scriptIndex = s[step + 2];
          // Restarting the timeline at 0 makes the script play from its first keyframe.
          a.frameIndex = tickCount = scriptTime = 0;
        }
        waiting = a.scriptIndex >= 0;
        break;
      case 1:
        if (!waiting) a.moveTo(s[step + 2], s[step + 3], s[step + 4], true);
        waiting = Actor.activeMoveCount > 0;
        break;
      case 2:
        // The first pass only sets waiting. Later passes clear it only on a fire press, which ends
        // the line.
        waiting = !waiting || !KeyState.isPressedCode(262144);
        break;
      case 3:
        Hero.recordSeen(s[step + 1]);
        questProgress[s[step + 1]] = s[step + 2];
        break;
      case 4:
        AlchemyPanel.unlockRecipe(s[step + 1]);
        break;
      case 5:
        variables[s[step + 1]] = s[step + 2];
        break;
      case 6:
        // The step moves past the shop before leaving, so the event resumes after it.
        step += 5;
        openShop();
        return;
      case 7:
        ((BattleScene) a).refresh();
        startBattle();
        BattleScene.setBranch(s[step + 2]);
        return;
      }
      if (waiting) return;
    }
    // Reached only when every step is done.
    state = 4;
    if (activeActor != hero) {
      activeActor = hero;
      // Flags 24 are given back to the leader, and flag 256 is removed.
      hero.addFlags(24);
      hero.removeFlags(256);
    }
  }

  /** The line of dialogue that waits for fire, in its box under the speaker's name and portrait. */
  private static void paintLine(Graphics g)
  {
    short[] s = events[activeEntry];
    // Drawn only while a kind 2 step is waiting.
    if (!waiting || s[step] != 2) return;
    int box = 196608 + s[step + 4];
    AlchemyPanel.drawItemSlot(g, box, getActor(s[step + 1]), s[step + 3], true);
    g.setColor(0xffffff);
    AlchemyPanel.drawTextIn(g, titleOf(s[step + 2]), 0, AlchemyPanel.getLayout(box)[0], 20);
  }

  // ---- sound and record stores ----

  public static void playMusic(int track)
  {
    // A repeated track is not stopped before play.
    if (track != currentMusic) SoundPlayer.stop(currentMusic);
    // initPlayers keeps the players of one music track and of 9 and 10 only.
    if (track != loadedMusic && track < 9) {
      SoundPlayer.initPlayers(track);
      loadedMusic = track;
    }
    currentMusic = track;
    SoundPlayer.play(track, -1, false);
  }

  /**
   * RMS_CONFIG_DREAM 1 holds the sound setting. RMS_GAME_DREAM 1 holds the game (writeGame), 2 the
   * checksum of 1, which marks the save complete and undamaged.
   */
  public static boolean saveRecord(String name, int id)
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (name.equals("RMS_CONFIG_DREAM")) out.writeBoolean(soundOn);
      else if (id == 1) writeGame(out);
      else out.writeInt(checksum(readRecord(name, 1)));
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(name, true);
      // setRecord needs an existing id, and ids start at 1, so empty records are added up to id.
      while (rs.getNextRecordID() <= id)
        rs.addRecord(null, 0, 0);
      rs.setRecord(id, data, 0, data.length);
      rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public static void loadRecord(String name, int id)
  {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(name, id)));
      if (name.equals("RMS_CONFIG_DREAM")) soundOn = in.readBoolean();
      else readGame(in);
    } catch (Exception e) {
      // No record yet: the defaults stay.
    }
  }

  private static byte[] readRecord(String name, int id) throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    try {
      return rs.getRecord(id);
    } finally {
      // The store is closed even when getRecord throws.
      rs.closeRecordStore();
    }
  }

  private static int checksum(byte[] data)
  {
    // Seeded with the length, and int overflow wraps. For {1, 2}: 2 * 31 + 1 = 63, then 63 * 31 +
    // 2 = 1955.
    int sum = data.length;
    for (int i = 0; i < data.length; i++)
      sum = sum * 31 + data[i];
    return sum;
  }

  /** [1]: a game save exists; saveInvalid then tells that its record 1 fails the checksum. */
  public static boolean[] getSaveFlags()
  {
    boolean[] flags = new boolean[2];
    // saveInvalid stays true unless both records read and match. flags[0] is never set.
    saveInvalid = true;
    try {
      byte[] mark = readRecord("RMS_GAME_DREAM", 2);
      flags[1] = true;
      saveInvalid = new DataInputStream(new ByteArrayInputStream(mark)).readInt() != checksum(readRecord("RMS_GAME_DREAM", 1));
    } catch (Exception e) {
    }
    return flags;
  }

  /**
   * The game record: s16 scene, s16 music; s16 n, the n heroes' attribute rows; per hero stats,
   * int*5 equipSlots, s16 k + k skill Items, extraStats, levelUpFlags; s16 skillCount, the
   * equipment and the bag (s16 count, Items), s16 m + m UTF seenIds, useCounts, discovered,
   * bookUnlocked, variables, questProgress, questHidden. Arrays are s16 length + elements, an Item
   * is its int*5 slots (a missing one: 0, -1).
   */
  private static void writeGame(DataOutputStream out) throws IOException
  {
    // The order must match readGame exactly; nothing in the record marks the fields.
    out.writeShort(sceneIndex);
    out.writeShort(currentMusic);
    out.writeShort(partySize);
    for (int i = 0; i < partySize; i++)
      writeShorts(out, heroes[i].attributes);
    for (int i = 0; i < partySize; i++) {
      Hero h = heroes[i];
      writeShorts(out, h.stats);
      for (int j = 0; j < 5; j++)
        out.writeInt(h.equipSlots[j]);
      out.writeShort(h.slots.length);
      for (int j = 0; j < h.slots.length; j++)
        writeItem(out, h.slots[j]);
      writeShorts(out, h.extraStats);
      writeShorts(out, h.levelUpFlags);
    }
    out.writeShort(Hero.skillCount);
    writeItems(out, Hero.activeSkills);
    writeItems(out, Hero.inventory);
    out.writeShort(Hero.seenIds.size());
    for (int i = 0; i < Hero.seenIds.size(); i++)
      out.writeUTF((String) Hero.seenIds.elementAt(i));
    writeShorts(out, Hero.useCounts);
    writeBytes(out, Hero.discovered);
    writeBytes(out, AlchemyPanel.bookUnlocked);
    writeShorts(out, variables);
    writeShorts(out, questProgress);
    writeBytes(out, questHidden);
  }

  /** Rebuilds the party from its rows as a new game does, then puts back what writeGame wrote. */
  private static void readGame(DataInputStream in) throws IOException
  {
    // Setting savedScene makes the next enterScene of that scene keep the loaded position and
    // music.
    savedScene = in.readShort();
    currentMusic = in.readShort();
    short[][] rows = new short[in.readShort()][];
    for (int i = 0; i < rows.length; i++)
      rows[i] = readShorts(in);
    // createParty runs Hero.initStats for each hero, and the saved values then overwrite what it
    // set.
    createParty(rows);
    for (int i = 0; i < partySize; i++) {
      Hero h = heroes[i];
      h.stats = readShorts(in);
      for (int j = 0; j < 5; j++)
        h.equipSlots[j] = in.readInt();
      h.slots = new Item[in.readShort()];
      for (int j = 0; j < h.slots.length; j++)
        h.slots[j] = readItem(in);
      h.extraStats = readShorts(in);
      h.levelUpFlags = readShorts(in);
    }
    Hero.skillCount = in.readShort();
    readItems(in, Hero.activeSkills);
    readItems(in, Hero.inventory);
    Hero.seenIds.removeAllElements();
    for (int i = in.readShort(); i > 0; i--)
      Hero.seenIds.addElement(in.readUTF());
    Hero.useCounts = readShorts(in);
    Hero.discovered = readBytes(in);
    AlchemyPanel.bookUnlocked = readBytes(in);
    variables = readShorts(in);
    questProgress = readShorts(in);
    questHidden = readBytes(in);
  }

  // The variables and the quest tables stay null until the events fill them: null is saved empty.
  private static void writeShorts(DataOutputStream out, short[] a) throws IOException
  {
    // null is written with length 0 and read back as an empty array, not null.
    out.writeShort(a == null ? 0 : a.length);
    for (int i = 0; a != null && i < a.length; i++)
      out.writeShort(a[i]);
  }

  private static short[] readShorts(DataInputStream in) throws IOException
  {
    short[] a = new short[in.readShort()];
    for (int i = 0; i < a.length; i++)
      a[i] = in.readShort();
    return a;
  }

  private static void writeBytes(DataOutputStream out, byte[] a) throws IOException
  {
    out.writeShort(a == null ? 0 : a.length);
    if (a != null) out.write(a);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] a = new byte[in.readShort()];
    in.readFully(a);
    return a;
  }

  private static void writeItem(DataOutputStream out, Item item) throws IOException
  {
    if (item == null) {
      out.writeInt(0);
      // A missing item is only two ints. readItem reads the other three only when Item.create
      // returns an item, so create(0, -1) must return null to keep the stream aligned.
      out.writeInt(-1);
    } else {
      for (int i = 0; i < 5; i++)
        out.writeInt(item.slots[i]);
    }
  }

  private static Item readItem(DataInputStream in) throws IOException
  {
    Item item = Item.create(in.readInt(), in.readInt());
    // Slots 0 and 1 were already taken by create.
    for (int i = 2; item != null && i < 5; i++)
      item.slots[i] = in.readInt();
    return item;
  }

  /** Hero.activeSkills and Hero.inventory keep each Item under its key, slots[3]. */
  private static void writeItems(DataOutputStream out, Hashtable items) throws IOException
  {
    // The count is the table size; each item follows with no key, since readItems rebuilds the
    // key.
    out.writeShort(items.size());
    for (Enumeration e = items.elements(); e.hasMoreElements();)
      writeItem(out, (Item) e.nextElement());
  }

  private static void readItems(DataInputStream in, Hashtable items) throws IOException
  {
    items.clear();
    for (int i = in.readShort(); i > 0; i--) {
      Item item = readItem(in);
      // Items with equal flags share a key, and the last one read wins.
      items.put(String.valueOf(item.getFlags()), item);
    }
  }
}
