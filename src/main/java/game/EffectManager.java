/*
 * Spawns, animates and draws short-lived visual effects: loose particles, and alpha-blended models
 * that are each paired with a float array of state. spawnEffect builds a particle batch or a
 * ModelActor for a numeric type and appends it to static lists, with its float array at the same
 * index of a parallel list. updateEffects advances every entry by one step per call, and removes
 * and releases an entry when its sequence ends. renderEffects draws whatever remains. A model's
 * data array holds its type in slot 0 and a base position in slots 1 to 3; most types also keep a
 * step counter in slot 4. All state is static, so the three methods share one global set of
 * effects.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

import unnamed.ActorBase;
import unnamed.ModelActor;
import unnamed.Vector3;

/**
 * Holds only static members; nothing in it uses instance state.
 */
public final class EffectManager
{
	/**
	 * One generator is shared by every spawn. Random.nextInt() can return negative numbers, so the
	 * % expressions built from it below give signed results.
	 */
	private static Random random = new Random();
	// effects holds the models; effectData holds, at the same index, the effect type,
	// its position and the state of its animation
	private static Vector effects = new Vector(), effectData = new Vector();
	/**
	 * Particle objects stay in this list until updateEffects finds their scale at zero or below.
	 */
	private static Vector particles = new Vector();
	/**
	 * Raised by a type-2 spawn so other code can react to it; nothing in this class lowers it
	 * again.
	 */
	public static boolean flashScreen = false;
	
