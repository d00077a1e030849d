/*
 * Runs the player for a first-person shooter: a camera rig that the player model follows, a weapon
 * state machine (idle, aim, fire, reload, weapon switch, grenade, down, revive), wall-probed
 * movement, power-up timers, floating score messages, and level and grade progress. applyConfig
 * must run before the other methods, because it allocates the power-up arrays. equipWeapon must
 * run before update, because update reads currentWeapon on every tick. Each tick, update
 * dispatches on state, then on actionMode, and then calls refreshView. refreshView moves the model
 * onto the camera and counts down the hit timers. Input goes through performAction, which asks
 * canPerform to probe for walls. Much of the shared data lives in static fields of GameScreen and
 * Creature.
 */
package game;

import java.util.Vector;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.RayIntersection;

import unnamed.ActorBase;
import unnamed.CameraRig;
import unnamed.ModelActor;
import unnamed.ProgressBar;
import unnamed.SpriteManager;
import unnamed.Vector3;

public final class PlayerActor extends Actor {
   /**
    * Counted down by refreshView; when it reaches zero, the HUD control st6 is hidden.
    */
   protected int recoverTimer;
   /**
    * Cleared by refreshView only after hitFlashTimer has dropped below zero; also cleared on
    * applyConfig and on revive.
    */
   protected boolean hurtBorder;
   private SpriteManager hud;
   protected int extraHealth;
   /**
    * The player's view and movement body; it is also the actor's target, and refreshView moves the
    * model onto it each tick.
    */
   protected CameraRig cameraRig;
   /**
    * State code from 0 to 13; only changeState writes it, and the first switch in update
    * dispatches on it.
    */
   private byte state;
   /**
    * Camera position flattened to y = 0; used as the origin of the wall probes and of the enemy
    * reach test.
    */
   protected Vector3 groundPosition;
   /**
    * Element of Creature.units chosen by equipWeapon; update dereferences it, so it must be set
    * before the first tick.
    */
   protected Creature currentWeapon;
   /**
    * -1 means idle; a hit sets it to 24 and refreshView counts it down. A new hit re-arms it only
    * once it is at 20 or below, so hits in the first four ticks do not restart the flash.
    */
   protected int hitFlashTimer;
   /**
    * Result of the foot-height probe; performAction reads the user ID of the intersected mesh from
    * it.
    */
   protected RayIntersection groundHit;
   /**
    * Recoil tilt in degrees applied to the camera for types 1 and 13; changeState uses its last
    * value to undo a partial recoil.
    */
   private int tiltAngle;
   protected RayIntersection wallHit;
   /**
    * Gate for changeState: while it is false, changeState only records the new state and skips
    * that state's entry setup. Entering states 3, 4 and 8 clears it; a finished fire, reload or
    * grenade animation sets it again.
    */
   protected boolean actionDone;
   /**
    * Counts up in state 9 until it passes 3, then counts down from 3 in state 10.
    */
   private int waitTicks;
   /**
    * Cleared during weapon switch, aim-in, aim-out and revive, and set again when those states
    * finish.
    */
   protected boolean canInput;
   /**
    * Index into Creature.units that state 9 equips when its wait ends.
    */
   private int nextWeapon;
   protected int score;
   protected int headshotCombo;
   protected int headshotStreak;
   /**
    * Row of ActorBase.tables[6] for the current level; canAdvance and nextLevelThreshold read row
    * levelIndex + 1.
    */
   protected int levelIndex;
   protected long progress;
   protected long grade;
   protected int maxEnergy;
   protected int energy;
   /**
    * computeGrade divides this by 10 before comparing it with the time thresholds.
    */
   protected int timerValue;
   /**
    * Camera roll during the down state; it grows by 15 per tick up to 90.
    */
   private int fallAngle;
   /**
    * Set to 10 on entering state 12; it counts down once the camera has settled.
    */
   protected int fallTimer;
   /**
    * Five slots filled by startPowerUp. A value in slot 2 makes takeDamage ignore hits, slot 3
    * stops shots from using clip ammo, and slot 4 holds the enemy freeze length.
    */
   protected int[] powerUpTimers;
   /**
    * Per-slot countdown of the 10 ticks in which tickCooldowns slides a new power-up icon.
    */
   private int[] flashTimers;
   /**
    * Next position in reloadSkipFrames to match; reset to 0 when a reload finishes.
    */
   private int reloadSkipIndex;
   /**
    * Queue of int[3] entries {amount, ticks shown, bonus}; showMessages only handles the head
    * entry.
    */
   private Vector messageQueue;
   /**
    * Ascending frame numbers that a reload jumps past; null when the weapon has no reload level.
    */
   private short[] reloadSkipFrames;
   /**
    * Random value 0 or 1 chosen on each hit that re-arms hitFlashTimer.
    */
   protected byte splatSide;
   /**
    * Turn speed that ramps up by 1 per call while turning during aim; applyConfig resets it.
    */
   protected byte turnStep;
   protected byte pitchStep;
   /**
    * State 0 consumes this flag on its next tick and enters state 9 (weapon switch).
    */
   protected boolean switchQueued;
   /**
    * Cleared by refreshView on a tick after hitFlashTimer and hurtBorder have both run out.
    */
   protected boolean blastHit;
   protected int baseSpeed;
   protected int maxSpeed;
   protected int moveLimit;
   // 瞄准（开镜）模式
   protected boolean aiming;
   // 视角俯仰的角度（-30..15）
   protected float pitch;
   // 移动方向上脚下(groundHit)和视线高度(wallHit)的射线碰到了墙
   protected boolean footBlocked;
   protected boolean eyeBlocked;
   // 本关开枪次数和命中次数
   protected int shotCount;
   protected int hitCount;
   // 本批敌人的评分，还没有计入经验
   protected int bonusExp;
   // 开通正式版时写入（见GameScene）
   protected float[] buffs = new float[1];

   /**
    * Builds the camera rig, two reusable ray results and the player model with every child of its
    * root hidden. The target is the rig, so target.updateAll() in state 13 moves the camera.
    */
   public PlayerActor() {
      this.recoverTimer = 0;
      this.hitFlashTimer = -1;
      this.tiltAngle = 0;
      this.hurtBorder = false;
      this.splatSide = 0;
      this.messageQueue = new Vector();
      this.turnStep = 0;
      this.pitchStep = 0;
      this.waitTicks = 0;
      this.switchQueued = false;
      this.reloadSkipIndex = 0;
      this.blastHit = false;
      this.baseSpeed = 1000;
      this.maxSpeed = 1000;
      this.moveLimit = 1000;
      // 技能价格的上限（见GameScreen.fireHammer）
      this.maxEnergy = 5000;
      if (this.cameraRig == null) {
         this.cameraRig = new CameraRig((byte)0);
      }

      this.groundHit = new RayIntersection();
      this.wallHit = new RayIntersection();
      this.model = new ModelActor();

      // Each child of the model root starts hidden; showMesh in equipWeapon shows the weapon mesh
      // later.
      for(int i = 0; i < this.model.root.getChildCount(); ++i) {
         this.model.root.getChild(i).setRenderingEnable(false);
      }

      if (this.hud == null) {
         this.hud = SpriteManager.getInstance();
      }

      this.target = this.cameraRig;
      this.groundPosition = new Vector3();
   }

   /**
    * Releases the rig and drops the other references before the base class disposes; after this,
    * any method that reads cameraRig throws NullPointerException.
    */
   public final void dispose() {
      if (this.cameraRig != null) {
         this.cameraRig.release();
         this.cameraRig = null;
      }

      if (this.groundHit != null) {
         this.groundHit = null;
      }

      if (this.wallHit != null) {
         this.wallHit = null;
      }

      if (this.groundPosition != null) {
         this.groundPosition = null;
      }

      super.dispose();
   }

