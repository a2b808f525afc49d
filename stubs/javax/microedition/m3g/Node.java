/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A scene graph node: keeps its scope and rendering enable flag.
 */
public abstract class Node extends Transformable {

	int scope = -1;
	boolean renderingEnabled = true;

	Node() {
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	/**
	 * Copies the node state into a duplicate. The duplicate has no parent.
	 */
	void copyNodeTo(Node copy) {
		copy.transform.set(transform);
		copy.scope = scope;
		copy.renderingEnabled = renderingEnabled;
	}
}
