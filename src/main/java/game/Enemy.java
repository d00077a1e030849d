/*
 * Runs one enemy of a wave. configure reads a row of ActorBase.tables[0] to set the enemy's
 * values, visible mesh parts, textures and attack pattern; setPosition and spawn then place it and
 * start it moving. update advances it one step by switching on actionMode. Movement goes through
 * moveToward, which walks to an assigned barricade or follows the lane waypoints in
 * GameScreen.levelData[1] toward the player's lane, turning away from walls that castRay's picks
 * report. takeDamage lowers stats[0] and stats[1], picks a death, headshot or flinch reaction and
 * updates the player's combo and messages; the death modes then score the kill, may drop an item
 * and call finish. State is shared through GameScreen statics and the PlayerActor given to
 * configure, so configure comes before the other calls.
 */
package game;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Node;

import unnamed.ActorBase;
import unnamed.BaseActor;
import unnamed.ModelActor;
import unnamed.SpriteManager;
import unnamed.Vector3;
import unnamed.Zone;

public final class Enemy extends Actor {
	
	/**
	 * Counter behind instanceId. isPathClear skips the entry of GameScreen.enemies whose index
	 * equals instanceId, so enemies must be constructed in the same order as they are stored in
	 * that array.
	 */
	private static int nextId = 0;
	private int instanceId;
	/**
	 * Row of ActorBase.tables[0] used by configure. Below 10 it selects the ENEMY1 mesh and above
	 * that ENEMY2, and values above 16 get the phased behaviour in update.
	 */
	protected int enemyType;
	private PlayerActor player;
	/**
	 * Set by spawn and cleared by finish. isPathClear ignores enemies whose flag is false.
	 */
	protected boolean active;
	/**
	 * The attack-pattern roll at the end of update only runs while this is true. It is cleared on
	 * death and while the enemy waits at a barricade.
	 */
	private boolean moving;
	/**
	 * Set outside this class. takeDamage uses it to place hit effects at an offset of
	 * -(hitDistance - 5) along the camera's forward vector from the player's ground position.
	 */
	protected float hitDistance;
	/**
	 * Boss phase for enemyType 17 to 19: 0 at full health, 1 after the 70% threshold and 2 after
	 * the 30% threshold.
	 */
	protected byte phase;
	/**
	 * Holds the value returned by model.steer. While it is 1 or 2 (or 3 or 4), the zone-steering
	 * branch of moveToward repeats the move with slide instead of steering again.
	 */
	private byte lastMove;
	private boolean helmetLost = false;
	/**
	 * For type 4, a true value lowers the hit effect to height 3.
	 */
	protected boolean lowHit = false;
	/**
	 * targetIndex is an index into GameScreen.barricades, or -1 when there is none. While
	 * pauseFrames is above zero, update spends the tick counting it down and returns early.
	 */
	protected int hitZone, targetIndex, pauseFrames;
	/**
	 * pathMode 0 heads straight for the player. Mode 1 walks to waypoint
	 * (levelData[1][pathIndex][0], [1]) and mode 2 walks to ([2], [3]), then the value falls back
	 * to 0.
	 */
	private int pathIndex, pathMode;
	private Vector3 hitEffect;
	/**
	 * woundShown keeps the wound mesh change to a single time. armored and ranged choose
	 * pickAttack's animations. aggressive chooses walk animation 3 over 2. leapRight alternates
	 * the side of leaps. stunned holds a boss still during a phase change. frozen is true while
	 * more than one pause frame remains.
	 */
	private boolean woundShown, armored, ranged, aggressive, leapRight, stunned, frozen;
	protected boolean killedByHeadshot;
	protected boolean defeated;
	/**
	 * corpseTimer counts ticks after a death animation before finish runs. strafeTimer and
	 * strafeDir keep a sidestep in one direction for 15 ticks. shieldHealth is only set, to 200,
	 * for type 3. waitTimer is the extra time spent lying down after a knockdown. recentHitTimer
	 * stays above zero for recentHitFrames ticks after a hit.
	 */
	private int zigzagStep = 0, corpseTimer, flashTimer, strafeTimer, strafeDir, shieldHealth, rollValue, waitTimer, recentHitTimer;
	/**
	 * Stores takeDamage's hitType. The death code maps 0, 1 and 2 to the weapon, grenade and
	 * hammer kill counters.
	 */
	private byte lastHitType;
	/**
	 * Forces the next pattern roll to run, skipping the frame threshold and the action-mode
	 * checks.
	 */
	private boolean pendingAttack;
	/**
	 * Current step in attackPattern. Only rows whose column 0 equals this value are candidates for
	 * the next transition.
	 */
	private byte patternStep;
	/**
	 * Counts moving ticks since the last pattern roll. Rolls wait until it reaches
	 * attackThreshold, which spawn sets to 10.
	 */
	private short framesSinceAttack;
	private short attackThreshold;
	/**
	 * Each row is {from step, condition, to step, percent chance}, as read in update.
	 */
	private short[][] attackPattern;

	/**
	 * minRange and maxRange bound the player distance for pattern condition 2. minRange also ends
	 * the rush of mode 31. recentHitFrames refreshes recentHitTimer.
	 */
	private static int maxRange = 120, minRange = 40, recentHitFrames = 10;
	private SpriteManager hud;
	// 类别 tables[0][i][1]：2头盔 3盾牌 4爬行
	protected int type;
	// 到下次攻击的帧数
	private int attackCooldown;
	// 射线探测用的模型
	private BaseActor bodyRef;

	/**
	 * The id comes from a static counter that is never reset here, so ids keep rising across
	 * constructions.
	 */
	public Enemy() {
		instanceId = nextId++;
		model = new ModelActor();
		hud = SpriteManager.getInstance();
	}

	/**
	 * Re-arms a configured and positioned enemy. Reusing an object relies on this reset of the
	 * timers and flags.
	 */
	public final void spawn() {
		actionMode = -1;
		corpseTimer = 10;
		recentHitTimer = 0;
		model.visible = true;
		active = true;
		// laneIndex still holds the value from setPosition. An enemy outside every lane walks in,
		// and one already in a lane starts in its idle animation (10 for crawlers).
		if (laneIndex < 0) {
			startWalking();
		} else {
			if (type == 4) {
				setAnimation((byte) 10, (byte) 1, (byte) 3, true);
			} else {
				setAnimation((byte) 0, (byte) 1, (byte) 3, true);
			}
		}
		// Roughly half of enemies walk with the faster animation 3. Shield carriers (type 3) are
		// never aggressive.
		if (ActorBase.randomInt(100) >= 50 && type != 3) {
			aggressive = true;
		} else {
			aggressive = false;
		}
		attackThreshold = 10;
		pauseFrames = 0;
		pathMode = 0;
		helmetLost = false;
		lowHit = false;
		stunned = false;
		frozen = false;
		// Recomputed after the animation choice. An enemy in a lane is marked moving so it takes
		// part in pattern rolls from its first tick.
		laneIndex = findLane();
		if (laneIndex >= 0) {
			moving = true;
		}
	}

	/**
	 * Hides the enemy and releases what it held. Scale is reset because phase 2 of a boss enlarges
	 * the model to 1.35.
	 */
	public final void finish() {
		model.scale.set(1.0f, 1.0f, 1.0f);
		model.updateAll();
		model.visible = false;
		active = false;
		moving = false;
		// In game state 8 the spawn timer, barricade slot and active count are left alone.
		if (GameStateMachine.getInstance().getState() != 8) {
			// Restarts the spawn timer only once it has run out. It gets the minimum
			// levelData[7][stage][0] plus randomInt of the spread in column 1, so with 30 and 20
			// it becomes 30 plus a roll below 20.
			if (GameScreen.spawnTimer <= 0) {
				GameScreen.spawnTimer = ActorBase.randomInt(GameScreen.levelData[7][GameScreen.stage][1]) + GameScreen.levelData[7][GameScreen.stage][0];
			}
			// Frees the barricade climb slot so another enemy can take it. The bounds and null
			// checks cover finish calls after the barricades have changed.
			if (GameScreen.barricades != null && targetIndex >= 0 && targetIndex < GameScreen.barricades.length && GameScreen.barricades[targetIndex] != null) {
				GameScreen.barricades[targetIndex].climbTaken = false;
				targetIndex = -1;
			}
			GameScreen.activeEnemyCount--;
		}
	}

