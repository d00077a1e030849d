// Stand-in for the JSR-184 (M3G) class Node: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	private boolean pickingEnabled = true;
	private boolean renderingEnabled = true;
	private int scope = -1;

	Node() {
	}

	public Node getParent() {
		return parent;
	}

	public boolean isPickingEnabled() {
		return pickingEnabled;
	}

	public void setPickingEnable(boolean enable) {
		pickingEnabled = enable;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}
}
