/*
 * Represents one weapon unit: its current attack, clip, reserve and reload stats, its upgrade
 * levels, and the static state shared by all units. initType reads the base stats from
 * ActorBase.tables[1] and the level caps from tables[2], and the set*Level methods then overwrite
 * the stats with per-level entries from tables[2]. The getStat, getNextStat, getCurrentStat,
 * describe and describeNext methods read the maximum, next and current values of the same table
 * rows. Constructed units join the static units Vector unless they are type 16 or 17. loadData
 * must run before updateShake, drawCrosshair or drawScope, because those index the tables and
 * images it loads.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActorBase;
import unnamed.TableLoader;

public final class Creature
{
    protected boolean temporary;
    
	/**
	 * Images named "star0", "star1" and so on, loaded by loadData; the count comes from
	 * crosshairData[16][0][0].
	 */
	private static Image[] starImages;
	/**
	 * Per type: rows 0 to 3 hold the x and y of each crosshair arm, and row 4 holds the shake
	 * step, shake length and image indices.
	 */
	private static short[][][] crosshairData;
	public static short[][][] speedData;

	/**
	 * Owned units in list order; each unit's listIndex must match its position here, because
	 * assignSlot swaps entries by that index.
	 */
	public static Vector units;
	public static int maxUnits;
	/**
	 * Two equip slots; a unit's slot field mirrors where it sits here, and is -1 when it is in
	 * none.
	 */
	public static Creature[] slots;
	protected int listIndex;
	
	public static Creature hammer;
	public static Creature grenade;
    public static int coreTimer;
    public static int coreMaxHp;
    public static int coreHp;	
	public static int strikeTimer;
	
	protected byte slot;
	protected int type;
	
	protected int attackLevel;
	private int maxAttack;
	
	protected int capacityLevel;
	private int maxCapacity;
	protected int reloadLevel;
	private int maxReload;
	private int evolveCount;
	//Upgrade
	
	protected int nameText;
	protected int hudIcon;
	protected int bigIcon;
	protected int listIcon;
	protected int descText;
	private int reloadTime;
	protected int moveBonus;
	protected int clipSize;
	protected int clipAmmo;
	protected int maxReserve;
	protected int reserveAmmo;
	protected int blastRadius;
	protected int penetration;
	protected int attack;
	protected int power;
	protected int pellets;
	protected int sellPrice;
	protected float falloff;
	
	private int shakeTimer = 0;
	/**
	 * Added to 3 to pick the arm image from row 4, and tested against 0 to choose the scope
	 * overlay.
	 */
	public static byte crosshairState;
	
	/**
	 * listIndex is read before the add, so it equals the new element's position; types 16 and 17
	 * get an index but are never added to units.
	 */
	public Creature(final int p_type){ 
		initType(p_type);
		this.listIndex = units.size();
		if (this.type == 16){
			grenade = this;
		}else if (this.type == 17){
			hammer = this;
			coreTimer = 0;
			// For type 17, coreMaxHp takes the reload column of tables[1].
			coreMaxHp = this.reloadTime;
			coreHp = 0;
		}else{
			units.addElement(this);
		}
		this.slot = -1;
		this.temporary = false;
	}
	
	/**
	 * A level of 0 or less only resets the level field and leaves the stat that initType loaded
	 * from tables[1] in place.
	 */
	public final void setLevels(int p_attack, int p_capacity, int p_reload){
		if (p_attack > 0){
			this.setAttackLevel(p_attack);
		}else{
			this.attackLevel = 0;
		}
		if (p_capacity > 0){
			this.setCapacityLevel(p_capacity);
		}else{
			this.capacityLevel = 0;
		}
		if (p_reload > 0){
			this.setReloadLevel(p_reload);
		}else{
			this.reloadLevel = 0;
		}
	}
	
	/**
	 * Attack for level n sits at index 2n-1 of the type's tables[2] row; for example, level 3
	 * reads index 5.
	 */
	public final void setAttackLevel(int p_level){
	    this.attackLevel = p_level;
		this.attack = ActorBase.tables[2][this.type][0 + (this.attackLevel << 1) - 1];
	}
    
	/**
	 * Capacity for level n uses three entries from 31+3n-2: the clip size, then the reserve, then
	 * the value that getNextValue reads. For example, level 2 reads indices 35 and 36.
	 */
	public final void setCapacityLevel(int p_level){
		this.capacityLevel = p_level;
		this.clipSize = ActorBase.tables[2][this.type][31 + this.capacityLevel *3 - 2];
		this.maxReserve = ActorBase.tables[2][this.type][31 + this.capacityLevel *3 - 1];
	}
    
	/**
	 * Reload time for level n sits at index 47+2n-1; for example, level 2 reads index 50.
	 */
	public final void setReloadLevel(int p_level){
		this.reloadLevel = p_level;
		this.reloadTime = ActorBase.tables[2][this.type][47 + (this.reloadLevel << 1) - 1];
	}
    
	/**
	 * Returns the value at the capped level. Type 16 reports its reserve column instead of its
	 * clip, and case 3 returns the cap count itself rather than a table value.
	 */
	public final int getStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				return ActorBase.tables[2][this.type][0 + (this.maxAttack << 1) - 1];
			}
			case 2:{
				if (this.type == 16){
					return ActorBase.tables[2][this.type][31 + this.maxCapacity *3 - 1];
				}
				return ActorBase.tables[2][this.type][31 + this.maxCapacity *3 - 2];
			}
			case 3:{
				return this.maxReload;
			}
			default:{
				return 0;
			}
		}
	}
    
	/**
	 * Returns the value one level above the current one, or the capped value once the stat is
	 * maxed. In (attackLevel + 1 << 1), the addition binds first, so level 2 reads index 5.
	 */
	public final int getNextStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				if (this.canUpgradeAttack()){
					return ActorBase.tables[2][this.type][0 + (this.attackLevel + 1 << 1) - 1];
				}
				return ActorBase.tables[2][this.type][0 + (this.maxAttack << 1) - 1];
			}
			case 2:{
				if (this.type == 16 && this.canUpgradeCapacity()){
					return ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3 - 1];
				}else if (this.canUpgradeCapacity()){
					return ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3 - 2];
				}
				if (this.type == 16){
					return ActorBase.tables[2][this.type][31 + this.maxCapacity *3 - 1];
				}
				return ActorBase.tables[2][this.type][31 + this.maxCapacity *3 - 2];
			}
			case 3:{
				if (this.canUpgradeReload()){
					return this.reloadLevel + 1;
				}
				return this.maxReload;
			}
			default:{
				return 0;
			}
		}
	}
    
	/**
	 * Type 16 reports its reserve here as well, keeping its capacity figure consistent with
	 * getStat and getNextStat.
	 */
	public final int getCurrentStat(final byte p_statType){
		switch (p_statType){
			case 1:{
				return this.attack;
			}
			case 2:{
				if (this.type == 16){
					return this.maxReserve;
				}
				return this.clipSize;
			}
			case 3:{
				return this.reloadLevel;
			}
			default:{
				return 0;
			}
		}
	}
	
	/**
	 * Builds display text for the current stats. Types 6, 7, 8 and 15 show attack times 5, so an
	 * attack of 12 reads "60". Reload is shown in tenths, so 25 reads "2.5".
	 */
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
				// Type 0 shows a fixed suffix in place of its reserve count.
				if (this.type == 0){
					return new StringBuffer().append(this.clipSize).append("/+,").toString();
				}
				return new StringBuffer().append(this.clipSize).append("/").append(this.maxReserve).toString();
			}
			case 3:{
				if (this.type == 16){
					return "0";
				}
				return new StringBuffer().append("").append(this.reloadTime / 10.0f).toString();
			}
			default:{
				return null;
			}
		}
	}
	
	/**
	 * Same layout as describe, but shows "current->next" while an upgrade remains, using the same
	 * table indices as the set*Level methods.
	 */
	public final String describeNext(final byte p_describeType){
		switch (p_describeType){
			case 0:{
				// Each evolution state maps to its own ActorBase string, 154, 155 or 156.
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
				if (this.canUpgradeAttack()){
					if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
						return new StringBuffer().append(this.attack * 5).append("->").append(ActorBase.tables[2][this.type][0 + (this.attackLevel + 1 << 1) - 1] * 5).toString();
					}
					return new StringBuffer().append(this.attack).append("->").append(ActorBase.tables[2][this.type][0 + (this.attackLevel + 1 << 1) - 1]).toString();
				}else{
					if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
						return new StringBuffer().append("").append(this.attack * 5).toString();
					}
					return new StringBuffer().append("").append(this.attack).toString();
				}
			}
			case 2:{
				if (this.canUpgradeCapacity()){
					if (this.type == 0){
						return new StringBuffer().append(this.clipSize).append("/+,->").append(ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3 - 2]).append("/+,").toString();
					}
					return new StringBuffer().append(this.clipSize).append("/").append(this.maxReserve).append("->").append(ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3 - 2]).append("/").append(ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3 - 1]).toString();
				}else{
					if (this.type == 0){
						return new StringBuffer().append(this.clipSize).append("/+,").toString();
					}
					return new StringBuffer().append(this.clipSize).append("/").append(this.maxReserve).toString();
				}
			}
			case 3:{
				if (this.type == 16){
					return "0";
				}
				if (this.canUpgradeReload()){
					return new StringBuffer().append(this.reloadTime / 10.0f).append("->").append(ActorBase.tables[2][this.type][47 + (this.reloadLevel + 1 << 1) - 1] / 10.0f).toString();
				}
				return new StringBuffer().append("").append(this.reloadTime / 10.0f).toString();
			}
			default:{
				return null;
			}
		}
	}
	
	/**
	 * The type must be set first, because every read below indexes by it. Type 17 skips the
	 * tables[2] caps, so on a new object its levels and caps stay at their default of 0.
	 */
	public final void initType(final int p_type){
		this.type = p_type;
		this.nameText = ActorBase.tables[1][this.type][0];
		this.attack = ActorBase.tables[1][this.type][1];
		this.clipSize = ActorBase.tables[1][this.type][3];
		this.maxReserve = ActorBase.tables[1][this.type][4];
		this.reloadTime = ActorBase.tables[1][this.type][5];
		this.power = ActorBase.tables[1][this.type][6];
		this.blastRadius = ActorBase.tables[1][this.type][8];
		this.moveBonus = ActorBase.tables[1][this.type][12];
		this.hudIcon = ActorBase.tables[1][this.type][15];
		this.bigIcon = ActorBase.tables[1][this.type][16];
		this.listIcon = ActorBase.tables[1][this.type][17];
		this.descText = ActorBase.tables[1][this.type][18];
		// The sell price is a quarter of column 7, using integer division: 130 gives 32.
		this.sellPrice = ActorBase.tables[1][this.type][7] * 25 / 100;
		if (this.type != 17){
			this.attackLevel = 0;
			this.capacityLevel = 0;
			this.reloadLevel = 0;
			this.maxAttack = ActorBase.tables[2][this.type][0];
			this.maxCapacity = ActorBase.tables[2][this.type][31];
			this.maxReload = ActorBase.tables[2][this.type][47];
			this.evolveCount = ActorBase.tables[2][this.type][56];
		}
		// Column 2 of tables[1] serves as penetration for types 1 and 13 and as the pellet count
		// for types 6, 7, 8 and 15; every other type gets 1 for both.
		if (this.type == 1 || this.type == 13){
			this.penetration = ActorBase.tables[1][this.type][2];
		}else{
			this.penetration = 1;
		}
		if (this.type == 6 || this.type == 7 || this.type == 8 || this.type == 15){
			this.pellets = ActorBase.tables[1][this.type][2];
		}else{
			this.pellets = 1;
		}
		// A unit starts with a full clip and a full reserve.
		this.clipAmmo = this.clipSize;
		this.reserveAmmo = this.maxReserve;
		this.falloff = 0.1f;
		// Constructing a unit also marks its type unlocked in GameScreen.
		GameScreen.unlocked[p_type] = true;
	}
	
	public final boolean canUpgradeAttack(){
		if (this.attackLevel < this.maxAttack){
			return true;
		}
		return false;
	}
	
	public final boolean canUpgradeCapacity(){
		if (this.capacityLevel < this.maxCapacity){
			return true;
		}
		return false;
	}
	
	public final boolean canUpgradeReload(){
		if (this.reloadLevel < this.maxReload){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 when evolveCount is 0 or less, 2 while any of the three stats can still be
	 * upgraded, and 1 once an evolvable unit is fully upgraded.
	 */
	public final byte evolutionState(){
		if (this.evolveCount > 0){
			if (this.canUpgradeAttack()){
				return 2;
			}
			if (this.canUpgradeCapacity()){
				return 2;
			}
			if (this.canUpgradeReload()){
				return 2;
			}
			return 1;
		}else{
			return 0;
		}
	}
    
	/**
	 * Stage 0 asks whether the unit is fully upgraded and evolvable; stages 1 to 3 ask whether
	 * that one stat can still be raised; any other value gives false.
	 */
	public final boolean isStage(final int p_status){
		switch (p_status){
			case 0:{
				if (this.evolutionState() == 1){
					return true;
				}
				break;
			}
			case 1:{
				if (this.canUpgradeAttack()){
					return true;
				}
				break;
			}
			case 2:{
				if (this.canUpgradeCapacity()){
					return true;
				}
				break;
			}
			case 3:{
				if (this.canUpgradeReload()){
					return true;
				}
				break;
			}
		}
		return false;
	}
    
	/**
	 * Acts only once all three stats are at their caps, and awards at most one achievement per
	 * call, for the unit's type, only if it is not already held.
	 */
	public final void tryUnlock(){
		if (this.canUpgradeAttack() || this.canUpgradeCapacity() || this.canUpgradeReload()){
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
	
	/**
	 * Reads the entry just after the next level's stat entry, for example index 2n for attack at
	 * level n. Case 0 reads entry 56, the same column that initType stores as evolveCount.
	 */
	public final int getNextValue(final byte p_status){
		switch (p_status){
			case 0:{
				return ActorBase.tables[2][this.type][56];
			}
			case 1:{
				return ActorBase.tables[2][this.type][0 + (this.attackLevel + 1 << 1)];
			}
			case 2:{
				return ActorBase.tables[2][this.type][31 + (this.capacityLevel + 1) *3];
			}
			case 3:{
				return ActorBase.tables[2][this.type][47 + (this.reloadLevel + 1 << 1)];
			}
			default:{
				return -1;
			}
		}
	}
    
	/**
	 * Integer percentage of all levels taken: levels 2, 1 and 1 against caps 5, 3 and 2 give
	 * 4*100/10 = 40. The caps must not sum to zero.
	 */
	public final int progressPercent(){
		return (this.attackLevel + this.capacityLevel + this.reloadLevel) * 100 / (this.maxAttack + this.maxCapacity + this.maxReload);
	}
	
	/**
	 * Equips the unit at p_index. If the slot was occupied, the two units trade list positions.
	 * For example, with A at index 2 in the slot and B at index 5 assigned, B moves to index 2 and
	 * A to index 5.
	 */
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
	
	/**
	 * Each table or image set loads only while its field is still null, so repeat calls are cheap.
	 * The image count is read from the star table, so that table is loaded first.
	 */
	public static void loadData(){
		if (crosshairData == null){
			final TableLoader loader = TableLoader.getInstance();
			if (loader.load(ActorBase.paths[3] + "star", "3d")){
				crosshairData = loader.get3dTable();
				// The loader is reset after each table is taken, before the next load.
				loader.reset();
			}
		}
		if (starImages == null){
			starImages = new Image[crosshairData[16][0][0]];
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
	
	/**
	 * Clears the slots, the units list and the two special units, but leaves the loaded tables,
	 * images and core counters unchanged.
	 */
	public static void clearAll(){
		for (int i = 0; i < slots.length; ++i){
			slots[i] = null;
		}
		if (units != null){
			units.removeAllElements();
		}
		if (hammer != null){
			hammer = null;
		}
		if (grenade != null){
			grenade = null;
		}
	}
    
	/**
	 * Expected once per frame: a shot restarts the timer at the type's row-4 length, and otherwise
	 * the timer counts down by one to 0.
	 */
	protected final void updateShake(){
		if (GameScreen.shotFired){
			this.shakeTimer = Creature.crosshairData[this.type][4][1];
		}else{
			if (this.shakeTimer > 0){
				--this.shakeTimer;
			}
		}
	}
    
	// draws the same image four times, rotated, pushed outward by the shake timer
	protected final void drawCrosshair(final Graphics p_graphics){
		if (this.type != 1 && this.type != 13){
			// Anchor 20 is TOP|LEFT. The region size always comes from the image at row-4 index 2.
			// The transforms 6, 3 and 5 are the standard Sprite rotations by 270, 180 and 90
			// degrees. With shakeTimer 3 and a step of 2, each arm moves 6 pixels outward.
			p_graphics.drawImage(Creature.starImages[Creature.crosshairData[this.type][4][3 + Creature.crosshairState]], Creature.crosshairData[this.type][0][0], Creature.crosshairData[this.type][0][1] - this.shakeTimer * Creature.crosshairData[this.type][4][0], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.crosshairData[this.type][4][3 + Creature.crosshairState]], 0, 0, Creature.starImages[Creature.crosshairData[this.type][4][2]].getWidth(), Creature.starImages[Creature.crosshairData[this.type][4][2]].getHeight(), 6, Creature.crosshairData[this.type][1][0] - this.shakeTimer * Creature.crosshairData[this.type][4][0], Creature.crosshairData[this.type][1][1], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.crosshairData[this.type][4][3 + Creature.crosshairState]], 0, 0, Creature.starImages[Creature.crosshairData[this.type][4][2]].getWidth(), Creature.starImages[Creature.crosshairData[this.type][4][2]].getHeight(), 3, Creature.crosshairData[this.type][2][0], Creature.crosshairData[this.type][2][1] + this.shakeTimer * Creature.crosshairData[this.type][4][0], 20);
			p_graphics.drawRegion(Creature.starImages[Creature.crosshairData[this.type][4][3 + Creature.crosshairState]], 0, 0, Creature.starImages[Creature.crosshairData[this.type][4][2]].getWidth(), Creature.starImages[Creature.crosshairData[this.type][4][2]].getHeight(), 5, Creature.crosshairData[this.type][3][0] + this.shakeTimer * Creature.crosshairData[this.type][4][0], Creature.crosshairData[this.type][3][1], 20);
		}
	}
	
	/**
	 * Draws the type's full overlay at the origin, then one of two indicator images at (21, 160),
	 * chosen by whether crosshairState is 0.
	 */
	protected final void drawScope(final Graphics p_graphics){
		p_graphics.drawImage(Creature.starImages[Creature.crosshairData[this.type][4][4]], 0, 0, 20);
		if (Creature.crosshairState == 0){
			p_graphics.drawImage(Creature.starImages[13], 21, 160, 20);
		}else{
			p_graphics.drawImage(Creature.starImages[12], 21, 160, 20);
		}
	}
	
	static {
		Creature.units = new Vector();
		// maxUnits is set here but is not read anywhere in this class.
		Creature.maxUnits = 20;
		Creature.slots = new Creature[2];
		Creature.starImages = null;
		Creature.crosshairData = null;
		Creature.speedData = null;
	}
}
