/**
 * Runs a wandering actor that takes animation frames from one of two tables, using the second when
 * the constructor gets 1. Stats entries 23 and 24 are the width and height of a box centred on
 * posX, posY, checked by isPlayerInRange against attributes[8] and [9]. onIdle waits out cooldown,
 * then on a chance(3) roll picks a facing (just 2 or 3 when only the height is non-zero, just 0 or
 * 1 when only the width is) and enters state 1. onHurt moves by attributes[15] and refaces via
 * getDirection() when the move fails or the point is outside the box; otherwise it may set
 * cooldown 30. updateState returns 0 without calling super.updateState when tryAction(false)
 * succeeds or visible is false.
 */
public class PatrolEnemy extends Actor {
	/** 记录是否为boss类型(=true:boss类型, =false:普通类型) */
	private boolean aggressive = false;
	private static final short[][] normalMoveTable = { { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 } };
	private static final short[][] bossMoveTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 } };
	/** 敌人移动冷却时间 */
	private int cooldown;

	public PatrolEnemy() {
	}

	public PatrolEnemy(int enemyType) {
		if (enemyType == 1) {
			aggressive = true;
		}
	}

	public void initStats() {
		stats = new short[25];
		stats[21] = attributes[16];
		attributes[15] = attributes[15];
		stats[13] = 6;
		stats[22] = 0;
		stats[23] = 0;
		stats[24] = 0;

		if (stats[13] < 0) {
			stats[13] = 4;
		}

		setState((short) 0);
	}

	public void onStateChanged() {
		if (aggressive) {
			super.setAnimFrame(bossMoveTable[attributes[3]][this.attributes[15]]);
		} else {
			super.setAnimFrame(normalMoveTable[attributes[3]][this.attributes[15]]);
		}
	}

	public byte updateState() {
		if (this.tryAction(false))
			return 0;
		if (!visible)
			return 0;
		super.updateState();
		return hitCount;
	}

	public void onIdle() {
		if (cooldown > 0) {
			cooldown--;
			return;
		}

		if (TextDraw.chance(3)) {
			int dir = 3;
			if (stats[23] == 0 && stats[24] != 0) {
				dir = TextDraw.chance(50) ? 3 : 2;
			} else if (stats[24] == 0 && stats[23] != 0) {
				dir = TextDraw.chance(50) ? 0 : 1;
			} else {
				dir = TextDraw.randomInt(4);
			}

			setFacing((short) dir);
			setState((short) 1);
		}
	}

	public void onWalk() {
	}

	public void onAttack() {
	}

	public void onHurt() {
		boolean move = this.moveBy(attributes[15], 0, 0);
		// 不在范围内或者不能移动就改变移动方向
		if (!this.isPlayerInRange() || !move) {
			this.setFacing(this.getDirection());
		} else if (this.isIdle()){
			if(TextDraw.chance(20)) {
				cooldown =30;
				this.setState((short) 0);
			}
		}
	}

	public void onDie() {
		this.moveToTarget();
	}

	public byte[][] getFrames() {
		return new byte[][] { Actor.actionIds, new byte[0] };
	}

	public void applyLevel(int level, boolean first) {
	}

	public boolean isPlayerInRange() {
		return TextDraw.inRect(attributes[8], attributes[9],
				posX - stats[23] / 2, posY - stats[24] / 2, posX + stats[23] / 2,
				posY + stats[24] / 2);
	}
}
