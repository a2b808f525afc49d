/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The single 3D context. It keeps its target, viewport, camera and lights. Meshes are not drawn:
 * clear(Background) and render(World) only fill the viewport with the background colour when the
 * target is a Graphics, the background is set and its colour clearing is on; the fill is clipped
 * by the Graphics like any 2D drawing.
 */
public class Graphics3D {

	private static final Graphics3D instance = new Graphics3D();

	private Object target;
	private boolean depthBufferEnabled;
	private int hints;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private Camera camera;
	private final Transform cameraTransform = new Transform();
	private final Vector lights = new Vector();
	private final Vector lightTransforms = new Vector();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return instance;
	}

	/**
	 * Binds with the depth buffer on and no hints.
	 */
	public void bindTarget(Object target) {
		bindTarget(target, true, 0);
	}

	/**
	 * Throws IllegalStateException if a target is already bound.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (this.target != null) {
			throw new IllegalStateException("a rendering target is already bound");
		}
		this.target = target;
		depthBufferEnabled = depthBuffer;
		this.hints = hints;
	}

	public void releaseTarget() {
		target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * A null transform is the identity.
	 */
	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) {
			cameraTransform.setIdentity();
		} else {
			cameraTransform.set(transform);
		}
	}

	public void resetLights() {
		lights.removeAllElements();
		lightTransforms.removeAllElements();
	}

	/**
	 * Returns the index of the light. A null transform is the identity.
	 */
	public int addLight(Light light, Transform transform) {
		Transform copy = new Transform();
		if (transform != null) {
			copy.set(transform);
		}
		lights.addElement(light);
		lightTransforms.addElement(copy);
		return lights.size() - 1;
	}

	public void clear(Background background) {
		fillBackground(background);
	}

	public void render(World world) {
		fillBackground(world.background);
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}

	private void fillBackground(Background background) {
		// With no bound target this returns quietly, where JSR-184 throws IllegalStateException; a
		// null background also leaves the screen as it is instead of clearing it to black.
		if (!(target instanceof Graphics) || background == null || !background.colorClearEnabled) {
			return;
		}
		Graphics g = (Graphics) target;
		int color = g.getColor();
		g.setColor(background.color & 0xFFFFFF);
		g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		g.setColor(color);
	}
}
