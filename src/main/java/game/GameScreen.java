/*
 * Base screen for an M3G first-person shooter. It loads a chapter's tables and meshes into one
 * shared World and spawns enemies from per-stage counts into a fixed pool. Each shot picks targets
 * by ray tests and ray picks, and the scene, HUD and modal message widgets are drawn from the same
 * shared state. Progress is kept in RMS stores: "fps_rms"+slot records 1 to 5, "fps_sp"+slot
 * records 1 and 2, "fps_con" and "fps_sms". Nearly all state is static, so it survives from one
 * screen instance to the next. Call order matters: initUi before any use of uiForm, loadChapter
 * before resetStage or spawnEnemy, initEnemies before updateTargets, and updateTargets before
 * attackEnemies.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ActorBase;
import unnamed.Banner;
import unnamed.BaseActor;
import unnamed.CameraActor;
import unnamed.ControlPanel;
import unnamed.DownloadLinks;
import unnamed.ModelActor;
import unnamed.ProgressBar;
import unnamed.RichTextBox;
import unnamed.SmsSender;
import unnamed.Sprite;
import unnamed.SpriteManager;
import unnamed.TableLoader;
import unnamed.Vector3;
import unnamed.Zone;

/**
 * Subclasses supply readiness, per-frame update and scene drawing. Everything else here works on
 * static fields, so a new screen instance finds the World, UI forms, enemy pool and save data
 * already in place.
 */
public abstract class GameScreen extends ActorBase {

    /**
     * Loading-screen tip picked by startLoading through buildInfoText; drawLoading wraps it onto
     * one to three lines by length.
     */
    private static String infoText = "";
    /**
     * Obtained once, on the first renderScene3d call, and bound to a fresh Graphics target each
     * frame.
     */
    private static Graphics3D graphics3D = null;
    /**
     * The one scene graph every screen renders. Only the first constructor creates it; clearScene
     * and startLoading empty it instead of replacing it.
     */
    public static World world = null;
    /**
     * Created together with timerTask by startTimer or startLoading and cancelled and nulled
     * together by stopTimer, so the two are either both set or both null.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * X position of the sliding bar image on the intro and loading screens. Each paint moves it 3
     * (intro) or 2 (loading) pixels until it reaches scrollWidth.
     */
    public static int scrollX = 0;
    public static int scrollWidth = 0;
    /**
     * Gates drawIntro and drawLoading; set by startLoading and cleared by stopTimer.
     */
    private static boolean scrollRunning;
    protected static Image bgImage;
    protected static Image[] images;
    protected static Image manualImage;
    protected static Image panelImage;
    protected static Image iconImage;
    protected static Image buttonImage;
    protected static Image cursorImage;
    /**
     * Raised by one for each successful spawnEnemy; updateTurnStatus compares it with the pool
     * size.
     */
    public static int activeEnemyCount = 0;
    public static boolean hasSavedGame = false;
    /**
     * The saved* fields hold the snapshot taken by backupSettings so that restoreSettings can undo
     * edits made on the settings screen.
     */
    private static boolean savedEffectsOn = true;
    public static boolean effectsOn = true;
    public static boolean vibrateOn = true;
    private static boolean savedVibrateOn = true;
    /**
     * Cycles through 0, 1 and 2 on the settings screen and is shown as one of three labels.
     */
    public static byte bloodColor = 1;
    /**
     * Music level 0 to 3; setVolume turns it into 0 to 90 on the VolumeControl scale, and 0 goes
     * together with musicState 1.
     */
    private static byte musicVolume = 2;
    private static byte savedBloodColor = 1;
    private static byte savedMusicVolume = 2;
    private static byte savedMusicState = 0;
    /**
     * 0 lets playMusic start a track; 1 means muted. In gameMode 2, playMusic checks only this and
     * not the volume.
     */
    public static byte musicState = 0;
    /**
     * One of 0.5, 1 and 2; the settings screen cycles these three exact float values and labels
     * them by equality.
     */
    public static float gameSpeed = 1.0f;
    private static float savedSpeed = 1.0f;
    /**
     * Suffix of the "fps_rms" and "fps_sp" store names, so each slot has separate stores.
     * backupSlot names the slot that continueGame copies records from.
     */
    public static byte saveSlot = 0;
    public static byte backupSlot = 0;
    /**
     * Three slots, stored in "fps_con"; saveSettings recomputes hasSavedGame from them.
     */
    public static boolean[] slotUsed = {false, false, false};
    /**
     * Per slot: [0] chapter, [1] stage, [2] the score from record 5, [3] gold divided by 10, [4]
     * loop count. describeSlot builds the slot menu text from these values without opening the
     * slot's store.
     */
    private static long[][] slotStats = {{0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L, 0L}};
    public static boolean firstRun = true;
    private ModelActor sceneSprite;
    private ModelActor[] objectSprites;
    protected ModelActor qsqSprite;
    protected ModelActor lotterySprite;
    protected ModelActor[] teleporterSprites;
    /**
     * One prop per row of levelData[2], rebuilt by loadBarricades; saved fill levels are one byte
     * each in record 2.
     */
    public static StageProp[] barricades;
    protected PlayerActor player;
    /**
     * Fixed pool of enemyCount enemies, created once and reused; spawnEnemy reconfigures a free
     * slot instead of allocating.
     */
    public static Enemy[] enemies;
    /**
     * Scratch list of enemies on the line of sight, sorted nearest-first by hitDistance and
     * emptied one by one as shots penetrate.
     */
    private static Vector targets;
    /**
     * World point the current shot aims at, raised by aimHeight for pitch; aimPointCopy is the
     * same point with y set to 0, so it can be compared with the player's ground position on the
     * horizontal plane.
     */
    private static Vector3 aimPoint;
    private static Vector3 aimPointCopy;
    /**
     * Size of the enemy pool and the bound of every enemy loop that does not use enemies.length.
     */
    public static int enemyCount = 3;
    private static CameraActor cameraNode;
    protected short teleporterFrame;
    /**
     * 0 is the slot-saved story mode, the only mode in which resetStage, the scripted spawns and
     * slot loading run. Modes 1 to 3 get fixed loadouts in initPlayer, and in mode 2 every hit in
     * attackEnemies deals a flat 100.
     */
    protected static byte gameMode;
    /**
     * Chapter index; files are named by it (CJ, bw, CS, QSQ plus the number), and the global stage
     * number shown to the player is chapter * 30 + stage.
     */
    protected static int chapter;
    protected static int stage;
    /**
     * Loop count through the game. The radar shows only while it is 0 or less, and describeSlot
     * shows it plus one when it is positive.
     */
    protected static int progress;
    /**
     * Saved as a long in record 1; the slot summary keeps gold / 10.
     */
    protected static long gold;
    protected static long extraFlags;
    /**
     * When set, slot loading skips the saved chapter data and barricade states, and the saved
     * camera placement is replaced by table defaults.
     */
    protected static boolean useDefaultLayout;
    /**
     * One row per stage of (kind, count) pairs from bw<chapter>. spawnEnemy decrements the counts,
     * so after loadChapter this table is live per-stage state, not a constant.
     */
    protected short[][] spawnCounts;
    /**
     * Sum of the counts of the current stage; remaining starts equal to it and drops by one per
     * spawn.
     */
    public static short totalSpawn;
    protected static short remaining;
    public static short killedCount;
    public static short headshotKills;
    protected int areaIndex;
    protected int spawnPointCount;
    protected int spawnPointStart;
    protected byte menuState;
    protected byte lastMenuState;
    protected byte subKind;
    public static boolean grenadeThrown;
    public static boolean shotFired;
    /**
     * Frames until the next spawn, reset after each spawn to levelData[7][stage][0] plus randomInt
     * of levelData[7][stage][1].
     */
    public static int spawnTimer;
    public static int turnTimer;
    protected int spawnDelay;
    protected byte ticks;
    protected int distance;
    protected int score;
    protected int hp;
    protected byte shotTimer;
    protected boolean hasMoved;
    protected Creature selectedGun;
    protected byte moveDir;
    protected int killsAtOnce = 0;
    protected byte animState;
    protected int maxAmmo;
    protected int sceneFrame;
    protected int lastKey;
    protected int keyHold;
    protected static final String[] spriteNames = {"tbuqiang", "tbuqiang1", "tbuqiang2", "bbs", "bbs1", "bbs2", "tyisaka",
            "tyisaka1", "tyisaka2", "tJTL", "yaz", "yazi1", "HJ", "J1", "J2", "J3"};
    protected boolean ready;
    /**
     * Kept in step with drops; clearScene empties both together, and renderScene3d culls each drop
     * model against the view.
     */
    public static Vector dropModels = new Vector();
    public static Vector drops = new Vector();
    /**
     * Mesh ids taken from the first row of levelData section 9.
     */
    public static short[] wallMeshIds;
    /**
     * Per-chapter 3D table from CJ<chapter>. Sections used here: 1 area meshes (column 4 is a
     * World user id), 2 barricade rows, 3 spawn point xyz, 4 spawn target index, 5 area rows
     * (first stage, end of the area's spawn points), 7 spawn delay (base, random range), 8
     * teleporters (x, z, yaw), 9 wall mesh ids.
     */
    public static short[][][] levelData;
    /**
     * Loaded once by loadStory; messageTexts is column 1 of st.cwa, and tutorials index into it.
     */
    public static short[][] storyTable;
    public static String[] messageTexts;
    public static short storyIndex;
    public byte storyState;
    public int storyLine;
    protected static SpriteManager uiForm;
    /**
     * Number of frames loadFrames reads from the "ui" sheet; drawHud and drawSmsStatus pick frames
     * from it by number.
     */
    private int uiFrameCount = 247;
    /**
     * Row i of the ui layout table lays out screenNames[i], so this order must match the table's
     * row order; widgets are then found by these names.
     */
    private String[] screenNames = {"menu", "msg", "rms", "speak", "screen", "world", "info", "gunup", "quick", "system",
            "about", "help", "setting", "dead", "map", "upexp", "sucrms", "infosuc", "infogun", "infostat", "ready",
            "reblood", "youwin", "msgquick", "msgevolut", "msgblood", "success", "smspoint", "smsshop", "sure"};
    /**
     * Layer 0 of the "world" widget's st0 and st8 controls, cached by initUi because the HUD
     * updates them every frame.
     */
    public static ControlPanel infoForm;
    public static ControlPanel statusForm;
    protected boolean paused;
    protected int wait = 0;
    private static int turnCount = 0;
    /**
     * Statistic counters saved in fps_sp record 2. Index 3 holds gold and index 5 the best streak;
     * counters 0 and 1 carry their own achievement thresholds, and a counter at index 6 or above
     * unlocks achievement index - 6 at 100.
     */
    private static int[] counters = new int[24];
    /**
     * Each unlocked id is queued as {id, frames left} in achievementQueue, which
     * showAchievementPopup plays one entry at a time.
     */
    protected static boolean[] achievements = new boolean[44];
    protected static Vector achievementQueue = new Vector();
    /**
     * Weapon unlock flags indexed by weapon type; saveAchievements starts a slot with 0, 4, 16 and
     * 17 unlocked.
     */
    protected static boolean[] unlocked = new boolean[18];
    protected int shotCooldown;
    protected int reloadCooldown;
    public static boolean playIntro;
    protected DownloadLinks platformInfo;
    private boolean bossHintPending = false;
    protected boolean initialized = false;
    public boolean tutorialShowing;
    public byte tutorialIndex = -1;
    /**
     * Rows of {state, message index}. State 0 is not yet shown, 1 is on screen (only one at a time
     * becomes tutorialIndex), 2 is active with blinking in updateTimers, and 3 is done. The states
     * are saved with the slot in record 1.
     */
    private static int[][] tutorials = {{0, 43}, {0, 49}, {0, 48}, {0, 47}, {0, 46}, {0, 45}, {0, 44}, {0, 42}, {0, 67}};
    private int flashTimer = 0;
    public static byte messageType = -1;
    private String messageText;
    private boolean yesSelected = false;
    /**
     * Frames a message waits before it accepts input or moves to its next stage; showMessage sets
     * a start value per message type.
     */
    private byte countdown = 5;
    /**
     * -1 while a message is open; handleMessageInput sets 0 on confirm and 1 on the cancel or back
     * key, and callers poll it.
     */
    protected byte result = -1;
    protected int evolveIndex;
    private int evolveCount;
    /**
     * Weapon types the selected gun can turn into, copied from the tables[8] row whose first
     * column is that gun's type.
     */
    protected int[] evolveOptions;
    protected int sendCount = 1;
    public boolean backOneStage;
    private int hintTimer = 0;
    protected byte menuIndex;
    protected int menuSize;
    protected int pageIndex;
    public byte settingIndex;
    protected Player music;
    private VolumeControl volumeControl;
    protected int listOffset = 0;
    protected int listCursor = 0;
    /**
     * Rows shown at once by the achievement and weapon lists; listOffset is the first row shown
     * and listCursor the selected entry.
     */
    int listSize = 5;
    public static boolean extendedMenu;
    public static boolean showMinimap;
    public static boolean radarHidden;
    public static byte smsState;
    /**
     * Saved in "fps_sms". Entry 0 counts parts of two-part sends, and updateSmsCounters takes it
     * modulo 2 to resume a half-done pair.
     */
    private static byte[] smsCounters = {0, 0, 0, 0, 0, 0};
    /**
     * Created on the first send by sendSmsByState, then reused.
     */
    SmsSender smsConnection = null;
    private byte smsType;
    private byte smsSent;
    private byte smsTotal;
    public int tickCount;
    public int[][] levelLinks;
    public int maxProgress;
    public int maxLives;
    private String deviceCode;
    private String[] deviceInfo;
    private int sendMode;
    private int pendingOffset;
    public int blinkFrame;
    /**
     * True from the moment handleSmsState starts a send until onSmsResult reports back.
     */
    static boolean sending = false;

    public abstract boolean isReady();

    public abstract void drawScene(Graphics graphics);

    public abstract void update(int dt);

    /**
     * The World is made once per process, so the first screen creates it and later screens share
     * it.
     */
    public GameScreen() {
        String[] serviceNumbers = {"10000000000000", "10000000000000"};
        String[] serviceCodes = {"SERVICE_CODE_1", "SERVICE_CODE_2"};
        this.tickCount = 0;
        this.levelLinks = new int[][]{{2, 3}, {4, 5, 6}, {8, 9}, {10}};
        this.maxProgress = 20;
        this.maxLives = 5;
        this.sendMode = 0;
        this.pendingOffset = 0;
        this.blinkFrame = 0;
        if (world == null) {
            world = new World();
        }
        this.initialized = true;
        if (null == this.platformInfo) {
            this.platformInfo = new DownloadLinks(GameCanvas.getInstance().getMidlet());
        }
    }

    /**
     * Builds the UI once per process, since uiForm is static. Each screen name gets a ControlPanel
     * laid out from the matching row of the "ui" 3D table and scaled to the screen size. The info
     * and status panels are cached at the end for the per-frame HUD code.
     */
    public final void initUi() {
        if (uiForm == null) {
            (uiForm = SpriteManager.getInstance()).loadFrames("ui", this.uiFrameCount);
            // scrollX is set before and after the table work; while it runs, the bar drawn by
            // drawIntro or drawLoading uses these values.
            scrollX = 180;
            scrollWidth = getScreenWidth();
            short[][][] layouts = null;
            TableLoader loader;
            if ((loader = TableLoader.getInstance()).load(SpriteManager.paths[5] + "ui", "3d")) {
                layouts = loader.get3dTable();
            }
            for (int i = 0; i < this.screenNames.length; i++) {
                ControlPanel panel;
                (panel = new ControlPanel()).buildControls(layouts[i], (short) SpriteManager.getScreenWidth(), (short) SpriteManager.getScreenHeight());
                uiForm.addWidget(this.screenNames[i], panel);
                uiForm.widgetCount++;
            }
            scrollX = getScreenWidth();
            // Both lookups need the "world" widget that the loop above just added.
            infoForm = uiForm.getWidget("world").getControl("st0").getLayer(0);
            statusForm = uiForm.getWidget("world").getControl("st8").getLayer(0);
        }
    }

    /**
     * data[2][0] must hold a resource path. The check succeeds only if that resource opens and all
     * shared tables and images are already loaded.
     */
    public static final boolean checkData(Object[][] data) {
        if (!checkResource((String) data[2][0])) {
            return false;
        }
        if (!checkLoaded()) {
            return false;
        }
        return true;
    }

    /**
     * Idempotent: once storyTable is set, later calls return at once. The result depends only on
     * the st.cwa load; if only the 2D table fails, storyTable stays null and the next call tries
     * again.
     */
    public final boolean loadStory() {
        if (storyTable != null) {
            return true;
        }
        TableLoader loader;
        if ((loader = TableLoader.getInstance()).load(paths[3] + "st", "2d")) {
            storyTable = loader.get2dTable();
            loader.reset();
        }
        if (loader.load(paths[3] + "st", "cwa")) {
            Object[][] cells = loader.getCells();
            loader.reset();
            messageTexts = new String[cells.length];
            // Only column 1 of each row is kept; setTutorialState and checkBossHint read these
            // strings by row index.
            for (int i = 0; i < cells.length; i++) {
                messageTexts[i] = (String) cells[i][1];
            }
            storyIndex = 0;
            this.storyState = 0;
            this.storyLine = 5;
            return true;
        }
        return false;
    }

    /**
     * Loading the slot first matters: it can change chapter and stage, and every file name and
     * threshold below depends on them. After the scene mesh, tables and area selection, resetStage
     * recomputes the spawn counts for the stage that was picked.
     */
    protected final boolean loadChapter() {
        if (gameMode == 0 && slotUsed[saveSlot] && !useDefaultLayout) {
            loadSlotData();
        }
        this.sceneSprite = new ModelActor();
        // Chapter scene mesh drawn with REPLACE compositing; attachSprite then makes it a child of
        // the shared World so that world.find below can reach its meshes.
        this.sceneSprite.showMesh("CJ" + chapter, CompositingMode.REPLACE);
        this.sceneSprite.position.set(0.0F, 0.0F, 0.0F);
        this.sceneSprite.updateAll();
        attachSprite(this.sceneSprite);
        TableLoader loader;
        if ((loader = TableLoader.getInstance()).load(paths[3] + "bw" + chapter, "2d")) {
            this.spawnCounts = loader.get2dTable();
            loader.reset();
        }
        TableLoader meshLoader;
        if ((meshLoader = TableLoader.getInstance()).load(paths[3] + "CJ" + chapter, "3d")) {
            levelData = meshLoader.get3dTable();
            meshLoader.reset();
        }
        // levelData must have loaded here; section 9 row 0 lists the wall meshes.
        wallMeshIds = levelData[9][0];
        this.spawnPointStart = 0;
        // Picks the last area whose first stage is at or below the current stage. Its spawn points
        // are [end of previous area, end of this area). Example: rows (0,4) and (10,9) with stage
        // 12 give areaIndex 1, spawnPointStart 4 and spawnPointCount 5.
        for (int i = 0; i < levelData[5].length; ++i) {
            if (levelData[5][i][0] <= stage) {
                this.areaIndex = i;
                if (i > 0) {
                    this.spawnPointStart = levelData[5][i - 1][1];
                }
                this.spawnPointCount = levelData[5][i][1] - this.spawnPointStart;
                // On each later area that matches, the mesh listed for the area before it is
                // hidden and excluded from picking, so ray tests and rendering ignore geometry the
                // player has moved past.
                if (this.areaIndex > 0) {
                    Mesh mesh;
                    (mesh = (Mesh) world.find(levelData[1][this.areaIndex - 1][4])).setRenderingEnable(false);
                    mesh.setPickingEnable(false);
                }
            }
        }
        // Only chapter 2 has teleporters. Three alpha sprites are placed from levelData[8] (x, z,
        // yaw) and start hidden.
        if (chapter == 2) {
            this.teleporterSprites = new ModelActor[3];
            for (int i = 0; i < this.teleporterSprites.length; ++i) {
                this.teleporterSprites[i] = new ModelActor();
                this.teleporterSprites[i].showMesh("CHSM", CompositingMode.ALPHA);
                this.teleporterSprites[i].translate(levelData[8][i][0], 0.0F, levelData[8][i][1]);
                this.teleporterSprites[i].rotate(0.0F, levelData[8][i][2], 0.0F);
                this.teleporterSprites[i].visible = false;
            }
            this.teleporterFrame = 0;
            if (this.teleporterSprites != null) {
                // Area 1 or 2 shows the first two teleporters and area 3 shows all three; in area
                // 0 none are visible.
                if (this.areaIndex != 1 && this.areaIndex != 2) {
                    if (this.areaIndex == 3) {
                        this.teleporterSprites[0].visible = true;
                        this.teleporterSprites[1].visible = true;
                        this.teleporterSprites[2].visible = true;
                    }
                } else {
                    this.teleporterSprites[0].visible = true;
                    this.teleporterSprites[1].visible = true;
                }
            }
        }
        this.resetStage();
        return true;
    }