   /**
    * points[0..2] is the camera position and points[3..5] is the direction passed to lookAt.
    * values[0] goes to config[0], values[1..7] go to config[4..10], values[8] is the score and
    * values[9] is the progress. config[1..3] and config[11] are zeroed. The method always returns
    * true.
    */
   public final boolean applyConfig(float[] points, short[] values) {
      this.cameraRig.lookAt(new Vector3(points[0], points[1], points[2]), new Vector3(points[3], points[4], points[5]));
      // Distance and height of the rig come from stats[4] and stats[6], which must already be
      // loaded.
      this.cameraRig.setDistance(this.stats[4]);
      this.cameraRig.setHeight(this.stats[6]);
      this.config[0] = values[0];
      this.config[1] = 0.0F;
      this.config[2] = 0.0F;
      this.config[3] = 0.0F;
      this.config[4] = values[1];
      this.config[5] = values[2];
      this.config[6] = values[3];
      this.config[7] = values[4];
      this.config[8] = values[5];
      this.config[9] = values[6];
      this.config[10] = values[7];
      this.config[11] = 0.0F;
      this.score = values[8];
      this.progress = values[9];

      // highest level whose threshold the stored progress reaches, else level 0
      int foundLevel = 0;
      // The loop has no break, so the last row that matches wins. With column-1 thresholds 0, 5
      // and 12, a progress of 700 passes 0 and 500 but not 1200, giving level 1.
      for(int index = 0; index < ActorBase.tables[6].length; ++index) {
         if (this.progress >= ActorBase.tables[6][index][1] * 100) {
            foundLevel = index;
         }
      }

      this.levelIndex = foundLevel;
      this.refreshLevel();
      this.transform = this.computeTransform();
      this.canInput = true;
      this.actionDone = true;
      this.actionMode = -1;
      // Power-up arrays are allocated only here, so takeDamage, startPowerUp and the power-up
      // timers need applyConfig first.
      this.powerUpTimers = new int[5];
      this.flashTimers = new int[5];
      this.hitFlashTimer = -1;
      this.hurtBorder = false;
      this.blastHit = false;
      this.turnStep = 0;
      this.pitchStep = 0;
      this.switchQueued = false;
      this.extraHealth = 0;
      return true;
   }

   // 读入进度后：当前值恢复为基础值，生命为上限
   protected final void refreshLevel() {
      this.resetState();
      this.stats[0] = this.getMaxHealth();
   }

   public final void setPosition(float x, float y, float z) {
      // Keeps the current view direction and moves only the eye point, then rebuilds the
      // transform.
      this.cameraRig.lookAt(new Vector3(x, y, z), this.cameraRig.forward);
      this.transform = this.computeTransform();
   }

