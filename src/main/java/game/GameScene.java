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
	private boolean evolvePending;
	private int evolveBlink;
	private int revealTick = 0;
	private boolean tutorialPending = false;
	private int nearbyNpc = -1;
	private int nearbyShop = -1; //附近有商店、任务index
	private int radarNum;
	private int shopIndex;

	public final void cleanup() {
		super.cleanup();
	}

	public final boolean load()
	{
		loadStep = 40;
		loadMap();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadPlayer();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		if (GameStateMachine.extrasEnabled)
			loadExtras();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadEnemies();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadNpcs();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadItems();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadEffects();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		loadInterface();
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep+=20;
		purchasing = false;
		ui.show("world", true);
		initWorldScreen();
		initHud();
		for(int i=1;i<7;i++)
		{
			ui.getScreen("world").getItem("st"+i).setVisible(false);
		}
		ui.getScreen("world").getItem("st14").setVisible(false);
		for(int i=9;i<12;i++)
		{
			ui.getScreen("world").getItem("st"+i).setVisible(false);
		}
		ui.getScreen("world").getItem("gu0").setVisible(false);
		ui.getScreen("world").getItem("st18").setVisible(false);
		if(gameMode==0 && wave!=0){
			if(stageIndex+1<levelData[5].length && levelData[5][stageIndex+1][0]==(wave+1))
				changeState((byte)5);
			else if((wave+1)%3==0)
				changeState((byte)6);
			else
				changeState((byte)3);
		}else{
			changeState((byte)0);
		}
		if(keepProgress){
			keepProgress = false;
		}else{
			loadSave();
		}
		if(loadProgress<loadStep)
			loadProgress = loadStep;
		loadStep = screenWidth();
		loadMusic("cj"+chapter);
		if(bgm!=null && bgm.getState()!=400)
		{
			bgm.setLoopCount(-1);
			try {
				bgm.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		checkStory(0);
		loadProgress = screenWidth();
		loadTimer = 0;
		return true;
	}

	private void changeState(byte newState)
	{
		prevState = state;
		switch(newState)
		{
		case 0://游戏流程
			resetWorld();
			ui.show("world", true);
			initWorldScreen();//world载入
			initHud();
			refreshRadarIcon();
			checkStory(0);
			break;
		case 1://游戏流程
		{
			stageIndex++;
			if(stageIndex>0)
				stageStart = levelData[5][stageIndex-1][1];
			stageLength = levelData[5][stageIndex][1]-stageStart;
			Mesh mesh = (Mesh)world.find(levelData[1][stageIndex-1][4]);
			mesh.setRenderingEnable(false);
			mesh.setPickingEnable(false);
			wave++;

			ui.show("screen", true);
			ui.getScreen("screen").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("screen").getItem("ta0").setText("");
			ui.getScreen("screen").getItem("st1").setWidth(screenWidth());
			ui.getScreen("screen").getItem("st1").setHeight((short)162);
			ui.getScreen("screen").getItem("st1").setFrame(0, 0xc9);
			ui.getScreen("screen").getItem("st1").setWidth(screenWidth());
			ui.getScreen("screen").getItem("st1").setHeight((short)162);
			ui.getScreen("screen").getItem("st1").setY((short)35);
			ui.getScreen("screen").getItem("ta0").setHeight((short)80);
			ui.getScreen("screen").getItem("ta0").setY((short)206);
			ui.getScreen("screen").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("screen").getItem("st2").setText("");
			for(int i=3;i<5;i++)
			{
				ui.getScreen("screen").getItem("st"+i).setVisible(false);
			}
			if(portals!=null){
				if(stageIndex==1 || stageIndex==2)
				{
					portals[0].visible = true;
					portals[1].visible = true;
				}else if(stageIndex==3)
				{
					portals[0].visible = true;
					portals[1].visible = true;
					portals[2].visible = true;
				}
			}
			checkStory(0);
			break;
		}
		case 2://游戏流程:死亡
			revealTick = 0;
			ui.show("world", false);
			ui.show("dead", true);
			ui.getScreen("dead").getItem("st1").setColor(0xF1F1F1);
			ui.getScreen("dead").getItem("st13").setColor(0xA7A5A5);
			for(int i=3;i<13;i++)
			{
				ui.getScreen("dead").getItem("st"+i).setColor(0xCCCCCC);
				ui.getScreen("dead").getItem("st"+i).setVisible(false);
			}
			ui.getScreen("dead").getItem("st8").setText(""+(killedEnemies + escapedEnemies));
			ui.getScreen("dead").getItem("st9").setText(""+killedEnemies);
			if (player.kills == 0) {
				ui.getScreen("dead").getItem("st10").setText("0%");
			} else {
				int percent = player.criticalKills*100/player.kills;
				if(percent<=0)
					percent=0;
				ui.getScreen("dead").getItem("st10").setText(percent+"%");
			}
			ui.getScreen("dead").getItem("st12").setText("");
			ui.getScreen("dead").getItem("st11").setText(""+(totalEnemies-killedEnemies-escapedEnemies));
			ui.getScreen("dead").getItem("st7").setText("");
			ui.getScreen("dead").getItem("st6").setText("剩余敌人：");
			break;
		case 3://游戏流程
			readyType = 0;
			ui.show("info", false);
			ui.show("world", false);
			ui.show("ready", true);
			refreshReady();
			ui.getScreen("ready").getItem("st12").setVisible(false);
			break;
		case 4://游戏流程:胜利
			ui.show("info", false);
			winStep = 0;
			ui.show("youwin", true);
			ui.getScreen("youwin").getItem("st2").setColor(0xCCCCCC);
			ui.getScreen("youwin").getItem("st3").setColor(0xCCCCCC);
			ui.getScreen("youwin").getItem("st4").setColor(0xCCCCCC);
			if (chapter == 0) {
				player.addMoney(1000);
				ui.getScreen("youwin").getItem("st4").setText("1000金钱");
			} else if (chapter == 1) {
				player.addMoney(3000);
				ui.getScreen("youwin").getItem("st4").setText("3000金钱");
			} else if (chapter == 2) {
				player.addMoney(5000);
				ui.getScreen("youwin").getItem("st4").setText("5000金钱");
			}
			ui.getScreen("youwin").getItem("st2").setFrame(0, 0xec);
			ui.getScreen("youwin").getItem("st1").setX((short)(-60));
			for(int i=2;i<7;i++)
			{
				ui.getScreen("youwin").getItem("st"+i).setVisible(false);
			}
			break;
		case 5://游戏流程
			readyType = 0x2;
			ui.show("info", false);
			ui.show("world", false);
			ui.show("ready", true);
			ui.getScreen("ready").getItem("st12").setVisible(false);
			refreshReady();
			break;
		case 6://游戏流程
			readyType = 1;
			ui.show("info", false);
			ui.show("world", false);
			ui.show("ready", true);
			refreshReady();
			ui.getScreen("ready").getItem("st12").setVisible(false);
			break;

		case 7://游戏流程 升级
			if (prevState != 19) {
				listOpen = false;
			}
			if (listOpen) {
				ui.getScreen("gunup").getItem("st11").setVisible(true);
				refreshUpgrade();
			} else {
				upgradeIndex = 0;
				listIndex = 0;
				listTop = 0;
				evolvePending = false;
				selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
				ui.show("gunup", true);
				ui.getScreen("gunup").getItem("st11").setVisible(false);
				ui.getScreen("gunup").getItem("st14").setDigits(28, ""+player.money, 7, 10);
				ui.getScreen("gunup").getItem("st7").setFrame(0,29);
				state = newState;
				refreshGunList();
			}
			if (prevState == 5 || prevState == 6 || prevState == 3) {
				returnState = prevState;
			}
			break;

		case 8://游戏流程 快速加强
			ui.show("world", false);
			listOpen = false;
			sliding = false;
			slideStep = 0;
			quickSlot = 0;
			listIndex = 0;
			listTop = 0;
			selectedGun = Creature.slots[quickSlot];


			ui.show("quick", true);
			ui.getScreen("quick").getItem("st10").setDigits(36, ((int)player.getStat((byte)0))+"/"+player.getMaxLives(), 7, 10);
			((ProgressBar) ui.getScreen("quick").getItem("gu0")).setMax(player.getMaxLives());
			((ProgressBar) ui.getScreen("quick").getItem("gu0")).setValue((long) player.getStat((byte) 0));
			ui.getScreen("quick").getItem("st13").setColor(0xff9933);
			ui.getScreen("quick").getItem("st13").setText(getString(player.getRankName()));
			ui.getScreen("quick").getItem("st12").setFrame(0, player.getRankIcon());
			((ProgressBar) ui.getScreen("quick").getItem("gu1")).setMax(tables[6][player.rank+1][1]*100-tables[6][player.rank][1]*100);
			((ProgressBar) ui.getScreen("quick").getItem("gu1")).setValue(player.exp - tables[6][player.rank][1]*100);
			refreshGunStats("quick", "st17");
			ui.getScreen("quick").getItem("st16").setX(screenWidth());
			refreshQuickSlot();
			break;
		case 9://游戏流程 卖钱
			upgradeIndex = 0;
			listIndex = 0;
			listTop = 0;
			evolvePending = false;
			selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
			ui.show("gunup", true);
			ui.getScreen("gunup").getItem("st11").setVisible(false);
			ui.getScreen("gunup").getItem("st14").setDigits(28, ""+player.money, 7, 10);
			ui.getScreen("gunup").getItem("st7").setFrame(0,15);
			state = newState;
			refreshGunList();
			break;
		case 10://游戏流程 关卡数据统计
		{
			showHud(false);
			hud.getItem("st2").restart();
			hud.getItem("st2").setFrame(0,31);
			hud.getItem("st2").setFrame(1,-1);
			hud.getItem("st3").setFrame(0,-1);
			menuIndex = 0;
			player.setWave(chapter * 30 + wave);
			expCounting = true;
			ui.show("info", true);
			for(int i=4;i<18;i++)
			{
				if(i!=12 && i!=16)
					ui.getScreen("info").getItem("st"+i).setColor(0xFF914E);
			}
			ui.getScreen("info").getItem("st0").setFrame(0, 0x6A);
			ui.getScreen("info").getItem("st3").setColor(0xFF1717);
			ui.getScreen("info").getItem("st5").setText(""+totalEnemies);
			ui.getScreen("info").getItem("st7").setText(""+killedEnemies);
			int percent = player.criticalKills*100/player.kills;
			if(percent<=0)
				percent=1;
			ui.getScreen("info").getItem("st9").setText(percent+"%");
			ui.getScreen("info").getItem("st11").setText("");
			ui.getScreen("info").getItem("st10").setText("");
			ui.getScreen("info").getItem("st14").setText(""+player.bonusExp);
			ui.getScreen("info").getItem("st17").setText(""+player.exp);
			ui.getScreen("info").getItem("st3").setText("击败第"+(chapter * 30 + wave+1)+"批敌人");
			((ProgressBar) ui.getScreen("info").getItem("gu0")).setMax(tables[6][player.rank+1][1]*100-tables[6][player.rank][1]*100);
			((ProgressBar) ui.getScreen("info").getItem("gu0")).setValue(player.exp - tables[6][player.rank][1]*100);
			for(int i=3;i<20;i++)
			{
				ui.getScreen("info").getItem("st"+i).setVisible(false);
			}
			ui.getScreen("info").getItem("gu0").setVisible(false);
			revealTick = 0;
			tutorialPending = false;
			//解锁
			if(chapter==0 && (wave+1)==5)
				((Mesh)map.root.find(48)).setRenderingEnable(true);
			if(gameMode == 0)
			{
				saveRecord((byte)4);
				submitScore((int)player.exp);
			}
			if(wave == 29){
				if(chapter==0 && !achievements[27])
					unlockAchievement((byte) 27);
				else if (chapter == 1 && !achievements[28])
					unlockAchievement((byte) 28);
			}else if(wave == 39 && chapter == 2 && !achievements[29]){
				unlockAchievement((byte) 29);
			}
			break;
		}
		case 11://系统菜单
			ui.show("world", false);
			ui.show("system", true);
			if(state<11)
				systemIndex = 0;
			for(int i=0;i<6;i++)
			{
				if(fullVersion)
				{
					if(i!=0)
						ui.getScreen("system").getItem("st"+(i+8)).setY((short)(90+i*30));
					if(i!=1)
					{
						if(i==5)
							ui.getScreen("system").getItem("st" +(i+7)).getPanel(0).getItem("st1").setText(getString(134));
						else if(i==0)
							ui.getScreen("system").getItem("st" +(i+7)).getPanel(0).getItem("st1").setText(getString(130));
						else
							ui.getScreen("system").getItem("st" +(i+7)).getPanel(0).getItem("st1").setText(getString(i + 129));
					}
				}else{
					if(i==0)
						ui.getScreen("system").getItem("st" +(i+7)).getPanel(0).getItem("st1").setText(getString(130));
					else if(i<5)
					{
						ui.getScreen("system").getItem("st"+(i+8)).setY((short)(60+i*30));
						ui.getScreen("system").getItem("st" +(i+8)).getPanel(0).getItem("st1").setText(getString(i + 130));
					}
				}
			}
			refreshSystem();
			break;
		case 12://帮助
			ui.show("help", true);
			helpPage = 0;
			helpPages = ((RichTextBox)ui.getScreen("help").getItem("ta0")).getLineCount()+1;
			ui.getScreen("help").getItem("ta0").setColor(0xffffff);
			refreshHelp();
			break;
		case 13://设置
			ui.show("setting", true);
			ui.getScreen("setting").getItem("ta0").setColor(0x9D9B9B);
			for(int i=0;i<5;i++)
			{
				ui.getScreen("setting").getItem("st"+(i+6)).getPanel(0).getItem("st1").setText(getString(i+137));
			}
			refreshSetting();
			refreshSettingHint();
			break;
		case 14://成就
		{
			infoIndex = 0;
			infoTop = 0;
			ui.show("infosuc", true);
			ui.getScreen("infosuc").getItem("st7").setColor(0xFFCC33);
			ui.getScreen("infosuc").getItem("st8").setColor(0x535353);
			ui.getScreen("infosuc").getItem("st9").setColor(0x535353);
			ui.getScreen("infosuc").getItem("ta0").setColor(0x999999);
			int totalPoints = 0;
			int earnedPoints = 0;
			for (int idx = 0;idx< achievements.length;idx++ ) {
				totalPoints += tables[12][idx][1];
				if (achievements[idx]) {
					earnedPoints += tables[12][idx][1];
				}
			}
			ui.getScreen("infosuc").getItem("st35").setDigits(36, ""+earnedPoints +  "/" +  totalPoints, 7, 10);
			refreshAchievementList();
			break;
		}
		case 15://枪械资料
			infoIndex = 0;
			infoTop = 0;
			ui.show("infogun", true);
			ui.getScreen("infogun").getItem("st8").setColor(0xFFCC33);
			ui.getScreen("infogun").getItem("st7").setColor(0x535353);
			ui.getScreen("infogun").getItem("st9").setColor(0x535353);
			ui.getScreen("infogun").getItem("ta0").setColor(0x999999);
			refreshGunInfo();
			break;
		case 16://统计
			infoIndex = 0;
			infoTop = 0;
			ui.show("infostat", true);
			ui.getScreen("infostat").getItem("st9").setColor(0xFFCC33);
			ui.getScreen("infostat").getItem("st7").setColor(0x535353);
			ui.getScreen("infostat").getItem("st8").setColor(0x535353);
			refreshStatList();
			break;
		case 17://短信商店
			if (prevState < 17) {
				returnState = prevState;
			}
			ui.show("smsshop", true);
			if (state < 17)
				shopIndex = 0;
			refreshSmsShop();
			break;
		case 18://死亡后复活
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(12));
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);

			ui.show("speak", true);
			if(getSmsText(27).substring(0, 2).equals("杰克")){
				ui.getScreen("speak").getItem("st3").setVisible(false);
				ui.getScreen("speak").getItem("st4").setVisible(false);
				ui.getScreen("speak").getItem("st5").setVisible(true);
				ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
			}else{
				ui.getScreen("speak").getItem("st3").setVisible(true);
				ui.getScreen("speak").getItem("st4").setVisible(true);
				ui.getScreen("speak").getItem("st5").setVisible(false);
				ui.getScreen("speak").getItem("ta0").setX((short)0x37);
			}
			ui.getScreen("speak").getItem("ta0").setColor(0xffffff);
			ui.getScreen("speak").getItem("ta0").setText(getSmsText(27));
			((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(0);

			break;
		case 19: {// 购买金钱
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(11));
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);

			ui.show("smspoint", true);
			setSmsType((byte) 2);
			showSmsPrompt();
			break;
		}
		case 20://购买生命
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(13));
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);
			ui.show("smspoint", true);
			break;
		case 21://雷达
			if (prevState == 19) {
				setRadarStep(radarNum);
			} else if (prevState == 17) {
				setRadarStep(5);
			} else {
				setRadarStep(0);
			}
			break;
		case 22:{//购买弹药
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(15));
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);

			ui.show("smspoint", true);
			setSmsType((byte) 5);
			showSmsPrompt();
			break;
		}
		case 23://试玩结束后的短信介绍
			setIntroStep(0);
			break;
		default:
			break;
		}
		state = newState;
	}

	public final void update(int i)
	{
		if(!active)
			return;
		pollKeys();
		switch (state)
		{
		case 0://游戏
			if(dialogType!=-1)
			{
				closeDialog();
			}else if(tutorialActive)//对话
			{
				if(isKeyPressed(0x10020))
				{
					if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
					{
						((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
					}else if(tutorialId==8)
					{
						setTutorial(tutorialId, (byte)3);
						ui.show("speak", false);
						changeState((byte)22);
					}else if(tutorialId>=5)
					{
						setTutorial(tutorialId, (byte)3);
						ui.show("speak", false);
					}else if(tutorialId==0)
					{
						setTutorial(tutorialId, (byte)3);
						ui.show("speak", false);
						settingPage = 3;
						changeState((byte)13);
					}else if(tutorialId==4)
					{
						setTutorial(tutorialId, (byte)3);
						ui.show("speak", false);
						changeState((byte)8);
						showDialog((byte) 0, getString(337));
					}else{
						setTutorial(tutorialId, (byte)2);
						ui.show("speak", false);
						if(getTutorial(1)==2){
							showToast("#键扔手雷");
						}
						if(getTutorial(2)==2){
							showToast("*键发射雷神之锤");
						}
					}
				}
			}else if(fullVersion || chapter * 30 + wave<trialLimit)
			{
				refreshHud();
				nearbyNpc = -1;
				int i1 = 0;
				for(;i1<npcs.length;i1++)
				{
					if(npcs[i1].progress<100 && player.position.sub(npcs[i1].position).length()<25)
					{
						nearbyNpc = i1;
						ui.getScreen("world").getItem("st9").setVisible(true);
						ui.getScreen("world").getItem("st11").setVisible(true);
						ui.getScreen("world").getItem("gu0").setVisible(true);
						ui.getScreen("world").getItem("st9").setColor(0xffffff);
						ui.getScreen("world").getItem("st9").setText(getString(93));
						((ProgressBar) ui.getScreen("world").getItem("gu0")).setMax(100);
						((ProgressBar) ui.getScreen("world").getItem("gu0")).setValue(npcs[i1].progress);
						break;
					}
				}
				// nothing nearby: hide the prompt
				if(i1>=npcs.length){
					if(nearbyNpc==-1 && nearbyShop==-1){
						ui.getScreen("world").getItem("st9").setVisible(false);
					}
					ui.getScreen("world").getItem("st11").setVisible(false);
					ui.getScreen("world").getItem("gu0").setVisible(false);
				}
				nearbyShop = -1;
				int i2 = 0;
				for(;i2<levelData[6].length;i2++){
					if(player.position.sub(new Vector3(levelData[6][i2][0],0.0F,levelData[6][i2][1])).length()<25){
						nearbyShop = levelData[6][i2][2];
						ui.getScreen("world").getItem("st9").setVisible(true);
						ui.getScreen("world").getItem("st9").setColor(0xffffff);
						if(nearbyShop == 19){
							switch(lotteryPhase){
							case 0:
								ui.getScreen("world").getItem("ta0").setVisible(true);
								ui.getScreen("world").getItem("ta0").setColor(0xffffff);
								if(lotteryState == 0)
									lotteryState = 1;
								ui.getScreen("world").getItem("ta0").setText("试试手气，能否获得稀有武器，2000一次，按0键下注");
								ui.getScreen("world").getItem("st9").setText("");
								break;
							case 1:
							case 2:
								ui.getScreen("world").getItem("ta0").setText("");
								ui.getScreen("world").getItem("ta0").setVisible(false);
								ui.getScreen("world").getItem("st9").setText(getString(lotteryPrize+0x13));
								break;
							case 3:
								ui.getScreen("world").getItem("st9").setText("抽到"+getString(lotteryPrize+0x13));
								break;
							}
						}else{
							ui.getScreen("world").getItem("st10").setVisible(true);
							if(nearbyShop==6 && chapter==0 && (wave+1)<=5){
								ui.getScreen("world").getItem("st9").setVisible(false);
								ui.getScreen("world").getItem("st10").setVisible(false);
								nearbyShop = -1;
							}else if(nearbyShop==10) {
								ui.getScreen("world").getItem("st9").setText(getString(0x9e));
								ui.getScreen("world").getItem("st10").setText(getString(0x9f));
								nearbyShop = -1;
							}else if(nearbyShop<=16){
								ui.getScreen("world").getItem("st9").setText(getString(tables[1][nearbyShop][0])+",售价:"+tables[1][nearbyShop][7]);
								ui.getScreen("world").getItem("st10").setText("按0键购买");
							}else if(nearbyShop==18){
								if(player.bulletGrade==0){
									ui.getScreen("world").getItem("st9").setText("当前枪子弹售价:"+tables[3][tables[1][player.weapon.type][13]][1]);
								}else if(player.bulletGrade==1){
									ui.getScreen("world").getItem("st9").setText("当前枪银弹售价:"+tables[3][tables[1][player.weapon.type][13]][1]*12/10);
								}else if(player.bulletGrade>1){
									ui.getScreen("world").getItem("st9").setText("当前枪金弹售价:"+tables[3][tables[1][player.weapon.type][13]][1]*15/10);
								}
								ui.getScreen("world").getItem("st10").setText("按0键购买");
							}
							ui.getScreen("world").getItem("st10").setColor(0xffffff);
						}
						break;
					}
				}
				// left every shop: reset the lottery and clear the prompts
				if(i2>=levelData[6].length){
					if(nearbyShop!=19 && (lotteryState==2 || lotteryState==1 && lotteryPhase==0)){
						lotteryState = 0;
						lotteryModel.playAnimation(0, 0, "CHQ");
						lotteryModel.applyAnimation();
					}
					if(nearbyNpc==-1 && nearbyShop==-1){
						ui.getScreen("world").getItem("st9").setText("");
						ui.getScreen("world").getItem("st9").setVisible(false);
					}
					if(nearbyShop!=19){
						ui.getScreen("world").getItem("ta0").setText("");
						ui.getScreen("world").getItem("ta0").setVisible(false);
					}
					ui.getScreen("world").getItem("st10").setVisible(false);
				}
				updateCamera();
				updateMotion();
				if(storyState == 0 && player.getState()!=13)
				{
					if(player.getState()==12)
					{
						if(player.hp<=0)
						{
							if(fullVersion){
								changeState((byte)18);
							}else
								changeState((byte)2);
						}
					}else if(player.controllable)
					{
						if(player.autoMode)//自动模式
						{
							if(autoHintPending)
							{
								autoHintPending = false;
								showDialog((byte) 0, getString(164));
							}
							else if(isKeyDown(4100))
								player.setDirection((byte)6);
							else if(isKeyDown(8448))
								player.setDirection((byte)7);
							else if(isKeyDown(16400))
								player.setDirection((byte)4);
							else if(isKeyDown(32832))
								player.setDirection((byte)5);
							else if(isKeyDown(16512))
								player.setDirection((byte)2);
							else if(isKeyDown(33280))
								player.setDirection((byte)3);
							if(isKeyDown(0x10020))
							{
								if(player.weapon.clip > 0 || player.items[3] > 0){
									player.setAction((byte)6);
								}else if(player.weapon.reserve <= 0){
									showToast(getString(0x14d));
									setTutorial(6, (byte)1);
								}
							}else if(isKeyPressed(0x2) && Creature.slots[1]!=null){
								if(player.weapon.slot==0){
									player.switchWeapon(Creature.slots[1].index);
								}else if(player.weapon.slot==1){
									player.switchWeapon(Creature.slots[0].index);
								}
								if(!player.modeSwitchReady){
									player.modeSwitchReady = true;
								}
								player.quickSwitch = true;
								player.setAction((byte)7);
								if (getTutorial(3) == 2) {
									setTutorial(3, (byte)3);
									hud.getItem("st9").setVisible(true);
								}
							}else if(isKeyPressed(0x8)){
								player.setAction((byte)7);
							}else if(isKeyPressed(1024)){
								if (Creature.skillCharge >= Creature.skillChargeMax) {
									if (Creature.skillLevel >= 3 && player.money < player.skillCost) {
										changeState((byte) 19);
									} else {
										castSkill();
										if (getTutorial(2) == 2) {
											setTutorial(2, (byte)3);
											hud.getItem("st8").setVisible(true);
										}
									}
								}
							}else if(isKeyPressed(2048) && Creature.grenade.reserve>0 && player.getState() != 8){
								if(getTutorial(1)>1){
									player.setAction((byte)8);
								}
								if (getTutorial(1) == 2) {
									setTutorial(1, (byte)3);
									hud.getItem("st11").setVisible(true);
								}
							}else if(isKeyPressed(0x1)){
								interact();
							}
						}else//手动
						{
							if(isKeyDown(4100))
							{
								player.setDirection((byte)0);
								player.setAction((byte)2);
							}
							else if(isKeyDown(8448))
							{
								player.setDirection((byte)1);
								player.setAction((byte)2);
							}
							if(isKeyDown(16400))
							{
								player.setDirection((byte)4);
								player.setAction((byte)2);
							}
							else if(isKeyDown(32832))
							{
								player.setDirection((byte)5);
								player.setAction((byte)2);
							}
							if(isKeyDown(128))
							{
								player.setDirection((byte)2);
								player.setAction((byte)2);
							}
							else if(isKeyDown(512))
							{
								player.setDirection((byte)3);
								player.setAction((byte)2);
							}
							if(isKeyDown(0x10020))
							{
								if(player.weapon.clip > 0 || player.items[3] > 0){
									if((player.weapon.type >= 6 && player.weapon.type <= 8 || player.weapon.type == 0 || player.weapon.type == 1 || player.weapon.type == 15 || player.weapon.type == 13) && player.aimState == 4){
										player.modeSwitchReady = true;
									}
									player.setAction((byte)3);
								}else if(player.weapon.reserve<=0){
									showToast(getString(0x14d));
									setTutorial(6, (byte)1);
								}
							}else if(isKeyPressed(0x2) && Creature.slots[1]!=null){
								if(player.weapon.slot==0){
									player.switchWeapon(Creature.slots[1].index);
								}else if(player.weapon.slot==1){
									player.switchWeapon(Creature.slots[0].index);
								}
								if(!player.modeSwitchReady){
									player.modeSwitchReady = true;
								}
								player.setAction((byte)9);
								if (getTutorial(3) == 2) {
									setTutorial(3, (byte)3);
									hud.getItem("st9").setVisible(true);
								}
							}else if(isKeyPressed(0x8)){
								player.setAction((byte)5);
							}else if(isKeyPressed(1024)){
								if (Creature.skillCharge >= Creature.skillChargeMax) {
									if (Creature.skillLevel >= 3 && player.money < player.skillCost) {
											changeState((byte) 19);
									} else {
										castSkill();
										if (getTutorial(2) == 2) {
											setTutorial(2, (byte)3);
											hud.getItem("st8").setVisible(true);
										}
									}
								}
							}else if(isKeyPressed(2048) && Creature.grenade.reserve>0 && player.getState() != 8){
								if(getTutorial(1)>1){
									player.setAction((byte)8);
								}
								if (getTutorial(1) == 2) {
									setTutorial(1, (byte)3);
									hud.getItem("st11").setVisible(true);
								}
							}else if(isKeyPressed(0x1)){
									interact();
							}
						}
						if(isKeyPressed(0x20000))
						{
							changeState((byte)11);
						}else if(isKeyPressed(0x40000))
						{
							changeState((byte)8);
						}
						if(isKeyReleased(0xF3D4) && player.modeSwitchReady)
						{
							if(player.autoMode)
							{
								player.autoMoveTick = 0;
								player.autoRunTick = 0;
								if(player.weapon.type == 1 || player.weapon.type == 13){
									player.camera.setZoom(20.0F);
									player.camera.update();
									player.model.visible = false;
								}
								player.autoMode = true;
								player.setControl((byte)1, (byte)1, (byte)3, true);
							}else
							{
								player.autoMode = false;
								player.setControl((byte)0, (byte)1, (byte)3, true);
							}
						}
					}
				}
				updateBullets();
				if(portals != null){
					for(int i3=0;i3<portals.length;i3++){
						if(portals[i3].visible)
						{
							if(portals[i3].position.sub(player.position).length() < 8){
								if(portals[2].visible){//三个都开启
									if (i3 < 2) {
										showToast("已传送");
										player.setPosition(levelData[8][i3+1][3], 15.0F, levelData[8][i3+1][4]);
									}else{
										showToast("已传送");
										player.setPosition(levelData[8][0][3], 15.0F, levelData[8][0][4]);
									}
								}else{
									if (i3 == 0) {
										showToast("已传送");
										player.setPosition(levelData[8][1][3], 15.0F, levelData[8][1][4]);
									}else if(i3==1){
										showToast("已传送");
										player.setPosition(levelData[8][0][3], 15.0F, levelData[8][0][4]);
									}
								}
							}
						}
					}
				}
				player.updateMove();
				player.updateAttack();
				player.updateStatus();
				if(bossButton)
				{
					if(player.weapon.grade>1)
						bossAttack();
					else
						bossIdle();
				}
				if(inBossArea)
				{
					updateBoss();
				}
				if(storyState==0)
				{
					if(spawnCooldown > 0)
						spawnCooldown --;
					if (spawnDelay > 0) {
						spawnDelay--;
					}else
					{
						for(int i3=0;i3<enemyCount;i3++)
						{
							if(!enemies[i3].active && spawnCooldown<=0)
							{
								spawnEnemy(i3);
							}
							if(enemies[i3].active){
								if(!player.camera.isVisible(enemies[i3].model.position))
									enemies[i3].model.visible = false;
								else
									enemies[i3].model.visible = true;
								enemies[i3].update();
							}
						}
					}
					for(int i3=0;i3<npcs.length;i3++)
					{
						npcs[i3].update();
					}
					if(portals!=null)
					{
						if(portalTick<6){
							portalTick++;
						}else{
							portalTick = 0;
						}
						for(int i3=0;i3<portals.length;i3++)
						{
							if(portals[i3].visible){
								portals[i3].lookAt(player.position);
								if(portalTick==0 || portalTick==1){
									portals[i3].playAnimation(0, 0, "CHSM1");
								}else if(portalTick==2 || portalTick==3){
									portals[i3].playAnimation(0, 0, "CHSM2");
								}else{
									portals[i3].playAnimation(0, 0, "CHSM3");
								}
							}
						}
					}
					updateLottery();
					updateDrops();
					updateSpawns();
				}else{
					updateStory();
				}
				if(Creature.effectTimer>0)
				{
					if(Creature.effectTimer>10){
						EffectManager.spawnEffect((byte)12, player.position.add(player.camera.forward.scale(-30-random(60))).add(player.camera.right.scale(random(30))), player.camera.forward);
						EffectManager.spawnEffect((byte)12, player.position.add(player.camera.forward.scale(-30-random(60))).add(player.camera.right.scale(-random(30))), player.camera.forward);
					}
					Creature.effectTimer--;
				}
				EffectManager.updateEffects(player.camera.forward);
				if(multiKill>=3 && !achievements[26]){
					unlockAchievement((byte) 26);
				}else if(multiKill>=2 && !achievements[25])
					unlockAchievement((byte) 25);
				multiKill = 0;
				if(pendingEnemies.size()==0 && Creature.effectTimer<=0 && !tutorialActive && escapedEnemies+killedEnemies>=totalEnemies)
				{
					if(getTutorial(0) == 0 && chapter*30+wave>=3)
						setTutorial(0, (byte)1);
					else {
						checkStory(1);
						if (storyState == 0) {
							if(!radarBought && chapter*30+wave == radarWave)
								changeState((byte)21);
							else
								changeState((byte)10);
						}
					}
				}
				if((round==0 && chapter==0 && wave<=4) || storyIndex<=7 || getTutorial(3)!=0 || Creature.inventory.size() < 2){
					if((round!=0 || chapter!=0 || wave>4) && storyIndex>7 && getTutorial(4)==0 && Creature.inventory.size() >= 3)
					{
						setTutorial(4,(byte)1);
					}
				}else{
					setTutorial(3,(byte)1);
					switchHintTimer = 150;
				}
				if(getTutorial(1) == 0 && chapter * 30 + wave >= 6)
				{
					setTutorial(1, (byte)1);
					hud.getItem("st11").setVisible(true);
					grenadeHintTimer = 150;
				}
				updateHints();
				if (ui.getScreen("speak").isVisible()) {
					showHud(false);
				}
			}else{
				changeState((byte)23);
			}
			player.moveTimer++;
			regenTimer++;
			holdTimer++;
			break;
		case 1:
			if(storyState!=0)
			{
				updateStory();
			}else{
				ui.show("screen", false);
				ui.getScreen("screen").getItem("ta0").setColor(0xfefefe);
				ui.getScreen("screen").getItem("ta0").setText("");
				ui.getScreen("screen").getItem("st1").setFrame(0, -1);
				nextStage();
				changeState((byte)0);
			}
			break;
		case 2:
			if(isKeyPressed(0x70020) && revealTick<26)
			{
				ui.getScreen("dead").getItem("st3").setVisible(true);
				ui.getScreen("dead").getItem("st4").setVisible(true);
				ui.getScreen("dead").getItem("st5").setVisible(true);
				ui.getScreen("dead").getItem("st6").setVisible(true);
				ui.getScreen("dead").getItem("st7").setVisible(true);
				ui.getScreen("dead").getItem("st8").setVisible(true);
				ui.getScreen("dead").getItem("st9").setVisible(true);
				ui.getScreen("dead").getItem("st10").setVisible(true);
				ui.getScreen("dead").getItem("st11").setVisible(true);
				ui.getScreen("dead").getItem("st12").setVisible(true);
				revealTick = 26;
			}
			else if(revealTick==5)
			{
				ui.getScreen("dead").getItem("st3").setVisible(true);
				ui.getScreen("dead").getItem("st8").setVisible(true);
			}
			else if(revealTick==10)
			{
				ui.getScreen("dead").getItem("st4").setVisible(true);
				ui.getScreen("dead").getItem("st9").setVisible(true);
			}
			else if(revealTick==15)
			{
				ui.getScreen("dead").getItem("st5").setVisible(true);
				ui.getScreen("dead").getItem("st10").setVisible(true);
			}
			else if(revealTick==20)
			{
				ui.getScreen("dead").getItem("st6").setVisible(true);
				ui.getScreen("dead").getItem("st11").setVisible(true);
			}
			else if(revealTick==25)
			{
				ui.getScreen("dead").getItem("st7").setVisible(true);
				ui.getScreen("dead").getItem("st12").setVisible(true);
			}
			else if(isKeyPressed(0x70020))
			{
				ui.show("dead", false);
				GameStateMachine.getInstance().setState((byte)7);
			}
			if(revealTick<26)
				revealTick++;
			break;
		case 3://准备界面
		case 5:
		case 6://准备界面,普通
			if(dialogType==1)
			{
				closeDialog();
				if(menuIndex==2)
				{
					if(dialogChoice==0)
					{
						if(player.money<player.lifePrice*lifeBatch)
						{
							if(!fullVersion)
								showDialog((byte) 0, getString(322));
							else
								changeState((byte)19);
						}
						else
						{
							player.addMoney(-player.lifePrice*lifeBatch);
							player.addLives(lifeBatch);
							refreshReady();
							showDialog((byte) 7, "");
						}
					}
					else if(dialogChoice==1)
					{
						showDialog((byte) 7, "");
					}
				}
				else
				{
					if(dialogChoice==0)
					{
						ui.show("ready", false);
						ui.show("world", false);
						ui.show("success", false);
						GameStateMachine.getInstance().setState((byte)7);
					}
				}
			}else if(dialogType == 7){
				closeDialog();
				if(dialogChoice==0)
				{
					if(player.getStat((byte) 0)>=player.getMaxLives())
					{
						showDialog((byte) 0, getString(321));
					}
					else
						showDialog((byte) 1, "是否花费"+(player.lifePrice*lifeBatch)+"金钱回复1颗生命？");
				}
			}else if(dialogType==0)
			{
				closeDialog();
			}else
			if(isKeyPressed(0x1004))
			{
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
				if(menuIndex==0)
				{
					ui.show("ready", false);
					changeState((byte)7);
				}
				else if(menuIndex==1)
				{
					ui.show("ready", false);
					if(readyType == 1 || readyType==0)
					{
						wave++;
						nextStage();
						changeState((byte)0);
					}
					else if(readyType==2)
						changeState((byte)1);
				}
				else if(menuIndex==2)
				{
					if(player.getStat((byte) 0)>=player.getMaxLives())
					{
						showDialog((byte) 0, getString(321));
					}
					else
						showDialog((byte) 7, "");
				}
				else if(menuIndex==3)
				{
					ui.show("ready", false);
					changeState((byte)9);
				}
				else if(menuIndex==4)
				{
					showDialog((byte) 1, "是否返回主菜单");
				}
			}
			break;
		case 4://游戏流程:胜利
			updateWin();
			break;
		case 7://游戏流程 升级
			if (listOpen) {
				if (dialogType == 5) {
					closeDialog();
					if (dialogChoice == 0) {
						evolvePending = true;
						showDialog((byte) 1, "是否花费" + selectedGun.getUpgradeCost(upgradeIndex)
								+ "进化枪械？");
					} else if(dialogChoice==1){
						ui.getScreen("gunup").getItem("st12").setLongText(getString(selectedGun.descId));
					}
				} else if (dialogType == 1) {
					closeDialog();
					if (dialogChoice == 0) {
						if (evolvePending) {
							player.addMoney(-selectedGun.getUpgradeCost(upgradeIndex));
							selectedGun.evolve(evolveOptions[evolveChoice]);
							if (selectedGun.index == player.weapon.index) {
								player.equip(selectedGun.index);
								player.modeSwitchReady = true;
								player.controllable = true;
							}
							evolvePending = false;
							refreshGunList();
						} else {
							player.addMoney(-selectedGun.getUpgradeCost(upgradeIndex));
							if (upgradeIndex == 1) {
								selectedGun.setAttackLevel(selectedGun.attackLevel + 1);
							} else if (upgradeIndex == 2) {
								selectedGun.setCapacityLevel(selectedGun.capacityLevel + 1);
							} else if (upgradeIndex == 3) {
								selectedGun.setReloadLevel(selectedGun.reloadLevel + 1);
								if (selectedGun.index == player.weapon.index) {
									player.refreshReload();
								}
							}
							if (selectedGun.getEvolveState() == 1) {
								showDialog((byte) 0, getString(0x9d));
								upgradeIndex = 0;
							}
							selectedGun.applyLevels();
						}
						refreshUpgrade();
					}
				} else if (dialogType == 0) {
					closeDialog();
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
						if (selectedGun.costsMoney(upgradeIndex)
								&& player.money < selectedGun.getUpgradeCost(upgradeIndex)) {
							if (!fullVersion)
								showDialog((byte) 0, getString(0x95));
							else
								changeState((byte) 19);
						} else if (upgradeIndex == 0) {
							if (selectedGun.getEvolveState() == 1) {
								showDialog((byte) 5, "请选择进化方向");
							} else if (selectedGun.getEvolveState() == 2) {
								showDialog((byte) 0, getString(0x9c));
							} else
								showDialog((byte) 0, getString(0x96));
						} else if (upgradeIndex == 1) {
							if (selectedGun.canUpgradeAttack()) {
								if (selectedGun.type == 16) {
									showDialog((byte) 1, "是否花费" + selectedGun.getUpgradeCost((byte) 1)
											+ "金钱提升手雷的攻击力?");
								} else {
									showDialog((byte) 1, "是否花费" + selectedGun.getUpgradeCost((byte) 1)
											+ "金钱提升枪械的攻击力?");
								}
							} else
								showDialog((byte) 0, getString(0x96));
						} else if (upgradeIndex == 2) {
							if (selectedGun.canUpgradeCapacity()) {
								if (selectedGun.type == 16) {
									showDialog((byte) 1, "是否花费"
											+ selectedGun.getUpgradeCost((byte) 2) + "金钱提升手雷的最大携弹量?");
								} else {
									showDialog((byte) 1, "是否花费"
											+ selectedGun.getUpgradeCost((byte) 2)
											+ "金钱提升枪械最大装弹量和最大携弹量?");
								}
							} else
								showDialog((byte) 0, getString(0x96));
						} else if (upgradeIndex == 3) {
							if (selectedGun.canUpgradeReload()) {
								showDialog((byte) 1, "是否花费"
										+ selectedGun.getUpgradeCost((byte) 3) + "金钱缩短枪械装填弹药的时间?");
							} else
								showDialog((byte) 0, getString(0x96));
						}
					} else if (isKeyPressed(0x40000)) {
						listOpen = false;
						upgradeIndex = 0;
						ui.getScreen("gunup").getItem("st11").setVisible(false);
						refreshUpgrade();
						refreshGunList();
					}
				}

				// blink the cursor while an evolution is available
				if (selectedGun.getEvolveState() == 1 && upgradeIndex == 0){
					if(evolveBlink>=4)
						evolveBlink = 0;
					else
						evolveBlink++;
					if(evolveBlink<2)
						ui.getScreen("gunup").getItem("st11").setFrame(0, 0x4c);
					else
						ui.getScreen("gunup").getItem("st11").setFrame(0, 0x85);
				}
			} else if (isKeyPressed(0x1004)) {
				if (listIndex == 0) {
					listIndex = Creature.inventory.size();
					listTop = Creature.inventory.size() - 4 + 1;
					if (listTop < 0)
						listTop = 0;
				} else {
					if (listTop > 0 && listTop == listIndex) {
						listTop--;
					}
					listIndex--;
				}
				if(listIndex==Creature.inventory.size()){
					selectedGun = Creature.grenade;
				}else
					selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
				refreshGunList();
			} else if (isKeyPressed(0x2100)) {
				if (listIndex == Creature.inventory.size()) {
					listIndex = 0;
					listTop = 0;
				} else {
					listIndex++;
					if (listIndex - listTop >= 4
							&& listTop + 4 <= Creature.inventory.size())
						listTop++;
				}
				if(listIndex==Creature.inventory.size()){
					selectedGun = Creature.grenade;
				}else
					selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
				refreshGunList();
			} else if (isKeyPressed(0x30020)) { // 选中开放进化项
				listOpen = true;
				upgradeIndex = 0;
				ui.getScreen("gunup").getItem("st11").setVisible(true);
				refreshUpgrade();
			} else if (isKeyPressed(0x40000)) {
				ui.show("gunup", false);
				changeState(returnState);
			}
			break;
		case 8:
			updateQuick();
			player.moveTimer++;
			regenTimer++;
			holdTimer++;
			break;
		case 9: // 卖钱
			updateSell();
			player.moveTimer++;
			regenTimer++;
			holdTimer++;
			break;
		case 10:
			updateInfo();
			break;
		case 11:
			updateSystem();
			break;
		case 12://帮助
			updateHelp();
			break;
		case 13://设置
			updateSetting();
			break;
		case 14:// 成就
			if(isKeyPressed(0x4010))
			{
				ui.show("infosuc", false);
				changeState((byte)16);
			}else if(isKeyPressed(0x8040))
			{
				ui.show("infosuc", false);
				changeState((byte)15);
			}
			else if(isKeyPressed(0x1004))
			{
				if (infoIndex == 0) {
					infoIndex = tables[12].length - 1;
					infoTop = tables[12].length - 5;
					if (infoTop < 0)
						infoTop = 0;
				} else {
					if(infoTop > 0 && infoTop == infoIndex){
						infoTop--;
					}
					infoIndex--;
				}
				refreshAchievementList();
			}else if(isKeyPressed(0x2100))
			{
				if (infoIndex == tables[12].length - 1) {
					infoIndex = 0;
					infoTop = 0;
				} else {
					infoIndex++;
					if (infoIndex - infoTop >= 5 && infoTop + 5 < tables[12].length)
						infoTop++;
				}
				refreshAchievementList();
			}else if(isKeyPressed(0x40000))
			{
				ui.show("infosuc", false);
				changeState((byte)11);
			}
			ui.getScreen("infosuc").getItem("st34").setVisible(false);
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
			switch(smsState)
			{
			case 0:
				if(isKeyPressed(0x20000))
				{
					smsState = 1;
				}else if(isKeyPressed(0x40000))
				{
					ui.show("smspoint", false);
					smsState = -1;
					changeState(prevState);
				}
				break;
			case 2:
				if(smsProgress() < smsTotal())
				{
					if(isKeyPressed(0x60000)){
						stopSms();
						smsState = 1;
					}
				}else{
					if(isKeyPressed(0x60000)){
						stopSms();
						player.addMoney(50000);
						saveProgress();
						saveItems();
						ui.show("smspoint", false);
						smsState = -1;
						changeState(prevState);
					}
				}
				break;
			default:
				updateSmsSend();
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
		if(player!=null)
			player.lateUpdate();
		resetKeys();
		ui.update(i);
	}

	private void updateDrops()
	{
		if(drops.size()>0)
		{
			for(int i=0;i<drops.size();i++)
			{
				ModelActor fly = (ModelActor) drops.elementAt(i);
				if(fly.position.y < 6.0F){
					fly.moveUp(1.0F);
				}else{
					setTutorial(5, (byte)1);
				}
				fly.transform.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
				fly.update();
				int[] dropInfo = (int[])dropData.elementAt(i);
				if(dropInfo[1]<=0)
				{
					dropData.removeElementAt(i);
					drops.removeElementAt(i);
					if(i>= drops.size())
						return;
					else if(i>0)
					{
						i--;
					}
				}else if(dropInfo[1]<50){
					// blink before the drop disappears
					if(dropInfo[2] == 1){
						dropInfo[2] = 0;
						fly.visible = false;
					}else{
						dropInfo[2] = 1;
						fly.visible = true;
					}
				}
				dropInfo[1]--;
				if(player.position.sub(fly.position).length()<20)
				{
					showToast(getString(tables[4][dropInfo[0]][2]));
					if(dropInfo[0]==3){
						for(int j = 0;j<npcs.length;j++){
							npcs[j].setProgress(100);
						}
					}else if(dropInfo[0] == 5){//装满弹药
						if(Creature.slots[0] != null){
							Creature.slots[0].clip = Creature.slots[0].clipMax;
							Creature.slots[0].reserve = Creature.slots[0].reserveMax;
						}
						if(Creature.slots[1] != null){
							Creature.slots[1].clip = Creature.slots[1].clipMax;
							Creature.slots[1].reserve = Creature.slots[1].reserveMax;
						}
						if(player.weapon.type==0){
							infoForm.getItem("st5").setDigits(43, player.weapon.clip+"/"+"*", 8, 11);
						}else{
							infoForm.getItem("st5").setDigits(43, player.weapon.clip+"/"+player.weapon.reserve, 8, 11);
						}
					}else if (dropInfo[0] == 10) {
						Creature gun;
						for (int j = 0; j < Creature.inventory.size(); j++) {
							gun = ((Creature) Creature.inventory.elementAt(j));
							if (gun.type == 10 || gun.type == 11) {
								gun.clip = gun.clipMax;
								gun.reserve = gun.reserveMax;
								if (gun.slot > -1) {
									infoForm.getItem("st5").setDigits(43,
											player.weapon.clip + "/"
													+ player.weapon.reserve, 8, 11);
								}
							}
						}
					}else if(dropInfo[0] == 7){ //核弹
						for(int j=0;j<enemyCount;j++)
						{
							if(enemies[j].getStat((byte)1)<=0 || enemies[j].getStat((byte)0)<=0)
								continue;
							enemies[j].damage(999999, false, (byte)5, (byte)3);
							if(enemies[j].getStat((byte)1)<=0 || enemies[j].getStat((byte)0)<=0){
								multiKill++;
								player.kills++;
							}
						}
						if(vibrationOn){
							EffectManager.hasBaotou = true;
							MIDlet3D.vibrate(100);
						}
					}else if(dropInfo[0]==8 || dropInfo[0]==4){
						player.addLives(tables[4][dropInfo[0]][4]);
					}else{
						player.useItem((byte)dropInfo[0]);
					}
					dropData.removeElementAt(i);
					drops.removeElementAt(i);
					if(i>= drops.size())
						return;
					else if(i>0)
					{
						i--;
					}
				}
			}
		}
	}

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
					lotteryModel.playAnimation(0, 0, prizeAnims[lotteryPrize]);
					lotteryModel.applyAnimation();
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
				lotteryModel.playAnimation(0, 0, prizeAnims[lotteryPrize]);
				lotteryModel.applyAnimation();
			}
			if(lotteryTick>=25)
			{
				lotteryTick = 25;
				lotteryPhase = 2;
			}else
			{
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
				int roll = random(100)+1;
				for (int j = 0; j < tables[10][chapter].length; j++) {
					if (roll <= tables[10][chapter][0]) {
						lotteryPrize = 0;
					} else if (roll <= tables[10][chapter][j]
							&& roll > tables[10][chapter][j - 1]) {
						lotteryPrize = j;
					}
				}
				lotteryModel.playAnimation(0, 0, prizeAnims[lotteryPrize]);
				lotteryModel.applyAnimation();
			} else if (lotteryTick == lotteryInterval) {
				if (lotteryPrize < tables[10][chapter].length - 1) {
					lotteryPrize++;
				} else {
					lotteryPrize = 0;
				}
				lotteryModel.playAnimation(0, 0, prizeAnims[lotteryPrize]);
				lotteryModel.applyAnimation();
			}
			if (lotteryTick <= 0) {
				lotteryDelay = 50;
				lotteryPhase = 3;
			} else {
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
				lotteryModel.playAnimation(0, 0, "CHQ");
				lotteryModel.applyAnimation();
				Creature prize = new Creature(lotteryPrize);
				showToast(formatText(332, getString(prize.nameId)));
				if(Creature.slots[1] == null){
					Creature.equip(prize.index, (byte)1);
				}
				lotteryState = 2;
			}
			break;
		}
	}

	private void updateQuick() {
		if (dialogType == 0 ) {
			closeDialog();
			return;
		}else{
			if(sliding){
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
			  ui.getScreen("quick").getItem("st15").setX((short) (- slideStep * 80));
			  ui.getScreen("quick").getItem("st16").setX((short) (screenWidth() - slideStep * 80));
			  return;
			}
			if (listOpen) {
				if (isKeyPressed(0x1004)) {
					if (listIndex == 0) {
						listIndex = Creature.inventory.size() - 1;
						listTop = Creature.inventory.size() - 3;
						if (listTop < 0)
							listTop = 0;
					} else {
						if (listTop > 0 && listTop == listIndex) {
							listTop--;
						}
						listIndex--;
					}
					selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
					refreshQuickList();
					return;
				} else if (isKeyPressed(0x2100)) {
					if (listIndex == Creature.inventory.size() - 1) {
						listIndex = 0;
						listTop = 0;
					} else {
						listIndex++;
						if (listIndex - listTop >= 3
								&& listTop + 3 <= Creature.inventory.size())
							listTop++;
					}
					selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
					refreshQuickList();
					return;
				} else if(isKeyPressed(0x30020)){
		        	if (selectedGun.slot == 0){
		        		showDialog((byte) 0, getString(0x149));
		        	}else if (selectedGun.slot == 1){
		        		showDialog((byte) 0, getString(0x14b));
		        	}else{
		        		Creature.equip(selectedGun.index, quickSlot);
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
					ui.show("quick", false);
					changeState((byte)0);
					if(player.weapon.slot == -1 || player.weapon.slot!=-1 && !player.weapon.equals(Creature.slots[player.weapon.slot])){
						player.modeSwitchReady = true;
						player.setAction((byte)0);
						player.switchWeapon(Creature.slots[0].index);
						player.setAction((byte)9);
					}
				} else if (isKeyPressed(0x30020)){
					listIndex = quickSlot;
					listTop = 0;
					refreshQuickList();
					sliding = true;
				}
			}
		}
	}

	private void updateSell() {
		if (dialogType == 1) {
			closeDialog();
			if (dialogChoice == 0) {
				player.addMoney(selectedGun.sellPrice);
				showDialog((byte) 0, "卖出" + getString(selectedGun.nameId) + "，获得"
						+ selectedGun.sellPrice + "金钱。");
				int removedIndex = Creature.inventory.indexOf(selectedGun);
				Creature.inventory.removeElement(selectedGun);
				if(removedIndex!=Creature.inventory.size()){
					for(int j=0;j<Creature.inventory.size();j++){
						((Creature)Creature.inventory.elementAt(j)).index= j;
					}
				}
				if(listIndex>Creature.inventory.size()-1){
					listIndex--;
					listTop--;
				}
				if(listTop<0)
					listTop = 0;
				selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
				refreshGunList();
			}
		} else if (dialogType == 0) {
			closeDialog();
		} else if (isKeyPressed(0x1004)) {
			if (listIndex == 0) {
				listIndex = Creature.inventory.size() - 1;
				listTop = Creature.inventory.size() - 4;
				if (listTop < 0)
					listTop = 0;
			} else {
				if (listTop > 0 && listTop == listIndex) {
					listTop--;
				}
				listIndex--;
			}
			selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
			refreshGunList();
		} else if (isKeyPressed(0x2100)) {
			if (listIndex == Creature.inventory.size() - 1) {
				listIndex = 0;
				listTop = 0;
			} else {
				listIndex++;
				if (listIndex - listTop >= 4
						&& listTop + 4 <= Creature.inventory.size())
					listTop++;
			}
			selectedGun = (Creature) Creature.inventory.elementAt(listIndex);
			refreshGunList();
		} else if (isKeyPressed(0x30020)) {
			if (selectedGun.slot == 0) {
				showDialog((byte) 0, getString(0x149));
			} else if (selectedGun.slot == 1) {
				showDialog((byte) 0, getString(0x14b));
			} else {
				showDialog((byte) 1, "卖价" + selectedGun.sellPrice
						+ "金钱，是否卖出" + getString(selectedGun.nameId)
						+ "？");
			}
		}else if (isKeyPressed(0x40000)) {
			ui.show("gunup", false);
			changeState(prevState);
		}
	}

	private void updateWin()
	{
		if(winStep == 0)
		{
			ui.getScreen("youwin").getItem("st1").setX((short)(-60));
			winStep++;
		}
		else if(winStep == 1)
		{
			ui.getScreen("youwin").getItem("st1").setX((short)(67));
			winStep++;
		}
		else if(winStep == 2)
		{
			ui.getScreen("youwin").getItem("st1").setX((short)(61));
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
				ui.getScreen("youwin").getItem("st"+i).setVisible(true);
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
				ui.show("youwin", false);
				ui.show("screen", true);
				ui.getScreen("screen").getItem("st3").setVisible(true);
				ui.getScreen("screen").getItem("st4").setVisible(true);
				if (chapter != 2)
					ui.getScreen("screen").getItem("st4").setVisible(false);
			}
		}
		else if(winStep > 11 && winStep <= 14)
		{
			ui.getScreen("youwin").getItem("st1").setX((short)(61));
			winStep = 15;
		}
		else if(winStep == 15)
		{
			winStep++;
			ui.getScreen("screen").getItem("st1").setVisible(false);
			ui.getScreen("screen").getItem("st2").setText("");
			ui.getScreen("screen").getItem("ta0").setVisible(false);
		}
		else if(winStep == 16)
		{
			ui.getScreen("screen").getItem("st1").setVisible(true);
			ui.getScreen("screen").getItem("ta0").setVisible(true);
			
			ui.getScreen("screen").getItem("st2").setText(getString(147));
			ui.getScreen("screen").getItem("st1").setWidth(screenWidth());
			ui.getScreen("screen").getItem("st1").setHeight((short)162);
			ui.getScreen("screen").getItem("st1").setY((short)35);
			ui.getScreen("screen").getItem("ta0").setHeight((short)80);
			ui.getScreen("screen").getItem("ta0").setY((short)206);
			ui.getScreen("screen").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("screen").getItem("st2").setColor(0xffffff);
			ui.getScreen("screen").getItem("st2").setVisible(true);
			if(chapter==0){
				ui.getScreen("screen").getItem("ta0").setLongText(storyTexts[40]);
				ui.getScreen("screen").getItem("st1").setFrame(0, 0xc5);
			}else if(chapter==1){
				ui.getScreen("screen").getItem("ta0").setLongText(storyTexts[41]);
				ui.getScreen("screen").getItem("st1").setFrame(0, 0xc5);
			}else if(chapter==2){
				ui.getScreen("screen").getItem("ta0").setLongText(storyTexts[38]);
				ui.getScreen("screen").getItem("st1").setFrame(0, 0xc4);
			}
			winStep++;
		}
		else if(dialogType == 1)
		{
			closeDialog();
			if(dialogChoice == 0)
			{
				if (chapter < 2) {
					chapter++;
				}else {
					chapter = 0;
					round++;
				}
				wave = 0;
				keepProgress = true;
				for(int i = 0;i<npcs.length;i++)
				{
					npcs[i].setProgress(100);
				}
				showDialog((byte) 2, "存档中，请勿关闭电源...");
			}
			else if(dialogChoice == 1)
			{
				if (chapter < 2) {
					chapter++;
					wave = 0;
					keepProgress = true;
					for(int i = 0;i<npcs.length;i++)
					{
						npcs[i].setProgress(100);
					}
					ui.show("screen", false);
					GameStateMachine.getInstance().setState((byte)9);
				}else{
					ui.show("screen", false);
					GameStateMachine.getInstance().setState((byte)7);
				}
			}
		}
		else if(dialogType == 2)
		{
			closeDialog();
		}else if(dialogType == 0)
		{
			closeDialog();
			if(dialogChoice == 0 )
			{
				ui.show("screen", false);
				GameStateMachine.getInstance().setState((byte)9);
			}
		}else if(isKeyPressed(0x1))
		{
			if(chapter == 2)
				showDialog((byte) 1, "是否保存游戏，进入新的一轮作战");
			else
				showDialog((byte) 1, "是否保存游戏");
		}
	}

	private void updateInfo()
	{
		if(revealTick < 81)
		{
			// reveal the statistics line by line
			if(revealTick==0)
			{
				ui.getScreen("info").getItem("st3").setVisible(true);
			}
			else if(revealTick==10)
			{
				ui.getScreen("info").getItem("st4").setVisible(true);
				ui.getScreen("info").getItem("st5").setVisible(true);
			}
			else if(revealTick==20)
			{
				ui.getScreen("info").getItem("st6").setVisible(true);
				ui.getScreen("info").getItem("st7").setVisible(true);
			}
			else if(revealTick==30)
			{
				ui.getScreen("info").getItem("st8").setVisible(true);
				ui.getScreen("info").getItem("st9").setVisible(true);
			}
			else if(revealTick==40)
			{
				ui.getScreen("info").getItem("st10").setVisible(true);
				ui.getScreen("info").getItem("st11").setVisible(true);
			}
			else if(revealTick==50)
			{
				ui.getScreen("info").getItem("st12").setVisible(true);
			}
			else if(revealTick==60)
			{
				ui.getScreen("info").getItem("st13").setVisible(true);
				ui.getScreen("info").getItem("st14").setVisible(true);
			}
			else if(revealTick==70)
			{
				ui.getScreen("info").getItem("st16").setVisible(true);
				ui.getScreen("info").getItem("st17").setVisible(true);
				ui.getScreen("info").getItem("st19").setVisible(true);
				ui.getScreen("info").getItem("gu0").setVisible(true);
			}
			revealTick++;
			if(isKeyPressed(0x30020))
			{
				for(int i=3;i<20;i++)
				{
					ui.getScreen("info").getItem("st"+i).setVisible(true);
				}
				ui.getScreen("info").getItem("st18").setVisible(false);
				ui.getScreen("info").getItem("st15").setVisible(false);
				ui.getScreen("info").getItem("gu0").setVisible(true);
				revealTick = 81;
			}
			return;
		}
		else if(expCounting)
		{
			if(dialogType==3){
				closeDialog();
				if(getTutorial(7)==0){
					tutorialPending = true;
				}else
					tutorialPending = false;
			}else
			if(player.bonusExp>0)//升级
			{
				player.exp++;
				player.bonusExp--;
				if(player.checkLevelUp())
				{
					player.levelUp();
					showDialog((byte) 3, "恭喜晋升为");
				}else if(isKeyPressed(0x30020))
				{
					if(player.canLevelUp(player.exp+player.bonusExp))
					{
						player.bonusExp -= player.getLevelExp() - player.exp;
						player.exp = player.getLevelExp();
						player.levelUp();
						showDialog((byte) 3, "恭喜晋升为");
					}else
					{
						player.exp+=player.bonusExp;
						player.bonusExp = 0;
					}
				}
				ui.getScreen("info").getItem("st14").setText(""+player.bonusExp);
				ui.getScreen("info").getItem("st17").setText(""+player.exp);
				((ProgressBar) ui.getScreen("info").getItem("gu0")).setMax(tables[6][player.rank+1][1]*100-tables[6][player.rank][1]*100);
				((ProgressBar) ui.getScreen("info").getItem("gu0")).setValue(player.exp - tables[6][player.rank][1]*100);
			}else{
				expCounting = false;
			}
		}else if (dialogType == 1) {
			closeDialog();
			if (dialogChoice == 0) {
				showDialog((byte) 2, "存档中，请勿关闭电源...");
			}else if(dialogChoice == 1)
			{
				if(stageIndex + 1 < levelData[5].length
				      && levelData[5][stageIndex+1][0]==(wave+1))
					changeState((byte)5);
				else if((wave+1)%3==0)
					changeState((byte)6);
			}
		}else if(dialogType == 2)
		{
			closeDialog();
		}else if (dialogType == 0) {
			closeDialog();
			if (dialogChoice == 0) {
				if(stageIndex + 1 < levelData[5].length
				      && levelData[5][stageIndex+1][0]==(wave+1))
					changeState((byte)5);
				else if((wave+1)%3==0)
					changeState((byte)6);
			}
		}else if(getTutorial(7)==1){
			if(isKeyPressed(0x10020)){
				if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
				{
					((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
				}else{
					setTutorial(7, (byte)3);
					ui.show("speak", false);
					if(wave>= waveList.length-1)//内容已到最后一项
					{
						changeState((byte)4);
					}else
					{
						if(stageIndex + 1 < levelData[5].length
					      && levelData[5][stageIndex+1][0]==(wave+1))
				      		showDialog((byte) 1, "是否保存游戏");
						else if((wave+1)%3==0)
							showDialog((byte) 1, "是否保存游戏");
						else
							changeState((byte)3);
					}
				}
			}
		}else if(isKeyPressed(0x30020))
		{
			ui.getScreen("info").setVisible(false);
			if(tutorialPending && !tutorialActive)
			{
				ui.getScreen("info").setVisible(false);
				tutorialPending = false;
				setTutorial(7, (byte)1);
			}else
			{
				if(wave>= waveList.length-1)//内容已到最后一项
				{
					changeState((byte)4);
				}else
				{
					if(stageIndex + 1 < levelData[5].length
					      && levelData[5][stageIndex+1][0]==(wave+1))
				      		showDialog((byte) 1, "是否保存游戏");
					else if((wave+1)%3==0)
						showDialog((byte) 1, "是否保存游戏");
					else
						changeState((byte)3);
				}
			}
		}
		if(!tutorialPending)
			checkStory(0);
	}

	public final void updateSystem()
	{
		if(dialogType == 1)
		{
			closeDialog();
			if(dialogChoice == 0)
			{
				ui.show("system", false);
				ui.show("world", false);
				ui.show("success", false);
				GameStateMachine.getInstance().setState((byte)7);
			}
		}else if(dialogType == 0)
		{
			closeDialog();
		}else if(isKeyPressed(0x30020))
		{
			if(fullVersion){
				switch(systemIndex)
				{
				case 0:
					ui.show("system", false);
					changeState((byte)0);
					break;
				case 1:
					if(fullVersion){
						ui.show("system", false);
						changeState((byte)17);
					}
					break;
				case 2:
					ui.show("system", false);
					changeState((byte)14);
					break;
				case 3:
					ui.show("system", false);
					changeState((byte)13);
					break;
				case 4:
					ui.show("system", false);
					changeState((byte)12);
					break;
				case 5://返回主菜单
					showDialog((byte) 1, "是否返回主菜单");
					break;
				}
			}else{
				switch(systemIndex)
				{
				case 0:
					ui.show("system", false);
					changeState((byte)0);
					break;
				case 1:
					ui.show("system", false);
					changeState((byte)14);
					break;
				case 2:
					ui.show("system", false);
					changeState((byte)13);
					break;
				case 3:
					ui.show("system", false);
					changeState((byte)12);
					break;
				case 4://返回主菜单
					showDialog((byte) 1, "是否返回主菜单");
					break;
				}
			}
		}else if(isKeyPressed(0x40000))
		{
			ui.show("system", false);
			changeState((byte)0);
		}
		super.updateSystem();
	}

	public final void updateHelp()//游戏帮助
	{
		if(isKeyPressed(0x40000))
		{
			ui.show("help", false);
			changeState((byte)11);
		}
		super.updateHelp();
	}

	public final void updateSetting()
	{
		if(isKeyPressed(0x40000))
		{
			ui.show("setting", false);
			restoreSetting();
			changeState(prevState);
		}else if(isKeyPressed(0x20000))
		{
			applySetting();
			ui.show("setting", false);
			changeState(prevState);
		}
		super.updateSetting();
	}

	private void refreshGunList() {
		ControlPanel controlpanel = ui.getScreen("gunup").getItem("st8")
				.getPanel(0);
		controlpanel.getItem("st0").setVisible(false);
		controlpanel.getItem("st5").setVisible(true);
		for (int j = 0; j < 4; j++) {
			if (listTop + j >= Creature.inventory.size()) {
				// the grenade follows the last gun, except in the sell list
				if(listTop + j == Creature.inventory.size() && state!=9){
					if(listIndex == listTop + j)
						controlpanel.getItem("st" + (j + 1)).setFrame(0, Creature.grenade.iconFrame);
					else
						controlpanel.getItem("st" + (j + 1)).setFrame(0, Creature.grenade.iconFrame+1);
				}else
					controlpanel.getItem("st" + (j + 1)).setFrame(0, -1);
			} else {
				if(listIndex == listTop + j)
					controlpanel.getItem("st" + (j + 1)).setFrame(0,
							((Creature)Creature.inventory.elementAt(listTop + j)).iconFrame);
				else
					controlpanel.getItem("st" + (j + 1)).setFrame(0,
						((Creature)Creature.inventory.elementAt(listTop + j)).iconFrame+1);
			}
		}
		controlpanel.getItem("st7").setFrame(0, selectedGun.imageFrame);
		if(Creature.inventory.size()>listIndex)
		{
			if(((Creature)Creature.inventory.elementAt(listIndex)).slot == 0)
			{
				ui.getScreen("gunup").getItem("st15").setFrame(0, 0xc7);
				ui.getScreen("gunup").getItem("st15").setVisible(true);
			}else if(((Creature)Creature.inventory.elementAt(listIndex)).slot == 1)
		    {
				ui.getScreen("gunup").getItem("st15").setFrame(0, 0xe0);
				ui.getScreen("gunup").getItem("st15").setVisible(true);
			}else
				ui.getScreen("gunup").getItem("st15").setVisible(false);
		}else
			ui.getScreen("gunup").getItem("st15").setVisible(false);
		controlpanel.getItem("st5").setY((short) ((controlpanel.getY())
				+ 8 + (listIndex - listTop) * 24));
		controlpanel.getItem("st6").setY((short) ((controlpanel.getY())
				+ 0x14 + (listIndex - listTop) * 24));
		refreshGunStats("gunup", "st10");
		ui.getScreen("gunup").getItem("st12").setColor(0xA7A5A5);
		ui.getScreen("gunup").getItem("st12").setLongText(getString(selectedGun.descId));
		if(state==7)
			setScrollBar("gunup", "st8", "sb0", listIndex, Creature.inventory.size()+1);//sb0，滚动条
		else
			setScrollBar("gunup", "st8", "sb0", listIndex, Creature.inventory.size());
		ui.getScreen("gunup").getItem("st14").setDigits(28, ""+player.money, 7, 10);
	}

	private void refreshGunStats(String screen, String item) {
		ControlPanel panel = ui.getScreen(screen).getItem(item).getPanel(0);
		if (selectedGun == null) {
			panel.getItem("st12").setFrame(0, -1);
		} else if (selectedGun.getEvolveState() == 1) {
			panel.getItem("st12").setFrame(0, 0xe5);
		} else if (selectedGun.getEvolveState() == 2) {
			panel.getItem("st12").setFrame(0, 0x23);
		} else {
			panel.getItem("st12").setFrame(0, 0x27);
		}
		if (selectedGun == null) {
			panel.getItem("st13").setDigits(36, "0", 7, 10);
			panel.getItem("st14").setDigits(36, "0", 7, 10);
			panel.getItem("st15").setDigits(36, "0", 7, 10);
		} else {
			panel.getItem("st13").setDigits(36, selectedGun.getStatText((byte) 1), 7, 10);
			panel.getItem("st14").setDigits(36, selectedGun.getStatText((byte) 2), 7, 10);
			panel.getItem("st15").setDigits(36, selectedGun.getStatText((byte) 3), 7, 10);
		}
		for (int j = 0; j < 3; j++) {
			if (selectedGun == null) {
				((ProgressBar) panel.getItem("gu" + ((j << 1) + 1))).setMax(1);
				((ProgressBar) panel.getItem("gu" + ((j << 1) + 1))).setValue(0);
			} else {
				((ProgressBar) panel.getItem("gu" + ((j << 1) + 1))).setMax(selectedGun.getStatMax((byte) (j + 1)));
				((ProgressBar) panel.getItem("gu" + ((j << 1) + 1))).setValue(selectedGun.getStat((byte) (j + 1)));
			}
		}
	}

	private void refreshUpgrade() {
		ControlPanel controlpanel3 = ui.getScreen("gunup").getItem("st10")
				.getPanel(0);
		ui.getScreen("gunup").getItem("st8").getPanel(0).getItem("st5").setVisible(false);
		for (int j = 0; j < 3; j++) {
			if (upgradeIndex - 1 == j) {
				controlpanel3.getItem("st" + (j + 13)).setDigits(36,
						selectedGun.getNextStatText((byte) (j + 1)), 7, 10);
				((ProgressBar) controlpanel3.getItem("gu" + (j << 1))).setMax(selectedGun.getStatMax((byte) (j + 1)));
				((ProgressBar) controlpanel3.getItem("gu" + (j << 1))).setValue(selectedGun
						.getNextStat((byte) (j + 1)));
			} else {
				controlpanel3.getItem("st" + (j + 13)).setDigits(36,
						selectedGun.getStatText((byte) (j + 1)), 7, 10);
				if (selectedGun.type == 16 && j == 2) {
					((ProgressBar) controlpanel3.getItem("gu"+ (j << 1))).setMax(1);
				} else
					((ProgressBar) controlpanel3.getItem("gu" + (j << 1))).setMax(selectedGun.getStatMax((byte) (j + 1)));
				((ProgressBar) controlpanel3.getItem("gu" + (j << 1))).setValue(0);
			}
		}
		if (selectedGun.getEvolveState() == 1) {
			controlpanel3.getItem("st12").setFrame(0, 0xe5);
		} else if (selectedGun.getEvolveState() == 2) {
			controlpanel3.getItem("st12").setFrame(0, 0x23);
		} else {
			controlpanel3.getItem("st12").setFrame(0, 0x27);
		}
		for (int j = 0; j < 3; j++) {
			((ProgressBar) controlpanel3.getItem("gu"
					+ ((j << 1) + 1))).setMax(selectedGun.getStatMax((byte) (j + 1)));
			((ProgressBar) controlpanel3.getItem("gu"
					+ ((j << 1) + 1))).setValue(selectedGun.getStat((byte) (j + 1)));
		}
		ui.getScreen("gunup").getItem("st11")
				.setY((short) (0xa4 + upgradeIndex * 27));
		ui.getScreen("gunup").getItem("st11")
				.setFrame(0, 0x85);
		ui.getScreen("gunup").getItem("st14").setDigits(28, ""+player.money, 7, 10);
		if (upgradeIndex == 0) {
			if (selectedGun.getEvolveState() == 1) {
				ui.getScreen("gunup")
						.getItem("st12")
						.setLongText("花费"
								+ selectedGun.getUpgradeCost(upgradeIndex)
								+ "金钱开启枪械更高级形态。");
			} else if (selectedGun.getEvolveState() == 2) {
				ui.getScreen("gunup").getItem("st12").setLongText(getString(0x9c));
			} else
				ui.getScreen("gunup").getItem("st12").setLongText(getString(0x96));
		} else if (upgradeIndex == 1) {
			if (selectedGun.canUpgradeAttack()) {
				if (selectedGun.type == 16) {
					ui.getScreen("gunup").getItem("st12").setLongText(
							"花费" + selectedGun.getUpgradeCost((byte) 1)
									+ "金钱提升手雷的攻击力。");
				} else {
					ui.getScreen("gunup").getItem("st12").setLongText(
							"花费" + selectedGun.getUpgradeCost((byte) 1)
									+ "金钱提升枪械的攻击力。");
				}
			} else
				ui.getScreen("gunup").getItem("st12").setLongText(getString(0x96));
		} else if (upgradeIndex == 2) {
			if (selectedGun.canUpgradeCapacity()) {
				if (selectedGun.type == 16) {
					ui.getScreen("gunup").getItem("st12").setLongText(
							"花费" + selectedGun.getUpgradeCost((byte) 2)
									+ "金钱提升手雷最大携弹量。");
				} else {
					ui.getScreen("gunup").getItem("st12").setLongText(
							"花费" + selectedGun.getUpgradeCost((byte) 2)
									+ "金钱提升枪械最大装弹量和最大携弹量。");
				}
			} else
				ui.getScreen("gunup").getItem("st12").setLongText(getString(0x96));
		} else if (upgradeIndex == 3) {
			if (selectedGun.canUpgradeReload()) {
				ui.getScreen("gunup").getItem("st12").setLongText(
						"花费" + selectedGun.getUpgradeCost((byte) 3)
								+ "金钱缩短枪械装填弹药的时间。");
			} else
				ui.getScreen("gunup").getItem("st12").setLongText(getString(0x96));
		}
	}

	private void refreshQuickSlot()
	{
		ControlPanel controlpanel4 = ui.getScreen("quick").getItem("st15")
				.getPanel(0);
		if (quickSlot == 0) {
			controlpanel4.getItem("st10").setFrame(0, 219);
			controlpanel4.getItem("st11").setFrame(0, 220);
			controlpanel4.getItem("st3").setY((short) 101);
		} else if (quickSlot == 1) {
			controlpanel4.getItem("st10").setFrame(0, 218);
			controlpanel4.getItem("st11").setFrame(0, 221);
			controlpanel4.getItem("st3").setY((short) 133);
		}
		controlpanel4.getItem("st4").setFrame(0, selectedGun.imageFrame);
		controlpanel4.getItem("st5").setFrame(0, selectedGun.iconFrame);
		controlpanel4.getItem("st7").setDigits(36, ""+selectedGun.getPower(), 7, 10);
		if(selectedGun.type == 0){
			controlpanel4.getItem("st9").setDigits(36, selectedGun.clip + "/+,", 7, 10);
		}else{
			controlpanel4.getItem("st9").setDigits(36, selectedGun.clip + "/" + selectedGun.reserve, 7, 10);
		}
	}

	private void refreshQuickList() {
		ControlPanel controlpanel4 = ui.getScreen("quick").getItem("st16")
				.getPanel(0);
		controlpanel4.getItem("st11").setVisible(false);
		for (int j = 0; j < 3; j++) {
			if (listTop + j >= Creature.inventory.size()) {
				controlpanel4.getItem("st" + (j + 2)).setFrame(0, -1);
			} else {
				if(listIndex == listTop + j)
					controlpanel4.getItem("st" + (j + 2)).setFrame(0,
							((Creature)Creature.inventory.elementAt(listTop + j)).iconFrame);
				else
					controlpanel4.getItem("st" + (j + 2)).setFrame(0,
							((Creature)Creature.inventory.elementAt(listTop + j)).iconFrame+1);
				if(((Creature)Creature.inventory.elementAt(listTop + j)).slot == quickSlot){
					controlpanel4.getItem("st11").setVisible(true);
					controlpanel4.getItem("st11").setY((short) (117 + j * 24));
				}
			}
		}
		controlpanel4.getItem("st6").setFrame(0, selectedGun.imageFrame);
		if(selectedGun.slot == 0)
		{
			controlpanel4.getItem("st12").setFrame(0, 0xc7);
			controlpanel4.getItem("st12").setVisible(true);
		}else if(selectedGun.slot == 1)
	    {
			controlpanel4.getItem("st12").setFrame(0, 0xe0);
			controlpanel4.getItem("st12").setVisible(true);
		}else
			controlpanel4.getItem("st12").setVisible(false);
		controlpanel4.getItem("st5").setY((short) ((113) + (listIndex - listTop) * 24));
		refreshGunStats("quick", "st17");
		setScrollBar("quick", "st16", "sb0", listIndex, Creature.inventory.size());//sb0，滚动条
	}

	private static void setScrollBar(String screen, String item, String bar, int index, int total) {
		Banner scrollBar = (Banner) ui.getScreen(screen).getItem(item).getPanel(0).getItem(bar);
		scrollBar.setCount(total);
		scrollBar.setIndex(index);
	}

	private void refreshReady() {
		for (int j = 0; j < 5; j++) {
			if(menuIndex==j)
				ui.getScreen("ready").getItem("st" + (j + 5)).getPanel(0).getItem("st1").setColor(0xFF914E);
			else
				ui.getScreen("ready").getItem("st" + (j + 5)).getPanel(0).getItem("st1").setColor(0xffffff);
			if(j==4)
				ui.getScreen("ready").getItem("st" + (j + 5)).getPanel(0).getItem("st1").setText(getString(134));
			else
				ui.getScreen("ready").getItem("st" + (j + 5)).getPanel(0).getItem("st1").setText(getString(313 + j));
		}
		ui.getScreen("ready").getItem("st10").setY((short)(60+30*menuIndex));
		ui.getScreen("ready").getItem("ta0").setColor(0x999999);
		if(menuIndex==0)
			ui.getScreen("ready").getItem("ta0").setText(getString(0x66));
		else if(menuIndex==1)
			ui.getScreen("ready").getItem("ta0").setText(getString(320));
		else if(menuIndex==2)
			ui.getScreen("ready").getItem("ta0").setText(formatText(0x67,new int[]{((int)player.getStat((byte) 0)),player.getMaxLives()}));
		else if(menuIndex==3)
			ui.getScreen("ready").getItem("ta0").setText(getString(0x68));
		else
			ui.getScreen("ready").getItem("ta0").setText(getString(0x86));
		ui.getScreen("ready").getItem("st14").setDigits(28, ""+player.money, 7, 10);
	}

	private void interact()
	{
		if(nearbyNpc>=0){
			npcs[nearbyNpc].triggered = true;
			return;
		}
		else if(nearbyShop>=0 && nearbyShop<16){
			if(Shop.isAvailable()){
				if(round==0 && chapter==0 && wave<=4){
					showDialog((byte) 0, getString(317));
					return;
				}
				else if(player.money<tables[1][nearbyShop][7]){
					changeState((byte)19);
					return;
				}else{
					Shop.buy(nearbyShop);
					player.addMoney(-tables[1][nearbyShop][7]);
					showToast("获得"+getString(tables[1][nearbyShop][0]));
					return;
				}
			}else
			{
				showToast(getString(126));
				return;
			}
		}else if(nearbyShop==16)
		{
			if(Creature.grenade.reserve>=Creature.grenade.reserveMax)
			{
				showToast(getString(193));
				return;
			}
			else if(player.money<tables[1][nearbyShop][7]){
				changeState((byte)19);
				return;
			}else{
				Creature.grenade.reserve= Creature.grenade.reserveMax;
				player.addMoney(-tables[1][nearbyShop][7]);
				return;
			}
		}else if(nearbyShop==18 && player.weapon.type>=0)
		{
			if(player.weapon.type==0)
			{
				showToast(getString(194));
				return;
			}else if(player.weapon.reserve>=player.weapon.reserveMax)
			{
				showToast(getString(128));
				return;
			}else if(player.money<tables[3][tables[1][player.weapon.type][13]][1]){
				if (!fullVersion) {
					showToast(getString(127));
					return;
				}else{
					changeState((byte)19);
					return;
				}
			}else{
				int bulletNum = tables[3][tables[1][player.weapon.type][13]][2];
				short packSize = tables[3][tables[1][player.weapon.type][13]][2];
				if(player.weapon.reserveMax-player.weapon.reserve<packSize)
					bulletNum = player.weapon.reserveMax-player.weapon.reserve;
				if(player.bulletGrade==0){
					if (bulletNum == packSize) {
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]);
					}else
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]
								/ packSize
								* bulletNum);
				}else if(player.bulletGrade==1){
					if (bulletNum == packSize) {
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]*12/10);
					}else
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]*12/10
								/ packSize
								* bulletNum);
				}else if(player.bulletGrade>1){
					if (bulletNum == packSize) {
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]*15/10);
					}else
						player.addMoney(-tables[3][tables[1][player.weapon.type][13]][1]*15/10
								/ packSize
								* bulletNum);
				}
				player.weapon.reserve+= bulletNum;
				if(player.weapon.reserve>player.weapon.reserveMax)
					player.weapon.reserve = player.weapon.reserveMax;
				ammoPanel.getItem("st5").setDigits(43, player.weapon.clip+"/"+player.weapon.reserve, 8, 11);
				if(player.weapon.clip<=0 && player.weapon.reserve>0)
					player.setAction((byte)4);
				return;
			}
		}else if(nearbyShop==19)
		{
			if(isKeyPressed(0x1) && Shop.isAvailable()){
				if(lotteryPhase == 0)
				{
					if(player.money<2000){
						changeState((byte)19);
					}else{
						player.addMoney(-2000);
						lotteryPhase = 1;
						lotteryTick = 0;
					}
				}
			}else
			{
				showToast(getString(126));
				return;
			}
		}else{
			showDialog((byte) 4, null);
		}
	}

	public final void render(Graphics graphics2)
	{
		if(EffectManager.hasBaotou)
		{
			graphics2.setColor(0xFFFFFF);
			graphics2.fillRect(0, 0, screenWidth(), screenHeight());
		}
		paintBackground(graphics2);
		switch(state)
		{
		case 0://游戏
			if(player.getState()!=12){
				if(player.autoMode && (player.weapon.type == 1 || player.weapon.type == 13) && (player.model.getFrame()<=165 || player.model.getFrame()>=174))
					player.weapon.paintZoomed(graphics2);
				else
					player.weapon.paint(graphics2);
			}
			paintWorld(graphics2);
			break;
		}
		ui.paint(graphics2);
		switch(state)
		{
		case 0:
			paintHud(graphics2);
			paintMarkers(graphics2);
			break;
		}
		paintDialog(graphics2);
		paintToast(graphics2);
	}

	private void checkStory(int j) {
		if (storyState != 0){
			return;
		}
		if(storyIndex>=storyTable.length){
			return;
		}
		if(storyTable[storyIndex][1]==chapter
	      && storyTable[storyIndex][2]==wave
	      && storyTable[storyIndex][3]==j){
			storyState = 1;
			storyLine = 5;
		}else
			storyState = 0;
	}

	private void updateStory() {
		switch (storyTable[storyIndex][4]) {
			case 0:
				switch (storyState) {
					case 1:
						ui.getScreen("world").getItem("st9").setVisible(false);
						ui.getScreen("world").getItem("st10").setVisible(false);
						ui.getScreen("world").getItem("st14").setVisible(false);
						ui.getScreen("world").getItem("st11").setVisible(false);
						ui.getScreen("world").getItem("gu0").setVisible(false);
						ui.show("screen", true);
						ui.getScreen("screen").getItem("st1").setWidth((short)240);
						ui.getScreen("screen").getItem("st1").setHeight((short)162);
						ui.getScreen("screen").getItem("st1").setFrame(0, 0xe2);
						ui.getScreen("screen").getItem("st1").setWidth((short)240);
						ui.getScreen("screen").getItem("st1").setHeight((short)162);
						ui.getScreen("screen").getItem("st1").setY((short)35);
						ui.getScreen("screen").getItem("ta0").setHeight((short)80);
						ui.getScreen("screen").getItem("ta0").setY((short)206);
						ui.getScreen("screen").getItem("ta0").setColor(0xfefefe);
						ui.getScreen("screen").getItem("st2").setColor(0xffffff);
						ui.getScreen("screen").getItem("st2").setVisible(true);
						ui.getScreen("screen").getItem("ta0").setLongText(storyTexts[storyTable[storyIndex][storyLine]]);
						for (int j = 3; j < 5; j++) {
							ui.getScreen("screen").getItem("st" + j).setVisible(false);
						}
						storyState = 2;
						break;
					default:
						if (isKeyPressed(0x1)) {
							storyState = 0;
							storyIndex++;
							ui.show("screen", false);
							checkStory(0);
						}
						break;
				}
				break;
			case 1:
				switch (storyState) {
					case 1:
						ui.getScreen("world").getItem("st9").setVisible(false);
						ui.getScreen("world").getItem("st10").setVisible(false);
						ui.getScreen("world").getItem("st11").setVisible(false);
						ui.getScreen("world").getItem("gu0").setVisible(false);
						ui.show("speak", true);
						if(storyTexts[storyTable[storyIndex][storyLine]].substring(0, 2).equals("杰克")){
							ui.getScreen("speak").getItem("st3").setVisible(false);
							ui.getScreen("speak").getItem("st4").setVisible(false);
							ui.getScreen("speak").getItem("st5").setVisible(true);
							ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
						}else{
							ui.getScreen("speak").getItem("st3").setVisible(true);
							ui.getScreen("speak").getItem("st4").setVisible(true);
							ui.getScreen("speak").getItem("st5").setVisible(false);
							ui.getScreen("speak").getItem("ta0").setX((short)0x37);
						}
						ui.getScreen("speak").getItem("ta0").setColor(0xffffff);
						ui.getScreen("speak").getItem("ta0").setText(storyTexts[storyTable[storyIndex][storyLine]]);
						((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(0);
						storyState = 2;
						break;
					default:
						if (isKeyPressed(0x10020)) {
							if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
							{
								((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
								return;
							}
							if(storyLine<storyTable[storyIndex].length-1){
								storyLine++;
								if(storyTexts[storyTable[storyIndex][storyLine]].substring(0, 2).equals("杰克")){
									ui.getScreen("speak").getItem("st3").setVisible(false);
									ui.getScreen("speak").getItem("st4").setVisible(false);
									ui.getScreen("speak").getItem("st5").setVisible(true);
									ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
								}else{
									ui.getScreen("speak").getItem("st3").setVisible(true);
									ui.getScreen("speak").getItem("st4").setVisible(true);
									ui.getScreen("speak").getItem("st5").setVisible(false);
									ui.getScreen("speak").getItem("ta0").setX((short)0x37);
								}
								ui.getScreen("speak").getItem("ta0").setText(storyTexts[storyTable[storyIndex][storyLine]]);
								return;
							}else{
								storyIndex++;
								storyState = 0;
								ui.show("speak", false);
								if (storyIndex == 2){
									showDialog((byte) 9, getString(0xa6));
									return;
								}else if(storyIndex==8){
									if(round==0 && chapter==0 && wave==5){
										// swap the temporary gun for the second one in the inventory
										Creature tempGun = null;
										for(int j=0;j<Creature.inventory.size();j++){
											if(((Creature)Creature.inventory.elementAt(j)).temporary){
												tempGun = ((Creature)Creature.inventory.elementAt(j));
												break;
											}
										}
										if (tempGun != null) {
											
											Creature replacement = ((Creature) Creature.inventory.elementAt(1));
											Creature.inventory.removeElement(tempGun);
											Creature.slots[1] = null;
											replacement.index = tempGun.index;
											Creature.equip(replacement.index, tempGun.slot);
											if (tempGun.equals(player.weapon))
												player.equip(replacement.index);
										}
										return;
									}
								}else if(storyIndex==14){
									if(player.getMaxLives()<=5)
										changeState((byte)20);
								}
							}
						}
						break;
				}
				break;
		}
	}

	private void updateInfoGun() {
		if (isKeyPressed(0x4010)) {
			ui.show("infogun", false);
			changeState((byte) 14);
		} else if (isKeyPressed(0x8040)) {
			ui.show("infogun", false);
			changeState((byte) 16);
		} else if (isKeyPressed(0x1004)) {

			if (infoIndex == 0) {
				infoIndex = tables[1].length - 1;
				infoTop = tables[1].length - 5;
				if (infoTop < 0)
					infoTop = 0;
			} else {
				if(infoTop > 0 && infoTop == infoIndex){
					infoTop--;
				}
				infoIndex--;
			}
			refreshGunInfo();
		} else if (isKeyPressed(0x2100)) {
			if (infoIndex == tables[1].length-1) {
				infoIndex = 0;
				infoTop = 0;
			} else {
				infoIndex++;
				if (infoIndex - infoTop >= 5 && infoTop + 5 < tables[1].length)
					infoTop++;
			}
			refreshGunInfo();
		} else if(isKeyPressed(0x40000)) {
			ui.show("infogun", false);
			changeState((byte)11);
		}
	}

	private void updateInfoStat() {
		if (isKeyPressed(0x4010)) {
			ui.show("infostat", false);
			changeState((byte) 15);
		} else if (isKeyPressed(0x8040)) {
			ui.show("infostat", false);
			changeState((byte) 14);
		} else if (isKeyPressed(0x1004)) {
			if (infoIndex == 0) {
				infoIndex = tables[13].length-2;
				infoTop = tables[13].length-7;
				if (infoTop < 0)
					infoTop = 0;
			} else {
				if(infoTop > 0 && infoTop == infoIndex){
					infoTop--;
				}
				infoIndex--;
			}
			refreshStatList();
		} else if (isKeyPressed(0x2100)) {
			if (infoIndex == tables[13].length-2) {
				infoIndex = 0;
				infoTop = 0;
			} else {
				infoIndex++;
				if (infoIndex - infoTop >= 6 && infoTop + 6 < tables[13].length - 1)
					infoTop++;
			}
			refreshStatList();
		} else if(isKeyPressed(0x40000)) {
			ui.show("infostat", false);
			changeState((byte)11);
		}
	}

	private void updateSmsIntro(){
		switch (introStep) {
		case 0://选择短信界面
			if(isKeyPressed(0x20000))
			{
				ui.show("smspoint", false);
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
					ui.show("smspoint", false);
					setIntroStep(introStep+1);
				}
				break;
			case 2:
				if(smsProgress() < smsTotal())
				{
					if(isKeyPressed(0x20000)){
						stopSms();
						smsState = 1;
					}else if(isKeyPressed(0x40000)){
						stopSms();
						ui.show("smspoint", false);
						smsState = 0;
						if(introStep==3)
							setIntroStep(4);
						else
							setIntroStep(2);
					}
				}else{
					if(isKeyPressed(0x60000)){
						fullVersion = true;
						purchasing = true;
						player.buffs[0] = 5.0F;
						player.addMoney(5000);
						stopSms();
						saveUnlock();
						purchasing = false;
						ui.show("smspoint", false);
						smsState = -1;
						changeState(prevState);
					}
				}
				break;
			default:
				updateSmsSend();
				break;
			}
			return;}
		case 2:
			if(isKeyPressed(0x10020))
			{
				if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
				{
					((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
					return;
				}
				if(scriptLine < smsScripts[0].length-1){
					scriptLine++;
					if(getSmsText(smsScripts[0][scriptLine]).substring(0, 2).equals("杰克")){
						ui.getScreen("speak").getItem("st3").setVisible(false);
						ui.getScreen("speak").getItem("st4").setVisible(false);
						ui.getScreen("speak").getItem("st5").setVisible(true);
						ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
					}else{
						ui.getScreen("speak").getItem("st3").setVisible(true);
						ui.getScreen("speak").getItem("st4").setVisible(true);
						ui.getScreen("speak").getItem("st5").setVisible(false);
					ui.getScreen("speak").getItem("ta0").setX((short)0x37);
					}
					ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[0][scriptLine]));
					return;
				}else{
					ui.show("speak", false);
					setIntroStep(3);
				}
				break;
			}
			break;
		case 4:
			if(isKeyPressed(0x10020))
			{
				if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
				{
					((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
					return;
				}
				if(scriptLine < smsScripts[1].length-1){
					scriptLine++;
					if(getSmsText(smsScripts[1][scriptLine]).substring(0, 2).equals("杰克")){
						ui.getScreen("speak").getItem("st3").setVisible(false);
						ui.getScreen("speak").getItem("st4").setVisible(false);
						ui.getScreen("speak").getItem("st5").setVisible(true);
						ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
					}else{
						ui.getScreen("speak").getItem("st3").setVisible(true);
						ui.getScreen("speak").getItem("st4").setVisible(true);
						ui.getScreen("speak").getItem("st5").setVisible(false);
					ui.getScreen("speak").getItem("ta0").setX((short)0x37);
					}
					ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[1][scriptLine]));
					return;
				}else{
					ui.show("speak", false);
					GameStateMachine.getInstance().setState((byte)7);
				}
			}
			break;
		}
	}

	private void setIntroStep(int i)
	{
		introStep = i;
		switch (introStep) {
		case 0://选择短信界面
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)185);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(0));
			ui.getScreen("smspoint").getItem("st1").setY((short)35);
			ui.getScreen("smspoint").getItem("st1").setWidth(screenWidth());
			ui.getScreen("smspoint").getItem("st1").setHeight((short)162);
			ui.getScreen("smspoint").getItem("st1").setFrame(0, 0xc5);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0xc6);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, -1);
			ui.show("smspoint", true);
			setSmsType((byte)0);
			showSmsPrompt();
			break;
		case 1:
		case 3:{
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			if(DownloadLinks.getBillingMode()==0){
				ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(29));
			}else{
				ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(1));
			}
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);
			ui.show("smspoint", true);
			break;}
		case 2:{
			ui.show("speak", true);
			scriptLine = 0;
			int script = 0;
			if(introStep==2)
				script = 0;
			else if(introStep==4)
				script = 1;
			if(getSmsText(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				ui.getScreen("speak").getItem("st3").setVisible(false);
				ui.getScreen("speak").getItem("st4").setVisible(false);
				ui.getScreen("speak").getItem("st5").setVisible(true);
				ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
			}else{
				ui.getScreen("speak").getItem("st3").setVisible(true);
				ui.getScreen("speak").getItem("st4").setVisible(true);
				ui.getScreen("speak").getItem("st5").setVisible(false);
				ui.getScreen("speak").getItem("ta0").setX((short)0x37);
			}
			ui.getScreen("speak").getItem("ta0").setColor(0xffffff);
			ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[script][scriptLine]));
			((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(0);
			break;}
		case 4:{
			ui.show("speak", true);
			scriptLine = 0;
			int script = 0;
			if(introStep==2)
				script = 0;
			else if(introStep==4)
				script = 1;
			if(getSmsText(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				ui.getScreen("speak").getItem("st3").setVisible(false);
				ui.getScreen("speak").getItem("st4").setVisible(false);
				ui.getScreen("speak").getItem("st5").setVisible(true);
				ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
			}else{
				ui.getScreen("speak").getItem("st3").setVisible(true);
				ui.getScreen("speak").getItem("st4").setVisible(true);
				ui.getScreen("speak").getItem("st5").setVisible(false);
				ui.getScreen("speak").getItem("ta0").setX((short)0x37);
			}
			ui.getScreen("speak").getItem("ta0").setColor(0xffffff);
			ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[script][scriptLine]));
			((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(0);
			break;}
		}
	}

	private void updateRadar(){
		switch(radarNum){
		case 0:
		case 2:
		case 5:
			if (dialogType == 0) {
				closeDialog();
				if (dialogChoice == 0) {
					ui.show("smspoint", false);
					if(radarNum==5)
						changeState((byte)17);
					else
						changeState((byte)0);
				}
			} else if (isKeyPressed(0x20000)) {
				if(player.money>20000){
					player.addMoney(-20000);
					radarBought = true;
					radarActive = true;
					stopSms();
					refreshRadarIcon();
					showDialog((byte) 0, getSmsText(17));
				}else{
					changeState((byte)19);
				}
			}else if(isKeyPressed(0x40000))
			{
				ui.show("smspoint", false);
				System.out.println("radarNum:"+radarNum);
				if(radarNum==5)
					changeState((byte)17);
				else
					setRadarStep(radarNum+1);
			}
			break;
		case 1:
			if (isKeyPressed(0x10020)) {
				if (((RichTextBox) ui.getScreen("speak").getItem("ta0"))
						.getContentHeight() > ((RichTextBox) ui.getScreen(
						"speak").getItem("ta0")).getScroll()
						+ ((RichTextBox) ui.getScreen("speak")
						.getItem("ta0")).getViewHeight()) {
					((RichTextBox) ui.getScreen("speak")
							.getItem("ta0"))
							.setScroll(((RichTextBox) ui
									.getScreen("speak").getItem("ta0"))
									.getScroll()
									+ ((RichTextBox) ui
											.getScreen("speak").getItem(
													"ta0")).getViewHeight());
					return;
				}
				if (scriptLine < smsScripts[2].length-1) {
					scriptLine++;
					if(getSmsText(smsScripts[2][scriptLine]).substring(0, 2).equals("杰克")){
						ui.getScreen("speak").getItem("st3").setVisible(false);
						ui.getScreen("speak").getItem("st4").setVisible(false);
						ui.getScreen("speak").getItem("st5").setVisible(true);
						ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
					}else{
						ui.getScreen("speak").getItem("st3").setVisible(true);
						ui.getScreen("speak").getItem("st4").setVisible(true);
						ui.getScreen("speak").getItem("st5").setVisible(false);
					ui.getScreen("speak").getItem("ta0").setX((short)0x37);
					}
					ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[2][scriptLine]));
					return;
				} else {
					ui.show("speak", false);
					setRadarStep(2);
				}
			}
			break;
		case 3:
			if (isKeyPressed(0x10020)) {
				if (((RichTextBox) ui.getScreen("speak").getItem("ta0"))
						.getContentHeight() > ((RichTextBox) ui.getScreen(
						"speak").getItem("ta0")).getScroll()
						+ ((RichTextBox) ui.getScreen("speak")
						.getItem("ta0")).getViewHeight()) {
					((RichTextBox) ui.getScreen("speak")
							.getItem("ta0"))
							.setScroll(((RichTextBox) ui
									.getScreen("speak").getItem("ta0"))
									.getScroll()
									+ ((RichTextBox) ui
											.getScreen("speak").getItem(
													"ta0")).getViewHeight());
					return;
				}
				if (scriptLine < smsScripts[3].length-1) {
					scriptLine++;
					if(getSmsText(smsScripts[3][scriptLine]).substring(0, 2).equals("杰克")){
						ui.getScreen("speak").getItem("st3").setVisible(false);
						ui.getScreen("speak").getItem("st4").setVisible(false);
						ui.getScreen("speak").getItem("st5").setVisible(true);
						ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
					}else{
						ui.getScreen("speak").getItem("st3").setVisible(true);
						ui.getScreen("speak").getItem("st4").setVisible(true);
						ui.getScreen("speak").getItem("st5").setVisible(false);
					ui.getScreen("speak").getItem("ta0").setX((short)0x37);
					}
					ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[3][scriptLine]));
					return;
				} else {
					ui.show("speak", false);
					radarBought = true;
					radarActive = false;
					stopSms();
					smsState = -1;
					changeState((byte)0);
				}
			}
			break;
		}
	}

	private void setRadarStep(int i)
	{
		radarNum = i;
		switch (radarNum) {
		case 0:
		case 2:
		case 5:
			ui.show("world", false);
			ui.show("success", false);
			ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
			ui.getScreen("smspoint").getItem("ta0").setY((short)50);
			ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(7));
			ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
			ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
			ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);
			ui.show("smspoint", true);
			break;
		case 1:
		case 3:{
			ui.show("speak", true);
			scriptLine = 0;
			int script = 0;
			if(radarNum==1)
				script = 2;
			else if(radarNum==3)
				script = 3;
			if(getSmsText(smsScripts[script][scriptLine]).substring(0, 2).equals("杰克")){
				ui.getScreen("speak").getItem("st3").setVisible(false);
				ui.getScreen("speak").getItem("st4").setVisible(false);
				ui.getScreen("speak").getItem("st5").setVisible(true);
				ui.getScreen("speak").getItem("ta0").setX((short)0x0A);
			}else{
				ui.getScreen("speak").getItem("st3").setVisible(true);
				ui.getScreen("speak").getItem("st4").setVisible(true);
				ui.getScreen("speak").getItem("st5").setVisible(false);
				ui.getScreen("speak").getItem("ta0").setX((short)0x37);
			}
			ui.getScreen("speak").getItem("ta0").setColor(0xffffff);
			ui.getScreen("speak").getItem("ta0").setText(getSmsText(smsScripts[script][scriptLine]));
			((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(0);
			break;}
		}
	}

	private void refreshRadarIcon(){
		if((round>0 || chapter*30+wave>radarWave || radarBought) && !radarActive){
			ui.getScreen("world").getItem("st7").setVisible(false);
		}else{
			ui.getScreen("world").getItem("st7").setVisible(true);
		}
	}
	
	private void updateLifeShop(){
		if (dialogType == 0) {
			closeDialog();
			if (dialogChoice == 0) {
				ui.show("smspoint", false);
				changeState((byte)17);
			}
		} else if (isKeyPressed(0x20000)) {
			if(player.money>10000){
				player.addMoney(-10000);
				stopSms();
				player.refillLives();
				saveProgress();
				showDialog((byte) 0, getSmsText(20));
			}else{
				changeState((byte)19);
			}
		}else if(isKeyPressed(0x40000))
		{
			ui.show("smspoint", false);
			changeState((byte)17);
		}
	}

	private void updateAmmoShop() {
		switch(smsState)
		{
		case 0:
			if(isKeyPressed(0x20000))
			{
				smsState = 1;
			}else if(isKeyPressed(0x40000))
			{
				ui.show("smspoint", false);
				smsState = -1;
				changeState(prevState);
			}
			break;
		case 2:
			if(smsProgress() < smsTotal())
			{
				if(isKeyPressed(0x60000)){
					stopSms();
					smsState = 1;
				}
			}else{
				if(isKeyPressed(0x60000)){
					stopSms();
					for(int j = 0;j<Creature.inventory.size();j++){
						Creature gun = ((Creature) Creature.inventory.elementAt(j));
						if(gun.type == 10 || gun.type == 11){
							gun.reserve=gun.reserveMax;
							gun.clip=gun.clipMax;
						}
					}
					saveItems();
					ui.show("smspoint", false);
					smsState = -1;
					changeState(prevState);
				}
			}
			break;
		default:
			updateSmsSend();
			break;
		}
	}

	private void updateRevive() {
		if(ui.getScreen("speak").isVisible()){
			if(isKeyPressed(0x10020)){
				if(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getContentHeight()>((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight())
				{
					((RichTextBox) ui.getScreen("speak").getItem("ta0")).setScroll(((RichTextBox) ui.getScreen("speak").getItem("ta0")).getScroll()+((RichTextBox) ui.getScreen("speak").getItem("ta0")).getViewHeight());
					return;
				}
				ui.show("speak", false);
				ui.getScreen("smspoint").getItem("ta0").setColor(0xfefefe);
				ui.getScreen("smspoint").getItem("ta0").setY((short)50);
				ui.getScreen("smspoint").getItem("ta0").setLongText(getSmsText(12));
				ui.getScreen("smspoint").getItem("st1").setFrame(0, -1);
				ui.getScreen("smspoint").getItem("st4").setFrame(0, 0x1F);
				ui.getScreen("smspoint").getItem("st5").setFrame(0, 0x15);
				ui.show("smspoint", true);
				setSmsType((byte)1);
				showSmsPrompt();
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
				ui.show("smspoint", false);
				smsState = -1;
				changeState((byte)2);
			}
			break;
		case 2:
			if(smsProgress() < smsTotal())
			{
				if(isKeyPressed(0x60000)){
					stopSms();
					smsState = 1;
				}
			}else{
				if(isKeyPressed(0x60000)){
					stopSms();
					player.setAction((byte)13);
					player.updateMove();
					for(int i1=0;i1<enemyCount;i1++)
					{
						if(enemies[i1].active && !enemies[i1].dying){
							enemies[i1].reset();
							if(!player.camera.isVisible(enemies[i1].model.position))
								enemies[i1].model.visible = false;
							else
								enemies[i1].model.visible = true;
							enemies[i1].update();
						}
					}
					changeState((byte)0);
					smsState = -1;
					ui.show("smspoint", false);
				}
			}
			break;
		default:
			updateSmsSend();
			break;
		}
	}

	private void updateSmsShop()
	{
		if (dialogType == 0) {
			closeDialog();
		} else if (isKeyPressed(0x1004)) {
			if(shopIndex<=0){
				if(radarBought){
					shopIndex = 2;
				}else{
					shopIndex = 1;
				}
			}
			else
				shopIndex--;
			refreshSmsShop();
		} else if (isKeyPressed(0x2100)) {
			if(radarBought && shopIndex>=2){
				shopIndex = 0;
			}else if(!radarBought && shopIndex>=1){
				shopIndex = 0;
			}
			else
				shopIndex++;
			refreshSmsShop();
		}else if (isKeyPressed(0x30020)) {
			if(radarBought && shopIndex==0){
				if(!radarActive){
					ui.show("smsshop", false);
					changeState((byte)21);
				}else{
					showDialog((byte) 0, getString(348));
				}
			}else if(radarBought && shopIndex==1
					|| !radarBought && shopIndex==0){
				if (player.money + 50000 > 999999) {
					showDialog((byte) 0, getString(350));
				} else {
					ui.show("smsshop", false);
					changeState((byte) 19);
				}
			}else if(radarBought && shopIndex==2
					|| !radarBought && shopIndex==1){
				if (player.purchasedLives >= 94) {
					showDialog((byte) 0, getString(351));
				} else {
					ui.show("smsshop", false);
					changeState((byte) 20);
				}
			}
		}else if(isKeyPressed(0x40000))
		{
			ui.show("smsshop", false);
			changeState(returnState);
		}
	}
	
	private void refreshSmsShop(){
		for(int i=0; i<3; i++) {
			if(shopIndex==i)
				ui.getScreen("smsshop").getItem("st" + (i+5)).getPanel(0).getItem("st1").setColor(0xFF914E);
			else
				ui.getScreen("smsshop").getItem("st" + (i+5)).getPanel(0).getItem("st1").setColor(0xffffff);
			if (!radarBought) {
				ui.getScreen("smsshop").getItem("st" + (i+5)).getPanel(0).getItem("st1").setText(getString(i+341));
			}else{
				ui.getScreen("smsshop").getItem("st" + (i+5)).getPanel(0).getItem("st1").setText(getString(i+340));
			}
		}
		ui.getScreen("smsshop").getItem("st8").setY((short)(60+30*shopIndex));
		ui.getScreen("smsshop").getItem("ta0").setColor(0x999999);
		if (radarBought && shopIndex==0) {
			ui.getScreen("smsshop").getItem("ta0").setText(getString(344));
		} else if(radarBought && shopIndex==1
				|| !radarBought && shopIndex==0){
			ui.getScreen("smsshop").getItem("ta0").setText(getString(345));
		}else if(radarBought && shopIndex==2
				|| !radarBought && shopIndex==1){
		    ui.getScreen("smsshop").getItem("ta0").setText(getString(346));
		}
		if (!radarBought) {
			ui.getScreen("smsshop").getItem("st7").setVisible(false);
		}else{
			ui.getScreen("smsshop").getItem("st7").setVisible(true);
		}
	}

}