    /**
     * Only story mode keeps per-stage counters, so other modes get false and nothing is reset.
     * Counts sit at the odd positions of the stage's row: {5,3,7,2} gives totalSpawn 5.
     */
    protected final boolean resetStage() {
        if (gameMode != 0) {
            return false;
        }
        totalSpawn = 0;
        for (int i = 0; i < this.spawnCounts[stage].length / 2; ++i) {
            totalSpawn += this.spawnCounts[stage][(i << 1) + 1];
        }
        remaining = totalSpawn;
        // The first spawn waits the base delay plus a random part, the same formula spawnEnemy
        // uses after each spawn.
        spawnTimer = randomInt(levelData[7][stage][1]) + levelData[7][stage][0];
        Creature.crosshairState = -1;
        turnTimer = 10;
        killedCount = 0;
        headshotKills = 0;
        // Per-stage accuracy counters are cleared only when a player already exists; initPlayer
        // clears them for a new player.
        if (this.player != null) {
            this.player.shotCount = 0;
            this.player.hitCount = 0;
            this.player.grade = 0L;
            this.player.timerValue = 0;
        }
        this.bossHintPending = false;
        if (barricades != null) {
            for (int i = 0; i < barricades.length; ++i) {
                if (barricades[i] != null) {
                    barricades[i].repairing = false;
                }
            }
        }
        return true;
    }

    /**
     * Reads CS<chapter>.cwa. Row 0 lists mesh names and each later row places one object. Column 0
     * indexes row 0, columns 1, 3 and 2 give x, y and z (z stored with the opposite sign), columns
     * 4, 6 and 5 the rotations, and columns 7 to 9 the box width, height and depth.
     */
    protected final boolean loadObjectSprites() {
        TableLoader loader = TableLoader.getInstance();
        Object[][] cells = null;
        if (loader.load(paths[3] + "CS" + chapter, "cwa")) {
            cells = loader.getCells();
            loader.reset();
        }
        String[] spriteKeys = new String[cells[0].length];
        for (int i = 0; i < spriteKeys.length; ++i) {
            spriteKeys[i] = (String) cells[0][i];
        }
        this.objectSprites = new ModelActor[cells.length - 1];
        for (int i = 0; i < this.objectSprites.length; ++i) {
            this.objectSprites[i] = new ModelActor();
            this.objectSprites[i].showMesh(spriteKeys[((Integer) cells[i + 1][0]).shortValue()], CompositingMode.REPLACE);
            this.objectSprites[i].translate(
                    Float.parseFloat((String) cells[i + 1][1]),
                    Float.parseFloat((String) cells[i + 1][3]),
                    -Float.parseFloat((String) cells[i + 1][2])
            );
            this.objectSprites[i].rotate(((Integer) cells[i + 1][4]).shortValue(), ((Integer) cells[i + 1][6]).shortValue(),
                    ((Integer) cells[i + 1][5]).shortValue());
            // Only objects at ground level (y exactly 0) with a non-zero box width become solid
            // Zones; raised or zero-width objects are scenery only.
            if (this.objectSprites[i].position.yComp == 0.0F && Float.parseFloat((String) cells[i + 1][7]) != 0.0F) {
                BaseActor sprite = this.objectSprites[i];
                float boxWidth = Float.parseFloat((String) cells[i + 1][7]);
                float boxDepth = Float.parseFloat((String) cells[i + 1][9]);
                float boxHeight = Float.parseFloat((String) cells[i + 1][8]);
                sprite.boxWidth = boxWidth;
                sprite.boxDepth = boxDepth;
                sprite.boxHeight = boxHeight;
                sprite.zone = new Zone(sprite, Zone.MODE_SOLID);
            }
        }
        return true;
    }

    /**
     * Fixed placement per chapter 0 to 2; in any other chapter the sprite stays at the origin
     * without rotation.
     */
    protected final boolean loadChqSprite() {
        this.lotterySprite = new ModelActor();
        this.lotterySprite.showMesh("CHQ", CompositingMode.ALPHA);
        if (chapter == 0) {
            this.lotterySprite.translate(-204.0F, 15.0F, 50.0F);
            this.lotterySprite.rotate(0.0F, 180.0F, 0.0F);
        } else if (chapter == 1) {
            this.lotterySprite.translate(-280.0F, 15.0F, -14.0F);
            this.lotterySprite.rotate(0.0F, 90.0F, 0.0F);
        } else if (chapter == 2) {
            this.lotterySprite.translate(104.0F, 15.0F, 73.0F);
            this.lotterySprite.rotate(0.0F, -90.0F, 0.0F);
        }
        return true;
    }

