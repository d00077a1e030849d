/*
 * Base class for the 3D actors. The config array holds base values and the stats array holds
 * current values; resetState copies the first into the second. setAnimation starts an action, and
 * postUpdate, called at the end of each update, advances the model's frame through that action's
 * clips, then loops, stops, or returns to the last looping action. canSee fires rays from the feet
 * into GameScreen.world and checks Zone.registry. Besides its boolean result it leaves probeEnd,
 * leftHit/rightHit and clearRange set for the caller.
 */
package game;

import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;

import unnamed.BaseActor;
import unnamed.ModelActor;
import unnamed.Vector3;
import unnamed.Zone;

/**
 * 3D战斗角色（玩家和敌人）的基类：模型、基础值和当前值、动作动画、所在区域、射线探测
 */
public abstract class Actor {

	public ModelActor model;

	// 基础值和当前值：[0]生命 [1]护甲 [2]伤害 [3]攻击间隔 [4][5]速度 [8]探测距离 [9]碰撞半径
	public float[] config = new float[12];
	/**
	 * Current values, indexed like config; only resetState refills them from config.
	 */
	public float[] stats = new float[12];

	// 所在区域（Zone.registry的序号），-1为不在任何区域内
	public int laneIndex = -1;

	// 跟随的对象（玩家为摄像机）和它的世界变换
	protected BaseActor target;
	protected Transform transform;

	// 动作动画：动作 -> 动画片段序列(animMap)，片段 -> {起始帧, 结束帧}(frameMap)
	public int actionMode = -1;
	protected short[][] animMap;
	protected short[][] frameMap;
	protected int animStep;
	// 播放方式：3循环，0播放一次后回到循环动作(loopAction)，2播放一次后停在最后一帧
	protected int loopMode;
	/**
	 * Recorded by postUpdate while a looping action plays, and stays -1 until then; a play-once
	 * action with no recorded loop action simply holds its last frame.
	 */
	private int loopAction = -1;
	// 每次更新前进的帧数
	protected int animSpeed = 1;

	// 射线探测：正前方和左右20度三条射线
	protected Vector3 probeEnd, leftDir, rightDir;
	protected RayIntersection centerPick = new RayIntersection();
	protected RayIntersection leftPick = new RayIntersection();
	protected RayIntersection rightPick = new RayIntersection();
	protected boolean leftHit, rightHit;
	// 与前方其它角色保持的距离
	protected float clearRange;

	public void dispose() {
		if (model != null) {
			model.release();
			model = null;
		}
		target = null;
		transform = null;
	}

	/**
	 * @return 当前值
	 */
	public final float statValue(byte i) {
		return stats[i];
	}

	/**
	 * @return 基础值（上限）
	 */
	public final float maxStat(byte i) {
		return config[i];
	}

