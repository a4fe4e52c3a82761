/*
 * Minimal Actor with 23 stats slots that makes one tryAction(false) attempt per update and paints
 * its current animation using attributes 7 and 15; its level and state hooks are empty.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends Actor{
	
	

	public byte[][] getFrames() {
		 return new byte[][] {Actor.actionIds, null};
	}

	public void initStats() {
		stats = new short[23];
	}

	public void onStateChanged() {
	
	}

	public void applyLevel(int level, boolean first) {
	
	}

	public byte updateState() {	
		tryAction(false);
		return 0;
	}
	
	public void paint(Graphics g, int x, int y) {
	
		TileMap anim = getAnimation();
		if(anim == null) return;
		anim.drawTilesDefault(g, attributes[7], offset[0], x, y, attributes[15] == 1);				
		 
		 }

}