	/**
	 * Builds the effect for type at position, with most models facing against direction. Type 0
	 * adds only particles. Type 1 adds particles plus smoke and a flash. Types 2 to 10, 12 and 13
	 * add one or more models. Any other value adds nothing, type 11 included, because its smoke
	 * data is only created through types 1 and 3.
	 */
	public static void spawnEffect(byte type, Vector3 position, Vector3 direction)
	{
		Particle particle;
		ModelActor effect;
		int color;
		float[] data;

		// While effects are switched off, spawns are dropped rather than queued for later.
		if (!GameScreen.effectsOn)
			return;
		
		// A null position spawns nothing. direction is not checked, and every model type calls
		// methods on it.
		if (position == null)
			return;
		switch(type)
		{
		case 0 :
			// A bloodColor of 0 spawns no particles. 1 picks the first colour, and any other value
			// picks the second.
			if (GameScreen.bloodColor != 0)
			{
				if (GameScreen.bloodColor == 1)
				{
					color = 0xBF0000;
				}
				else
				{
					color = 0x33CC00;
				}
				// Seven particles share the same position and direction. Their third and fifth
				// arguments vary per particle through ActorBase.randomInt.
				for (int i = 0; i < 7; i++)
				{
					particle = new Particle(direction, position, .2f + ActorBase.randomInt(2)/10.0f, (byte)0, ActorBase.randomInt(3), color, .15f);
					particles.addElement(particle);
				}
				return;
			}
			break;
		case 1 :
			// Two batches of five particles start at position plus 8 times direction. The second
			// batch passes fixed values (1 and colour 0) where the first passes a random value and
			// a set colour.
			for (int i = 0; i < 5; i++)
			{
				particle = new Particle(direction, position.add(direction.scale(8)), .1f + ActorBase.randomInt(1)/10.0f, (byte)1, ActorBase.randomInt(3), 0xFFED55, .2f);
				particles.addElement(particle);
			}
			for (int i = 0; i < 5; i++)
			{
				particle = new Particle(direction, position.add(direction.scale(8)), .2f + ActorBase.randomInt(1)/10.0f, (byte)1, 1, 0, .25f);
				particles.addElement(particle);
			}
			// falls through: the particles come with smoke and a flash
		case 3 :
			for (int i = 0; i < 2; i++)
			{
				// Each smoke puff's array is [11, x, y, z, sideways drift, rise per step, step
				// counter]. The drift, random.nextInt()%10/10, lies between -0.9 and 0.9 in steps
				// of 0.1. The counter starts at -2, so each puff stays hidden for its first two
				// updates.
				data = new float[] { 11, position.xComp, position.yComp, position.zComp, random.nextInt()%10/10.0f, ActorBase.randomInt(10)/10.0f + .5f, -2.0f };
				effectData.addElement(data);
				effect = new ModelActor();
				effect.showMesh("yan", CompositingMode.ALPHA);
				effect.translate(position.xComp, position.yComp, position.zComp);
				effect.forward = direction.scale(-1);
				// moveForward(-1) shifts the model one unit along the reversed facing before the
				// facing is normalized, so the distance depends on the length of direction.
				effect.moveForward(-1);
				effect.forward.normalize();
				effect.updateAll();
				effects.addElement(effect);
			}
			// After the puffs, a single flash model is added. Type 3 reaches this code directly,
			// and type 1 reaches it through the fall-through.
			effect = new ModelActor();
			effect.showMesh("hx", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.moveForward(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			// The stored point is the position after the one-unit shift, so the per-step placement
			// in updateEffects keeps that offset.
			data = new float[] { 1, effect.position.xComp, effect.position.yComp, effect.position.zComp, 0 };
			effectData.addElement(data);
			break;
		case 2 :
			effect = new ModelActor();
			
			// A bloodColor above 1 selects the alternate mesh. Values 0 and 1 both use the first
			// mesh.
			if (GameScreen.bloodColor > 1)
			{
				effect.showMesh("baotou2", CompositingMode.ALPHA);
			}
			else
			{
				effect.showMesh("baotou", CompositingMode.ALPHA);
			}
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			data = new float[] { 2, position.xComp, position.yComp, position.zComp, 0 };
			effectData.addElement(data);
			// Only this type raises flashScreen.
			flashScreen = true;
			break;
		case 4 :
			effect = new ModelActor();
			effect.showMesh("hjt", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			// All eight mesh flags start off. The update steps for type 4 switch flags 0 to 7 on
			// in stages and later off again.
			for (int i = 0; i < 8; i++)
			{
				effect.setMeshFlag(i, (byte)0);
			}
			effects.addElement(effect);
			data = new float[] { 4, position.xComp, position.yComp, position.zComp, 0 };
			effectData.addElement(data);
			// Vibration only happens when the setting is on. It lasts 100 here and for type 5, and
			// 200 for type 6.
			if (GameScreen.vibrateOn)
			{
				MIDlet3D.vibrate(100);
			}
			break;
		case 5 :
			effect = new ModelActor();
			effect.showMesh("shl", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			// Eleven mesh flags, 0 to 10, start off. The update steps for type 5 switch them on in
			// two stages.
			for (int i = 0; i < 11; i++)
			{
				effect.setMeshFlag(i, (byte)0);
			}
			effects.addElement(effect);
			data = new float[] { 5, position.xComp, position.yComp, position.zComp, 0 };
			effectData.addElement(data);
			if (GameScreen.vibrateOn)
			{
				MIDlet3D.vibrate(100);
			}
			break;
		case 6 :
			effect = new ModelActor();
			effect.showMesh("ls", CompositingMode.ALPHA);
			// Types 6 and 13 use the same "ls" mesh and differ only in the texture set here.
			effect.setMeshTexture(0, 0, "Lshen1");
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			data = new float[] { 6, position.xComp, position.yComp, position.zComp, 0 };
			effectData.addElement(data);
			if (GameScreen.vibrateOn)
			{
				MIDlet3D.vibrate(200);
			}
			break;
		case 7 :
			effect = new ModelActor();
			effect.showMesh("toukui", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			// angle is (nextInt()%1000/1000)*3.14, which lies between about -3.14 and 3.14. The
			// array is [7, x, y, z, vx, vy, vz, step]. vx = cos(angle)+0.6 ranges from -0.4 to
			// 1.6, and vz = 0.2·sin(angle). For example, if randomInt gives 5, then vy =
			// (5+30-0.98)*0.1 = 3.402.
			double angle = (random.nextInt()%1000/1000.0f)*3.14f;
			data = new float[] { 7, position.xComp, position.yComp, position.zComp, (float)Math.cos(angle) + .6f, (ActorBase.randomInt(10) + 30 - .98f)*.1f, (float)(.2f*Math.sin(angle)), 0 };
			effectData.addElement(data);
			break;
		case 8 :
			effect = new ModelActor();
			effect.showMesh("dunpai", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			// The facing is normalized first, so this moves the model exactly 8.5 units along its
			// reversed facing. The data array below stores that moved position.
			effect.moveForward(-8.5f);
			effect.updateAll();
			// The yaw comes after updateAll and after the point is stored, so it turns the model
			// without changing the stored position.
			effect.yawBy(90);
			effects.addElement(effect);
			data = new float[] { 8, effect.position.xComp, effect.position.yComp, effect.position.zComp, 0 };
			effectData.addElement(data);
			break;
		case 9 :
			effect = new ModelActor();
			effect.showMesh("bingdong", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			// The stored height is -8 whatever position.yComp is. The second update for type 9
			// resets it to 0.
			data = new float[] { 9, position.xComp, -8, position.zComp, 0 };
			effectData.addElement(data);
			break;
		case 10 :
			effect = new ModelActor();
			effect.showMesh("yaguang", CompositingMode.ALPHA);
			effect.translate(position.xComp, position.yComp, position.zComp);
			// The facing is flattened to the horizontal plane. For example, direction (3,4,0)
			// becomes (3,0,0) and normalizes to (1,0,0).
			effect.forward = direction.copy();
			effect.forward.yComp = 0;
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			// The unflattened direction is kept in slots 5 to 7 as the per-step movement for type
			// 10.
			data = new float[] { 10, position.xComp, position.yComp, position.zComp, 0, direction.xComp, direction.yComp, direction.zComp };
			effectData.addElement(data);
			break;
		case 12 :
			effect = new ModelActor();
			effect.showMesh("ls2", CompositingMode.ALPHA);
			// The model and its stored base both sit 20 units above position.
			effect.translate(position.xComp, position.yComp + 20, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			data = new float[] { 12, position.xComp, position.yComp + 20, position.zComp, 0 };
			effectData.addElement(data);
			break;
		case 13 :
			effect = new ModelActor();
			effect.showMesh("ls", CompositingMode.ALPHA);
			effect.setMeshTexture(0, 0, "Lshen");
			effect.translate(position.xComp, position.yComp, position.zComp);
			effect.forward = direction.scale(-1);
			effect.forward.normalize();
			effect.updateAll();
			effects.addElement(effect);
			data = new float[] { 13, position.xComp, position.yComp, position.zComp, 0 };
			effectData.addElement(data);
			break;
		default :
			break;
		}
	}

	/**
	 * Moves every particle and model one step. A removed entry is followed by i--, so the element
	 * that shifts down into index i is not skipped. effectData and effects are always removed
	 * together at the same index, which keeps each model paired with its own array.
	 */
	public static void updateEffects(Vector3 cameraForward)
	{
		int i;
		Particle particle;

		if (particles.size() > 0)
		{
			for (i = 0; i < particles.size(); i++)
			{
				particle = (Particle)particles.elementAt(i);
				// The particle is removed from the list first and released afterwards, once update
				// has brought its scale to zero or below.
				particle.update();
				if (particle.scale <= 0)
				{
					particles.removeElementAt(i);
					particle.release();
					i--;
				}
			}
		}
		if (effects.size() > 0)
		{
			for (i = 0; i < effects.size(); i++)
			{
				float[] data = (float[])effectData.elementAt(i);
				ModelActor effect = (ModelActor)effects.elementAt(i);

				// Every model except type 10 is turned against the camera on each step. Type 10
				// keeps the flattened heading it was given at spawn.
				if (data[0] != 10)
				{
					effect.forward = cameraForward.scale(-1);
				}
				switch((int)data[0])
				{
				case 1 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 1 lasts three updates. The first only places the model, the second
					// scales it by 3, and the third removes it.
					if (data[4] == 0)
					{
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.transform.postScale(3, 3, 3);
						data[4] = 2;
						break;
					}
					else if (data[4] == 2)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 2 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 2 lasts four updates. Each of the first three changes a mesh flag and a
					// scale, and the fourth removes the model.
					if (data[4] == 0)
					{
						effect.setMeshFlag(1, (byte)0);
						effect.transform.postScale(.5f, .5f, .5f);
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.setMeshFlag(1, (byte)1);
						effect.transform.postScale(1, 1, 1);
						data[4] = 2;
						break;
					}
					else if (data[4] == 2)
					{
						effect.setMeshFlag(0, (byte)0);
						effect.transform.postScale(1.5f, 1.5f, 1.5f);
						data[4] = 3;
						break;
					}
					else if (data[4] == 3)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 3 :
				case 11 :
					// The counter goes -2, -1, 0 with mesh 0 hidden and no movement. Unlike the
					// other types, this one never re-places the model at a stored point: only
					// moveUp and moveRight move it.
					if (data[6] < 0)
					{
						effect.setMeshFlag(0, (byte)0);
						data[6]++;
						break;
					}
					// From counter 0 onward, each update raises the puff by data[5]. Counters 0,
					// 2, 3 and 4 also drift it by data[4], counters 2 to 7 scale it, and counter 8
					// removes it. A puff therefore lasts 11 updates.
					effect.moveUp(data[5]);
					if (data[6] == 0)
					{
						effect.moveRight(data[4]);
						effect.setMeshFlag(0, (byte)1);
						data[6] = 1;
						break;
					}
					else if (data[6] == 1)
					{
						data[6] = 2;
						break;
					}
					else if (data[6] == 2)
					{
						effect.moveRight(data[4]);
						effect.transform.postScale(1.4f, 1.4f, 1.4f);
						data[6] = 3;
						break;
					}
					else if (data[6] == 3)
					{
						effect.moveRight(data[4]);
						effect.transform.postScale(1.9f, 1.9f, 1.9f);
						data[6] = 4;
						break;
					}
					else if (data[6] == 4)
					{
						effect.moveRight(data[4]);
						effect.transform.postScale(2.5f, 2.5f, 2.5f);
						data[6] = 5;
						break;
					}
					else if (data[6] == 5)
					{
						effect.transform.postScale(2.7f, 2.7f, 2.7f);
						data[6] = 6;
						break;
					}
					else if (data[6] == 6)
					{
						effect.transform.postScale(2, 2, 2);
						data[6] = 7;
						break;
					}
					else if (data[6] == 7)
					{
						effect.transform.postScale(1.5f, 1.5f, 1.5f);
						data[6] = 8;
						break;
					}
					else if (data[6] == 8)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 4 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 4 runs five stages. Each switches mesh flags and sets fixed
					// translations, scales and z-axis orientations on sub-nodes found by id. The
					// sixth update removes the model.
					if (data[4] == 0)
					{
						effect.setMeshFlag(1, (byte)1);
						effect.setMeshFlag(0, (byte)1);
						((Node)effect.root.find(0x47)).setTranslation(0, -7, 0);
						((Node)effect.root.find(0x49)).setTranslation(0, -5, -10);
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.setMeshFlag(1, (byte)0);
						effect.setMeshFlag(2, (byte)1);
						effect.setMeshFlag(3, (byte)1);
						effect.setMeshFlag(4, (byte)1);
						effect.setMeshFlag(5, (byte)1);
						((Node)effect.root.find(0x48)).setTranslation(0, -2, -4);
						((Node)effect.root.find(0x49)).setTranslation(0, -3, -10);
						((Node)effect.root.find(0x4A)).setTranslation(13, 2, -16);
						((Node)effect.root.find(0x4B)).setTranslation(-16, -1, -18);
						((Node)effect.root.find(0x4C)).setTranslation(0, -1, 8);
						((Node)effect.root.find(0x48)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x49)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x4A)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x4B)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x4C)).setScale(1.3f, 1.3f, 1.3f);
						((Node)effect.root.find(0x49)).setOrientation(90, 0, 0, 1);
						data[4] = 2;
						break;
					}
					if (data[4] == 2)
					{
						effect.setMeshFlag(6, (byte)1);
						effect.setMeshFlag(7, (byte)1);
						((Node)effect.root.find(0x48)).setTranslation(0, 0, -2);
						((Node)effect.root.find(0x49)).setTranslation(0, 1, -10);
						((Node)effect.root.find(0x4A)).setTranslation(16, 5, -16);
						((Node)effect.root.find(0x4B)).setTranslation(-15, 4, -18);
						((Node)effect.root.find(0x4C)).setTranslation(0, 4, 6);
						((Node)effect.root.find(0x4D)).setTranslation(15, 4, 3);
						((Node)effect.root.find(0x4E)).setTranslation(-15, 1, 4);
						((Node)effect.root.find(0x48)).setScale(1.3f, 1.3f, 1.3f);
						((Node)effect.root.find(0x49)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x4A)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x4B)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x4C)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x4D)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x4E)).setScale(1.5f, 1.5f, 1.5f);
						((Node)effect.root.find(0x49)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x4A)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x4B)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x4C)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x4D)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x4E)).setOrientation(90, 0, 0, 1);
						data[4] = 3;
						break;
					}
					if (data[4] == 3)
					{
						effect.setMeshFlag(2, (byte)0);
						((Node)effect.root.find(0x49)).setTranslation(1, 3, -10);
						((Node)effect.root.find(0x4A)).setTranslation(17, 6, -16);
						((Node)effect.root.find(0x4B)).setTranslation(-16, 5, -18);
						((Node)effect.root.find(0x4C)).setTranslation(0, 7, 6);
						((Node)effect.root.find(0x4D)).setTranslation(16, 6, 3);
						((Node)effect.root.find(0x4E)).setTranslation(-15, 3, 4);
						((Node)effect.root.find(0x49)).setScale(1.6f, 1.6f, 1.6f);
						((Node)effect.root.find(0x4A)).setScale(1.6f, 1.6f, 1.6f);
						((Node)effect.root.find(0x4B)).setScale(1.6f, 1.6f, 1.6f);
						((Node)effect.root.find(0x4C)).setScale(1.7f, 1.7f, 1.7f);
						((Node)effect.root.find(0x4D)).setScale(1.7f, 1.7f, 1.7f);
						((Node)effect.root.find(0x4E)).setScale(1.7f, 1.7f, 1.7f);
						((Node)effect.root.find(0x49)).setOrientation(270, 0, 0, 1);
						((Node)effect.root.find(0x4A)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x4B)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x4C)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x4D)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x4E)).setOrientation(180, 0, 0, 1);
						data[4] = 4;
						break;
					}
					else if (data[4] == 4)
					{
						effect.setMeshFlag(5, (byte)0);
						effect.setMeshFlag(6, (byte)0);
						effect.setMeshFlag(7, (byte)0);
						((Node)effect.root.find(0x49)).setTranslation(1, 5, -10);
						((Node)effect.root.find(0x4A)).setTranslation(17, 7, -16);
						((Node)effect.root.find(0x4B)).setTranslation(-16, 6, -14);
						((Node)effect.root.find(0x49)).setScale(1.8f, 1.8f, 1.8f);
						((Node)effect.root.find(0x4A)).setScale(1.8f, 1.8f, 1.8f);
						((Node)effect.root.find(0x4B)).setScale(1.8f, 1.8f, 1.8f);
						((Node)effect.root.find(0x49)).setOrientation(0, 0, 0, 1);
						((Node)effect.root.find(0x4A)).setOrientation(270, 0, 0, 1);
						((Node)effect.root.find(0x4B)).setOrientation(270, 0, 0, 1);
						data[4] = 5;
						break;
					}
					else if (data[4] == 5)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 5 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 5 follows the same pattern as type 4, with its own sub-nodes and flags
					// 0 to 10. It is removed on its sixth update.
					if (data[4] == 0)
					{
						effect.setMeshFlag(1, (byte)1);
						effect.setMeshFlag(0, (byte)1);
						effect.setMeshFlag(2, (byte)1);
						((Node)effect.root.find(0x5A)).setTranslation(0, 0, 4);
						((Node)effect.root.find(0x5B)).setTranslation(0, 0, 4);
						((Node)effect.root.find(0x5C)).setTranslation(0, 0, 0);
						((Node)effect.root.find(0x5A)).setScale(.2f, .2f, .2f);
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						((Node)effect.root.find(0x5A)).setTranslation(3, 0, 4);
						((Node)effect.root.find(0x5B)).setTranslation(-3, 0, 4);
						((Node)effect.root.find(0x5C)).setTranslation(0, 0, -4);
						((Node)effect.root.find(0x5A)).setScale(2, 2, 2);
						((Node)effect.root.find(0x5B)).setScale(2, 2, 2);
						((Node)effect.root.find(0x5C)).setScale(1.2f, 1.2f, 1.2f);
						data[4] = 2;
						break;
					}
					else if (data[4] == 2)
					{
						effect.setMeshFlag(2, (byte)0);
						effect.setMeshFlag(3, (byte)1);
						effect.setMeshFlag(4, (byte)1);
						effect.setMeshFlag(5, (byte)1);
						effect.setMeshFlag(6, (byte)1);
						effect.setMeshFlag(7, (byte)1);
						effect.setMeshFlag(8, (byte)1);
						effect.setMeshFlag(9, (byte)1);
						effect.setMeshFlag(10, (byte)1);
						((Node)effect.root.find(0x5A)).setTranslation(0, 0, 4);
						((Node)effect.root.find(0x5B)).setTranslation(0, 0, 4);
						((Node)effect.root.find(0x5D)).setTranslation(3, 0, 4);
						((Node)effect.root.find(0x5E)).setTranslation(-3, 0, 4);
						((Node)effect.root.find(0x5F)).setTranslation(12, 9, 5);
						((Node)effect.root.find(0x60)).setTranslation(0, 12, 6);
						((Node)effect.root.find(0x61)).setTranslation(-10, 12, 5);
						((Node)effect.root.find(0x62)).setTranslation(-12, 9, -6);
						((Node)effect.root.find(0x63)).setTranslation(1, 11, 28);
						((Node)effect.root.find(0x64)).setTranslation(12, 7.5f, -4);
						((Node)effect.root.find(0x5A)).setScale(2.5f, 2.5f, 2.5f);
						((Node)effect.root.find(0x5B)).setScale(2.5f, 2.5f, 2.5f);
						data[4] = 3;
						break;
					}
					else if (data[4] == 3)
					{
						effect.setMeshFlag(0, (byte)0);
						effect.setMeshFlag(1, (byte)0);
						effect.setMeshFlag(3, (byte)0);
						effect.setMeshFlag(4, (byte)0);
						((Node)effect.root.find(0x62)).setTranslation(-15, 10, -6);
						((Node)effect.root.find(0x63)).setTranslation(2, 13, 28);
						((Node)effect.root.find(0x64)).setTranslation(15, 9, -4);
						((Node)effect.root.find(0x5F)).setTranslation(15, 13, 5);
						((Node)effect.root.find(0x60)).setTranslation(-2, 17, 6);
						((Node)effect.root.find(0x61)).setTranslation(-15, 15, 5);
						((Node)effect.root.find(0x62)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x63)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x64)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x5F)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x60)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x61)).setScale(1.1f, 1.1f, 1.1f);
						((Node)effect.root.find(0x62)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x63)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x64)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x5F)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x60)).setOrientation(90, 0, 0, 1);
						((Node)effect.root.find(0x61)).setOrientation(90, 0, 0, 1);
						data[4] = 4;
						break;
					}
					else if (data[4] == 4)
					{
						effect.setMeshFlag(5, (byte)0);
						effect.setMeshFlag(6, (byte)0);
						effect.setMeshFlag(7, (byte)0);
						((Node)effect.root.find(0x62)).setTranslation(-12, 15, -6);
						((Node)effect.root.find(0x63)).setTranslation(0, 17, 28);
						((Node)effect.root.find(0x64)).setTranslation(13, 13, -4);
						((Node)effect.root.find(0x62)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x63)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x64)).setScale(1.2f, 1.2f, 1.2f);
						((Node)effect.root.find(0x62)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x63)).setOrientation(180, 0, 0, 1);
						((Node)effect.root.find(0x64)).setOrientation(180, 0, 0, 1);
						data[4] = 5;
						break;
					}
					else if (data[4] == 5)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 6 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 6 lasts three updates. The first only places the model, the second
					// scales it by 1.5, and any later one removes it.
					if (data[4] == 0)
					{
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.transform.postScale(1.5f, 1.5f, 1.5f);
						data[4] = 2;
						break;
					}
					else if (data[4] >= 2)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 7 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// The model is drawn at the old point, then the point advances by the
					// velocity. The vertical speed drops by 1.98 each step. For example, with vy
					// 3.402 the height changes by 3.402, then 1.422, then -0.558.
					data[1] += data[4];
					data[2] += data[5];
					data[3] += data[6];
					data[5] -= 1.98f;
					((Node)effect.root.find(0x11)).setOrientation(data[7]*90, 1, 0, 0);
					// A sub-node turns by step×90 degrees about x (0, 90, …). The model is removed
					// on the update where the step reaches 6, which is its seventh.
					if (data[7] >= 6)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					data[7]++;
					break;
				case 8 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 8 tilts a sub-node to -20, -55 and then -80 degrees about x over three
					// updates, and is removed on the fourth.
					if (data[4] == 0)
					{
						((Node)effect.root.find(0x11)).setOrientation(-20, 1, 0, 0);
						data[4] += 1;
						break;
					}
					else if (data[4] == 1)
					{
						((Node)effect.root.find(0x11)).setOrientation(-55, 1, 0, 0);
						data[4] += 1;
						break;
					}
					else if (data[4] == 2)
					{
						((Node)effect.root.find(0x11)).setOrientation(-80, 1, 0, 0);
						data[4] += 1;
						break;
					}
					if (data[4] >= 3)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 9 :
					// On the first update, four sub-nodes shift by 3 units along x or z. On the
					// second they shift back and the stored height becomes 0. Later updates only
					// count until data[4] reaches ActorBase.tables[4][9][3]. Counters 0 and 1
					// never reach the removal branch.
					if (data[4] == 0)
					{
						((Node)effect.root.find(0x23)).translate(0, 0, 3);
						((Node)effect.root.find(0x24)).translate(3, 0, 0);
						((Node)effect.root.find(0x25)).translate(0, 0, -3);
						((Node)effect.root.find(0x26)).translate(-3, 0, 0);
						effect.updateAll();
					}
					else if (data[4] == 1)
					{
						((Node)effect.root.find(0x23)).translate(0, 0, -3);
						((Node)effect.root.find(0x24)).translate(-3, 0, 0);
						((Node)effect.root.find(0x25)).translate(0, 0, 3);
						((Node)effect.root.find(0x26)).translate(3, 0, 0);
						effect.updateAll();
						data[2] = 0;
					}
					else if (data[4] >= ActorBase.tables[4][9][3])
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
						break;
					}
					data[4]++;
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					break;
				case 10 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// The check comes before the move, so the model moves ten times. For example,
					// with direction (1,0,0), x drops by 7 per step, 70 in total.
					if (data[4] == 10)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
						break;
					}
					// x and z move by -7 times direction's components, while y moves by +1 times
					// direction's y component.
					data[1] -= data[5]*7;
					data[2] += data[6];
					data[3] -= data[7]*7;
					data[4] += 1;
					if (data[4] == 3)
					{
						// Mesh 0 is switched off when the counter becomes 3. Nothing here turns it
						// back on.
						effect.setMeshFlag(0, (byte)0);
					}
					break;
				case 12 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 12 scales on its second update. On the third it spawns a type-13 effect
					// and removes itself.
					if (data[4] == 0)
					{
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.transform.postScale(1.25f, 1.5f, 0);
						data[4] = 2;
						break;
					}
					else if (data[4] >= 2)
					{
						// The follow-up effect starts 35 units below the model's current position
						// and uses its current facing. It is appended to the end of both lists, so
						// this same loop reaches it and gives it its first step before returning.
						Vector3 location = effect.position.copy();
						location.yComp -= 35;
						EffectManager.spawnEffect((byte)13, location, effect.forward);
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				case 13 :
					effect.translate(data[1], data[2], data[3]);
					effect.updateAll();
					// Type 13 lasts three updates. The first places the model, the second scales
					// it by 1.5, and any later one removes it.
					if (data[4] == 0)
					{
						data[4] = 1;
						break;
					}
					else if (data[4] == 1)
					{
						effect.transform.postScale(1.5f, 1.5f, 1.5f);
						data[4] = 2;
						break;
					}
					else if (data[4] >= 2)
					{
						effectData.removeElementAt(i);
						effects.removeElementAt(i);
						effect.release();
						i--;
					}
					break;
				default :
					break;
				}
			}
		}
	}

	/**
	 * Draws all particles first, then all models. Nothing is updated or removed here.
	 */
	public static void renderEffects(Graphics3D g)
	{
		int index;
		Particle particle;
		ModelActor mdl;
		
		if (particles.size() > 0)
		{
			for (index = 0; index < particles.size(); index++)
			{
				particle = (Particle)particles.elementAt(index);
				// For kind 0, alpha is 255×scale in the top byte, OR'd with the 24-bit colour. For
				// example, scale 0.5 gives alpha 127 (0x7F). Kind 1 is drawn fully opaque, and any
				// other kind keeps the colour its vertex buffer already has.
				if (particle.kind == 0)
				{
					// fades out with the particle's scale
					((Mesh)particle.node.root.getChild(0)).getVertexBuffer().setDefaultColor((int)(255*particle.scale)<<24|particle.color);
				}
				else if (particle.kind == 1)
				{
					((Mesh)particle.node.root.getChild(0)).getVertexBuffer().setDefaultColor(0xFF000000 | particle.color);
				}
				mdl = particle.node;
				// Only visible particle models are drawn, and each one's texture is refreshed just
				// before it is rendered.
				if (mdl.visible)
				{
					mdl.refreshParticleTexture();
					g.render(mdl.root, mdl.transform);
				}
			}
		}
		if (effects.size() > 0)
		{
			for (index = 0; index < effects.size(); index++)
			{
				ModelActor effect = (ModelActor)effects.elementAt(index);
				
				// Each remaining model draws itself through its own render method.
				effect.render(g, true);
			}
		}
	}
}