   /**
    * Called once per tick. The state switch handles automatic transitions, the actionMode switch
    * handles frame events of the running animation, and refreshView with the weapon shake runs
    * last. State 12 returns early and skips the last two steps.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         if (this.switchQueued) {
            this.changeState((byte)9);
            this.switchQueued = false;
            break;
         }

         // actionDone is forced true because changeState runs the reload entry setup (animation,
         // clearing actionDone) only when it is set.
         if (this.currentWeapon.clipAmmo <= 0 && this.currentWeapon.reserveAmmo > 0) {
            this.actionDone = true;
            this.changeState((byte)4);
         }
         break;
      case 1:
         // In aim, an empty clip leaves aim through state 7 even when reserve ammo is left; state
         // 0 then starts the reload.
         if (this.currentWeapon.clipAmmo <= 0) {
            this.changeState((byte)7);
         }
         break;
      case 2:
         if (this.currentWeapon.clipAmmo <= 0 && this.currentWeapon.reserveAmmo > 0) {
            this.actionDone = true;
            this.changeState((byte)4);
         }
         break;
      case 3:
         break;
      case 5:
         // Aim-in animation finished: enter aim state 1 and take input again.
         if (this.isAnimationDone()) {
            this.changeState((byte)1);
            this.canInput = true;
         }
         break;
      case 6:
         if (this.currentWeapon.clipAmmo <= 0) {
            this.changeState((byte)7);
         } else if (this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1]) {
            GameScreen.shotFired = true;
            // While power-up slot 3 runs, shots are fired without using clip ammo.
            if (this.powerUpTimers[3] <= 0) {
               --this.currentWeapon.clipAmmo;
               this.updateStatusText();
            }

            // For types 2 to 5, 9 and 14, the texture of the last mesh alternates between two
            // names on every shot.
            if (this.currentWeapon.type == 9 || this.currentWeapon.type == 14 || this.currentWeapon.type > 1 && this.currentWeapon.type < 6) {
               if (this.model.getMeshTexture(this.model.getMeshCount() - 1, 0).equals("fire11")) {
                  this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire12");
               } else {
                  this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire11");
               }

               this.model.applyMeshState();
            }
         } else if (this.currentWeapon.type == 8 && this.model.getAnimFrame() == 38) {
            this.model.setAnimFrame(44);
         }

         // Types 1 and 13 tilt the camera by +2, -3 and +1 degrees over the three frames from the
         // shot frame on, a net of 0. One frame later the model is shown again at a 60 degree
         // angle; frame 174 hides it and narrows back to 20.
         if (this.currentWeapon.type == 1 || this.currentWeapon.type == 13) {
            if (this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1]) {
               this.tiltAngle = 2;
               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
            } else if (this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1] + 1) {
               this.tiltAngle = -3;
               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
            } else if (this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1] + 2) {
               this.tiltAngle = 1;
               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
               this.tiltAngle = 0;
            } else if (this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1] + 3) {
               this.model.visible = true;
               this.cameraRig.setAngle(60.0F);
               this.cameraRig.updateCamera();
            } else if (this.model.getAnimFrame() == 174) {
               this.model.visible = false;
               this.cameraRig.setAngle(20.0F);
               this.cameraRig.updateCamera();
            }
         }

         // Types 10 and 11 spawn effect 10 one frame before the shot. It is placed 3 units against
         // the forward vector, and its direction's y is pitch times 0.1, so a pitch of -30 gives
         // -3.
         if ((this.currentWeapon.type == 10 || this.currentWeapon.type == 11) && this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1] - 1) {
            Vector3 direction;
            (direction = this.cameraRig.forward.copy()).yComp = this.pitch * 0.1F;
            EffectManager.spawnEffect((byte)10, this.model.position.add(this.cameraRig.forward.scale(-3.0F)), direction);
         }
         break;
      case 7:
         // Aim-out animation finished: return to idle and take input again.
         if (this.isAnimationDone()) {
            this.changeState((byte)0);
            this.canInput = true;
         }
         break;
      case 8:
         break;
      case 9:
         // Starting from 0, four ticks raise waitTicks to 4, and the fifth tick equips the new
         // weapon. State 10 then counts 3 back down to 0.
         if (this.waitTicks > 3) {
            this.equipWeapon(this.nextWeapon);
            this.waitTicks = 3;
            this.changeState((byte)10);
         } else {
            ++this.waitTicks;
         }
         break;
      case 10:
         if (this.waitTicks <= 0) {
            if (this.currentWeapon.clipAmmo <= 0 && this.currentWeapon.reserveAmmo > 0) {
               this.actionMode = -1;
               this.actionDone = true;
               this.changeState((byte)4);
            } else {
               this.actionMode = -1;
               this.changeState((byte)0);
            }

            this.canInput = true;
            // refreshView lowers the model by 1 per tick in state 9 and raises it by 1 in state
            // 10. The counts need not match, so the height is set to exactly 15 at the end.
            if (this.model.position.yComp != 15.0F) {
               this.model.position.yComp = 15.0F;
            }
         } else {
            --this.waitTicks;
         }
         break;
      case 11:
      default:
         break;
      case 12:
         // The camera rolls to 90 degrees in 6 steps of 15 and drops 1.5 per step, 9 units in
         // total. The roll is about the model's forward axis.
         if (this.fallAngle < 90) {
            this.fallAngle += 15;
            this.cameraRig.position.yComp -= 1.5F;
            this.cameraRig.updateAll();
            this.cameraRig.root.setOrientation(-this.fallAngle, this.model.forward.xComp, this.model.forward.yComp, this.model.forward.zComp);
         } else if (this.cameraRig.position.yComp > 5.0F) {
            this.cameraRig.position.yComp = 5.0F;
            this.cameraRig.updateAll();
         } else if (this.fallTimer >= 0) {
            --this.fallTimer;
         }

         // refreshView is skipped in this state, so the hit flash is only wound down to 20 here.
         if (this.hitFlashTimer > 20) {
            --this.hitFlashTimer;
         }

         return;
      case 13:
         // Completes the revive begun by changeState(13): sync the ground point, go idle, refresh,
         // then rebuild the rig's right vector and up alignment from forward.
         this.canInput = true;
         this.target.updateAll();
         this.groundPosition.xComp = this.cameraRig.position.xComp;
         this.groundPosition.yComp = 0.0F;
         this.groundPosition.zComp = this.cameraRig.position.zComp;
         this.changeState((byte)0);
         this.refreshView();
         this.cameraRig.forward.cross(this.cameraRig.up);
         this.cameraRig.forward.normalize();
         // Right is recomputed as forward × up and normalized before alignUp uses it.
         this.cameraRig.right = this.cameraRig.forward.cross(this.cameraRig.up);
         this.cameraRig.right.normalize();
         this.cameraRig.alignUp();
      }

      switch(this.actionMode) {
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      default:
         break;
      case 3:
         // Hip fire: the shot frame is the even entry, animFrames[type << 1], so type 0 fires at
         // frame 121. An empty clip with reserve left switches to reload first.
         if (this.currentWeapon.clipAmmo <= 0 && this.currentWeapon.reserveAmmo > 0) {
            this.actionDone = true;
            this.changeState((byte)4);
         } else if (this.model.getAnimFrame() == animFrames[this.currentWeapon.type << 1]) {
            GameScreen.shotFired = true;
            if (this.powerUpTimers[3] <= 0) {
               --this.currentWeapon.clipAmmo;
               this.updateStatusText();
            }

            if (this.currentWeapon.type == 9 || this.currentWeapon.type == 14 || this.currentWeapon.type > 1 && this.currentWeapon.type < 6) {
               if (this.model.getMeshTexture(this.model.getMeshCount() - 1, 0).equals("fire11")) {
                  this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire12");
               } else {
                  this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire11");
               }

               this.model.applyMeshState();
            }
         } else if (this.currentWeapon.type == 8 && this.model.getAnimFrame() == 4) {
            this.model.setAnimFrame(9);
         } else if (this.isAnimationDone()) {
            this.actionDone = true;
         }

         // Same effect as aimed fire for types 10 and 11, but the direction is the rig's forward
         // without the pitch adjustment.
         if ((this.currentWeapon.type == 10 || this.currentWeapon.type == 11) && this.model.getAnimFrame() == animFrames[this.currentWeapon.type << 1] - 1) {
            EffectManager.spawnEffect((byte)10, this.model.position.add(this.cameraRig.forward.scale(-3.0F)), this.cameraRig.forward);
         }
         break;
      case 4:
         // Types 0, 1 and 13 load one round at frame 142 or 149 and jump back to 143 until the
         // clip is full. Type 0 never spends reserve. Example: clipSize 6, clip 4, reserve 10. At
         // 142 the clip becomes 5 with reserve 9 and jumps to 143; at 149 it becomes 6 with
         // reserve 8 and plays on.
         if ((this.currentWeapon.type == 0 || this.currentWeapon.type == 1 || this.currentWeapon.type == 13) && this.currentWeapon.reserveAmmo > 0 && this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
            if (this.model.getAnimFrame() == 142) {
               if (this.currentWeapon.type != 0) {
                  --this.currentWeapon.reserveAmmo;
               }

               ++this.currentWeapon.clipAmmo;
               if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                  this.model.setAnimFrame(143);
               }

               this.updateStatusText();
            } else if (this.model.getAnimFrame() == 149) {
               if (this.currentWeapon.type != 0) {
                  --this.currentWeapon.reserveAmmo;
               }

               ++this.currentWeapon.clipAmmo;
               if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                  this.model.setAnimFrame(143);
               }

               this.updateStatusText();
            }
         } else if ((this.currentWeapon.type == 6 || this.currentWeapon.type == 7 || this.currentWeapon.type == 8 || this.currentWeapon.type == 15) && this.currentWeapon.reserveAmmo > 0 && this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
            if (this.model.getAnimFrame() == 17) {
               --this.currentWeapon.reserveAmmo;
               ++this.currentWeapon.clipAmmo;
               if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                  this.model.setAnimFrame(18);
               }

               this.updateStatusText();
            } else if (this.model.getAnimFrame() == 24) {
               --this.currentWeapon.reserveAmmo;
               ++this.currentWeapon.clipAmmo;
               if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                  this.model.setAnimFrame(18);
               }

               this.updateStatusText();
            }
         } else if (this.isAnimationDone()) {
            this.actionDone = true;
            if (this.currentWeapon.type != 6 && this.currentWeapon.type != 7 && this.currentWeapon.type != 8 && this.currentWeapon.type != 15 && this.currentWeapon.type != 0 && this.currentWeapon.type != 1 && this.currentWeapon.type != 13) {
               if (this.currentWeapon.reserveAmmo - this.currentWeapon.clipSize >= 0) {
                  this.currentWeapon.reserveAmmo = this.currentWeapon.reserveAmmo - this.currentWeapon.clipSize;
                  // For type 4 in chapter 0, stage 4 or lower, with GameScreen.progress at 0, the
                  // taken magazine is added back, so the reserve stays the same.
                  if (this.currentWeapon.type == 4 && GameScreen.progress == 0 && GameScreen.chapter == 0 && GameScreen.stage <= 4) {
                     this.currentWeapon.reserveAmmo = this.currentWeapon.reserveAmmo + this.currentWeapon.clipSize;
                  }

                  this.currentWeapon.clipAmmo = this.currentWeapon.clipSize;
                  this.updateStatusText();
               } else {
                  this.currentWeapon.clipAmmo = this.currentWeapon.reserveAmmo;
                  this.currentWeapon.reserveAmmo = 0;
                  this.updateStatusText();
               }
            }

            // Type 0 has its reserve refilled to maxReserve after every reload.
            if (this.currentWeapon.type == 0) {
               this.currentWeapon.reserveAmmo = this.currentWeapon.maxReserve;
            }

            this.reloadSkipIndex = 0;
            // reload finished: the frame skip and status refresh below are skipped
            break;
         }

         // With a reload level, listed frames of the reload animation are jumped past.
         if (this.currentWeapon.reloadLevel > 0) {
            this.skipReloadFrame();
         }

         if (this.actionDone) {
            this.updateStatusText();
         }
         break;
      case 8:
         // Frame 371 takes one grenade from the shared Creature.grenade stock and flags the throw
         // for GameScreen.
         if (this.model.getAnimFrame() == 371) {
            --Creature.grenade.reserveAmmo;
            GameScreen.grenadeThrown = true;
         }

         if (this.isAnimationDone()) {
            // Restores the mesh flags that changeState(8) set (meshes 0 and 1 off, 3 and up on);
            // mesh 2 is left as it is. Afterwards it returns to aim or idle, matching aiming.
            this.model.setMeshFlag(0, (byte)0);
            this.model.setMeshFlag(1, (byte)0);

            for(int i = 3; i < this.model.getMeshCount(); ++i) {
               this.model.setMeshFlag(i, (byte)1);
            }

            this.model.applyMeshState();
            this.actionDone = true;
            if (this.aiming) {
               this.changeState((byte)1);
            } else {
               this.changeState((byte)0);
            }
         }
      }

      // Runs every tick except in state 12, after all state and frame handling.
      this.refreshView();
      this.currentWeapon.updateShake();
   }

   /**
    * Rebuilds transforms, places the model by state, and ticks the HUD and hit timers once per
    * call.
    */
   private void refreshView() {
      this.transform = this.computeTransform();
      this.cameraRig.updateCamera();
      switch(this.state) {
      case 9:
         this.model.position.yComp -= 1.0F;
         this.model.updateTransform();
         break;
      case 10:
         this.model.position.yComp += 1.0F;
         this.model.updateTransform();
         break;
      default:
         // Assigns the rig's own vector objects, not copies, so normalizing model.forward, or any
         // later in-place change to model.position, also acts on the rig's vectors.
         this.model.forward = this.cameraRig.forward;
         this.model.forward.normalize();
         this.model.position = this.cameraRig.position;
         this.model.alignUp();
         this.model.updateTransform();
         // Pitch is applied as a rotation of the model root about the model's right axis, with the
         // sign flipped.
         this.model.root.setOrientation(-this.pitch, this.model.right.xComp, this.model.right.yComp, this.model.right.zComp);
      }

      this.updateZoneAndAnimation();
      this.groundPosition.xComp = this.cameraRig.position.xComp;
      this.groundPosition.yComp = 0.0F;
      this.groundPosition.zComp = this.cameraRig.position.zComp;
      // When this timer ends, the HUD control st6 is hidden.
      if (this.recoverTimer > 0) {
         --this.recoverTimer;
         if (this.recoverTimer == 0) {
            this.hud.getWidget("world").getControl("st6").setVisible(false);
         }
      }

      // Only one of these runs per tick: the flash counts down to -1, then hurtBorder clears on
      // the next tick, then blastHit on the tick after.
      if (this.hitFlashTimer >= 0) {
         --this.hitFlashTimer;
      } else if (this.hurtBorder) {
         this.hurtBorder = false;
      } else if (this.blastHit) {
         this.blastHit = false;
      }
   }

