/*
 * Runs the title and menu screen as a state machine keyed by menuState. isReady loads the intro
 * scripts and the scene, update advances the current state once per tick, and drawScene paints the
 * 3D scene, the UI form and the overlays for each state. The intro state replays a scripted player
 * sequence from trackCommands and fires timed events from eventScript, then hands over to a reveal
 * animation that builds the menu widget before the interactive main menu. Main-menu options 3 and
 * 5 to 8 are also passed to switchState as state numbers; switchState records the previous state,
 * prepares the matching widget, and only then stores the new menuState. Each submenu reads keys in
 * its own handler, and after every state's handling the player, effects and widgets are updated.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import unnamed.DownloadLinks;
import unnamed.RichTextBox;
import unnamed.TableLoader;
import unnamed.Vector3;

/**
 * Extends GameScreen, whose fields hold most of the state this menu reads and writes: uiForm,
 * player, enemies, barricades, tables, slotUsed, saveSlot, backupSlot and the list cursors.
 */
public final class MenuScreen extends GameScreen
{
    /**
     * Intro script loaded from the "cg" table. Row n lists the command codes applied to the player
     * on intro tick n, so the number of rows sets how many ticks the scripted part runs.
     */
    private short[][] trackCommands;
    /**
     * Timed intro events loaded from "cg2". Column 0 is the commandStep value at which a row
     * fires, column 1 is the event type, and later columns hold its arguments. Rows must be
     * ordered by strictly increasing step, because only the row at eventStep is ever compared.
     */
    private short[][] eventScript;
    /**
     * Index of the next trackCommands row. It is reset to 0 on entering state 0, and the intro
     * ends once it reaches the table length.
     */
    private int commandStep;
    /**
     * Index of the next eventScript row to fire; it advances by at most one per tick.
     */
    private int eventStep;
    /**
     * Countdown for the opening letterbox animation. switchState(0) sets it to 11 and drawScene
     * decrements it once per painted frame, so the animation is counted in rendered frames, not in
     * update ticks.
     */
    private int transitionFrame;
    /**
     * Tick counter for the state-15 reveal animation. It runs from 0 to 24, and state 1 begins on
     * the tick it is found at 24.
     */
    private int revealStep;
    /**
     * Frame number for control st6 for each main-menu option, indexed by menuOption - 3. Its eight
     * entries cover options 3 to 10.
     */
    private int[] optionFrames = new int[] { 1, 0, 4, 142, 5, 6, 246, 7 };
    /**
     * Highlighted main-menu option, kept within 3 to 10, or 4 to 10 when there is no saved game.
     * Values 3 and 5 to 8 are passed straight to switchState as state numbers, so option and state
     * numbering must stay aligned.
     */
    private byte menuOption;
    /**
     * Phase flag for state 4. It is true while choosing the used source slot held in backupSlot,
     * and false while choosing the target saveSlot.
     */
    private boolean inSlotMenu;
    private int idleTicks;
    /**
     * Position in the st6 slide animation. The resting value 2 is the only one at which menu input
     * is read. Values 0 to 4 index slideXsUp or slideXsDown; the out-of-range moments -1 (moving
     * up) and 5 (moving down) are where the new option's frame is swapped in.
     */
    private int slideStep;
    /**
     * Counter for the four-tick st7/st8 sideways wobble.
     */
    private int wobblePhase;
    /**
     * Ticks counted since the last random idle action on the main menu.
     */
    private int randomCounter;
    /**
     * Ticks to wait before the next random idle action. It is first set from randomInt(30), and
     * after that from 20 plus randomInt(30).
     */
    private int randomInterval;
    /**
     * Direction of the running slide: true after the key tested with 32832, which raises
     * menuOption, and false after the key tested with 16400, which lowers it.
     */
    private boolean navigatingUp;
    // 向上切换选项时 st6 的x坐标
    private short[] slideXsUp = new short[] { 240, 50, 85, 82, 120 };
    // 向下切换选项时 st6 的x坐标
    private short[] slideXsDown = new short[] { 50, 88, 85, 120, 240 };
    /**
     * URL most recently fetched from DownloadLinks by openMoreGames.
     */
    private String downloadUrl;

    /**
     * Zeroes the script, idle, transition and reveal counters. The real setup happens in isReady
     * and switchState, and the arrays come from the field initialisers.
     */
    public MenuScreen()
    {
        this.commandStep = 0;
        this.eventStep = 0;
        this.idleTicks = 0;
        this.transitionFrame = 0;
        this.revealStep = 0;
    }

    public final void clearScene()
    {
        super.clearScene();
    }

    // 分阶段加载菜单所需资源，并逐步推进加载进度
    public final boolean isReady()
    {
        // scrollX is pushed up to each stage's scrollWidth and never lowered, so it grows stage by
        // stage: 40 after the script tables, 100 after the state and music choice, then 140, 160,
        // 180 and 200 after the following loads, and finally it is set to 240 outright.
        this.scrollWidth = 40;
        // gameMode becomes 2 and chapter 0, so the intro-end camera lookup in update reads row 0
        // of tables[11].
        gameMode = 2;
        chapter = 0;
        TableLoader loader;
        // TableLoader is used as a shared instance. Each table is loaded, copied out with
        // get2dTable, and the loader is reset before the next load. If load returns false, the
        // field keeps whatever it held before.
        if ((loader = TableLoader.getInstance()).load(paths[3] + "cg", "2d"))
        {
            this.trackCommands = loader.get2dTable();
            loader.reset();
        }
        if (loader.load(paths[3] + "cg2", "2d"))
        {
            this.eventScript = loader.get2dTable();
            loader.reset();
        }
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        this.scrollWidth = 100;
        // playIntro chooses between the scripted intro (state 0 with "boss" music) and going
        // straight to the main menu (state 1 with "open" music). It is cleared, so later entries
        // skip the intro.
        if (this.playIntro)
        {
            // This switchState call runs before initPlayer further down. The branches of
            // switchState that touch the player are guarded by a null check.
            this.switchState((byte) 0);
            this.playMusic("boss");
            this.playIntro = false;
        }
        else
        {
            this.switchState((byte) 1);
            this.playMusic("open");
        }
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        this.scrollWidth = 140;
        this.loadChapter();
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        this.scrollWidth = 160;
        this.loadObjectSprites();
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        this.scrollWidth = 180;
        this.loadBarricades();
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        this.scrollWidth = 200;
        this.initPlayer();
        // This must come after initPlayer because it uses player.cameraRig. lookAt receives a
        // position and a direction, here a point on the negative x side looking along negative z.
        if (this.menuState == 0)
        {
            // 开场动画的初始位置与朝向
            this.player.cameraRig.lookAt(new Vector3(-245.0f, 15.0f, 0.0f),new Vector3(0.0f, 0.0f, -1.0f));
        }
        if (this.scrollX < this.scrollWidth)
        {
            this.scrollX = this.scrollWidth;
        }
        // The final target is the screen width. After initEnemies and the two settings loads,
        // scrollX is then forced to 240.
        this.scrollWidth = getScreenWidth();
        this.initEnemies();
        this.loadSmsSettings();
        backOneStage = false;
        this.loadSettings();
        this.scrollX = 240;
        // Always returns true; all loading happens within this single call.
        return true;
    }

