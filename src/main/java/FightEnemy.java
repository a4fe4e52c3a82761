/*
 * Runs a battle enemy whose stats, names and skills come from the GameData map tables at row
 * attributes[14]. initStats copies that row into stats, and chooseAction picks a skill and returns
 * it as an int array. updateState and onStateChanged turn the state in attributes[3] into a
 * handler call and an animation frame. canAttack lets one low-hp special skill fire per instance,
 * since nothing in this class sets it back to true.
 */
import java.util.Hashtable;

public class FightEnemy extends Actor {
	/**
	 * Frames per state, keyed by attributes[3] as a decimal string. Rows come in blocks of four,
	 * with one entry per attributes[15] value, and only states 5 to 12 have a row.
	 */
	private static Hashtable actionTable = new Hashtable();
	private boolean canAttack = true;
	private short attackType;
	static {
		actionTable.put(String.valueOf((short)5),new short[]{0,0,0,0});
		actionTable.put(String.valueOf((short)6),new short[]{0,0,0,0,3,3,3,3});
		actionTable.put(String.valueOf((short)7),new short[]{0,0,0,0});
		actionTable.put(String.valueOf((short)8),new short[]{0,0,0,0});
		actionTable.put(String.valueOf((short)9),new short[]{1,1,1,1,5,5,5,5,6,6,6,6,7,7,7,7});
		actionTable.put(String.valueOf((short)10),new short[]{2,2,2,2});
		actionTable.put(String.valueOf((short)11),new short[]{0,0,0,0});
		actionTable.put(String.valueOf((short)12),new short[]{4,4,4,4});
	}
	public void initStats(){
		short attrID = attributes[14];
		if(attrID == -1)System.out.println("Fihgt Enemy initProperty ERROR! DataID = -1, actorID ="+attributes[1]+", plz set DATAID");
		short[] drawStat = GameData.mapBaseStats[attrID];
		stats = new short[23];
		// The base-stat row needs at least 12 entries. stats starts zeroed, so += acts as a copy.
		for(int i = 0; i <= 11; i++){
			stats[i] += drawStat[i];
		}
		stats[13] = 4;
		//成长率
		this.setScore(GameData.mapStats[attrID][2]);
		//护甲类型
		stats[16] = GameData.mapStats[attrID][0];
		//获取默认技能
		stats[17] = GameData.mapSkills[attrID].length > 0 ? GameData.mapSkills[attrID][0]: -1;
		stats[19] = 0;
		stats[20] = 0;
	}
	public String getName(){
		short dataId = this.attributes[14];
		return GameData.mapNames[dataId][0];
	}
	public String getDescription(){
		short dataId = this.attributes[14];
		return GameData.mapNames[dataId][1];
	}
	public String getTitle() {
		return getName();
	}
	public int[] chooseAction(){
		short attrID = this.attributes[14];
		short hp = stats[1];
		int skill;
		if(attrID == -1)return null;
		short[] attrs = GameData.mapStats[attrID];

		//根据敌人类型攻击，并获取攻击技能id
		attackType = GameData.mapStats[attrID][1];
		// hp is stats[1], compared to stats[2] with integer division. With stats[2] = 100 the
		// limits are 50 and 20, so type 5 casts the attrs[12] skill at hp 21 to 50 and the
		// attrs[14] skill at 20 or below.
		switch (attackType) {
			case 1:
				if(hp <= stats[2]/2 && TextDraw.chance(30) && canAttack){
					canAttack = false;
					return new int[] {1, attrs[14], GameData.skillStats[attrs[14]][3], GameData.skillStats[attrs[14]][4], GameData.skillStats[attrs[14]][5],2};
				}
				break;
			case 2:
				if(hp <= stats[2]/2){
					if(TextDraw.chance(50) && canAttack){
						canAttack = false;
						return new int[] {1, attrs[12], GameData.skillStats[attrs[12]][3], GameData.skillStats[attrs[12]][4], GameData.skillStats[attrs[12]][5],1};
					}else if(TextDraw.chance(50) && canAttack){
						canAttack = false;
						return new int[] {1, attrs[14], GameData.skillStats[attrs[14]][3], GameData.skillStats[attrs[14]][4], GameData.skillStats[attrs[14]][5],2};
					}
				}
				break;
			case 3:
				if(hp <= stats[2]/5 && canAttack){
					canAttack = false;
					return new int[] {1, attrs[14], GameData.skillStats[attrs[14]][3], GameData.skillStats[attrs[14]][4], GameData.skillStats[attrs[14]][5],2};
				}
				break;
			case 4:
				if(hp <= stats[2]/2 && canAttack){
					canAttack = false;
					return new int[] {1, attrs[14], GameData.skillStats[attrs[14]][3], GameData.skillStats[attrs[14]][4], GameData.skillStats[attrs[14]][5],2};
				}
				break;
			case 5:
				if(hp > stats[2]/5 && hp <= stats[2]/2){
					if(canAttack){
						canAttack = false;
						return new int[] {1, attrs[12], GameData.skillStats[attrs[12]][3], GameData.skillStats[attrs[12]][4], GameData.skillStats[attrs[12]][5],1};
					}
				}else if(hp <= stats[2]/5 && canAttack){
					canAttack = false;
					return new int[] {1, attrs[14], GameData.skillStats[attrs[14]][3], GameData.skillStats[attrs[14]][4], GameData.skillStats[attrs[14]][5],2};
				}
				break;
			default:;
		}
		//根据概率使用攻击，并获取攻击技能id
		int skillIndex = 10;
		// Tries the skill and chance pairs at 10–11, 12–13 and 14–15 in order, skipping -1 skills;
		// the first successful roll wins. Its slot (i-10)/2 is 0, 1 or 2, the same numbering the
		// attrs[12] and attrs[14] branches above use.
		for(int i = skillIndex; i <= 14; i += 2){
			skill = attrs[i];
			if(skill != -1){
				if(TextDraw.chance(attrs[i+1])){
					return new int[] {1, skill, GameData.skillStats[skill][3], GameData.skillStats[skill][4], GameData.skillStats[skill][5],(short)(i-10)/2};
				}
			}
		}
		return BattleScene.ACTION_ROW_A;
	}
	public byte updateState(){
		switch(attributes[3]){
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
				onStun();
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
		return hitCount;
	}
	public void onCast(){
		if(this.isIdle()){
			this.setState((short)6);
		}
	}
	public void onRun(){
	}
	public void onJump(){
	}
	public void onStun(){
	}
	public void onGuard(){
		if(this.isIdle()){
			this.setState((short)6);
		}
	}
	public void onSkill(){
		if(this.isIdle()){
			this.setState((short)6);
		}
	}
	public void onBlock(){
	}
	public void onDefend(){
		if(this.isIdle()){
			this.removeFlags(8);
			this.removeFlags(512);
			this.addFlags(256);
			this.advanceFrame(true);
		}
	}
	public void applyLevel(int level, boolean first){
	}
	public byte[][] getFrames() {
		return null;
	}
	public void onStateChanged() {
		byte index = 0;
		switch(attributes[3]){
			case 6:
				if(this.isLowHp()){
					index = 1;
				}
				break;
			case 9:
				index = direction;
				break;
			case 10:
				index = flag;
				break;
		}
		// Entry is block * 4 + attributes[15]. Block is 1 for state 6 at low hp, direction for
		// state 9, flag for state 10 (only 0 fits its four entries), and otherwise 0. State 9 with
		// direction 2 and attributes[15] 1 reads entry 9, which is frame 6.
		super.setAnimFrame(((short[]) actionTable.get(String.valueOf(attributes[3])))[(index<<2)+attributes[15]]);
	}
}