	public final void setMoving(boolean moving) {
		this.moving = moving;
	}

	/**
	 * Fills config from the table row, chooses meshes and textures and stores the player. It
	 * returns true on every path.
	 */
	public final boolean configure(int enemyIndex, PlayerActor player) {
		enemyType = enemyIndex;
		type = ActorBase.tables[0][enemyIndex][1];
		// config[0] grows with stage, chapter and progress. With column 4 = 3, column 5 = 50,
		// stage 2, chapter 1 and progress 1: 3 * (2 + 1 + 15 + 2) + 50 = 110.
		config[0] = ActorBase.tables[0][enemyIndex][4] * (GameScreen.stage + 1 + GameScreen.chapter * 15 + (GameScreen.progress << 1)) + ActorBase.tables[0][enemyIndex][5];
		// config[1] is a percentage of config[0]. With column 6 = 40, 110 * 0.40 = 44; a helmeted
		// type 2 adds 100 to make 144. The floor of 10 stops tiny values.
		config[1] = config[0] * (ActorBase.tables[0][enemyIndex][6] / 100f);
		if (type == 2) {
			config[1] = config[1] + 100f;
		}
		if (config[1] < 10f) {
			config[1] = 10f;
		}
		config[2] = ActorBase.tables[0][enemyIndex][8];
		config[3] = ActorBase.tables[0][enemyIndex][9];
		// Columns 7 to 9 and 3 are copied into config slots that update and takeDamage later read
		// through statValue. config[4] and config[5] are stored at a tenth of the table value.
		config[4] = (ActorBase.tables[0][enemyIndex][7]) / 10f;
		config[5] = (ActorBase.tables[0][enemyIndex][7]) / 10f;
		config[6] = 0f;
		config[7] = 0f;
		config[8] = 16f;
		config[9] = 3.5f;
		config[10] = 17f;
		config[11] = ActorBase.tables[0][enemyIndex][3];
		armored = false;
		ranged = false;
		// Only shield carriers get shield points. For other types the field keeps whatever it held
		// before.
		if (type == 3) {
			shieldHealth = 200;
		}
		resetState();
		int[] parts = null;
		// Column 2 selects a body variant. The listed mesh parts get flag 0, the same value used
		// later to remove the helmet, shield or wounded parts. The variant also sets armored and
		// ranged, which steer pickAttack and the wound choice.
		if (enemyIndex < 10) {
			model.showMesh("ENEMY1", CompositingMode.ALPHA);
			if (ActorBase.tables[0][enemyIndex][2] == 0) {
				parts = new int[] {4, 5, 6, 7};
			} else if (ActorBase.tables[0][enemyIndex][2] == 1) {
				parts = new int[] {4, 5, 6};
				armored = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 2) {
				parts = new int[] {4, 6, 7};
				armored = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 4) {
				parts = new int[] {5, 6, 7};
				ranged = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 5) {
				parts = new int[] {5, 6};
				armored = true;
				ranged = true;
			}
		} else {
			model.showMesh("ENEMY2", CompositingMode.ALPHA);
			if (ActorBase.tables[0][enemyIndex][2] == 0) {
				parts = new int[] {1, 2, 3, 4, 8};
			} else if (ActorBase.tables[0][enemyIndex][2] == 3) {
				parts = new int[] {1, 3, 4, 8};
				armored = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 4) {
				parts = new int[] {2, 3, 4, 8};
				ranged = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 6) {
				parts = new int[] {3, 4, 8};
				armored = true;
				ranged = true;
			} else if (ActorBase.tables[0][enemyIndex][2] == 7) {
				parts = new int[] {1, 2, 3, 8};
				ranged = true;
			}
		}
		if (parts != null) {
			for (int p = 0; p < parts.length; p++) {
				model.setMeshFlag(parts[p], (byte) 0);
			}
		}

		if (type == 2) {
			if (enemyIndex < 10) {
				model.setMeshFlag(6, (byte) 1);
			} else {
				model.setMeshFlag(8, (byte) 1);
			}
		}
		// ENEMY2 bodies show or hide part 3 at random.
		if (enemyIndex >= 10) {
			model.setMeshFlag(3, (byte) ActorBase.randomInt(2));
		}
		// Picks a skin: one of three for ENEMY1 and one of two for ENEMY2. Rows 17 and up always
		// use skin 2.
		int slot = 0;
		int roll;
		if (enemyIndex < 10) {
			roll = ActorBase.randomInt(3);
		} else {
			roll = ActorBase.randomInt(2);
		}
		if (enemyIndex >= 17) {
			roll = 2;
		}
		if (enemyIndex < 10) {
			model.setMeshTexture(0, slot, "e" + roll);
			model.setMeshTexture(1, slot, "e" + roll);
			model.setMeshTexture(2, slot, "e" + roll);
			model.setMeshTexture(3, slot, "e" + roll);
		} else {
			model.setMeshTexture(0, slot, "f" + roll);
			model.setMeshTexture(5, slot, "f" + roll);
			model.setMeshTexture(6, slot, "f" + roll);
			model.setMeshTexture(7, slot, "f" + roll);
		}
		model.applyMeshState();
		// frameMap and animMap must match the mesh family, because update and takeDamage index
		// them with actionMode and animStep to find the current keyframe.
		if (enemyIndex < 10) {
			frameMap = ModelActor.keyframes[0];
			animMap = ActorBase.frameSets[0];
		} else {
			frameMap = ModelActor.keyframes[1];
			animMap = ActorBase.frameSets[1];
		}
		// Bosses 17 to 19 start on a borrowed pattern with phase 0. update swaps patterns as
		// health falls, and phase 2 restores attackPatterns[enemyType].
		if (enemyIndex == 17) {
			attackPattern = ActorBase.attackPatterns[15];
			phase = 0;
		} else if (enemyIndex == 18) {
			attackPattern = ActorBase.attackPatterns[8];
			phase = 0;
		} else if (enemyIndex == 19) {
			attackPattern = ActorBase.attackPatterns[16];
			phase = 0;
		} else {
			attackPattern = ActorBase.attackPatterns[enemyIndex];
		}
		woundShown = false;
		this.player = player;
		model.root.setOrientation(-90f, 0f, 1f, 0f);
		hitZone = -1;
		defeated = false;
		return true;
	}

	/**
	 * Besides moving the model, this sets bodyRef, which castRay reads. Until this runs, castRay
	 * has no body to probe from.
	 */
	public final void setPosition(float x, float y, float z) {
		model.translate(x, y, z);
		bodyRef = model;
		laneIndex = findLane();
	}