   // 视角移动之后：找到所在的区域，动作动画前进一步
   private void updateZoneAndAnimation() {
      this.laneIndex = this.findLane();
      this.postUpdate();
   }

   /**
    * The new state is always recorded, but the entry setup runs only while actionDone is true.
    * Callers that must force a transition set actionDone first, as update and takeDamage do.
    */
   public final void changeState(byte newState) {
      if (this.actionDone) {
         switch(newState) {
         case 0:
            // In gameMode 2, returning to idle keeps aim mode.
            if (GameScreen.gameMode != 2) {
               this.aiming = false;
            }

            this.setAnimation((byte)0, (byte)1, (byte)3, true);
            break;
         case 1:
            // Types 1 and 13 undo the recoil still applied. After +2 alone, -2 is applied. After
            // +2 and -3 (net -1), +1 is applied. Either way the tilt ends at 0.
            if (this.currentWeapon.type == 1 || this.currentWeapon.type == 13) {
               this.cameraRig.setAngle(20.0F);
               this.cameraRig.updateCamera();
               this.model.visible = false;
               if (this.tiltAngle == -3) {
                  this.tiltAngle = 1;
               } else if (this.tiltAngle == 2) {
                  this.tiltAngle = -2;
               }

               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
               this.tiltAngle = 0;
            }

            this.aiming = true;
            this.setAnimation((byte)1, (byte)1, (byte)3, true);
            break;
         case 2:
            this.setAnimation((byte)2, (byte)1, (byte)0, true);
            break;
         case 3:
            this.setAnimation((byte)3, (byte)1, (byte)0, true);
            // Types 10 and 11 skip from frame 240 to 245 when entering hip fire.
            if ((this.currentWeapon.type == 10 || this.currentWeapon.type == 11) && this.model.getAnimFrame() == 240) {
               this.model.setAnimFrame(245);
            }

            this.actionDone = false;
            break;
         case 4:
            this.setAnimation((byte)4, (byte)1, (byte)0, true);
            this.actionDone = false;
            break;
         case 5:
            this.setAnimation((byte)5, (byte)1, (byte)0, true);
            this.canInput = false;
            break;
         case 6:
            this.setAnimation((byte)6, (byte)1, (byte)0, true);
            // Frame corrections on entering aimed fire: type 9 goes from 346 back to 344; types 10
            // and 11 go from 275 to 280; type 11 one frame past its shot frame goes back to one
            // frame before it.
            if (this.currentWeapon.type == 9 && this.model.getAnimFrame() == 346) {
               this.model.setAnimFrame(344);
            } else if ((this.currentWeapon.type == 10 || this.currentWeapon.type == 11) && this.model.getAnimFrame() == 275) {
               this.model.setAnimFrame(280);
            } else if (this.currentWeapon.type == 11 && this.model.getAnimFrame() == animFrames[(this.currentWeapon.type << 1) + 1] + 1) {
               this.model.setAnimFrame(animFrames[(this.currentWeapon.type << 1) + 1] - 1);
            }
            break;
         case 7:
            if (this.currentWeapon.type == 1 || this.currentWeapon.type == 13) {
               this.cameraRig.setAngle(60.0F);
               this.cameraRig.updateCamera();
               this.model.visible = true;
               if (this.tiltAngle == -3) {
                  this.tiltAngle = 1;
               } else if (this.tiltAngle == 2) {
                  this.tiltAngle = -2;
               }

               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
               this.tiltAngle = 0;
            }

            // Leaving aim undoes the whole pitch rotation and zeroes pitch.
            this.cameraRig.getTransform().postRotate(-this.pitch, 1.0F, 0.0F, 0.0F);
            this.pitch = 0.0F;
            this.setAnimation((byte)7, (byte)1, (byte)0, true);
            this.canInput = false;
            this.aiming = false;
            break;
         case 8:
            this.actionDone = false;
            this.setAnimation((byte)8, (byte)1, (byte)0, true);
            // The grenade throw shows meshes 0 and 1 and hides meshes 3 and up; actionMode 8 in
            // update reverses this.
            this.model.setMeshFlag(0, (byte)1);
            this.model.setMeshFlag(1, (byte)1);

            for(int i = 3; i < this.model.getMeshCount(); ++i) {
               this.model.setMeshFlag(i, (byte)0);
            }

            this.model.applyMeshState();
            break;
         case 9:
            this.waitTicks = 0;
            this.canInput = false;
            break;
         case 10:
            this.canInput = false;
            break;
         case 11:
         default:
            break;
         case 12:
            // Starts the fall: update(12) rolls the camera and then counts fallTimer down from 10.
            this.fallTimer = 10;
            this.fallAngle = 0;
            GameScreen.onPlayerDown();
            break;
         case 13:
            // Revive: the camera root is rolled 90 degrees at height 15 and recoil and pitch are
            // undone. Health is refilled, and power-ups 2 (hits ignored) and 6 (free shots in slot
            // 3) are started. The current weapon is re-equipped.
            this.cameraRig.root.setOrientation(90.0F, this.model.forward.xComp, this.model.forward.yComp, this.model.forward.zComp);
            this.cameraRig.position.yComp = 15.0F;
            this.cameraRig.updateAll();
            if (this.currentWeapon.type == 1 || this.currentWeapon.type == 13) {
               this.cameraRig.setAngle(60.0F);
               this.cameraRig.updateCamera();
               this.model.visible = true;
               if (this.tiltAngle == -3) {
                  this.tiltAngle = 1;
               } else if (this.tiltAngle == 2) {
                  this.tiltAngle = -2;
               }

               this.cameraRig.getTransform().postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
               this.tiltAngle = 0;
            }

            this.cameraRig.getTransform().postRotate(-this.pitch, 1.0F, 0.0F, 0.0F);
            this.pitch = 0.0F;
            this.stats[0] = this.getMaxHealth();
            this.startPowerUp((byte)2);
            this.startPowerUp((byte)6);
            this.hitFlashTimer = 0;
            this.equipWeapon(this.currentWeapon.listIndex);
            this.hurtBorder = false;
            this.blastHit = false;
         }
      }

      this.state = newState;
      // These frame fixes run even when actionDone blocked the entry setup.
      if (this.state == 3) {
         if (this.currentWeapon.type == 9 && this.model.getAnimFrame() == 293) {
            this.model.setAnimFrame(291);
         } else if (this.currentWeapon.type == 11 && this.model.getAnimFrame() == animFrames[this.currentWeapon.type << 1] + 1) {
            this.model.setAnimFrame(animFrames[this.currentWeapon.type << 1] - 1);
         }
      }

   }

