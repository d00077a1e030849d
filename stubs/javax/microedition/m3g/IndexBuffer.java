// Stand-in for the JSR-184 (M3G) class IndexBuffer: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
	IndexBuffer() {
	}
}
