package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActorBase;
import unnamed.TableLoader;

public final class Creature
{
    protected boolean dirty;
    
	private static Image[] starImages;
	private static short[][][] unitData;
	public static short[][][] speedData;

	public static Vector units;
	public static int maxUnits;
	public static Creature[] slots;
	protected int listIndex;
	
	public static Creature playerCore;
	public static Creature enemyCore;
    public static int coreTimer;
    public static int coreMaxHp;
    public static int coreHp;	
	public static int spawnCount;
	
	protected byte slot;
	protected int type;
	
	protected int weaponLevel;
	private int maxWeapon;
	
	protected int armorLevel;
	private int maxArmor;
	protected int skillLevel;
	private int maxSkill;
	private int evolveCount;
	//Upgrade
	
	protected int baseHp;
	protected int hpCost;
	protected int goldCost;
	protected int timeCost;
	protected int sellValue;
	private int cost;
	protected int cooldown;
	protected int defense;
	protected int baseDefense;
	protected int speed;
	protected int baseSpeed;
	protected int range;
	protected int levelCap1;
	protected int attack;
	protected int power;
	protected int levelCap2;
	protected int fadeStep;
	protected float animSpeed;
	
	private int shakeTimer = 0;
	public static byte skinIndex;
	
	public Creature(final int p_type){ 
		initType(p_type);
		this.listIndex = units.size();
		if (this.type == 16){
			enemyCore = this;
		}else if (this.type == 17){
			playerCore = this;
			coreTimer = 0;
			coreMaxHp = this.cost;
			coreHp = 0;
		}else{
			units.addElement(this);
		}
		this.slot = -1;
		this.dirty = false;
	}
	
	public final void setLevels(int p_wp, int p_ap, int p_su){
		if (p_wp > 0){
			this.setWeaponLevel(p_wp);
		}else{
			this.weaponLevel = 0;
		}
		if (p_ap > 0){
			this.setArmorLevel(p_ap);
		}else{
			this.armorLevel = 0;
		}
		if (p_su > 0){
			this.setSkillLevel(p_su);
		}else{
			this.skillLevel = 0;
		}
	}
	
	public final void setWeaponLevel(int p_wp){
	    this.weaponLevel = p_wp;
		this.attack = ActorBase.tables[2][this.type][0 + (this.weaponLevel << 1) - 1];
	}
    
	public final void setArmorLevel(int p_level){
		this.armorLevel = p_level;
		this.defense = ActorBase.tables[2][this.type][31 + this.armorLevel *3 - 2];
		this.speed = ActorBase.tables[2][this.type][31 + this.armorLevel *3 - 1];
	}
    
	public final void setSkillLevel(int p_level){
		this.skillLevel = p_level;
		this.cost = ActorBase.tables[2][this.type][47 + (this.skillLevel << 1) - 1];
	}
    
