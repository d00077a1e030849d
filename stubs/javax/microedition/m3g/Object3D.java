// Stand-in for the JSR-184 (M3G) class Object3D: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public abstract class Object3D {
	private int userID;

	Object3D() {
	}

	public int animate(int worldTime) {
		// nothing animates in this stand-in
		return 0;
	}

	public Object3D find(int userID) {
		// Only this object is checked; M3G also searches the objects it references.
		if (this.userID == userID) {
			return this;
		}
		return null;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}
}
