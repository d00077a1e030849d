// Stand-in for the JSR-184 (M3G) class Material: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Material extends Object3D {
	public Material() {
	}
}