	public final int getStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				return ActorBase.tables[2][this.type][0 + (this.maxWeapon << 1) - 1];
			}
			case 2:{
				if (this.type == 16){
					return ActorBase.tables[2][this.type][31 + this.maxArmor *3 - 1];
				}
				return ActorBase.tables[2][this.type][31 + this.maxArmor *3 - 2];
			}
			case 3:{
				return this.maxSkill;
			}
			default:{
				return 0;
			}
		}
	}
    
	public final int getNextStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				if (this.canUpgradeWeapon()){
					return ActorBase.tables[2][this.type][0 + (this.weaponLevel + 1 << 1) - 1];
				}
				return ActorBase.tables[2][this.type][0 + (this.maxWeapon << 1) - 1];
			}
			case 2:{
				if (this.type == 16 && this.canUpgradeArmor()){
					return ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3 - 1];
				}else if (this.canUpgradeArmor()){
					return ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3 - 2];
				}
				if (this.type == 16){
					return ActorBase.tables[2][this.type][31 + this.maxArmor *3 - 1];
				}
				return ActorBase.tables[2][this.type][31 + this.maxArmor *3 - 2];
			}
			case 3:{
				if (this.canUpgradeSkill()){
					return this.skillLevel + 1;
				}
				return this.maxSkill;
			}
			default:{
				return 0;
			}
		}
	}
    
	public final int getCurrentStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				return this.attack;
			}
			case 2:{
				if (this.type == 16){
					return this.speed;
				}
				return this.defense;
			}
			case 3:{
				return this.skillLevel;
			}
			default:{
				return 0;
			}
		}
	}
	
	public final String describe(final byte p_describeType){
		switch (p_describeType){
			case 0:{
				if (this.evolutionState() == 1){
					return "\u672a\u8fdb\u5316";
				}
				if (this.evolutionState() == 0){
					return "\u5df1\u8fdb\u5316";
				}
				// any other state falls through to the attack text
			}
			case 1:{
				if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
					return new StringBuffer().append("").append(this.attack * 5).toString();
				}
				return new StringBuffer().append("").append(this.attack).toString();
			}
			case 2:{
				if (this.type == 0){
					return new StringBuffer().append(this.defense).append("/+,").toString();
				}
				return new StringBuffer().append(this.defense).append("/").append(this.speed).toString();
			}
			case 3:{
				if (this.type == 16){
					return "0";
				}
				return new StringBuffer().append("").append(this.cost / 10.0f).toString();
			}
			default:{
				return null;
			}
		}
	}
	
	public final String describeNext(final byte p_describeType){
		switch (p_describeType){
			case 0:{
				if (this.evolutionState() == 1){
					return ActorBase.getString(154);
				}
				if (this.evolutionState() == 0){
					return ActorBase.getString(155);
				}
				if (this.evolutionState() == 2){
					return ActorBase.getString(156);
				}
				// any other state falls through to the attack text
			}
			case 1:{
				if (this.canUpgradeWeapon()){
					if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
						return new StringBuffer().append(this.attack * 5).append("->").append(ActorBase.tables[2][this.type][0 + (this.weaponLevel + 1 << 1) - 1] * 5).toString();
					}
					return new StringBuffer().append(this.attack).append("->").append(ActorBase.tables[2][this.type][0 + (this.weaponLevel + 1 << 1) - 1]).toString();
				}else{
					if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
						return new StringBuffer().append("").append(this.attack * 5).toString();
					}
					return new StringBuffer().append("").append(this.attack).toString();
				}
			}
			case 2:{
				if (this.canUpgradeArmor()){
					if (this.type == 0){
						return new StringBuffer().append(this.defense).append("/+,->").append(ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3 - 2]).append("/+,").toString();
					}
					return new StringBuffer().append(this.defense).append("/").append(this.speed).append("->").append(ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3 - 2]).append("/").append(ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3 - 1]).toString();
				}else{
					if (this.type == 0){
						return new StringBuffer().append(this.defense).append("/+,").toString();
					}
					return new StringBuffer().append(this.defense).append("/").append(this.speed).toString();
				}
			}
			case 3:{
				if (this.type == 16){
					return "0";
				}
				if (this.canUpgradeSkill()){
					return new StringBuffer().append(this.cost / 10.0f).append("->").append(ActorBase.tables[2][this.type][47 + (this.skillLevel + 1 << 1) - 1] / 10.0f).toString();
				}
				return new StringBuffer().append("").append(this.cost / 10.0f).toString();
			}
			default:{
				return null;
			}
		}
	}
	
	public final void initType(final int p_type){
		this.type = p_type;
		this.baseHp = ActorBase.tables[1][this.type][0];
		this.attack = ActorBase.tables[1][this.type][1];
		this.defense = ActorBase.tables[1][this.type][3];
		this.speed = ActorBase.tables[1][this.type][4];
		this.cost = ActorBase.tables[1][this.type][5];
		this.power = ActorBase.tables[1][this.type][6];
		this.range = ActorBase.tables[1][this.type][8];
		this.cooldown = ActorBase.tables[1][this.type][12];
		this.hpCost = ActorBase.tables[1][this.type][15];
		this.goldCost = ActorBase.tables[1][this.type][16];
		this.timeCost = ActorBase.tables[1][this.type][17];
		this.sellValue = ActorBase.tables[1][this.type][18];
		this.fadeStep = ActorBase.tables[1][this.type][7] * 25 / 100;
		if (this.type != 17){
			this.weaponLevel = 0;
			this.armorLevel = 0;
			this.skillLevel = 0;
			this.maxWeapon = ActorBase.tables[2][this.type][0];
			this.maxArmor = ActorBase.tables[2][this.type][31];
			this.maxSkill = ActorBase.tables[2][this.type][47];
			this.evolveCount = ActorBase.tables[2][this.type][56];
		}
		if (this.type == 1 || this.type == 13){
			this.levelCap1 = ActorBase.tables[1][this.type][2];
		}else{
			this.levelCap1 = 1;
		}
		if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
			this.levelCap2 = ActorBase.tables[1][this.type][2];
		}else{
			this.levelCap2 = 1;
		}
		this.baseDefense = this.defense;
		this.baseSpeed = this.speed;
		this.animSpeed = 0.1f;
		GameScreen.unlocked[p_type] = true;
	}
	
	public final boolean canUpgradeWeapon(){
		if (this.weaponLevel < this.maxWeapon){
			return true;
		}
		return false;
	}
	
	public final boolean canUpgradeArmor(){
		if (this.armorLevel < this.maxArmor){
			return true;
		}
		return false;
	}
	
	public final boolean canUpgradeSkill(){
		if (this.skillLevel < this.maxSkill){
			return true;
		}
		return false;
	}
	
	public final byte evolutionState(){
		if (this.evolveCount > 0){
			if (this.canUpgradeWeapon()){
				return 2;
			}
			if (this.canUpgradeArmor()){
				return 2;
			}
			if (this.canUpgradeSkill()){
				return 2;
			}
			return 1;
		}else{
			return 0;
		}
	}
    
	public final boolean isStage(final int p_status){
		switch (p_status){
			case 0:{
				if (this.evolutionState() == 1){
					return true;
				}
				break;
			}
			case 1:{
				if (this.canUpgradeWeapon()){
					return true;
				}
				break;
			}
			case 2:{
				if (this.canUpgradeArmor()){
					return true;
				}
				break;
			}
			case 3:{
				if (this.canUpgradeSkill()){
					return true;
				}
				break;
			}
		}
		return false;
	}
    
	public final void tryUnlock(){
		if (this.canUpgradeWeapon() || this.canUpgradeArmor() || this.canUpgradeSkill()){
			return;
		}
		if (this.type == 13 && !GameScreen.achievements[30]){
			GameScreen.unlockAchievement((byte)30);
			return;
		}
		if (this.type == 14 && !GameScreen.achievements[31]){
			GameScreen.unlockAchievement((byte)31);
			return;
		}
		if (this.type == 15 && !GameScreen.achievements[32]){
			GameScreen.unlockAchievement((byte)32);
			return;
		}
		if (this.type == 10 && !GameScreen.achievements[33]){
			GameScreen.unlockAchievement((byte)33);
			return;
		}
		if (this.type == 12 && !GameScreen.achievements[34]){
			GameScreen.unlockAchievement((byte)34);
			return;
		}
		if (this.type == 9 && !GameScreen.achievements[35]){
			GameScreen.unlockAchievement((byte)35);
			return;
		}
	}
	
	public final int getNextValue(final byte p_status){
		switch (p_status){
			case 0:{
				return ActorBase.tables[2][this.type][56];
			}
			case 1:{
				return ActorBase.tables[2][this.type][0 + (this.weaponLevel + 1 << 1)];
			}
			case 2:{
				return ActorBase.tables[2][this.type][31 + (this.armorLevel + 1) *3];
			}
			case 3:{
				return ActorBase.tables[2][this.type][47 + (this.skillLevel + 1 << 1)];
			}
			default:{
				return -1;
			}
		}
	}
    
	public final int progressPercent(){
		return (this.weaponLevel + this.armorLevel + this.skillLevel) * 100 / (this.maxWeapon + this.maxArmor + this.maxSkill);
	}
	
	protected static void assignSlot(final int p_index, final byte p_slotType){
		Creature offsetCreature = null;
		Creature creature = (Creature)units.elementAt(p_index);
		if (slots[p_slotType] != null){
			offsetCreature = slots[p_slotType];
			slots[p_slotType] = null;
            offsetCreature.slot = -1;
		}
		slots[p_slotType] = creature;
		creature.slot = p_slotType;
		if (offsetCreature != null){
			offsetCreature.slot = -1;
			creature.listIndex = offsetCreature.listIndex;
			offsetCreature.listIndex = p_index;
			units.setElementAt(offsetCreature, p_index);
			units.setElementAt(creature, creature.listIndex);
		}
	}
	
	public static void loadData(){
		if (unitData == null){
			final TableLoader loader = TableLoader.getInstance();
			if (loader.load(ActorBase.paths[3] + "star", "3d")){
				unitData = loader.get3dTable();
				loader.reset();
			}
		}
		if (starImages == null){
			starImages = new Image[unitData[16][0][0]];
			for (int m = 0; m < starImages.length; ++m){
				starImages[m] = ActorBase.loadImage((byte)6, "star" + m);
			}
		}
		if (speedData == null){
			final TableLoader speedLoader = TableLoader.getInstance();
			if (speedLoader.load(ActorBase.paths[3] + "speed", "3d")){
				speedData = speedLoader.get3dTable();
				speedLoader.reset();
			}
		}
	}
	
	public static void clearAll(){
		for (int i = 0; i < slots.length; ++i){
			slots[i] = null;
		}
		if (units != null){
			units.removeAllElements();
		}
		if (playerCore != null){
			playerCore = null;
		}
		if (enemyCore != null){
			enemyCore = null;
		}
	}
    
	protected final void updateShake(){
		if (GameScreen.shotFired){
			this.shakeTimer = Creature.unitData[this.type][4][1];
		}else{
			if (this.shakeTimer > 0){
				--this.shakeTimer;
			}
		}
	}
    
	// draws the same image four times, mirrored and rotated, pushed outward by the shake timer
	protected final void drawFrame(final Graphics p_graphics){
		if (this.type != 1 && this.type != 13){
			p_graphics.drawImage(Creature.starImages[Creature.unitData[this.type][4][3 + Creature.skinIndex]], Creature.unitData[this.type][0][0], Creature.unitData[this.type][0][1] - this.shakeTimer * Creature.unitData[this.type][4][0], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.unitData[this.type][4][3 + Creature.skinIndex]], 0, 0, Creature.starImages[Creature.unitData[this.type][4][2]].getWidth(), Creature.starImages[Creature.unitData[this.type][4][2]].getHeight(), 6, Creature.unitData[this.type][1][0] - this.shakeTimer * Creature.unitData[this.type][4][0], Creature.unitData[this.type][1][1], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.unitData[this.type][4][3 + Creature.skinIndex]], 0, 0, Creature.starImages[Creature.unitData[this.type][4][2]].getWidth(), Creature.starImages[Creature.unitData[this.type][4][2]].getHeight(), 3, Creature.unitData[this.type][2][0], Creature.unitData[this.type][2][1] + this.shakeTimer * Creature.unitData[this.type][4][0], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.unitData[this.type][4][3 + Creature.skinIndex]], 0, 0, Creature.starImages[Creature.unitData[this.type][4][2]].getWidth(), Creature.starImages[Creature.unitData[this.type][4][2]].getHeight(), 5, Creature.unitData[this.type][3][0] + this.shakeTimer * Creature.unitData[this.type][4][0], Creature.unitData[this.type][3][1], 20);
		}
	}
	
	protected final void drawPanel(final Graphics p_graphics){
		p_graphics.drawImage(Creature.starImages[Creature.unitData[this.type][4][4]], 0, 0, 20);
		if (Creature.skinIndex == 0){
			p_graphics.drawImage(Creature.starImages[13], 21, 160, 20);
		}else{
			p_graphics.drawImage(Creature.starImages[12], 21, 160, 20);
		}
	}
	
	static {
		Creature.units = new Vector();
		Creature.maxUnits = 20;
		Creature.slots = new Creature[2];
		Creature.starImages = null;
		Creature.unitData = null;
		Creature.speedData = null;
	}
}