	/**
	 * 当前值恢复为基础值
	 */
	protected final void resetState() {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = config[i];
		}
	}

	/**
	 * 开始一个动作的动画
	 * 
	 * @param action 动作（animMap的行）
	 * @param speed 每次更新前进的帧数
	 * @param loopMode 3循环；0播放一次，然后回到之前的循环动作；2播放一次，停在最后一帧
	 * @param keep 正在播放同一动作时让它继续播放（不从头开始）
	 */
	public final void setAnimation(byte action, byte speed, byte loopMode, boolean keep) {
		animSpeed = speed;
		this.loopMode = loopMode;
		// Speed and loop mode are already replaced above, so a kept action continues with the new
		// settings without restarting.
		if (keep && actionMode == action) {
			return;
		}
		actionMode = action;
		animStep = 0;
		// Needs model, animMap and frameMap to be set; the first clip of the action starts at its
		// start frame.
		model.setAnimFrame(frameMap[animMap[actionMode][animStep]][0]);
		model.setState(model.getAnimFrame());
	}

	/**
	 * @return 动作的最后一个片段已播放到最后一帧
	 */
	public final boolean isAnimationDone() {
		if (actionMode < 0) {
			return true;
		}
		// Example: action clips {4,7} with clip 7 = {30,40}; done only once animStep is 1 and the
		// frame has reached 40.
		return animStep >= animMap[actionMode].length - 1
				&& model.getAnimFrame() >= frameMap[animMap[actionMode][animStep]][1];
	}

	/**
	 * 每次更新的最后：动作动画前进一步（当前帧为model的animFrame，渲染时用model的state）。
	 * 一次性动作播放到最后一帧以后（isAnimationDone()为true的那次更新之后）回到循环动作。
	 */
	protected final void postUpdate() {
		if (actionMode < 0) {
			return;
		}
		if (loopMode == 3) {
			loopAction = actionMode;
		}
		int frame = model.getAnimFrame();
		short[] clip = frameMap[animMap[actionMode][animStep]];
		// Advance within the clip, clamped to its end frame; clip {10,20}, speed 3, frame 19 gives
		// 22, clamped to 20. The end frame is shown for one update before the next branch moves
		// on.
		if (frame < clip[1]) {
			frame += animSpeed;
			if (frame > clip[1]) {
				frame = clip[1];
			}
		} else if (animStep < animMap[actionMode].length - 1) {
			animStep++;
			frame = frameMap[animMap[actionMode][animStep]][0];
		} else if (loopMode == 3) {
			animStep = 0;
			frame = frameMap[animMap[actionMode][animStep]][0];
		} else if (loopMode == 0 && loopAction >= 0) {
			actionMode = loopAction;
			loopMode = 3;
			animStep = 0;
			frame = frameMap[animMap[actionMode][animStep]][0];
		}
		model.setAnimFrame(frame);
		model.setState(frame);
	}

	/**
	 * @return 跟随对象当前的世界变换
	 */
	protected final Transform computeTransform() {
		if (transform == null) {
			transform = new Transform();
		}
		// Needs target to be set; the same Transform object is reused and overwritten on each
		// call.
		target.root.getCompositeTransform(transform);
		return transform;
	}

	/**
	 * @return 包含地面上这一点的区域在Zone.registry中的序号，没有为-1
	 */
	public final int findLane() {
		// Height is dropped so that the zone test is made on the ground plane.
		return findZone(new Vector3(model.position.xComp, 0.0f, model.position.zComp));
	}

	private static int findZone(Vector3 v) {
		if (Zone.registry == null) {
			return -1;
		}
		for (int i = 0; i < Zone.registry.size(); i++) {
			if (((Zone) Zone.registry.elementAt(i)).contains(v)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 从脚下沿水平方向way向场景(GameScreen.world)发一条射线
	 * 
	 * @return 在length之内碰到可拾取的物体
	 */
	protected final boolean probe(Vector3 from, float height, Vector3 way, float length, RayIntersection ri) {
		// The ray is horizontal (y direction 0) and starts at the given height above from's x/z.
		if (!GameScreen.world.pick(1, from.xComp, height, from.zComp, way.xComp, 0.0f, way.zComp, ri)) {
			return false;
		}
		// Only a pickable node nearer than length counts as blocking.
		return ri.getIntersected() != null && ri.getIntersected().isPickingEnabled() && ri.getDistance() < length;
	}

	/**
	 * 沿探测距离(stats[8])检查方向dir
	 */
	protected final boolean canSee(byte dir) {
		// The cast drops the fraction of the detection distance.
		return canSee(dir, (int) statValue((byte) 8));
	}

	/**
	 * 向方向dir（1前，2右，3左）走dist（负数为反方向）是否可行：路上没有可拾取的物体，终点仍在区域内。
	 * 向前检查时同时用左右两条射线探测(leftHit/rightHit)，probeEnd为检查的终点。
	 */
	protected final boolean canSee(byte dir, int dist) {
		Vector3 way;
		if (dir == 2) {
			way = model.right.copy();
		} else if (dir == 3) {
			way = model.right.scale(-1.0f);
		} else {
			way = model.forward.copy();
		}
		// Flattened and normalised so that dist is measured along the ground.
		way.yComp = 0.0f;
		way.normalize();
		float sign = 1.0f;
		if (dist < 0) {
			sign = -1.0f;
		}
		float length = Math.abs(dist);
		way = way.scale(sign);
		// Example: position (0,0,0), forward (0,0,1), dist -5 gives way (0,0,-1) and probeEnd
		// (0,0,-5).
		probeEnd = model.position.add(way.scale(length));
		probeEnd.yComp = 0.0f;
		clearRange = statValue((byte) 9) * 2.0f;
		// The side rays only set leftHit/rightHit; they do not change the result.
		if (dir == 1) {
			leftDir = model.rotatedForward(-20.0f).scale(sign);
			leftDir.yComp = 0.0f;
			leftDir.normalize();
			rightDir = model.rotatedForward(20.0f).scale(sign);
			rightDir.yComp = 0.0f;
			rightDir.normalize();
			leftHit = probe(model.position, 0.1f, leftDir, length, leftPick);
			rightHit = probe(model.position, 0.1f, rightDir, length, rightPick);
		}
		// A blocked centre ray fails before the zone of the end point is checked.
		if (probe(model.position, 0.1f, way, length, centerPick)) {
			return false;
		}
		return findZone(probeEnd) >= 0;
	}
}