    // 这个菜单渲染
    public final void drawScene(Graphics g)
    {
        // Painting order is the optional white flash fill, the 3D scene, the UI form, the
        // per-state overlays, and finally drawMessageOverlay, so any dialog appears above
        // everything else.
        if (EffectManager.flashScreen)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        }
        this.renderScene3d(g);
        this.uiForm.paint(g);
        switch (this.menuState)
        {
            case 0:
                // The scope overlay is drawn only while aiming with weapon type 1 or 13, and only
                // when the player's animation frame is outside 166 to 173.
                if (this.player.aiming && (this.player.currentWeapon.type == 1 || this.player.currentWeapon.type == 13) && (this.player.model.getAnimFrame() <= 165 || this.player.model.getAnimFrame() >= 174))
                {
                    this.player.currentWeapon.drawScope(g);
                }
                // 底部居中的提示文字
                if (!this.firstRun)
                {
                    // x = (screenWidth - textWidth) >> 1, because subtraction binds tighter than
                    // the shift; on a 240-wide screen a 100-pixel string gets x = 70. y is two
                    // font heights above the bottom, and anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.drawString(this.getString(167), getScreenWidth() - stringWidth(getString(167)) >> 1, getScreenHeight() - (getFont().getHeight() << 1), 20);
                }
                this.drawHud(g);
                // Letterbox opening, with k = 10 - transitionFrame. The top strip of frame 235
                // sits at y = 117 - 13k with black above it. The vertically flipped strip
                // (transform 1, Sprite.TRANS_MIRROR_ROT180) sits at y = 160 + 13k, with black
                // below it from 203 + 13k. At k = 9 the strips reach 0 and 277, the resting
                // positions.
                if (this.transitionFrame > 0)
                {
                    // Counting down from 11, the first painted frame uses k = -1 and the second,
                    // at 10, is solid black. Frames 9 down to 1 then open the bars.
                    if (this.transitionFrame == 10)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    else
                    {
                        // Each strip is made of three copies at x 0, 80 and 160. The flipped
                        // copies draw an 80 by 43 region of the frame.
                        g.drawImage(this.uiForm.getFrame(235), 0, 117 - (10 - this.transitionFrame) * 13, 20);
                        g.drawImage(this.uiForm.getFrame(235), 80, 117 - (10 - this.transitionFrame) * 13, 20);
                        g.drawImage(this.uiForm.getFrame(235), 160, 117 - (10 - this.transitionFrame) * 13, 20);
                        g.setColor(0);
                        g.fillRect(0, 0, getScreenWidth(), 117 - (10 - this.transitionFrame) * 13);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 0, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 80, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 160, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 0, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 80, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 160, 160 + (10 - this.transitionFrame) * 13, 20);
                        g.setColor(0);
                        // The lower black band starts at 203 + 13k and is 117 - 13k tall, so it
                        // always ends at y 320. With k = 4 it starts at 255 and is 65 tall.
                        g.fillRect(0, 203 + (10 - this.transitionFrame) * 13, getScreenWidth(), 117 - (10 - this.transitionFrame) * 13);
                    }
                    // The counter is decremented during painting. When it reaches 0, the static
                    // letterbox below is drawn on every later paint.
                    --this.transitionFrame;
                    break;
                }
                // Resting letterbox after the countdown: the top strip at y 0 and the flipped
                // bottom strip at 277, the same positions reached at k = 9.
                g.drawImage(this.uiForm.getFrame(235), 0, 0, 20);
                g.drawImage(this.uiForm.getFrame(235), 80, 0, 20);
                g.drawImage(this.uiForm.getFrame(235), 160, 0, 20);
                g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 0, 277, 20);
                g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 80, 277, 20);
                g.drawRegion(this.uiForm.getFrame(235), 0, 0, 80, 43, 1, 160, 277, 20);
                break;
            case 8:
                // In the about state, cursorImage is centred horizontally 40 pixels above the
                // bottom edge.
                g.drawImage(GameScreen.cursorImage, getScreenWidth() - GameScreen.cursorImage.getWidth() >> 1, getScreenHeight() - 40, 20);
                break;
        }
        this.drawMessageOverlay(g);
    }

    /**
     * Prepares the UI and variables for newState, then stores it. lastMenuState takes the old
     * value first, and menuState is assigned only at the end, so code inside each case still sees
     * the previous state. Callers generally deactivate the widget they are leaving; this method
     * activates the one being entered.
     */
    private void switchState(final byte newState)
    {
        this.lastMenuState = this.menuState;
        switch (newState)
        {
            case 0:
                // Rewinds both intro scripts and starts the 11-frame letterbox countdown that
                // drawScene consumes.
                this.commandStep = 0;
                this.eventStep = 0;
                this.transitionFrame = 11;
                break;
            case 1:
                // A menuOption of 1 or less, such as its initial 0, is replaced by a default: 3
                // when hasSavedGame is true, otherwise 4, since option 3 is reachable only with a
                // save. An option chosen earlier is kept, so returning from a submenu highlights
                // the same entry again.
                if (this.menuOption <= 1)
                    if (this.hasSavedGame)
                    {
                        this.menuOption = 3;
                    }
                    else
                    {
                        this.menuOption = 4;
                    }
                this.uiForm.setWidgetActive("menu", true);
                // st6 shows the current option's frame. The slide starts at its resting step 2,
                // the wobble restarts at phase 0, and the idle timer gets a fresh interval.
                this.uiForm.getWidget("menu").getControl("st6").setFrame(0, this.optionFrames[this.menuOption - 3]);
                this.uiForm.getWidget("menu").getControl("st6").setVisible(true);
                this.uiForm.getWidget("menu").getControl("st16").setVisible(false);
                this.slideStep = 2;
                this.wobblePhase = 0;
                this.randomCounter = 0;
                this.randomInterval = this.randomInt(30);
                // Intro enemies that are still active are finished, so none keep running behind
                // the main menu.
                for (int i = 0; i < this.enemyCount; ++i)
                {
                    if (this.enemies[i].active)
                    {
                        this.enemies[i].finish();
                    }
                }
                // Clearing firstRun enables skipping any later intro with the 65568 key, and makes
                // drawScene show the string-167 prompt.
                this.firstRun = false;
                if (this.player != null)
                {
                    // An aiming player is first moved to state 7 and then to state 0; state 15
                    // uses the same two-step reset.
                    if (this.player.aiming)
                    {
                        this.player.changeState((byte) 7);
                    }
                    this.player.changeState((byte) 0);
                }
                // Saving here persists the settings every time a submenu returns to the main menu.
                // handleSettingsNav therefore restores backed-up values before calling this.
                this.saveSettings();
                break;
            case 3:
                // Continue picker. The highlight starts on slot 0 even if that slot is empty; in
                // that case the empty value 6710886 wins over the highlight 16748878, because the
                // used check comes first. st9 marks the row at y = 66 + 30 * slot, which gives 66,
                // 96 or 126.
                this.saveSlot = 0;
                this.uiForm.setWidgetActive("rms", true);
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setText(this.getString(i + 90));
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).setVisible(true);
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                // st10 uses frame 13 in this picker. State 4 uses 77 while choosing a source slot
                // and 13 while choosing its target, and state 11 uses 146.
                this.uiForm.getWidget("rms").getControl("st10").setFrame(0, 13);
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
                break;
            case 4:
                // Both slot cursors start at 0. backupSlot is highlighted first because
                // updateNewGameSlots begins in its source phase, inSlotMenu having been set before
                // this call.
                this.backupSlot = (this.saveSlot = 0);
                this.uiForm.setWidgetActive("rms", true);
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.backupSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setText(this.getString(i + 90));
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).setVisible(true);
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.backupSlot));
                this.uiForm.getWidget("rms").getControl("st10").setFrame(0, 77);
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.backupSlot));
                break;
            case 5:
                this.saveSlot = 0;
                // Record-slot picker on the sucrms widget. The slot labels are st5 to st7, and the
                // markers st8 and st9 move 38 pixels per slot: 83/100 for slot 0, 121/138 for slot
                // 1, 159/176 for slot 2.
                this.uiForm.setWidgetActive("sucrms", true);
                this.uiForm.getWidget("sucrms").getControl("st11").setColor(13421772);
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                        this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(6710886);
                    else if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16777215);
                    }
                }
                this.uiForm.getWidget("sucrms").getControl("st8").setY((short) (83 + 38 * this.saveSlot));
                this.uiForm.getWidget("sucrms").getControl("st9").setY((short) (100 + 38 * this.saveSlot));
                this.uiForm.getWidget("sucrms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("sucrms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
                break;
            case 6:
                this.uiForm.setWidgetActive("setting", true);
                this.uiForm.getWidget("setting").getControl("ta0").setColor(10328987);
                for (int i = 0; i < 5; ++i)
                    this.uiForm.getWidget("setting").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setText(this.getString(i + 137));
                // The current settings are backed up before the screen is shown, so leaving with
                // the 262144 key can restore them in handleSettingsNav.
                this.backupSettings();
                this.refreshSettings();
                break;
            case 7:
                this.uiForm.setWidgetActive("help", true);
                this.pageIndex = 0;
                // menuSize is the text box's page count plus one.
                this.menuSize = ((RichTextBox) this.uiForm.getWidget("help").getControl("ta0")).getPageCount() + 1;
                this.uiForm.getWidget("help").getControl("ta0").setColor(16777215);
                this.refreshHelp();
                break;
            case 8:
                // This case deactivates the menu widget itself. The about text is a literal in
                // code rather than a getString entry.
                this.uiForm.setWidgetActive("menu", false);
                this.uiForm.setWidgetActive("about", true);
                this.uiForm.getWidget("about").getControl("ta0").setColor(16777215);
                this.uiForm.getWidget("about").getControl("ta0").setVisible(true);
                this.uiForm.getWidget("about").getControl("ta0").setText("游戏名称:\\杀戮机器-纳粹僵尸\\发行商：星河互娱\\开发商：青松工作室\\客服电话：\\010-55501234\\客服Email:\\support@service.example");
                break;
            case 11:
                // New-game picker. Every slot can be selected, so no row is greyed, and st10 shows
                // frame 146.
                this.saveSlot = 0;
                this.uiForm.setWidgetActive("rms", true);
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setText(this.getString(i + 90));
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).setVisible(true);
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("st10").setFrame(0, 146);
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
                break;
            case 12:
                // Each of the three info tabs (states 12, 13 and 14) resets the list cursor and
                // window, highlights its own tab label with 16763955 and dims the other two with
                // 5460819.
                this.listCursor = 0;
                this.listOffset = 0;
                this.uiForm.setWidgetActive("infosuc", true);
                this.uiForm.getWidget("infosuc").getControl("st7").setColor(16763955);
                this.uiForm.getWidget("infosuc").getControl("st8").setColor(5460819);
                this.uiForm.getWidget("infosuc").getControl("st9").setColor(5460819);
                this.uiForm.getWidget("infosuc").getControl("ta0").setColor(10066329);
                // Progress is weighted: each achievement adds column 1 of its tables[12] row to
                // total, and also to done if it is earned. With weights 10, 20 and 30 and the
                // first and third earned, st35 shows 40/60. tables[12] needs at least
                // achievements.length rows.
                int total = 0;
                int done = 0;
                for (int i = 0; i < this.achievements.length; ++i)
                {
                    total += this.tables[12][i][1];
                    if (this.achievements[i])
                    {
                        done += this.tables[12][i][1];
                    }
                }
                this.uiForm.getWidget("infosuc").getControl("st35").setGlyphs(36, done + "/" + total, 7, 10);
                this.refreshAchievementList();
                break;
            case 13:
                this.listCursor = 0;
                this.listOffset = 0;
                this.uiForm.setWidgetActive("infogun", true);
                this.uiForm.getWidget("infogun").getControl("st8").setColor(16763955);
                this.uiForm.getWidget("infogun").getControl("st7").setColor(5460819);
                this.uiForm.getWidget("infogun").getControl("st9").setColor(5460819);
                this.uiForm.getWidget("infogun").getControl("ta0").setColor(10066329);
                this.refreshGunList();
                break;
            case 14:
                this.listCursor = 0;
                this.listOffset = 0;
                this.uiForm.setWidgetActive("infostat", true);
                this.uiForm.getWidget("infostat").getControl("st9").setColor(16763955);
                this.uiForm.getWidget("infostat").getControl("st7").setColor(5460819);
                this.uiForm.getWidget("infostat").getControl("st8").setColor(5460819);
                this.refreshStatList();
                break;
            case 15:
                this.uiForm.setWidgetActive("menu", true);
                // Hides st1 to st16 so the reveal in update can show them one by one; st0 is left
                // as it is.
                for (int i = 1; i < 17; ++i)
                {
                    this.uiForm.getWidget("menu").getControl("st" + i).setVisible(false);
                }
                // 菜单元素从第0步开始逐步展开
                this.revealStep = 0;
                // Same cleanup as state 1: intro enemies are finished and the player is returned
                // to state 0.
                for (int i = 0; i < this.enemyCount; ++i)
                {
                    if (this.enemies[i].active)
                    {
                        this.enemies[i].finish();
                    }
                }
                if (this.player != null)
                {
                    if (this.player.aiming)
                    {
                        this.player.changeState((byte) 7);
                    }
                    this.player.changeState((byte) 0);
                }
                break;
        }
        this.menuState = newState;
    }

    /**
     * Per-tick driver. It does nothing until initialized is set, reads keys once, runs the handler
     * for menuState, and then updates the player, the effects and the UI widgets; dt is passed
     * only to the widgets. A handler that calls switchState still finishes the rest of its case on
     * the same tick.
     */
    public final void update(final int dt)
    {

        if (!this.initialized)
        {
            return;
        }
        this.pollKeys();
        switch (this.menuState)
        {
            case 0:
                // 脚本播完或按键跳过时，结束开场动画
                if (this.commandStep >= this.trackCommands.length || (!this.firstRun && this.isKeyPressed(65568)))
                {
                    // The camera is placed from tables[11][chapter]: columns 0 to 2 are the lookAt
                    // position and columns 3 to 5 the direction, as in isReady. This runs both
                    // when the script is exhausted and when the skip key is pressed, so the menu
                    // always starts from the same pose.
                    this.player.cameraRig.lookAt(new Vector3(this.tables[11][this.chapter][0], this.tables[11][this.chapter][1], this.tables[11][this.chapter][2]), new Vector3(this.tables[11][this.chapter][3], this.tables[11][this.chapter][4], this.tables[11][this.chapter][5]));
                    this.switchState((byte) 15);
                    this.handleMessageInput();
                    this.playMusic("open");
                    break;
                }
                // Every command in the current row is applied in order within one tick, so a
                // single row can combine an action with a state change.
                for (int j = 0; j < this.trackCommands[this.commandStep].length; ++j)
                {
                    switch (this.trackCommands[this.commandStep][j])
                    {
                        // Codes 0 to 5 pass the same number to performAction and then put the
                        // player in state 2.
                        case 0:
                            this.player.performAction((byte) 0);
                            this.player.changeState((byte) 2);
                            break;
                        case 1:
                            this.player.performAction((byte) 1);
                            this.player.changeState((byte) 2);
                            break;
                        case 2:
                            this.player.performAction((byte) 2);
                            this.player.changeState((byte) 2);
                            break;
                        case 3:
                            this.player.performAction((byte) 3);
                            this.player.changeState((byte) 2);
                            break;
                        case 4:
                            this.player.performAction((byte) 4);
                            this.player.changeState((byte) 2);
                            break;
                        case 5:
                            this.player.performAction((byte) 5);
                            this.player.changeState((byte) 2);
                            break;
                        case 10:
                            // For weapon types 0, 1, 6 to 8, 13 and 15, a player in state 4 has
                            // its action marked done before switching to state 3. Any other weapon
                            // or state switches directly.
                            if (((this.player.currentWeapon.type >= 6 && this.player.currentWeapon.type <= 8) || this.player.currentWeapon.type == 0 || this.player.currentWeapon.type == 1 || this.player.currentWeapon.type == 15 || this.player.currentWeapon.type == 13) && this.player.getState() == 4)
                                this.player.actionDone = true;
                            this.player.changeState((byte) 3);
                            break;
                        case 11:
                            this.player.changeState((byte) 8);
                            break;
                        case 12:
                            // Code 12 returns the player to state 0 only when the player accepts
                            // input and is not in state 6, so it cannot cut state 6 short.
                            if (this.player.canInput && this.player.getState() != 6)
                                this.player.changeState((byte) 0);
                            break;
                        case 13:
                            this.player.changeState((byte) 6);
                            break;
                        case 14:
                            this.player.changeState((byte) 5);
                            break;
                        case 15:
                            this.player.changeState((byte) 7);
                            break;
                        case 16:
                            // Code 16 swaps between the weapons of Creature.slots[0] and slots[1].
                            // From slot 0 the next weapon is slot 1's, from slot 1 it is slot 0's,
                            // and any other slot leaves the next weapon unchanged. actionDone is
                            // forced true before state 9.
                            if (this.player.currentWeapon.slot == 0)
                                this.player.setNextWeapon(Creature.slots[1].listIndex);
                            else if (this.player.currentWeapon.slot == 1)
                            {
                                this.player.setNextWeapon(Creature.slots[0].listIndex);
                            }
                            if (!this.player.actionDone)
                            {
                                this.player.actionDone = true;
                            }
                            this.player.changeState((byte) 9);
                            break;
                    }
                }
                // commandStep is incremented before the event check, so an event row with step 1
                // fires right after trackCommands row 0 has run.
                ++this.commandStep;
                // At most one event fires per tick. A row whose step value has already passed is
                // never matched, and because eventStep cannot move past it, no later row fires
                // either.
                if (this.eventStep < this.eventScript.length && this.eventScript[this.eventStep][0] == this.commandStep)
                {
                    switch (this.eventScript[this.eventStep][1])
                    {
                        case 0:
                            // Type 0 spawns effect 5 at the position in columns 2 to 4, oriented
                            // by the camera's forward vector.
                            EffectManager.spawnEffect((byte) 5, new Vector3(this.eventScript[this.eventStep][2], this.eventScript[this.eventStep][3], this.eventScript[this.eventStep][4]), this.player.cameraRig.forward);
                            break;
                        case 1:
                            // Type 1 places enemy column 2, configured with column 3 and
                            // positioned at columns 4 to 6, standing still. It gets looping
                            // animation 3 when randomInt(10) is below 5, otherwise animation 2.
                            this.enemies[this.eventScript[this.eventStep][2]].configure(this.eventScript[this.eventStep][3], this.player);
                            this.enemies[this.eventScript[this.eventStep][2]].setPosition(this.eventScript[this.eventStep][4], this.eventScript[this.eventStep][5], this.eventScript[this.eventStep][6]);
                            this.enemies[this.eventScript[this.eventStep][2]].spawn();
                            this.enemies[this.eventScript[this.eventStep][2]].setMoving(false);
                            if (this.randomInt(10) < 5)
                            {
                                this.enemies[this.eventScript[this.eventStep][2]].setAnimation((byte) 3, (byte) 1, (byte) 3, true);
                                break;
                            }
                            this.enemies[this.eventScript[this.eventStep][2]].setAnimation((byte) 2, (byte) 1, (byte) 3, true);
                            break;
                        case 2:
                            // Type 2 is like type 1, but it also sets targetIndex from column 7
                            // and leaves movement and animation as spawn leaves them.
                            this.enemies[this.eventScript[this.eventStep][2]].configure(this.eventScript[this.eventStep][3], this.player);
                            this.enemies[this.eventScript[this.eventStep][2]].setPosition(this.eventScript[this.eventStep][4], this.eventScript[this.eventStep][5], this.eventScript[this.eventStep][6]);
                            this.enemies[this.eventScript[this.eventStep][2]].targetIndex = this.eventScript[this.eventStep][7];
                            this.enemies[this.eventScript[this.eventStep][2]].spawn();
                            break;
                        case 3:
                            // Type 3 zeroes stat 0 of enemy column 2, plays animation 20 and
                            // spawns effect 0. The effect position is the enemy's position raised
                            // by 10 plus randomInt(5), offset by its forward vector scaled by 5.
                            // Type 4 spawns the same effect without touching stats or animation.
                            this.enemies[this.eventScript[this.eventStep][2]].stats[0] = 0.0f;
                            this.enemies[this.eventScript[this.eventStep][2]].setAnimation((byte) 20, (byte) 1, (byte) 2, true);
                            Vector3 pos = this.enemies[this.eventScript[this.eventStep][2]].model.position.copy();
                            pos.yComp += 10 + this.randomInt(5);
                            pos.add(this.enemies[this.eventScript[this.eventStep][2]].model.forward.scale(5.0f));
                            EffectManager.spawnEffect((byte) 0, pos, this.player.cameraRig.forward);
                            break;
                        case 4:
                            pos = this.enemies[this.eventScript[this.eventStep][2]].model.position.copy();
                            pos.yComp += 10 + this.randomInt(5);
                            pos.add(this.enemies[this.eventScript[this.eventStep][2]].model.forward.scale(5.0f));
                            EffectManager.spawnEffect((byte) 0, pos, this.player.cameraRig.forward);
                            break;
                        case 5:
                            // Type 5 zeroes stat 1, plays animation 20, and spawns effect 2 at a
                            // fixed 13 units above the enemy.
                            this.enemies[this.eventScript[this.eventStep][2]].stats[1] = 0.0f;
                            this.enemies[this.eventScript[this.eventStep][2]].setAnimation((byte) 20, (byte) 1, (byte) 2, true);
                            pos = this.enemies[this.eventScript[this.eventStep][2]].model.position.copy();
                            pos.yComp += 13.0f;
                            EffectManager.spawnEffect((byte) 2, pos, this.player.cameraRig.forward);
                            break;
                        case 6:
                            // Types 6 and 7 act on barricade column 2: type 6 sets its progress to
                            // column 3, and type 7 marks it as repairing.
                            this.barricades[this.eventScript[this.eventStep][2]].setProgress(this.eventScript[this.eventStep][3]);
                            break;
                        case 7:
                            this.barricades[this.eventScript[this.eventStep][2]].repairing = true;
                            break;
                        case 8:
                            // Type 8 restarts the hit flash at 24 only when the current timer is
                            // 20 or less, so a flash that has just begun is not restarted.
                            // splatSide gets randomInt(2).
                            if (this.player.hitFlashTimer <= 20)
                            {
                                this.player.hitFlashTimer = 24;
                                this.player.splatSide = (byte) this.randomInt(2);
                            }
                            break;
                    }
                    ++this.eventStep;
                }
                // Active enemies are culled against the camera view each tick before their own
                // update; inactive enemies are skipped entirely.
                for (int j = 0; j < this.enemyCount; ++j)
                {
                    if (this.enemies[j].active)
                    {
                        if (!this.player.cameraRig.isInView(this.enemies[j].model.position))
                            this.enemies[j].model.visible = false;
                        else
                        {
                            this.enemies[j].model.visible = true;
                        }
                        this.enemies[j].update();
                    }
                }
                // All barricades update on every intro tick.
                for (int j = 0; j < this.barricades.length; ++j)
                {
                    this.barricades[j].update();
                }
                break;
            case 1:
                // Slide of st6 between options. Moving up (slideStep starts at 1), x goes 50, then
                // 240; at -1 the step jumps to 4 and the new frame is set; then x goes 120, 82 and
                // 85 at rest. Moving down (slideStep starts at 3), x goes 120, then 240; at 5 the
                // step jumps to 0 and the new frame is set; then x goes 50, 88 and 85 at rest.
                if (this.slideStep >= 0 && this.slideStep <= 4)
                {
                    // 按切换方向取 st6 的横坐标
                    if (this.navigatingUp)
                    {
                        this.uiForm.getWidget("menu").getControl("st6").setX(this.slideXsUp[this.slideStep]);
                    }
                    else
                    {
                        this.uiForm.getWidget("menu").getControl("st6").setX(this.slideXsDown[this.slideStep]);
                    }
                }
                // While slideStep is away from 2, all menu input, including pending dialogs,
                // waits; only the animation advances.
                if (this.slideStep < 2)
                {
                    if (!this.navigatingUp)
                    {
                        ++this.slideStep;
                    }
                    else if (this.slideStep < 0)
                    {
                        this.slideStep = 4;
                        this.uiForm.getWidget("menu").getControl("st6").setFrame(0, this.optionFrames[this.menuOption - 3]);
                    }
                    else
                    {
                        --this.slideStep;
                    }
                }
                else if (this.slideStep > 2)
                {
                    if (!this.navigatingUp)
                    {
                        if (this.slideStep > 4)
                        {
                            this.slideStep = 0;
                            this.uiForm.getWidget("menu").getControl("st6").setFrame(0, this.optionFrames[this.menuOption - 3]);
                        }
                        else
                        {
                            ++this.slideStep;
                        }
                    }
                    else
                    {
                        --this.slideStep;
                    }
                }
                else if (this.messageType == 1)
                {
                    // A type-1 dialog answered with result 0 opens state 4 in its source-slot
                    // phase, and result 1 opens state 11. Any other answer stays on the menu.
                    this.handleMessageInput();
                    if (this.result == 0)
                    {
                        this.inSlotMenu = true;
                        this.switchState((byte) 4);
                        this.uiForm.setWidgetActive("menu", false);
                    }
                    else if (this.result == 1)
                    {
                        this.switchState((byte) 11);
                        this.uiForm.setWidgetActive("menu", false);
                    }
                }
                else if (this.messageType == 0)
                {
                    this.handleMessageInput();
                }
                else if (this.isKeyPressed(196640))
                {
                    // On confirm, option 4 goes to state 11, option 10 hands over to
                    // GameStateMachine state 4, option 9 calls openMoreGames, and options 3 and 5
                    // to 8 use the option number as the state number.
                    if (this.menuOption == 4)
                    {
                        this.switchState((byte) 11);
                        this.uiForm.setWidgetActive("menu", false);
                    }
                    else if (this.menuOption == 10)
                    {
                        GameStateMachine.getInstance().setState((byte) 4);
                    }
                    else if (this.menuOption == 9)
                    {
                        this.openMoreGames();
                    }
                    else
                    {
                        this.switchState(this.menuOption);
                        this.uiForm.setWidgetActive("menu", false);
                    }
                }
                else if (this.isKeyPressed(32832))
                {
                    // With a save, the option wraps from 10 back to 3. Without one, it wraps from
                    // 10 to 4, so option 3 is never highlighted.
                    if (this.hasSavedGame)
                    {
                        if (this.menuOption == 10)
                        {
                            this.menuOption = 3;
                        }
                        else
                        {
                            ++this.menuOption;
                        }
                    }
                    else if (this.menuOption == 10)
                    {
                        this.menuOption = 4;
                    }
                    else
                    {
                        ++this.menuOption;
                    }
                        // Moving slideStep from 2 to 1 with navigatingUp set starts the upward
                        // slide; the frame changes later, when the slide reaches -1.
                        --this.slideStep;
                        this.navigatingUp = true;
                }
                else if (this.isKeyPressed(16400))
                {
                    // The other direction wraps from 3 (or from 4 without a save) to 10.
                    if (this.hasSavedGame)
                    {
                        if (this.menuOption == 3)
                        {
                            this.menuOption = 10;
                        }
                        else
                        {
                            --this.menuOption;
                        }
                    }
                    else if (this.menuOption == 4)
                    {
                        this.menuOption = 10;
                    }
                    else
                    {
                        --this.menuOption;
                    }
                        // slideStep 3 with navigatingUp cleared starts the downward slide.
                        ++this.slideStep;
                        this.navigatingUp = false;
                }
                // st7/st8 按 0-2-3 的节奏左右抖动
                if (this.wobblePhase == 0)
                {
                    // st7 sits at x 36 and st8 at x 190 during phases 0 and 1, then at 34 and 192
                    // during phases 2 and 3. The pair therefore shifts 2 pixels outward and back
                    // every two ticks.
                    ++this.wobblePhase;
                    this.uiForm.getWidget("menu").getControl("st7").setX((short) 36);
                    this.uiForm.getWidget("menu").getControl("st8").setX((short) 190);
                }
                else if (this.wobblePhase == 2)
                {
                    ++this.wobblePhase;
                    this.uiForm.getWidget("menu").getControl("st7").setX((short) 34);
                    this.uiForm.getWidget("menu").getControl("st8").setX((short) 192);
                }
                else if (this.wobblePhase == 3)
                {
                    this.wobblePhase = 0;
                }
                else
                {
                    ++this.wobblePhase;
                }
                // Once randomCounter reaches randomInterval, a random idle action is chosen. Each
                // of the four choices maps player state 0 and player state 1 to a different new
                // state, and does nothing for any other state.
                if (this.randomCounter >= this.randomInterval)
                {
                    this.randomInterval = 20 + this.randomInt(30);
                    this.randomCounter = 0;
                    switch (this.randomInt(4))
                    {
                        case 0:
                            if (this.player.getState() == 0)
                            {
                                this.player.changeState((byte) 4);
                                break;
                            }
                            if (this.player.getState() == 1)
                            {
                                this.player.changeState((byte) 6);
                                break;
                            }
                            break;
                        case 1:
                            if (this.player.getState() == 0)
                            {
                                this.player.changeState((byte) 5);
                                break;
                            }
                            if (this.player.getState() == 1)
                            {
                                this.player.changeState((byte) 7);
                                break;
                            }
                            break;
                        case 2:
                            if (this.player.getState() == 0)
                            {
                                this.player.changeState((byte) 2);
                                break;
                            }
                            if (this.player.getState() == 1)
                            {
                                this.player.changeState((byte) 7);
                                break;
                            }
                            break;
                        case 3:
                            if (this.player.getState() == 0)
                            {
                                this.player.changeState((byte) 3);
                                break;
                            }
                            if (this.player.getState() == 1)
                            {
                                this.player.changeState((byte) 6);
                                break;
                            }
                            break;
                    }
                }
                else
                {
                    ++this.randomCounter;
                }
                // When the current animation ends and more than 10 ticks have passed since the
                // last random action, the player settles to state 1 if in state 5, or to state 0
                // otherwise. Within those 10 ticks, states 2, 3 and 6 are re-entered to play
                // again, and other states are left alone.
                if (this.player.isAnimationDone())
                {
                    if (this.randomCounter > 10)
                    {
                        if (this.player.getState() == 5)
                        {
                            this.player.changeState((byte) 1);
                            break;
                        }
                        this.player.changeState((byte) 0);
                        break;
                    }
                    else
                    {
                        if (this.player.getState() == 3 || this.player.getState() == 6 || this.player.getState() == 2)
                        {
                            this.player.changeState(this.player.getState());
                            break;
                        }
                        break;
                    }
                }
                break;
            case 2:
                // State 2 lasts only one tick: chapter, mode and stage are reset to 0 and
                // GameStateMachine moves to state 9.
                this.chapter = 0;
                this.gameMode = 0;
                this.stage = 0;
                GameStateMachine.getInstance().setState((byte) 9);
                break;
            case 3:
                updateContinueSlots();
                break;
            case 4:
                this.updateNewGameSlots();
                break;
            case 5:
                this.selectRecordSlot();
                break;
            case 6:
                this.handleSettingsNav();
                break;
            case 7:
                this.handleHelpNav();
                break;
            case 8:
                // Only the 262144 key leaves the about screen; it deactivates the widget here and
                // rebuilds the main menu.
                if (this.isKeyPressed(262144))
                {
                    this.uiForm.setWidgetActive("about", false);
                    this.switchState((byte) 1);
                    break;
                }
                break;
            case 11:
                this.updateSaveSlots();
                break;
            case 12:
                // The 16400 and 32832 keys cycle through the three info tabs: 12 goes to 14 or 13,
                // 13 goes to 12 or 14, and 14 goes to 13 or 12.
                if (this.isKeyPressed(16400))
                {
                    this.uiForm.setWidgetActive("infosuc", false);
                    this.switchState((byte) 14);
                }
                else if (this.isKeyPressed(32832))
                {
                    this.uiForm.setWidgetActive("infosuc", false);
                    this.switchState((byte) 13);
                }
                else if (this.isKeyPressed(4100))
                {
                    // Moving back from the first entry wraps to the last one and shows the final
                    // window, with offset = length - listSize clamped to 0. Otherwise the window
                    // scrolls up only when the cursor is on its top row.
                    if (this.listCursor == 0)
                    {
                        this.listCursor = this.tables[12].length - 1;
                        this.listOffset = this.tables[12].length - this.listSize;
                        if (this.listOffset < 0)
                        {
                            this.listOffset = 0;
                        }
                    }
                    else
                    {
                        if (this.listOffset > 0 && this.listOffset == this.listCursor)
                        {
                            --this.listOffset;
                        }
                        --this.listCursor;
                    }
                    this.refreshAchievementList();
                }
                else if (this.isKeyPressed(8448))
                {
                    // Moving forward wraps from the last entry to the top. Otherwise the window
                    // scrolls once the cursor leaves it: with 10 rows and listSize 5, moving the
                    // cursor from 4 to 5 gives 5 - 0 >= 5 and 0 + 5 < 10, so listOffset becomes 1.
                    if (this.listCursor == this.tables[12].length - 1)
                    {
                        this.listCursor = 0;
                        this.listOffset = 0;
                    }
                    else
                    {
                        ++this.listCursor;
                        if (this.listCursor - this.listOffset >= this.listSize && this.listOffset + this.listSize < this.tables[12].length)
                        {
                            ++this.listOffset;
                        }
                    }
                    this.refreshAchievementList();
                }
                else if (this.isKeyPressed(262144))
                {
                    // Back from any info tab returns to the state-5 slot picker, not to the main
                    // menu.
                    this.uiForm.setWidgetActive("infosuc", false);
                    this.switchState((byte) 5);
                }
                break;
            case 13:
                if (this.isKeyPressed(16400))
                {
                    this.uiForm.setWidgetActive("infogun", false);
                    this.switchState((byte) 12);
                }
                else if (this.isKeyPressed(32832))
                {
                    this.uiForm.setWidgetActive("infogun", false);
                    this.switchState((byte) 14);
                }
                else if (this.isKeyPressed(4100))
                {
                    // The gun list uses the same scrolling scheme over tables[1], with a fixed
                    // window of 5 rows instead of listSize.
                    if (this.listCursor == 0)
                    {
                        this.listCursor = this.tables[1].length - 1;
                        this.listOffset = this.tables[1].length - 5;
                        if (this.listOffset < 0)
                        {
                            this.listOffset = 0;
                        }
                    }
                    else
                    {
                        if (this.listOffset > 0 && this.listOffset == this.listCursor)
                        {
                            --this.listOffset;
                        }
                        --this.listCursor;
                    }
                    this.refreshGunList();
                }
                else if (this.isKeyPressed(8448))
                {
                    if (this.listCursor == this.tables[1].length - 1)
                    {
                        this.listCursor = 0;
                        this.listOffset = 0;
                    }
                    else
                    {
                        ++this.listCursor;
                        if (this.listCursor - this.listOffset >= 5 && this.listOffset + 5 < this.tables[1].length)
                        {
                            ++this.listOffset;
                        }
                    }
                    this.refreshGunList();
                }
                else if (this.isKeyPressed(262144))
                {
                    this.uiForm.setWidgetActive("infogun", false);
                    this.switchState((byte) 5);
                }
                break;
            case 14:
                if (this.isKeyPressed(16400))
                {
                    this.uiForm.setWidgetActive("infostat", false);
                    this.switchState((byte) 13);
                }
                else if (this.isKeyPressed(32832))
                {
                    this.uiForm.setWidgetActive("infostat", false);
                    this.switchState((byte) 12);
                }
                else if (this.isKeyPressed(4100))
                {
                    // The stat list covers tables[13].length - 1 entries, leaving out the last
                    // row. The cursor tops out at length - 2 and the window is 6 rows, so the wrap
                    // offset is (length - 1) - 6. With 11 rows, wrapping lands on cursor 9 with
                    // offset 4.
                    if (this.listCursor == 0)
                    {
                        this.listCursor = this.tables[13].length - 2;
                        this.listOffset = this.tables[13].length - 7;
                        if (this.listOffset < 0)
                        {
                            this.listOffset = 0;
                        }
                    }
                    else
                    {
                        if (this.listOffset > 0 && this.listOffset == this.listCursor)
                        {
                            --this.listOffset;
                        }
                        --this.listCursor;
                    }
                    this.refreshStatList();
                }
                else if (this.isKeyPressed(8448))
                {
                    if (this.listCursor == this.tables[13].length - 2)
                    {
                        this.listCursor = 0;
                        this.listOffset = 0;
                    }
                    else
                    {
                        ++this.listCursor;
                        // Scrolling stops once the 6-row window shows the last listed entry, which
                        // is at index length - 2.
                        if (this.listCursor - this.listOffset >= 6 && this.listOffset + 6 < this.tables[13].length - 1)
                        {
                            ++this.listOffset;
                        }
                    }
                    this.refreshStatList();
                }
                else if (this.isKeyPressed(262144))
                {
                    this.uiForm.setWidgetActive("infostat", false);
                    this.switchState((byte) 5);
                }
                break;
            case 15:
                // 按步数逐步显示并弹动菜单元素，24步后进入主菜单
                if (this.revealStep < 24)
                {
                    // st9 starts off to the left at x -162 and snaps to 0 one tick later, when st1
                    // appears.
                    if (this.revealStep == 1)
                    {
                        this.uiForm.getWidget("menu").getControl("st9").setX((short) -162);
                        this.uiForm.getWidget("menu").getControl("st9").setVisible(true);
                    }
                    else if (this.revealStep == 2)
                    {
                        this.uiForm.getWidget("menu").getControl("st1").setVisible(true);
                        this.uiForm.getWidget("menu").getControl("st9").setX((short) 0);
                    }
                    else if (this.revealStep == 7)
                    {
                        // st16 is shown for exactly one tick, at step 7, and is replaced at step 8
                        // by st10 and st11.
                        this.uiForm.getWidget("menu").getControl("st16").setVisible(true);
                    }
                    else if (this.revealStep == 8)
                    {
                        this.uiForm.getWidget("menu").getControl("st16").setVisible(false);
                        this.uiForm.getWidget("menu").getControl("st10").setVisible(true);
                        this.uiForm.getWidget("menu").getControl("st11").setVisible(true);
                    }
                    else if (this.revealStep == 13)
                    {
                        // Steps 13 to 15, 16 to 18 and 19 to 21 each bring in one more control and
                        // bounce the group by +3, -5 and +2 pixels. The net change is zero, so
                        // every control ends at the y it started with; st9, st10 and st11 take
                        // part in all three bounces.
                        this.uiForm.getWidget("menu").getControl("st13").setVisible(true);
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 3));
                    }
                    else if (this.revealStep == 14)
                    {
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() - 5));
                    }
                    else if (this.revealStep == 15)
                    {
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 2));
                    }
                    else if (this.revealStep == 16)
                    {
                        this.uiForm.getWidget("menu").getControl("st14").setVisible(true);
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 3));
                    }
                    else if (this.revealStep == 17)
                    {
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() - 5));
                    }
                    else if (this.revealStep == 18)
                    {
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 2));
                    }
                    else if (this.revealStep == 19)
                    {
                        this.uiForm.getWidget("menu").getControl("st15").setVisible(true);
                        this.uiForm.getWidget("menu").getControl("st15").setY((short) (this.uiForm.getWidget("menu").getControl("st15").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 3));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 3));
                    }
                    else if (this.revealStep == 20)
                    {
                        this.uiForm.getWidget("menu").getControl("st15").setY((short) (this.uiForm.getWidget("menu").getControl("st15").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() - 5));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() - 5));
                    }
                    else if (this.revealStep == 21)
                    {
                        this.uiForm.getWidget("menu").getControl("st15").setY((short) (this.uiForm.getWidget("menu").getControl("st15").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st14").setY((short) (this.uiForm.getWidget("menu").getControl("st14").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st13").setY((short) (this.uiForm.getWidget("menu").getControl("st13").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st9").setY((short) (this.uiForm.getWidget("menu").getControl("st9").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st10").setY((short) (this.uiForm.getWidget("menu").getControl("st10").getY() + 2));
                        this.uiForm.getWidget("menu").getControl("st11").setY((short) (this.uiForm.getWidget("menu").getControl("st11").getY() + 2));
                    }
                    else if (this.revealStep == 23)
                    {
                        // Step 23 shows every control from st0 to st16 except st6, st12 and st16.
                        // On the next tick revealStep is 24 and the main menu takes over.
                        for (int j = 0; j < 17; ++j)
                            if (j != 6 && j != 16 && j != 12)
                                this.uiForm.getWidget("menu").getControl("st" + j).setVisible(true);
                    }
                    ++this.revealStep;
                }
                else
                {
                    // switchState(1) also makes st6 visible with the current option's frame and
                    // hides st16.
                    this.switchState((byte) 1);
                }
                break;
        }
        // These calls run for every state once initialized is set, so player must exist by then.
        this.player.update();
        EffectManager.updateEffects(this.player.cameraRig.forward);
        this.uiForm.updateWidgets(dt);
    }

    /**
     * Requests the URL from DownloadLinks through the MIDlet's platformRequest, then calls
     * destroyApp(true). A ConnectionNotFoundException is printed, and destroyApp(true) is called
     * on that path as well.
     */
    private void openMoreGames()
    {
        try
        {
            downloadUrl = DownloadLinks.getDownloadUrl();
            GameCanvas.getInstance().getMidlet()
                    .platformRequest(downloadUrl);
            GameCanvas.getInstance().getMidlet().destroyApp(true);
        }
        catch (ConnectionNotFoundException e)
        {
            e.printStackTrace();
            System.out.println("QQ游戏中心 exception ");
            GameCanvas.getInstance().getMidlet().destroyApp(true);
        }
    }
    /**
     * Handles state 4 in three modes. A pending type-1 dialog answered with result 0 calls
     * continueGame and enters state 2. With inSlotMenu set, the keys move backupSlot over used
     * slots only, and confirm switches to choosing saveSlot among all three slots. In that target
     * phase, confirm raises dialog 88 or 83, and back returns to the source phase.
     */
    private void updateNewGameSlots()
    {
        if (this.messageType == 1)
        {
            this.handleMessageInput();
            if (this.result == 0)
            {
                this.continueGame();
                this.uiForm.setWidgetActive("rms", false);
                this.switchState((byte) 2);
            }
        }
        else if (this.inSlotMenu)
        {
            if (this.isKeyPressed(4100))
            {
                // Wrap first, then skip unused slots downward with wrap-around. From slot 0 with
                // only slot 1 used, the cursor wraps to 2, finds it empty, and stops on 1. The
                // loop needs at least one used slot in order to end.
                if (this.backupSlot <= 0)
                    this.backupSlot = 2;
                else
                {
                    --this.backupSlot;
                }
                while (!this.slotUsed[this.backupSlot])
                {
                    --this.backupSlot;
                    if (this.backupSlot < 0)
                        this.backupSlot = 2;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.backupSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.backupSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.backupSlot));
            }
            else if (this.isKeyPressed(8448))
            {
                // Same skipping in the upward direction: from slot 2 the cursor wraps to 0 and
                // moves on until it finds a used slot.
                if (this.backupSlot >= 2)
                    this.backupSlot = 0;
                else
                {
                    ++this.backupSlot;
                }
                while (!this.slotUsed[this.backupSlot])
                {
                    ++this.backupSlot;
                    if (this.backupSlot > 2)
                        this.backupSlot = 0;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.backupSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.backupSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.backupSlot));
            }
            else if (this.isKeyPressed(196640) && this.slotUsed[this.backupSlot])
            {
                // Confirm is accepted only on a used source slot, since backupSlot can still sit
                // on an empty slot 0 from switchState(4). The target list is redrawn with no
                // greyed rows, and st10 changes from frame 77 to 13.
                this.inSlotMenu = false;
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("st10").setFrame(0, 13);
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(262144))
            {
                this.switchState((byte) 1);
                this.uiForm.setWidgetActive("rms", false);
            }
        }
        else
        {
            // In the target phase every slot can be chosen; the cursor wraps between 0 and 2
            // without skipping.
            if (this.isKeyPressed(4100))
            {
                if (this.saveSlot <= 0)
                    this.saveSlot = 2;
                else
                {
                    --this.saveSlot;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(8448))
            {
                if (this.saveSlot >= 2)
                    this.saveSlot = 0;
                else
                {
                    ++this.saveSlot;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(196640))
            {
                // The dialog uses string 88 when the chosen target already holds a save and string
                // 83 when it is empty. The answer is read at the top of this method on later
                // ticks.
                if (this.slotUsed[this.saveSlot])
                    this.showMessage((byte) 1, this.getString(88));
                else
                {
                    this.showMessage((byte) 1, this.getString(83));
                }
            }
            else if (this.isKeyPressed(262144))
            {
                // Back restores the source-phase look: empty slots greyed, backupSlot highlighted
                // and marked by st9, and st10 on frame 77. backupSlot keeps the value it had
                // before.
                this.inSlotMenu = true;
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.backupSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                    this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setText(this.getString(i + 90));
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.backupSlot));
                this.uiForm.getWidget("rms").getControl("st10").setFrame(0, 77);
            }
        }
    }
    /**
     * State 3 handler. The cursor skips empty slots in both directions and, like the source phase
     * of state 4, needs at least one used slot. Confirm on a used slot opens dialog 87; a result
     * of 0 sets gameMode to 0 and moves GameStateMachine to state 9.
     */
    private void updateContinueSlots()
    {
        if (this.messageType == 1)
        {
            this.handleMessageInput();
            if (this.result == 0)
            {
                this.gameMode = 0;
                GameStateMachine.getInstance().setState((byte) 9);
                this.uiForm.setWidgetActive("rms", false);
            }
        }
        else
        {
            if (this.isKeyPressed(4100))
            {
                if (this.saveSlot <= 0)
                    this.saveSlot = 2;
                else
                {
                    --this.saveSlot;
                }
                while (!this.slotUsed[this.saveSlot])
                {
                    --this.saveSlot;
                    if (this.saveSlot < 0)
                        this.saveSlot = 2;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(8448))
            {
                if (this.saveSlot >= 2)
                    this.saveSlot = 0;
                else
                {
                    ++this.saveSlot;
                }
                while (!this.slotUsed[this.saveSlot])
                {
                    ++this.saveSlot;
                    if (this.saveSlot > 2)
                        this.saveSlot = 0;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (!this.slotUsed[i])
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(6710886);
                    }
                    else if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(196640) && this.slotUsed[this.saveSlot])
            {
                // Confirm on an empty slot does nothing, because the guard checks slotUsed first.
                this.showMessage((byte) 1, this.getString(87));
            }
            else if (this.isKeyPressed(262144))
            {
                this.switchState((byte) 1);
                this.uiForm.setWidgetActive("rms", false);
            }
        }
    }

    /**
     * State 11 handler. Any slot can be chosen, and confirm asks with string 82 for a used slot or
     * 83 for an empty one. A result of 0 calls newGame and enters state 2.
     */
    private void updateSaveSlots()
    {
        if (this.messageType == 1)
        {
            this.handleMessageInput();
            if (this.result == 0)
            {
                this.newGame();
                this.switchState((byte) 2);
                this.uiForm.setWidgetActive("rms", false);
            }
        }
        else
        {
            if (this.isKeyPressed(4100))
            {
                if (this.saveSlot <= 0)
                    this.saveSlot = 2;
                else
                {
                    --this.saveSlot;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(8448))
            {
                if (this.saveSlot >= 2)
                    this.saveSlot = 0;
                else
                {
                    ++this.saveSlot;
                }
                for (int i = 0; i < 3; ++i)
                {
                    if (this.saveSlot == i)
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16748878);
                    }
                    else
                    {
                        this.uiForm.getWidget("rms").getControl("st" + (i + 6)).getLayer(0).getControl("st1").setColor(16777215);
                    }
                }
                this.uiForm.getWidget("rms").getControl("st9").setY((short) (66 + 30 * this.saveSlot));
                this.uiForm.getWidget("rms").getControl("ta0").setColor(10066329);
                this.uiForm.getWidget("rms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
            }
            else if (this.isKeyPressed(196640))
            {
                if (this.slotUsed[this.saveSlot])
                    this.showMessage((byte) 1, this.getString(82));
                else
                {
                    this.showMessage((byte) 1, this.getString(83));
                }
            }
            else if (this.isKeyPressed(262144))
            {
                this.switchState((byte) 1);
                this.uiForm.setWidgetActive("rms", false);
            }
        }
    }

    /**
     * State 5 handler on the sucrms widget. Movement wraps over all three slots without skipping,
     * and empty slots stay greyed. Confirm on a used slot calls loadMeta and opens the first info
     * tab (state 12); confirm on an empty slot does nothing.
     */
    private void selectRecordSlot()
    {
        if (this.isKeyPressed(4100))
        {
            if (this.saveSlot <= 0)
                this.saveSlot = 2;
            else
            {
                --this.saveSlot;
            }
            for (int i = 0; i < 3; ++i)
            {
                if (!this.slotUsed[i])
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(6710886);
                }
                else if (this.saveSlot == i)
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16748878);
                }
                else
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16777215);
                }
            }
            this.uiForm.getWidget("sucrms").getControl("st8").setY((short) (83 + 38 * this.saveSlot));
            this.uiForm.getWidget("sucrms").getControl("st9").setY((short) (100 + 38 * this.saveSlot));
            this.uiForm.getWidget("sucrms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
        }
        else if (this.isKeyPressed(8448))
        {
            if (this.saveSlot >= 2)
                this.saveSlot = 0;
            else
            {
                ++this.saveSlot;
            }
            for (int i = 0; i < 3; ++i)
            {
                if (!this.slotUsed[i])
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(6710886);
                }
                else if (this.saveSlot == i)
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16748878);
                }
                else
                {
                    this.uiForm.getWidget("sucrms").getControl("st" + (i + 5)).setColor(16777215);
                }
            }
            this.uiForm.getWidget("sucrms").getControl("st8").setY((short) (83 + 38 * this.saveSlot));
            this.uiForm.getWidget("sucrms").getControl("st9").setY((short) (100 + 38 * this.saveSlot));
            this.uiForm.getWidget("sucrms").getControl("ta0").setText(this.describeSlot(this.saveSlot));
        }
        else if (this.isKeyPressed(196640))
        {
            if (this.slotUsed[this.saveSlot])
            {
                this.loadMeta();
                this.uiForm.setWidgetActive("sucrms", false);
                this.switchState((byte) 12);
            }
        }
        else if (this.isKeyPressed(262144))
        {
            this.switchState((byte) 1);
            this.uiForm.setWidgetActive("sucrms", false);
        }
    }

    /**
     * The 262144 key discards edits. restoreSettings must run before switchState(1), because
     * switchState(1) calls saveSettings and would otherwise store the edited values. The 131072
     * key saves first. super.handleSettingsNav runs on every call, including the tick that leaves
     * the screen.
     */
    @Override
    public final void handleSettingsNav()
    {
        if (this.isKeyPressed(262144))
        {
            this.uiForm.setWidgetActive("setting", false);
            this.restoreSettings();
            this.switchState((byte) 1);
        }
        else if (this.isKeyPressed(131072))
        {
            this.saveSettings();
            this.uiForm.setWidgetActive("setting", false);
            this.switchState((byte) 1);
        }
        super.handleSettingsNav();
    }

    /**
     * The 262144 key closes help and returns to the main menu. super.handleHelpNav still runs on
     * that same tick.
     */
    @Override
    public final void handleHelpNav()
    {
        if (this.isKeyPressed(262144))
        {
            this.uiForm.setWidgetActive("help", false);
            this.switchState((byte) 1);
        }
        super.handleHelpNav();
    }
}
