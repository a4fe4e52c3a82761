/**
 * An actor with empty setup and hooks and no frames. Each update just calls tryAction(false) and
 * returns 0.
 */
public class SimpleEnemy extends Actor {
	public SimpleEnemy(){
	}
	public void initStats(){
	}
	public void onStateChanged() {
	}
	public byte[][] getFrames(){
		return null;
	}
	public byte updateState(){
		tryAction(false);
		return 0;
	}
	public void applyLevel(int level, boolean first){
	}
}
