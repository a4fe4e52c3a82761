import javax.microedition.lcdui.Graphics;

public class Animation {

    /** Actor this animation belongs to. */
    public Actor owner;

    /** {frame, sub-frame} cursor passed to the TileMap. */
    public short[] state = new short[2];

    /** Index into Game.tileMaps. */
    public short spriteId = 0;

    /** Animation index within that TileMap */
    public short animId = 0;

    public int worldX     = -100;
    public int worldY     = -100;

    /** draw() only renders when its last argument equals this value. */
    public int activeAt = 0;

    /** When true the animation is drawn at worldX/worldY relative to the camera; otherwise at the given base plus the offsets. */
    public boolean followCamera;

    /** Pixel offset from the base position passed to draw() */
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * Number of loops left to play.
     * When it counts down to 0 after a finished loop, draw() returns true.
     */
    public int remaining;

    public Animation(short spriteIndex, short animationId, int worldX, int worldY,
                     int offsetX, int offsetY, boolean followCamera, int remaining,
                     int activeAt, Actor owner) {
        spriteId  = spriteIndex;
        animId = animationId;
        // Starting at frame 0 before the positions are set means every new animation plays from
        // its first frame.
        reset();
        this.worldX = worldX;
        this.worldY = worldY;
        this.offsetX       = offsetX;
        this.offsetY       = offsetY;
        this.followCamera  = followCamera;
        this.remaining     = remaining;
        this.activeAt      = activeAt;
        this.owner         = owner;
    }

    /**
     * Renders one frame of this animation.
     *
     * @param g          the Graphics context
     * @param camOffsetX base x used when the animation does not follow the camera
     * @param camOffsetY base y used when the animation does not follow the camera
     * @param tickCount  value compared with activeAt
     * @return true when the animation has finished all of its loops and should be removed
     */
    public boolean draw(Graphics g, int camOffsetX, int camOffsetY, int tickCount) {
        boolean animationFinished = false;
        // Only ticks equal to activeAt step or draw, so on any other tick this call does nothing
        // and returns false.
        if (activeAt == tickCount) {
            // The cursor advances before drawing, so the first frame shown is whatever
            // advanceCursor moves to from (0, 0).
            this.step();
            try {
                final TileMap tilemap = Game.tileMaps[spriteId];
                if (this.followCamera) {
                    // World coordinates minus the camera give screen coordinates; offsetX/offsetY
                    // are ignored in this mode.
                    tilemap.drawCells(g, animId, state[0], this.worldX - Game.cameraX, this.worldY - Game.cameraY, false);
                } else {
                    tilemap.drawCells(g, animId, state[0], camOffsetX + this.offsetX, camOffsetY + this.offsetY, false);
                }
            } catch (Exception err) {
                // A drawing failure is logged and swallowed, so loop counting below still runs and
                // the animation can still finish.
                err.printStackTrace();
            }
            // count down the remaining loops each time the animation reaches its end
            if (this.isAnimDone()) {
                // The check is done after every stepped tick, so remaining drops once per tick
                // that the cursor sits on the last tile.
                this.remaining--;
                // Only the exact value 0 ends the animation; starting with remaining at 0 or less
                // makes it count down forever and never report finished.
                if (this.remaining == 0) {
                    animationFinished = true;
                }
            }
        }
        return animationFinished;
    }

    public final void reset() {
        state[1] = state[0] = 0;
    }
    public final boolean isAnimDone() {
        return Game.tileMaps[spriteId].isLastTile(animId, state);
    }

    public final boolean canTrigger() {
        final boolean flagged = Game.tileMaps[spriteId].hasFlag(animId, state[0]);
        // Both checks require sub-frame 0, so a frame triggers only on its first sub-step, not on
        // every repeat.
        return state[1] == 0 && flagged;
    }

    public final boolean hasFrame() {
        final int flagTop = Game.tileMaps[spriteId].getFlagTop(animId, state[0]);
        return state[1] == 0 && flagTop != 0;
    }

    public final int getFrameTime() {
        return Game.tileMaps[spriteId].getFlagLow(animId, state[0]);
    }

    public final int getFrameDuration() {
        return Game.tileMaps[spriteId].getFlagHigh(animId, state[0]);
    }

    public final void step() {
        Game.tileMaps[spriteId].advanceCursor(animId, state);
    }
}
