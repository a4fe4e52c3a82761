/**
 * An actor that stays still: every state and facing maps to animation frame 0, and each update
 * only calls tryAction before returning 0.
 */
public class Stationary extends Actor {

    /**
     * Indexed by [attributes[3]][attributes[15]]; five state rows by four facings, every entry
     * zero.
     */
    private static final short[][] zeroTable = {
        {0, 0, 0, 0},{0, 0, 0, 0},{0, 0, 0, 0},  {0, 0, 0, 0},
        {0, 0, 0, 0}
    };

    public void initStats() {
        stats = new short[23];
        stats[21] = this.attributes[16];
        this.attributes[15] = attributes[15];
        this.setState((short)0);
    }
    public void onStateChanged() {
        super.setAnimFrame(zeroTable[attributes[3]][attributes[15]]);
    }
    public void applyLevel(final int level, final boolean first) {
    }
    public byte updateState() {
        // Both branches return 0, so tryAction's result changes nothing.
        if (this.tryAction(false)) {
            return 0;
        }
        return 0;
    }
    public byte[][] getFrames() {
        return new byte[][]{Actor.actionIds, new byte[0]};
    }
}
