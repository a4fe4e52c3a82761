import javax.microedition.lcdui.Graphics;

/**
 * Follower — actor whose behaviour is selected by the role passed to the constructor:
 *
 *   role==0: when the hero enters the sight box, turns away from it and moves the
 *            drawn position (homeX, homeY) away and up each tick until it leaves
 *            the area around the actor
 *   role==1: reacts to the hero entering the sight box and then switches
 *            between states 0 and 2
 */
public class Follower extends Actor {

    private int          role;
    /**
     * Frame table indexed by [actionState][faceDirection].
     */
    public static final short[][] roleTable = {
        {0,  0,  0,  0}, {1,  1,  1,  1}, {0,  0,  0,  0},  {0,  0,  0,  0},
        {0, 0,  0,  0},
        {0,  0,  0,  0}, {0,  0,  0,  0}, {0,  0,  0,  0}, {0,  0,  0,  0}
    };
    /** Drawn position for role 0; starts at the spawn point. */
    private int homeX = 0;
    private int homeY = 0;
    private int idleTicks = 0;
    private int moveTicks = 0;
    /** Set when role 0 starts moving toward the hero, cleared when it stops. */
    private boolean engaged = false;
    /**
     * Constructor
     *
     * @param role behaviour variant
     */
    public Follower(int role) {
        this.role = role;
    }
    /**
     * Initialises the stats; roles 0 and 2 remember the spawn position.
     */
    public void initStats() {
        this.stats = new short[23];
        this.attributes[3] = 0;
        this.attributes[15] = attributes[15];
        this.stats[21] = this.attributes[17];
        // stats[13] is the distance role 0 moves its drawn position per tick; homeY rises by 10 /
        // 2 + 1 = 6 per tick.
        this.stats[13] = 10;
        if (this.role == 2 || this.role == 0) {
            this.homeX = this.attributes[8];
            this.homeY = this.attributes[9];
        }
    }
    public void onStateChanged() {
        super.setAnimFrame(roleTable[attributes[3]][attributes[15]]);
    }
    public void applyLevel(final int level, final boolean first) {
    }
    public byte updateState() {
        if (this.tryAction(false)) { return 0; }
        switch (this.attributes[3]) {
            case 0:
                onIdle();
                break;
            case 1:
                onHurt();
                break;
            case 2:
                onWalk();
                break;
            case 3:
                onAttack();
                break;
            case 4:
                onDie();
                break;
            case 5:
                onCast();
                break;
            case 6:
                onRun();
                break;
            case 7:
                onJump();
                break;
            case 8:
                // State 8 shares the idle handler with state 0.
                onIdle();
                break;
            case 9:
                onGuard();
                break;
            case 10:
                onSkill();
                break;
            case 11:
                onBlock();
                break;
            case 12:
                onDefend();
                break;
        }
        return 0;
    }

    public void onIdle() {
        switch (this.role) {
            case 0:
                if (this.isTargetInSight()) {
                    final Actor target = this.getTarget();
                    if (target.attributes[8] > this.attributes[8]) {
                        this.setFacing((short) 0);     // target right  → face left
                    } else {
                        this.setFacing((short) 1);      // target left  → face right
                    }
                    this.engaged = true;
                    this.setState((short)1);
                    // attributes[4] is set to 100 each time the hero is first noticed.
                    this.attributes[4] = 100;
                }
                break;
            case 1:
            {
                final Actor target = this.getTarget();
                if (this.isTargetInSight()) {
                    if (target.attributes[3] == 1) {
                        this.setState((short) 1);
                    } else if(target instanceof Hero) {
                        this.setState((short) 1);
                    }
                }
            } break;
            default:
                break;
        }
    }

    public void onHurt() {
        if (this.role == 0) {
            switch (this.attributes[15]) {
                case 0:
                    this.homeX -= this.stats[13];
                    break;
                case 1:
                    this.homeX += this.stats[13];
                    break;
            }
            // The drawn position moves up on every tick regardless of facing, while x changes only
            // for facings 0 and 1.
            this.homeY -= this.stats[13] / 2 + 1;
            // The box spans 320 to the left but 240 to the right and 240 above and below, measured
            // from the actor's own position; once the drawn position leaves it, flag 16 is cleared
            // and the actor returns to idle.
            if (!TextDraw.contains(this.homeX, this.homeY, this.attributes[8] - 320, this.attributes[9] - 240, this.attributes[8] + 240, this.attributes[9] + 240)) {
                this.removeFlags(16);
                this.engaged = false;
                this.setState((short) 0);
            }
            return;
        }
        if (this.role == 1) {
            // Role 1 only changes state once the current action has finished.
            if (this.isIdle()) {
                if (!this.isTargetInSight()) {
                    this.setState((short) 0);
                } else {
                    this.setState((short) 2);
                }
            }
            return;
        }
    }

    public void onWalk() {
        switch (this.role) {
            case 1:
                if (!this.isTargetInSight()) {
                    this.setState((short) 0);
                } else {
                    this.setState((short) 2);
                }
                break;
        }
    }
    public Actor getTarget() {
        return Game.hero;
    }


    /**
     * Renders this actor.
     *
     * role==0: draws at (homeX, homeY) relative to the actor's own position
     * role!=0: draws at the given position.
     *
     * @param g     the Graphics context
     * @param camX  screen x of the actor
     * @param camY  screen y of the actor
     */
    public void paint(final Graphics g, final int camX, final int camY) {
        if (this.role == 0) {
            // The drawn position is homeX/homeY shifted by the same camera offset as the actor, so
            // at spawn it draws exactly where the actor is.
            super.paint(g, this.homeX - (this.attributes[8] - camX), this.homeY - (this.attributes[9] - camY));
        } else {
            super.paint(g, camX, camY);
        }
    }
    public boolean isTargetInSight() {
        final short[] sightRect = this.getSightRect();
        return TextDraw.contains(this.getTarget().attributes[8], this.getTarget().attributes[9], sightRect[0], sightRect[1], sightRect[2], sightRect[3]);
    }
    public short[] getSightRect() {
        // This overwrites the shared boundingBox array, so a previous getSightRect() result
        // changes with the next call.
        this.boundingBox[0] = this.attributes[10];
        this.boundingBox[1] = this.attributes[11];
        this.boundingBox[2] = this.attributes[12];
        this.boundingBox[3] = this.attributes[13];
        return this.boundingBox;
    }
    public byte[][] getFrames() {
        // Returns null rather than an empty table, unlike the other actors.
        return null;
    }
}
