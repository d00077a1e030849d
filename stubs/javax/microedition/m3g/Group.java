// Stand-in for the JSR-184 (M3G) class Group: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Group extends Node {
	private Node[] children = new Node[4];
	private int childCount;

	public Group() {
	}

	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException("child is null");
		}
		if (child == this) {
			throw new IllegalArgumentException("child is this Group");
		}
		if (child instanceof World) {
			throw new IllegalArgumentException("child is a World");
		}
		if (child.parent != null) {
			throw new IllegalArgumentException("child already has a parent");
		}
		for (Node n = parent; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is an ancestor of this Group");
			}
		}
		if (childCount == children.length) {
			Node[] grown = new Node[childCount * 2];
			System.arraycopy(children, 0, grown, 0, childCount);
			children = grown;
		}
		children[childCount++] = child;
		child.parent = this;
	}

	public Node getChild(int index) {
		if (index < 0 || index >= childCount) {
			throw new IndexOutOfBoundsException("child index " + index);
		}
		return children[index];
	}

	public int getChildCount() {
		return childCount;
	}

	public void removeChild(Node child) {
		if (child == null || child.parent != this) {
			return;
		}
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				System.arraycopy(children, i + 1, children, i, childCount - i - 1);
				children[--childCount] = null;
				child.parent = null;
				return;
			}
		}
	}

	public Object3D find(int userID) {
		if (getUserID() == userID) {
			return this;
		}
		for (int i = 0; i < childCount; i++) {
			Object3D found = children[i].find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The real Group intersects the ray with its meshes and fills ri on a hit; here ri is never
	 * written to.
	 */
	public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
		// no geometry is kept, so nothing is ever hit
		return false;
	}

	public boolean pick(int scope, float ox, float oy, float oz,
			float dx, float dy, float dz, RayIntersection ri) {
		// no geometry is kept, so nothing is ever hit
		return false;
	}
}
