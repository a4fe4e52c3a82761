/**
 * An actor with two behaviours chosen by mode. By default it chases the hero in state 13 and
 * readies a battle on reach. With mode 1 it walks to (targetX, targetY) and drags Game.followerIds
 * along.
 */
public class ChaseEnemy extends Actor {

    /**
     * Frame table indexed by [attributes[3]][attributes[15]] (state, facing).
     */
    private static final short[][] normalMoveTable = {
            {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2},  {0, 0, 1, 2},
            {3, 3, 4, 5},
            {}, {}, {}, {}, {}, {}, {}, {}, {3, 3, 4,
                    5}, {},
    };
    // Frame table used when mode == 1.
    private static final short[][] leadMoveTable = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},  {0, 0, 0, 0},
            {3, 3, 4, 5},
            {}, {}, {}, {}, {}, {}, {}, {}, {0, 0, 0,
                    0}, {},
    };

    /** Countdown frames before this actor may act again in onIdle(). */
    private int   cooldown;
    /** Position at the start of followTarget(), used to shift the followers by the distance moved. */
    private static int   lastX, lastY;

    /** 1 = walk toward (targetX, targetY) and drag the followers along; otherwise chase the hero. */
    private int   mode = 0;

    public ChaseEnemy() {
    }

    /**
     * Game.createActor passes 1 for class type 2. Any value other than 1 behaves like the default
     * constructor.
     */
    public ChaseEnemy(int mode) {
        this.mode = mode;
    }

    /**
     * stats[23] gets attributes[17], the target id updateState looks up. The actor starts in state
     * 0.
     */
    public void initStats() {
        stats = new short[26];
        stats[21] = attributes[16];
        stats[13] = attributes[18];
        stats[23] = attributes[17];
        stats[24] = attributes[19];
        stats[25] = attributes[20];
        setState((short)0);
    }
    public void onStateChanged() {
        if (mode == 1) {
            // leadMoveTable keeps the same rows as normalMoveTable but zeros out most of them, so a mode 1
            // actor mostly shows frame 0.
            super.setAnimFrame(leadMoveTable[attributes[3]][attributes[15]]);
        } else
        super.setAnimFrame(normalMoveTable[attributes[3]][attributes[15]]);
    }
    /**
     * The result is what Game.updateMap reads: 1 means this actor has readied its battle and
     * becomes the chaser.
     */
    public byte updateState() {
        // A successful action ends this tick before any state handling or hit processing.
        if (tryAction(false)) {
            return 0;
        }
        switch (attributes[3]) {
            case 13:
                chaseTarget();
                break;
            default:
                super.updateState();
                break;
        }
        // A hitCount of 1 is set by chaseTarget() when the hero is within reach; with no target id
        // in stats[23] it is cleared.
        if(this.hitCount == 1) {
            final short targetId = this.stats[23];
            if (targetId != -1) {
                final Actor target = Game.getActor(targetId);
                // Only a BattleScene target is refreshed. Any other id leaves hitCount at 1, so
                // the actor reports 1 again every tick.
                if (target != null && target instanceof BattleScene) {
                    ((BattleScene) target).refresh();
                }
            } else {
                this.hitCount = 0;
            }
        }
        return this.hitCount;
    }
    public void onIdle() {
        // A mode 1 actor never leaves its idle state on its own; only followTarget moves it.
        if (mode == 1)
        { return; }
        // Seeing the hero switches to chase state 13 before the cooldown is consulted.
        if (canSeeTarget()) { setState((short) 13); }
        else if(cooldown > 0) {      // delay before next action
            cooldown--;
        } else if(TextDraw.randomChance(8)) {   // random chance to wander
            setFacing((short) TextDraw.randomInt(4));
            setState((short) 1);
        }
    }
    public void onWalk() {

    }
    public void onAttack() {

    }
    public void onHurt() {
        // The step result counts only together with inAttackRange(). Either failing turns the
        // actor by getDirection().
        if (mode == 1) { setState((short) 0); return; }
        // Moving in the current facing direction counts as a step; the result decides whether to
        // keep going or turn.
        final boolean moved = moveBy(attributes[15], 0, 0);
        if (inAttackRange() && moved) {
            if (isIdle() && TextDraw.randomChance(20)) {
                // After stopping at random, the actor waits 30 idle ticks before it may wander
                // again.
                cooldown = 30;
                setState((short) 0);
            } else if(canSeeTarget()) {
                setState((short) 13);           // resumed chase
            }
        } else {
            setFacing(getDirection());
        }
    }
    /**
     * Dispatches the walk by mode, so a default chaser never runs followTarget.
     */
    public void onDie() {
        if (mode == 1) { followTarget(); }
        else { moveToTarget(); }
    }
    public void chaseTarget() {
        // custom state 13 — chase and attack hero

        if (mode == 1) { setState((short) 0); return; }

        // stateTime counts ticks spent in the chase so the first tick can turn toward the hero.
        this.stateTime++;
        if (!canSeeTarget()) { setState((short) 0);  return; }

        if(this.stateTime == 1 || this.isIdle()) {
            // The direction toward the hero is passed through oppositeDirection() on the first
            // chase tick or whenever the actor is idle.
            oppositeDirection(getDirectionTo(Game.hero));
        }
        final boolean moved = moveBy(this.attributes[15], 0, 0);
        // Reach is tested before the fallback, so an actor in reach keeps its facing this tick.
        if(isInReach()) {
            hitCount = 1;
        } else if(!inAttackRange() || !moved) {
            setFacing(getDirection());
        }
    }
    public byte[][] getFrames() {
        // The second frame list is always empty.
        return new byte[][]{Actor.actionIds, new byte[0]};
    }
    /** This actor's own position lies inside getBoundingBox(). */
    public boolean inAttackRange() {
        final short[] box = this.getBoundingBox();
        return TextDraw.contains(this.attributes[8], this.attributes[9],
                box[0], box[1], box[2], box[3]);
    }
    /** The hero's position lies inside getBoundingBox(), unless the hero is hidden. */
    public boolean canSeeTarget() {
        final Hero hero = Game.hero;
        if (hero.isHidden()) return false;
        final short[] box = this.getBoundingBox();
        return TextDraw.contains(hero.attributes[8], hero.attributes[9],
                box[0], box[1], box[2], box[3]);
    }

    /** The hero's position lies inside the box of the current frame data. */
    public boolean isInReach() {
        // The box comes from frame 0 of animation (attributes[6], attributes[7]) placed at the
        // actor's own position.
        final short[] reach = Actor.getFrameData(this.attributes[6], this.attributes[7], (short) 0, this.attributes[8], this.attributes[9]);
        if (TextDraw.contains(Game.hero.attributes[8], Game.hero.attributes[9], reach[0], reach[1], reach[2], reach[3])) {
            return true;
        }
        return false;
    }
    public void applyLevel(final int level, final boolean first) {
    }
    // mode 1: steps toward (targetX, targetY) and moves the followers by the same distance.
    public void followTarget() {
        if (mode != 1) { return; }

        // The position before the move is kept so the followers can be moved by the same distance
        // afterwards.
        lastX = this.attributes[8];
        lastY = this.attributes[9];
        // When the actor already stands on the target, dir stays 1.
        int dir = 1;
        // x is closed before y. From (10, 50) toward (30, 20), dir is 1 until x reaches 30, then 2
        // until y reaches 20.
        if (this.attributes[8] < this.targetX) {
            dir = 1;
        } else if (this.attributes[8] > this.targetX) {
            dir = 0;
        } else if (this.attributes[9] < this.targetY) {
            dir = 3;
        } else if (this.attributes[9] > this.targetY) {
            dir = 2;
        }
        // Facing is only set when it changes.
        if (dir != this.attributes[15]){
            this.setFacing((short) dir);
        }
        // A blocked step increases stuckCount; after 4 blocked steps the walk ends even if the
        // target is not reached.
        if (!this.moveBy(this.attributes[15], 0, 0)) {
            ++this.stuckCount;
        }

        // This snaps to the target only when mapX/mapY has passed it in the facing direction, so a
        // step never leaves the actor beyond the target.
        switch (this.attributes[15]) {
            case 0:
                if (this.mapX < this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 1:
                if (this.mapX > this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 2:
                if (this.mapY < this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            case 3:
                if (this.mapY > this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
        }

        // && binds tighter than ||, so the walk ends when stuck 4 times or when both coordinates
        // match.
        if (this.stuckCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
            this.setState((short)0);
            this.oppositeDirection(this.arriveState);
            // Flag 64 marks an active move; clearing it only once keeps activeMoveCount from
            // dropping more than once per move.
            if (this.hasFlags(64)) {
                this.removeFlags(64);
                // Game.updateScript keeps a walk step waiting while activeMoveCount is above 0.
                Actor.activeMoveCount--;
            }
        }

        // Followers move by the distance actually covered this tick, including any snap to the
        // target.
        shiftFollowers(this.attributes[8] - lastX, this.attributes[9] - lastY);
    }
    /**
     * Adds the same delta to every listed follower's position. A zero delta leaves them where they
     * are.
     */
    public void shiftFollowers(int shiftX, int shiftY) {
        for (int i = 0; i < Game.followerIds.length; ++i) {
            // Every follower id must resolve to an actor; getActor() returning null would throw
            // here.
            Game.getActor(Game.followerIds[i]).attributes[8] += shiftX;
            // Both lookups resolve the same id, so x and y always move together.
            Game.getActor(Game.followerIds[i]).attributes[9] += shiftY;
        }
    }
}