   public final byte getState() {
      return this.state;
   }

   /**
    * Actions: 0 and 1 move along the view line (0 by -stats[4], 1 by +stats[4]). 2 and 3 strafe by
    * ±stats[5], 4 and 5 yaw, 6 and 7 change pitch. When not aiming, every action except 4 and 5 is
    * checked. While aiming, only 2 and 3 are checked.
    */
   protected final void performAction(byte action) {
      if (!this.aiming && action != 4 && action != 5 || this.aiming && (action == 2 || action == 3)) {
         if (!this.canPerform(action)) {
            return;
         }

         // a living enemy within reach blocks the action
         boolean blocked = false;
         for(int index = 0; index < GameScreen.enemies.length; ++index) {
            if (GameScreen.enemies[index].active) {
               Vector3 enemyPos = GameScreen.enemies[index].model.position;
               boolean outOfReach;
               // Reach is measured from the flattened ground point to the enemy model position and
               // compared with stats[8].
               if (this.groundPosition.subtract(enemyPos).length() < this.stats[8]) {
                  outOfReach = false;
               } else {
                  outOfReach = true;
               }

               if (!outOfReach && GameScreen.enemies[index].statValue((byte)0) > 0.0F) {
                  blocked = true;
                  break;
               }
            }
         }

         if (blocked) {
            return;
         }
      }

      switch(action) {
      case 0:
         // While aiming, actions 0 and 1 skip canPerform, so these flags keep their values from
         // the last probe. The foot hit is checked before the eye hit.
         if (this.footBlocked) {
            boolean found = false;

            for(int index = 0; index < GameScreen.wallMeshIds.length; ++index) {
               // The boolean passed to steer is true only when the hit mesh's user ID is listed in
               // GameScreen.wallMeshIds.
               if (GameScreen.wallMeshIds[index] == this.groundHit.getIntersected().getUserID()) {
                  this.cameraRig.steer(-this.stats[4], true);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.cameraRig.steer(-this.stats[4], false);
            }
         } else if (this.eyeBlocked) {
            boolean found = false;

            for(int index = 0; index < GameScreen.wallMeshIds.length; ++index) {
               if (GameScreen.wallMeshIds[index] == this.wallHit.getIntersected().getUserID()) {
                  this.cameraRig.steer(-this.stats[4], true);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.cameraRig.steer(-this.stats[4], false);
            }
         } else {
            this.cameraRig.moveForward(-this.stats[4]);
         }

         return;
      case 1:
         boolean found;
         int index;
         if (this.footBlocked) {
            found = false;

            for(index = 0; index < GameScreen.wallMeshIds.length; ++index) {
               if (GameScreen.wallMeshIds[index] == this.groundHit.getIntersected().getUserID()) {
                  this.cameraRig.steer(this.stats[4], true);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.cameraRig.steer(this.stats[4], false);
            }
         } else if (this.eyeBlocked) {
            found = false;

            for(index = 0; index < GameScreen.wallMeshIds.length; ++index) {
               if (GameScreen.wallMeshIds[index] == this.wallHit.getIntersected().getUserID()) {
                  this.cameraRig.steer(this.stats[4], true);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.cameraRig.steer(this.stats[4], false);
            }
         } else {
            this.cameraRig.moveForward(this.stats[4]);
         }

         return;
      case 2:
         this.cameraRig.moveRight(this.stats[5]);
         return;
      case 3:
         this.cameraRig.moveRight(-this.stats[5]);
         return;
      case 4:
         // In gameMode 2 turning is not scaled by gameSpeed. In aim, turnStep grows by 1 per call
         // up to stats[6] + 1. With stats[6] at 3, the steps are 1, 2, 3, 4, 4, and so on.
         if (GameScreen.gameMode == 2) {
            if (this.aiming) {
               if (this.turnStep <= this.stats[6]) {
                  ++this.turnStep;
               }

               this.cameraRig.yawBy(-this.turnStep);
               return;
            }

            this.cameraRig.yawBy(-this.stats[6]);
            return;
         }

         // In other modes the turn cap and the unaimed turn are multiplied by
         // GameScreen.gameSpeed.
         if (this.aiming) {
            if (this.turnStep <= this.stats[6] * GameScreen.gameSpeed) {
               ++this.turnStep;
            }

            this.cameraRig.yawBy(-this.turnStep);
            return;
         }

         this.cameraRig.yawBy(-this.stats[6] * GameScreen.gameSpeed);
         return;
      case 5:
         if (GameScreen.gameMode == 2) {
            if (this.aiming) {
               if (this.turnStep <= this.stats[6]) {
                  ++this.turnStep;
               }

               this.cameraRig.yawBy(this.turnStep);
               return;
            }

            this.cameraRig.yawBy(this.stats[6]);
            return;
         }

         if (this.aiming) {
            if (this.turnStep <= this.stats[6] * GameScreen.gameSpeed) {
               ++this.turnStep;
            }

            this.cameraRig.yawBy(this.turnStep);
            return;
         }

         this.cameraRig.yawBy(this.stats[6] * GameScreen.gameSpeed);
         return;
      case 6:
         // The limit is tested before adding the step, so pitch can end beyond the limit by up to
         // one step: 14 plus a step of 3 gives 17.
         if (this.pitch < 15.0F) {
            if (this.pitchStep < this.stats[7] * GameScreen.gameSpeed) {
               ++this.pitchStep;
            }

            this.pitch += this.pitchStep;
            this.cameraRig.getTransform().postRotate(this.pitchStep, 1.0F, 0.0F, 0.0F);
            return;
         }
         break;
      case 7:
         // Same ramp downward, limited by -30.
         if (this.pitch > -30.0F) {
            if (this.pitchStep < this.stats[7] * GameScreen.gameSpeed) {
               ++this.pitchStep;
            }

            this.pitch -= this.pitchStep;
            this.cameraRig.getTransform().postRotate(-this.pitchStep, 1.0F, 0.0F, 0.0F);
         }
      }

   }

   // 动作是否可行：前后移动时探测前方的墙（碰到时沿墙滑动），左右平移碰到墙时不能移动
   protected final boolean canPerform(byte action) {
      Vector3 way;
      float step;
      switch(action) {
      case 0:
         way = this.cameraRig.forward.scale(-1.0F);
         step = this.stats[4];
         break;
      case 1:
         way = this.cameraRig.forward.copy();
         step = this.stats[4];
         break;
      case 2:
         way = this.cameraRig.right.copy();
         step = this.stats[5];
         break;
      case 3:
         way = this.cameraRig.right.scale(-1.0F);
         step = this.stats[5];
         break;
      default:
         return true;
      }

      // The probe direction is flattened and normalized. Its length is the move step plus
      // stats[9]: a step of 2 with stats[9] at 1 probes 3 units.
      way.yComp = 0.0F;
      way.normalize();
      float length = step + this.stats[9];
      // The foot ray starts 0.1 above the ground point and the eye ray at the camera's height.
      // Results go into groundHit and wallHit for performAction to inspect.
      this.footBlocked = this.probe(this.groundPosition, 0.1F, way, length, this.groundHit);
      this.eyeBlocked = this.probe(this.groundPosition, this.cameraRig.position.yComp, way, length, this.wallHit);
      if (action == 2 || action == 3) {
         return !this.footBlocked && !this.eyeBlocked;
      }

      return true;
   }

   /**
    * Precondition: index must be a valid position in Creature.units.
    */
   public final void equipWeapon(int index) {
      this.currentWeapon = (Creature)Creature.units.elementAt(index);
      this.frameMap = ModelActor.keyframes[2];
      // Animation tables are chosen by weapon type: frameSets[2 + type].
      this.animMap = ActorBase.frameSets[2 + this.currentWeapon.type];
      this.model.showMesh("qiang" + this.currentWeapon.type, CompositingMode.ALPHA);
      this.model.setMeshFlag(0, (byte)0);
      this.model.setMeshFlag(1, (byte)0);
      // Move speed is the base maximum plus the weapon's moveBonus.
      this.stats[4] = this.maxStat((byte)4) + this.currentWeapon.moveBonus;
      this.actionMode = 0;
      this.loopMode = 3;
      this.animStep = 0;
      this.model.setAnimFrame(this.frameMap[this.animMap[this.actionMode][this.animStep]][0]);
      // The condition holds for every type outside 2–5, 9 and 14; those types start on the texture
      // that fire toggles.
      if (this.currentWeapon.type != 9 && this.currentWeapon.type != 14 && (this.currentWeapon.type <= 1 || this.currentWeapon.type >= 6)) {
         this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire01");
      } else {
         this.model.setMeshTexture(this.model.getMeshCount() - 1, 0, "fire11");
      }

      this.model.applyMeshState();
      // Skip frames depend on the new weapon's type and reload level, so they are rebuilt on every
      // equip.
      this.buildReloadSkipFrames();
      GameScreen.infoForm.getControl("st4").setFrame(0, this.currentWeapon.hudIcon);
      this.updateStatusText();
   }

   protected final void buildReloadSkipFrames() {
      // Maps the weapon type to a row group of Creature.speedData; types not listed use group 0.
      int group = 0;
      switch(this.currentWeapon.type) {
      case 0:
      case 1:
      case 13:
         group = 2;
         break;
      case 2:
      case 4:
      case 5:
      case 14:
         group = 0;
         break;
      case 3:
         group = 1;
         break;
      case 6:
      case 7:
      case 8:
      case 15:
         group = 6;
         break;
      case 9:
         group = 5;
         break;
      case 10:
      case 11:
         group = 4;
         break;
      case 12:
         group = 3;
      }

      this.reloadSkipFrames = null;
      int pos = 0;
      // Reload level n joins the first n parts of the group; level 0 or any value above 5 leaves
      // the list null, so no frames are skipped.
      switch(this.currentWeapon.reloadLevel) {
      case 1:
         this.reloadSkipFrames = Creature.speedData[group][0];
         break;
      case 2:
         this.reloadSkipFrames = new short[Creature.speedData[group][0].length + Creature.speedData[group][1].length];

         for(int part = 0; part < 2; ++part) {
            for(int step = 0; step < Creature.speedData[group][part].length; ++step) {
               this.reloadSkipFrames[pos++] = Creature.speedData[group][part][step];
            }
         }
         break;
      case 3:
         this.reloadSkipFrames = new short[Creature.speedData[group][0].length + Creature.speedData[group][1].length + Creature.speedData[group][2].length];

         for(int part = 0; part < 3; ++part) {
            for(int step = 0; step < Creature.speedData[group][part].length; ++step) {
               this.reloadSkipFrames[pos++] = Creature.speedData[group][part][step];
            }
         }
         break;
      case 4:
         this.reloadSkipFrames = new short[Creature.speedData[group][0].length + Creature.speedData[group][1].length + Creature.speedData[group][2].length + Creature.speedData[group][3].length];

         for(int part = 0; part < 4; ++part) {
            for(int step = 0; step < Creature.speedData[group][part].length; ++step) {
               this.reloadSkipFrames[pos++] = Creature.speedData[group][part][step];
            }
         }
         break;
      case 5:
         this.reloadSkipFrames = new short[Creature.speedData[group][0].length + Creature.speedData[group][1].length + Creature.speedData[group][2].length + Creature.speedData[group][3].length + Creature.speedData[group][4].length];

         for(int part = 0; part < 5; ++part) {
            for(int step = 0; step < Creature.speedData[group][part].length; ++step) {
               this.reloadSkipFrames[pos++] = Creature.speedData[group][part][step];
            }
         }
      }

      // Sorted because skipReloadFrame only moves reloadSkipIndex forward. Example: parts {30, 34}
      // and {32} become {30, 32, 34}.
      if (this.reloadSkipFrames != null) {
         // bubble sort, ascending
         for(int pass = 0; pass < this.reloadSkipFrames.length; ++pass) {
            for(int slot = 0; slot < this.reloadSkipFrames.length - pass - 1; ++slot) {
               if (this.reloadSkipFrames[slot] > this.reloadSkipFrames[slot + 1]) {
                  short swap = this.reloadSkipFrames[slot];
                  this.reloadSkipFrames[slot] = this.reloadSkipFrames[slot + 1];
                  this.reloadSkipFrames[slot + 1] = swap;
               }
            }
         }
      }

   }

   public final void setNextWeapon(int index) {
      this.nextWeapon = index;
   }

   protected static boolean canAddWeapon() {
      // Adding is allowed only while the shared weapon list is below Creature.maxUnits.
      if (Creature.units.size() >= Creature.maxUnits) {
         return false;
      } else {
         return true;
      }
   }

   protected static boolean addWeapon(int index) {
      // The new weapon takes the first free slot of the two; if both are taken, it gets none. The
      // index is marked unlocked either way, and the result is always true.
      Creature weapon = new Creature(index);
      if (Creature.slots[0] == null) {
         Creature.assignSlot(weapon.listIndex, (byte)0);
      } else if (Creature.slots[1] == null) {
         Creature.assignSlot(weapon.listIndex, (byte)1);
      }

      GameScreen.unlocked[index] = true;
      return true;
   }

   protected final void addScore(int amount) {
      this.score += amount;
      // The score is capped at 999999 before it is drawn.
      if (this.score >= 999999) {
         this.score = 999999;
      }

      this.hud.getWidget("world").getControl("st13").setGlyphs(28, "" + this.score, 7, 10);
      // Because of the else-if chain, at most one score achievement unlocks per call. A jump from
      // 0 to 150000 unlocks 36 now and 37 only on a later call.
      if (this.score >= 10000 && !GameScreen.achievements[36]) {
         GameScreen.unlockAchievement((byte)36);
      } else if (this.score >= 100000 && !GameScreen.achievements[37]) {
         GameScreen.unlockAchievement((byte)37);
      } else if (this.score >= 999999 && !GameScreen.achievements[38]) {
         GameScreen.unlockAchievement((byte)38);
      }

   }

   protected final void boostBonus() {
      // extraHealth stops at 97; each increase refills health to the new maximum.
      if (this.extraHealth <= 96) {
         ++this.extraHealth;
         this.stats[0] = this.getMaxHealth();
      }

   }

   protected final void takeDamage(int damage) {
      // Hits are ignored while down and while Creature.strikeTimer runs.
      if (this.state != 12) {
         if (Creature.strikeTimer > 0) {
            return;
         }

         // Power-up slot 2 absorbs the hit but still shows the hit flash.
         if (this.powerUpTimers[2] > 0) {
            if (this.hitFlashTimer <= 20) {
               this.hitFlashTimer = 24;
               this.splatSide = (byte)ActorBase.randomInt(2);
            }

            return;
         }

         // Each hit takes at most 4, and nothing in gameMode 2. Example: health 3 and damage 7
         // give 3 - 4 = -1, which starts the down state and is then clamped to 0.
         if (damage > 4) {
            damage = 4;
         }

         if (GameScreen.gameMode == 2) {
            damage = 0;
         }

         this.stats[0] -= damage;
         if (this.statValue((byte)0) <= 0.0F) {
            // changeState(0) runs first with actionDone forced, resetting the animation; then
            // state 12 starts the fall.
            this.actionDone = true;
            this.changeState((byte)0);
            this.changeState((byte)12);
         }

         if (this.stats[0] < 0.0F) {
            this.stats[0] = 0.0F;
         }

         GameScreen.infoForm.getControl("st3").setGlyphs(43, (int)this.statValue((byte)0) + "/" + this.getMaxHealth(), 8, 12);
         if (this.hitFlashTimer <= 20) {
            this.hitFlashTimer = 24;
            this.splatSide = (byte)ActorBase.randomInt(2);
         }

         ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setDirection((byte)2);
         ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setMax(this.getMaxHealth());
         ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setValue((long)this.statValue((byte)0));
      }

   }

   /**
    * Headshot and energy percentages are each turned into the index of the first bracket in
    * tables[7][0] that is not below them; if none matches, the raw percentage stays. The time
    * earns 15, 10, 5 or 0. Example: indexes 2 and 3, bonus 10, rank 1 and level 0 give (2 + 55 + 3
    * + 10) × 2 / 2 = 70.
    */
   protected final void computeGrade(int rank) {
      int lostScore = GameScreen.headshotKills * 100 / GameScreen.totalSpawn;

      for(int index = 0; index < ActorBase.tables[7][0].length; ++index) {
         if (lostScore <= ActorBase.tables[7][0][index]) {
            lostScore = index;
            break;
         }
      }

      int energyScore = this.energy * 100 / this.maxEnergy;

      for(int index = 0; index < ActorBase.tables[7][0].length; ++index) {
         if (energyScore <= ActorBase.tables[7][0][index]) {
            energyScore = index;
            break;
         }
      }

      int seconds = this.timerValue / 10;
      int timeBonus;
      if (seconds < ActorBase.tables[7][1][0]) {
         timeBonus = 15;
      } else if (seconds >= ActorBase.tables[7][1][0] && seconds < ActorBase.tables[7][1][1]) {
         timeBonus = 10;
      } else if (seconds >= ActorBase.tables[7][1][1] && seconds < ActorBase.tables[7][1][2]) {
         timeBonus = 5;
      } else {
         timeBonus = 0;
      }

      this.grade = (lostScore + 55 + energyScore + timeBonus) * (rank + 1) / (this.levelIndex + 2);
   }

   // 这批敌人的评分作为待计入的经验
   public final void setWave(int wave) {
      this.computeGrade(wave);
      this.bonusExp = (int)this.grade;
   }

   public final boolean canAdvance() {
      // Compares progress with column 1 of the next level's row times 100; precondition:
      // levelIndex is below the last row.
      if (this.progress >= ActorBase.tables[6][this.levelIndex + 1][1] * 100) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same test as canAdvance() for a given value instead of the stored progress.
    */
   public final boolean canAdvance(long value) {
      if (value >= ActorBase.tables[6][this.levelIndex + 1][1] * 100) {
         return true;
      } else {
         return false;
      }
   }

   public final int nextLevelThreshold() {
      // Threshold 12 in the table gives 1200.
      return ActorBase.tables[6][this.levelIndex + 1][1] * 100;
   }

   public final int currentLevelGoal() {
      return ActorBase.tables[6][this.levelIndex][0];
   }

   public final int currentLevelTime() {
      return ActorBase.tables[6][this.levelIndex][3];
   }

   public final void advanceLevel() {
      // Only the level and one point of health change; progress is left as it is.
      ++this.levelIndex;
      if (this.statValue((byte)0) < this.getMaxHealth()) {
         this.stats[0] += 1.0F;
      }

      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setDirection((byte)2);
      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setMax(this.getMaxHealth());
      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setValue((long)this.statValue((byte)0));
      GameScreen.addCounter((byte)2);
   }

   public final int getMaxHealth() {
      // Outside the extended menu, maximum health is fixed at 30.
      return !GameScreen.extendedMenu ? 30 : (int)this.maxStat((byte)0) + this.extraHealth;
   }

   /**
    * Maps items to slots: 0→0, 1→1, 2→2, 6→3, 9→4; other items do nothing. Each mapped item gets
    * its duration from column 3 of its tables[4] row and a 10-tick icon slide.
    */
   public final void startPowerUp(byte item) {
      int slot = -1;
      String widgetName = null;
      switch(item) {
      case 0:
         this.powerUpTimers[0] = ActorBase.tables[4][item][3];
         slot = 0;
         widgetName = "st1";
         this.flashTimers[0] = 10;
         break;
      case 1:
         this.powerUpTimers[1] = ActorBase.tables[4][item][3];
         slot = 1;
         widgetName = "st2";
         this.flashTimers[1] = 10;
         break;
      case 2:
         this.powerUpTimers[2] = ActorBase.tables[4][item][3];
         slot = 2;
         widgetName = "st3";
         this.flashTimers[2] = 10;
         break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 10:
      default:
         break;
      case 6:
         this.powerUpTimers[3] = ActorBase.tables[4][item][3];
         slot = 3;
         widgetName = "st4";
         this.flashTimers[3] = 10;
         break;
      case 9:
         this.powerUpTimers[4] = ActorBase.tables[4][item][3];
         slot = 4;
         widgetName = "st5";
         this.flashTimers[4] = 10;

         // Item 9 freezes each active enemy for the whole power-up length and marks it with effect
         // 9.
         for(int index = 0; index < GameScreen.enemyCount; ++index) {
            if (GameScreen.enemies[index].active) {
               GameScreen.enemies[index].pauseFrames = this.powerUpTimers[4];
               EffectManager.spawnEffect((byte)9, GameScreen.enemies[index].model.position, GameScreen.enemies[index].model.forward);
            }
         }
      }

      // The icon starts at x = barXs[slot] and y = 171, and tickCooldowns slides it from there.
      if (widgetName != null) {
         this.hud.getWidget("world").getControl(widgetName).setVisible(true);
         this.hud.getWidget("world").getControl(widgetName).setX(barXs[slot]);
         this.hud.getWidget("world").getControl(widgetName).setY((short)171);
      }

   }

   public final void tickCooldowns() {
      for(int i = 0; i < 5; ++i) {
         if (this.flashTimers[i] > 0) {
            // Each of the 10 ticks moves the icon by -10 and -15, so slot 0 goes from (102, 171)
            // to (2, 21).
            this.hud.getWidget("world").getControl("st" + (i + 1)).setX((short)(this.hud.getWidget("world").getControl("st" + (i + 1)).getX() - 10));
            this.hud.getWidget("world").getControl("st" + (i + 1)).setY((short)(this.hud.getWidget("world").getControl("st" + (i + 1)).getY() - 15));
            --this.flashTimers[i];
         }
      }

   }

   public final void decayPowerUps() {
      for(int i = 0; i < 5; ++i) {
         if (this.powerUpTimers[i] > 0) {
            --this.powerUpTimers[i];
            if (this.powerUpTimers[i] == 0) {
               // Slot i owns the control named st plus (i + 1), as startPowerUp set it.
               this.hud.getWidget("world").getControl("st" + (i + 1)).setVisible(false);
            }
         }
      }

   }

   protected final void addHealth(int amount) {
      // Health is clamped at the maximum, then the text and bar are redrawn.
      this.stats[0] += amount;
      if (this.stats[0] >= this.getMaxHealth()) {
         this.stats[0] = this.getMaxHealth();
      }

      GameScreen.infoForm.getControl("st3").setGlyphs(43, (int)this.statValue((byte)0) + "/" + this.getMaxHealth(), 8, 12);
      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setDirection((byte)2);
      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setMax(this.getMaxHealth());
      ((ProgressBar)GameScreen.infoForm.getControl("gu0")).setValue((long)this.statValue((byte)0));
   }

   /**
    * When the current frame equals the next sorted skip frame, the animation jumps one frame
    * ahead. The same per-round loading as actionMode 4 is then run on the new frame. The method
    * calls itself so that consecutive skip frames chain within one tick. Example: skip frames
    * {141, 142} at frame 141 jump to 142, which loads a round and may jump to 143; 143 does not
    * match, which ends the chain. The ammo text is not redrawn here.
    */
   private void skipReloadFrame() {
      if (this.reloadSkipFrames != null) {
         if (this.reloadSkipIndex < this.reloadSkipFrames.length && this.model.getAnimFrame() == this.reloadSkipFrames[this.reloadSkipIndex]) {
            this.model.setAnimFrame(this.model.getAnimFrame() + 1);
            ++this.reloadSkipIndex;
            if ((this.currentWeapon.type == 0 || this.currentWeapon.type == 1 || this.currentWeapon.type == 13) && this.currentWeapon.reserveAmmo > 0 && this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
               if (this.model.getAnimFrame() == 142) {
                  if (this.currentWeapon.type != 0) {
                     --this.currentWeapon.reserveAmmo;
                  }

                  ++this.currentWeapon.clipAmmo;
                  if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                     this.model.setAnimFrame(143);
                  }
               } else if (this.model.getAnimFrame() == 149) {
                  if (this.currentWeapon.type != 0) {
                     --this.currentWeapon.reserveAmmo;
                  }

                  ++this.currentWeapon.clipAmmo;
                  if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                     this.model.setAnimFrame(143);
                  }
               }
            } else if ((this.currentWeapon.type == 6 || this.currentWeapon.type == 7 || this.currentWeapon.type == 8 || this.currentWeapon.type == 15) && this.currentWeapon.reserveAmmo > 0 && this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
               if (this.model.getAnimFrame() == 17) {
                  --this.currentWeapon.reserveAmmo;
                  ++this.currentWeapon.clipAmmo;
                  if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                     this.model.setAnimFrame(18);
                  }
               } else if (this.model.getAnimFrame() == 24) {
                  --this.currentWeapon.reserveAmmo;
                  ++this.currentWeapon.clipAmmo;
                  if (this.currentWeapon.clipAmmo < this.currentWeapon.clipSize) {
                     this.model.setAnimFrame(18);
                  }
               }
            } else if (this.isAnimationDone()) {
               this.actionDone = true;
               if (this.currentWeapon.type != 6 && this.currentWeapon.type != 7 && this.currentWeapon.type != 8 && this.currentWeapon.type != 15 && this.currentWeapon.type != 0 && this.currentWeapon.type != 1 && this.currentWeapon.type != 13) {
                  if (this.currentWeapon.reserveAmmo - this.currentWeapon.clipSize >= 0) {
                     this.currentWeapon.reserveAmmo = this.currentWeapon.reserveAmmo - this.currentWeapon.clipSize;
                     if (this.currentWeapon.type == 4 && GameScreen.progress == 0 && GameScreen.chapter == 0 && GameScreen.stage <= 4) {
                        this.currentWeapon.reserveAmmo = this.currentWeapon.reserveAmmo + this.currentWeapon.clipSize;
                     }

                     this.currentWeapon.clipAmmo = this.currentWeapon.clipSize;
                  } else {
                     this.currentWeapon.clipAmmo = this.currentWeapon.reserveAmmo;
                     this.currentWeapon.reserveAmmo = 0;
                  }
               }

               this.reloadSkipIndex = 0;
            }

            this.skipReloadFrame();
         }

      }
   }

   private void updateStatusText() {
      // Type 0 shows * in place of its reserve, which is refilled on every reload.
      if (this.currentWeapon.type == 0) {
         GameScreen.infoForm.getControl("st5").setGlyphs(43, this.currentWeapon.clipAmmo + "/*", 8, 11);
      } else {
         GameScreen.infoForm.getControl("st5").setGlyphs(43, this.currentWeapon.clipAmmo + "/" + this.currentWeapon.reserveAmmo, 8, 11);
      }
   }

   protected final void queueMessage(int amount, int bonus) {
      // The tick counter starts at 0; showMessages advances it.
      this.messageQueue.addElement(new int[]{amount, 0, bonus});
   }

   public final void showMessages() {
      if (this.messageQueue.size() != 0) {
         int[] message;
         // The head message is drawn at (139, 240) for five calls, then moved through three
         // positions on counts 5, 6 and 7. On count 8 it is removed and scored, so each message
         // lasts nine calls.
         if ((message = (int[])this.messageQueue.firstElement())[1] < 5) {
            if (message[2] == 10) {
               this.hud.getWidget("world").getControl("st18").setGlyphs(225, "/" + message[0] + "-2", 8, 13);
            } else if (message[2] > 0) {
               this.hud.getWidget("world").getControl("st18").setGlyphs(225, "/" + message[0] + "-1>" + message[2], 8, 13);
            } else {
               this.hud.getWidget("world").getControl("st18").setGlyphs(225, "/" + message[0], 8, 13);
            }

            this.hud.getWidget("world").getControl("st18").setX((short)139);
            this.hud.getWidget("world").getControl("st18").setY((short)240);
            this.hud.getWidget("world").getControl("st18").setVisible(true);
            ++message[1];
         } else if (message[1] == 5) {
            this.hud.getWidget("world").getControl("st18").setX((short)152);
            this.hud.getWidget("world").getControl("st18").setY((short)247);
            ++message[1];
         } else if (message[1] == 6) {
            this.hud.getWidget("world").getControl("st18").setX((short)157);
            this.hud.getWidget("world").getControl("st18").setY((short)260);
            ++message[1];
         } else if (message[1] == 7) {
            this.hud.getWidget("world").getControl("st18").setX((short)170);
            this.hud.getWidget("world").getControl("st18").setY((short)274);
            ++message[1];
         } else if (message[1] == 8) {
            this.messageQueue.removeElementAt(0);
            this.hud.getWidget("world").getControl("st18").setVisible(false);
            // A bonus of 10 doubles the amount, and any other positive bonus adds bonus tenths: 50
            // with bonus 3 gives 50 × 13 / 10 = 65.
            if (message[2] == 10) {
               this.addScore(message[0] << 1);
            } else if (message[2] > 0) {
               this.addScore(message[0] * (10 + message[2]) / 10);
            } else {
               this.addScore(message[0]);
            }
         }

      } else {
         this.hud.getWidget("world").getControl("st18").setVisible(false);
      }
   }

   /**
    * Two frames per weapon type 0 to 15: entry 2t is the hip-fire shot frame and 2t + 1 the
    * aimed-fire shot frame. Type 3 uses 51 and 86.
    */
   private static int[] animFrames = {121, 161, 121, 161, 51, 86, 51, 86, 51, 86, 51, 86, 2, 36, 2, 36, 2, 36, 291, 344, 246, 281, 246, 281, 181, 226, 121, 161, 51, 86, 2, 36};
   /**
    * HUD x of each power-up slot's icon, 16 pixels apart.
    */
   private static final short[] barXs = new short[]{102, 118, 134, 150, 166};
}