    /**
     * Shows the QSQ<chapter> mesh with alpha blending at the origin.
     */
    protected final boolean loadQsqSprite() {
        TableLoader loader = TableLoader.getInstance();
        Object[][] cells = null;
        if (loader.load(paths[3] + "QSQ" + chapter, "cwa")) {
            cells = loader.getCells();
            loader.reset();
        }
        String[] keys = new String[cells[0].length];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = (String) cells[0][i];
        }
        this.qsqSprite = new ModelActor();
        this.qsqSprite.showMesh("QSQ" + chapter, CompositingMode.ALPHA);
        this.qsqSprite.position.set(0.0F, 0.0F, 0.0F);
        // In chapter 0 the mesh with user id 48 is drawn only from stage 4 on (stage + 1 of 5 or
        // more); before that it is hidden.
        if (chapter == 0) {
            if (stage + 1 < 5) {
                ((Mesh) this.qsqSprite.root.find(48)).setRenderingEnable(false);
            } else {
                ((Mesh) this.qsqSprite.root.find(48)).setRenderingEnable(true);
            }
        }
        this.qsqSprite.updateAll();
        return true;
    }

    /**
     * One prop per levelData[2] row, reset to its table setup. Saved fill levels replace that
     * setup only for a used story slot past stage 0 that is not using the default layout.
     */
    protected final boolean loadBarricades() {
        barricades = new StageProp[levelData[2].length];
        for (int i = 0; i < barricades.length; ++i) {
            barricades[i] = new StageProp();
            barricades[i].setup(levelData[2][i]);
        }
        if (gameMode == 0 && slotUsed[saveSlot] && !useDefaultLayout && stage != 0) {
            loadBarricadeStates();
        }
        return true;
    }

    /**
     * A used story slot restores records 3, 4 and 5 in that order. Inventory has to come before
     * loadBattle, which equips a weapon by its saved index. Otherwise the mode's config and the
     * chapter's six spawn values (position and facing, as saveBattle stores them) are applied with
     * a fixed loadout per mode.
     */
    protected final boolean initPlayer() {
        if (this.player == null) {
            this.player = new PlayerActor();
        }
        if (gameMode == 0 && slotUsed[saveSlot]) {
            loadInventory();
            loadBattle();
            loadStageState();
        } else {
            short[] config = tables[5][gameMode];
            float[] params = new float[6];
            for (int i = 0; i < 6; ++i) {
                params[i] = tables[11][chapter][i];
            }
            this.player.applyConfig(params, config);
            if (gameMode == 0) {
                PlayerActor.addWeapon(0);
                // loadInventory likewise creates Creature 16 and then uses Creature.grenade, and
                // Creature 17 before it sets the core values; modes 0 to 2 create both here, mode
                // 3 neither.
                new Creature(16);
                new Creature(17);
            } else if (gameMode == 3) {
                PlayerActor.addWeapon(0);
            } else if (gameMode == 1) {
                PlayerActor.addWeapon(6);
                new Creature(16);
                new Creature(17);
            } else if (gameMode == 2) {
                PlayerActor.addWeapon(5);
                PlayerActor.addWeapon(13);
                new Creature(16);
                new Creature(17);
            }
            this.player.equipWeapon(0);
        }
        // The camera rig is attached to the World and becomes its active camera, so renderScene3d
        // and every pick below use this player's view.
        this.player.changeState((byte) 0);
        attachSprite(this.player.cameraRig);
        cameraNode = this.player.cameraRig;
        world.setActiveCamera(cameraNode.getCamera());
        shotFired = false;
        grenadeThrown = false;
        this.player.shotCount = 0;
        this.player.hitCount = 0;
        this.player.grade = 0L;
        this.player.timerValue = 0;
        return true;
    }

    /**
     * The pool is created only on the first call and its enemies are kept for later stages; the
     * target list is emptied so no enemy from an earlier stage stays selected.
     */
    protected static final boolean initEnemies() {
        if (enemies == null) {
            enemies = new Enemy[enemyCount];
            for (int i = 0; i < enemyCount; ++i) {
                enemies[i] = new Enemy();
            }
        }
        if (targets == null) {
            targets = new Vector();
        } else {
            targets.removeAllElements();
        }
        return true;
    }

    /**
     * Fills pool slot `slot` with the next enemy of the current stage. It returns false when none
     * remain or when the scripted wave below is waiting. On success it counts down remaining,
     * raises activeEnemyCount and sets the next spawn delay.
     */
    protected final boolean spawnEnemy(int slot) {
        if (remaining <= 0) {
            return false;
        }
        // Scripted wave: story chapter 0, stage 5, while more than three enemies remain. Nothing
        // new appears while any pool enemy is active, and the spawn timer is simply restarted.
        if (gameMode == 0 && chapter == 0 && stage == 5 && remaining > 3) {
            boolean anyActive = false;
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i].active) {
                    anyActive = true;
                }
            }
            if (anyActive) {
                spawnTimer = randomInt(levelData[7][stage][1]) + levelData[7][stage][0];
                return false;
            }
            // At 5 and at 4 remaining, the kind in the stage's first pair is placed at whichever
            // of two fixed points is farther from the player. The spawn at 5 also arms the
            // one-time hint checked by checkBossHint.
            if (remaining == 5) {
                this.bossHintPending = true;
                enemies[slot].configure(this.spawnCounts[stage][0], this.player);
                this.spawnCounts[stage][1]--;
                if (this.player.groundPosition.subtract(new Vector3(90.0F, 0.0F, 48.0F)).length()
                        > this.player.groundPosition.subtract(new Vector3(90.0F, 0.0F, -62.0F)).length()) {
                    enemies[slot].setPosition(90.0F, 0.0F, 48.0F);
                } else {
                    enemies[slot].setPosition(90.0F, 0.0F, -62.0F);
                }
            } else if (remaining == 4) {
                enemies[slot].configure(this.spawnCounts[stage][0], this.player);
                this.spawnCounts[stage][1]--;
                if (this.player.groundPosition.subtract(new Vector3(90.0F, 0.0F, 48.0F)).length()
                        > this.player.groundPosition.subtract(new Vector3(90.0F, 0.0F, -62.0F)).length()) {
                    enemies[slot].setPosition(90.0F, 0.0F, 48.0F);
                } else {
                    enemies[slot].setPosition(90.0F, 0.0F, -62.0F);
                }
            }
        } else {
            // Random pair index in [0, pairs). If that kind is used up, the scan below moves
            // forward and wraps to the first kind with a count left. Example: {3,0,5,2} with index
            // 0 picks kind 5. The scan ends only because remaining > 0 is checked above and
            // remaining equals the sum of the counts.
            int kindIndex = randomInt(this.spawnCounts[stage].length / 2);
            if (this.spawnCounts[stage][(kindIndex << 1) + 1] > 0) {
                enemies[slot].configure(this.spawnCounts[stage][kindIndex << 1], this.player);
                this.spawnCounts[stage][(kindIndex << 1) + 1]--;
            } else {
                // take the next kind that still has enemies left
                while (this.spawnCounts[stage][(kindIndex << 1) + 1] <= 0) {
                    kindIndex++;
                    if (kindIndex >= this.spawnCounts[stage].length / 2) {
                        kindIndex = 0;
                    }
                }
                enemies[slot].configure(this.spawnCounts[stage][kindIndex << 1], this.player);
                this.spawnCounts[stage][(kindIndex << 1) + 1]--;
            }
            // Random point within the current area's spawn range; levelData[4] for that point
            // gives the enemy's targetIndex.
            int point = randomInt(this.spawnPointCount) + this.spawnPointStart;
            enemies[slot].setPosition(levelData[3][point][0], levelData[3][point][1], levelData[3][point][2]);
            enemies[slot].targetIndex = levelData[4][point][0];
        }
        enemies[slot].spawn();
        --remaining;
        spawnTimer = randomInt(levelData[7][stage][1]) + levelData[7][stage][0];
        activeEnemyCount++;
        return true;
    }

    /**
     * Rebuilds the candidates for the current shot. Each live, visible enemy gets a
     * ray-versus-sphere test along the camera axis and a check for a wall in front of it; hits are
     * sorted nearest-first. The aim point is then set, and up to the weapon's penetration count of
     * the nearest enemies get hitZone 1 or 0 from the aim height. -1 means not hit, and
     * attackEnemies reads these values afterwards.
     */
    public final void updateTargets() {
        targets.removeAllElements();
        float[] ray = new float[6];
        Creature.crosshairState = -1;
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i].hitZone = -1;
            if (enemies[i].active && enemies[i].model.visible && !enemies[i].defeated) {
                Vector3 offset;
                // dis is r squared minus the squared distance from the sight line (forward of unit
                // length), with statValue(9) as r. Example: r 5, enemy 30 along the axis and 4 off
                // it: 25 - (916 - 900) = 9, so it is a candidate with hitDistance |-30 - 3| = 33.
                float dot = (offset = enemies[i].model.position.subtract(player.groundPosition)).dot(player.cameraRig.forward);
                float dis = enemies[i].statValue((byte) 9) * enemies[i].statValue((byte) 9) - offset.length() * offset.length()
                        + dot * dot;
                player.groundHit = new RayIntersection();
                // The centre-of-screen pick tells below whether the crosshair rests on pickable
                // geometry. The horizontal pick at height 0.1 along -forward finds the nearest
                // wall in the direction of view.
                world.pick(1, 0.5F, 0.5F, player.cameraRig.getCamera(), player.groundHit);
                player.groundHit.getRay(ray);
                aimPoint = null;
                world.pick(1, player.groundPosition.xComp, 0.1F, player.groundPosition.zComp, -player.cameraRig.forward.xComp, 0.1F,
                        -player.cameraRig.forward.zComp, player.wallHit);
                if (player.wallHit.getIntersected() != null && player.wallHit.getIntersected().isPickingEnabled()) {
                    // The wall point is placed along -forward at the picked distance and raised or
                    // clamped for pitch by adjustAim.
                    aimPoint = player.cameraRig.position.add(player.cameraRig.forward.scale(-player.wallHit.getDistance()));
                    aimPoint = this.adjustAim(aimPoint);
                }
                aimPointCopy = null;
                if (aimPoint != null) {
                    (aimPointCopy = aimPoint.copy()).yComp = 0.0F;
                }
                // A candidate is dropped only when a wall point lies horizontally closer than the
                // enemy and the centre pick hit pickable geometry; without both, the enemy stays
                // on the list.
                if (dis >= 0.0F) {
                    enemies[i].hitDistance = Math.abs((float) (dot - Math.sqrt(dis)));
                    if (aimPointCopy == null || !(aimPointCopy.subtract(player.groundPosition).length() < offset.length())
                            || player.groundHit.getIntersected() == null
                            || !player.groundHit.getIntersected().isPickingEnabled()) {
                        // Enemies of type 4 with a target follow their own rules. When canInput is
                        // false, only weapon types 6 to 8 and 15 may target them. When it is true,
                        // they are kept if the aim height is in (-15, -10], or if the weapon is
                        // one of those types and the height is at most 0.
                        if (!player.canInput && enemies[i].type == 4 && enemies[i].targetIndex >= 0) {
                            if (player.currentWeapon.type != 15 && (player.currentWeapon.type > 8 || player.currentWeapon.type < 6)) {
                                enemies[i].hitDistance = -1.0F;
                                continue;
                            }
                            targets.addElement(enemies[i]);
                            continue;
                        }
                        if (player.canInput && enemies[i].type == 4 && enemies[i].targetIndex >= 0) {
                            float angle = aimHeight(enemies[i].model.position);
                            if ((player.currentWeapon.type != 15 && (player.currentWeapon.type > 8 || player.currentWeapon.type < 6) || !(angle <= 0.0F))
                                    && (angle <= -15.0F || angle > -10.0F)) {
                                enemies[i].hitDistance = -1.0F;
                                continue;
                            }
                            targets.addElement(enemies[i]);
                            continue;
                        }
                        targets.addElement(enemies[i]);
                        continue;
                    }
                }
                enemies[i].hitDistance = -1.0F;
            }
        }

        // Bubble sort, ascending by hitDistance, so firstElement is the candidate nearest the
        // camera; the list holds at most enemyCount entries.
        for (int i = 0; i < targets.size(); ++i) {
            for (int j = 0; j < targets.size() - i - 1; ++j) {
                if (((Enemy) targets.elementAt(j)).hitDistance > ((Enemy) targets.elementAt(j + 1)).hitDistance) {
                    Object temp = targets.elementAt(j);
                    targets.setElementAt(targets.elementAt(j + 1), j);
                    targets.setElementAt(temp, j + 1);
                }
            }
        }

        aimPoint = null;
        player.groundHit = new RayIntersection();
        world.pick(1, 0.5F, 0.5F, player.cameraRig.getCamera(), player.groundHit);
        // With a live first target, the aim point becomes its position raised by aimHeight and the
        // hit zones below are given out. With no target but geometry under the crosshair, the aim
        // point comes from the wall pick and the method returns early, so no enemy gets a hit
        // zone.
        if (targets.size() > 0 && !((Enemy) targets.firstElement()).defeated) {
            Vector3 target = ((Enemy) targets.firstElement()).model.position.copy();
            aimPoint = target;
            target.yComp += this.aimHeight(aimPoint);
            aimPointCopy = null;
            if (aimPoint != null) {
                (aimPointCopy = aimPoint.copy()).yComp = 0.0F;
            }
        } else if (player.groundHit.getIntersected() != null) {
            player.groundHit = new RayIntersection();
            world.pick(1, player.groundPosition.xComp, 0.1F, player.groundPosition.zComp, -player.cameraRig.forward.xComp, 0.1F,
                    -player.cameraRig.forward.zComp, player.groundHit);
            if (player.groundHit.getIntersected() != null && player.groundHit.getIntersected().isPickingEnabled()) {
                aimPoint = player.cameraRig.position.add(player.cameraRig.forward.scale(-player.groundHit.getDistance()));
                aimPoint = this.adjustAim(aimPoint);
            }
            aimPointCopy = null;
            if (aimPoint != null) {
                (aimPointCopy = aimPoint.copy()).yComp = 0.0F;
            }
            return;
        }

        // Each pass takes the nearest remaining target, sets its zone from the aim height and
        // removes it, so penetration 2 reaches the two nearest. Only the first pass (i == 0) turns
        // the crosshair state to 0.
        for (int i = 0; i < player.currentWeapon.penetration; ++i) {
            if (targets.size() > 0) {
                Enemy enemy = (Enemy) targets.firstElement();
                float angle = this.aimHeight(enemy.model.position);
                if (enemy.type == 4 && enemy.targetIndex >= 0) {
                    // For targeted type 4 enemies, a height in (-13, -9] gives zone 1 and one in
                    // (-15, -13] gives zone 0. Example: distance 50 at pitch -15 degrees gives 50
                    // * tan(-15) ≈ -13.4, so zone 0.
                    if (angle > -13.0F && angle <= -9.0F) {
                        enemy.hitZone = 1;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    } else if (angle <= -13.0F && angle > -15.0F) {
                        enemy.hitZone = 0;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    }
                } else if (enemy.type == 3 && enemy.actionMode == 8) {
                    if (enemy.enemyType > 16 && enemy.phase == 2 && angle < 8.0F) {
                        enemy.hitZone = 0;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    } else if (angle <= 0.0F && angle > -15.0F) {
                        enemy.hitZone = 0;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    }
                } else if (enemy.enemyType > 16 && enemy.phase == 2) {
                    if (angle > 4.0F && angle < 8.0F) {
                        enemy.hitZone = 1;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    } else if (angle > -15.0F) {
                        enemy.hitZone = 0;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    }
                } else if (player.currentWeapon.type != 1 && player.currentWeapon.type != 13 || !player.canInput || angle != 0.0F) {
                    if (angle > 0.0F && angle < 3.0F) {
                        enemy.hitZone = 1;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    } else if (angle == 0.0F) {
                        // At a height of exactly 0, zone 1 is a chance roll: randomInt(100) is
                        // compared with column 14 of the weapon's table row.
                        if (randomInt(100) <= tables[1][player.currentWeapon.type][14]) {
                            enemy.hitZone = 1;
                        } else {
                            enemy.hitZone = 0;
                        }
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    } else if (angle < 0.0F && angle > -15.0F) {
                        enemy.hitZone = 0;
                        if (i == 0) {
                            Creature.crosshairState = 0;
                        }
                    }
                } else {
                    enemy.hitZone = 1;
                    if (i == 0) {
                        Creature.crosshairState = 0;
                    }
                }
                targets.removeElement(enemy);
            }
        }
    }

    /**
     * Charge gauge of the core attack, driven by tutorial 2. Before its tutorial is shown the
     * charge stays at 0, while it is active the gauge is full, and after that it fills one step
     * per call up to coreMaxHp. The st12 marker moves from y 299 to 319 as it fills.
     */
    public final void updateCharge() {
        if (getTutorialState(2) < 2) {
            Creature.coreTimer = 0;
        } else if (getTutorialState(2) == 2) {
            Creature.coreTimer = Creature.coreMaxHp;
        } else {
            if (Creature.coreTimer >= Creature.coreMaxHp) {
                return;
            }
            ++Creature.coreTimer;
        }
        statusForm.getControl("st12").setY((short) (299.0F + (float) Creature.coreTimer / Creature.coreMaxHp * 20.0F));
        // With three ticks to go the ready marker turns on, and with one tick to go it turns off
        // again; after that updateTurnStatus makes it blink.
        if (Creature.coreTimer + 3 == Creature.coreMaxHp) {
            statusForm.getControl("st13").setVisible(true);
            return;
        }
        if (Creature.coreTimer + 1 == Creature.coreMaxHp) {
            statusForm.getControl("st13").setVisible(false);
        }
    }

    /**
     * Fires only at full charge. The first three uses raise coreHp and cost nothing; after that
     * each use costs player.energy points and is refused while the score is lower. The cost then
     * rises by 500 per use up to 5000: 4800 becomes 5000, not 5300.
     */
    public final void fireHammer() {
        if (Creature.coreTimer < Creature.coreMaxHp) {
            return;
        }
        if (Creature.coreHp >= 3 && this.player.score < this.player.energy) {
            return;
        }
        Creature.coreTimer = 0;
        statusForm.getControl("st13").setVisible(false);
        if (Creature.coreHp < 3) {
            ++Creature.coreHp;
        } else {
            this.player.addScore(-this.player.energy);
        }
        this.player.shotCount++;
        this.player.hitCount++;
        // Every active enemy with both stat 0 and stat 1 above zero is hit, not just those in
        // view; kills made by this strike are added to killsAtOnce.
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].active && !(enemies[i].statValue((byte) 1) <= 0.0F) && !(enemies[i].statValue((byte) 0) <= 0.0F)) {
                EffectManager.spawnEffect((byte) 6, enemies[i].model.position, this.player.cameraRig.forward);
                enemies[i].takeDamage(Creature.hammer.attack, false, (byte) Creature.hammer.maxReserve, (byte) 2);
                if (enemies[i].statValue((byte) 1) <= 0.0F || enemies[i].statValue((byte) 0) <= 0.0F) {
                    ++this.killsAtOnce;
                }
            }
        }
        // While strikeTimer is above 10, renderScene3d skips the level geometry and drops, so only
        // actors and effects show during the strike.
        Creature.strikeTimer = 40;
        if (this.player.energy < 5000) {
            this.player.energy += 500;
        }
        if (this.player.energy >= 5000) {
            this.player.energy = 5000;
        }
    }

    /**
     * Range grows with pitch: 100 + 2 * pitch, so pitch -10 reaches 80. An aim point within range
     * is the blast centre; otherwise the grenade lands at full range along the view direction.
     */
    public final void throwGrenade() {
        this.player.shotCount++;
        float range = 100.0F + this.player.pitch * 2.0F;
        if (aimPoint != null && !(aimPoint.subtract(this.player.groundPosition).length() > range)) {
            EffectManager.spawnEffect((byte) 5, aimPoint, this.player.cameraRig.forward);
            if (this.damageInRange(aimPoint, Creature.grenade.blastRadius)) {
                this.player.hitCount++;
            }
        } else {
            EffectManager.spawnEffect((byte) 5, this.player.groundPosition.add(this.player.model.forward.scale(-range)),
                    this.player.cameraRig.forward);
            if (this.damageInRange(this.player.groundPosition.add(this.player.model.forward.scale(-range)), Creature.grenade.blastRadius)) {
                this.player.hitCount++;
            }
        }
        // Cleared only after the blast, because damageInRange reads this flag to choose grenade
        // stats over the current weapon's stats.
        grenadeThrown = false;
    }

    /**
     * Each pellet is a separate sight-line test. With up to five pellets the directions are 2, 4
     * and -2 degrees off the forward axis, then the axis itself, then -4 degrees for any further
     * pellet. Each pellet damages only the nearest live enemy on its line, and the wall check uses
     * aimPointCopy as the last updateTargets left it.
     */
    public final void fireMultiShot() {
        boolean hit = false;
        for (int shot = 0; shot < this.player.currentWeapon.pellets; ++shot) {
            targets.removeAllElements();
            float[] ray = new float[6];
            Creature.crosshairState = -1;
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i].active && enemies[i].model.visible && !enemies[i].defeated) {
                    Vector3 offset = enemies[i].model.position.subtract(this.player.groundPosition);
                    Vector3 direction;
                    if (shot == 0) {
                        direction = this.player.cameraRig.rotatedForward(2.0F);
                    } else if (shot == 1) {
                        direction = this.player.cameraRig.rotatedForward(4.0F);
                    } else if (shot == 2) {
                        direction = this.player.cameraRig.rotatedForward(-2.0F);
                    } else if (shot == 3) {
                        direction = this.player.cameraRig.forward;
                    } else {
                        direction = this.player.cameraRig.rotatedForward(-4.0F);
                    }
                    float dot = offset.dot(direction);
                    float dis = enemies[i].statValue((byte) 9) * enemies[i].statValue((byte) 9) - offset.length() * offset.length()
                            + dot * dot;
                    this.player.groundHit = new RayIntersection();
                    world.pick(1, 0.5F, 0.5F, this.player.cameraRig.getCamera(), this.player.groundHit);
                    this.player.groundHit.getRay(ray);
                    if (dis >= 0.0F) {
                        enemies[i].hitDistance = Math.abs((float) (dot - Math.sqrt(dis)));
                        if (aimPointCopy == null || !(aimPointCopy.subtract(this.player.groundPosition).length() < offset.length())
                                || this.player.groundHit.getIntersected() == null
                                || !this.player.groundHit.getIntersected().isPickingEnabled()) {
                            targets.addElement(enemies[i]);
                            continue;
                        }
                    }
                    enemies[i].hitDistance = -1.0F;
                }
            }

            for (int i = 0; i < targets.size(); ++i) {
                for (int j = 0; j < targets.size() - i - 1; ++j) {
                    if (((Enemy) targets.elementAt(j)).hitDistance > ((Enemy) targets.elementAt(j + 1)).hitDistance) {
                        Object temp = targets.elementAt(j);
                        targets.setElementAt(targets.elementAt(j + 1), j);
                        targets.setElementAt(temp, j + 1);
                    }
                }
            }

            Enemy enemy;
            if (targets.size() > 0 && !(enemy = (Enemy) targets.firstElement()).defeated) {
                float angle = this.aimHeight(enemy.model.position);
                float dist = enemy.model.position.subtract(this.player.groundPosition).length();
                // The damage bands by aim height are the same as in updateTargets. Beyond 60 units
                // the third argument to takeDamage is 0 instead of maxReserve, and the second
                // argument is true only for the upper band.
                if (enemy.type == 4 && enemy.targetIndex >= 0) {
                    if (this.player.currentWeapon.type != 15 && (this.player.currentWeapon.type > 8 || this.player.currentWeapon.type < 6)
                            || !(angle <= 0.0F)) {
                        if (angle > -12.0F && angle <= -10.0F) {
                            if (dist > 60.0F) {
                                enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                            } else {
                                enemy.takeDamage(this.player.currentWeapon.attack, true, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                            }
                        } else if (angle <= -12.0F && angle > -15.0F) {
                            if (dist > 60.0F) {
                                enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                            } else {
                                enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                            }
                        }
                    } else {
                        // lowHit is set only for the length of this one takeDamage call and then
                        // reset, so no other hit sees it.
                        enemy.lowHit = true;
                        if (dist > 60.0F) {
                            enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                        } else {
                            enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                        }
                        enemy.lowHit = false;
                    }
                } else if (enemy.type == 3 && enemy.actionMode == 8) {
                    if (angle <= 0.0F && angle > -15.0F) {
                        if (dist > 60.0F) {
                            enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                        } else {
                            enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                        }
                    }
                } else if (angle > 0.0F && angle < 3.0F) {
                    if (dist > 60.0F) {
                        enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                    } else {
                        enemy.takeDamage(this.player.currentWeapon.attack, true, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    }
                } else if (angle <= 0.0F && angle > -15.0F) {
                    if (dist > 60.0F) {
                        enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) 0, (byte) 0);
                    } else {
                        enemy.takeDamage(this.player.currentWeapon.attack, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    }
                }
                hit = true;
                if (enemy.defeated) {
                    ++this.killsAtOnce;
                }
            }
        }
        shotFired = false;
        this.player.shotCount++;
        if (hit) {
            this.player.hitCount++;
            return;
        }
        // Impact effects are spawned only when every pellet missed: effect 1 for an aim point
        // above ground (y > 0) and effect 3 for one on the ground.
        if (aimPoint != null) {
            if (aimPoint.yComp > 0.0F) {
                EffectManager.spawnEffect((byte) 1, aimPoint, this.player.cameraRig.forward);
                return;
            }
            EffectManager.spawnEffect((byte) 3, aimPoint, this.player.cameraRig.forward);
        }
    }

    /**
     * Applies the hit zones set by the last updateTargets, so that call has to come first in the
     * same frame. Zone 1 passes true as the second argument to takeDamage and zone 0 passes false.
     * Mode 2 always deals 100. Weapon types 1 and 13 without canInput deal 60%, so attack 45
     * becomes 27.
     */
    public final void attackEnemies() {
        boolean hit = false;
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].hitZone >= 0 && !(enemies[i].statValue((byte) 1) <= 0.0F)
                    && !(enemies[i].statValue((byte) 0) <= 0.0F)) {
                if (gameMode == 2) {
                    if (enemies[i].hitZone == 0) {
                        enemies[i].takeDamage(100, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    } else if (enemies[i].hitZone == 1) {
                        enemies[i].takeDamage(100, true, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    }
                } else if (this.player.currentWeapon.type != 1 && this.player.currentWeapon.type != 13 || this.player.canInput) {
                    if (enemies[i].hitZone == 0) {
                        enemies[i].takeDamage(this.player.currentWeapon.attack, false, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    } else if (enemies[i].hitZone == 1) {
                        enemies[i].takeDamage(this.player.currentWeapon.attack, true, (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    }
                } else if (enemies[i].hitZone == 0) {
                    enemies[i].takeDamage((int) (this.player.currentWeapon.attack * 0.6F), false, (byte) this.player.currentWeapon.maxReserve,
                            (byte) 0);
                } else if (enemies[i].hitZone == 1) {
                    enemies[i].takeDamage((int) (this.player.currentWeapon.attack * 0.6F), true, (byte) this.player.currentWeapon.maxReserve,
                            (byte) 0);
                }
                hit = true;
                if (enemies[i].statValue((byte) 1) <= 0.0F || enemies[i].statValue((byte) 0) <= 0.0F) {
                    ++this.killsAtOnce;
                }
            }
        }
        // Weapons with a blast radius also splash the aim point, which can hit enemies that were
        // not on the sight line.
        if (this.player.currentWeapon.blastRadius > 0 && aimPoint != null) {
            this.damageInRange(aimPoint, this.player.currentWeapon.blastRadius);
        }
        shotFired = false;
        this.player.shotCount++;
        if (hit) {
            this.player.hitCount++;
            // Type 12 always shows effect 4 at the aim point. Other weapons show an impact effect
            // only on a miss: 1 above the ground, 3 on it.
            if (this.player.currentWeapon.type == 12) {
                EffectManager.spawnEffect((byte) 4, aimPoint, this.player.cameraRig.forward);
                return;
            }
        } else if (aimPoint != null) {
            if (this.player.currentWeapon.type == 12) {
                EffectManager.spawnEffect((byte) 4, aimPoint, this.player.cameraRig.forward);
                return;
            }
            if (aimPoint.yComp > 0.0F) {
                EffectManager.spawnEffect((byte) 1, aimPoint, this.player.cameraRig.forward);
                return;
            }
            EffectManager.spawnEffect((byte) 3, aimPoint, this.player.cameraRig.forward);
        }
    }

    /**
     * Damage falls off linearly with distance: attack - falloff * distance, so 200 - 2 * 30 = 140
     * at 30 units. Grenade stats are used while grenadeThrown is set, else the current weapon's.
     * The player takes 1 damage and gets the blast border if inside the same radius. Returns
     * whether any enemy was in range.
     */
    private boolean damageInRange(Vector3 center, float range) {
        boolean hit = false;
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].active && !enemies[i].defeated) {
                float dist;
                if ((dist = enemies[i].model.position.subtract(center).length()) <= range) {
                    if (grenadeThrown) {
                        enemies[i].takeDamage((int) (Creature.grenade.attack - Creature.grenade.falloff * dist), false,
                                (byte) Creature.grenade.maxReserve, (byte) 1);
                    } else {
                        enemies[i].takeDamage((int) (this.player.currentWeapon.attack - this.player.currentWeapon.falloff * dist), false,
                                (byte) this.player.currentWeapon.maxReserve, (byte) 0);
                    }
                    hit = true;
                }
                if (enemies[i].defeated) {
                    ++this.killsAtOnce;
                }
            }
        }
        if (this.player.groundPosition.subtract(center).length() <= range) {
            this.player.takeDamage(1);
            this.player.blastHit = true;
        }
        return hit;
    }

    /**
     * Vertical offset of the sight line at the point's distance: distance * tan(pitch), so 40
     * units at 10 degrees gives about 7.05. The hit-zone bands compare this height, not an angle.
     */
    private float aimHeight(Vector3 point) {
        return point.subtract(this.player.groundPosition).length() * ActorBase.tanDegrees(this.player.pitch);
    }

    /**
     * When looking down, the sight line reaches 15 units below eye level at -15 / tan(pitch), so
     * at -20 degrees that is about 41.2. A point within that distance is raised (lowered) by
     * aimHeight. A farther or null point is replaced by the spot at that distance along the view
     * direction. Looking level or up with no point gives null.
     */
    private Vector3 adjustAim(Vector3 point) {
        if (point == null && this.player.pitch >= 0.0F) {
            return null;
        }
        if (this.player.pitch < 0.0F) {
            float maxDist = -15.0F / ActorBase.tanDegrees(this.player.pitch);
            if (point != null && !(maxDist < point.subtract(this.player.groundPosition).length())) {
                point.yComp += this.aimHeight(point);
                return point;
            }
            return this.player.groundPosition.subtract(this.player.cameraRig.forward.scale(maxDist));
        }
        point.yComp += this.aimHeight(point);
        return point;
    }

    /**
     * One-time hint armed by the scripted spawn. It fires when any active type 4 enemy lies within
     * about 26 degrees of the view direction (dot with forward below -0.9, since the view runs
     * along -forward).
     */
    public final void checkBossHint() {
        if (!this.bossHintPending) {
            return;
        }
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].active && enemies[i].type == 4) {
                Vector3 direction;
                (direction = enemies[i].model.position.subtract(this.player.groundPosition)).normalize();
                if (this.player.cameraRig.forward.dot(direction) < -0.9) {
                    this.bossHintPending = false;
                    this.initialized = true;
                    this.showMessage((byte) 0, getString(165));
                }
            }
        }
    }

    /**
     * Counts down the reload and shot cooldowns. While tutorials 3 and 1 are in state 2, the
     * matching icons blink on every third frame of their cooldown; when a cooldown ends, the icon
     * is shown for good and that tutorial moves to state 3.
     */
    public final void updateTimers() {
        if (this.reloadCooldown > 0) {
            if (getTutorialState(3) == 2 && this.reloadCooldown % 3 == 0) {
                if (statusForm.getControl("st9").getVisible()) {
                    statusForm.getControl("st9").setVisible(false);
                } else {
                    statusForm.getControl("st9").setVisible(true);
                }
            }
            --this.reloadCooldown;
        } else if (getTutorialState(3) == 2) {
            statusForm.getControl("st9").setVisible(true);
            this.setTutorialState(3, (byte) 3);
        }
        if (this.shotCooldown > 0) {
            if (getTutorialState(1) == 2 && this.shotCooldown % 3 == 0) {
                if (statusForm.getControl("st11").getVisible()) {
                    statusForm.getControl("st11").setVisible(false);
                } else {
                    statusForm.getControl("st11").setVisible(true);
                }
            }
            --this.shotCooldown;
        } else if (getTutorialState(1) == 2) {
            statusForm.getControl("st11").setVisible(true);
            this.setTutorialState(1, (byte) 3);
        }
        statusForm.getControl("st2").resetFrameDuration(100);
        // Power-ups in their last 29 frames blink: the icon is hidden on frames divisible by 3 and
        // shown on all others.
        for (int i = 0; i < 5; ++i) {
            if (this.player.powerUpTimers[i] > 0 && this.player.powerUpTimers[i] < 30) {
                if (this.player.powerUpTimers[i] % 3 == 0 && uiForm.getWidget("world").getControl("st" + (i + 1)).getVisible()) {
                    uiForm.getWidget("world").getControl("st" + (i + 1)).setVisible(false);
                } else {
                    uiForm.getWidget("world").getControl("st" + (i + 1)).setVisible(true);
                }
            }
        }
    }

    public static byte getTutorialState(int option) {
        return (byte) tutorials[option][0];
    }

    /**
     * A tutorial can be raised to state 1 only from 0, so each one is shown once; any other state
     * is written as given. tutorialIndex then becomes the first tutorial still in state 1, so a
     * newly raised one waits while an earlier one is on screen.
     */
    public final boolean setTutorialState(int option, byte state) {
        if (state == 1 && tutorials[option][0] != 0) {
            return false;
        }
        tutorials[option][0] = state;
        this.tutorialShowing = false;
        this.tutorialIndex = -1;
        for (int i = 0; i < tutorials.length; ++i) {
            if (tutorials[i][0] == 1) {
                this.tutorialShowing = true;
                this.tutorialIndex = (byte) i;
                break;
            }
        }
        if (state == 1) {
            // The message's first two characters pick the layout: with the fixed prefix, one
            // portrait shows and the text starts at x 10; with any other start, the other two
            // portraits show and the text starts at x 55.
            if (messageTexts[tutorials[option][1]].substring(0, 2).equals("\u6770\u514b")) {
                uiForm.getWidget("speak").getControl("st3").setVisible(false);
                uiForm.getWidget("speak").getControl("st4").setVisible(false);
                uiForm.getWidget("speak").getControl("st5").setVisible(true);
                uiForm.getWidget("speak").getControl("ta0").setX((short) 10);
            } else {
                uiForm.getWidget("speak").getControl("st3").setVisible(true);
                uiForm.getWidget("speak").getControl("st4").setVisible(true);
                uiForm.getWidget("speak").getControl("st5").setVisible(false);
                uiForm.getWidget("speak").getControl("ta0").setX((short) 55);
            }
            uiForm.getWidget("speak").getControl("ta0").setColor(16777215);
            uiForm.getWidget("speak").getControl("ta0").setText(messageTexts[tutorials[option][1]]);
            uiForm.setWidgetActive("speak", true);
        }
        return true;
    }

    /**
     * Renders one frame between bindTarget and releaseTarget. The level, props, barricades and QSQ
     * mesh come first, then teleporters, enemies, drops and effects, and the player model last so
     * it is drawn over the rest. Props, barricades and drops are culled by isInView.
     */
    protected final void renderScene3d(Graphics graphics) {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }
        graphics3D.bindTarget(graphics);
        // Story mode with music disabled uses a viewport 40 pixels shorter, starting at y 20; on a
        // 240x320 screen that is a band 280 pixels high.
        if (!GameStateMachine.musicEnabled && gameMode == 0) {
            graphics3D.setViewport(0, 20, getScreenWidth(), getScreenHeight() - 40);
        } else {
            graphics3D.setViewport(0, 0, getScreenWidth(), getScreenHeight());
        }
        graphics3D.setCamera(cameraNode.getCamera(), cameraNode.transform);
        // A flash request skips the level geometry for exactly one frame and is then cleared, so
        // the next frame draws normally.
        if (EffectManager.flashScreen) {
            EffectManager.flashScreen = false;
        } else if (Creature.strikeTimer <= 10) {
            if (world != null && world.getChildCount() > 0) {
                graphics3D.render(world);
            }
            if (GameStateMachine.musicEnabled && this.objectSprites != null) {
                for (int i = 0; i < this.objectSprites.length; ++i) {
                    if (this.player.cameraRig.isInView(this.objectSprites[i].position)) {
                        this.objectSprites[i].render(graphics3D, false);
                    }
                }
            }
            if (this.lotterySprite != null) {
                this.lotterySprite.render(graphics3D, false);
            }
            if (barricades != null) {
                for (int i = 0; i < barricades.length; ++i) {
                    if (barricades[i].model != null && this.player.cameraRig.isInView(barricades[i].model.position)) {
                        barricades[i].model.render(graphics3D, true);
                    }
                }
            }
            if (this.qsqSprite != null) {
                this.qsqSprite.render(graphics3D, false);
            }
        }
        if (this.teleporterSprites != null && Creature.strikeTimer <= 10) {
            for (int i = 0; i < this.teleporterSprites.length; ++i) {
                if (this.teleporterSprites[i] != null) {
                    this.teleporterSprites[i].render(graphics3D, true);
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].model != null && enemies[i].active) {
                    enemies[i].model.render(graphics3D, true);
                }
            }
        }
        if (dropModels.size() > 0 && Creature.strikeTimer <= 10) {
            for (int i = 0; i < dropModels.size(); ++i) {
                if (this.player.cameraRig.isInView(((ModelActor) dropModels.elementAt(i)).position)) {
                    ((ModelActor) dropModels.elementAt(i)).render(graphics3D, true);
                }
            }
        }
        EffectManager.renderEffects(graphics3D);
        if (this.player != null && this.player.model != null) {
            this.player.model.render(graphics3D, false);
        }
        graphics3D.releaseTarget();
    }

    /**
     * Frames 245 (power-up 2 active) and 211 (hurt border) are quarter images drawn four times: as
     * is at the top left, mirrored (transform 2) at the top right, mirrored and turned 180 degrees
     * (transform 1) at the bottom left, and turned 180 degrees (transform 3) at the bottom right.
     * Anchor 20 is TOP | LEFT. The power-up frame takes priority.
     */
    public final void drawHud(Graphics graphics) {
        if (this.player.powerUpTimers[2] > 0) {
            graphics.drawImage(uiForm.getFrame(245), 0, 0, 20);
            graphics.drawRegion(uiForm.getFrame(245), 0, 0, uiForm.getFrame(245).getWidth(), uiForm.getFrame(245).getHeight(), 2,
                    centerX(), 0, 20);
            graphics.drawRegion(uiForm.getFrame(245), 0, 0, uiForm.getFrame(245).getWidth(), uiForm.getFrame(245).getHeight(), 1,
                    0, centerY(), 20);
            graphics.drawRegion(uiForm.getFrame(245), 0, 0, uiForm.getFrame(245).getWidth(), uiForm.getFrame(245).getHeight(), 3,
                    centerX(), centerY(), 20);
        } else if (this.player.hurtBorder || this.player.blastHit || this.player.statValue((byte) 0) == 1.0F) {
            graphics.drawImage(uiForm.getFrame(211), 0, 0, 20);
            graphics.drawRegion(uiForm.getFrame(211), 0, 0, uiForm.getFrame(211).getWidth(), uiForm.getFrame(211).getHeight(), 2,
                    centerX(), 0, 20);
            graphics.drawRegion(uiForm.getFrame(211), 0, 0, uiForm.getFrame(211).getWidth(), uiForm.getFrame(211).getHeight(), 1,
                    0, centerY(), 20);
            graphics.drawRegion(uiForm.getFrame(211), 0, 0, uiForm.getFrame(211).getWidth(), uiForm.getFrame(211).getHeight(), 3,
                    centerX(), centerY(), 20);
        }
        // Hit splatter, drawn unless a blast hit is showing. At timer 24 only the top 27 rows
        // appear; at 23 the full image appears at its first offset and the hurt border is switched
        // on; from 22 to 1 it is drawn at its resting offset. splatSide 0 draws it as is and any
        // other value mirrors it.
        if (!this.player.blastHit) {
            if (this.player.hitFlashTimer == 24) {
                if (this.player.splatSide == 0) {
                    graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(), 27, 0, 79, 72, 20);
                    return;
                }
                graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(), 27, 2, 38, 72, 20);
                return;
            }
            if (this.player.hitFlashTimer == 23) {
                this.player.hurtBorder = true;
                if (this.player.splatSide == 0) {
                    graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(),
                            uiForm.getFrame(210).getHeight(), 0, 61, 89, 20);
                    return;
                }
                graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(),
                        uiForm.getFrame(210).getHeight(), 2, 56, 89, 20);
                return;
            }
            if (this.player.hitFlashTimer <= 22 && this.player.hitFlashTimer >= 1) {
                if (this.player.splatSide == 0) {
                    graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(),
                            uiForm.getFrame(210).getHeight(), 0, 58, 92, 20);
                    return;
                }
                graphics.drawRegion(uiForm.getFrame(210), 0, 0, uiForm.getFrame(210).getWidth(),
                        uiForm.getFrame(210).getHeight(), 2, 58, 92, 20);
            }
        }
    }

    public final void drawRadar(Graphics graphics) {
        // Shown while in the first loop (progress 0 or less), at global stage maxProgress or below
        // (0 to 20 with the default), and not hidden; showMinimap shows it regardless. && binds
        // tighter than || here.
        if (progress <= 0 && chapter * 30 + stage <= this.maxProgress && !radarHidden || showMinimap) {
            if (this.player.getState() == 12) {
                return;
            }
            if (!uiForm.getWidget("world").getVisible()) {
                return;
            }
            for (int i = 0; i < enemies.length; ++i) {
                Vector3 offset;
                // Enemies within 300 units are projected onto the camera's forward and right axes
                // and scaled by 1/15, so 300 units is 20 pixels from the radar centre, 22 pixels
                // inside its control.
                if (enemies[i].active && !enemies[i].defeated
                        && (offset = enemies[i].model.position.subtract(this.player.groundPosition)).length() < 300.0F) {
                    int y = (int) offset.dot(this.player.cameraRig.forward) / 15
                            + uiForm.getWidget("world").getControl("st7").getX() + 22;
                    int x = (int) -offset.dot(this.player.cameraRig.right) / 15
                            + uiForm.getWidget("world").getControl("st7").getY() + 22;
                    graphics.setColor(16711680);
                    graphics.fillRect(x, y, 2, 2);
                }
            }
        }
    }

    /**
     * Draws one grenade pip per reserve slot at 4-pixel spacing. Pips 0 to 2 go on the row at y
     * 311 and later ones on the row at y 315 from the left again, so pip 4 sits at x 172 on the
     * second row. Empty slots are outlined and grey, loaded ones filled green.
     */
    public final void drawGrenades(Graphics graphics) {
        if (!statusForm.getControl("st11").getVisible()) {
            return;
        }
        if (!uiForm.getWidget("world").getVisible()) {
            return;
        }
        if (this.player.getState() == 12) {
            return;
        }
        for (int i = 0; i < Creature.grenade.maxReserve; ++i) {
            if (i > 2) {
                graphics.setColor(0);
                graphics.drawRect(168 + (i - 3 << 2), 315, 4, 4);
                graphics.setColor(13421772);
                graphics.fillRect(169 + (i - 3 << 2), 316, 3, 3);
            } else {
                graphics.setColor(0);
                graphics.drawRect(168 + (i << 2), 311, 4, 4);
                graphics.setColor(13421772);
                graphics.fillRect(169 + (i << 2), 312, 3, 3);
            }
        }
        for (int i = 0; i < Creature.grenade.reserveAmmo; ++i) {
            if (i > 2) {
                graphics.setColor(1244928);
                graphics.fillRect(169 + (i - 3 << 2), 316, 3, 3);
            } else {
                graphics.setColor(1244928);
                graphics.fillRect(169 + (i << 2), 312, 3, 3);
            }
        }
    }

    /**
     * An M3G node may have only one parent, and addChild refuses a node that already has one, so
     * the root is detached first. This lets a sprite be attached again, for example the player's
     * camera rig on each initPlayer.
     */
    private static void attachSprite(BaseActor sprite) {
        if (sprite.root.getParent() != null) {
            ((Group) sprite.root.getParent()).removeChild(sprite.root);
        }
        world.addChild(sprite.root);
    }

    /**
     * Tears down one level while keeping shared objects. The World and the enemy pool stay: active
     * enemies are only finished. Sprites, barricades, the player and the music player are released
     * and nulled, so the next level's loaders and playMusic start from scratch.
     */
    public void clearScene() {
        if (world.getChildCount() > 0) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }
        }
        if (this.sceneSprite != null) {
            this.sceneSprite.release();
            this.sceneSprite = null;
        }
        if (this.teleporterSprites != null) {
            for (int i = 0; i < this.teleporterSprites.length; ++i) {
                this.teleporterSprites[i].release();
                this.teleporterSprites[i] = null;
            }
            this.teleporterSprites = null;
        }
        if (this.objectSprites != null) {
            for (int i = 0; i < this.objectSprites.length; ++i) {
                this.objectSprites[i].release();
                this.objectSprites[i] = null;
            }
            this.objectSprites = null;
        }
        if (barricades != null) {
            for (int i = 0; i < barricades.length; ++i) {
                barricades[i].dispose();
                barricades[i] = null;
            }
        }
        if (this.player != null) {
            this.player.dispose();
            this.player = null;
        }
        Creature.clearAll();
        if (enemies != null) {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i].active) {
                    enemies[i].finish();
                }
            }
        }
        if (targets != null) {
            targets.removeAllElements();
        }
        if (this.music != null) {
            stopMusic();
            this.music.close();
            this.music = null;
        }
        if (dropModels.size() > 0) {
            dropModels.removeAllElements();
            drops.removeAllElements();
        }
        System.gc();
    }

    /**
     * stopTimer nulls both timer fields, so a start after a stop creates a new Timer and
     * FrameTask. The task runs after 10 ms and then every 100 ms.
     */
    public static void startTimer() {
        scrollX = 0;
        if (timer == null || timerTask == null) {
            timer = new Timer();
            timerTask = new FrameTask();
        }
        timer.schedule(timerTask, 10L, 100L);
        System.gc();
    }

    /**
     * The tip is chosen before scrollRunning is set, so the first loading paint already has a
     * string to draw. Emptying the World here frees the previous level's nodes before the next
     * level loads.
     */
    public static void startLoading() {
        infoText = null;
        infoText = buildInfoText();
        scrollX = 0;
        scrollRunning = true;
        if (timer == null || timerTask == null) {
            timer = new Timer();
            timerTask = new FrameTask();
        }
        timer.schedule(timerTask, 10L, 100L);
        if (world != null) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }
        }
        System.gc();
    }

    /**
     * Dereferences timer and timerTask without a check, so it must follow startTimer or
     * startLoading; afterwards both are null and drawing stops.
     */
    public static void stopTimer() {
        scrollX = 100;
        timerTask.cancel();
        timerTask = null;
        timer.cancel();
        timer = null;
        scrollRunning = false;
    }

    protected static void drawIntro(Graphics graphics) {
        if (scrollRunning) {
            graphics.setColor(16777215);
            // In "w - sw >> 1" the subtraction binds tighter than the shift, so this is (w - sw) /
            // 2 and the text is centred.
            graphics.drawString("\u64cd\u4f5c\u8bf4\u660e", getScreenWidth() - stringWidth("\u64cd\u4f5c\u8bf4\u660e") >> 1, 12, 20);
            graphics.setColor(3355443);
            graphics.fillRect(0, 35, getScreenWidth(), 1);
            if (manualImage != null) {
                graphics.drawImage(manualImage, (getScreenWidth() - manualImage.getWidth()) / 2, 45, 20);
            }
            graphics.drawImage(images[1], 0, 292, 20);
            if (scrollX < scrollWidth) {
                scrollX += 3;
            }
            // The bar image starts 240 pixels to the left (scrollX 0) and slides right by 3 pixels
            // per paint until scrollX reaches scrollWidth.
            graphics.drawImage(images[2], scrollX - 240, 292, 20);
        }
    }

    /**
     * In GameStateMachine state 7 the manual page is shown; in every other state the logo and tip
     * appear. Both share the sliding bar, which moves 2 pixels per paint here and starts one
     * screen width to the left.
     */
    protected static void drawLoading(Graphics graphics) {
        if (scrollRunning) {
            if (GameStateMachine.getInstance().getState() == 7) {
                graphics.setColor(16777215);
                graphics.drawString("\u64cd\u4f5c\u8bf4\u660e", getScreenWidth() - stringWidth("\u64cd\u4f5c\u8bf4\u660e") >> 1, 12,
                        20);
                graphics.setColor(3355443);
                graphics.fillRect(0, 35, getScreenWidth(), 1);
                if (manualImage != null) {
                    graphics.drawImage(manualImage, (getScreenWidth() - manualImage.getWidth()) / 2, 45, 20);
                }
            } else {
                if (images != null) {
                    graphics.drawImage(images[0], (getScreenWidth() - images[0].getWidth()) / 2, 55, 20);
                }
                graphics.setColor(13421772);
                // A tip of up to 12 characters takes one line. Up to 24 characters are split after
                // 13, so 20 characters give 13 and 7. Up to 36 characters are split after 12 and
                // 25. Longer tips are not drawn.
                if (infoText.length() <= 12) {
                    graphics.drawString(infoText, getScreenWidth() - stringWidth(infoText) >> 1, 160, 20);
                } else if (infoText.length() <= 24) {
                    graphics.drawString(infoText.substring(0, 13), getScreenWidth() - stringWidth(infoText.substring(0, 13)) >> 1,
                            160, 20);
                    graphics.drawString(infoText.substring(13), getScreenWidth() - stringWidth(infoText.substring(13)) >> 1, 185, 20);
                } else if (infoText.length() <= 36) {
                    graphics.drawString(infoText.substring(0, 12), getScreenWidth() - stringWidth(infoText.substring(0, 12)) >> 1,
                            160, 20);
                    graphics.drawString(infoText.substring(12, 25),
                            getScreenWidth() - stringWidth(infoText.substring(12, 25)) >> 1, 185, 20);
                    graphics.drawString(infoText.substring(25), getScreenWidth() - stringWidth(infoText.substring(25)) >> 1, 210, 20);
                }
            }
            graphics.drawImage(images[1], 0, 292, 20);
            if (scrollX < scrollWidth) {
                scrollX += 2;
            }
            graphics.drawImage(images[2], scrollX - getScreenWidth(), 292, 20);
        }
    }

    /**
     * Opens the overlay for a message type, or with -1 closes every overlay widget, and sets
     * result back to -1 so callers can poll for the answer. At the end the text and buttons of
     * "msg" are hidden; handleMessageInput reveals them once the st1 animation has finished.
     */
    public final void showMessage(byte type, String text) {
        this.messageText = text;
        messageType = type;
        this.result = -1;
        switch (messageType) {
            case -1:
                uiForm.setWidgetActive("msg", false);
                uiForm.setWidgetActive("map", false);
                uiForm.setWidgetActive("upexp", false);
                uiForm.setWidgetActive("reblood", false);
                uiForm.setWidgetActive("msgquick", false);
                uiForm.setWidgetActive("msgevolut", false);
                uiForm.setWidgetActive("msgblood", false);
                break;
            case 0:
                this.countdown = 0;
                uiForm.setWidgetActive("msg", true);
                uiForm.getWidget("msg").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msg").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msg").getControl("st1").reset();
                uiForm.getWidget("msg").getControl("ta0").setColor(16777215);
                uiForm.getWidget("msg").getControl("st2").setColor(13421772);
                uiForm.getWidget("msg").getControl("ta0").setText(this.messageText);
                break;
            case 1:
                // The yes/no cursor always starts on yes (x 32); x 152 marks no.
                this.yesSelected = true;
                uiForm.setWidgetActive("msg", true);
                uiForm.getWidget("msg").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msg").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msg").getControl("st1").reset();
                uiForm.getWidget("msg").getControl("ta0").setColor(16777215);
                uiForm.getWidget("msg").getControl("st3").setColor(16777215);
                uiForm.getWidget("msg").getControl("st4").setColor(16777215);
                uiForm.getWidget("msg").getControl("ta0").setText(this.messageText);
                uiForm.getWidget("msg").getControl("st5").setY((short) 158);
                if (this.yesSelected) {
                    uiForm.getWidget("msg").getControl("st5").setX((short) 32);
                    break;
                }
                uiForm.getWidget("msg").getControl("st5").setX((short) 152);
                break;
            case 2:
                // Type 2 is the autosave notice: after 5 frames handleMessageInput saves and
                // replaces it with a type 0 result message.
                this.countdown = 5;
                uiForm.setWidgetActive("msg", true);
                uiForm.getWidget("msg").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msg").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msg").getControl("st1").reset();
                uiForm.getWidget("msg").getControl("ta0").setColor(16777215);
                uiForm.getWidget("msg").getControl("ta0").setText(this.messageText);
                break;
            case 3:
                // Type 3 is the level-up panel, revealed in stages as the 14-frame countdown runs.
                // Reaching levelIndex 3, 6, 10, 13 or 17 unlocks achievements 39 to 43, each once.
                this.countdown = 14;
                uiForm.setWidgetActive("upexp", true);
                uiForm.getWidget("upexp").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("upexp").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("upexp").getControl("st1").reset();
                uiForm.getWidget("upexp").getControl("st3").setText(getString(this.player.currentLevelGoal()));
                uiForm.getWidget("upexp").getControl("st3").setColor(16777011);
                uiForm.getWidget("upexp").getControl("st2").setColor(16777011);
                uiForm.getWidget("upexp").getControl("st6").setColor(13421772);
                uiForm.getWidget("upexp").getControl("st5").setFrame(0, this.player.currentLevelTime());
                for (int i = 2; i < 7; ++i) {
                    uiForm.getWidget("upexp").getControl("st" + i).setVisible(false);
                }
                if (this.player.levelIndex == 3 && !achievements[39]) {
                    unlockAchievement((byte) 39);
                } else if (this.player.levelIndex == 6 && !achievements[40]) {
                    unlockAchievement((byte) 40);
                } else if (this.player.levelIndex == 10 && !achievements[41]) {
                    unlockAchievement((byte) 41);
                } else if (this.player.levelIndex == 13 && !achievements[42]) {
                    unlockAchievement((byte) 42);
                } else if (this.player.levelIndex == 17 && !achievements[43]) {
                    unlockAchievement((byte) 43);
                }
                break;
            case 4:
                // The map replaces the world HUD until a key closes it. The marker position
                // depends on chapter and lane, and the markers shown depend on the stage band:
                // below 10 shows all of the chapter's markers, below 20 fewer, and in chapter 2
                // below 30 one.
                uiForm.setWidgetActive("world", false);
                uiForm.setWidgetActive("map", true);
                uiForm.getWidget("map").getControl("st1").setFrame(0, 204 + chapter);
                for (int i = 4; i < 12; ++i) {
                    uiForm.getWidget("map").getControl("st" + i).setVisible(false);
                }
                if (chapter == 0) {
                    if (this.player.laneIndex == 0) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 43);
                        uiForm.getWidget("map").getControl("st2").setY((short) 86);
                    } else if (this.player.laneIndex == 1) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 116);
                        uiForm.getWidget("map").getControl("st2").setY((short) 64);
                    } else if (this.player.laneIndex == 2) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 187);
                        uiForm.getWidget("map").getControl("st2").setY((short) 86);
                    }
                    if (stage < 10) {
                        uiForm.getWidget("map").getControl("st4").setVisible(true);
                        uiForm.getWidget("map").getControl("st5").setVisible(true);
                        break;
                    }
                    if (stage < 20) {
                        uiForm.getWidget("map").getControl("st5").setVisible(true);
                    }
                    break;
                }
                if (chapter == 1) {
                    if (this.player.laneIndex == 0) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 115);
                        uiForm.getWidget("map").getControl("st2").setY((short) 63);
                    } else if (this.player.laneIndex == 1) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 91);
                        uiForm.getWidget("map").getControl("st2").setY((short) 111);
                    } else if (this.player.laneIndex == 2) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 175);
                        uiForm.getWidget("map").getControl("st2").setY((short) 111);
                    }
                    if (stage < 10) {
                        uiForm.getWidget("map").getControl("st6").setVisible(true);
                        uiForm.getWidget("map").getControl("st7").setVisible(true);
                        break;
                    }
                    if (stage < 20) {
                        uiForm.getWidget("map").getControl("st7").setVisible(true);
                    }
                    break;
                }
                if (chapter == 2) {
                    if (this.player.laneIndex == 0) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 43);
                        uiForm.getWidget("map").getControl("st2").setY((short) 87);
                    } else if (this.player.laneIndex == 1) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 153);
                        uiForm.getWidget("map").getControl("st2").setY((short) 63);
                    } else if (this.player.laneIndex == 2) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 175);
                        uiForm.getWidget("map").getControl("st2").setY((short) 111);
                    } else if (this.player.laneIndex == 3) {
                        uiForm.getWidget("map").getControl("st2").setX((short) 103);
                        uiForm.getWidget("map").getControl("st2").setY((short) 111);
                    }
                    if (stage < 10) {
                        uiForm.getWidget("map").getControl("st8").setVisible(true);
                        uiForm.getWidget("map").getControl("st9").setVisible(true);
                        uiForm.getWidget("map").getControl("st10").setVisible(true);
                        uiForm.getWidget("map").getControl("st11").setVisible(true);
                        break;
                    }
                    if (stage < 20) {
                        uiForm.getWidget("map").getControl("st10").setVisible(true);
                        uiForm.getWidget("map").getControl("st11").setVisible(true);
                        break;
                    }
                    if (stage < 30) {
                        uiForm.getWidget("map").getControl("st11").setVisible(true);
                    }
                }
                break;
            case 5: {
                this.evolveIndex = 0;
                uiForm.setWidgetActive("msgevolut", true);
                uiForm.getWidget("msgevolut").getControl("st2").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msgevolut").getControl("st2").resetFrameDuration(100);
                uiForm.getWidget("msgevolut").getControl("st2").reset();
                int row = 0;
                // Finds the tables[8] row whose first column is the selected gun's type; the rest
                // of that row lists the weapons it can turn into. In chapter 0, the second option
                // of the first row uses the frame after the table's.
                while (row < tables[8].length) {
                    if (tables[8][row][0] != this.selectedGun.type) {
                        row++;
                        continue;
                    }
                    this.evolveCount = tables[8][row].length - 1;
                    this.evolveOptions = new int[this.evolveCount];
                    for (int i = 0; i < this.evolveCount; i++) {
                        this.evolveOptions[i] = tables[8][row][i + 1];
                        if (chapter == 0 && row == 0 && i == 1) {
                            uiForm.getWidget("msgevolut").getControl("st" + (i + 6))
                                    .setFrame(0, tables[1][this.evolveOptions[i]][17] + 1);
                        } else {
                            uiForm.getWidget("msgevolut").getControl("st" + (i + 6))
                                    .setFrame(0, tables[1][this.evolveOptions[i]][17]);
                        }
                    }
                    // With only one option, the second icon is cleared with frame -1.
                    if (this.evolveCount == 1) {
                        uiForm.getWidget("msgevolut").getControl("st7").setFrame(0, -1);
                    }
                    uiForm.getWidget("msgevolut").getControl("st8").setColor(16777215);
                    uiForm.getWidget("msgevolut").getControl("st3").setColor(16777215);
                    uiForm.getWidget("msgevolut").getControl("st5").setY((short) (117 + 27 * this.evolveIndex));
                    uiForm.getWidget("msgevolut").getControl("st4")
                            .setFrame(0, tables[1][this.evolveOptions[this.evolveIndex]][16]);
                    uiForm.getWidget("msgevolut").getControl("st3")
                            .setText(getString(tables[1][this.evolveOptions[this.evolveIndex]][18]));
                    break;
                }
                // The options stay hidden until handleMessageInput shows them on the next frame.
                uiForm.getWidget("msgevolut").getControl("st1").setVisible(false);
                for (int i = 3; i < 9; i++) {
                    uiForm.getWidget("msgevolut").getControl("st" + i).setVisible(false);
                }
                uiForm.getWidget("gunup").getControl("st12").setText("");
                break;
            }
            case 6:
                uiForm.setWidgetActive("reblood", true);
                uiForm.getWidget("reblood").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("reblood").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("reblood").getControl("st1").reset();
                uiForm.getWidget("reblood").getControl("st2").setColor(16777215);
                uiForm.getWidget("reblood").getControl("st3").setColor(16777215);
                uiForm.getWidget("reblood").getControl("st5").setColor(16777215);
                uiForm.getWidget("reblood").getControl("st6").setColor(16777215);
                uiForm.getWidget("reblood").getControl("st5").setText(this.messageText);
                ((ProgressBar) uiForm.getWidget("reblood").getControl("gu0")).setDirection((byte) 2);
                ((ProgressBar) uiForm.getWidget("reblood").getControl("gu0")).setMax(this.player.getMaxHealth());
                ((ProgressBar) uiForm.getWidget("reblood").getControl("gu0")).setValue((long) this.player.statValue((byte) 0));
                break;
            case 7:
                this.sendCount = 1;
                uiForm.setWidgetActive("msgblood", true);
                uiForm.getWidget("msgblood").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msgblood").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msgblood").getControl("st1").reset();
                uiForm.getWidget("msgblood").getControl("st2").setColor(16777215);
                uiForm.getWidget("msgblood").getControl("st3").setColor(16777215);
                uiForm.getWidget("msgblood").getControl("st8").setColor(16777215);
                // The blood-purchase panel starts at one unit; the top gauge previews health plus
                // sendCount against the current health in the lower gauge.
                uiForm.getWidget("msgblood").getControl("st2").setText(formatText(323, this.sendCount));
                uiForm.getWidget("msgblood").getControl("st3")
                        .setText((int) this.player.statValue((byte) 0) + " / " + this.player.getMaxHealth());
                uiForm.getWidget("msgblood").getControl("st8").setText(formatText(336, this.sendCount * this.player.moveLimit));
                ((ProgressBar) uiForm.getWidget("msgblood").getControl("gu0")).setMax(this.player.getMaxHealth());
                ((ProgressBar) uiForm.getWidget("msgblood").getControl("gu0"))
                        .setValue((long) this.player.statValue((byte) 0) + this.sendCount);
                ((ProgressBar) uiForm.getWidget("msgblood").getControl("gu1")).setMax(this.player.getMaxHealth());
                ((ProgressBar) uiForm.getWidget("msgblood").getControl("gu1")).setValue((long) this.player.statValue((byte) 0));
                uiForm.getWidget("ready").getControl("st12").setVisible(true);
                uiForm.getWidget("ready").getControl("st14").setGlyphs(28, "" + this.player.score, 7, 10);
                uiForm.getWidget("msgblood").getControl("st4").setVisible(false);
                uiForm.getWidget("msgblood").getControl("st5").setVisible(false);
                break;
            case 8:
                uiForm.setWidgetActive("msg", true);
                uiForm.getWidget("msg").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msg").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msg").getControl("st1").reset();
                uiForm.getWidget("msg").getControl("ta0").setColor(16777215);
                uiForm.getWidget("msg").getControl("ta0").setText(this.messageText);
                break;
            case 9:
                this.countdown = 1;
                uiForm.setWidgetActive("msg", true);
                uiForm.getWidget("msg").getControl("st1").setMode(Sprite.MODE_BOUNCE);
                uiForm.getWidget("msg").getControl("st1").resetFrameDuration(100);
                uiForm.getWidget("msg").getControl("st1").reset();
                uiForm.getWidget("msg").getControl("ta0").setColor(16777215);
                uiForm.getWidget("msg").getControl("st2").setColor(13421772);
                uiForm.getWidget("msg").getControl("ta0").setText(this.messageText);
                break;
            default:
                break;
        }
        uiForm.getWidget("msg").getControl("ta0").setVisible(false);
        uiForm.getWidget("msg").getControl("st2").setVisible(false);
        uiForm.getWidget("msg").getControl("st3").setVisible(false);
        uiForm.getWidget("msg").getControl("st4").setVisible(false);
        uiForm.getWidget("msg").getControl("st5").setVisible(false);
    }

    /**
     * Runs once per frame while a message is open. Types 0 to 2 wait until the st1 open animation
     * has finished. Types that close set result: 0 on the confirm key and 1 on the cancel or back
     * key.
     */
    public final void handleMessageInput() {
        if (messageType <= 2 && !uiForm.getWidget("msg").getControl("st1").isFinished()) {
            return;
        }
        switch (messageType) {
            case -1:
                return;
            case 0:
                uiForm.getWidget("msg").getControl("ta0").setVisible(true);
                if (this.countdown <= 0) {
                    uiForm.getWidget("msg").getControl("st2").setVisible(true);
                    if (this.isKeyPressed(458784)) {
                        this.showMessage((byte) -1, null);
                        this.result = 0;
                    }
                    break;
                }
                --this.countdown;
                return;
            case 1:
                uiForm.getWidget("msg").getControl("ta0").setVisible(true);
                uiForm.getWidget("msg").getControl("st3").setVisible(true);
                uiForm.getWidget("msg").getControl("st4").setVisible(true);
                uiForm.getWidget("msg").getControl("st5").setVisible(true);
                // Mask 49232 toggles between yes and no. Mask 196640 confirms only while yes is
                // selected; mask 458784 closes with result 1 whatever is selected.
                if (this.isKeyPressed(49232)) {
                    if (this.yesSelected) {
                        this.yesSelected = false;
                        uiForm.getWidget("msg").getControl("st5").setX((short) 152);
                        return;
                    }
                    this.yesSelected = true;
                    uiForm.getWidget("msg").getControl("st5").setX((short) 32);
                    return;
                }
                if (this.isKeyPressed(196640) && this.yesSelected) {
                    this.showMessage((byte) -1, null);
                    this.result = 0;
                    uiForm.getWidget("sure").setVisible(false);
                    return;
                }
                if (this.isKeyPressed(458784)) {
                    this.showMessage((byte) -1, null);
                    this.result = 1;
                    uiForm.getWidget("sure").setVisible(false);
                    return;
                }
                break;
            case 2:
                uiForm.getWidget("msg").getControl("ta0").setVisible(true);
                if (this.countdown <= 0) {
                    // The save runs after the countdown and its outcome replaces this message with
                    // one of two fixed texts.
                    this.showMessage((byte) 0, this.saveProgress() ? "\u5b58\u6863\u6210\u529f!" : "\u5b58\u6863\u5931\u8d25!");
                    return;
                }
                --this.countdown;
                return;
            case 3:
                if (this.countdown <= 0) {
                    uiForm.getWidget("upexp").getControl("st6").setVisible(true);
                    if (this.isKeyPressed(458784)) {
                        this.showMessage((byte) -1, null);
                        this.result = 0;
                    }
                    break;
                }
                // The countdown stages the level-up animation. At 11 the icons appear centred, at
                // 6 they move part of the way, at 5 they reach x 172 and 178, at 1 the texts
                // appear, and at 0 the prompt shows and input is accepted.
                if (this.countdown == 11) {
                    uiForm.getWidget("upexp").getControl("st4").setX((short) ((getScreenWidth() - 35) / 2));
                    uiForm.getWidget("upexp").getControl("st5").setX((short) ((getScreenWidth() - 24) / 2));
                    uiForm.getWidget("upexp").getControl("st4").setVisible(true);
                    uiForm.getWidget("upexp").getControl("st5").setVisible(true);
                } else if (this.countdown == 6) {
                    uiForm.getWidget("upexp").getControl("st4").setX((short) (uiForm.getWidget("upexp").getControl("st4").getY()
                            + (172 - (getScreenWidth() - 35) / 2) / 2));
                    uiForm.getWidget("upexp").getControl("st5").setX((short) (uiForm.getWidget("upexp").getControl("st5").getY()
                            + (178 - (getScreenWidth() - 24) / 2) / 2));
                } else if (this.countdown == 5) {
                    uiForm.getWidget("upexp").getControl("st4").setX((short) 172);
                    uiForm.getWidget("upexp").getControl("st5").setX((short) 178);
                } else if (this.countdown == 1) {
                    uiForm.getWidget("upexp").getControl("st2").setVisible(true);
                    uiForm.getWidget("upexp").getControl("st3").setVisible(true);
                }
                --this.countdown;
                return;
            case 4:
                if (this.isKeyPressed(1)) {
                    this.showMessage((byte) -1, null);
                    uiForm.setWidgetActive("world", true);
                    this.result = 0;
                    return;
                }
                break;
            case 5:
                uiForm.getWidget("msgevolut").getControl("st1").setVisible(true);
                for (int i = 3; i < 9; ++i) {
                    uiForm.getWidget("msgevolut").getControl("st" + i).setVisible(true);
                }
                // Up and down keys (masks 4100 and 8448) wrap through the options and refresh
                // icon, cursor and description. In chapter 0, weapon option 1 shows text 335 and
                // cannot be confirmed.
                if (this.isKeyPressed(4100)) {
                    if (this.evolveIndex == 0) {
                        this.evolveIndex = this.evolveCount - 1;
                    } else {
                        --this.evolveIndex;
                    }
                    uiForm.getWidget("msgevolut").getControl("st5").setY((short) (117 + 27 * this.evolveIndex));
                    uiForm.getWidget("msgevolut").getControl("st4")
                            .setFrame(0, tables[1][this.evolveOptions[this.evolveIndex]][16]);
                    if (chapter == 0 && this.evolveOptions[this.evolveIndex] == 1) {
                        uiForm.getWidget("msgevolut").getControl("st3").setText(getString(335));
                        return;
                    }
                    uiForm.getWidget("msgevolut").getControl("st3")
                            .setText(getString(tables[1][this.evolveOptions[this.evolveIndex]][18]));
                    return;
                }
                if (this.isKeyPressed(8448)) {
                    if (this.evolveIndex == this.evolveCount - 1) {
                        this.evolveIndex = 0;
                    } else {
                        ++this.evolveIndex;
                    }
                    uiForm.getWidget("msgevolut").getControl("st5").setY((short) (117 + 27 * this.evolveIndex));
                    uiForm.getWidget("msgevolut").getControl("st4")
                            .setFrame(0, tables[1][this.evolveOptions[this.evolveIndex]][16]);
                    if (chapter == 0 && this.evolveOptions[this.evolveIndex] == 1) {
                        uiForm.getWidget("msgevolut").getControl("st3").setText(getString(335));
                        return;
                    }
                    uiForm.getWidget("msgevolut").getControl("st3")
                            .setText(getString(tables[1][this.evolveOptions[this.evolveIndex]][18]));
                    return;
                }
                if (this.isKeyPressed(196640)) {
                    if (chapter == 0 && this.evolveOptions[this.evolveIndex] == 1) {
                        return;
                    }
                    this.showMessage((byte) -1, null);
                    this.result = 0;
                    return;
                }
                if (this.isKeyPressed(262144)) {
                    this.showMessage((byte) -1, null);
                    this.result = 1;
                }
                break;
            case 6:
                if (this.countdown <= 0) {
                    if (this.isKeyPressed(458784)) {
                        this.showMessage((byte) -1, null);
                        this.result = 0;
                    }
                    break;
                }
                --this.countdown;
                return;
            case 7:
                if (this.isKeyPressed(196640)) {
                    this.showMessage((byte) -1, null);
                    this.result = 0;
                    uiForm.getWidget("ready").getControl("st12").setVisible(false);
                    return;
                }
                if (this.isKeyPressed(262144)) {
                    this.showMessage((byte) -1, null);
                    this.result = 1;
                    uiForm.getWidget("ready").getControl("st12").setVisible(false);
                    return;
                }
                break;
            case 8:
                // Type 8 has no input handling, so it stays until showMessage is called with
                // another type.
                uiForm.getWidget("msg").getControl("st0").setVisible(true);
                return;
            case 9:
                uiForm.getWidget("msg").getControl("ta0").setVisible(true);
                if (this.countdown <= 0) {
                    if (this.isKeyPressed(114800)) {
                        this.showMessage((byte) -1, null);
                        this.result = 0;
                    }
                    break;
                }
                --this.countdown;
                return;
            default:
                break;
        }
    }

    /**
     * Paints the whole UI form for the types listed here; other types, including 6, 7 and 9, are
     * not painted by this method.
     */
    public static void drawMessageOverlay(Graphics graphics) {
        switch (messageType) {
            case -1:
                return;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                uiForm.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Capped at 999 and written to fps_sp record 1 on each call.
     */
    public static void advanceTurn() {
        if (turnCount < 999) {
            ++turnCount;
        }
        saveTurnCount();
    }

    public static void recordStreak(int streak) {
        if (streak > counters[5]) {
            counters[5] = streak;
            if (counters[5] >= 50 && !achievements[18]) {
                unlockAchievement((byte) 18);
            }
        }
    }

    /**
     * The cap is checked before the add, so the total can pass 99999 by the last amount: 99990
     * plus 50 gives 100040, and later calls add nothing.
     */
    public static void addGold(int amount) {
        if (counters[3] < 99999) {
            counters[3] += amount;
        }
    }

    /**
     * Counters 6 and above unlock achievement counter - 6 when they reach 100. Counter 0 unlocks
     * 22, 23 and 24 at exactly 10, 500 and 1000, and counter 1 unlocks 19, 20 and 21 at 10, 100
     * and 500. The exact-equality tests fire once, on the call that reaches each value.
     */
    public static void addCounter(byte counter) {
        if (counters[counter] < 99999) {
            ++counters[counter];
        }
        if (counter >= 6 && counters[counter] >= 100 && !achievements[counter - 6]) {
            unlockAchievement((byte) (counter - 6));
        }
        if (counter == 0 && counters[counter] == 10 && !achievements[22]) {
            unlockAchievement((byte) 22);
        } else if (counter == 0 && counters[counter] == 500 && !achievements[23]) {
            unlockAchievement((byte) 23);
        } else if (counter == 0 && counters[counter] == 1000 && !achievements[24]) {
            unlockAchievement((byte) 24);
        }
        if (counter == 1 && counters[counter] == 10 && !achievements[19]) {
            unlockAchievement((byte) 19);
        } else if (counter == 1 && counters[counter] == 100 && !achievements[20]) {
            unlockAchievement((byte) 20);
        } else if (counter == 1 && counters[counter] == 500 && !achievements[21]) {
            unlockAchievement((byte) 21);
        }
    }

    public static void unlockAchievement(byte id) {
        if (!achievements[id]) {
            achievements[id] = true;
            // Each entry is {id, 30}: the popup runs for 31 calls of showAchievementPopup,
            // counting 30 down to 0.
            int[] entry = {id, 30};
            achievementQueue.addElement(entry);
        }
    }

    /**
     * Plays the first queued popup, one step per call. It slides up through y 299, 252, 243 and
     * 239, where its text is set, holds there, slides back down at ticks 3 to 1, and at tick 0 is
     * hidden and removed so the next entry can start.
     */
    public static void showAchievementPopup() {
        if (achievementQueue.size() != 0) {
            int[] entry;
            if ((entry = (int[]) achievementQueue.firstElement())[1] == 30) {
                uiForm.getWidget("success").getControl("st1").setColor(16776960);
                uiForm.getWidget("success").getControl("st1").setText("");
                uiForm.getWidget("success").getControl("st0").setY((short) 299);
                uiForm.setWidgetActive("success", true);
            } else if (entry[1] == 29) {
                uiForm.getWidget("success").getControl("st0").setY((short) 252);
            } else if (entry[1] == 28) {
                uiForm.getWidget("success").getControl("st0").setY((short) 243);
            } else if (entry[1] == 27) {
                uiForm.getWidget("success").getControl("st0").setY((short) 239);
                uiForm.getWidget("success").getControl("st1").setText(getString(tables[12][entry[0]][0]));
            } else if (entry[1] == 3) {
                uiForm.getWidget("success").getControl("st1").setText("");
                uiForm.getWidget("success").getControl("st0").setY((short) 243);
            } else if (entry[1] == 2) {
                uiForm.getWidget("success").getControl("st0").setY((short) 252);
            } else if (entry[1] == 1) {
                uiForm.getWidget("success").getControl("st0").setY((short) 299);
            } else if (entry[1] == 0) {
                uiForm.setWidgetActive("success", false);
                achievementQueue.removeElementAt(0);
            }
            entry[1]--;
        }
    }

    /**
     * Starts a slot from scratch. The tutorials are reset and every record is written in store
     * order: fps_sp 1 and 2, then fps_rms 1 to 5. Records added to a new store are numbered 1
     * upward, so this order is what puts each record at the id its loader reads.
     */
    public final void newGame() {
        for (int i = 0; i < tutorials.length; ++i) {
            tutorials[i][0] = 0;
        }
        this.tutorialShowing = false;
        this.tutorialIndex = -1;
        saveMeta();
        saveAchievements();
        saveSlotHeader();
        saveBarricades();
        saveProfile();
        saveStageInfo();
        saveMaxStats();
        slotUsed[saveSlot] = true;
        saveSettings();
    }

    /**
     * Starts this slot from the backup slot's character. The header and barricades are fresh.
     * Records 3, 4 and 5 are copied from backupSlot; position is reset and the three stats are set
     * to 1000. The current achievements are saved as they are. this.player must exist, because
     * loadSlotCopy writes its fields.
     */
    public final void continueGame() {
        saveMeta();
        saveAchievements();
        saveSlotHeader();
        saveBarricades();
        copySlotInventory();
        loadSlotCopy();
        copyMaxStats();
        saveAchieveStates();
        slotUsed[saveSlot] = true;
        saveSettings();
    }

    /**
     * &= does not short-circuit, so every record is written even after one fails, and the result
     * is false if any failed. The slot is marked used and the settings saved whatever the outcome.
     */
    public final boolean saveProgress() {
        boolean saved = saveTurnCount();
        saved &= saveAchieveStates();
        saved &= saveSlotData();
        saved &= saveBarricadeStates();
        saved &= saveBattle();
        saved &= saveInventory();
        saved &= saveStageState();
        slotUsed[saveSlot] = true;
        saveSettings();
        return saved;
    }

    /**
     * Writes a zeroed record 1 (chapter, stage, progress, gold, story index, then tutorial states)
     * in the layout loadSlotData reads. If the store does not exist it is created and the record
     * added, which gives it id 1.
     */
    private static boolean saveSlotHeader() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(0);
            slotStats[saveSlot][0] = 0L;
            out.writeInt(0);
            slotStats[saveSlot][1] = 0L;
            out.writeInt(0);
            slotStats[saveSlot][4] = 0L;
            out.writeLong(0L);
            slotStats[saveSlot][3] = 0L;
            out.writeShort(0);
            for (int i = 0; i < tutorials.length; ++i) {
                out.writeInt(tutorials[i][0]);
            }
            out.close();
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_rms" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Record 1 layout: int chapter, int stage, int progress, long gold, short storyIndex, then one
     * int per tutorial state. The slot summary in slotStats is updated to match.
     */
    private boolean saveSlotData() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(chapter);
            slotStats[saveSlot][0] = chapter;
            // A pending step-back writes stage - 1 once and clears the flag, so the next save
            // writes the real stage again.
            if (this.backOneStage) {
                out.writeInt(stage - 1);
                slotStats[saveSlot][1] = stage - 1;
                this.backOneStage = false;
            } else {
                out.writeInt(stage);
                slotStats[saveSlot][1] = stage;
            }
            out.writeInt(progress);
            slotStats[saveSlot][4] = progress;
            out.writeLong(gold);
            slotStats[saveSlot][3] = gold / 10L;
            out.writeShort(storyIndex);
            for (int i = 0; i < tutorials.length; ++i) {
                out.writeInt(tutorials[i][0]);
            }
            out.close();
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_rms" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads record 1 back into the static chapter, stage, progress, gold, story index and tutorial
     * states, and refreshes the slot summary. The fields read before a failure keep their new
     * values.
     */
    private static boolean loadSlotData() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in;
            chapter = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readInt();
            slotStats[saveSlot][0] = chapter;
            stage = in.readInt();
            slotStats[saveSlot][1] = stage;
            progress = in.readInt();
            slotStats[saveSlot][4] = progress;
            gold = in.readLong();
            slotStats[saveSlot][3] = gold / 10L;
            storyIndex = in.readShort();
            for (int i = 0; i < tutorials.length; ++i) {
                tutorials[i][0] = in.readInt();
            }
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Record 2 gets one byte per barricade, all set to 100; it is added if the store holds fewer
     * than two records, otherwise replaced.
     */
    private static boolean saveBarricades() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < barricades.length; ++i) {
                out.writeByte(100);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes each barricade's current level as a byte into record 2, which must already exist.
     */
    private static boolean saveBarricadeStates() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < barricades.length; ++i) {
                out.writeByte(barricades[i].progress);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(2, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores each barricade's level from record 2 and applies it at once. The record must have
     * at least as many bytes as there are barricades in this level.
     */
    private static boolean loadBarricadeStates() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
            for (int i = 0; i < barricades.length; ++i) {
                barricades[i].progress = in.readByte();
                barricades[i].applyState();
            }
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fresh record 4 in the layout loadBattle reads: the chapter's spawn values as floats,
     * progress 0, weapon index 0, and 1000 for each of the three stats. loadBattle reads exactly
     * six floats, so the chapter's row of tables[11] needs six entries.
     */
    private static boolean saveStageInfo() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < tables[11][chapter].length; ++i) {
                out.writeFloat(tables[11][chapter][i]);
            }
            out.writeLong(0L);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(1000);
            out.writeInt(1000);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 4) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(4, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the camera position and forward vector, or the chapter defaults under the default
     * layout, then progress, the equipped weapon's list index and three player stats.
     */
    private boolean saveBattle() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (useDefaultLayout) {
                for (int i = 0; i < tables[11][chapter].length; ++i) {
                    out.writeFloat(tables[11][chapter][i]);
                }
            } else {
                out.writeFloat(this.player.cameraRig.position.xComp);
                out.writeFloat(this.player.cameraRig.position.yComp);
                out.writeFloat(this.player.cameraRig.position.zComp);
                out.writeFloat(this.player.cameraRig.forward.xComp);
                out.writeFloat(this.player.cameraRig.forward.yComp);
                out.writeFloat(this.player.cameraRig.forward.zComp);
            }
            out.writeLong(this.player.progress);
            out.writeInt(this.player.currentWeapon.listIndex);
            out.writeInt(this.player.energy);
            out.writeInt(this.player.moveLimit);
            out.writeInt(this.player.baseSpeed);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(4, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The six floats are always read so the stream stays aligned, even when the default layout
     * then replaces them. levelIndex becomes the last tables[6] row whose threshold * 100 is at
     * most the progress: with thresholds 0, 5 and 12, progress 700 gives level 1.
     */
    private boolean loadBattle() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
            short[] config = tables[5][gameMode];
            float[] params = new float[6];
            for (int i = 0; i < 6; ++i) {
                params[i] = in.readFloat();
            }
            if (useDefaultLayout) {
                for (int i = 0; i < 6; ++i) {
                    params[i] = tables[11][chapter][i];
                }
            }
            this.player.applyConfig(params, config);
            this.player.progress = in.readLong();
            for (int i = 0; i < tables[6].length; ++i) {
                if (this.player.progress >= tables[6][i][1] * 100) {
                    this.player.levelIndex = i;
                }
            }
            this.player.equipWeapon(in.readInt());
            this.player.energy = in.readInt();
            this.player.moveLimit = in.readInt();
            this.player.baseSpeed = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps only progress and weapon index from the backup slot's record 4. The new record places
     * the player at (30, 15, 0) facing -X with all three stats at 1000 (also set on the live
     * player).
     */
    private boolean loadSlotCopy() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
            float[] params = new float[6];
            for (int i = 0; i < 6; ++i) {
                params[i] = in.readFloat();
            }
            long savedProgress = in.readLong();
            int weaponIndex = in.readInt();
            this.player.energy = 1000;
            this.player.moveLimit = 1000;
            this.player.baseSpeed = 1000;
            in.close();
            store.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeFloat(30.0F);
            out.writeFloat(15.0F);
            out.writeFloat(0.0F);
            out.writeFloat(Vector3.UNIT_X.scale(-1.0F).xComp);
            out.writeFloat(Vector3.UNIT_X.scale(-1.0F).yComp);
            out.writeFloat(Vector3.UNIT_X.scale(-1.0F).zComp);
            out.writeLong(savedProgress);
            out.writeInt(weaponIndex);
            out.writeInt(this.player.energy);
            out.writeInt(this.player.moveLimit);
            out.writeInt(this.player.baseSpeed);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore target;
            if ((target = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 4) {
                target.addRecord(data, 0, data.length);
            } else {
                target.setRecord(4, data, 0, data.length);
            }
            target.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starting inventory in the layout loadInventory reads: two units. Weapon 4 sits in slot 0
     * with levels from tables[2][4], clip 70, reserve 280 and the temporary flag set; weapon 0
     * sits in slot 1 with table ammo. Then grenade levels 0 and its table reserve, and core hp and
     * timer 0.
     */
    private static boolean saveProfile() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(2);
            out.writeInt(4);
            out.writeByte(0);
            out.writeInt(tables[2][4][0]);
            out.writeInt(tables[2][4][31]);
            out.writeInt(tables[2][4][47]);
            out.writeInt(70);
            out.writeInt(280);
            out.writeBoolean(true);
            out.writeInt(0);
            out.writeByte(1);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(tables[1][0][3]);
            out.writeInt(tables[1][0][4]);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(tables[1][16][4]);
            out.writeInt(0);
            out.writeInt(0);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Record 3: a byte unit count, then per unit type, slot, three upgrade levels, clip, reserve
     * and the temporary flag (26 bytes), then grenade levels and reserve and the two core values.
     * The count is a signed byte, so it only reads back correctly up to 127 units.
     */
    public static boolean saveInventory() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(Creature.units.size());
            for (int i = 0; i < Creature.units.size(); ++i) {
                Creature unit = (Creature) Creature.units.elementAt(i);
                out.writeInt(unit.type);
                out.writeByte(unit.slot);
                out.writeInt(unit.attackLevel);
                out.writeInt(unit.capacityLevel);
                out.writeInt(unit.reloadLevel);
                out.writeInt(unit.clipAmmo);
                out.writeInt(unit.reserveAmmo);
                out.writeBoolean(unit.temporary);
            }
            out.writeInt(Creature.grenade.attackLevel);
            out.writeInt(Creature.grenade.capacityLevel);
            out.writeInt(Creature.grenade.reserveAmmo);
            out.writeInt(Creature.coreHp);
            out.writeInt(Creature.coreTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(3, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean loadInventory() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in;
            byte count = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)))).readByte();
            for (int i = 0; i < count; ++i) {
                Creature unit;
                (unit = new Creature(in.readInt())).slot = in.readByte();
                if (unit.slot == 0) {
                    Creature.slots[0] = unit;
                } else if (unit.slot == 1) {
                    Creature.slots[1] = unit;
                }
                unit.setLevels(in.readInt(), in.readInt(), in.readInt());
                unit.clipAmmo = in.readInt();
                unit.reserveAmmo = in.readInt();
                unit.temporary = in.readBoolean();
            }
            new Creature(16);
            Creature.grenade.setLevels(in.readInt(), in.readInt(), 0);
            Creature.grenade.reserveAmmo = in.readInt();
            new Creature(17);
            Creature.coreHp = in.readInt();
            Creature.coreTimer = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies record 3 from the backup slot field by field, in the same layout, and marks every
     * copied weapon type as unlocked in this slot. The core hp and timer are also loaded into the
     * live statics on the way.
     */
    private static boolean copySlotInventory() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in;
            byte count;
            int[][] units = new int[count = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)))).readByte()][8];
            for (int i = 0; i < count; ++i) {
                units[i][0] = in.readInt();
                units[i][1] = in.readByte();
                units[i][2] = in.readInt();
                units[i][3] = in.readInt();
                units[i][4] = in.readInt();
                units[i][5] = in.readInt();
                units[i][6] = in.readInt();
                if (in.readBoolean()) {
                    units[i][7] = 1;
                } else {
                    units[i][7] = 0;
                }
            }
            int coreWeapon = in.readInt();
            int coreArmor = in.readInt();
            int coreReserve = in.readInt();
            Creature.coreHp = in.readInt();
            Creature.coreTimer = in.readInt();
            in.close();
            store.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            System.out.println("writeByte  num:::::" + count);
            for (int i = 0; i < count; ++i) {
                out.writeInt(units[i][0]);
                out.writeByte(units[i][1]);
                out.writeInt(units[i][2]);
                out.writeInt(units[i][3]);
                out.writeInt(units[i][4]);
                out.writeInt(units[i][5]);
                out.writeInt(units[i][6]);
                if (!unlocked[units[i][0]]) {
                    unlocked[units[i][0]] = true;
                }
                if (units[i][7] == 1) {
                    out.writeBoolean(true);
                } else {
                    out.writeBoolean(false);
                }
            }
            out.writeInt(coreWeapon);
            out.writeInt(coreArmor);
            out.writeInt(coreReserve);
            out.writeInt(Creature.coreHp);
            out.writeInt(Creature.coreTimer);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore target;
            if ((target = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 3) {
                target.addRecord(data, 0, data.length);
            } else {
                target.setRecord(3, data, 0, data.length);
            }
            target.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the turn count to 0 and writes it as fps_sp record 1, creating the store when it does
     * not exist.
     */
    private static boolean saveMeta() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            turnCount = 0;
            out.writeInt(turnCount);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears achievements, counters and extra flags and resets unlocks to weapons 0, 4, 16 and 17,
     * both in memory and in record 2. The layout is 44 and 18 booleans, a long and 24 ints, 166
     * bytes, in the same order saveAchieveStates and loadMeta use.
     */
    private static boolean saveAchievements() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < achievements.length; ++i) {
                achievements[i] = false;
                out.writeBoolean(achievements[i]);
            }
            for (int i = 0; i < unlocked.length; ++i) {
                if (i != 0 && i != 4 && i != 16 && i != 17) {
                    unlocked[i] = false;
                } else {
                    unlocked[i] = true;
                }
                out.writeBoolean(unlocked[i]);
            }
            extraFlags = 0L;
            out.writeLong(extraFlags);
            for (int i = 0; i < counters.length; ++i) {
                counters[i] = 0;
                out.writeInt(counters[i]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same record as saveMeta, but writes the current count without resetting it.
     */
    private static boolean saveTurnCount() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(turnCount);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean saveAchieveStates() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < achievements.length; ++i) {
                out.writeBoolean(achievements[i]);
            }
            for (int i = 0; i < unlocked.length; ++i) {
                out.writeBoolean(unlocked[i]);
            }
            out.writeLong(extraFlags);
            for (int i = 0; i < counters.length; ++i) {
                out.writeInt(counters[i]);
            }
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sp" + saveSlot, false)).setRecord(2, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sp" + saveSlot, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads turn count, achievements, unlocks, extra flags and counters for the current slot. A
     * missing store is created with fresh records and false is returned. Other read errors are
     * only printed, and the method returns true with whatever was read.
     */
    public static boolean loadMeta() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_sp" + saveSlot, false);
            DataInputStream in;
            turnCount = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readInt();
            in.close();
            DataInputStream stats = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
            for (int i = 0; i < achievements.length; ++i) {
                achievements[i] = stats.readBoolean();
            }
            for (int i = 0; i < unlocked.length; ++i) {
                unlocked[i] = stats.readBoolean();
            }
            extraFlags = stats.readLong();
            for (int i = 0; i < counters.length; ++i) {
                counters[i] = stats.readInt();
            }
            stats.close();
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            saveMeta();
            saveAchievements();
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fresh record 5 (score, extra health, health) in the layout loadStageState reads. Health
     * starts at 30, or at the mode table's first column when extendedMenu is set.
     */
    private static boolean saveMaxStats() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(tables[5][0][8]);
            slotStats[saveSlot][2] = tables[5][0][8];
            out.writeInt(0);
            if (!extendedMenu) {
                out.writeInt(30);
            } else {
                out.writeInt(tables[5][0][0]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(5, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites record 5, which must exist, and keeps the score as the slot's money figure in
     * slotStats.
     */
    public final boolean saveStageState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(this.player.score);
            slotStats[saveSlot][2] = this.player.score;
            out.writeInt(this.player.extraHealth);
            out.writeInt((int) this.player.statValue((byte) 0));
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).setRecord(5, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadStageState() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
            this.player.score = in.readInt();
            slotStats[saveSlot][2] = this.player.score;
            this.player.extraHealth = in.readInt();
            this.player.stats[0] = in.readInt();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyMaxStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_rms" + backupSlot, false);
            DataInputStream in;
            int money = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)))).readInt();
            slotStats[saveSlot][2] = money;
            int hp = in.readInt();
            int health = in.readInt();
            in.close();
            store.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(money);
            out.writeInt(hp);
            out.writeInt(health);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore target;
            if ((target = RecordStore.openRecordStore("fps_rms" + saveSlot, false)).getNumRecords() < 5) {
                target.addRecord(data, 0, data.length);
            } else {
                target.setRecord(5, data, 0, data.length);
            }
            target.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns every option and slot to its default, wipes the slot summaries and persists the
     * result. The music volume follows the current musicState: 2 when playing, 0 when muted.
     */
    private static boolean resetSettings() {
        hasSavedGame = false;
        effectsOn = true;
        if (musicState == 0) {
            musicVolume = 2;
        } else if (musicState == 1) {
            musicVolume = 0;
        }
        vibrateOn = true;
        bloodColor = 1;
        gameSpeed = 1.0F;
        for (int i = 0; i < slotUsed.length; ++i) {
            slotUsed[i] = false;
        }
        for (int i = 0; i < slotStats.length; ++i) {
            for (int j = 0; j < slotStats[i].length; ++j) {
                slotStats[i][j] = 0L;
            }
        }
        firstRun = true;
        return saveSettings();
    }

    /**
     * hasSavedGame is recomputed from the slot flags before it is written, so the stored flag
     * always agrees with them. The 134-byte layout here matches loadSettings field by field.
     */
    public static boolean saveSettings() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            hasSavedGame = false;
            for (int i = 0; i < slotUsed.length; ++i) {
                if (slotUsed[i]) {
                    hasSavedGame = true;
                }
                out.writeBoolean(slotUsed[i]);
            }
            out.writeBoolean(hasSavedGame);
            for (int i = 0; i < slotStats.length; ++i) {
                for (int j = 0; j < slotStats[i].length; ++j) {
                    out.writeLong(slotStats[i][j]);
                }
            }
            out.writeBoolean(effectsOn);
            out.writeByte(bloodColor);
            out.writeByte(musicState);
            out.writeByte(musicVolume);
            out.writeFloat(gameSpeed);
            out.writeBoolean(vibrateOn);
            out.writeBoolean(firstRun);
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_con", false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_con", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A stored volume of 0 becomes 2 when music is on, and any volume becomes 0 when muted. A
     * missing store resets and saves the defaults and returns false; other read errors leave the
     * fields read so far and return true.
     */
    public static boolean loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_con", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < slotUsed.length; ++i) {
                slotUsed[i] = in.readBoolean();
            }
            hasSavedGame = in.readBoolean();
            for (int i = 0; i < slotStats.length; ++i) {
                for (int j = 0; j < slotStats[i].length; ++j) {
                    slotStats[i][j] = in.readLong();
                }
            }
            effectsOn = in.readBoolean();
            bloodColor = in.readByte();
            // the stored music state is skipped; the current one is kept
            in.readByte();
            musicVolume = in.readByte();
            if (musicState == 0) {
                if (musicVolume == 0) {
                    musicVolume = 2;
                }
            } else {
                musicVolume = 0;
            }
            gameSpeed = in.readFloat();
            vibrateOn = in.readBoolean();
            firstRun = in.readBoolean();
            in.close();
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Summary of a slot for the load menu: an area label by chapter, the global stage number
     * (stage + 1 + chapter * 30, so chapter 1 stage 4 gives 35), the loop number when progress is
     * above 0, and the stored score.
     */
    public static String describeSlot(int slot) {
        String area = "";
        if (!slotUsed[slot]) {
            return "\\   \u65e0\u8bb0\u5f55";
        }
        if (slotStats[slot][0] == 0L) {
            area = "  \u8352\u91ce\u65e7\u5c4b";
        } else if (slotStats[slot][0] == 1L) {
            area = "  \u5e9f\u5f03\u5de5\u5382";
        } else if (slotStats[slot][0] == 2L) {
            area = "  \u79d8\u5bc6\u603b\u90e8";
        }
        String text = area + "  \u7b2c" + (slotStats[slot][1] + 1L + slotStats[slot][0] * 30L) + "\u6279";
        if (slotStats[slot][4] > 0L) {
            text = text + "  \u7b2c" + (slotStats[slot][4] + 1L) + "\u5faa\u73af";
        }
        return text + "\\  \u91d1\u94b1\uff1a" + slotStats[slot][2];
    }

    /**
     * Health, ammo (weapon type 0 shows "*" in place of a reserve), global stage number and
     * enemies left. Enemies left is totalSpawn minus both kill counters, so every defeat has to be
     * counted in exactly one of them.
     */
    public final void updateInfoPanel() {
        infoForm.getControl("st3").setGlyphs(43, (int) this.player.statValue((byte) 0) + "/" + this.player.getMaxHealth(), 8, 12);
        infoForm.getControl("st4").setFrame(0, this.player.currentWeapon.hudIcon);
        if (this.player.currentWeapon.type == 0) {
            infoForm.getControl("st5").setGlyphs(43, this.player.currentWeapon.clipAmmo + "/*", 8, 11);
        } else {
            infoForm.getControl("st5").setGlyphs(43, this.player.currentWeapon.clipAmmo + "/" + this.player.currentWeapon.reserveAmmo, 8, 11);
        }
        infoForm.getControl("st7").setGlyphs(28, "" + (chapter * 30 + stage + 1), 7, 10);
        uiForm.getWidget("world").getControl("st17").setGlyphs(28, "" + (totalSpawn - headshotKills - killedCount), 7, 10);
        ((ProgressBar) infoForm.getControl("gu0")).setDirection((byte) 2);
        ((ProgressBar) infoForm.getControl("gu0")).setMax(this.player.getMaxHealth());
        ((ProgressBar) infoForm.getControl("gu0")).setValue((long) this.player.statValue((byte) 0));
    }

    /**
     * Starts a world hint; updateWorldMessage counts hintTimer down while the text is scrolled out
     * and removes it at 0.
     */
    public final void showWorldMessage(String text) {
        uiForm.getWidget("world").getControl("st14").setColor(15856113);
        uiForm.getWidget("world").getControl("st14").setStaticText(text);
        uiForm.getWidget("world").getControl("st14").setVisible(true);
        this.hintTimer = 5;
    }

    /**
     * hintTimer -1 means idle. At 0 the text is hidden and cleared once, then the timer is set to
     * -1 so this does not repeat.
     */
    public final void updateWorldMessage() {
        if (this.hintTimer > 0 && uiForm.getWidget("world").getControl("st14").isScrolledOut()) {
            --this.hintTimer;
            return;
        }
        if (this.hintTimer == 0) {
            uiForm.getWidget("world").getControl("st14").setVisible(false);
            uiForm.getWidget("world").getControl("st14").setText("");
            this.hintTimer = -1;
        }
    }

    /**
     * Puts the status panel back in its base state: core marker placed by charge (299 + fraction *
     * 17), score shown, ready marker off, and the grenade and core panels shown only once their
     * tutorials (1 and 2) have begun.
     */
    public final void updateStatusPanel() {
        statusForm.getControl("st12").setY((short) (299.0F + (float) Creature.coreTimer / Creature.coreMaxHp * 17.0F));
        uiForm.getWidget("world").getControl("st13").setGlyphs(28, "" + this.player.score, 7, 10);
        statusForm.getControl("st2").setFrame(0, 19);
        statusForm.getControl("st2").setFrame(1, -1);
        statusForm.getControl("st3").setFrame(0, 42);
        statusForm.getControl("st13").setVisible(false);
        if (getTutorialState(1) == 0) {
            statusForm.getControl("st11").setVisible(false);
        } else {
            statusForm.getControl("st11").setVisible(true);
        }
        if (getTutorialState(2) == 0) {
            statusForm.getControl("st8").setVisible(false);
            return;
        }
        statusForm.getControl("st8").setVisible(true);
    }

    /**
     * Hides five controls of the world widget.
     */
    public static void hideWorldPanels(boolean hide) {
        uiForm.getWidget("world").getControl("st9").setVisible(false);
        uiForm.getWidget("world").getControl("st10").setVisible(false);
        uiForm.getWidget("world").getControl("st11").setVisible(false);
        uiForm.getWidget("world").getControl("ta0").setVisible(false);
        uiForm.getWidget("world").getControl("gu0").setVisible(false);
    }

    /**
     * Runs only while every pool slot is in use. From global stage 10 on, it raises the core
     * tutorial the first time. At full charge the ready marker flips on each call, so it blinks.
     */
    public final void updateTurnStatus() {
        if (activeEnemyCount < enemyCount) {
            statusForm.getControl("st13").setVisible(false);
            return;
        }
        if (getTutorialState(2) == 0 && chapter * 30 + stage >= 10) {
            this.setTutorialState(2, (byte) 1);
            statusForm.getControl("st8").setVisible(true);
        }
        if (Creature.coreTimer < Creature.coreMaxHp) {
            return;
        }
        if (statusForm.getControl("st13").getVisible()) {
            statusForm.getControl("st13").setVisible(false);
            return;
        }
        statusForm.getControl("st13").setVisible(true);
    }

    /**
     * Up and down keys wrap the cursor over 6 entries in the extended menu or 5 otherwise, and
     * only while no message is open.
     */
    public void handleMenuNav() {
        if (messageType == -1 && this.isKeyPressed(4100)) {
            if (extendedMenu) {
                if (this.menuIndex <= 0) {
                    this.menuIndex = 5;
                } else {
                    --this.menuIndex;
                }
            } else if (this.menuIndex <= 0) {
                this.menuIndex = 4;
            } else {
                --this.menuIndex;
            }
            this.refreshSystemMenu();
            return;
        }
        if (messageType == -1 && this.isKeyPressed(8448)) {
            if (extendedMenu) {
                if (this.menuIndex >= 5) {
                    this.menuIndex = 0;
                } else {
                    ++this.menuIndex;
                }
            } else if (this.menuIndex >= 4) {
                this.menuIndex = 0;
            } else {
                ++this.menuIndex;
            }
            this.refreshSystemMenu();
        }
    }

    /**
     * Entry i maps to a control: in the extended menu to st(i + 7), skipping i = 1; otherwise i =
     * 0 to st7, i = 1 to st9 and i >= 2 to st(i + 8). The selected entry is highlighted, and the
     * cursor pair moves 30 pixels per entry from y 68 and 84.
     */
    public final void refreshSystemMenu() {
        if (extendedMenu) {
            for (int i = 0; i < 6; ++i) {
                if (i != 1) {
                    if (this.menuIndex == i) {
                        uiForm.getWidget("system").getControl("st" + (i + 7)).getLayer(0).getControl("st1").setColor(16748878);
                    } else {
                        uiForm.getWidget("system").getControl("st" + (i + 7)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
            }
        } else {
            for (int i = 0; i < 5; ++i) {
                if (i == 1) {
                    if (this.menuIndex == 1) {
                        uiForm.getWidget("system").getControl("st9").getLayer(0).getControl("st1").setColor(16748878);
                    } else {
                        uiForm.getWidget("system").getControl("st9").getLayer(0).getControl("st1").setColor(16777215);
                    }
                } else if (i == 0) {
                    if (this.menuIndex == 0) {
                        uiForm.getWidget("system").getControl("st7").getLayer(0).getControl("st1").setColor(16748878);
                    } else {
                        uiForm.getWidget("system").getControl("st7").getLayer(0).getControl("st1").setColor(16777215);
                    }
                } else if (this.menuIndex == i) {
                    uiForm.getWidget("system").getControl("st" + (i + 8)).getLayer(0).getControl("st1").setColor(16748878);
                } else {
                    uiForm.getWidget("system").getControl("st" + (i + 8)).getLayer(0).getControl("st1").setColor(16777215);
                }
            }
        }
        uiForm.getWidget("system").getControl("st13").setY((short) (68 + this.menuIndex * 30));
        uiForm.getWidget("system").getControl("st14").setY((short) (84 + this.menuIndex * 30));
        if (extendedMenu) {
            uiForm.getWidget("system").getControl("st15").setVisible(true);
            return;
        }
        uiForm.getWidget("system").getControl("st15").setVisible(false);
    }

    /**
     * Left and right keys wrap pageIndex over menuSize pages.
     */
    public void handleHelpNav() {
        if (this.isKeyPressed(32832)) {
            if (this.pageIndex >= this.menuSize - 1) {
                this.pageIndex = 0;
            } else {
                ++this.pageIndex;
            }
            this.refreshHelp();
            return;
        }
        if (this.isKeyPressed(16400)) {
            if (this.pageIndex <= 0) {
                this.pageIndex = this.menuSize - 1;
            } else {
                --this.pageIndex;
            }
            this.refreshHelp();
        }
    }

    /**
     * Page 0 shows the manual image. Page n shows the text box scrolled by (n - 1) pages of lines,
     * so page 2 starts one page down. The label reads "page/total".
     */
    public final void refreshHelp() {
        if (this.pageIndex == 0) {
            uiForm.getWidget("help").getControl("st9").setImage(manualImage);
            uiForm.getWidget("help").getControl("st9").setVisible(true);
            uiForm.getWidget("help").getControl("ta0").setVisible(false);
        } else {
            uiForm.getWidget("help").getControl("st9").setVisible(false);
            uiForm.getWidget("help").getControl("ta0").setVisible(true);
            ((RichTextBox) uiForm.getWidget("help").getControl("ta0"))
                    .scroll((this.pageIndex - 1) * ((RichTextBox) uiForm.getWidget("help").getControl("ta0")).getLinesPerPage());
        }
        uiForm.getWidget("help").getControl("st8").setGlyphs(36, (this.pageIndex + 1) + "/" + this.menuSize, 7, 10);
    }

    /**
     * Five rows, wrapping. Masks 32832 and 16400 step the selected value forward and back. Effects
     * and vibration toggle, blood cycles 0 to 2, volume cycles 0 to 3, and speed cycles 1, 2, 0.5
     * forward and 1, 0.5, 2 back.
     */
    public void handleSettingsNav() {
        if (this.isKeyPressed(8448)) {
            if (this.settingIndex >= 4) {
                this.settingIndex = 0;
            } else {
                ++this.settingIndex;
            }
            this.refreshSettings();
            return;
        }
        if (this.isKeyPressed(4100)) {
            if (this.settingIndex <= 0) {
                this.settingIndex = 4;
            } else {
                --this.settingIndex;
            }
            this.refreshSettings();
            return;
        }
        if (this.isKeyPressed(32832)) {
            switch (this.settingIndex) {
                case 0:
                    if (effectsOn) {
                        effectsOn = false;
                        break;
                    }
                    effectsOn = true;
                    break;
                case 1:
                    if (bloodColor >= 2) {
                        bloodColor = 0;
                        break;
                    }
                    bloodColor++;
                    break;
                case 2:
                    // Volume changes apply only when music is enabled. Reaching 0 mutes and stops
                    // the player. Leaving 0 restarts the mode's track ("open" in mode 2, else "cj"
                    // + chapter), because playMusic refuses to start while muted. Any other change
                    // just sets the level.
                    if (GameStateMachine.musicEnabled) {
                        byte previous = musicVolume;
                        if (musicVolume >= 3) {
                            musicVolume = 0;
                        } else {
                            musicVolume++;
                        }
                        if (musicVolume != 0) {
                            musicState = 0;
                        } else {
                            musicState = 1;
                            stopMusic();
                        }
                        if (previous == 0 && musicVolume != 0) {
                            if (gameMode == 2) {
                                playMusic("open");
                                break;
                            }
                            playMusic("cj" + chapter);
                            break;
                        }
                        this.setVolume(musicVolume);
                    }
                    break;
                case 3:
                    if (gameSpeed == 0.5F) {
                        gameSpeed = 1.0F;
                        break;
                    }
                    if (gameSpeed == 2.0F) {
                        gameSpeed = 0.5F;
                        break;
                    }
                    if (gameSpeed == 1.0F) {
                        gameSpeed = 2.0F;
                    }
                    break;
                case 4:
                    if (vibrateOn) {
                        vibrateOn = false;
                        break;
                    }
                    vibrateOn = true;
                    break;
                default:
                    break;
            }
            this.refreshSettings();
            return;
        }
        if (this.isKeyPressed(16400)) {
            switch (this.settingIndex) {
                case 0:
                    if (effectsOn) {
                        effectsOn = false;
                        break;
                    }
                    effectsOn = true;
                    break;
                case 1:
                    if (bloodColor <= 0) {
                        bloodColor = 2;
                        break;
                    }
                    bloodColor--;
                    break;
                case 2:
                    if (GameStateMachine.musicEnabled) {
                        byte previous = musicVolume;
                        if (musicVolume <= 0) {
                            musicVolume = 3;
                        } else {
                            musicVolume--;
                        }
                        if (musicVolume != 0) {
                            musicState = 0;
                        } else {
                            musicState = 1;
                            stopMusic();
                        }
                        if (previous == 0 && musicVolume != 0) {
                            if (gameMode == 2) {
                                playMusic("open");
                                break;
                            }
                            playMusic("cj" + chapter);
                            break;
                        }
                        this.setVolume(musicVolume);
                    }
                    break;
                case 3:
                    if (gameSpeed == 0.5F) {
                        gameSpeed = 2.0F;
                        break;
                    }
                    if (gameSpeed == 2.0F) {
                        gameSpeed = 1.0F;
                        break;
                    }
                    if (gameSpeed == 1.0F) {
                        gameSpeed = 0.5F;
                    }
                    break;
                case 4:
                    if (vibrateOn) {
                        vibrateOn = false;
                        break;
                    }
                    vibrateOn = true;
                    break;
                default:
                    break;
            }
            this.refreshSettings();
        }
    }

    /**
     * Snapshot taken before the settings screen opens, for restoreSettings to undo unsaved edits.
     */
    public static void backupSettings() {
        savedEffectsOn = effectsOn;
        savedMusicState = musicState;
        savedBloodColor = bloodColor;
        savedMusicVolume = musicVolume;
        savedSpeed = gameSpeed;
        savedVibrateOn = vibrateOn;
    }

    /**
     * previous is the volume before the restore, so a track is restarted only when the restore
     * moves it from 0 to a non-zero level. A restored 0 stops the player; other cases just set the
     * level.
     */
    public final void restoreSettings() {
        byte previous = musicVolume;
        effectsOn = savedEffectsOn;
        musicState = savedMusicState;
        bloodColor = savedBloodColor;
        musicVolume = savedMusicVolume;
        gameSpeed = savedSpeed;
        vibrateOn = savedVibrateOn;
        if (musicVolume == 0) {
            stopMusic();
            return;
        }
        if (previous == 0 && musicVolume != 0) {
            if (gameMode == 2) {
                playMusic("open");
                return;
            }
            playMusic("cj" + chapter);
            return;
        }
        this.setVolume(musicVolume);
    }

    /**
     * Row i's label is control st(i + 6) and its value st(i + 12). The music row is greyed when
     * music is disabled; otherwise the selected row is highlighted. Values are then written as
     * labels, the cursor pair moves 30 pixels per row from y 48 and 64, and the help text is
     * string 142 + row.
     */
    public final void refreshSettings() {
        for (int i = 0; i < 5; ++i) {
            if (i == 2 && !GameStateMachine.musicEnabled) {
                uiForm.getWidget("setting").getControl("st8").getLayer(0).getControl("st1").setColor(7105130);
                uiForm.getWidget("setting").getControl("st14").setColor(7105130);
            } else if (i == this.settingIndex) {
                uiForm.getWidget("setting").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                uiForm.getWidget("setting").getControl("st" + (i + 12)).setColor(16748878);
            } else {
                uiForm.getWidget("setting").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                uiForm.getWidget("setting").getControl("st" + (i + 12)).setColor(16777215);
            }
        }
        if (effectsOn) {
            uiForm.getWidget("setting").getControl("st12").setText("< \u5f00 >");
        } else {
            uiForm.getWidget("setting").getControl("st12").setText("< \u5173 >");
        }
        if (bloodColor == 0) {
            uiForm.getWidget("setting").getControl("st13").setText("< \u5173 >");
        } else if (bloodColor == 1) {
            uiForm.getWidget("setting").getControl("st13").setText("< \u7ea2 >");
        } else {
            uiForm.getWidget("setting").getControl("st13").setText("< \u7eff >");
        }
        if (musicVolume == 0) {
            uiForm.getWidget("setting").getControl("st14").setText("< \u5173 >");
        } else if (musicVolume == 1) {
            uiForm.getWidget("setting").getControl("st14").setText("< \u5c0f >");
        } else if (musicVolume == 2) {
            uiForm.getWidget("setting").getControl("st14").setText("< \u4e2d >");
        } else {
            uiForm.getWidget("setting").getControl("st14").setText("< \u5927 >");
        }
        if (gameSpeed == 0.5F) {
            uiForm.getWidget("setting").getControl("st15").setText("< \u6162 >");
        } else if (gameSpeed == 1.0F) {
            uiForm.getWidget("setting").getControl("st15").setText("< \u4e2d >");
        } else if (gameSpeed == 2.0F) {
            uiForm.getWidget("setting").getControl("st15").setText("< \u5feb >");
        }
        if (vibrateOn) {
            uiForm.getWidget("setting").getControl("st16").setText("< \u5f00 >");
        } else {
            uiForm.getWidget("setting").getControl("st16").setText("< \u5173 >");
        }
        uiForm.getWidget("setting").getControl("st19").setY((short) (48 + this.settingIndex * 30));
        uiForm.getWidget("setting").getControl("st20").setY((short) (64 + this.settingIndex * 30));
        if (this.settingIndex == 2 && !GameStateMachine.musicEnabled) {
            uiForm.getWidget("setting").getControl("ta0").setText("N73\u673a\u578b\u65e0\u6cd5\u5f00\u542f\u97f3\u4e50\u3002");
            return;
        }
        uiForm.getWidget("setting").getControl("ta0").setText(getString(142 + this.settingIndex));
    }

    /**
     * In mode 2, only a mute stops playback; in other modes a volume of 0 does as well. Any
     * current player is stopped and closed first. The track paths[4] + name + ".mid" plays as
     * MIDI, looping forever (count -1), with the volume set before start.
     */
    public final void playMusic(String name) {
        if (gameMode == 2) {
            if (musicState == 1) {
                return;
            }
        } else if (musicState != 0 || musicVolume == 0) {
            return;
        }
        if (this.music != null) {
            stopMusic();
            this.music.close();
        }
        InputStream stream;
        if ((stream = GameStateMachine.getInstance().getClass().getResourceAsStream(paths[4] + name + ".mid")) != null) {
            try {
                this.music = Manager.createPlayer(stream, "audio/midi");
                this.music.prefetch();
                this.music.realize();
                this.volumeControl = (VolumeControl) this.music.getControl("VolumeControl");
                this.setVolume(musicVolume);
                this.music.prefetch();
                this.music.setLoopCount(-1);
                stream.close();
                this.music.start();
                return;
            } catch (MediaException e) {
                logError(e, "startMusic");
                e.printStackTrace();
                return;
            } catch (Exception e) {
                logError(e, "startMusic");
                e.printStackTrace();
                return;
            }
        }
        logError(null, "ERROR! Cannot find music");
        System.out.println("ERROR!Cannot find music resource!");
    }

    /**
     * Maps level 0 to 3 onto VolumeControl's 0 to 100 scale, so level 2 becomes 60. Nothing
     * happens until playMusic has obtained a control.
     */
    private void setVolume(int level) {
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(level * 30);
        }
    }

    public final void stopMusic() {
        if (this.music == null) {
            return;
        }
        try {
            this.music.stop();
        } catch (MediaException e) {
            logError(e, "stopMusic");
            e.printStackTrace();
        }
    }

    public final void resumeMusic() {
        if (this.music == null) {
            return;
        }
        try {
            this.music.start();
        } catch (MediaException e) {
            logError(e, "openMusic");
            e.printStackTrace();
        }
    }

    /**
     * Shows listSize rows from listOffset. Locked rows show a placeholder title but still their
     * reward column; the description of the entry under the cursor is shown whether it is unlocked
     * or not. The cursor pair sits 30 pixels per row below y 74 and 92.
     */
    protected final void refreshAchievementList() {
        for (int i = 0; i < this.listSize; ++i) {
            if (!achievements[this.listOffset + i]) {
                uiForm.getWidget("infosuc").getControl("st" + (i + 10)).setColor(6316128);
                uiForm.getWidget("infosuc").getControl("st" + (i + 10)).setText("? ? ?");
                uiForm.getWidget("infosuc").getControl("st" + (i + 15)).setColor(6316128);
                uiForm.getWidget("infosuc").getControl("st" + (i + 15)).setText("" + tables[12][this.listOffset + i][1]);
                uiForm.getWidget("infosuc").getControl("st" + (i + 30)).setVisible(false);
            } else {
                uiForm.getWidget("infosuc").getControl("st" + (i + 10)).setColor(16763955);
                uiForm.getWidget("infosuc").getControl("st" + (i + 10)).setText(getString(tables[12][this.listOffset + i][0]));
                uiForm.getWidget("infosuc").getControl("st" + (i + 15)).setColor(16763955);
                uiForm.getWidget("infosuc").getControl("st" + (i + 15)).setText("" + tables[12][this.listOffset + i][1]);
                uiForm.getWidget("infosuc").getControl("st" + (i + 30)).setVisible(true);
            }
        }
        uiForm.getWidget("infosuc").getControl("ta0").setText(getString(tables[12][this.listCursor][2]));
        uiForm.getWidget("infosuc").getControl("st20").setY((short) (74 + 30 * (this.listCursor - this.listOffset)));
        uiForm.getWidget("infosuc").getControl("st21").setY((short) (92 + 30 * (this.listCursor - this.listOffset)));
        Banner banner;
        (banner = (Banner) uiForm.getWidget("infosuc").getControl("sb0")).setCount(tables[12].length);
        banner.setIndex(this.listCursor);
    }

    /**
     * Locked weapons show frame 212. Unlocked ones use their table frame when selected and the
     * next frame when not. The banner counts one less than the table's rows.
     */
    protected final void refreshGunList() {
        for (int i = 0; i < this.listSize; ++i) {
            if (!unlocked[this.listOffset + i]) {
                uiForm.getWidget("infogun").getControl("st" + (i + 10)).setFrame(0, 212);
            } else if (this.listCursor - this.listOffset == i) {
                uiForm.getWidget("infogun").getControl("st" + (i + 10)).setFrame(0, tables[1][this.listOffset + i][17]);
            } else {
                uiForm.getWidget("infogun").getControl("st" + (i + 10)).setFrame(0, tables[1][this.listOffset + i][17] + 1);
            }
        }
        if (!unlocked[this.listCursor]) {
            uiForm.getWidget("infogun").getControl("ta0").setText("? ? ?");
        } else {
            uiForm.getWidget("infogun").getControl("ta0").setText(getString(tables[1][this.listCursor][18]));
        }
        uiForm.getWidget("infogun").getControl("st15").setY((short) (74 + 30 * (this.listCursor - this.listOffset)));
        uiForm.getWidget("infogun").getControl("st16").setY((short) (88 + 30 * (this.listCursor - this.listOffset)));
        Banner banner;
        (banner = (Banner) uiForm.getWidget("infogun").getControl("sb0")).setCount(tables[1].length - 1);
        banner.setIndex(this.listCursor);
    }

    /**
     * Six rows, 40 pixels apart. Row 0 shows the turn count and row 3 the name of level
     * counters[2] from tables[6]; any other row r shows counters[r - 1]. Labels come from
     * tables[13] row r + 1.
     */
    protected final void refreshStatList() {
        for (int i = 0; i < 6; ++i) {
            if (this.listCursor - this.listOffset == i) {
                uiForm.getWidget("infostat").getControl("st" + (i + 10)).setColor(16763955);
                uiForm.getWidget("infostat").getControl("st" + (i + 16)).setColor(16763955);
            } else {
                uiForm.getWidget("infostat").getControl("st" + (i + 10)).setColor(13158600);
                uiForm.getWidget("infostat").getControl("st" + (i + 16)).setColor(13158600);
            }
            uiForm.getWidget("infostat").getControl("st" + (i + 10)).setText(getString(tables[13][this.listOffset + i + 1][0]));
            if (this.listOffset + i == 0) {
                uiForm.getWidget("infostat").getControl("st" + (i + 16)).setText("" + turnCount);
            } else if (this.listOffset + i == 3) {
                uiForm.getWidget("infostat").getControl("st" + (i + 16))
                        .setText("" + getString(tables[6][counters[this.listOffset + i - 1]][0]));
            } else {
                uiForm.getWidget("infostat").getControl("st" + (i + 16)).setText("" + counters[this.listOffset + i - 1]);
            }
        }
        uiForm.getWidget("infostat").getControl("st22").setY((short) (74 + 40 * (this.listCursor - this.listOffset)));
        uiForm.getWidget("infostat").getControl("st23").setY((short) (92 + 40 * (this.listCursor - this.listOffset)));
        Banner banner;
        (banner = (Banner) uiForm.getWidget("infostat").getControl("sb0")).setCount(tables[13].length - 2);
        banner.setIndex(this.listCursor);
    }

    /**
     * A missing store is not an error: every option is reset to off and the counters to 0, and
     * true is returned. Other read errors return false.
     */
    public static boolean loadSmsSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("fps_sms", false);
            DataInputStream in;
            extendedMenu = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean();
            radarHidden = in.readBoolean();
            showMinimap = in.readBoolean();
            for (int i = 0; i < smsCounters.length; ++i) {
                smsCounters[i] = in.readByte();
            }
            in.close();
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            extendedMenu = false;
            radarHidden = false;
            showMinimap = false;
            for (int i = 0; i < smsCounters.length; ++i) {
                smsCounters[i] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Layout: three booleans then the six counter bytes. A missing store is created and the record
     * added as id 1.
     */
    public static boolean saveSmsSettings() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(extendedMenu);
            out.writeBoolean(radarHidden);
            out.writeBoolean(showMinimap);
            for (int i = 0; i < smsCounters.length; ++i) {
                out.writeByte(smsCounters[i]);
            }
            out.close();
            data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore("fps_sms", false)).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            try {
                RecordStore store;
                (store = RecordStore.openRecordStore("fps_sms", true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e2) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * In billing mode 0 the text is built from space-separated fields: service field, fixed
     * fields, the vendor, game, channel, version and device codes, and the two arguments.
     * Otherwise it is just the first service field. The result is also kept in deviceCode.
     */
    private String buildSmsText(String first, String second) {
        if (DownloadLinks.getBillingMode() == 0) {
            String part1 = this.deviceInfo[0] + " ";
            String part2 = "58 079 ";
            String part3 = "Z600 ";
            String part4 = DownloadLinks.getVendorCode() + " ";
            String part5 = DownloadLinks.getGameCode() + " ";
            String part6 = DownloadLinks.getChannelCode() + " ";
            String part7 = DownloadLinks.getVersionCode() + " ";
            String part8 = DownloadLinks.getDeviceCode() + " ";
            String part9 = first + " ";
            String part10 = second + " ";
            this.deviceCode = part1 + part2 + part3 + part4 + part5 + part6 + part7 + part8 + part9 + part10 + "Z600";
        } else {
            this.deviceCode = this.deviceInfo[0];
        }
        return this.deviceCode;
    }

    private boolean sendSms(String address, String text) {
        try {
            return this.smsConnection.send(address, text, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Callback from SmsSender. Only a send in state 4 is counted: success counts the part (and the
     * pair counter for two-part sends) and shows state 2 if it could be saved, else 3; failure
     * shows 3. Music was closed before sending, so it is started again here if the volume is on.
     */
    public final void onSmsResult(String address, String text, boolean success) {
        if (smsState == 4) {
            if (success) {
                ++this.smsSent;
                if (this.smsTotal > 1) {
                    smsCounters[0]++;
                }
                if (saveSmsSettings()) {
                    smsState = 2;
                } else {
                    smsState = 3;
                }
            } else {
                smsState = 3;
            }
        }
        sending = false;
        if (musicVolume != 0) {
            this.playMusic("cj" + chapter);
        }
    }

    /**
     * Billing mode 0 picks the service (1 for type 1, 2 for the other types handled) and sends the
     * built text to its number. The other mode takes number and text from the platform's link
     * table by type. Returns whether the send started; the outcome arrives later through
     * onSmsResult.
     */
    private boolean sendSmsByState() {
        if (this.smsConnection == null) {
            try {
                this.smsConnection = new SmsSender(this);
                this.smsConnection.setScheme("sms://");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (DownloadLinks.getBillingMode() == 0) {
            switch (this.smsType) {
                case 0:
                    this.sendMode = 2;
                    break;
                case 1:
                    this.sendMode = 1;
                    break;
                case 2:
                    this.sendMode = 2;
                    break;
                case 4:
                    this.sendMode = 2;
                    break;
                case 5:
                    this.sendMode = 2;
                    break;
                default:
                    break;
            }
            this.deviceInfo = DownloadLinks.getServiceInfo(this.sendMode);
            switch (this.smsType) {
                case 0:
                    return this.sendSms(this.deviceInfo[1], this.buildSmsText("01", "01"));
                case 1:
                    return this.sendSms(this.deviceInfo[1], this.buildSmsText("02", "03"));
                case 2:
                    return this.sendSms(this.deviceInfo[1], this.buildSmsText("06", "02"));
                case 4:
                    return this.sendSms(this.deviceInfo[1], this.buildSmsText("03", "04"));
                case 5:
                    return this.sendSms(this.deviceInfo[1], this.buildSmsText("05", "05"));
                default:
                    break;
            }
        } else {
            switch (this.smsType) {
                case 0:
                    this.deviceInfo = this.platformInfo.getLinkParts(1, 58);
                    return this.sendSms(this.deviceInfo[1], this.deviceInfo[0]);
                case 1:
                    this.deviceInfo = this.platformInfo.getLinkParts(3, 58);
                    return this.sendSms(this.deviceInfo[1], this.deviceInfo[0]);
                case 2:
                    this.deviceInfo = this.platformInfo.getLinkParts(2, 58);
                    return this.sendSms(this.deviceInfo[1], this.deviceInfo[0]);
                case 4:
                    this.deviceInfo = this.platformInfo.getLinkParts(4, 58);
                    return this.sendSms(this.deviceInfo[1], this.deviceInfo[0]);
                case 5:
                    this.deviceInfo = this.platformInfo.getLinkParts(5, 58);
                    return this.sendSms(this.deviceInfo[1], this.deviceInfo[0]);
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Selecting a type always resets the state to idle (0).
     */
    public final boolean setSmsType(byte type) {
        smsState = 0;
        this.smsType = type;
        return true;
    }

    /**
     * Type 0 in billing mode 0 takes two messages; smsCounters[0] % 2 resumes a pair that was half
     * sent, so a counter of 3 shows 1 of 2 already sent. Types 1 to 5 need one message.
     */
    public final void updateSmsCounters() {
        switch (this.smsType) {
            case 0:
                if (DownloadLinks.getBillingMode() == 0) {
                    this.smsTotal = 2;
                    this.smsSent = (byte) (smsCounters[0] % this.smsTotal);
                    return;
                }
                this.smsTotal = 1;
                this.smsSent = 0;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.smsTotal = 1;
                this.smsSent = 0;
                break;
            default:
                break;
        }
    }

    public final byte getSmsSent() {
        return this.smsSent;
    }

    public final byte getSmsTotal() {
        return this.smsTotal;
    }

    /**
     * State 0 shows the pair progress for a half-sent type 0 pair, blinking on odd blinkFrame
     * values. State 2 shows the result texts for the type, and states 3 and 4 show failure and
     * in-progress. Text is centred as (width - textWidth) / 2.
     */
    protected final void drawSmsStatus(Graphics graphics) {
        switch (smsState) {
            case 0:
                if (smsCounters[0] == 1 && DownloadLinks.getBillingMode() == 0 && this.smsType == 0 && this.blinkFrame % 2 == 1) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u60a8\u5171\u9700\u53d1\u9001" + this.smsTotal + "\u6761\u77ed\u4fe1",
                            getScreenWidth() - getFont().stringWidth("\u60a8\u5171\u9700\u53d1\u9001" + this.smsTotal
                                    + "\u6761\u77ed\u4fe1") >> 1, 230, 20);
                    graphics.drawString("\u5df2\u53d1\u9001" + this.smsSent + "\u6761\u77ed\u4fe1",
                            getScreenWidth() - getFont().stringWidth("\u5df2\u53d1\u9001" + this.smsSent
                                    + "\u6761\u77ed\u4fe1") >> 1, 250, 20);
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                if (this.smsType != 0) {
                    graphics.drawImage(uiForm.getFrame(136), 0, 80, 20);
                }
                graphics.setColor(16777215);
                switch (this.smsType) {
                    case 0:
                        if (this.smsSent < this.smsTotal) {
                            graphics.setColor(16777215);
                            graphics.drawString("\u60a8\u5171\u9700\u53d1\u9001" + this.smsTotal + "\u6761\u77ed\u4fe1",
                                    getScreenWidth() - getFont().stringWidth("\u60a8\u5171\u9700\u53d1\u9001" + this.smsTotal
                                            + "\u6761\u77ed\u4fe1") >> 1, 230, 20);
                            graphics.drawString("\u5df2\u53d1\u9001" + this.smsSent + "\u6761\u77ed\u4fe1",
                                    getScreenWidth() - getFont().stringWidth("\u5df2\u53d1\u9001" + this.smsSent
                                            + "\u6761\u77ed\u4fe1") >> 1, 250, 20);
                            return;
                        }
                        graphics.drawImage(uiForm.getFrame(136), 0, 80, 20);
                        graphics.drawString(getLabel(25), 5, 90, 20);
                        graphics.drawString(getLabel(16), 5, 115, 20);
                        graphics.drawString(getLabel(26), 5, 140, 20);
                        return;
                    case 1:
                        graphics.drawString(getLabel(25), 5, 90, 20);
                        graphics.drawString(getLabel(19), getScreenWidth() - getFont().stringWidth(getLabel(19)) >> 1, 120, 20);
                        return;
                    case 2:
                        graphics.drawString(getLabel(28), 5, 90, 20);
                        graphics.drawString(getLabel(18), getScreenWidth() - getFont().stringWidth(getLabel(18)) >> 1, 120, 20);
                        return;
                    case 3:
                        graphics.drawString(getLabel(28), 5, 90, 20);
                        graphics.drawString(getLabel(20), getScreenWidth() - getFont().stringWidth(getLabel(20)) >> 1, 120, 20);
                        return;
                    case 4:
                        graphics.drawString(getLabel(25), 5, 90, 20);
                        graphics.drawString(getLabel(17), 5, 120, 20);
                        graphics.drawString(getLabel(26), 5, 140, 20);
                        return;
                    case 5:
                        graphics.drawString(getLabel(25), 5, 90, 20);
                        graphics.drawString(getLabel(21), getScreenWidth() - getFont().stringWidth(getLabel(21)) >> 1, 120, 20);
                        return;
                    default:
                        return;
                }
            case 3:
                graphics.drawImage(uiForm.getFrame(136), 0, 80, 20);
                graphics.setColor(16777215);
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25",
                        getScreenWidth() - getFont().stringWidth("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25") >> 1, 120, 20);
                return;
            case 4:
                graphics.drawImage(uiForm.getFrame(136), 0, 80, 20);
                graphics.setColor(16777215);
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d\u2026\u2026",
                        getScreenWidth() - getFont().stringWidth("\u77ed\u4fe1\u53d1\u9001\u4e2d\u2026\u2026") >> 1, 120, 20);
                return;
            default:
                break;
        }
    }

    /**
     * State 1 closes the music player before sending and moves to 4 (sending). If the send cannot
     * start, it goes to 3. In state 3, mask 393216 returns to 0.
     */
    protected final void handleSmsState() {
        switch (smsState) {
            case 1:
                sending = true;
                if (this.music != null) {
                    stopMusic();
                    this.music.close();
                    this.music = null;
                }
                smsState = 4;
                if (this.sendSmsByState()) {
                    return;
                }
                smsState = 3;
                return;
            case 3:
                if (this.isKeyPressed(393216)) {
                    smsState = 0;
                }
                break;
            default:
                break;
        }
    }

    // 按键：画布收集按下/松开，每帧 pollKeys 锁存一次，resetKeys 清除本帧锁存
    private static int keyStates;
    /**
     * Keys pressed since the last pollKeys; a press and release between two polls still counts as
     * pressed for the next frame.
     */
    private static int keysHit;
    private static int keysLifted;
    /**
     * Per-frame views: pressed this frame, down this frame (held or pressed) and released this
     * frame. They are read by the isKey methods without locking.
     */
    private static int framePressed;
    private static int frameDown;
    private static int frameReleased;

    /**
     * Synchronized because the canvas calls this from its event thread while the game loop calls
     * pollKeys.
     */
    public static synchronized void setKeyState(int mask, boolean down) {
        if (down) {
            keyStates |= mask;
            keysHit |= mask;
        } else {
            keyStates &= ~mask;
            keysLifted |= mask;
        }
    }

    public static synchronized void pollKeys() {
        framePressed |= keysHit;
        frameReleased |= keysLifted;
        // A key that was pressed and released before the poll is still down for this frame, so a
        // short tap is not lost.
        frameDown = keyStates | framePressed;
        keysHit = 0;
        keysLifted = 0;
    }

    public static synchronized void resetKeys() {
        framePressed = 0;
        frameDown = 0;
        frameReleased = 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    public static boolean isKeyDown(int mask) {
        return (frameDown & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (frameReleased & mask) != 0;
    }

    public static int stringWidth(String text) {
        return getFont().stringWidth(text);
    }

    public static int centerX() {
        return getScreenWidth() / 2;
    }

    public static int centerY() {
        return getScreenHeight() / 2;
    }

    // 文字表中的文字，依次用参数替换其中的 %d / %s
    public static String formatText(int id, int arg) {
        return fillText(getString(id), new String[]{"" + arg});
    }

    public static String formatText(int id, int[] args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; ++i) {
            values[i] = "" + args[i];
        }
        return fillText(getString(id), values);
    }

    public static String formatText(int id, String arg) {
        return fillText(getString(id), new String[]{arg});
    }

    /**
     * Replaces each %d or %s with the next argument in order. Placeholders past the last argument,
     * and a % at the end, are copied as they are: "%d of %d" with {3} gives "3 of %d".
     */
    private static String fillText(String text, String[] args) {
        StringBuffer buffer = new StringBuffer();
        int next = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '%' && next < args.length && i + 1 < text.length()
                    && (text.charAt(i + 1) == 'd' || text.charAt(i + 1) == 's')) {
                buffer.append(args[next++]);
                ++i;
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    // 短信文字表 sms.cwa（行：id,文字;）
    private static String[] smsLabels;

    /**
     * Loaded lazily. The array is sized by the largest id plus one, so ids missing from the file,
     * and any id out of range, give "". If the load fails the array stays null and the next call
     * tries again.
     */
    public static String getLabel(int id) {
        if (smsLabels == null) {
            TableLoader loader;
            if ((loader = TableLoader.getInstance()).load(paths[3] + "sms", "cwa")) {
                Object[][] cells = loader.getCells();
                int size = 0;
                for (int i = 0; i < cells.length; ++i) {
                    size = Math.max(size, ((Integer) cells[i][0]).intValue() + 1);
                }
                smsLabels = new String[size];
                for (int i = 0; i < cells.length; ++i) {
                    smsLabels[((Integer) cells[i][0]).intValue()] = String.valueOf(cells[i][1]);
                }
            }
            loader.reset();
        }
        if (smsLabels == null || id < 0 || id >= smsLabels.length || smsLabels[id] == null) {
            return "";
        }
        return smsLabels[id];
    }

    // 载入画面的提示：文字表中从 TIP_TEXT 起连续的提示，随机取一条
    private static final int TIP_TEXT = 352;

    /**
     * Counts the tips from TIP_TEXT up to the first empty string and picks one of them at random;
     * with none, the tip is "".
     */
    public static String buildInfoText() {
        int count = 0;
        while (getString(TIP_TEXT + count).length() > 0) {
            ++count;
        }
        if (count == 0) {
            return "";
        }
        return getString(TIP_TEXT + randomInt(count));
    }

    /**
     * Only checks that the resource opens; the stream is closed at once, and a failure to close is
     * logged without changing the result.
     */
    public static boolean checkResource(String name) {
        InputStream stream = GameScreen.class.getResourceAsStream(name);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (Exception e) {
            logError(e, name);
        }
        return true;
    }

    public static boolean checkLoaded() {
        return tables != null && uiForm != null && images != null && manualImage != null && cursorImage != null;
    }

    // 玩家倒下：振动（振动设置打开时，同爆炸的振动）
    public static void onPlayerDown() {
        if (vibrateOn) {
            MIDlet3D.vibrate(200);
        }
    }
}