	/**
	 * Called once per tick. Pause handling and boss phase changes come first, then either the stun
	 * wait or the actionMode switch, then the shared timers and finally the attack-pattern roll.
	 * postUpdate runs at the end unless the tick was a pause tick.
	 */
	public final void update() {
		// A dead enemy drops any pause so its death animation is not held. Otherwise each pause
		// tick only counts down: with pauseFrames 3, the ticks at 3 and 2 set frozen, and the tick
		// at 1 clears it.
		if (statValue((byte) 0) <= 0f || statValue((byte) 1) <= 0f) {
			pauseFrames = 0;
			frozen = false;
		} else if (pauseFrames > 0) {
			if (pauseFrames <= 1) {
				frozen = false;
			} else {
				frozen = true;
			}
			pauseFrames--;
			return;
		}
		laneIndex = findLane();

		// Boss phase changes. With a maximum of 1000, phase 1 starts at 700 or less and refills to
		// 1000. Phase 2 then needs 300 or less and resets health to 500. Each change plays
		// animation 1 and marks the boss stunned.
		if (!frozen && enemyType > 16 && phase < 2 && !stunned && !defeated && actionMode != 9) {
			if (statValue((byte) 0) / maxStat((byte) 0) <= 0.70f && phase == 0) {
				phase = 1;
				if (enemyType == 17) {
					attackPattern = ActorBase.attackPatterns[16];
				} else if (enemyType == 18) {
					attackPattern = ActorBase.attackPatterns[13];
				} else if (enemyType == 19) {
					attackPattern = ActorBase.attackPatterns[17];
				}
				stats[0] = maxStat((byte) 0);
				stunned = true;
				setAnimation((byte) 1, (byte) 1, (byte) 0, true);
			} else if (statValue((byte) 0) / maxStat((byte) 0) <= 0.30f && phase == 1) {
				phase = 2;
				flashTimer = 0;
				attackPattern = ActorBase.attackPatterns[enemyType];
				stats[0] = maxStat((byte) 0) / 2f;
				stunned = true;
				setAnimation((byte) 1, (byte) 1, (byte) 0, true);
			}
		}
		// A stunned boss waits for action mode 1 to end, then forces an immediate pattern roll
		// from step 0. In phase 2 the model pulses while it waits: 1.0 when flashTimer is
		// divisible by 4 and 1.2 when it is only even. It finally grows to 1.35 and stats[9]
		// becomes 5.
		if (stunned) {
			switch (phase) {
			case 1:
				if (actionMode != 1) {
					stunned = false;
					pendingAttack = true;
					patternStep = (byte) 0;
				}
				break;

			case 2:
				if (actionMode != 1) {
					stunned = false;
					model.scale.set(1.35f, 1.35f, 1.35f);
					stats[9] = 5f;
					pendingAttack = true;
					patternStep = (byte) 0;
				} else {
					flashTimer++;
					if (flashTimer % 4 == 0) {
						model.scale.set(1f, 1f, 1f);
					} else if (flashTimer % 2 == 0) {
						model.scale.set(1.2f, 1.2f, 1.2f);
					}
				}
				model.updateAll();
				break;

			}
		} else {
			switch (actionMode) {
			case 0:
				patternStep = (byte) 0;
				// Idle at a barricade. At climbStart it starts walking. While the barricade has
				// progress it attacks once the cooldown ends. Otherwise it claims the free climb
				// slot, snapping to climbStart and playing animation 9.
				if (laneIndex < 0 && targetIndex >= 0) {
					if (model.position.isEqualTo(GameScreen.barricades[targetIndex].climbStart)) {
						startWalking();
					} else if (GameScreen.barricades[targetIndex].progress > 0) {
						if (attackCooldown <= 0) {
							pickAttack();
						}
					} else if (!GameScreen.barricades[targetIndex].climbTaken) {
						model.position = GameScreen.barricades[targetIndex].climbStart.copy();
						model.setForward(GameScreen.barricades[targetIndex].climbTarget);
						model.updateAll();
						setAnimation((byte) 9, (byte) 1, (byte) 0, true);
						GameScreen.barricades[targetIndex].climbTaken = true;
					}
				} else if (player.groundPosition.subtract(model.position).length() < player.statValue((byte) 8) &&
					attackCooldown <= 0) {
					pickAttack();
				}
				break;

			// Walking modes at base speed statValue(4). Mode 7 moves at double speed and mode 8 at
			// half.
			case 2:
			case 3:
			case 10:
				moveToward(statValue((byte) 4));
				break;

			case 4:
			case 5:
			case 6:
			case 12:
			case 13:
				// The attack lands on one keyframe: the state equal to the current step's first
				// keyframe plus 3. finishAttack applies the hit, and the cooldown restarts from
				// statValue(3).
				if (model.getState() + 1 == frameMap[animMap[actionMode][animStep]][0] + 4) {
					attackCooldown = (int) statValue((byte) 3);
					finishAttack();
				}
				break;

			case 7:
				moveToward(statValue((byte) 4) * 2f);
				break;

			case 8:
				moveToward(statValue((byte) 4) / 2f);
				break;

			case 9:
				// When this animation ends, takeDamage's deferred deaths are resolved. During mode
				// 9 it clamps both stats to 1, so a value of 1 or less here means the enemy died.
				// Otherwise the enemy resumes its walk animation by type.
				if (isAnimationDone()) {
					laneIndex = findLane();
					if (targetIndex >= 0) {
						GameScreen.barricades[targetIndex].climbTaken = false;
						targetIndex = -1;
					}

					if (stats[1] <= 1f) {
						stats[1] = 0f;
						killedByHeadshot = true;
						moving = false;
						pauseFrames = 0;
						if (player.headshotCombo < 10) {
							player.headshotCombo++;
						}
					} else if (stats[0] <= 1) {
						stats[0] = 0f;
						if (actionMode == 29 || actionMode == 32) {
							setAnimation((byte) 30, (byte) 1, (byte) 2, true);
						} else {
							setAnimation((byte) 20, (byte) 1, (byte) 2, true);
						}
						killedByHeadshot = false;
						moving = false;
						if (player.headshotCombo > 1) {
							player.headshotCombo = 0;
						}
						pauseFrames = 0;
					} else {
						moving = true;
						if (type == 4) {
							model.moveForward(10f);
							setAnimation((byte) 24, (byte) 1, (byte) 0, true);
						} else if (type == 1) {
							setAnimation((byte) 7, (byte) 1, (byte) 3, true);
						} else if (aggressive) {
							setAnimation((byte) 3, (byte) 1, (byte) 3, true);
						} else {
							setAnimation((byte) 2, (byte) 1, (byte) 3, true);
						}
					}
				} else if (model.getState() == 96) {
					model.moveForward(1.0f);
				} else if (model.getState() == 97) {
					model.moveForward(0.5f);
				} else if (model.getState() == 98) {
					model.moveForward(1.0f);
				} else if (model.getState() == 99) {
					model.moveForward(0.5f);
				} else if (model.getState() == 102) {
					model.moveForward(0.8f);
				} else if (model.getState() == 103) {
					model.moveForward(0.4f);
				} else if (model.getState() == 104) {
					model.moveForward(0.8f);
				} else if (model.getState() == 105) {
					model.moveForward(0.5f);
				} else if (model.getState() == 106) {
					model.moveForward(1.0f);
				} else if (model.getState() == 107) {
					model.moveForward(1.2f);
				} else if (model.getState() == 108) {
					model.moveForward(1.0f);
				} else if (model.getState() == 109) {
					model.moveForward(0.8f);
				}
				break;

			case 11:
				// After the knockdown animation ends, the enemy stays down for waitTimer more
				// ticks, then plays animation 23 and counts as recently hit.
				if (isAnimationDone()) {
					if (waitTimer > 0) {
						waitTimer--;
					} else {
						setAnimation((byte) 23, (byte) 1, (byte) 0, true);
						recentHitTimer = recentHitFrames;
					}
				}
				break;

			case 14:
			case 17:
				if (isAnimationDone()) {
					setAnimation((byte) 2, (byte) 1, (byte) 3, true);
					recentHitTimer = recentHitFrames;
				}
				break;

			case 15:
			case 18:
				if (isAnimationDone()) {
					setAnimation((byte) 3, (byte) 1, (byte) 3, true);
					recentHitTimer = recentHitFrames;
				}
				break;

			case 16:
				if (isAnimationDone()) {
					setAnimation((byte) 10, (byte) 1, (byte) 3, true);
					recentHitTimer = recentHitFrames;
				}
				break;

			// Death modes. The first tick after the animation ends (corpseTimer 10) rolls for a
			// drop. The timer then counts down, and finish and scoring run when it reaches 0,
			// eleven ticks after the animation ends if spawn set it to 10.
			case 19:
			case 20:
			case 30:
				if (moving) {
					moving = false;
				}
				if (isAnimationDone()) {
					if (corpseTimer == 0) {
						finish();
						// A headshot kill adds to the headshot count and, in mode 0, to the
						// player's streak. A body kill records any running streak and resets it.
						if (killedByHeadshot) {
							GameScreen.headshotKills++;
							if (GameScreen.gameMode == 0) {
								player.headshotStreak++;
								GameScreen.addCounter((byte) 1);
							}
						} else {
							GameScreen.killedCount++;
							if (player.headshotStreak > 0) {
								GameScreen.recordStreak(player.headshotStreak);
								player.headshotStreak = 0;
							}
						}
						if (GameScreen.gameMode == 0) {
							// In mode 0 the kill counter is 6 plus the type of the weapon, grenade
							// or hammer, chosen from how the last hit was dealt.
							if (lastHitType == (byte) 0) {
								GameScreen.addCounter((byte) (6 + player.currentWeapon.type));
							} else if (lastHitType == (byte) 1) {
								GameScreen.addCounter((byte) (6 + Creature.grenade.type));
							} else if (lastHitType == (byte) 2) {
								GameScreen.addCounter((byte) (6 + Creature.hammer.type));
							}
							GameScreen.addCounter((byte) 0);
						}
						// The HUD shows the enemies still to be dealt with: totalSpawn minus
						// headshot kills minus body kills.
						hud.getWidget("world").getControl("st17").setGlyphs(28,
								"" + (GameScreen.totalSpawn - GameScreen.headshotKills - GameScreen.killedCount), 7, 10);
					} else {
						if (corpseTimer >= 10) {
							maybeDropItem();
						}
						corpseTimer--;
					}
				}
				break;

			case 21:
				if (isAnimationDone()) {
					setAnimation((byte) 8, (byte) 1, (byte) 3, true);
				}
				break;

			case 22:
			case 23:
				if (isAnimationDone()) {
					setAnimation((byte) 0, (byte) 1, (byte) 0, true);
				}
				break;

			case 24:
				if (isAnimationDone()) {
					setAnimation((byte) 10, (byte) 1, (byte) 3, true);
				}
				break;

			case 25:
			case 27:
				if (isAnimationDone()) {
					setAnimation((byte) 0, (byte) 1, (byte) 0, true);
				}
				break;

			case 26:
				if (isAnimationDone()) {
					setAnimation((byte) 2, (byte) 1, (byte) 3, true);
				}
				break;

			case 28:
				if (isAnimationDone()) {
					setAnimation((byte) 3, (byte) 1, (byte) 3, true);
				}
				break;

			case 29:
			case 32:
				// Leap modes. When the animation ends, the next pattern roll is forced. Within 40
				// units the enemy only lunges forward. Farther away it also shifts sideways toward
				// leapRight's side if that side's ray is clear. Model states 291 and 292 call
				// finishAttack.
				if (isAnimationDone()) {
					pendingAttack = true;
				} else {
					if (model.position.subtract(player.groundPosition).length() <= 40f) {
						if (model.getState() == 289) {
							model.setForward(player.groundPosition);
							if (canSee((byte) 1) && isPathClear()) {
								model.moveForward(5f);
							}
						} else if (model.getState() == 290) {
							if (canSee((byte) 1) && isPathClear()) {
								model.moveForward(10f);
							}
						} else if (model.getState() == 291) {
							if (canSee((byte) 1) && isPathClear()) {
								model.moveForward(10f);
							}
							finishAttack();
						} else if (model.getState() == 292) {
							if (canSee((byte) 1) && isPathClear()) {
								model.moveForward(10f);
							}
							finishAttack();
						}
					} else if (model.getState() == 289) {
						model.setForward(player.groundPosition);
						if (canSee((byte) 1) && isPathClear()) {
							model.moveForward(5f);
						}
						if (leapRight == false && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (leapRight == true && canSee((byte) 2)) {
							model.moveRight(statValue((byte) 5));
						}
					} else if (model.getState() == 290) {
						if (canSee((byte) 1) && isPathClear()) {
							model.moveForward(10f);
						}
						if (leapRight == false && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (leapRight == true && canSee((byte) 2)) {
							model.moveRight(statValue((byte) 5));
						}
					} else if (model.getState() == 291) {
						if (canSee((byte) 1) && isPathClear()) {
							model.moveForward(10f);
						}
						if (leapRight == false && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (leapRight == true && canSee((byte) 2)) {
							model.moveRight(statValue((byte) 5));
						}
						finishAttack();
					} else if (model.getState() == 292) {
						if (canSee((byte) 1) && isPathClear()) {
							model.moveForward(10f);
						}
						if (leapRight == false && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (leapRight == true && canSee((byte) 2)) {
							model.moveRight(statValue((byte) 5));
						}
						finishAttack();
					}
				}
				break;

			case 31:
				// Rush. Once within minRange the enemy drops back to its normal walk animation by
				// type.
				moveToward(statValue((byte) 4));
				if (player.groundPosition.subtract(model.position).length() <= minRange) {
					if (type == 4) {
						setAnimation((byte) 10, (byte) 1, (byte) 3, true);
					} else if (type == 1) {
						setAnimation((byte) 7, (byte) 1, (byte) 3, true);
					} else if (aggressive) {
						setAnimation((byte) 3, (byte) 1, (byte) 3, true);
					} else {
						setAnimation((byte) 2, (byte) 1, (byte) 3, true);
					}
				}
				break;

			}
			// The cooldown only runs down on ticks that are neither stunned nor paused.
			if (attackCooldown > 0) {
				attackCooldown--;
			}

			// Plays the headshot death once the current animation has ended, so a hit during an
			// animation does not cut it off.
			if (isAnimationDone() && stats[1] <= 0 && killedByHeadshot) {
				if (type == 4) {
					setAnimation((byte) 19, (byte) 1, (byte) 2, true);
				} else if (actionMode == 29 || actionMode == 32) {
					setAnimation((byte) 30, (byte) 1, (byte) 2, true);
				} else {
					setAnimation((byte) 20, (byte) 1, (byte) 2, true);
				}
				moving = false;
			}
			if (recentHitTimer > 0) {
				recentHitTimer--;
			}
			// Decides whether this tick may roll the pattern. It is blocked during waypoint legs,
			// while the pattern step is 6, before the frame threshold, during attacks, during
			// modes 21 to 28 and during the knockdown. A pending forced roll skips all of these
			// checks.
			if (moving) {
				framesSinceAttack++;
				boolean ready;
				if (pendingAttack) {
					ready = true;
				} else if (pathMode > 0) {
					ready = false;
				} else if (patternStep == 6) {
					ready = false;
				} else if (framesSinceAttack < attackThreshold) {
					ready = false;
				} else if (actionMode == 4 || actionMode == 5 || actionMode == 6 || actionMode == 12 || actionMode == 13) {
					ready = false;
				} else if (actionMode >= 21 && actionMode <= 28) {
					ready = false;
				} else if (actionMode == 11) {
					ready = false;
				} else {
					ready = true;
				}

				if (ready) {
					framesSinceAttack = 0;
					pendingAttack = false;
					// The first matching row whose condition passes wins, and each row gets a
					// fresh roll. For example, a row {0, 2, 5, 30} from step 0 passes 30% of the
					// time when the player is farther than minRange and nearer than maxRange,
					// moving to step 5.
					for (int i = 0; i < attackPattern.length; i++) {
						if (attackPattern[i][0] != patternStep) {
							continue;
						}
						rollValue = ActorBase.randomInt(100);
						boolean ok;
						switch (attackPattern[i][1]) {
						case 0:
							ok = rollBelow(attackPattern[i][3]);
							break;

						case 1:
							ok = rollBelow(attackPattern[i][3]) && recentHitTimer > 0;
							break;

						case 2:
							ok = rollBelow(attackPattern[i][3]) &&
								player.groundPosition.subtract(model.position).length() > minRange && player.groundPosition.subtract(model.position).length() < maxRange;
							break;

						default:
							ok = false;
						}
						if (ok) {
							patternStep = (byte) attackPattern[i][2];
							// Each step starts its animation. Several steps only act when the
							// player is beyond the player's statValue(8) reach, otherwise keeping
							// the current animation.
							switch (patternStep) {
							case 0:
								if (type == 4) {
									setAnimation((byte) 10, (byte) 1, (byte) 3, true);
								} else if (actionMode == 8) {
									setAnimation((byte) 22, (byte) 1, (byte) 0, true);
								} else if (actionMode == 3) {
									setAnimation((byte) 27, (byte) 1, (byte) 0, true);
								} else if (actionMode == 2) {
									setAnimation((byte) 25, (byte) 1, (byte) 0, true);
								} else {
									setAnimation((byte) 0, (byte) 1, (byte) 3, true);
								}
								break;

							case 4:
							case 1:
								if (type == 4) {
									setAnimation((byte) 10, (byte) 1, (byte) 3, true);
								} else if (player.groundPosition.subtract(model.position).length() > player.statValue((byte) 8)) {
									if (type == 1) {
										setAnimation((byte) 7, (byte) 1, (byte) 3, true);
									} else if (aggressive) {
										setAnimation((byte) 3, (byte) 1, (byte) 3, true);
									} else {
										setAnimation((byte) 2, (byte) 1, (byte) 3, true);
									}
								}
								break;

							case 2:
								// Crawlers have no step 2 animation, so they are mapped to step 1
								// with crawl animation 10.
								if (type == 4) {
									patternStep = (byte) 1;
									setAnimation((byte) 10, (byte) 0, (byte) 3, true);
								} else {
									setAnimation((byte) 1, (byte) 1, (byte) 0, true);
								}
								break;

							case 3:
								if (actionMode != 8 && shieldHealth > 0) {
									setAnimation((byte) 21, (byte) 1, (byte) 0, true);
								}
								break;

							case 5:
								if (player.groundPosition.subtract(model.position).length() > player.statValue((byte) 8)) {
									setAnimation((byte) 31, (byte) 1, (byte) 3, true);
								}
								break;

							case 6:
								// A leap only happens in the player's lane. The side flips unless
								// a leap is already running, so back-to-back rolls keep one side
								// and separate leaps alternate.
								if (laneIndex == player.laneIndex) {
									if (actionMode != 32) {
										if (leapRight) {
											leapRight = false;
										} else {
											leapRight = true;
										}
									}
									setAnimation((byte) 32, (byte) 1, (byte) 0, true);
								}
								break;

							case 7:
								if (player.groundPosition.subtract(model.position).length() > player.statValue((byte) 8)) {
									setAnimation((byte) 7, (byte) 1, (byte) 3, true);
								}
								break;

							}
							// Only one row is applied per roll.
							framesSinceAttack = 0;
							break;
						}
					}
				}

			}
		}
		postUpdate();
	}

	/**
	 * Percent test against the roll made for this pattern row. A threshold of 25 passes when
	 * rollValue is 0 to 24.
	 */
	private boolean rollBelow(short threshold) {
		if (rollValue < threshold) {
			return true;
		}
		return false;
	}

	/**
	 * stagger also routes damage to stats[1]. tier is the strength of the flinch, compared with
	 * statValue(11). hitType 0, 1 or 2 selects the kill counter. Hit types 2 and 3 bypass the
	 * defeated and knockdown guards, but a stunned boss ignores every hit.
	 */
	public final void takeDamage(int damage, boolean stagger, byte tier, byte hitType) {

		if (stunned) {
			return;
		} else if (hitType != 2 && hitType != 3) {
			if (!frozen && stunned) {
				return;
			} else if (defeated) {
				return;
			} else if (actionMode == 11) {
				return;
			}
		}

		if (player == null) {
			return;
		}
		// Unless the extended menu is on, 80% of hits are forced to stagger.
		if (!GameScreen.extendedMenu && GameScreen.randomInt(100) < 80) {
			stagger = true;
		}
		lastHitType = hitType;
		// Negative damage still counts as 1. Power-up 1 doubles damage below 99999 and leaves
		// larger values as they are.
		if (damage < 0) {
			damage = 1;
		}
		if (player.powerUpTimers[1] > 0 && damage < 99999) {
			damage = damage << 1;
		}
		hitEffect = null;
		// The effect sits at an offset of -(hitDistance - 5) along the camera forward from the
		// player's ground position. Its height is 15 plus the horizontal distance times
		// tan(pitch), so at distance 40 with a pitch of 0 it is 15.
		if (hitDistance >= 0f && player.groundPosition != null) {
			hitEffect = player.groundPosition.add(player.cameraRig.forward
					.scale(-(hitDistance - 5f)));
			hitEffect.yComp = 15f + model.position.subtract(player.groundPosition).length()
					* ActorBase.tanDegrees(player.pitch);
			if (type == 4 && lowHit == true) {
				hitEffect.yComp = 3f;
			}
		}
		// A shield carrier in mode 8 takes the whole hit on its shield and returns before any
		// health, wound or recent-hit change. When the shield breaks, the shield part is removed,
		// animation 22 plays and ranged is cleared, so its attacks change.
		if (type == 3 && actionMode == 8 && damage < 99999) {
			EffectManager.spawnEffect((byte) 1, hitEffect, player.cameraRig.forward);
			shieldHealth -= damage;
			if (shieldHealth <= 0) {
				if (enemyType < 10) {
					model.setMeshFlag(4, (byte) 0);
				} else {
					model.setMeshFlag(1, (byte) 0);
				}
				setAnimation((byte) 22, (byte) 1, (byte) 0, true);
				ranged = false;
				EffectManager.spawnEffect((byte) 8, model.position, model.forward);
			}
			return;
		}
		// Helmeted type 2 enemies lose only stats[1] on a stagger hit. Other types lose both
		// values.
		if (stagger) {
			stats[1] -= damage;
			if (type != 2) {
				stats[0] -= damage;
			}
			if (hitEffect != null) {
				EffectManager.spawnEffect((byte) 0, hitEffect, player.cameraRig.forward);
			}
		} else {
			stats[0] -= damage;
			if (hitEffect != null) {
				EffectManager.spawnEffect((byte) 0, hitEffect, player.cameraRig.forward);
			}
		}
		// During mode 9 lethal hits are clamped to 1, and case 9 of update carries out the death
		// when the animation ends. The kill message is still queued now, and only once because
		// defeated is set.
		if (actionMode == 9) {
			if (stats[1] <= 0) {
				stats[1] = 1f;
				stats[0] = 1f;
				if (enemyType < 10) {
					model.setMeshFlag(3, (byte) 0);
				} else {
					model.setMeshFlag(5, (byte) 0);
					model.setMeshFlag(3, (byte) 0);
				}

				if (!defeated) {
					Vector3 kill = player.groundPosition.add(player.cameraRig.forward
							.scale(-(hitDistance - 5f)));
					kill.yComp = 14f;
					EffectManager.spawnEffect((byte) 2, kill, player.cameraRig.forward);
					// With power-up 0 active, the message gets 10 instead of the current combo.
					if (player.powerUpTimers[0] > 0) {
						player.queueMessage(ActorBase.tables[0][enemyType][10], 10);
						defeated = true;
					} else {
						player.queueMessage(ActorBase.tables[0][enemyType][10], player.headshotCombo);
						defeated = true;
					}
				}
				pauseFrames = 0;
				player.recoverTimer = 10;
				showHeadshotIcon();
			} else if (stats[0] <= 0) {
				stats[0] = 1f;
				if (!defeated) {
					if (player.powerUpTimers[0] > 0) {
						player.queueMessage(ActorBase.tables[0][enemyType][10], 10);
						defeated = true;
					} else {
						player.queueMessage(ActorBase.tables[0][enemyType][10], 0);
						defeated = true;
					}
				}
				pauseFrames = 0;
			}
		}
		// Head kill. The head parts are removed, the effect height is 2 for crawlers and 14
		// otherwise, the combo grows to at most 10 and recoverTimer is set to 10.
		if (stats[1] <= 0) {
			if (enemyType < 10) {
				model.setMeshFlag(3, (byte) 0);
			} else {
				model.setMeshFlag(5, (byte) 0);
				model.setMeshFlag(3, (byte) 0);
			}
			Vector3 kill = player.groundPosition.add(player.cameraRig.forward
					.scale(-(hitDistance - 5f)));
			if (type == 4) {
				kill.yComp = 2f;
			} else {
				kill.yComp = 14f;
			}
			killedByHeadshot = true;
			if (player.headshotCombo < 10) {
				player.headshotCombo++;
			}
			player.recoverTimer = 10;
			if (!defeated) {
				EffectManager.spawnEffect((byte) 2, kill, player.cameraRig.forward);
				if (player.powerUpTimers[0] > 0) {
					player.queueMessage(ActorBase.tables[0][enemyType][10], 10);
					defeated = true;
				} else {
					player.queueMessage(ActorBase.tables[0][enemyType][10], player.headshotCombo);
					defeated = true;
				}
			}
			showHeadshotIcon();
			// Weapon types 1 and 13 knock the body back 12 units when castRay finds room. castRay
			// also turns the enemy to face the player.
			if (!frozen && (player.currentWeapon.type == 1 || player.currentWeapon.type == 13) &&
				castRay(-12)) {
				model.position = model.position.add(player.cameraRig.forward.scale(-12));
				model.updateAll();
			}
			moving = false;
			pauseFrames = 0;
		} else if (stats[0] <= 0) {
			if (type == 4) {
				setAnimation((byte) 19, (byte) 1, (byte) 2, true);
			} else if (actionMode == 29 || actionMode == 32) {
				setAnimation((byte) 30, (byte) 1, (byte) 2, true);
			} else {
				setAnimation((byte) 20, (byte) 1, (byte) 2, true);
			}
			killedByHeadshot = false;
			if (player.headshotCombo > 1) {
				player.headshotCombo = 0;
			}
			if (!defeated) {
				if (player.powerUpTimers[0] > 0) {
					player.queueMessage(ActorBase.tables[0][enemyType][10], 10);
					defeated = true;
				} else {
					player.queueMessage(ActorBase.tables[0][enemyType][10], 0);
					defeated = true;
				}
			}
			if (!frozen && (player.currentWeapon.type == 1 || player.currentWeapon.type == 13) &&
				castRay(-12)) {
				// Knockback only moves the body if the hit lands on the first keyframe of the
				// current animation step.
				if (model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
					model.position = model.position.add(player.cameraRig.forward.scale(-12));
					model.updateAll();
				}
			}
			moving = false;
			pauseFrames = 0;
		} else {
			// At the first drop below 40% of the maximum, a wound part is removed; shield carriers
			// wait until the shield is gone. With a maximum of 200 this happens under 80. A plain
			// enemy randomly becomes ranged or armored here, changing its later pickAttack
			// choices.
			if (!woundShown && statValue((byte) 0) < maxStat((byte) 0) * 0.40f && (type != 3 ||
				shieldHealth <= 0)) {
				woundShown = true;
				if (armored && !ranged) {
					if (enemyType < 10) {
						model.setMeshFlag(2, (byte) 0);
					} else {
						model.setMeshFlag(7, (byte) 0);
					}
				} else if (!armored && ranged) {
					if (enemyType < 10) {
						model.setMeshFlag(1, (byte) 0);
					} else {
						model.setMeshFlag(6, (byte) 0);
					}
				} else if (!armored && !ranged) {
					int roll;
					if ((roll = ActorBase.randomInt(2)) == 0) {
						ranged = true;
					} else {
						armored = true;
					}
					if (enemyType < 10) {
						model.setMeshFlag(roll + 1, (byte) 0);
					} else {
						model.setMeshFlag(roll + 6, (byte) 0);
					}
				}
			}
			// Flinches need a tier of at least statValue(11), no climb, a lane and no waypoint
			// leg. Tiers 2 to 4 play hit animations, 4 and 3 push back 8 and 4 units when castRay
			// allows, and tier 5 is a knockdown with up to 29 wait ticks.
			if (tier >= statValue((byte) 11) && actionMode != 9 && laneIndex >= 0 && pathMode == 0) {
				if (actionMode == 14 || actionMode == 2 || actionMode == 17 || actionMode == 0 || actionMode == 4 || actionMode == 5 || actionMode == 6) {
					if (tier == 2) {
						setAnimation((byte) 14, (byte) 1, (byte) 0, true);
					} else if (tier == 3) {
						setAnimation((byte) 14, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-4) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-4));
							model.updateAll();
						}
					} else if (tier == 4) {
						setAnimation((byte) 17, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-8) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-8));
							model.updateAll();
						}
					} else if (tier == 5) {
						waitTimer = ActorBase.randomInt(30);
						setAnimation((byte) 11, (byte) 1, (byte) 2, true);
						if ((player.currentWeapon.type == 1 || player.currentWeapon.type == 13) && !frozen && castRay(-12)) {
							if (model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
								model.position = model.position.add(player.cameraRig.forward.scale(-12));
								model.updateAll();
							}
						}
					}
				} else if (actionMode == 15 || actionMode == 3 || actionMode == 18) {
					if (tier == 2) {
						setAnimation((byte) 15, (byte) 1, (byte) 0, true);
					} else if (tier == 3) {
						setAnimation((byte) 15, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-4) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-4));
							model.updateAll();
						}
					} else if (tier == 4) {
						setAnimation((byte) 18, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-8) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-8));
							model.updateAll();
						}
					} else if (tier == 5) {
						waitTimer = ActorBase.randomInt(30);
						setAnimation((byte) 11, (byte) 1, (byte) 2, true);
						if ((player.currentWeapon.type == 1 || player.currentWeapon.type == 13) && !frozen && castRay(-12)) {
							if (model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
								model.position = model.position.add(player.cameraRig.forward.scale(-12));
								model.updateAll();
							}
						}
					}
				} else if (type == 4 && laneIndex >= 0) {
					if (tier == 3) {
						setAnimation((byte) 16, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-4) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-4));
							model.updateAll();
						}
					} else if (tier == 4) {
						setAnimation((byte) 16, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-8) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-8));
							model.updateAll();
						}
					} else {
						setAnimation((byte) 16, (byte) 1, (byte) 0, true);
					}
				} else {
					if (tier == 4) {
						setAnimation((byte) 18, (byte) 1, (byte) 0, true);
						if (!frozen && castRay(-8) && model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
							model.position = model.position.add(player.cameraRig.forward.scale(-8));
							model.updateAll();
						}
					} else if (tier == 5) {
						waitTimer = ActorBase.randomInt(30);
						setAnimation((byte) 11, (byte) 1, (byte) 2, true);
						if ((player.currentWeapon.type == 1 || player.currentWeapon.type == 13) && !frozen && castRay(-12)) {
							if (model.getState() == frameMap[animMap[actionMode][animStep]][0]) {
								model.position = model.position.add(player.cameraRig.forward.scale(-12));
								model.updateAll();
							}
						}
					}
				}
			}
		}
		
		// The helmet comes off once stats[1] has fallen to config[1] - 100 or below. configure
		// added exactly 100 to config[1] for type 2.
		if (type == 2 && stats[1] <= config[1] - 100f && !helmetLost) {
			if (enemyType < 10) {
				model.setMeshFlag(6, (byte) 0);
			} else {
				model.setMeshFlag(8, (byte) 0);
			}
			EffectManager.spawnEffect((byte)7, hitEffect, model.forward);
			helmetLost = true;
		}
		// Reached by every hit that was not absorbed by a shield, which feeds pattern condition 1.
		recentHitTimer = recentHitFrames;
	}

	/**
	 * Lands an attack. A barricade target is pushed back 25 and marked not intact. Otherwise the
	 * player is hurt by statValue(2) if within its statValue(8) reach, which crawlers extend by
	 * 1.3, so a reach of 20 becomes 26.
	 */
	private void finishAttack() {
		if (laneIndex < 0 && targetIndex >= 0) {
			GameScreen.barricades[targetIndex].nudge(-25);
			GameScreen.barricades[targetIndex].intact = false;
		} else if (type == 4 && player.groundPosition.subtract(model.position).length() <= player
			.statValue((byte) 8) * 1.3f) {
			player.takeDamage((int) statValue((byte) 2));
			player.blastHit = false;
		} else if (player.groundPosition.subtract(model.position).length() <= player.statValue((byte) 8)) {
			player.takeDamage((int) statValue((byte) 2));
			player.blastHit = false;
		}
	}

	// False when another living enemy is ahead and within clearRange.
	private boolean isPathClear() {
		for (int i = 0; i < GameScreen.enemies.length; i++) {
			if (i != instanceId) {
				if (GameScreen.enemies[i].active && GameScreen.enemies[i].actionMode != 19 &&
					GameScreen.enemies[i].actionMode != 20 && GameScreen.enemies[i].actionMode != 30) {
					// A dot product of zero or more counts another enemy as ahead, so one exactly
					// beside still blocks.
					Vector3 checkDir = GameScreen.enemies[i].model.position.subtract(model.position);
					if (checkDir.dot(model.forward) >= 0f && probeEnd.subtract(
						GameScreen.enemies[i].model.position).length() < clearRange) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Moves one step toward a barricade or the player. skip marks ticks where positioning or a
	 * decision already happened, so the steering below must not run.
	 */
	private void moveToward(float speed) {
		boolean skip = false;
		// Outside any lane with no barricade, the enemy walks straight until findLane places it in
		// a lane.
		if (laneIndex < 0 && targetIndex == -1) {
			model.moveForward(speed);
			laneIndex = findLane();
			skip = true;
		} else if (laneIndex < 0 && targetIndex != -1) {
			// Once within one step of the barricade's stop point, it snaps there. It attacks while
			// the barricade has progress, takes the free climb slot, or else waits facing
			// climbStart.
			if (model.position.subtract(GameScreen.barricades[targetIndex].stopPoint).length() <= speed) {
				if (GameScreen.barricades[targetIndex].progress > 0) {
					model.position = GameScreen.barricades[targetIndex].stopPoint.copy();
					model.setForward(GameScreen.barricades[targetIndex].climbStart);
					model.updateAll();
					if (attackCooldown <= 0) {
						pickAttack();
					}
					skip = true;
				} else if (!GameScreen.barricades[targetIndex].climbTaken) {
					model.position = GameScreen.barricades[targetIndex].climbStart.copy();
					model.setForward(GameScreen.barricades[targetIndex].climbTarget);
					model.updateAll();
					setAnimation((byte) 9, (byte) 1, (byte) 0, true);
					GameScreen.barricades[targetIndex].climbTaken = true;
					skip = true;
				}
				else {
					model.setForward(GameScreen.barricades[targetIndex].climbStart);
					model.updateAll();
					skip = true;
				}
			} else {
				model.setForward(GameScreen.barricades[targetIndex].stopPoint);
			}
		}
		else {
			Vector3 heading = null;
			// On a waypoint leg, the enemy snaps to the waypoint once within one step (with speed
			// 2, a distance of 1.5 snaps), takes that step and returns to direct mode.
			if (pathMode == 2) {
				heading = new Vector3(GameScreen.levelData[1][pathIndex][2], 0f, GameScreen.levelData[1][pathIndex][3]);
				if (model.position.subtract(heading).length() <= speed) {
					model.position = heading.copy();
					model.updateAll();
					model.moveForward(speed);
					pathMode = 0;
					skip = true;
				} else {
					model.setForward(heading);
					model.moveForward(speed);
				}
			} else if (pathMode == 1) {
				heading = new Vector3(GameScreen.levelData[1][pathIndex][0], 0f, GameScreen.levelData[1][pathIndex][1]);
				if (model.position.subtract(heading).length() <= speed) {
					model.position = heading.copy();
					model.updateAll();
					model.moveForward(speed);
					pathMode = 0;
					skip = true;
				} else {
					model.setForward(heading);
					model.moveForward(speed);
				}
			} else {
				// In the player's lane it faces the player. With the player in a lower lane it
				// aims for the [2],[3] waypoint of lane laneIndex - 1, then follows the leg to
				// [0],[1]. With the player in a higher lane it aims for its own lane's [0],[1]
				// point, then follows the leg to [2],[3].
				if (laneIndex == player.laneIndex) {
					model.setForward(player.groundPosition);
				} else if (player.laneIndex < laneIndex) {
					pathIndex = laneIndex - 1;
					heading = new Vector3(GameScreen.levelData[1][pathIndex][2], 0f, GameScreen.levelData[1][pathIndex][3]);
					if (model.position.subtract(heading).length() <= speed) {
						model.position = heading.copy();
						model.setForward(new Vector3(GameScreen.levelData[1][pathIndex][0], 0f,
							GameScreen.levelData[1][pathIndex][1]));
						model.updateAll();
						pathMode = 1;
						skip = true;
					} else {
						model.setForward(heading);
					}
				} else {
					pathIndex = laneIndex;
					heading = new Vector3(GameScreen.levelData[1][pathIndex][0], 0f,
						GameScreen.levelData[1][pathIndex][1]);
					if (model.position.subtract(heading).length() <= speed) {
						model.position = heading.copy();
						model.setForward(new Vector3(GameScreen.levelData[1][pathIndex][2], 0f,
							GameScreen.levelData[1][pathIndex][3]));
						model.updateAll();
						pathMode = 2;
						skip = true;
					} else {
						model.setForward(heading);
					}
				}
			}
		}
		if (skip) {
			return;
		}
		// Outside the lanes crawlers move at double speed, and lane steering is skipped there and
		// during waypoint legs.
		if (laneIndex < 0) {
			if (type == 4) {
				model.moveForward(speed * 2f);
			} else {
				model.moveForward(speed);
			}
			return;
		} else if (pathMode != 0) {
			model.moveForward(speed);
			return;
		}
		if (canSee((byte) 1) && isPathClear()) {
			// A side ray hit turns the enemy. The boolean passed to steer is true when the hit
			// mesh is listed in GameScreen.wallMeshIds.
			if (rightHit) {
				boolean found = false;
				for (int i = 0; i < GameScreen.wallMeshIds.length; i++) {
					if (GameScreen.wallMeshIds[i] == rightPick.getIntersected().getUserID()) {
						model.steer(stats[5], true);
						found = true;
						break;
					}
				}
				if (!found) {
					model.steer(stats[5], false);
				}
			} else if (leftHit) {
				boolean found = false;
				for (int i = 0; i < GameScreen.wallMeshIds.length; i++) {
					if (GameScreen.wallMeshIds[i] == leftPick.getIntersected().getUserID()) {
						model.steer(stats[5], true);
						found = true;
						break;
					}
				}
				if (!found) {
					model.steer(stats[5], false);
				}
			} else {
				// Mode 8 closes to 1.5 times the player's reach, then plays animation 22.
				// Crawlers, or any enemy in reach, attack once the cooldown ends; mode 10 first
				// closes to 1.2 times the reach.
				if (actionMode == 8) {
					if (model.position.subtract(player.groundPosition).length() > player.statValue((byte) 8) * 1.5f) {
						model.moveForward(speed);
					} else {
						setAnimation((byte) 22, (byte) 1, (byte) 0, true);
					}
				} else if (type == 4 || model.position.subtract(player.groundPosition).length() <= player.statValue((byte) 8)) {
					if (actionMode == 10 && model.position.subtract(player.groundPosition)
						.length() > player.statValue((byte) 8) * 1.2f) {
						model.moveForward(speed);
					} else if (attackCooldown <= 0) {
						pickAttack();
					}
				} else {
					model.moveForward(speed);
					// Zigzag during the rush: steps 0 to 3 go left, 4 to 11 right and 12 to 15
					// left. Step 16 resets the counter to -1 and the increment makes it 0, so a
					// cycle lasts 17 ticks. A blocked side falls through to the next test.
					if (actionMode == 31) {
						if (zigzagStep < 4 && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (zigzagStep < 12 && canSee((byte) 2)) {
							model.moveRight(statValue((byte) 5));
						} else if (zigzagStep < 16 && canSee((byte) 3)) {
							model.moveRight(-statValue((byte) 5));
						} else if (zigzagStep >= 16) {
							zigzagStep = -1;
						}
						zigzagStep++;
					}
				}
			}
		} else if (!canSee((byte) 1)) {
			if (rightHit) {
				boolean found = false;
				for (int i = 0; i < GameScreen.wallMeshIds.length; i++) {
					if (GameScreen.wallMeshIds[i] == rightPick.getIntersected().getUserID()) {
						model.steer(stats[5], true);
						found = true;
						break;
					}
				}
				if (!found) {
					model.steer(stats[5], false);
				}
			} else if (leftHit) {
				boolean found = false;
				for (int i = 0; i < GameScreen.wallMeshIds.length; i++) {
					if (GameScreen.wallMeshIds[i] == leftPick.getIntersected().getUserID()) {
						model.steer(stats[5], true);
						found = true;
						break;
					}
				}
				if (!found) {
					model.steer(stats[5], false);
				}
			} else if (GameStateMachine.steerInZone) {
				if (!((Zone)Zone.registry.elementAt(laneIndex)).contains(model.position.add(Vector3.UNIT_X.scale(stats[4]))) &&
					!((Zone)Zone.registry.elementAt(laneIndex)).contains(model.position.add(Vector3.UNIT_X.scale(-stats[4])))) {
					if (lastMove != 1 && lastMove != 2) {
						lastMove = model.steer(stats[5], true);
					} else {
						slide(stats[5], lastMove);
					}
				} else {
					if (lastMove != 3 && lastMove != 4) {
						lastMove = model.steer(stats[5], false);
					} else {
						slide(stats[5], lastMove);
					}
				}
			}
		} else if (!isPathClear()) {
			// Blocked by another enemy, it sidesteps in a random direction for 15 ticks, taking
			// the other side if the chosen one is walled. If both sides are walled the timer
			// resets.
			if (strafeTimer == 0) {
				strafeDir = ActorBase.randomInt(2);
				strafeTimer = 15;
			} else {
				strafeTimer--;
			}
			if (!canSee((byte) 3) && !canSee((byte) 2)) {
				strafeTimer = 0;
			} else {
				if (strafeDir == 0 && canSee((byte) 3)) {
					model.moveRight(-statValue((byte) 5));
				} else if (strafeDir == 0 && !canSee((byte) 3)) {
					model.moveRight(statValue((byte) 5));
				} else if (strafeDir == 1 && canSee((byte) 2)) {
					model.moveRight(statValue((byte) 5));
				} else if (strafeDir == 1 && !canSee((byte) 2)) {
					model.moveRight(-statValue((byte) 5));
				}
			}
		} else if (canSee((byte) 1)) {
			lastMove = 0;
		}
	}

	private void startWalking() {
		if (aggressive) {
			setAnimation((byte) 3, (byte) 1, (byte) 3, true);
		} else {
			setAnimation((byte) 2, (byte) 1, (byte) 3, true);
		}
	}

	/**
	 * Chooses an attack animation. Shields and armor use 6, ranged uses 5 and plain enemies roll 4
	 * to 6. In mode 10 the choices become 12 or 13, so a plain enemy there picks one of those two.
	 */
	private void pickAttack() {
		if (type == 3 && shieldHealth > 0) {
			setAnimation((byte) 6, (byte) 1, (byte) 0, true);
		} else if (armored && ranged) {
			if (actionMode != 10) {
				setAnimation((byte) 6, (byte) 1, (byte) 0, true);
			} else {
				setAnimation((byte) (12 + ActorBase.randomInt(2)), (byte) 1, (byte) 0, true);
			}
		} else if (ranged) {
			if (actionMode != 10) {
				setAnimation((byte) 5, (byte) 1, (byte) 0, true);
			} else {
				setAnimation((byte) 13, (byte) 1, (byte) 0, true);
			}
		} else if (armored) {
			if (actionMode != 10) {
				setAnimation((byte) 6, (byte) 1, (byte) 0, true);
			} else {
				setAnimation((byte) 12, (byte) 1, (byte) 0, true);
			}
		} else if (actionMode != 10) {
			setAnimation((byte) (4 + ActorBase.randomInt(3)), (byte) 1, (byte) 0, true);
		} else {
			setAnimation((byte) (12 + ActorBase.randomInt(2)), (byte) 1, (byte) 0, true);
		}
	}

	/**
	 * No drops in game mode 2 or outside the lanes.
	 */
	private void maybeDropItem() {
		if (GameScreen.gameMode == 2) {
			return;
		} else if (laneIndex < 0) {
			return;
		}
		byte drop = -1;
		int itemRoll;
		int roll;
		// Two ranges of one roll. With column 11 = 10 and column 12 = 5, rolls up to 10 choose
		// from the first group and rolls 11 to 15 from the second, offset by 5. Within a group,
		// tables[14][enemyType] is scanned for the first index whose threshold is at or above a
		// second roll.
		if ((roll = ActorBase.randomInt(100)) <= ActorBase.tables[0][enemyType][11]) {
			itemRoll = ActorBase.randomInt(100);
			for (byte index = 0; index < 6; index++) {
				if (itemRoll <= ActorBase.tables[14][enemyType][index]) {
					drop = index;
					break;
				}
			}
			if (drop == 5) {
				drop = (byte) -1;
				for (int i = 0; i < Creature.units.size(); i++) {
					if (((Creature) Creature.units.elementAt(i)).type == 10 ||
						((Creature) Creature.units.elementAt(i)).type == 11) {
						// Drop 5 only turns into item 10 while a type 10 or 11 creature exists
						drop = (byte) 10;
						break;
					}
				}
			}
		} else if (roll <= ActorBase.tables[0][enemyType][11] + ActorBase.tables[0][enemyType][12]) {
			itemRoll = ActorBase.randomInt(100);
			for (byte index = 0; index < 5; index++) {
				if (itemRoll <= ActorBase.tables[14][enemyType][index]) {
					drop = (byte) (index + 5);
					break;
				}
			}
		}
		if (drop != -1) {
			// The model and its data are appended together, so dropModels and drops stay
			// index-aligned. The item is placed at the enemy's x and z at ground height 0.
			int[] item = new int[]{drop, 100, 1};
			ModelActor itemModel = new ModelActor();
			itemModel.showMesh("item", CompositingMode.ALPHA);
			itemModel.setMeshTexture(0, 0, "item" + drop);
			itemModel.applyMeshState();
			itemModel.translate(model.position.xComp, 0f, model.position.zComp);
			GameScreen.dropModels.addElement(itemModel);
			GameScreen.drops.addElement(item);
		}
	}

	/**
	 * Moves along a world axis without turning: 1 is +x, 2 is -x, 3 is +z and 4 is -z.
	 * updateTransform applies the new position.
	 */
	private void slide(float speed, byte dir) {
		switch (dir) {
		case 1:
			model.position = model.position.add(Vector3.UNIT_X.scale(speed));
			break;

		case 2:
			model.position = model.position.add(Vector3.UNIT_X.scale(-speed));
			break;

		case 3:
			model.position = model.position.add(Vector3.UNIT_Z.scale(speed));
			break;

		case 4:
			model.position = model.position.add(Vector3.UNIT_Z.scale(-speed));
			break;

		}
		model.updateTransform();
	}

	// Faces the player, casts three probe rays and then checks a step of the given length.
	private boolean castRay(int maxDist) {
		// Turning to face the player changes bodyRef's forward, which sets the directions of the
		// three rays at 0 and plus or minus 20 degrees. A pickable hit closer than stats[8] on any
		// ray returns false before the step check.
		model.setForward(player.groundPosition);
		probeEnd = bodyRef.forward;
		leftDir = bodyRef.rotatedForward(-20f);
		leftDir.normalize();
		rightDir = bodyRef.rotatedForward(20f);
		rightDir.normalize();
		GameScreen.world.pick(1, bodyRef.position.xComp, 0.1f,
			bodyRef.position.zComp, -leftDir.xComp, 0.1f, -leftDir.zComp, leftPick);
		GameScreen.world.pick(1, bodyRef.position.xComp, 0.1f,
			bodyRef.position.zComp, -rightDir.xComp, 0.1f, -rightDir.zComp, rightPick);
		GameScreen.world.pick(1, bodyRef.position.xComp, 0.1f,
			bodyRef.position.zComp, -probeEnd.xComp, 0.1f, -probeEnd.zComp, centerPick);
		if (leftPick.getDistance() < stats[8] && leftPick.getIntersected() != null) {
			if (((Node) (GameScreen.world.find(leftPick.getIntersected().getUserID()))).isPickingEnabled()) {
				return false;
			}
		}
		if (rightPick.getDistance() < stats[8] && rightPick.getIntersected() != null) {
			if (((Node) (GameScreen.world.find(rightPick.getIntersected().getUserID()))).isPickingEnabled()) {
				return false;
			}
		}
		if (centerPick.getDistance() < stats[8] && centerPick.getIntersected() != null) {
			if (((Node) (GameScreen.world.find(centerPick.getIntersected().getUserID()))).isPickingEnabled()) {
				return false;
			}
		}
		return canSee((byte) 1, maxDist);
	}

	/**
	 * Pushes the body back by the largest of 12, 8, 4 or 2 units that castRay allows, then plays
	 * the knockdown with a random wait. The knockdown plays even when no step fits.
	 */
	public final void knockDown() {
		if (castRay(-12)) {
			model.position = model.position.add(
				player.cameraRig.forward.scale(-12));
			model.updateAll();
		} else if (castRay(-8)) {
			model.position = model.position.add(
				player.cameraRig.forward.scale(-8));
			model.updateAll();
		} else if (castRay(-4)) {
			model.position = model.position.add(
				player.cameraRig.forward.scale(-4));
			model.updateAll();
		} else if (castRay(-2)) {
			model.position = model.position.add(
				player.cameraRig.forward.scale(-2));
			model.updateAll();
		}
		waitTimer = ActorBase.randomInt(30);
		setAnimation((byte) 11, (byte) 1, (byte) 2, true);
	}

	private void showHeadshotIcon() {
		hud.getWidget("world").getControl("st6").setVisible(true);
	}

}
