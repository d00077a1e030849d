/*
 * An axis-aligned box, computed once from an owner's position, box size and scale, kept in a
 * static list shared by all zones until dispose removes it.
 */
package unnamed;

import java.util.Vector;

public final class Zone {

	private BaseActor owner;
	private Vector3 maxCorner, minCorner;
	private byte mode;

	public static Vector registry = null;
	public static byte MODE_SOLID = 0;
	private static byte MODE_SURFACE = 1;
	private static byte MODE_FLOOR = 2;

	public Zone(BaseActor owner, byte mode) {
		if (registry == null) {
			registry = new Vector();
		}
		this.mode = mode;
		this.owner = owner;
		this.maxCorner = new Vector3();
		this.minCorner = new Vector3();
		// x and z are centered on the owner's position while y rises from it; position (0,0,0),
		// boxWidth 2, boxHeight 3, boxDepth 4 and scale 1 give min (-1,0,-2) and max (1,3,2).
		this.maxCorner.xComp = this.owner.position.xComp
				+ this.owner.boxWidth / 2.0f * this.owner.scale.xComp;
		this.maxCorner.yComp = this.owner.position.yComp + this.owner.boxHeight
				* this.owner.scale.yComp;
		this.maxCorner.zComp = this.owner.position.zComp + this.owner.boxDepth
				/ 2.0f * this.owner.scale.zComp;
		this.minCorner.xComp = this.owner.position.xComp - this.owner.boxWidth
				/ 2.0f * this.owner.scale.xComp;
		this.minCorner.yComp = this.owner.position.yComp;
		this.minCorner.zComp = this.owner.position.zComp - this.owner.boxDepth
				/ 2.0f * this.owner.scale.zComp;

		// Floor zones reach down to y = 0 whatever the owner's height.
		if (this.mode == MODE_FLOOR) {
			this.minCorner.yComp = 0.0f;
		}

		registry.addElement(this);

	}

	public final void dispose() {
		this.maxCorner = null;
		this.minCorner = null;

		this.owner = null;

		registry.removeElement(this);
	}

	public final boolean contains(Vector3 v) {
		if (mode == MODE_SOLID) {
			// Every face is inclusive, so a point on the boundary counts as inside; the corners
			// are not recomputed when the owner moves later.
			if (v.xComp >= this.minCorner.xComp
					&& v.yComp >= this.minCorner.yComp
					&& v.zComp >= this.minCorner.zComp
					&& v.xComp <= this.maxCorner.xComp
					&& v.yComp <= this.maxCorner.yComp
					&& v.zComp <= this.maxCorner.zComp) {
				return true;
			}
		} else if (mode == MODE_SURFACE || mode == MODE_FLOOR) {
			// 平面/地面离v的距离
			if (v.subtract(this.owner.position).length() > 0.0f) {
				return true;
			}
		}
		return false;
	}

}
