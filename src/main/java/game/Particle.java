/*
 * Simulates one textured particle, either blood (kind 0) or fire (kind 1), placed on its own
 * ModelActor. The constructor sets a random starting velocity, with fire's horizontal signs
 * following the given direction. update then moves the particle each tick, pulls it down by 0.98
 * and shrinks its scale until it fades out or reaches y 0. A nonzero delay keeps the particle
 * inactive until its age reaches that count, and release drops the node's references afterwards.
 */
package game;

import java.util.Random;

import javax.microedition.m3g.Mesh;

import unnamed.ActorBase;
import unnamed.ModelActor;
import unnamed.Vector3;

public final class Particle 
{
	private static Random rng;
	protected byte kind;
	protected float scale;
	private float fadeRate;
	private Vector3 velocity;
	private Vector3 position;
	private Vector3 size;
	protected int color;
	private int age;
	private int delay;
	protected ModelActor node;
	private boolean alive;

	public Particle(final Vector3 p_direction, final Vector3 p_position, final float p_radius, final byte p_kind, final int p_delay, final int p_color, final float p_fade) 
	{
		this.scale = 1.0f;
		this.color = 16777215;
		this.age = 0;
		this.delay = 0;
		this.kind = p_kind;
		this.fadeRate = p_fade;
		this.velocity = Vector3.ZERO.copy();
		if (this.kind == 0){
			// Because nextInt() can be negative, the remainder lies between -999 and 999, so the
			// angle spans about -3.14 to 3.14 radians.
			final double angle = (Particle.rng.nextInt() % 1000) / 1000.0f * 3.14f;
			this.velocity.xComp = (float)(0.6f * Math.cos(angle));
			// The upward speed exceeds gravity at first: a random value of 4 gives (4+10-0.98)*0.1
			// = 1.302, so the particle rises for two ticks before falling.
			this.velocity.yComp = (ActorBase.randomInt(10) + 10.0f - 0.98f) * 0.1f;
			this.velocity.zComp = (float)(0.6f * Math.sin(angle));
		}else if (this.kind == 1){
			final double angle = (Particle.rng.nextInt() % 1000) / 1000.0f * 3.14f;
			// Fire keeps a horizontal speed of 0.7 but takes the signs of p_direction's x and z,
			// so it sprays toward that side; kinds other than 0 and 1 keep zero velocity.
			if (p_direction.xComp > 0.0f){
				this.velocity.xComp = Math.abs((float)(0.7f * Math.cos(angle)));
			}else{
				this.velocity.xComp = -Math.abs((float)(0.7f * Math.cos(angle)));
			}
			this.velocity.yComp = (ActorBase.randomInt(5) + 5.0f - 1.96f) * 0.1f;
			if (p_direction.zComp > 0.0f){
				this.velocity.zComp = Math.abs((float)(0.7f * Math.sin(angle)));
			}else{
				this.velocity.zComp = -Math.abs((float)(0.7f * Math.sin(angle)));
			}
		}
		this.position = p_position;
		this.age = 0;
		this.delay = p_delay;
		this.node = new ModelActor();
		if (this.kind == 0){
			this.node.setParticleTexture("prticleblood");
		}else if (this.kind == 1){
			this.node.setParticleTexture("prticlefire");
		}
		this.node.translate(this.position.xComp, this.position.yComp, this.position.zComp);
		(this.node.forward = p_direction).normalize();
		this.size = new Vector3(p_radius, p_radius, p_radius);
		this.node.scale = this.size;
		// A delay of 0 activates the particle at once; otherwise update activates it when age
		// equals delay.
		if (this.delay == 0){
			this.alive = true;
		}else{
			this.alive = false;
		}
		this.color = p_color;
		// alpha channel follows the fading scale
		((Mesh)this.node.root.getChild(0)).getVertexBuffer().setDefaultColor(this.color | (int)(255.0f * this.scale) << 24);
		this.node.updateAll();
	}

	/**
	 * Age advances on every call, so once a particle has died its age has already passed delay and
	 * it never activates again. With a fadeRate of 0.05, it fades out in 20 ticks.
	 */
	public final void update(){
		++this.age;
		if (this.alive){
			this.scale -= this.fadeRate;
			this.position = this.position.add(this.velocity);
			this.node.position = this.position;
			this.velocity.yComp -= 0.98f;
			// Ground contact is checked after the move, so the particle dies on the tick its y
			// reaches 0 or below.
			if (this.scale <= 0.0f || this.node.position.yComp <= 0.0f){
				this.alive = false;
				this.scale = 0.0f;
			}
			this.node.updateAll();
			return;
		}
		if (this.age == this.delay){
			this.alive = true;
		}
	}
	
	/**
	 * Nulls every vector and the node so they can be collected; update must not be called after
	 * this.
	 */
	public final void release(){
		this.velocity = null;
		this.position = null;
		this.size = null;
		if (this.node != null){
			if (this.node.root != null){
				this.node.root = null;
			}
			if (this.node.position != null){
				this.node.position = null;
			}
			if (this.node.forward != null){
				this.node.forward = null;
			}
			if (this.node.up != null){
				this.node.up = null;
			}
			if (this.node.right != null){
				this.node.right = null;
			}
			if (this.node.scale != null){
				this.node.scale = null;
			}
			if (this.node.transform != null){
				this.node.transform = null;
			}
		}
		this.node = null;
	}

	static {
		Particle.rng = new Random();
	}
}
