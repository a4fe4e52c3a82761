import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

  // World.
  public static int frameSetCount;
  public static TileMap[] tileMaps;
  public static short effectAnimId = -1;
  public static TileMap2 tileLayer;
  public static int cameraX;
  public static int cameraY;
  public static int sceneIndex;
  public static int savedScene;
  public static Actor[] actors = new Actor[120];
  public static short[] actorSlots = new short[120];
  private static int actorCount;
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
  public static boolean showTitles;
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
   * TileMap*m; s16 effectAnimId (the skill and title effects).
   */
  private static void loadAnimations()
  {
    try {
      DataInputStream in = openStream("anim.bin");
      frameSetCount = in.readShort();
      TileMap2.tiles = new FrameSet[frameSetCount];
      TileMap.setFrameSets(TileMap2.tiles);
      TileMap.setFrameSetsAlt(TileMap2.tiles);
      for (int i = in.readShort(); i > 0; i--)
        TileMap2.tiles[in.readShort()] = FrameSet.read(in);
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
      // The title menu ticks the game itself, so that its dialogs can stop the tick.
      if (state != 2) tick();
      switch (state) {
      case 2:
      case 6:
        AlchemyPanel.redraw();
        break;
      case 5:
        setState(2);
        break;
      case 7:
        BattleScene.update();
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
      if (exitRequested) {
        CMIDlet.instance.destroyApp(true);
        CMIDlet.instance.notifyDestroyed();
      }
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
      if (state == 6) AlchemyPanel.drawStack(g);
      break;
    case 7:
      BattleScene.paintBattle(g);
      break;
    case 9:
      OverlayScreen.paint(g, 320, 240, false, false);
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

  public static void setState(int s)
  {
    state = s;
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
    SoundPlayer.stop2(currentMusic);
    effects.removeAllElements();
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
    return new DataInputStream(Game.class.getResourceAsStream("/" + name));
  }

  public static short readShort(byte hi, byte lo)
  {
    return (short) ((hi << 8) | (lo & 0xFF));
  }

  public static void tick()
  {
    if (fadeTime < fadeLen) fadeTime++;
    if (flashTime > 0) flashTime--;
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
    int x = rect[1] + margin + TextDraw.random(rect[3] - 2 * margin);
    int y = rect[2] + margin + TextDraw.random(rect[4] - 2 * margin);
    effects.addElement(new Animation(effectAnimId, (short) anim, 0, 0, x, y, false, loops, 0, null));
  }

  public static void paintTitle(Graphics g)
  {
    for (int i = effects.size() - 1; i >= 0; i--) {
      if (((Animation) effects.elementAt(i)).draw(g, 0, 0, 0)) effects.removeElementAt(i);
    }
  }

  public static boolean drawAnimation(Graphics g, byte set, int index, int x, int y, short[] cursor)
  {
    return true;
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

  public static void moveView(int dir, int amount)
  {
  }

  public static void paintOverlay(Graphics g)
  {
    // A fade out (dir 1) darkens to black, a fade in (dir -1) clears from black.
    if (fadeLen > 0) TextDraw.fillAlpha(g, 0, 0, 320, 240, ((fadeDir > 0 ? fadeTime : fadeLen - fadeTime) * 255 / fadeLen) << 24);
    if (flashTime > 0) TextDraw.fillAlpha(g, 0, 0, 320, 240, 0xC0FFFFFF);
  }

  // ---- scenes, actors, party ----

  public static void enterScene(int id)
  {
    sceneIndex = id;
  }

  public static void registerActor(Actor a)
  {
    actorSlots[a.attributes[1]] = (short) actorCount;
    actors[actorCount++] = a;
  }

  public static Actor getActor(int id)
  {
    for (int i = 0; i < actorCount; i++) {
      if (actors[i].attributes[1] == id) return actors[i];
    }
    return null;
  }

  public static Actor createEnemy(int type, boolean register)
  {
    return null;
  }

  public static void applyHeroType(int type)
  {
  }

  public static void gatherParty()
  {
    for (int i = 1; i < partySize; i++) {
      Actor a = getActor(partyIds[i]);
      a.attributes[8] = hero.attributes[8];
      a.attributes[9] = hero.attributes[9];
    }
    hero.historyCount = 0;
  }

  public static String titleOf(int id)
  {
    return GameData.tags[id];
  }

  public static void leaveBattle()
  {
  }

  public static void restoreScene()
  {
  }

  public static void tryActorAction(Actor a, boolean forward)
  {
  }

  public static int entryFor(int actorId)
  {
    return -1;
  }

  public static void resumeScript()
  {
  }

  // ---- sound and record stores ----

  public static void playMusic(int track)
  {
    if (track != currentMusic) SoundPlayer.stop2(currentMusic);
    // initPlayers keeps the players of one music track and of 9 and 10 only.
    if (track != loadedMusic && track < 9) {
      SoundPlayer.initPlayers(track);
      loadedMusic = track;
    }
    currentMusic = track;
    SoundPlayer.play(track, -1, false);
  }

  /** RMS_CONFIG_DREAM 1 holds the sound setting; RMS_GAME_DREAM 1 the game, 2 marks it complete. */
  public static boolean saveRecord(String name, int id)
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (name.equals("RMS_CONFIG_DREAM")) out.writeBoolean(soundOn);
      else if (id == 1) out.writeShort(sceneIndex);
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(name, true);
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
      RecordStore rs = RecordStore.openRecordStore(name, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
      rs.closeRecordStore();
      if (name.equals("RMS_CONFIG_DREAM")) soundOn = in.readBoolean();
      else savedScene = in.readShort();
    } catch (Exception e) {
      // No record yet: the defaults stay.
    }
  }

  /** [1]: a complete game save exists. */
  public static boolean[] getSaveFlags()
  {
    boolean[] flags = new boolean[2];
    try {
      RecordStore rs = RecordStore.openRecordStore("RMS_GAME_DREAM", false);
      flags[1] = rs.getNumRecords() >= 2;
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    return flags;
  }
}
