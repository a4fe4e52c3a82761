/**
 * An actor that takes over as Game.activeActor when the hero is not busy and either stands inside
 * its bounding box or markResultShown has been called. The previous active actor is retired before
 * the swap. Its init, state-change and level hooks are empty.
 */
public class BattleState extends Actor
{
  private boolean resultShown;

  public void initStats()
  {
  }

  public void onStateChanged()
  {
  }

  public byte updateState()
  {
    if (Game.activeActor != this) {
      Hero player = Game.hero;
      if (player.isBusy()) return 0;
      short[] bounds = getBoundingBox();
      if ((resultShown) || (TextDraw.contains(player.attributes[8], player.attributes[9], bounds[0], bounds[1], bounds[2], bounds[3])))
      {
        if ((Game.activeActor != null) && (Game.activeActor != this)) {
          // The displaced actor loses its script (index -1), gains flag 256 and has flags 8 and 16
          // cleared.
          Game.activeActor.scriptIndex = -1;
          Game.activeActor.addFlags(256);
          Game.activeActor.removeFlags(8);
          Game.activeActor.removeFlags(16);
        }
        Game.activeEntry = Game.entryFor(this.attributes[1]);
        Game.activeActorId = this.attributes[1];
        Game.activeActor = this;
      }
    }
    return 0;
  }

  public byte[][] getFrames()
  {
    return new byte[][] { Actor.actionIds, new byte[0] };
  }

  public void applyLevel(int level, boolean first)
  {
  }

  public void markResultShown()
  {
    resultShown = true;
  }
}
