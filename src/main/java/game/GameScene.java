/*
 * Runs the in-game screen of a 3D wave shooter. isReady loads the chapter, sprites, player,
 * enemies, barricades and UI, then opens the first screen. Each frame, update polls keys and
 * dispatches on the byte state to that screen's handler. It then ticks player cooldowns, resets
 * keys and advances the widgets, while drawScene paints the 3D view, widgets and overlays for the
 * same state. Screens are entered through changeState, which records prevState, builds the widgets
 * for the new screen and assigns state last. Shared fields such as listCursor/listOffset,
 * selectedGun, messageType/result and smsState carry selections and dialog answers from one frame
 * to the next.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.MediaException;

import unnamed.ControlPanel;
import unnamed.ModelActor;
import unnamed.ProgressBar;
import unnamed.RichTextBox;
import unnamed.Banner;
import unnamed.DownloadLinks;
import unnamed.Vector3;

public final class GameScene extends GameScreen
{

	private int reservedState = 0;
	// 0: idle, 1: player stands at the lottery, 2: prize drawn
	private int lotteryState = 0;
	/**
	 * Set when the evolution-direction dialog (messageType 5) is accepted. The next yes in the
	 * messageType 1 dialog then calls initType on the selected gun instead of buying a stat
	 * upgrade, and clears the flag.
	 */
	private boolean evolvePending;
	/**
	 * Counter that cycles 0..4 while the evolve row blinks. Values 0 and 1 show one cursor frame
	 * and 2 to 4 the other, so the cursor alternates over a five-frame cycle.
	 */
	private int evolveBlink;
	/**
	 * Frame counter for the staged reveals: the death screen counts it to 26 and the
	 * wave-statistics screen to 81. changeState resets it to 0 on entering either screen, and a
	 * confirm key jumps straight to the end value.
	 */
	private int revealTick = 0;
	/**
	 * Set when the promotion dialog closes while tutorial 7 has not begun. The next confirm on the
	 * statistics screen then starts tutorial 7 instead of moving on, and while the flag is set
	 * updateInfo skips checkStory.
	 */
	private boolean tutorialPending = false;
	/**
	 * Index of the first barricade, in array order, with progress below 100 within 25 units of the
	 * player, or -1. It is rebuilt every gameplay frame and checked first by interact, so a
	 * repairable barricade takes priority over any shop.
	 */
	private int nearbyBarricade = -1;
	/**
	 * Shop code from the third column of the levelData[6] row the player stands within 25 units
	 * of. interact treats 0-15 as gun purchases, 16 as grenades, 18 as ammunition and 19 as the
	 * lottery; -1 means none. Codes 6 (early stages) and 10 are displayed but reset to -1.
	 */
	private int nearbyShop = -1; //附近有商店、任务index
	/**
	 * Current step of the radar offer, 0 to 5, as set by setRadarStep. It survives a detour to the
	 * money purchase, so changeState(21) coming back from state 19 resumes the same step.
	 */
	private int radarNum;
	/**
	 * Highlighted row of the SMS shop: 0..2 when radarHidden adds the radar row, otherwise 0..1.
	 * It is kept when coming back from the purchase screens numbered 17 and up.
	 */
	private int shopIndex;
	// 画面状态、上一个状态、返回的状态
	byte state;
	/**
	 * Assigned by every changeState to the state being left. Handlers that finish with
	 * changeState(prevState) therefore return to the screen that opened theirs; the next
	 * transition overwrites it.
	 */
	private byte prevState;
	/**
	 * Exit target of the upgrade screen and the SMS shop. changeState captures it only from the
	 * ready screens (for 7) or from states below 17 (for 17), so a round trip through the money
	 * purchase keeps the original exit.
	 */
	private byte returnState;
	// 准备界面：0 普通，1 每第三批，2 换区域之前
	private int readyType;
	// 升级、出售、快捷栏中选中的枪
	private int upgradeIndex;
	/**
	 * On the upgrade screen, true while the upgrade rows have focus rather than the gun list; on
	 * the quick screen, true while the inventory list is slid in. changeState clears it except
	 * when the upgrade screen is re-entered from state 19.
	 */
	private boolean listOpen;
	/**
	 * Equipment slot (0 or 1) that the quick screen edits. Switching to 1 is only allowed when
	 * Creature.slots[1] holds a gun.
	 */
	private byte quickSlot;
	/**
	 * While true, updateQuick ignores keys and moves the two quick panels by one slideStep per
	 * frame. slideStep runs between 0 and 3 at 80 pixels each, and listOpen decides the direction.
	 */
	private boolean sliding;
	private int slideStep;
	/**
	 * Step counter of the victory sequence run by updateWin; changeState(4) sets it to 0.
	 */
	private int winStep;
	/**
	 * True while the statistics screen moves bonusExp into progress one point per frame; cleared
	 * once bonusExp reaches 0.
	 */
	private boolean expCounting;
	// 第一次进入自动瞄准时提示一次
	private boolean autoHintPending = true;
	// 一次回复的生命数
	private int lifeBatch = 1;
	// 抽奖：0 等待，1 加速，2 减速，3 显示奖品
	private int lotteryPhase;
	/**
	 * Lottery frame counter. In phase 0 it counts 0..5 for each idle prize step, in phase 1 it
	 * rises to 25, and in phase 2 it falls back to 0.
	 */
	private int lotteryTick;
	/**
	 * The displayed prize advances only on a frame where lotteryTick equals this value, so the
	 * schedule in updateLottery that moves this value sets the spin speed.
	 */
	private int lotteryInterval;
	/**
	 * Frames the drawn prize stays on show in phase 3 before it is handed out; set to 50.
	 */
	private int lotteryDelay;
	/**
	 * Index into tables[10][chapter] and spriteNames for the prize on display. After the final
	 * roll it is also the type passed to new Creature.
	 */
	private int lotteryPrize;
	// 试玩版可以打到的批数（chapter*30+wave）
	private int trialLimit = 10;
	/**
	 * Current step 0..4 of the trial-end flow; changed only through setIntroStep.
	 */
	private int introStep;
	/**
	 * Position within the smsScripts row being shown. Row 0 is used at intro step 2, row 1 at
	 * intro step 4, and rows 2 and 3 at radar steps 1 and 3. It is set to 0 when a dialog opens
	 * and advanced by the confirm key.
	 */
	private int scriptLine;
	// 短信对话（getLabel 的编号）：0/1 试玩结束，2/3 雷达
	private static final short[][] smsScripts = {{2, 3, 4, 5}, {6, 8, 9, 10}, {22, 23, 24}, {30, 31, 32}};

	public final void clearScene() {
		super.clearScene();
	}

	/**
	 * Loads the scene in one call and returns true. After each loading step scrollX is raised to
	 * at least scrollWidth, which then grows by 20, so scrollX climbs through 40, 60, 80 and so on
	 * as work completes. At the end both values are set to the screen width. loadChapter runs
	 * before the sprites, player, enemies and barricades, and initUi runs before any world widget
	 * is touched.
	 */
	public final boolean isReady()
	{
		scrollWidth = 40;
		loadChapter();
		loadObjectSprites();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		initPlayer();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		// The two extra sprites are loaded only when GameStateMachine.extrasEnabled is set.
		if (GameStateMachine.extrasEnabled)
		{
			loadChqSprite();
			loadQsqSprite();
		}
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		initEnemies();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		loadBarricades();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		Creature.loadData();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		initUi();
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth+=20;
		sending = false;
		uiForm.setWidgetActive("world", true);
		updateInfoPanel();
		updateStatusPanel();
		// All prompt and status controls of the world widget start hidden. The gameplay loop shows
		// st9, st10, st11 and gu0 again only while the player is near a barricade or shop.
		for(int i=1;i<7;i++)
		{
			uiForm.getWidget("world").getControl("st"+i).setVisible(false);
		}
		uiForm.getWidget("world").getControl("st14").setVisible(false);
		for(int i=9;i<12;i++)
		{
			uiForm.getWidget("world").getControl("st"+i).setVisible(false);
		}
		uiForm.getWidget("world").getControl("gu0").setVisible(false);
		uiForm.getWidget("world").getControl("st18").setVisible(false);
		// A gameMode 0 session with stage above 0 resumes on a ready screen: 5 when the next area
		// begins at stage+1, 6 every third stage, else 3. For example, stage 5 with no area change
		// gives (5+1)%3 == 0 and opens 6. Every other case starts directly in gameplay.
		if(gameMode==0 && stage!=0){
			// The bounds test comes first so that the last area never reads past the end of
			// levelData[5].
			if(areaIndex+1<levelData[5].length && levelData[5][areaIndex+1][0]==(stage+1))
				changeState((byte)5);
			else if((stage+1)%3==0)
				changeState((byte)6);
			else
				changeState((byte)3);
		}else{
			changeState((byte)0);
		}
		// useDefaultLayout is a one-shot flag set by the victory flow: while it is set loadMeta is
		// skipped, and the flag is cleared.
		if(useDefaultLayout){
			useDefaultLayout = false;
		}else{
			loadMeta();
		}
		if(scrollX<scrollWidth)
			scrollX = scrollWidth;
		scrollWidth = getScreenWidth();
		playMusic("cj"+chapter);
		// 400 is Player.STARTED in the Mobile Media API, so a track that is already running is
		// left alone. Otherwise it is set to loop indefinitely (-1) and started, and a
		// MediaException is only printed.
		if(music!=null && music.getState()!=400)
		{
			music.setLoopCount(-1);
			try {
				music.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		checkStory(0);
		scrollX = getScreenWidth();
		wait = 0;
		return true;
	}

	/**
	 * Enters a screen. prevState is recorded, the case for newState configures that screen's
	 * widgets and fields, and state is assigned last. Inside the switch, state and prevState both
	 * still hold the old screen, which is how cases tell where they came from. Cases 7 and 9
	 * assign state early because refreshInventoryList reads it.
	 */
	private void changeState(byte newState)
	{
		prevState = state;
		switch(newState)
		{
		case 0://游戏流程
			// The stage is reset only when gameplay starts fresh or resumes after a ready screen,
			// the area change or the trial intro (states 0, 1, 3, 5, 6 and 23). Coming back from
			// menus, the quick screen, revive or purchases keeps the running wave.
			if (state <= 1 || state == 3 || state == 5 || state == 6 || state == 23)
				resetStage();
			uiForm.setWidgetActive("world", true);
			updateInfoPanel();//world载入
			updateStatusPanel();
			refreshRadarIcon();
			checkStory(0);
			break;
		case 1://游戏流程
		{
			// Moving to the next area: spawnPointStart is the previous area's column-1 value and
			// spawnPointCount is the difference. For example, values 4 and 9 give a count of 5
			// starting at 4.
			areaIndex++;
			if(areaIndex>0)
				spawnPointStart = levelData[5][areaIndex-1][1];
			spawnPointCount = levelData[5][areaIndex][1]-spawnPointStart;
			// The mesh whose id sits in column 4 of the levelData[1] row for the area just left is
			// no longer drawn or pickable.
			Mesh mesh = (Mesh)world.find(levelData[1][areaIndex-1][4]);
			mesh.setRenderingEnable(false);
			mesh.setPickingEnable(false);
			// The stage advances here, which is why the ready screen's Continue does not increment
			// it itself for readyType 2.
			stage++;

			uiForm.setWidgetActive("screen", true);
			uiForm.getWidget("screen").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("screen").getControl("ta0").setText("");
			uiForm.getWidget("screen").getControl("st1").setWidth((short) getScreenWidth());
			uiForm.getWidget("screen").getControl("st1").setHeight((short)162);
			uiForm.getWidget("screen").getControl("st1").setFrame(0, 0xc9);
			uiForm.getWidget("screen").getControl("st1").setY((short)35);
			uiForm.getWidget("screen").getControl("ta0").setHeight((short)80);
			uiForm.getWidget("screen").getControl("ta0").setY((short)206);
			uiForm.getWidget("screen").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("screen").getControl("st2").setText("");
			for(int i=3;i<5;i++)
			{
				uiForm.getWidget("screen").getControl("st"+i).setVisible(false);
			}
			// Teleporters open with the area: areas 1 and 2 show the first two, area 3 shows all
			// three. The gameplay loop chooses two-way or three-way routing depending on whether
			// the third one is visible.
			if(teleporterSprites!=null){
				if(areaIndex==1 || areaIndex==2)
				{
					teleporterSprites[0].visible = true;
					teleporterSprites[1].visible = true;
				}else if(areaIndex==3)
				{
					teleporterSprites[0].visible = true;
					teleporterSprites[1].visible = true;
					teleporterSprites[2].visible = true;
				}
			}
			checkStory(0);
			break;
		}
		case 2://游戏流程:死亡
			// Death screen: revealTick restarts so that update case 2 can show rows st3-st12,
			// which all start hidden, in pairs every 5 frames.
			revealTick = 0;
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("dead", true);
			uiForm.getWidget("dead").getControl("st1").setColor(0xF1F1F1);
			uiForm.getWidget("dead").getControl("st13").setColor(0xA7A5A5);
			for(int i=3;i<13;i++)
			{
				uiForm.getWidget("dead").getControl("st"+i).setColor(0xCCCCCC);
				uiForm.getWidget("dead").getControl("st"+i).setVisible(false);
			}
			// st8 shows all kills (normal plus headshot), and st11 shows what remains of
			// totalSpawn. Accuracy is hitCount*100/shotCount with integer division, so 30 hits
			// from 40 shots shows 75%. Zero shots shows 0% without dividing.
			uiForm.getWidget("dead").getControl("st8").setText(""+(killedCount + headshotKills));
			uiForm.getWidget("dead").getControl("st9").setText(""+killedCount);
			if (player.shotCount == 0) {
				uiForm.getWidget("dead").getControl("st10").setText("0%");
			} else {
				int percent = player.hitCount*100/player.shotCount;
				if(percent<=0)
					percent=0;
				uiForm.getWidget("dead").getControl("st10").setText(percent+"%");
			}
			uiForm.getWidget("dead").getControl("st12").setText("");
			uiForm.getWidget("dead").getControl("st11").setText(""+(totalSpawn-killedCount-headshotKills));
			uiForm.getWidget("dead").getControl("st7").setText("");
			uiForm.getWidget("dead").getControl("st6").setText("剩余敌人：");
			break;
		case 3://游戏流程
			// The three ready-screen cases build the same widget and differ only in readyType: 0
			// for state 3, 1 for state 6, 2 for state 5. On Continue, readyType 0 and 1 advance
			// the stage in place, while 2 enters state 1 for the next area.
			readyType = 0;
			uiForm.setWidgetActive("info", false);
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("ready", true);
			refreshReady();
			uiForm.getWidget("ready").getControl("st12").setVisible(false);
			break;
		case 4://游戏流程:胜利
			uiForm.setWidgetActive("info", false);
			winStep = 0;
			uiForm.setWidgetActive("youwin", true);
			uiForm.getWidget("youwin").getControl("st2").setColor(0xCCCCCC);
			uiForm.getWidget("youwin").getControl("st3").setColor(0xCCCCCC);
			uiForm.getWidget("youwin").getControl("st4").setColor(0xCCCCCC);
			// The clear bonus is credited immediately and named on st4: 1000, 3000 or 5000 for
			// chapters 0, 1 and 2. Any other chapter gets no bonus and keeps the previous st4
			// text.
			if (chapter == 0) {
				player.addScore(1000);
				uiForm.getWidget("youwin").getControl("st4").setText("1000金钱");
			} else if (chapter == 1) {
				player.addScore(3000);
				uiForm.getWidget("youwin").getControl("st4").setText("3000金钱");
			} else if (chapter == 2) {
				player.addScore(5000);
				uiForm.getWidget("youwin").getControl("st4").setText("5000金钱");
			}
			uiForm.getWidget("youwin").getControl("st2").setFrame(0, 0xec);
			uiForm.getWidget("youwin").getControl("st1").setX((short)(-60));
			// st2-st6 stay hidden until updateWin reaches step 9.
			for(int i=2;i<7;i++)
			{
				uiForm.getWidget("youwin").getControl("st"+i).setVisible(false);
			}
			break;
		case 5://游戏流程
			readyType = 0x2;
			uiForm.setWidgetActive("info", false);
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("ready", true);
			uiForm.getWidget("ready").getControl("st12").setVisible(false);
			refreshReady();
			break;
		case 6://游戏流程
			readyType = 1;
			uiForm.setWidgetActive("info", false);
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("ready", true);
			refreshReady();
			uiForm.getWidget("ready").getControl("st12").setVisible(false);
			break;

		case 7://游戏流程 升级
			// Returning from the money purchase (state 19) keeps the upgrade panel as it was. Any
			// other entry starts again at the top of the gun list with the panel closed.
			if (prevState != 19) {
				listOpen = false;
			}
			if (listOpen) {
				uiForm.getWidget("gunup").getControl("st11").setVisible(true);
				refreshUpgrade();
			} else {
				upgradeIndex = 0;
				listCursor = 0;
				listOffset = 0;
				evolvePending = false;
				selectedGun = (Creature) Creature.units.elementAt(listCursor);
				uiForm.setWidgetActive("gunup", true);
				uiForm.getWidget("gunup").getControl("st11").setVisible(false);
				uiForm.getWidget("gunup").getControl("st14").setGlyphs(28, ""+player.score, 7, 10);
				uiForm.getWidget("gunup").getControl("st7").setFrame(0,29);
				// state is set before refreshInventoryList, because that method adds the grenade
				// row and the extra scrollbar slot only when state is 7.
				state = newState;
				refreshInventoryList();
			}
			// returnState is taken only from the ready screens, so visits to state 19 in between
			// do not replace the exit target.
			if (prevState == 5 || prevState == 6 || prevState == 3) {
				returnState = prevState;
			}
			break;

		case 8://游戏流程 快速加强
			uiForm.setWidgetActive("world", false);
			listOpen = false;
			sliding = false;
			slideStep = 0;
			quickSlot = 0;
			listCursor = 0;
			listOffset = 0;
			// The quick screen opens on slot 0 with the list closed and not sliding.
			selectedGun = Creature.slots[quickSlot];


			uiForm.setWidgetActive("quick", true);
			uiForm.getWidget("quick").getControl("st10").setGlyphs(36, ((int)player.statValue((byte)0))+"/"+player.getMaxHealth(), 7, 10);
			((ProgressBar) uiForm.getWidget("quick").getControl("gu0")).setMax(player.getMaxHealth());
			((ProgressBar) uiForm.getWidget("quick").getControl("gu0")).setValue((long) player.statValue((byte) 0));
			uiForm.getWidget("quick").getControl("st13").setColor(0xff9933);
			uiForm.getWidget("quick").getControl("st13").setText(getString(player.currentLevelGoal()));
			// Below, the level bar gu1 spans from the current to the next tables[6] threshold
			// times 100. With thresholds 5 and 12 its maximum is 700, and progress 850 shows as
			// 350.
			uiForm.getWidget("quick").getControl("st12").setFrame(0, player.currentLevelTime());
			((ProgressBar) uiForm.getWidget("quick").getControl("gu1")).setMax(tables[6][player.levelIndex+1][1]*100-tables[6][player.levelIndex][1]*100);
			((ProgressBar) uiForm.getWidget("quick").getControl("gu1")).setValue(player.progress - tables[6][player.levelIndex][1]*100);
			refreshGunStats("quick", "st17");
			// The list panel st16 is parked at the right edge of the screen; updateQuick slides it
			// in 80 pixels per step.
			uiForm.getWidget("quick").getControl("st16").setX((short) getScreenWidth());
			refreshQuickSlot();
			break;
		case 9://游戏流程 卖钱
			// Same list as the upgrade screen but with frame 15 on st7. state is set to 9 before
			// the refresh so that the grenade row is left out.
			upgradeIndex = 0;
			listCursor = 0;
			listOffset = 0;
			evolvePending = false;
			selectedGun = (Creature) Creature.units.elementAt(listCursor);
			uiForm.setWidgetActive("gunup", true);
			uiForm.getWidget("gunup").getControl("st11").setVisible(false);
			uiForm.getWidget("gunup").getControl("st14").setGlyphs(28, ""+player.score, 7, 10);
			uiForm.getWidget("gunup").getControl("st7").setFrame(0,15);
			state = newState;
			refreshInventoryList();
			break;
		case 10://游戏流程 关卡数据统计
		{
			// Wave statistics: setWave receives the overall wave index chapter*30+stage, and the
			// heading names the next index. For example, chapter 1 stage 4 names wave 35.
			hideWorldPanels(true);
			statusForm.getControl("st2").reset();
			statusForm.getControl("st2").setFrame(0,31);
			statusForm.getControl("st2").setFrame(1,-1);
			statusForm.getControl("st3").setFrame(0,-1);
			menuIndex = 0;
			player.setWave(chapter * 30 + stage);
			expCounting = true;
			uiForm.setWidgetActive("info", true);
			// Rows st4-st17 get the highlight colour, except st12 and st16.
			for(int i=4;i<18;i++)
			{
				if(i!=12 && i!=16)
					uiForm.getWidget("info").getControl("st"+i).setColor(0xFF914E);
			}
			uiForm.getWidget("info").getControl("st0").setFrame(0, 0x6A);
			uiForm.getWidget("info").getControl("st3").setColor(0xFF1717);
			uiForm.getWidget("info").getControl("st5").setText(""+totalSpawn);
			uiForm.getWidget("info").getControl("st7").setText(""+killedCount);
			// Unlike the death screen, accuracy here never shows below 1%: zero shots or a
			// computed 0 both display 1%.
			int percent = player.shotCount == 0 ? 0 : player.hitCount*100/player.shotCount;
			if(percent<=0)
				percent=1;
			uiForm.getWidget("info").getControl("st9").setText(percent+"%");
			uiForm.getWidget("info").getControl("st11").setText("");
			uiForm.getWidget("info").getControl("st10").setText("");
			uiForm.getWidget("info").getControl("st14").setText(""+player.bonusExp);
			uiForm.getWidget("info").getControl("st17").setText(""+player.progress);
			uiForm.getWidget("info").getControl("st3").setText("击败第"+(chapter * 30 + stage+1)+"批敌人");
			((ProgressBar) uiForm.getWidget("info").getControl("gu0")).setMax(tables[6][player.levelIndex+1][1]*100-tables[6][player.levelIndex][1]*100);
			((ProgressBar) uiForm.getWidget("info").getControl("gu0")).setValue(player.progress - tables[6][player.levelIndex][1]*100);
			// Everything is hidden again so that updateInfo can reveal it row by row.
			for(int i=3;i<20;i++)
			{
				uiForm.getWidget("info").getControl("st"+i).setVisible(false);
			}
			uiForm.getWidget("info").getControl("gu0").setVisible(false);
			revealTick = 0;
			tutorialPending = false;
			//解锁
			if(chapter==0 && (stage+1)==5)
				((Mesh)qsqSprite.root.find(48)).setRenderingEnable(true);
			// In gameMode 0, counter 4 is incremented and gold equal to player.progress is added.
			if(gameMode == 0)
			{
				addCounter((byte)4);
				addGold((int)player.progress);
			}
			// Clearing stage 29 in chapters 0 and 1 unlocks achievements 27 and 28, and stage 39
			// in chapter 2 unlocks 29, each only if not already held.
			if(stage == 29){
				if(chapter==0 && !achievements[27])
					unlockAchievement((byte) 27);
				else if (chapter == 1 && !achievements[28])
					unlockAchievement((byte) 28);
			}else if(stage == 39 && chapter == 2 && !achievements[29]){
				unlockAchievement((byte) 29);
			}
			break;
		}
		case 11://系统菜单
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("system", true);
			// menuIndex resets only when the menu is opened from a screen numbered below 11, so
			// returning from help, settings or the info tabs keeps the highlighted row.
			if(state<11)
				menuIndex = 0;
			for(int i=0;i<6;i++)
			{
				// With extendedMenu an extra row sits at position 1, leading to the SMS shop in
				// handleMenuNav. Rows 1-5 (st9-st13) are spaced 30 pixels from y 120, and rows 2-5
				// take texts 131-134. Without it, rows 1-4 (st9-st12) sit from y 90 and take texts
				// 131-134.
				if(extendedMenu)
				{
					if(i!=0)
						uiForm.getWidget("system").getControl("st"+(i+8)).setY((short)(90+i*30));
					if(i!=1)
					{
						if(i==5)
							uiForm.getWidget("system").getControl("st" +(i+7)).getLayer(0).getControl("st1").setText(getString(134));
						else if(i==0)
							uiForm.getWidget("system").getControl("st" +(i+7)).getLayer(0).getControl("st1").setText(getString(130));
						else
							uiForm.getWidget("system").getControl("st" +(i+7)).getLayer(0).getControl("st1").setText(getString(i + 129));
					}
				}else{
					if(i==0)
						uiForm.getWidget("system").getControl("st" +(i+7)).getLayer(0).getControl("st1").setText(getString(130));
					else if(i<5)
					{
						uiForm.getWidget("system").getControl("st"+(i+8)).setY((short)(60+i*30));
						uiForm.getWidget("system").getControl("st" +(i+8)).getLayer(0).getControl("st1").setText(getString(i + 130));
					}
				}
			}
			refreshSystemMenu();
			break;
		case 12://帮助
			uiForm.setWidgetActive("help", true);
			pageIndex = 0;
			// menuSize is one more than the help text's page count.
			menuSize = ((RichTextBox)uiForm.getWidget("help").getControl("ta0")).getPageCount()+1;
			uiForm.getWidget("help").getControl("ta0").setColor(0xffffff);
			refreshHelp();
			break;
		case 13://设置
			uiForm.setWidgetActive("setting", true);
			uiForm.getWidget("setting").getControl("ta0").setColor(0x9D9B9B);
			for(int i=0;i<5;i++)
			{
				uiForm.getWidget("setting").getControl("st"+(i+6)).getLayer(0).getControl("st1").setText(getString(i+137));
			}
			refreshSettings();
			// A backup is taken on entry so that handleSettingsNav can restore it when the screen
			// is cancelled.
			backupSettings();
			break;
		case 14://成就
		{
			listCursor = 0;
			listOffset = 0;
			uiForm.setWidgetActive("infosuc", true);
			uiForm.getWidget("infosuc").getControl("st7").setColor(0xFFCC33);
			uiForm.getWidget("infosuc").getControl("st8").setColor(0x535353);
			uiForm.getWidget("infosuc").getControl("st9").setColor(0x535353);
			uiForm.getWidget("infosuc").getControl("ta0").setColor(0x999999);
			// Points come from column 1 of tables[12], one row per achievement. For example, rows
			// worth 10, 20 and 30 with the first and last unlocked show 40/60.
			int totalPoints = 0;
			int earnedPoints = 0;
			for (int idx = 0;idx< achievements.length;idx++ ) {
				totalPoints += tables[12][idx][1];
				if (achievements[idx]) {
					earnedPoints += tables[12][idx][1];
				}
			}
			uiForm.getWidget("infosuc").getControl("st35").setGlyphs(36, ""+earnedPoints +  "/" +  totalPoints, 7, 10);
			refreshAchievementList();
			break;
		}
		case 15://枪械资料
			listCursor = 0;
			listOffset = 0;
			uiForm.setWidgetActive("infogun", true);
			uiForm.getWidget("infogun").getControl("st8").setColor(0xFFCC33);
			uiForm.getWidget("infogun").getControl("st7").setColor(0x535353);
			uiForm.getWidget("infogun").getControl("st9").setColor(0x535353);
			uiForm.getWidget("infogun").getControl("ta0").setColor(0x999999);
			refreshGunList();
			break;
		case 16://统计
			listCursor = 0;
			listOffset = 0;
			uiForm.setWidgetActive("infostat", true);
			uiForm.getWidget("infostat").getControl("st9").setColor(0xFFCC33);
			uiForm.getWidget("infostat").getControl("st7").setColor(0x535353);
			uiForm.getWidget("infostat").getControl("st8").setColor(0x535353);
			refreshStatList();
			break;
		case 17://短信商店
			// The shop's exit target and shopIndex are reset only when arriving from below 17.
			// Round trips through the purchase and radar screens (17 and up) therefore keep both.
			if (prevState < 17) {
				returnState = prevState;
			}
			uiForm.setWidgetActive("smsshop", true);
			if (state < 17)
				shopIndex = 0;
			refreshSmsShop();
			break;
		case 18://死亡后复活
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(12));
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);

			// The revive offer opens with the dialog of label 27. The smspoint panel, prepared
			// above, is only activated by updateRevive once this dialog is dismissed.
			uiForm.setWidgetActive("speak", true);
			// A two-character prefix on the text picks the portrait layout. With that prefix st5
			// is shown and the text box starts at x 10; otherwise st3 and st4 are shown and it
			// starts at x 55. The same test recurs in every dialog below.
			if(getLabel(27).substring(0, 2).equals("杰克")){
				uiForm.getWidget("speak").getControl("st3").setVisible(false);
				uiForm.getWidget("speak").getControl("st4").setVisible(false);
				uiForm.getWidget("speak").getControl("st5").setVisible(true);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
			}else{
				uiForm.getWidget("speak").getControl("st3").setVisible(true);
				uiForm.getWidget("speak").getControl("st4").setVisible(true);
				uiForm.getWidget("speak").getControl("st5").setVisible(false);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
			}
			uiForm.getWidget("speak").getControl("ta0").setColor(0xffffff);
			uiForm.getWidget("speak").getControl("ta0").setText(getLabel(27));
			((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(0);

			break;
		case 19: {// 购买金钱
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(11));
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);

			uiForm.setWidgetActive("smspoint", true);
			// The SMS type is selected before the counters are updated; update case 19 then drives
			// smsState.
			setSmsType((byte) 2);
			updateSmsCounters();
			break;
		}
		case 20://购买生命
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(13));
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);
			// No SMS type is set for this screen; updateLifeShop pays with in-game money instead.
			uiForm.setWidgetActive("smspoint", true);
			break;
		case 21://雷达
			// Coming back from the money purchase resumes the current radar step. Coming from the
			// SMS shop opens the offer at step 5, which exits back to the shop. Any other entry
			// starts at step 0.
			if (prevState == 19) {
				setRadarStep(radarNum);
			} else if (prevState == 17) {
				setRadarStep(5);
			} else {
				setRadarStep(0);
			}
			break;
		case 22:{//购买弹药
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(15));
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);

			uiForm.setWidgetActive("smspoint", true);
			setSmsType((byte) 5);
			updateSmsCounters();
			break;
		}
		case 23://试玩结束后的短信介绍
			setIntroStep(0);
			break;
		default:
			break;
		}
		// Assigned after the switch so that every case above could still read the old state.
		state = newState;
	}

	/**
	 * Per-frame entry; nothing runs until initialized. Keys are polled first, then the handler for
	 * the current state runs. Afterwards player cooldowns tick, keys are reset, any achievement
	 * popup is shown and the widgets advance by dt. A changeState made by a handler takes effect
	 * from the next frame's dispatch.
	 */
	public final void update(int dt)
	{
		if(!initialized)
			return;
		pollKeys();
		switch (state)
		{
		case 0://游戏
			// A pending dialog takes the keys first, then an open tutorial speech; gameplay runs
			// only when neither is showing.
			if(messageType!=-1)
			{
				handleMessageInput();
			}else if(tutorialShowing)//对话
			{
				// The confirm mask first pages through long text. On the last page the tutorial
				// closes and its index decides what follows: 8 opens the ammunition purchase,
				// other indices from 5 up just close, 0 opens settings on row 3, and 4 opens the
				// quick screen with a hint. Indices 1-3 are marked 2 and show key hints. Index 8
				// is tested before the >=5 branch so that it is not swallowed.
				if(isKeyPressed(0x10020))
				{
					if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
					{
						((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
					}else if(tutorialIndex==8)
					{
						setTutorialState(tutorialIndex, (byte)3);
						uiForm.setWidgetActive("speak", false);
						changeState((byte)22);
					}else if(tutorialIndex>=5)
					{
						setTutorialState(tutorialIndex, (byte)3);
						uiForm.setWidgetActive("speak", false);
					}else if(tutorialIndex==0)
					{
						setTutorialState(tutorialIndex, (byte)3);
						uiForm.setWidgetActive("speak", false);
						settingIndex = 3;
						changeState((byte)13);
					}else if(tutorialIndex==4)
					{
						setTutorialState(tutorialIndex, (byte)3);
						uiForm.setWidgetActive("speak", false);
						changeState((byte)8);
						showMessage((byte) 0, getString(337));
					}else{
						setTutorialState(tutorialIndex, (byte)2);
						uiForm.setWidgetActive("speak", false);
						if(getTutorialState(1)==2){
							showWorldMessage("#键扔手雷");
						}
						if(getTutorialState(2)==2){
							showWorldMessage("*键发射雷神之锤");
						}
					}
				}
			}else if(extendedMenu || chapter * 30 + stage<trialLimit)
			{
				// Gameplay continues only with extendedMenu or while chapter*30+stage is below
				// trialLimit. With trialLimit 10, chapter 0 stage 10 fails the test and state 23
				// begins instead.
				updateTurnStatus();
				nearbyBarricade = -1;
				int barricadeIndex = 0;
				for(;barricadeIndex<barricades.length;barricadeIndex++)
				{
					if(barricades[barricadeIndex].progress<100 && player.groundPosition.subtract(barricades[barricadeIndex].position).length()<25)
					{
						nearbyBarricade = barricadeIndex;
						uiForm.getWidget("world").getControl("st9").setVisible(true);
						uiForm.getWidget("world").getControl("st11").setVisible(true);
						uiForm.getWidget("world").getControl("gu0").setVisible(true);
						uiForm.getWidget("world").getControl("st9").setColor(0xffffff);
						uiForm.getWidget("world").getControl("st9").setText(getString(93));
						((ProgressBar) uiForm.getWidget("world").getControl("gu0")).setMax(100);
						((ProgressBar) uiForm.getWidget("world").getControl("gu0")).setValue(barricades[barricadeIndex].progress);
						break;
					}
				}
				// nothing nearby: hide the prompt
				if(barricadeIndex>=barricades.length){
					// st9 is shared with the shop prompt, so it is hidden only when neither a
					// barricade nor a shop is near. nearbyShop still holds last frame's value here
					// because it is reset just below.
					if(nearbyBarricade==-1 && nearbyShop==-1){
						uiForm.getWidget("world").getControl("st9").setVisible(false);
					}
					uiForm.getWidget("world").getControl("st11").setVisible(false);
					uiForm.getWidget("world").getControl("gu0").setVisible(false);
				}
				nearbyShop = -1;
				int shop = 0;
				// Shop rows hold x, z and the shop code, and distance is measured on the ground
				// plane at y 0.
				for(;shop<levelData[6].length;shop++){
					if(player.groundPosition.subtract(new Vector3(levelData[6][shop][0],0.0F,levelData[6][shop][1])).length()<25){
						nearbyShop = levelData[6][shop][2];
						uiForm.getWidget("world").getControl("st9").setVisible(true);
						uiForm.getWidget("world").getControl("st9").setColor(0xffffff);
						// The lottery prompt follows the phase. Phase 0 shows the bet text and
						// arms the idle display (lotteryState 1). Phases 1 and 2 name the prize
						// currently showing, and phase 3 names the prize won.
						if(nearbyShop == 19){
							switch(lotteryPhase){
							case 0:
								uiForm.getWidget("world").getControl("ta0").setVisible(true);
								uiForm.getWidget("world").getControl("ta0").setColor(0xffffff);
								if(lotteryState == 0)
									lotteryState = 1;
								uiForm.getWidget("world").getControl("ta0").setText("试试手气，能否获得稀有武器，2000一次，按0键下注");
								uiForm.getWidget("world").getControl("st9").setText("");
								break;
							case 1:
							case 2:
								uiForm.getWidget("world").getControl("ta0").setText("");
								uiForm.getWidget("world").getControl("ta0").setVisible(false);
								uiForm.getWidget("world").getControl("st9").setText(getString(lotteryPrize+0x13));
								break;
							case 3:
								uiForm.getWidget("world").getControl("st9").setText("抽到"+getString(lotteryPrize+0x13));
								break;
							}
						}else{
							uiForm.getWidget("world").getControl("st10").setVisible(true);
							// Shop 6 stays hidden and unusable in chapter 0 up to stage 4, i.e.
							// while (stage+1)<=5. Shop 10 only shows two texts. Clearing
							// nearbyShop to -1 sends interact to its fallback branch in both
							// cases.
							if(nearbyShop==6 && chapter==0 && (stage+1)<=5){
								uiForm.getWidget("world").getControl("st9").setVisible(false);
								uiForm.getWidget("world").getControl("st10").setVisible(false);
								nearbyShop = -1;
							}else if(nearbyShop==10) {
								uiForm.getWidget("world").getControl("st9").setText(getString(0x9e));
								uiForm.getWidget("world").getControl("st10").setText(getString(0x9f));
								nearbyShop = -1;
							}else if(nearbyShop<=16){
								uiForm.getWidget("world").getControl("st9").setText(getString(tables[1][nearbyShop][0])+",售价:"+tables[1][nearbyShop][7]);
								uiForm.getWidget("world").getControl("st10").setText("按0键购买");
							}else if(nearbyShop==18){
								if(progress==0){
									uiForm.getWidget("world").getControl("st9").setText("当前枪子弹售价:"+tables[3][tables[1][player.currentWeapon.type][13]][1]);
								}else if(progress==1){
									uiForm.getWidget("world").getControl("st9").setText("当前枪银弹售价:"+tables[3][tables[1][player.currentWeapon.type][13]][1]*12/10);
								}else if(progress>1){
									uiForm.getWidget("world").getControl("st9").setText("当前枪金弹售价:"+tables[3][tables[1][player.currentWeapon.type][13]][1]*15/10);
								}
								uiForm.getWidget("world").getControl("st10").setText("按0键购买");
							}
							uiForm.getWidget("world").getControl("st10").setColor(0xffffff);
						}
						break;
					}
				}
				// left every shop: reset the lottery and clear the prompts
				if(shop>=levelData[6].length){
					// Once the player is away from every shop, a drawn prize (lotteryState 2) or
					// an armed idle display (lotteryState 1 in phase 0) is reset and the machine
					// texture restored. A spin in phases 1-3 is left to finish.
					if(nearbyShop!=19 && (lotteryState==2 || lotteryState==1 && lotteryPhase==0)){
						lotteryState = 0;
						lotterySprite.setMeshTexture(0, 0, "CHQ");
						lotterySprite.applyMeshState();
					}
					if(nearbyBarricade==-1 && nearbyShop==-1){
						uiForm.getWidget("world").getControl("st9").setText("");
						uiForm.getWidget("world").getControl("st9").setVisible(false);
					}
					if(nearbyShop!=19){
						uiForm.getWidget("world").getControl("ta0").setText("");
						uiForm.getWidget("world").getControl("ta0").setVisible(false);
					}
					uiForm.getWidget("world").getControl("st10").setVisible(false);
				}
				updateCharge();
				updateWorldMessage();
				// Player input is taken only when no story is running and the player is not in
				// state 13. State 12 waits for fallTimer to run out, then opens the revive offer
				// with extendedMenu or the death screen without it.
				if(storyState == 0 && player.getState()!=13)
				{
					if(player.getState()==12)
					{
						if(player.fallTimer<=0)
						{
							if(extendedMenu){
								changeState((byte)18);
							}else
								changeState((byte)2);
						}
					}else if(player.canInput)
					{
						// In aiming mode only the first held direction mask acts each frame,
						// mapped to performAction codes 6, 7, 4, 5, 2 and 3. The first aiming
						// frame instead shows hint 164 once and skips movement.
						if(player.aiming)//自动模式
						{
							if(autoHintPending)
							{
								autoHintPending = false;
								showMessage((byte) 0, getString(164));
							}
							else if(isKeyDown(4100))
								player.performAction((byte)6);
							else if(isKeyDown(8448))
								player.performAction((byte)7);
							else if(isKeyDown(16400))
								player.performAction((byte)4);
							else if(isKeyDown(32832))
								player.performAction((byte)5);
							else if(isKeyDown(16512))
								player.performAction((byte)2);
							else if(isKeyDown(33280))
								player.performAction((byte)3);
							// Firing needs clip ammunition or an active powerUpTimers[3]. With an
							// empty clip and no reserve a message appears and tutorial 6 starts;
							// an empty clip with reserve does nothing here.
							if(isKeyDown(0x10020))
							{
								if(player.currentWeapon.clipAmmo > 0 || player.powerUpTimers[3] > 0){
									player.changeState((byte)6);
								}else if(player.currentWeapon.reserveAmmo <= 0){
									showWorldMessage(getString(0x14d));
									setTutorialState(6, (byte)1);
								}
							}else if(isKeyPressed(0x2) && Creature.slots[1]!=null){
								// The other slot's gun is queued and the player enters state 7
								// (state 9 in manual mode). The first swap while tutorial 3 is at
								// state 2 completes that tutorial and reveals st9.
								if(player.currentWeapon.slot==0){
									player.setNextWeapon(Creature.slots[1].listIndex);
								}else if(player.currentWeapon.slot==1){
									player.setNextWeapon(Creature.slots[0].listIndex);
								}
								if(!player.actionDone){
									player.actionDone = true;
								}
								player.switchQueued = true;
								player.changeState((byte)7);
								if (getTutorialState(3) == 2) {
									setTutorialState(3, (byte)3);
									statusForm.getControl("st9").setVisible(true);
								}
							}else if(isKeyPressed(0x8)){
								player.changeState((byte)7);
							}else if(isKeyPressed(1024)){
								// The hammer is available once Creature.coreTimer reaches
								// coreMaxHp. If coreHp is at least 3 while score is below energy,
								// the money purchase opens instead of firing.
								if (Creature.coreTimer >= Creature.coreMaxHp) {
									if (Creature.coreHp >= 3 && player.score < player.energy) {
										changeState((byte) 19);
									} else {
										fireHammer();
										if (getTutorialState(2) == 2) {
											setTutorialState(2, (byte)3);
											statusForm.getControl("st8").setVisible(true);
										}
									}
								}
							}else if(isKeyPressed(2048) && Creature.grenade.reserveAmmo>0 && player.getState() != 8){
								// The grenade needs reserve ammunition and a player not already in
								// state 8. It is only thrown once tutorial 1 is past state 1, and
								// the first use at state 2 completes that tutorial and reveals
								// st11.
								if(getTutorialState(1)>1){
									player.changeState((byte)8);
								}
								if (getTutorialState(1) == 2) {
									setTutorialState(1, (byte)3);
									statusForm.getControl("st11").setVisible(true);
								}
							}else if(isKeyPressed(0x1)){
								interact();
							}
						}else//手动
						{
							// In manual mode each axis pair may act in the same frame, and every
							// movement also puts the player in state 2.
							if(isKeyDown(4100))
							{
								player.performAction((byte)0);
								player.changeState((byte)2);
							}
							else if(isKeyDown(8448))
							{
								player.performAction((byte)1);
								player.changeState((byte)2);
							}
							if(isKeyDown(16400))
							{
								player.performAction((byte)4);
								player.changeState((byte)2);
							}
							else if(isKeyDown(32832))
							{
								player.performAction((byte)5);
								player.changeState((byte)2);
							}
							if(isKeyDown(128))
							{
								player.performAction((byte)2);
								player.changeState((byte)2);
							}
							else if(isKeyDown(512))
							{
								player.performAction((byte)3);
								player.changeState((byte)2);
							}
							if(isKeyDown(0x10020))
							{
								if(player.currentWeapon.clipAmmo > 0 || player.powerUpTimers[3] > 0){
									// For weapon types 0, 1, 6-8, 13 and 15, firing while in
									// player state 4 sets actionDone before state 3 is entered.
									if((player.currentWeapon.type >= 6 && player.currentWeapon.type <= 8 || player.currentWeapon.type == 0 || player.currentWeapon.type == 1 || player.currentWeapon.type == 15 || player.currentWeapon.type == 13) && player.getState() == 4){
										player.actionDone = true;
									}
									player.changeState((byte)3);
								}else if(player.currentWeapon.reserveAmmo<=0){
									showWorldMessage(getString(0x14d));
									setTutorialState(6, (byte)1);
								}
							}else if(isKeyPressed(0x2) && Creature.slots[1]!=null){
								if(player.currentWeapon.slot==0){
									player.setNextWeapon(Creature.slots[1].listIndex);
								}else if(player.currentWeapon.slot==1){
									player.setNextWeapon(Creature.slots[0].listIndex);
								}
								if(!player.actionDone){
									player.actionDone = true;
								}
								player.changeState((byte)9);
								if (getTutorialState(3) == 2) {
									setTutorialState(3, (byte)3);
									statusForm.getControl("st9").setVisible(true);
								}
							}else if(isKeyPressed(0x8)){
								player.changeState((byte)5);
							}else if(isKeyPressed(1024)){
								if (Creature.coreTimer >= Creature.coreMaxHp) {
									if (Creature.coreHp >= 3 && player.score < player.energy) {
											changeState((byte) 19);
									} else {
										fireHammer();
										if (getTutorialState(2) == 2) {
											setTutorialState(2, (byte)3);
											statusForm.getControl("st8").setVisible(true);
										}
									}
								}
							}else if(isKeyPressed(2048) && Creature.grenade.reserveAmmo>0 && player.getState() != 8){
								if(getTutorialState(1)>1){
									player.changeState((byte)8);
								}
								if (getTutorialState(1) == 2) {
									setTutorialState(1, (byte)3);
									statusForm.getControl("st11").setVisible(true);
								}
							}else if(isKeyPressed(0x1)){
									interact();
							}
						}
						// The menu and quick-screen keys are checked after the action keys, in
						// both modes.
						if(isKeyPressed(0x20000))
						{
							changeState((byte)11);
						}else if(isKeyPressed(0x40000))
						{
							changeState((byte)8);
						}
						// On release of any key in mask 0xF3D4 after an action, the pose is reset.
						// When aiming, turn and pitch steps are cleared, and weapon types 1 and 13
						// also set the camera angle to 20 and hide the player model before
						// animation set 1 plays; otherwise animation set 0 plays.
						if(isKeyReleased(0xF3D4) && player.actionDone)
						{
							if(player.aiming)
							{
								player.turnStep = 0;
								player.pitchStep = 0;
								if(player.currentWeapon.type == 1 || player.currentWeapon.type == 13){
									player.cameraRig.setAngle(20.0F);
									player.cameraRig.updateCamera();
									player.model.visible = false;
								}
								player.aiming = true;
								player.setAnimation((byte)1, (byte)1, (byte)3, true);
							}else
							{
								player.aiming = false;
								player.setAnimation((byte)0, (byte)1, (byte)3, true);
							}
						}
					}
				}
				// Touching a visible teleporter within 8 units moves the player to y 15 at an exit
				// from columns 3 and 4 of levelData[8]. With three open, 0 goes to exit 1, 1 to
				// exit 2 and 2 to exit 0; with two open, 0 and 1 swap. For example, i = 1 with
				// three open lands at levelData[8][2].
				updateTargets();
				if(teleporterSprites != null){
					for(int i=0;i<teleporterSprites.length;i++){
						if(teleporterSprites[i].visible)
						{
							if(teleporterSprites[i].position.subtract(player.groundPosition).length() < 8){
								if(teleporterSprites[2].visible){//三个都开启
									if (i < 2) {
										showWorldMessage("已传送");
										player.setPosition(levelData[8][i+1][3], 15.0F, levelData[8][i+1][4]);
									}else{
										showWorldMessage("已传送");
										player.setPosition(levelData[8][0][3], 15.0F, levelData[8][0][4]);
									}
								}else{
									if (i == 0) {
										showWorldMessage("已传送");
										player.setPosition(levelData[8][1][3], 15.0F, levelData[8][1][4]);
									}else if(i==1){
										showWorldMessage("已传送");
										player.setPosition(levelData[8][0][3], 15.0F, levelData[8][0][4]);
									}
								}
							}
						}
					}
				}
				player.update();
				player.showMessages();
				player.decayPowerUps();
				// Shots fired this frame are resolved after player.update; weapons with more than
				// one pellet take the multi-shot path.
				if(shotFired)
				{
					if(player.currentWeapon.pellets>1)
						fireMultiShot();
					else
						attackEnemies();
				}
				if(grenadeThrown)
				{
					throwGrenade();
				}
				// Spawning and world updates pause while a story plays, and while spawnDelay
				// counts down no enemy is spawned or updated. After that, inactive slots are
				// filled once spawnTimer reaches 0.
				if(storyState==0)
				{
					if(spawnTimer > 0)
						spawnTimer --;
					if (spawnDelay > 0) {
						spawnDelay--;
					}else
					{
						for(int i=0;i<enemyCount;i++)
						{
							if(!enemies[i].active && spawnTimer<=0)
							{
								spawnEnemy(i);
							}
							if(enemies[i].active){
								// Models outside the camera view are hidden before the enemy
								// updates.
								if(!player.cameraRig.isInView(enemies[i].model.position))
									enemies[i].model.visible = false;
								else
									enemies[i].model.visible = true;
								enemies[i].update();
							}
						}
					}
					for(int i=0;i<barricades.length;i++)
					{
						barricades[i].update();
					}
					if(teleporterSprites!=null)
					{
						// teleporterFrame cycles 0..6: frames 0-1 use CHSM1, 2-3 use CHSM2 and 4-6
						// use CHSM3, so the last texture holds longest. Visible sprites also turn
						// to face the player.
						if(teleporterFrame<6){
							teleporterFrame++;
						}else{
							teleporterFrame = 0;
						}
						for(int i=0;i<teleporterSprites.length;i++)
						{
							if(teleporterSprites[i].visible){
								teleporterSprites[i].setForward(player.groundPosition);
								if(teleporterFrame==0 || teleporterFrame==1){
									teleporterSprites[i].setMeshTexture(0, 0, "CHSM1");
								}else if(teleporterFrame==2 || teleporterFrame==3){
									teleporterSprites[i].setMeshTexture(0, 0, "CHSM2");
								}else{
									teleporterSprites[i].setMeshTexture(0, 0, "CHSM3");
								}
							}
						}
					}
					updateLottery();
					updateDrops();
					checkBossHint();
				}else{
					updateStory();
				}
				// While strikeTimer is above 10, two type-12 effects spawn each frame. Each is
				// offset against the camera's forward axis by 30 plus randomInt(60) units and
				// sideways by randomInt(30), one to each side. The timer counts down to 0 either
				// way.
				if(Creature.strikeTimer>0)
				{
					if(Creature.strikeTimer>10){
						EffectManager.spawnEffect((byte)12, player.groundPosition.add(player.cameraRig.forward.scale(-30-randomInt(60))).add(player.cameraRig.right.scale(randomInt(30))), player.cameraRig.forward);
						EffectManager.spawnEffect((byte)12, player.groundPosition.add(player.cameraRig.forward.scale(-30-randomInt(60))).add(player.cameraRig.right.scale(-randomInt(30))), player.cameraRig.forward);
					}
					Creature.strikeTimer--;
				}
				EffectManager.updateEffects(player.cameraRig.forward);
				// killsAtOnce counts only this frame's kills. 3 or more unlock achievement 26;
				// otherwise, including when 26 is already held, 2 or more unlock 25. The count is
				// reset every frame.
				if(killsAtOnce>=3 && !achievements[26]){
					unlockAchievement((byte) 26);
				}else if(killsAtOnce>=2 && !achievements[25])
					unlockAchievement((byte) 25);
				killsAtOnce = 0;
				// The wave ends once remaining is 0 or less, the strike has finished, no tutorial
				// is showing and kills reach totalSpawn. The first time this happens at wave index
				// 3 or later, tutorial 0 starts instead and the check repeats after it. Then story
				// trigger 1 is tried; with no story, the radar offer (at maxProgress with the
				// radar not hidden) or the statistics screen follows.
				if(remaining<=0 && Creature.strikeTimer<=0 && !tutorialShowing && headshotKills+killedCount>=totalSpawn)
				{
					if(getTutorialState(0) == 0 && chapter*30+stage>=3)
						setTutorialState(0, (byte)1);
					else {
						checkStory(1);
						if (storyState == 0) {
							if(!radarHidden && chapter*30+stage == maxProgress)
								changeState((byte)21);
							else
								changeState((byte)10);
						}
					}
				}
				// Tutorial 3 starts once the early game is over, storyIndex is past 7 and at least
				// two units are owned, and it sets reloadCooldown to 150. Here the early game
				// means progress 0, chapter 0 and stage 4 or less. Tutorial 4 can start only after
				// tutorial 3 has begun, and it needs three units.
				if((progress==0 && chapter==0 && stage<=4) || storyIndex<=7 || getTutorialState(3)!=0 || Creature.units.size() < 2){
					if((progress!=0 || chapter!=0 || stage>4) && storyIndex>7 && getTutorialState(4)==0 && Creature.units.size() >= 3)
					{
						setTutorialState(4,(byte)1);
					}
				}else{
					setTutorialState(3,(byte)1);
					reloadCooldown = 150;
				}
				// Tutorial 1 starts from overall wave index 6, reveals st11 and sets shotCooldown
				// to 150.
				if(getTutorialState(1) == 0 && chapter * 30 + stage >= 6)
				{
					setTutorialState(1, (byte)1);
					statusForm.getControl("st11").setVisible(true);
					shotCooldown = 150;
				}
				updateTimers();
				if (uiForm.getWidget("speak").getVisible()) {
					hideWorldPanels(true);
				}
			}else{
				changeState((byte)23);
			}
			// These counters advance only in gameplay and on the quick and sell screens.
			player.timerValue++;
			tickCount++;
			blinkFrame++;
			break;
		case 1:
			// State 1 waits for any story of the new area to finish, then closes the area screen
			// and returns to gameplay; entering state 0 from state 1 resets the stage.
			if(storyState!=0)
			{
				updateStory();
			}else{
				uiForm.setWidgetActive("screen", false);
				uiForm.getWidget("screen").getControl("ta0").setColor(0xfefefe);
				uiForm.getWidget("screen").getControl("ta0").setText("");
				uiForm.getWidget("screen").getControl("st1").setFrame(0, -1);
				advanceTurn();
				changeState((byte)0);
			}
			break;
		case 2:
			// Pressing mask 0x70020 before tick 26 reveals every row at once. Otherwise rows
			// appear in pairs at ticks 5, 10, 15, 20 and 25. Once all are shown, the same key
			// leaves to GameStateMachine state 7.
			if(isKeyPressed(0x70020) && revealTick<26)
			{
				uiForm.getWidget("dead").getControl("st3").setVisible(true);
				uiForm.getWidget("dead").getControl("st4").setVisible(true);
				uiForm.getWidget("dead").getControl("st5").setVisible(true);
				uiForm.getWidget("dead").getControl("st6").setVisible(true);
				uiForm.getWidget("dead").getControl("st7").setVisible(true);
				uiForm.getWidget("dead").getControl("st8").setVisible(true);
				uiForm.getWidget("dead").getControl("st9").setVisible(true);
				uiForm.getWidget("dead").getControl("st10").setVisible(true);
				uiForm.getWidget("dead").getControl("st11").setVisible(true);
				uiForm.getWidget("dead").getControl("st12").setVisible(true);
				revealTick = 26;
			}
			else if(revealTick==5)
			{
				uiForm.getWidget("dead").getControl("st3").setVisible(true);
				uiForm.getWidget("dead").getControl("st8").setVisible(true);
			}
			else if(revealTick==10)
			{
				uiForm.getWidget("dead").getControl("st4").setVisible(true);
				uiForm.getWidget("dead").getControl("st9").setVisible(true);
			}
			else if(revealTick==15)
			{
				uiForm.getWidget("dead").getControl("st5").setVisible(true);
				uiForm.getWidget("dead").getControl("st10").setVisible(true);
			}
			else if(revealTick==20)
			{
				uiForm.getWidget("dead").getControl("st6").setVisible(true);
				uiForm.getWidget("dead").getControl("st11").setVisible(true);
			}
			else if(revealTick==25)
			{
				uiForm.getWidget("dead").getControl("st7").setVisible(true);
				uiForm.getWidget("dead").getControl("st12").setVisible(true);
			}
			else if(isKeyPressed(0x70020))
			{
				uiForm.setWidgetActive("dead", false);
				GameStateMachine.getInstance().setState((byte)7);
			}
			if(revealTick<26)
				revealTick++;
			break;
		case 3://准备界面
		case 5:
		case 6://准备界面,普通
			// On the ready screens a yes/no dialog is either the health purchase (menuIndex 2) or
			// the return to the main menu (menuIndex 4).
			if(messageType==1)
			{
				handleMessageInput();
				if(menuIndex==2)
				{
					if(result==0)
					{
						// Health costs moveLimit*lifeBatch; for example, moveLimit 500 and
						// lifeBatch 1 charge 500 for one point. Without enough money the player
						// sees message 322, or the money purchase with extendedMenu. A completed
						// purchase, like a No, reopens the type 7 dialog.
						if(player.score<player.moveLimit*lifeBatch)
						{
							if(!extendedMenu)
								showMessage((byte) 0, getString(322));
							else
								changeState((byte)19);
						}
						else
						{
							player.addScore(-player.moveLimit*lifeBatch);
							player.addHealth(lifeBatch);
							refreshReady();
							showMessage((byte) 7, "");
						}
					}
					else if(result==1)
					{
						showMessage((byte) 7, "");
					}
				}
				else
				{
					if(result==0)
					{
						uiForm.setWidgetActive("ready", false);
						uiForm.setWidgetActive("world", false);
						uiForm.setWidgetActive("success", false);
						GameStateMachine.getInstance().setState((byte)7);
					}
				}
			}else if(messageType == 7){
				// The type 7 dialog leads to the purchase question unless health is already at its
				// maximum.
				handleMessageInput();
				if(result==0)
				{
					if(player.statValue((byte) 0)>=player.getMaxHealth())
					{
						showMessage((byte) 0, getString(321));
					}
					else
						showMessage((byte) 1, "是否花费"+(player.moveLimit*lifeBatch)+"金钱回复1颗生命？");
				}
			}else if(messageType==0)
			{
				handleMessageInput();
			}else
			if(isKeyPressed(0x1004))
			{
				// The five rows wrap: moving back from 0 goes to 4, and moving forward from 4 goes
				// to 0.
				if(menuIndex==0)
				{
					menuIndex = 4;
				}
				else
				{
					menuIndex--;
				}
				refreshReady();
			}else if(isKeyPressed(0x2100))
			{
				if(menuIndex==4)
				{
					menuIndex = 0;
				}
				else
				{
					menuIndex++;
				}
				refreshReady();
			}else if(isKeyPressed(0x30020))
			{
				// Row 0 opens upgrades, 1 continues, 2 buys health, 3 sells and 4 asks to return
				// to the main menu.
				if(menuIndex==0)
				{
					uiForm.setWidgetActive("ready", false);
					changeState((byte)7);
				}
				else if(menuIndex==1)
				{
					uiForm.setWidgetActive("ready", false);
					if(readyType == 1 || readyType==0)
					{
						stage++;
						advanceTurn();
						changeState((byte)0);
					}
					else if(readyType==2)
						changeState((byte)1);
				}
				else if(menuIndex==2)
				{
					if(player.statValue((byte) 0)>=player.getMaxHealth())
					{
						showMessage((byte) 0, getString(321));
					}
					else
						showMessage((byte) 7, "");
				}
				else if(menuIndex==3)
				{
					uiForm.setWidgetActive("ready", false);
					changeState((byte)9);
				}
				else if(menuIndex==4)
				{
					showMessage((byte) 1, "是否返回主菜单");
				}
			}
			break;
		case 4://游戏流程:胜利
			updateWin();
			break;
		case 7://游戏流程 升级
			// upgradeIndex rows are 0 evolve, 1 attack, 2 capacity and 3 reload, matching the byte
			// passed to getNextValue. With the panel open, dialogs come first: type 5 is the
			// evolution chooser, type 1 the cost confirmation. A yes in type 1 performs either the
			// pending evolution or the stat upgrade of upgradeIndex.
			if (listOpen) {
				if (messageType == 5) {
					handleMessageInput();
					if (result == 0) {
						evolvePending = true;
						showMessage((byte) 1, "是否花费" + selectedGun.getNextValue((byte) upgradeIndex)
								+ "进化枪械？");
					} else if(result==1){
						uiForm.getWidget("gunup").getControl("st12").setText(getString(selectedGun.descText));
					}
				} else if (messageType == 1) {
					handleMessageInput();
					if (result == 0) {
						// Evolution charges the row-0 price and turns the gun into
						// evolveOptions[evolveIndex]. If it is the weapon in hand, it is
						// re-equipped so the new type takes effect.
						if (evolvePending) {
							player.addScore(-selectedGun.getNextValue((byte) upgradeIndex));
							selectedGun.initType(evolveOptions[evolveIndex]);
							if (selectedGun.listIndex == player.currentWeapon.listIndex) {
								player.equipWeapon(selectedGun.listIndex);
								player.actionDone = true;
								player.canInput = true;
							}
							evolvePending = false;
							refreshInventoryList();
						} else {
							player.addScore(-selectedGun.getNextValue((byte) upgradeIndex));
							// Each purchase raises one level, and a reload upgrade on the equipped
							// gun also rebuilds the player's reload frames. When an upgrade leaves
							// the gun ready to evolve, a notice appears and the cursor jumps to
							// the evolve row.
							if (upgradeIndex == 1) {
								selectedGun.setAttackLevel(selectedGun.attackLevel + 1);
							} else if (upgradeIndex == 2) {
								selectedGun.setCapacityLevel(selectedGun.capacityLevel + 1);
							} else if (upgradeIndex == 3) {
								selectedGun.setReloadLevel(selectedGun.reloadLevel + 1);
								if (selectedGun.listIndex == player.currentWeapon.listIndex) {
									player.buildReloadSkipFrames();
								}
							}
							if (selectedGun.evolutionState() == 1) {
								showMessage((byte) 0, getString(0x9d));
								upgradeIndex = 0;
							}
							selectedGun.tryUnlock();
						}
						refreshUpgrade();
					}
				} else if (messageType == 0) {
					handleMessageInput();
				} else {
					if (isKeyPressed(0x1004)) {
						if (upgradeIndex == 0) {
							upgradeIndex = 3;
						} else {
							upgradeIndex--;
						}
						refreshUpgrade();
					} else if (isKeyPressed(0x2100)) {
						if (upgradeIndex == 3) {
							upgradeIndex = 0;
						} else {
							upgradeIndex++;
						}
						refreshUpgrade();
					} else if (isKeyPressed(0x30020)) {
						// The money check applies only when isStage holds for the row. Without
						// funds, the money purchase opens under extendedMenu; otherwise message
						// 0x95 is shown.
						if (selectedGun.isStage(upgradeIndex)
								&& player.score < selectedGun.getNextValue((byte) upgradeIndex)) {
							if (!extendedMenu)
								showMessage((byte) 0, getString(0x95));
							else
								changeState((byte) 19);
						} else if (upgradeIndex == 0) {
							// The evolve row opens the direction chooser only in evolutionState 1;
							// state 2 and other states show fixed messages.
							if (selectedGun.evolutionState() == 1) {
								showMessage((byte) 5, "请选择进化方向");
							} else if (selectedGun.evolutionState() == 2) {
								showMessage((byte) 0, getString(0x9c));
							} else
								showMessage((byte) 0, getString(0x96));
						} else if (upgradeIndex == 1) {
							if (selectedGun.canUpgradeAttack()) {
								if (selectedGun.type == 16) {
									showMessage((byte) 1, "是否花费" + selectedGun.getNextValue((byte) 1)
											+ "金钱提升手雷的攻击力?");
								} else {
									showMessage((byte) 1, "是否花费" + selectedGun.getNextValue((byte) 1)
											+ "金钱提升枪械的攻击力?");
								}
							} else
								showMessage((byte) 0, getString(0x96));
						} else if (upgradeIndex == 2) {
							if (selectedGun.canUpgradeCapacity()) {
								if (selectedGun.type == 16) {
									showMessage((byte) 1, "是否花费"
											+ selectedGun.getNextValue((byte) 2) + "金钱提升手雷的最大携弹量?");
								} else {
									showMessage((byte) 1, "是否花费"
											+ selectedGun.getNextValue((byte) 2)
											+ "金钱提升枪械最大装弹量和最大携弹量?");
								}
							} else
								showMessage((byte) 0, getString(0x96));
						} else if (upgradeIndex == 3) {
							if (selectedGun.canUpgradeReload()) {
								showMessage((byte) 1, "是否花费"
										+ selectedGun.getNextValue((byte) 3) + "金钱缩短枪械装填弹药的时间?");
							} else
								showMessage((byte) 0, getString(0x96));
						}
					} else if (isKeyPressed(0x40000)) {
						// Back closes the upgrade panel but stays on the upgrade screen with the
						// gun list focused.
						listOpen = false;
						upgradeIndex = 0;
						uiForm.getWidget("gunup").getControl("st11").setVisible(false);
						refreshUpgrade();
						refreshInventoryList();
					}
				}

				// blink the cursor while an evolution is available
				if (selectedGun.evolutionState() == 1 && upgradeIndex == 0){
					// The evolve-row cursor blinks only while the gun can evolve and that row is
					// focused.
					if(evolveBlink>=4)
						evolveBlink = 0;
					else
						evolveBlink++;
					if(evolveBlink<2)
						uiForm.getWidget("gunup").getControl("st11").setFrame(0, 0x4c);
					else
						uiForm.getWidget("gunup").getControl("st11").setFrame(0, 0x85);
				}
			} else if (isKeyPressed(0x1004)) {
				// Gun list navigation covers units.size()+1 rows, the last being the grenade, with
				// four visible. Moving back from 0 wraps to the grenade row with listOffset
				// size-3, so 6 guns give cursor 6 and offset 3, showing rows 3-6. Moving forward
				// scrolls when the cursor leaves the window and offset+4 stays within size.
				if (listCursor == 0) {
					listCursor = Creature.units.size();
					listOffset = Creature.units.size() - 4 + 1;
					if (listOffset < 0)
						listOffset = 0;
				} else {
					if (listOffset > 0 && listOffset == listCursor) {
						listOffset--;
					}
					listCursor--;
				}
				if(listCursor==Creature.units.size()){
					selectedGun = Creature.grenade;
				}else
					selectedGun = (Creature) Creature.units.elementAt(listCursor);
				refreshInventoryList();
			} else if (isKeyPressed(0x2100)) {
				if (listCursor == Creature.units.size()) {
					listCursor = 0;
					listOffset = 0;
				} else {
					listCursor++;
					if (listCursor - listOffset >= 4
							&& listOffset + 4 <= Creature.units.size())
						listOffset++;
				}
				if(listCursor==Creature.units.size()){
					selectedGun = Creature.grenade;
				}else
					selectedGun = (Creature) Creature.units.elementAt(listCursor);
				refreshInventoryList();
			} else if (isKeyPressed(0x30020)) { // 选中开放进化项
				listOpen = true;
				upgradeIndex = 0;
				uiForm.getWidget("gunup").getControl("st11").setVisible(true);
				refreshUpgrade();
			} else if (isKeyPressed(0x40000)) {
				// Leaving returns to returnState, the ready screen that opened the upgrade screen.
				uiForm.setWidgetActive("gunup", false);
				changeState(returnState);
			}
			break;
		case 8:
			updateQuick();
			player.timerValue++;
			tickCount++;
			blinkFrame++;
			break;
		case 9: // 卖钱
			updateSell();
			player.timerValue++;
			tickCount++;
			blinkFrame++;
			break;
		case 10:
			updateInfo();
			break;
		case 11:
			handleMenuNav();
			break;
		case 12://帮助
			handleHelpNav();
			break;
		case 13://设置
			handleSettingsNav();
			break;
		case 14:// 成就
			// Masks 0x4010 and 0x8040 switch to the statistics (16) and gun info (15) tabs.
			if(isKeyPressed(0x4010))
			{
				uiForm.setWidgetActive("infosuc", false);
				changeState((byte)16);
			}else if(isKeyPressed(0x8040))
			{
				uiForm.setWidgetActive("infosuc", false);
				changeState((byte)15);
			}
			else if(isKeyPressed(0x1004))
			{
				// Five rows are visible over tables[12]. Moving back from 0 wraps to the last row,
				// so 30 rows give cursor 29 and offset 25.
				if (listCursor == 0) {
					listCursor = tables[12].length - 1;
					listOffset = tables[12].length - 5;
					if (listOffset < 0)
						listOffset = 0;
				} else {
					if(listOffset > 0 && listOffset == listCursor){
						listOffset--;
					}
					listCursor--;
				}
				refreshAchievementList();
			}else if(isKeyPressed(0x2100))
			{
				if (listCursor == tables[12].length - 1) {
					listCursor = 0;
					listOffset = 0;
				} else {
					listCursor++;
					if (listCursor - listOffset >= 5 && listOffset + 5 < tables[12].length)
						listOffset++;
				}
				refreshAchievementList();
			}else if(isKeyPressed(0x40000))
			{
				uiForm.setWidgetActive("infosuc", false);
				changeState((byte)11);
			}
			// st34 is hidden on every frame of this screen.
			uiForm.getWidget("infosuc").getControl("st34").setVisible(false);
			break;
		case 15:// 枪械资料
			updateInfoGun();
			break;
		case 16:// 统计
			updateInfoStat();
			break;
		case 17:// 短信商店
			updateSmsShop();
			break;
		case 18:// 复活
			updateRevive();
			break;
		case 19:{// 购买金钱
			// Money purchase by SMS. In smsState 0 one mask starts sending and another cancels
			// back to prevState. In smsState 2, more sends are needed while getSmsSent is below
			// getSmsTotal. Once all are sent, 50000 money is added, progress and inventory are
			// saved and the screen returns to prevState. Other smsState values go to
			// handleSmsState.
			switch(smsState)
			{
			case 0:
				if(isKeyPressed(0x20000))
				{
					smsState = 1;
				}else if(isKeyPressed(0x40000))
				{
					uiForm.setWidgetActive("smspoint", false);
					smsState = -1;
					changeState(prevState);
				}
				break;
			case 2:
				if(getSmsSent() < getSmsTotal())
				{
					if(isKeyPressed(0x60000)){
						saveSmsSettings();
						smsState = 1;
					}
				}else{
					if(isKeyPressed(0x60000)){
						saveSmsSettings();
						player.addScore(50000);
						saveProgress();
						saveInventory();
						uiForm.setWidgetActive("smspoint", false);
						smsState = -1;
						changeState(prevState);
					}
				}
				break;
			default:
				handleSmsState();
				break;
			}
			break;}
		case 20:// 购买生命
			updateLifeShop();
			break;
		case 21:// 雷达
			updateRadar();
			break;
		case 22:// 购买弹药
			updateAmmoShop();
			break;
		case 23:// 短信介绍
			updateSmsIntro();
			break;
		default:
			break;
		}
		// Cooldowns tick in every state once a player exists.
		if(player!=null)
			player.tickCooldowns();
		resetKeys();
		showAchievementPopup();
		uiForm.updateWidgets(dt);
	}

	/**
	 * Animates and collects pickups. drops and dropModels are parallel vectors: each int[] holds
	 * the pickup type, its remaining lifetime and a blink flag, and both entries are removed
	 * together. A model rises 1 unit per frame up to y 6, spins 5 degrees per frame, blinks during
	 * its last 50 frames and is dropped at 0. Within 20 units of the player it is applied and
	 * removed.
	 */
	private void updateDrops()
	{
		if(dropModels.size()>0)
		{
			for(int i=0;i<dropModels.size();i++)
			{
				ModelActor item = (ModelActor) dropModels.elementAt(i);
				// Once a model has risen to y 6, tutorial 5 is set to state 1 on each frame.
				if(item.position.yComp < 6.0F){
					item.moveUp(1.0F);
				}else{
					setTutorialState(5, (byte)1);
				}
				item.transform.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
				item.updateAll();
				int[] dropInfo = (int[])drops.elementAt(i);
				if(dropInfo[1]<=0)
				{
					// After removing index i both vectors shift down, so i is stepped back to
					// revisit the element now at i. The method returns when the removed element
					// was the last one.
					drops.removeElementAt(i);
					dropModels.removeElementAt(i);
					if(i>= dropModels.size())
						return;
					i--;
					continue;
				}else if(dropInfo[1]<50){
					// blink before the drop disappears
					if(dropInfo[2] == 1){
						dropInfo[2] = 0;
						item.visible = false;
					}else{
						dropInfo[2] = 1;
						item.visible = true;
					}
				}
				dropInfo[1]--;
				if(player.groundPosition.subtract(item.position).length()<20)
				{
					showWorldMessage(getString(tables[4][dropInfo[0]][2]));
					// Effects by type: 3 repairs every barricade, 5 refills both slot guns, 10
					// refills guns of type 10 and 11, and 7 hits every living active enemy for
					// 999999 damage. 8 and 4 heal by column 4 of tables[4], and any other type
					// starts the power-up of that type.
					if(dropInfo[0]==3){
						for(int j = 0;j<barricades.length;j++){
							barricades[j].setProgress(100);
						}
					}else if(dropInfo[0] == 5){//装满弹药
						if(Creature.slots[0] != null){
							Creature.slots[0].clipAmmo = Creature.slots[0].clipSize;
							Creature.slots[0].reserveAmmo = Creature.slots[0].maxReserve;
						}
						if(Creature.slots[1] != null){
							Creature.slots[1].clipAmmo = Creature.slots[1].clipSize;
							Creature.slots[1].reserveAmmo = Creature.slots[1].maxReserve;
						}
						// Weapon type 0 shows * in place of a reserve count.
						if(player.currentWeapon.type==0){
							infoForm.getControl("st5").setGlyphs(43, player.currentWeapon.clipAmmo+"/"+"*", 8, 11);
						}else{
							infoForm.getControl("st5").setGlyphs(43, player.currentWeapon.clipAmmo+"/"+player.currentWeapon.reserveAmmo, 8, 11);
						}
					}else if (dropInfo[0] == 10) {
						Creature gun;
						for (int j = 0; j < Creature.units.size(); j++) {
							gun = ((Creature) Creature.units.elementAt(j));
							if (gun.type == 10 || gun.type == 11) {
								gun.clipAmmo = gun.clipSize;
								gun.reserveAmmo = gun.maxReserve;
								if (gun.slot > -1) {
									infoForm.getControl("st5").setGlyphs(43,
											player.currentWeapon.clipAmmo + "/"
													+ player.currentWeapon.reserveAmmo, 8, 11);
								}
							}
						}
					}else if(dropInfo[0] == 7){ //核弹
						for(int j=0;j<enemyCount;j++)
						{
							if(!enemies[j].active || enemies[j].statValue((byte)1)<=0 || enemies[j].statValue((byte)0)<=0)
								continue;
							// Each enemy left with a zero stat adds to killsAtOnce and shotCount.
							// Because updateDrops runs before the multi-kill check in the same
							// frame, this pickup can unlock those achievements.
							enemies[j].takeDamage(999999, false, (byte)5, (byte)3);
							if(enemies[j].statValue((byte)1)<=0 || enemies[j].statValue((byte)0)<=0){
								killsAtOnce++;
								player.shotCount++;
							}
						}
						// The flash and vibration happen only when vibrateOn is set.
						if(vibrateOn){
							EffectManager.flashScreen = true;
							MIDlet3D.vibrate(100);
						}
					}else if(dropInfo[0]==8 || dropInfo[0]==4){
						player.addHealth(tables[4][dropInfo[0]][4]);
					}else{
						player.startPowerUp((byte)dropInfo[0]);
					}
					drops.removeElementAt(i);
					dropModels.removeElementAt(i);
					if(i>= dropModels.size())
						return;
					i--;
				}
			}
		}
	}

	/**
	 * Runs the lottery machine in four phases. Phase 0 steps the idle display every sixth frame
	 * while armed. Phase 1 speeds up and phase 2 slows down by moving lotteryInterval. Phase 2
	 * rolls the prize when lotteryTick reaches 0, and phase 3 hands it out after 50 frames.
	 */
	private void updateLottery()
	{
		switch(lotteryPhase)
		{
		case 0:
			// idle cycling of the prize display
			if(lotteryState == 1){
				if(lotteryTick == 5){
					if(lotteryPrize<tables[10][chapter].length-1){
						lotteryPrize ++;
					}else{
						lotteryPrize = 0;
					}
					lotterySprite.setMeshTexture(0, 0, spriteNames[lotteryPrize]);
					lotterySprite.applyMeshState();
					lotteryTick = 0;
				}else
					lotteryTick++;
			}
			break;
		case 1:
			// spinning up
			if(lotteryTick == lotteryInterval){
				if(lotteryPrize<tables[10][chapter].length-1){
					lotteryPrize ++;
				}else{
					lotteryPrize = 0;
				}
				lotterySprite.setMeshTexture(0, 0, spriteNames[lotteryPrize]);
				lotterySprite.applyMeshState();
			}
			if(lotteryTick>=25)
			{
				lotteryTick = 25;
				lotteryPhase = 2;
			}else
			{
				// This schedule makes the prize advance at ticks 5, 9 and 12, then every tick from
				// 14 to 25, so the display speeds up. At tick 25 the phase switches to slowing.
				if(lotteryTick==0)
					lotteryInterval = 5;
				else if(lotteryTick==5)
					lotteryInterval = 9;
				else if(lotteryTick==9)
					lotteryInterval = 12;
				else if(lotteryTick==12)
					lotteryInterval = 14;
				else if(lotteryTick>=14)
					lotteryInterval++;
				lotteryTick ++;
			}
			break;
		case 2:
			// slowing down; the prize is rolled at the end
			if (lotteryTick <= 0 ) {
				// The prize comes from cumulative percentages in tables[10][chapter]. roll =
				// randomInt(100)+1 selects the first j with table[j-1] < roll <= table[j], and
				// roll <= table[0] gives 0. With {50, 80, 100}, a roll of 65 gives prize 1. A roll
				// above the last value leaves the spun prize in place.
				int roll = randomInt(100)+1;
				for (int j = 0; j < tables[10][chapter].length; j++) {
					if (roll <= tables[10][chapter][0]) {
						lotteryPrize = 0;
					} else if (roll <= tables[10][chapter][j]
							&& roll > tables[10][chapter][j - 1]) {
						lotteryPrize = j;
					}
				}
				lotterySprite.setMeshTexture(0, 0, spriteNames[lotteryPrize]);
				lotterySprite.applyMeshState();
			} else if (lotteryTick == lotteryInterval) {
				if (lotteryPrize < tables[10][chapter].length - 1) {
					lotteryPrize++;
				} else {
					lotteryPrize = 0;
				}
				lotterySprite.setMeshTexture(0, 0, spriteNames[lotteryPrize]);
				lotterySprite.applyMeshState();
			}
			if (lotteryTick <= 0) {
				lotteryDelay = 50;
				lotteryPhase = 3;
			} else {
				// Mirror of the spin-up: the prize advances every tick from 25 down to 14, then at
				// ticks 12, 9 and 5. After 5 the interval is 0, so nothing moves until the roll at
				// tick 0.
				if (lotteryTick > 14) {
					lotteryInterval--;
				} else if (lotteryTick == 14) {
					lotteryInterval = 12;
				} else if (lotteryTick == 12) {
					lotteryInterval = 9;
				} else if (lotteryTick == 9) {
					lotteryInterval = 5;
				} else if (lotteryTick == 5) {
					lotteryInterval = 0;
				}
				lotteryTick--;
			}
			break;
		case 3:
			lotteryDelay--;
			if(lotteryDelay<=0)
			{
				lotteryDelay = 50;
				lotteryPhase = 0;
				lotterySprite.setMeshTexture(0, 0, "CHQ");
				lotterySprite.applyMeshState();
				// The prize is created from lotteryPrize and placed in slot 1 only when that slot
				// is empty. lotteryState 2 makes the machine reset once the player walks away.
				Creature prize = new Creature(lotteryPrize);
				showWorldMessage(formatText(332, getString(prize.nameText)));
				if(Creature.slots[1] == null){
					Creature.assignSlot(prize.listIndex, (byte)1);
				}
				lotteryState = 2;
			}
			break;
		}
	}

	/**
	 * Quick equipment screen. Dialogs take the keys first. While sliding, keys are ignored and
	 * both panels move 80 pixels per step; at step 3, st15 is at -240 and st16 at the screen width
	 * minus 240. With the list open the player picks a gun for quickSlot; otherwise the slot view
	 * toggles slots, opens the list or leaves.
	 */
	private void updateQuick() {
		if (messageType == 0 ) {
			handleMessageInput();
			return;
		}else{
			if(sliding){
			  // listOpen still holds the starting position during the slide. If it is open the
			  // slide runs back to step 0 and closes the list; otherwise it runs up to 3 and opens
			  // it.
			  if(listOpen){
				  if(slideStep>0){
					  slideStep--;
				  }else{
				      listOpen = false;
				      sliding = false;
				      refreshQuickList();
				      refreshQuickSlot();
				  }
			  }else{
				  if(slideStep<3){
					  slideStep++;
				  }else{
					  listOpen = true;
					  sliding = false;
				  }
			  }
			  uiForm.getWidget("quick").getControl("st15").setX((short) (- slideStep * 80));
			  uiForm.getWidget("quick").getControl("st16").setX((short) (getScreenWidth() - slideStep * 80));
			  return;
			}
			if (listOpen) {
				if (isKeyPressed(0x1004)) {
					// The list has three visible rows and no grenade row. Moving back from 0 wraps
					// to the last gun with offset size-3.
					if (listCursor == 0) {
						listCursor = Creature.units.size() - 1;
						listOffset = Creature.units.size() - 3;
						if (listOffset < 0)
							listOffset = 0;
					} else {
						if (listOffset > 0 && listOffset == listCursor) {
							listOffset--;
						}
						listCursor--;
					}
					selectedGun = (Creature) Creature.units.elementAt(listCursor);
					refreshQuickList();
					return;
				} else if (isKeyPressed(0x2100)) {
					if (listCursor == Creature.units.size() - 1) {
						listCursor = 0;
						listOffset = 0;
					} else {
						listCursor++;
						if (listCursor - listOffset >= 3
								&& listOffset + 3 <= Creature.units.size())
							listOffset++;
					}
					selectedGun = (Creature) Creature.units.elementAt(listCursor);
					refreshQuickList();
					return;
				} else if(isKeyPressed(0x30020)){
		        	// Guns already in slot 0 or 1 cannot be picked. Any other gun is assigned to
		        	// quickSlot and the list slides shut.
		        	if (selectedGun.slot == 0){
		        		showMessage((byte) 0, getString(0x149));
		        	}else if (selectedGun.slot == 1){
		        		showMessage((byte) 0, getString(0x14b));
		        	}else{
		        		Creature.assignSlot(selectedGun.listIndex, quickSlot);
		        		refreshQuickList();
		        		sliding = true;
		        	}
		        }else if (isKeyPressed(0x40000)) {
		        	sliding = true;
		        	selectedGun = Creature.slots[quickSlot];
		        	refreshGunStats("quick", "st17");
		        	refreshQuickSlot();
		        }
			} else {
				// Mask 0x3104 toggles the slot, going to 1 only when slot 1 holds a gun.
				if(isKeyPressed(0x3104)){
					if(quickSlot == 0 && Creature.slots[1]!= null){
		        		quickSlot = 1;
		        	}else{
		        		quickSlot = 0;
		        	}
					selectedGun = Creature.slots[quickSlot];
					refreshGunStats("quick", "st17");
		        	refreshQuickSlot();
				}else if (isKeyPressed(0x40000)) {
					uiForm.setWidgetActive("quick", false);
					changeState((byte)0);
					// On leaving, if the gun in hand is in no slot, or is not the gun its slot now
					// holds, the player switches to the slot 0 gun via player state 9.
					if(player.currentWeapon.slot == -1 || player.currentWeapon.slot!=-1 && !player.currentWeapon.equals(Creature.slots[player.currentWeapon.slot])){
						player.actionDone = true;
						player.changeState((byte)0);
						player.setNextWeapon(Creature.slots[0].listIndex);
						player.changeState((byte)9);
					}
				} else if (isKeyPressed(0x30020)){
					// The list opens from the top with the cursor on row quickSlot, i.e. row 0 or
					// 1.
					listCursor = quickSlot;
					listOffset = 0;
					refreshQuickList();
					sliding = true;
				}
			}
		}
	}

	/**
	 * Sell screen over the gun list, with four visible rows and no grenade row.
	 */
	private void updateSell() {
		if (messageType == 1) {
			handleMessageInput();
			if (result == 0) {
				player.addScore(selectedGun.sellPrice);
				showMessage((byte) 0, "卖出" + getString(selectedGun.nameText) + "，获得"
						+ selectedGun.sellPrice + "金钱。");
				// After removal, the remaining guns are renumbered so that listIndex equals their
				// vector position, unless the sold gun was last. The cursor then steps back if it
				// ran past the end; with five guns and the cursor on the last, selling leaves
				// cursor 3.
				int removedIndex = Creature.units.indexOf(selectedGun);
				Creature.units.removeElement(selectedGun);
				if(removedIndex!=Creature.units.size()){
					for(int j=0;j<Creature.units.size();j++){
						((Creature)Creature.units.elementAt(j)).listIndex= j;
					}
				}
				if(listCursor>Creature.units.size()-1){
					listCursor--;
					listOffset--;
				}
				if(listOffset<0)
					listOffset = 0;
				selectedGun = (Creature) Creature.units.elementAt(listCursor);
				refreshInventoryList();
			}
		} else if (messageType == 0) {
			handleMessageInput();
		} else if (isKeyPressed(0x1004)) {
			if (listCursor == 0) {
				listCursor = Creature.units.size() - 1;
				listOffset = Creature.units.size() - 4;
				if (listOffset < 0)
					listOffset = 0;
			} else {
				if (listOffset > 0 && listOffset == listCursor) {
					listOffset--;
				}
				listCursor--;
			}
			selectedGun = (Creature) Creature.units.elementAt(listCursor);
			refreshInventoryList();
		} else if (isKeyPressed(0x2100)) {
			if (listCursor == Creature.units.size() - 1) {
				listCursor = 0;
				listOffset = 0;
			} else {
				listCursor++;
				if (listCursor - listOffset >= 4
						&& listOffset + 4 <= Creature.units.size())
					listOffset++;
			}
			selectedGun = (Creature) Creature.units.elementAt(listCursor);
			refreshInventoryList();
		} else if (isKeyPressed(0x30020)) {
			// Guns in slot 0 or 1 cannot be sold.
			if (selectedGun.slot == 0) {
				showMessage((byte) 0, getString(0x149));
			} else if (selectedGun.slot == 1) {
				showMessage((byte) 0, getString(0x14b));
			} else {
				showMessage((byte) 1, "卖价" + selectedGun.sellPrice
						+ "金钱，是否卖出" + getString(selectedGun.nameText)
						+ "？");
			}
		}else if (isKeyPressed(0x40000)) {
			uiForm.setWidgetActive("gunup", false);
			// Back goes to prevState, the screen that opened the sell list.
			changeState(prevState);
		}
	}

	/**
	 * Victory sequence driven by winStep. Steps 0-2 move banner st1 to x -60, 67 and 61. Step 3
	 * jumps to 9, which shows st2-st5. Step 11 waits for mask 0x20000 and opens the screen widget,
	 * and steps 12-16 hide it and refill it with the chapter's ending text. After that, mask 0x1
	 * asks whether to save, and the dialog answers drive the chapter change.
	 */
	private void updateWin()
	{
		if(winStep == 0)
		{
			uiForm.getWidget("youwin").getControl("st1").setX((short)(-60));
			winStep++;
		}
		else if(winStep == 1)
		{
			uiForm.getWidget("youwin").getControl("st1").setX((short)(67));
			winStep++;
		}
		else if(winStep == 2)
		{
			uiForm.getWidget("youwin").getControl("st1").setX((short)(61));
			winStep++;
		}
		else if(winStep > 2 && winStep <= 8)
		{
			winStep = 9;
		}
		else if(winStep == 9)
		{
			for(int i=2;i<6;i++)
			{
				uiForm.getWidget("youwin").getControl("st"+i).setVisible(true);
			}
			winStep++;
		}
		else if(winStep == 10)
		{
			winStep++;
		}
		else if(winStep == 11)
		{
			if(isKeyPressed(0x20000))
			{
				winStep++;
				uiForm.setWidgetActive("youwin", false);
				uiForm.setWidgetActive("screen", true);
				uiForm.getWidget("screen").getControl("st3").setVisible(true);
				uiForm.getWidget("screen").getControl("st4").setVisible(true);
				if (chapter != 2)
					uiForm.getWidget("screen").getControl("st4").setVisible(false);
			}
		}
		else if(winStep > 11 && winStep <= 14)
		{
			uiForm.getWidget("youwin").getControl("st1").setX((short)(61));
			winStep = 15;
		}
		else if(winStep == 15)
		{
			winStep++;
			uiForm.getWidget("screen").getControl("st1").setVisible(false);
			uiForm.getWidget("screen").getControl("st2").setText("");
			uiForm.getWidget("screen").getControl("ta0").setVisible(false);
		}
		else if(winStep == 16)
		{
			uiForm.getWidget("screen").getControl("st1").setVisible(true);
			uiForm.getWidget("screen").getControl("ta0").setVisible(true);
			
			uiForm.getWidget("screen").getControl("st2").setText(getString(147));
			uiForm.getWidget("screen").getControl("st1").setWidth((short) getScreenWidth());
			uiForm.getWidget("screen").getControl("st1").setHeight((short)162);
			uiForm.getWidget("screen").getControl("st1").setY((short)35);
			uiForm.getWidget("screen").getControl("ta0").setHeight((short)80);
			uiForm.getWidget("screen").getControl("ta0").setY((short)206);
			uiForm.getWidget("screen").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("screen").getControl("st2").setColor(0xffffff);
			uiForm.getWidget("screen").getControl("st2").setVisible(true);
			if(chapter==0){
				uiForm.getWidget("screen").getControl("ta0").setText(messageTexts[40]);
				uiForm.getWidget("screen").getControl("st1").setFrame(0, 0xc5);
			}else if(chapter==1){
				uiForm.getWidget("screen").getControl("ta0").setText(messageTexts[41]);
				uiForm.getWidget("screen").getControl("st1").setFrame(0, 0xc5);
			}else if(chapter==2){
				uiForm.getWidget("screen").getControl("ta0").setText(messageTexts[38]);
				uiForm.getWidget("screen").getControl("st1").setFrame(0, 0xc4);
			}
			winStep++;
		}
		else if(messageType == 1)
		{
			handleMessageInput();
			if(result == 0)
			{
				// Yes advances the chapter, or after chapter 2 wraps to chapter 0 and raises
				// progress. Stage 0, useDefaultLayout and fully repaired barricades prepare the
				// next chapter before the type 2 message; a later type 0 close moves to
				// GameStateMachine state 9.
				if (chapter < 2) {
					chapter++;
				}else {
					chapter = 0;
					progress++;
				}
				stage = 0;
				useDefaultLayout = true;
				for(int i = 0;i<barricades.length;i++)
				{
					barricades[i].setProgress(100);
				}
				showMessage((byte) 2, "存档中，请勿关闭电源...");
			}
			else if(result == 1)
			{
				// No advances the chapter without the type 2 message and goes straight to state 9.
				// After chapter 2 it returns to state 7 and the chapter stays.
				if (chapter < 2) {
					chapter++;
					stage = 0;
					useDefaultLayout = true;
					for(int i = 0;i<barricades.length;i++)
					{
						barricades[i].setProgress(100);
					}
					uiForm.setWidgetActive("screen", false);
					GameStateMachine.getInstance().setState((byte)9);
				}else{
					uiForm.setWidgetActive("screen", false);
					GameStateMachine.getInstance().setState((byte)7);
				}
			}
		}
		else if(messageType == 2)
		{
			handleMessageInput();
		}else if(messageType == 0)
		{
			handleMessageInput();
			if(result == 0 )
			{
				uiForm.setWidgetActive("screen", false);
				GameStateMachine.getInstance().setState((byte)9);
			}
		}else if(isKeyPressed(0x1))
		{
			if(chapter == 2)
				showMessage((byte) 1, "是否保存游戏，进入新的一轮作战");
			else
				showMessage((byte) 1, "是否保存游戏");
		}
	}

	/**
	 * Wave statistics in three stages. First, rows appear every 10 ticks up to tick 70; a confirm
	 * jumps to 81 and shows everything except st15 and st18. Then bonusExp counts into progress.
	 * Finally, dialogs and the confirm key choose the next screen.
	 */
	private void updateInfo()
	{
		if(revealTick < 81)
		{
			// reveal the statistics line by line
			if(revealTick==0)
			{
				uiForm.getWidget("info").getControl("st3").setVisible(true);
			}
			else if(revealTick==10)
			{
				uiForm.getWidget("info").getControl("st4").setVisible(true);
				uiForm.getWidget("info").getControl("st5").setVisible(true);
			}
			else if(revealTick==20)
			{
				uiForm.getWidget("info").getControl("st6").setVisible(true);
				uiForm.getWidget("info").getControl("st7").setVisible(true);
			}
			else if(revealTick==30)
			{
				uiForm.getWidget("info").getControl("st8").setVisible(true);
				uiForm.getWidget("info").getControl("st9").setVisible(true);
			}
			else if(revealTick==40)
			{
				uiForm.getWidget("info").getControl("st10").setVisible(true);
				uiForm.getWidget("info").getControl("st11").setVisible(true);
			}
			else if(revealTick==50)
			{
				uiForm.getWidget("info").getControl("st12").setVisible(true);
			}
			else if(revealTick==60)
			{
				uiForm.getWidget("info").getControl("st13").setVisible(true);
				uiForm.getWidget("info").getControl("st14").setVisible(true);
			}
			else if(revealTick==70)
			{
				uiForm.getWidget("info").getControl("st16").setVisible(true);
				uiForm.getWidget("info").getControl("st17").setVisible(true);
				uiForm.getWidget("info").getControl("st19").setVisible(true);
				uiForm.getWidget("info").getControl("gu0").setVisible(true);
			}
			revealTick++;
			if(isKeyPressed(0x30020))
			{
				for(int i=3;i<20;i++)
				{
					uiForm.getWidget("info").getControl("st"+i).setVisible(true);
				}
				uiForm.getWidget("info").getControl("st18").setVisible(false);
				uiForm.getWidget("info").getControl("st15").setVisible(false);
				uiForm.getWidget("info").getControl("gu0").setVisible(true);
				revealTick = 81;
			}
			return;
		}
		else if(expCounting)
		{
			// Closing the promotion dialog arms tutorialPending if tutorial 7 has not begun.
			if(messageType==3){
				handleMessageInput();
				if(getTutorialState(7)==0){
					tutorialPending = true;
				}else
					tutorialPending = false;
			}else
			if(player.bonusExp>0)//升级
			{
				// One point moves per frame, and reaching a level shows the promotion dialog. A
				// confirm fast-forwards: progress 950, bonus 300 and threshold 1000 leave bonus
				// 250 and progress 1000 with a promotion. If the total stays below the threshold,
				// it is added at once.
				player.progress++;
				player.bonusExp--;
				if(player.canAdvance())
				{
					player.advanceLevel();
					showMessage((byte) 3, "恭喜晋升为");
				}else if(isKeyPressed(0x30020))
				{
					if(player.canAdvance(player.progress+player.bonusExp))
					{
						player.bonusExp -= player.nextLevelThreshold() - player.progress;
						player.progress = player.nextLevelThreshold();
						player.advanceLevel();
						showMessage((byte) 3, "恭喜晋升为");
					}else
					{
						player.progress+=player.bonusExp;
						player.bonusExp = 0;
					}
				}
				uiForm.getWidget("info").getControl("st14").setText(""+player.bonusExp);
				uiForm.getWidget("info").getControl("st17").setText(""+player.progress);
				((ProgressBar) uiForm.getWidget("info").getControl("gu0")).setMax(tables[6][player.levelIndex+1][1]*100-tables[6][player.levelIndex][1]*100);
				((ProgressBar) uiForm.getWidget("info").getControl("gu0")).setValue(player.progress - tables[6][player.levelIndex][1]*100);
			}else{
				expCounting = false;
			}
		}else if (messageType == 1) {
			handleMessageInput();
			if (result == 0) {
				showMessage((byte) 2, "存档中，请勿关闭电源...");
			}else if(result == 1)
			{
				// No to saving opens the ready screen for an area change (5) or a third stage (6),
				// the two cases in which the question is asked.
				if(areaIndex + 1 < levelData[5].length
				      && levelData[5][areaIndex+1][0]==(stage+1))
					changeState((byte)5);
				else if((stage+1)%3==0)
					changeState((byte)6);
			}
		}else if(messageType == 2)
		{
			handleMessageInput();
		}else if (messageType == 0) {
			handleMessageInput();
			if (result == 0) {
				if(areaIndex + 1 < levelData[5].length
				      && levelData[5][areaIndex+1][0]==(stage+1))
					changeState((byte)5);
				else if((stage+1)%3==0)
					changeState((byte)6);
			}
		}else if(getTutorialState(7)==1){
			// When the tutorial 7 speech ends, it routes like the confirm key below.
			if(isKeyPressed(0x10020)){
				if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
				{
					((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
				}else{
					setTutorialState(7, (byte)3);
					uiForm.setWidgetActive("speak", false);
					if(stage>= spawnCounts.length-1)//内容已到最后一项
					{
						changeState((byte)4);
					}else
					{
						// Area changes and every third stage ask to save before the ready screen;
						// other stages go straight to ready screen 3.
						if(areaIndex + 1 < levelData[5].length
					      && levelData[5][areaIndex+1][0]==(stage+1))
				      		showMessage((byte) 1, "是否保存游戏");
						else if((stage+1)%3==0)
							showMessage((byte) 1, "是否保存游戏");
						else
							changeState((byte)3);
					}
				}
			}
		}else if(isKeyPressed(0x30020))
		{
			uiForm.getWidget("info").setVisible(false);
			// A pending tutorial takes the first confirm and starts tutorial 7 instead of routing.
			if(tutorialPending && !tutorialShowing)
			{
				uiForm.getWidget("info").setVisible(false);
				tutorialPending = false;
				setTutorialState(7, (byte)1);
			}else
			{
				if(stage>= spawnCounts.length-1)//内容已到最后一项
				{
					changeState((byte)4);
				}else
				{
					if(areaIndex + 1 < levelData[5].length
					      && levelData[5][areaIndex+1][0]==(stage+1))
				      		showMessage((byte) 1, "是否保存游戏");
					else if((stage+1)%3==0)
						showMessage((byte) 1, "是否保存游戏");
					else
						changeState((byte)3);
				}
			}
		}
		if(!tutorialPending)
			checkStory(0);
	}

	/**
	 * System menu. A yes in the return dialog goes to GameStateMachine state 7. Confirm maps
	 * menuIndex to resume, SMS shop (extendedMenu only), achievements, settings, help or return,
	 * and back resumes gameplay. super.handleMenuNav runs on every frame after this.
	 */
	public final void handleMenuNav()
	{
		if(messageType == 1)
		{
			handleMessageInput();
			if(result == 0)
			{
				uiForm.setWidgetActive("system", false);
				uiForm.setWidgetActive("world", false);
				uiForm.setWidgetActive("success", false);
				GameStateMachine.getInstance().setState((byte)7);
			}
		}else if(messageType == 0)
		{
			handleMessageInput();
		}else if(isKeyPressed(0x30020))
		{
			if(extendedMenu){
				switch(menuIndex)
				{
				case 0:
					uiForm.setWidgetActive("system", false);
					changeState((byte)0);
					break;
				case 1:
					if(extendedMenu){
						uiForm.setWidgetActive("system", false);
						changeState((byte)17);
					}
					break;
				case 2:
					uiForm.setWidgetActive("system", false);
					changeState((byte)14);
					break;
				case 3:
					uiForm.setWidgetActive("system", false);
					changeState((byte)13);
					break;
				case 4:
					uiForm.setWidgetActive("system", false);
					changeState((byte)12);
					break;
				case 5://返回主菜单
					showMessage((byte) 1, "是否返回主菜单");
					break;
				}
			}else{
				switch(menuIndex)
				{
				case 0:
					uiForm.setWidgetActive("system", false);
					changeState((byte)0);
					break;
				case 1:
					uiForm.setWidgetActive("system", false);
					changeState((byte)14);
					break;
				case 2:
					uiForm.setWidgetActive("system", false);
					changeState((byte)13);
					break;
				case 3:
					uiForm.setWidgetActive("system", false);
					changeState((byte)12);
					break;
				case 4://返回主菜单
					showMessage((byte) 1, "是否返回主菜单");
					break;
				}
			}
		}else if(isKeyPressed(0x40000))
		{
			uiForm.setWidgetActive("system", false);
			changeState((byte)0);
		}
		super.handleMenuNav();
	}

	/**
	 * Back returns to the system menu, and the base handler runs afterwards on every frame.
	 */
	public final void handleHelpNav()//游戏帮助
	{
		if(isKeyPressed(0x40000))
		{
			uiForm.setWidgetActive("help", false);
			changeState((byte)11);
		}
		super.handleHelpNav();
	}

	/**
	 * Mask 0x40000 cancels by restoring the backup taken on entry, and 0x20000 saves. Either way
	 * the screen returns to prevState: the system menu, or gameplay when opened by tutorial 0.
	 */
	public final void handleSettingsNav()
	{
		if(isKeyPressed(0x40000))
		{
			uiForm.setWidgetActive("setting", false);
			restoreSettings();
			changeState(prevState);
		}else if(isKeyPressed(0x20000))
		{
			saveSettings();
			uiForm.setWidgetActive("setting", false);
			changeState(prevState);
		}
		super.handleSettingsNav();
	}

	/**
	 * Redraws the four visible list rows, badges and stats for selectedGun. Each row uses a gun's
	 * listIcon under the cursor and listIcon+1 otherwise. The row just past the last gun shows the
	 * grenade except on the sell screen (state 9), which is why changeState sets state before
	 * calling this.
	 */
	private void refreshInventoryList() {
		ControlPanel panel = uiForm.getWidget("gunup").getControl("st8")
				.getLayer(0);
		panel.getControl("st0").setVisible(false);
		panel.getControl("st5").setVisible(true);
		for (int j = 0; j < 4; j++) {
			if (listOffset + j >= Creature.units.size()) {
				// the grenade follows the last gun, except in the sell list
				if(listOffset + j == Creature.units.size() && state!=9){
					if(listCursor == listOffset + j)
						panel.getControl("st" + (j + 1)).setFrame(0, Creature.grenade.listIcon);
					else
						panel.getControl("st" + (j + 1)).setFrame(0, Creature.grenade.listIcon+1);
				}else
					panel.getControl("st" + (j + 1)).setFrame(0, -1);
			} else {
				if(listCursor == listOffset + j)
					panel.getControl("st" + (j + 1)).setFrame(0,
							((Creature)Creature.units.elementAt(listOffset + j)).listIcon);
				else
					panel.getControl("st" + (j + 1)).setFrame(0,
						((Creature)Creature.units.elementAt(listOffset + j)).listIcon+1);
			}
		}
		panel.getControl("st7").setFrame(0, selectedGun.bigIcon);
		// The slot badge uses frames 0xc7 and 0xe0 for slots 0 and 1; the grenade row gets no
		// badge.
		if(Creature.units.size()>listCursor)
		{
			if(((Creature)Creature.units.elementAt(listCursor)).slot == 0)
			{
				uiForm.getWidget("gunup").getControl("st15").setFrame(0, 0xc7);
				uiForm.getWidget("gunup").getControl("st15").setVisible(true);
			}else if(((Creature)Creature.units.elementAt(listCursor)).slot == 1)
		    {
				uiForm.getWidget("gunup").getControl("st15").setFrame(0, 0xe0);
				uiForm.getWidget("gunup").getControl("st15").setVisible(true);
			}else
				uiForm.getWidget("gunup").getControl("st15").setVisible(false);
		}else
			uiForm.getWidget("gunup").getControl("st15").setVisible(false);
		// The cursor images move 24 pixels per visible row: cursor row 2 puts st5 at panel y + 56
		// and st6 at panel y + 68.
		panel.getControl("st5").setY((short) ((panel.getY())
				+ 8 + (listCursor - listOffset) * 24));
		panel.getControl("st6").setY((short) ((panel.getY())
				+ 0x14 + (listCursor - listOffset) * 24));
		refreshGunStats("gunup", "st10");
		uiForm.getWidget("gunup").getControl("st12").setColor(0xA7A5A5);
		uiForm.getWidget("gunup").getControl("st12").setText(getString(selectedGun.descText));
		// The upgrade screen's scrollbar counts the extra grenade row.
		if(state==7)
			setScrollBar("gunup", "st8", "sb0", listCursor, Creature.units.size()+1);//sb0，滚动条
		else
			setScrollBar("gunup", "st8", "sb0", listCursor, Creature.units.size());
		uiForm.getWidget("gunup").getControl("st14").setGlyphs(28, ""+player.score, 7, 10);
	}

	/**
	 * Fills the stat panel of the given screen for selectedGun. It sets an evolution badge by
	 * evolutionState, three glyph texts from describe(1..3), and bars gu1, gu3 and gu5 ((j<<1)+1)
	 * with getStat as maximum and getCurrentStat as value. A null gun, as an empty quick slot
	 * gives, shows zeros and empty bars.
	 */
	private void refreshGunStats(String screen, String item) {
		ControlPanel panel = uiForm.getWidget(screen).getControl(item).getLayer(0);
		if (selectedGun == null) {
			panel.getControl("st12").setFrame(0, -1);
		} else if (selectedGun.evolutionState() == 1) {
			panel.getControl("st12").setFrame(0, 0xe5);
		} else if (selectedGun.evolutionState() == 2) {
			panel.getControl("st12").setFrame(0, 0x23);
		} else {
			panel.getControl("st12").setFrame(0, 0x27);
		}
		if (selectedGun == null) {
			panel.getControl("st13").setGlyphs(36, "0", 7, 10);
			panel.getControl("st14").setGlyphs(36, "0", 7, 10);
			panel.getControl("st15").setGlyphs(36, "0", 7, 10);
		} else {
			panel.getControl("st13").setGlyphs(36, selectedGun.describe((byte) 1), 7, 10);
			panel.getControl("st14").setGlyphs(36, selectedGun.describe((byte) 2), 7, 10);
			panel.getControl("st15").setGlyphs(36, selectedGun.describe((byte) 3), 7, 10);
		}
		for (int j = 0; j < 3; j++) {
			if (selectedGun == null) {
				((ProgressBar) panel.getControl("gu" + ((j << 1) + 1))).setMax(1);
				((ProgressBar) panel.getControl("gu" + ((j << 1) + 1))).setValue(0);
			} else {
				((ProgressBar) panel.getControl("gu" + ((j << 1) + 1))).setMax(selectedGun.getStat((byte) (j + 1)));
				((ProgressBar) panel.getControl("gu" + ((j << 1) + 1))).setValue(selectedGun.getCurrentStat((byte) (j + 1)));
			}
		}
	}

	/**
	 * Shows the upgrade preview. The even bars gu0, gu2 and gu4 preview the next level only for
	 * the focused row (row j+1), while the odd bars show current values as in refreshGunStats. Row
	 * 0 previews nothing because j never equals -1.
	 */
	private void refreshUpgrade() {
		ControlPanel panel = uiForm.getWidget("gunup").getControl("st10")
				.getLayer(0);
		uiForm.getWidget("gunup").getControl("st8").getLayer(0).getControl("st5").setVisible(false);
		for (int j = 0; j < 3; j++) {
			if (upgradeIndex - 1 == j) {
				panel.getControl("st" + (j + 13)).setGlyphs(36,
						selectedGun.describeNext((byte) (j + 1)), 7, 10);
				((ProgressBar) panel.getControl("gu" + (j << 1))).setMax(selectedGun.getStat((byte) (j + 1)));
				((ProgressBar) panel.getControl("gu" + (j << 1))).setValue(selectedGun
						.getNextStat((byte) (j + 1)));
			} else {
				panel.getControl("st" + (j + 13)).setGlyphs(36,
						selectedGun.describe((byte) (j + 1)), 7, 10);
				// The grenade (type 16) preview bar for the third stat gets a maximum of 1 instead
				// of getStat.
				if (selectedGun.type == 16 && j == 2) {
					((ProgressBar) panel.getControl("gu"+ (j << 1))).setMax(1);
				} else
					((ProgressBar) panel.getControl("gu" + (j << 1))).setMax(selectedGun.getStat((byte) (j + 1)));
				((ProgressBar) panel.getControl("gu" + (j << 1))).setValue(0);
			}
		}
		if (selectedGun.evolutionState() == 1) {
			panel.getControl("st12").setFrame(0, 0xe5);
		} else if (selectedGun.evolutionState() == 2) {
			panel.getControl("st12").setFrame(0, 0x23);
		} else {
			panel.getControl("st12").setFrame(0, 0x27);
		}
		for (int j = 0; j < 3; j++) {
			((ProgressBar) panel.getControl("gu"
					+ ((j << 1) + 1))).setMax(selectedGun.getStat((byte) (j + 1)));
			((ProgressBar) panel.getControl("gu"
					+ ((j << 1) + 1))).setValue(selectedGun.getCurrentStat((byte) (j + 1)));
		}
		// The row cursor sits at y 0xa4 (164) plus 27 pixels per row, so row 3 is at 245, and it
		// is reset to the non-blinking frame.
		uiForm.getWidget("gunup").getControl("st11")
				.setY((short) (0xa4 + upgradeIndex * 27));
		uiForm.getWidget("gunup").getControl("st11")
				.setFrame(0, 0x85);
		uiForm.getWidget("gunup").getControl("st14").setGlyphs(28, ""+player.score, 7, 10);
		if (upgradeIndex == 0) {
			if (selectedGun.evolutionState() == 1) {
				uiForm.getWidget("gunup")
						.getControl("st12")
						.setText("花费"
								+ selectedGun.getNextValue((byte) upgradeIndex)
								+ "金钱开启枪械更高级形态。");
			} else if (selectedGun.evolutionState() == 2) {
				uiForm.getWidget("gunup").getControl("st12").setText(getString(0x9c));
			} else
				uiForm.getWidget("gunup").getControl("st12").setText(getString(0x96));
		} else if (upgradeIndex == 1) {
			if (selectedGun.canUpgradeAttack()) {
				if (selectedGun.type == 16) {
					uiForm.getWidget("gunup").getControl("st12").setText(
							"花费" + selectedGun.getNextValue((byte) 1)
									+ "金钱提升手雷的攻击力。");
				} else {
					uiForm.getWidget("gunup").getControl("st12").setText(
							"花费" + selectedGun.getNextValue((byte) 1)
									+ "金钱提升枪械的攻击力。");
				}
			} else
				uiForm.getWidget("gunup").getControl("st12").setText(getString(0x96));
		} else if (upgradeIndex == 2) {
			if (selectedGun.canUpgradeCapacity()) {
				if (selectedGun.type == 16) {
					uiForm.getWidget("gunup").getControl("st12").setText(
							"花费" + selectedGun.getNextValue((byte) 2)
									+ "金钱提升手雷最大携弹量。");
				} else {
					uiForm.getWidget("gunup").getControl("st12").setText(
							"花费" + selectedGun.getNextValue((byte) 2)
									+ "金钱提升枪械最大装弹量和最大携弹量。");
				}
			} else
				uiForm.getWidget("gunup").getControl("st12").setText(getString(0x96));
		} else if (upgradeIndex == 3) {
			if (selectedGun.canUpgradeReload()) {
				uiForm.getWidget("gunup").getControl("st12").setText(
						"花费" + selectedGun.getNextValue((byte) 3)
								+ "金钱缩短枪械装填弹药的时间。");
			} else
				uiForm.getWidget("gunup").getControl("st12").setText(getString(0x96));
		}
	}

	/**
	 * Slots 0 and 1 use different tab frames and place marker st3 at y 101 or 133. Weapon type 0
	 * shows a fixed glyph string instead of its reserve count.
	 */
	private void refreshQuickSlot()
	{
		ControlPanel panel = uiForm.getWidget("quick").getControl("st15")
				.getLayer(0);
		if (quickSlot == 0) {
			panel.getControl("st10").setFrame(0, 219);
			panel.getControl("st11").setFrame(0, 220);
			panel.getControl("st3").setY((short) 101);
		} else if (quickSlot == 1) {
			panel.getControl("st10").setFrame(0, 218);
			panel.getControl("st11").setFrame(0, 221);
			panel.getControl("st3").setY((short) 133);
		}
		panel.getControl("st4").setFrame(0, selectedGun.bigIcon);
		panel.getControl("st5").setFrame(0, selectedGun.listIcon);
		panel.getControl("st7").setGlyphs(36, ""+selectedGun.progressPercent(), 7, 10);
		if(selectedGun.type == 0){
			panel.getControl("st9").setGlyphs(36, selectedGun.clipAmmo + "/+,", 7, 10);
		}else{
			panel.getControl("st9").setGlyphs(36, selectedGun.clipAmmo + "/" + selectedGun.reserveAmmo, 7, 10);
		}
	}

	/**
	 * Three visible rows. Marker st11 appears on the row whose gun sits in quickSlot, at y 117
	 * plus 24 per row, and cursor st5 at 113 plus 24 per row. The scrollbar counts no grenade row.
	 */
	private void refreshQuickList() {
		ControlPanel panel = uiForm.getWidget("quick").getControl("st16")
				.getLayer(0);
		panel.getControl("st11").setVisible(false);
		for (int j = 0; j < 3; j++) {
			if (listOffset + j >= Creature.units.size()) {
				panel.getControl("st" + (j + 2)).setFrame(0, -1);
			} else {
				if(listCursor == listOffset + j)
					panel.getControl("st" + (j + 2)).setFrame(0,
							((Creature)Creature.units.elementAt(listOffset + j)).listIcon);
				else
					panel.getControl("st" + (j + 2)).setFrame(0,
							((Creature)Creature.units.elementAt(listOffset + j)).listIcon+1);
				if(((Creature)Creature.units.elementAt(listOffset + j)).slot == quickSlot){
					panel.getControl("st11").setVisible(true);
					panel.getControl("st11").setY((short) (117 + j * 24));
				}
			}
		}
		panel.getControl("st6").setFrame(0, selectedGun.bigIcon);
		if(selectedGun.slot == 0)
		{
			panel.getControl("st12").setFrame(0, 0xc7);
			panel.getControl("st12").setVisible(true);
		}else if(selectedGun.slot == 1)
	    {
			panel.getControl("st12").setFrame(0, 0xe0);
			panel.getControl("st12").setVisible(true);
		}else
			panel.getControl("st12").setVisible(false);
		panel.getControl("st5").setY((short) ((113) + (listCursor - listOffset) * 24));
		refreshGunStats("quick", "st17");
		setScrollBar("quick", "st16", "sb0", listCursor, Creature.units.size());//sb0，滚动条
	}

	/**
	 * Finds the Banner inside layer 0 of the given control, then sets the total before the index.
	 */
	private static void setScrollBar(String screen, String item, String bar, int index, int total) {
		Banner scrollBar = (Banner) uiForm.getWidget(screen).getControl(item).getLayer(0).getControl(bar);
		scrollBar.setCount(total);
		scrollBar.setIndex(index);
	}

	/**
	 * Five rows st5-st9 show texts 313-316, with 134 on the last. The highlighted row is coloured,
	 * and cursor st10 sits at y 60 plus 30 per row. The help text follows the row, and row 2
	 * formats current and maximum health into text 0x67.
	 */
	private void refreshReady() {
		for (int j = 0; j < 5; j++) {
			if(menuIndex==j)
				uiForm.getWidget("ready").getControl("st" + (j + 5)).getLayer(0).getControl("st1").setColor(0xFF914E);
			else
				uiForm.getWidget("ready").getControl("st" + (j + 5)).getLayer(0).getControl("st1").setColor(0xffffff);
			if(j==4)
				uiForm.getWidget("ready").getControl("st" + (j + 5)).getLayer(0).getControl("st1").setText(getString(134));
			else
				uiForm.getWidget("ready").getControl("st" + (j + 5)).getLayer(0).getControl("st1").setText(getString(313 + j));
		}
		uiForm.getWidget("ready").getControl("st10").setY((short)(60+30*menuIndex));
		uiForm.getWidget("ready").getControl("ta0").setColor(0x999999);
		if(menuIndex==0)
			uiForm.getWidget("ready").getControl("ta0").setText(getString(0x66));
		else if(menuIndex==1)
			uiForm.getWidget("ready").getControl("ta0").setText(getString(320));
		else if(menuIndex==2)
			uiForm.getWidget("ready").getControl("ta0").setText(formatText(0x67,new int[]{((int)player.statValue((byte) 0)),player.getMaxHealth()}));
		else if(menuIndex==3)
			uiForm.getWidget("ready").getControl("ta0").setText(getString(0x68));
		else
			uiForm.getWidget("ready").getControl("ta0").setText(getString(0x86));
		uiForm.getWidget("ready").getControl("st14").setGlyphs(28, ""+player.score, 7, 10);
	}

	/**
	 * Handles the interaction key in gameplay. Checks run in a fixed order and each branch ends
	 * the call. A nearby barricade is repaired before any shop is considered, then shops are
	 * handled by code, and with nothing near the type 4 message opens.
	 */
	private void interact()
	{
		if(nearbyBarricade>=0){
			barricades[nearbyBarricade].repairing = true;
			return;
		}
		else if(nearbyShop>=0 && nearbyShop<16){
			if(PlayerActor.canAddWeapon()){
				// New guns are refused in the early game (progress 0, chapter 0, stage 4 or less);
				// without enough money the money purchase opens.
				if(progress==0 && chapter==0 && stage<=4){
					showMessage((byte) 0, getString(317));
					return;
				}
				else if(player.score<tables[1][nearbyShop][7]){
					changeState((byte)19);
					return;
				}else{
					PlayerActor.addWeapon(nearbyShop);
					player.addScore(-tables[1][nearbyShop][7]);
					showWorldMessage("获得"+getString(tables[1][nearbyShop][0]));
					return;
				}
			}else
			{
				showWorldMessage(getString(126));
				return;
			}
		}else if(nearbyShop==16)
		{
			// Grenades are refilled to maxReserve at the full table price, however many are
			// missing.
			if(Creature.grenade.reserveAmmo>=Creature.grenade.maxReserve)
			{
				showWorldMessage(getString(193));
				return;
			}
			else if(player.score<tables[1][nearbyShop][7]){
				changeState((byte)19);
				return;
			}else{
				Creature.grenade.reserveAmmo= Creature.grenade.maxReserve;
				player.addScore(-tables[1][nearbyShop][7]);
				return;
			}
		}else if(nearbyShop==18 && player.currentWeapon.type>=0)
		{
			if(player.currentWeapon.type==0)
			{
				showWorldMessage(getString(194));
				return;
			}else if(player.currentWeapon.reserveAmmo>=player.currentWeapon.maxReserve)
			{
				showWorldMessage(getString(128));
				return;
			}else if(player.score<tables[3][tables[1][player.currentWeapon.type][13]][1]){
				if (!extendedMenu) {
					showWorldMessage(getString(127));
					return;
				}else{
					changeState((byte)19);
					return;
				}
			}else{
				// Ammunition comes in packs from tables[3]: column 1 is the pack price and column
				// 2 its size. When fewer rounds are missing than a pack holds, only those are
				// bought, at price divided by size per round with the division done first. Price
				// 300, size 30 and 12 missing cost 120, or 144 at progress 1 (360/30*12).
				int bulletNum = tables[3][tables[1][player.currentWeapon.type][13]][2];
				short packSize = tables[3][tables[1][player.currentWeapon.type][13]][2];
				if(player.currentWeapon.maxReserve-player.currentWeapon.reserveAmmo<packSize)
					bulletNum = player.currentWeapon.maxReserve-player.currentWeapon.reserveAmmo;
				if(progress==0){
					if (bulletNum == packSize) {
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]);
					}else
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]
								/ packSize
								* bulletNum);
				}else if(progress==1){
					if (bulletNum == packSize) {
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]*12/10);
					}else
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]*12/10
								/ packSize
								* bulletNum);
				}else if(progress>1){
					if (bulletNum == packSize) {
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]*15/10);
					}else
						player.addScore(-tables[3][tables[1][player.currentWeapon.type][13]][1]*15/10
								/ packSize
								* bulletNum);
				}
				player.currentWeapon.reserveAmmo+= bulletNum;
				if(player.currentWeapon.reserveAmmo>player.currentWeapon.maxReserve)
					player.currentWeapon.reserveAmmo = player.currentWeapon.maxReserve;
				infoForm.getControl("st5").setGlyphs(43, player.currentWeapon.clipAmmo+"/"+player.currentWeapon.reserveAmmo, 8, 11);
				// Buying into an empty clip, with reserve now available, starts player state 4
				// right away.
				if(player.currentWeapon.clipAmmo<=0 && player.currentWeapon.reserveAmmo>0)
					player.changeState((byte)4);
				return;
			}
		}else if(nearbyShop==19)
		{
			// A bet needs the interaction key this frame and room for another weapon. 2000 money
			// starts the spin only in phase 0, and without it the money purchase opens.
			if(isKeyPressed(0x1) && PlayerActor.canAddWeapon()){
				if(lotteryPhase == 0)
				{
					if(player.score<2000){
						changeState((byte)19);
					}else{
						player.addScore(-2000);
						lotteryPhase = 1;
						lotteryTick = 0;
					}
				}
			}else
			{
				showWorldMessage(getString(126));
				return;
			}
		}else{
			showMessage((byte) 4, null);
		}
	}

	/**
	 * Paints one frame: a white fill while EffectManager.flashScreen is set, then the black bars.
	 * In gameplay the scope or crosshair and the 3D scene follow. Then every widget is painted,
	 * followed by the gameplay HUD, radar and grenade counters. The message and SMS overlays come
	 * last, in every state.
	 */
	public final void drawScene(Graphics graphics)
	{
		if(EffectManager.flashScreen)
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		}
		paintBackground(graphics);
		switch(state)
		{
		case 0://游戏
			if(player.getState()!=12){
				// The scope replaces the crosshair while aiming with weapon types 1 or 13, except
				// during animation frames 166 to 173.
				if(player.aiming && (player.currentWeapon.type == 1 || player.currentWeapon.type == 13) && (player.model.getAnimFrame()<=165 || player.model.getAnimFrame()>=174))
					player.currentWeapon.drawScope(graphics);
				else
					player.currentWeapon.drawCrosshair(graphics);
			}
			renderScene3d(graphics);
			break;
		}
		uiForm.paint(graphics);
		switch(state)
		{
		case 0:
			drawHud(graphics);
			drawRadar(graphics);
			drawGrenades(graphics);
			break;
		}
		drawMessageOverlay(graphics);
		drawSmsStatus(graphics);
	}

	// 黑边机型：三维视口上下各留20像素（renderScene3d），把这两条涂黑
	private void paintBackground(Graphics graphics)
	{
		if(!GameStateMachine.musicEnabled && gameMode==0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, getScreenWidth(), 20);
			graphics.fillRect(0, getScreenHeight()-20, getScreenWidth(), 20);
		}
	}

	/**
	 * Starts the story row at storyIndex when its columns 1-3 match chapter, stage and trigger.
	 * Trigger 1 is used at a wave's end and 0 elsewhere, and text begins at column 5. Rows are
	 * taken strictly in order, and nothing happens while a story runs or after the last row.
	 */
	private void checkStory(int trigger) {
		if (storyState != 0){
			return;
		}
		if(storyIndex>=storyTable.length){
			return;
		}
		if(storyTable[storyIndex][1]==chapter
	      && storyTable[storyIndex][2]==stage
	      && storyTable[storyIndex][3]==trigger){
			storyState = 1;
			storyLine = 5;
		}else
			storyState = 0;
	}

	/**
	 * Plays the current story row by its kind in column 4. Kind 0 shows one full-screen text until
	 * mask 0x1; kind 1 shows dialog lines from column 5 to the end of the row. storyState 1 builds
	 * the widgets and moves to 2, which waits for keys. Finishing a row advances storyIndex, and
	 * kind 0 checks the next row at once.
	 */
	private void updateStory() {
		switch (storyTable[storyIndex][4]) {
			case 0:
				switch (storyState) {
					case 1:
						uiForm.getWidget("world").getControl("st9").setVisible(false);
						uiForm.getWidget("world").getControl("st10").setVisible(false);
						uiForm.getWidget("world").getControl("st14").setVisible(false);
						uiForm.getWidget("world").getControl("st11").setVisible(false);
						uiForm.getWidget("world").getControl("gu0").setVisible(false);
						uiForm.setWidgetActive("screen", true);
						uiForm.getWidget("screen").getControl("st1").setWidth((short)240);
						uiForm.getWidget("screen").getControl("st1").setHeight((short)162);
						uiForm.getWidget("screen").getControl("st1").setFrame(0, 0xe2);
						uiForm.getWidget("screen").getControl("st1").setY((short)35);
						uiForm.getWidget("screen").getControl("ta0").setHeight((short)80);
						uiForm.getWidget("screen").getControl("ta0").setY((short)206);
						uiForm.getWidget("screen").getControl("ta0").setColor(0xfefefe);
						uiForm.getWidget("screen").getControl("st2").setColor(0xffffff);
						uiForm.getWidget("screen").getControl("st2").setVisible(true);
						uiForm.getWidget("screen").getControl("ta0").setText(messageTexts[storyTable[storyIndex][storyLine]]);
						for (int j = 3; j < 5; j++) {
							uiForm.getWidget("screen").getControl("st" + j).setVisible(false);
						}
						storyState = 2;
						break;
					default:
						if (isKeyPressed(0x1)) {
							storyState = 0;
							storyIndex++;
							uiForm.setWidgetActive("screen", false);
							checkStory(0);
						}
						break;
				}
				break;
			case 1:
				switch (storyState) {
					case 1:
						uiForm.getWidget("world").getControl("st9").setVisible(false);
						uiForm.getWidget("world").getControl("st10").setVisible(false);
						uiForm.getWidget("world").getControl("st11").setVisible(false);
						uiForm.getWidget("world").getControl("gu0").setVisible(false);
						uiForm.setWidgetActive("speak", true);
						if(messageTexts[storyTable[storyIndex][storyLine]].substring(0, 2).equals("杰克")){
							uiForm.getWidget("speak").getControl("st3").setVisible(false);
							uiForm.getWidget("speak").getControl("st4").setVisible(false);
							uiForm.getWidget("speak").getControl("st5").setVisible(true);
							uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
						}else{
							uiForm.getWidget("speak").getControl("st3").setVisible(true);
							uiForm.getWidget("speak").getControl("st4").setVisible(true);
							uiForm.getWidget("speak").getControl("st5").setVisible(false);
							uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
						}
						uiForm.getWidget("speak").getControl("ta0").setColor(0xffffff);
						uiForm.getWidget("speak").getControl("ta0").setText(messageTexts[storyTable[storyIndex][storyLine]]);
						((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(0);
						storyState = 2;
						break;
					default:
						if (isKeyPressed(0x10020)) {
							if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
							{
								((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
								return;
							}
							// After the last line, some story positions add steps. Reaching index
							// 2 shows message type 9. Reaching 8 at progress 0, chapter 0, stage 5
							// swaps out the temporary gun. Reaching 14 with a maximum health of 5
							// or less opens the life purchase.
							if(storyLine<storyTable[storyIndex].length-1){
								storyLine++;
								if(messageTexts[storyTable[storyIndex][storyLine]].substring(0, 2).equals("杰克")){
									uiForm.getWidget("speak").getControl("st3").setVisible(false);
									uiForm.getWidget("speak").getControl("st4").setVisible(false);
									uiForm.getWidget("speak").getControl("st5").setVisible(true);
									uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
								}else{
									uiForm.getWidget("speak").getControl("st3").setVisible(true);
									uiForm.getWidget("speak").getControl("st4").setVisible(true);
									uiForm.getWidget("speak").getControl("st5").setVisible(false);
									uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
								}
								uiForm.getWidget("speak").getControl("ta0").setText(messageTexts[storyTable[storyIndex][storyLine]]);
								return;
							}else{
								storyIndex++;
								storyState = 0;
								uiForm.setWidgetActive("speak", false);
								if (storyIndex == 2){
									showMessage((byte) 9, getString(0xa6));
									return;
								}else if(storyIndex==8){
									if(progress==0 && chapter==0 && stage==5){
										// swap the temporary gun for the second one in the inventory
										Creature tempGun = null;
										for(int j=0;j<Creature.units.size();j++){
											if(((Creature)Creature.units.elementAt(j)).temporary){
												tempGun = ((Creature)Creature.units.elementAt(j));
												break;
											}
										}
										if (tempGun != null) {
											
											// units[1] is read before the removal, then takes over
											// the temporary gun's list position and slot. It is
											// equipped if the temporary gun was in hand, and
											// slots[1] is cleared before the reassignment.
											Creature replacement = ((Creature) Creature.units.elementAt(1));
											Creature.units.removeElement(tempGun);
											Creature.slots[1] = null;
											replacement.listIndex = tempGun.listIndex;
											Creature.assignSlot(replacement.listIndex, tempGun.slot);
											if (tempGun.equals(player.currentWeapon))
												player.equipWeapon(replacement.listIndex);
										}
										return;
									}
								}else if(storyIndex==14){
									if(player.getMaxHealth()<=5)
										changeState((byte)20);
								}
							}
						}
						break;
				}
				break;
		}
	}

	/**
	 * Gun info tab: masks 0x4010 and 0x8040 switch to achievements (14) and statistics (16). The
	 * list covers every row of tables[1] with five visible, so 17 rows wrap back to cursor 16 and
	 * offset 12.
	 */
	private void updateInfoGun() {
		if (isKeyPressed(0x4010)) {
			uiForm.setWidgetActive("infogun", false);
			changeState((byte) 14);
		} else if (isKeyPressed(0x8040)) {
			uiForm.setWidgetActive("infogun", false);
			changeState((byte) 16);
		} else if (isKeyPressed(0x1004)) {

			if (listCursor == 0) {
				listCursor = tables[1].length - 1;
				listOffset = tables[1].length - 5;
				if (listOffset < 0)
					listOffset = 0;
			} else {
				if(listOffset > 0 && listOffset == listCursor){
					listOffset--;
				}
				listCursor--;
			}
			refreshGunList();
		} else if (isKeyPressed(0x2100)) {
			if (listCursor == tables[1].length-1) {
				listCursor = 0;
				listOffset = 0;
			} else {
				listCursor++;
				if (listCursor - listOffset >= 5 && listOffset + 5 < tables[1].length)
					listOffset++;
			}
			refreshGunList();
		} else if(isKeyPressed(0x40000)) {
			uiForm.setWidgetActive("infogun", false);
			changeState((byte)11);
		}
	}

	/**
	 * Statistics tab: rows run from 0 to tables[13].length-2 with six visible, so the last table
	 * row is never a list row. With 20 rows, the wrap goes to cursor 18 and offset 13.
	 */
	private void updateInfoStat() {
		if (isKeyPressed(0x4010)) {
			uiForm.setWidgetActive("infostat", false);
			changeState((byte) 15);
		} else if (isKeyPressed(0x8040)) {
			uiForm.setWidgetActive("infostat", false);
			changeState((byte) 14);
		} else if (isKeyPressed(0x1004)) {
			if (listCursor == 0) {
				listCursor = tables[13].length-2;
				listOffset = tables[13].length-7;
				if (listOffset < 0)
					listOffset = 0;
			} else {
				if(listOffset > 0 && listOffset == listCursor){
					listOffset--;
				}
				listCursor--;
			}
			refreshStatList();
		} else if (isKeyPressed(0x2100)) {
			if (listCursor == tables[13].length-2) {
				listCursor = 0;
				listOffset = 0;
			} else {
				listCursor++;
				if (listCursor - listOffset >= 6 && listOffset + 6 < tables[13].length - 1)
					listOffset++;
			}
			refreshStatList();
		} else if(isKeyPressed(0x40000)) {
			uiForm.setWidgetActive("infostat", false);
			changeState((byte)11);
		}
	}

	/**
	 * Trial-end flow: step 0 shows the intro screen, and steps 1 and 3 offer the SMS purchase.
	 * Step 2 plays script 0 between them, and step 4 plays script 1 before leaving to
	 * GameStateMachine state 7. Declining or stopping partway at step 1 or 3 moves on to step 2 or
	 * 4.
	 */
	private void updateSmsIntro(){
		switch (introStep) {
		case 0://选择短信界面
			if(isKeyPressed(0x20000))
			{
				uiForm.setWidgetActive("smspoint", false);
				setIntroStep(1);
			}
			return;
		case 1:
		case 3:{
			switch(smsState)
			{
			case 0:
				if(isKeyPressed(0x20000))
				{
					smsState = 1;
				}else if(isKeyPressed(0x40000))
				{
					uiForm.setWidgetActive("smspoint", false);
					setIntroStep(introStep+1);
				}
				break;
			case 2:
				if(getSmsSent() < getSmsTotal())
				{
					if(isKeyPressed(0x20000)){
						saveSmsSettings();
						smsState = 1;
					}else if(isKeyPressed(0x40000)){
						saveSmsSettings();
						uiForm.setWidgetActive("smspoint", false);
						smsState = 0;
						if(introStep==3)
							setIntroStep(4);
						else
							setIntroStep(2);
					}
				}else{
					// Completing the purchase unlocks extendedMenu, sets buffs[0] to 5, adds 5000
					// money and saves. Returning to prevState (gameplay) resets the stage, because
					// 23 is in changeState's reset list, and gameplay now passes the trial check.
					if(isKeyPressed(0x60000)){
						extendedMenu = true;
						sending = true;
						player.buffs[0] = 5.0F;
						player.addScore(5000);
						saveSmsSettings();
						saveProgress();
						sending = false;
						uiForm.setWidgetActive("smspoint", false);
						smsState = -1;
						changeState(prevState);
					}
				}
				break;
			default:
				handleSmsState();
				break;
			}
			return;}
		case 2:
			if(isKeyPressed(0x10020))
			{
				if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
				{
					((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
					return;
				}
				// After script 0's last line, the second purchase offer follows.
				if(scriptLine < smsScripts[0].length-1){
					scriptLine++;
					if(getLabel(smsScripts[0][scriptLine]).substring(0, 2).equals("杰克")){
						uiForm.getWidget("speak").getControl("st3").setVisible(false);
						uiForm.getWidget("speak").getControl("st4").setVisible(false);
						uiForm.getWidget("speak").getControl("st5").setVisible(true);
						uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
					}else{
						uiForm.getWidget("speak").getControl("st3").setVisible(true);
						uiForm.getWidget("speak").getControl("st4").setVisible(true);
						uiForm.getWidget("speak").getControl("st5").setVisible(false);
					uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
					}
					uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[0][scriptLine]));
					return;
				}else{
					uiForm.setWidgetActive("speak", false);
					setIntroStep(3);
				}
				break;
			}
			break;
		case 4:
			if(isKeyPressed(0x10020))
			{
				if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
				{
					((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
					return;
				}
				if(scriptLine < smsScripts[1].length-1){
					scriptLine++;
					if(getLabel(smsScripts[1][scriptLine]).substring(0, 2).equals("杰克")){
						uiForm.getWidget("speak").getControl("st3").setVisible(false);
						uiForm.getWidget("speak").getControl("st4").setVisible(false);
						uiForm.getWidget("speak").getControl("st5").setVisible(true);
						uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
					}else{
						uiForm.getWidget("speak").getControl("st3").setVisible(true);
						uiForm.getWidget("speak").getControl("st4").setVisible(true);
						uiForm.getWidget("speak").getControl("st5").setVisible(false);
					uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
					}
					uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[1][scriptLine]));
					return;
				}else{
					uiForm.setWidgetActive("speak", false);
					GameStateMachine.getInstance().setState((byte)7);
				}
			}
			break;
		}
	}

	/**
	 * Builds the widgets for an intro step. Step 0 also selects SMS type 0, and steps 1 and 3
	 * choose label 29 or 1 by DownloadLinks.getBillingMode. Steps 2 and 4 open the speaker dialog
	 * at the first line of smsScripts row 0 or 1.
	 */
	private void setIntroStep(int i)
	{
		introStep = i;
		switch (introStep) {
		case 0://选择短信界面
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)185);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(0));
			uiForm.getWidget("smspoint").getControl("st1").setY((short)35);
			uiForm.getWidget("smspoint").getControl("st1").setWidth((short) getScreenWidth());
			uiForm.getWidget("smspoint").getControl("st1").setHeight((short)162);
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, 0xc5);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0xc6);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, -1);
			uiForm.setWidgetActive("smspoint", true);
			setSmsType((byte)0);
			updateSmsCounters();
			break;
		case 1:
		case 3:{
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			if(DownloadLinks.getBillingMode()==0){
				uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(29));
			}else{
				uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(1));
			}
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);
			uiForm.setWidgetActive("smspoint", true);
			break;}
		case 2:{
			uiForm.setWidgetActive("speak", true);
			scriptLine = 0;
			int script = 0;
			if(introStep==2)
				script = 0;
			else if(introStep==4)
				script = 1;
			if(getLabel(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				uiForm.getWidget("speak").getControl("st3").setVisible(false);
				uiForm.getWidget("speak").getControl("st4").setVisible(false);
				uiForm.getWidget("speak").getControl("st5").setVisible(true);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
			}else{
				uiForm.getWidget("speak").getControl("st3").setVisible(true);
				uiForm.getWidget("speak").getControl("st4").setVisible(true);
				uiForm.getWidget("speak").getControl("st5").setVisible(false);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
			}
			uiForm.getWidget("speak").getControl("ta0").setColor(0xffffff);
			uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[script][scriptLine]));
			((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(0);
			break;}
		case 4:{
			uiForm.setWidgetActive("speak", true);
			scriptLine = 0;
			int script = 0;
			if(introStep==2)
				script = 0;
			else if(introStep==4)
				script = 1;
			if(getLabel(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				uiForm.getWidget("speak").getControl("st3").setVisible(false);
				uiForm.getWidget("speak").getControl("st4").setVisible(false);
				uiForm.getWidget("speak").getControl("st5").setVisible(true);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
			}else{
				uiForm.getWidget("speak").getControl("st3").setVisible(true);
				uiForm.getWidget("speak").getControl("st4").setVisible(true);
				uiForm.getWidget("speak").getControl("st5").setVisible(false);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
			}
			uiForm.getWidget("speak").getControl("ta0").setColor(0xffffff);
			uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[script][scriptLine]));
			((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(0);
			break;}
		}
	}

	/**
	 * Radar offer flow by radarNum. Steps 0, 2 and 5 show the offer: 20000 money buys it, setting
	 * radarHidden and showMinimap and saving the settings, while too little money opens the money
	 * purchase. Declining moves step 0 to the dialog at step 1, step 2 to the dialog at step 3,
	 * and step 5 back to the SMS shop.
	 */
	private void updateRadar(){
		switch(radarNum){
		case 0:
		case 2:
		case 5:
			if (messageType == 0) {
				handleMessageInput();
				// Closing the purchase notice goes to the shop when the offer came from it,
				// otherwise to gameplay.
				if (result == 0) {
					uiForm.setWidgetActive("smspoint", false);
					if(radarNum==5)
						changeState((byte)17);
					else
						changeState((byte)0);
				}
			} else if (isKeyPressed(0x20000)) {
				if(player.score>=20000){
					player.addScore(-20000);
					radarHidden = true;
					showMinimap = true;
					saveSmsSettings();
					refreshRadarIcon();
					showMessage((byte) 0, getLabel(17));
				}else{
					changeState((byte)19);
				}
			}else if(isKeyPressed(0x40000))
			{
				uiForm.setWidgetActive("smspoint", false);
				System.out.println("radarNum:"+radarNum);
				if(radarNum==5)
					changeState((byte)17);
				else
					setRadarStep(radarNum+1);
			}
			break;
		case 1:
			if (isKeyPressed(0x10020)) {
				if (((RichTextBox) uiForm.getWidget("speak").getControl("ta0"))
						.getLineCount() > ((RichTextBox) uiForm.getWidget(
						"speak").getControl("ta0")).getFirstLine()
						+ ((RichTextBox) uiForm.getWidget("speak")
						.getControl("ta0")).getLinesPerPage()) {
					((RichTextBox) uiForm.getWidget("speak")
							.getControl("ta0"))
							.scroll(((RichTextBox) uiForm
									.getWidget("speak").getControl("ta0"))
									.getFirstLine()
									+ ((RichTextBox) uiForm
											.getWidget("speak").getControl(
													"ta0")).getLinesPerPage());
					return;
				}
				if (scriptLine < smsScripts[2].length-1) {
					scriptLine++;
					if(getLabel(smsScripts[2][scriptLine]).substring(0, 2).equals("杰克")){
						uiForm.getWidget("speak").getControl("st3").setVisible(false);
						uiForm.getWidget("speak").getControl("st4").setVisible(false);
						uiForm.getWidget("speak").getControl("st5").setVisible(true);
						uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
					}else{
						uiForm.getWidget("speak").getControl("st3").setVisible(true);
						uiForm.getWidget("speak").getControl("st4").setVisible(true);
						uiForm.getWidget("speak").getControl("st5").setVisible(false);
					uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
					}
					uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[2][scriptLine]));
					return;
				} else {
					// After the first dialog the offer is repeated at step 2.
					uiForm.setWidgetActive("speak", false);
					setRadarStep(2);
				}
			}
			break;
		case 3:
			if (isKeyPressed(0x10020)) {
				if (((RichTextBox) uiForm.getWidget("speak").getControl("ta0"))
						.getLineCount() > ((RichTextBox) uiForm.getWidget(
						"speak").getControl("ta0")).getFirstLine()
						+ ((RichTextBox) uiForm.getWidget("speak")
						.getControl("ta0")).getLinesPerPage()) {
					((RichTextBox) uiForm.getWidget("speak")
							.getControl("ta0"))
							.scroll(((RichTextBox) uiForm
									.getWidget("speak").getControl("ta0"))
									.getFirstLine()
									+ ((RichTextBox) uiForm
											.getWidget("speak").getControl(
													"ta0")).getLinesPerPage());
					return;
				}
				if (scriptLine < smsScripts[3].length-1) {
					scriptLine++;
					if(getLabel(smsScripts[3][scriptLine]).substring(0, 2).equals("杰克")){
						uiForm.getWidget("speak").getControl("st3").setVisible(false);
						uiForm.getWidget("speak").getControl("st4").setVisible(false);
						uiForm.getWidget("speak").getControl("st5").setVisible(true);
						uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
					}else{
						uiForm.getWidget("speak").getControl("st3").setVisible(true);
						uiForm.getWidget("speak").getControl("st4").setVisible(true);
						uiForm.getWidget("speak").getControl("st5").setVisible(false);
					uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
					}
					uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[3][scriptLine]));
					return;
				} else {
					// The final refusal also sets radarHidden, with showMinimap off, and returns
					// to gameplay.
					uiForm.setWidgetActive("speak", false);
					radarHidden = true;
					showMinimap = false;
					saveSmsSettings();
					smsState = -1;
					changeState((byte)0);
				}
			}
			break;
		}
	}

	/**
	 * Steps 0, 2 and 5 show the offer panel with label 7; steps 1 and 3 open smsScripts rows 2 and
	 * 3 at their first line.
	 */
	private void setRadarStep(int i)
	{
		radarNum = i;
		switch (radarNum) {
		case 0:
		case 2:
		case 5:
			uiForm.setWidgetActive("world", false);
			uiForm.setWidgetActive("success", false);
			uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
			uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
			uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(7));
			uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
			uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
			uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);
			uiForm.setWidgetActive("smspoint", true);
			break;
		case 1:
		case 3:{
			uiForm.setWidgetActive("speak", true);
			scriptLine = 0;
			int script = 0;
			if(radarNum==1)
				script = 2;
			else if(radarNum==3)
				script = 3;
			if(getLabel(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				uiForm.getWidget("speak").getControl("st3").setVisible(false);
				uiForm.getWidget("speak").getControl("st4").setVisible(false);
				uiForm.getWidget("speak").getControl("st5").setVisible(true);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x0A);
			}else{
				uiForm.getWidget("speak").getControl("st3").setVisible(true);
				uiForm.getWidget("speak").getControl("st4").setVisible(true);
				uiForm.getWidget("speak").getControl("st5").setVisible(false);
				uiForm.getWidget("speak").getControl("ta0").setX((short)0x37);
			}
			uiForm.getWidget("speak").getControl("ta0").setColor(0xffffff);
			uiForm.getWidget("speak").getControl("ta0").setText(getLabel(smsScripts[script][scriptLine]));
			((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(0);
			break;}
		}
	}

	/**
	 * st7 is hidden when the minimap is off and progress is above 0, the overall wave index is
	 * past maxProgress, or radarHidden is set. For example, progress 0, wave 5, maxProgress 9 and
	 * radarHidden false keep it visible.
	 */
	private void refreshRadarIcon(){
		if((progress>0 || chapter*30+stage>maxProgress || radarHidden) && !showMinimap){
			uiForm.getWidget("world").getControl("st7").setVisible(false);
		}else{
			uiForm.getWidget("world").getControl("st7").setVisible(true);
		}
	}
	
	/**
	 * Life purchase paid from the in-game balance: 10000 money calls boostBonus and saves. Too
	 * little money opens the money purchase, and both back and the closing notice return to the
	 * SMS shop.
	 */
	private void updateLifeShop(){
		if (messageType == 0) {
			handleMessageInput();
			if (result == 0) {
				uiForm.setWidgetActive("smspoint", false);
				changeState((byte)17);
			}
		} else if (isKeyPressed(0x20000)) {
			if(player.score>=10000){
				player.addScore(-10000);
				saveSmsSettings();
				player.boostBonus();
				saveProgress();
				showMessage((byte) 0, getLabel(20));
			}else{
				changeState((byte)19);
			}
		}else if(isKeyPressed(0x40000))
		{
			uiForm.setWidgetActive("smspoint", false);
			changeState((byte)17);
		}
	}

	/**
	 * Same SMS flow as the money purchase. Completion refills clip and reserve of every gun of
	 * type 10 or 11, saves the inventory and returns to prevState.
	 */
	private void updateAmmoShop() {
		switch(smsState)
		{
		case 0:
			if(isKeyPressed(0x20000))
			{
				smsState = 1;
			}else if(isKeyPressed(0x40000))
			{
				uiForm.setWidgetActive("smspoint", false);
				smsState = -1;
				changeState(prevState);
			}
			break;
		case 2:
			if(getSmsSent() < getSmsTotal())
			{
				if(isKeyPressed(0x60000)){
					saveSmsSettings();
					smsState = 1;
				}
			}else{
				if(isKeyPressed(0x60000)){
					saveSmsSettings();
					for(int j = 0;j<Creature.units.size();j++){
						Creature gun = ((Creature) Creature.units.elementAt(j));
						if(gun.type == 10 || gun.type == 11){
							gun.reserveAmmo=gun.maxReserve;
							gun.clipAmmo=gun.clipSize;
						}
					}
					saveInventory();
					uiForm.setWidgetActive("smspoint", false);
					smsState = -1;
					changeState(prevState);
				}
			}
			break;
		default:
			handleSmsState();
			break;
		}
	}

	/**
	 * Revive offer: the speaker dialog comes first and opens the purchase panel with SMS type 1
	 * when done. Declining goes to the death screen.
	 */
	private void updateRevive() {
		if(uiForm.getWidget("speak").getVisible()){
			if(isKeyPressed(0x10020)){
				if(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLineCount()>((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage())
				{
					((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).scroll(((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getFirstLine()+((RichTextBox) uiForm.getWidget("speak").getControl("ta0")).getLinesPerPage());
					return;
				}
				uiForm.setWidgetActive("speak", false);
				uiForm.getWidget("smspoint").getControl("ta0").setColor(0xfefefe);
				uiForm.getWidget("smspoint").getControl("ta0").setY((short)50);
				uiForm.getWidget("smspoint").getControl("ta0").setText(getLabel(12));
				uiForm.getWidget("smspoint").getControl("st1").setFrame(0, -1);
				uiForm.getWidget("smspoint").getControl("st4").setFrame(0, 0x1F);
				uiForm.getWidget("smspoint").getControl("st5").setFrame(0, 0x15);
				uiForm.setWidgetActive("smspoint", true);
				setSmsType((byte)1);
				updateSmsCounters();
			}
			return;
		}
		switch(smsState)
		{
		case 0:
			if(isKeyPressed(0x20000))
			{
				smsState = 1;
			}else if(isKeyPressed(0x40000))
			{
				uiForm.setWidgetActive("smspoint", false);
				smsState = -1;
				changeState((byte)2);
			}
			break;
		case 2:
			if(getSmsSent() < getSmsTotal())
			{
				if(isKeyPressed(0x60000)){
					saveSmsSettings();
					smsState = 1;
				}
			}else{
				if(isKeyPressed(0x60000)){
					saveSmsSettings();
					player.changeState((byte)13);
					player.update();
					// On a completed revive, each active enemy not killed by a headshot goes back
					// to the wave. Its type's count in spawnCounts[stage], which holds type/count
					// pairs, and remaining both rise by one before the enemy is finished.
					// changeState(0) from state 18 keeps the wave because 18 is not in the reset
					// list.
					for(int i1=0;i1<enemyCount;i1++)
					{
						if(enemies[i1].active && !enemies[i1].killedByHeadshot){
							for(int k=0;k<spawnCounts[stage].length;k+=2){
								if(spawnCounts[stage][k]==enemies[i1].enemyType){
									spawnCounts[stage][k+1]++;
									remaining++;
									break;
								}
							}
							enemies[i1].finish();
							if(!player.cameraRig.isInView(enemies[i1].model.position))
								enemies[i1].model.visible = false;
							else
								enemies[i1].model.visible = true;
							enemies[i1].update();
						}
					}
					changeState((byte)0);
					smsState = -1;
					uiForm.setWidgetActive("smspoint", false);
				}
			}
			break;
		default:
			handleSmsState();
			break;
		}
	}

	/**
	 * SMS shop with three rows when radarHidden (radar, money, life) and two otherwise (money,
	 * life). Mask 0x1004 moves back and 0x2100 forward, wrapping within that count.
	 */
	private void updateSmsShop()
	{
		if (messageType == 0) {
			handleMessageInput();
		} else if (isKeyPressed(0x1004)) {
			if(shopIndex<=0){
				if(radarHidden){
					shopIndex = 2;
				}else{
					shopIndex = 1;
				}
			}
			else
				shopIndex--;
			refreshSmsShop();
		} else if (isKeyPressed(0x2100)) {
			if(radarHidden && shopIndex>=2){
				shopIndex = 0;
			}else if(!radarHidden && shopIndex>=1){
				shopIndex = 0;
			}
			else
				shopIndex++;
			refreshSmsShop();
		}else if (isKeyPressed(0x30020)) {
			if(radarHidden && shopIndex==0){
				if(!showMinimap){
					uiForm.setWidgetActive("smsshop", false);
					changeState((byte)21);
				}else{
					showMessage((byte) 0, getString(348));
				}
			}else if(radarHidden && shopIndex==1
					|| !radarHidden && shopIndex==0){
				// Money is refused when it would take the balance past 999999, and life once
				// extraHealth reaches 94.
				if (player.score + 50000 > 999999) {
					showMessage((byte) 0, getString(350));
				} else {
					uiForm.setWidgetActive("smsshop", false);
					changeState((byte) 19);
				}
			}else if(radarHidden && shopIndex==2
					|| !radarHidden && shopIndex==1){
				if (player.extraHealth >= 94) {
					showMessage((byte) 0, getString(351));
				} else {
					uiForm.setWidgetActive("smsshop", false);
					changeState((byte) 20);
				}
			}
		}else if(isKeyPressed(0x40000))
		{
			uiForm.setWidgetActive("smsshop", false);
			changeState(returnState);
		}
	}
	
	/**
	 * Without radarHidden the row texts start at 341 instead of 340 and the third row, st7, is
	 * hidden. Cursor st8 sits at y 60 plus 30 per row.
	 */
	private void refreshSmsShop(){
		for(int i=0; i<3; i++) {
			if(shopIndex==i)
				uiForm.getWidget("smsshop").getControl("st" + (i+5)).getLayer(0).getControl("st1").setColor(0xFF914E);
			else
				uiForm.getWidget("smsshop").getControl("st" + (i+5)).getLayer(0).getControl("st1").setColor(0xffffff);
			if (!radarHidden) {
				uiForm.getWidget("smsshop").getControl("st" + (i+5)).getLayer(0).getControl("st1").setText(getString(i+341));
			}else{
				uiForm.getWidget("smsshop").getControl("st" + (i+5)).getLayer(0).getControl("st1").setText(getString(i+340));
			}
		}
		uiForm.getWidget("smsshop").getControl("st8").setY((short)(60+30*shopIndex));
		uiForm.getWidget("smsshop").getControl("ta0").setColor(0x999999);
		if (radarHidden && shopIndex==0) {
			uiForm.getWidget("smsshop").getControl("ta0").setText(getString(344));
		} else if(radarHidden && shopIndex==1
				|| !radarHidden && shopIndex==0){
			uiForm.getWidget("smsshop").getControl("ta0").setText(getString(345));
		}else if(radarHidden && shopIndex==2
				|| !radarHidden && shopIndex==1){
		    uiForm.getWidget("smsshop").getControl("ta0").setText(getString(346));
		}
		if (!radarHidden) {
			uiForm.getWidget("smsshop").getControl("st7").setVisible(false);
		}else{
			uiForm.getWidget("smsshop").getControl("st7").setVisible(true);
		}
	}

}
