/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node that holds child nodes in the order they were added.
 */
public class Group extends Node {

	private final Vector children = new Vector();

	public Group() {
	}

	/**
	 * Accepts null and repeats; JSR-184 throws for both.
	 */
	public void addChild(Node child) {
		children.addElement(child);
	}

	/**
	 * A node that is not a child of this group, or null, is ignored.
	 */
	public void removeChild(Node child) {
		children.removeElement(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}
}
